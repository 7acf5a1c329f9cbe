package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Base class for checks that report a finding on the first line of each selected entity. */
public abstract class EntityFirstLineFindingCheckBase extends EntityFindingCheckBase {

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// This replaces the parent's behaviour, so only the first line is marked; the message
		// comes from the same getFindingMessage.
		createFindingOnFirstLine(getFindingMessage(entity), entity);
	}
}
