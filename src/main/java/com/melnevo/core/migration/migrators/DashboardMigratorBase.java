package com.melnevo.core.migration.migrators;

import com.melnevo.core.migration.store.SerializedValueMigratorBase;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.migration.EStorageSystemVersion;
import org.solmerio.lib.commons.serialization.SerializedEntityPool;
import org.solmerio.lib.commons.serialization.objects.SerializedObject;
import org.solmerio.lib.commons.serialization.objects.SerializedStringObject;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Base class for version migrations of serialized dashboard descriptors, which are stored in the
 * "descriptorJSON" field.
 */
public abstract class DashboardMigratorBase extends SerializedValueMigratorBase {

	/**
	 * Constructor.
	 */
	public DashboardMigratorBase(boolean compressed) {
		super(compressed);
	}

	/**
	 * Migrates the JSON descriptor, which dashboard objects are defined by.
	 */
	public abstract String migrateDescriptorJSON(String descriptorJSON);

	@Override
	protected void migrate(SerializedEntityPool entityPool) throws IOException {
		for (SerializedObject entity : entityPool.getEntities(SerializedObject.class)) {
			// Only a non-zero handle is looked up in the pool; a handle of 0 leaves the entity as
			// it is.
			int fieldValueHandle = (Integer) entity.getFieldValue("descriptorJSON");
			if (fieldValueHandle != 0) {
				SerializedStringObject entityObject = entityPool.getEntity(fieldValueHandle,
						SerializedStringObject.class);
				// If the handle does not resolve to a string entity, the method returns and no
				// later entity in the pool is migrated.
				if (entityObject == null) {
					return;
				}

				entityObject.setValue(migrateDescriptorJSON(entityObject.getValue()));
			}
		}
	}

	/**
	 * Wraps a migration method that works on inputs and outputs of JSON content so that it can be applied to a
	 * dashboard XML. The XML is compacted, the JSON content of the {@code descriptorJSON} CDATA section is located and
	 * passed to the given migrator function, and the result is put back in place of the original JSON content.
	 *
	 * @param xml      The XML in which the descriptor JSON is contained
	 * @param migrator The migrator function that migrates the JSON object descriptor
	 * @return The migrated (compacted) XML, or the unchanged XML if no descriptor JSON was found
	 */
	protected static String migrateDescriptorJSONContent(String xml, JsonDescriptorMigrator migrator) {
		// Compaction comes first because '.' in the pattern does not match line breaks. Once the
		// XML is on one line, the CDATA content can be captured whole.
		String changedXml = compactXmlContent(xml);
		// The greedy group runs to the last "]]></descriptorJSON>" on the compacted line.
		String findDescriptorJsonRegex = "<descriptorJSON><!\\[CDATA\\[(.*)\\]\\]></descriptorJSON>";
		Matcher matcher = Pattern.compile(findDescriptorJsonRegex).matcher(changedXml);
		if (!matcher.find()) {
			// When no descriptor is found, the original XML is returned, not the compacted one.
			return xml;
		}

		String descriptorJsonContent = matcher.group(1);
		String migratedJsonContent = migrator.migrate(descriptorJsonContent);
		// String.replace substitutes every occurrence of the captured JSON text in the compacted
		// XML, not only the matched group.
		return changedXml.replace(descriptorJsonContent, migratedJsonContent);
	}

	/**
	 * Removes all line breaks of a xml string and collapses consecutive whitespaces into a single space.
	 */
	public static String compactXmlContent(String xml) {
		// Example: "a\n  b   c" becomes "a  b   c" once line breaks are dropped, and then "a b c".
		return StringUtils.replaceLineBreaks(xml, "").replaceAll("\\s{2,}", " ");
	}

	/**
	 * Splits the given JSON string in order to migrate the single widgets individually.
	 */
	protected static String splitByWidgetAndCorrectIfNeeded(String json, WidgetCorrector corrector) {
		// The split drops the separator itself. Element 0 is everything before the first
		// widget-id, and each later element begins at that widget's id value.
		String[] widgetStrings = json.split("\"widget-id\"\\s*:\\s*");
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append(widgetStrings[0]);

		for (int i = 1; i < widgetStrings.length; i++) {
			// The separator is always re-added as "\"widget-id\":", whatever spacing the input
			// had.
			stringBuilder.append("\"widget-id\":");
			stringBuilder.append(corrector.correctIfNeed(widgetStrings[i]));
		}
		return stringBuilder.toString();
	}

	@FunctionalInterface
	protected interface JsonDescriptorMigrator {
		String migrate(String descriptorJson);
	}

	@FunctionalInterface
	protected interface WidgetCorrector {
		/**
		 * Applies the migration to the given widgetString.
		 */
		String correctIfNeed(String widgetString);
	}

	@Override
	public abstract EStorageSystemVersion getVersion();

}
