package com.melnevo.ui.admin;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptFile;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Perspective for administration, only accessible for administrators.
 */
@ASolmeRioServiceDoc(description = "Displays the admin perspective.")
public class MelnevoAdminPerspective extends MelnevoPerspectiveBase {

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query)
			throws StorageException, ServiceNotFoundException, InternalServiceException {

		// The admin check runs before super.process, so no perspective page is built for users
		// without the admin-users permission.
		if (!info.getPermissions().hasAdminUsersPermission()) {
			// Non-admins get a plain-text message in a normal result rather than an exception.
			return new HttpResult(EMimeType.PLAIN, "Forbidden: Only accessible for administrators.");
		}

		return super.process(query);
	}

	/** {@inheritDoc} */
	@Override
	protected String getMainJavaScriptClassName() {
		return "ts.admin.MelnevoAdminPerspective";
	}

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		// Base files are added first so the generated version constant comes in addition to them.
		super.createJavaScriptFiles();

		// Create a JS constant containing the current Melnevo version.
		String authNamespace = "ts.version.EMelnevoVersion";
		// Builds a Closure file that provides the namespace and one string constant, e.g.
		// "goog.provide('ts.version.EMelnevoVersion');" followed by
		// "ts.version.EMelnevoVersion.CURRENT_VERSION = '<version>';". The version is placed
		// inside single quotes as is.
		String content = "goog.provide('" + authNamespace + "');\n" + "/** @const \n @type{string} */\n" + authNamespace
				+ ".CURRENT_VERSION = " + "'" + EMelnevoVersion.CURRENT_VERSION + "'"
				+ ";\n\n";
		// Marked as required code with no dependencies, so it loads without any other module.
		addJavaScriptFile(createJavaScriptFileForClosure(JavaScriptFile.EType.CODE_REQUIRED, authNamespace,
				content, CollectionUtils.<String> emptyList(), CollectionUtils.<String> emptyList()));

	}

}
