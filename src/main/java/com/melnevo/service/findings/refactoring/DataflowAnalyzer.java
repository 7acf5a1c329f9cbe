package com.melnevo.service.findings.refactoring;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableReadWriteInfo;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.IdentityHashSet;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.error.NeverThrownRuntimeException;

/**
 * Analyzer for the dataflow within a method.
 */
public class DataflowAnalyzer {

	/**
	 * Returns the set of variables that are used but not defined in the given block in the given method.
	 */
	public static Set<String> getUsedButNotDefinedVariableIdentifiers(List<ShallowEntity> block, Method method) {
		// Flattens the block entities into their statements before the dataflow walk, so the
		// result is reads in the block with no earlier write in the block.
		return getReadsBeforeWritesInBlockFromEntities(method, obtainStatementsInBlock(block));
	}

	/**
	 * Returns the set of all variable reads in the given block of the method that are not preceeded by a write to this variable.
	 * Identifer reads and writes should not depend on whether the variable in question is a field, local variable or method parameter
	 * The node of the first statement in the block is obtained from the shallow entities.
	 */
	public static Set<String> getReadsBeforeWritesInBlockFromEntities(Method method,
			List<ShallowEntity> statementsInBlock) {
		Map<IToken, ControlFlowNode> tokenNodeMap = method.getTokenNodeMap();

		// Index 0 is read next, so an empty list must not reach this point.
		CCSMAssert.isTrue(!statementsInBlock.isEmpty(), "Expected non-empty list of statements");
		ShallowEntity firstStatementInBlock = statementsInBlock.get(0);

		// We assume that an equivalent Entity exists in the method, but may not have the same hashcode
		// We now look for an equivalent Entity in the method's entity
		ShallowEntity equivalentEntityFromMethod = method.getEntity();
		// Entities are matched by start and end line only, and the first match in traversal order
		// wins. If nothing matches, the method entity itself is used as the start.
		for (ShallowEntity entity : ShallowEntityTraversalUtils
				.listAllEntities(method.getEntity().getChildren())) {
			if (entity.getStartLine() == firstStatementInBlock.getStartLine() &&
					entity.getEndLine() == firstStatementInBlock.getEndLine()) {
				equivalentEntityFromMethod = entity;
				break;
			}
		}

		// Traverse a list of start tokens until we find a node in the control flow graph
		ControlFlowNode firstNodeInBlock = null;
		// Uses the first own start token that has a node in the control flow graph.
		for (IToken token : equivalentEntityFromMethod.ownStartTokens()) {
			firstNodeInBlock = tokenNodeMap.get(token);
			if (firstNodeInBlock != null) {
				break;
			}
		}

		// No mapped token means no start node, so the result is an empty set rather than a
		// failure.
		if (firstNodeInBlock == null) {
			return new HashSet<>();
		}

		return getReadsBeforeWritesInBlockFromNode(statementsInBlock, firstNodeInBlock);
	}

	/**
	 * Returns the set of all variable reads after the given block of the method that are not preceeded by a write to
	 * this variable. Identifier reads and writes should not depend on whether the variable in question is a field,
	 * local variable or method parameter
	 */
	public static Set<String> getReadsBeforeWritesAfterBlock(Method method, List<ShallowEntity> statementsInBlock) {
		ControlFlowNode successingControlFlowNode = getFollowingControlFlowNode(method, statementsInBlock);
		// This walk is not bounded by the block. It follows every path from the successor to the
		// end of the method.
		return getReadsBeforeWritesFrom(successingControlFlowNode);
	}

