/*
 * Serves the login page to anonymous callers. A request that already carries a valid session
 * cookie is redirected to index.html, and any other request is rendered by the single-page base.
 * While the body is written, the page's JavaScript class is called once to enable GitHub sign-in
 * when an application is configured, then once for each registered decorator that returns a
 * decoration. Decorators sit in a static list shared by all instances, and both writers and
 * readers lock on it. createJavaScriptFiles exports the two entry points that addBody calls by
 * name.
 */
package com.melnevo.ui.login;

import com.melnevo.core.authenticate.github.GitHubApplicationData;
import com.melnevo.core.authenticate.github.GitHubApplicationDescription;
import com.melnevo.core.authenticate.github.GitHubUtils;
import com.melnevo.ui.base.MelnevoSinglePageBase;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.option.AdminContactUrlOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.authentication.SessionIndex;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.lib.commons.html.HTMLWriter;

/**
 * Renders the login page.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = "login.html", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Displays the login page.")
public class MelnevoLoginService extends MelnevoSinglePageBase {

	/**
	 * The list of decorators.
	 */
	private static final List<ILoginPageDecorator> DECORATORS = new ArrayList<>();

	/**
	 * {@inheritDoc}
	 */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceNotFoundException,
			InternalServiceException {
		// The session index is opened from global storage so the cookie check below can look the
		// session up.
		SessionIndex sessionIndex = info.getGlobalStorageSystem().openGlobalIndex(SessionIndex.class, null);
		// Because of this redirect, a user who is already logged in never sees the login form.
		if (AuthenticationRequestHandler.hasValidSessionCookie(query, sessionIndex)) {
			return HttpResult.createRedirect("index.html", info);
		}

		return super.process(query);
	}

	/** {@inheritDoc} */
	@Override
	protected String getMainJavaScriptClassName() {
		// This name is also the prefix of the decorate and enableGitHubAuthentication calls
		// exported in createJavaScriptFiles, so changing it renames those entry points as well.
		return "ts.login.MelnevoLoginService";
	}

	/** {@inheritDoc} */
	@Override
	protected void addBody(HTMLWriter writer) {
		// The base content is written before any GitHub or decorator script calls are inserted.
		super.addBody(writer);

		enableGitHubButton(writer);

		// Locking on the list matches addDecorator, so a decorator added while a page renders
		// cannot change the list during iteration.
		synchronized (DECORATORS) {
			for (ILoginPageDecorator decorator : DECORATORS) {
				// Each decorator is asked again on every render and may return null to contribute
				// nothing, which skips its script call.
				LoginPageDecoration decoration = decorator.provideDecoration(info.getGlobalStorageSystem());
				if (decoration != null) {
					writer.insertJavaScript(javaScriptCall(getMainJavaScriptClassName() + ".decorate", decoration));
				}
			}
		}
	}

	/** Calls the JS method to enable GitHub auth if enabled and configured */
	private void enableGitHubButton(HTMLWriter writer) {
		// A storage failure only logs an error and leaves the page without the GitHub button
		// instead of failing the render.
		try {
			ServerOptionIndex optionIndex = info.getGlobalStorageSystem().openGlobalIndex(ServerOptionIndex.class,
					null);
			GitHubApplicationDescription applicationDescription = GitHubUtils
					.loadConfiguredApplication(optionIndex);

			// A null description means no GitHub application is configured, so no enabling call is
			// written.
			if (applicationDescription != null) {
				writer.insertJavaScript(
						javaScriptCall(getMainJavaScriptClassName() + ".enableGitHubAuthentication",
								new GitHubApplicationData(applicationDescription)));
			}
		} catch (StorageException e) {
			info.getLogger().error("Reading GitHub application description failed", e);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		super.createJavaScriptFiles();
		// Both entry points are exported from the script named after this class, e.g.
		// MelnevoLoginService.js, under the same names addBody uses.
		registerExports(this.getClass().getSimpleName() + ".js",
				getMainJavaScriptClassName() + ".decorate");
		registerExports(this.getClass().getSimpleName() + ".js",
				getMainJavaScriptClassName() + ".enableGitHubAuthentication");
		addCustomJavaScriptAndSoyFromCurrentPackage();
	}

	/**
	 * Adds a decorator.
	 */
	public static void addDecorator(ILoginPageDecorator decorator) {
		// Takes the same lock as the iteration in addBody.
		synchronized (DECORATORS) {
			DECORATORS.add(decorator);
		}
	}

	/** Allows to add decoration to the login screen entries. */
	public interface ILoginPageDecorator {

		/** Provides the decoration for the login page. */
		LoginPageDecoration provideDecoration(SchemaAwareStorageSystem storageSystem);
	}

	/** Data class for login page decorations. */
	public static class LoginPageDecoration {

		/** The lead text. */
		private final String leadText;

		/** The link text. */
		private final String linkText;

		/** The URL. */
		private final String linkUrl;

		/** Constructor. */
		public LoginPageDecoration(String leadText, String linkText, String linkUrl) {
			this.leadText = leadText;
			this.linkText = linkText;
			this.linkUrl = linkUrl;
		}
	}

	/** {@inheritDoc} */
	@Override
	protected Object[] createArguments() {
		// If reading the option fails, the exception is dropped and this initial value is passed
		// to the page instead of an error.
		String contactInformation = "";
		try {
			contactInformation = AdminContactUrlOption.getAdministratorContactInformation(info.getGlobalStorageSystem());
		} catch (StorageException e) {
			// intentionally ignored
		}
		// A one-element array: the administrator contact information is the only argument handed
		// to the page.
		return new String[]{contactInformation};
	}
}
