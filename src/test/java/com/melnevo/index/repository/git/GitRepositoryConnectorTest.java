/*
 * Builds a three-commit git repository with JGit in a temporary folder and registers its file URL
 * as the server account "acc". Descriptor validation is tried for an existing and a missing
 * branch. A GitRepositoryConnector is then set up by hand and its commits are pulled one at a time
 * through ChangeRetrieverRun, checking change types, author, message and file content at a
 * revision. The commit helper stamps each commit one second apart from a fixed base, so the order
 * and timestamps stay the same on every run.
 */
package com.melnevo.index.repository.git;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.eclipse.jgit.api.Git;
import org.eclipse.jgit.lib.PersonIdent;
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

/** Reads the commits of a git repository made with JGit through the git descriptor, connector and change retriever. */
public class GitRepositoryConnectorTest {

	/** Holds the repository. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * The descriptor accepts the repository only with an existing branch; the connection imports the commits oldest
	 * first with their changes, authors and messages and serves the content of a revision.
	 */
	@Test
	public void testValidateAndImportCommits() throws Exception {
		File dir = folder.newFolder("repo");
		try (Git git = Git.init().setDirectory(dir).call()) {
			commit(git, 1, "first", "a.csv", "one", "b/c.csv", "two");
			commit(git, 2, "second", "a.csv", "changed", "d.csv", "three");
			// git rm removes the file from both the index and the work tree, so the third commit
			// records only this deletion.
			git.rm().addFilepattern("b/c.csv").call();
			commit(git, 3, "third");
		}
		ChangeRetrieverRun run = new ChangeRetrieverRun();
		// The option index lives in the run's storage, so the descriptors and the connector read
		// the same stored account.
		ServerOptionIndex options = new ServerOptionIndex(run.storage.openStore("server-options"));
		AccountCredentialsOption account = new AccountCredentialsOption();
		account.url = "file://" + dir.getAbsolutePath();
		ServerOptionRegistry.getInstance().putOption("server", "account.credentials", "acc", account, options);
		validate(options, "master");
		// The AssertionError is not a ConnectorValidationException, so it passes the catch and
		// fails the test when the missing branch is accepted.
		try {
			validate(options, "dev");
			throw new AssertionError("missing branch accepted");
		} catch (ConnectorValidationException e) {
			// expected
		}

		GitRepositoryConnector connector = new GitRepositoryConnector();
		connector.init(new ProcessorInfoMock());
		connector.connectionIdentifier = "git";
		connector.url = account.url;
		// The pattern ** includes every path, so all the csv files show up as changes.
		connector.addCodeIncludePattern("**");
		connector.setAuthenticationInformation("acc");
		connector.optionIndex = options;
		connector.gitInfoIndex = new GitRepositoryInfoIndex(run.storage.openStore("git-info"));
		// The connector's fields are set as its processor would set them before process opens the
		// connection.
		IRepositoryConnection connection = connector.process();

		// next hands out commits oldest first and returns null once none are left, as the fourth
		// call checks.
		CommitDescriptor first = run.next(connection);
		assertEquals(Map.of("a.csv", ERepositoryChangeType.ADD, "b/c.csv", ERepositoryChangeType.ADD),
				run.changesOf(first));
		CommitDescriptor second = run.next(connection);
		assertEquals(Map.of("a.csv", ERepositoryChangeType.EDIT, "d.csv", ERepositoryChangeType.ADD),
				run.changesOf(second));
		CommitDescriptor third = run.next(connection);
		assertEquals(Map.of("b/c.csv", ERepositoryChangeType.DELETE), run.changesOf(third));
		assertNull(run.next(connection));
		// The repository has only the branch that Git init created, which the validation above
		// accepted as master.
		assertEquals("master", third.getBranchName());
		assertEquals("second", run.log.getEntry(second).getMessage().trim());
		assertEquals("Ann", run.log.getEntry(second).getAuthor());
		// The revision id is taken from the second commit's log entry, so the content read must be
		// the edited text "changed".
		CommitTreeRevision revision = new CommitTreeRevision(run.log.getEntry(second).getRevision(), "master");
		assertEquals("changed", new String(connection.getContent(List.of("a.csv"), revision).get(0),
				StandardCharsets.UTF_8));
	}

	/** Creates a descriptor for the account and branch and validates it. */
	private static void validate(ServerOptionIndex options, String branch) throws Exception {
		// A fresh descriptor is built for each branch, and init must run before validate so that
		// it can read the account from the options.
		GitRepositoryConnectorDescriptor descriptor = new GitRepositoryConnectorDescriptor(
				new AccountCredentials("acc"), branch);
		descriptor.codeIncludePatterns.add("**");
		descriptor.init(options);
		descriptor.validate();
	}

	/** Writes the files (path, content pairs), stages all and commits at the given second. */
	private static void commit(Git git, int second, String message, String... pathsAndContents) throws Exception {
		// The varargs array alternates path and content, so it steps by two; an odd length would
		// fail at i + 1.
		for (int i = 0; i < pathsAndContents.length; i += 2) {
			File file = new File(git.getRepository().getWorkTree(), pathsAndContents[i]);
			// mkdirs creates nested folders such as b for b/c.csv before the file is written.
			file.getParentFile().mkdirs();
			Files.write(file.toPath(), pathsAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
		}
		git.add().addFilepattern(".").call();
		// The time is the base plus the given seconds; for example second 2 gives
		// 1_500_000_002_000 ms, one second after commit 1.
		PersonIdent ann = new PersonIdent("Ann", "ann@example.org", new Date(1_500_000_000_000L + second * 1000L),
				TimeZone.getTimeZone("UTC"));
		git.commit().setMessage(message).setAuthor(ann).setCommitter(ann).call();
	}
}
