package org.solmerio.engine.service.shared;

import java.awt.Dimension;
import java.awt.Point;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.XStreamException;
import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.core.util.QuickWriter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.thoughtworks.xstream.io.xml.PrettyPrintWriter;

/**
 * XML (de)serialization of service data with XStream. Only the requested
 * type, types of the product's own packages and XStream's default types
 * (primitives, strings, standard collections) may be read from XML.
 */
public class XmlSerializationUtils {

	/** Patterns of the types that may be deserialized in addition to XStream's defaults. */
	private static final String[] ALLOWED_TYPE_PATTERNS = { "org.solmerio.**", "eu.galriro.**", "com.melnevo.**" };

	/** Serializes the object to XML. The elements with the given names are written as CDATA sections. */
	public static String serializeToXML(Object object, String... cdataElements) {
		// CDATA names match element names at any depth.
		Set<String> cdataNames = new HashSet<>(Arrays.asList(cdataElements));
		// With a null object, no type-specific allowance or annotations are added.
		XStream xstream = createXStream(object == null ? null : object.getClass());
		StringWriter writer = new StringWriter();
		xstream.marshal(object, new CdataWriter(writer, cdataNames));
		return writer.toString();
	}

	/** Deserializes an object of the given type from XML. */
	@SuppressWarnings("unchecked")
	public static <T> T deserializeFromXML(String xml, Class<T> type) throws IOException {
		// Null XML is reported as IOException, not as an XStream failure.
		if (xml == null) {
			throw new IOException("No XML given for " + type.getSimpleName());
		}
		try {
			// XStream errors, including a rejected type, surface as IOException.
			return (T) createXStream(type).fromXML(xml);
		} catch (XStreamException | ClassCastException e) {
			throw new IOException("Could not read XML for " + type.getSimpleName() + ": " + e.getMessage(), e);
		}
	}

	/** Creates an XStream instance with restricted types that knows the annotations of the given type. */
	private static XStream createXStream(Class<?> type) {
		// A fresh instance per call keeps the types allowed for one call from carrying over to
		// another.
		XStream xstream = new XStream();
		xstream.allowTypesByWildcard(ALLOWED_TYPE_PATTERNS);
		// the fields of JDK classes cannot be read by reflection on Java 17
		xstream.registerConverter(new GeometryConverter());
		if (type != null) {
			// For an array type, the component type is the one whose annotations are read, e.g.
			// User[] reads User.
			Class<?> elementType = type.isArray() ? type.getComponentType() : type;
			// the type requested by the caller is trusted
			xstream.allowTypes(new Class<?>[] { type, elementType });
			xstream.processAnnotations(elementType);
		}
		return xstream;
	}

	/** Writes a {@link Point} (x, y) or a {@link Dimension} (width, height) as attributes. */
	private static class GeometryConverter implements Converter {

		/** {@inheritDoc} */
		@Override
		public boolean canConvert(@SuppressWarnings("rawtypes") Class type) {
			// Only the exact classes match; subclasses of Point or Dimension are not handled by
			// this converter.
			return type == Point.class || type == Dimension.class;
		}

		/** {@inheritDoc} */
		@Override
		public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
			if (source instanceof Point) {
				writer.addAttribute("x", String.valueOf(((Point) source).x));
				writer.addAttribute("y", String.valueOf(((Point) source).y));
			} else {
				writer.addAttribute("width", String.valueOf(((Dimension) source).width));
				writer.addAttribute("height", String.valueOf(((Dimension) source).height));
			}
		}

		/** {@inheritDoc} */
		@Override
		public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
			if (context.getRequiredType() == Point.class) {
				// A missing or non-numeric attribute makes parseInt throw.
				return new Point(Integer.parseInt(reader.getAttribute("x")), Integer.parseInt(reader.getAttribute("y")));
			}
			// Any other required type is read as Dimension, which is sound because canConvert
			// admits only these two classes.
			return new Dimension(Integer.parseInt(reader.getAttribute("width")),
					Integer.parseInt(reader.getAttribute("height")));
		}
	}

	/** Writer that puts the text of selected elements into CDATA sections. */
	private static class CdataWriter extends PrettyPrintWriter {

		/** Names of the elements written as CDATA. */
		private final Set<String> cdataNames;

		/** Whether the current element is written as CDATA. */
		private boolean inCdataElement = false;

		/** Constructor. */
		public CdataWriter(Writer writer, Set<String> cdataNames) {
			super(writer);
			this.cdataNames = cdataNames;
		}

		/** {@inheritDoc} */
		@Override
		public void startNode(String name, @SuppressWarnings("rawtypes") Class clazz) {
			super.startNode(name, clazz);
			// The flag always refers to the most recently started element.
			inCdataElement = cdataNames.contains(name);
		}

		/** {@inheritDoc} */
		@Override
		public void startNode(String name) {
			super.startNode(name);
			inCdataElement = cdataNames.contains(name);
		}

		/** {@inheritDoc} */
		@Override
		protected void writeText(QuickWriter writer, String text) {
			if (inCdataElement) {
				// A literal "]]>" would close the section, so it is split across two sections:
				// "a]]>b" becomes "<![CDATA[a]]]]><![CDATA[>b]]>".
				writer.write("<![CDATA[" + text.replace("]]>", "]]]]><![CDATA[>") + "]]>");
			} else {
				super.writeText(writer, text);
			}
		}
	}
}
