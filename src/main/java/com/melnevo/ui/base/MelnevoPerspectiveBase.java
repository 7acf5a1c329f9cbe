package com.melnevo.ui.base;

import com.melnevo.index.option.UserOptionIndex;
import com.melnevo.index.option.UserOptionRegistry;
import com.melnevo.service.dashboard.PerspectiveContext;
import com.melnevo.service.dashboard.PerspectiveContextUtils;
import com.melnevo.service.user.UserService;
import com.melnevo.ui.resources.MelnevoCssService;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.solmerio.engine.commons.css.CSSMananger;
import org.solmerio.engine.core.configuration.EFeatureToggle;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptManager;
import org.solmerio.engine.html_presentation.javascript.JavaScriptModuleBase;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.option.AdminContactUrlOption;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.license.LicenseInfoService;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.shared.data.UserGroup;
import org.solmerio.engine.service.user.PermissionListEntry;
import org.solmerio.engine.service.user.PermissionUtils;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.lib.commons.html.EHTMLAttribute;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;
import org.solmerio.lib.commons.logging.ILogger;

/** Service that returns the HTML for displaying a Melnevo perspective. */
@ASolmeRioServiceType(ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "This service returns the basic HTML for displaying a Melnevo perspective.")
@ASolmeRioServiceMethodDoc(
		method = EHttpMethod.GET,
		returnValue = "a HTML page",
		description = "Returns the basic HTML for the perspective.")
public abstract class MelnevoPerspectiveBase extends JavaScriptModuleBase implements ISolmeRioService {

