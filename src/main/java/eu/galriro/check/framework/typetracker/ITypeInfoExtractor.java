package eu.galriro.check.framework.typetracker;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/** Extracts the variables declared by an entity, for methods their parameters. */
public interface ITypeInfoExtractor {

	/** Returns the variables declared by the entity (for methods: the parameters, in order). */
	List<TypedVariable> extract(ShallowEntity entity);
}
