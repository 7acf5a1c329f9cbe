// Stand-in for the Atlassian Crowd REST client: an in-memory stand-in (see README).
package com.atlassian.crowd.integration.rest.service.factory;

import com.atlassian.crowd.service.client.CrowdClient;
import com.atlassian.crowd.service.client.InMemoryCrowdClient;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the Crowd REST client's RestCrowdClientFactory: instead of a REST connection it
 * hands out clients on the in-memory directory registered for the server URL. A URL without a
 * registered directory behaves like an unreachable server: every call throws
 * {@link com.atlassian.crowd.exception.OperationFailedException}.
 */
public class RestCrowdClientFactory {

	/** Directories by server URL. */
	private static final Map<String, InMemoryCrowdClient> DIRECTORIES = new ConcurrentHashMap<>();

	/** Serves the given directory at the URL; null removes it. */
	public static void register(String url, InMemoryCrowdClient directory) {
		if (directory == null) {
			DIRECTORIES.remove(url);
		} else {
			DIRECTORIES.put(url, directory);
		}
	}

	/** Returns a client on the directory at the URL, logging in with the application's name and password. */
	public CrowdClient newInstance(String url, String applicationName, String applicationPassword) {
		InMemoryCrowdClient directory = url == null ? null : DIRECTORIES.get(url);
		if (directory == null) {
			return InMemoryCrowdClient.unreachable();
		}
		return directory.withApplication(applicationName, applicationPassword);
	}
}
