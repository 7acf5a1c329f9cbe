package eu.galriro.check.framework.shallowparser.languages.opencl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.List;

import org.junit.Test;

/** Tests the {@link OpenCLShallowParser} (on top of the C++ parser). */
public class OpenCLShallowParserTest {

	/** A block literal in a condition becomes a method nested in the if; the else continues the if. */
	@Test
	public void testBlockLiteralInCondition() {
		// The block literal "^int (int x) { ... }" sits inside the parentheses of the if
		// condition.
		ShallowEntity kernel = parse("kernel void f(global int* a) {\n if (run(^int (int x) { return x; })) {\n"
				+ "  a[0] = 1;\n } else a[0] = 2;\n}").get(0);
		assertEquals("f", kernel.getName());
		List<ShallowEntity> statements = kernel.getChildren();
		assertEquals("if", statements.get(0).getSubtype());
		// The block literal is the first child of the if.
		ShallowEntity block = statements.get(0).getChildren().get(0);
		assertEquals(EShallowEntityType.METHOD, block.getType());
		assertEquals("block literal", block.getSubtype());
		assertEquals("return", block.getChildren().get(0).getName());
		// The else follows the if as a sibling in the kernel, not as its child.
		assertEquals("else", statements.get(1).getSubtype());
		// Null means every entity was closed.
		assertNull(ShallowEntityTraversalUtils.findIncompleteEntity(statements));
	}

	/** A body that is not closed before the end of the file yields incomplete entities. */
	@Test
	public void testUnclosedBodyIsIncomplete() {
		ShallowEntity incomplete = ShallowEntityTraversalUtils.findIncompleteEntity(parse("void f() {\n while (x) {"));
		// The outer f is reported, and the unclosed while inside it still counts as a child.
		assertEquals("f", incomplete.getName());
		assertFalse(incomplete.getChildren().isEmpty());
	}

	/** Parses the code as OpenCL. */
	private static List<ShallowEntity> parse(String code) {
		return new OpenCLShallowParser().parseTopLevel(ScannerUtils.getTokens(code, ELanguage.OPEN_CL));
	}
}