	/**
	 * Returns the set of all writes that occur within the fragment. This includes the first write to a not yet defined
	 * variable.
	 * <p>
	 * Currently the set of affected nodes is determined based on the set of start tokens of the entity. Therefore, we
	 * are assuming that the correct entity is given as parameter.
	 * <p>
	 * The control flow graph of the method's body (and not the nested method's body) is assumed to be correct.
	 */
	public static Set<String> getWritesInFragment(Method method, List<ShallowEntity> statementsInBlock) {
		List<ShallowEntity> statementsInMethod = ShallowParsingUtils.getStatements(method.getEntity());
		// Nested entities are added so that statements inside nested blocks also match the
		// contains check below.
		statementsInBlock = ShallowEntityTraversalUtils.getAllEntities(statementsInBlock);
		Set<String> writesInFragment = new HashSet<>();
		for (ShallowEntity statement : statementsInMethod) {
			// Only these two subtypes are scanned. Writes in other statement kinds, such as loop
			// headers, are not collected here.
			if (!statement.getSubtype().equals("simple statement")
					&& !statement.getSubtype().equals("local variable")) {
				// if our entity is not the correct type of statement, we can skip it
				continue;
			}
			if (statementsInBlock.contains(statement)) {
				addWritesInStatement(statement, method, writesInFragment);
			}
		}
		return writesInFragment;
	}

	/**
	 * Returns a set of all ControlFlowNodes that are part of the given statement.
	 */
	private static LinkedHashSet<ControlFlowNode> getControlFlowNodes(ShallowEntity statement, Method method) {
		Map<IToken, ControlFlowNode> tokenNodeMap = method.getTokenNodeMap();
		LinkedHashSet<ControlFlowNode> nodes = new LinkedHashSet<>();
		for (IToken tokenInStatement : statement.ownStartTokens()) {
			ControlFlowNode correspondingNode = tokenNodeMap.get(tokenInStatement);
			if (correspondingNode != null) {
				nodes.add(correspondingNode);
			}
		}
		return nodes;
	}

	/**
	 * Checks if the node is contained in the block (determined by the statements of the block) in terms of end offset of the token.
	 * Assume nodes are contained in the block, no matter what.
	 */
	private static boolean isNodeContainedInBlock(ControlFlowNode node, List<ShallowEntity> statementsInBlock) {
		// Assume nodes are part of the block
		if (node.isAssumeNode()) {
			// Assume nodes count as inside the block regardless of their offsets.
			return true;
		}

		List<IToken> successorTokens = node.getTokens();
		if (successorTokens.isEmpty()) {
			// if the node has no tokens, we cannot decide whether it is contained in the block
			return false;
		}

		// At least one token exists
		int successorEndOffset = successorTokens.get(0).getEndOffset();

		CCSMAssert.isTrue(!statementsInBlock.isEmpty(), "Expected non-empty list of statements!");

		// This assumes the statements are ordered by offset, first to last.
		return statementsInBlock.get(0).getStartOffset() <= successorEndOffset
				&& successorEndOffset <= statementsInBlock.get(statementsInBlock.size() - 1).getEndOffset();
	}

	/**
	 * Obtains the statement directly following the block. Assumes a block within a method.
	 * <p>
	 * First, the last statement of the block is retrieved from the given list of statements. Next, we follow some checks for loops
	 * and branching.
	 */
	private static ControlFlowNode getFollowingControlFlowNode(Method method, List<ShallowEntity> statementsInBlock) {
		CCSMAssert.isTrue(!statementsInBlock.isEmpty(), "Expected non-empty list of statements!");

		Map<IToken, ControlFlowNode> tokenNodeMap = method.getTokenNodeMap();

		// Get the last statement of the block.
		int entityPosition = statementsInBlock.size() - 1;
		// Descends into the last child while the entity is a subpart of a branching statement, to
		// reach the right-most statement of the block.
		ShallowEntity lastEntity = statementsInBlock.get(entityPosition);
		// try to go deeper into entity children building a path to right most/branching statement
		while (ShallowParsingUtils.isSubpartOfBranchingStatement(lastEntity)) {
			List<ShallowEntity> children = lastEntity.getChildren();
			if (children.size() > 0) {
				lastEntity = children.get(children.size() - 1);
			} else {
				// An empty subpart has no child to descend into, so the successor is searched
				// after it instead.
				return findSuccessorForEmptySubpartOfBranchingStatement(tokenNodeMap, lastEntity);
			}
		}

		IToken lastOwnStartToken = findLastTokenFromLastEntityInMap(tokenNodeMap, lastEntity);
		ControlFlowNode lastNode = tokenNodeMap.get(lastOwnStartToken);
		CCSMAssert.isNotNull(lastNode, "Expected to find a corresponding ControlFlowNode for lastOwnStartToken= "
				+ lastOwnStartToken.toString());

		ControlFlowNode successingControlFlowNode;

		if (ShallowParsingUtils.isLoop(lastEntity)) {
			successingControlFlowNode = getSuccessorAfterLoop(lastEntity, lastNode);
		} else {
			// For non-loops only the first successor is taken, so the last node must have at least
			// one successor.
			successingControlFlowNode = tokenNodeMap.get(lastOwnStartToken).getSuccessors().get(0);
		}
		return successingControlFlowNode;
	}

