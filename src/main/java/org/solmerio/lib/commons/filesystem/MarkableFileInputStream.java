package org.solmerio.lib.commons.filesystem;

import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;

/** Wraps a file input stream and supports mark/reset without a read limit by repositioning the file channel. */
public class MarkableFileInputStream extends FilterInputStream {

	/** The underlying stream. */
	private final FileInputStream fileStream;

	/** The marked position or -1 if no mark is set. */
	private long mark = -1;

	/** Constructor. */
	public MarkableFileInputStream(FileInputStream fileStream) {
		super(fileStream);
		this.fileStream = fileStream;
	}

	/** {@inheritDoc} */
	@Override
	public boolean markSupported() {
		return true;
	}

	/** Marks the current position; the read limit is ignored as any position can be restored. */
	@Override
	public synchronized void mark(int readLimit) {
		try {
			// FilterInputStream reads straight through the file stream, so the channel position
			// equals the stream position.
			mark = fileStream.getChannel().position();
		} catch (IOException e) {
			// The mark is cleared so that reset fails instead of jumping to an earlier, stale
			// position.
			mark = -1;
		}
	}

	/** {@inheritDoc} */
	@Override
	public synchronized void reset() throws IOException {
		if (mark < 0) {
			throw new IOException("No mark set");
		}
		// Moving the channel also moves the file stream. The mark stays, so reset can be repeated.
		fileStream.getChannel().position(mark);
	}
}
