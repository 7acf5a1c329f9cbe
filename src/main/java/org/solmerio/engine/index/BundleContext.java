/*
 * Sets up the analysis bundle. The first context constructed becomes the shared instance and
 * registers the bundle's global indices, four server options, one config contributor and three
 * repository connector descriptors with their singleton registries. Later contexts run only the
 * base constructor, so each registration happens at most once. getInstance returns null until some
 * context exists.
 */
package org.solmerio.engine.index;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.analyses.AnalysisContributor;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.AdminContactUrlOption;
import org.solmerio.engine.index.option.DataPrivacyOption;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.repository.filesystem.FileSystemRepositoryConnectorDescriptor;
import org.solmerio.engine.index.repository.filesystem.multiversion.MultiVersionFileSystemRepositoryConnectorDescriptor;
import org.solmerio.engine.index.repository.svn.SVNRepositoryConnectorDescriptor;
import org.solmerio.engine.persistence.index.IndexCrawler;

/**
 * Context class for the SolmeRio Engine / Analysis Bundle.
 */
public class BundleContext extends BundleContextBase {

	/** Singleton instance. */
	private static BundleContext instance;

	/** Constructor */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);

		// A later context is still a usable object, but getInstance keeps returning the first one.
		if (instance != null) {
			// only the first instance registers anything
			return;
		}

		// The instance is set before any registration, so if one of the calls below throws, a
		// later construction returns early and does not retry.
		instance = this;

		registerGlobalIndices(bundleInfo);
		registerOptions();

		ConfigRegistry.getInstance().addContributor(new AnalysisContributor());

		ConfigRegistry.getInstance().addConnectorDescriptor(
				SVNRepositoryConnectorDescriptor.class);
		ConfigRegistry.getInstance().addConnectorDescriptor(
				FileSystemRepositoryConnectorDescriptor.class);
		ConfigRegistry.getInstance().addConnectorDescriptor(
				MultiVersionFileSystemRepositoryConnectorDescriptor.class);
	}

	/** Registers the server options provided by the bundle. */
	private static void registerOptions() {
		ServerOptionRegistry serverOptionRegistry = ServerOptionRegistry
				.getInstance();

		// Each call passes a key, a display name, the option class and two flags; only the account
		// credentials option sets the first flag to true.
		serverOptionRegistry.registerOptionDescriptor("account.credentials",
				"Account Credentials", AccountCredentialsOption.class, true,
				false);
		serverOptionRegistry.registerOptionDescriptor("admin.contact.url",
				"Admin Contact URL", AdminContactUrlOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("ts.data-privacy",
				"Data Privacy Settings", DataPrivacyOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor(
				"ts.working.directory", "Melnevo Working Directory",
				MelnevoWorkingDirectoryOption.class, false, false);
	}

	/** Registers the global indices provided by the bundle */
	private static void registerGlobalIndices(BundleInfo bundleInfo) {
		// The crawler collects the indices from the given bundle's info, and the schema registry
		// receives them all in one call.
		GlobalSchemaRegistry.getInstance().registerGlobalIndices(
				IndexCrawler.getInstance().collectGlobalIndices(bundleInfo));
	}

	/** Returns the singleton instance. */
	public static BundleContext getInstance() {
		return instance;
	}
}
