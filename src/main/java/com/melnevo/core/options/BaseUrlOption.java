package com.melnevo.core.options;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * A server option that stores the base URL of the Melnevo instance.
 */
public class BaseUrlOption implements IOption {

	/** Versions UID. */
	private static final long serialVersionUID = 1L;

	/** All access protocols that are supported for the base URL */
	private static final Set<String> SUPPORTED_PROTOCOLS = new HashSet<>(Arrays.asList("http", "https"));

	/** The option name. */
	public static final String OPTION_NAME = "baseurl";

	/** The option description. */
	public static final String OPTION_DESCRIPTION = "Melnevo instance base URL";

	/** The melnevo base URL */
	@AOptionFieldDescription(description = "The base URL of the Melnevo instance")
	public String baseUrl = "";

	/**
	 * An empty URL is valid and means no base URL is set; any other value must parse as a URL with
	 * an http or https protocol (case-insensitive). Returns null when valid, else an error
	 * message.
	 */
	@Override
	public String validate() {
		if (StringUtils.isEmpty(baseUrl)) {
			return null;
		}
		
		try {
			URL url = new URL(baseUrl);
			if (SUPPORTED_PROTOCOLS.contains(url.getProtocol().toLowerCase())) {
				return null;
			}
			return "Protocal " + url.getProtocol() + " for base URL not supported!";
		} catch (MalformedURLException e) {
			return "Invalid base URL: " + e.getMessage();
		}
	}

	/**
	 * Returns a trimmed base url ending with a forward slash if it exists. Returns null if not.
	 */
	public static String getBaseUrl(SchemaAwareStorageSystem globalStorageSystem) throws StorageException {
		ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);
		BaseUrlOption option = ServerOptionRegistry.getInstance().getOption("server", OPTION_NAME,
				null, BaseUrlOption.class, optionIndex);
		// Both a missing option and an empty value map to null, so callers see one "not
		// configured" case.
		if ((option == null) || StringUtils.isEmpty(option.baseUrl)) {
			return null;
		}
		return StringUtils.ensureEndsWith(option.baseUrl.trim(), "/");
	}
}
