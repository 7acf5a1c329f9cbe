package org.solmerio.lib.commons.serialization;

import static java.io.ObjectStreamConstants.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedField;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedArrayObject;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumObject;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/**
 * Writes serialized entities as a Java object serialization stream that {@link java.io.ObjectInputStream} can read.
 * Each entity reachable from the roots is written once; further uses are written as references.
 */
public class SerializedEntitySerializer {

	/** The bytes written. */
	private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

	/** The stream written to. */
	private final DataOutputStream out = new DataOutputStream(bytes);

	/** The pool the entities come from (known once the first entity is written). */
	private SerializedEntityPool pool;

	/** Stream handles by pool handle of the entities written so far. */
	private final Map<Integer, Integer> streamHandles = new HashMap<>();

	/** Stream handles of the field type strings written so far. */
	private final Map<String, Integer> typeStringHandles = new HashMap<>();

	/** The next stream handle. */
	private int nextHandle = baseWireHandle;

	/**
	 * Writes the root contents, each a {@link SerializedEntityBase}, null or a byte[] of block data (as in
	 * {@link SerializedEntityPool#getRootEntities()}).
	 */
	public static byte[] serializeToBytes(List<Object> roots) throws IOException {
		SerializedEntitySerializer serializer = new SerializedEntitySerializer();
		serializer.out.writeShort(STREAM_MAGIC);
		serializer.out.writeShort(STREAM_VERSION);
		for (Object root : roots) {
			if (root instanceof SerializedEntityBase) {
				// The pool is taken from each entity root; all roots must share one pool, since
				// stream handles are keyed by pool handle.
				serializer.pool = ((SerializedEntityBase) root).getPool();
				serializer.writeObject(((SerializedEntityBase) root).getHandle());
			} else {
				// Non-entity roots: a byte[] becomes block data, null a null reference.
				serializer.writeContent(root);
			}
		}
		serializer.out.flush();
		return serializer.bytes.toByteArray();
	}

	/** Writes block data (byte[]) or an object (handle, null for a null reference). */
	private void writeContent(Object content) throws IOException {
		if (content instanceof byte[]) {
			byte[] data = (byte[]) content;
			// Up to 255 bytes fit the one-byte length of TC_BLOCKDATA; longer data uses the int
			// length of TC_BLOCKDATALONG.
			if (data.length <= 0xFF) {
				out.writeByte(TC_BLOCKDATA);
				out.writeByte(data.length);
			} else {
				out.writeByte(TC_BLOCKDATALONG);
				out.writeInt(data.length);
			}
			out.write(data);
		} else {
			// An Integer is taken as a pool handle, as in annotations.
			writeObject(content == null ? 0 : (Integer) content);
		}
	}

	/** Writes the contents followed by the end of block data marker. */
	private void writeContentsAndEnd(List<Object> contents) throws IOException {
		for (Object content : contents) {
			writeContent(content);
		}
		out.writeByte(TC_ENDBLOCKDATA);
	}

	/** Writes the entity with the pool handle (0 for null). */
	private void writeObject(int handle) throws IOException {
		if (handle == 0) {
			out.writeByte(TC_NULL);
			return;
		}
		// Each entity is written once per serializer; later uses, including cycles back to an
		// entity still being written, become references.
		Integer streamHandle = streamHandles.get(handle);
		if (streamHandle != null) {
			out.writeByte(TC_REFERENCE);
			out.writeInt(streamHandle);
			return;
		}
		SerializedEntityBase entity = pool.getEntity(handle, SerializedEntityBase.class);
		if (entity instanceof SerializedStringObject) {
			writeString(((SerializedStringObject) entity).getValue(), handle);
		} else if (entity instanceof SerializedClass) {
			writeClass((SerializedClass) entity);
		} else if (entity instanceof SerializedObject) {
			writeOrdinaryObject((SerializedObject) entity);
		} else if (entity instanceof SerializedArrayObject) {
			SerializedArrayObject array = (SerializedArrayObject) entity;
			// The class description comes before the array's handle, matching the order in which a
			// reader assigns handles.
			out.writeByte(TC_ARRAY);
			SerializedClass arrayClass = pool.getEntity(array.getClassHandle(), SerializedClass.class);
			writeClass(arrayClass);
			assignHandle(handle);
			out.writeInt(array.getElements().size());
			for (Object element : array.getElements()) {
				// The element type is the class name's second character, as in the parser.
				writeValue(arrayClass.getName().charAt(1), element);
			}
		} else if (entity instanceof SerializedEnumObject) {
			SerializedEnumObject constant = (SerializedEnumObject) entity;
			// Enum order: class description, then the constant's handle, then its name string.
			out.writeByte(TC_ENUM);
			writeObject(constant.getClassHandle());
			assignHandle(handle);
			writeObject(constant.getNameHandle());
		} else {
			throw new IOException("Unknown entity handle " + handle);
		}
	}

