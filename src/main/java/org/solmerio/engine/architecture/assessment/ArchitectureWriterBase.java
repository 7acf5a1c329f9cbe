package org.solmerio.engine.architecture.assessment;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.solmerio.engine.architecture.format.EArchitectureIOAttribute;
import org.solmerio.engine.architecture.format.EArchitectureIOElement;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.Constraint;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.core.logging.ISolmeRioLogger;

/**
 * Base class for writing architectures as XML: the root element with its attributes, the component tree, the
 * policies (one element per policy type, named like the type) and the constraints. Subclasses decide the format
 * details. Write errors are logged.
 */
public abstract class ArchitectureWriterBase {

	/** The architecture written. */
	protected final ArchitectureDefinition architecture;

	/** The stream written to. */
	private final OutputStream outputStream;

	/** The XML writer (null if it could not be created). */
	private XMLStreamWriter writer;

	/** The logger. */
	private final ISolmeRioLogger logger;

	/** Constructor. */
	protected ArchitectureWriterBase(OutputStream outputStream, ArchitectureDefinition architecture,
			ISolmeRioLogger logger) {
		this.outputStream = outputStream;
		this.architecture = architecture;
		this.logger = logger;
		try {
			// If creation fails, writer stays null and every later write silently does nothing.
			writer = XMLOutputFactory.newInstance().createXMLStreamWriter(outputStream, "UTF-8");
		} catch (XMLStreamException e) {
			logger.error("Cannot write architecture XML: " + e.getMessage(), e);
		}
	}

	/** Writes the architecture. */
	public void writeArchitecture() {
		write(() -> writer.writeStartDocument("UTF-8", "1.0"));
		openElement(getArchitectureType());
		writeArchitectureAttributes();
		// The root is written through the architecture attributes only. Its children become the
		// top-level component elements.
		for (ComponentNode component : architecture.getChildren()) {
			writeComponent(component);
		}
		for (DependencyPolicy policy : architecture.getAllPolicies()) {
			// The element is looked up by the policy type's name, so each policy type needs an
			// element of the same name. ALLOW, DENY and TOLERATE exist.
			EArchitectureIOElement element = EArchitectureIOElement.valueOf(policy.getType().name());
			openElement(element);
			// StAX only accepts attributes directly after writeStartElement, so attributes must
			// come before dependencies or any other content.
			writePolicyAttributes(policy);
			writeDependencies(policy);
			closeElement(element);
		}
		for (Constraint constraint : architecture.getConstraints()) {
			openElement(EArchitectureIOElement.CONSTRAINT);
			addAttribute(EArchitectureIOAttribute.SOURCE, constraint.getSourcePattern());
			addAttribute(EArchitectureIOAttribute.TARGET, constraint.getTargetPattern());
			closeElement(EArchitectureIOElement.CONSTRAINT);
		}
		closeElement(getArchitectureType());
		write(() -> writer.writeEndDocument());
	}

	/** Writes a component and its sub components. */
	private void writeComponent(ComponentNode component) {
		openElement(EArchitectureIOElement.COMPONENT);
		// Attributes come first, before the comment, the mappings and the nested child components.
		writeComponentAttributes(component);
		writeComment(component);
		writeCodeMappings(component);
		for (ComponentNode child : component.getChildren()) {
			writeComponent(child);
		}
		closeElement(EArchitectureIOElement.COMPONENT);
	}

	/** Flushes and closes the writer and the stream. */
	public void close() {
		// Closing an XMLStreamWriter does not close the underlying stream, so the stream is closed
		// separately below.
		write(() -> writer.close());
		try {
			outputStream.close();
		} catch (IOException e) {
			logger.error("Cannot close architecture output: " + e.getMessage(), e);
		}
	}

	/** Returns the root element. */
	protected abstract EArchitectureIOElement getArchitectureType();

	/** Writes the attributes of the root element. */
	protected abstract void writeArchitectureAttributes();

	/** Writes the attributes of a component (here: its name). */
	protected void writeComponentAttributes(ComponentNode component) {
		addAttribute(EArchitectureIOAttribute.NAME, component.getName());
	}

	/** Writes the comment of a component. */
	protected abstract void writeComment(ComponentNode component);

	/** Writes the code mappings of a component. */
	protected abstract void writeCodeMappings(ComponentNode component);

	/** Writes the attributes of a policy (here: source and target component). */
	protected void writePolicyAttributes(DependencyPolicy policy) {
		addAttribute(EArchitectureIOAttribute.FROM, policy.getSource().getName());
		addAttribute(EArchitectureIOAttribute.TO, policy.getTarget().getName());
	}

	/** Writes the dependencies of a policy. */
	protected abstract void writeDependencies(DependencyPolicy policy);

	/** Writes a dependency element. */
	protected void writeDependency(String source, String target) {
		openElement(EArchitectureIOElement.DEPENDENCY);
		addAttribute(EArchitectureIOAttribute.SOURCE, source);
		addAttribute(EArchitectureIOAttribute.TARGET, target);
		closeElement(EArchitectureIOElement.DEPENDENCY);
	}

	/** Opens an element. */
	protected void openElement(EArchitectureIOElement element) {
		write(() -> writer.writeStartElement(element.getXmlName()));
	}

	/** Closes the element opened last. */
	protected void closeElement(EArchitectureIOElement element) {
		// Always ends the innermost open element, whatever element is passed. Open and close calls
		// must therefore pair up.
		write(() -> writer.writeEndElement());
	}

	/** Adds an attribute to the element just opened; null values are left out. */
	protected void addAttribute(EArchitectureIOAttribute attribute, Object value) {
		if (value == null) {
			return;
		}
		if (attribute == EArchitectureIOAttribute.XMLNS) {
			// The namespace becomes a default namespace declaration rather than an attribute
			// called "xmlns".
			write(() -> writer.writeDefaultNamespace(value.toString()));
		} else {
			write(() -> writer.writeAttribute(attribute.getXmlName(), value.toString()));
		}
	}

	/** Adds text to the current element. */
	protected void addText(String text) {
		write(() -> writer.writeCharacters(text));
	}

	/** Runs a write action, logging errors. */
	private void write(IXmlWrite action) {
		if (writer == null) {
			return;
		}
		try {
			// A failed action is logged and writing goes on with the next one, so the output may
			// be an incomplete document.
			action.run();
		} catch (XMLStreamException e) {
			logger.error("Cannot write architecture XML: " + e.getMessage(), e);
		}
	}

	/** A write action on the XML writer. */
	@FunctionalInterface
	private interface IXmlWrite {

		/** Performs the write. */
		void run() throws XMLStreamException;
	}
}
