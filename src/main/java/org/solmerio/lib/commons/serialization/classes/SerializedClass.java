package org.solmerio.lib.commons.serialization.classes;

import java.io.ObjectStreamConstants;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.serialization.SerializedEntityBase;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;

/**
 * A class descriptor of a serialization stream. Its fields are kept in the order the format requires: primitive
 * fields first, each group sorted by name. Changing the fields does not change the values stored in objects, which
 * are addressed by field position.
 */
public class SerializedClass extends SerializedEntityBase {

	/** The fully qualified class name (null for a dynamic proxy class). */
	private String name;

	/** The serial version UID. */
	private long serialVersionUid;

	/** The flags (see {@link ObjectStreamConstants}, e.g. SC_SERIALIZABLE). */
	private byte flags;

	/** The fields. */
	private final List<SerializedField> fields = new ArrayList<>();

	/** The class annotation: byte[] block data and handles of objects (0 for null). */
	private final List<Object> annotation = new ArrayList<>();

	/** The handle of the super class descriptor or 0 if there is none. */
	private int superClassHandle;

	/** The interface names of a dynamic proxy class or null for a normal class. */
	private List<String> proxyInterfaces;

	/** Creates a class without fields and without super class. */
	public SerializedClass(String name, long serialVersionUid, byte flags, SerializedEntityPool pool) {
		super(pool);
		this.name = name;
		this.serialVersionUid = serialVersionUid;
		this.flags = flags;
	}

	/** Returns the class name. */
	public String getName() {
		return name;
	}

	/** Sets the class name. */
	public void setName(String name) {
		this.name = name;
	}

	/** Returns the serial version UID. */
	public long getSerialVersionUid() {
		return serialVersionUid;
	}

	/** Sets the serial version UID. */
	public void setSerialVersionUid(long serialVersionUid) {
		this.serialVersionUid = serialVersionUid;
	}

	/** Returns the flags. */
	public byte getFlags() {
		return flags;
	}

	/** Sets the flags. */
	public void setFlags(byte flags) {
		this.flags = flags;
	}

	/** Returns whether the flag (e.g. {@link ObjectStreamConstants#SC_WRITE_METHOD}) is set. */
	public boolean hasFlag(int flag) {
		// Any bit in common counts, so a mask of several flags tests for at least one of them.
		return (flags & flag) != 0;
	}

	/** Returns the fields (unmodifiable view). */
	public List<SerializedField> getFields() {
		// The view follows later changes to the list, which go through addField, appendField and
		// removeField.
		return Collections.unmodifiableList(fields);
	}

	/** Adds the field at the position required by the field order. */
	public void addField(SerializedField field) {
		int index = 0;
		// Insertion goes after every field that compares equal or lower, so a duplicate name lands
		// after the existing one. E.g. adding long c to [int a, String b] gives [a, c, b].
		while (index < fields.size() && compare(fields.get(index), field) <= 0) {
			index++;
		}
		// Object values are positional, so callers must shift the values of later fields at
		// getFieldIndex.
		fields.add(index, field);
	}

	/** Adds the field at the end, keeping the order of a parsed stream. */
	public void appendField(SerializedField field) {
		// No sorting and no duplicate check; the caller keeps the format's order.
		fields.add(field);
	}

	/** Orders primitive fields before object fields, then by name. */
	private static int compare(SerializedField field1, SerializedField field2) {
		if (field1.isPrimitive() != field2.isPrimitive()) {
			return field1.isPrimitive() ? -1 : 1;
		}
		// Names compare by UTF-16 code units, so uppercase names sort before lowercase ones.
		return field1.getName().compareTo(field2.getName());
	}

	/** Removes the field with the given name if it exists. */
	public void removeField(String fieldName) {
		// Removes every field of that name; stored values are not touched, so their positions no
		// longer match until adjusted.
		fields.removeIf(field -> field.getName().equals(fieldName));
	}

	/** Returns the index of the field with the given name or -1. */
	public int getFieldIndex(String fieldName) {
		for (int i = 0; i < fields.size(); i++) {
			if (fields.get(i).getName().equals(fieldName)) {
				return i;
			}
		}
		return -1;
	}

	/** Returns the class annotation (modifiable): byte[] block data and object handles. */
	public List<Object> getAnnotation() {
		return annotation;
	}

	/** Returns the handle of the super class descriptor or 0. */
	public int getSuperClassHandle() {
		return superClassHandle;
	}

	/** Sets the handle of the super class descriptor (0 for none). */
	public void setSuperClassHandle(int superClassHandle) {
		this.superClassHandle = superClassHandle;
	}

	/** Returns the super class or null. */
	public SerializedClass getSuperClass() {
		return getPool().getEntity(superClassHandle, SerializedClass.class);
	}

	/** Returns the interface names of a dynamic proxy class or null for a normal class. */
	public List<String> getProxyInterfaces() {
		return proxyInterfaces;
	}

	/** Makes this class a dynamic proxy class with the given interfaces. */
	public void setProxyInterfaces(List<String> proxyInterfaces) {
		this.proxyInterfaces = proxyInterfaces;
	}
}
