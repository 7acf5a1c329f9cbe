package org.solmerio.engine.core.driver.declaration;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.core.driver.instance.BlockInstance;
import org.solmerio.engine.core.driver.specification.BlockSpecification;
import org.solmerio.engine.core.driver.specification.ProcessorSpecification;
import org.solmerio.lib.commons.collections.ListMap;

/**
 * Use of a block with values for its parameters: "parameter.attribute" keys, each with one value per occurrence of
 * the parameter. Values are strings or objects of the attribute types.
 */
public class BlockDeclaration {

	/** The block. */
	private final BlockSpecification specification;

	/** The values by "parameter.attribute". */
	private final ListMap<String, Object> values;

	/** Constructor. */
	public BlockDeclaration(BlockSpecification specification, ListMap<String, Object> values) {
		this.specification = specification;
		this.values = new ListMap<>(values);
	}

	/** Returns the condition parameter of the processor with the given value ("true" or "false"). */
	public static DeclarationParameter createConditionParameter(ProcessorDeclaration declaration, String value) {
		// The condition is built like a declared parameter with a single attribute, so
		// BlockInstance resolves and converts it the same way as the others.
		DeclarationParameter parameter = new DeclarationParameter(ProcessorSpecification.CONDITION_PARAMETER,
				declaration);
		parameter.addAttribute(
				new DeclarationAttribute(ProcessorSpecification.CONDITION_ATTRIBUTE, value, parameter));
		return parameter;
	}

	/** Returns the block. */
	public BlockSpecification getSpecification() {
		return specification;
	}

	/** Returns the values of the attribute of the block parameter, one per occurrence (empty if not given). */
	public List<Object> getValues(String parameter, String attribute) {
		// Keys join parameter and attribute with a dot, e.g. parameter "input" and attribute "dir"
		// give "input.dir". An absent key gives an empty list, and a reference to it gives no
		// occurrence.
		if (!values.containsCollection(parameter + "." + attribute)) {
			return Collections.emptyList();
		}
		return values.getCollection(parameter + "." + attribute);
	}

	/** Creates an instance of the block for execution. */
	public BlockInstance instantiate(BlockInstance parent) {
		// Each call creates a new instance with all processors NOT_RUN; parent only contributes to
		// the qualified name.
		return new BlockInstance(this, parent);
	}
}
