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

/**
 * Raises a commit alert for each clone class of the previous commit that vanished because the commit changed the
 * code of some of its clones but left other clones unchanged (an inconsistent change, e.g. a bug fixed in only one
 * copy). Clone classes only re-detected with the same id are consistent and give no alert.
 */
@ASolmeRioProcessor(description = "Alerts clone classes broken by changing only some of their clones.")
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
		List<String> vanishedIds = new ArrayList<>(cloneClassDelta.getDeletedKeysAsStrings());
		Set<String> alerts = new LinkedHashSet<>();
		for (CloneClassInfo cloneClass : previousCloneClasses.getValues(vanishedIds)) {
			if (cloneClass != null) {
				checkCloneClass(cloneClass, alerts);
			}
		}
		if (alerts.isEmpty()) {
			return null;
		}
		CommitAlerts stored = alertIndex.getEntry(commit);
		if (stored != null) {
			alerts.addAll(stored.getAlerts());
		}
		alertIndex.setEntry(new CommitAlerts(commit, new ArrayList<>(alerts)));
		return null;
	}

	/** Adds an alert if the commit changed the files of some, but not all clones of the vanished clone class. */
	private void checkCloneClass(CloneClassInfo cloneClass, Set<String> alerts) throws SolmeRioException {
		Set<String> paths = new TreeSet<>();
		cloneClass.getClones().stream().map(CloneInfo::getUniformPath).forEach(paths::add);
		List<String> pathList = new ArrayList<>(paths);
		List<TokenElementInfo> current = content.getValues(pathList);
		List<TokenElementInfo> previous = previousContent.getValues(pathList);
		Set<String> changed = new TreeSet<>();
		Set<String> unchanged = new TreeSet<>();
		for (int i = 0; i < pathList.size(); i++) {
			if (current.get(i) == null) {
				continue;
			}
			if (previous.get(i) != null && Objects.equals(previous.get(i).getText(), current.get(i).getText())) {
				unchanged.add(pathList.get(i));
			} else {
				changed.add(pathList.get(i));
			}
		}
		if (!changed.isEmpty() && !unchanged.isEmpty()) {
			alerts.add("Inconsistent clone change: the cloned code was changed in " + String.join(", ", changed)
					+ ", but not in " + String.join(", ", unchanged));
		}
	}
}
