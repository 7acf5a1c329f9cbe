package com.melnevo.index.notifications.findings;

import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.tracking.FindingChurnList;
import com.melnevo.index.tracking.index.FindingChurnListIndex;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;

/** Loads the finding churn of the notified commit and builds the findings notification mails from it. */
public class FindingsNotificationMailHelper {

	/** The finding churn of the commit (null if none is stored). */
	private final FindingChurnList findingChurnList;

	/** Constructor. Reads the finding churn list of the commit of the context. */
	public FindingsNotificationMailHelper(NotificationContext notificationContext) throws StorageException {
		// The commit may have no stored churn entry. The field is then null, and every method
		// below handles that.
		FindingChurnListIndex churnListIndex = notificationContext.getProjectStorageSystem()
				.openProjectIndex(FindingChurnListIndex.class, null);
		findingChurnList = churnListIndex.getEntry(notificationContext.getCommit());
	}

	/** Returns the finding churn of the commit (may be null). */
	public FindingChurnList getFindingChurnList() {
		return findingChurnList;
	}

	/** Returns the triggers for which the commit changed findings. */
	public EnumSet<EFindingsNotificationTrigger> getActivatedTriggers() {
		// A trigger is left out when its finding set is empty. Without any churn the set is empty.
		EnumSet<EFindingsNotificationTrigger> triggers = EnumSet.noneOf(EFindingsNotificationTrigger.class);
		if (findingChurnList == null) {
			return triggers;
		}
		for (EFindingsNotificationTrigger trigger : EFindingsNotificationTrigger.values()) {
			if (!trigger.getFindings(findingChurnList).isEmpty()) {
				triggers.add(trigger);
			}
		}
		return triggers;
	}

	/** Builds the subject of the mail. */
	public String buildSubject(String projectName, String ruleName, String revision) {
		// Example: "Melnevo: Findings changed in project Core by revision 1234 (rule 'Mine')".
		return "Melnevo: Findings changed in project " + projectName + " by revision " + revision + " (rule '"
				+ ruleName + "')";
	}

	/**
	 * Builds the HTML content listing the changed findings per trigger. If a link base is given, each finding links
	 * to its details (link base followed by the finding id).
	 */
	public String buildMailContent(String findingDetailsLinkBase) {
		StringWriter content = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(content), null);
		if (findingChurnList == null) {
			writer.addClosedTextElement(EHTMLElement.DIV, "No finding changes are available for this commit.");
		} else {
			for (EFindingsNotificationTrigger trigger : EFindingsNotificationTrigger.values()) {
				// The heading comes from the constant name, e.g. FINDINGS_IN_CHANGED_CODE becomes
				// "findings in changed code".
				addFindings(writer, trigger.name().replace('_', ' ').toLowerCase(),
						trigger.getFindings(findingChurnList), findingDetailsLinkBase);
			}
		}
		// The writer is closed before the buffer is read, so that pending output is included.
		writer.close();
		return content.toString();
	}

	/** Adds a table of findings with a heading, if there are any. */
	private static void addFindings(HTMLWriter writer, String heading, Set<TrackedFinding> findings, String linkBase) {
		// Empty triggers add no heading or table, so the mail holds only the sections that have
		// findings.
		if (findings.isEmpty()) {
			return;
		}
		// Example: "3 added findings:".
		writer.addClosedTextElement(EHTMLElement.DIV, findings.size() + " " + heading + ":");
		writer.openElement(EHTMLElement.TABLE);
		for (TrackedFinding finding : findings) {
			writer.openElement(EHTMLElement.TR);
			// Without a link base the message is plain text. Otherwise the link is the link base
			// followed directly by the finding id.
			if (linkBase == null) {
				writer.addClosedTextElement(EHTMLElement.TD, finding.getMessage());
			} else {
				writer.openElement(EHTMLElement.TD);
				writer.addClosedTextElement(EHTMLElement.A, finding.getMessage(), EHTMLAttribute.HREF,
						linkBase + finding.getId());
				writer.closeElement(EHTMLElement.TD);
			}
			writer.addClosedTextElement(EHTMLElement.TD, finding.getLocationString());
			writer.closeElement(EHTMLElement.TR);
		}
		writer.closeElement(EHTMLElement.TABLE);
	}
}
