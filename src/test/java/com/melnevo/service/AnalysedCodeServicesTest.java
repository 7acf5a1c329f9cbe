package com.melnevo.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnevo.index.fileloaders.AnalysisProfileLoader;
import com.melnevo.index.fileloaders.ProjectFileLoader;
import com.melnevo.index.tracking.index.TrackedFindingsIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.File;
import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.core.driver.util.PropertyUtils;
import org.solmerio.engine.index.configuration.GlobalSchemaRegistry;
import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.ParentedCommitDescriptor;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.repository.DirectoryTimestampsIndex;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricTrendIndex;
import org.solmerio.engine.index.run.IndexAwareBlockExecutorBase;
import org.solmerio.engine.index.run.MelnevoSpecificationLoader;
import org.solmerio.engine.index.run.ProfileProjectRunner;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.shared.TrackedFinding;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;
import org.solmerio.engine.persistence.store.util.PartitionedStorageSystem;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.service.ServiceServer;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Calls the services on the code, findings, metrics and repository log of a project (the example project of the
 * README, its stores written at three commits as the analysis writes them) over HTTP as the default user.
 */
public class AnalysedCodeServicesTest {

	/** The commit times. */
	private static final long T1 = 1_000_000, T2 = 2_000_000, T3 = 3_000_000;

	/** The server. */
	private static ServiceServer server;

	/** The project's stores. */
	private static SchemaAwareStorageSystem project;

	/** The global stores. */
	private static SchemaAwareStorageSystem global;

	/** The specification loader of the started bundles. */
	private static MelnevoSpecificationLoader loader;

	/** The default branch of the project. */
	private static String branch;

	/** The client, logged in as the default user. */
	private static HttpClient client = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

	/** The URL of the project services. */
	private static String base;

	/**
	 * Starts the bundles and the server and creates the example project with three commits, their log entries and
	 * the metric values of a file.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		ProfileProjectRunner.startBundles();
		PartitionedStorageSystem storage = new PartitionedStorageSystem(new InMemoryStorageSystem(null));
		GlobalSchemaRegistry.getInstance().getSchema().save(storage.getPartition(IndexUtils.GLOBAL_PARTITION));
		global = IndexUtils.getGlobalPartition(storage);
		loader = ProfileProjectRunner.loader();
		new AnalysisProfileLoader().loadFile(new File("config/example.tsanalysisprofile"), storage, loader);
		new ProjectFileLoader().loadFile(new File("config/example.tsproject"), storage, loader);
		project = new SchemaAwareStorageSystem(storage.getPartition("example"));
		CommitDescriptorIndex commits = project.openProjectIndex(CommitDescriptorIndex.class, null);
		branch = commits.getDefaultBranchName();
		CommitDescriptor parent = null;
		for (long time : new long[] { T1, T2, T3 }) {
			CommitDescriptor commit = new CommitDescriptor(branch, time);
			commits.insertCommit(new ParentedCommitDescriptor(commit, parent == null ? List.of() : List.of(parent)));
			parent = commit;
		}

		RepositoryLogIndex log = project.openProjectIndex(RepositoryLogIndex.class, null);
		MetricTrendIndex trend = project.openProjectIndex(MetricTrendIndex.class, "metric-trend", null);
		for (long time : new long[] { T1, T2, T3 }) {
			String message = "Step " + time;
			if (time == T2) {
				message = "Fixes task #12";
			}
			log.setEntry(new RepositoryLogEntry("r" + time, new CommitDescriptor(branch, time), message, "alice", 1, 0,
					0, "config"));
			Object[] values = { (double) time / T1 };
			ResourceServiceBase.openMetricDirectoryIndex("", project,
					HistoryAccessOption.readHeadWriteTimestamp(branch, time))
					.setValue("B.java", new MetricDirectoryEntry("B.java", values));
			trend.setValues(PairList.zip(List.of("B.java"), List.<Object[]> of(values)),
					new CommitDescriptor(branch, time));
		}

		server = ProfileProjectRunner.startServer(storage);
		String root = "http://localhost:" + server.getPort() + "/";
		base = root + "p/example/";
		assertEquals(200, call("POST", root + "login/admin", "application/json",
				"{\"username\":\"admin\",\"password\":\"admin\"}").statusCode());
	}

	/** Stops the server. */
	@AfterClass
	public static void stopServer() throws Exception {
		server.stopServer();
	}

