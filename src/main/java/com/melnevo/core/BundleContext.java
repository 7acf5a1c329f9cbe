/*
 * Sets up the core bundle when it is constructed: server option descriptors, global indices,
 * authenticators, bundle services and store migrators are registered, in that order, with
 * process-wide registries. Only the first instance does this work and stays available through
 * getInstance.
 */
package com.melnevo.core;

import com.melnevo.core.authenticate.crowd.CrowdAuthenticator;
import com.melnevo.core.authenticate.crowd.CrowdServerDescription;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubAuthenticator;
import com.melnevo.core.authenticate.github.GitHubOrganizationDescription;
import com.melnevo.core.authenticate.ldap.LDAPAuthenticator;
import com.melnevo.core.authenticate.ldap.LDAPServerDescription;
import com.melnevo.core.mail.CustomMailOption;
import com.melnevo.core.mail.MailNotificationOption;
import com.melnevo.core.mail.SmtpServerOptions;
import com.melnevo.core.migration.store.StoreMigrations;
import com.melnevo.core.options.BaseUrlOption;

import org.solmerio.engine.core.bundle.BundleContextBase;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.persistence.index.IndexCrawler;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.authentication.AuthenticationManager;

/**
 * Global services and data structures for the core bundle.
 */
public class BundleContext extends BundleContextBase {

	/** Singleton instance. */
	private static BundleContext instance = null;

	/** Constructor. */
	public BundleContext(BundleInfo bundleInfo) {
		super(bundleInfo);
		// A second construction still runs the base constructor but skips every registration, and
		// getInstance keeps returning the first object, not this one.
		if (instance != null) {
			return;
		}
		// The instance is published before registration begins, so a failure in a later step still
		// leaves getInstance returning this partly set up context.
		instance = this;

		registerOptions();
		registerIndices(bundleInfo);
		registerAuthenticators();
		ServiceRegistry.getInstance().findAndRegisterServices(bundleInfo);
		StoreMigrations.registerMigrators();
	}

	/** Registers global indices. */
	private static void registerIndices(BundleInfo bundleInfo) {
		// The crawler gathers the global indices found in this bundle, and the schema registry
		// takes the whole collection in one call.
		GlobalSchemaRegistry.getInstance().registerGlobalIndices(
				IndexCrawler.getInstance().collectGlobalIndices(bundleInfo));
	}

	/** Registers server options. */
	private static void registerOptions() {
		// Only the LDAP, Crowd and GitHub organization descriptors pass true as the fourth
		// argument, and only LDAP can pass true as the fifth.
		ServerOptionRegistry serverOptionRegistry = ServerOptionRegistry.getInstance();

		// the LDAP option is disabled if LDAP is not licensed
		serverOptionRegistry.registerOptionDescriptor(LDAPServerDescription.OPTION_NAME, "LDAP Server",
				LDAPServerDescription.class, true, !LicenseManager.getInstance().isLDAPLicensed());
		serverOptionRegistry.registerOptionDescriptor(CrowdServerDescription.OPTION_NAME, "Crowd Server",
				CrowdServerDescription.class, true, false);
		serverOptionRegistry.registerOptionDescriptor("mail.options", "Mail Server Settings",
				SmtpServerOptions.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("baseurl", "Melnevo instance base URL",
				BaseUrlOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("custom.mail.option", "Custom Mail Templates",
				CustomMailOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("mail.notification.option", "Mail Notification Settings",
				MailNotificationOption.class, false, false);
		serverOptionRegistry.registerOptionDescriptor("auth.github.application", "GitHub Application",
				GitHubApplicationDescription.class, false, false);
		serverOptionRegistry.registerOptionDescriptor(GitHubOrganizationDescription.OPTION_NAME, "GitHub Organization",
				GitHubOrganizationDescription.class, true, false);
	}

	/** Registers authentication providers. */
	private static void registerAuthenticators() {
		// The license is read again here, separately from registerOptions, so the LDAP
		// authenticator is added only when the LDAP option was registered as enabled.
		if (LicenseManager.getInstance().isLDAPLicensed()) {
			AuthenticationManager.getInstance().registerAuthenticator(LDAPAuthenticator.class);
		}
		// Crowd and GitHub authenticators are registered regardless of license.
		AuthenticationManager.getInstance().registerAuthenticator(CrowdAuthenticator.class);
		AuthenticationManager.getInstance().registerAuthenticator(GitHubAuthenticator.class);
	}

	/** Get singleton instance. */
	public static BundleContext getInstance() {
		// Returns null until the first constructor call has run.
		return instance;
	}
}
