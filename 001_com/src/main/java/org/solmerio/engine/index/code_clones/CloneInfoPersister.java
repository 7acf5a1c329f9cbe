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
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.shared.CloneClassInfo;
import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Stores the result of the {@link IncrementalCloneDetector} in the {@link CloneClassIndex} and the
 * {@link CloneListIndex}. The id of a clone class is derived from the paths of its clones and its normalized length,
 * so it stays the same while the cloned code only moves within its files.
 */
@ASolmeRioProcessor(description = "Stores detected clone classes in the clone class index and the clone lists of the files.")
public class CloneInfoPersister extends SolmeRioProcessorBase {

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

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		Map<String, ArrayList<CloneInfo>> listsByPath = new LinkedHashMap<>();
		for (String path : cloneChangeDelta.getAddedOrChangedKeysAsStrings()) {
			listsByPath.put(path, new ArrayList<>());
		}
		PairList<String, CloneClassInfo> classes = new PairList<>();
		Map<String, Integer> idCounts = new HashMap<>();
		for (CloneClass cloneClass : detectionResult.getCloneClasses()) {
			List<Clone> clones = new ArrayList<>(cloneClass.getClones());
			clones.sort(Comparator.comparing(Clone::getUniformPath)
					.thenComparingInt(clone -> clone.getLocation().getRawStartOffset()));
			StringBuilder key = new StringBuilder(String.valueOf(cloneClass.getNormalizedLength()));
			clones.forEach(clone -> key.append('\n').append(clone.getUniformPath()));
			String baseId = UUID.nameUUIDFromBytes(key.toString().getBytes(UTF_8)).toString();
			int count = idCounts.merge(baseId, 1, Integer::sum);
			String id = baseId + "-" + count;

			List<CloneInfo> infos = new ArrayList<>();
			for (Clone clone : clones) {
				CloneInfo info = new CloneInfo(id, clone.getUniformPath(), clone.getLocation().getRawStartLine(),
						clone.getLocation().getRawEndLine());
				infos.add(info);
				listsByPath.computeIfAbsent(clone.getUniformPath(), path -> new ArrayList<>()).add(info);
			}
			classes.add(id, new CloneClassInfo(id, infos));
		}
		keepStoredClonesOfFilesOutsideDelta(listsByPath, classes);

		PairList<String, ArrayList<CloneInfo>> lists = new PairList<>();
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
		return null;
	}

	/**
	 * Adds to the lists of files outside the delta (partners of changed files) their stored clones of other clone
	 * classes, so only the clones of the detected classes are replaced there.
	 */
	private void keepStoredClonesOfFilesOutsideDelta(Map<String, ArrayList<CloneInfo>> listsByPath,
			PairList<String, CloneClassInfo> classes) throws SolmeRioException {
		Set<String> detectedIds = new HashSet<>(classes.extractFirstList());
		List<String> outside = new ArrayList<>(listsByPath.keySet());
		outside.removeAll(cloneChangeDelta.getAddedOrChangedKeysAsStrings());
		List<ArrayList<CloneInfo>> stored = cloneListIndex.getValues(outside);
		for (int i = 0; i < outside.size(); i++) {
			if (stored.get(i) != null) {
				stored.get(i).stream().filter(info -> !detectedIds.contains(info.getCloneClassId()))
						.forEach(listsByPath.get(outside.get(i))::add);
			}
		}
	}
}
