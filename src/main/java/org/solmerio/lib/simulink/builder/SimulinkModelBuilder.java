package org.solmerio.lib.simulink.builder;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilderFactory;

import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.simulink.model.SimulinkBlock;
import org.solmerio.lib.simulink.model.SimulinkLine;
import org.solmerio.lib.simulink.model.SimulinkModel;
import org.solmerio.lib.simulink.model.SimulinkPortBase;
import org.solmerio.lib.simulink.model.stateflow.StateflowBlock;
import org.solmerio.lib.simulink.model.stateflow.StateflowChart;
import org.solmerio.lib.simulink.model.stateflow.StateflowMachine;
import org.solmerio.lib.simulink.model.stateflow.StateflowState;
import org.solmerio.lib.simulink.util.SimulinkUtils;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * Reads a Simulink model file into a {@link SimulinkModel}. Both formats are supported: MDL (text with nested
 * "Name { ... }" sections, optionally followed by XML parts) and SLX (a zip archive with
 * simulink/blockdiagram.xml, simulink/systems/*.xml and simulink/stateflow.xml). Both are first read into the
 * same tree of sections with parameters, from which the blocks, ports, lines and Stateflow charts are built.
 * The content of Stateflow chart blocks (the generated S-function wiring) is replaced by their chart.
 */
public class SimulinkModelBuilder implements Closeable {

	/** Start of an XML part appended to an MDL file. */
	private static final String MDL_PART_MARKER = "__MWOPC_PART_BEGIN__";

	/** The declared encoding of an MDL file. */
	private static final Pattern MDL_ENCODING = Pattern.compile("SavedCharacterEncoding\\s+\"([^\"]+)\"");

	/** Values of "SFBlockType" that mark Stateflow blocks. */
	private static final Set<String> STATEFLOW_BLOCK_TYPES = Set.of("Chart", "State Transition Table",
			"Truth Table");

	/** Special ports by their position in the "Ports" array; "state" is an output, the others inputs. */
	private static final Map<Integer, String> SPECIAL_PORTS = Map.of(2, "enable", 3, "trigger", 4, "state", 7,
			"ifaction", 8, "reset");

	/** The input to read. */
	private final InputStream input;

	/** The logger. */
	private final ILogger logger;

	/** The origin of the model (e.g. its path), used for messages and as fallback name. */
	private final String originId;

	/** The encoding of MDL files if not guessed; null for UTF-8. */
	private final Charset mdlEncoding;

	/** The parameters of the current build. */
	private ModelBuildingParameters parameters;

	/** Default parameters by block type. */
	private final Map<String, Map<String, String>> blockDefaults = new HashMap<>();

	/** The IDs of the blocks that hold Stateflow charts, from the Stateflow instances. */
	private final Set<String> chartBlockIds = new HashSet<>();

	/** Constructor. */
	public SimulinkModelBuilder(InputStream input, ILogger logger, String originId, Charset mdlEncoding) {
		this.input = input;
		this.logger = logger;
		this.originId = originId;
		this.mdlEncoding = mdlEncoding;
	}

	/** Reads the model from the input. */
	public SimulinkModel buildModel(ModelBuildingParameters parameters)
			throws SimulinkModelBuildingException, IOException {
		this.parameters = parameters;
		byte[] data = input.readAllBytes();
		Section root;
		// A zip file starts with "PK". Inputs of fewer than two bytes are treated as MDL.
		if (data.length > 1 && data[0] == 'P' && data[1] == 'K') {
			root = readParts(unzip(data));
		} else {
			root = readMdl(decode(data));
		}
		return createModel(root);
	}

	/** Decodes MDL content with the given or guessed encoding. */
	private String decode(byte[] data) {
		Charset charset = mdlEncoding != null ? mdlEncoding : StandardCharsets.UTF_8;
		if (parameters.guessMdlEncoding) {
			// ISO-8859-1 maps every byte to one char, so the ASCII declaration is found whatever
			// the real encoding is.
			Matcher matcher = MDL_ENCODING.matcher(new String(data, StandardCharsets.ISO_8859_1));
			// When guessing, a supported declared encoding overrides the given mdlEncoding. An
			// unsupported name falls through to the UTF-8 check.
			if (matcher.find() && Charset.isSupported(matcher.group(1))) {
				charset = Charset.forName(matcher.group(1));
			} else if (mdlEncoding == null && !isValidUtf8(data)) {
				charset = Charset.forName("windows-1252");
			}
		}
		return new String(data, charset);
	}

	/** Returns whether the data is valid UTF-8. */
	private static boolean isValidUtf8(byte[] data) {
		try {
			// A fresh decoder reports malformed input by throwing, whereas new String() would
			// silently substitute it.
			StandardCharsets.UTF_8.newDecoder().decode(ByteBuffer.wrap(data));
			return true;
		} catch (CharacterCodingException e) {
			return false;
		}
	}

	/** Returns the entries of a zip archive by name. */
	private static Map<String, byte[]> unzip(byte[] data) throws IOException {
		Map<String, byte[]> entries = new HashMap<>();
		try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data))) {
			for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
				// If entry names repeat, the last entry wins.
				entries.put(entry.getName(), zip.readAllBytes());
			}
		}
		return entries;
	}

	/** Reads the block diagram and Stateflow parts of an SLX archive (or of XML parts of an MDL file). */
	private Section readParts(Map<String, byte[]> parts) throws SimulinkModelBuildingException {
		Section root = new Section("");
		// The block diagram is read before Stateflow. A missing part is skipped, so the root may
		// end up empty.
		for (String partName : new String[] { "simulink/blockdiagram.xml", "simulink/stateflow.xml" }) {
			byte[] part = parts.get(partName);
			if (part == null) {
				continue;
			}
			Section section = toSection(parseXml(part, partName), parts);
			// The ModelInformation wrapper is unwrapped so that Model/Library sit directly under
			// the root, as in MDL, where createModel looks for them.
			if ("ModelInformation".equals(section.name)) {
				root.children.addAll(section.children);
			} else {
				root.children.add(section);
			}
		}
		return root;
	}

	/** Parses an XML part. */
	private static Element parseXml(byte[] data, String partName) throws SimulinkModelBuildingException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Any DOCTYPE makes parsing fail and is reported as invalid XML.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
			return factory.newDocumentBuilder().parse(new ByteArrayInputStream(data)).getDocumentElement();
		} catch (Exception e) {
			throw new SimulinkModelBuildingException("Invalid XML in " + partName + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Converts an XML element into a section: attributes and "P" elements become parameters, "Children"
	 * elements are flattened, and "System" references are replaced by the referenced system part.
	 */
	private Section toSection(Element element, Map<String, byte[]> parts) throws SimulinkModelBuildingException {
		Section section = new Section(element.getTagName());
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			// Attributes are stored first, so a "P" element with the same name replaces the
			// attribute's value.
			section.params.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		addChildren(section, element, parts);
		return section;
	}

	/** Adds the child elements of the element to the section, see {@link #toSection(Element, Map)}. */
	private void addChildren(Section section, Element element, Map<String, byte[]> parts)
			throws SimulinkModelBuildingException {
		for (Node node = element.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element)) {
				continue;
			}
			Element child = (Element) node;
			// getAttribute returns "" when the attribute is absent, so a System without Ref is
			// converted as a nested element.
			String ref = child.getAttribute("Ref");
			if ("P".equals(child.getTagName())) {
				section.params.put(child.getAttribute("Name"), child.getTextContent());
			} else if ("Children".equals(child.getTagName())) {
				// The attributes of a Children element are dropped; its elements go straight into
				// the current section.
				addChildren(section, child, parts);
			} else if ("System".equals(child.getTagName()) && !ref.isEmpty()) {
				// For example, Ref "system_22" is read from simulink/systems/system_22.xml.
				String partName = "simulink/systems/" + ref + ".xml";
				byte[] part = parts.get(partName);
				if (part == null) {
					throw new SimulinkModelBuildingException("Missing part " + partName + " in " + originId);
				}
				section.children.add(toSection(parseXml(part, partName), parts));
			} else {
				section.children.add(toSection(child, parts));
			}
		}
	}

	/** Reads an MDL file: the section text and the XML parts that may follow it. */
	private Section readMdl(String text) throws SimulinkModelBuildingException {
		int partsStart = text.indexOf(MDL_PART_MARKER);
		if (partsStart < 0) {
			return parseMdlSections(text);
		}
		Section root = parseMdlSections(text.substring(0, partsStart));
		Map<String, byte[]> parts = new HashMap<>();
		// Each part is "name content". For example "/simulink/stateflow.xml <xml...>" is stored
		// under "simulink/stateflow.xml". Parts whose name does not end in ".xml" are ignored.
		for (String part : text.substring(partsStart + MDL_PART_MARKER.length()).split(MDL_PART_MARKER)) {
			String[] nameAndContent = part.trim().split("\\s+", 2);
			if (nameAndContent.length == 2 && nameAndContent[0].endsWith(".xml")) {
				parts.put(nameAndContent[0].replaceFirst("^/", ""),
						nameAndContent[1].trim().getBytes(StandardCharsets.UTF_8));
			}
		}
		// A section from the XML parts is added only if the text part has none of that name, so
		// the text section wins.
		for (Section section : readParts(parts).children) {
			if (root.child(section.name) == null) {
				root.children.add(section);
			}
		}
		return root;
	}

	/** Parses the MDL section syntax: "Key value" lines and "Name { ... }" sections. */
	private Section parseMdlSections(String text) throws SimulinkModelBuildingException {
		Section root = new Section("");
		Deque<Section> stack = new ArrayDeque<>();
		stack.push(root);
		int length = text.length();
		int i = skipWhitespace(text, 0);
		while (i < length) {
			char c = text.charAt(i);
			if (c == '#') {
				i = lineEnd(text, i);
			} else if (c == '}') {
				if (stack.size() == 1) {
					throw new SimulinkModelBuildingException("Unbalanced '}' at offset " + i + " in " + originId);
				}
				stack.pop();
				i++;
			} else {
				int start = i;
				// A key ends at whitespace or at one of { } " [.
				while (i < length && !Character.isWhitespace(text.charAt(i)) && "{}\"[".indexOf(text.charAt(i)) < 0) {
					i++;
				}
				// The key position holds {, " or [, which cannot start a key.
				if (start == i) {
					throw new SimulinkModelBuildingException("Unexpected '" + c + "' at offset " + i + " in " + originId);
				}
				String key = text.substring(start, i);
				// Only blanks are skipped, so a "{" must be on the same line as its name. A key
				// alone on a line gets an empty value.
				while (i < length && (text.charAt(i) == ' ' || text.charAt(i) == '\t')) {
					i++;
				}
				if (i < length && text.charAt(i) == '{') {
					Section section = new Section(key);
					stack.peek().children.add(section);
					stack.push(section);
					i++;
				} else {
					i = parseMdlValue(text, i, key, stack.peek());
				}
			}
			i = skipWhitespace(text, i);
		}
		if (stack.size() != 1) {
			throw new SimulinkModelBuildingException("Unclosed section " + stack.peek().name + " in " + originId);
		}
		return root;
	}

	/**
	 * Parses the value of a parameter starting at the given offset into the section and returns the offset
	 * after it. Values are quoted strings (adjacent ones, also on following lines, are concatenated), bracketed
	 * arrays (which may span lines) or the rest of the line.
	 */
	private int parseMdlValue(String text, int i, String key, Section section) throws SimulinkModelBuildingException {
		int length = text.length();
		if (i < length && text.charAt(i) == '[') {
			// The value runs to the first ']' and keeps the brackets, e.g. "[2, 1]". Newlines
			// inside it are kept.
			int end = text.indexOf(']', i);
			if (end < 0) {
				throw new SimulinkModelBuildingException("Unclosed '[' at offset " + i + " in " + originId);
			}
			section.params.put(key, text.substring(i, end + 1));
			return end + 1;
		}
		if (i >= length || text.charAt(i) != '"') {
			int end = lineEnd(text, i);
			section.params.put(key, text.substring(i, end).trim());
			return end;
		}
		StringBuilder value = new StringBuilder();
		int next = i;
		// Adjacent strings are joined even across lines: "ab" followed by "cd" on the next line
		// gives "abcd". The returned offset is just after the last closing quote.
		while (next < length && text.charAt(next) == '"') {
			i = next + 1;
			while (i < length && text.charAt(i) != '"') {
				char c = text.charAt(i++);
				if (c == '\\' && i < length) {
					char escaped = text.charAt(i++);
					// \n, \t and \r are translated; any other escaped char is kept as is, so \"
					// gives " and \\ gives \.
					value.append(escaped == 'n' ? '\n' : escaped == 't' ? '\t' : escaped == 'r' ? '\r' : escaped);
				} else {
					value.append(c);
				}
			}
			if (i >= length) {
				throw new SimulinkModelBuildingException("Unclosed string for " + key + " in " + originId);
			}
			i++;
			next = skipWhitespace(text, i);
		}
		section.params.put(key, value.toString());
		return i;
	}

	/** Returns the offset of the next non-whitespace character. */
	private static int skipWhitespace(String text, int i) {
		while (i < text.length() && Character.isWhitespace(text.charAt(i))) {
			i++;
		}
		return i;
	}

	/** Returns the offset of the end of the line. */
	private static int lineEnd(String text, int i) {
		// Stops at \r as well, so the \n of a CRLF is left for skipWhitespace.
		while (i < text.length() && text.charAt(i) != '\n' && text.charAt(i) != '\r') {
			i++;
		}
		return i;
	}

	/** Creates the model from the section tree. */
	private SimulinkModel createModel(Section root) throws SimulinkModelBuildingException {
		boolean library = false;
		// Model is preferred; the result counts as a library only when there is no Model section.
		Section modelSection = root.child("Model");
		if (modelSection == null) {
			library = true;
			modelSection = root.child("Library");
		}
		if (modelSection == null) {
			throw new SimulinkModelBuildingException("No model or library found in " + originId);
		}

		Section defaults = modelSection.child("BlockParameterDefaults");
		if (defaults != null) {
			for (Section block : defaults.children("Block")) {
				// A later default for the same BlockType replaces an earlier one.
				blockDefaults.put(block.params.get("BlockType"), block.params);
			}
		}

		Section stateflow = root.child("Stateflow");
		Map<String, String> instanceNames = new HashMap<>();
		if (stateflow != null) {
			for (Section instance : stateflow.children("instance")) {
				instanceNames.put(instance.params.get("chart"), instance.params.get("name"));
			}
			// Chart block paths must be known before buildSystem, which uses them to decide which
			// blocks become StateflowBlocks. Both instance names and chart names count as paths.
			chartBlockIds.addAll(instanceNames.values());
			List<Section> charts = new ArrayList<>();
			collectCharts(stateflow, charts);
			charts.forEach(chart -> chartBlockIds.add(chart.params.get("name")));
		}

		Map<String, String> modelParameters = new LinkedHashMap<>(modelSection.params);
		// The name derived from the origin is used only when the model section has no Name.
		modelParameters.putIfAbsent("Name", fallbackName());
		StateflowMachine machine = stateflow == null ? null : new StateflowMachine();
		SimulinkModel model = new SimulinkModel(library, modelParameters, machine);
		Section system = modelSection.child("System");
		if (system != null) {
			buildSystem(system, model);
		}
		// Stateflow is built after the system because charts are attached to blocks found by path
		// in the finished block tree.
		if (machine != null) {
			buildStateflow(stateflow, machine, model, instanceNames);
		}
		return model;
	}

	/** Returns the file name of the origin without extension. */
	private String fallbackName() {
		if (originId == null) {
			return "model";
		}
		// For example "dir/sub\model.slx" gives "model", and "a.b.mdl" gives "a.b".
		return originId.replaceFirst("^.*[/\\\\]", "").replaceFirst("\\.[^.]*$", "");
	}

	/** Creates the blocks and lines of a system in the container. */
	private void buildSystem(Section system, SimulinkBlock container) {
		// Blocks by name (MDL lines) and by "#SID" (SLX lines)
		Map<String, SimulinkBlock> blocks = new HashMap<>();
		for (Section blockSection : system.children("Block")) {
			// Type defaults come first and the block's own parameters override them.
			Map<String, String> blockParameters = new LinkedHashMap<>(
					blockDefaults.getOrDefault(blockSection.params.get("BlockType"), Map.of()));
			blockParameters.putAll(blockSection.params);
			String name = blockParameters.get("Name");
			if (name == null) {
				logger.warn("Skipping block without name in " + container.getId() + " of " + originId);
				continue;
			}
			// Slashes in block names are doubled, as in the paths collected from Stateflow: name
			// "a/b" in "m/Sub" gives "m/Sub/a//b".
			boolean chart = chartBlockIds.contains(container.getId() + "/" + name.replace("/", "//"))
					|| STATEFLOW_BLOCK_TYPES.contains(blockParameters.getOrDefault("SFBlockType", ""))
					|| "Stateflow".equals(blockParameters.get("MaskType"));
			SimulinkBlock block = chart ? new StateflowBlock(container, blockParameters)
					: new SimulinkBlock(container, blockParameters);
			// With duplicate names the later block replaces the earlier one as a line target.
			blocks.put(name, block);
			if (blockParameters.containsKey("SID")) {
				// The "#" prefix matches the keys that endpoint() produces for SLX lines.
				blocks.put("#" + blockParameters.get("SID"), block);
			}
			createDeclaredPorts(block);
			Section subSystem = blockSection.child("System");
			// The inner system of a chart block is not built; the chart takes its place.
			if (!chart && subSystem != null) {
				buildSystem(subSystem, block);
			}
		}
		// Lines are built after all blocks so that every endpoint in this system can be found.
		// Lines only reach blocks of the same system.
		for (Section line : system.children("Line")) {
			buildLine(line, container, blocks, null, line.params.get("Name"));
		}
	}

	/**
	 * Creates the ports declared by the "Ports" parameter ([in, out, enable, trigger, state, lconn, rconn,
	 * ifaction, reset]); Inport and Outport blocks, which usually omit it, have one port.
	 */
	private static void createDeclaredPorts(SimulinkBlock block) {
		String ports = block.getParameter("Ports");
		List<Integer> counts = new ArrayList<>();
		if (ports != null) {
			// For example "[2, 1, 0, 1]" gives inputs "1" and "2", output "1" and a trigger port.
			// Non-numeric entries count as 0.
			for (String count : ports.replaceAll("[\\[\\]\\s]", "").split("[,;]")) {
				counts.add(count.matches("\\d+") ? Integer.parseInt(count) : 0);
			}
		} else if ("Inport".equals(block.getParameter("BlockType"))) {
			counts = List.of(0, 1);
		} else if ("Outport".equals(block.getParameter("BlockType"))) {
			counts = List.of(1);
		}
		for (int i = 0; i < counts.size(); i++) {
			// Only positions 0 (inputs) and 1 (outputs) give numbered ports.
			for (int index = 1; i < 2 && index <= counts.get(i); index++) {
				block.obtainPort(i == 0, String.valueOf(index));
			}
			String special = SPECIAL_PORTS.get(i);
			// A special port is created once, whatever its count. Positions 5 and 6 (lconn, rconn)
			// have no entry and never create ports.
			if (special != null && counts.get(i) > 0) {
				block.obtainPort(!"state".equals(special), special);
			}
		}
	}

	/**
	 * Creates the line(s) of a line section. A line with branches gives one line per branch end, all from the
	 * source of the trunk. Lines to physical ports (lconn/rconn) are skipped.
	 */
	private void buildLine(Section line, SimulinkBlock container, Map<String, SimulinkBlock> blocks,
			SimulinkPortBase trunkSource, String name) {
		String[] src = endpoint(line, "Src");
		String[] dst = endpoint(line, "Dst");
		// A physical end drops the whole line, including its branches.
		if (isPhysical(src) || isPhysical(dst)) {
			return;
		}
		// Branches always take the trunk's source, even if it is null, and ignore their own Src.
		SimulinkPortBase srcPort = trunkSource != null ? trunkSource : resolvePort(src, blocks);
		SimulinkPortBase dstPort = resolvePort(dst, blocks);
		List<Section> branches = line.children("Branch");
		// A trunk with branches and no own destination creates no line itself. Lines with a
		// missing end are kept only if preserveUnconnectedLines is set.
		if (dstPort != null || branches.isEmpty()) {
			if ((srcPort != null && dstPort != null) || parameters.preserveUnconnectedLines) {
				new SimulinkLine(container, srcPort, dstPort, name);
			}
		}
		for (Section branch : branches) {
			buildLine(branch, container, blocks, srcPort, name);
		}
	}

	/**
	 * Returns the end of a line as [block key, port kind, port index] or null: MDL uses "SrcBlock"/"SrcPort"
	 * (block name; port number or special name), SLX uses "Src" ("SID#out:1").
	 */
	private static String[] endpoint(Section line, String end) {
		String block = line.params.get(end + "Block");
		if (block != null) {
			// MDL ports default to "1". A number means an output at Src and an input at Dst;
			// otherwise the name is both kind and index, e.g. "trigger".
			String port = line.params.getOrDefault(end + "Port", "1").trim().toLowerCase();
			if (port.matches("\\d+")) {
				return new String[] { block, "Src".equals(end) ? "out" : "in", port };
			}
			return new String[] { block, port, port };
		}
		String reference = line.params.get(end);
		if (reference == null || !reference.contains("#")) {
			return null;
		}
		// For example "12#out:1" gives ["#12", "out", "1"] and "12#trigger" gives ["#12",
		// "trigger", "trigger"].
		String[] sidAndPort = reference.trim().split("#", 2);
		String[] kindAndIndex = sidAndPort[1].toLowerCase().split(":", 2);
		boolean numbered = kindAndIndex.length == 2 && ("in".equals(kindAndIndex[0]) || "out".equals(kindAndIndex[0]));
		return new String[] { "#" + sidAndPort[0], kindAndIndex[0], numbered ? kindAndIndex[1] : kindAndIndex[0] };
	}

	/** Returns whether the endpoint is a physical connection port. */
	private static boolean isPhysical(String[] endpoint) {
		// Both "lconn" and "rconn" contain "conn".
		return endpoint != null && endpoint[1].contains("conn");
	}

	/** Returns the port of the endpoint or null if there is no endpoint or its block is unknown. */
	private SimulinkPortBase resolvePort(String[] endpoint, Map<String, SimulinkBlock> blocks) {
		if (endpoint == null) {
			return null;
		}
		SimulinkBlock block = blocks.get(endpoint[0]);
		if (block == null) {
			// An unknown block is logged only at debug level, and that end of the line becomes
			// null.
			logger.debug("Line to unknown block " + endpoint[0] + " in " + originId);
			return null;
		}
		// Only "out" and "state" ports are outputs; all other kinds are inputs.
		boolean input = !"out".equals(endpoint[1]) && !"state".equals(endpoint[1]);
		return block.obtainPort(input, endpoint[2]);
	}

	/**
	 * Creates the Stateflow charts and states. In MDL files the sections are flat and linked by IDs (the first
	 * entry of "treeNode" is the parent); they are nested first, as in SLX files.
	 */
	private void buildStateflow(Section stateflow, StateflowMachine machine, SimulinkModel model,
			Map<String, String> instanceNames) {
		List<Section> charts = new ArrayList<>();
		collectCharts(stateflow, charts);
		// Flat state sections occur only in MDL. SLX states are already nested, so this list is
		// empty for them.
		List<Section> flatStates = stateflow.children("state");
		if (!flatStates.isEmpty()) {
			Map<String, Section> byId = new HashMap<>();
			for (Section section : stateflow.children) {
				byId.put(section.params.get("id"), section);
			}
			for (Section state : flatStates) {
				String treeNode = state.params.getOrDefault("treeNode", "");
				// For example treeNode "[5 7 0 0]" gives parent ID "5". A missing treeNode, or a
				// state that names itself, falls back to the state's chart.
				Section parent = byId.get(treeNode.replaceAll("[\\[\\]]", "").trim().split("\\s+")[0]);
				if (parent == null || parent == state) {
					parent = byId.get(state.params.get("chart"));
				}
				if (parent != null) {
					// A state whose parent is not found is dropped from the tree.
					parent.children.add(state);
				}
			}
		}

		for (Section chartSection : charts) {
			String chartId = chartSection.params.get("id");
			// The instance path is preferred. The chart's own name is tried when that path finds
			// no block.
			String path = instanceNames.getOrDefault(chartId, chartSection.params.get("name"));
			SimulinkBlock block = findBlock(model, path);
			if (block == null && chartSection.params.containsKey("name")) {
				path = chartSection.params.get("name");
				block = findBlock(model, path);
			}
			if (!(block instanceof StateflowBlock)) {
				logger.debug("No Stateflow block found for chart " + path + " in " + originId);
				block = null;
			}
			// The chart is still created, with a null block, when no StateflowBlock matches.
			StateflowChart chart = new StateflowChart(machine, (StateflowBlock) block, path);
			buildStates(chartSection, chart, null, chartId);
		}
	}

	/** Collects all chart sections below the section. */
	private static void collectCharts(Section section, List<Section> charts) {
		for (Section child : section.children) {
			if ("chart".equals(child.name)) {
				charts.add(child);
			} else if ("machine".equals(child.name)) {
				collectCharts(child, charts);
			}
		}
	}

	/** Returns the block with the given ID or null. */
	private static SimulinkBlock findBlock(SimulinkModel model, String id) {
		List<String> names = SimulinkUtils.splitSimulinkId(id);
		SimulinkBlock block = model;
		// The first segment is the model name and is skipped without being checked. A path with
		// only one segment gives null.
		for (int i = 1; i < names.size() && block != null; i++) {
			block = block.getSubBlock(names.get(i));
		}
		return names.size() > 1 ? block : null;
	}

	/** Creates the states below the section in the view; the content of sub charts goes to their own view. */
	private static void buildStates(Section parent, StateflowChart view, StateflowState parentState, String chartId) {
		for (Section section : parent.children("state")) {
			// The local ID is SSID, else ssIdNumber, else id. The state ID then becomes e.g.
			// "3#12".
			String localId = section.params.getOrDefault("SSID",
					section.params.getOrDefault("ssIdNumber", section.params.get("id")));
			StateflowState state = new StateflowState(view, parentState, chartId + "#" + localId, section.params);
			// Children of a sub chart go to its own viewer but still have the sub chart as parent
			// state.
			buildStates(section, state.isSubChart() ? state.getSubViewer() : view, state, chartId);
		}
	}

	/** Closes the input. */
	@Override
	public void close() throws IOException {
		// Closes the stream that was passed to the constructor; buildModel itself leaves it open.
		input.close();
	}

	/** A section of a model file: a name, parameters and child sections. */
	private static final class Section {

		/** The name (e.g. "Block"). */
		private final String name;

		/** The parameters. */
		private final Map<String, String> params = new LinkedHashMap<>();

		/** The child sections. */
		private final List<Section> children = new ArrayList<>();

		/** Constructor. */
		private Section(String name) {
			this.name = name;
		}

		/** Returns the first child with the given name or null. */
		private Section child(String childName) {
			// Only the first section with this name is returned.
			for (Section child : children) {
				if (child.name.equals(childName)) {
					return child;
				}
			}
			return null;
		}

		/** Returns the children with the given name. */
		private List<Section> children(String childName) {
			List<Section> result = new ArrayList<>();
			for (Section child : children) {
				if (child.name.equals(childName)) {
					result.add(child);
				}
			}
			return result;
		}
	}
}