	/** Writes a string; a pool handle of 0 marks a field type string, which is shared by value. */
	private void writeString(String value, int handle) throws IOException {
		byte[] utf = encodeModifiedUtf8(value);
		// The limit is on encoded bytes, not chars: 30000 chars of 3 bytes each take 90000 bytes
		// and need TC_LONGSTRING's long length.
		if (utf.length <= 0xFFFF) {
			out.writeByte(TC_STRING);
			out.writeShort(utf.length);
		} else {
			out.writeByte(TC_LONGSTRING);
			out.writeLong(utf.length);
		}
		// Field type strings are not pool entities here, so they are shared by value; a pool
		// string with the same value still gets its own handle.
		if (handle == 0) {
			typeStringHandles.put(value, nextHandle++);
		} else {
			assignHandle(handle);
		}
		out.write(utf);
	}

	/** Writes a class description, or a reference if it has been written already. */
	private void writeClass(SerializedClass serializedClass) throws IOException {
		// A class reached again, e.g. as super class of a second object's class, is written as a
		// reference.
		if (streamHandles.containsKey(serializedClass.getHandle())) {
			writeObject(serializedClass.getHandle());
			return;
		}
		List<String> proxyInterfaces = serializedClass.getProxyInterfaces();
		if (proxyInterfaces != null) {
			out.writeByte(TC_PROXYCLASSDESC);
			// The handle comes right after the type code for proxies and after name and UID for
			// normal classes, as the reader assigns them.
			assignHandle(serializedClass.getHandle());
			out.writeInt(proxyInterfaces.size());
			for (String proxyInterface : proxyInterfaces) {
				out.writeUTF(proxyInterface);
			}
		} else {
			out.writeByte(TC_CLASSDESC);
			out.writeUTF(serializedClass.getName());
			out.writeLong(serializedClass.getSerialVersionUid());
			assignHandle(serializedClass.getHandle());
			out.writeByte(serializedClass.getFlags());
			out.writeShort(serializedClass.getFields().size());
			for (SerializedField field : serializedClass.getFields()) {
				// writeByte keeps the low 8 bits of the char; type codes are ASCII.
				out.writeByte(field.getTypeCode());
				out.writeUTF(field.getName());
				if (!field.isPrimitive()) {
					// Only L and [ fields carry a type string; isPrimitive is true for every other
					// code.
					writeTypeString(((SerializedObjectField) field).getJvmType());
				}
			}
		}
		writeContentsAndEnd(serializedClass.getAnnotation());
		writeObject(serializedClass.getSuperClassHandle());
	}

	/** Writes the type string of an object field, as reference if the same string was written before. */
	private void writeTypeString(String type) throws IOException {
		Integer streamHandle = typeStringHandles.get(type);
		if (streamHandle != null) {
			out.writeByte(TC_REFERENCE);
			out.writeInt(streamHandle);
		} else {
			writeString(type, 0);
		}
	}

