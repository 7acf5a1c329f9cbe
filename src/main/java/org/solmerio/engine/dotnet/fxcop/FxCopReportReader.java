package org.solmerio.engine.dotnet.fxcop;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Reads the issues of FxCop XML reports. Each 'Issue' below a 'Message'
 * becomes a finding, located either by its 'Path'/'File'/'Line' attributes or
 * by the enclosing type (namespace name + type names, nested types joined by
 * '+'). The rule names are taken from the 'Rules' section.
 */
public class FxCopReportReader {

	/** Consumer of the findings read from a report. */
	@FunctionalInterface
	public interface IFxCopFindingConsumer {

		/** Consumes a finding. Path, file may be null; the line is -1 if unknown. */
		void consume(String message, String path, String file, String ruleId, String type, int lineNumber,
				String checkId, String checkName);
	}

	/** The consumer of the findings. */
	private final IFxCopFindingConsumer consumer;

	/** Constructor. */
	public FxCopReportReader(IFxCopFindingConsumer consumer) {
		this.consumer = consumer;
	}

	/** Reads the report and hands all findings to the consumer. */
	public void loadReport(ITextElement report) throws SolmeRioException {
		ReportHandler handler = new ReportHandler();
		try {
			XMLUtils.parseSAX(report.getTextContent(), handler);
		} catch (SAXException | IOException e) {
			throw new SolmeRioException("Could not parse FxCop report " + report.getUniformPath() + ": "
					+ e.getMessage(), e);
		}
		for (Issue issue : handler.issues) {
			// The Rules section is only looked up after the whole report is parsed, so it may come
			// before or after the messages. A check id without a rule name falls back to the
			// message's type name.
			String checkName = handler.ruleNames.getOrDefault(issue.checkId, issue.ruleId);
			consumer.consume(issue.message, issue.path, issue.file, issue.ruleId, issue.type, issue.line,
					issue.checkId, checkName);
		}
	}

	/** An issue read from the report. */
	private static class Issue {

		/** The message. */
		private String message;

		/** The directory of the file (may be null). */
		private String path;

		/** The file name (may be null). */
		private String file;

		/** The rule (type name of the message). */
		private String ruleId;

		/** The enclosing type. */
		private String type;

		/** The line or -1. */
		private int line = -1;

		/** The check id. */
		private String checkId;
	}

	/** SAX handler collecting issues and rule names. */
	private static class ReportHandler extends OfflineSaxHandlerBase {

		/** The collected issues. */
		private final List<Issue> issues = new ArrayList<>();

		/** The rule names by check id. */
		private final Map<String, String> ruleNames = new HashMap<>();

		/** The names of the enclosing namespace and types. */
		private final Deque<String> typeNames = new ArrayDeque<>();

		/** The current namespace. */
		private String namespace = "";

		/** The current message's type name and check id. */
		private String messageTypeName;

		/** The current check id (of a message or rule). */
		private String checkId;

		/** The current issue (null outside of issues). */
		private Issue issue;

		/** The text of the current element. */
		private final StringBuilder text = new StringBuilder();

		/** {@inheritDoc} */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// Text is collected from each start tag on, so at an end tag it holds only what
			// followed the last opened element. For an 'Issue', that is its message text.
			text.setLength(0);
			switch (qName) {
			case "Namespace":
				namespace = attributes.getValue("Name");
				break;
			case "Type":
				// Nested types stay on the stack in order. For example, namespace "A.B" with types
				// "Outer" and "Inner" yields "A.B.Outer+Inner".
				typeNames.addLast(attributes.getValue("Name"));
				break;
			case "Message":
			case "Rule":
				// A 'Rule' sets the same fields as a 'Message', so a following 'Name' element is
				// recorded under the rule's check id.
				messageTypeName = attributes.getValue("TypeName");
				checkId = attributes.getValue("CheckId");
				break;
			case "Issue":
				issue = new Issue();
				issue.path = attributes.getValue("Path");
				issue.file = attributes.getValue("File");
				String line = attributes.getValue("Line");
				if (line != null) {
					// Whitespace around the number is tolerated.
					issue.line = Integer.parseInt(line.trim());
				}
				// Rule and check id come from the enclosing 'Message' and are captured when the
				// issue starts.
				issue.ruleId = messageTypeName;
				issue.checkId = checkId;
				// The type is fixed at the issue's start, from the types open at that point.
				issue.type = buildTypeName();
				break;
			default:
				break;
			}
		}

		/** Returns the full name of the current type. */
		private String buildTypeName() {
			String types = String.join("+", typeNames);
			// Without a namespace, the result has no leading dot, e.g. "Outer+Inner".
			if (namespace == null || namespace.isEmpty()) {
				return types;
			}
			return namespace + "." + types;
		}

		/** {@inheritDoc} */
		@Override
		public void characters(char[] characters, int start, int length) {
			text.append(characters, start, length);
		}

		/** {@inheritDoc} */
		@Override
		public void endElement(String uri, String localName, String qName) {
			switch (qName) {
			case "Issue":
				issue.message = text.toString().trim();
				issues.add(issue);
				issue = null;
				break;
			case "Type":
				// Removes the type added by the matching start tag, so siblings do not inherit it.
				typeNames.pollLast();
				break;
			case "Namespace":
				namespace = "";
				break;
			case "Name":
				if (checkId != null) {
					// The first name seen for a check id wins; later ones for the same id are
					// ignored.
					ruleNames.putIfAbsent(checkId, text.toString().trim());
				}
				break;
			default:
				break;
			}
		}
	}
}