	/**
	 * If a subpart of a branching statement is empty, it has no children, but we need a child to find the next control
	 * flow node.
	 * <p>
	 * For this we have to get the entity and search for one of its subentries.
	 */
	private static ControlFlowNode findSuccessorForEmptySubpartOfBranchingStatement(
			Map<IToken, ControlFlowNode> tokenNodeMap, ShallowEntity lastEntity) throws AssertionError {
		// The search continues at the entity that follows the empty subpart.
		ShallowEntity subsequentEntity = ShallowEntityTraversalUtils.getSubsequentEntity(lastEntity);
		CCSMAssert.isNotNull(subsequentEntity, "There was no subsequent entity for " + lastEntity.toString());

		while (ShallowParsingUtils.isSubpartOfBranchingStatement(subsequentEntity)) {
			List<ShallowEntity> children = subsequentEntity.getChildren();
			if (children.size() > 0) {
				// Unlike the descent above, this goes to the first child, since the earliest
				// statement after the block is wanted.
				subsequentEntity = children.get(0);
			} else {
				// Another empty subpart: go on in the recursion and return what we found
				return findSuccessorForEmptySubpartOfBranchingStatement(tokenNodeMap, subsequentEntity);
			}
		}
		// The first included token may be absent from the map, in which case null is returned.
		return tokenNodeMap.get(subsequentEntity.includedTokens().get(0));
	}

	/**
	 * Asserts the type of statement is either a for, foreach or while loop and returns the corresponding
	 * following control flow node.
	 */
	private static ControlFlowNode getSuccessorAfterLoop(ShallowEntity lastEntity, ControlFlowNode lastNode) {
		ControlFlowNode successingControlFlowNode;
		if ("for".equals(lastEntity.getSubtype()) || "foreach".equals(lastEntity.getSubtype())) {
			//assuming for/foreach loop, get successor after evaluation statement
			ControlFlowNode conditionalOrSyntheticNode = lastNode.getSuccessors().get(0);
			CCSMAssert.isTrue(conditionalOrSyntheticNode.isConditional() || conditionalOrSyntheticNode.isSynthetic(),
					"Expected FOR or FOREACH statement to have a conditional or synthetic node as first successor!");
			successingControlFlowNode = conditionalOrSyntheticNode.getNoBranch();
		} else {
			CCSMAssert.isTrue("while".equals(lastEntity.getSubtype()),
					"Expected no other statement types than FOR, FOREACH or WHILE!");
			//assuming while loop.
			if (lastNode.getSuccessors().size() > 1) {
				successingControlFlowNode = lastNode.getNoBranch();
			} else {
				successingControlFlowNode = lastNode.getSuccessors().get(0);
			}
		}
		return successingControlFlowNode;
	}

	/**
	 * Returns the last own start token of an entity found in the map. Only returns the last found entity, as the method
	 * for getting the subsequent language node is only meaningfully defined for one entity.
	 */
	private static IToken findLastTokenFromLastEntityInMap(Map<IToken, ControlFlowNode> tokenNodeMap,
			ShallowEntity lastEntity) throws AssertionError {
		UnmodifiableList<IToken> ownStartTokens = lastEntity.ownStartTokens();
		CCSMAssert.isTrue(!ownStartTokens.isEmpty(), "Expected to have at least one token for the last entity!");

		int lastTokenInMapIndex = ownStartTokens.size() - 1;
		IToken lastOwnStartTokenInMap = ownStartTokens.get(lastTokenInMapIndex);

		// Scans backwards for a token that has a node. Example: with own start tokens a, b, c
		// where only b is mapped, b is returned. The scan stops at index 0 even when that token is
		// unmapped, which the assertion on lastNode then catches.
		while (tokenNodeMap.get(lastOwnStartTokenInMap) == null && lastTokenInMapIndex > 0) {
			if (ownStartTokens.size() > --lastTokenInMapIndex) {
				lastOwnStartTokenInMap = ownStartTokens.get(lastTokenInMapIndex);
			}
		}
		CCSMAssert.isNotNull(lastOwnStartTokenInMap);
		return lastOwnStartTokenInMap;
	}

