package com.melnevo.index.repository.sap.abapsystem;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

import org.solmerio.engine.abap.util.AbapUtils;
import org.solmerio.engine.abap.util.JcoUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.repository.RepositoryException;

/**
 * Template for calling one RFC function: subclasses supply the import parameters, callers run
 * executeRfcFunction and then read the export parameters.
 */
public abstract class AbapRfcFunctionExecuterBase {

    /**
     * SAP system description, used for connection information.
     */
    protected final AbapSystemDescription abapSystemDescription;

    /** Name of the RFC function, e.g. /CQSE/GET_MELNEVO_EXPORT */
    private final String functionName;

    /**
     * JCO connection name, typically the configuration id of the Melnevo
     * index.
     */
    private String connectionName;

    public AbapRfcFunctionExecuterBase(String connectionName, String functionName,
            AbapSystemDescription abapSystemDescription) {
        this.connectionName = connectionName;
        this.functionName = functionName;
        this.abapSystemDescription = abapSystemDescription;
    }

    /**
     * RFC function of the Melnevo connector (SAP add-on)
     */
    private JCoFunction function;

    /**
     * Executes the RFC function
     */
    public void executeRfcFunction()
            throws RepositoryException {
        MelnevoJcoDestinationDataProvider jcoDestinationDataProvider = MelnevoJcoDestinationDataProvider
                .getInstance();
        // The destination properties must be registered under connectionName before JcoUtils looks
        // up the destination by that name.
        jcoDestinationDataProvider.setPropertiesFromSystemDescription(connectionName, abapSystemDescription);
        JCoDestination destination;
        try {
            destination = JcoUtils.getJcoDestination(connectionName);
            function = JcoUtils.getJcoFunction(destination, functionName);
        } catch (SolmeRioException e) {
            throw new RepositoryException("Error when accessing RFC function", e);
        }

        // Runs after the function has been looked up because the setImportParameter helpers write
        // to that function.
        setImportParameters();

        try {
            function.execute(destination);
        } catch (JCoException e) {
            throw new RepositoryException("Error during executing ABAP function " + function.getName(), e);
        }
    }

    /**
     * Returns the byte array of the export parameter of the name
     */
    public byte[] getByteArrayExportParameter(String parameterName) {
        // Valid only after executeRfcFunction has succeeded; before that the function field is
        // null.
        return function.getExportParameterList().getByteArray(parameterName);
    }

    /**
     * Returns the boolean value of the export parameter of the name
     */
    public boolean getBooleanExportParameter(String parameterName) {
        // The export value is an ABAP character flag that AbapUtils converts to a Java boolean.
        return AbapUtils.toBoolean(function.getExportParameterList().getChar(parameterName));
    }

    /**
     * Needs to be implemented. Sets all import parameter on the function.
     */
    protected abstract void setImportParameters();

    /** Set String as import parameter */
    protected void setImportParameter(String name, String value) {
        function.getImportParameterList().setValue(name, value);
    }

    /** Set boolean as import parameter */
    protected void setImportParameter(String name, boolean value) {
        // ABAP has no boolean type, so the value is passed as an ABAP boolean representation.
        function.getImportParameterList().setValue(name, AbapUtils.toAbapBool(value));
    }

    /** Set integer as import parameter */
    protected void setImportParameter(String name, int value) {
        function.getImportParameterList().setValue(name, value);
    }
}
