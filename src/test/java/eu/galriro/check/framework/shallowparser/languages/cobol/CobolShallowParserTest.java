/*
 * Checks the COBOL shallow parser on fixed-format source. Source text is scanned into tokens and
 * parsed into top-level entities. The entity tree is then rendered into one line per entity,
 * showing type, subtype, name and line range, indented by one blank per depth. The first test
 * covers divisions, a program module, a section with two paragraphs and nested IF, ELSE and
 * EVALUATE. The second test checks that a function ends at its END FUNCTION line.
 */
package eu.galriro.check.framework.shallowparser.languages.cobol;

import static org.junit.Assert.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.junit.Test;

/** Tests the {@link CobolShallowParser}. */
public class CobolShallowParserTest {

	/** A small program (fixed format) with data, a section, two paragraphs and nested statements. */
	private static final String PROGRAM = String.join("\n", //
			"       IDENTIFICATION DIVISION.", //
			"       PROGRAM-ID. HELLO.", //
			"       DATA DIVISION.", //
			"       WORKING-STORAGE SECTION.", //
			"       01 WS-A PIC 9.", //
			"       PROCEDURE DIVISION.", //
			"       MAIN SECTION.", //
			"       FIRST-PARA.", //
			"           MOVE 1 TO WS-A.", //
			"           IF WS-A > 0", //
			"               DISPLAY \"POS\"", //
			"           ELSE", //
			"               DISPLAY \"NEG\"", //
			"           END-IF.", //
			"           PERFORM SECOND-PARA.", //
			"       SECOND-PARA.", //
			"           EVALUATE WS-A", //
			"             WHEN 1 DISPLAY \"ONE\"", //
			"           END-EVALUATE", //
			"           STOP RUN.", //
			"       END PROGRAM HELLO.");

	/** Sections and paragraphs become methods containing the statements; blocks contain their statements. */
	@Test
	public void testProgramStructure() {
		// Only top-level entities are returned; everything else is reached through their children
		// during rendering.
		List<ShallowEntity> entities = new CobolShallowParser()
				.parseTopLevel(ScannerUtils.getTokens(PROGRAM, ELanguage.COBOL));
		StringBuilder actual = new StringBuilder();
		// Rendering starts with an empty indent, so top-level entries have no leading blank.
		render(entities, "", actual);
		assertEquals(String.join("\n", //
				"META DIVISION IDENTIFICATION 1-1", //
				"MODULE HELLO null 2-21", //
				" META DIVISION DATA 3-3", //
				" META WORKING-STORAGE SECTION 4-4", //
				" ATTRIBUTE WS-A null 5-5", //
				" META DIVISION PROCEDURE 6-6", //
				" METHOD section MAIN 7-20", //
				"  METHOD paragraph FIRST-PARA 8-15", //
				"   STATEMENT MOVE null 9-9", //
				"   STATEMENT IF null 10-11", //
				"    STATEMENT DISPLAY null 11-11", //
				"   STATEMENT ELSE null 12-14", //
				"    STATEMENT DISPLAY null 13-13", //
				"   STATEMENT PERFORM SECOND-PARA 15-15", //
				"  METHOD paragraph SECOND-PARA 16-20", //
				"   STATEMENT evaluate null 17-19", //
				"    STATEMENT WHEN 1 18-18", //
				"     STATEMENT DISPLAY null 18-18", //
				"   STATEMENT STOP null 20-20", ""), actual.toString());
	}

	/** A user-defined function ends at its END FUNCTION line and does not absorb the following program. */
	@Test
	public void testFunctionEnd() {
		List<ShallowEntity> entities = new CobolShallowParser().parseTopLevel(ScannerUtils.getTokens(String.join("\n",
				"       FUNCTION-ID. F.", "       END FUNCTION F.", "       PROGRAM-ID. P.", "       END PROGRAM P."),
				ELanguage.COBOL));
		StringBuilder actual = new StringBuilder();
		render(entities, "", actual);
		// Neither line is indented, so the program is a sibling of the function and not its child.
		assertEquals("METHOD F null 1-2\nMODULE P null 3-4\n", actual.toString());
	}

	/** Appends one line per entity (type, subtype, name, lines), indented by depth. */
	private static void render(List<ShallowEntity> entities, String indent, StringBuilder builder) {
		// Entities are written in depth-first preorder: a parent line always comes before its
		// children's lines.
		for (ShallowEntity entity : entities) {
			// A null subtype or name is appended as the text null, as the expected lines show.
			builder.append(indent).append(entity.getType()).append(" ").append(entity.getSubtype()).append(" ")
					.append(entity.getName()).append(" ").append(entity.getStartLine()).append("-")
					.append(entity.getEndLine()).append("\n");
			// Each level adds one blank; an entity without children ends the recursion.
			render(entity.getChildren(), indent + " ", builder);
		}
	}
}
