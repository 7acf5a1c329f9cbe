package org.solmerio.engine.index.repository;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.TreeMap;

import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.core.logging.testutils.LoggerMock;
import org.solmerio.engine.core.logging.testutils.ProcessorInfoMock;
import org.solmerio.engine.index.core.RichCommitDescriptor;
import org.solmerio.engine.index.repository.committree.CommitTreeIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.ERepositoryChangeType;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.mem.InMemoryStorageSystem;

/**
 * Runs the {@link RepositoryChangeRetriever} on a connection with in-memory indexes, as the change retriever trigger
 * of a repository connector does, and reads back what it stored.
 */
public class ChangeRetrieverRun {

	/** The in-memory storage of the indexes. */
	public final IStorageSystem storage;

	/** The repository log index. */
	public final RepositoryLogIndex log;

	/** The index of retrieved changes. */
	private final RepositoryChangeIndex changes;

	/** Commits the retriever asked to be scheduled and that were not yet run, as the scheduler keeps them. */
	private final Deque<CommitDescriptor> schedulingHints = new ArrayDeque<>();

	/** Constructor. */
	public ChangeRetrieverRun() throws Exception {
		// All stores of this run are opened from this one in-memory storage.
		storage = new InMemoryStorageSystem(null);
		log = new RepositoryLogIndex(storage.openStore("repository-log"));
		changes = new RepositoryChangeIndex(storage.openStore("repositorychanges"));
	}

	/**
	 * Runs the retriever once, for the next commit it asked to be scheduled (if any), and returns the commit it
	 * produced (null if none).
	 */
	public CommitDescriptor next(IRepositoryConnection connection) throws Exception {
		// A fresh retriever for each call, as for each trigger run; between calls the stores and
		// schedulingHints carry the state.
		RepositoryChangeRetriever retriever = new RepositoryChangeRetriever();
		retriever.init(new ProcessorInfoMock() {
			@Override
			public ISolmeRioLogger getLogger() {
				return new LoggerMock() {
					@Override
					public void log(ELogLevel level, Object message) {
						// Routes the two-argument form through the check below, so no error slips
						// past it.
						log(level, message, null);
					}

					@Override
					public void log(ELogLevel level, Object message, Throwable throwable) {
						// the retriever logs failures instead of throwing them
						if (level.compareTo(ELogLevel.ERROR) >= 0) {
							throw new AssertionError(String.valueOf(message), throwable);
						}
					}
				};
			}
		});
		retriever.globalLogIndex = log;
		retriever.localChangeIndex = changes;
		// These two stores are opened anew on each call, by name, from the same storage.
		retriever.commitTreeIndex = new CommitTreeIndex(storage.openStore("commit-tree"));
		retriever.timestampCorrectionIndex = new TimestampCorrectionIndex(storage.openStore("timestamp-corrections"));
		retriever.repositoryConnection = connection;
		// poll returns null when no hint is left, so the first run has no input commit. Hints are
		// taken first in, first out.
		retriever.inputCommit = schedulingHints.poll();
		CommitDescriptor result = retriever.process();
		// instanceof is false for null, so a run that produces no commit adds no hints.
		if (result instanceof RichCommitDescriptor) {
			schedulingHints.addAll(((RichCommitDescriptor) result).getSchedulingHints());
		}
		return result;
	}

	/** Returns the change types by path stored for the given commit. */
	public Map<String, ERepositoryChangeType> changesOf(CommitDescriptor commit) throws Exception {
		// A TreeMap sorts the paths for a stable comparison; a later entry for the same path
		// replaces an earlier one.
		Map<String, ERepositoryChangeType> result = new TreeMap<>();
		for (RepositoryChangeEntry entry : changes.getChanges()) {
			if (entry.getCommit().equals(commit)) {
				result.put(entry.getPath(), entry.getChangeType());
			}
		}
		return result;
	}
}
