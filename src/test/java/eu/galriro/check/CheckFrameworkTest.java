/*
 * Each test creates the registry's check of one class for a language, scans the code into tokens
 * and shallow-parses it where the language supports that. It then passes everything to
 * handleElement through an anonymous context. The context serves the same code for every text view
 * and turns each finding into a string of its message and location. Results are sorted, so
 * expected lists do not depend on reporting order.
 */
package eu.galriro.check;

import static org.junit.Assert.assertEquals;

import eu.galriro.check.clike.SwitchMustHaveDefaultCheck;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ICheckContext;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.core.xpath.DocumentRootShallowEntity;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.ITypeResolution;
import eu.galriro.check.sqlscript.UnquotedIdentifiersCheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.solmerio.lib.commons.logging.ILogger;

/** Runs registered checks on code that breaks and code that keeps their rule, as the analysis runs them. */
public class CheckFrameworkTest {

	/** A C# switch without default yields one finding covering the switch; with default none. */
	@Test
	public void testSwitchMustHaveDefault() throws Exception {
		// The switch starts at offset 26 and its closing brace is at 54 (26 + 29 characters − 1),
		// so the expected offsets are inclusive at both ends.
		String code = "class A { void m(int x) { switch (x) { case 1: break; } } }";
		assertEquals(List.of("Switch/case statements must have default value!@26-54"),
				run(SwitchMustHaveDefaultCheck.class, ELanguage.CS, code));
		assertEquals(List.of(), run(SwitchMustHaveDefaultCheck.class, ELanguage.CS,
				"class A { void m(int x) { switch (x) { case 1: break; default: break; } } }"));
	}

	/** A mixed-case SQLScript identifier yields one finding on its token; a lower-case one none. */
	@Test
	public void testUnquotedIdentifiers() throws Exception {
		// "myCol" runs from offset 7 to 11, both ends inclusive, in "SELECT myCol FROM t;".
		assertEquals(List.of("Un-quoted identifier 'myCol' with mixed upper and lower case letters@7-11"),
				run(UnquotedIdentifiersCheck.class, ELanguage.SQLSCRIPT, "SELECT myCol FROM t;"));
		assertEquals(List.of(), run(UnquotedIdentifiersCheck.class, ELanguage.SQLSCRIPT, "SELECT mycol FROM t;"));
	}

	/** Scans and parses the code, runs the registered check of the class and returns its findings. */
	private static List<String> run(Class<?> checkClass, ELanguage language, String code) throws Exception {
		// get() throws NoSuchElementException if the registry creates no check of this class for
		// the language.
		CheckImplementationBase check = CheckRegistry.getInstance().createChecks(language).stream()
				.filter(checkClass::isInstance).findFirst().get();
		List<IToken> tokens = ScannerUtils.getTokens(code, language);
		DocumentRootShallowEntity root = new DocumentRootShallowEntity("test");
		// Without a shallow parser the root keeps no children, so hasAbstractSyntaxTree answers
		// false.
		if (ShallowParserFactory.supportsLanguage(language)) {
			root.setChildren(ShallowParserFactory.createParser(language).parseTopLevel(tokens));
		}
		List<String> findings = new ArrayList<>();
		check.handleElement(new ICheckContext() {

			@Override
			public Object getTokenElement() {
				return code;
			}

			@Override
			public ELanguage getLanguage() {
				return language;
			}

			@Override
			public String getUniformPath() {
				return "test";
			}

			@Override
			public List<IToken> getTokens() {
				return tokens;
			}

			@Override
			public String getTextContent() {
				return code;
			}

			@Override
			public String getUnfilteredTextContent() {
				return code;
			}

			@Override
			public boolean hasAbstractSyntaxTree() {
				return root.hasChildren();
			}

			@Override
			public ShallowEntity getRootEntity() {
				return root;
			}

			@Override
			public List<ShallowEntity> getAbstractSyntaxTree() {
				return root.getChildren();
			}

			@Override
			public ShallowEntity getUnfilteredRootEntity() {
				return root;
			}

			// Type tracking is reported as absent, which matches both resolutions returning null.
			@Override
			public boolean hasTypeTracking() {
				return false;
			}

			@Override
			public ITypeResolution getTypeResolution() {
				return null;
			}

			@Override
			public ITypeResolution getUnfilteredTypeResolution() {
				return null;
			}

			@Override
			public ILogger getLogger() {
				return null;
			}

			@Override
			public void createFindingForElement(String message) {
				findings.add(message);
			}

			// Line findings get the "@L" marker so they cannot be confused with offset findings.
			@Override
			public void createFindingForLines(String message, int startLine, int endLine) {
				findings.add(message + "@L" + startLine + "-" + endLine);
			}

			@Override
			public void createFindingForOffsets(String message, int startOffset, int endOffset) {
				// For example, offsets 7 and 11 turn into "message@7-11".
				findings.add(message + "@" + startOffset + "-" + endOffset);
			}
		});
		// Sorting puts findings in a fixed order, so checks that report in another order still
		// compare equal.
		Collections.sort(findings);
		return findings;
	}
}
