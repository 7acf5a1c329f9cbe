package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/**
 * Base class for checks that inspect the own tokens of each selected entity (start tokens, and end tokens of
 * entities with children), so that no token is seen twice when all entities are selected.
 */
public abstract class EntityTokenCheckBase extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		processTokens(entity.ownStartTokens());
		if (entity.hasChildren()) {
			// End tokens arrive in a second call, separate from the start tokens, so a sequence
			// spanning both lists is never seen in one list.
			processTokens(entity.ownEndTokens());
		}
	}

	/** Processes a list of own tokens of a selected entity. */
	protected abstract void processTokens(List<IToken> tokens) throws CheckException;
}
