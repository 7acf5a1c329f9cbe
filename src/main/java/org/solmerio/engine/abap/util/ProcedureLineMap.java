package org.solmerio.engine.abap.util;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.util.TreeMap;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Maps the lines of an ABAP source file to the procedures (forms, methods, function modules, modules) they belong
 * to: for each procedure its first line is mapped to the procedure entity, whose end line closes the range.
 */
public class ProcedureLineMap {

	/** Procedures by their start line. */
	private final TreeMap<Integer, ShallowEntity> proceduresByStartLine = new TreeMap<>();

	/** Constructor; parses the element. */
	public ProcedureLineMap(ITokenElement element, ISolmeRioLogger logger) throws SolmeRioException {
		// Only entities of type METHOD that AbapUtils accepts as processing blocks are kept. Other
		// entities are never mapped.
		for (ShallowEntity procedure : ShallowEntityTraversalUtils.selectEntities(element.getShallowEntities(logger),
				entity -> entity.getType() == EShallowEntityType.METHOD && AbapUtils.isAbapProcessingBlock(entity))) {
			// Two procedures starting on the same line share one key, so the one selected later
			// replaces the earlier one.
			proceduresByStartLine.put(procedure.getStartLine(), procedure);
		}
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		// The TreeMap yields procedures in ascending start line, one per line, for example "FOO:
		// 10-25".
		proceduresByStartLine.forEach((line, procedure) -> builder.append(procedure.getName()).append(": ")
				.append(line).append("-").append(procedure.getEndLine()).append("\n"));
		return builder.toString();
	}
}
