package com.melnevo.index.dataflow.filters.abap;

import com.melnevo.index.dataflow.filters.IFalsePositiveFilter;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

/**
 * In ABAP reports with FORMs, the global variables of the report are used by
 * the forms, so stores in the report's top level code are not dead.
 */
public class ReportWithFormsDeadStoreFilter implements IFalsePositiveFilter {

	/** {@inheritDoc} */
	@Override
	public boolean isFiltered(ITokenElement node, List<ShallowEntity> fileEntities, ControlFlowGraph cfg,
			ControlFlowNode statement, String variable) {
		// Only top-level report code is covered; stores inside FORMs or other routines are still
		// reported.
		if (!cfg.isInitializerCode()) {
			return false;
		}
		// A single FORM anywhere in the file, at any nesting depth, filters every top-level store,
		// and the subtype check ignores case.
		for (ShallowEntity entity : ShallowEntityTraversalUtils.listAllEntities(fileEntities)) {
			if ("form".equalsIgnoreCase(entity.getSubtype())) {
				return true;
			}
		}
		return false;
	}
}
