package org.solmerio.engine.service.handler;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.handler.AbstractHandler;
import org.eclipse.jetty.util.MultiMap;
import org.eclipse.jetty.util.UrlEncoded;
import org.solmerio.engine.core.driver.specification.SpecificationLoader;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.run.RecordingLogger;
import org.solmerio.engine.index.run.ShutdownLock;
import org.solmerio.engine.index.run.ShutdownManager;
import org.solmerio.engine.index.shared.ProjectInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.service.ServiceRegistry;
import org.solmerio.engine.service.authentication.AuthenticationRequestHandler;
import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ICacheableService;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.index.CriticalEventLogIndex;
import org.solmerio.engine.service.index.ProjectUserActivityIndex;
import org.solmerio.engine.service.index.ServiceLogIndex;
import org.solmerio.engine.service.permissions.ServicePermissions;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.data.User;
import org.solmerio.engine.service.user.UserGroupIndex;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The Jetty handler dispatching all requests to the services. A request
 * target (after the URL prefix) of the form p/&lt;project&gt;/&lt;rest&gt;
 * selects a project service whose prefix starts &lt;rest&gt;, any other
 * target a global service. The service gets the part of the target after its
 * prefix. Unless the service is anonymous, the user must be authenticated by
 * access key (basic authentication) or session cookie; for project services
 * the user must be allowed to read the project.
 */
public class ServiceMainHandler extends AbstractHandler {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(ServiceMainHandler.class);

	/** Content type of URL-encoded forms, whose fields are parameters as well. */
	private static final String FORM_CONTENT_TYPE = "application/x-www-form-urlencoded";

	/** The root storage system. */
	private final PartitionedStorageSystem rootStorageSystem;

	/** The global storage system. */
	private final SchemaAwareStorageSystem globalStorageSystem;

	/** The specification loader passed to the services. */
	private final SpecificationLoader specificationLoader;

	/** The URL prefix (empty or ending with a slash). */
	private final String urlPrefix;

	/** The server configuration. */
	private final ServerConfiguration serverConfiguration;

	/** Authenticates the requests. */
	private final AuthenticationRequestHandler authenticationHandler;

	/** Held while a request is served, so a shutdown closes the storage only after the running requests. */
	private final ShutdownLock shutdownLock = ShutdownManager.getInstance().obtainShutdownLock();

	/** Constructor. */
	public ServiceMainHandler(PartitionedStorageSystem rootStorageSystem, SpecificationLoader specificationLoader,
			String urlPrefix, ServerConfiguration serverConfiguration) throws StorageException {
		this.rootStorageSystem = rootStorageSystem;
		this.globalStorageSystem = IndexUtils.getGlobalPartition(rootStorageSystem);
		this.specificationLoader = specificationLoader;
		this.urlPrefix = urlPrefix;
		this.serverConfiguration = serverConfiguration;
		// Authentication needs a port; when HTTP is disabled, the HTTPS port is used instead.
		int port = serverConfiguration.getHttpPort();
		if (port == ServerConfiguration.DISABLED_PORT) {
			port = serverConfiguration.getHttpsPort();
		}
		this.authenticationHandler = new AuthenticationRequestHandler(globalStorageSystem, urlPrefix, port);
	}

