package org.solmerio.engine.persistence.store.util;

import org.solmerio.engine.persistence.store.IKeyValueCallback;
import org.solmerio.engine.persistence.store.StorageException;

/**
 * Base class for scan callbacks whose work may throw a {@link StorageException}. The first exception is kept (further
 * entries are then skipped) and rethrown by {@link #throwCaughtException()} after the scan.
 */
public abstract class ExceptionHandlingKeyValueCallbackBase implements IKeyValueCallback {

	/** The first exception caught, or null. */
	private StorageException caughtException;

	/** {@inheritDoc} */
	@Override
	public synchronized void callback(byte[] key, byte[] value) {
		// After a failure the scan still runs to its end; the remaining entries are only skipped.
		if (caughtException != null) {
			return;
		}
		try {
			callbackWithException(key, value);
		} catch (StorageException e) {
			// Only StorageException is kept; other exceptions leave the callback at once.
			caughtException = e;
		}
	}

	/** Processes one entry. */
	protected abstract void callbackWithException(byte[] key, byte[] value) throws StorageException;

	/** Throws the exception caught during the scan, if any. */
	public void throwCaughtException() throws StorageException {
		// The exception is not cleared, so every later call throws it again.
		if (caughtException != null) {
			throw caughtException;
		}
	}
}
