package org.solmerio.engine.index.issue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.engine.index.shared.MelnevoIssue;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;

/**
 * An index which saves {@link MelnevoIssue} entities and their history.
 */
@AIndex(name = IssueHistoryIndex.INDEX_NAME, options = {EStorageOption.COMPRESSED})
public class IssueHistoryIndex extends KeyedObjectIndexBase<MelnevoIssue> implements IProjectIndex {

	/** The name of the index. */
	public static final String INDEX_NAME = "issue-history";

	/** Maps issue keys to value accessors. */
	private static final IKeyedObjectDescriber<MelnevoIssue> DESCRIBER = new IssueDescriber();

	/** Creates a new index backed by the given store. */
	public IssueHistoryIndex(IStore store) {
		super(store, DESCRIBER);
	}

	/** Describes the {@link MelnevoIssue} class to the indexing framework. */
	private static class IssueDescriber implements IKeyedObjectDescriber<MelnevoIssue> {

		/**
		 * Keys here take precedence over custom fields of the same name in getValueAccessor, so
		 * such a custom field is never read, yet getKeys still lists its name a second time.
		 */
		private Map<String, Function<MelnevoIssue, String>> defaultValueAccessors = new HashMap<>();

		private IssueDescriber() {
			defaultValueAccessors.put("subject", MelnevoIssue::getSubject);
			defaultValueAccessors.put("assignee", MelnevoIssue::getAssignee);
			defaultValueAccessors.put("author", MelnevoIssue::getAuthor);
			// Dates are stored as formatted strings, while getType reports DATE for "created" and
			// "updated"; renaming a key here requires the same change in getType.
			defaultValueAccessors.put("created",
					(issue) -> EKeyedObjectType.timestampToDateString(issue.getCreated()));
			defaultValueAccessors.put("updated",
					(issue) -> EKeyedObjectType.timestampToDateString(issue.getUpdated()));
			defaultValueAccessors.put("status", MelnevoIssue::getStatus);
			// Stored as "true" or "false".
			defaultValueAccessors.put("closed", (issue) -> Boolean.toString(issue.isClosed()));
		}

		/** {@inheritDoc} */
		@Override
		public String getId(MelnevoIssue issue) {
			return issue.getId();
		}

		/** {@inheritDoc} */
		@Override
		public List<String> getKeys(MelnevoIssue issue) {
			List<String> result = new ArrayList<>();
			// The fixed keys come in HashMap order, which is unspecified, followed by the issue's
			// custom field names in the order the issue returns them.
			result.addAll(defaultValueAccessors.keySet());
			result.addAll(issue.getCustomFieldNames());
			return result;
		}

		/**
		 * Returns the accessor for the given key, falling back to the custom field
		 * of that name.
		 */
		public Function<MelnevoIssue, String> getValueAccessor(String key) {
			Function<MelnevoIssue, String> accessor = defaultValueAccessors.get(key);
			if (accessor != null) {
				return accessor;
			}
			// Any key without a fixed accessor is treated as a custom field name; the lambda keeps
			// the key and reads it from each issue when applied.
			return (issue) -> issue.getCustomFieldValue(key);
		}

		/** Returns the value type for the given key. */
		public EKeyedObjectType getType(String key) {
			// Only the two timestamp keys are dates; every other key, including all custom fields,
			// is indexed as STRING.
			switch (key) {
			case "created":
			case "updated":
				return EKeyedObjectType.DATE;
			default:
				return EKeyedObjectType.STRING;
			}
		}

		/** {@inheritDoc} */
		@Override
		public byte[] serialize(MelnevoIssue issue) throws StorageException {
			return StorageUtils.serialize(issue);
		}

		/** {@inheritDoc} */
		@Override
		public MelnevoIssue deserialize(byte[] value) throws StorageException {
			// Bytes holding any other type fail here with a ClassCastException, not a
			// StorageException.
			return (MelnevoIssue) StorageUtils.deserialize(value);
		}
	}

	/** Does nothing. */
	public void performRollback(Map<String, Long> timestampByBranch) {
	}

}
