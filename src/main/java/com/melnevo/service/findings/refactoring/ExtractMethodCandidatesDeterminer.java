package com.melnevo.service.findings.refactoring;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Builds the candidate list entirely in the constructor: it enumerates every contiguous range of
 * sibling entities at every nesting level, then sorts, drops negative scores and drops dominated
 * candidates.
 */
public class ExtractMethodCandidatesDeterminer {

	/** The method where the <code>refactoringCandidates</code> are determined. */
	private final Method method;
	/**
	 * The extract method candidates in the <code>method</code> determined by
	 * <code>setRefactoringCandidates()</code>.
	 */
	private final List<ExtractMethodCandidate> refactoringCandidates = new ArrayList<>();
	/**
	 * The line number where the finding is located in <code>method</code> for
	 * nesting depth findings. For other findings <code>findingLineNumber</code> is
	 * <code>-1</code>.
	 */
	private final int findingLineNumber;

	/**
	 * Object which determines, analyzes and ranks extract method candidates.
	 *
	 * @param method            method of the study object
	 * @param findingLineNumber line number where finding is located in
	 *                          <code>method</code>
	 */
	public ExtractMethodCandidatesDeterminer(Method method, int findingLineNumber) {
		this.method = method;
		this.findingLineNumber = findingLineNumber;

		setRefactoringCandidates(method.getEntity());
		optimizeListOfCandidates();
	}

	/**
	 * @return The list of Extract Method Candidates. NOTE: The candidate itself is
	 *         valid! But maybe more of the existing candidates are better for
	 *         refactoring.
	 */
	public List<ExtractMethodCandidate> getRefactoringCandidates() {
		return refactoringCandidates;
	}

	/**
	 * Method which searches through the entities of <code>method</code> to find
	 * refactoringCandidates.
	 */
	private void setRefactoringCandidates(ShallowEntity currentEntity) {
		List<ShallowEntity> children = currentEntity.getChildren();

		for (int firstEntity = 0; firstEntity < children.size(); ++firstEntity) {
			// End indices run from size down to 1 and are exclusive. Ends at or below firstEntity
			// give empty lists, which addSingleCandidate rejects. With 3 children that is 9 pairs
			// but only 6 non-empty ranges.
			for (int lastEntity = children.size(); lastEntity > 0; --lastEntity) {
				addSingleCandidate(children, firstEntity, lastEntity);
			}

			// The cap is checked only after all ranges of one start index are added, so the list
			// can exceed 10000. The return ends only this level. Each enclosing level still adds
			// its next start index's ranges before its own check.
			if (refactoringCandidates.size() > 10000) {
				return;
			}

			// Recurse after this start index's ranges so that statements nested inside blocks
			// become candidates too.
			setRefactoringCandidates(children.get(firstEntity));
		}
	}

	/**
	 * Method which checks if the <code>candidateEntities</code> span the
	 * <code>findingLineNumber</code>. If there is no finding line number, every
	 * candidate is considered.
	 *
	 * @param candidateEntities The entities representing a refactoring candidate
	 *
	 * @return The information about the validity of the refactoring candidate
	 *         <code>candidateEntities</code>
	 */
	private boolean candidateShouldBeConsidered(List<ShallowEntity> candidateEntities) {
		// -1 is the sentinel for "no finding line"; every candidate is then accepted.
		if (findingLineNumber == -1) {
			return true;
		}

		CCSMAssert.isTrue(!candidateEntities.isEmpty(), "Expected candidateEntities to be non-empty!");
		int candidateStartLine = candidateEntities.get(0).getStartLine();
		int candidateEndLine = candidateEntities.get(candidateEntities.size() - 1).getEndLine();

		// Both ends are inclusive. For example, a candidate spanning lines 10 to 14 covers finding
		// line 10 and finding line 14.
		return (candidateStartLine <= findingLineNumber && candidateEndLine >= findingLineNumber);

	}

	/**
	 * Method which determines if <code>children.subList(firstEntity, lastEntity)
	 * </code> is a candidate or not and if it is the case adds it in
	 * <code>refactoringCandidates</code>.
	 */
	private void addSingleCandidate(List<ShallowEntity> children, int firstEntity, int lastEntity) {
		List<ShallowEntity> candidateEntities = determineCandidateEntities(children, firstEntity, lastEntity);
		// The statement check runs first and short-circuits. Empty lists therefore never reach the
		// non-empty assertion in candidateShouldBeConsidered.
		if (ShallowEntityTraversalUtils.listEntitiesOfType(candidateEntities, EShallowEntityType.STATEMENT).isEmpty()
				|| !candidateShouldBeConsidered(candidateEntities)) {
			return;
		}

		ExtractMethodCandidate candidate = new ExtractMethodCandidate(method, candidateEntities);
		if (candidate.isLongEnough() && candidate.isExtractable()) {
			refactoringCandidates.add(candidate);
		}
	}

