/*
 * Sets up this bundle by registering its extensions with engine-wide singleton registries, and
 * does so only once per loaded class because the static instance field guards the constructor. The
 * constructor runs the steps in a fixed order: TFS native-library and logger setup, global
 * indices, options, configuration contributors and license-gated connector descriptors, file
 * loaders, storage migrators, a notification trigger, services, an optional Gerrit observer and
 * Simulink lookup files. Each connector or observer is registered only when the LicenseManager
 * reports its enum value as licensed. getInstance returns the first context that was constructed,
 * or null before any has been.
 */
package com.melnevo.index;

import com.melnevo.index.backup.AutoBackupOption;
import com.melnevo.index.blacklisting.FindingBlacklistObserverRegistry;
import com.melnevo.index.configuration.AnalysisContributor;
import com.melnevo.index.configuration.tools.AnalysisToolsContributor;
import com.melnevo.index.external.LateExternalUploadScheduleOption;
import com.melnevo.index.fileloaders.AnalysisProfileLoader;
import com.melnevo.index.fileloaders.MetricThresholdConfigurationLoader;
import com.melnevo.index.fileloaders.ProjectFileLoader;
import com.melnevo.index.fileloaders.MelnevoBackupFileLoader;
import com.melnevo.index.issues.BugTrackerConnectorDescriptorBase;
import com.melnevo.index.issues.github.GitHubBugTrackerConnectorDescriptor;
import com.melnevo.index.issues.jira.JiraBugTrackerConnectorDescriptor;
import com.melnevo.index.issues.redmine.RedmineBugTrackerConnectorDescriptor;
import com.melnevo.index.issues.rtc.RtcBugTrackerConnectorDescriptor;
import com.melnevo.index.issues.tfs.TFSWorkItemTrackerConnectorDescriptor;
import com.melnevo.index.migration.MigrateVersion12AnalysisProfiles;
import com.melnevo.index.migration.MigrateVersion23IntroduceBaseClass;
import com.melnevo.index.notifications.NotificationTrigger;
import com.melnevo.index.option.FindingsBaseliningOption;
import com.melnevo.index.option.ProjectOptionRegistry;
import com.melnevo.index.option.UserOptionRegistry;
import com.melnevo.index.repository.artifactory.ArtifactoryRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.GitRepositoryConnectorDescriptor;
import com.melnevo.index.repository.git.gerrit.GerritFindingBlacklistObserver;
import com.melnevo.index.repository.git.gerrit.GerritRepositoryConnectorDescriptor;
import com.melnevo.index.repository.sap.abapsystem.AbapSystemDescription;
import com.melnevo.index.repository.tfs.TFSRepositoryConnectorDescriptor;
import com.melnevo.index.reviews.crucible.CrucibleConnectorDescriptor;
import com.melnevo.index.sap.SAPSystemOption;
import com.melnevo.index.simulink.tracing.SimulinkCodeTraceLinkProvider;
import com.melnevo.index.task.TaskNotificationOption;
import com.melnevo.index.thresholds.ProjectThresholdConfigurationsOption;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.configuration.model.ECodeReviewTool;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.migration.StorageMigrator;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.base.RepositoryConnectorDescriptorBase;
import org.solmerio.engine.index.run.PostRevisionAnalysisTriggerRegistry;
import org.solmerio.engine.index.run.progress.EAnalysisState;
import org.solmerio.engine.persistence.index.IndexCrawler;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.fileloader.FileLoaderRegistry;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.lib.simulink.builder.SimulinkRegistry;

/**
 * The entry point of the bundle. This class registers the various extensions contributed by this bundle.
 */
public class BundleContext extends BundleContextBase {

	/** The singleton instance of the bundle context. */
	private static BundleContext instance;

