/*
 * Lays out a folder tree read by the TFS connector: a user file, numbered changeset folders, each
 * with meta.properties and a files tree, and work-item property files. The first test checks that
 * validation rejects a wrong password, then imports both changesets and reads file contents at
 * changeset 2. The second test sets a start date after every changeset and checks that the import
 * still begins with changeset 1. storeAccount must run before descriptor.init, since init reads
 * the account from the option index. connect copies the path suffix, start revision and include
 * patterns from the descriptor onto a hand-built connector.
 */
package com.melnevo.index.repository.tfs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.core.logging.testutils.ProcessorInfoMock;
import org.solmerio.engine.index.configuration.model.AccountCredentials;
import org.solmerio.engine.index.configuration.model.ConnectorValidationException;
import org.solmerio.engine.index.option.AccountCredentialsOption;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.repository.ChangeRetrieverRun;
import org.solmerio.engine.index.repository.IRepositoryConnection;
import org.solmerio.engine.index.repository.committree.CommitTreeRevision;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;

/** Reads a small TFS folder (stand-in layout) through the TFS descriptor, connector and connection. */
public class TFSRepositoryConnectorTest {

	/** Holds the TFS folder. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The descriptor refuses a wrong password; with the right one the first changeset is imported as a whole, the
	 * second gives edit, add and delete with its work item in the message, and the files are read at it.
	 */
	@Test
	public void testReadChangesets() throws Exception {
		// The user file maps user names to passwords, and the descriptor's validation checks the
		// stored password against it.
		write("users.properties", "alice=secret");
		write("changesets/1/meta.properties", "owner=alice\ncomment=Initial\ndate=2024-03-01T10:00:00Z");
		write("changesets/1/files/Proj/a.csv", "one");
		write("changesets/1/files/Proj/b.csv", "two");
		// Other/x.csv lies outside $/Proj, so it must appear in no change set.
		write("changesets/1/files/Other/x.csv", "elsewhere");
		// Changeset 2 deletes b.csv by its full server path and links work item 7, whose folder is
		// written below.
		write("changesets/2/meta.properties",
				"owner=bob\ncomment=Edit\ndate=2024-03-02T10:00:00Z\nworkitems=7\ndeleted=$/Proj/b.csv");
		write("changesets/2/files/Proj/a.csv", "changed");
		write("changesets/2/files/Proj/sub/c.csv", "three");
		write("workitems/7/1.properties", "System.Title=Fix it");

		ChangeRetrieverRun run = new ChangeRetrieverRun();
		ServerOptionIndex options = new ServerOptionIndex(run.storage.openStore(ServerOptionIndex.INDEX_NAME));
		TFSRepositoryConnectorDescriptor descriptor = new TFSRepositoryConnectorDescriptor(new AccountCredentials("tfs"),
				"$/Proj");
		descriptor.codeIncludePatterns.add("**");
		// The start date lies before both changesets, so both are imported.
		descriptor.startRevision = "2024-01-01";
		storeAccount(options, "wrong");
		descriptor.init(options);
		// Validation runs against the wrong stored password and must throw.
		assertThrows(ConnectorValidationException.class, descriptor::validate);
		storeAccount(options, "secret");
		// init is run again after the right password is stored, because validate uses what init
		// read.
		descriptor.init(options);
		descriptor.validate();

		IRepositoryConnection connection = connect(descriptor, options, run);
		CommitDescriptor first = run.next(connection);
		// The commit timestamp is the meta date read as an ISO instant in epoch milliseconds.
		assertEquals(Instant.parse("2024-03-01T10:00:00Z").toEpochMilli(), first.getTimestamp());
		assertEquals(Map.of("a.csv", ERepositoryChangeType.ADD, "b.csv", ERepositoryChangeType.ADD),
				run.changesOf(first));
		CommitDescriptor second = run.next(connection);
		// Paths are relative to $/Proj, so Proj/sub/c.csv becomes sub/c.csv and the deleted
		// $/Proj/b.csv becomes b.csv.
		assertEquals(Map.of("a.csv", ERepositoryChangeType.EDIT, "sub/c.csv", ERepositoryChangeType.ADD, "b.csv",
				ERepositoryChangeType.DELETE), run.changesOf(second));
		// The message is the comment followed by the linked work item id in the form (WI#7); the
		// work item's title is not added.
		assertEquals("Edit (WI#7)", run.log.getEntry(second).getMessage());
		// The author is the changeset's owner, even though that user has no entry in the user
		// file.
		assertEquals("bob", run.log.getEntry(second).getAuthor());
		assertNull(run.next(connection));

		// Revision "2" is the changeset number, and the contents come back in the order the paths
		// were asked for.
		List<byte[]> content = connection.getContent(List.of("a.csv", "sub/c.csv"), new CommitTreeRevision("2", "main"));
		assertEquals("changed", new String(content.get(0), StandardCharsets.UTF_8));
		assertEquals("three", new String(content.get(1), StandardCharsets.UTF_8));
		connection.close();
	}

