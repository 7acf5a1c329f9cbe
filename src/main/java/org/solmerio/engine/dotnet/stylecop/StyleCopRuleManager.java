package org.solmerio.engine.dotnet.stylecop;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.xml.OfflineSaxHandlerBase;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Provides the descriptions of the StyleCop rules, read from a StyleCop rule
 * definition file ('StyleCopRules.xml' next to this class) with elements
 * 'RuleGroup' (attribute 'Name') containing 'Rule' elements (attributes 'Name'
 * and 'CheckId', child 'Description').
 */
public class StyleCopRuleManager {

	/** The name of the rules resource. */
	private static final String RULES_RESOURCE = "StyleCopRules.xml";

	/** The singleton instance. */
	private static StyleCopRuleManager instance;

	/** The rules. */
	private final List<RuleDescription> rules = new ArrayList<>();

	/** Constructor reading the rules. */
	private StyleCopRuleManager() throws SolmeRioException {
		// The name has no leading slash, so the resource is looked up in this class's package.
		try (InputStream stream = StyleCopRuleManager.class.getResourceAsStream(RULES_RESOURCE)) {
			if (stream == null) {
				throw new SolmeRioException("StyleCop rule definitions not found: " + RULES_RESOURCE);
			}
			XMLUtils.parseSAX(new InputSource(stream), new RuleHandler());
		} catch (IOException | SAXException e) {
			throw new SolmeRioException("Could not read StyleCop rule definitions: " + e.getMessage(), e);
		}
	}

	/** Returns the singleton instance. */
	public static synchronized StyleCopRuleManager getInstance() throws SolmeRioException {
		// Created on first use. If construction throws, the instance stays null and the next call
		// tries again.
		if (instance == null) {
			instance = new StyleCopRuleManager();
		}
		return instance;
	}

	/** Returns all rules. */
	public UnmodifiableList<RuleDescription> getRules() {
		// The list is only filled in the constructor, so it does not change after getInstance
		// returns.
		return CollectionUtils.asUnmodifiable(rules);
	}

	/** Description of a StyleCop rule. */
	public static class RuleDescription {

		/** The name, e.g. "ElementsMustBeDocumented". */
		private final String name;

		/** The id, e.g. "SA1600". */
		private final String id;

		/** The group, e.g. "Documentation Rules". */
		private final String group;

		/** The description. */
		private final String description;

		/** Constructor. */
		public RuleDescription(String name, String id, String group, String description) {
			this.name = name;
			this.id = id;
			this.group = group;
			this.description = description;
		}

		/** Returns the name. */
		public String getName() {
			return name;
		}

		/** Returns the name split into words, e.g. "Elements must be documented". */
		public String getPrettyName() {
			// A space goes between a lowercase letter or digit and the following capital.
			// "ElementsMustBeDocumented" becomes "elements must be documented" and then "Elements
			// must be documented". Runs of capitals are not split. The name must be non-empty, or
			// charAt(0) throws.
			String words = name.replaceAll("(?<=[a-z0-9])(?=[A-Z])", " ").toLowerCase();
			return Character.toUpperCase(words.charAt(0)) + words.substring(1);
		}

		/** Returns the id. */
		public String getId() {
			return id;
		}

		/** Returns the group. */
		public String getGroup() {
			return group;
		}

		/** Returns the description. */
		public String getDescription() {
			return description;
		}
	}

	/** SAX handler reading the rules. */
	private class RuleHandler extends OfflineSaxHandlerBase {

		/** The current group. */
		private String group;

		/** The name and id of the current rule. */
		private String name, id;

		/** The text of the current element. */
		private final StringBuilder text = new StringBuilder();

		/** The description of the current rule. */
		private String description = "";

		/** {@inheritDoc} */
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) {
			// Text is reset at every start tag, so a 'Description' holds only its own text.
			text.setLength(0);
			if ("RuleGroup".equals(qName)) {
				group = attributes.getValue("Name");
			} else if ("Rule".equals(qName)) {
				name = attributes.getValue("Name");
				id = attributes.getValue("CheckId");
				// Reset so a rule without 'Description' does not inherit the previous rule's.
				description = "";
			}
		}

		/** {@inheritDoc} */
		@Override
		public void characters(char[] characters, int start, int length) {
			text.append(characters, start, length);
		}

		/** {@inheritDoc} */
		@Override
		public void endElement(String uri, String localName, String qName) {
			if ("Description".equals(qName)) {
				description = text.toString().trim();
			} else if ("Rule".equals(qName) && name != null) {
				// Rules without a 'Name' attribute are skipped. The group is that of the last
				// 'RuleGroup' started.
				rules.add(new RuleDescription(name, id, group, description));
				// Cleared so a stray 'Rule' end tag cannot add the same rule twice.
				name = null;
			}
		}
	}
}
