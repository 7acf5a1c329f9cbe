package com.melnevo.ui.base;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.solmerio.engine.commons.css.CSSMananger;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptModuleBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.core.ISolmeRioService;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.html.EHTMLElement;
import org.solmerio.lib.commons.html.HTMLWriter;

/** Base class for services that simply return a fixed HTML page. */
public abstract class MelnevoSinglePageBase extends JavaScriptModuleBase implements ISolmeRioService {

	/** Service info */
	protected ISolmeRioServiceInfo info;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceNotFoundException,
			InternalServiceException {

		// Same page skeleton as MelnevoPerspectiveBase, but no perspective context is passed to
		// start.
		StringWriter stringWriter = new StringWriter();
		HTMLWriter html = new HTMLWriter(new PrintWriter(stringWriter), CSSMananger.getInstance());
		html.addStdHeader();
		html.openElement(EHTMLElement.HTML);

		html.openElement(EHTMLElement.HEAD);
		// Reuses the shared head so both page kinds load the same stylesheet, script bundle and
		// icons.
		MelnevoPerspectiveBase.addHead(html, info.getLogger());
		html.closeElement(EHTMLElement.HEAD);

		html.openElement(EHTMLElement.BODY);
		// Subclasses can override addBody; without an override only the noscript note and the
		// start call are written.
		addBody(html);
		html.closeElement(EHTMLElement.BODY);

		html.closeElement(EHTMLElement.HTML);
		html.close();

		return new HttpResult(EMimeType.HTML, stringWriter.toString());
	}

	/** Adds the body. */
	protected void addBody(HTMLWriter html) {
		html.addClosedTextElement(
				EHTMLElement.NOSCRIPT,
				"Please enable JavaScript to run Melnevo");

		// The start call gets only the values from createArguments; with the default it gets none.
		html.insertJavaScript(javaScriptCall(getMainJavaScriptClassName() + ".start", createArguments()));
	}

	/** Returns the arguments to pass to the start call. */
	protected Object[] createArguments() {
		return new Object[] {};
	}

	/** {@inheritDoc} */
	@Override
	public void init(ISolmeRioServiceInfo serviceInfo) {
		// Must run before process, which reads the logger from this field.
		this.info = serviceInfo;
	}

	/**
	 * Returns the class name of the class containing the main JavaScript "start" method.
	 */
	protected abstract String getMainJavaScriptClassName();

	/** {@inheritDoc} */
	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		// Unlike the perspective base, no package JavaScript or Soy templates are added here.
		registerExports(getClass().getSimpleName() + ".js", getMainJavaScriptClassName() + ".start");
	}
}
