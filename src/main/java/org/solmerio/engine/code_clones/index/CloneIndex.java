package org.solmerio.engine.code_clones.index;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.code_clones.core.Clone;
import org.solmerio.engine.code_clones.core.CloneClass;
import org.solmerio.engine.code_clones.core.CloneDetectionException;
import org.solmerio.engine.code_clones.core.Unit;
import org.solmerio.engine.code_clones.detection.IUnitProvider;
import org.solmerio.engine.code_clones.index.report.ICloneClassReporter;
import org.solmerio.engine.code_clones.index.store.ICloneIndexStore;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.resource.util.ResourceUtils;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.digest.Digester;

/**
 * Index-based clone detection. Each element is normalized into units; every window of chunk-length consecutive units
 * is stored as a chunk under the hash of its contents. Clones of an element are found by looking up the elements'
 * chunks by hash and joining consecutive matching chunks (those with the same offset between both elements) into
 * clones.
 */
public class CloneIndex {

	/** The store. */
	private final ICloneIndexStore store;

	/** The options kept in the store. */
	private final PersistedOptions options;

	/** The logger. */
	private final ISolmeRioLogger logger;

	/** Number of elements searched for clones. */
	private int searchedElements;

	/** Number of clone classes reported. */
	private int reportedCloneClasses;

	/** Time spent searching, in nanoseconds. */
	private long searchTime;

	/** Constructor. */
	public CloneIndex(ICloneIndexStore store, ISolmeRioLogger logger) {
		this.store = store;
		this.options = new PersistedOptions(store);
		this.logger = logger;
	}

	/** Normalizes the element and stores its chunks (replacing old ones); returns the number of units. */
	public int insertFile(ITokenElement element) throws SolmeRioException {
		IUnitProvider<ITokenElement, Unit> normalization = options.getNormalization(element.getLanguage());
		if (normalization == null) {
			throw new CloneDetectionException("No normalization configured for " + element.getLanguage());
		}
		normalization.init(element, logger);
		List<Unit> units = new ArrayList<>();
		for (Unit unit = normalization.getNext(); unit != null; unit = normalization.getNext()) {
			units.add(unit);
		}
		List<TextRegionLocation> locations = new ArrayList<>();
		for (Unit unit : units) {
			locations.add(ResourceUtils.createTextRegionLocationForFilteredOffsets(element,
					unit.getFilteredStartOffset(), unit.getFilteredEndOffset()));
		}
		insertUnits(element.getUniformPath(), units, locations);
		return units.size();
	}

	/** Stores the chunks of the units; the locations give the raw region of each unit. */
	/* package */ void insertUnits(String originId, List<Unit> units, List<TextRegionLocation> locations)
			throws SolmeRioException {
		int chunkLength = options.getChunkLength();
		if (chunkLength <= 0) {
			throw new CloneDetectionException("No chunk length set for the clone index.");
		}
		List<Chunk> chunks = new ArrayList<>();
		for (int start = 0; start + chunkLength <= units.size(); start++) {
			List<String> contents = new ArrayList<>();
			for (Unit unit : units.subList(start, start + chunkLength)) {
				contents.add(unit.getContent());
			}
			TextRegionLocation first = locations.get(start);
			TextRegionLocation last = locations.get(start + chunkLength - 1);
			chunks.add(new Chunk(originId, Digester.createMD5Digest(contents), units.get(start).getIndexInElement(),
					first.getRawStartOffset(), last.getRawEndOffset(), first.getRawStartLine(),
					last.getRawEndLine(), units.size()));
		}
		store.insertChunks(originId, chunks);
	}

