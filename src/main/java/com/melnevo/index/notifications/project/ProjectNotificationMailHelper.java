/*
 * Builds the mail for one project notification rule whose violation state changed with a commit.
 * It produces a subject and an HTML text with a table of the rule's metric and path and the
 * previous and current value and threshold. The wording follows the result in the violation info,
 * and the context supplies the commit and project name.
 */
package com.melnevo.index.notifications.project;

import com.melnevo.index.notifications.ENotificationThresholdViolationResult;
import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;

/** Builds the mail about a project notification rule whose threshold became violated or resolved. */
public class ProjectNotificationMailHelper {

	/** The context of the notification. */
	private final NotificationContext notificationContext;

	/** The rule. */
	private final ProjectNotificationRule rule;

	/** The violation details. */
	private final NotificationThresholdViolationInfo info;

	/** Constructor. */
	public ProjectNotificationMailHelper(NotificationContext notificationContext, ProjectNotificationRule rule,
			NotificationThresholdViolationInfo info) {
		this.notificationContext = notificationContext;
		this.rule = rule;
		this.info = info;
	}

	/** Returns "violated" or "resolved". */
	private String describeChange() {
		// Only RESOLVED gives "resolved"; every other result, NO_MATCH included, is described as
		// "violated".
		if (info.getResult() == ENotificationThresholdViolationResult.RESOLVED) {
			return "resolved";
		}
		return "violated";
	}

	/** Builds the subject of the mail. */
	public String buildSubject() {
		return "Melnevo: Threshold of rule '" + rule.getRuleName() + "' " + describeChange() + " in project "
				+ notificationContext.getProjectName();
	}

	/** Builds the HTML content of the mail. */
	public String buildContent() {
		StringWriter content = new StringWriter();
		HTMLWriter writer = new HTMLWriter(new PrintWriter(content), null);
		// The enum name of the threshold type is lower-cased into the sentence; for example, RED
		// becomes "red threshold" and VALUE becomes "value threshold".
		writer.addClosedTextElement(EHTMLElement.DIV, "The " + rule.getThresholdType().name().toLowerCase()
				+ " threshold of the notification rule '" + rule.getRuleName() + "' was " + describeChange()
				+ " by commit " + notificationContext.getCommit() + " in project "
				+ notificationContext.getProjectName() + ".");
		writer.openElement(EHTMLElement.TABLE);
		addRow(writer, "Metric", rule.getMetricName());
		addRow(writer, "Path", rule.getPath());
		// Each number passes through String.valueOf, so a missing value or threshold appears as
		// the text "null" instead of causing an exception.
		addRow(writer, "Previous value", String.valueOf(info.getPreviousValue()));
		addRow(writer, "Previous threshold", String.valueOf(info.getPreviousThreshold()));
		addRow(writer, "Current value", String.valueOf(info.getCurrentValue()));
		addRow(writer, "Current threshold", String.valueOf(info.getCurrentThreshold()));
		writer.closeElement(EHTMLElement.TABLE);
		writer.close();
		return content.toString();
	}

	/** Adds a table row with a header and a value. */
	private static void addRow(HTMLWriter writer, String header, String value) {
		// Each row pairs a TH label with a TD value, so the table reads as a vertical list of
		// labels and values.
		writer.openElement(EHTMLElement.TR);
		writer.addClosedTextElement(EHTMLElement.TH, header);
		writer.addClosedTextElement(EHTMLElement.TD, value);
		writer.closeElement(EHTMLElement.TR);
	}
}
