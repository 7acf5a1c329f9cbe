/*
 * Builds the complete list of storage migrations by handing migrator objects to the static
 * registration methods of StorageMigrator. The only public method is registerMigrators, which
 * calls one private method per storage version in ascending order. Each version method passes one
 * of these to StorageMigrator: a store name with a migrator (project or global), a store to
 * delete, a store rename, or a general migrator that names no store. Dashboard migrators go
 * through the helper registerDashboardMigrator, which attaches one instance to two stores. The
 * class has no fields, so it keeps no registrations itself.
 */
package com.melnevo.core.migration.store;

import com.melnevo.core.migration.migrators.DashboardMigratorBase;
import com.melnevo.core.migration.migrators.HistorizedToBranchedMigrator;
import com.melnevo.core.migration.migrators.MigrateVersion10ScannerRefactorings;
import com.melnevo.core.migration.migrators.MigrateVersion11AssessmentPieCharts;
import com.melnevo.core.migration.migrators.MigrateVersion13NotificationRules;
import com.melnevo.core.migration.migrators.MigrateVersion14Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion16BUserGroups;
import com.melnevo.core.migration.migrators.MigrateVersion17Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion18NotificationRules;
import com.melnevo.core.migration.migrators.MigrateVersion19BlacklistIndex;
import com.melnevo.core.migration.migrators.MigrateVersion20RemoveTfsBuildSupportOption;
import com.melnevo.core.migration.migrators.MigrateVersion21ThresholdConfigurationIndex;
import com.melnevo.core.migration.migrators.MigrateVersion22SmtpServerOptions;
import com.melnevo.core.migration.migrators.MigrateVersion25RemoveProjectDurationOption;
import com.melnevo.core.migration.migrators.MigrateVersion26ProjectThresholdConfigurationsOption;
import com.melnevo.core.migration.migrators.MigrateVersion27NumberOfFindingsMetricName;
import com.melnevo.core.migration.migrators.MigrateVersion29Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion2ServerOptions;
import com.melnevo.core.migration.migrators.MigrateVersion2UserOptions;
import com.melnevo.core.migration.migrators.MigrateVersion30Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion31Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion32Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion33TaskBranchInfo;
import com.melnevo.core.migration.migrators.MigrateVersion34Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion37Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion38Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion39Compression;
import com.melnevo.core.migration.migrators.MigrateVersion3Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion3UserGroups;
import com.melnevo.core.migration.migrators.MigrateVersion3UserOptions;
import com.melnevo.core.migration.migrators.MigrateVersion3Users;
import com.melnevo.core.migration.migrators.MigrateVersion4UserOptions;
import com.melnevo.core.migration.migrators.MigrateVersion5Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion6Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion7Tasks;
import com.melnevo.core.migration.migrators.MigrateVersion8Dashboards;
import com.melnevo.core.migration.migrators.MigrateVersion9Tasks;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.engine.index.migration.StorageMigrator;

/**
 * Canonical entry point for calling the storage migrations. This class contains
 * all migrators registered with the {@link StorageMigrator} class.
 * <p>
 * Migrations are declared in the following way, in the order of existence.
 * <ul>
 * <li>The storage system version where it is should be run
 * <li>A method mirroring the storage-system version
 * <li>The specific migration directive, e.g. renaming a store or adding a
 * migrator
 * </ul>
 * When adding a new migrator, please adhere to this schema. Also while using
 * the editor, fold all migration methods.
 */
public class StoreMigrations {

