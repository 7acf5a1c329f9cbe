package org.solmerio.engine.index.findings;

import java.io.Serializable;
import java.util.HashMap;

import org.solmerio.engine.commons.findings.DetachedFinding;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;

import eu.galriro.check.framework.core.EFindingEnablement;

/**
 * Stores the {@link FindingTypeDescription}s of a project by finding type ID
 * and the {@link FindingsSchema}, which maps findings of the analyses to the
 * configured quality indicators, groups and colors.
 */
@AIndex(name = FindingsSchemaIndex.INDEX_NAME, options = EStorageOption.NO_ROLLBACK)
public class FindingsSchemaIndex extends SerializationBasedValueIndexBase<FindingTypeDescription>
		implements IProjectIndex {

	/** The index name. */
	public static final String INDEX_NAME = "findings-schema";

	/** Key of the schema. */
	private static final String SCHEMA_KEY = HIDDEN_KEY_PREFIX + "schema";

	/** Constructor. */
	public FindingsSchemaIndex(IStore store) {
		super(store);
	}

	/** Returns the schema (an empty one if none is stored). */
	public FindingsSchema getFindingsSchema() throws StorageException {
		// The schema is stored under a hidden key in the same store as the type descriptions.
		FindingsSchema schema = StorageUtils.deserialize(store.getWithString(SCHEMA_KEY));
		if (schema == null) {
			// An empty schema keeps every finding unchanged.
			return new FindingsSchema();
		}
		return schema;
	}

	/** Stores the schema. */
	public void setFindingsSchema(FindingsSchema schema) throws StorageException {
		store.putWithString(SCHEMA_KEY, StorageUtils.serialize(schema));
	}

	/**
	 * Maps findings reported by analyses (identified by category and group) to
	 * the quality indicator and group configured in the analysis profile and to
	 * the configured color. Findings of unknown type are kept unchanged.
	 */
	public static class FindingsSchema implements Serializable {

		/** Serial version UID. */
		private static final long serialVersionUID = 1L;

		/** The mapping entries by type ID of the reported findings. */
		private final HashMap<String, Entry> entries = new HashMap<>();

		/**
		 * Adds a mapping for findings of the given category and group. An
		 * enablement of {@link EFindingEnablement#OFF} drops the findings.
		 */
		public void addEntry(String categoryName, String groupName, String mappedCategoryName, String mappedGroupName,
				EFindingEnablement enablement) {
			// Uses the same type ID that apply looks up. A second entry for the same category and
			// group replaces the first.
			entries.put(IndexFinding.makeFindingTypeId(categoryName, groupName),
					new Entry(mappedCategoryName, mappedGroupName, enablement));
		}

		/**
		 * Returns the finding as configured by the schema, or null if findings of
		 * its type are disabled.
		 */
		public IndexFinding apply(IndexFinding finding) {
			Entry entry = entries.get(finding.getTypeId());
			if (entry == null) {
				// Findings without an entry keep their category, group and color.
				return finding;
			}
			if (entry.enablement == EFindingEnablement.OFF) {
				// Disabled findings are dropped by the caller, e.g. in
				// FindingsIndexBase.applySchema.
				return null;
			}
			// Builds a new finding with the configured category and group. The message and
			// location are kept, and the color comes from the enablement.
			DetachedFinding mapped = new DetachedFinding(entry.groupName, entry.categoryName, finding.getMessage(),
					finding.getLocation(), toColor(entry.enablement));
			// Copies all other data of the original, so only the category, group and color change.
			finding.getSecondaryLocations().forEach(mapped::addSecondaryLocation);
			finding.getSiblingLocations().forEach(mapped::addSiblingLocation);
			mapped.setStatementPath(finding.getStatementPath());
			finding.getProperties().forEach(mapped::setProperty);
			// Keeps the analysis timestamp of the original finding.
			return new IndexFinding(mapped, finding.getAnalysisTimestamp());
		}

		/** Returns the finding color of an enablement (RED or YELLOW). */
		private static ETrafficLightColor toColor(EFindingEnablement enablement) {
			// OFF never reaches this method, because apply returns before. Every other enablement
			// except RED becomes YELLOW.
			if (enablement == EFindingEnablement.RED) {
				return ETrafficLightColor.RED;
			}
			return ETrafficLightColor.YELLOW;
		}

		/** Target of a mapping. */
		public static class Entry implements Serializable {

			/** Serial version UID. */
			private static final long serialVersionUID = 1L;

			/** The configured category (quality indicator). */
			private final String categoryName;

			/** The configured group. */
			private final String groupName;

			/** The configured enablement. */
			private final EFindingEnablement enablement;

			/** Constructor. */
			private Entry(String categoryName, String groupName, EFindingEnablement enablement) {
				this.categoryName = categoryName;
				this.groupName = groupName;
				this.enablement = enablement;
			}
		}
	}
}
