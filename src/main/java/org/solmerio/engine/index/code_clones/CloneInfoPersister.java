package org.solmerio.engine.index.code_clones;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.solmerio.engine.code_clones.core.Clone;
import org.solmerio.engine.code_clones.core.CloneClass;
import org.solmerio.engine.code_clones.detection.CloneDetectionResultElement;
import org.solmerio.engine.code_clones.core.Unit;
import org.solmerio.engine.code_clones.detection.IUnitProvider;
import org.solmerio.engine.code_clones.index.PersistedOptions;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.findings.DerivedFindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.CloneClassInfo;
import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.LineOffsetConverter;

/**
 * Stores the result of the {@link IncrementalCloneDetector} in the {@link CloneClassIndex} and the
 * {@link CloneListIndex}. The id of a clone class is derived from the paths of its clones and its normalized length,
 * so it stays the same while the cloned code only moves within its files. For each file whose clone list was updated,
 * writes the clone findings (derived findings) and the units and cloned units metrics of the clone coverage.
 */
@ASolmeRioProcessor(description = "Stores detected clone classes in the clone class index and the clone lists of the files.")
public class CloneInfoPersister extends SolmeRioProcessorBase {

	/** The partition of the clone findings. */
	private static final String FINDINGS_PARTITION = "clones";

	/** The category of the clone findings. */
	private static final String FINDING_CATEGORY = "Redundancy";

	/** The group of the clone findings. */
	private static final String FINDING_GROUP = "Clones";

	/** The metric of the units of a file. */
	private static final String UNITS = "units";

	/** The metric of the units of a file covered by clones. */
	private static final String CLONED_UNITS = "cloned-units";

	/** The clone detection result. */
	@ASolmeRioFieldParameter(parameter = "clones", attribute = "ref", description = "The clone detection result.")
	public CloneDetectionResultElement detectionResult;

	/** The delta of the files whose clone information changed. */
	@ASolmeRioFieldParameter(parameter = CloneInformationChangeIndex.INDEX_NAME, attribute = "delta", description = "The files whose clone information changed.")
	public KeyDelta cloneChangeDelta;

	/** The clone lists of the files. */
	@ASolmeRioFieldParameter(parameter = CloneListIndex.INDEX_NAME, attribute = "rw-index", description = "The clone lists of the files.")
	public CloneListIndex cloneListIndex;

	/** The clone classes by id. */
	@ASolmeRioFieldParameter(parameter = CloneClassIndex.INDEX_NAME, attribute = "rw-index", description = "The clone classes.")
	public CloneClassIndex cloneClassIndex;

	/** The content. */
	@ASolmeRioFieldParameter(parameter = TokenElementIndex.INDEX_NAME, attribute = "r-index", description = "The content.")
	public TokenElementIndex contentIndex;

	/** The clone chunk index, holding the normalizations. */
	@ASolmeRioFieldParameter(parameter = RawCloneIndex.INDEX_NAME, attribute = "r-index", description = "The clone chunk index.")
	public RawCloneIndex cloneChunkIndex;

	/** The derived findings, which receive the clone findings. */
	@ASolmeRioFieldParameter(parameter = DerivedFindingsIndex.INDEX_NAME, attribute = "rw-index", description = "The derived findings.")
	public DerivedFindingsIndex findingsIndex;

	/** The findings schema. */
	@ASolmeRioFieldParameter(parameter = "findings-schema", attribute = "r-index", description = "The findings schema.")
	public FindingsSchemaIndex findingsSchemaIndex;

	/** The metrics index, which receives the units and cloned units. */
	@ASolmeRioFieldParameter(parameter = MetricsIndex.INDEX_NAME, attribute = "rw-index", description = "The metrics index.")
	public MetricsIndex metricsIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Every changed file gets a list, even an empty one, so that a file that lost all clones
		// has its stored list removed. Insertion order keeps the delta files first.
		Map<String, ArrayList<CloneInfo>> listsByPath = new LinkedHashMap<>();
		for (String path : cloneChangeDelta.getAddedOrChangedKeysAsStrings()) {
			listsByPath.put(path, new ArrayList<>());
		}
		PairList<String, CloneClassInfo> classes = new PairList<>();
		Map<String, Integer> idCounts = new HashMap<>();
		for (CloneClass cloneClass : detectionResult.getCloneClasses()) {
			List<Clone> clones = new ArrayList<>(cloneClass.getClones());
			// Sorting by path and then offset makes the key below, and the id, independent of the
			// order in which the detector reports the clones.
			clones.sort(Comparator.comparing(Clone::getUniformPath)
					.thenComparingInt(clone -> clone.getLocation().getRawStartOffset()));
			// The key holds the normalized length, then each path on its own line. For example,
			// length 42 with clones in a and b gives "42\na\nb". Offsets are left out, so the id
			// survives code moving within its files.
			StringBuilder key = new StringBuilder(String.valueOf(cloneClass.getNormalizedLength()));
			clones.forEach(clone -> key.append('\n').append(clone.getUniformPath()));
			// A name-based UUID, so the same key always gives the same id.
			String baseId = UUID.nameUUIDFromBytes(key.toString().getBytes(UTF_8)).toString();
			// Classes with equal length and equal paths share a base id; the counter gives them
			// "-1", "-2" and so on in detection order.
			int count = idCounts.merge(baseId, 1, Integer::sum);
			String id = baseId + "-" + count;

			List<CloneInfo> infos = new ArrayList<>();
			for (Clone clone : clones) {
				CloneInfo info = new CloneInfo(id, clone.getUniformPath(), clone.getLocation().getRawStartLine(),
						clone.getLocation().getRawEndLine());
				infos.add(info);
				// Files outside the delta that hold partner clones are added here and are
				// completed by keepStoredClonesOfFilesOutsideDelta.
				listsByPath.computeIfAbsent(clone.getUniformPath(), path -> new ArrayList<>()).add(info);
			}
			classes.add(id, new CloneClassInfo(id, infos));
		}
		// Must run after all classes are collected, since it skips the ids detected in this run,
		// and before the lists are split below.
		keepStoredClonesOfFilesOutsideDelta(listsByPath, classes);

