/*
 * Turns the violations of one commit into a mail subject and an HTML table. The context supplies
 * the project name and the commit. buildContent writes one header row, then one row per
 * MetricNotificationRuleToViolationInfo in list order, and returns the text collected in memory.
 */
package com.melnevo.index.notifications.metrics;

import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;

/** Builds the mails about violated metric notification rules. */
public class MetricNotificationMailHelper {

	/** The context of the notification. */
	private final NotificationContext notificationContext;

	/** Constructor. */
	public MetricNotificationMailHelper(NotificationContext notificationContext) {
		this.notificationContext = notificationContext;
	}

	/** Builds the subject of the mail. */
	public String buildSubject() {
		// Only the project name goes into the subject; the commit and the rule names appear only
		// in the body.
		return "Melnevo: Metric thresholds violated in project " + notificationContext.getProjectName();
	}

	/** Builds the HTML content listing the violated rules. */
	public String buildContent(List<MetricNotificationRuleToViolationInfo> violations) {
		StringWriter content = new StringWriter();
		// The HTMLWriter writes through a PrintWriter into the StringWriter, so the finished HTML
		// is returned as a string.
		HTMLWriter writer = new HTMLWriter(new PrintWriter(content), null);
		writer.addClosedTextElement(EHTMLElement.DIV, "The following metric notification rules were violated by commit "
				+ notificationContext.getCommit() + " in project " + notificationContext.getProjectName() + ":");
		writer.openElement(EHTMLElement.TABLE);
		writer.openElement(EHTMLElement.TR);
		// This header order must match the order of the cells written per violation below; an
		// empty violation list yields a table with only this header row.
		for (String header : new String[] { "Rule", "Metric", "Path", "Threshold", "Previous value", "Value" }) {
			writer.addClosedTextElement(EHTMLElement.TH, header);
		}
		writer.closeElement(EHTMLElement.TR);
		for (MetricNotificationRuleToViolationInfo violation : violations) {
			MetricNotificationRule rule = violation.getRule();
			NotificationThresholdViolationInfo info = violation.getInfo();
			writer.openElement(EHTMLElement.TR);
			writer.addClosedTextElement(EHTMLElement.TD, rule.getRuleName());
			writer.addClosedTextElement(EHTMLElement.TD, rule.getMetricName());
			writer.addClosedTextElement(EHTMLElement.TD, rule.getPath());
			// String.valueOf turns a null Double into the text "null". The Threshold column shows
			// the current threshold, not the previous one.
			writer.addClosedTextElement(EHTMLElement.TD, String.valueOf(info.getCurrentThreshold()));
			writer.addClosedTextElement(EHTMLElement.TD, String.valueOf(info.getPreviousValue()));
			writer.addClosedTextElement(EHTMLElement.TD, String.valueOf(info.getCurrentValue()));
			writer.closeElement(EHTMLElement.TR);
		}
		writer.closeElement(EHTMLElement.TABLE);
		writer.close();
		return content.toString();
	}
}
