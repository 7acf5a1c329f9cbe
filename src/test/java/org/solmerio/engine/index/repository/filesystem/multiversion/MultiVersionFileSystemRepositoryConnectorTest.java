/*
 * Checks the multi-version connector, which reads each top-level folder as one version. A plain
 * number names a timestamp on the default branch. A name of the form
 * branch_timestamp_parentBranch_parentTimestamp puts the version on its own branch with the named
 * parent. One connection is built and then polled repeatedly through ChangeRetrieverRun, giving
 * one commit per call until null. Each commit's changes are compared against its parent version.
 */
package org.solmerio.engine.index.repository.filesystem.multiversion;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.core.logging.testutils.ProcessorInfoMock;
import org.solmerio.engine.index.repository.ChangeRetrieverRun;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;

/** Reads a folder of versions through the multi-version file system connector and the change retriever. */
public class MultiVersionFileSystemRepositoryConnectorTest {

	/** Holds the versions. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Each version folder becomes a commit whose changes are the difference to its parent: the previous version of its
	 * branch, or the parent named in the folder name.
	 */
	@Test
	public void testVersionsBecomeCommits() throws Exception {
		// Version 200 edits a.csv, keeps b.csv unchanged and adds c.csv, relative to version 100.
		write("100/a.csv", "1");
		write("100/b.csv", "2");
		write("200/a.csv", "1 changed");
		write("200/b.csv", "2");
		write("200/c.csv", "3");
		// Branch feature at 300, with parent default at 100; it keeps a.csv unchanged and lacks
		// b.csv, so its only change is that deletion.
		write("feature_300_default_100/a.csv", "1");
		MultiVersionFileSystemRepositoryConnector connector = new MultiVersionFileSystemRepositoryConnector();
		connector.init(new ProcessorInfoMock());
		connector.connectionIdentifier = "versions";
		connector.baseDirectory = folder.getRoot();
		connector.branchingEnabled = true;
		// ".*" admits every branch folder, and "**" includes every file inside it.
		connector.addBranchIncludePattern(".*");
		connector.addCodeIncludePattern("**");
		// The connection is created once and shared by all the retriever calls below.
		IRepositoryConnection connection = connector.process();
		ChangeRetrieverRun run = new ChangeRetrieverRun();

		// Commits arrive in timestamp order: 100, then 200, then 300.
		CommitDescriptor commit = run.next(connection);
		assertEquals(new CommitDescriptor("default", 100), commit);
		assertEquals(Map.of("a.csv", ERepositoryChangeType.ADD, "b.csv", ERepositoryChangeType.ADD),
				run.changesOf(commit));
		commit = run.next(connection);
		assertEquals(new CommitDescriptor("default", 200), commit);
		assertEquals(Map.of("a.csv", ERepositoryChangeType.EDIT, "c.csv", ERepositoryChangeType.ADD),
				run.changesOf(commit));
		commit = run.next(connection);
		assertEquals(new CommitDescriptor("feature", 300), commit);
		// c.csv does not count as a change here because the parent is version 100, not 200.
		assertEquals(Map.of("b.csv", ERepositoryChangeType.DELETE), run.changesOf(commit));
		assertNull(run.next(connection));

		// The revision "default:200" names both the branch and the timestamp of the version to
		// read.
		List<byte[]> content = connection.getContent(List.of("a.csv"), new CommitTreeRevision("default:200", "default"));
		assertEquals("1 changed", new String(content.get(0), StandardCharsets.UTF_8));
	}

	/** Writes a file below the folder. */
	private void write(String path, String content) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
	}
}
