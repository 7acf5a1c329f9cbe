/*
 * Holds the user-editable settings for connecting to one SAP ABAP system and for choosing what its
 * export includes, and checks them in validate. The checks run in order. First, exactly one of
 * application server or system ID must be set. Next come the settings for the chosen connection
 * kind, the logon fields and the namespace list, with every problem collected into one message.
 * Only when that message is empty does it open a live connection and look for the export RFC
 * function. The two schedule fields are bound to the incremental and full synchronize triggers.
 */
package com.melnevo.index.repository.sap.abapsystem;

import com.sap.conn.jco.JCoDestination;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

import org.solmerio.engine.abap.util.JcoUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.option.APasswordOption;
import org.solmerio.engine.index.option.AScheduleOption;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.lib.commons.string.StringUtils;

public class AbapSystemDescription implements IOption {

	/** Connection name for testing the JCO connection */
	private static final String JCO_CONNECTION_NAME_FOR_VALIDATION = "VALIDATE_SETTING";

	private static final long serialVersionUID = 1L;

	public static final String OPTION_NAME = "sap.abap.system";

	public static final String OPTION_DESCRIPTION = "SAP ABAP System Connection";

	@AOptionFieldDescription(description = "SAP ABAP application server, mandatory for a direct connection")
	public String jcoAshost = "";

	@AOptionFieldDescription(description = "Instance number of the SAP ABAP application server (such as '00', formerly 'system number'), mandatory for a direct connection")
	public String jcoSysnr = "00";

	@AOptionFieldDescription(description = "System ID of the SAP system, mandatory for a logon balancing connection")
	public String jcoR3Name = "";

	@AOptionFieldDescription(description = "SAP message server, mandatory for a logon balancing connection")
	public String jcoMshost = "";

	@AOptionFieldDescription(description = "Group of SAP application servers, mandatory for a logon balancing connection")
	public String jcoGroup = "";

	@AOptionFieldDescription(description = "SAP message server port, optional for a logon balancing connection. "
			+ "Usually, this is 36xx with xx being the system number.")
	public String jcoMsserv = "";

	@AOptionFieldDescription(description = "SAP Router string for connection to systems behind a SAP Router. SAP Router string contains the "
			+ "chain of SAP Routers and their port numbers and has the form: (/H/<host>[/S/<port>])+")
	public String jcoSaprouter = "";

	@AOptionFieldDescription(description = "SAP client (such as '001'), mandatory logon parameter")
	public String jcoClient = "001";

	@AOptionFieldDescription(description = "Logon user for password-based authentication")
	public String jcoUser = "";

	@AOptionFieldDescription(description = "Logon password for password-based authentication")
	@APasswordOption
	public String jcoPasswd = "";

	@AOptionFieldDescription(description = "Include objects in default custom namespaces Y.. / Z...")
	public boolean includeDefaultCustomNamespace = true;

	@AOptionFieldDescription(description = "Further custom namespaces to inclucde, e.g. '/ABC/' (separated by commas)")
	public String addtionalCustomNamespaces = "";

	@AOptionFieldDescription(description = "Schedule incremental code update (code changes are only visible after "
			+ "these updates, e.g. specify '*/10 * * * *' to trigger every 10 minutes)")
	@AScheduleOption(triggerClass = AbapIncrementalSynchronizeTrigger.class)
	public String incrementalSynchronizationSchedule = "";

	@AOptionFieldDescription(description = "Overlap time span for incrmental code upate (in seconds)")
	public int overlapTimeSpan = 5;

	@AOptionFieldDescription(description = "Schedule full code and Code Inspector results update "
			+ "(for example '0 1 * * *' to trigger full update every night at 01:00)")
	@AScheduleOption(triggerClass = AbapFullSynchronizeTrigger.class)
	public String fullSynchronizationSchedule = "";

	@AOptionFieldDescription(description = "Enbale ABAP exports archive.")
	public boolean enableArchive = true;

	@AOptionFieldDescription(description = "Include programs generated from BW objects")
	public boolean includeBwObjects = false;

	@AOptionFieldDescription(description = "Include code coverage data, regardless of code changes")
	public boolean addTestCoverage = false;

	@AOptionFieldDescription(description = "Clear table SCOV after the export")
	public boolean clearTestCoverage = false;

