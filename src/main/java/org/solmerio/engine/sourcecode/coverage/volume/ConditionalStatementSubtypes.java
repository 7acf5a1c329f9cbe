package org.solmerio.engine.sourcecode.coverage.volume;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.SubTypeNames;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.EnumSet;
import java.util.Set;

import org.solmerio.engine.commons.CommonUtils;

/** Knows the statement subtypes that are conditional, i.e. that decide between branches. */
public class ConditionalStatementSubtypes {

	/** The languages for which branch coverage is supported. */
	private static final Set<ELanguage> SUPPORTED_LANGUAGES = EnumSet.of(ELanguage.CPP, ELanguage.JAVA,
			ELanguage.CS, ELanguage.ADA);

	/** Returns whether conditional statements of the language are known. */
	public static boolean supportsLanguage(ELanguage language) {
		// Only C++, Java, C# and Ada return true.
		return SUPPORTED_LANGUAGES.contains(language);
	}

	/**
	 * Returns whether the entity is a conditional statement: an if-like
	 * statement or a loop with a condition (the ADA 'exit when' is handled
	 * separately by callers).
	 */
	public static boolean isConditionalStatement(ShallowEntity entity) {
		// Only statements can be conditional; all other entity types give false.
		if (entity.getType() != EShallowEntityType.STATEMENT) {
			return false;
		}
		String subtype = entity.getSubtype();
		// Loop subtypes count as well, as their condition decides whether the body runs.
		return CommonUtils.isOneOf(subtype, SubTypeNames.IF_CONDITION_SUB_TYPE_NAMES)
				|| CommonUtils.isOneOf(subtype, SubTypeNames.LOOP_SUB_TYPE_NAMES);
	}
}
