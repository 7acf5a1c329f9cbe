package com.melnevo.index.issues.rtc;

import com.melnevo.index.issues.BugTrackerException;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Client of the work item resource of the IBM RTC/Jazz Reportable REST API. Logs in with form-based
 * authentication (falling back to basic authentication) and keeps the session cookies until closed.
 */
public class RtcWorkItemApi implements Closeable {

	/** Header the Jazz server uses to signal the authentication state. */
	private static final String AUTH_HEADER = "X-com-ibm-team-repository-web-auth-msg";

	/** Page size of queries. */
	private static final int PAGE_SIZE = 100;

	/** The fields read for each work item (state). */
	private static final String ITEM_FIELDS = "id|summary|description|creationDate|modified|owner/(name|userId)"
			+ "|creator/(name|userId)|state/(name|group)|allExtensions/(key|displayName|displayValue)";

	/** Date format of the API. */
	private static final String DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSSZ";

	/** The base URL of the server (e.g. https://host:9443/ccm), without trailing slash. */
	private final String baseUrl;

	/** The user name. */
	private final String userName;

	/** The password. */
	private final String password;

	/** The logger. */
	private final ILogger logger;

	/** The HTTP client holding the session. */
	private final CloseableHttpClient client;

	/** Whether the form-based login was done. */
	private boolean loggedIn = false;

	/** Constructor. */
	public RtcWorkItemApi(String url, String userName, String password, ILogger logger) throws URISyntaxException {
		// The trailing slash is removed because every path is appended with a leading "/".
		this.baseUrl = StringUtils.stripSuffix(url, "/");
		// The URI is built only to get the host and port for the credential scope. A URL without a
		// port gives -1, which AuthScope treats as any port.
		URI uri = new URIBuilder(baseUrl).build();
		this.userName = userName;
		this.password = password;
		this.logger = logger;
		BasicCredentialsProvider credentials = new BasicCredentialsProvider();
		// Basic credentials are sent only when this host challenges for them, which is the
		// fallback when no form login happens.
		credentials.setCredentials(new AuthScope(uri.getHost(), uri.getPort()),
				new UsernamePasswordCredentials(userName, password));
		// The cookie store keeps the session cookie from the form login for all later requests of
		// this client.
		client = HttpClients.custom().setDefaultCookieStore(new BasicCookieStore())
				.setDefaultCredentialsProvider(credentials).build();
	}

