package org.solmerio.lib.simulink.builder;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Registry of the labels shown inside blocks, loaded from lookup files of the form
 * {@code <blockLabels><block type="Gain" label="{Gain}"/></blockLabels>}. The type is matched against the
 * block's "MaskType" first and its "BlockType" second; "{Parameter}" in a label is replaced by the block's
 * parameter value. Files loaded later add entries and replace those of the same type.
 */
public class SimulinkRegistry {

	/** The logger. */
	private static final Logger LOGGER = Logger.getLogger(SimulinkRegistry.class);

	/** Placeholder for a block parameter in a label. */
	private static final Pattern PARAMETER_PLACEHOLDER = Pattern.compile("\\{([^{}]+)\\}");

	/** The singleton instance. */
	private static final SimulinkRegistry INSTANCE = new SimulinkRegistry();

	/** Label templates by block or mask type. */
	private final Map<String, String> labels = new HashMap<>();

	/** Returns the singleton instance. */
	public static SimulinkRegistry getInstance() {
		return INSTANCE;
	}

	/** Loads a lookup file. Missing files are skipped; unreadable ones are logged and skipped. */
	public synchronized void loadSimulinkFile(File file) {
		// A null or missing file only leaves the registered labels unchanged.
		if (file == null || !file.isFile()) {
			LOGGER.debug("No Simulink block label lookup file at " + file);
			return;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Any document with a DOCTYPE fails to parse, which lands in the catch below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			// An empty value allows no protocol for fetching external DTDs.
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			// Finds "block" elements at any depth, in document order. Parsing completes before any
			// entry is added, so a parse failure adds nothing.
			NodeList blocks = factory.newDocumentBuilder().parse(file).getElementsByTagName("block");
			for (int i = 0; i < blocks.getLength(); i++) {
				Element block = (Element) blocks.item(i);
				// Elements lacking either attribute are ignored rather than failing the file.
				if (block.hasAttribute("type") && block.hasAttribute("label")) {
					// A later entry for the same type, in this file or a later one, replaces the
					// earlier template.
					labels.put(block.getAttribute("type"), block.getAttribute("label"));
				}
			}
		} catch (Exception e) {
			// The failure is logged and swallowed, so callers never see an exception from loading.
			LOGGER.error("Could not load Simulink block label lookup file " + file + ": " + e.getMessage(), e);
		}
	}

	/** Returns the label for the block or null if no template is registered for its type. */
	public synchronized String getBlockLabel(SimulinkBlock block) {
		String template = null;
		String maskType = block.getParameter("MaskType");
		// A mask type takes precedence over the block type, so masked blocks can get their own
		// label.
		if (maskType != null) {
			template = labels.get(maskType);
		}
		if (template == null) {
			// Keys are never null, so a missing "BlockType" yields no template.
			template = labels.get(block.getParameter("BlockType"));
		}
		if (template == null) {
			return null;
		}
		Matcher matcher = PARAMETER_PLACEHOLDER.matcher(template);
		StringBuilder label = new StringBuilder();
		// For the template "K={Gain}" and Gain "2.5" this gives "K=2.5"; a missing parameter gives
		// "K=".
		while (matcher.find()) {
			String value = block.getParameter(matcher.group(1));
			// Quoting keeps '$' and '\' in parameter values literal instead of being read as group
			// references.
			matcher.appendReplacement(label, Matcher.quoteReplacement(value == null ? "" : value));
		}
		return matcher.appendTail(label).toString();
	}
}
