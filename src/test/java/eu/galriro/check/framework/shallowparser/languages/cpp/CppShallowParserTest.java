package eu.galriro.check.framework.shallowparser.languages.cpp;

import static org.junit.Assert.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/** Tests the C-like rules of the {@link CppShallowParser} for the languages parsed with it. */
public class CppShallowParserTest {

	/** A typedef'd struct is one type named by the typedef, in C and OpenCL. */
	@Test
	public void testTypedefStruct() throws Exception {
		// The type is named after the typedef "node_t", not the tag "node". The self pointer is an
		// attribute.
		assertEquals("TYPE struct node_t [ATTRIBUTE attribute v, ATTRIBUTE attribute next]",
				describe(parse("typedef struct node { int v; struct node* next; } node_t;", ELanguage.CPP).get(0)));
		// An anonymous struct takes its name from the typedef.
		assertEquals("TYPE struct vec2 [ATTRIBUTE attribute x, ATTRIBUTE attribute y]",
				describe(parse("typedef struct { float x; float y; } vec2;", ELanguage.OPEN_CL).get(0)));
	}

	/** The C# foreach is a loop of subtype "foreach". */
	@Test
	public void testCsForeach() throws Exception {
		// The first child of class A is method f, and its first child is the loop.
		ShallowEntity method = parse("class A { void f() { foreach (var x in xs) { g(x); } } }", ELanguage.CS).get(0)
				.getChildren().get(0);
		assertEquals("foreach", method.getChildren().get(0).getSubtype());
	}

	/** Java enum literals (with arguments) are attributes of subtype "enum literal", followed by the members. */
	@Test
	public void testJavaEnumLiterals() throws Exception {
		// Literals with constructor arguments come before the semicolon, and the field after it is
		// an ordinary attribute.
		ShallowEntity type = parse("enum Color { RED(\"r\"), GREEN(\"g\"); private final String code; }",
				ELanguage.JAVA).get(0);
		assertEquals("TYPE enum Color [ATTRIBUTE enum literal RED, ATTRIBUTE enum literal GREEN, "
				+ "ATTRIBUTE attribute code]", describe(type));
	}

	/** Parses the code with the parser the factory creates for the language. */
	private static List<ShallowEntity> parse(String code, ELanguage language) throws Exception {
		return ShallowParserFactory.createParser(language).parseTopLevel(ScannerUtils.getTokens(code, language));
	}

	/** Describes an entity by type, subtype and name, followed by its children. */
	private static String describe(ShallowEntity entity) {
		// Only direct children are listed, without their own children.
		return entity.getType() + " " + entity.getSubtype() + " " + entity.getName() + " " + entity.getChildren()
				.stream().map(child -> child.getType() + " " + child.getSubtype() + " " + child.getName())
				.collect(Collectors.toList());
	}
}
