package org.solmerio.engine.cpp.clang;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.commons.findings.StatementPathElement;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/** Reads findings from the plist reports of the Clang static analyzer. */
public class ClangReportReader {

	/** Consumer of the findings read from a report. */
	@FunctionalInterface
	public interface IClangFindingConsumer {

		/**
		 * Consumes a finding with its rule (checker), message, file (as given in the
		 * report), (1-based) line and the path of events leading to it.
		 */
		void consume(String ruleId, String message, String locationInReport, int lineNumber,
				ArrayList<StatementPathElement> statementPath);
	}

	/**
	 * SAX handler reading a plist report into a tree of maps, lists and values,
	 * and handing each diagnostic to the consumer at the end of the document.
	 */
	public static class PlistHandler extends OfflineSaxHandlerBase {

		/** The consumer of the findings. */
		private final IClangFindingConsumer consumer;

		/** The open containers (maps for 'dict', lists for 'array'). */
		private final Deque<Object> containers = new ArrayDeque<>();

		/** The pending keys of the open dicts. */
		private final Deque<String> keys = new ArrayDeque<>();

		/** The text of the current element. */
		private final StringBuilder text = new StringBuilder();

		/** The root object of the plist. */
		private Object root;

		/** Constructor. */
		public PlistHandler(IClangFindingConsumer consumer) {
			this.consumer = consumer;
		}

		/** {@inheritDoc} */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// Text is reset on every start tag, so a value's text is only that of its own leaf
			// element.
			text.setLength(0);
			if (qName.equals("dict")) {
				// Containers are pushed when opened and attached to their parent only when closed,
				// so the parent is then on top of the stack.
				containers.push(new HashMap<String, Object>());
			} else if (qName.equals("array")) {
				containers.push(new ArrayList<Object>());
			}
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
			case "key":
				// A key waits on the stack until the next value in its dict pops it; keys of
				// nested dicts are pushed and popped above it, so it is on top again when the
				// nested container closes.
				keys.push(text.toString());
				break;
			case "dict":
			case "array":
				addValue(containers.pop());
				break;
			case "string":
				addValue(text.toString());
				break;
			case "integer":
				addValue(Long.valueOf(text.toString().trim()));
				break;
			case "true":
			case "false":
				// True and false are empty elements, so the element name itself gives the value.
				addValue(Boolean.valueOf(qName));
				break;
			default:
				break;
			}
			text.setLength(0);
		}

		/** Adds the value to the innermost open container (or makes it the root). */
		@SuppressWarnings("unchecked")
		private void addValue(Object value) {
			Object container = containers.peek();
			if (container instanceof Map) {
				((Map<String, Object>) container).put(keys.pop(), value);
			} else if (container instanceof List) {
				((List<Object>) container).add(value);
			} else {
				// With no open container this is the outermost value, which closes last and so
				// becomes the root.
				root = value;
			}
		}

		/** Hands all diagnostics to the consumer. */
		@Override
		public void endDocument() throws SAXException {
			// Nothing reaches the consumer before the whole tree has been built.
			if (!(root instanceof Map)) {
				throw new SAXException("Report is no plist dictionary");
			}
			Map<?, ?> report = (Map<?, ?>) root;
			List<?> files = getList(report, "files");
			for (Object diagnostic : getList(report, "diagnostics")) {
				Map<?, ?> diagnosticMap = (Map<?, ?>) diagnostic;
				// "check_name" is preferred over "type"; if both are missing, the rule id becomes
				// "null".
				Object ruleId = diagnosticMap.get("check_name");
				if (ruleId == null) {
					ruleId = diagnosticMap.get("type");
				}
				Map<?, ?> location = (Map<?, ?>) diagnosticMap.get("location");
				consumer.consume(String.valueOf(ruleId), String.valueOf(diagnosticMap.get("description")),
						getFile(location, files), getLine(location), createStatementPath(diagnosticMap, files));
			}
		}

		/** Creates the statement path from the events of the diagnostic's path. */
		private static ArrayList<StatementPathElement> createStatementPath(Map<?, ?> diagnostic, List<?> files) {
			ArrayList<StatementPathElement> path = new ArrayList<>();
			for (Object entry : getList(diagnostic, "path")) {
				Map<?, ?> event = (Map<?, ?>) entry;
				// Only "event" entries form the path; entries of other kinds are skipped.
				if (!"event".equals(event.get("kind"))) {
					continue;
				}
				Map<?, ?> location = (Map<?, ?>) event.get("location");
				String file = getFile(location, files);
				int line = getLine(location);
				// Only the line is known, so the columns are passed as -1 and start and end line
				// are equal.
				StatementPathElement element = new StatementPathElement(Collections.emptySet(),
						new TextRegionLocation(file, file, -1, -1, line, line), String.valueOf(event.get("message")));
				if (!path.isEmpty()) {
					// Each element names the index of the previous one, chaining the events in
					// report order.
					element.addPredecessorPathElement(path.size() - 1);
				}
				path.add(element);
			}
			return path;
		}

		/** Returns the list stored for the key (empty if missing). */
		private static List<?> getList(Map<?, ?> map, String key) {
			Object value = map.get(key);
			if (value instanceof List) {
				return (List<?>) value;
			}
			// A missing or non-list entry gives an empty list, so a report without "diagnostics"
			// produces no findings.
			return Collections.emptyList();
		}

		/** Returns the file of the location (an index into the files list). */
		private static String getFile(Map<?, ?> location, List<?> files) {
			// "file" is an index into the report's "files" list, e.g. file 2 names the third
			// entry.
			return String.valueOf(files.get(((Long) location.get("file")).intValue()));
		}

		/** Returns the line of the location. */
		private static int getLine(Map<?, ?> location) {
			return ((Long) location.get("line")).intValue();
		}
	}
}
