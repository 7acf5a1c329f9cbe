package org.solmerio.engine.index.resource.metrics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Map;

import org.solmerio.engine.index.shared.MetricDirectoryEntry;

/**
 * Compact binary form of {@link MetricDirectoryEntry}s: the path, the values and the values of the children. Doubles
 * and longs are written directly, other values with Java serialization.
 */
public class MetricsSerializationUtils {

	/** Tag of a null value. */
	private static final byte NULL_TAG = 0;

	/** Tag of a double value. */
	private static final byte DOUBLE_TAG = 1;

	/** Tag of a long value. */
	private static final byte LONG_TAG = 2;

	/** Tag of a serialized object. */
	private static final byte OBJECT_TAG = 3;

	/** Writes the entry. */
	public static void serializeMetricDirectoryEntry(MetricDirectoryEntry entry, DataOutputStream output)
			throws IOException {
		// The layout is the path, the value array, the child count, and then a name and value
		// array per child. deserializeMetricDirectoryEntry reads the fields in exactly this order.
		// writeUTF fails on text longer than 65535 encoded bytes.
		output.writeUTF(entry.getUniformPath());
		writeValues(entry.getValues(), output);
		if (!entry.hasChildren()) {
			// A zero count is still written, so the reader always finds a count after the values.
			output.writeInt(0);
			return;
		}
		output.writeInt(entry.getChildMetricsMap().size());
		for (Map.Entry<String, Object[]> child : entry.getChildMetricsMap().entrySet()) {
			output.writeUTF(child.getKey());
			writeValues(child.getValue(), output);
		}
	}

	/** Reads an entry written by {@link #serializeMetricDirectoryEntry(MetricDirectoryEntry, DataOutputStream)}. */
	public static MetricDirectoryEntry deserializeMetricDirectoryEntry(DataInputStream input) throws IOException {
		MetricDirectoryEntry entry = new MetricDirectoryEntry(input.readUTF(), readValues(input));
		int childCount = input.readInt();
		for (int i = 0; i < childCount; i++) {
			entry.setChildMetrics(input.readUTF(), readValues(input));
		}
		return entry;
	}

	/** Writes a value array. */
	private static void writeValues(Object[] values, DataOutputStream output) throws IOException {
		// Each value is a one-byte tag and its payload. A null has no payload, a double or long
		// has 8 bytes, and any other object has a 4-byte length and its bytes. For example, [1.5,
		// null] takes 4 + 9 + 1 = 14 bytes.
		output.writeInt(values.length);
		for (Object value : values) {
			if (value == null) {
				output.writeByte(NULL_TAG);
			} else if (value instanceof Double) {
				output.writeByte(DOUBLE_TAG);
				output.writeDouble((Double) value);
			} else if (value instanceof Long) {
				output.writeByte(LONG_TAG);
				output.writeLong((Long) value);
			} else {
				output.writeByte(OBJECT_TAG);
				// Each object gets its own stream, so its length-prefixed bytes can be decoded on
				// their own.
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				try (ObjectOutputStream objectOutput = new ObjectOutputStream(bytes)) {
					objectOutput.writeObject(value);
				}
				output.writeInt(bytes.size());
				output.write(bytes.toByteArray());
			}
		}
	}

	/** Reads a value array. */
	private static Object[] readValues(DataInputStream input) throws IOException {
		// The array starts filled with nulls, so a null tag needs no assignment. Any tag other
		// than the four known ones fails the read.
		Object[] values = new Object[input.readInt()];
		for (int i = 0; i < values.length; i++) {
			byte tag = input.readByte();
			if (tag == DOUBLE_TAG) {
				values[i] = input.readDouble();
			} else if (tag == LONG_TAG) {
				values[i] = input.readLong();
			} else if (tag == OBJECT_TAG) {
				byte[] bytes = new byte[input.readInt()];
				input.readFully(bytes);
				try (ObjectInputStream objectInput = new ObjectInputStream(new ByteArrayInputStream(bytes))) {
					values[i] = objectInput.readObject();
				} catch (ClassNotFoundException e) {
					throw new IOException("Unknown class of metric value", e);
				}
			} else if (tag != NULL_TAG) {
				throw new IOException("Unknown value tag " + tag);
			}
		}
		return values;
	}
}
