package org.solmerio.engine.abap.extractor;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.ext.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.abap.util.AbapUtils;
import org.solmerio.engine.abap.util.JcoDestinationDataProviderBase;
import org.solmerio.engine.abap.util.JcoUtils;
import org.solmerio.engine.commons.SolmeRioProcessorBase;
import org.solmerio.engine.core.core.ASolmeRioAttribute;
import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioParameter;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Base class to extract ABAP source code and maybe additional meta data from an
 * SAP Application Server.
 */
public abstract class AbapSourceExtractorBase extends SolmeRioProcessorBase {

	private static final String ERROR_MESSAGE_PACKAGE_AND_OBJECT_SELCTION = "Parameters 'object-selection' and 'package-selection' cannot be used together. Selection must be done either by objects or by packages.";

	/** Placeholder for not provided values in selection parameters */
	private static final String EMPTY_VALUE = "[none]";

	// RFC funtion parameter names

	private static final String TABLE_PARAMETER_PACKAGES = "I_PACKAGES_SELTAB";

	private static final String TABLE_PARAMETER_OBJECTS = "I_OBJECTS_SELTAB";

	private static final String IMPORT_PARAMETER_INCLUDE_SUBPACKAGES = "I_INCLUDE_SUBPACKAGES";

	private static final String EXPORT_PARAMETER_ZIP_CONTENT = "E_ZIP_CONTENT";

	// Internal table filled by the addPackage and addObject parameters.

	private final List<SelectionTableEntry> packageSelection = new ArrayList<>();
	/**
	 * At most one of the two lists is ever non-empty. addPackage and addObject each reject an
	 * entry when the other list already has one.
	 */
	private final List<SelectionTableEntry> objectSelection = new ArrayList<>();

	/**
	 * Class to hold the information for a selection table entry which will be
	 * send to SAP.
	 */
	class SelectionTableEntry {

		/** Low value of the selection range */
		final String low;

		/** High value of selection range */
		final String high;

		/** Sign of the selection range */
		final EAbapRangeSign sign;

		/** Option type of the selcetion range */
		final EAbapRangeOption option;

		/** Creates the object injecting it's values */
		public SelectionTableEntry(String low, String high, EAbapRangeSign sign, EAbapRangeOption option) {
			this.low = low;
			// EMPTY_VALUE is the default of the "high" attribute. It is mapped to null so the
			// placeholder text is never sent to SAP as a HIGH bound.
			if (EMPTY_VALUE.equals(high)) {
				this.high = null;
			} else {
				this.high = high;
			}

			this.sign = sign;
			this.option = option;
		}
	}

	/** Sign of an entry in a range table */
	enum EAbapRangeSign {
		/**
		 * The constant names go to SAP unchanged. Only the first character is used, so each name
		 * must be exactly the one-letter ABAP sign.
		 */
		I, E
	}

	/** Option type of an entry in a range table */
	enum EAbapRangeOption {
		/**
		 * The constant names are sent as the ABAP OPTION value, so they must match the two-letter
		 * range options.
		 */
		EQ, NE, GE, GT, LE, LT, CP, NP, BT, NB
	}

	// Processor parameters

	/** Jco Destination Provider */
	private JcoDestinationDataProviderBase jcoDestinationDataProvider;

	/** Target directory for source zip file. */
	private File targetDir;

	/** Name of the zip file extracted from SAP written to {@link #targetDir} */
	private String zipFileName;

	/**
	 * Flag that tells if subpackages should be included or not.
	 * 
	 * Please mind that include subpackage behaivior only applies when selecting
	 * packages, not selecting objects.
	 */
	@ASolmeRioFieldParameter(parameter = "include-subpackages", attribute = "enable", optional = true, description = "If enabled, also objects in all sub-packages of the packages specified in package-selection will be selected. By default this is enabled, it must be set to false if sub-packages should be excluded, especially when combined with an include pattern like 'Z*'. This paramter has no effect when selection by object is specified.")
	public boolean includeSubpackages = true;