	/** Service info */
	protected ISolmeRioServiceInfo info;

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		// The exported symbol is the main class's start method, which the generated body script
		// calls; both must use the same name.
		registerExports(getClass().getSimpleName() + ".js", getMainJavaScriptClassName() + ".start");
		// Pulls in the JavaScript and Soy templates of the subclass's package; the single-page
		// base does not do this.
		addCustomJavaScriptAndSoyFromCurrentPackage();
	}

	@Override
	public void init(ISolmeRioServiceInfo serviceInfo) {
		// Stored for use by process and the context builders, so init must run before process.
		this.info = serviceInfo;
	}

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceNotFoundException,
			InternalServiceException {

		// The page is built in memory and returned as one string, so nothing reaches the client if
		// building fails.
		StringWriter stringWriter = new StringWriter();
		HTMLWriter html = new HTMLWriter(new PrintWriter(stringWriter), CSSMananger.getInstance());
		html.addStdHeader();
		html.openElement(EHTMLElement.HTML);

		html.openElement(EHTMLElement.HEAD);
		// The head loads the JavaScript bundle, which must come before the body script that calls
		// start.
		addHead(html, info.getLogger());
		html.closeElement(EHTMLElement.HEAD);

		html.openElement(EHTMLElement.BODY);
		addBody(html, query);
		html.closeElement(EHTMLElement.BODY);

		html.closeElement(EHTMLElement.HTML);
		html.close();

		// The content is always HTML, whatever the subclass passes to start.
		return new HttpResult(EMimeType.HTML, stringWriter.toString());
	}

	/** Adds the body. */
	private void addBody(HTMLWriter html, HttpQuery query) throws StorageException, ServiceNotFoundException {
		html.addClosedTextElement(
				EHTMLElement.NOSCRIPT,
				"Please enable JavaScript to run Melnevo");

		// The context is always passed first, so subclass arguments start at index one; with no
		// subclass arguments the call gets only the context.
		Object[] startArguments = getStartCallArguments(query);
		Object[] additionalArguments = new Object[startArguments.length + 1];
		additionalArguments[0] = createContext();
		// Example: two subclass arguments give an array of length three, the context followed by
		// the two arguments in order.
		System.arraycopy(startArguments, 0, additionalArguments, 1, startArguments.length);
		html.insertJavaScript(javaScriptCall(getMainJavaScriptClassName() + ".start", additionalArguments));
	}

	/**
	 * Gets the URL of the configured administrator contact information. Will return the default location if the setting
	 * is not set.
	 */
	private String getAdminContactUrl() throws StorageException {
		// Reads from the global storage, so it may throw StorageException.
		return AdminContactUrlOption.getAdministratorContactInformation(info.getGlobalStorageSystem());
	}

	/** Creates the perspective context. */
	protected PerspectiveContext createContext() throws StorageException {
		User currentUser = info.getUser();
		// Called on the current user before it is put into the context that is written into the
		// page.
		UserService.preventAuthLeakage(currentUser);
		List<String> availableProjects = new ArrayList<>();
		List<String> projectsToInitiliaze = new ArrayList<>();
		// Both lists start empty and are filled by the utility call; the same available list then
		// limits the permission list.
		PerspectiveContextUtils.populateProjects(availableProjects, projectsToInitiliaze, info);

		// Argument order must match the PerspectiveContext constructor; a few neighbouring
		// arguments share a type, so a swap may still compile.
		return new PerspectiveContext(currentUser, getUsers(), getGroups(), availableProjects, getProjectInfos(),
				projectsToInitiliaze, collectAllowedPerspectivesNames(), getUserOptions(currentUser),
				getAdminContactUrl(), getPermissions(currentUser, availableProjects), createLicenseInfo(),
				getEnabledFeatureToggles(), info.getServerConfiguration().getInstanceName());
	}

	/** Retrieves the FeatureToggle Values from the Feature Toggle enum */
	private static Set<EFeatureToggle> getEnabledFeatureToggles() {
		// Evaluated on each request, so toggle changes show on the next page load.
		return Stream.of(EFeatureToggle.values()).filter(EFeatureToggle::isEnabled).collect(Collectors.toSet());
	}

	/** Returns all user groups. */
	private List<UserGroup> getGroups() throws StorageException {
		// Returns the values of every entry in the group index, with no filtering by permissions.
		return openGroupIndex().getAllEntries().extractSecondList();
	}

	/** Opens the group index. */
	private UserGroupIndex openGroupIndex() throws StorageException {
		return info.getGlobalStorageSystem().<UserGroupIndex> openGlobalIndex(UserGroupIndex.class, null);
	}

	/**
	 * @see PermissionUtils#createPermissionList(User, UserGroupIndex, List)
	 */
	private Set<PermissionListEntry> getPermissions(User user, List<String> availableProjects) throws StorageException {
		// Opens the group index again instead of reusing the one from getGroups.
		return PermissionUtils.createPermissionList(user, openGroupIndex(), availableProjects);
	}

	/** Collects the {@link ProjectInfo} objects of all accessible projects. */
	private List<ProjectInfo> getProjectInfos() throws StorageException {
		ProjectIndex index = info.getGlobalStorageSystem().<ProjectIndex> openGlobalIndex(ProjectIndex.class, null);

		// Only projects visible to the current permissions are looked up.
		return Arrays.asList(index.getValues(info.getPermissions().getVisibleProjectsIds(info.getGlobalStorageSystem()))
				.toArray(new ProjectInfo[0]));
	}

	/** Creates the license informaion for the current server instance. */
	private static LicenseInfoService.LicenseInfo createLicenseInfo() {
		return new LicenseInfoService.LicenseInfo(LicenseManager.getInstance().getLicense(),
				LicenseManager.getInstance().getLicenseLocation(),
				LicenseManager.getInstance().getErrors());
	}

	/** Returns the user options for the specified user. */
	private Map<String, IOption> getUserOptions(User user) throws StorageException {
		UserOptionIndex index = info.getGlobalStorageSystem().<UserOptionIndex> openGlobalIndex(UserOptionIndex.class,
				null);
		// Options are looked up by username, so the user must not be null.
		return UserOptionRegistry.getInstance().getOptions(user.getUsername(), index);
	}

	/** Returns a list of all users. */
	private List<User> getUsers() throws StorageException {
		UserIndex index = info.getGlobalStorageSystem().<UserIndex> openGlobalIndex(UserIndex.class, null);

		// Every user is returned, not only those sharing a project with the current user.
		List<User> users = index.getAllEntries().extractSecondList();

		for (User user : users) {
			// Both calls run on each listed user before the list is written into the page.
			UserService.preventAuthLeakage(user);
			UserService.preventEmailLeakage(user);
		}
		return users;
	}

	/**
	 * Filters the list of allowed services for perspectives. Allowed perspectives are determined based on permissions
	 * of the Melnevo service.
	 */
	private List<String> collectAllowedPerspectivesNames() throws StorageException {
		List<String> allowedPerspectivePageNames = new ArrayList<>();
		for (MelnevoPerspectiveDescriptor perspective : MelnevoPerspectiveRegistry.getInstance()
				.getPerspectives()) {
			// Each perspective decides its own visibility; a StorageException from a check stops
			// the whole page.
			if (perspective.isUserVisible(info.getPermissions())) {
				// The page parameter is collected, not the display name.
				allowedPerspectivePageNames.add(perspective.getPage());
			}
		}
		return allowedPerspectivePageNames;
	}

	/** Returns the class name of the class containing the main JavaScript "start" method. */
	protected abstract String getMainJavaScriptClassName();

	/**
	 * Returns the arguments to the start call of the JavaScript application.
	 *
	 * @param query
	 *            The HTTP query that invoked this service. Allows access to request parameters.
	 */
	protected Object[] getStartCallArguments(HttpQuery query) throws StorageException, ServiceNotFoundException {
		// Default is no extra arguments; subclasses override to pass values read from the query.
		return new Object[] {};
	}

	/**
	 * Adds the common <code>head</code> element of all Melnevo services.
	 *
	 * @param html
	 *            Writer to add the element to.
	 * @param logger
	 *            To use for logging information.
	 */
	public static void addHead(HTMLWriter html, ILogger logger) throws InternalServiceException {
		// content type of the page
		html.addClosedElement(EHTMLElement.META, EHTMLAttribute.HTTP_EQUIV, "content-type", EHTMLAttribute.CONTENT,
				"application/xhtml+xml; charset=UTF-8");
		// Static so MelnevoSinglePageBase can share the same head.
		html.addClosedTextElement(EHTMLElement.TITLE, "Melnevo");

		// stylesheet
		html.addClosedElement(EHTMLElement.LINK, EHTMLAttribute.REL, "stylesheet", EHTMLAttribute.TYPE, "text/css",
				EHTMLAttribute.HREF, "melnevo_" + MelnevoCssService.getFileName());
		html.addRawNewLine();

		String javaScriptPath;
		try {
			// A SolmeRioException while resolving the bundle name is turned into an
			// InternalServiceException, so the request fails.
			javaScriptPath = "solmerio-application/" + JavaScriptManager.getInstance().getFileName(logger);
			html.addExternalJavaScript(javaScriptPath);
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e);
		}

		// favicon
		html.addClosedElement(EHTMLElement.LINK, EHTMLAttribute.REL, "shortcut icon", EHTMLAttribute.HREF,
				"favicon.ico", EHTMLAttribute.TYPE, EMimeType.ICON.getType());
		// Declared twice with different rel values so browsers that look for either one find the
		// icon.
		html.addClosedElement(EHTMLElement.LINK, EHTMLAttribute.REL, "icon", EHTMLAttribute.HREF, "favicon.ico",
				EHTMLAttribute.TYPE, EMimeType.ICON.getType());
	}
}
