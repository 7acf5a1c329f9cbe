package org.solmerio.engine.commons.util;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;
import com.thoughtworks.xstream.annotations.XStreamOmitField;

/** Utility methods for (de)serializing objects as JSON. */
public class JsonUtils {

	/** The default serializer. */
	private static final Gson GSON = createGsonBuilder().create();

	/** Serializer for objects using {@link Optional}. */
	private static final Gson JAVA8_GSON = createGsonBuilder()
			.registerTypeHierarchyAdapter(Optional.class, (JsonSerializer<Optional<?>>) (value, type, context) -> {
				// A raw Optional carries no type argument, so its content is serialized as Object.
				Type valueType = Object.class;
				if (type instanceof ParameterizedType) {
					valueType = ((ParameterizedType) type).getActualTypeArguments()[0];
				}
				// An empty Optional is written as JSON null instead of being omitted, because
				// serializeNulls is set.
				return context.serialize(value.orElse(null), valueType);
			}).create();

	/**
	 * Creates a builder for serializers. Gson cannot write classes and may not reflect into the JDK's colors and
	 * java.time types (their modules are not open), so classes are written by name, colors by their components and
	 * java.time values as ISO text. Fields omitted from XML ({@link XStreamOmitField}) are left out as well, so the
	 * JSON answer holds the same content as the XML answer.
	 */
	private static GsonBuilder createGsonBuilder() {
		// serializeNulls writes fields holding null as explicit null members instead of dropping
		// them.
		return new GsonBuilder().serializeNulls()
				.registerTypeHierarchyAdapter(Class.class,
						(JsonSerializer<Class<?>>) (value, type, context) -> new JsonPrimitive(value.getName()))
				.registerTypeHierarchyAdapter(TemporalAccessor.class, (JsonSerializer<TemporalAccessor>) (value, type,
						context) -> new JsonPrimitive(value.toString()))
				.registerTypeHierarchyAdapter(Color.class, (JsonSerializer<Color>) (value, type, context) -> {
					JsonObject color = new JsonObject();
					// A colour is written as its four 0–255 components. Opaque red, for example,
					// becomes {"red":255,"green":0,"blue":0,"alpha":255}.
					color.addProperty("red", value.getRed());
					color.addProperty("green", value.getGreen());
					color.addProperty("blue", value.getBlue());
					color.addProperty("alpha", value.getAlpha());
					return color;
				}).addSerializationExclusionStrategy(new ExclusionStrategy() {
					/** {@inheritDoc} */
					@Override
					public boolean shouldSkipField(FieldAttributes field) {
						// Only the field annotation is checked, and no class is ever skipped as a
						// whole.
						return field.getAnnotation(XStreamOmitField.class) != null;
					}

					/** {@inheritDoc} */
					@Override
					public boolean shouldSkipClass(Class<?> type) {
						return false;
					}
				});
	}

	/** Serializes the object to JSON. */
	public static String serializeToJSON(Object object) {
		return GSON.toJson(object);
	}

	/** Serializes the object to JSON, supporting {@link Optional} values. */
	public static String serializeJava8ObjectToJSON(Object object) {
		return JAVA8_GSON.toJson(object);
	}

	/** Deserializes the JSON into an object of the given type. */
	public static <T> T deserializeFromJSON(String json, Class<T> type) throws SolmeRioException {
		try {
			// Gson's syntax errors are JsonParseException subclasses, so all of them end up as a
			// SolmeRioException naming the target type.
			return GSON.fromJson(json, type);
		} catch (JsonParseException e) {
			throw new SolmeRioException("Invalid JSON for " + type.getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	/** Returns whether the text is syntactically valid JSON. */
	public static boolean isValidJson(String text) {
		try {
			JsonParser.parseString(text);
			return true;
		} catch (JsonParseException e) {
			return false;
		}
	}

	/** Returns the JSON formatted with indentation. */
	public static String prettyPrintJSON(String json) throws SolmeRioException {
		try {
			JsonElement element = JsonParser.parseString(json);
			// A new Gson is built on every call, and serializeNulls keeps the null members of the
			// input in the output.
			return new GsonBuilder().setPrettyPrinting().serializeNulls().create().toJson(element);
		} catch (JsonParseException e) {
			throw new SolmeRioException("Invalid JSON: " + e.getMessage(), e);
		}
	}

	/**
	 * Writes the entries as (pretty printed) JSON array to the file. Entries
	 * already stored in the file that are not equal to one of the given entries
	 * are kept after the given ones.
	 */
	public static <T> void updateJsonInFile(T[] entries, Class<T[]> type, File file) throws SolmeRioException {
		try {
			// The entries are copied into a growable list because stored entries are appended to
			// it. Duplicates among the given entries are kept.
			List<T> result = new ArrayList<>(Arrays.asList(entries));
			if (file.exists()) {
				// A file holding invalid JSON fails here with a SolmeRioException and is left
				// unchanged.
				T[] existing = deserializeFromJSON(FileSystemUtils.readFileUTF8(file), type);
				// Gson yields null for an empty document, e.g. an empty file.
				if (existing != null) {
					for (T entry : existing) {
						// Equality relies on equals of T. The given entries come first, and each
						// stored entry is added at most once: entries [A, B] with file [B, C, C]
						// give [A, B, C].
						if (!result.contains(entry)) {
							result.add(entry);
						}
					}
				}
			}
			// The parent directory is created first so that a file in a missing directory can
			// still be written.
			FileSystemUtils.ensureParentDirectoryExists(file);
			FileSystemUtils.writeFileUTF8(file, prettyPrintJSON(serializeToJSON(result)));
		} catch (IOException e) {
			throw new SolmeRioException("Could not update " + file + ": " + e.getMessage(), e);
		}
	}
}
