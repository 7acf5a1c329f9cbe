// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core.config;

import com.microsoft.tfs.core.config.httpclient.DefaultHTTPClientFactory;
import com.microsoft.tfs.core.config.httpclient.HTTPClientFactory;
import com.microsoft.tfs.core.config.persistence.PersistenceStoreProvider;
import com.microsoft.tfs.core.persistence.FilesystemPersistenceStore;

import java.io.File;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Stand-in for the TFS SDK's DefaultConnectionAdvisor: supplies the HTTP client factory and the
 * persistence folders of connections; subclasses override what they need.
 */
public class DefaultConnectionAdvisor {

	/** Creates the advisor; locale and time zone are accepted for the caller, the local stand-in needs neither. */
	public DefaultConnectionAdvisor(Locale locale, TimeZone timeZone) {
		// nothing to keep
	}

	/** Returns the HTTP client factory for the connection. */
	public HTTPClientFactory getHTTPClientFactory(ConnectionInstanceData connectionInstanceData) {
		return new DefaultHTTPClientFactory(connectionInstanceData);
	}

	/** Returns the persistence folders for the connection: below "tfs-data" in the temporary folder. */
	public PersistenceStoreProvider getPersistenceStoreProvider(ConnectionInstanceData connectionInstanceData) {
		FilesystemPersistenceStore base = new FilesystemPersistenceStore(new File(System.getProperty("java.io.tmpdir"), "tfs-data"));
		return new PersistenceStoreProvider() {
			/** {@inheritDoc} */
			@Override
			public FilesystemPersistenceStore getCachePersistenceStore() {
				return base.getChildStore("Cache");
			}

			/** {@inheritDoc} */
			@Override
			public FilesystemPersistenceStore getConfigurationPersistenceStore() {
				return base.getChildStore("Configuration");
			}

			/** {@inheritDoc} */
			@Override
			public FilesystemPersistenceStore getLogPersistenceStore() {
				return base.getChildStore("Logs");
			}
		};
	}
}