	/**
	 * Only consider nodes in the set for reads, do not consider further writes for nodes
	 * that do not exist in the block anymore and report read statements accordingly.
	 */
	private static Set<String> getReadsBeforeWritesInBlockFromNode(
			List<ShallowEntity> statementsInBlock, ControlFlowNode firstNodeInBlock) {
		Set<String> readsBeforeWrites = new HashSet<>();
		Set<String> writes = new HashSet<>();
		// Identity-based, so loops in the graph do not cause endless recursion.
		IdentityHashSet<ControlFlowNode> seen = new IdentityHashSet<>();

		VariableReadWriteInfo variable = firstNodeInBlock.getReadWriteInfo();

		// Reads are handled before this node's writes, so a variable both read and written in one
		// node counts as read before written.
		handleReadsInStatement(variable, readsBeforeWrites, writes);
		handleWritesInStatement(variable, readsBeforeWrites, writes);

		CCSMAssert.isTrue(!statementsInBlock.isEmpty(), "Expected a non-empty list of statements!");

		for (ControlFlowNode successor : firstNodeInBlock.getSuccessors()) {
			// Consider only ControlFlowNodes that are part of the block
			if (isNodeContainedInBlock(successor, statementsInBlock) && seen.add(successor)) {
				readsBeforeWrites = CollectionUtils
						.unionSet(
								readsBeforeWrites,
								getReadsBeforeWritesInBlockFromNode(successor, statementsInBlock,
										readsBeforeWrites, new HashSet<>(writes), seen.clone()));
			}
		}
		return readsBeforeWrites;
	}

	/**
	 * Only consider nodes in the set for reads, do not consider further writes for nodes
	 * that do not exist in the block anymore and report read statements accordingly
	 */
	private static Set<String> getReadsBeforeWritesInBlockFromNode(ControlFlowNode start,
			List<ShallowEntity> statementsInBlock, Set<String> readsBeforeWrites, Set<String> writes,
			IdentityHashSet<ControlFlowNode> seen) {
		VariableReadWriteInfo variable = start.getReadWriteInfo();

		handleReadsInStatement(variable, readsBeforeWrites, writes);
		handleWritesInStatement(variable, readsBeforeWrites, writes);

		Set<Set<String>> followingReadsBeforeWrites = new HashSet<>();

		CCSMAssert.isTrue(!statementsInBlock.isEmpty(), "Expected a non-empty list of statements!");

		for (ControlFlowNode successor : start.getSuccessors()) {
			// Consider only ControlFlowNodes that are part of the block
			if (isNodeContainedInBlock(successor, statementsInBlock) && seen.add(successor)) {
				followingReadsBeforeWrites
						.add(getReadsBeforeWritesInBlockFromNode(successor, statementsInBlock, readsBeforeWrites,
								new HashSet<>(writes), seen.clone()));
			}
		}

		for (Set<String> followingRead : followingReadsBeforeWrites) {
			readsBeforeWrites = CollectionUtils.unionSet(readsBeforeWrites, followingRead);
		}

		return readsBeforeWrites;
	}

	/**
	 * Add writes to writes and check for reads that precede them and add them to readsBeforeWrites.
	 */
	private static void handleWritesInStatement(VariableReadWriteInfo variable, Set<String> readsBeforeWrites,
			Set<String> writes) {
		for (VariableWrite variableWrite : variable.getAssignments()) {
			// Writes of type OTHER do not mark the variable as written, but their value variable
			// is still checked as a read.
			if (!variableWrite.getType().equals(VariableWrite.EVariabeWriteType.OTHER)) {
				writes.add(variableWrite.getChangedVariable());
			}
			String read = variableWrite.getValueVariable();
			if (read != null && !writes.contains(read)) {
				readsBeforeWrites.add(read);
			}
		}
		for (VariableWrite variableWrite : variable.getDefinitions()) {
			writes.add(variableWrite.getChangedVariable());
			String read = variableWrite.getValueVariable();
			if (read != null && !writes.contains(read)) {
				readsBeforeWrites.add(read);
			}
		}
	}

