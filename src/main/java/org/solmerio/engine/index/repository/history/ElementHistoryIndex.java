package org.solmerio.engine.index.repository.history;

import org.solmerio.engine.index.shared.ElementHistoryEntry;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/**
 * Project index storing the last change ({@link ElementHistoryEntry}) of each element by uniform path. Branched, so
 * earlier changes are reachable through history access.
 */
@AIndex(name = ElementHistoryIndex.INDEX_NAME, options = EStorageOption.BRANCHED)
public class ElementHistoryIndex extends SerializationBasedValueIndexBase<ElementHistoryEntry> implements IProjectIndex {

	/** Name of this index. */
	public static final String INDEX_NAME = "elementhistory";

	/** Constructor. */
	public ElementHistoryIndex(IStore store) {
		// The base class stores each value in serialized form; the key is the element's uniform
		// path and the value is its last ElementHistoryEntry.
		super(store);
	}
}
