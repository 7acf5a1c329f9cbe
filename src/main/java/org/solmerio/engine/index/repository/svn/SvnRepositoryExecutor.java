package org.solmerio.engine.index.repository.svn;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.tmatesoft.svn.core.SVNException;
import org.tmatesoft.svn.core.io.SVNRepository;
import org.tmatesoft.svn.core.io.SVNRepositoryFactory;

/**
 * Runs queries against SVN repositories in parallel. As {@link SVNRepository} sessions are not thread safe, each
 * thread of the pool works with its own session per repository location (with the same authentication as the given
 * repository).
 */
public class SvnRepositoryExecutor {

	/** Number of parallel threads. */
	private static final int THREAD_COUNT = 4;

	/** A query against a repository. */
	@FunctionalInterface
	public interface ISvnRepositoryTask<T> {

		/** Runs the query with the (thread's own) repository session. */
		T run(SVNRepository repository) throws SVNException;
	}

	/** The thread pool. */
	private final ExecutorService executor = Executors.newFixedThreadPool(THREAD_COUNT, runnable -> {
		Thread thread = new Thread(runnable, "SVN query");
		// Daemon threads keep the JVM from being held open if shutdown is never called.
		thread.setDaemon(true);
		return thread;
	});

	/** The sessions of the pool threads, by repository location. */
	private final ThreadLocal<Map<String, SVNRepository>> sessions = ThreadLocal.withInitial(HashMap::new);

	/** All sessions created by the pool threads, to be closed on shutdown. */
	private final ConcurrentLinkedQueue<SVNRepository> allSessions = new ConcurrentLinkedQueue<>();

	/** Submits a task to be run with a session for the location of the given repository. */
	public <T> Future<T> submit(ISvnRepositoryTask<T> task, SVNRepository repository) {
		// The session is looked up inside the pool thread, so the ThreadLocal in getSession yields
		// that worker's own session.
		return executor.submit(() -> task.run(getSession(repository)));
	}

	/** Returns the current thread's session for the location of the repository. */
	private SVNRepository getSession(SVNRepository repository) throws SVNException {
		// Keyed by location string: repositories with the same location share one session per
		// thread, with the authentication of whichever created it first.
		String location = repository.getLocation().toString();
		SVNRepository session = sessions.get().get(location);
		if (session == null) {
			session = SVNRepositoryFactory.create(repository.getLocation());
			session.setAuthenticationManager(repository.getAuthenticationManager());
			sessions.get().put(location, session);
			// Also recorded here because the per-thread maps can't be reached from shutdown.
			allSessions.add(session);
		}
		return session;
	}

	/** Stops the threads and closes their sessions. */
	public void shutdown() {
		// Interrupts running tasks and drops queued ones; the executor accepts no tasks
		// afterwards.
		executor.shutdownNow();
		SVNRepository session;
		while ((session = allSessions.poll()) != null) {
			session.closeSession();
		}
	}
}
