package com.melnevo.index.code_change.refactoring_detection;

import com.melnevo.index.code_change.MatchRegion;

import eu.galriro.check.framework.typetracker.TypedVariable;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Stack;

import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;

/**
 * A `RenameDetector` detects renamings of variables, methods, and classes in program code.
 */
public class RenameDetector implements Serializable {

	private static final long serialVersionUID = -4620758697396239970L;

	/** List of old and new class names, 0..n mappings allowed. */
	private final PairList<String, String> classRenames = new PairList<>();

	/**
	 * List of old and new method names, 0..n mappings allowed. Each method name is
	 * stored as its simple name (lower-cased for case-insensitive languages).
	 */
	private final PairList<String, String> methodRenames = new PairList<>();

	/**
	 * Rebuilt by computeMaps from methodRenames; transient, so after deserialization it stays null
	 * until detectRenames runs again.
	 */
	private transient ListMap<String, String> methodRenamesMap;

	private transient ListMap<String, String> classRenamesMap;

	/** Stack that contains a mapping for each scope, which variables were renamed.
	 *  In this mapping, 1..n mappings are NOT allowed. */
	private final Stack<Map<TypedVariable, TypedVariable>> variableRenames = new Stack<>();

	/**
	 * Detects renames of methods and classes by comparing each matched region with its match.
	 *
	 * @return `true` if a matched region has a different class or method name than its match
	 */
	public boolean detectRenames(List<MatchRegion> regions) {
		// Class renames are detected first, then method renames; both run even when the first
		// already found a change, because the compound assignment evaluates its right side
		// unconditionally.
		boolean newRenamingsDetected = detectClassRenames(regions);
		newRenamingsDetected |= detectMethodRenames(regions);
		// The lookup maps are rebuilt from the full pair lists, so renames collected by earlier
		// calls stay valid; until this has run once the maps are null and the rule queries below
		// cannot be used.
		computeMaps();
		return newRenamingsDetected;
	}

	private boolean detectClassRenames(List<MatchRegion> regions) {
		boolean newRenamings = false;

		PairList<ClassId, ClassId> classRenamings = getClassRenamingsFromMatchedMethods(regions);
		for (Pair<ClassId, ClassId> classRenaming : classRenamings) {
			String oldName = classRenaming.getFirst().plainClassName;
			String newName = classRenaming.getSecond().plainClassName;
			classRenames.add(oldName, newName);
			// A pair is recorded even when the name is unchanged, so an identity mapping also
			// counts as a valid class renaming.
			newRenamings |= !oldName.equals(newName);
		}
		return newRenamings;
	}

	private static PairList<ClassId, ClassId> getClassRenamingsFromMatchedMethods(List<MatchRegion> regions) {
		// This map contains all old ClassIds.
		// For each class, we count all new ClassId-pendants it has been moved to (by its methods)
		Map<ClassId, CounterSet<ClassId>> methodMoveCounter = new HashMap<>();
		for (MatchRegion newRegion : regions) {
			MatchRegion oldRegion = newRegion.getMatch();
			// Unmatched regions and regions without a parent on either side carry no class
			// information; getMatch is read first, but oldRegion is only dereferenced once
			// isMatched is true.
			if (!newRegion.isMatched() || oldRegion.getParentName() == null || newRegion.getParentName() == null) {
				continue;
			}

			ClassId oldClass = new ClassId(oldRegion);
			ClassId newClass = new ClassId(newRegion);

			CounterSet<ClassId> successorCounter = methodMoveCounter.get(oldClass);
			if (successorCounter == null) {
				successorCounter = new CounterSet<>();
				methodMoveCounter.put(oldClass, successorCounter);
			}
			successorCounter.inc(newClass);
		}

		// Each old class is mapped to the new class that received most of its matched methods.
		PairList<ClassId, ClassId> renameList = new PairList<>();
		for (Map.Entry<ClassId, CounterSet<ClassId>> matchedMethodsPerClass : methodMoveCounter.entrySet()) {
			// The list is never empty, since each counter was incremented at least once. On a tie,
			// which class wins depends on the order returned by getKeysByValueDescending. Example:
			// two methods moved to B and one to C maps the old class to B.
			ClassId newClassId = matchedMethodsPerClass.getValue().getKeysByValueDescending().get(0);
			ClassId oldClassId = matchedMethodsPerClass.getKey();
			renameList.add(oldClassId, newClassId);
		}
		return renameList;
	}

	/**
	 * Equality is defined on both path and parent name, so classes with the same name in different
	 * files stay apart.
	 */
	private static class ClassId {
		/** The path of the file the class is located in. */
		private String uniformPath;
		/** The name of the parent of the region. */
		private String plainClassName;

		private ClassId(MatchRegion region) {
			this.uniformPath = region.getUniformPath();
			this.plainClassName = region.getParentName();
			// Lower-casing here makes ClassIds that differ only by case fall together for
			// case-insensitive languages.
			if (!region.getLanguage().isCaseSensitive()) {
				this.uniformPath = uniformPath.toLowerCase();
				this.plainClassName = plainClassName.toLowerCase();
			}
		}

