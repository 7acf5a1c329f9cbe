package org.solmerio.engine.controlflowgraph;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * The variables read, dereferenced, defined (declared) and assigned in one control flow node.
 */
public class VariableReadWriteInfo {

	/** Read variables. */
	private final Set<String> reads = new LinkedHashSet<>();

	/** Dereferenced variables (e.g. {@code x} in {@code x.foo()}). */
	private final Set<String> dereferences = new LinkedHashSet<>();

	/** Writes that declare the variable. */
	private final List<VariableWrite> definitions = new ArrayList<>();

	/** Writes to already declared variables. */
	private final List<VariableWrite> assignments = new ArrayList<>();

	/** Returns the read variables. */
	public Set<String> getReads() {
		// The sets keep each variable once, in order of first insertion.
		return reads;
	}

	/** Returns the dereferenced variables. */
	public Set<String> getDereferences() {
		return dereferences;
	}

	/** Returns the writes that declare a variable. */
	public List<VariableWrite> getDefinitions() {
		// This is the live list. Callers fill the info by adding to it, as startBranch does with
		// the assignments.
		return definitions;
	}

	/** Returns the writes to already declared variables. */
	public List<VariableWrite> getAssignments() {
		return assignments;
	}

	/** Returns all writes: definitions first, then assignments. */
	public List<VariableWrite> getAllWrites() {
		// The list is built anew on each call, so adding to it does not change this info.
		List<VariableWrite> writes = new ArrayList<>(definitions);
		writes.addAll(assignments);
		return writes;
	}
}