	/** The content of a Java file as JSON holds what its XML holds (not the shallow entities referring to each other). */
	@Test
	public void testContentAsJson() throws Exception {
		project.openProjectIndex(TokenElementIndex.class, TokenElementIndex.INDEX_NAME,
				HistoryAccessOption.readHeadWriteTimestamp(branch, T1))
				.setValue("A.java", new TokenElementInfo("A.java", ELanguage.JAVA, "class A { void m() { } }",
						List.of()));
		assertTrue(get("content/A.java", "application/xml").contains("<text>class A { void m() { } }</text>"));
		assertEquals("{\"uniformPath\":\"A.java\",\"language\":\"JAVA\",\"text\":\"class A { void m() { } }\","
				+ "\"filterDeletions\":[],\"details\":[]}", get("content/A.java", "application/json"));
	}

	/** A treemap, whose nodes have colors, answers as JSON. */
	@Test
	public void testTreemapAsJson() throws Exception {
		String treemap = get("technology-treemap/?area-metric=0", "application/json");
		assertTrue(treemap, treemap.contains("\"uniformPath\":\"B.java\",\"x\":0.0,\"y\":0.0,\"width\":1000.0"));
		assertTrue(treemap, treemap.contains("\"color\":{\"red\":255,\"green\":255,\"blue\":255,\"alpha\":255}"));
	}

	/** The metric history from the first to the last commit holds each commit's value once. */
	@Test
	public void testMetricHistory() throws Exception {
		assertEquals("[{\"timestamp\":1000000,\"value\":[1.0]},{\"timestamp\":2000000,\"value\":[2.0]},"
				+ "{\"timestamp\":3000000,\"value\":[3.0]}]",
				get("metric-history/B.java?start=" + T1 + "&end=" + T3, "application/json"));
	}

	/** A length longer than the span from an explicit start keeps that start. */
	@Test
	public void testMetricHistoryWithStartAndLength() throws Exception {
		assertEquals("[{\"timestamp\":2000000,\"value\":[2.0]},{\"timestamp\":3000000,\"value\":[3.0]},"
				+ "{\"timestamp\":3000001,\"value\":[3.0]}]",
				get("metric-history/B.java?start=" + T2 + "&end=" + T3 + "&max-milliseconds=" + T3, "application/json"));
	}

	/** With blacklisted=only, only the blacklisted of two findings of a file is listed. */
	@Test
	public void testOnlyBlacklistedFindings() throws Exception {
		ArrayList<TrackedFinding> findings = new ArrayList<>();
		for (String id : new String[] { "F1", "F2" }) {
			IndexFinding finding = new IndexFinding("Code Anomalies", "Empty blocks", "Empty block",
					new ElementLocation("C.java", "C.java"));
			findings.add(new TrackedFinding(finding, id, new CommitDescriptor(branch, T1), "checks"));
		}
		project.openProjectIndex(TrackedFindingsIndex.class, HistoryAccessOption.readHeadWriteTimestamp(branch, T1))
				.setValue("C.java", findings);
		assertEquals(200, call("PUT", base + "finding-blacklist/F2", "application/json",
				"{\"findingId\":\"F2\",\"user\":\"admin\",\"rationale\":\"tolerated\",\"timestamp\":1}")
				.statusCode());
		assertTrue(get("findings/C.java?blacklisted=all", "application/json").contains("\"id\":\"F1\""));
		String only = get("findings/C.java?blacklisted=only", "application/json");
		assertTrue(only, only.startsWith("[{\"id\":\"F2\"") && !only.contains("\"F1\""));
	}

	/** The repository log services read the commits posted as form (a browser's default). */
	@Test
	public void testLogForFormPost() throws Exception {
		String form = "application/x-www-form-urlencoded";
		HttpResponse<String> range = call("POST", base + "repository-log-range/", form,
				branch + ":" + T2 + "---" + branch + ":" + T3);
		assertEquals(range.body(), 200, range.statusCode());
		assertEquals(List.of("r2000000", "r3000000"), revisions(range.body()));
		HttpResponse<String> cutoff = call("POST", base + "repository-log-cutoff", form, "1/newest");
		assertEquals(cutoff.body(), 200, cutoff.statusCode());
		assertEquals(List.of("r3000000"), revisions(cutoff.body()));
	}

