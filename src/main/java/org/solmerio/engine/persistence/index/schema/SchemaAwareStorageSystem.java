package org.solmerio.engine.persistence.index.schema;

import java.lang.reflect.InvocationTargetException;
import java.util.Optional;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IndexBase;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.SchemaNotFoundException;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.base.DelegatingStorageSystemBase;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/**
 * A storage system that knows its {@link IndexSchema} and opens indexes with the store options of the schema. The
 * schema is loaded on construction and shared by all users of this object.
 */
public class SchemaAwareStorageSystem extends DelegatingStorageSystemBase {

	/** The schema. */
	private final IndexSchema schema;

	/**
	 * Constructor. Loads the schema.
	 *
	 * @throws SchemaNotFoundException
	 *             if the storage system has no schema.
	 */
	public SchemaAwareStorageSystem(IStorageSystem storageSystem) throws StorageException {
		super(storageSystem);
		// Loaded once. Entries added through getSchema affect later opens on this object, but are
		// not saved unless save is called.
		schema = IndexSchema.load(storageSystem);
	}

	/** Returns the schema of the storage system. */
	public IndexSchema getSchema() {
		return schema;
	}

	/**
	 * Opens a project index (stored under the name of its {@link AIndex} annotation). The class must be an
	 * {@link IndexBase} with a public constructor taking the {@link IStore}.
	 */
	public <T> T openProjectIndex(Class<T> indexClass, HistoryAccessOption historyAccess) throws StorageException {
		return openIndexInternal(indexClass, Optional.empty(), historyAccess);
	}

	/** Opens a project index from the store of the given name (for indexes with dynamic names). */
	public <T> T openProjectIndex(Class<T> indexClass, String storeName, HistoryAccessOption historyAccess)
			throws StorageException {
		return openIndexInternal(indexClass, Optional.of(storeName), historyAccess);
	}

	/** Opens a global index (stored under the name of its {@link AIndex} annotation). */
	public <T> T openGlobalIndex(Class<T> indexClass, HistoryAccessOption historyAccess) throws StorageException {
		// Uses the same lookup as project indexes; only the name source differs.
		return openIndexInternal(indexClass, Optional.empty(), historyAccess);
	}

	/**
	 * Opens an index from the given store (default: the name of the {@link AIndex} annotation). The store is wrapped
	 * according to the schema entry (or the annotation if the schema has no entry); historized stores require a
	 * history access.
	 */
	public <T> T openIndexInternal(Class<T> indexClass, Optional<String> storeName, HistoryAccessOption historyAccess)
			throws StorageException {
		// Checked before any reflection or store opening, so a wrong class opens nothing.
		if (!IndexBase.class.isAssignableFrom(indexClass)) {
			throw new StorageException(indexClass.getName() + " is no index class");
		}
		// The annotation is read only when no name is given. A missing annotation throws
		// IllegalArgumentException, not StorageException.
		String name = storeName.orElseGet(() -> getIndexName(indexClass));
		SchemaEntry entry = schema.getEntry(name);
		// The fallback entry comes from the annotation and is not added to the schema.
		if (entry == null) {
			entry = new SchemaEntry(indexClass);
		}
		// Checked before the store is opened, so a missing history access fails without wrapping
		// anything.
		if (entry.isHistorized() && historyAccess == null) {
			throw new StorageException("Historized store " + name + " can only be opened with a history access");
		}
		// The decorator is always applied for index opens here.
		IStore store = schema.applyStoreOptions(entry, openStore(name), false, historyAccess);
		try {
			// getConstructor finds public constructors only.
			return indexClass.getConstructor(IStore.class).newInstance(store);
		} catch (InvocationTargetException e) {
			throw new StorageException("Could not create index " + indexClass.getName(), e.getCause());
		} catch (ReflectiveOperationException e) {
			throw new StorageException("Index class " + indexClass.getName() + " needs a public IStore constructor", e);
		}
	}

	/**
	 * Opens a store of the schema from the given storage system with the store options applied. Fails if the schema
	 * has no such store or it holds another index class.
	 */
	public IStore openStoreChecked(String storeName, Class<? extends IndexBase> expectedIndexClass,
			IStorageSystem storageSystem, boolean ignoreDecorator, HistoryAccessOption historyAccess)
			throws StorageException {
		SchemaEntry entry = schema.getEntry(storeName);
		// Compared by class name, so a subclass of the expected index class is rejected.
		if (entry == null || !entry.getIndexClass().equals(expectedIndexClass.getName())) {
			throw new StorageException("Store " + storeName + " of index " + expectedIndexClass.getName()
					+ " is not in the schema");
		}
		// The store comes from the given storage system, but options come from this object's
		// schema.
		return schema.applyStoreOptions(entry, storageSystem.openStore(storeName), ignoreDecorator,
				historyAccess);
	}

	/** Returns the store name given by the {@link AIndex} annotation of the index class. */
	private static String getIndexName(Class<?> indexClass) throws IllegalArgumentException {
		AIndex annotation = indexClass.getAnnotation(AIndex.class);
		if (annotation == null) {
			throw new IllegalArgumentException("Index class " + indexClass.getName() + " has no AIndex annotation");
		}
		return annotation.name();
	}
}
