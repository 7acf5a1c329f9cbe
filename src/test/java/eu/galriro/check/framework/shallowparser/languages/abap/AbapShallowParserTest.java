/*
 * Checks that one ABAP report, stored as element info, yields the expected tree of shallow
 * entities. The source is handed to TokenElementInfo together with path and language, and the test
 * compares the string form of its entities line by line. In that form each entity shows its type,
 * subtype, name and 1-based line range, and children follow on indented lines.
 */
package eu.galriro.check.framework.shallowparser.languages.abap;

import static org.junit.Assert.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.solmerio.engine.index.shared.TokenElementInfo;

/** Tests the entities the {@link AbapShallowParser} gives for the stored ABAP elements. */
public class AbapShallowParserTest {

	/**
	 * A report holds includes, attributes, classes with sections, method declarations and implementations, block
	 * statements (continued by ELSEIF/ELSE, SELECT loops), event blocks and forms, typed as their callers select.
	 */
	@Test
	public void testReportEntities() {
		String code = "REPORT zrep.\nINCLUDE zinc.\nDATA: gv_a TYPE i, gv_b TYPE c.\nCLASS lcl DEFINITION.\n"
				+ "  PUBLIC SECTION.\n    METHODS m IMPORTING iv TYPE i.\nENDCLASS.\nCLASS lcl IMPLEMENTATION.\n"
				+ "  METHOD zif~m.\n    DATA lv TYPE i.\n    IF iv = 1.\n      lv = 2.\n    ELSE.\n"
				+ "      SELECT * FROM t INTO wa.\n      ENDSELECT.\n    ENDIF.\n  ENDMETHOD.\nENDCLASS.\n"
				+ "START-OF-SELECTION.\n  OPEN DATASET f FOR OUTPUT.\nFORM f.\n  CASE x.\n    WHEN 1.\n"
				+ "      EXIT.\n  ENDCASE.\nENDFORM.\n";
		// The entities come from the element info built for this path, language and code rather
		// than from a parser instance.
		List<ShallowEntity> entities = new TokenElementInfo("zrep.abap", ELanguage.ABAP, code, List.of())
				.getShallowEntities();
		assertEquals(List.of("TYPE: report: zrep (lines 1-26)", "  META: include (lines 2-2)",
				"  ATTRIBUTE: data: gv_a (lines 3-3)", "  TYPE: class definition: lcl (lines 4-7)",
				"    META: section: PUBLIC (lines 5-5)", "    METHOD: method declaration: m (lines 6-6)",
				"  TYPE: class implementation: lcl (lines 8-18)",
				"    METHOD: method implementation: zif~m (lines 9-17)", "      STATEMENT: data (lines 10-10)",
				"      STATEMENT: if (lines 11-12)", "        STATEMENT: assignment (lines 12-12)",
				"      STATEMENT: else (lines 13-16)", "        STATEMENT: select block (lines 14-15)",
				"  METHOD: start-of-selection: START-OF-SELECTION (lines 19-20)",
				"    STATEMENT: open (lines 20-20)", "  METHOD: form: f (lines 21-26)",
				"    STATEMENT: case (lines 22-25)", "      STATEMENT: when (lines 23-24)",
				"        STATEMENT: exit (lines 24-24)"),
				entities.stream().flatMap(entity -> entity.toString().lines()).collect(Collectors.toList()));
	}
}
