package org.solmerio.engine.controlflowgraph;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.lib.commons.visitor.VisitorUtils;

/**
 * The control flow graph of one executable (method, function or initializer code). The root is the node where
 * control enters (for methods the head holding the parameters as writes); the exit node is synthetic and reached from
 * every node that leaves the executable.
 */
public class ControlFlowGraph {

	/** Suffixes of executable names that denote initializer code. */
	private static final String[] INITIALIZER_SUFFIXES = { "._init_", ".START-OF-SELECTION" };

	/** The executable's name. */
	private final String methodName;

	/** The entities the graph was built from. */
	private final List<ShallowEntity> entities;

	/** The entry node. */
	private final ControlFlowNode root;

	/** The synthetic exit node. */
	private final ControlFlowNode exitNode;

	/** All variables written in the graph. */
	private final Set<String> definedVariables = new HashSet<>();

	/** File scope variables used in the graph without being declared in it. */
	private final Set<String> usedGlobalVariables = new HashSet<>();

	/** Constructor; collects defined and used global variables from the nodes reachable from the root. */
	public ControlFlowGraph(String methodName, List<ShallowEntity> entities, ControlFlowNode root,
			ControlFlowNode exitNode, Set<String> fileScopeVariables) {
		this.methodName = methodName;
		this.entities = entities;
		this.root = root;
		this.exitNode = exitNode;
		// Variables declared in this graph hide file scope variables of the same name.
		Set<String> locals = new HashSet<>();
		Set<String> used = new HashSet<>();
		// Only nodes reachable from the root count, and nodes cut off from it add nothing.
		for (ControlFlowNode node : VisitorUtils.listAllDepthFirst(root, ControlFlowNode.WALKER)) {
			VariableReadWriteInfo info = node.getReadWriteInfo();
			// Assume nodes carry their facts as assignments, so their variables count as defined
			// but not as local.
			info.getAllWrites().forEach(write -> definedVariables.add(write.getChangedVariable()));
			info.getDefinitions().forEach(write -> locals.add(write.getChangedVariable()));
			used.addAll(info.getReads());
			// A write counts as a use too, so a global that is only assigned still appears as
			// used.
			info.getAllWrites().forEach(write -> used.add(write.getChangedVariable()));
		}
		// Example: with file scope {a, b}, a graph that declares b and reads a and b has only a as
		// a used global.
		for (String variable : used) {
			if (fileScopeVariables.contains(variable) && !locals.contains(variable)) {
				usedGlobalVariables.add(variable);
			}
		}
	}

	/** Returns the name of the executable. */
	public String getMethodName() {
		return methodName;
	}

	/** Returns the entities the graph was built from. */
	public List<ShallowEntity> getEntities() {
		return entities;
	}

	/** Returns the entry node. */
	public ControlFlowNode getRoot() {
		return root;
	}

	/** Returns the synthetic exit node. */
	public ControlFlowNode getExitNode() {
		return exitNode;
	}

	/** Returns all nodes reachable from the root in depth-first order. */
	public List<ControlFlowNode> listDepthFirst() {
		// The list is recomputed on every call, so it includes nodes linked after construction,
		// while the variable sets are not updated.
		return VisitorUtils.listAllDepthFirst(root, ControlFlowNode.WALKER);
	}

	/** Returns all variables written in the graph. */
	public Set<String> getDefinedVariables() {
		return definedVariables;
	}

	/** Returns the file scope variables used but not declared in this graph. */
	public Set<String> getUsedGlobalVariables() {
		return usedGlobalVariables;
	}

	/** Returns whether the graph describes initializer code (attributes, START-OF-SELECTION) instead of a method. */
	public boolean isInitializerCode() {
		for (String suffix : INITIALIZER_SUFFIXES) {
			if (methodName.endsWith(suffix)) {
				return true;
			}
		}
		// Without a matching suffix, code counts as initializer code when no entity is a METHOD.
		// An empty entity list therefore also counts as initializer code.
		return entities.stream().noneMatch(entity -> entity.getType() == EShallowEntityType.METHOD);
	}
}
