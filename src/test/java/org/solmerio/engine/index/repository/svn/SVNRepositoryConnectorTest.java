/*
 * Builds a local SVN repository with SVNKit's commit editor, then reads it back through the SVN
 * connector and ChangeRetrieverRun. Revision 1 adds a.csv and dir/b.csv. Revision 2 edits a.csv
 * and deletes dir/b.csv. The repository URL is stored as an account option named "svn", which the
 * connector looks up for its authentication. Each retriever call yields one revision as a commit,
 * until it returns null.
 */
package org.solmerio.engine.index.repository.svn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.core.logging.testutils.ProcessorInfoMock;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.ChangeRetrieverRun;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.tmatesoft.svn.core.SVNURL;
import org.tmatesoft.svn.core.io.ISVNEditor;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;
import org.tmatesoft.svn.core.io.diff.SVNDeltaGenerator;

/** Reads the commits of a local SVN repository through the SVN connector and the change retriever. */
public class SVNRepositoryConnectorTest {

	/** Holds the repository. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Each SVN revision becomes a commit with its author, message and changed files; content is read per revision. */
	@Test
	public void testCommitsAreRead() throws Exception {
		SVNURL url = SVNRepositoryFactory.createLocalRepository(folder.getRoot(), true, false);
		SVNRepository repository = SVNRepositoryFactory.create(url);
		// Editor calls must nest like a tree walk: open the root, change entries, call closeDir
		// once per opened directory, and finish with closeEdit, which commits.
		ISVNEditor editor = repository.getCommitEditor("first", null);
		editor.openRoot(-1);
		sendFile(editor, "a.csv", "one", true);
		editor.addDir("dir", null, -1);
		sendFile(editor, "dir/b.csv", "two", true);
		// The first closeDir closes "dir" and the second closes the root.
		editor.closeDir();
		editor.closeDir();
		editor.closeEdit();
		editor = repository.getCommitEditor("second", null);
		editor.openRoot(-1);
		sendFile(editor, "a.csv", "changed", false);
		// The file is deleted by its path from the root, without opening dir.
		editor.deleteEntry("dir/b.csv", -1);
		editor.closeDir();
		editor.closeEdit();

		ChangeRetrieverRun run = new ChangeRetrieverRun();
		// The option index lives in the run's in-memory storage, next to the retriever's indexes.
		ServerOptionIndex options = new ServerOptionIndex(run.storage.openStore("server-options"));
		AccountCredentialsOption account = new AccountCredentialsOption();
		account.url = url.toString();
		// Registers the account under the name "svn", which setAuthenticationInformation below
		// refers to.
		ServerOptionRegistry.getInstance().putOption("server", "account.credentials", "svn", account, options);
		SVNRepositoryConnector connector = new SVNRepositoryConnector();
		connector.init(new ProcessorInfoMock());
		connector.connectionIdentifier = "svn";
		connector.optionIndex = options;
		connector.setAuthenticationInformation("svn");
		connector.logCacheIndex = new SvnLogCacheIndex(run.storage.openStore("svn-log-cache"));
		connector.addCodeIncludePattern("**");
		IRepositoryConnection connection = connector.process();

		CommitDescriptor first = run.next(connection);
		assertEquals(Map.of("a.csv", ERepositoryChangeType.ADD, "dir/b.csv", ERepositoryChangeType.ADD),
				run.changesOf(first));
		CommitDescriptor second = run.next(connection);
		assertEquals(Map.of("a.csv", ERepositoryChangeType.EDIT, "dir/b.csv", ERepositoryChangeType.DELETE),
				run.changesOf(second));
		assertEquals("second", run.log.getEntry(second).getMessage());
		// Only two revisions exist, so a third call finds nothing.
		assertNull(run.next(connection));
		// Revision 1 on trunk still holds the content before the edit.
		List<byte[]> content = connection.getContent(List.of("a.csv"), new CommitTreeRevision("1", "trunk"));
		assertEquals("one", new String(content.get(0), StandardCharsets.UTF_8));
		connection.close();
	}

	/** Adds or replaces a file in a commit. */
	private static void sendFile(ISVNEditor editor, String path, String content, boolean add) throws Exception {
		// New paths are added, and existing ones are opened for replacement.
		if (add) {
			editor.addFile(path, null, -1);
		} else {
			editor.openFile(path, -1);
		}
		editor.applyTextDelta(path, null);
		// Sends the whole content as a delta against an empty base; passing true makes the
		// generator return the checksum that closeFile expects.
		String checksum = new SVNDeltaGenerator().sendDelta(path,
				new ByteArrayInputStream(content.getBytes(StandardCharsets.UTF_8)), editor, true);
		editor.closeFile(path, checksum);
	}
}
