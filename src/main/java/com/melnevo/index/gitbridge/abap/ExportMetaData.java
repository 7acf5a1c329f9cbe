package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.zip.ZipFile;

/**
 * Data describing an export as read from 'export_meta_data.xml'. If the file
 * does not exist, defaults are used with an explicitly given full export flag.
 */
public class ExportMetaData {

	/** The export configuration ID. */
	private String exportConfigId = null;

	/** The System ID (SAP system from which ABAP elements are exported). */
	private String sapSystemId = null;

	/** The time zone of the exported ABAP system (default is systems time zone). */
	private ZoneOffset timeZone = ZonedDateTime.now().getOffset();

	/** Is full export. */
	private boolean isFullExport = false;

	/** The name of the user that has executed the export. */
	private String userId = null;

	/** The commit message. */
	private String commitMessage = null;

	/** The FROM-time of the export (may not be the actual start time). */
	private Instant fromTime = null;

	/** The TO-time of the export. */
	private Instant toTime = null;

	/**
	 * Constructor. Reads from 'export_meta_data.xml' in the given zip file.
	 * 
	 * @throws GitBridgeException if reading the meta data fails.
	 */
	public ExportMetaData(ZipFile zipFile) throws GitBridgeException {
		// The reader writes the outer fields through processRecord; any field missing from the XML
		// keeps its default.
		new ExportMetaDataReader(zipFile).readRecords();
	}

	/**
	 * Constructor with explicit full export set. To be used if 'export_meta_data.xml'
	 * is missing in the zip file.
	 */
	public ExportMetaData(boolean isFullExport) {
		this.isFullExport = isFullExport;
	}

	/**
	 * @return the export configuration ID
	 */
	public String getExportConfigId() {
		return exportConfigId;
	}

	/**
	 * @return the System ID (SAP system from which ABAP elements are exported)
	 */
	public String getSapSystemId() {
		return sapSystemId;
	}

	/**
	 * @return the time zone of the exported ABAP system (default is systems time zone)
	 */
	public ZoneOffset getTimeZone() {
		return timeZone;
	}

	/**
	 * @return is full export
	 */
	public boolean isFullExport() {
		return isFullExport;
	}

	/**
	 * @return the name of the user that has executed the export
	 */
	public String getUserId() {
		return userId;
	}

	/**
	 * @return the commit message
	 */
	public String getCommitMessage() {
		return commitMessage;
	}

	/**
	 * @return the FROM-time of the export (may not be the actual start time)
	 */
	public Instant getFromTime() {
		return fromTime;
	}

	/**
	 * @return the TO-time of the export
	 */
	public Instant getToTime() {
		return toTime;
	}

	/**
	 * Helper class for ABAP meta data export XML records.
	 */
	private class ExportMetaDataReader extends AbapExportXmlTableReaderBase<EExportMetaData> {

		public ExportMetaDataReader(ZipFile zipFile) throws GitBridgeException {
			// Fails with GitBridgeException if the file cannot be read from the zip; callers use
			// the boolean constructor when it is absent.
			super(AbapGitImporterUtils.readContent(zipFile, "export_meta_data.xml"), EExportMetaData.class);
		}

		@Override
		protected EExportMetaData getRecordElement() {
			return EExportMetaData.item;
		}

		@Override
		protected void processRecord() throws GitBridgeException {
			// A second record would overwrite the first, so more than one record is rejected as an
			// error.
			if (exportConfigId != null) {
				// defensive programming
				throw new GitBridgeException("Multiple entries found in 'export_meta_data.xml' only first entry is used.");
			}
			exportConfigId = getChildText(EExportMetaData.EXPORT_CONFIG_ID);
			sapSystemId = getChildText(EExportMetaData.SYSID);
			// The time zone must be set before the two date and time reads below, which interpret
			// their values in that zone.
			timeZone = AbapGitImporterUtils.buildTimeZone(getChildText(EExportMetaData.TIMEZONE));
			isFullExport = readBoolean(EExportMetaData.IS_FULL_EXPORT);
			userId = getChildText(EExportMetaData.USER);
			commitMessage = getChildText(EExportMetaData.COMMIT_MESSAGE);
			fromTime = readDateAndTime(EExportMetaData.FROM_DATE, EExportMetaData.FROM_TIME, timeZone);
			toTime = readDateAndTime(EExportMetaData.TO_DATE, EExportMetaData.TO_TIME, timeZone);
		}
	}
}
