package org.solmerio.lib.commons.serialization;

import static java.io.ObjectStreamConstants.*;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.serialization.classes.SerializedClass;
import org.solmerio.lib.commons.serialization.classes.SerializedField;
import org.solmerio.lib.commons.serialization.classes.SerializedObjectField;
import org.solmerio.lib.commons.serialization.objects.SerializedArrayObject;
import org.solmerio.lib.commons.serialization.objects.SerializedClassValues;
import org.solmerio.lib.commons.serialization.objects.SerializedEnumObject;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;

/**
 * Parses a Java object serialization stream (as written by {@link java.io.ObjectOutputStream}) into a
 * {@link SerializedEntityPool} without loading any of the classes. Class objects, exceptions in the stream and
 * externalizable classes of the old protocol version 1 are not supported.
 */
public class SerializedEntityParser {

	/** The stream read. */
	private final DataInputStream in;

	/** The pool filled. */
	private final SerializedEntityPool pool = new SerializedEntityPool();

	/** The pool handles by stream handle (stream handles start at {@link java.io.ObjectStreamConstants#baseWireHandle}). */
	private final List<Integer> poolHandles = new ArrayList<>();

	/** Constructor. */
	private SerializedEntityParser(byte[] data) {
		in = new DataInputStream(new ByteArrayInputStream(data));
	}

	/** Parses the serialized data. */
	public static SerializedEntityPool parse(byte[] data) throws IOException {
		SerializedEntityParser parser = new SerializedEntityParser(data);
		// Only streams of exactly STREAM_VERSION are accepted; data shorter than four bytes ends
		// in an EOFException.
		if (parser.in.readShort() != STREAM_MAGIC || parser.in.readShort() != STREAM_VERSION) {
			throw new IOException("Not a Java serialization stream of version " + STREAM_VERSION);
		}
		// For a byte array stream, available() is the exact number of unread bytes, so every
		// top-level content is read to the end.
		while (parser.in.available() > 0) {
			Object content = parser.readContent();
			if (content instanceof Integer) {
				// Pool handle 0 yields null here, so a null reference becomes a null root; block
				// data stays a byte[].
				content = parser.pool.getEntity((Integer) content, SerializedEntityBase.class);
			}
			parser.pool.getRootEntities().add(content);
		}
		return parser.pool;
	}

	/** Reads block data (returned as byte[]) or an object (returned as handle), or null at the end of block data. */
	private Object readContent() throws IOException {
		byte code = in.readByte();
		switch (code) {
		case TC_ENDBLOCKDATA:
			return null;
		case TC_BLOCKDATA:
			return readBytes(in.readUnsignedByte());
		case TC_BLOCKDATALONG:
			return readBytes(in.readInt());
		case TC_RESET:
			// A reset restarts stream handles at baseWireHandle; entities already in the pool stay
			// there with their pool handles.
			poolHandles.clear();
			return readContent();
		default:
			return readObject(code);
		}
	}

	/** Reads contents up to the end of block data marker. */
	private void readContentsUntilEnd(List<Object> contents) throws IOException {
		for (Object content = readContent(); content != null; content = readContent()) {
			contents.add(content);
		}
	}

	/** Reads the given number of bytes. */
	private byte[] readBytes(int length) throws IOException {
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		return bytes;
	}

	/** Reads the object starting with the given type code and returns its pool handle (0 for null). */
	private int readObject(byte code) throws IOException {
		switch (code) {
		case TC_NULL:
			return 0;
		case TC_REFERENCE:
			// Stream handles count from baseWireHandle, so the first entity with a handle has
			// index 0 here.
			int index = in.readInt() - baseWireHandle;
			if (index < 0 || index >= poolHandles.size()) {
				throw new IOException("Invalid reference to handle " + (index + baseWireHandle));
			}
			return poolHandles.get(index);
		case TC_STRING:
			return newHandle(new SerializedStringObject(readModifiedUtf8(in.readUnsignedShort()), pool));
		case TC_LONGSTRING:
			return newHandle(new SerializedStringObject(readModifiedUtf8(in.readLong()), pool));
		case TC_CLASSDESC:
		case TC_PROXYCLASSDESC:
			return readClassDescription(code);
		case TC_OBJECT:
			return readOrdinaryObject();
		case TC_ARRAY:
			return readArray();
		case TC_ENUM:
			// The stream assigns the constant's handle after its class description but before its
			// name string. The constant needs the name's handle to be created, so its slot is
			// reserved first and filled in below.
			int enumClassHandle = readObject(in.readByte());
			int slot = reserveHandle();
			SerializedEnumObject constant = new SerializedEnumObject(enumClassHandle, readObject(in.readByte()), pool);
			poolHandles.set(slot, constant.getHandle());
			return constant.getHandle();
		default:
			throw new IOException("Unsupported type code in serialization stream: " + code);
		}
	}

