/*
 * Wires the service bundle into the engine when it is constructed. The first construction stores
 * itself in the static instance, and every later construction only runs the base setup. The first
 * one then registers the JavaScript module, the annotated services found by scanning the bundle,
 * the bundle's global indices, a fixed list of services under explicit path prefixes, two hourly
 * maintenance triggers and three authenticators. All service prefixes end up in the two lists of
 * ServiceRegistry (global and project). A target is served by the entry whose prefix it starts
 * with.
 */
package org.solmerio.engine.service;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.html_presentation.javascript.JavaScriptManager;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.core.trigger.PrivilegedTriggerBase;
import org.solmerio.engine.index.run.PeriodicMaintenanceJobRegistry;
import org.solmerio.engine.persistence.index.IndexCrawler;
import org.solmerio.engine.service.admin.ProjectService;
import org.solmerio.engine.service.admin.ServiceLogDownloadService;
import org.solmerio.engine.service.admin.ServiceUserMatrixLogDownloadService;
import org.solmerio.engine.service.admin.WorkerLogDownloadService;
import org.solmerio.engine.service.authentication.AcceptAllAuthenticator;
import org.solmerio.engine.service.authentication.AccessKeyService;
import org.solmerio.engine.service.authentication.AuthenticationManager;
import org.solmerio.engine.service.authentication.AuthenticationService;
import org.solmerio.engine.service.authentication.DenyAllAuthenticator;
import org.solmerio.engine.service.authentication.HashedStoredPasswordAuthenticator;
import org.solmerio.engine.service.authentication.LoginService;
import org.solmerio.engine.service.authentication.LogoutService;
import org.solmerio.engine.service.authentication.OutdatedSessionCleanupTrigger;
import org.solmerio.engine.service.core.ServiceApiInfoService;
import org.solmerio.engine.service.handler.ServiceLoadService;
import org.solmerio.engine.service.index.ExecutionStatusService;
import org.solmerio.engine.service.index.PathLookupService;
import org.solmerio.engine.service.index.SchedulerControlService;
import org.solmerio.engine.service.javascript.ServiceJSModule;
import org.solmerio.engine.service.logs.OldLogsCleanupTrigger;
import org.solmerio.engine.service.option.ServerOptionService;
import org.solmerio.engine.service.persistence.StoreExportService;
import org.solmerio.engine.service.persistence.StoreImportService;
import org.solmerio.engine.service.persistence.StoreStatisticsService;
import org.solmerio.engine.service.resource.ElementClonesService;
import org.solmerio.engine.service.resource.ElementLanguageService;
import org.solmerio.engine.service.resource.ExtendedResourceTypeService;
import org.solmerio.engine.service.resource.FindingTypeDescriptorService;
import org.solmerio.engine.service.resource.MetricHistoryCSVService;
import org.solmerio.engine.service.resource.MetricSchemaService;
import org.solmerio.engine.service.resource.ResourceTypeService;
import org.solmerio.engine.service.resource.TokenElementDebugService;
import org.solmerio.engine.service.resource.TokenElementService;
import org.solmerio.engine.service.timestamped.ServiceDetailedLogService;
import org.solmerio.engine.service.timestamped.ServiceShortLogService;
import org.solmerio.engine.service.timestamped.WorkerDetailedLogService;
import org.solmerio.engine.service.timestamped.WorkerShortLogService;
import org.solmerio.engine.service.user.UserGroupService;

/** Context of the SolmeRio service bundle. */
public class BundleContext extends BundleContextBase {

	/** Defines an hourly trigger */
	private static final String HOURLY_CRON_EXPRESSION = "0 * * * *";

	/** Singleton instance of the bundle context */
	private static BundleContext instance;

