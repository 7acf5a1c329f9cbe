package org.solmerio.engine.java.findbugs;

import java.io.IOException;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * Base class for consumers of FindBugs XML reports (BugCollection). For each
 * 'BugInstance' a region finding is created for its primary source line; if
 * there is none (or the region finding is rejected) a finding for the whole
 * source file is created. Source directories of the project are reported as
 * well.
 */
public abstract class FindBugsReportConsumerBase {

	/** The report. */
	private final ITextElement report;

	/** The logger. */
	protected final ILogger logger;

	/** Constructor. */
	public FindBugsReportConsumerBase(ITextElement report, ILogger logger) throws SolmeRioException {
		this.report = report;
		this.logger = logger;
	}

	/** Reads the report and creates the findings. */
	public void load() throws SolmeRioException {
		BugCollectionHandler handler = new BugCollectionHandler();
		try {
			XMLUtils.parseSAX(report.getTextContent(), handler);
		} catch (SAXException | IOException e) {
			// Failures in finding creation arrive wrapped in SAXException, so unwrapping rethrows
			// the original SolmeRioException to the caller.
			if (e.getCause() instanceof SolmeRioException) {
				throw (SolmeRioException) e.getCause();
			}
			// All other parse errors are reported with the report's path.
			throw new SolmeRioException("Could not parse FindBugs report " + report.getUniformPath() + ": "
					+ e.getMessage(), e);
		}
	}

	/** Called for each source directory of the analyzed project. */
	protected abstract void addSourceDir(String sourceDirectory);

	/** Creates a finding for a whole source file. */
	protected abstract void createFileFinding(String findbugsRule, String message, String sourcePath)
			throws SolmeRioException;

	/** Creates a finding for a line region; returns false if this was not possible. */
	protected abstract boolean createRegionFinding(String sourcePath, String findbugsRule, String message,
			Integer startLine, Integer endLine) throws SolmeRioException;

	/** Returns whether findings of the bug pattern type are ignored. */
	protected abstract boolean ignoreFindingType(String type);

	/** Returns whether findings of the bug category are ignored. */
	protected abstract boolean ignoreFindingCategory(String category);

	/** SAX handler creating the findings. */
	private class BugCollectionHandler extends OfflineSaxHandlerBase {

		/** The text of the current element. */
		private final StringBuilder text = new StringBuilder();

		/** Nesting depth below the current bug instance (0 = directly in it). */
		private int depth = -1;

		/** Data of the current bug instance. */
		private String type;

		/** The short and long message of the current bug instance. */
		private String shortMessage, longMessage;

		/** The source path of the primary (or first) source line. */
		private String sourcePath;

		/** The lines of the primary source line (null if unknown). */
		private Integer startLine, endLine;

		/** Whether the found source line is primary. */
		private boolean primaryFound;

		/** {@inheritDoc} */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// The text buffer restarts at every start tag. An element with children therefore only
			// holds the text after its last child.
			text.setLength(0);
			if ("BugInstance".equals(qName)) {
				startBugInstance(attributes);
				return;
			}
			// A depth of -1 means no accepted bug instance is open, so the element is neither
			// counted nor examined.
			if (depth < 0) {
				return;
			}
			depth++;
			if ("SourceLine".equals(qName)) {
				handleSourceLine(attributes);
			}
		}

		/** Starts a bug instance unless its type or category is ignored. */
		private void startBugInstance(Attributes attributes) {
			// The type is set even for an ignored instance, but the depth stays -1. That means its
			// children and its closing tag are skipped.
			type = attributes.getValue("type");
			if (ignoreFindingType(type) || ignoreFindingCategory(attributes.getValue("category"))) {
				return;
			}
			// Depth 0 is directly inside the bug instance. All per-instance state is reset so that
			// nothing carries over from the previous instance.
			depth = 0;
			shortMessage = null;
			longMessage = null;
			sourcePath = null;
			startLine = null;
			endLine = null;
			primaryFound = false;
		}

		/** Uses the source line if it is the first or the primary one directly in the bug instance. */
		private void handleSourceLine(Attributes attributes) {
			// The depth was already incremented, so 1 means a SourceLine directly in the bug
			// instance. Nested SourceLines are never treated as primary.
			boolean primary = "true".equals(attributes.getValue("primary")) && depth == 1;
			// The first SourceLine is taken as a fallback and a later primary one replaces it.
			// After a primary one, nothing changes any more.
			if (primaryFound || sourcePath != null && !primary) {
				return;
			}
			sourcePath = attributes.getValue("sourcepath");
			startLine = parseLine(attributes.getValue("start"));
			endLine = parseLine(attributes.getValue("end"));
			primaryFound = primary;
		}

		/** Parses a line (null if missing). */
		private Integer parseLine(String value) {
			if (value == null) {
				return null;
			}
			return Integer.valueOf(value);
		}

		/** {@inheritDoc} */
		@Override
		public void characters(char[] characters, int start, int length) {
			text.append(characters, start, length);
		}

		/** {@inheritDoc} */
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// SrcDir is reported wherever it appears, independent of bug instances.
			if ("SrcDir".equals(qName)) {
				addSourceDir(text.toString().trim());
			} else if (depth == 1 && "ShortMessage".equals(qName)) {
				shortMessage = text.toString().trim();
			} else if (depth == 1 && "LongMessage".equals(qName)) {
				longMessage = text.toString().trim();
			} else if (depth == 0 && "BugInstance".equals(qName)) {
				try {
					createFinding();
				} catch (SolmeRioException e) {
					// endElement may only throw SAXException, so the exception is wrapped here and
					// load unwraps it again.
					throw new SAXException(e);
				}
			}
			if (depth >= 0) {
				depth--;
			}
			text.setLength(0);
		}

		/** Creates the finding of the current bug instance. */
		private void createFinding() throws SolmeRioException {
			// The message falls back from the long message to the short message and then to the
			// bug type.
			String message = longMessage;
			if (message == null) {
				message = shortMessage;
			}
			if (message == null) {
				message = type;
			}
			if (sourcePath == null) {
				logger.warn("Ignoring FindBugs finding without source: " + type);
				return;
			}
			// A missing start or end line, or a rejected region finding, falls back to a finding
			// for the whole file.
			if (startLine == null || endLine == null
					|| !createRegionFinding(sourcePath, type, message, startLine, endLine)) {
				createFileFinding(type, message, sourcePath);
			}
		}
	}
}
