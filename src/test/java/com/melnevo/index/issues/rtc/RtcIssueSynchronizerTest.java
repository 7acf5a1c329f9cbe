/*
 * Starts an in-process HTTP server that answers RTC work-item requests with two fixed XML work
 * items, syncs a project against it and then reads the result back. The server picks its answer
 * from the decoded query string, so list, history and bad requests each get their own body. The
 * synchronizer trigger runs twice, and the commit returned by the first run is passed to the
 * second. The server is stopped before the issue index and the issue query service are read, so
 * both can only see what the sync stored.
 */
package com.melnevo.index.issues.rtc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnevo.index.MelnevoTestServer;
import com.melnevo.index.issues.IssueIndex;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.solmerio.engine.index.run.LicensedProjectRun;
import org.solmerio.engine.index.run.ProfileProjectRunner;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.MelnevoIssue;

/**
 * Syncs the work items of an RTC project through its issue synchronizer trigger, from a local RTC server, and queries
 * them with the issue query service.
 */
public class RtcIssueSynchronizerTest {

	/**
	 * A project without a field filter expression queries without extra filter and stores the work items; issue
	 * queries with like and comparisons on a custom field that one item lacks answer the other item.
	 */
	@Test
	public void testSyncWithoutFieldFilterAndQuery() throws Exception {
		// Item 8 has no allExtensions element, so it lacks the Component field; every Component
		// query below must therefore answer item 7 alone.
		String other = "<workItem><id>8</id><summary>Slow</summary><description>d</description>"
				+ "<creationDate>2026-12-01T11:00:00.000+0000</creationDate>"
				+ "<modified>2026-12-02T11:00:00.000+0000</modified><owner><name>Ann</name><userId>ann</userId></owner>"
				+ "<creator><name>Bob</name><userId>bob</userId></creator>"
				+ "<state><name>Open</name><group>open</group></state>";
		String item = "<workItem><id>7</id><summary>Crash on save</summary><description>d</description>"
				+ "<creationDate>2026-12-01T10:00:00.000+0000</creationDate>"
				+ "<modified>2026-12-02T10:00:00.000+0000</modified><owner><name>Ann</name><userId>ann</userId></owner>"
				+ "<creator><name>Bob</name><userId>bob</userId></creator>"
				+ "<state><name>Open</name><group>open</group></state><allExtensions><key>comp</key>"
				+ "<displayName>Component</displayName><displayValue>core</displayValue></allExtensions>";
		// Port 0 lets the system choose a free port, which is read back through getAddress to
		// build the account URL.
		HttpServer rtc = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		rtc.createContext("/", exchange -> {
			// String.valueOf turns a missing query into the text null instead of throwing, so
			// decode always gets a string.
			String query = URLDecoder.decode(String.valueOf(exchange.getRequestURI().getRawQuery()),
					StandardCharsets.UTF_8);
			int status = 200;
			String body = "<workitem/>";
			// A query containing "(null)" gets status 400, so a sync that writes an unset field
			// filter into the query as the text null fails instead of storing items.
			if (query.contains("(null)")) {
				status = 400;
			} else if (query.contains("itemHistory")) {
				// The history body repeats the asked item inside itemHistory; the regex removes
				// only one-character ids such as 7 or 8, and the replace drops the opening tag,
				// whose closing tag ends the body.
				String history = query.contains("id=7") ? item : other;
				body = "<workitem>" + history + "<itemHistory>" + history.replaceAll("<id>.</id>", "")
						.replace("<workItem>", "") + "</itemHistory></workItem></workitem>";
			} else if (query.contains("workitem/workItem")) {
				// Neither item string carries its closing tag, so the list answer appends one
				// after each.
				body = "<workitem>" + item + "</workItem>" + other + "</workItem></workitem>";
			}
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// The length is taken from the encoded bytes, not from the string's characters, so it
			// matches what is written.
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		rtc.start();

		LicensedProjectRun run = new LicensedProjectRun(RtcBugTrackerConnectorDescriptor.class);
		run.storeAccount("rtc", "http://127.0.0.1:" + rtc.getAddress().getPort() + "/ccm");
		run.createProject(true, "p", "IBM RTC/Jazz", "Account", "rtc", "Custom Fields", "Component -> false");
		// the first run only schedules the synchronization at its commit
		CommitDescriptor hint = run.runTrigger("p", RtcIssueSynchronizer.class.getName(), null);
		// This second run, handed the commit from the first run, performs the sync.
		run.runTrigger("p", RtcIssueSynchronizer.class.getName(), hint);
		rtc.stop(0);

		MelnevoIssue issue = run.project("p").openProjectIndex(IssueIndex.class, null).getValue("7");
		assertEquals("Crash on save", issue.getSubject());
		assertEquals("Ann", issue.getAssignee());
		MelnevoTestServer server = new MelnevoTestServer(ProfileProjectRunner.startServer(run.storage).getPort());
		// Item 7's value "core" matches the regex co.* and sorts after a and before z, while item
		// 8 has no value, so each query must give a result size of 1.
		for (String query : new String[] { "Component ~ \"co.*\"", "Component > a", "Component < z" }) {
			String result = server.get("p/p/issue-query/?query=" + URLEncoder.encode(query, StandardCharsets.UTF_8));
			assertTrue(result, result.startsWith("{\"resultSize\":1,") && result.contains("Crash on save"));
		}
	}
}