	/** Configure target zip file. */
	@ASolmeRioParameter(name = "target-zip", description = "Zip file to store extracted source code.", minOccurrences = 1, maxOccurrences = 1)
	public void setTargetZip(
			@ASolmeRioAttribute(name = "dir", description = "Target directory") File targetDir,
			@ASolmeRioAttribute(name = "file-name", description = "Zip file name") String fileName) {
		this.targetDir = targetDir;
		this.zipFileName = fileName;
	}

	/** Configure direct connection to SAP Application Server. */
	@ASolmeRioParameter(name = "direct-connection", description = "Configuration of direct connection to SAP system", maxOccurrences = 1, minOccurrences = 0)
	public void setConnection(
			@ASolmeRioAttribute(name = "ashost", description = "Aplication Server Host") String asHost,
			@ASolmeRioAttribute(name = "sysnr", description = "System number") String sysNr,
			@ASolmeRioAttribute(name = "client", description = "Client number") String client,
			@ASolmeRioAttribute(name = "user", description = "SAP user") String user,
			@ASolmeRioAttribute(name = "password", description = "SAP user password") String password) {
		jcoDestinationDataProvider = new SolmerioJcoDestinationDataProvider(asHost, sysNr, client, user, password);
		// Registers the provider with the JCo environment. getZipContent relies on this when it
		// looks up its destination.
		Environment.registerDestinationDataProvider(jcoDestinationDataProvider);
	}

	/** Configure Logon Balancing connection to SAP Message Server */
	@ASolmeRioParameter(name = "logon-balancing-connection", description = "Configuration of logon balancing connection to SAP system", maxOccurrences = 1, minOccurrences = 0)
	public void setConnection(
			@ASolmeRioAttribute(name = "sysid", description = "SAP Systen ID") String sysId,
			@ASolmeRioAttribute(name = "group", description = "Logon Group") String group,
			@ASolmeRioAttribute(name = "host", description = "Message Server") String host,
			@ASolmeRioAttribute(name = "port", description = "Message Server Port") String port,
			@ASolmeRioAttribute(name = "client", description = "Client number") String client,
			@ASolmeRioAttribute(name = "user", description = "SAP user") String user,
			@ASolmeRioAttribute(name = "password", description = "SAP user password") String password) {
		jcoDestinationDataProvider = new SolmerioJcoDestinationDataProvider(sysId, group, host, port, client, user,
				password);
		// Same registration as for the direct connection. Only the kind of connection properties
		// differs.
		Environment.registerDestinationDataProvider(jcoDestinationDataProvider);
	}

	/** Adds a pakcage to export. */
	@ASolmeRioParameter(name = "package-selection", description = "ABAP packages to export.", minOccurrences = 0, maxOccurrences = -1)
	public void addPackage(
			@ASolmeRioAttribute(name = "low", description = "Selection range: low") String low,
			@ASolmeRioAttribute(name = "high", description = "Selection range: high", defaultValue = EMPTY_VALUE) String high,
			@ASolmeRioAttribute(name = "sign", description = "Selectoin range: sign", defaultValue = "I") EAbapRangeSign sign,
			@ASolmeRioAttribute(name = "option", description = "Selectoin range: option", defaultValue = "EQ") EAbapRangeOption option)
			throws SolmeRioException {

		// Because the check runs on every call, whichever kind of selection is added first wins.
		// The first entry of the other kind fails.
		if (!objectSelection.isEmpty()) {
			throw new SolmeRioException(ERROR_MESSAGE_PACKAGE_AND_OBJECT_SELCTION);
		}

		packageSelection.add(new SelectionTableEntry(low, high, sign, option));
	}

