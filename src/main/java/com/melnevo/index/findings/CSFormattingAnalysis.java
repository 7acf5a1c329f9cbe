package com.melnevo.index.findings;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * C# formatting checks on the shallow entities: control statements without braces, several simple statements in
 * one line and opening braces of types, methods and statements that do not start a line.
 */
@ASolmeRioProcessor(description = "Finds missing braces, multiple statements per line and misplaced opening braces in changed C# elements.")
public class CSFormattingAnalysis extends TokenElementFindingsAnalysisBase {

	/** Subtypes of the control statements whose body must be braced. */
	private static final Set<String> CONTROL_STATEMENTS = Set.of("if", "else if", "else", "while", "for", "foreach",
			"do");

	/** Subtypes of the statements counted by the multiple statements check. */
	private static final Set<String> SIMPLE_STATEMENTS = Set.of("simple statement", "local variable");

	/** Constructor. */
	public CSFormattingAnalysis() {
		super("cs-formatting", "Formatting");
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isAnalyzed(ELanguage language) {
		return language == ELanguage.CS;
	}

	/** {@inheritDoc} */
	@Override
	protected void analyze(ITokenElement element, TokenElementInfo info, List<IndexFinding> findings)
			throws SolmeRioException {
		List<ShallowEntity> topLevel = info.getShallowEntities();
		if (topLevel == null) {
			return;
		}
		// The top-level list is checked on its own, because the loop below checks only the
		// children of each entity.
		checkSiblings(element, topLevel, findings);
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(topLevel)) {
			checkSiblings(element, entity.getChildren(), findings);
			// A control statement counts as braced when its last start token is an opening brace.
			// Statements with no children are never reported here.
			if (entity.getType() == EShallowEntityType.STATEMENT && CONTROL_STATEMENTS.contains(entity.getSubtype())
					&& entity.hasChildren() && lastOwnStartToken(entity).getType() != ETokenType.LBRACE) {
				addLineFinding(findings, element, "missing-braces",
						"Body of '" + entity.getSubtype() + "' is not enclosed in braces", entity.getStartLine(),
						entity.getStartLine());
			}
			checkBracePosition(element, entity, findings);
		}
	}

	/** Reports simple statements starting in the line in which their preceding sibling ends. */
	private void checkSiblings(ITokenElement element, List<ShallowEntity> siblings, List<IndexFinding> findings)
			throws SolmeRioException {
		// Starting at 1 compares each neighbouring pair, so lists with fewer than two entries are
		// skipped.
		for (int i = 1; i < siblings.size(); i++) {
			ShallowEntity previous = siblings.get(i - 1);
			ShallowEntity current = siblings.get(i);
			if (SIMPLE_STATEMENTS.contains(previous.getSubtype()) && SIMPLE_STATEMENTS.contains(current.getSubtype())
					&& previous.getEndLine() == current.getStartLine()) {
				addLineFinding(findings, element, "multiple-statements", "Line contains more than one statement",
						current.getStartLine(), current.getStartLine());
			}
		}
	}

	/** Reports the opening brace of a type, method or statement body that follows other code in its line. */
	private void checkBracePosition(ITokenElement element, ShallowEntity entity, List<IndexFinding> findings)
			throws SolmeRioException {
		if (entity.getType() == EShallowEntityType.ATTRIBUTE || entity.getType() == EShallowEntityType.META
				|| "lambda".equals(entity.getSubtype())) {
			return;
		}
		List<IToken> tokens = entity.includedTokens();
		// With children, the brace is the last start token. Without children, it is the token
		// before the last, e.g. "{" in "class A { }", where the brace index is 2.
		int brace = entity.ownStartTokens().size() - 1;
		if (!entity.hasChildren()) {
			brace = tokens.size() - 2;
		}
		// Requiring brace > 0 ensures there is a token before it. A brace at index 0 is never
		// reported.
		if (brace > 0 && tokens.get(brace).getType() == ETokenType.LBRACE
				&& tokens.get(brace - 1).getLineNumber() == tokens.get(brace).getLineNumber()) {
			addFinding(findings, element, "brace-position", "Opening brace does not start a new line",
					tokens.get(brace).getOffset(), tokens.get(brace).getEndOffset());
		}
	}

	/** Returns the last token of the entity before its first child. */
	private static IToken lastOwnStartToken(ShallowEntity entity) {
		List<IToken> tokens = entity.ownStartTokens();
		// This requires at least one start token; an empty list throws IndexOutOfBoundsException.
		return tokens.get(tokens.size() - 1);
	}
}
