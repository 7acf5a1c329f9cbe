package org.solmerio.lib.commons.io;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;

/** Utility methods for Java object serialization. */
public class SerializationUtils {

	/** Serializes the object (which must be serializable) into a byte array. */
	public static byte[] serializeToByteArray(Object object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		// Closing flushes the stream's buffered data; calling toByteArray before that could return
		// an incomplete stream.
		try (ObjectOutputStream output = new ObjectOutputStream(bytes)) {
			output.writeObject(object);
		}
		return bytes.toByteArray();
	}

	/**
	 * Returns a deep copy of the object created by serializing and deserializing it. Classes are resolved with the
	 * given class loader. Fails with an {@link IllegalStateException} if the object cannot be copied this way.
	 */
	@SuppressWarnings("unchecked")
	public static <T> T cloneBySerialization(T object, ClassLoader classLoader) {
		// Every object in the graph must be serializable. Otherwise the write fails and is
		// reported as IllegalStateException.
		try (ObjectInputStream input = new ClassLoaderObjectInputStream(
				new ByteArrayInputStream(serializeToByteArray(object)), classLoader)) {
			return (T) input.readObject();
		} catch (IOException | ClassNotFoundException e) {
			throw new IllegalStateException("Could not clone " + object + " by serialization", e);
		}
	}

	/** Object input stream that resolves classes with a given class loader. */
	private static class ClassLoaderObjectInputStream extends ObjectInputStream {

		/** The class loader used for resolving classes. */
		private final ClassLoader classLoader;

		/** Constructor. */
		public ClassLoaderObjectInputStream(InputStream input, ClassLoader classLoader) throws IOException {
			super(input);
			this.classLoader = classLoader;
		}

		/** {@inheritDoc} */
		@Override
		protected Class<?> resolveClass(ObjectStreamClass description) throws IOException, ClassNotFoundException {
			// With no loader, default resolution applies.
			if (classLoader == null) {
				return super.resolveClass(description);
			}
			try {
				// Passing false loads the class without running its static initializers.
				return Class.forName(description.getName(), false, classLoader);
			} catch (ClassNotFoundException e) {
				// primitive types and classes only known to the default loader
				return super.resolveClass(description);
			}
		}
	}
}
