/*
 * Parses a C# snippet with the shallow parser, lists every entity of type STATEMENT, filters them
 * with CoverableStatementUtils and compares the start offsets of those kept with offsets found by
 * indexOf in the source. The offsets are compared as ordered lists, so the filter must keep the
 * parse order.
 */
package org.solmerio.engine.sourcecode.coverage.volume;

import static org.junit.Assert.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** Tests which statements of a small C# snippet count as coverable. */
public class CoverableStatementUtilsTest {

	/** Constants, plain declarations and 'else' are not coverable; assignments, calls and returns are. */
	@Test
	public void testFilterNonCoverableStatements() throws Exception {
		// Expected to drop: the const declaration, the bare declaration "int y;" and the else; the
		// six others remain.
		String code = "class A { int F(int x) { const int c = 5; int y; y = x; Foo(); "
				+ "if (x > c) { return y; } else { x++; } return x; } }";
		// Nested statements are listed too, such as "return y" inside the if block and "x++"
		// inside the else.
		List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(
				ShallowParserFactory.createParser(ELanguage.CS).parseTopLevel(ScannerUtils.getTokens(code, ELanguage.CS)),
				EShallowEntityType.STATEMENT);

		List<Integer> coverableStartOffsets = CoverableStatementUtils.filterNonCoverableStatements(statements).stream()
				.map(ShallowEntity::getStartOffset).collect(Collectors.toList());

		// Each searched text occurs once in the snippet, so indexOf gives the start of its
		// statement.
		assertEquals(List.of(code.indexOf("y = x"), code.indexOf("Foo()"), code.indexOf("if ("),
				code.indexOf("return y"), code.indexOf("x++"), code.indexOf("return x")), coverableStartOffsets);
	}
}