	/** Performs the registration with the {@link StorageMigrator}. */
	public static void registerMigrators() {
		// Calls run in ascending storage-version order, and 16B sits between 15 and 17. Per the
		// class comment, a new version gets its own method, and its call is appended after the
		// current last one.
		registerVersion2Migrators();
		registerVersion3Migrators();
		registerVersion4Migrators();
		registerVersion5Migrators();
		registerVersion6Migrators();
		registerVersion7Migrators();
		registerVersion8Migrators();
		registerVersion9Migrators();
		registerVersion10Migrators();
		registerVersion11Migrators();
		// Version 12 registers nothing, so the sequence steps straight from 11 to 13.
		registerVersion13Migrators();
		registerVersion14Migrators();
		// Version 15 only deletes a store and passes no migrator.
		registerVersion15Migrators();
		registerVersion16BMigrators();
		registerVersion17Migrators();
		registerVersion18Migrators();
		registerVersion19Migrators();
		registerVersion20Migrators();
		registerVersion21Migrators();
		registerVersion22Migrators();
		// Migration for version 23 does not exist
		registerVersion24Migrators();
		registerVersion25Migrators();
		registerVersion26Migrators();
		registerVersion27Migrators();
		// Version 28 converts two stores with HistorizedToBranchedMigrator, one instance per
		// store.
		registerVersion28Migrators();
		registerVersion29Migrators();
		registerVersion30Migrators();
		registerVersion31Migrators();
		registerVersion32Migrators();
		registerVersion33Migrators();
		registerVersion34Migrators();
		registerVersion35Migrators();
		registerVersion36Migrators();
		registerVersion37Migrators();
		registerVersion38Migrators();
		// Version 39 is the newest step and the only one that uses registerGeneralMigrator.
		registerVersion39Migrators();
	}

	/** Storage version 39 registrations. */
	private static void registerVersion39Migrators() {
		// Unlike every other version here, this migrator is registered without a store name, so it
		// is not tied to one named store.
		StorageMigrator.registerGeneralMigrator(
				new MigrateVersion39Compression());
	}

	/** Storage version 38 registrations. */
	private static void registerVersion38Migrators() {
		// Dashboard migrations go through registerDashboardMigrator, so one instance covers both
		// the dashboards and dashboard-templates stores.
		registerDashboardMigrator(
				new MigrateVersion38Dashboards());
	}

	/** Storage version 37 registrations. */
	private static void registerVersion37Migrators() {
		registerDashboardMigrator(
				new MigrateVersion37Dashboards());
	}

	/** Storage version 36 registrations. */
	private static void registerVersion36Migrators() {
		// MigrateToCompressedIndex is the only migrator here whose constructor takes a storage
		// version. Versions 24, 35 and 36 each build their own instance for a different store, and
		// each passes its own version constant.
		StorageMigrator.registerProjectMigrator(
				"external-review-index",
				new MigrateToCompressedIndex(
						EStorageSystemVersion.STORAGE_SYSTEM_V36));
	}

	/** Storage version 35 registrations. */
	private static void registerVersion35Migrators() {
		// Same compression migrator as version 36, but for the external-analysis-commit-tree store
		// and constructed with the version 35 constant.
		StorageMigrator.registerProjectMigrator(
				"external-analysis-commit-tree",
				new MigrateToCompressedIndex(
						EStorageSystemVersion.STORAGE_SYSTEM_V35));
	}

	/** Storage version 34 registrations. */
	private static void registerVersion34Migrators() {
		registerDashboardMigrator(
				new MigrateVersion34Dashboards());
	}

	/** Storage version 33 registrations. */
	private static void registerVersion33Migrators() {
		// tasks is a project store that is also migrated at versions 7 and 9. Each of those
		// versions registers a separate migrator class for it.
		StorageMigrator.registerProjectMigrator(
				"tasks",
				new MigrateVersion33TaskBranchInfo());
	}

	/** Storage version 32 registrations. */
	private static void registerVersion32Migrators() {
		registerDashboardMigrator(
				new MigrateVersion32Dashboards());
	}

	/** Storage version 31 registrations. */
	private static void registerVersion31Migrators() {
		registerDashboardMigrator(
				new MigrateVersion31Dashboards());
	}

	/** Storage version 30 registrations. */
	private static void registerVersion30Migrators() {
		registerDashboardMigrator(
				new MigrateVersion30Dashboards());
	}

	/** Storage version 29 registrations. */
	private static void registerVersion29Migrators() {
		registerDashboardMigrator(new MigrateVersion29Dashboards());
	}