	@Override
	public String validate() {
		// Equal emptiness means both are set or both are blank, and either way the connection kind
		// is ambiguous, so validation stops here before any other check. Example: a host of
		// 'host1' and a system ID of 'ABC' are both non-empty, so true == true and this message is
		// returned.
		if (jcoAshost.trim().isEmpty() == jcoR3Name.trim().isEmpty()) {
			return "Specify either application server (for direct connection) "
					+ "or SAP system id (for logon balancing connection).";
		}

		// Problems are appended, each ending in a space, so the user sees every failing field at
		// once instead of one per attempt.
		StringBuilder message = new StringBuilder();
		if (isDirectConnection()) {
			validateDirectConnectionSettings(message);
		} else {
			validateLogonBalancedConnectionSettings(message);
		}
		validateLogonSettings(message);

		// Accepts one or more names, each made of uppercase letters, digits or underscores and
		// wrapped in slashes, separated by commas with optional whitespace after each comma.
		// Example: '/ABC/, /X_1/' passes, while '/abc/' and '/ABC' fail.
		if (!StringUtils.isEmpty(addtionalCustomNamespaces)
				&& !addtionalCustomNamespaces.matches("/[A-Z0-9_]+/(,\\s*/[A-Z0-9_]+/)*")) {
			message.append("Invalid format of custom namspaces list.");
		}

		// The live connection check is skipped while any field error exists, so an invalid setting
		// never leads to a network call.
		if (message.length() > 0) {
			return message.toString();
		}

		return validateConnection();
	}

	private void validateLogonSettings(StringBuilder message) {
		// Exactly three digits are required, so '1' is rejected and must be written as '001'.
		if (!jcoClient.matches("\\d\\d\\d")) {
			message.append("Client must be a three-digit number. ");
		}
		if (StringUtils.isEmpty(jcoUser)) {
			message.append("User name must not be empty. ");
		}
		if (StringUtils.isEmpty(jcoPasswd)) {
			message.append("Password must not be empty. ");
		}
	}

	private void validateLogonBalancedConnectionSettings(StringBuilder message) {
		if (jcoR3Name.trim().isEmpty()) {
			message.append("SAP system name is mandatory for logon balanced connection. ");
		}
		if (jcoGroup.trim().isEmpty()) {
			message.append("Group of SAP application servers is mandatory for logon balanced connection. ");
		}
		if (jcoMshost.trim().isEmpty()) {
			message.append("SAP message server is mandatory for logon balanced connection. ");
		}
	}

	private void validateDirectConnectionSettings(StringBuilder message) {
		if (jcoAshost.trim().isEmpty()) {
			message.append("Hostname for applicatoin server is mandatory for direct connection. ");
		}
		// Any value that is not exactly two digits, including a blank one, gets this message; the
		// default '00' passes.
		if (!jcoSysnr.matches("\\d\\d")) {
			message.append("Instance number is mandatory for direct connection. ");
		}
	}

	/**
	 * A blank or whitespace-only host means logon balancing, and by that point validate has
	 * already ensured that the system ID is set.
	 */
	public boolean isDirectConnection() {
		return !jcoAshost.trim().isEmpty();
	}

	/**
	 * Returns null when the system answers a ping and offers the export function, and otherwise
	 * returns a text for the user. It registers this description under a fixed connection name
	 * rather than under a configuration id.
	 */
	private String validateConnection() {
		String message = null;

		MelnevoJcoDestinationDataProvider jcoDestinationDataProvider = MelnevoJcoDestinationDataProvider
				.getInstance();
		// The description is registered with the shared provider before the destination lookup,
		// the same order that executeRfcFunction uses.
		jcoDestinationDataProvider.setPropertiesFromSystemDescription(JCO_CONNECTION_NAME_FOR_VALIDATION, this);

		try {
			JCoDestination destination = JcoUtils.getJcoDestination(JCO_CONNECTION_NAME_FOR_VALIDATION);
			destination.ping();

			JCoFunction function = JcoUtils.getJcoFunction(destination, "/CQSE/GET_MELNEVO_EXPORT");
			// A null function is reported with its own message, separate from connection failures.
			if (function == null) {
				message = "RFC function /CQSE/GET_MELNEVO_EXPORT not available in SAP system. "
						+ "Deploy Melnevo connector to SAP system first.";
			}
		} catch (JCoException | SolmeRioException e) {
			// Library and JCo failures, including a failed ping, become the returned message
			// instead of propagating to the caller.
			message = "Unable to access SAP system: " + e.getMessage();
		}

		return message;
	}
}
