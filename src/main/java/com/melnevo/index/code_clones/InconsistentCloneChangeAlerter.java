package com.melnevo.index.code_clones;

import com.melnevo.index.commit_alert.CommitAlertIndex;
import com.melnevo.index.commit_alert.CommitAlerts;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.code_clones.CloneClassIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CloneClassInfo;
import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Raises a commit alert for each clone class of the previous commit of which the commit changed the code of some
 * clones but left other clones unchanged (an inconsistent change, e.g. a bug fixed in only one copy). For a clone
 * class still detected with the same id, the lines of its clones are compared; for one that vanished, their files.
 */
@ASolmeRioProcessor(description = "Alerts clone classes of which only some clones were changed.")
public class InconsistentCloneChangeAlerter extends SolmeRioProcessorBase {

	/** The clone classes of the commit. */
	@ASolmeRioFieldParameter(parameter = CloneClassIndex.INDEX_NAME, attribute = "r-index", description = "The clone classes.")
	public CloneClassIndex cloneClasses;

	/** The clone classes of the parent commit. */
	@ASolmeRioFieldParameter(parameter = CloneClassIndex.INDEX_NAME, attribute = "r-prev-index", description = "The clone classes of the parent commit.")
	public CloneClassIndex previousCloneClasses;

	/** The changed clone classes. */
	@ASolmeRioFieldParameter(parameter = CloneClassIndex.INDEX_NAME, attribute = "delta", description = "The changed clone classes.")
	public KeyDelta cloneClassDelta;

	/** The content of the commit. */
	@ASolmeRioFieldParameter(parameter = TokenElementIndex.INDEX_NAME, attribute = "r-index", description = "The content.")
	public TokenElementIndex content;

	/** The content of the parent commit. */
	@ASolmeRioFieldParameter(parameter = TokenElementIndex.INDEX_NAME, attribute = "r-prev-index", description = "The content of the parent commit.")
	public TokenElementIndex previousContent;

	/** The alerts of the commits. */
	@ASolmeRioFieldParameter(parameter = CommitAlertIndex.INDEX_NAME, attribute = "rw-index", description = "The commit alerts.")
	public CommitAlertIndex alertIndex;

	/** The commit. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit.")
	public CommitDescriptor commit;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Deleted and added or changed keys are checked alike; the value lists below are read by
		// the same index as ids.
		List<String> ids = new ArrayList<>(cloneClassDelta.getDeletedKeysAsStrings());
		ids.addAll(cloneClassDelta.getAddedOrChangedKeysAsStrings());
		List<CloneClassInfo> previousClasses = previousCloneClasses.getValues(ids);
		List<CloneClassInfo> currentClasses = cloneClasses.getValues(ids);
		// Ordered and free of duplicates, so a message raised twice or already stored appears only
		// once.
		Set<String> alerts = new LinkedHashSet<>();
		for (int i = 0; i < ids.size(); i++) {
			// A class without previous version is new in this commit and has no earlier clones to
			// compare.
			if (previousClasses.get(i) != null) {
				checkCloneClass(previousClasses.get(i), currentClasses.get(i), alerts);
			}
		}
		if (alerts.isEmpty()) {
			return null;
		}
		// Alerts of this run come first, then previously stored ones not raised again; the entry
		// is replaced as a whole.
		CommitAlerts stored = alertIndex.getEntry(commit);
		if (stored != null) {
			alerts.addAll(stored.getAlerts());
		}
		alertIndex.setEntry(new CommitAlerts(commit, new ArrayList<>(alerts)));
		return null;
	}

	/**
	 * Adds an alert if the commit changed some, but not all clones of the clone class: their lines if the clone class
	 * is still detected (current class not null, with its clones in the same order), else their files.
	 */
	private void checkCloneClass(CloneClassInfo cloneClass, CloneClassInfo currentClass, Set<String> alerts)
			throws SolmeRioException {
		// Two clones in one file yield the same path twice; the sorted sets below list each path
		// only once.
		List<String> pathList = cloneClass.getClones().stream().map(CloneInfo::getUniformPath).toList();
		List<TokenElementInfo> current = content.getValues(pathList);
		List<TokenElementInfo> previous = previousContent.getValues(pathList);
		Set<String> changed = new TreeSet<>();
		Set<String> unchanged = new TreeSet<>();
		for (int i = 0; i < pathList.size(); i++) {
			// A file missing in the commit is counted neither as changed nor as unchanged.
			if (current.get(i) == null) {
				continue;
			}
			CloneInfo previousClone = null;
			CloneInfo currentClone = null;
			// Lines are compared only if the clone at the same index in the current class lies in
			// the same file; otherwise whole file texts are compared.
			if (currentClass != null && i < currentClass.getClones().size()
					&& pathList.get(i).equals(currentClass.getClones().get(i).getUniformPath())) {
				previousClone = cloneClass.getClones().get(i);
				currentClone = currentClass.getClones().get(i);
			}
			// A file missing in the parent commit counts as changed.
			if (previous.get(i) != null
					&& Objects.equals(getCode(previous.get(i), previousClone), getCode(current.get(i), currentClone))) {
				unchanged.add(pathList.get(i));
			} else {
				changed.add(pathList.get(i));
			}
		}
		// All clones changed or all unchanged is consistent; only a mix raises an alert.
		if (!changed.isEmpty() && !unchanged.isEmpty()) {
			alerts.add("Inconsistent clone change: the cloned code was changed in " + String.join(", ", changed)
					+ ", but not in " + String.join(", ", unchanged));
		}
	}

	/** Returns the lines of the clone in the file, or the file's text if the clone is null. */
	private static String getCode(TokenElementInfo file, CloneInfo clone) {
		if (clone == null) {
			return file.getText();
		}
		return String.join("\n",
				StringUtils.splitLinesAsList(file.getText()).subList(clone.getStartLine() - 1, clone.getEndLine()));
	}
}