	/** Reads a class description after its type code. */
	private int readClassDescription(byte code) throws IOException {
		SerializedClass serializedClass;
		if (code == TC_PROXYCLASSDESC) {
			// A proxy class takes its stream handle right after the type code, before its
			// interface names.
			serializedClass = new SerializedClass(null, 0, (byte) 0, pool);
			newHandle(serializedClass);
			List<String> interfaces = new ArrayList<>();
			for (int count = in.readInt(); count > 0; count--) {
				interfaces.add(in.readUTF());
			}
			serializedClass.setProxyInterfaces(interfaces);
		} else {
			String name = in.readUTF();
			serializedClass = new SerializedClass(name, in.readLong(), (byte) 0, pool);
			// The stream handle is assigned after name and UID but before the field type strings,
			// annotation and super class, which take later handles.
			newHandle(serializedClass);
			serializedClass.setFlags(in.readByte());
			for (int count = in.readShort(); count > 0; count--) {
				char typeCode = (char) in.readByte();
				String fieldName = in.readUTF();
				// Object and array fields are followed by their type as a string object, which may
				// be a reference to an earlier string.
				if (typeCode == 'L' || typeCode == '[') {
					int typeHandle = readObject(in.readByte());
					SerializedStringObject type = pool.getEntity(typeHandle, SerializedStringObject.class);
					if (type == null) {
						throw new IOException("Missing type of field " + fieldName + " in class " + name);
					}
					// appendField keeps the stream's order instead of re-sorting.
					serializedClass.appendField(new SerializedObjectField(fieldName, type.getValue()));
				} else {
					serializedClass.appendField(new SerializedField(typeCode, fieldName));
				}
			}
		}
		readContentsUntilEnd(serializedClass.getAnnotation());
		serializedClass.setSuperClassHandle(readObject(in.readByte()));
		return serializedClass.getHandle();
	}

	/** Reads an object after its type code. */
	private int readOrdinaryObject() throws IOException {
		// The class description is read before the object takes its stream handle, as in the
		// stream, so it gets the lower handles.
		SerializedObject object = new SerializedObject(readObject(in.readByte()), new ArrayList<>(), pool);
		newHandle(object);
		// Data is read per class in the order getClassHierarchy returns; the serializer writes it
		// in the same order.
		for (SerializedClass serializedClass : object.getClassHierarchy()) {
			SerializedClassValues values = new SerializedClassValues(0);
			object.getClassValues().add(values);
			if (serializedClass.hasFlag(SC_EXTERNALIZABLE)) {
				// Without SC_BLOCK_DATA the external data has no end marker, and its length cannot
				// be known without the class.
				if (!serializedClass.hasFlag(SC_BLOCK_DATA)) {
					throw new IOException("Externalizable data of protocol version 1 is not supported");
				}
				readContentsUntilEnd(values.getAnnotation());
				continue;
			}
			for (SerializedField field : serializedClass.getFields()) {
				values.getValues().add(readValue(field.getTypeCode()));
			}
			if (serializedClass.hasFlag(SC_WRITE_METHOD)) {
				readContentsUntilEnd(values.getAnnotation());
			}
		}
		return object.getHandle();
	}

	/** Reads an array after its type code. */
	private int readArray() throws IOException {
		int classHandle = readObject(in.readByte());
		SerializedClass arrayClass = pool.getEntity(classHandle, SerializedClass.class);
		// The element type is the second character of the class name, so the name needs at least
		// two characters; proxy classes have no name.
		if (arrayClass == null || arrayClass.getName() == null || arrayClass.getName().length() < 2) {
			throw new IOException("Array without valid class description");
		}
		SerializedArrayObject array = new SerializedArrayObject(classHandle, pool);
		newHandle(array);
		// E.g. "[I" gives 'I', "[Ljava.lang.String;" gives 'L' and "[[I" gives '[', so nested
		// arrays are read as object handles.
		char elementType = arrayClass.getName().charAt(1);
		for (int size = in.readInt(); size > 0; size--) {
			array.getElements().add(readValue(elementType));
		}
		return array.getHandle();
	}

	/** Reads a value of the given type code: a boxed primitive or an object handle. */
	private Object readValue(char typeCode) throws IOException {
		// Primitives come back boxed in their wrapper type; objects come back as Integer pool
		// handles, so an 'I' value and a handle differ only by type code.
		switch (typeCode) {
		case 'B':
			return in.readByte();
		case 'C':
			return in.readChar();
		case 'D':
			return in.readDouble();
		case 'F':
			return in.readFloat();
		case 'I':
			return in.readInt();
		case 'J':
			return in.readLong();
		case 'S':
			return in.readShort();
		case 'Z':
			return in.readBoolean();
		case 'L':
		case '[':
			return readObject(in.readByte());
		default:
			throw new IOException("Invalid type code " + typeCode);
		}
	}

	/** Reserves the next stream handle; the pool handle is set later. */
	private int reserveHandle() {
		// 0 marks the slot as not yet filled.
		poolHandles.add(0);
		return poolHandles.size() - 1;
	}

	/** Assigns the next stream handle to the entity and returns the entity's pool handle. */
	private int newHandle(SerializedEntityBase entity) {
		poolHandles.add(entity.getHandle());
		return entity.getHandle();
	}

	/** Reads a string of the given length in bytes in modified UTF-8 (see {@link java.io.DataInput}). */
	private String readModifiedUtf8(long length) throws IOException {
		// The byte array read next is limited to int length.
		if (length > Integer.MAX_VALUE) {
			throw new IOException("String too long: " + length);
		}
		byte[] bytes = readBytes((int) length);
		StringBuilder result = new StringBuilder(bytes.length);
		int i = 0;
		try {
			while (i < bytes.length) {
				int b = bytes[i] & 0xFF;
				if (b < 0x80) {
					result.append((char) b);
					i++;
				} else if ((b & 0xE0) == 0xC0) {
					result.append((char) (((b & 0x1F) << 6) | (bytes[i + 1] & 0x3F)));
					i += 2;
				} else if ((b & 0xF0) == 0xE0) {
					result.append((char) (((b & 0x0F) << 12) | ((bytes[i + 1] & 0x3F) << 6) | (bytes[i + 2] & 0x3F)));
					i += 3;
				} else {
					throw new IOException("Malformed modified UTF-8 string");
				}
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new EOFException("Truncated modified UTF-8 string");
		}
		return result.toString();
	}
}