	/**
	 * The log of a directory holds the commits that changed files below it, whose times the directory history updater
	 * stores per commit, and not those of a sibling whose name starts with the directory's.
	 */
	@Test
	public void testLogOfDirectory() throws Exception {
		storeDirectoryTimestamps("dir/D.java");
		project.openProjectIndex(DirectoryTimestampsIndex.class, HistoryAccessOption.readHeadWriteTimestamp(branch, T3))
				.setValue("dir2/F.java", new ArrayList<>(List.of("" + T2)));
		HttpResponse<String> log = call("GET", base + "repository-log-directory/dir", "application/xml", null);
		assertEquals(log.body(), 200, log.statusCode());
		assertEquals(List.of("r1000000", "r3000000"), CollectionUtils.sort(revisions(log.body())));
	}

	/** The log of a directory at a commit given as branch and timestamp holds only the commits up to that time. */
	@Test
	public void testLogOfDirectoryAtBranchCommit() throws Exception {
		storeDirectoryTimestamps("lib/E.java");
		HttpResponse<String> log = call("GET", base + "repository-log-directory/lib?t=" + branch + ":" + T2,
				"application/xml", null);
		assertEquals(log.body(), 200, log.statusCode());
		assertEquals(List.of("r1000000"), revisions(log.body()));
	}

	/** The task mapping trigger, as the project creates it, maps the commits whose messages name a task. */
	@Test
	public void testCommitsByTask() throws Exception {
		TriggerIndex triggers = project.openProjectIndex(TriggerIndex.class, null);
		String name = triggers.getAllEntries().extractFirstList().stream()
				.filter(trigger -> trigger.contains("RepositoryCommitTaskMappingSynchronizer")).findFirst().get();
		String description = triggers.getValue(name);
		IndexAwareBlockExecutorBase executor = new IndexAwareBlockExecutorBase(name, description,
				PropertyUtils.parseCqProperties(StringUtils.splitLinesAsList(description))) {
			/** {@inheritDoc} */
			@Override
			protected File getTempDir() {
				return new File(System.getProperty("java.io.tmpdir"));
			}

			/** The delta: the log entries of the three commits were added. */
			@Override
			protected KeyDelta getDeltaForIndex(String indexName) {
				return new KeyDelta(CollectionUtils.map(List.of(T1, T2, T3),
						time -> new StorageKey(new CommitDescriptor(branch, time).toTimestampBranchKey())), List.of());
			}
		};
		executor.setCommit(new ParentedCommitDescriptor(new CommitDescriptor(branch, T3), List.of()));
		executor.execute(loader, project, global);
		assertEquals("[{\"branchName\":\"" + branch + "\",\"timestamp\":2000000}]",
				get("repository-commit-by-task/12", "application/json"));
	}

	/** Stores the directory timestamps of a file changed at T1 and T3, as the directory history updater does. */
	private static void storeDirectoryTimestamps(String path) throws Exception {
		for (long time : new long[] { T1, T3 }) {
			project.openProjectIndex(DirectoryTimestampsIndex.class,
					HistoryAccessOption.readHeadWriteTimestamp(branch, time)).setValue(path,
							new ArrayList<>(time == T1 ? List.of("" + T1) : List.of("" + T1, "" + T3)));
		}
	}

	/** Returns the revisions of the log entries in the XML. */
	private static List<String> revisions(String xml) {
		return CollectionUtils.map(List.of(xml.split("<revision>")).subList(1, xml.split("<revision>").length),
				part -> part.substring(0, part.indexOf('<')));
	}

	/** Returns the answer of a project service, asserting status 200. */
	private static String get(String service, String type) throws Exception {
		HttpResponse<String> response = call("GET", base + service, type, null);
		assertEquals(response.body(), 200, response.statusCode());
		return response.body();
	}

	/** Sends a request accepting the given type, with content if given (sent as form, JSON or XML). */
	private static HttpResponse<String> call(String method, String url, String type, String content)
			throws Exception {
		HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url)).header("Accept", type);
		if (content == null) {
			request.method(method, HttpRequest.BodyPublishers.noBody());
		} else {
			request.header("Content-Type", type).method(method, HttpRequest.BodyPublishers.ofString(content));
		}
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}
}