	/** Storage version 28 registrations. */
	private static void registerVersion28Migrators() {
		// These two registrations are independent. Each store gets a fresh
		// HistorizedToBranchedMigrator rather than a shared instance.
		StorageMigrator.registerProjectMigrator(
				"external-analysis-results", new HistorizedToBranchedMigrator());

		StorageMigrator.registerProjectMigrator("external-architecture-uploads",
				new HistorizedToBranchedMigrator());
	}

	/** Storage version 27 registrations. */
	private static void registerVersion27Migrators() {
		// Because this class is passed to registerDashboardMigrator, the parameter type guarantees
		// it is a DashboardMigratorBase, even though its name does not say so.
		registerDashboardMigrator(
				new MigrateVersion27NumberOfFindingsMetricName());
	}

	/** Storage version 26 registrations. */
	private static void registerVersion26Migrators() {
		// project-options receives separate migrators at versions 20, 25 and 26, each in its own
		// version method.
		StorageMigrator.registerProjectMigrator(
				"project-options",
				new MigrateVersion26ProjectThresholdConfigurationsOption());
	}

	/** Storage version 25 registrations. */
	private static void registerVersion25Migrators() {
		// The same project-options store as versions 20 and 26, with a different migrator class.
		StorageMigrator.registerProjectMigrator(
				"project-options",
				new MigrateVersion25RemoveProjectDurationOption());
	}

	/** Storage version 24 registrations. */
	private static void registerVersion24Migrators() {
		// The earliest use of MigrateToCompressedIndex, applied to external-architecture-uploads.
		// That store is registered again at version 28 with HistorizedToBranchedMigrator.
		StorageMigrator.registerProjectMigrator(
				"external-architecture-uploads",
				new MigrateToCompressedIndex(
						EStorageSystemVersion.STORAGE_SYSTEM_V24));
	}

	/** Storage version 22 registrations. */
	private static void registerVersion22Migrators() {
		// server-options is a global store that also receives a migrator at version 2.
		StorageMigrator.registerGlobalMigrator(
				"server-options",
				new MigrateVersion22SmtpServerOptions());
	}

	/** Storage version 21 registrations. */
	private static void registerVersion21Migrators() {
		// A global store keyed by metric-threshold-configurations, with its own migrator.
		StorageMigrator.registerGlobalMigrator(
				"metric-threshold-configurations",
				new MigrateVersion21ThresholdConfigurationIndex());
	}

	/** Storage version 20 registrations. */
	private static void registerVersion20Migrators() {
		// One of three project-options migrations; the others are at versions 25 and 26.
		StorageMigrator.registerProjectMigrator(
				"project-options",
				new MigrateVersion20RemoveTfsBuildSupportOption());
	}

	/** Storage version 19 registrations. */
	private static void registerVersion19Migrators() {
		// finding-blacklist is registered as a project store, not a global one.
		StorageMigrator.registerProjectMigrator(
				"finding-blacklist",
				new MigrateVersion19BlacklistIndex());
	}

	/** Storage version 18 registrations. */
	private static void registerVersion18Migrators() {
		// This uses the store name introduced by the version 13 rename, not the old name
		// notification-rules.
		StorageMigrator.registerGlobalMigrator(
				"findings-notification-rules",
				new MigrateVersion18NotificationRules());
	}

	/** Storage version 17 registrations. */
	private static void registerVersion17Migrators() {
		registerDashboardMigrator(new MigrateVersion17Dashboards());
	}

	/** Storage version 16B registrations. */
	private static void registerVersion16BMigrators() {
		// user-groups is a global store that also receives a migrator at version 3.
		StorageMigrator.registerGlobalMigrator(
				"user-groups",
				new MigrateVersion16BUserGroups());
	}

	/** Storage version 15 registrations. */
	private static void registerVersion15Migrators() {

		// Only the store name is passed, so no data from external-findings-descriptor-index is run
		// through a migrator here.
		StorageMigrator.registerStoreDeletion(
				"external-findings-descriptor-index");
	}

	/** Storage version 14 registrations. */
	private static void registerVersion14Migrators() {
		registerDashboardMigrator(new MigrateVersion14Dashboards());
	}

