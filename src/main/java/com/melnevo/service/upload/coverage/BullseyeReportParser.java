package com.melnevo.service.upload.coverage;

import com.melnevo.service.upload.coverage.BullseyeReportHandler.EProbeKind;
import com.melnevo.service.upload.coverage.BullseyeReportHandler.Probe;
import com.melnevo.service.upload.parser.ReportParserException;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.shared.data.ExternalAnalysisImportInfos;
import org.solmerio.engine.sourcecode.coverage.ELineCoverage;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfo;
import org.solmerio.engine.sourcecode.coverage.LineCoverageInfoRetriever;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableLineUtils;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/** {@link ReportParserBase} for bullseye coverage reports. */
public class BullseyeReportParser extends CoverageReportParserBase {

	/** Bullseye report handler. */
	private BullseyeReportHandler reportHandler;

	/** Retriever for the line coverage of each file. */
	private LineCoverageInfoRetriever lineCoverageInfoRetriever;

	/** {@inheritDoc} */
	@Override
	protected void parseCoverageReport(String report, LineCoverageInfoRetriever lineCoverageInfoRetriever)
			throws ReportParserException {
		try {
			this.lineCoverageInfoRetriever = lineCoverageInfoRetriever;

			// The handler is created once and kept, so parsing several reports with this instance
			// merges their probes and later probes overwrite earlier ones on the same line.
			if (reportHandler == null) {
				reportHandler = new BullseyeReportHandler(getLogger());
			}
			XMLUtils.parseSAX(XMLUtils.toInputSource(report), reportHandler);
		} catch (SAXException | IOException e) {
			throw new ReportParserException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalAnalysisImportInfos convertToImportInfos() throws StorageException {
		// Coverage is built from the probes collected while parsing, so parse must have run on
		// this instance first.
		if (reportHandler == null) {
			throw new IllegalStateException("Must parse report first");
		}

		for (String file : reportHandler.getFiles()) {
			importCoverage(file);
		}

		// The lines added through the retriever here are turned into import infos by the base
		// class, so they must be added before this call.
		return super.convertToImportInfos();
	}

	/** Imports coverage for the given file name. */
	private void importCoverage(String file) throws StorageException {
		// Report paths that cannot be resolved are skipped without a log entry.
		String resolvedPath = resolvePath(file);
		if (resolvedPath == null) {
			return;
		}

		TokenElementInfo tokenElement = getTokenElementInfo(resolvedPath);
		if (tokenElement == null) {
			getLogger().warn("Ignored coverage for non-existent file: " + resolvedPath);
			return;
		}
		// Only statements and methods are visited; each uses its own probe, or else the probe of
		// its direct parent.
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listEntitiesOfTypes(
				tokenElement.getShallowEntities(), EnumSet.of(EShallowEntityType.STATEMENT, EShallowEntityType.METHOD))) {
			processEntity(resolvedPath, file, entity);
		}
	}

	/**
	 * Add coverage for the given entity. Falls back to the probe of the parent entity if the entity
	 * has no own {@code probe}.
	 */
	private void processEntity(String uniformPath, String file, ShallowEntity entity) {
		// Probes are matched by the entity's start line only, so a probe on any other line of a
		// multi-line statement is not found.
		Probe probe = reportHandler.getProbe(file, entity.getStartLine());
		if (probe != null) {
			processWithOwnProbe(uniformPath, entity, probe);
		} else {
			processEntityWithoutOwnProbe(uniformPath, file, entity);
		}
	}

	/** Returns fully coverage for a function with probe event full, else not covered. */
	private ELineCoverage getLineCoverageForFunction(Probe functionProbe) {
		switch (functionProbe.getProbeEvent()) {
		case FULL:
			return ELineCoverage.FULLY_COVERED;
		case NONE:
			return ELineCoverage.NOT_COVERED;
		default:
			// should not happen for functions
			getLogger().error("Unexpected probe event for function: " + functionProbe);
			// Any event other than FULL or NONE is logged and counted as not covered.
			return ELineCoverage.NOT_COVERED;
		}
	}

	/** Returns fully coverage for a decision with probe event full or true, else not covered. */
	private static ELineCoverage getLineCoverageForDecision(Probe decisionProbe) {
		switch (decisionProbe.getProbeEvent()) {
		case FULL:
		case TRUE:
			// A decision that evaluated true at least once means the body under it ran.
			return ELineCoverage.FULLY_COVERED;
		default:
			return ELineCoverage.NOT_COVERED;
		}
	}

	/**
	 * Returns fully covered for an else if the {@code probe} (if or else-if) has probe event false
	 * or full, not covered otherwise.
	 */
	private static ELineCoverage getLineCoverageForElse(Probe ifProbe) {
		switch (ifProbe.getProbeEvent()) {
		case FULL:
		case FALSE:
			// The else branch ran only if the if condition was false at least once, so FALSE or
			// FULL counts as covered.
			return ELineCoverage.FULLY_COVERED;
		default:
			return ELineCoverage.NOT_COVERED;
		}
	}

	/**
	 * Checks the direct parent for a probe and uses the lines from the current entity for the
	 * coverage information. Looks for a parent with a decision or function probe, except when the
	 * parent entity is an else. For an else, it searches the predecessor to find an if-probe. Uses
	 * {@link #lineCoverageInfoRetriever} to retrieve or create an entry in the line coverage info
	 * cache.
	 */
	private void processEntityWithoutOwnProbe(String uniformPath, String file, ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		if (parent == null) {
			return;
		}

		Probe probe = reportHandler.getProbe(file, parent.getStartLine());
		// Retrieving creates the entry if it is absent, so a file can get an empty coverage entry
		// even when nothing is added below.
		LineCoverageInfo lineCoverageInfo = lineCoverageInfoRetriever.retrieve(uniformPath);
		if (probe != null) {
			if (probe.getProbeKind() == EProbeKind.FUNCTION) {
				addLineCoverage(lineCoverageInfo, entity, getLineCoverageForFunction(probe));
			} else if (probe.getProbeKind() == EProbeKind.DECISION) {
				addLineCoverage(lineCoverageInfo, entity, getLineCoverageForDecision(probe));
			}
		} else {
			// example:
			// if(a) {
			// } else if (b) {
			// } else {
			// }
			if (parent.getSubtype().equals("else")) {
				// The entity before the else among its siblings is taken as the if or else-if
				// whose probe decides the else branch.
				ShallowEntity ifEntity = getPredecessor(parent);
				if (ifEntity == null) {
					getLogger().error("No predecessor found for else " + parent);
					return;
				}
				probe = reportHandler.getProbe(file, ifEntity.getStartLine());
				if (probe != null) {
					addLineCoverage(lineCoverageInfo, entity, getLineCoverageForElse(probe));
				}
			}
		}
	}

	/** Returns a {@link ShallowEntity}'s predecessor or {@code null} */
	private static ShallowEntity getPredecessor(ShallowEntity entity) {
		ShallowEntity parent = entity.getParent();
		if (parent != null) {
			List<ShallowEntity> siblings = parent.getChildren();
			for (int i = 0; i < siblings.size(); i++) {
				// The first child has no predecessor, so null is returned and the caller logs it.
				if (siblings.get(i) == entity && i > 0) {
					return siblings.get(i - 1);
				}
			}
		}
		return null;
	}

	/**
	 * Adds LineCoverage according to the bullseye probe attribute to the {@code entity}.
	 */
	private void processWithOwnProbe(String uniformPath, ShallowEntity entity, Probe probe) {
		LineCoverageInfo lineCoverageInfo = lineCoverageInfoRetriever.retrieve(uniformPath);
		if (probe.getProbeKind() == EProbeKind.DECISION) {
			switch (probe.getProbeEvent()) {
			case FULL:
				addLineCoverage(lineCoverageInfo, entity, ELineCoverage.FULLY_COVERED);
				break;
			case NONE:
				addLineCoverage(lineCoverageInfo, entity, ELineCoverage.NOT_COVERED);
				break;
			default:
				// TRUE or FALSE alone means only one outcome of the decision happened, so the
				// lines count as partially covered.
				addLineCoverage(lineCoverageInfo, entity, ELineCoverage.PARTIALLY_COVERED);
			}
		} else if (probe.getProbeKind() == EProbeKind.FUNCTION) {
			addLineCoverage(lineCoverageInfo, entity, getLineCoverageForFunction(probe));
		}
	}

	/** Adds all coverable lines in the given entity. */
	private static void addLineCoverage(LineCoverageInfo lineCoverageInfo, ShallowEntity entity, ELineCoverage coverage) {
		for (int line : CoverableLineUtils
				.determineLinesFromEntities(ELanguage.CPP, Collections.singleton(entity))) {
			// The same line can receive coverage from several entities; how these combine is left
			// to LineCoverageInfo.
			lineCoverageInfo.addLineCoverage(line, coverage);
		}
	}
}