	/** Writes an object with its values for each class of its hierarchy. */
	private void writeOrdinaryObject(SerializedObject object) throws IOException {
		out.writeByte(TC_OBJECT);
		writeClass(pool.getEntity(object.getClassHandle(), SerializedClass.class));
		// The object's handle follows its class description and precedes its values, so values may
		// refer back to the object.
		assignHandle(object.getHandle());
		List<SerializedClass> hierarchy = object.getClassHierarchy();
		// Values are positional per class, so each class in the hierarchy needs its own value set.
		if (hierarchy.size() != object.getClassValues().size()) {
			throw new IOException("Object of class " + hierarchy.get(hierarchy.size() - 1).getName() + " has values for "
					+ object.getClassValues().size() + " classes, but " + hierarchy.size() + " classes");
		}
		for (int i = 0; i < hierarchy.size(); i++) {
			SerializedClass serializedClass = hierarchy.get(i);
			SerializedClassValues values = object.getClassValues().get(i);
			// Externalizable classes write only their annotation; others write their fields and,
			// with SC_WRITE_METHOD, their annotation, each annotation closed by the end marker.
			if (!serializedClass.hasFlag(SC_EXTERNALIZABLE)) {
				List<SerializedField> fields = serializedClass.getFields();
				for (int j = 0; j < fields.size(); j++) {
					// Values missing at the end are written as 0, false or a null reference;
					// surplus values are ignored.
					writeValue(fields.get(j).getTypeCode(), j < values.getValues().size() ? values.getValues().get(j) : null);
				}
				if (!serializedClass.hasFlag(SC_WRITE_METHOD)) {
					continue;
				}
			}
			writeContentsAndEnd(values.getAnnotation());
		}
	}

	/** Writes a value of the given type code; null is written as 0 (or false) or as null reference. */
	private void writeValue(char typeCode, Object value) throws IOException {
		// Non-numbers, including null, count as 0; object handles are Integers, so a null object
		// value writes TC_NULL.
		Number number = value instanceof Number ? (Number) value : Integer.valueOf(0);
		switch (typeCode) {
		case 'B':
			out.writeByte(number.byteValue());
			break;
		case 'C':
			out.writeChar(value instanceof Character ? (Character) value : 0);
			break;
		case 'D':
			out.writeDouble(number.doubleValue());
			break;
		case 'F':
			out.writeFloat(number.floatValue());
			break;
		case 'I':
			out.writeInt(number.intValue());
			break;
		case 'J':
			out.writeLong(number.longValue());
			break;
		case 'S':
			out.writeShort(number.shortValue());
			break;
		case 'Z':
			out.writeBoolean(Boolean.TRUE.equals(value));
			break;
		default:
			// Every other code, normally 'L' or '[', writes the value as an object handle.
			writeObject(number.intValue());
		}
	}

	/** Assigns the next stream handle to the entity with the pool handle. */
	private void assignHandle(int handle) {
		// Stream handles must be assigned in exactly the order a reader assigns them, or later
		// references point at the wrong entity.
		streamHandles.put(handle, nextHandle++);
	}

	/** Encodes the string in modified UTF-8 (see {@link java.io.DataOutput}). */
	private static byte[] encodeModifiedUtf8(String value) {
		ByteArrayOutputStream result = new ByteArrayOutputStream(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			// Char 0 is excluded here, so it takes the two-byte form 0xC0 0x80 as modified UTF-8
			// requires.
			if (c >= 0x01 && c <= 0x7F) {
				result.write(c);
			} else if (c <= 0x7FF) {
				result.write(0xC0 | (c >> 6));
				result.write(0x80 | (c & 0x3F));
			} else {
				// Each UTF-16 char is encoded on its own, e.g. 0x20AC as 0xE2 0x82 0xAC; a
				// surrogate pair takes six bytes.
				result.write(0xE0 | (c >> 12));
				result.write(0x80 | ((c >> 6) & 0x3F));
				result.write(0x80 | (c & 0x3F));
			}
		}
		return result.toByteArray();
	}
}
