/*
 * Handles GET, PUT and DELETE requests for one kind of option. The request target is the option
 * category, and the name parameter gives the option name plus an optional selector for multi
 * options. process opens the subclass's option index and sends the request to the handler for its
 * method. Each handler then calls the matching abstract permission check before it touches the
 * registry. Passwords are masked on every read. On a write, the incoming option is compared
 * against the stored one, then validated unless the caller asks to skip validation, and only then
 * stored through the shared registry.
 */
package org.solmerio.engine.service.option;

import java.util.Map;

import org.solmerio.engine.index.option.IOptionWithStorageAwareValidation;
import org.solmerio.engine.index.option.OptionDescriptor;
import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.PasswordOptionUtils;
import org.solmerio.engine.index.option.ScheduleOptionUtils;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.MethodNotSupportedException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Base class for services managing options of the same type.
 *
 */
@ASolmeRioServiceDoc(description = "Manages a set of options.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<OptionDescriptor>|Map<String, IOption>|IOption", description = "If no target is given, returns the option schema in the form of a list of option descriptors. If a target is given, it's first component (separated by ':') is treated as a category and a container of stored IOptions for that container is returned."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, returnValue = "the string 'success' or a message describing the error", description = "Sets the IOption that was given in the request body for the category given as the request target."),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.DELETE, returnValue = "the string 'success'", description = "Removes an IOption for the category given as the request target.")
})
@ASolmeRioServiceParameterDocs({
		// The name parameter is documented twice because it is optional for GET but required for
		// PUT and DELETE; checkModificationParameters enforces the required case.
		@ASolmeRioServiceParameterDoc(name = OptionServiceBase.NAME_PARAMETER, methods = EHttpMethod.GET, required = false, description = "If given, causes the service to return only the IOption stored under the given option name. For multi options, a selector part must be given in order to retrieve one entry from the option set. If an unknown selector part is given, the default for that option is returned. If only the multipart option name is given, null is returned."),
		@ASolmeRioServiceParameterDoc(name = OptionServiceBase.NAME_PARAMETER, methods = {
				EHttpMethod.PUT,
				EHttpMethod.DELETE }, required = true, description = "The name of the option to modify."),
		@ASolmeRioServiceParameterDoc(name = OptionServiceBase.SAVING_BEHAVIOUR_PARAMETER, methods = EHttpMethod.PUT, required = true, description = "If false, values of settings are not saved when validation fails, otherwise, validation process is by-passed and settings are saved anyway.") })
@ASolmeRioServiceType(ESolmeRioServiceType.CORE)
public abstract class OptionServiceBase extends SolmeRioServiceBase {

	/** Name of the parameter used to contain the option name. */
	protected static final String NAME_PARAMETER = "name";

	/** Name of the parameter used to contain the saving behaviour if validation fails. */
	protected static final String SAVING_BEHAVIOUR_PARAMETER = "saveIfValidationFails";

	/** Registry for supported options. */
	private final OptionRegistryBase registry;

	/** Constructor. */
	public OptionServiceBase(OptionRegistryBase registry) {
		// The subclass supplies this registry, and every request handled by the instance uses it
		// for descriptors, lookups and writes.
		this.registry = registry;
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// An empty target has a special meaning for GET: it asks for the schema instead of a
		// category's options.
		String optionCategory = query.getTarget();
		String optionName = query.getStringParameter(NAME_PARAMETER);
		// This is read for every method, but only the PUT branch uses it.
		boolean saveIfValidationFails = query.getBooleanParameter(SAVING_BEHAVIOUR_PARAMETER);
		// The index is opened before the switch. A schema request or an unsupported method
		// therefore also opens it, even though neither one uses it.
		OptionIndexBase index = openOptionIndex();

		switch (query.getMethod()) {
		case GET:
			return processGet(query, optionCategory, optionName, index);
		case PUT:
			// The parameter and permission checks run before the request body is parsed.
			checkModificationParameters(query, optionCategory, optionName);
			return setSingleOption(optionCategory, optionName, saveIfValidationFails, query, index);
		case DELETE:
			checkModificationParameters(query, optionCategory, optionName);
			return deleteOption(optionCategory, optionName, index);
		default:
			throw new MethodNotSupportedException(query);
		}

	}

	/** Opens the index in which options of the supported class are stored. */
	protected abstract OptionIndexBase openOptionIndex() throws StorageException;

	/** Implements processing for GET queries. */
	private HttpResult processGet(HttpQuery query, String optionCategory, String optionName, OptionIndexBase index) throws StorageException, ServiceException {
		// When the category is empty, any name parameter is ignored and only the schema permission
		// check applies.
		if (optionCategory.isEmpty()) {
			return getOptionsSchema(query);
		}

		// The category-level read check is done only here, after the schema path has been ruled
		// out.
		checkReadPermissionsAndPreconditions(optionCategory, query);

		// With a name, a single option is returned. Without one, every option stored for the
		// category is returned as a map.
		if (optionName != null) {
			return serializeObjectToHttp(getSingleOption(optionCategory, optionName, index, registry), query);
		}

		return getOptions(optionCategory, query, index);
	}

	/**
	 * Sends an array of {@link OptionDescriptor}s describing the option
	 * attributes of the supported option class.
	 */
	private HttpResult getOptionsSchema(HttpQuery query) throws StorageException, ServiceException {
		// The check comes first, so nothing about the schema is serialized for a caller who fails
		// it.
		checkSchemaPermissionsAndPreconditions(query);
		return serializeObjectToHttp(registry.getOptionDescriptors(), query);
	}

