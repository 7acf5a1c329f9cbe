package org.solmerio.engine.index.configuration;

import java.util.Collection;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;

/**
 * Collects the global indexes registered by the bundles into the schema of
 * the global partition.
 */
public class GlobalSchemaRegistry {

	/** The singleton instance. */
	private static final GlobalSchemaRegistry INSTANCE = new GlobalSchemaRegistry();

	/** The schema of the global partition. */
	private final IndexSchema schema = new IndexSchema();

	/** Returns the singleton instance. */
	public static GlobalSchemaRegistry getInstance() {
		return INSTANCE;
	}

	/** Registers the given global index classes under the names of their {@link AIndex} annotations. */
	public synchronized void registerGlobalIndices(Collection<Class<? extends IndexBase>> indexClasses) {
		for (Class<? extends IndexBase> indexClass : indexClasses) {
			// Each class must carry an AIndex annotation, or getAnnotation returns null and this
			// line throws NullPointerException. Classes added before the failing one stay in the
			// schema.
			schema.addEntry(indexClass.getAnnotation(AIndex.class).name(), new SchemaEntry(indexClass));
		}
	}

	/** Returns the schema of the global partition. */
	public synchronized IndexSchema getSchema() {
		// Returns the live schema, so the lock covers only this call and not later reads.
		return schema;
	}
}