	/** Register services. */
	public BundleContext(BundleInfo bundleInfo) {
		// The base setup runs on every construction, including the ones that return early below.
		super(bundleInfo);

		// we add the services only once (when the singleton instance was not
		// created before)
		if (null != instance) {
			// A second bundle context would otherwise register the same prefixes again, and
			// ServiceRegistry asserts a failure when a prefix equals or starts with an existing
			// one.
			return;
		}
		// The instance is stored before any registration, so getInstance already returns this
		// object while the registrations below run.
		instance = this;

		JavaScriptManager.getInstance().registerModule(ServiceJSModule.class);

		// Annotated services are registered before the explicit prefixes below, so an explicit
		// prefix must not be a prefix of an annotation id, and no annotation id may be a prefix of
		// it.
		ServiceRegistry.getInstance().findAndRegisterServices(bundleInfo);

		registerGlobalIndices(bundleInfo);

		// The registration order fixes the order of the lists that findService walks.
		registerServices();
		registerMaintenanceTriggers();

		// Every call here registers an authenticator class with the shared AuthenticationManager.
		AuthenticationManager.getInstance()
				.registerAuthenticator(HashedStoredPasswordAuthenticator.class);
		AuthenticationManager.getInstance()
				.registerAuthenticator(AcceptAllAuthenticator.class);
		AuthenticationManager.getInstance()
				.registerAuthenticator(DenyAllAuthenticator.class);
	}

	/** Registers global indices from the bundle. */
	private static void registerGlobalIndices(BundleInfo bundleInfo) {
		// The crawler collects the global indices of this bundle, and the schema registry then
		// takes the whole collection in one call.
		GlobalSchemaRegistry.getInstance().registerGlobalIndices(
				IndexCrawler.getInstance().collectGlobalIndices(bundleInfo));
	}

	/** Register services. */
	private static void registerServices() {
		// These groups share one global list and one project list, so a prefix must be unique
		// within its list across all groups.
		registerAdminServices();
		registerElementServices();
		registerMetricServices();
		registerLowLevelStoreServices();
		registerLogServices();
		registerInfoServices();

		// Utility Services
		ServiceRegistry.getInstance().registerGlobalService("service-api-info",
				ServiceApiInfoService.class);
		// Without a trailing slash this prefix also matches targets such as "path-lookupX",
		// because matching only tests startsWith.
		ServiceRegistry.getInstance().registerProjectService("path-lookup",
				PathLookupService.class);
	}

	/** Register metric services. */
	private static void registerMetricServices() {
		// The trailing slash means "metric-history-csv/abc" matches but "metric-history-csv" alone
		// does not.
		ServiceRegistry.getInstance().registerProjectService(
				"metric-history-csv/", MetricHistoryCSVService.class);
	}

	/** Register element services. */
	private static void registerElementServices() {
		// "content/" and "debug-content/" do not collide, because neither string starts with the
		// other.
		ServiceRegistry.getInstance().registerProjectService("content/",
				TokenElementService.class);
		ServiceRegistry.getInstance().registerProjectService("debug-content/",
				TokenElementDebugService.class);
		ServiceRegistry.getInstance().registerProjectService("resource-type/",
				ResourceTypeService.class);
		ServiceRegistry.getInstance().registerProjectService(
				"ext-resource-type/", ExtendedResourceTypeService.class);
		ServiceRegistry.getInstance().registerProjectService(
				"element-language/", ElementLanguageService.class);
		// Project-scoped, so it is checked only against other project prefixes and never against
		// the global list.
		ServiceRegistry.getInstance().registerProjectService("metric-schema",
				MetricSchemaService.class);
		ServiceRegistry.getInstance().registerProjectService(
				"finding-type-descriptor",
				FindingTypeDescriptorService.class);
		ServiceRegistry.getInstance().registerProjectService("clones/",
				ElementClonesService.class);
	}

