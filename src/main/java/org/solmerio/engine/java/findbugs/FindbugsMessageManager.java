package org.solmerio.engine.java.findbugs;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Provides the descriptions of FindBugs bug patterns, read from a FindBugs
 * message collection ('messages.xml', elements 'BugPattern' with attribute
 * 'type' and child 'ShortDescription') found next to this class.
 */
public class FindbugsMessageManager {

	/** The logger. */
	private static final Logger LOGGER = Logger.getLogger(FindbugsMessageManager.class);

	/** The name of the message resource. */
	private static final String MESSAGES_RESOURCE = "messages.xml";

	/** The singleton instance. */
	private static FindbugsMessageManager instance;

	/** The short descriptions by bug pattern type. */
	private final Map<String, String> shortDescriptions = new HashMap<>();

	/** Constructor reading the messages (missing messages are logged). */
	private FindbugsMessageManager() {
		// A relative resource name resolves against this class's package, so messages.xml must lie
		// in the same package directory.
		try (InputStream stream = FindbugsMessageManager.class.getResourceAsStream(MESSAGES_RESOURCE)) {
			// Without the resource the map stays empty, and every lookup then returns the pattern
			// name itself.
			if (stream == null) {
				LOGGER.warn("FindBugs messages not found: " + MESSAGES_RESOURCE);
				return;
			}
			XMLUtils.parseSAX(new InputSource(stream), new MessageHandler());
		} catch (IOException | SAXException e) {
			// Failures are only logged; descriptions read before a parse error stay available.
			LOGGER.error("Could not read FindBugs messages: " + e.getMessage(), e);
		}
	}

	/** Returns the singleton instance. */
	public static synchronized FindbugsMessageManager getInstance() {
		// Synchronized so that concurrent first calls create a single instance and read the
		// messages only once.
		if (instance == null) {
			instance = new FindbugsMessageManager();
		}
		return instance;
	}

	/** Returns the short description of the bug pattern (the pattern itself if unknown). */
	public String getShortDescription(String bugPattern) {
		return shortDescriptions.getOrDefault(bugPattern, bugPattern);
	}

	/** SAX handler collecting the short descriptions. */
	private class MessageHandler extends OfflineSaxHandlerBase {

		/** The current bug pattern type. */
		private String type;

		/** The text of the current element. */
		private final StringBuilder text = new StringBuilder();

		/** {@inheritDoc} */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			if ("BugPattern".equals(qName)) {
				type = attributes.getValue("type");
			}
			// Reset at every start tag, so for an element without children the buffer holds
			// exactly its text.
			text.setLength(0);
		}

		/** {@inheritDoc} */
		@Override
		public void characters(char[] characters, int start, int length) {
			// SAX may split one text node over several calls, so the chunks are accumulated.
			text.append(characters, start, length);
		}

		/** {@inheritDoc} */
		@Override
		public void endElement(String uri, String localName, String qName) {
			// A ShortDescription outside a BugPattern is ignored; for a repeated type the last
			// description wins.
			if ("ShortDescription".equals(qName) && type != null) {
				shortDescriptions.put(type, text.toString().trim());
			} else if ("BugPattern".equals(qName)) {
				type = null;
			}
		}
	}
}
