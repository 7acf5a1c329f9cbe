/*
 * Runs the export RFC function on an SAP system and returns the ZIP bytes it produces. The
 * constructor fixes the function name and uses the configuration id as the connection name.
 * getZipContent drives the base class, which connects and calls back setImportParameters. That
 * callback copies the history id, the full or incremental flag and the filter settings from the
 * system description. The base class then executes the function, and getZipContent reads the ZIP
 * export parameter.
 */
package com.melnevo.index.repository.sap.abapsystem;

import org.solmerio.engine.index.repository.RepositoryException;

public class IncrementalAbapSourceRetriever extends AbapRfcFunctionExecuterBase {

    private static final String IMPORT_PARAMETER_EXPORT_CONFIG_ID = "I_EXPORT_CONFIG_ID";
    private static final String IMPORT_PARAMETER_INCLUDE_YZ_NAMESPACE = "I_INCLUDE_YZ_NAMESPACE";
    private static final String IMPORT_PARAMETER_CUSTOM_NAMESPACES = "I_CUSTOM_NAMESPACES";
    private static final String IMPORT_PARAMETER_OVERLAP_TIME_SPAN_SECONDS = "I_OVERLAP_TIME_SPAN_SECONDS";
    private static final String IMPORT_PARAMETER_IS_FULL_EXPORT = "I_IS_FULL_EXPORT";
    private static final String IMPORT_PARAMETER_INCLUDE_BW_OBJECTS = "I_INCLUDE_BW_OBJECTS";
    private static final String IMPORT_PARAMETER_ADD_TEST_COVERAGE = "I_ADD_TEST_COVERAGE";
    private static final String IMPORT_PARAMETER_CLEAR_TEST_COVERAGE = "I_CLEAR_TEST_COVERAGE";
    private static final String EXPORT_PARAMETER_ZIP_CONTENT = "E_ZIP_CONTENT";

    private final boolean doFullExport;
    private final String exportHistoryId;

    /**
     * Inits the RFC using the {@link AbapSystemDescription} as connection
     * parameter
     */
    public IncrementalAbapSourceRetriever(String configurationId, AbapSystemDescription abapSystemDescription,
            String exportHistoryId, boolean doFullExport) {
        // Always calls /CQSE/GET_MELNEVO_EXPORT, using the configuration id as the JCO
        // connection name.
        super(configurationId, "/CQSE/GET_MELNEVO_EXPORT", abapSystemDescription);
        this.exportHistoryId = exportHistoryId;
        this.doFullExport = doFullExport;
    }

    /**
     * Executes the RFC and returns the byte content from the export parameter E_ZIP_CONTENT
     */
    public byte[] getZipContent() throws RepositoryException {
        // This must run before the export parameter is read, because the base class creates the
        // function object only during execution; any failure surfaces as a RepositoryException.
        // The returned array may be null or empty, and the synchronize trigger treats both cases
        // as having no changes.
        executeRfcFunction();
        return super.getByteArrayExportParameter(EXPORT_PARAMETER_ZIP_CONTENT);
    }

    @Override
    protected void setImportParameters() {
        setImportParameter(IMPORT_PARAMETER_EXPORT_CONFIG_ID, exportHistoryId);
        setImportParameter(IMPORT_PARAMETER_INCLUDE_YZ_NAMESPACE, abapSystemDescription.includeDefaultCustomNamespace);
        // The comma-separated list is sent as one string and uppercased first; an empty setting is
        // passed as an empty string.
        setImportParameter(IMPORT_PARAMETER_CUSTOM_NAMESPACES,
                abapSystemDescription.addtionalCustomNamespaces.toUpperCase());
        // Boolean values are converted to ABAP flag values by the base class setter.
        setImportParameter(IMPORT_PARAMETER_IS_FULL_EXPORT, doFullExport);
        setImportParameter(IMPORT_PARAMETER_INCLUDE_BW_OBJECTS, abapSystemDescription.includeBwObjects);
        setImportParameter(IMPORT_PARAMETER_ADD_TEST_COVERAGE, abapSystemDescription.addTestCoverage);
        setImportParameter(IMPORT_PARAMETER_CLEAR_TEST_COVERAGE, abapSystemDescription.clearTestCoverage);
        setImportParameter(IMPORT_PARAMETER_OVERLAP_TIME_SPAN_SECONDS, abapSystemDescription.overlapTimeSpan);
    }
}
