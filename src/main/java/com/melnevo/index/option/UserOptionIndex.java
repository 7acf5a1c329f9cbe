/*
 * Declares the global index "user-options", stored compressed and with backup, whose behaviour
 * comes entirely from OptionIndexBase.
 */
package com.melnevo.index.option;

import org.solmerio.engine.index.option.OptionIndexBase;
import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IGlobalIndex;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;

/** Global index storing the options of all users. */
@AIndex(name = UserOptionIndex.INDEX_NAME, options = { EStorageOption.COMPRESSED, EStorageOption.BACKUP })
public class UserOptionIndex extends OptionIndexBase implements IGlobalIndex {

	/** Index name. */
	public static final String INDEX_NAME = "user-options";

	/** Constructor. */
	public UserOptionIndex(IStore store) {
		// Hands the store to OptionIndexBase; this class adds no state or methods of its own.
		super(store);
	}
}
