package org.solmerio.engine.index.code_clones;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.code_clones.core.Clone;
import org.solmerio.engine.code_clones.core.CloneClass;
import org.solmerio.engine.code_clones.core.CloneDetectionException;
import org.solmerio.engine.code_clones.core.Unit;
import org.solmerio.engine.code_clones.core.constraint.ConstraintList;
import org.solmerio.engine.code_clones.core.utils.CloneUtils;
import org.solmerio.engine.code_clones.detection.IUnitProvider;
import org.solmerio.engine.code_clones.index.PersistedOptions;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.ITextResource;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.string.StringUtils;

/** Filters detected clone classes based on units for a given resources. */
public class UnitAwareCloneClassFilter {

	/** Map from uniform path to the corresponding element. */
	private final Map<String, ITokenElement> elementsByUniformPath = new HashMap<String, ITokenElement>();

	/** Map from uniform path to the corresponding units. */
	private final Map<String, List<Unit>> unitsByUniformPath = new HashMap<String, List<Unit>>();

	/** Min length */
	private final int minLength;

	/** Constraints */
	private final ConstraintList constraints;

	/** Content index to read elements */
	private final TokenElementIndex contentIndex;

	/** Options of clone index */
	private final PersistedOptions cloneIndexOptions;

	/** Logger */
	private final ISolmeRioLogger logger;

	/**
	 * @param minLength
	 *            minimum length of a clone
	 * @param constraints
	 *            list of additional constraints
	 * @param contentIndex
	 *            index with elements
	 * @param cloneIndexOptions
	 *            clone index options (to read unit providers)
	 */
	public UnitAwareCloneClassFilter(int minLength, ConstraintList constraints,
			TokenElementIndex contentIndex, PersistedOptions cloneIndexOptions,
			ISolmeRioLogger logger) {
		this.minLength = minLength;
		this.constraints = constraints;
		this.contentIndex = contentIndex;
		this.cloneIndexOptions = cloneIndexOptions;
		this.logger = logger;
	}

	/**
	 * Caches the given elements, so that they are not loaded again from the
	 * index when filtering.
	 */
	public void cacheElements(Collection<? extends ITokenElement> elements) {
		for (ITokenElement element : elements) {
			elementsByUniformPath.put(element.getUniformPath(), element);
		}
	}

	/** Returns all elements that have been retrieved from the index. */
	public Collection<ITokenElement> getLoadedElements() {
		return elementsByUniformPath.values();
	}

	/**
	 * Filters all clone classes.
	 * 
	 * @return List of clone classes
	 */
	public List<CloneClass> filterCloneClasses(List<CloneClass> cloneClasses)
			throws SolmeRioException {
		// All elements and units are loaded in one batch up front, so appendUnits can rely on
		// their presence.
		loadElementsAndUnits(cloneClasses);

		Set<String> cloneClassDescriptors = new HashSet<String>();
		List<CloneClass> result = new ArrayList<CloneClass>();
		for (CloneClass cloneClass : cloneClasses) {
			// A single clone cannot form a clone pair.
			if (cloneClass.getClones().size() < 2) {
				// skip clone classes with fewer than two clones
				continue;
			}

			if (cloneClass.getNormalizedLength() < minLength) {
				continue;
			}

			// The same clone class may be reported once per member file. The descriptor lets only
			// its first occurrence through.
			if (!cloneClassDescriptors
					.add(createCloneClassDescriptor(cloneClass))) {
				// This prevents duplicate entries
				continue;
			}

			for (Clone clone : cloneClass.getClones()) {
				// Units are attached before the constraints are checked, for every class that
				// passed the earlier checks.
				appendUnits(clone);
			}

			try {
				// A constraint that throws drops only the affected class. Filtering continues with
				// the rest.
				if (constraints.allSatisfied(cloneClass)) {
					result.add(cloneClass);
				}
			} catch (SolmeRioException e) {
				// Ignore clone classes that cause errors during filtering
				logger.warn("Had an error during clone filtering. Ignoring affected clone! "
						+ e.getMessage(), e);
			}
		}

		return result;
	}

	/** Loads the elements and unit of interest. */
	private void loadElementsAndUnits(List<CloneClass> cloneClasses)
			throws StorageException, CloneDetectionException {
		// The set is seeded with the cached paths, so cached elements also get their units loaded.
		Set<String> uniformPaths = new HashSet<String>(
				elementsByUniformPath.keySet());
		for (CloneClass cloneClass : cloneClasses) {
			for (Clone clone : cloneClass.getClones()) {
				uniformPaths.add(clone.getUniformPath());
			}
		}

		loadElementsFromIndex(uniformPaths);
		loadUnits(uniformPaths);
	}