	/** Adds an object to export. */
	@ASolmeRioParameter(name = "object-selection", description = "ABAP objects to export.", minOccurrences = 0, maxOccurrences = -1)
	public void addObject(
			@ASolmeRioAttribute(name = "low", description = "Selection range: low") String low,
			@ASolmeRioAttribute(name = "high", description = "Selection range: high", defaultValue = EMPTY_VALUE) String high,
			@ASolmeRioAttribute(name = "sign", description = "Selectoin range: sign", defaultValue = "I") EAbapRangeSign sign,
			@ASolmeRioAttribute(name = "option", description = "Selectoin range: option", defaultValue = "EQ") EAbapRangeOption option)
			throws SolmeRioException {

		// Mirror of the check in addPackage, so the rule holds in either parameter order.
		if (!packageSelection.isEmpty()) {
			throw new SolmeRioException(ERROR_MESSAGE_PACKAGE_AND_OBJECT_SELCTION);
		}

		objectSelection.add(new SelectionTableEntry(low, high, sign, option));
	}

	/** {@inheritDoc} */
	@Override
	public File process() throws SolmeRioException {
		byte[] zipContent = getZipContent();
		return writeZipFile(zipContent);
	}

	/**
	 * Returns the rfc function to call to get the zip with the exported source
	 * code and additional information.
	 */
	protected abstract String getExportRfcFunction();

	/** Obtains the zip file content from SAP */
	private byte[] getZipContent() throws SolmeRioException {
		// The destination is looked up by the fixed name "__DEFAULT__" and resolved through the
		// data provider registered in setConnection.
		JCoDestination destination = JcoUtils.getJcoDestination("__DEFAULT__");
		JCoFunction function = JcoUtils.getJcoFunction(destination, getExportRfcFunction());

		// Both tables are always filled. The one for the unused kind of selection is sent with no
		// rows.
		setTableParameters(function, TABLE_PARAMETER_PACKAGES, packageSelection);
		setTableParameters(function, TABLE_PARAMETER_OBJECTS, objectSelection);

		// The flag is sent only when it is disabled. When it is enabled, the import parameter is
		// left unset and the function module's own default applies.
		if (!includeSubpackages) {
			function.getImportParameterList().setValue(IMPORT_PARAMETER_INCLUDE_SUBPACKAGES,
					AbapUtils.toAbapBool(includeSubpackages));
		}

		// Runs after the base parameters are set and before execute, so subclasses can add their
		// own import values to the same call.
		setAdditionalParameters(function);

		try {
			function.execute(destination);
		} catch (JCoException e) {
			// JCo errors, including errors reported by the ABAP side, are wrapped together with
			// the function name.
			throw new SolmeRioException("Error during executing ABAP function " + function.getName(), e);
		}

		return function.getExportParameterList().getByteArray(EXPORT_PARAMETER_ZIP_CONTENT);
	}

	/** Template method to allow extending subclasses to add additional parameters. */
	protected void setAdditionalParameters(JCoFunction function) {
		// Intentionally empty
	}

	/** Sets the selection table in the jco function. */
	private static void setTableParameters(JCoFunction function, String parameterName,
			List<SelectionTableEntry> parameterValues) {
		JCoTable parameterList = function.getTableParameterList().getTable(parameterName);
		for (SelectionTableEntry selection : parameterValues) {
			parameterList.appendRow();
			// The SIGN column takes a single character, 'I' or 'E'.
			parameterList.setValue("SIGN", selection.sign.toString().charAt(0));
			// OPTION is passed as a character array rather than a string
			parameterList.setValue("OPTION", selection.option.toString().toCharArray());
			parameterList.setValue("LOW", selection.low);
			// HIGH is null for entries created with the "[none]" default.
			parameterList.setValue("HIGH", selection.high);
		}
	}

	/** Write zip file */
	private File writeZipFile(byte[] zipContent) throws SolmeRioException {
		try {
			// ".zip" is always appended, so the file-name parameter must not carry the extension.
			// For example, "src" becomes "src.zip" in targetDir.
			File zipFile = new File(targetDir, zipFileName + ".zip");
			FileSystemUtils.writeFileBinary(zipFile, zipContent);

			return zipFile;
		} catch (IOException e) {
			throw new SolmeRioException("Unable to write zip file", e);
		}
	}
}
