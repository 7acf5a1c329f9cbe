package com.melnevo.service.upload.parser;

import com.melnevo.service.upload.base.FindingCollectingReportParserBase;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.java.findbugs.FindBugsReportConsumerBase;
import org.solmerio.engine.java.findbugs.FindbugsMessageManager;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.resource.text.ITextElement;
import org.solmerio.engine.resource.text.TextElementUtils;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Parses findbugs reports.
 */
public class FindbugsReportParser extends FindingCollectingReportParserBase {

	/** {@inheritDoc} */
	@Override
	public void parse(String report) throws ReportParserException {
		// The in-memory element name is only a label for the report text.
		ITextElement reportElement = TextElementUtils.createInMemoryTextElement("report.xml", report);
		try {
			// The consumer adds findings while it loads, which is why collectFindings has nothing
			// to do.
			new ReportConsumer(reportElement, getLogger()).load();
		} catch (SolmeRioException e) {
			throw new ReportParserException(e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void collectFindings() {
		// findings already stored
	}

	/**
	 * The report consumer reads the Findbugs XML format and produces findings.
	 */
	private class ReportConsumer extends FindBugsReportConsumerBase {

		/** Creates a new {@link ReportConsumer} */
		public ReportConsumer(ITextElement report, ILogger logger) throws SolmeRioException {
			super(report, logger);
		}

		protected void addSourceDir(String srcDir) {
			// we do not need the src directories
		}

		/**
		 * StorageException is wrapped in SolmeRioException because that is the only checked
		 * exception these callbacks may throw.
		 */
		protected void createFileFinding(String findbugsRule, String message, String sourcePath) throws SolmeRioException {
			try {
				addFileFinding(message, FindbugsMessageManager.getInstance().getShortDescription(findbugsRule),
						"FindBugs", resolvePath(sourcePath));
			} catch (StorageException e) {
				throw new SolmeRioException(e);
			}
		}

		protected boolean createRegionFinding(String sourcePath, String findbugsRule, String message, Integer startLine,
				Integer endLine) throws SolmeRioException {
			try {
				addRegionFinding(message,
						FindbugsMessageManager.getInstance().getShortDescription(findbugsRule).trim(), "FindBugs",
						resolvePath(sourcePath), startLine, endLine);
			} catch (StorageException e) {
				throw new SolmeRioException(e);
			}
			// Always true, so every region finding is reported as created.
			return true;
		}

		protected boolean ignoreFindingType(String type) {
			return false;
		}

		protected boolean ignoreFindingCategory(String category) {
			return false;
		}
	}
}
