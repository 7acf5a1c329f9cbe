package org.solmerio.engine.index.option;

import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.core.IStorageInfo;

/** An option whose validation needs access to the storage. */
public interface IOptionWithStorageAwareValidation extends IOption {

	/** Validates the option. Returns an error message or null if valid. */
	String validate(IStorageInfo storageInfo);
}
