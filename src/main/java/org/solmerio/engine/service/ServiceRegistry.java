package org.solmerio.engine.service;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Predicate;

import org.apache.log4j.Logger;
import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.core.bundle.ClassesInBundleVisitor;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.AMelnevoServiceCriticalEvent;
import org.solmerio.engine.service.doc.AMelnevoServiceCriticalEvents;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.collections.PairList;
import org.junit.Assert;

/**
 * Registry for managing all SolmeRio services. This class manages global and
 * project-specific services as well as the services that report critical
 * events.
 */
public class ServiceRegistry {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(ServiceRegistry.class);

	/** Singleton instance. */
	private static final ServiceRegistry INSTANCE = new ServiceRegistry();

	/** Global service list. */
	private final PairList<String, Class<? extends ISolmeRioService>> globalServices = new PairList<>();

	/** Project-specific services. */
	private final PairList<String, Class<? extends ISolmeRioService>> projectServices = new PairList<>();

	/** Mapping from HTTP method to service critical events. */
	private final Map<EHttpMethod, PairList<Class<? extends ISolmeRioService>, String>> criticalEventServices = new EnumMap<EHttpMethod, PairList<Class<? extends ISolmeRioService>, String>>(
			EHttpMethod.class) {

		/** Version Id. */
		private static final long serialVersionUID = 1L;
	};

	/** Private constructor for singleton design pattern. */
	private ServiceRegistry() {
		// Every method gets an empty list up front so insertService can call get and add without a
		// null check; an annotation naming any other method would lead to a null list there.
		criticalEventServices.put(EHttpMethod.GET,
				new PairList<Class<? extends ISolmeRioService>, String>());
		criticalEventServices.put(EHttpMethod.PUT,
				new PairList<Class<? extends ISolmeRioService>, String>());
		criticalEventServices.put(EHttpMethod.POST,
				new PairList<Class<? extends ISolmeRioService>, String>());
		criticalEventServices.put(EHttpMethod.DELETE,
				new PairList<Class<? extends ISolmeRioService>, String>());
	}

	/** Returns the singleton instance. */
	public static ServiceRegistry getInstance() {
		return INSTANCE;
	}

	/**
	 * Register a global service under the given prefix.
	 * 
	 * Hint: Prefer the {@link ASolmeRioService} annotation.
	 */
	@Deprecated
	public void registerGlobalService(String prefix,
			Class<? extends ISolmeRioService> serviceClass) {
		insertService(prefix, serviceClass, globalServices, criticalEventServices);
	}

	/**
	 * Register a service with the given class. The service must be annotated
	 * with {@link ASolmeRioService}, which provides its id and scope.
	 */
	private void registerService(Class<? extends ISolmeRioService> serviceClass) {
		ASolmeRioService annotation = serviceClass.getAnnotation(ASolmeRioService.class);
		CCSMAssert.isNotNull(annotation,
				"Service class " + serviceClass.getName() + " does not implement the "
						+ ASolmeRioService.class.getName() + " interface.");

		switch (annotation.scope()) {
		case PROJECT:
			insertService(annotation.id(), serviceClass, projectServices,
					criticalEventServices);
			break;
		case GLOBAL:
			insertService(annotation.id(), serviceClass, globalServices, criticalEventServices);
			break;
		default:
			// Reached only if a scope value is added without a case here.
			Assert.fail("New unhandled service scope!");
			break;
		}
	}

	/**
	 * Register a project-specific service under the given prefix.
	 */
	@Deprecated
	public void registerProjectService(String prefix,
			Class<? extends ISolmeRioService> serviceClass) {
		insertService(prefix, serviceClass, projectServices, criticalEventServices);
	}