	/** Storage version 13 registrations. */
	private static void registerVersion13Migrators() {
		// The rename carries its own version constant. The migrator registered right after it
		// targets the new name findings-notification-rules, not notification-rules.
		StorageMigrator.registerStoreRenaming(
				"notification-rules",
				EStorageSystemVersion.STORAGE_SYSTEM_V13,
				"findings-notification-rules");
		// Later migrations of this store, at version 18, also use the renamed store name.
		StorageMigrator.registerGlobalMigrator(
				"findings-notification-rules",
				new MigrateVersion13NotificationRules());
	}

	/** Storage version 11 registrations. */
	private static void registerVersion11Migrators() {
		// Passed to registerDashboardMigrator, so the type system guarantees this is a
		// DashboardMigratorBase, and it is applied to both dashboard stores.
		registerDashboardMigrator(new MigrateVersion11AssessmentPieCharts());
	}

	/** Storage version 10 registrations. */
	private static void registerVersion10Migrators() {
		// analysis-profiles is registered as a global store, and this is its only registration
		// here.
		StorageMigrator.registerGlobalMigrator(
				"analysis-profiles",
				new MigrateVersion10ScannerRefactorings());
	}

	/** Storage version 9 registrations. */
	private static void registerVersion9Migrators() {
		// The second of three tasks migrations, between versions 7 and 33.
		StorageMigrator.registerProjectMigrator(
				"tasks", new MigrateVersion9Tasks());
	}

	/** Storage version 8 registrations. */
	private static void registerVersion8Migrators() {
		registerDashboardMigrator(new MigrateVersion8Dashboards());
	}

	/** Storage version 7 registrations. */
	private static void registerVersion7Migrators() {
		// The first registration for the project store tasks.
		StorageMigrator.registerProjectMigrator(
				"tasks", new MigrateVersion7Tasks());
	}

	/** Storage version 6 registrations. */
	private static void registerVersion6Migrators() {
		registerDashboardMigrator(new MigrateVersion6Dashboards());
	}

	/** Storage version 5 registrations. */
	private static void registerVersion5Migrators() {
		registerDashboardMigrator(new MigrateVersion5Dashboards());
	}

	/** Storage version 4 registrations. */
	private static void registerVersion4Migrators() {
		// user-options receives a migrator at each of versions 2, 3 and 4.
		StorageMigrator.registerGlobalMigrator(
				"user-options",
				new MigrateVersion4UserOptions());
	}

	/** Storage version 3 registrations. */
	private static void registerVersion3Migrators() {
		// Version 3 registers four global migrators, one each for users, user-options, user-groups
		// and dashboards.
		StorageMigrator.registerGlobalMigrator(
				"users",
				new MigrateVersion3Users());
		StorageMigrator.registerGlobalMigrator(
				"user-options",
				new MigrateVersion3UserOptions());
		StorageMigrator.registerGlobalMigrator(
				"user-groups",
				new MigrateVersion3UserGroups());
		// This registers dashboards directly rather than through registerDashboardMigrator, so
		// dashboard-templates gets no version 3 migrator from this class.
		StorageMigrator.registerGlobalMigrator(
				"dashboards",
				new MigrateVersion3Dashboards());
	}

	/** Storage version 2 registrations. */
	private static void registerVersion2Migrators() {
		// Version 2 is the earliest version with registrations, and it covers two global stores.
		StorageMigrator.registerGlobalMigrator(
				"user-options",
				new MigrateVersion2UserOptions());
		StorageMigrator.registerGlobalMigrator(
				"server-options",
				new MigrateVersion2ServerOptions());
	}

	/** Registers the dashboard migrator with the store migration. */
	private static void registerDashboardMigrator(
			DashboardMigratorBase dashboardMigrator) {
		// One migrator instance is shared by both stores, so any state it keeps between calls
		// spans both. dashboards is registered before dashboard-templates.
		StorageMigrator.registerGlobalMigrator(
				"dashboards",
				dashboardMigrator);
		StorageMigrator.registerGlobalMigrator(
				"dashboard-templates",
				dashboardMigrator);
	}

}
