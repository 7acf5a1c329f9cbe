package org.solmerio.engine.index.repository.svn;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import org.tmatesoft.svn.core.SVNErrorMessage;
import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;

/**
 * Base class of queries of a repository at a revision that are split into tasks run by a {@link SvnRepositoryExecutor}.
 * Tasks may submit further tasks; {@link #waitForCompletion()} waits for all of them.
 */
/* package */abstract class SvnQueryTaskBase {

	/** The queried repository. */
	protected final SVNRepository repository;

	/** The queried revision. */
	protected final long revision;

	/** The executor running the tasks. */
	protected final SvnRepositoryExecutor repositoryExecutor;

	/** The futures of the submitted tasks. */
	protected final List<Future<?>> futures = Collections.synchronizedList(new ArrayList<>());

	/** Constructor. */
	protected SvnQueryTaskBase(SVNRepository repository, long revision, SvnRepositoryExecutor repositoryExecutor) {
		this.repository = repository;
		this.revision = revision;
		this.repositoryExecutor = repositoryExecutor;
	}

	/** Waits until all submitted tasks (including those submitted meanwhile) are done; rethrows their failures. */
	public void waitForCompletion() throws SVNException {
		// Index of the next future to wait for. The size is re-read on every pass, so futures
		// added by running tasks are awaited too.
		int done = 0;
		while (true) {
			Future<?> future;
			// The size check and get must run under the list's own lock, or another thread could
			// add between them.
			synchronized (futures) {
				if (done >= futures.size()) {
					return;
				}
				future = futures.get(done);
			}
			try {
				future.get();
			} catch (InterruptedException e) {
				// Restores the interrupt flag that future.get() cleared, so callers can still see
				// it.
				Thread.currentThread().interrupt();
				throw new SVNException(SVNErrorMessage.UNKNOWN_ERROR_MESSAGE, e);
			} catch (ExecutionException e) {
				// The first failure ends the wait; later futures are then not awaited.
				if (e.getCause() instanceof SVNException) {
					throw (SVNException) e.getCause();
				}
				throw new SVNException(SVNErrorMessage.UNKNOWN_ERROR_MESSAGE, e.getCause());
			}
			done++;
		}
	}
}
