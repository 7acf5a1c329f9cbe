/*
 * Builds an ArchitectureDefinition from the XML text held by a text element. The root's attributes
 * set up the definition. The root's children are then read in three passes: components
 * (recursively), then policies, then constraints. Components come first because each policy looks
 * up its two endpoints by name in the definition and fails if either is unknown. XML syntax
 * errors, missing or duplicate names, unknown policy endpoints and non-integer coordinates all
 * surface as SolmeRioException naming the element's uniform path.
 */
package org.solmerio.engine.architecture.scope;

import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.format.EArchitectureIOAttribute;
import org.solmerio.engine.architecture.format.EArchitectureIOElement;
import org.solmerio.engine.commons.architecture.EFindingCreationType;
import org.solmerio.engine.commons.architecture.EPolicyType;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.text.ITextElement;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/** Reads an architecture from its XML file (the format written by the architecture writers). */
public class ArchitectureDefinitionParser {

	/** The element holding the XML. */
	private final ITextElement element;

	/** Constructor. */
	public ArchitectureDefinitionParser(ITextElement element) {
		this.element = element;
	}

	/** Parses the architecture; throws an exception for malformed files or unknown components in policies. */
	public ArchitectureDefinition parse() throws SolmeRioException {
		Element root = readRoot();
		// The root is identified by its local name only, so any namespace prefix is ignored; this
		// relies on the namespace-aware factory, since getLocalName gives null for elements built
		// without namespace support.
		if (!EArchitectureIOElement.SOLMERIO_ARCHITECTURE.getXmlName().equals(root.getLocalName())) {
			throw error("Unexpected root element " + root.getLocalName());
		}
		// A missing finding-creation attribute falls back to VIOLATIONS_ORPHANS; otherwise the
		// value is upper-cased with Locale.ROOT so the enum lookup does not depend on the default
		// locale's case rules.
		String findingCreation = attribute(root, EArchitectureIOAttribute.FINDING_CREATION);
		ArchitectureDefinition architecture = new ArchitectureDefinition(element.getUniformPath(),
				Boolean.parseBoolean(attribute(root, EArchitectureIOAttribute.FILE_BASED)),
				findingCreation == null ? EFindingCreationType.VIOLATIONS_ORPHANS
						: EFindingCreationType.valueOf(findingCreation.toUpperCase(Locale.ROOT)),
				attribute(root, EArchitectureIOAttribute.SCOPE_INCLUDE),
				attribute(root, EArchitectureIOAttribute.SCOPE_EXCLUDE));
		for (Element child : children(root, EArchitectureIOElement.COMPONENT)) {
			architecture.addChild(parseComponent(child, architecture));
		}
		// Every direct child is compared against the XML name of each policy type. Each type's
		// name is mapped to the element constant of the same name, so valueOf throws if a policy
		// type has no such element constant. Children that match no type, such as components and
		// constraints, are skipped here.
		for (Element child : children(root, null)) {
			String name = child.getLocalName();
			for (EPolicyType type : EPolicyType.values()) {
				if (EArchitectureIOElement.valueOf(type.name()).getXmlName().equals(name)) {
					parsePolicy(child, type, architecture);
				}
			}
		}
		List<Constraint> constraints = new ArrayList<>();
		// A missing source or target attribute is passed on as null.
		for (Element child : children(root, EArchitectureIOElement.CONSTRAINT)) {
			constraints.add(new Constraint(attribute(child, EArchitectureIOAttribute.SOURCE),
					attribute(child, EArchitectureIOAttribute.TARGET)));
		}
		architecture.addConstraints(constraints);
		return architecture;
	}

