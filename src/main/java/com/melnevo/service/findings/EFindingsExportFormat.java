/*
 * Defines the finding export formats, each with its own MIME type, download extension and payload
 * builder. createFindingsExportDownload fills in a default base URL when none is given, asks the
 * constant's createPayload for the text and wraps it in an HTTP result with a download header. CSV
 * writes a header row and one semicolon-separated row per finding. MATLAB writes an HTML table of
 * Simulink findings whose cells link to the finding's details page and to a MATLAB command that
 * opens the model.
 */
package com.melnevo.service.findings;

import com.melnevo.index.simulink.content.SimulinkFileSynchronizer;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.List;

import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.string.StringUtils;

/** Supported export formats for findings. */
public enum EFindingsExportFormat {

	/** Export to CSV. */
	CSV(EMimeType.CSV, "csv") {

		/** {@inheritDoc} */
		@Override
		protected String createPayload(List<TrackedFinding> findings, String baseUrl, String project) {
			StringBuilder builder = new StringBuilder();
			// Six header columns, matching the six values written per finding.
			writeCsvRow(builder, "Category", "Group", "Message", "Location", "Assessment", "Since");

			for (TrackedFinding finding : findings) {
				writeCsvRow(builder, finding.getCategoryName(), finding.getGroupName(), finding.getMessage(),
						finding.getLocationString(), finding.getAssessment(), finding.getBirthCommit());
			}

			return builder.toString();
		}

		/** Writes a single row in the CSV export. */
		private void writeCsvRow(StringBuilder builder, Object... entries) {
			for (Object entry : entries) {
				// String.valueOf turns a null entry into the text null rather than an empty field.
				String value = String.valueOf(entry);
				// A value holding the separator, a quote or a line break is wrapped in quotes with
				// inner quotes doubled, e.g. a"b;c becomes "a""b;c".
				if (value.contains(";") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
					value = "\"" + value.replace("\"", "\"\"") + "\"";
				}
				// Every value, including the last, is followed by a semicolon, so each row ends
				// with ';' before the newline.
				builder.append(value).append(";");
			}
			builder.append("\n");
		}
	},

	/** Export to MATLAB. */
	MATLAB(EMimeType.HTML, "matlab.html") {

		/** {@inheritDoc} */
		@Override
		protected String createPayload(List<TrackedFinding> findings, String baseUrl, String project) {
			StringWriter stringWriter = new StringWriter();
			// The HTML goes into a StringWriter whose content is returned as the payload.
			HTMLWriter writer = new HTMLWriter(new PrintWriter(stringWriter), null);

			writer.addStdHeader();
			writer.openElement(EHTMLElement.HTML);
			writer.openElement(EHTMLElement.BODY);
			writer.openElement(EHTMLElement.TABLE, EHTMLAttribute.BORDER, 1);
			writer.openElement(EHTMLElement.TR);
			writer.addClosedTextElement(EHTMLElement.TH, "Message");
			writer.addClosedTextElement(EHTMLElement.TH, "Location");
			writer.closeElement(EHTMLElement.TR);

			for (TrackedFinding finding : findings) {
				// Findings outside Simulink paths are dropped, so the table can end up with just
				// its header row.
				if (!SimulinkFileSynchronizer.isSimulinkPath(finding.getLocation().getUniformPath())) {
					// skip anything but Simulink files
					continue;
				}

				writer.openElement(EHTMLElement.TR);
				// For base URL base, project p and id 7 this gives
				// base/findings.html#details/p/?id=7; ensureEndsWith adds the slash only when it
				// is missing.
				String findingUrl = StringUtils.ensureEndsWith(baseUrl, "/") + "findings.html#details/"
						+ project + "/?id=" + finding.getId();
				writeLinkCell(finding.getMessage(), findingUrl, writer);
				writeLinkCell(finding.getLocationString(), getMatlabLocationUrl(finding.getLocation()),
						writer);
				writer.closeElement(EHTMLElement.TR);
			}

			writer.closeElement(EHTMLElement.TABLE);
			writer.closeElement(EHTMLElement.BODY);
			writer.closeElement(EHTMLElement.HTML);
			writer.close();

			return stringWriter.toString();
		}

		/** Returns a MATLAB link to the given findings location. */
		private String getMatlabLocationUrl(ElementLocation location) {
			StringBuilder builder = new StringBuilder();
			builder.append("matlab:");
			// For a qualified name, the part before the first '/' is the model, e.g. m/sub/block
			// opens m and highlights m/sub/block.
			if (location instanceof QualifiedNameLocation) {
				QualifiedNameLocation qualifiedNameLocation = (QualifiedNameLocation) location;
				String qualifiedName = qualifiedNameLocation.getQualifiedName();
				String modelName = StringUtils.getFirstPart(qualifiedName, '/');
				builder.append("open_system('").append(modelName).append("'); hilite_system('")
						.append(qualifiedName).append("', 'find')");
			} else {
				// Other locations only open the model named by the file's element name up to its
				// first dot, e.g. model.slx opens model.
				String modelName = StringUtils.getFirstPart(
						UniformPathUtils.getElementName(location.getUniformPath()), '.');
				builder.append("open_system('").append(modelName).append("')");
			}
			return builder.toString();
		}

		/**
		 * Writes a table cell containing the given text as link and forwards it to the {@link HTMLWriter}.
		 */
		private void writeLinkCell(String text, String url, HTMLWriter writer) {
			writer.openElement(EHTMLElement.TD);
			writer.addClosedTextElement(EHTMLElement.A, text, EHTMLAttribute.HREF, url);
			writer.closeElement(EHTMLElement.TD);
		}

	};

	/** The MIME type. */
	private final EMimeType mimeType;

	/** Extension for downloads. */
	private final String downloadExtension;

	/** Constructor. */
	private EFindingsExportFormat(EMimeType mimeType, String downloadExtension) {
		this.mimeType = mimeType;
		this.downloadExtension = downloadExtension;
	}

	/** Format-specific payload creator. Returns the text content of the download. */
	protected abstract String createPayload(List<TrackedFinding> findings, String baseUrl, String project)
			throws ServiceException;

	/** Creates the payload and wraps it into a {@link HttpResult} for a file download. */
	public HttpResult createFindingsExportDownload(List<TrackedFinding> findings, String baseUrl, String project)
			throws ServiceException {
		// A null base URL falls back to a local default, so the MATLAB link building never
		// receives null.
		if (baseUrl == null) {
			baseUrl = "http://localhost:8080/";
		}

		HttpResult result = new HttpResult(mimeType, createPayload(findings, baseUrl, project));
		// The download gets the base name findings and this format's extension.
		result.addFileDownloadHeader("findings", downloadExtension);
		return result;
	}
}
