package org.solmerio.engine.core.driver.specification;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.engine.core.bundle.BundleInfo;
import org.solmerio.engine.core.bundle.BundlesConfiguration;
import org.solmerio.engine.core.driver.declaration.DeclarationAttribute;
import org.solmerio.engine.core.driver.declaration.DeclarationParameter;
import org.solmerio.engine.core.driver.declaration.ProcessorDeclaration;
import org.solmerio.engine.core.driver.error.BlockFileException;
import org.solmerio.engine.core.driver.error.DriverException;
import org.solmerio.engine.core.driver.error.EDriverExceptionType;
import org.solmerio.engine.core.driver.error.ErrorLocation;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * Loads and caches block and processor specifications. Processors are the classes of the bundles, found with the
 * thread's context class loader. A block is read from its block file, else provided by
 * {@link #loadAndStoreFromOtherLocation(String)}, which subclasses implement.
 * <p>
 * The block file of block "a.b.C" is "a/b/C{@value #BLOCK_FILE_EXTENSION}", looked up below the base directory, the
 * resource directories of the bundles and then on the class path. It is XML: a root element "block" holding, in
 * execution order, elements <code>&lt;processor name="n" class="processor class"&gt;</code> and
 * <code>&lt;output name="o" ref="@n"/&gt;</code> (the result of processor n). Each child element of a processor sets
 * the processor parameter of its tag name once, its XML attributes giving the values of the parameter attributes: a
 * literal, "@n" for the result of an earlier processor n, or "@p.a" for the values of attribute a of block parameter p.
 * The block parameters are those referenced so; as usual, references without values give no parameter occurrence.
 */
public class SpecificationLoader {

	/** File name extension of block files. */
	public static final String BLOCK_FILE_EXTENSION = ".block";

	/** Directory searched first for block files (may be null). */
	private final File baseDir;

	/** The bundles whose resource directories are searched for block files (may be null). */
	private final BundlesConfiguration bundlesConfig;

	/** The block specifications by name. */
	private final Map<String, BlockSpecification> blocks = new HashMap<>();

	/** The processor specifications by class name. */
	private final Map<String, ProcessorSpecification> processors = new HashMap<>();

	/** Constructor; both arguments may be null (see {@link #baseDir}, {@link #bundlesConfig}). */
	public SpecificationLoader(File baseDir, BundlesConfiguration bundlesConfig) {
		this.baseDir = baseDir;
		this.bundlesConfig = bundlesConfig;
	}

	/** Returns the block specification, or null if there is no block of that name. */
	public synchronized BlockSpecification getBlockSpecification(String name) throws DriverException {
		// Only found blocks are cached. A missing name returns null and is searched again on each
		// call.
		BlockSpecification block = blocks.get(name);
		// The block file takes precedence; the subclass hook is tried only when no file exists.
		if (block == null && (loadAndStoreBlockFile(name) || loadAndStoreFromOtherLocation(name))) {
			block = blocks.get(name);
		}
		return block;
	}

	/** Reads and stores the block from its block file (see class comment); returns false if there is none. */
	private boolean loadAndStoreBlockFile(String name) throws DriverException {
		// For example, "a.b.C" becomes "a/b/C.block".
		String path = name.replace('.', '/') + BLOCK_FILE_EXTENSION;
		List<File> directories = new ArrayList<>();
		// The base directory is searched first. A null entry is skipped in the loop below.
		directories.add(baseDir);
		if (bundlesConfig != null) {
			// Bundle locations that are not directories contain no such file and are passed over.
			bundlesConfig.getBundles().stream().map(BundleInfo::getLocation).forEach(directories::add);
		}
		URL url = null;
		for (File directory : directories) {
			if (directory != null && new File(directory, path).isFile()) {
				url = toUrl(new File(directory, path));
				break;
			}
		}
		if (url == null) {
			// The class path is searched last and can also find block files inside archives.
			url = Thread.currentThread().getContextClassLoader().getResource(path);
		}
		if (url == null) {
			return false;
		}
		// This File is only used for error locations. For a resource inside an archive, it holds
		// the URL path, not a real file.
		BlockSpecification block = new BlockSpecification(this, name, new File(url.getPath()));
		try (InputStream stream = url.openStream()) {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Whitespace text nodes remain; the element-type checks in readBlock and
			// readParameters skip them.
			factory.setIgnoringComments(true);
			readBlock(factory.newDocumentBuilder().parse(stream).getDocumentElement(), block);
		} catch (IOException | SAXException | ParserConfigurationException e) {
			throw new BlockFileException("Cannot read block file: " + e.getMessage(), block.getErrorLocation());
		}
		// The block is stored only after the checks pass. After a failure nothing is cached, and
		// the next call reads the file again.
		checkAndStoreBlockSpec(block, name, block.getErrorLocation());
		return true;
	}

	/** Returns the URL of the file. */
	private static URL toUrl(File file) throws BlockFileException {
		try {
			return file.toURI().toURL();
		} catch (IOException e) {
			throw new BlockFileException("Invalid block file path: " + e.getMessage(), new ErrorLocation(file));
		}
	}

	/** Adds the processors, outputs and referenced block parameters of the block element to the block. */
	private static void readBlock(Element root, BlockSpecification block) throws BlockFileException {
		if (!root.getTagName().equals("block")) {
			throw new BlockFileException("Root element must be 'block'", block.getErrorLocation());
		}
		for (Node node = root.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element)) {
				continue;
			}
			Element element = (Element) node;
			// DOM returns "" for a missing attribute, so an element without a name gets the name
			// "".
			String name = element.getAttribute("name");
			if (element.getTagName().equals("output")) {
				block.addOutput(new BlockSpecificationOutput(name, element.getAttribute("ref"), block));
			} else if (element.getTagName().equals("processor") && block.getDeclaration(name) == null) {
				ProcessorDeclaration declaration = new ProcessorDeclaration(name, element.getAttribute("class"), block);
				// Parameters are read before the declaration is added, so a processor referring to
				// its own result "@n" fails as undeclared.
				declaration.setParameters(readParameters(element, declaration, block));
				block.addDeclaration(declaration);
			} else {
				throw new BlockFileException("Unexpected or duplicate element " + element.getTagName() + " " + name,
						block.getErrorLocation());
			}
		}
	}

	/** Reads the parameters of the processor element, adding the referenced block parameters to the block. */
	private static List<DeclarationParameter> readParameters(Element processor, ProcessorDeclaration declaration,
			BlockSpecification block) throws BlockFileException {
		List<DeclarationParameter> parameters = new ArrayList<>();
		for (Node node = processor.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element)) {
				continue;
			}
			// The tag name is the processor parameter name. Each child element is one occurrence,
			// so a repeated tag gives repeated occurrences.
			DeclarationParameter parameter = new DeclarationParameter(((Element) node).getTagName(), declaration);
			NamedNodeMap attributes = node.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				DeclarationAttribute attribute = new DeclarationAttribute(attributes.item(i).getNodeName(),
						attributes.item(i).getNodeValue(), parameter);
				parameter.addAttribute(attribute);
				// References are resolved while reading, so "@n" must name a processor declared
				// above.
				if (attribute.isReference()) {
					addReferencedParameter(attribute.getReferencedName(), block);
				}
			}
			parameters.add(parameter);
		}
		return parameters;
	}

	/** Adds the block parameter attribute "p.a" to the block; a processor "n" must be declared already. */
	private static void addReferencedParameter(String reference, BlockSpecification block) throws BlockFileException {
		// The limit of 2 keeps further dots: "p.a.b" gives parameter "p" and attribute "a.b". A
		// single part is a processor reference.
		String[] parts = reference.split("\\.", 2);
		if (parts.length == 1) {
			if (block.getDeclaration(reference) == null) {
				throw new BlockFileException("Reference to undeclared or later processor " + reference,
						block.getErrorLocation());
			}
			return;
		}
		BlockSpecificationParameter parameter = block.getParameter(parts[0]);
		if (parameter == null) {
			// Block parameters and their attributes are created on their first reference.
			parameter = new BlockSpecificationParameter(parts[0], block);
			block.addParam(parameter);
		}
		if (parameter.getAttributes().stream().noneMatch(attribute -> attribute.getName().equals(parts[1]))) {
			parameter.addAttribute(new BlockSpecificationAttribute(parts[1], parameter));
		}
	}

	/**
	 * Tries to create the block of the given name and store it with
	 * {@link #checkAndStoreBlockSpec(BlockSpecification, String, ErrorLocation)}. Returns whether a block was stored;
	 * this implementation knows no other location.
	 */
	protected boolean loadAndStoreFromOtherLocation(String blockName) throws DriverException {
		// An override must store the block under blockName with checkAndStoreBlockSpec.
		// getBlockSpecification reads the cache afterwards, and returning true without storing
		// yields null.
		return false;
	}

	/** Returns the specification of the processor class. */
	public synchronized ProcessorSpecification getProcessorSpecification(String className) throws DriverException {
		ProcessorSpecification processor = processors.get(className);
		if (processor == null) {
			Class<?> type;
			try {
				// Does not initialize the class, so reading a specification runs no static
				// initializers.
				type = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
			} catch (ClassNotFoundException | LinkageError e) {
				throw new DriverException(EDriverExceptionType.PROCESSOR_CLASS_NOT_FOUND,
						"Processor class " + className + " not found", new ErrorLocation(getClass()));
			}
			processor = new ProcessorSpecification(type);
			// Failed specifications are never cached, because the constructor throws before put.
			processors.put(className, processor);
		}
		return processor;
	}

	/**
	 * Checks that the processors of the block exist and that their parameters, attributes and references to block
	 * parameters and processors are valid, then stores the block under the name.
	 */
	protected synchronized void checkAndStoreBlockSpec(BlockSpecification block, String name, ErrorLocation location)
			throws DriverException {
		// Loads every processor class of the block; the first unknown or invalid one aborts the
		// check.
		for (ProcessorDeclaration declaration : block.getDeclarations()) {
			ProcessorSpecification processor = getProcessorSpecification(declaration.getProcessorClassName());
			for (DeclarationParameter parameter : declaration.getParameters()) {
				// Names include parameter object prefixes, and "condition" is always known.
				ProcessorSpecificationParameter specification = processor.getParameter(parameter.getName());
				if (specification == null) {
					throw new BlockFileException("Processor " + processor.getName() + " has no parameter "
							+ parameter.getName(), location);
				}
				for (DeclarationAttribute attribute : parameter.getAttributes()) {
					checkAttribute(block, specification, attribute, location);
				}
			}
		}
		for (BlockSpecificationOutput output : block.getOutputs()) {
			if (block.getDeclaration(output.getProcessorDeclarationName()) == null) {
				throw new BlockFileException("Output " + output.getName() + " references unknown processor "
						+ output.getReference(), location);
			}
		}
		// Replaces any block already stored under the name.
		blocks.put(name, block);
	}

	/** Checks that the attribute exists and that a reference in its value can be resolved. */
	private static void checkAttribute(BlockSpecification block, ProcessorSpecificationParameter parameter,
			DeclarationAttribute attribute, ErrorLocation location) throws BlockFileException {
		// Only unknown attribute names are rejected here; required attributes without a value are
		// not checked.
		if (parameter.getAttributes().stream().noneMatch(a -> a.getName().equals(attribute.getName()))) {
			throw new BlockFileException("Parameter " + parameter.getName() + " has no attribute " + attribute.getName(),
					location);
		}
		if (!attribute.isReference()) {
			return;
		}
		// For blocks from block files, readParameters already added these block parameters, so
		// this check matters for blocks built in other ways.
		String[] parts = attribute.getReferencedName().split("\\.", 2);
		BlockSpecificationParameter blockParameter = block.getParameter(parts[0]);
		if (parts.length == 2 && (blockParameter == null
				|| blockParameter.getAttributes().stream().noneMatch(a -> a.getName().equals(parts[1])))) {
			throw new BlockFileException("Unknown block parameter attribute " + attribute.getValue(), location);
		}
		// Only existence is checked here, not whether the processor is declared earlier.
		if (parts.length == 1 && block.getDeclaration(parts[0]) == null) {
			throw new BlockFileException("Unknown processor " + attribute.getValue(), location);
		}
	}
}
