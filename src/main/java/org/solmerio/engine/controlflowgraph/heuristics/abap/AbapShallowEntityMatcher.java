package org.solmerio.engine.controlflowgraph.heuristics.abap;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;

import java.util.Locale;

import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;
import org.solmerio.engine.controlflowgraph.utils.matcher.ShallowEntityOrMatcher;

/**
 * Matches ABAP statements by their subtype (case-insensitive; "at" also matches "at first"), optionally also requiring a token pattern to be found
 * in the statement's own start tokens.
 */
public class AbapShallowEntityMatcher implements IShallowEntityMatcher {

	/** Matches statements leaving the procedure. */
	public static final IShallowEntityMatcher RETURN_MATCHER = new ShallowEntityOrMatcher(
			new AbapShallowEntityMatcher("return"), new AbapShallowEntityMatcher("raise"),
			new AbapShallowEntityMatcher("leave"));

	/** Matches the {@code WHEN OTHERS} label of a CASE. */
	public static final IShallowEntityMatcher WHEN_OTHERS_MATCHER = new AbapShallowEntityMatcher("when",
			new TokenPattern().beginningOfStream().sequence(ETokenType.WHEN, ETokenType.OTHERS));

	/** Matches blocks that do not change the control flow; their statements run in sequence. */
	public static final IShallowEntityMatcher TRANSPARENT_ENTITIES = new ShallowEntityOrMatcher(
			new AbapShallowEntityMatcher("enhancement"), new AbapShallowEntityMatcher("enhancement-section"),
			new AbapShallowEntityMatcher("block"));

	/** Matches entities without effect on the control flow (declarations and meta information). */
	public static final IShallowEntityMatcher UNINTERESTING_ENTITIES = entity -> entity.getType() == EShallowEntityType.META
			|| entity.getType() == EShallowEntityType.TYPE || "types".equalsIgnoreCase(entity.getSubtype())
			|| "method declaration".equalsIgnoreCase(entity.getSubtype());

	/** Matches all remaining statements and attributes. */
	public static final IShallowEntityMatcher SIMPLE_STATEMENT_MATCHER = entity -> entity
			.getType() == EShallowEntityType.STATEMENT || entity.getType() == EShallowEntityType.ATTRIBUTE;

	/** The matched subtype. */
	private final String subtype;

	/** The pattern to be found in the own start tokens or null. */
	private final TokenPattern pattern;

	/** Constructor. */
	public AbapShallowEntityMatcher(String subtype) {
		this(subtype, null);
	}

	/** Constructor with a pattern that must also be found. */
	public AbapShallowEntityMatcher(String subtype, TokenPattern pattern) {
		// The subtype is lowercased once with Locale.ROOT so that matching is case-insensitive and
		// does not depend on the default locale's case rules; a null subtype throws here.
		this.subtype = subtype.toLowerCase(Locale.ROOT);
		this.pattern = pattern;
	}

	/** {@inheritDoc} */
	@Override
	public boolean matches(ShallowEntity entity) {
		// A null entity subtype throws here.
		String entitySubtype = entity.getSubtype().toLowerCase(Locale.ROOT);
		// A prefix counts only when followed by a space: "at" matches "at first" but not
		// "enhancement-section" for "enhancement". This is why both enhancement subtypes are
		// listed separately.
		if (entity.getType() != EShallowEntityType.STATEMENT
				|| !(entitySubtype.equals(subtype) || entitySubtype.startsWith(subtype + " "))) {
			return false;
		}
		// Only the entity's own start tokens are searched, so tokens of child statements never
		// satisfy the pattern. A null pattern leaves the decision to the type and subtype alone.
		return pattern == null || pattern.findFirstMatch(entity.ownStartTokens()) != null;
	}
}
