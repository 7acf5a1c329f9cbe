package org.solmerio.engine.controlflowgraph;

import java.util.Objects;

/**
 * A write to a variable in a control flow node, e.g. {@code x = null} or {@code x = y}. The type tells what kind of
 * value is written; for {@link EVariabeWriteType#VARIABLE} the value variable names the variable that is copied.
 */
public class VariableWrite {

	/** The kind of value a variable is set to. */
	public enum EVariabeWriteType {

		/** The null value. */
		NULL,

		/** An empty or initial value (e.g. a declaration without initializer). */
		EMPTY,

		/** A literal or newly created value that is known not to be null. */
		VALUE,

		/** The value of another variable. */
		VARIABLE,

		/** Any other (unknown) value, e.g. the result of a call. */
		OTHER
	}

	/** The written variable. */
	private final String changedVariable;

	/** The type of the written value. */
	private final EVariabeWriteType type;

	/** The variable whose value is copied (only for {@link EVariabeWriteType#VARIABLE}), else null. */
	private final String valueVariable;

	/** Constructor for a write of an unknown value. */
	public VariableWrite(String changedVariable) {
		// The value variable stays null except for VARIABLE writes.
		this(changedVariable, EVariabeWriteType.OTHER, null);
	}

	/** Constructor. */
	public VariableWrite(String changedVariable, EVariabeWriteType type, String valueVariable) {
		this.changedVariable = changedVariable;
		this.type = type;
		this.valueVariable = valueVariable;
	}

	/** Returns the written variable. */
	public String getChangedVariable() {
		return changedVariable;
	}

	/** Returns the type of the written value. */
	public EVariabeWriteType getType() {
		return type;
	}

	/** Returns the variable whose value is copied or null. */
	public String getValueVariable() {
		return valueVariable;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof VariableWrite)) {
			return false;
		}
		VariableWrite write = (VariableWrite) other;
		// All three fields count, so x := y (VARIABLE) and x := OTHER are different writes. This
		// matters for sets of writes such as the file scope variables.
		return Objects.equals(changedVariable, write.changedVariable) && type == write.type
				&& Objects.equals(valueVariable, write.valueVariable);
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		return Objects.hash(changedVariable, type, valueVariable);
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		// Prints "x := y" for a copied variable and otherwise the type, e.g. "x := NULL".
		return changedVariable + " := " + (valueVariable != null ? valueVariable : type);
	}
}