	/**
	 * Add all reads that have not been preceeded by writes to readsBeforeWrites.
	 */
	private static void handleReadsInStatement(VariableReadWriteInfo variable, Set<String> readsBeforeWrites,
			Set<String> writes) {
		for (String read : variable.getReads()) {
			if (read != null && !writes.contains(read)) {
				readsBeforeWrites.add(read);
			}
		}
	}

	/**
	 * Returns all reads from the start ControlFlowNode onwards that have not been written before.
	 */
	private static Set<String> getReadsBeforeWritesFrom(ControlFlowNode start)
			throws NeverThrownRuntimeException {
		Set<String> readsBeforeWrites = new HashSet<>();
		Set<String> writes = new HashSet<>();
		IdentityHashSet<ControlFlowNode> seen = new IdentityHashSet<>();
		return getReadsBeforeWritesFrom(start, readsBeforeWrites, writes, seen);
	}

	/**
	 * Returns all reads from the start ControlFlowNode onwards that have not been written before.
	 */
	private static Set<String> getReadsBeforeWritesFrom(ControlFlowNode start,
			Set<String> readsBeforeWrites,
			Set<String> writes,
			IdentityHashSet<ControlFlowNode> seen) {
		VariableReadWriteInfo variable = start.getReadWriteInfo();

		handleReadsInStatement(variable, readsBeforeWrites, writes);
		handleWritesInStatement(variable, readsBeforeWrites, writes);

		Set<Set<String>> followingReadsBeforeWrites = new HashSet<>();

		for (ControlFlowNode successor : start.getSuccessors()) {
			// Unlike the block walk, no containment check applies here.
			if (seen.add(successor)) {
				followingReadsBeforeWrites.add(getReadsBeforeWritesFrom(successor,
						readsBeforeWrites,
						new HashSet<>(writes),
						seen.clone()));
			}
		}

		for (Set<String> followingRead : followingReadsBeforeWrites) {
			readsBeforeWrites = CollectionUtils.unionSet(readsBeforeWrites, followingRead);
		}

		return readsBeforeWrites;
	}

	/**
	 * Get the VariableReadWriteInfo from all the ControlFlowNodes that are part of the given statement.
	 */
	private static List<VariableReadWriteInfo> getVariableReadWriteInfos(
			ShallowEntity statement, Method method) {
		LinkedHashSet<ControlFlowNode> nodes = getControlFlowNodes(statement, method);
		List<VariableReadWriteInfo> variableReadWriteInfos = new ArrayList<>();
		for (ControlFlowNode node : nodes) {
			variableReadWriteInfos.add(node.getReadWriteInfo());
		}
		return variableReadWriteInfos;
	}

	/**
	 * Adds the written variables to the given set writesInFragment.
	 */
	private static void addWritesInStatement(ShallowEntity statement, Method method,
			Set<String> writesInFragment) {
		for (VariableReadWriteInfo variable : getVariableReadWriteInfos(statement, method)) {
			for (VariableWrite variableWrite : variable.getAssignments()) {
				if (variableWrite != null) {
					writesInFragment.add(variableWrite.getChangedVariable());
				}
			}
			for (VariableWrite variableWrite : variable.getDefinitions()) {
				if (variableWrite != null && !writesInFragment.contains(variableWrite.getChangedVariable())) {
					writesInFragment.add(variableWrite.getChangedVariable());
				}
			}
		}
	}

	/**
	 * Obtain all Statements of the Blocks of the children of the shallow entities.
	 */
	private static List<ShallowEntity> obtainStatementsInBlock(List<ShallowEntity> block) {
		List<ShallowEntity> statementsInBlock = new ArrayList<>();
		for (ShallowEntity blockEntity : block) {
			// Statements keep the order of the block entities, which the first and last index
			// lookups downstream rely on.
			statementsInBlock.addAll(ShallowParsingUtils.getStatements(blockEntity));
		}
		return statementsInBlock;
	}

}
