/*
 * Checks end to end that the clone index reports a block that was copied with renamed variables.
 * Each file's code is scanned and split into statement units, with identifiers and literals
 * normalized, and these units are inserted into an in-memory store. Clones of a.java are then
 * reported twice, with two different length thresholds.
 */
package org.solmerio.engine.code_clones.index;

import static org.junit.Assert.assertEquals;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.solmerio.engine.code_clones.core.Clone;
import org.solmerio.engine.code_clones.core.CloneClass;
import org.solmerio.engine.code_clones.core.StatementUnit;
import org.solmerio.engine.code_clones.core.TokenUnit;
import org.solmerio.engine.code_clones.core.Unit;
import org.solmerio.engine.code_clones.index.report.CollectingCloneClassReporter;
import org.solmerio.engine.code_clones.index.store.mem.InMemoryCloneIndexStore;
import org.solmerio.engine.commons.findings.location.TextRegionLocation;

/** Tests that statement units with normalized identifiers and the chunk index find a copied block. */
public class CloneIndexTest {

	/** The block copied (with renamed variables) from a.java to b.java. */
	private static final String BLOCK = "int s = 0; for (i = 0; i < n; i++) { s += v[i]; } log(s); return s;";

	/** A copied block is found as one clone class; unrelated code is not reported. */
	@Test
	public void testCopiedBlockIsFound() throws Exception {
		InMemoryCloneIndexStore store = new InMemoryCloneIndexStore();
		// The chunk length is set on the store before the index is built on it and before any unit
		// is inserted.
		PersistedOptions.setChunkLength(store, 3);
		CloneIndex index = new CloneIndex(store, null);
		// a(); and b(1); form units 0 and 1, so the block starts at unit 2; it has eight units:
		// int s = 0; / for (i = 0; / i < n; / i++) { / s += v[i]; / } / log(s); / return s;.
		insert(index, "a.java", "a(); b(1); " + BLOCK);
		// Only identifiers contain s or v, and identifiers normalize to id, so the renamed copy
		// matches; x = y * 2; puts it at unit 1.
		insert(index, "b.java", "x = y * 2; " + BLOCK.replace('s', 't').replace('v', 'w') + " z();");

		CollectingCloneClassReporter reporter = new CollectingCloneClassReporter();
		// The fourth argument works as a length threshold here: the eight-unit block passes 5.
		index.reportClones("a.java", reporter, false, 5, false);
		assertEquals(1, reporter.getCloneClasses().size());
		CloneClass cloneClass = reporter.getCloneClasses().get(0);
		// Eight units, as counted for a.java above.
		assertEquals(8, cloneClass.getNormalizedLength());
		Clone original = cloneClass.getClones().get(0);
		Clone copy = cloneClass.getClones().get(1);
		assertEquals("a.java", original.getUniformPath());
		assertEquals(2, original.getStartUnitIndexInElement());
		assertEquals("b.java", copy.getUniformPath());
		assertEquals(1, copy.getStartUnitIndexInElement());
		// The clone starts at the int after the two leading statements, 11 characters in.
		assertEquals("a(); b(1); ".length(), original.getLocation().getRawStartOffset());

		// A fresh reporter keeps the clone class from the first report out of the count.
		reporter = new CollectingCloneClassReporter();
		index.reportClones("a.java", reporter, false, 9, false);
		// Eight units fall one short of 9, so nothing is reported.
		assertEquals(0, reporter.getCloneClasses().size());
	}

	/**
	 * Normalizes the code into statement units (identifiers and literals replaced, split at ';', '{' and '}') and
	 * inserts them.
	 */
	private static void insert(CloneIndex index, String path, String code) throws Exception {
		List<Unit> units = new ArrayList<>();
		List<TextRegionLocation> locations = new ArrayList<>();
		// Collects the tokens of the current unit until a separator closes it.
		List<TokenUnit> statement = new ArrayList<>();
		for (IToken token : ScannerUtils.getTokens(code, ELanguage.JAVA, path)) {
			// Identifiers become id and literals lit, so renamed variables and changed constants
			// compare equal while keywords and operators still differ.
			String normalized = token.getType() == ETokenType.IDENTIFIER ? "id"
					: token.getType().isLiteral() ? "lit" : token.getText();
			// The last argument is the index of the unit this token will belong to, because
			// units.size() only grows when a unit closes.
			statement.add(new TokenUnit(normalized, token.getText(), token.getOffset(), token.getEndOffset(), path,
					token.getType(), units.size()));
			// The separator is part of the unit it closes, so i++) { is one unit; tokens after the
			// last separator never form a unit.
			if (token.getType() == ETokenType.SEMICOLON || token.getType() == ETokenType.LBRACE
					|| token.getType() == ETokenType.RBRACE) {
				// The third argument is true only for units of more than three tokens: } gives
				// false, log(s); with four tokens gives true.
				Unit unit = new StatementUnit(statement, path, statement.size() > 3, units.size());
				units.add(unit);
				// Locations are kept index-aligned with units, one per unit, spanning its filtered
				// offsets.
				locations.add(new TextRegionLocation(path, path, unit.getFilteredStartOffset(),
						unit.getFilteredEndOffset(), 1, 1));
				statement.clear();
			}
		}
		// Units and locations are inserted together for the path, in the same order.
		index.insertUnits(path, units, locations);
	}
}
