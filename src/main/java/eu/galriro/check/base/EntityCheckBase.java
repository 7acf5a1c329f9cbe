package eu.galriro.check.base;

import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

/** Base class for checks that process the entities selected by an XPath expression from the root entity. */
public abstract class EntityCheckBase extends CheckImplementationBase {

	/** {@inheritDoc} */
	@Override
	public void execute() throws CheckException {
		// Entities are processed in the order returned by select, and a CheckException from one
		// entity stops the remaining ones.
		for (ShallowEntity entity : select(context.getRootEntity(), getXPathSelectionString())) {
			processEntity(entity);
		}
	}

	/** Returns the XPath expression selecting the entities to process (see {@link #select}). */
	protected abstract String getXPathSelectionString();

	/** Processes one selected entity. */
	protected abstract void processEntity(ShallowEntity entity) throws CheckException;
}
