package org.solmerio.engine.index.option;

import org.solmerio.engine.index.shared.AOptionFieldDescription;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;

/** How users can contact the administrator (e.g. a mailto: or web URL). */
public class AdminContactUrlOption implements IOption {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	/** The contact URL. */
	@AOptionFieldDescription(description = "URL (e.g. mailto:admin@example.com) or text for contacting the administrator")
	public String url = "";

	/** {@inheritDoc} */
	@Override
	public String validate() {
		// Any text is accepted, including empty, because the value may be a plain message rather
		// than a URL.
		return null;
	}

	/** Returns the configured contact information (empty if unset). */
	public static String getAdministratorContactInformation(SchemaAwareStorageSystem globalStorageSystem)
			throws StorageException {
		// This always yields an instance. When nothing is stored, getServerOption returns a
		// default whose url is empty.
		AdminContactUrlOption option = ServerOptionRegistry.getInstance().getServerOption("admin.contact.url",
				AdminContactUrlOption.class, IndexUtils.openServerOptionIndex(globalStorageSystem));
		// A stored option can still hold null, and callers are promised a string, never null.
		if (option.url == null) {
			return "";
		}
		return option.url;
	}
}
