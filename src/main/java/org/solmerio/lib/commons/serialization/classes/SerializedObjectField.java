package org.solmerio.lib.commons.serialization.classes;

/** A field of an object or array type, whose type is given in JVM notation (e.g. "Ljava/lang/String;"). */
public class SerializedObjectField extends SerializedField {

	/** The type in JVM notation. */
	private final String jvmType;

	/** Constructor. */
	public SerializedObjectField(String name, String jvmType) {
		// The type code is the first character of the JVM type, e.g. 'L' for "Ljava/lang/String;"
		// or '[' for "[I".
		super(jvmType.charAt(0), name);
		this.jvmType = jvmType;
	}

	/** Returns the type in JVM notation. */
	public String getJvmType() {
		return jvmType;
	}

	/** Converts a plain class name (e.g. "java.lang.String") to JVM notation ("Ljava/lang/String;"). */
	public static String createJvmNotationFromPlainClassName(String className) {
		// Only for plain class names: an array name such as "[I" would become "L[I;".
		return "L" + className.replace('.', '/') + ";";
	}
}
