package org.solmerio.engine.index.dependencies.magik;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.index.dependencies.ShallowEntityTypeExtractorBase;
import org.solmerio.lib.commons.collections.SetMap;

/**
 * Type extractor for Magik: the types are the defined exemplars and mixins and, prefixed with
 * {@value #PROCEDURE_PREFIX}, the named procedures defined by top-level statements. Also maps the types to the
 * methods the file defines for them.
 */
public class MagikTypeExtractor extends ShallowEntityTypeExtractorBase {

	/** Prefix of the types standing for procedures. */
	public static final String PROCEDURE_PREFIX = "proc:";

	/** Constructor. */
	public MagikTypeExtractor() {
		super(ELanguage.MAGIK);
	}

	/** {@inheritDoc} */
	@Override
	protected List<String> extractTypes(List<ShallowEntity> entities) {
		List<String> types = new ArrayList<>();
		// Nested entities are included, not only top-level ones.
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(entities)) {
			if (entity.getType() == EShallowEntityType.TYPE) {
				types.add(entity.getName());
			} else if ("procedure".equals(entity.getSubtype()) && entity.getName() != null
					&& (entity.getParent() == null || entity.getParent().getParent() == null)) {
				types.add(PROCEDURE_PREFIX + entity.getName());
			}
		}
		return types;
	}

	/** Returns the methods defined by the entities (named "type.method"), by type. */
	public static SetMap<String, String> extractTypeMethods(List<ShallowEntity> entities) {
		SetMap<String, String> typeMethods = new SetMap<>();
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listEntitiesOfType(entities,
				EShallowEntityType.METHOD)) {
			// The name is split at the first dot, so "obj.do_it" maps "do_it" to type "obj". A dot
			// at index 0, or no dot at all, yields no entry.
			int dot = entity.getName() == null ? -1 : entity.getName().indexOf('.');
			if ("method".equals(entity.getSubtype()) && dot > 0) {
				typeMethods.add(entity.getName().substring(0, dot), entity.getName().substring(dot + 1));
			}
		}
		return typeMethods;
	}
}