	/**
	 * Method which collects the candidate entities between
	 * <code>firstEntity</code> (inclusive) and <code>lastEntity</code>
	 * (exclusive). For <code>if</code>, <code>try</code> and <code>switch</code>
	 * entities the complete statement is added. Continuation entities
	 * (<code>else</code>, <code>catch</code>, <code>finally</code>,
	 * <code>case</code> and <code>default</code>) are skipped.
	 *
	 * @param children    The initial list.
	 * @param firstEntity The index of the first entity to consider.
	 * @param lastEntity  The index after the last entity to consider.
	 * @return The list of the {@link ShallowEntity} which are wrapping the entities
	 *         between <code>children.subList(firstEntity, lastEntity)</code>.
	 */
	private static List<ShallowEntity> determineCandidateEntities(List<ShallowEntity> children, int firstEntity, int lastEntity) {
		List<ShallowEntity> candidateEntities = new ArrayList<>();
		for (int i = firstEntity; i < lastEntity; i++) {
			ShallowEntity statement = children.get(i);
			String subType = statement.getSubtype();

			// An if, try or switch pulls in its whole statement, including its else, catch,
			// finally or case parts, so an extracted range is never a partial construct. Those
			// continuation entities are skipped when met on their own. This avoids adding them
			// twice, or without their head. "else" is matched with contains, so any subtype
			// containing it is skipped.
			if (subType.equals("if") || subType.equals("try") || subType.equals("switch")) {
				List<ShallowEntity> completeStatement = ShallowParsingUtils.getCompleteStatement(statement);
				candidateEntities.addAll(completeStatement);
			} else if (!subType.contains("else") && !(subType.equals("catch")) && !(subType.equals("finally"))
					&& !subType.equals("case") && !subType.equals("default")) {
				candidateEntities.add(statement);
			}
		}
		return candidateEntities;
	}

	/**
	 * Method which removes all {@link ExtractMethodCandidate} from
	 * <code>refactoringCandidates</code> that have negative score.
	 */
	private void removeNegativeCandidates() {
		// The iterator is used for removal to avoid a ConcurrentModificationException.
		Iterator<ExtractMethodCandidate> iterator = refactoringCandidates.iterator();
		while (iterator.hasNext()) {
			ExtractMethodCandidate candidate = iterator.next();
			if (candidate.getScore() < 0) {
				iterator.remove();
			}
		}
	}

	/**
	 * Method which removes all other {@link ExtractMethodCandidate} with lower
	 * ranking that are completely embraced by (dominated) by another candidate.
	 * <p>
	 * INFO. Precondition: List must be sorted before!
	 */
	private void removeWorseEmbracedCandidates() {
		List<ExtractMethodCandidate> removalCandidates = new ArrayList<>();

		for (int candidatePosition = 0; candidatePosition < refactoringCandidates.size(); candidatePosition++) {
			ExtractMethodCandidate candidate = refactoringCandidates.get(candidatePosition);

			// Only later, lower-ranked entries are tested, so a candidate is removed only by a
			// better one. This is why the list must already be sorted.
			for (int childPos = candidatePosition + 1; childPos < refactoringCandidates.size(); childPos++) {
				ExtractMethodCandidate worseCandidate = refactoringCandidates.get(childPos);
				if (isWorseEmbracedCandidate(candidate, worseCandidate)) {
					removalCandidates.add(worseCandidate);
				}
			}
		}
		// Removal is deferred until both loops finish, so indices stay valid while iterating.
		refactoringCandidates.removeAll(removalCandidates);
	}

	/**
	 * @return true iff worseCandidate is completely embraced by candidate linewise
	 *         and has less quality determined by the elements in the Set of inputs
	 *         and outputs.
	 */
	private static boolean isWorseEmbracedCandidate(ExtractMethodCandidate candidate,
			ExtractMethodCandidate worseCandidate) {

		// The worse candidate lies inside the other's lines and needs at least the same inputs and
		// return values, so it offers no simpler signature.
		return worseCandidate.getStartLine() >= candidate.getStartLine()
				&& worseCandidate.getEndLine() <= candidate.getEndLine()
				&& worseCandidate.getInputParameters().containsAll(candidate.getInputParameters())
				&& worseCandidate.getReturnParameters().containsAll(candidate.getReturnParameters());
	}

	/**
	 * Method which sorts <code>refactoringCandidates</code> from highest to
	 * smallest.
	 */
	public void sortCandidates() {
		if (refactoringCandidates.isEmpty()) {
			return;
		}
		// Uses the candidates' natural ordering, reversed, so the best candidate comes first.
		Collections.sort(refactoringCandidates, Collections.reverseOrder());
	}

	/**
	 * Method which optimizes <code>refactoringCandidates</code> for refactoring
	 * representation.
	 */
	private void optimizeListOfCandidates() {
		// Sorting must come first: index 0 is then the best score, and
		// removeWorseEmbracedCandidates relies on the order.
		sortCandidates();

		// Negatives are dropped only when the best score is non-negative. If every score is
		// negative, the list is kept so suggestions remain. Removing entries keeps the sorted
		// order.
		if (!refactoringCandidates.isEmpty() && refactoringCandidates.get(0).getScore() >= 0.0) {
			removeNegativeCandidates();
		}

		removeWorseEmbracedCandidates();
	}
}