	/** Checks that the user has the permissions and preconditions to read the option schema. */
	protected abstract void checkSchemaPermissionsAndPreconditions(HttpQuery query) throws ServiceException, StorageException;

	/** Checks that the user has the permissions and preconditions to read the options. */
	protected abstract void checkReadPermissionsAndPreconditions(String optionCategory, HttpQuery query) throws ServiceException, StorageException;

	/** Gets a single option.*/
	public static IOption getSingleOption(String optionCategory, String optionName,
			OptionIndexBase index, OptionRegistryBase registry)
			throws StorageException, ServiceException {
		// The first part of the pair names the descriptor. The second part is the selector that
		// picks one entry of a multi option.
		Pair<String, String> optionNameAndSelector = OptionRegistryBase.extractOptionNameAndSelector(optionName);
		OptionDescriptor descriptor = registry.getOptionDescriptor(optionNameAndSelector.getFirst());

		// An unknown name ends in ServiceNotFoundException rather than a null option.
		if (descriptor == null) {
			throw new ServiceNotFoundException(
					"Unknown option name: " + optionNameAndSelector.getFirst());
		}

		// The descriptor's class tells the registry which option type to return for this name and
		// selector.
		IOption option = registry.getOption(optionCategory, optionNameAndSelector.getFirst(), optionNameAndSelector.getSecond(), descriptor.getOptionClass(), index);

		// The option is masked in place before it leaves this public static method, so every
		// caller gets masked passwords.
		PasswordOptionUtils.maskPasswords(option);
		return option;
	}

	/** Implements a multi get of all options. */
	protected HttpResult getOptions(String optionCategory, HttpQuery query, OptionIndexBase index) throws StorageException {
		Map<String, IOption> options = registry.getOptions(optionCategory, index);
		// Each option in the map is masked in place before the whole map is serialized.
		for (IOption storedOption : options.values()) {
			PasswordOptionUtils.maskPasswords(storedOption);
		}
		return serializeObjectToHttp(options, query);
	}

	/** Checks that the parameters for a modifying request are valid. */
	private void checkModificationParameters(HttpQuery query, String optionCategory, String optionName) throws InternalServiceException, ServiceException, StorageException {
		// Both parameters are checked before the permission check, so a malformed request fails
		// without ever reaching the subclass check.
		if (optionCategory.isEmpty()) {
			throw new InternalServiceException("No valid option category given.");
		}
		if (optionName == null) {
			throw new InternalServiceException("No option name given.");
		}
		checkWritePermissionsAndPreconditions(optionCategory, query);
	}

	/** Checks that the user has the permissions and preconditions to write to the option. */
	protected abstract void checkWritePermissionsAndPreconditions(String optionCategory, HttpQuery query)
			throws ServiceException, StorageException;


	/** Implements setting of a single option. */
	private HttpResult setSingleOption(String optionCategory, String optionName, boolean saveIfValidationFails, HttpQuery query, OptionIndexBase index) throws StorageException, ServiceException {
		Pair<String, String> optionNameAndSelector = OptionRegistryBase.extractOptionNameAndSelector(optionName);

		OptionDescriptor descriptor = registry.getOptionDescriptor(optionNameAndSelector.getFirst());
		if (descriptor == null) {
			throw new ServiceNotFoundException("No descriptor for option " + optionNameAndSelector.getFirst() + " found!");
		}

		IOption option;
		try {
			// The body is parsed into the descriptor's class. A parse failure becomes a plain-text
			// response carrying the message instead of a thrown exception.
			option = (IOption) parseObjectFromHttp(query,
					descriptor.getOptionClass());
		} catch (ServiceException e) {
			return new HttpResult(EMimeType.PLAIN, "Could not process option: " + e.getMessage());
		}

		// Schedule validation always runs, even when saveIfValidationFails is true.
		String scheduleParsingError = ScheduleOptionUtils.validateScheduleOptions(option);

		if (scheduleParsingError != null) {
			return new HttpResult(EMimeType.PLAIN, scheduleParsingError);
		}

		// The stored option is read so that unmaskPasswords can work on the parsed option against
		// it. This happens before validation, so validation sees the result.
		IOption existingOption = registry.getOption(optionCategory, optionNameAndSelector.getFirst(), optionNameAndSelector.getSecond(), descriptor.getOptionClass(), index);
		PasswordOptionUtils.unmaskPasswords(option, existingOption);

		// The plain validate runs first. The storage-aware validate runs only if that passed and
		// the option implements the interface, so at most one error message is returned.
		if (!saveIfValidationFails) {
			String validationError = option.validate();
			if (validationError == null && option instanceof IOptionWithStorageAwareValidation) {
				validationError = ((IOptionWithStorageAwareValidation) option).validate(getServiceInfo());
			}
			if (validationError != null) {
				// A validation error is sent back as plain text, and nothing is stored.
				return new HttpResult(EMimeType.PLAIN, "Invalid option value: " + validationError);
			}
		}

		// This point is reached only after parsing, schedule validation and (unless skipped)
		// option validation have all passed.
		registry.putOption(optionCategory, optionNameAndSelector.getFirst(), optionNameAndSelector.getSecond(), option, index);
		return SUCCESS;
	}

	/** Implementation of deletion of a single option. */
	private HttpResult deleteOption(String optionCategory, String optionName, OptionIndexBase index) throws StorageException {
		// Unlike get and set, there is no descriptor lookup here. The name and selector go
		// straight to the registry.
		Pair<String, String> optionNameAndSelector = OptionRegistryBase.extractOptionNameAndSelector(optionName);

		registry.removeOption(optionCategory, optionNameAndSelector.getFirst(), optionNameAndSelector.getSecond(), index);

		return SUCCESS;
	}
}