	/** Creates a descriptor for the clone class. */
	private static String createCloneClassDescriptor(CloneClass cloneClass) {
		List<String> clonePositions = new ArrayList<String>();
		for (Clone clone : cloneClass.getClones()) {
			TextRegionLocation location = clone.getLocation();
			clonePositions.add(location.getUniformPath() + ":"
					+ location.getRawStartOffset() + ":"
					+ location.getRawEndOffset());
		}
		// Sorting makes the descriptor independent of clone order, e.g. "a:10:50;b:0:40" for both
		// orders.
		Collections.sort(clonePositions);
		return StringUtils.concat(clonePositions, ";");
	}

	/**
	 * Loads elements for the given set of uniform paths from the index, unless
	 * they are already cached.
	 */
	private void loadElementsFromIndex(Set<String> uniformPaths)
			throws StorageException {
		Set<String> elementsToLoad = new HashSet<String>(uniformPaths);
		// Only paths missing from the cache are queried.
		elementsToLoad.removeAll(elementsByUniformPath.keySet());

		List<TokenElementInfo> elementInfos = contentIndex.getValues(
				new ArrayList<String>(elementsToLoad), true);
		cacheElements(TokenElementIndexDeltaScope.convertToElements(elementInfos));
	}

	/**
	 * Loads units for the given uniform paths and stored these in
	 * {@link #unitsByUniformPath}.
	 */
	private void loadUnits(Set<String> uniformPaths) throws StorageException,
			CloneDetectionException {
		for (String uniformPath : uniformPaths) {
			if (unitsByUniformPath.containsKey(uniformPath)) {
				// units already loaded
				continue;
			}

			ITokenElement element = elementsByUniformPath.get(uniformPath);
			// This relies on loadElementsFromIndex having loaded every path that was requested.
			CCSMAssert.isNotNull(element,
					"Elements should have been loaded into the cache!");

			@SuppressWarnings("unchecked")
			IUnitProvider<ITextResource, Unit> normalization = cloneIndexOptions
					.getNormalization(element.getLanguage());
			CCSMAssert.isNotNull(normalization, "No normalization configured for "
					+ element.getLanguage());
			// init prepares the provider for this element. getNext then returns units until it
			// returns null.
			normalization.init(element, logger);

			List<Unit> units = new ArrayList<Unit>();
			Unit unit = null;
			while ((unit = normalization.getNext()) != null) {
				units.add(unit);
			}

			// The unit count is stored on the element under the key "Units".
			element.setValue("Units", units.size());
			unitsByUniformPath.put(uniformPath, units);
		}
	}

	/**
	 * Loads units for the given clone. That is, this loads the required units
	 * and sets them in the clone.
	 */
	private void appendUnits(Clone clone) {
		List<Unit> units = unitsByUniformPath.get(clone.getUniformPath());
		CCSMAssert.isNotNull(units);

		// The binary search requires units sorted ascending by index in element.
		int startUnitIndex = clone.getStartUnitIndexInElement();
		int start = Collections.binarySearch(units, new SearchUnit(
				startUnitIndex), UnitByIndexComparator.INSTANCE);
		// If the exact index is absent, start moves to the next unit. For indices 0, 2, 5 and a
		// start of 3, this gives position 2 (the unit at index 5).
		if (start < 0) {
			// happens if the exact index is not contained
			// in which case the return value is -(inserion-pos)-1
			start = -start - 1;
		}

		// This is an inclusive end index: a start of 3 and a length of 4 give an end of 6.
		int endUnitIndex = startUnitIndex + clone.getLengthInUnits() - 1;
		int end = Collections.binarySearch(units, new SearchUnit(endUnitIndex),
				UnitByIndexComparator.INSTANCE);

		// The end bound of subList is exclusive. An insertion position already excludes later
		// units, while a found index needs +1 to include its unit.
		if (end < 0) {
			// end is exclusive in subList(), so we can use the insertion pos.
			end = -end - 1;
		} else {
			end = end + 1;
		}

		CloneUtils.setUnits(clone, units.subList(start, end));
	}

	/** Search unit with index. */
	private static final class SearchUnit extends Unit {

		/** Constructor. */
		public SearchUnit(int index) {
			// Only the index matters, because UnitByIndexComparator compares nothing else.
			super(0, 0, "", "", index);
		}
	}

	/** Comparator for units by index. */
	private static final class UnitByIndexComparator implements
			Comparator<Unit> {

		/** The singleton instance. */
		private static final UnitByIndexComparator INSTANCE = new UnitByIndexComparator();

		/** {@inheritDoc} */
		@Override
		public int compare(Unit u1, Unit u2) {
			// The subtraction gives the right sign only while the difference of the two indices
			// fits in an int.
			return u1.getIndexInElement() - u2.getIndexInElement();
		}
	}
}
