// Stand-in for the TFS SDK for Java: a small working stand-in on a local folder (see README).
package com.microsoft.tfs.core;

import com.microsoft.tfs.core.exceptions.TECoreException;
import com.microsoft.tfs.core.httpclient.Credentials;
import com.microsoft.tfs.core.httpclient.UsernamePasswordCredentials;
import com.microsoft.tfs.core.ws.runtime.exceptions.UnauthorizedException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.URI;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.Properties;

/**
 * Stand-in for the TFS SDK's TFSConnection: a connection to a TFS server. In this stand-in the
 * "server" is a local folder, named by a file: URI or a plain path, laid out as follows (all
 * server paths start with "$/" and are compared ignoring case, like TFS does):
 * <ul>
 * <li>{@code users.properties} (optional): {@code user=password} lines; when present, only
 * {@link UsernamePasswordCredentials} listed there are accepted.</li>
 * <li>{@code changesets/<n>/meta.properties}: changeset n (a positive number) with the keys
 * {@code owner}, {@code comment}, {@code date} (ISO-8601, UTC unless an offset is given),
 * {@code workitems} (comma-separated work item ids), {@code deleted} (comma-separated server
 * paths deleted in the changeset) and {@code merge.<server path>=<source server path>@<changeset>}
 * for each file merged or branched from elsewhere.</li>
 * <li>{@code changesets/<n>/files/...}: the new content of each file added or edited in
 * changeset n, at its server path without the leading "$/". Files may be gzip-compressed.</li>
 * <li>{@code branches.properties} (optional): {@code <branch root>=<parent branch root>} lines,
 * the parent empty for a root branch.</li>
 * <li>{@code workitems/<id>/<rev>.properties}: revision rev of work item id, holding the fields
 * changed in that revision (e.g. {@code System.Title}); earlier values carry over. Fields whose
 * name ends with "Date" are read as ISO-8601 dates; {@code System.ChangedDate} is the revision
 * date and {@code System.TeamProject} the project.</li>
 * </ul>
 */
public class TFSConnection {

	/** The URI the connection was opened with. */
	private final URI serverURI;

	/** The credentials. */
	private final Credentials credentials;

	/** The local folder served. */
	private final File localRoot;

	/** Whether the credentials have been accepted. */
	private boolean authenticated;

	/** Whether the connection is closed. */
	private boolean closed;

	/** Opens a connection to the folder named by the URI (file: URI or path). */
	public TFSConnection(URI serverURI, Credentials credentials) {
		this.serverURI = serverURI;
		this.credentials = credentials;
		// Unlike the TFS SDK, which connects over HTTP, this stub serves only local folders and
		// rejects other URI schemes.
		if ("file".equalsIgnoreCase(serverURI.getScheme())) {
			localRoot = new File(serverURI);
		} else if (serverURI.getScheme() == null) {
			localRoot = new File(serverURI.getPath());
		} else {
			throw new TECoreException("The TFS stand-in serves local folders only (file: URI or path), not " + serverURI);
		}
	}

	/** Returns the URI the connection was opened with. */
	public URI getBaseURI() {
		return serverURI;
	}

	/** Returns the local folder served, after checking the connection and its credentials. */
	public File getLocalRoot() {
		ensureAuthenticated();
		return localRoot;
	}

	/** Checks that the folder exists and accepts the credentials. */
	public synchronized void ensureAuthenticated() {
		if (closed) {
			throw new TECoreException("The connection to " + serverURI + " is closed");
		}
		if (authenticated) {
			return;
		}
		if (!localRoot.isDirectory()) {
			throw new TECoreException("No TFS folder at " + localRoot);
		}
		File usersFile = new File(localRoot, "users.properties");
		if (usersFile.isFile()) {
			Properties users = readProperties(usersFile);
			if (!(credentials instanceof UsernamePasswordCredentials)) {
				throw new UnauthorizedException("User name and password required for " + serverURI);
			}
			UsernamePasswordCredentials given = (UsernamePasswordCredentials) credentials;
			if (given.getPassword() == null || !given.getPassword().equals(users.getProperty(given.getUsername()))) {
				throw new UnauthorizedException("Wrong user name or password for " + serverURI);
			}
		}
		authenticated = true;
	}

	/** Closes the connection. */
	public synchronized void close() {
		closed = true;
	}

	/** Reads a properties file (UTF-8). */
	public static Properties readProperties(File file) {
		Properties properties = new Properties();
		try (Reader reader = new FileReader(file, java.nio.charset.StandardCharsets.UTF_8)) {
			properties.load(reader);
		} catch (IOException e) {
			throw new TECoreException("Cannot read " + file, e);
		}
		return properties;
	}

	/** Parses an ISO-8601 date-time, read as UTC unless it has an offset. */
	public static Date parseDate(String text) {
		return Date.from(Instant.from(DateTimeFormatter.ISO_DATE_TIME.withZone(ZoneOffset.UTC).parse(text.trim())));
	}
}
