package com.melnevo.service.upload.coverage;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;

import org.solmerio.lib.commons.collections.TwoDimHashMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * {@link DefaultHandler}-based parser for *.xml coverage reports created by
 * Bullseye Coverage.
 */
public class BullseyeReportHandler extends DefaultHandler {

	/** Supported bullseye probe kinds. */
	public enum EProbeKind {
		/** Maps to a function that was or was not executed. */
		FUNCTION,
		/** Maps to a statement. */
		DECISION
	}

	/**
	 * Probe events
	 * 
	 */
	public enum EProbeEvent {
		/** No event. */
		NONE,
		/** True event. */
		TRUE,
		/** False event. */
		FALSE,
		/** Full coverage event. */
		FULL
	}

	/** Logger. */
	private final ILogger logger;

	/** Current folder within the document. */
	private String currentFolder = "";

	/** Whether each open folder element appended a segment to {@link #currentFolder}. */
	private final Deque<Boolean> folderAppended = new ArrayDeque<>();

	/** Current source file within the document. */
	private String currentSourceFile = null;

	/** Maps each probe's file name and line number to the actual {@link Probe}. */
	private final TwoDimHashMap<String, Integer, Probe> probes = new TwoDimHashMap<>();

	/**
	 * Ctor.
	 * 
	 * @param logger
	 *            The logger.
	 */
	public BullseyeReportHandler(ILogger logger) {
		this.logger = logger;
	}

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		switch (qName) {
		case "src":
			// With currentFolder "/src/io" and name "a.c" the file becomes "/src/io/a.c"; at top
			// level the bare name is kept.
			currentSourceFile = attributes.getValue("name");
			if (!StringUtils.isEmpty(currentFolder)) {
				// Probes that follow are keyed by this path until the next src element, so it must
				// be set before any probe of that file.
				currentSourceFile = currentFolder + "/" + currentSourceFile;
			}
			break;
		case "probe":
			handleProbe(attributes);
			break;
		case "folder":
			String folder = attributes.getValue("name");
			// Because ".." is never appended, its closing element below strips no segment.
			folderAppended.push(!"..".equals(folder));
			if (!"..".equals(folder)) {
				// ignore superfluous .. references to parent dirs.
				currentFolder += "/" + folder;
			}
			break;
		default:
			// ignore
		}
	}

	/** {@inheritDoc} */
	@Override
	public void endElement(String uri, String localName, String qName) {
		if (qName.equals("folder") && folderAppended.pop()) {
			// Undoes the segment added in startElement, so nested folders unwind in document
			// order.
			currentFolder = StringUtils.removeLastPart(currentFolder, '/');
		}
	}

	/** Handles a probe. */
	private void handleProbe(Attributes attributes) {
		try {
			// A missing line attribute also reaches the catch, since parsing null throws
			// NumberFormatException.
			int line = Integer.parseInt(attributes.getValue("line"));
			// Kinds other than FUNCTION and DECISION map to null and are dropped; the match is
			// case-insensitive.
			EProbeKind probeKind = EnumUtils.valueOfIgnoreCase(EProbeKind.class, attributes.getValue("kind"));
			if (probeKind == null) {
				// probe kind not supported, just ignore
				return;
			}
			// An unknown or missing event leaves probeEvent null; the parser's switch statements
			// on the event then fail for that probe.
			EProbeEvent probeEvent = EnumUtils.valueOfIgnoreCase(EProbeEvent.class, attributes.getValue("event"));
			Probe probe = new Probe(line, probeKind, probeEvent);

			// A second probe on the same file and line replaces the first.
			probes.putValue(currentSourceFile, line, probe);
		} catch (NumberFormatException e) {
			logger.error("Ignoring probe with invalid line number: " + attributes.getValue("line"));
		}
	}

	/** Returns the files for which probes were extracted. */
	public Set<String> getFiles() {
		return probes.getFirstKeys();
	}

	/** Returns the {@link Probe} for the given file and line. */
	public Probe getProbe(String file, int line) {
		return probes.getValue(file, line);
	}

	/** Container for per-line coverage data. */
	public static class Probe {

		/** 1-based line number within the source file. */
		private final int line;

		/** The probe kind. */
		private final EProbeKind probeKind;

		/** The probe event. */
		private final EProbeEvent probeEvent;

		/** Ctor. */
		public Probe(int line, EProbeKind probeKind, EProbeEvent probeEvent) {
			this.line = line;
			this.probeKind = probeKind;
			this.probeEvent = probeEvent;
		}

		/** Returns the line. */
		public int getLine() {
			return line;
		}

		/** Returns the probe kind. */
		public EProbeKind getProbeKind() {
			return probeKind;
		}

		/** Returns the probe event. */
		public EProbeEvent getProbeEvent() {
			return probeEvent;
		}

		/** {@inheritDoc} */
		@Override
		public String toString() {
			return "Probe [line=" + line + ", probeType=" + probeKind + ", probeEvent=" + probeEvent + "]";
		}

	}
}
