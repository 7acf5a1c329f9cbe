package eu.galriro.solmerio.engine.testgap.melnevo.abap;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler for an XML dump of an ABAP table: each element named like the record tag is one row, and its child
 * elements named like a constant of the field enum hold the field values. Other elements are ignored.
 */
public class AbapTableDumpXmlHandler<E extends Enum<E>> extends DefaultHandler {

	/** The enum of the fields. */
	private final Class<E> fieldsClass;

	/** Name of the elements holding one record. */
	private final String recordTag;

	/** The records read. */
	private final List<Map<E, String>> records = new ArrayList<>();

	/** The record being read (null outside records). */
	private Map<E, String> currentRecord;

	/** The field being read (null outside fields). */
	private E currentField;

	/** Text of the field being read. */
	private final StringBuilder text = new StringBuilder();

	/** Constructor. */
	public AbapTableDumpXmlHandler(Class<E> fieldsClass, String recordTag) {
		this.fieldsClass = fieldsClass;
		this.recordTag = recordTag;
	}

	/** {@inheritDoc} */
	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) {
		if (qName.equals(recordTag)) {
			// A new record map starts empty. A field that never appears inside the record is
			// absent from the map, not mapped to null.
			currentRecord = new EnumMap<>(fieldsClass);
		} else if (currentRecord != null) {
			// Reset first, so a child element that names no field stops text collection. Text of
			// unrelated elements never joins a field.
			currentField = null;
			for (E field : fieldsClass.getEnumConstants()) {
				if (field.name().equals(qName)) {
					currentField = field;
					// The text is cleared only when a field starts, because SAX may deliver one
					// text node in several characters calls.
					text.setLength(0);
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void characters(char[] characters, int start, int length) {
		if (currentField != null) {
			text.append(characters, start, length);
		}
	}

	/** {@inheritDoc} */
	@Override
	public void endElement(String uri, String localName, String qName) {
		// A record is kept even if none of its fields appeared.
		if (qName.equals(recordTag) && currentRecord != null) {
			records.add(currentRecord);
			currentRecord = null;
		} else if (currentField != null && currentField.name().equals(qName)) {
			// Values are trimmed. If a field repeats within one record, the last value wins.
			currentRecord.put(currentField, text.toString().trim());
			currentField = null;
		}
	}

	/** Returns the records read, each mapping the fields found to their values. */
	public List<Map<E, String>> getRecords() {
		return records;
	}
}
