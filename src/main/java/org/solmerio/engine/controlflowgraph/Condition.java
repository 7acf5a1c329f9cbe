package org.solmerio.engine.controlflowgraph;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;

import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.VariableWrite.EVariabeWriteType;

/**
 * The condition of a branching control flow node. It records which variables are compared with null (or, in ABAP,
 * checked for being initial), as in {@code if (x != null)}.
 */
public class Condition {

	/** Token types standing for the null value. */
	private static final Set<ETokenType> NULL_TYPES = EnumSet.of(ETokenType.NULL, ETokenType.NULL_LITERAL);

	/** Comparison operators of null checks. */
	private static final Set<ETokenType> COMPARISONS = EnumSet.of(ETokenType.EQEQ, ETokenType.NE);

	/** Operators combining conditions. */
	private static final Set<ETokenType> LOGICAL_OPERATORS = EnumSet.of(ETokenType.ANDAND, ETokenType.OROR,
			ETokenType.QUESTION);

	/** The tokens of the condition. */
	private final List<IToken> tokens;

	/** Variables compared with null. */
	private final Set<String> nullCheckedVariables = new HashSet<>();

	/** For a single null check: whether the variable is null if the condition holds (else null). */
	private Boolean nullIfHolds;

	/** Constructor. */
	public Condition(List<IToken> tokens) {
		this.tokens = tokens;
		// Each null token is checked on both sides, so both x == null and null == x are
		// recognized.
		for (int i = 0; i < tokens.size(); i++) {
			ETokenType type = tokens.get(i).getType();
			if (NULL_TYPES.contains(type)) {
				// In x == null the operator is one token before null and the identifier two
				// before. A check whose identifier index is out of range is ignored.
				addIfNullCheck(i - 1, i - 2);
				addIfNullCheck(i + 1, i + 2);
			} else if (type == ETokenType.IS) {
				addAbapInitialCheck(i);
			}
		}
	}

	/** Adds the identifier at the given index if the token at the operator index is a comparison. */
	private void addIfNullCheck(int operatorIndex, int identifierIndex) {
		// If identifierIndex is in range, operatorIndex is too, since the operator lies between it
		// and the null token.
		if (identifierIndex < 0 || identifierIndex >= tokens.size()
				|| !COMPARISONS.contains(tokens.get(operatorIndex).getType())) {
			return;
		}
		IToken identifier = tokens.get(identifierIndex);
		if (identifier.getType() == ETokenType.IDENTIFIER) {
			nullCheckedVariables.add(identifier.getText());
			// Only a condition with a single checked variable is used later, so the last check
			// found sets this value.
			nullIfHolds = tokens.get(operatorIndex).getType() == ETokenType.EQEQ;
		}
	}

	/** Handles ABAP's {@code x IS [NOT] INITIAL/BOUND} with the IS token at the given index. */
	private void addAbapInitialCheck(int isIndex) {
		int next = isIndex + 1;
		if (next < tokens.size() && tokens.get(next).getType() == ETokenType.NOT) {
			// An optional NOT is skipped so that next points at INITIAL or BOUND.
			next++;
		}
		if (isIndex > 0 && next < tokens.size() && tokens.get(isIndex - 1).getType() == ETokenType.IDENTIFIER
				&& (tokens.get(next).getType() == ETokenType.INITIAL
						|| "bound".equalsIgnoreCase(tokens.get(next).getText()))) {
			nullCheckedVariables.add(tokens.get(isIndex - 1).getText());
			// Worked values: IS INITIAL gives true, IS NOT INITIAL gives false, IS BOUND gives
			// false (a bound reference is not null), and IS NOT BOUND gives true.
			nullIfHolds = (tokens.get(isIndex + 1).getType() != ETokenType.NOT) == (tokens.get(next)
					.getType() == ETokenType.INITIAL);
		}
	}

	/**
	 * Returns the writes an assume node on the given branch carries: for a condition that is a single null check
	 * without logical operators the checked variable is null or non-null; otherwise nothing is known.
	 */
	public List<VariableWrite> getAssumedWrites(boolean conditionHolds) {
		// The textual and/or cover ABAP's operators, and a ternary ? also makes the condition
		// combined.
		boolean combined = tokens.stream().anyMatch(token -> LOGICAL_OPERATORS.contains(token.getType())
				|| "and".equalsIgnoreCase(token.getText()) || "or".equalsIgnoreCase(token.getText()));
		if (nullCheckedVariables.size() != 1 || combined) {
			return Collections.emptyList();
		}
		// For x == null, x is NULL on the yes branch and VALUE on the no branch.
		boolean isNull = nullIfHolds == conditionHolds;
		return Collections.singletonList(new VariableWrite(nullCheckedVariables.iterator().next(),
				isNull ? EVariabeWriteType.NULL : EVariabeWriteType.VALUE, null));
	}

	/** Returns the variables compared with null in this condition. */
	public Set<String> getNullCheckedVariables() {
		return nullCheckedVariables;
	}
}
