/*
 * Builds a one-commit project whose file name and class name differ, runs the content
 * synchronizer, then runs the code search synchronizer on that output plus a hand-written
 * repository log entry. It then serves the storage over HTTP and expects autocompletion to offer
 * the file name for one prefix and the content token for another. The order is required: the code
 * search synchronizer takes the token element delta that the content synchronizer returns,
 * together with the log delta.
 */
package com.melnevo.service.search;

import static org.junit.Assert.assertTrue;

import com.melnevo.index.MelnevoTestServer;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.ProfileProjectRunner;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.service.ServiceServer;

/** Calls the search autocompletion service over HTTP on the code search the code search synchronizer built. */
public class SearchAutocompletionServiceTest {

	/** Holds the worker's temporary directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A search term is completed from the file names as well as from the file contents of a commit. */
	@Test
	public void testSearchTermCompletedFromFileNameAndContent() throws Exception {
		ProfileProjectRunner runner = new ProfileProjectRunner(folder.getRoot(), ELanguage.JAVA);
		// The file name Zebra and the class name Stripes share no prefix, so each of the two
		// queries below can only be answered from one source: the name or the content.
		CommitDescriptor commit = runner.commit(1000, Map.of("Zebra.java", "class Stripes {}\n"));
		// Only the TokenElementIndex entry of the returned delta map is kept; it names the content
		// keys changed by this commit and is handed to the code search synchronizer.
		KeyDelta content = runner.run(runner.trigger("ContentIndexSynchronizer"), commit,
				Map.of(BasicTokenElementIndex.INDEX_NAME, runner.contentDelta)).get(TokenElementIndex.INDEX_NAME);
		// The log entry for the commit is written directly into the project index, because no
		// trigger run here fills the repository log.
		runner.project.openProjectIndex(RepositoryLogIndex.class, null)
				.setEntry(new RepositoryLogEntry("r1", commit, "Add zebra", "ann", 1, 0, 0, "repo"));
		// The log delta lists the commit's timestamp-branch key as its only key, with an empty
		// second list.
		KeyDelta log = new KeyDelta(List.of(new StorageKey(commit.toTimestampBranchKey())), List.of());
		runner.run(runner.trigger("CodeSearchSynchronizer"), commit,
				Map.of(TokenElementIndex.INDEX_NAME, content, RepositoryLogIndex.INDEX_NAME, log));
		// The server is stopped in the finally block, so a failed assertion still releases it.
		ServiceServer server = ProfileProjectRunner.startServer(runner.storage);
		try {
			MelnevoTestServer client = new MelnevoTestServer(server.getPort());
			// The answer is checked for the quoted name "Zebra.java", so the prefix "Zeb" must
			// complete to the full file name, extension included.
			String names = client.get("search-autocomplete?token=Zeb&project=p");
			assertTrue(names, names.contains("\"Zebra.java\""));
			// The class is written Stripes in the code, but the lower-case prefix "stri" is
			// expected to yield the lower-cased token "stripes".
			String contents = client.get("search-autocomplete?token=stri&project=p");
			assertTrue(contents, contents.contains("\"stripes\""));
		} finally {
			server.stopServer();
		}
	}
}
