package com.melnevo.index.dataflow.filters;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Filter that excludes trivial definitions as dead stores. We only report definitions as dead stores if the
 * definition is a call to a method or new operation and not a trivial value or null.
 *
 * Reported:
 *
 * <pre>
 * int i = foo(); // another version of i is defined later on
 * </pre>
 */
public class TrivialVariableDefinitionDeadStoreFilter implements IFalsePositiveFilter {

    @Override
    public boolean isFiltered(ITokenElement node, List<ShallowEntity> fileEntities,
                              ControlFlowGraph controlFlowGraph, ControlFlowNode statement, String variable) {
        // Only the first definition of the variable in the statement decides the result.
        for (VariableWrite write : statement.getReadWriteInfo().getDefinitions()) {
            if (write.getChangedVariable().equals(variable)) {
                // A constant or null definition is filtered only when another definition of the
                // variable follows; method calls and "new" fall through to false.
                if (write.getType() == VariableWrite.EVariabeWriteType.VALUE || write.getType() == VariableWrite.EVariabeWriteType.NULL) {
                    return FalsePositiveFilterUtils.hasMoreThanOneVersion(statement, variable);
                }
                return false;
            }
        }
        return false;
    }
}
