package com.melnevo.service;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.service.ServiceRegistry;

/**
 * Bundle context that performs automatic service registration when starting the
 * bundle.
 */
public class BundleContext extends BundleContextBase {

	/** Singleton. */
	private static BundleContext instance = null;

	/** Ctor. */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);

		// Only the first context built becomes the singleton and runs service registration; any
		// later one returns early, so services are not registered a second time.
		if (instance != null) {
			// bundle has been started multiple times
			return;
		}

		instance = this;
		ServiceRegistry.getInstance().findAndRegisterServices(bundleInfo);
	}

	/** Get the singleton instance. */
	public static BundleContext getInstance() {
		return instance;
	}
}