		PairList<String, ArrayList<CloneInfo>> lists = new PairList<>();
		// Deleted files and files left with no clones both lose their stored list.
		List<String> pathsWithoutClones = new ArrayList<>(cloneChangeDelta.getDeletedKeysAsStrings());
		listsByPath.forEach((path, list) -> {
			if (list.isEmpty()) {
				pathsWithoutClones.add(path);
			} else {
				lists.add(path, list);
			}
		});
		cloneListIndex.removeValues(pathsWithoutClones);
		cloneListIndex.setValues(lists);
		cloneClassIndex.setValues(classes);
		// Runs after the clone classes are stored because the instance counts of the findings read
		// them from cloneClassIndex.
		writeFindingsAndMetrics(listsByPath);
		return null;
	}

	/** Writes the clone findings and the units and cloned units of the files (deleted files get none). */
	private void writeFindingsAndMetrics(Map<String, ArrayList<CloneInfo>> listsByPath) throws SolmeRioException {
		findingsIndex.removeFindings(FINDINGS_PARTITION, cloneChangeDelta.getDeletedKeysAsStrings());
		metricsIndex.removeEntries(cloneChangeDelta.getDeletedKeysAsStrings(), UNITS, CLONED_UNITS);
		List<String> paths = new ArrayList<>(listsByPath.keySet());
		// The infos are aligned with paths by index. A null info marks a file without content, and
		// that file is skipped below.
		List<TokenElementInfo> infos = contentIndex.getValues(paths, true);
		PersistedOptions options = new PersistedOptions(cloneChunkIndex.createCloneIndexStore());
		PairList<String, ArrayList<IndexFinding>> findings = new PairList<>();
		PairList<String, Double> units = new PairList<>();
		PairList<String, Double> clonedUnits = new PairList<>();
		for (int i = 0; i < paths.size(); i++) {
			IUnitProvider<ITokenElement, Unit> normalization = infos.get(i) == null ? null
					: options.getNormalization(infos.get(i).getLanguage());
			// Files without content or without a normalization for their language get no findings
			// and no metrics.
			if (normalization == null) {
				continue;
			}
			ITokenElement element = TokenElementIndexDeltaScope.convertToElement(infos.get(i));
			List<CloneInfo> clones = listsByPath.get(paths.get(i));
			ArrayList<IndexFinding> fileFindings = new ArrayList<>();
			String text = infos.get(i).getText();
			LineOffsetConverter lines = new LineOffsetConverter(text);
			for (CloneInfo clone : clones) {
				CloneClassInfo cloneClass = cloneClassIndex.getValue(clone.getCloneClassId());
				// If the class is not found, the number of clones in this file is used instead.
				int instances = cloneClass == null ? clones.size() : cloneClass.getClones().size();
				int endOffset = text.length() - 1;
				if (lines.isValidLine(clone.getEndLine() + 1)) {
					endOffset = lines.getOffset(clone.getEndLine() + 1) - 1;
				}
				fileFindings.add(new IndexFinding(FINDING_GROUP, FINDING_CATEGORY, "Clone with " + instances
						+ " instances", new TextRegionLocation(element.getLocation(), paths.get(i),
								lines.getOffset(clone.getStartLine()), endOffset, clone.getStartLine(),
								clone.getEndLine())));
			}
			findings.add(paths.get(i), fileFindings);
			int unitCount = 0;
			int clonedCount = 0;
			normalization.init(element, getLogger());
			for (Unit unit = normalization.getNext(); unit != null; unit = normalization.getNext()) {
				unitCount++;
				int line = element
						.convertUnfilteredOffsetToLine(element.getUnfilteredOffset(unit.getFilteredStartOffset()));
				if (clones.stream().anyMatch(clone -> clone.getStartLine() <= line && line <= clone.getEndLine())) {
					clonedCount++;
				}
			}
			units.add(paths.get(i), (double) unitCount);
			clonedUnits.add(paths.get(i), (double) clonedCount);
		}
		findingsIndex.setFindings(FINDINGS_PARTITION, findings, findingsSchemaIndex.getFindingsSchema());
		// The value lists and the metric names are matched by position.
		metricsIndex.setValues(List.of(units, clonedUnits), List.of(UNITS, CLONED_UNITS));
	}

	/**
	 * Adds to the lists of files outside the delta (partners of changed files) their stored clones of other clone
	 * classes, so only the clones of the detected classes are replaced there.
	 */
	private void keepStoredClonesOfFilesOutsideDelta(Map<String, ArrayList<CloneInfo>> listsByPath,
			PairList<String, CloneClassInfo> classes) throws SolmeRioException {
		Set<String> detectedIds = new HashSet<>(classes.extractFirstList());
		List<String> outside = new ArrayList<>(listsByPath.keySet());
		// What remains are partner files that are not part of the delta.
		outside.removeAll(cloneChangeDelta.getAddedOrChangedKeysAsStrings());
		List<ArrayList<CloneInfo>> stored = cloneListIndex.getValues(outside);
		for (int i = 0; i < outside.size(); i++) {
			// A null value means the file has no stored clone list.
			if (stored.get(i) != null) {
				stored.get(i).stream().filter(info -> !detectedIds.contains(info.getCloneClassId()))
						.forEach(listsByPath.get(outside.get(i))::add);
			}
		}
	}
}
