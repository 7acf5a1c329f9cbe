package org.solmerio.engine.index.repository.filesystem;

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

/** Reads a local folder through the file system connector and the change retriever. */
public class FileSystemRepositoryConnectorTest {

	/** Holds the folder read. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The first run imports all included files (an unlicensed language is left out); a later run records edits,
	 * additions and deletions, and the content is served from the cache.
	 */
	@Test
	public void testImportAndUpdate() throws Exception {
		File dir = folder.getRoot();
		write("a.csv", "one");
		write("sub/b.csv", "two");
		write("sub/C.java", "class C {}");
		ChangeRetrieverRun run = new ChangeRetrieverRun();

		CommitDescriptor first = run.next(connect(dir, run));
		assertEquals(Map.of("a.csv", ERepositoryChangeType.ADD, "sub/b.csv", ERepositoryChangeType.ADD),
				run.changesOf(first));
		assertNull(run.next(connect(dir, run)));

		// the next connection takes the current time as its revision
		Thread.sleep(5);
		write("a.csv", "changed");
		new File(dir, "a.csv").setLastModified(System.currentTimeMillis() + 2000);
		write("new.csv", "three");
		Files.delete(new File(dir, "sub/b.csv").toPath());
		IRepositoryConnection connection = connect(dir, run);
		CommitDescriptor second = run.next(connection);
		assertEquals(Map.of("a.csv", ERepositoryChangeType.EDIT, "new.csv", ERepositoryChangeType.ADD, "sub/b.csv",
				ERepositoryChangeType.DELETE), run.changesOf(second));
		assertEquals("File system update", run.log.getEntry(second).getMessage().replaceAll(" <.*", ""));
		List<byte[]> content = connection.getContent(List.of("a.csv", "new.csv"),
				new CommitTreeRevision(Long.toString(second.getTimestamp()), "default"));
		assertEquals("changed", new String(content.get(0), StandardCharsets.UTF_8));
		assertEquals("three", new String(content.get(1), StandardCharsets.UTF_8));
	}

	/** After a later run edited a file, its content at the earlier revision is the content read in that run. */
	@Test
	public void testContentAtEarlierRevision() throws Exception {
		write("a.csv", "one");
		ChangeRetrieverRun run = new ChangeRetrieverRun();
		CommitDescriptor first = run.next(connect(folder.getRoot(), run));

		Thread.sleep(5);
		write("a.csv", "changed");
		new File(folder.getRoot(), "a.csv").setLastModified(System.currentTimeMillis() + 2000);
		IRepositoryConnection connection = connect(folder.getRoot(), run);
		run.next(connection);
		List<byte[]> content = connection.getContent(List.of("a.csv"),
				new CommitTreeRevision(Long.toString(first.getTimestamp()), "default"));
		assertEquals("one", new String(content.get(0), StandardCharsets.UTF_8));
	}

	/** Creates a connection as the connector processor does in each change retriever run. */
	private static IRepositoryConnection connect(File dir, ChangeRetrieverRun run) throws Exception {
		FileSystemRepositoryConnector connector = new FileSystemRepositoryConnector();
		connector.init(new ProcessorInfoMock());
		connector.connectionIdentifier = "repo";
		connector.baseDirectory = dir;
		connector.addCodeIncludePattern("**");
		connector.setFileSystemCacheIndex(run.storage.openStore("fs-cache"));
		connector.repositoryLogIndex = run.log;
		return connector.process();
	}

	/** Writes a file below the folder. */
	private void write(String path, String content) throws Exception {
		File file = new File(folder.getRoot(), path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
	}
}