	/** {@inheritDoc} */
	@Override
	public void handle(String target, Request baseRequest, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// Marked handled before the shutdown check, so even the 503 response ends the handling
		// here and no other Jetty handler gets the request.
		baseRequest.setHandled(true);
		// When entering fails, a shutdown has begun and nothing may touch the storage. The exit
		// runs in finally only after a successful enter, so an exception in the request cannot
		// block the shutdown.
		if (!shutdownLock.enterNoShutdownRegion()) {
			response.sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "The server is shutting down");
			return;
		}
		try {
			handleRequest(target, request, response);
		} finally {
			shutdownLock.exitNoShutdownRegion();
		}
	}

	/** Serves the request while the storage is open. */
	private void handleRequest(String target, HttpServletRequest request, HttpServletResponse response)
			throws IOException {
		// Jetty targets start with a slash and urlPrefix does not, e.g. "/api/p/x/findings" with
		// prefix "api/" becomes "p/x/findings".
		String path = StringUtils.stripPrefix(target, "/");
		RecordingLogger recordingLogger = new RecordingLogger();
		// The state is filled step by step, so finishRequest can log whatever was known when the
		// request failed.
		RequestState state = new RequestState();
		try {
			if (!path.startsWith(urlPrefix)) {
				throw new ServiceNotFoundException("Not found: " + target);
			}
			path = path.substring(urlPrefix.length());
			// Resolved only after the prefix matched; if either step fails, state.method stays
			// null and finishRequest records nothing.
			state.method = HttpRequestUtils.resolveMethod(request.getMethod());
			serve(path, request, response, recordingLogger, state);
		} catch (ServiceException e) {
			recordingLogger.warn("Service call " + path + " failed: " + e.getMessage(), e);
			LOGGER.debug("Service call " + path + " failed: " + e.getMessage(), e);
			HttpRequestUtils.sendErrorResponse(request, response, e);
		} catch (StorageException | RuntimeException e) {
			recordingLogger.error("Service call " + path + " failed: " + e.getMessage(), e);
			LOGGER.error("Service call " + path + " failed: " + e.getMessage(), e);
			HttpRequestUtils.sendErrorResponse(request, response, new InternalServiceException(e));
		} finally {
			// Runs after the response, including an error response, has been sent.
			finishRequest(path, request, recordingLogger, state);
		}
	}

	/** Finds, authenticates and runs the service for the path (target without URL prefix). */
	private void serve(String path, HttpServletRequest request, HttpServletResponse response,
			RecordingLogger recordingLogger, RequestState state) throws ServiceException, StorageException, IOException {
		Pair<String, String> projectAndTarget = ServiceHandlerUtils.determineProject(path);
		String projectName = projectAndTarget.getFirst();
		String serviceTarget = projectAndTarget.getSecond();
		Pair<String, Class<? extends ISolmeRioService>> service;
		// Authenticated before the service lookup, so the username is logged even when no service
		// matches.
		User user = authenticationHandler.authenticate(request);
		if (user != null) {
			state.username = user.getUsername();
		}
		if (projectName == null) {
			service = ServiceRegistry.getInstance().findGlobalService(serviceTarget);
		} else {
			service = ServiceRegistry.getInstance().findProjectService(serviceTarget);
		}
		if (service == null) {
			throw new ServiceNotFoundException("No service found for " + path);
		}
		Class<? extends ISolmeRioService> serviceClass = service.getSecond();

		boolean anonymous = serviceClass.isAnnotationPresent(ASolmeRioAnonymousService.class);
		// Anonymous services run with a null user. The unauthenticated handler writes the response
		// itself, so nothing is committed here.
		if (user == null && !anonymous) {
			HttpRequestUtils.handleUnauthenticatedUser(path, request, response, urlPrefix);
			return;
		}
		// Only set once the caller has passed the authentication check.
		state.criticalEventMessage = findCriticalEventMessage(serviceClass, state.method);

		ProjectIndex projectIndex = globalStorageSystem.openGlobalIndex(ProjectIndex.class, null);
		String projectId = null;
		if (projectName != null) {
			ProjectInfo projectInfo = projectIndex.resolveProject(projectName);
			if (projectInfo == null) {
				throw new ServiceNotFoundException("Project " + projectName + " not found");
			}
			projectId = projectInfo.getId();
		}
		ServicePermissions permissions = new ServicePermissions(user, projectId, globalStorageSystem.openGlobalIndex(
				UserGroupIndex.class, null), projectIndex);
		// Anonymous callers of anonymous project services skip the read check and are not recorded
		// as active.
		if (projectId != null && user != null) {
			permissions.checkRead();
			globalStorageSystem.openGlobalIndex(ProjectUserActivityIndex.class, null).recordActivity(projectId,
					Collections.singletonList(user.getUsername()), System.currentTimeMillis());
		}

		// services read the target as the name after the service prefix, so the slash separating it from a prefix
		// without trailing slash is dropped; a trailing slash (e.g. from clients appending one to every service URL) is
		// not significant either
		String queryTarget = StringUtils.stripSuffix(
				StringUtils.stripPrefix(serviceTarget.substring(service.getFirst().length()), "/"), "/");
		HttpQuery query = createQuery(request, state.method, queryTarget);
		// Services keep per-request state in fields (TriggerService keeps its index this way), so
		// every request gets a new instance.
		ISolmeRioService serviceInstance = instantiate(serviceClass);
		serviceInstance.init(new SolmeRioServiceInfo(permissions, rootStorageSystem, projectId, user,
				specificationLoader, serverConfiguration, new ServiceLogger(recordingLogger)));

		// Cacheable results never get the session expiration update, since they may be shared
		// between requests.
		if (serviceInstance instanceof ICacheableService) {
			processCacheable((ICacheableService) serviceInstance, query, request, response);
			return;
		}

		HttpResult result = serviceInstance.process(query);
		if (user != null) {
			// Identity comparison: only the shared constant objects are replaced, equal results
			// created by a service are not.
			if (result == SolmeRioServiceBase.SUCCESS || result == SolmeRioServiceBase.FAILURE) {
				// the shared constants must not receive the cookie of this user
				result = new HttpResult(EMimeType.PLAIN, result.getTextContent());
			}
			// Must follow the replacement above, as it may change the result it is given.
			authenticationHandler.updateSessionExpiration(query, result);
		}
		result.commit(response);
	}

	/**
	 * Runs a cacheable service. If the client already has the content (E-Tag),
	 * only "not modified" is sent. The results of such services may be shared
	 * between requests, so they are not changed here.
	 */
	private static void processCacheable(ICacheableService service, HttpQuery query, HttpServletRequest request,
			HttpServletResponse response) throws ServiceException, StorageException, IOException {
		String contentHash = null;
		// Only GET is cached; other methods always run process and send no ETag.
		if (query.getMethod() == EHttpMethod.GET) {
			contentHash = service.generateContentHash(query);
		}
		// A null hash means no caching: neither ETag nor Cache-Control is set and the service
		// runs.
		if (contentHash != null) {
			// The header value is quoted as HTTP requires, while the browser tags are compared
			// below against the unquoted hash.
			response.setHeader(HttpHeader.ETAG.asString(), "\"" + contentHash + "\"");
			response.setHeader(HttpHeader.CACHE_CONTROL.asString(), "private, max-age="
					+ service.getMaxCacheSeconds(query));
			if (HttpRequestUtils.determineBrowserEtags(request).contains(contentHash)) {
				response.setStatus(HttpServletResponse.SC_NOT_MODIFIED);
				// Commits the 304 without a body; process is never called in this case.
				response.flushBuffer();
				return;
			}
		}
		service.process(query).commit(response);
	}

	/** Creates the query from the request. */
	private static HttpQuery createQuery(HttpServletRequest request, EHttpMethod method, String target)
			throws IOException, ServiceException {
		PairList<String, LazyMultiPartContent> multipartData = HttpRequestUtils.getMultipartData(request);
		String contentTypeHeader = request.getContentType();
		String content = null;
		// The body is read only for POST and PUT without multipart parts; otherwise content stays
		// null and no form fields are decoded.
		if ((method == EHttpMethod.POST || method == EHttpMethod.PUT) && multipartData.isEmpty()) {
			content = HttpRequestUtils.readContent(request);
		}
		// Copied because the Servlet API returns an unmodifiable parameter map.
		Map<String, String[]> parameters = new HashMap<>(request.getParameterMap());
		if (content != null && contentTypeHeader != null && contentTypeHeader.startsWith(FORM_CONTENT_TYPE)) {
			// Jetty finds no form fields in a body already read, so they are decoded from the content
			MultiMap<String> formFields = new MultiMap<>();
			// Trimmed so surrounding whitespace such as a trailing newline does not end up in the
			// last value.
			UrlEncoded.decodeTo(content.trim(), formFields, StandardCharsets.UTF_8);
			// putIfAbsent lets parameters Jetty already found, e.g. from the query string, win
			// over form fields of the same name.
			formFields.forEach((name, values) -> parameters.putIfAbsent(name, values.toArray(new String[0])));
		}

		Map<String, String> cookies = new HashMap<>();
		// getCookies returns null, not an empty array, when the request has no cookies.
		if (request.getCookies() != null) {
			for (Cookie cookie : request.getCookies()) {
				cookies.put(cookie.getName(), cookie.getValue());
			}
		}
		return new HttpQuery(method, target, content, EMimeType.fromType(contentTypeHeader),
				parameters, multipartData,
				HttpRequestUtils.parseAcceptHeader(request.getHeader(HttpHeader.ACCEPT.asString())), cookies);
	}

	/** Creates a new instance of the service class. */
	private static ISolmeRioService instantiate(Class<? extends ISolmeRioService> serviceClass)
			throws InternalServiceException {
		try {
			// Every service class needs a public constructor without parameters; otherwise the
			// call fails with an internal error.
			return serviceClass.getConstructor().newInstance();
		} catch (ReflectiveOperationException e) {
			throw new InternalServiceException("Could not create service " + serviceClass.getName(), e);
		}
	}

	/** Returns the critical event message for calls of the service with the method or null. */
	private static String findCriticalEventMessage(Class<? extends ISolmeRioService> serviceClass,
			EHttpMethod method) {
		PairList<Class<? extends ISolmeRioService>, String> events = ServiceRegistry.getInstance()
				.getCriticalEventServices().get(method);
		// No critical events registered for this method.
		if (events == null) {
			return null;
		}
		for (int i = 0; i < events.size(); i++) {
			// Classes are compared by identity and the first match wins.
			if (events.getFirst(i) == serviceClass) {
				return events.getSecond(i);
			}
		}
		return null;
	}

	/** Writes the service log and records the load of the request. */
	private void finishRequest(String path, HttpServletRequest request, RecordingLogger recordingLogger,
			RequestState state) {
		// Requests outside the URL prefix or with an unresolved method are neither logged nor
		// counted as load.
		if (state.method == null) {
			return;
		}
		try {
			ServiceHandlerUtils.writeServiceLog(path, request, state.username, recordingLogger, state.method,
					state.criticalEventMessage, globalStorageSystem.openGlobalIndex(ServiceLogIndex.class, null),
					globalStorageSystem.openGlobalIndex(CriticalEventLogIndex.class, null),
					serverConfiguration.getServiceLogLevel(), serverConfiguration.isServiceLogIncludeUsers());
		} catch (StorageException e) {
			LOGGER.error("Could not open the service logs: " + e.getMessage(), e);
		}
		// Counts every logged request, failed or unauthenticated ones included, so the username
		// may be null.
		ServiceLoadRecorder.getInstance().recordServiceCall(state.username, globalStorageSystem);
	}

	/** What is known about the request for logging. */
	private static class RequestState {

		/** The HTTP method (null if unknown). */
		private EHttpMethod method;

		/** The authenticated user (null if none). */
		private String username;

		/** The critical event message for the call (null if none). */
		private String criticalEventMessage;
	}

	/** Logger for services that records the messages for the service log and passes them to log4j. */
	private static class ServiceLogger implements ISolmeRioLogger {

		/** The recording logger. */
		private final RecordingLogger recordingLogger;

		/** Constructor. */
		public ServiceLogger(RecordingLogger recordingLogger) {
			this.recordingLogger = recordingLogger;
		}

		/** {@inheritDoc} */
		@Override
		public void log(ELogLevel level, Object message) {
			// Same as logging with a null throwable.
			log(level, message, null);
		}

		/** {@inheritDoc} */
		@Override
		public void log(ELogLevel level, Object message, Throwable throwable) {
			// Every message reaches log4j at its own level; the recording logger keeps it for the
			// service log.
			LOGGER.log(level.getLog4jLevel(), message, throwable);
			switch (level) {
			case DEBUG:
				recordingLogger.debug(message, throwable);
				break;
			case INFO:
				// The recorded INFO message has no throwable, so one passed with INFO only reaches
				// log4j.
				recordingLogger.info(message);
				break;
			case WARN:
				recordingLogger.warn(message, throwable);
				break;
			// ERROR and any other level are recorded as errors.
			default:
				recordingLogger.error(message, throwable);
				break;
			}
		}
	}
}
