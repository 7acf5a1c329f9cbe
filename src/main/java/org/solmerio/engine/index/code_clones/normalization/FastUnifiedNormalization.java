/*
 * Turns one token resource into clone-detection units and hands them out one at a time. init reads
 * the tokens and shallow parse entities, runs StatementNormalization over them and stores the
 * result; getNext and lookahead then read that list through a shared cursor. init must run before
 * reading, and each call clears the list and resets the cursor.
 */
package org.solmerio.engine.index.code_clones.normalization;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.code_clones.core.CloneDetectionException;
import org.solmerio.engine.code_clones.core.Unit;
import org.solmerio.engine.code_clones.detection.IUnitProvider;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.engine.sourcecode.resource.ITokenResource;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Normalization that does the plain normalization and conservative normalization
 * all with one framework session.
 */
public class FastUnifiedNormalization implements IUnitProvider<ITokenResource, Unit> {

	/** Version. */
	private static final long serialVersionUID = 1;

	/**
	 * Filled by init and read by getNext and lookahead.
	 */
	private final List<Unit> units = new ArrayList<>();

	/** The index of the unit that is currently read. */
	private int index = 0;

	@Override
	public void init(ITokenResource root, ISolmeRioLogger logger) throws CloneDetectionException {
		CCSMAssert.isInstanceOf(root, ITokenElement.class);

		List<IToken> tokens;
		List<ShallowEntity> parseTree;
		try {
			ITokenElement tokenElement = (ITokenElement) root;
			tokens = tokenElement.getTokens(logger);
			parseTree = tokenElement.getShallowEntities(logger);
		} catch (SolmeRioException e) {
			throw new CloneDetectionException(e.getMessage(), e);
		}

		units.clear();
		index = 0;
		// With no tokens the list stays empty, so getNext returns null at once.
		if (tokens.isEmpty()) {
			return;
		}

		StatementNormalization statementNormalization = new StatementNormalization(tokens, parseTree);
		units.addAll(statementNormalization.normalize());
	}

	/** {@inheritDoc} */
	@Override
	public Unit lookahead(int offset) {
		// Offsets outside the list give null instead of throwing, e.g. index 2 with offset -3.
		if (index + offset < 0 || index + offset >= units.size()) {
			return null;
		}

		return units.get(index + offset);
	}

	/** {@inheritDoc} */
	@Override
	public Unit getNext() {
		if (index >= units.size()) {
			return null;
		}
		return units.get(index++);
	}
}
