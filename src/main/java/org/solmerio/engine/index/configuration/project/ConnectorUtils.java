package org.solmerio.engine.index.configuration.project;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Optional;

import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.instance.ConnectorConfiguration;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.AccountCredentialsOptionDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigOptionDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Helper class for connectors.
 */
public class ConnectorUtils {
	/** Name of the account identifier option. */
	public static final String ACCOUNT_IDENTIFIER = "Account";

	/**
	 * Loads and validates a {@link ConnectorDescriptorBase} instance from a
	 * specification.
	 * <p>
	 * With parameter projectId being null, it makes no attempt to set projectId
	 * on the connector.
	 */
	public static ConnectorDescriptorBase loadAndValidateConnector(
			ConnectorConfiguration connector,
			ServerOptionIndex serverOptionIndex, String projectId)
			throws ProjectConfigurationException {
		// Validation runs only after loadConnector has applied all options and called init, so
		// validate sees the configured and initialized descriptor.
		ConnectorDescriptorBase connectorDescriptor = loadConnector(connector,
				serverOptionIndex, projectId);
		validateConnector(connectorDescriptor);

		return connectorDescriptor;
	}

	/** Performs validations on a loaded connector instance. */
	public static void validateConnector(ConnectorDescriptorBase descriptor)
			throws ProjectConfigurationException {
		try {
			descriptor.validate();
		} catch (ConnectorValidationException e) {
			throw new ProjectConfigurationException(
					"Could not validate connector '" + descriptor.getName()
							+ "': " + e.getMessage());
		}
	}

	/**
	 * Creates a {@link ConnectorDescriptorBase} instance from a configuration
	 * without validating.
	 */
	public static ConnectorDescriptorBase loadConnector(
			ConnectorConfiguration connector,
			ServerOptionIndex serverOptionIndex, String projectId)
			throws ProjectConfigurationException {
		ConnectorDescriptorBase descriptor = createConnectorDescriptor(
				connector, projectId);
		// Options are applied before init so that init works on the configured values, not on the
		// descriptor defaults.
		applyConnectorOptions(connector, descriptor, serverOptionIndex);
		descriptor.init(serverOptionIndex);

		return descriptor;
	}

	/**
	 * Creates a {@link ConnectorDescriptorBase} from a connector configuration.
	 */
	private static ConnectorDescriptorBase createConnectorDescriptor(
			ConnectorConfiguration connector, String projectId)
			throws ProjectConfigurationException {
		ConnectorDescriptorBase descriptor = ConfigRegistry.getInstance()
				.createConnectorDescriptor(connector.getType());
		if (descriptor == null) {
			throw new ProjectConfigurationException(
					"Unknown connector type " + connector.getType());
		}

		if (projectId != null) {
			descriptor.setProjectId(projectId);
		}

		return descriptor;
	}

	/**
	 * Maps connector configuration options to descriptor options. Checks if
	 * options exists. Generates account credentials option, if the option is
	 * an account credentials option.
	 */
	private static void applyConnectorOptions(ConnectorConfiguration connector,
			ConnectorDescriptorBase descriptor,
			ServerOptionIndex serverOptionIndex)
			throws ProjectConfigurationException {

		for (String optionName : connector.getOptionNames()) {
			ConfigOptionDescriptorBase option = descriptor
					.getOptionByName(optionName);

			// Any option name unknown to the descriptor aborts the whole load; options handled
			// earlier in the loop have already been set on the descriptor.
			if (option == null) {
				throw new ProjectConfigurationException(
						"Unknown option for connector "
								+ connector.getIdentifier() + ": "
								+ optionName);
			}

			// This must run before setValue. It may rewrite the "Account" option on the
			// configuration, so when optionName is ACCOUNT_IDENTIFIER the value read below is the
			// generated id rather than the original text.
			if (option instanceof AccountCredentialsOptionDescriptor) {
				generateAccountCredentialsOption(optionName, connector,
						serverOptionIndex);
			}

			option.setValue(connector.getOptionValue(optionName));
		}
	}

	/**
	 * Generates an account credentials option from the passed option, and
	 * stores the new identifier on the configured options.
	 */
	private static void generateAccountCredentialsOption(String optionName,
			ConnectorConfiguration connector,
			ServerOptionIndex serverOptionIndex)
			throws ProjectConfigurationException {
		String identifier = connector.getOptionValue(optionName);

		// A missing value leaves the configuration unchanged.
		if (identifier == null) {
			// directly return if not set
			return;
		}

		AccountCredentialsOption accountCredentialsOption = AccountCredentials
				.createOptionsFromAutoGenerateIdentifier(identifier);

		// A null result means the value is kept as given, without registering any server option.
		if (accountCredentialsOption == null) {
			// no auto-generated identifier
			return;
		}

		try {
			String id = AccountCredentials.createUniqueIdentifierFromUrl(
					accountCredentialsOption.url, serverOptionIndex);
			ServerOptionRegistry.getInstance().putOption(
					"server", "account.credentials", id,
					accountCredentialsOption, serverOptionIndex);

			// The generated id is always stored under ACCOUNT_IDENTIFIER, whatever optionName was.
			connector.setOptionValue(ACCOUNT_IDENTIFIER, id);
		} catch (StorageException e) {
			throw new ProjectConfigurationException(
					"Could not generated account from identifier: "
							+ identifier);
		}
	}

	/**
	 * Parses the given date in ISO local date format and returns a
	 * {@link ZonedDateTime} at the start of that day in the system time zone,
	 * or empty, if parsing was not possible.
	 */
	public static Optional<ZonedDateTime> parseDate(String formattedDate) {
		try {
			// The input must be in yyyy-MM-dd form and is mapped to midnight in the JVM default
			// zone. The same string therefore gives different instants on machines with different
			// zones. A null argument is not caught here.
			return Optional.of(
					LocalDate.parse(formattedDate, DateTimeFormatter.ISO_LOCAL_DATE)
							.atStartOfDay(ZoneId.systemDefault()));
		} catch (DateTimeParseException e) {
			return Optional.empty();
		}
	}

	/** Returns the timestamp for a date */
	public static Optional<Long> getTimestampForDate(String date) {
		// Null and empty input return empty without parsing, so parseDate never receives null from
		// here.
		if (StringUtils.isEmpty(date)) {
			return Optional.empty();
		}

		Optional<ZonedDateTime> parsedDate = parseDate(date);
		if (parsedDate.isPresent()) {
			// Epoch milliseconds of local midnight. In a zone at UTC+1, this is 3,600,000 ms
			// before midnight UTC of the same day.
			return Optional.of(parsedDate.get().toInstant().toEpochMilli());
		}
		return Optional.empty();
	}
}