	/**
	 * Reports the clone classes of the element: each maximal region of the element that is copied elsewhere forms a
	 * class with all its copies.
	 *
	 * @param onlyCrossOriginClones
	 *            if true, clones within the element itself are not reported
	 * @param minLength
	 *            minimal clone length in units
	 * @param allowGaps
	 *            if true, a region may continue across a single differing unit
	 */
	public void reportClones(String originId, ICloneClassReporter reporter, boolean onlyCrossOriginClones,
			int minLength, boolean allowGaps) throws SolmeRioException {
		long start = System.nanoTime();
		searchedElements++;
		List<Chunk> chunks = store.getChunksByOrigin(originId);
		if (chunks == null || chunks.isEmpty()) {
			return;
		}
		int chunkLength = options.getChunkLength();
		List<Chunk> ownChunks = ChunkUtils.sortByUnitIndex(chunks);
		List<ChunkList> sameHash = ChunkUtils.obtainOrderedChunks(store, chunks);

		// matching chunk pairs grouped by partner element and unit offset between both elements
		Map<String, List<Chunk[]>> diagonals = new LinkedHashMap<>();
		for (int i = 0; i < ownChunks.size(); i++) {
			Chunk own = ownChunks.get(i);
			for (Chunk other : sameHash.get(i)) {
				boolean sameOrigin = other.getOriginId().equals(originId);
				if (sameOrigin && (onlyCrossOriginClones || other.getFirstUnitIndex() == own.getFirstUnitIndex())) {
					continue;
				}
				String key = other.getOriginId() + "\u0000" + (other.getFirstUnitIndex() - own.getFirstUnitIndex());
				diagonals.computeIfAbsent(key, k -> new ArrayList<>()).add(new Chunk[] { own, other });
			}
		}

		Map<String, List<Chunk[]>> classes = new LinkedHashMap<>();
		int maxGap = allowGaps ? chunkLength + 1 : 1;
		for (List<Chunk[]> pairs : diagonals.values()) {
			int runStart = 0;
			for (int i = 1; i <= pairs.size(); i++) {
				if (i < pairs.size() && pairs.get(i)[0].getFirstUnitIndex()
						- pairs.get(i - 1)[0].getFirstUnitIndex() <= maxGap) {
					continue;
				}
				addRun(pairs.get(runStart), pairs.get(i - 1), chunkLength, minLength, classes);
				runStart = i;
			}
		}

		for (List<Chunk[]> run : classes.values()) {
			Chunk[] ownRegion = run.get(0);
			int length = ownRegion[1].getFirstUnitIndex() - ownRegion[0].getFirstUnitIndex() + chunkLength;
			if (!reporter.shouldReport(length, run.size())) {
				continue;
			}
			CloneClass cloneClass = new CloneClass(length);
			for (Chunk[] region : run) {
				cloneClass.add(createClone(region[0], region[1], length));
			}
			reporter.report(cloneClass);
			reportedCloneClasses++;
		}
		searchTime += System.nanoTime() - start;
	}

	/**
	 * Adds the clone pair given by a run of matching chunks to the class of the own region. Each class is a list of
	 * regions (first and last chunk), the own one first. Overlapping copies within one element are skipped.
	 */
	private static void addRun(Chunk[] first, Chunk[] last, int chunkLength, int minLength,
			Map<String, List<Chunk[]>> classes) {
		int length = last[0].getFirstUnitIndex() - first[0].getFirstUnitIndex() + chunkLength;
		int offset = first[1].getFirstUnitIndex() - first[0].getFirstUnitIndex();
		if (length < minLength || (first[0].getOriginId().equals(first[1].getOriginId()) && Math.abs(offset) < length)) {
			return;
		}
		String key = first[0].getFirstUnitIndex() + ":" + length;
		List<Chunk[]> regions = classes.computeIfAbsent(key, k -> new ArrayList<>());
		if (regions.isEmpty()) {
			regions.add(new Chunk[] { first[0], last[0] });
		}
		regions.add(new Chunk[] { first[1], last[1] });
	}

	/** Creates the clone spanning from the first to the last chunk. */
	private static Clone createClone(Chunk first, Chunk last, int length) {
		TextRegionLocation location = new TextRegionLocation(first.getOriginId(), first.getOriginId(),
				first.getRawStartOffset(), last.getRawEndOffset(), first.getRawStartLine(), last.getRawEndLine());
		return new Clone(first.getOriginId(), location, first.getFirstUnitIndex(), length);
	}

	/** Returns a summary of the work done by {@link #reportClones}. */
	public String getPerformanceInfo() {
		return "Clone index searched " + searchedElements + " elements in " + searchTime / 1_000_000 + " ms and reported "
				+ reportedCloneClasses + " clone classes.";
	}
}
