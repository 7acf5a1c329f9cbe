/*
 * Declares the global index named "server-options", stored compressed, without rollback and with
 * backup, which holds the server options under keys built by the shared option index base.
 */
package org.solmerio.engine.index.option;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Global index storing the server options. */
@AIndex(name = ServerOptionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.NO_ROLLBACK,
		EStorageOption.BACKUP })
public class ServerOptionIndex extends OptionIndexBase implements IGlobalIndex {

	/** Index name. */
	public static final String INDEX_NAME = "server-options";

	/** Constructor. */
	public ServerOptionIndex(IStore store) {
		// All storage behaviour, including keys of the form category "::" full option name, comes
		// from the base classes that receive this store.
		super(store);
	}
}
