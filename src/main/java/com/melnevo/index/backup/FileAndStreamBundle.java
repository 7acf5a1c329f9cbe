package com.melnevo.index.backup;

import java.io.BufferedOutputStream;
import java.io.File;

/** Bundles a file and an output stream for that file so that both are handled together. */
public class FileAndStreamBundle implements AutoCloseable {
    /** File. */
    private final File file;
    /** OutputStream. */
    private final BufferedOutputStream outputStream;

    /** Sole constructor. */
    public FileAndStreamBundle(File file, BufferedOutputStream outputStream) {
        this.file = file;
        this.outputStream = outputStream;
    }

    /** Get File. */
    public File getFile() {
        return file;
    }

    /** Get OutputStream. */
    public BufferedOutputStream getOutStream() {
        return outputStream;
    }

    /** {@inheritDoc} */
    @Override
    public void close() throws Exception {
        // Closing only closes the stream; the file itself is left in place.
        outputStream.close();
    }
}
