/*
 * Initialises the Melnevo UI bundle. The first BundleContext to be built stores itself in a static
 * field. It then registers, in order, the bundle's global indices, the JavaScript modules, the CSS
 * module, the bundle's services, an image lookup context, the licensed perspectives and the user
 * options. Any later instance only runs the base constructor and registers nothing. The
 * perspectives come from EMelnevoPerspective, and only the Audit perspective depends on the
 * license check.
 */
package com.melnevo.ui;

import com.melnevo.index.option.UserOptionRegistry;
import com.melnevo.ui.architecture.editor.MelnevoArchitectureEditorJSModule;
import com.melnevo.ui.base.DebuggerEnabledOption;
import com.melnevo.ui.base.MelnevoBaseJSModule;
import com.melnevo.ui.base.MelnevoPerspectiveRegistry;
import com.melnevo.ui.charts.MelnevoChartsJSModule;
import com.melnevo.ui.code.simulink.MelnevoSimulinkViewJSModule;
import com.melnevo.ui.commons.MelnevoCommonsJSModule;
import com.melnevo.ui.css.CssRegistry;
import com.melnevo.ui.css.MelnevoCssModule;
import com.melnevo.ui.dashboard.widgets.MelnevoWidgetsJSModule;
import com.melnevo.ui.dashboard.widgets.parameters.MelnevoWidgetParametersJSModule;
import com.melnevo.ui.login.MelnevoLoginService;
import com.melnevo.ui.option.ActivityPerspectiveVisibleMetricsOption;
import com.melnevo.ui.option.ArchitectureContainerVisibleMetricsOption;
import com.melnevo.ui.option.CodeContainerVisibleMetricsOption;
import com.melnevo.ui.option.CodeSidebarVisibleMetricsOption;
import com.melnevo.ui.option.DefaultDashboardOption;
import com.melnevo.ui.option.DeltaPerspectiveVisibleMetricsOption;
import com.melnevo.ui.option.NonCodeContainerVisibleMetricsOption;
import com.melnevo.ui.option.MelnevoOptionsJSModule;
import com.melnevo.ui.option.TestCoverageVisibilityOption;
import com.melnevo.ui.resources.ImageService;
import com.melnevo.ui.search.result.MelnevoSearchResultJSModule;
import com.melnevo.ui.third_party.ClipboardJsModule;
import com.melnevo.ui.third_party.FileSaverModule;
import com.melnevo.ui.third_party.FlotJSModule;
import com.melnevo.ui.third_party.JQueryJSModule;
import com.melnevo.ui.third_party.JsZipModule;
import com.melnevo.ui.third_party.RaphaelJSModule;
import com.melnevo.ui.third_party.RemarkableJSModule;
import com.melnevo.ui.third_party.SemanticUIJsModule;
import com.melnevo.ui.third_party.SpinJSModule;
import com.melnevo.ui.third_party.TagsinputJSModule;
import com.melnevo.ui.third_party.ThreeJSModule;
import com.melnevo.ui.third_party.ToastrJSModule;
import com.melnevo.ui.treemap.JSTreeMapModule;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.html_presentation.javascript.JavaScriptManager;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.persistence.index.IndexCrawler;
import org.solmerio.engine.service.ServiceRegistry;

/**
 * The melnevo bundle context.
 */
public class BundleContext extends BundleContextBase {

	/** Just a single instance of this class can exist. */
	private static BundleContext instance;

	/** Constructor */
	public BundleContext(BundleInfo bundleInfo) {
		// The base constructor runs for every instance, including those that then skip
		// registration.
		super(bundleInfo);

		// Only the first instance performs the registrations; a second one would otherwise
		// register every index, module, service and option again.
		if (instance != null) {
			// TODO: bundle implementations are no singletons, so more than one can
			// be instantiated. We seem to rely on the BundleContext being a singleton
			// though... anyway, errors should not be ignored
			return;
		}

		// The field is set before any registration, so getInstance already returns this object
		// when it is handed to ImageService below.
		instance = this;

		registerGlobalIndices(bundleInfo);
		registerJavaScriptModules();
		registerCssModules();
		// Bundle services are registered before registerPerspectives adds each perspective's page
		// as a further global service.
		ServiceRegistry.getInstance().findAndRegisterServices(bundleInfo);
		ImageService.registerLookupContext(getInstance());
		registerPerspectives();
		registerUserOptions();
	}

	/** Registers the global indices from the bundle */
	private static void registerGlobalIndices(BundleInfo bundleInfo) {
		// The global indices are found by crawling the bundle and are handed to the schema
		// registry in a single call.
		GlobalSchemaRegistry.getInstance().registerGlobalIndices(
				IndexCrawler.getInstance().collectGlobalIndices(bundleInfo));
	}

