package org.solmerio.engine.html_presentation.javascript;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;

/** Generates closure JavaScript declarations from Java classes. */
public class JavaScriptGenerationUtils {

	/**
	 * Generates a closure enum for the Java enum in the namespace. Each literal
	 * is an object holding its name, its ordinal and the values of its simple
	 * (primitive, string or enum) instance fields.
	 */
	public static String generateEnumJS(Class<? extends Enum<?>> enumClass, String namespace)
			throws SolmeRioException {
		// Insertion order fixes both the order of the literals and the order of the generated
		// values array.
		Map<String, Object> literals = new LinkedHashMap<>();
		for (Enum<?> constant : enumClass.getEnumConstants()) {
			Map<String, Object> values = new LinkedHashMap<>();
			values.put("name", constant.name());
			values.put("ordinal", constant.ordinal());
			// Static fields, including the enum constants themselves, are excluded. Instance
			// fields of other types are left out silently.
			for (Field field : enumClass.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()) && isSimpleType(field.getType())) {
					// A field named "name" or "ordinal" overwrites the entry put above.
					values.put(field.getName(), readField(field, constant));
				}
			}
			literals.put(constant.name(), values);
		}
		// For example, namespace "app.model" and enum Color give "app.model.Color".
		return generateEnum(namespace + "." + enumClass.getSimpleName(), literals);
	}

	/**
	 * Generates a closure enum whose literals are the given instances
	 * (serialized as JSON), named by the literal function.
	 */
	public static <T> String generateEnumFromInstances(Class<T> type, Collection<? extends T> instances,
			String fullName, Function<T, String> literalFunction) throws SolmeRioException {
		Map<String, Object> literals = new LinkedHashMap<>();
		for (T instance : instances) {
			String literal = literalFunction.apply(instance);
			// Two instances mapping to the same literal fail here instead of one silently
			// replacing the other.
			if (literals.put(literal, instance) != null) {
				throw new SolmeRioException("Duplicate literal " + literal + " for " + type.getSimpleName());
			}
		}
		return generateEnum(fullName, literals);
	}

	/** Appends the declaration of a constant string array as static member of the class. */
	public static void appendStaticArray(String className, List<String> values, StringBuilder builder,
			String arrayName) {
		List<String> quoted = new ArrayList<>();
		for (String value : values) {
			quoted.add(JsonUtils.serializeToJSON(value));
		}
		builder.append("/** @const {!Array<string>} */\n");
		// For example, class "x.Y", array "names" and values a, b give: x.Y.names = ["a", "b"];
		builder.append(className + "." + arrayName + " = [" + String.join(", ", quoted) + "];\n");
	}

	/** Generates the declaration of the enum with the given literals (values serialized as JSON). */
	private static String generateEnum(String fullName, Map<String, Object> literals) {
		StringBuilder builder = new StringBuilder();
		// Literal names are written unquoted, so they must be valid JavaScript identifiers.
		builder.append("goog.provide('" + fullName + "');\n\n");
		builder.append("/** @enum {!Object} */\n");
		builder.append(fullName + " = {\n");
		List<String> entries = new ArrayList<>();
		for (Map.Entry<String, Object> literal : literals.entrySet()) {
			entries.add("\t" + literal.getKey() + ": " + JsonUtils.serializeToJSON(literal.getValue()));
		}
		builder.append(String.join(",\n", entries));
		builder.append("\n};\n");
		builder.append("\n/** @const {!Array<string>} */\n");
		// Lists the literal names in insertion order.
		builder.append(fullName + ".values = " + JsonUtils.serializeToJSON(literals.keySet()) + ";\n");
		return builder.toString();
	}

	/** Returns whether values of the type can be exported directly. */
	private static boolean isSimpleType(Class<?> type) {
		// Primitive char passes, but boxed Character does not, since it is not a Number.
		return type.isPrimitive() || type == String.class || Number.class.isAssignableFrom(type)
				|| type == Boolean.class || type.isEnum();
	}

	/** Reads the field of the constant (enum values are exported by name). */
	private static Object readField(Field field, Enum<?> constant) throws SolmeRioException {
		try {
			// Needed for private fields. A failure here is wrapped as SolmeRioException below.
			field.setAccessible(true);
			Object value = field.get(constant);
			if (value instanceof Enum) {
				// Enum-typed fields are exported as their constant name, so the JSON holds a
				// string.
				return ((Enum<?>) value).name();
			}
			return value;
		} catch (ReflectiveOperationException | RuntimeException e) {
			throw new SolmeRioException("Could not read field " + field.getName() + " of " + constant, e);
		}
	}
}
