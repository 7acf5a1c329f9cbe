package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MethodMatchRegion;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ScopedTypeLookup;
import eu.galriro.check.framework.typetracker.TypedVariable;

import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.solmerio.lib.commons.algo.Diff;

/**
 * Decides for a language whether the change between two versions of a method
 * consists of refactorings (renames of variables, methods and classes) only.
 */
public abstract class MethodRefactoringDetectorStrategyBase {

	/** Maximal size of the delta of child entities that is computed. */
	private static final int MAX_CHILDREN_DELTA = 1000;

	/** The language handled. */
	private final ELanguage language;

	/** The renames known for the current comparison. */
	private RenameDetector renameDetector;

	/** Constructor. */
	protected MethodRefactoringDetectorStrategyBase(ELanguage language) {
		this.language = language;
	}

	/** Returns whether the new method differs from the old one by refactorings only. */
	public boolean containsRefactoringsOnly(MethodMatchRegion oldMethod, MethodMatchRegion newMethod,
			RenameDetector renameDetector) {
		// The detector is kept in a field for the isSure helpers, which are called only during
		// this comparison.
		this.renameDetector = renameDetector;
		renameDetector.reset();
		List<IToken> oldTokens = oldMethod.getContent().getTokens();
		List<IToken> newTokens = newMethod.getContent().getTokens();
		// Tokens can only be compared pairwise when both versions have the same count; otherwise
		// the child entities are diffed, matching entities whose token text is identical.
		if (oldTokens.size() != newTokens.size()) {
			ShallowEntity oldEntity = oldMethod.getContent().getEntity();
			ShallowEntity newEntity = newMethod.getContent().getEntity();
			// Without a parsed entity on either side there is nothing to diff, so the change is
			// not counted as a refactoring.
			return oldEntity != null && newEntity != null
					&& childrenDeltaContainsRefactoringsOnly(Diff.computeDelta(oldEntity.getChildren(),
							newEntity.getChildren(), MAX_CHILDREN_DELTA, (first, second) -> Objects
									.equals(first.includedTokens().toString(), second.includedTokens().toString())));
		}
		// Each side tracks variable types from its own parameters, so a name is looked up in the
		// scope of its own version.
		ParallelTokenListIterator tokenInfos = new ParallelTokenListIterator(
				new TypeAwareTokenListIterator(oldTokens, new ScopedTypeLookup(null, oldMethod.getParameters())),
				new TypeAwareTokenListIterator(newTokens, new ScopedTypeLookup(null, newMethod.getParameters())));
		// The sizes are equal here, so both iterators reach the end together.
		for (; tokenInfos.hasMoreTokens(); tokenInfos.next()) {
			if (tokenInfos.currentTokensEqual()) {
				continue;
			}
			// A differing token whose type changed or cannot be renamed (for example a changed
			// keyword or operator) is a real change.
			if (!tokenInfos.bothOfSameTypeIn(getRenameableTokenTypes())) {
				return false;
			}
			boolean sure;
			if (isMethodInvocation(tokenInfos)) {
				sure = isSureAboutRenamedMethod(tokenInfos);
			} else {
				sure = isSureAboutRenamedVariable(tokenInfos);
			}
			// One token pair that cannot be explained by a rename is enough to reject the whole
			// method.
			if (!sure) {
				return false;
			}
		}
		return true;
	}

	/** Returns the token types whose texts may change by a rename. */
	protected abstract EnumSet<ETokenType> getRenameableTokenTypes();

	/** Returns whether the current tokens name a called method. */
	protected abstract boolean isMethodInvocation(ParallelTokenListIterator tokenInfos);

	/** Returns whether the difference of the current tokens is a known method rename. */
	protected boolean isSureAboutRenamedMethod(ParallelTokenListIterator tokenInfos) {
		// Method names are normalized here, so in a case-insensitive language a change of case
		// alone still needs a rename rule.
		return isSureAboutRenamedMethod(tokenInfos, normalize(tokenInfos.getOldTokenText()),
				normalize(tokenInfos.getNewTokenText()));
	}

	/** Returns whether renaming the method with the old name to the new name is known. */
	protected boolean isSureAboutRenamedMethod(ParallelTokenListIterator tokenInfos, String oldMethodName,
			String newMethodName) {
		// Requires both a rule for the old name and that this rule maps it to exactly the new
		// name.
		return renameDetector.existsMethodRenamingRuleFor(oldMethodName)
				&& renameDetector.isValidMethodRenaming(oldMethodName, newMethodName);
	}

	/** Returns whether the difference of the current tokens is a consistent variable or class rename. */
	protected boolean isSureAboutRenamedVariable(ParallelTokenListIterator tokenInfos) {
		return isSureAboutRenamedVariable(tokenInfos, tokenInfos.getOldTokenText(), tokenInfos.getNewTokenText());
	}

	/**
	 * Returns whether renaming the variable (or class) with the old name to the
	 * new name is plausible: a known class rename, or a consistent rename of a
	 * variable of the same type.
	 */
	protected boolean isSureAboutRenamedVariable(ParallelTokenListIterator tokenInfos, String oldName,
			String newName) {
		// A known class rename is enough; otherwise the token must be a variable known in both
		// versions.
		if (renameDetector.existsClassRenamingRuleFor(normalize(oldName))
				&& renameDetector.isValidClassRenaming(normalize(oldName), normalize(newName))) {
			return true;
		}
		TypedVariable oldVariable = tokenInfos.getOldTypeInfo();
		TypedVariable newVariable = tokenInfos.getNewTypeInfo();
		// Null type info means the text is not a tracked variable, so the rename is not certain.
		// The type name must stay the same.
		return oldVariable != null && newVariable != null
				&& Objects.equals(oldVariable.getTypeName(), newVariable.getTypeName())
				&& renameDetector.isValidVariableRenaming(oldVariable, newVariable);
	}

	/** Returns whether the delta of the child entities of both versions consists of refactorings only. */
	protected abstract boolean childrenDeltaContainsRefactoringsOnly(Diff.Delta<ShallowEntity> delta);

	/** Lower-cases names of case-insensitive languages. */
	private String normalize(String name) {
		// Locale.ROOT keeps the result independent of the default locale. Example: "LV_Count" and
		// "lv_count" both become "lv_count".
		if (language.isCaseSensitive()) {
			return name;
		}
		return name.toLowerCase(Locale.ROOT);
	}
}
