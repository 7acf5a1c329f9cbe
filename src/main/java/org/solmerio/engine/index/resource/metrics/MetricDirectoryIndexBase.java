/*
 * Stores MetricDirectoryEntry values in a key-value store by converting each entry to and from
 * bytes with MetricsSerializationUtils over data streams. It also collects the entries under a key
 * prefix. I/O failures in either direction are rethrown as StorageException. The prefix lookup
 * runs store.scan with a callback that decodes a value only when its key is not hidden and passes
 * the caller's filter.
 */
package org.solmerio.engine.index.resource.metrics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.function.Predicate;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.persistence.index.ValueIndexBase;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.ExceptionHandlingKeyValueCallbackBase;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for metric directory indices.
 */
public abstract class MetricDirectoryIndexBase extends
		ValueIndexBase<MetricDirectoryEntry> {

	/** Constructor. */
	protected MetricDirectoryIndexBase(IStore store) {
		super(store);
	}

	/** {@inheritDoc} */
	@Override
	protected MetricDirectoryEntry byteArrayToValue(byte[] valueBytes)
			throws StorageException {
		try (DataInputStream input = new DataInputStream(
				new ByteArrayInputStream(valueBytes))) {
			return MetricsSerializationUtils
					.deserializeMetricDirectoryEntry(input);
		} catch (IOException exception) {
			// A malformed or truncated byte array ends up here, so callers only ever see storage
			// errors.
			throw new StorageException(exception);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected byte[] valueToByteArray(MetricDirectoryEntry value)
			throws StorageException {
		try (ByteArrayOutputStream byteOutput = new ByteArrayOutputStream()) {
			try (DataOutputStream output = new DataOutputStream(byteOutput)) {
				MetricsSerializationUtils.serializeMetricDirectoryEntry(value,
						output);
				// Pushes every written byte into byteOutput before its buffer is copied.
				output.flush();
				return byteOutput.toByteArray();
			}
		} catch (IOException exception) {
			throw new StorageException(exception);
		}
	}

	/**
	 * Returns all entries and their keys, having keys starting with the given
	 * prefix and the given filter returning <code>true</code> when applied to
	 * their keys.
	 */
	public PairList<String, MetricDirectoryEntry> getFilteredEntriesStartingWith(
			String prefix, Predicate<String> keyFilter)
			throws StorageException {
		final PairList<String, MetricDirectoryEntry> result = new PairList<>();
		// Exceptions raised inside the callback are held by the wrapper, so they must be rethrown
		// after the scan.
		ExceptionHandlingKeyValueCallbackBase callbackWrapper = new ExceptionHandlingKeyValueCallbackBase() {

			/** {@inheritDoc} */
			protected void callbackWithException(byte[] keyBytes,
					byte[] valueBytes) throws StorageException {
				String key = StringUtils.bytesToString(keyBytes);
				// Hidden or rejected keys return early, before any value bytes are decoded.
				if (isHiddenKey(key) || !keyFilter.test(key)) {
					return;
				}
				// Guards the shared result list in case the store invokes the callback from
				// several threads.
				synchronized (result) {
					result.add(key, byteArrayToValue(valueBytes));
				}
			}

		};
		// Only keys beginning with the prefix bytes are visited, so prefix "src/" reaches "src/a"
		// but not "test/a".
		store.scan(StringUtils.stringToBytes(prefix), callbackWrapper);
		// Without this call a decoding failure during the scan would be lost and a partial result
		// returned.
		callbackWrapper.throwCaughtException();
		return result;
	}

}