	/** Adds a service to the given registry. */
	private static synchronized void insertService(String prefix,
			Class<? extends ISolmeRioService> serviceClass,
			PairList<String, Class<? extends ISolmeRioService>> services,
			Map<EHttpMethod, PairList<Class<? extends ISolmeRioService>, String>> criticalEventServices) {

		for (int i = 0; i < services.size(); i++) {
			String otherPrefix = services.getFirst(i);
			// Prefixes within one list must be mutually non-prefixing, because findService returns
			// the first entry whose prefix starts the target. For example "clones/" and "clones/x"
			// would make the second unreachable.
			if (prefix.startsWith(otherPrefix) || otherPrefix.startsWith(prefix)) {
				// Whether registration continues after this failure depends on the assertion
				// settings; if it returns normally the colliding service is still added below.
				CCSMAssert.fail("Services are misconfigured. Had colliding service prefixes: "
						+ prefix + " and " + otherPrefix + ". Ignoring service "
						+ serviceClass.getSimpleName());
			}
		}

		services.add(prefix, serviceClass);

		// Check if the service is tagged with a critical event
		AMelnevoServiceCriticalEvent criticalEvent = serviceClass
				.getAnnotation(AMelnevoServiceCriticalEvent.class);
		// A single critical event annotation takes precedence; the multiple events container is
		// then not looked at.
		if (null != criticalEvent) {
			criticalEventServices.get(criticalEvent.method()).add(serviceClass,
					criticalEvent.message());
			return;
		}

		// Or if the service is tagged with *multiple* critical events
		AMelnevoServiceCriticalEvents multipleCriticalEvents = serviceClass
				.getAnnotation(AMelnevoServiceCriticalEvents.class);
		if (null != multipleCriticalEvents) {
			AMelnevoServiceCriticalEvent[] criticalEventList = multipleCriticalEvents.value();
			for (int j = 0; j < criticalEventList.length; j++) {
				criticalEventServices.get(criticalEventList[j].method())
						.add(serviceClass, criticalEventList[j].message());
			}
		}
	}

	/**
	 * Get the service implementation for the given global target. If no service
	 * matches the target, <code>null</code> is returned.
	 * 
	 * @return Matching service together with the part of the target that
	 *         matched.
	 */
	public Pair<String, Class<? extends ISolmeRioService>> findGlobalService(
			String target) {
		return findService(target, globalServices);
	}

	/**
	 * Get the service implementation for the given project target. If no
	 * service matches the target, <code>null</code> is returned.
	 * 
	 * @return Matching service together with the part of the target that
	 *         matched.
	 */
	public Pair<String, Class<? extends ISolmeRioService>> findProjectService(String target) {
		return findService(target, projectServices);
	}

	/** Finds a service in the given list. */
	private static Pair<String, Class<? extends ISolmeRioService>> findService(String target,
			PairList<String, Class<? extends ISolmeRioService>> services) {
		for (int i = 0; i < services.size(); i++) {
			// Matching is by plain string prefix in insertion order; with the collision check at
			// most one entry can match.
			if (target.startsWith(services.getFirst(i))) {
				return new Pair<String, Class<? extends ISolmeRioService>>(services.getFirst(i),
						services.getSecond(i));
			}
		}

		return null;
	}

	/** Get the registered global services. */
	public PairList<String, Class<? extends ISolmeRioService>> getGlobalServices() {
		// A copy is returned so callers cannot change the registry lists.
		return new PairList<String, Class<? extends ISolmeRioService>>(globalServices);
	}

	/** Get the registered project services. */
	public PairList<String, Class<? extends ISolmeRioService>> getProjectServices() {
		return new PairList<String, Class<? extends ISolmeRioService>>(projectServices);
	}

	/**
	 * Find services in the bundle and register them with the service registry.
	 */
	public void findAndRegisterServices(BundleInfo bundleInfo) throws AssertionError {
		LOGGER.debug("Searching for services:" + bundleInfo.getClassesDirectory());

		// Classes must both implement the service interface and carry the annotation, which makes
		// the unchecked cast below hold.
		Predicate<Class<?>> serviceClassFilter = cls -> ISolmeRioService.class.isAssignableFrom(cls)
				&& cls.isAnnotationPresent(ASolmeRioService.class);

		ClassesInBundleVisitor visitor = new ClassesInBundleVisitor() {

			@Override
			@SuppressWarnings("unchecked")
			protected void visitClass(Class<?> serviceClass) {
				LOGGER.debug("Registering service: " + serviceClass);
				registerService((Class<? extends ISolmeRioService>) serviceClass);
			}
		};

		visitor.iterateThroughClasses(bundleInfo, serviceClassFilter);
	}

	/**
	 * Returns services that represent critical events.
	 */
	public Map<EHttpMethod, PairList<Class<? extends ISolmeRioService>, String>> getCriticalEventServices() {
		// The live map is returned, so callers can change the stored critical events.
		return criticalEventServices;
	}
}
