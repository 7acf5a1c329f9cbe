package org.solmerio.engine.service.core;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.solmerio.engine.html_presentation.javascript.JavaScriptManager;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.error.ServiceException;

/**
 * Service which caches the created results automatically. Subclasses have to
 * implement the {@link #createResult(HttpQuery)} method just like for regular
 * services. However, results are automatically cached if the enclosing 
 * {@link JavaScriptManager} is configured to cache JavaScripts in memory.
 * 
 * Cached results currently never expire.
 */
public abstract class AutoCachingServiceBase extends SolmeRioServiceBase
		implements ICacheableService {

	/** Content hash cache. */
	private static final Map<String, String> CONTENT_HASH_CACHE = Collections
			.synchronizedMap(new HashMap<>());

	/** Result cache. */
	private static final Map<String, HttpResult> RESULT_CACHE = Collections
			.synchronizedMap(new HashMap<>());

	/** {@inheritDoc} */
	@Override
	public final HttpResult process(HttpQuery query) throws ServiceException {
		// On the first request for a key this builds and stores the result; later requests for the
		// same key are served from the static cache without calling createResult.
		String cacheKey = ensureCached(query);

		if (cacheKey == null) {
			// if there is no key, the result is not cached - just create it
			return createResult(query);
		}
		// Every request for this key gets the same shared HttpResult instance, and its status is
		// set to OK before it is returned.
		HttpResult result = RESULT_CACHE.get(cacheKey);
		result.setStatusCode(HttpServletResponse.SC_OK);
		return result;
	}

	/** {@inheritDoc} */
	@Override
	public final String generateContentHash(HttpQuery query)
			throws ServiceException {
		// This goes through the same key as process, so the hash and the served result come from
		// one createResult call.
		String cacheKey = ensureCached(query);
		if (cacheKey == null) {
			return null;
		}
		return CONTENT_HASH_CACHE.get(cacheKey);
	}

	/**
	 * Ensures that the request is cached. Returns the cache key or null if the
	 * result is not cached.
	 */
	private String ensureCached(HttpQuery query) throws ServiceException {
		// With the memory cache disabled nothing is stored, and process builds a fresh result on
		// every request.
		if (JavaScriptManager.getInstance().isMemoryCacheDisabled()) {
			// no caching
			return null;
		}

		// The maps are static and shared by all subclasses, so the class name keeps two services
		// with equal keys (e.g. the same target) apart.
		String cacheKey = getClass().getName() + ":" + getCacheKey(query);
		// The hash map is the marker for "cached", because its entry is written together with the
		// result entry below.
		if (CONTENT_HASH_CACHE.containsKey(cacheKey)) {
			// already cached
			return cacheKey;
		}

		// create result
		HttpResult result = createResult(query);
		// A non-OK result is dropped here, and process then calls createResult a second time for
		// the same request.
		if (result.getStatusCode() != HttpServletResponse.SC_OK) {
			// cache results only if they are normal to avoid sending
			// error/redirect codes on subsequent requests.
			return null;
		}

		// get cache hash
		String contentHash;
		try {
			// The hash is computed before anything is stored and stored after the result. An
			// IOException leaves neither map holding the key, so the next request tries again.
			contentHash = result.calculateContentHash();
		} catch (IOException e) {
			throw new ServiceException("Cannot calculate http content hash", e,
					HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		}

		// cache result
		RESULT_CACHE.put(cacheKey, result);
		CONTENT_HASH_CACHE.put(cacheKey, contentHash);
		return cacheKey;
	}

	/**
	 * Returns the key under which the given query is cached. By default, just the
	 * query's target is used. Override this method if the query's parameters need
	 * to be considered.
	 */
	protected String getCacheKey(HttpQuery query) {
		// By default, queries with the same target but different parameters share one cached
		// result.
		return query.getTarget();
	}

	/**
	 * Creates the actual result object. Will be cached by future requests if
	 * the result is {@link HttpServletResponse#SC_OK}.
	 */
	protected abstract HttpResult createResult(HttpQuery query)
			throws ServiceException;

	/** {@inheritDoc} */
	@Override
	public int getMaxCacheSeconds(HttpQuery query) {
		// cache for 7 days on the client
		return 7 * 24 * 60 * 60;
	}
}