	/** Register admin services. */
	private static void registerAdminServices() {
		// Global services are looked up with findGlobalService, separately from project services.
		ServiceRegistry.getInstance().registerGlobalService("projects",
				ProjectService.class);
		ServiceRegistry.getInstance().registerGlobalService("options",
				ServerOptionService.class);
		ServiceRegistry.getInstance().registerGlobalService("authentication",
				AuthenticationService.class);

		// "login/" and "logout" share "log" but neither starts with the other, so both can be
		// registered.
		ServiceRegistry.getInstance().registerGlobalService("login/",
				LoginService.class);
		ServiceRegistry.getInstance().registerGlobalService("logout",
				LogoutService.class);
		ServiceRegistry.getInstance().registerGlobalService("access-keys",
				AccessKeyService.class);
		ServiceRegistry.getInstance().registerGlobalService("user-groups/",
				UserGroupService.class);
		ServiceRegistry.getInstance().registerGlobalService("scheduler/",
				SchedulerControlService.class);
		ServiceRegistry.getInstance().registerGlobalService("execution-status/",
				ExecutionStatusService.class);
	}

	/** Register info services. */
	private static void registerInfoServices() {
		ServiceRegistry.getInstance().registerGlobalService("service-load",
				ServiceLoadService.class);
	}

	/** Register store inventory, export and import services. */
	private static void registerLowLevelStoreServices() {
		// Store Size Service

		ServiceRegistry.getInstance().registerGlobalService("store-size",
				StoreStatisticsService.class);
		// The same class under the same prefix in both scopes is allowed, because the collision
		// check only compares entries within one list.
		ServiceRegistry.getInstance().registerProjectService("store-size",
				StoreStatisticsService.class);

		ServiceRegistry.getInstance().registerGlobalService("store-export",
				StoreExportService.class);

		ServiceRegistry.getInstance().registerProjectService("store-export",
				StoreExportService.class);

		ServiceRegistry.getInstance().registerGlobalService("store-import",
				StoreImportService.class);

		ServiceRegistry.getInstance().registerProjectService("store-import",
				StoreImportService.class);
	}

	/** Registers the log services. */
	private static void registerLogServices() {

		// Worker log services
		ServiceRegistry.getInstance().registerGlobalService(
				"worker-short-log/", WorkerShortLogService.class);
		ServiceRegistry.getInstance().registerGlobalService(
				"worker-detailed-log/", WorkerDetailedLogService.class);

		// Service log services
		ServiceRegistry.getInstance().registerGlobalService(
				"service-short-log/", ServiceShortLogService.class);
		ServiceRegistry.getInstance().registerGlobalService(
				"service-detailed-log/", ServiceDetailedLogService.class);

		// "worker-log" does not collide with "worker-short-log/" or "worker-detailed-log/",
		// because a collision needs one whole prefix to start the other.
		ServiceRegistry.getInstance().registerGlobalService("worker-log",
				WorkerLogDownloadService.class);
		ServiceRegistry.getInstance().registerGlobalService("service-log",
				ServiceLogDownloadService.class);
		ServiceRegistry.getInstance().registerGlobalService(
				"service-user-matrix-log",
				ServiceUserMatrixLogDownloadService.class);
	}

	/** Register maintenance triggers. */
	private static void registerMaintenanceTriggers() {
		// Both cleanup triggers use the same hourly cron expression.
		registerHourlyMaintenanceTrigger(OutdatedSessionCleanupTrigger.class);
		registerHourlyMaintenanceTrigger(OldLogsCleanupTrigger.class);
	}

	/** Register a trigger that runs once per hour */
	private static void registerHourlyMaintenanceTrigger(
			Class<? extends PrivilegedTriggerBase> triggerClass) {
		// In standard five-field cron, "0 * * * *" fires at minute 0 of every hour.
		PeriodicMaintenanceJobRegistry.getInstance().addScheduledTrigger(
				HOURLY_CRON_EXPRESSION, triggerClass);
	}

	/** Retrieves the singleton instance of SolmeRio service bundle context. */
	public static BundleContext getInstance() {
		// Returns null until the first BundleContext has been constructed.
		return instance;
	}

}
