package org.solmerio.lib.commons.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/** Runs external processes and collects their output. */
public class ProcessUtils {

	/**
	 * Runs the process without a time limit. The input (may be null) is written to the process's standard input as
	 * UTF-8. Standard output and error are read as UTF-8.
	 */
	public static ExecutionResult execute(ProcessBuilder builder, String input) throws IOException {
		// -1 means no time limit.
		return execute(builder, input, -1);
	}

	/**
	 * Runs the process like {@link #execute(ProcessBuilder, String)}, but fails with the exception created by the
	 * factory from an error message if the process cannot be started, runs longer than the given number of seconds
	 * (negative for no limit) or ends with a non-zero exit code.
	 */
	public static <X extends Exception> ExecutionResult executeOrThrow(ProcessBuilder builder, String input,
			int timeoutSeconds, Function<String, X> exceptionFactory) throws X {
		ExecutionResult result;
		try {
			result = execute(builder, input, timeoutSeconds);
		} catch (IOException e) {
			throw exceptionFactory.apply("Could not execute " + builder.command() + ": " + e.getMessage());
		}
		if (result.timedOut) {
			// Checked before the exit code, since a timed-out run always carries -1.
			throw exceptionFactory.apply("Process " + builder.command() + " timed out after " + timeoutSeconds + "s");
		}
		if (result.returnCode != 0) {
			throw exceptionFactory.apply("Process " + builder.command() + " failed with exit code "
					+ result.returnCode + ": " + result.stderr);
		}
		return result;
	}

	/** Runs the process, killing it after the given number of seconds (negative for no limit). */
	private static ExecutionResult execute(ProcessBuilder builder, String input, int timeoutSeconds)
			throws IOException {
		Process process = builder.start();
		// Both readers start before any input is written. A process that fills its output pipe
		// while we still write could otherwise block both sides forever.
		StreamReader stdout = new StreamReader(process.getInputStream());
		StreamReader stderr = new StreamReader(process.getErrorStream());
		stdout.start();
		stderr.start();
		// Closing stdin, even with null input, sends end-of-file, so processes that read their
		// input can end.
		try (OutputStream stdin = process.getOutputStream()) {
			if (input != null) {
				stdin.write(input.getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			// the process may end without reading its input; its outputs are still collected
		}
		boolean timedOut = false;
		try {
			if (timeoutSeconds < 0) {
				process.waitFor();
			} else if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
				timedOut = true;
				// The joins below still wait until the killed process's pipes are closed.
				process.destroyForcibly();
			}
			// Joining makes the readers' content visible to this thread; read it only after these
			// joins.
			stdout.join();
			stderr.join();
		} catch (InterruptedException e) {
			process.destroyForcibly();
			// Restores the interrupt flag for callers after it was cleared by the exception.
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted while waiting for " + builder.command(), e);
		}
		// exitValue() is only valid once the process has ended; after a timeout it may still be
		// shutting down, so -1 is used.
		int returnCode = timedOut ? -1 : process.exitValue();
		return new ExecutionResult(stdout.getContent(), stderr.getContent(), returnCode, timedOut);
	}

	/** Thread that reads a stream completely, so the process never blocks on a full pipe. */
	private static class StreamReader extends Thread {

		/** The stream to read. */
		private final InputStream stream;

		/** The content read. */
		private String content = "";

		/** Constructor. */
		public StreamReader(InputStream stream) {
			this.stream = stream;
			// Daemon, so a reader stuck on an open pipe never keeps the JVM alive.
			setDaemon(true);
		}

		/** {@inheritDoc} */
		@Override
		public void run() {
			try (InputStream in = stream) {
				content = FileSystemUtils.readStreamUTF8(in);
			} catch (IOException e) {
				// the process closed its stream; keep what could be read
			}
		}

		/** Returns the content read (call after the thread has ended). */
		public String getContent() {
			return content;
		}
	}

	/** The outcome of a process run. */
	public static class ExecutionResult {

		/** The standard output. */
		private final String stdout;

		/** The standard error output. */
		private final String stderr;

		/** The exit code (-1 if the process was killed after a timeout). */
		private final int returnCode;

		/** Whether the process was killed because it ran too long. */
		private final boolean timedOut;

		/** Constructor. */
		private ExecutionResult(String stdout, String stderr, int returnCode, boolean timedOut) {
			this.stdout = stdout;
			this.stderr = stderr;
			this.returnCode = returnCode;
			this.timedOut = timedOut;
		}

		/** Returns the standard output. */
		public String getStdout() {
			return stdout;
		}

		/** Returns the standard error output. */
		public String getStderr() {
			return stderr;
		}

		/** Returns the exit code (-1 if the process was killed after a timeout). */
		public int getReturnCode() {
			return returnCode;
		}
	}
}