	/**
	 * Constructor.
	 */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);

		// A second context still runs the super constructor but returns here, so the registration
		// steps below run only for the first context and getInstance keeps returning that first
		// one.
		if (instance != null) {
			return;
		}

		// The instance is assigned before any registration step runs, so if a later step throws,
		// the field stays set and any further construction stops at the guard above.
		instance = this;
		// Runs before the connector descriptors are registered in registerConfiguration, which
		// include the TFS repository and work item descriptors.
		initializeTfsLibrary();

		registerGlobalIndices(bundleInfo);
		registerOptions();
		registerConfiguration();
		registerFileLoaders();
		registerMigrations();

		// Registered as a class rather than an instance, and only for the LIVE_ANALYSIS state.
		PostRevisionAnalysisTriggerRegistry.getInstance().registerTrigger(NotificationTrigger.class, EAnalysisState.LIVE_ANALYSIS);

		// Services are discovered from the same bundleInfo that registerGlobalIndices crawled.
		ServiceRegistry.getInstance().findAndRegisterServices(bundleInfo);

		// Uses the same license check as the Gerrit repository connector in
		// registerRepositoryConnectors, so the observer and that connector are present or absent
		// together.
		if (LicenseManager.getInstance().isLicensed(ERepositoryConnector.GERRIT)) {
			FindingBlacklistObserverRegistry.INSTANCE.registerObserver(new GerritFindingBlacklistObserver());
		}

		loadSimulinkLookupFiles();
		// The factory is the constructor reference, so each request from TokenElementService gets
		// a new SimulinkCodeTraceLinkProvider.
		TokenElementService.registerCodeLinkProviderFactory(SimulinkCodeTraceLinkProvider::new);
	}

	/**
	 * Needs to be called before using the TFS library. Sets the base directory from which TFS loads its native
	 * libraries and sets the TFS-specific loggers to not spam the server log.
	 */
	private void initializeTfsLibrary() {
		// The path is resolved against the bundle location and made absolute, so a bundle at
		// location L yields L/lib/tfs-native whatever the working directory is.
		System.setProperty("com.microsoft.tfs.jni.native.base-directory",
				new File(getBundleInfo().getLocation(), "lib/tfs-native").getAbsolutePath());
		Logger.getLogger("com.microsoft.tfs").setLevel(Level.WARN);
		// log4j applies the most specific logger's level, so TFSConnection logs only errors while
		// the rest of the TFS packages still log warnings.
		Logger.getLogger("com.microsoft.tfs.core.TFSConnection").setLevel(Level.ERROR);
		Logger.getLogger("httpclient.wire").setLevel(Level.WARN);
	}

	/**
	 * Registers the global indices collected from the bundle.
	 */
	private static void registerGlobalIndices(BundleInfo bundleInfo) {
		// The crawler scans the bundle described by bundleInfo, and its result goes straight into
		// the global schema registry with no filtering.
		GlobalSchemaRegistry.getInstance()
				.registerGlobalIndices(IndexCrawler.getInstance().collectGlobalIndices(bundleInfo));
	}

	/**
	 * Registers the server, user and project options.
	 */
	private static void registerOptions() {
		registerServerOptions();
		registerUserOptions();
		registerProjectOptions();
	}

	/**
	 * Options for the whole Melnevo instance.
	 */
	private static void registerServerOptions() {
		ServerOptionRegistry serverOptionRegistry = ServerOptionRegistry.getInstance();
		// The first two descriptors pass constant flags, while the last flag of the ABAP
		// descriptor is computed: true when ABAP is not licensed and false when it is.
		serverOptionRegistry.registerOptionDescriptor("schedule.backup", "Automatic backup",
				AutoBackupOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("late.upload.schedule",
				"Late External Upload Processing", LateExternalUploadScheduleOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("sap.abap.system", "SAP ABAP System Connection",
				AbapSystemDescription.class, true, !LicenseManager.getInstance().isLicensed(ELanguage.ABAP));
	}

	/**
	 * Options that can be adjusted per user.
	 */
	private static void registerUserOptions() {
		UserOptionRegistry userOptionRegistry = UserOptionRegistry.getInstance();
		// Both user options pass true as the last flag, unlike the server options above, which
		// pass false for it apart from the license-dependent ABAP one.
		userOptionRegistry.registerOptionDescriptor("findings.baselining", "Findings baselining",
				FindingsBaseliningOption.class, true, true);
		userOptionRegistry.registerOptionDescriptor("tasks.mail.notifications", "Task Notification Settings",
				TaskNotificationOption.class, false, true);
	}

	/**
	 * Options that can be adjusted per project.
	 */
	private static void registerProjectOptions() {
		ProjectOptionRegistry projectOptionRegistry = ProjectOptionRegistry.getInstance();
		projectOptionRegistry.registerOptionDescriptor("sap.system", "SAP System Connection",
				SAPSystemOption.class, false, false);

		projectOptionRegistry.registerOptionDescriptor("threshold.configurations", "Threshold Configuration List", ProjectThresholdConfigurationsOption.class, false, false);
	}

	/**
	 * Registers configuration extension points.
	 */
	private static void registerConfiguration() {
		ConfigRegistry.getInstance().addContributor(new AnalysisContributor());
		ConfigRegistry.getInstance().addContributor(new AnalysisToolsContributor());
		// Connectors are registered after the two contributors, in this order: repositories, issue
		// trackers, then code review tools.
		registerRepositoryConnectors();
		registerIssueTrackers();
		registerCodeReviewTools();
	}

	/** Register all available IssueTrackers in the local registry. */
	private static void registerIssueTrackers() {
		// The overload is chosen by the enum type of the second argument, so an EIssueTracker
		// value selects the bug tracker variant, which accepts only
		// BugTrackerConnectorDescriptorBase subclasses.
		registerIfLicensed(RedmineBugTrackerConnectorDescriptor.class, EIssueTracker.REDMINE);
		registerIfLicensed(JiraBugTrackerConnectorDescriptor.class, EIssueTracker.JIRA);
		registerIfLicensed(TFSWorkItemTrackerConnectorDescriptor.class, EIssueTracker.TFS);
		registerIfLicensed(GitHubBugTrackerConnectorDescriptor.class, EIssueTracker.GITHUB);
		registerIfLicensed(RtcBugTrackerConnectorDescriptor.class, EIssueTracker.RTC);
	}

	/** Register all available CodeReviewTools in the local registry. */
	private static void registerCodeReviewTools() {
		registerIfLicensed(CrucibleConnectorDescriptor.class, ECodeReviewTool.CRUCIBLE);
	}

	/** Register all available RepositoryConnectors in the local registry. */
	private static void registerRepositoryConnectors() {
		// Each of these calls resolves to the ERepositoryConnector overload, and a connector
		// without a license is skipped without any message.
		registerIfLicensed(GitRepositoryConnectorDescriptor.class, ERepositoryConnector.GIT);
		registerIfLicensed(ArtifactoryRepositoryConnectorDescriptor.class, ERepositoryConnector.ARTIFACTORY);
		registerIfLicensed(TFSRepositoryConnectorDescriptor.class, ERepositoryConnector.TFS);
		registerIfLicensed(GerritRepositoryConnectorDescriptor.class, ERepositoryConnector.GERRIT);
	}

	/** Register the given IssueTracker if the connector is licensed. */
	private static void registerIfLicensed(Class<? extends BugTrackerConnectorDescriptorBase> connectorDescriptor,
			EIssueTracker issueTracker) {
		// An unlicensed tracker leaves ConfigRegistry unchanged, and nothing reports that it was
		// skipped.
		if (LicenseManager.getInstance().isLicensed(issueTracker)) {
			ConfigRegistry.getInstance().addConnectorDescriptor(connectorDescriptor);
		}
	}

	/** Register the given RepositoryConnector if the connector is licensed. */
	private static void registerIfLicensed(Class<? extends RepositoryConnectorDescriptorBase> connectorDescriptor,
			ERepositoryConnector repositoryConnector) {
		// The same license gate applies to repository connectors, which is the same check that
		// decides on the Gerrit observer in the constructor.
		if (LicenseManager.getInstance().isLicensed(repositoryConnector)) {
			ConfigRegistry.getInstance().addConnectorDescriptor(connectorDescriptor);
		}
	}

	/** Register the given CodeReviewTool if the connector is licensed. */
	private static void registerIfLicensed(Class<CrucibleConnectorDescriptor> connectorDescriptor,
			ECodeReviewTool codeReviewTool) {
		// This overload accepts only the Crucible descriptor class, not a base type, so any other
		// code review tool would need a different parameter type here.
		if (LicenseManager.getInstance().isLicensed(codeReviewTool)) {
			ConfigRegistry.getInstance().addConnectorDescriptor(connectorDescriptor);
		}
	}

	/** Registers Melnevo-specific file loaders. */
	private static void registerFileLoaders() {
		// Each key here is the file type this loader handles; "zip" files are treated as Melnevo
		// backups.
		FileLoaderRegistry.getInstance().registerFileLoader("tsanalysisprofile",
				AnalysisProfileLoader.class);
		FileLoaderRegistry.getInstance().registerFileLoader("tsthresholds",
				MetricThresholdConfigurationLoader.class);
		FileLoaderRegistry.getInstance().registerFileLoader("tsproject",
				ProjectFileLoader.class);
		// Every file registered under the key zip goes to MelnevoBackupFileLoader.
		FileLoaderRegistry.getInstance().registerFileLoader("zip", MelnevoBackupFileLoader.class);
	}

	/** Registers the different migrations for old Melnevo versions. */
	private static void registerMigrations() {
		// Each migrator is registered globally under a storage name, and the name and the migrator
		// class are paired here with no further check.
		StorageMigrator.registerGlobalMigrator("analysis-profiles", new MigrateVersion12AnalysisProfiles());
		StorageMigrator.registerGlobalMigrator("metric-threshold-configurations", new MigrateVersion23IntroduceBaseClass());
	}

	/** Loads the default and the user-defined Simulink block label lookup files. */
	private void loadSimulinkLookupFiles() {
		// The default lookup file is loaded before the user file, and both calls go to the same
		// SimulinkRegistry singleton.
		File blockLookupFile = getResourceAsFile("simulink-blocks/default_blockLabelLookupMap.xml");
		SimulinkRegistry.getInstance().loadSimulinkFile(blockLookupFile);
		// The variable is reused for the user file, and each call passes whatever
		// getResourceAsFile returns for its path.
		blockLookupFile = getResourceAsFile("simulink-blocks/user_blockLabelLookupMap.xml");
		SimulinkRegistry.getInstance().loadSimulinkFile(blockLookupFile);

	}

	/**
	 * Provides access to the bundle context.
	 */
	public static BundleContext getInstance() {
		// Returns null until the first BundleContext has finished the guard check and assigned
		// itself.
		return instance;
	}
}