	/** A start date after the last changeset finds no changeset, so it counts as unset instead of failing. */
	@Test
	public void testStartDateWithoutChangeset() throws Exception {
		write("users.properties", "alice=secret");
		write("changesets/1/meta.properties", "owner=alice\ncomment=Initial\ndate=2024-03-01T10:00:00Z");
		write("changesets/1/files/Proj/a.csv", "one");
		ChangeRetrieverRun run = new ChangeRetrieverRun();
		ServerOptionIndex options = new ServerOptionIndex(run.storage.openStore(ServerOptionIndex.INDEX_NAME));
		storeAccount(options, "secret");
		TFSRepositoryConnectorDescriptor descriptor = new TFSRepositoryConnectorDescriptor(new AccountCredentials("tfs"),
				"$/Proj");
		descriptor.codeIncludePatterns.add("**");
		// No changeset lies after this start date, so the connector treats it as unset and starts
		// from the beginning.
		descriptor.startRevision = "2030-01-01";

		IRepositoryConnection connection = connect(descriptor, options, run);
		// The only changeset is imported in full even though it is dated before the start date.
		assertEquals(Map.of("a.csv", ERepositoryChangeType.ADD), run.changesOf(run.next(connection)));
		connection.close();
	}

	/** Stores the account the descriptor and connector read: the folder's URL, user alice and the password. */
	private void storeAccount(ServerOptionIndex options, String password) throws Exception {
		AccountCredentialsOption account = new AccountCredentialsOption();
		// The account URL is the folder's file URI, which the descriptor and the connector both
		// read from.
		account.url = folder.getRoot().toURI().toString();
		account.username = "alice";
		account.password = password;
		// Storing again under the same name "tfs" replaces the earlier account, which is how the
		// first test swaps the password.
		ServerOptionRegistry.getInstance().putOption("server", "account.credentials", "tfs", account, options);
	}

	/** Creates the connection as the connector processor does, with the parameters the descriptor's trigger sets. */
	private static IRepositoryConnection connect(TFSRepositoryConnectorDescriptor descriptor, ServerOptionIndex options,
			ChangeRetrieverRun run) throws Exception {
		TFSRepositoryConnector connector = new TFSRepositoryConnector();
		connector.init(new ProcessorInfoMock());
		connector.optionIndex = options;
		connector.setAuthenticationInformation("tfs");
		connector.connectionIdentifier = "repository1";
		// The path suffix comes from the descriptor's $/Proj, so the connector maps server paths
		// to relative ones.
		connector.pathSuffix = descriptor.getPathSuffix();
		connector.startDateOrRevision = descriptor.startRevision;
		descriptor.codeIncludePatterns.forEach(connector::addCodeIncludePattern);
		// Both indices are opened in the run's storage, so repeated next calls share their state.
		connector.uniformPathCasingIndex = new UniformPathCasingIndex(run.storage.openStore("path-casing"));
		connector.repositoryInfoIndex = new TfsRepositoryInfoIndex(run.storage.openStore("tfs-repository-infos"));
		return connector.process();
	}

	/** Writes a file below the folder. */
	private void write(String path, String content) throws Exception {
		File file = new File(folder.getRoot(), path);
		// Parent folders are created first, so nested paths such as changesets/2/files/Proj/sub
		// can be written.
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), content);
	}
}
