package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Base class for checks that report a finding covering each selected entity. */
public abstract class EntityFindingCheckBase extends EntityCheckBase {

	/** {@inheritDoc} */
	@Override
	protected void processEntity(ShallowEntity entity) throws CheckException {
		// One finding per selected entity, located on the whole entity.
		createFinding(getFindingMessage(entity), entity);
	}

	/** Returns the message of the finding for the entity. */
	protected abstract String getFindingMessage(ShallowEntity entity);
}
