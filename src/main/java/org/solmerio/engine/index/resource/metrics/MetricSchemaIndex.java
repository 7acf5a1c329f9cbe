package org.solmerio.engine.index.resource.metrics;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndexWithDynamicName;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.util.StorageUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Project index storing the metric schema of the project and the sources computing the metrics (in schema order).
 */
@AIndex(name = "(dynamic)", options = EStorageOption.HISTORIZED)
public class MetricSchemaIndex extends IndexBase implements IProjectIndexWithDynamicName {

	/** Key of the schema. */
	private static final byte[] SCHEMA_KEY = StringUtils.stringToBytes("schema");

	/** Key of the metric sources. */
	private static final byte[] SOURCES_KEY = StringUtils.stringToBytes("sources");

	/** Constructor. */
	public MetricSchemaIndex(IStore store) {
		super(store);
	}

	/** Stores the schema. */
	public void setSchema(MetricDirectorySchema schema) throws StorageException {
		store.put(SCHEMA_KEY, StorageUtils.serialize(schema));
	}

	/**
	 * Returns the schema (an empty schema if none is stored).
	 *
	 * @param publicOnly
	 *            if true, only the metrics that are not hidden (those of the metric directory index); otherwise all.
	 */
	public MetricDirectorySchema getSchema(boolean publicOnly) throws StorageException {
		// A null result means no schema is stored and is replaced by a new empty schema, so this
		// method never returns null.
		MetricDirectorySchema schema = StorageUtils.deserialize(store.get(SCHEMA_KEY));
		if (schema == null) {
			return new MetricDirectorySchema();
		}
		if (!publicOnly) {
			return schema;
		}
		// The filtered schema keeps the stored entry order and drops every entry that has the
		// HIDDEN property.
		MetricDirectorySchema publicSchema = new MetricDirectorySchema();
		for (MetricDirectorySchemaEntry entry : schema.getEntries()) {
			if (!entry.getProperties().contains(EMetricProperty.HIDDEN)) {
				publicSchema.addEntry(entry);
			}
		}
		return publicSchema;
	}

	/** Returns the schema of the metrics that are not hidden (the metrics of the metric directory index). */
	public MetricDirectorySchema getPublicSchema() throws StorageException {
		return getSchema(true);
	}

	/** Stores the metric sources (in schema order). */
	public void setMetricSources(List<IMetricSource> metricSources) throws StorageException {
		// The list is copied into an ArrayList before serializing, because getMetricSources reads
		// the stored value back as an ArrayList.
		store.put(SOURCES_KEY, StorageUtils.serialize(new ArrayList<>(metricSources)));
	}

	/** Returns the metric sources (in schema order, as a new list). */
	public List<IMetricSource> getMetricSources() throws StorageException {
		// A null result means no sources are stored and gives a new empty list, so callers never
		// receive null.
		ArrayList<IMetricSource> sources = StorageUtils.deserialize(store.get(SOURCES_KEY));
		if (sources == null) {
			return new ArrayList<>();
		}
		return sources;
	}
}
