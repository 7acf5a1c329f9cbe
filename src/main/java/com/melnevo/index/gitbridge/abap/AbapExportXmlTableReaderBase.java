package com.melnevo.index.gitbridge.abap;

import com.melnevo.index.gitbridge.GitBridgeException;

import java.io.IOException;
import java.text.ParseException;
import java.time.Instant;
import java.time.ZoneId;
import java.util.TimeZone;

import org.solmerio.engine.abap.EAbapObjectType;
import org.solmerio.engine.abap.UniqueAbapElementName;
import org.solmerio.engine.abap.util.AbapUtils;
import org.solmerio.lib.commons.xml.IXMLElementProcessor;
import org.solmerio.lib.commons.xml.XMLReader;
import org.solmerio.lib.commons.xml.XMLResolver;
import org.solmerio.lib.commons.xml.XMLUtils;
import org.xml.sax.SAXException;

/**
 * Base class for readers of XML files containing ABAP table data.
 */
public abstract class AbapExportXmlTableReaderBase<E extends Enum<E>> extends XMLReader<E, E, GitBridgeException> {

    /** Constructs a new instance. */
    public AbapExportXmlTableReaderBase(String content, Class<E> enumClass) {
        // Illegal XML characters are repaired before parsing, so a single stray control character
        // in exported table data does not make the whole document unparsable.
        super(XMLUtils.fixIllegalXmlChars(content), new XMLResolver(enumClass));
    }

    /** Reads all records. */
    protected void readRecords() throws GitBridgeException {
        try {
            // The whole document is parsed first; the descendant traversal below walks the parsed
            // tree, so it must run after this.
            parseFile();
        } catch (SAXException | IOException e) {
            throw new GitBridgeException("Can't parse XML content ", e);
        }

        // Every descendant matching the record element is handed to processRecord in document
        // order; an empty file simply yields no calls.
        processDecendantElements(new IXMLElementProcessor<>() {
            @Override
            public void process() throws GitBridgeException {
                processRecord();
            }

            @Override
            public E getTargetElement() {
                return getRecordElement();
            }
        });
    }

    /** Returns the record element to read. */
    protected abstract E getRecordElement();

    /** Processes the current record. */
    protected abstract void processRecord() throws GitBridgeException;

    /** Read an {@link UniqueAbapElementName}. */
    protected UniqueAbapElementName readElementName(E objectNameField, E objectTypeField) {
        String objectName = getChildText(objectNameField);
        // valueOf throws IllegalArgumentException for a type string that is not an enum constant
        // name, so unknown object types are not skipped silently.
        EAbapObjectType objectType = EAbapObjectType.valueOf(getChildText(objectTypeField));
        return new UniqueAbapElementName(objectName, objectType);
    }

    /** Reads a date and time. Returns {@code null} if they cannot be parsed. */
    protected Instant readDateAndTime(E dateField, E timeField, ZoneId sapTimeZone) {
        try {
            return AbapUtils.buildUpdateDate(getChildText(dateField), getChildText(timeField),
                    TimeZone.getTimeZone(sapTimeZone)).toInstant();
        } catch (ParseException e) {
            // Unparsable timestamps become null, so callers must handle a missing time.
            return null;
        }
    }

    /** Reads a boolean from a field. ABAP's "X" counts as {@code true}. */
    @SuppressWarnings("BooleanMethodIsAlwaysInverted")
    protected boolean readBoolean(E field) {
        String valueStr = getChildText(field).trim();

        // Only an exact "X" (after trimming) is true in the ABAP sense; anything else goes through
        // Boolean.parseBoolean, so "x", a blank or "1" read as false.
        if (valueStr.equals("X")) {
            return true;
        }

        return Boolean.parseBoolean(valueStr);
    }
}
