package com.melnevo.landing;

import com.melnevo.landing.registration.RegistrationOptions;
import com.melnevo.landing.third_party.BootstrapJSModule;
import com.melnevo.landing.view.MelnevoLandingService;
import com.melnevo.ui.login.MelnevoLoginService;
import com.melnevo.ui.resources.ImageService;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.html_presentation.javascript.JavaScriptManager;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.ServiceRegistry;

/**
 * This is the default context of this bundle. Of particular interest is the fact, that this calls the
 * {@link ServiceRegistry} services on startup, so that all services provided by this bundle are actually listed in the
 * registry.
 */
public class BundleContext extends BundleContextBase {

	/** Singleton instance */
	private static BundleContext instance;

	/** Initialize this context. */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);
		// Only the first constructed context registers anything; later instances return early and
		// getInstance keeps returning the first one.
		if (instance != null) {
			return;
		}
		instance = this;

		// All services, images, options, scripts and the login decorator are registered only when
		// the demo landing page toggle is on.
		if (EFeatureToggle.ENABLE_DEMO_LANDING_PAGE.isEnabled()) {
			ServiceRegistry.getInstance().findAndRegisterServices(bundleInfo);

			// This runs after instance has been assigned, so getInstance returns this object here.
			ImageService.registerLookupContext(getInstance());

			registerGlobalOptions();
			registerJavaScriptModules();
			registerLoginDecorator();
		}
	}

	/** Registers global options of the bundle */
	private static void registerGlobalOptions() {
		ServerOptionRegistry.getInstance()
				.registerOptionDescriptor("registration.options", "User Registration", RegistrationOptions.class,
						false, false);
	}

	/** Register JavaScript modules used by the bundle */
	private static void registerJavaScriptModules() {
		JavaScriptManager.getInstance().registerModule(BootstrapJSModule.class);
		JavaScriptManager.getInstance().registerModule(MelnevoLandingService.class);
	}

	/**
	 * Registers a decorator that will decorate the login page with a registration link.
	 */
	private static void registerLoginDecorator() {
		MelnevoLoginService.addDecorator(new MelnevoLoginService.ILoginPageDecorator() {

			@Override
			public MelnevoLoginService.LoginPageDecoration provideDecoration(
					SchemaAwareStorageSystem globalStorageSystem) {
				try {
					ServerOptionIndex optionIndex = IndexUtils.openServerOptionIndex(globalStorageSystem);
					// The option key must match the one used in registerGlobalOptions.
					RegistrationOptions registrationOption = ServerOptionRegistry.getInstance()
							.getOption("server", "registration.options", null, RegistrationOptions.class,
									optionIndex);
					// A missing or disabled registration option shows no registration link.
					if (registrationOption == null || !registrationOption.enabled) {
						return null;
					}
					return new MelnevoLoginService.LoginPageDecoration("No account yet? ", "Register here!",
							"landing.html#registration//");
				} catch (StorageException e) {
					// A storage failure hides the registration link rather than breaking the login
					// page.
					return null;
				}
			}
		});
	}

	/** Returns the singleton instance. */
	public static BundleContext getInstance() {
		return instance;
	}

}
