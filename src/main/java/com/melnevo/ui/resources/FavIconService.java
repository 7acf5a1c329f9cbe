/*
 * Serves favicon.ico anonymously by passing a fixed resource path and the icon MIME type to the
 * single-file resource base. The service id and the file name share ICON_NAME, so renaming the
 * constant changes both the served URL and the file looked up.
 */
package com.melnevo.ui.resources;

import org.solmerio.engine.service.base.ASolmeRioAnonymousService;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * Provides the favicon, i.e. the icon displayed for a webpage in the browser.
 */
@ASolmeRioAnonymousService
@ASolmeRioService(id = FavIconService.ICON_NAME, scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Provides the favicon, i.e. the icon displayed for a webpage in the browser.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "an icon", description = "Returns the icon.")
public class FavIconService extends SingleFileResourceServiceBase {

	/** The name of the icon. */
	public static final String ICON_NAME = "favicon.ico";

	/** Constructor */
	public FavIconService() {
		// The icon is read from the images/ resource directory, e.g. images/favicon.ico.
		super("images/" + ICON_NAME, EMimeType.ICON);
	}

}
