package org.solmerio.engine.service.base;

import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.handler.HttpRequestUtils;

/**
 * Base class for services managing a list of named strings. The string of a
 * PUT request is the request content (surrounding quotes are removed).
 */
public abstract class StringListServiceBase extends ElementListServiceBase<String> {

	/** Constructor. */
	protected StringListServiceBase() {
		super(String.class);
	}

	/** {@inheritDoc} */
	@Override
	protected String parseElement(HttpQuery query) throws BadRequestException {
		// Only a null body is rejected here. An empty body still goes on to the cleaning step and
		// becomes the element.
		if (query.getContent() == null) {
			throw new BadRequestException("Missing request content.");
		}
		return HttpRequestUtils.cleanHTTPPostContent(query.getContent());
	}
}