	/** Logs in (if not done yet); throws an exception if the credentials are rejected. */
	public void forceLogin() throws BugTrackerException {
		// The identity probe decides the login path. An "authrequired" header leads to the form
		// login, any other non-200 status fails, and a plain 200 means the client is already
		// authenticated.
		try (CloseableHttpResponse response = client.execute(new HttpGet(baseUrl + "/authenticated/identity"))) {
			// The body is consumed so the connection is released before the next request.
			EntityUtils.consume(response.getEntity());
			if (isAuthRequired(response)) {
				postLogin();
			} else if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				throw new BugTrackerException("Login failed: " + response.getStatusLine());
			}
			// Reached only when no exception was thrown, so later queries skip the login.
			loggedIn = true;
		} catch (IOException e) {
			throw new BugTrackerException("Could not connect to " + baseUrl + ": " + e.getMessage(), e);
		}
	}

	/** Posts the form-based login. */
	private void postLogin() throws IOException, BugTrackerException {
		HttpPost post = new HttpPost(baseUrl + "/j_security_check");
		List<NameValuePair> form = Arrays.asList(new BasicNameValuePair("j_username", userName),
				new BasicNameValuePair("j_password", password));
		post.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
		try (CloseableHttpResponse response = client.execute(post)) {
			EntityUtils.consume(response.getEntity());
			Header header = response.getFirstHeader(AUTH_HEADER);
			// Only an explicit "authfailed" header counts as rejection. Any other response to the
			// form post is taken as success.
			if (header != null && "authfailed".equalsIgnoreCase(header.getValue())) {
				throw new BugTrackerException("Login failed for user " + userName + ": invalid credentials.");
			}
		}
	}

	/** Returns whether the server demands a (form-based) login. */
	private static boolean isAuthRequired(CloseableHttpResponse response) {
		Header header = response.getFirstHeader(AUTH_HEADER);
		return header != null && "authrequired".equalsIgnoreCase(header.getValue());
	}

	/**
	 * Fetches the work items of the given project areas (all if empty) modified at or after the timestamp (all if
	 * negative), matching the additional Reportable REST API filter (if not empty).
	 */
	public List<WorkItem> fetchModifiedWorkItems(List<String> projects, long lastScanTimestamp,
			List<String> customFieldNames, String additionalFieldFilter) throws BugTrackerException {
		List<String> conditions = new ArrayList<>();
		if (!projects.isEmpty()) {
			List<String> projectConditions = new ArrayList<>();
			for (String project : projects) {
				// Quotes in project names are escaped with a backslash, e.g. a'b becomes
				// projectArea/name='a\'b'.
				projectConditions.add("projectArea/name='" + project.replace("'", "\\'") + "'");
			}
			// The project conditions are parenthesized so their ORs bind before the ANDs joining
			// the other conditions.
			conditions.add("(" + String.join(" or ", projectConditions) + ")");
		}
		// Only a negative timestamp drops the time bound; 0 still filters from the epoch.
		if (lastScanTimestamp >= 0) {
			SimpleDateFormat format = new SimpleDateFormat(DATE_FORMAT);
			// The timestamp is formatted in UTC, e.g. 0 becomes "1970-01-01T00:00:00.000+0000".
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			conditions.add("modified>=" + format.format(new Date(lastScanTimestamp)));
		}
		if (!StringUtils.isEmpty(additionalFieldFilter)) {
			// The extra filter is inserted verbatim, in parentheses so it is ANDed as a whole.
			conditions.add("(" + additionalFieldFilter + ")");
		}
		String filter = "";
		if (!conditions.isEmpty()) {
			// With no conditions the path has no brackets and matches all work items. Otherwise it
			// looks like "[(projectArea/name='A' or projectArea/name='B') and modified>=...]".
			filter = "[" + String.join(" and ", conditions) + "]";
		}
		return query("workitem/workItem" + filter + "/(" + ITEM_FIELDS + ")", customFieldNames);
	}

	/** Fetches the work item with the given id including its history (in {@link WorkItem#itemHistory}). */
	public WorkItem fetchWorkItemHistory(long id, List<String> customFieldNames) throws BugTrackerException {
		// The history states are requested as a nested field of the single item with this id.
		List<WorkItem> items = query(
				"workitem/workItem[id=" + id + "]/(" + ITEM_FIELDS + "|itemHistory/(" + ITEM_FIELDS + "))",
				customFieldNames);
		if (items.isEmpty()) {
			throw new BugTrackerException("Work item " + id + " not found.");
		}
		return items.get(0);
	}

	/** Runs the query, following all result pages. */
	private List<WorkItem> query(String fields, List<String> customFieldNames) throws BugTrackerException {
		// Logs in lazily on the first query; later queries reuse the session.
		if (!loggedIn) {
			forceLogin();
		}
		List<WorkItem> result = new ArrayList<>();
		try {
			// URIBuilder encodes the field expression, including brackets, quotes and pipes, as
			// one query parameter.
			String url = new URIBuilder(baseUrl + "/rpt/repository/workitem").setParameter("fields", fields)
					.setParameter("size", String.valueOf(PAGE_SIZE)).build().toString();
			while (url != null) {
				logger.debug("Querying RTC: " + url);
				Element root = fetchXml(url);
				for (Element itemElement : children(root, "workItem")) {
					// Top-level items always carry their own id, so 0 serves only as a placeholder
					// parent.
					result.add(parseWorkItem(itemElement, customFieldNames, 0));
				}
				url = null;
				// The root names the next page with rel="next" and href. getAttribute returns ""
				// for a missing attribute, so the loop ends on the last page.
				if ("next".equals(root.getAttribute("rel")) && !root.getAttribute("href").isEmpty()) {
					url = root.getAttribute("href");
				}
			}
		} catch (URISyntaxException e) {
			throw new BugTrackerException("Invalid query URL: " + e.getMessage(), e);
		}
		return result;
	}

	/** Fetches the URL and returns the root element of the XML response. */
	private Element fetchXml(String url) throws BugTrackerException {
		HttpGet get = new HttpGet(url);
		get.setHeader("Accept", "text/xml");
		try (CloseableHttpResponse response = client.execute(get)) {
			// A login demand is treated as a failed query; no new login is attempted.
			if (isAuthRequired(response) || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				EntityUtils.consume(response.getEntity());
				throw new BugTrackerException("Query failed: " + response.getStatusLine() + " for " + url);
			}
			try (InputStream content = response.getEntity().getContent()) {
				return createDocumentBuilder().parse(content).getDocumentElement();
			}
		} catch (IOException | SAXException | ParserConfigurationException e) {
			throw new BugTrackerException("Could not read work items from " + url + ": " + e.getMessage(), e);
		}
	}

	/** Creates a parser that does not load external entities. */
	private static DocumentBuilder createDocumentBuilder() throws ParserConfigurationException {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Any DOCTYPE makes parsing fail. A parser that lacks this feature makes setFeature throw
		// ParserConfigurationException, which also ends in BugTrackerException.
		factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		// An empty value permits no protocol for loading external DTDs.
		factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
		return factory.newDocumentBuilder();
	}

	/** Parses a work item element; the id of history entries is inherited from the parent. */
	private WorkItem parseWorkItem(Element element, List<String> customFieldNames, long parentId) {
		WorkItem item = new WorkItem();
		String id = childText(element, "id");
		// History entries carry no id of their own and take the parent's. The id is trimmed before
		// parsing, and a non-numeric id throws NumberFormatException.
		item.id = StringUtils.isEmpty(id) ? parentId : Long.parseLong(id.trim());
		item.summary = childText(element, "summary");
		item.description = childText(element, "description");
		item.creationDate = childText(element, "creationDate");
		item.modified = childText(element, "modified");
		item.href = baseUrl + "/resource/itemName/com.ibm.team.workitem.WorkItem/" + item.id;
		// If an element repeats, the values of the last one win.
		for (Element owner : children(element, "owner")) {
			item.owner.name = childText(owner, "name");
			item.owner.userId = childText(owner, "userId");
		}
		for (Element creator : children(element, "creator")) {
			item.creator.name = childText(creator, "name");
			item.creator.userId = childText(creator, "userId");
		}
		for (Element state : children(element, "state")) {
			item.state.name = childText(state, "name");
			// The group is never null, so callers can compare it without a null check.
			item.state.group = StringUtils.emptyIfNull(childText(state, "group"));
		}
		for (Element extensionElement : children(element, "allExtensions")) {
			WorkItem.Extension extension = new WorkItem.Extension();
			extension.key = childText(extensionElement, "key");
			extension.displayName = childText(extensionElement, "displayName");
			extension.displayValue = StringUtils.emptyIfNull(childText(extensionElement, "displayValue"));
			// An extension is kept if either its key or its display name is among the requested
			// custom fields.
			if (customFieldNames.contains(extension.key) || customFieldNames.contains(extension.displayName)) {
				item.customAttributes.add(extension);
			}
		}
		for (Element historyElement : children(element, "itemHistory")) {
			// History is parsed recursively with this item's id as the parent id.
			item.itemHistory.add(parseWorkItem(historyElement, customFieldNames, item.id));
		}
		return item;
	}

	/** Returns the child elements with the given name. */
	private static List<Element> children(Element parent, String name) {
		List<Element> result = new ArrayList<>();
		// Only direct children are searched, so equally named elements deeper in the tree are
		// ignored.
		for (Node child = parent.getFirstChild(); child != null; child = child.getNextSibling()) {
			if (child instanceof Element && name.equals(child.getNodeName())) {
				result.add((Element) child);
			}
		}
		return result;
	}

	/** Returns the text of the first child element with the given name, or null. */
	private static String childText(Element parent, String name) {
		List<Element> children = children(parent, name);
		if (children.isEmpty()) {
			return null;
		}
		// getTextContent joins all descendant text, and an empty element gives "" rather than
		// null.
		return children.get(0).getTextContent();
	}

	/** Closes the HTTP client. */
	@Override
	public void close() throws IOException {
		client.close();
	}
}
