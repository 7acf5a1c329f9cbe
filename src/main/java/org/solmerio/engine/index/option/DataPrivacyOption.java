package org.solmerio.engine.index.option;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** Data privacy settings of the instance. */
public class DataPrivacyOption implements IOption {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** Whether developers only see their own commits in repository logs. */
	@AOptionFieldDescription(description = "Restrict the repository logs shown to developers to their own commits")
	public boolean limitDevelopersLogToOwnCommits = false;

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// A single boolean has no invalid state.
		return null;
	}

	/** Returns the stored (or default) option. */
	public static DataPrivacyOption getDataPrivacyOption(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		// When nothing is stored, the default instance is returned with
		// limitDevelopersLogToOwnCommits false. Null comes back only if this name is registered as
		// a multi option.
		return ServerOptionRegistry.getInstance().getServerOption("ts.data-privacy", DataPrivacyOption.class,
				IndexUtils.openServerOptionIndex(globalStorageSystem));
	}
}