	/** Registers the user options */
	private static void registerUserOptions() {
		// Nine options are registered, each with a dotted id, a description and its option class,
		// and all of them pass the same false and true flags.
		UserOptionRegistry registry = UserOptionRegistry.getInstance();
		registry.registerOptionDescriptor("code.container.metrics.visibility",
				"Visibility settings for metrics in the code container table", CodeContainerVisibleMetricsOption.class,
				false, true);
		registry.registerOptionDescriptor("architecture.container.metrics.visibility",
				"Visibility settings for metrics in the architecture container table",
				ArchitectureContainerVisibleMetricsOption.class, false, true);
		registry.registerOptionDescriptor("noncode.container.metrics.visibility",
				"Visibility settings for metrics in the non-code container table",
				NonCodeContainerVisibleMetricsOption.class, false, true);
		registry.registerOptionDescriptor("code.sidebar.metrics.visibility",
				"Visibility settings for metrics in the sidebar of the code perspective",
				CodeSidebarVisibleMetricsOption.class, false, true);
		registry.registerOptionDescriptor("activity.metrics.visibility",
				"Visibility settings for metrics in the activity perspective",
				ActivityPerspectiveVisibleMetricsOption.class, false, true);
		registry.registerOptionDescriptor("delta.metrics.visibility",
				"Visibility settings for metrics in the delta perspective", DeltaPerspectiveVisibleMetricsOption.class,
				false, true);
		registry.registerOptionDescriptor("dashboard.default", "Default dashboard", DefaultDashboardOption.class, false,
				true);

		registry.registerOptionDescriptor("testcoverage.visibility", "Test coverage highlighting",
				TestCoverageVisibilityOption.class, false, true);

		registry.registerOptionDescriptor("debugging.enabled", "UI debugging enabled.", DebuggerEnabledOption.class,
				false, true);
	}

	/** Registers Javascript modules */
	private static void registerJavaScriptModules() {
		// Modules are registered one after another in this order; perspective modules are added
		// later, in registerPerspectives.
		// jQuery first: the libraries below expect its global.
		JavaScriptManager.getInstance().registerModule(JQueryJSModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoBaseJSModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoCommonsJSModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoOptionsJSModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoChartsJSModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoWidgetsJSModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoWidgetParametersJSModule.class);
		JavaScriptManager.getInstance().registerModule(JSTreeMapModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoSearchResultJSModule.class);
		JavaScriptManager.getInstance().registerModule(ThreeJSModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoArchitectureEditorJSModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoLoginService.class);
		JavaScriptManager.getInstance().registerModule(SpinJSModule.class);
		JavaScriptManager.getInstance().registerModule(TagsinputJSModule.class);
		JavaScriptManager.getInstance().registerModule(FileSaverModule.class);
		JavaScriptManager.getInstance().registerModule(JsZipModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoSimulinkViewJSModule.class);
		JavaScriptManager.getInstance().registerModule(ToastrJSModule.class);
		JavaScriptManager.getInstance().registerModule(ClipboardJsModule.class);
		JavaScriptManager.getInstance().registerModule(RemarkableJSModule.class);
		JavaScriptManager.getInstance().registerModule(SemanticUIJsModule.class);
		JavaScriptManager.getInstance().registerModule(RaphaelJSModule.class);
		// Flot is the last module here; the perspective modules from registerPerspectives are
		// appended after it when the constructor reaches that step.
		JavaScriptManager.getInstance().registerModule(FlotJSModule.class);
	}

	/** Registers CSS modules */
	private static void registerCssModules() {
		// A single stylesheet module is registered for the whole bundle.
		CssRegistry.getInstance().registerModule(MelnevoCssModule.class);
	}

	/**
	 * Registers all licensed perspectives as JavaScript modules, global services
	 * and in the perspective registry.
	 */
	private static void registerPerspectives() {
		// Constants are visited in declaration order, and each licensed one is registered three
		// times: its class as a JavaScript module, its class as a global service under its page
		// name, and its descriptor in the perspective registry. For example, DASHBOARD yields the
		// service "dashboard.html" served by MelnevoDashboardPerspective, while AUDIT is skipped
		// entirely when the audit license check fails.
		for (EMelnevoPerspective perspective : EMelnevoPerspective.values()) {
			if (isPerspectiveLicensed(perspective)) {
				JavaScriptManager.getInstance().registerModule(perspective.getPerspectiveClass());
				ServiceRegistry.getInstance().registerGlobalService(perspective.getHtmlPageName(),
						perspective.getPerspectiveClass());
				// The registry receives the same descriptor the enum built in its constructor,
				// including its visibility check.
				MelnevoPerspectiveRegistry.getInstance().addPerspective(perspective.getPerspectiveDescriptor());
			}
		}
	}

	/**
	 * Returns whether the given {@link EMelnevoPerspective} is licensed.
	 */
	private static boolean isPerspectiveLicensed(EMelnevoPerspective perspective) {
		// Only AUDIT asks the license manager. Every other constant, including any constant added
		// later, falls into the default branch and counts as licensed.
		switch (perspective) {
		case AUDIT:
			return LicenseManager.getInstance().isAuditLicensed();

		default:
			return true;
		}
	}

	/**
	 * Returns the bundle context instance.
	 */
	public static BundleContext getInstance() {
		// Returns null until the first constructor call has reached the assignment. After that it
		// returns the first instance, even if later instances are built.
		return instance;
	}

}
