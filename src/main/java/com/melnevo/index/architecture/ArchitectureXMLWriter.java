/*
 * Serializes an ArchitectureDefinition to XML by overriding hooks of ArchitectureWriterBase, which
 * drives the traversal and calls these methods for the architecture, each component and each
 * policy. The overrides add root attributes, layout data, stereotypes, code mappings, comments,
 * bend points and tolerated dependencies.
 */
package com.melnevo.index.architecture;

import java.awt.Dimension;
import java.awt.Point;
import java.io.OutputStream;
import java.util.Set;

import org.solmerio.engine.architecture.assessment.ArchitectureWriterBase;
import org.solmerio.engine.architecture.assessment.shared.ICodeMapping;
import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.format.EArchitectureIOAttribute;
import org.solmerio.engine.architecture.format.EArchitectureIOElement;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.commons.architecture.EStereotype;
import org.solmerio.engine.core.logging.ISolmeRioLogger;

/**
 * Takes a SolmeRio {@link ArchitectureDefinition} and persists it as xml
 */
public class ArchitectureXMLWriter extends ArchitectureWriterBase {

	/** Constructor */
	public ArchitectureXMLWriter(OutputStream outputStream, ArchitectureDefinition arch, ISolmeRioLogger logger) {
		super(outputStream, arch, logger);
	}

	/** {@inheritDoc} */
	@Override
	protected void writeArchitectureAttributes() {
		// The root always declares the fixed architecture namespace and a default policy of
		// "deny", followed by the definition's own file-based flag, finding creation mode and
		// scope patterns.
		addAttribute(EArchitectureIOAttribute.XMLNS, "http://solmerio.cs.tum.edu/ns/architecture");
		addAttribute(EArchitectureIOAttribute.POLICY, "deny");
		addAttribute(EArchitectureIOAttribute.FILE_BASED, architecture.isFileBased());
		addAttribute(EArchitectureIOAttribute.FINDING_CREATION, architecture.getFindingCreation());
		addAttribute(EArchitectureIOAttribute.SCOPE_INCLUDE, architecture.getScopeIncludePattern());
		addAttribute(EArchitectureIOAttribute.SCOPE_EXCLUDE, architecture.getScopeExcludePattern());
	}

	/** {@inheritDoc} */
	@Override
	protected EArchitectureIOElement getArchitectureType() {
		return EArchitectureIOElement.SOLMERIO_ARCHITECTURE;
	}

	/** {@inheritDoc} */
	@Override
	protected void writeComponentAttributes(ComponentNode component) {
		super.writeComponentAttributes(component);
		// Dimension and position are each written as a comma-separated pair; for example, width
		// 120 and height 80 give "120,80".
		Dimension dimension = component.getDimension();
		addAttribute(EArchitectureIOAttribute.DIM, dimension.width + "," + dimension.height);

		Point position = component.getPosition();
		addAttribute(EArchitectureIOAttribute.POS, position.x + "," + position.y);

		// NONE is omitted; any other stereotype is written as its lowercased name.
		if (component.getStereotype() != EStereotype.NONE) {
			addAttribute(EArchitectureIOAttribute.STEREOTYPE, component.getStereotype().toString().toLowerCase());
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void writeCodeMappings(ComponentNode component) {
		// Each code mapping becomes its own element holding the mapping type and regex, in the
		// order getCodeMappings returns them.
		for (ICodeMapping mapping : component.getCodeMappings()) {
			openElement(EArchitectureIOElement.CODE_MAPPING);
			addAttribute(EArchitectureIOAttribute.TYPE, mapping.getType());
			addAttribute(EArchitectureIOAttribute.REGEX, mapping.getRegex());
			closeElement(EArchitectureIOElement.CODE_MAPPING);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void writeComment(ComponentNode component) {
		// An empty description writes no comment element.
		if (!component.getDescription().equals("")) {
			openElement(EArchitectureIOElement.COMMENT);
			addText(component.getDescription());
			closeElement(EArchitectureIOElement.COMMENT);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void writePolicyAttributes(DependencyPolicy policy) throws AssertionError {
		super.writePolicyAttributes(policy);
		// Every point is appended as "x,y,"; points (10,20) and (30,40) build "10,20,30,40,", and
		// the trailing comma is then dropped to give "10,20,30,40".
		StringBuilder points = new StringBuilder();
		for (Point point : policy.getPoints()) {
			String pointString = point.x + "," + point.y;

			points.append(pointString + ",");
		}
		// With no points the builder stays empty and no POINTS attribute is written; any point
		// makes it at least four characters long.
		if (points.length() > 1) {
			points.deleteCharAt(points.length() - 1);
			addAttribute(EArchitectureIOAttribute.POINTS, points.toString());
		}
	}

	/** {@inheritDoc} */
	@Override
	protected void writeDependencies(DependencyPolicy policy) {
		Set<TypeDependency> toleratedDependencies = policy.getToleratedDependencies();
		// Each tolerated dependency is written through writeDependency with its source and target;
		// an empty set writes nothing.
		if (!toleratedDependencies.isEmpty()) {
			for (TypeDependency typeDependency : toleratedDependencies) {
				writeDependency(typeDependency.getSource(), typeDependency.getTarget());
			}
		}
	}
}