	/** Parses the XML and returns the root element. */
	private Element readRoot() throws SolmeRioException {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			// Any document containing a DOCTYPE declaration is rejected, so no DTD is read; the
			// parser's SAXException is reported as a parse error below.
			factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			return factory.newDocumentBuilder()
					.parse(new InputSource(new StringReader(element.getTextContent()))).getDocumentElement();
		} catch (ParserConfigurationException | SAXException | IOException e) {
			throw new SolmeRioException("Cannot parse architecture " + element.getUniformPath() + ": "
					+ e.getMessage(), e);
		}
	}

	/** Parses a component with its sub components; component names must be unique. */
	private ComponentNode parseComponent(Element xml, ArchitectureDefinition architecture) throws SolmeRioException {
		String name = attribute(xml, EArchitectureIOAttribute.NAME);
		// Uniqueness is checked against the definition, so whether a name counts as a duplicate
		// depends on what the definition already holds.
		if (name == null || architecture.getComponentByName(name) != null) {
			throw error("Missing or duplicate component name " + name);
		}
		// Position and dimension are used only when exactly two numbers are given. For example,
		// "10, 20" gives Point(10, 20), while "10" or a missing attribute gives (0, 0).
		List<Integer> position = numbers(attribute(xml, EArchitectureIOAttribute.POS));
		List<Integer> dimension = numbers(attribute(xml, EArchitectureIOAttribute.DIM));
		String stereotype = attribute(xml, EArchitectureIOAttribute.STEREOTYPE);
		ComponentNode component = new ComponentNode(name,
				position.size() == 2 ? new Point(position.get(0), position.get(1)) : new Point(0, 0),
				dimension.size() == 2 ? new Dimension(dimension.get(0), dimension.get(1)) : new Dimension(0, 0),
				stereotype == null ? EStereotype.NONE : EStereotype.valueOf(stereotype.toUpperCase(Locale.ROOT)));
		// Each comment element overwrites the description, so the last one wins.
		for (Element comment : children(xml, EArchitectureIOElement.COMMENT)) {
			component.setDescription(comment.getTextContent());
		}
		for (Element mapping : children(xml, EArchitectureIOElement.CODE_MAPPING)) {
			String regex = attribute(mapping, EArchitectureIOAttribute.REGEX);
			// The type attribute matches "exclude" in any case; any other value, or none, adds an
			// include mapping.
			if ("exclude".equalsIgnoreCase(attribute(mapping, EArchitectureIOAttribute.TYPE))) {
				component.addExcludeRegex(regex);
			} else {
				component.addIncludeRegex(regex);
			}
		}
		// Sub components are parsed depth-first, and addChild sets their parent.
		for (Element child : children(xml, EArchitectureIOElement.COMPONENT)) {
			ComponentNode childComponent = parseComponent(child, architecture);
			component.addChild(childComponent);
		}
		return component;
	}

	/** Parses a policy and registers it with its components. */
	private void parsePolicy(Element xml, EPolicyType type, ArchitectureDefinition architecture)
			throws SolmeRioException {
		ComponentNode source = architecture.getComponentByName(attribute(xml, EArchitectureIOAttribute.FROM));
		ComponentNode target = architecture.getComponentByName(attribute(xml, EArchitectureIOAttribute.TO));
		if (source == null || target == null) {
			throw error("Policy between unknown components " + attribute(xml, EArchitectureIOAttribute.FROM)
					+ " and " + attribute(xml, EArchitectureIOAttribute.TO));
		}
		List<Integer> coordinates = numbers(attribute(xml, EArchitectureIOAttribute.POINTS));
		List<Point> points = new ArrayList<>();
		// The numbers are read as x, y pairs. An odd trailing value is dropped, so "1,2,3,4,5"
		// yields (1,2) and (3,4).
		for (int i = 0; i + 1 < coordinates.size(); i += 2) {
			points.add(new Point(coordinates.get(i), coordinates.get(i + 1)));
		}
		DependencyPolicy policy = new DependencyPolicy(source, target, type, points);
		for (Element dependency : children(xml, EArchitectureIOElement.DEPENDENCY)) {
			policy.addToleratedTypeDependency(new TypeDependency(
					attribute(dependency, EArchitectureIOAttribute.SOURCE),
					attribute(dependency, EArchitectureIOAttribute.TARGET)));
		}
		// The policy is not returned; it joins the architecture only through its source
		// component's outgoing policies.
		policy.registerWithComponents();
	}

	/** Returns the child elements with the given name (all if null). */
	private static List<Element> children(Element parent, EArchitectureIOElement name) {
		List<Element> result = new ArrayList<>();
		// Only direct children are visited. Text and comment nodes are skipped, and names are
		// compared by local name.
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (node instanceof Element && (name == null || name.getXmlName().equals(node.getLocalName()))) {
				result.add((Element) node);
			}
		}
		return result;
	}

	/** Returns the attribute value or null if it is missing. */
	private static String attribute(Element xml, EArchitectureIOAttribute attribute) {
		String name = attribute.getXmlName();
		// hasAttribute is needed because getAttribute returns an empty string for a missing
		// attribute, and callers rely on null for that case.
		return xml.hasAttribute(name) ? xml.getAttribute(name) : null;
	}

	/** Parses a comma separated list of integers (empty for null). */
	private List<Integer> numbers(String value) throws SolmeRioException {
		List<Integer> result = new ArrayList<>();
		if (value == null || value.trim().isEmpty()) {
			return result;
		}
		try {
			// Parts are trimmed, so spaces after commas are allowed. split drops trailing empty
			// parts, so "1,2," gives [1, 2], while "1,,2" fails on the empty middle part.
			for (String part : value.split(",")) {
				result.add(Integer.parseInt(part.trim()));
			}
		} catch (NumberFormatException e) {
			throw error("Invalid coordinates " + value);
		}
		return result;
	}

	/** Creates an exception for a malformed architecture. */
	private SolmeRioException error(String message) {
		// The exception carries no cause; callers pass the detail in the message.
		return new SolmeRioException("Invalid architecture " + element.getUniformPath() + ": " + message);
	}
}
