/*
 * Runs clone detection for the added or changed paths of a key delta and returns the filtered
 * clone classes together with the token elements they touch. process first asks the clone index
 * for the clone classes of each changed path, collecting them in a reporter that rejects classes
 * with more instances than the size limit. It then loads the changed elements and hands them and
 * the collected classes to a unit-aware filter that applies minimum length, deduplication and the
 * configured constraints. setCloneIndex must run before process, since it creates both the clone
 * index and the persisted options.
 */
package org.solmerio.engine.index.code_clones;

import java.util.List;

import org.solmerio.engine.code_clones.core.CloneClass;
import org.solmerio.engine.code_clones.core.constraint.ConstraintList;
import org.solmerio.engine.code_clones.core.constraint.ICloneClassConstraint;
import org.solmerio.engine.code_clones.detection.CloneDetectionResultElement;
import org.solmerio.engine.code_clones.index.CloneIndex;
import org.solmerio.engine.code_clones.index.PersistedOptions;
import org.solmerio.engine.code_clones.index.report.CollectingCloneClassReporter;
import org.solmerio.engine.code_clones.index.store.ICloneIndexStore;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.index.resource.TokenRootContainer;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.date.DateUtils;

/**
 * Performs clone detection in the incremental analysis scenario.
 * 
 */
@ASolmeRioProcessor(description = "Performs clone detection in the incremental " + "analysis scenario.")
public class IncrementalCloneDetector extends SolmeRioProcessorBase {
	/** The delta of elements for which we perform clone detection. */
	@ASolmeRioFieldParameter(parameter = "clone-change", attribute = "delta", description = "The delta for elements with changed clone information.")
	public KeyDelta cloneElementDelta;

	/** Size limit for clone classes. */
	@ASolmeRioFieldParameter(parameter = "clone-class-size", attribute = "limit", description = "Size limit for clone "
			+ "classes. Classes with more clone instances will not be " + "reported.")
	public int cloneClassSizeLimit;

	/** The CloneIndex that is used to query for clones. */
	private CloneIndex cloneIndex;

	/** The constraints for clones to persist */
	private final ConstraintList constraints = new ConstraintList();

	/** The options of the persisted clone index. */
	private PersistedOptions cloneIndexOptions;

	/** The minimal length of reported clones. */
	@ASolmeRioFieldParameter(parameter = "clone", attribute = "minlength", description = "Minimum length of clones "
			+ "in statements.")
	public int cloneLength;

	/** Adds a constraint that each detected clone class must satisfy. */
	@ASolmeRioParameter(name = "constraint", minOccurrences = 0, maxOccurrences = -1, description = "Adds a constraint "
			+ "that each detected clone class must satisfy")
	public void addConstraint(
			@ASolmeRioAttribute(name = "type", description = "Clone classes that do not match the constraint are "
					+ "filtered") ICloneClassConstraint constraint) {
		// Constraints accumulate across calls in one list, which process later hands to the
		// filter; zero occurrences are allowed.
		constraints.add(constraint);
	}

	/** Sets the clone index. */
	@ASolmeRioParameter(name = "clone-chunks", minOccurrences = 1, maxOccurrences = 1, description = "The connection to "
			+ "the clone chunks.")
	public void setCloneIndex(
			@ASolmeRioAttribute(name = "r-index", description = "The clone index.") RawCloneIndex index) {
		// Both the clone index and the persisted options are built on this one store, so the unit
		// normalization read during filtering comes from the same store that the clones are
		// queried from.
		ICloneIndexStore cloneIndexStore = index.createCloneIndexStore();
		this.cloneIndex = new CloneIndex(cloneIndexStore, getLogger());
		this.cloneIndexOptions = new PersistedOptions(cloneIndexStore);
	}

	/** Whether gaps are allowed in clones. */
	@ASolmeRioFieldParameter(parameter = "allow-gaps", attribute = "value", optional = true, description = "Whether to allow gaps in clones (default: false).")
	public boolean allowGaps = false;

	/** The source of elements. */
	@ASolmeRioFieldParameter(parameter = "content", attribute = "r-index", description = "The index used for reading the content.")
	public TokenElementIndex contentIndex;

	/** {@inheritDoc} */
	@Override
	public CloneDetectionResultElement process() throws SolmeRioException {
		// One collector is shared by all paths, so a clone class reached from two of its files can
		// be collected twice; the filter's position-based descriptor check drops such repeats.
		CollectingCloneClassReporter collector = new SizeFilteringCollectingCloneClassReporter(cloneClassSizeLimit,
				getLogger());

		// collect clones
		for (String uniformPath : cloneElementDelta.getAddedOrChangedKeysAsStrings()) {
			// Each changed path is queried on its own with the configured minimum length and gap
			// setting; the collector only accumulates, and nothing is filtered by units yet.
			cloneIndex.reportClones(uniformPath, collector, false, cloneLength, allowGaps);
		}

		getLogger().info(cloneIndex.getPerformanceInfo());

		// load elements
		List<ITokenElement> changedElements = TokenElementIndexDeltaScope.convertToElements(contentIndex.getValues(
				cloneElementDelta.getAddedOrChangedKeysAsStrings(), true));

		// filter clones (with unit support)
		UnitAwareCloneClassFilter cloneClassFilter = new UnitAwareCloneClassFilter(cloneLength, constraints,
				contentIndex, cloneIndexOptions, getLogger());
		// Caching the changed elements first means the filter only loads from the content index
		// the other files that the collected clones refer to.
		cloneClassFilter.cacheElements(changedElements);
		// The filter loads the missing elements and their units, then skips classes with fewer
		// than two clones, shorter than the minimum length, already seen, or failing a constraint.
		List<CloneClass> cloneClasses = cloneClassFilter.filterCloneClasses(collector.getCloneClasses());

		// Return the loaded elements as children of the result root
		TokenRootContainer root = new TokenRootContainer();
		// The loaded elements cover the changed files plus every file referenced by a collected
		// clone class, so the result root carries the content behind each returned clone.
		for (ITokenElement element : cloneClassFilter.getLoadedElements()) {
			root.addChild(element);
		}

		// The result is stamped with the current time rather than with any commit timestamp.
		CloneDetectionResultElement result = new CloneDetectionResultElement(DateUtils.getNow(), root, cloneClasses);

		return result;
	}
}
