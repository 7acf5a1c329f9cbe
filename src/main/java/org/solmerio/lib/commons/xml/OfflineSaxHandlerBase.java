package org.solmerio.lib.commons.xml;

import java.io.StringReader;

import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Base class for SAX handlers that never access the network or file system: external entities and DTDs referenced by
 * a document resolve to empty content.
 */
public abstract class OfflineSaxHandlerBase extends DefaultHandler {

	/** Returns empty content for every external entity. */
	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		// An empty reader is returned rather than null, because null would let the parser open the
		// system ID itself.
		return new InputSource(new StringReader(""));
	}
}