		@Override
		public int hashCode() {
			return Objects.hash(uniformPath, plainClassName);
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			ClassId other = (ClassId) obj;
			if (Objects.equals(uniformPath, other.uniformPath) && Objects.equals(plainClassName, other.plainClassName)) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Extracts method renames from the matched regions.
	 *
	 * @return `true` if a matched region has a different method name than its match
	 */
	private boolean detectMethodRenames(List<MatchRegion> regions) {
		boolean newRenamings = false;
		for (MatchRegion newRegion : regions) {
			if (newRegion.isMatched()) {
				String oldName = buildMethodId(newRegion.getMatch());
				String newName = buildMethodId(newRegion);
				methodRenames.add(oldName, newName);
				// Unchanged names are stored as well, so isValidMethodRenaming accepts a method
				// that kept its name.
				newRenamings |= !oldName.equals(newName);
			}
		}
		return newRenamings;
	}

	/**
	 * Builds an identifier for the method from its simple name, lower-cased for
	 * case-insensitive languages.
	 */
	private static String buildMethodId(MatchRegion region) {
		String methodId = region.getSimpleName();
		if (!region.getLanguage().isCaseSensitive()) {
			return methodId.toLowerCase();
		}
		return methodId;
	}

	private void computeMaps() {
		classRenamesMap = new ListMap<>();
		for (Pair<String, String> rename : classRenames) {
			classRenamesMap.add(rename.getFirst(), rename.getSecond());
		}
		methodRenamesMap = new ListMap<>();
		for (Pair<String, String> rename : methodRenames) {
			methodRenamesMap.add(rename.getFirst(), rename.getSecond());
		}
	}

	/**
	 * Must be called before enterScope or isValidVariableRenaming, since both peek at the stack
	 * and would throw on an empty stack.
	 */
	public void reset() {
		variableRenames.clear();
		variableRenames.push(new HashMap<>());
	}

	/** Adds a new scope to the stack. */
	public void enterScope() {
		// The copy lets an inner scope see the renames of its outer scopes, while new entries
		// vanish again on exitScope.
		Map<TypedVariable, TypedVariable> item = new HashMap<>(variableRenames.peek());
		variableRenames.push(item);
	}

	/** Drops the topmost set from the stack. */
	public void exitScope() {
		variableRenames.pop();
	}

	/**
	 * Checks if the given variable renaming is plausible (no 1..n mappings are allowed).
	 *
	 * @return `true`, if the variable renaming is plausible, `false` otherwise.
	 */
	public boolean isValidVariableRenaming(TypedVariable oldVariable, TypedVariable newVariable) {
		if (variableRenames.peek().containsKey(oldVariable)) {
			// Compared by identity, not equals, so only the exact TypedVariable instance recorded
			// first is accepted.
			return variableRenames.peek().get(oldVariable) == newVariable;
		}
		// The first pairing seen for an old variable fixes it for the rest of this scope.
		variableRenames.peek().put(oldVariable, newVariable);
		return true;
	}

	/**
	 * Checks if there is any rule in the given method rename data structure that
	 * renames the given method name.
	 *
	 * @return `true`, if there was a rule, `false` otherwise.
	 */
	public boolean existsMethodRenamingRuleFor(String oldMethodName) {
		return methodRenamesMap.containsCollection(oldMethodName);
	}

	/**
	 * Checks if the given method renaming is plausible (1..n mappings are allowed).
	 *
	 * @param oldMethodName
	 *            The name of the old method.
	 * @param newMethodName
	 *            The name of the new method.
	 * @return `true`, if the data structure contains a method renaming from
	 *         {@code oldMethodName} to {@code newMethodName}, `false` otherwise.
	 */
	public boolean isValidMethodRenaming(String oldMethodName, String newMethodName) {
		List<String> newMethodNames = methodRenamesMap.getCollection(oldMethodName);
		// This assumes a rule exists; callers check existsMethodRenamingRuleFor first.
		return newMethodNames.contains(newMethodName);
	}

	/**
	 * Checks if there is any rule that renames the given class name.
	 *
	 * @return `true`, if there was a rule, `false` otherwise.
	 */
	public boolean existsClassRenamingRuleFor(String oldClassName) {
		return classRenamesMap.containsCollection(oldClassName);
	}

	/**
	 * Checks if the given class renaming is plausible (1..n mappings are allowed).
	 *
	 * @param oldClassName
	 *            The name of the old class.
	 * @param newClassName
	 *            The name of the new class.
	 * @return `true`, if the data structure contains a class renaming from
	 *         {@code oldClassName} to {@code newClassName}, `false` otherwise.
	 */
	public boolean isValidClassRenaming(String oldClassName, String newClassName) {
		List<String> newClassNames = classRenamesMap.getCollection(oldClassName);
		// This assumes a rule exists; callers check existsClassRenamingRuleFor first.
		return newClassNames.contains(newClassName);
	}
}
