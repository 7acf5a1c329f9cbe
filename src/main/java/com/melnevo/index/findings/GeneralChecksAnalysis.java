package com.melnevo.index.findings;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.base.IndexBasedAnalysisConstants;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Language independent checks: task tags and commented-out code (lines ending a statement or block) in comments
 * (the non-blank text between the tokens) and empty blocks (methods and statements whose braces enclose nothing).
 */
@ASolmeRioProcessor(description = "Finds task tags, commented-out code and empty blocks in the changed elements.")
public class GeneralChecksAnalysis extends TokenElementFindingsAnalysisBase {

	/** Comment markers at the start of a comment line. */
	private static final Pattern COMMENT_START = Pattern.compile("^\\s*(//+|/\\*+|\\*+/?|#+|--+|%+|'+)?");

	/** Comment end marker at the end of a comment line. */
	private static final Pattern COMMENT_END = Pattern.compile("\\*+/\\s*$");

	/** Token types after which braces hold a value rather than a body. */
	private static final Set<ETokenType> VALUE_PREFIXES = Set.of(ETokenType.LPAREN, ETokenType.LBRACK,
			ETokenType.COMMA, ETokenType.COLON, ETokenType.RETURN);

	/** Token types ending a line of code (statement end or block delimiter). */
	private static final Set<ETokenType> CODE_LINE_END = Set.of(ETokenType.SEMICOLON, ETokenType.LBRACE,
			ETokenType.RBRACE);

	/** The configured task tags. */
	private final List<String> taskTags = new ArrayList<>();

	/** Pattern matching a task tag (null if there are none). */
	private Pattern taskTagPattern;

	/** Constructor. */
	public GeneralChecksAnalysis() {
		super("general-checks", "General");
	}

	/** Adds a task tag. */
	@ASolmeRioParameter(name = "task-tag", description = "A tag marking open tasks in comments.")
	public void addTaskTag(@ASolmeRioAttribute(name = "value", description = "The tag.") String tag) {
		// Quoting makes regex metacharacters in a tag match literally. For example, a tag "FIX?"
		// matches only the text "FIX?".
		taskTags.add(Pattern.quote(tag));
		// The pattern is rebuilt after every added tag, so it always covers all tags. The word
		// boundaries keep a tag from matching inside a longer word.
		taskTagPattern = Pattern.compile("\\b(" + String.join("|", taskTags) + ")\\b");
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isAnalyzed(ELanguage language) {
		return IndexBasedAnalysisConstants.SUPPORTED_LANGUAGES.contains(language);
	}

	/** {@inheritDoc} */
	@Override
	protected void analyze(ITokenElement element, TokenElementInfo info, List<IndexFinding> findings)
			throws SolmeRioException {
		String text = element.getTextContent();
		List<IToken> tokens = info.getTokens();
		int position = 0;
		// The loop runs one step past the last token so that text after the last token, such as a
		// trailing comment, is also checked.
		for (int i = 0; i <= tokens.size(); i++) {
			int end = text.length();
			if (i < tokens.size()) {
				end = Math.min(end, tokens.get(i).getOffset());
			}
			// Any non-blank text between two tokens is treated as comment text.
			if (end > position && !text.substring(position, end).isBlank()) {
				analyzeComment(element, text, position, end, findings);
			}
			if (i < tokens.size()) {
				// End offsets are inclusive, so the next gap starts one character after the token.
				// A token at 10..14 makes the gap start at 15. Math.max keeps the position from
				// moving backwards.
				position = Math.max(position, tokens.get(i).getEndOffset() + 1);
			}
		}
		if (info.getShallowEntities() != null) {
			for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(info.getShallowEntities())) {
				checkEmptyBlock(element, text, entity, findings);
			}
		}
	}

	/** Checks the comment text in the given offset range (end exclusive). */
	private void analyzeComment(ITokenElement element, String text, int start, int end, List<IndexFinding> findings)
			throws SolmeRioException {
		String comment = text.substring(start, end);
		if (taskTagPattern != null) {
			Matcher matcher = taskTagPattern.matcher(comment);
			while (matcher.find()) {
				addFinding(findings, element, "task-tag", "Task tag '" + matcher.group(1) + "' in comment",
						start + matcher.start(), start + matcher.end() - 1);
			}
		}
		for (String line : comment.split("\n")) {
			// Comment markers are removed first, so only the remaining line text is scanned as
			// code.
			String content = COMMENT_END.matcher(COMMENT_START.matcher(line).replaceFirst("")).replaceFirst("").strip();
			if (isCode(content, element.getLanguage())) {
				// The finding spans the whole comment without its surrounding whitespace. The
				// return below limits it to one finding per comment.
				int stripped = comment.length() - comment.stripLeading().length();
				addFinding(findings, element, "commented-out-code", "Commented-out code", start + stripped,
						start + comment.stripTrailing().length() - 1);
				return;
			}
		}
	}

	/** Returns whether the comment line looks like code: scanned in the language, it ends a statement or block. */
	private static boolean isCode(String line, ELanguage language) {
		List<IToken> tokens = ScannerUtils.getTokens(line, language);
		// A line counts as code only if its last scanned token is a semicolon or a brace.
		return !tokens.isEmpty() && CODE_LINE_END.contains(tokens.get(tokens.size() - 1).getType());
	}

	/** Reports a method or statement whose body braces enclose neither tokens nor comments. */
	private void checkEmptyBlock(ITokenElement element, String text, ShallowEntity entity, List<IndexFinding> findings)
			throws SolmeRioException {
		boolean candidate = entity.getType() == EShallowEntityType.STATEMENT
				|| entity.getType() == EShallowEntityType.METHOD && !"lambda".equals(entity.getSubtype());
		List<IToken> tokens = entity.includedTokens();
		// An entity with children is not empty, and at least two tokens are needed to hold a pair
		// of braces.
		if (!candidate || entity.hasChildren() || tokens.size() < 2) {
			return;
		}
		// The last two tokens are taken as the braces; the type check below confirms it.
		IToken open = tokens.get(tokens.size() - 2);
		IToken close = tokens.get(tokens.size() - 1);
		// braces after an operator, opening parenthesis, comma, colon or return hold a value (e.g. an object literal
		// ending a statement without semicolon), no body
		IToken beforeOpen = tokens.size() > 2 ? tokens.get(tokens.size() - 3) : null;
		if (beforeOpen != null && (beforeOpen.getType().getTokenClass() == ETokenClass.OPERATOR
				|| VALUE_PREFIXES.contains(beforeOpen.getType()))) {
			return;
		}
		if (open.getType() == ETokenType.LBRACE && close.getType() == ETokenType.RBRACE
				&& text.substring(open.getEndOffset() + 1, close.getOffset()).isBlank()) {
			addFinding(findings, element, "empty-block", "Empty block", open.getOffset(), close.getEndOffset());
		}
	}
}
