/*
 * Serializes a FindingReport tree to XML using the StAX stream writer, nesting finding-category,
 * finding-group and finding elements in the order the report and its categories return them.
 * writeReport walks categories and groups, and writeFinding emits each finding's message, its
 * location attributes and one property child element per display property. Any XMLStreamException
 * is rethrown as an unchecked IllegalStateException.
 */
package org.solmerio.engine.commons.findings.xml;

import java.io.OutputStream;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.solmerio.engine.commons.findings.Finding;
import org.solmerio.engine.commons.findings.FindingCategory;
import org.solmerio.engine.commons.findings.FindingGroup;
import org.solmerio.engine.commons.findings.FindingReport;
import org.solmerio.engine.commons.findings.location.ElementLocation;
import org.solmerio.engine.commons.findings.location.QualifiedNameLocation;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** Writes finding reports as XML. */
public class FindingReportIO {

	/** Writes the report as UTF-8 XML to the stream (which is not closed). */
	public static void writeReport(FindingReport report, OutputStream out) {
		try {
			// The writer encodes in UTF-8, matching the encoding declared by the next call.
			XMLStreamWriter writer = XMLOutputFactory.newInstance().createXMLStreamWriter(out, "UTF-8");
			writer.writeStartDocument("UTF-8", "1.0");
			writer.writeStartElement("finding-report");
			for (FindingCategory category : report.getCategories()) {
				writer.writeStartElement("finding-category");
				writer.writeAttribute("name", category.getName());
				for (FindingGroup group : category.getGroups()) {
					writer.writeStartElement("finding-group");
					writer.writeAttribute("name", group.getName());
					for (Finding finding : group.getFindings()) {
						writeFinding(writer, finding);
					}
					writer.writeEndElement();
				}
				writer.writeEndElement();
			}
			writer.writeEndElement();
			writer.writeEndDocument();
			// Closing the StAX writer releases its resources but does not close the underlying
			// output stream, so the caller still owns it.
			writer.close();
		} catch (XMLStreamException e) {
			// Output may already be partly written to the stream when this is thrown.
			throw new IllegalStateException("Could not write finding report: " + e.getMessage(), e);
		}
	}

	/** Writes a single finding. */
	private static void writeFinding(XMLStreamWriter writer, Finding finding) throws XMLStreamException {
		writer.writeStartElement("finding");
		// String.valueOf turns a null message into the text "null", so a finding without a message
		// still gets the attribute.
		writer.writeAttribute("message", String.valueOf(finding.getMessage()));
		ElementLocation location = finding.getLocation();
		// A finding without a location gets only the message attribute.
		if (location != null) {
			writer.writeAttribute("location", String.valueOf(location.getLocation()));
			writer.writeAttribute("uniform-path", String.valueOf(location.getUniformPath()));
			if (location instanceof TextRegionLocation) {
				TextRegionLocation region = (TextRegionLocation) location;
				writer.writeAttribute("start-line", Integer.toString(region.getRawStartLine()));
				writer.writeAttribute("end-line", Integer.toString(region.getRawEndLine()));
				// Offsets are written as -1 when the region knows only its lines.
				writer.writeAttribute("start-offset", Integer.toString(region.getRawStartOffset()));
				writer.writeAttribute("end-offset", Integer.toString(region.getRawEndOffset()));
			} else if (location instanceof QualifiedNameLocation) {
				writer.writeAttribute("qualified-name", ((QualifiedNameLocation) location).getQualifiedName());
			}
		}
		// Properties come out in HashMap order, not insertion order; String.valueOf renders e.g.
		// an Integer 3 as "3".
		for (Map.Entry<String, Object> property : finding.getProperties().entrySet()) {
			writer.writeStartElement("property");
			writer.writeAttribute("key", property.getKey());
			writer.writeAttribute("value", String.valueOf(property.getValue()));
			writer.writeEndElement();
		}
		writer.writeEndElement();
	}
}
