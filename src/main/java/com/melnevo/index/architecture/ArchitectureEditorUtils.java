/*
 * Converts architectures between the editor's formats: a definition to XML text through
 * ArchitectureXMLWriter, and JSON from the editor into a definition. The JSON is deserialized into
 * ArchitectureInfo. Its components are built recursively first, and its policies are then resolved
 * against them by component name.
 */
package com.melnevo.index.architecture;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

import org.solmerio.engine.architecture.assessment.shared.TypeDependency;
import org.solmerio.engine.architecture.format.ECodeMappingType;
import org.solmerio.engine.architecture.scope.ArchitectureDefinition;
import org.solmerio.engine.architecture.scope.ComponentNode;
import org.solmerio.engine.architecture.scope.DependencyPolicy;
import org.solmerio.engine.commons.util.JsonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.ArchitectureAssessmentInfo;

/**
 * Utility methods for the JS architecture editor, which does not use SolmeRio's normal
 * principles of serialization
 */
public class ArchitectureEditorUtils {

	/** Helper method which takes a SolmeRio architecture object and converts it to xml */
	public static String ArchitectureDefinitionToXML(ArchitectureDefinition architecture, ISolmeRioLogger logger) {
		// Output is collected in memory, and the writer is closed before the buffer is read, so
		// decoding sees all written output.
		ByteArrayOutputStream stream = new ByteArrayOutputStream();
		ArchitectureXMLWriter writer = new ArchitectureXMLWriter(stream, architecture, logger);
		writer.writeArchitecture();
		writer.close();
		try {
			return stream.toString("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// If UTF-8 is reported unsupported, the error is logged and the bytes are decoded with
			// the platform default charset instead.
			logger.error("UTF-8 encoding not supported", e);
		}
		return stream.toString();
	}

	/**
	 * Transform an JavaScript serialized architecture (as {@link ArchitectureInfo})
	 * to a {@link ArchitectureDefinition}
	 */
	public static ArchitectureDefinition JSONtoArchitectureDefinition(String json) throws SolmeRioException {
		ArchitectureInfo architectureData = JsonUtils
				.deserializeFromJSON(json, ArchitectureInfo.class);

		return writeArchitectureDefinition(architectureData);
	}

	/** Helper method that takes the JavaScript architecture object and converts it to {@link ArchitectureDefinition} */
	public static ArchitectureDefinition writeArchitectureDefinition(ArchitectureInfo data) throws SolmeRioException {

		ArchitectureDefinition architecture = new ArchitectureDefinition(data.getName(), data.isFileBased(),
				data.getFindingCreation(), data.getScopeIncludePattern(), data.getScopeExcludePattern());

		architecture.addConstraints(data.getConstraints());

		// All components must be added before the policy loop, because each policy looks up its
		// source and target by name in the finished tree.
		for (ArchitectureComponentInfo componentData : data.getComponents()) {
			architecture.addChild(createComponent(componentData));
		}

		for (ArchitecturePolicyInfo policyData : data.getPolicies()) {
			ComponentNode from = architecture.getComponentByName(policyData.getSource());
			ComponentNode to = architecture.getComponentByName(policyData.getTarget());
			DependencyPolicy policy = new DependencyPolicy(from, to, policyData.getPolicyType(), policyData.getPoints());

			for (ArchitectureAssessmentInfo.TypeDependencyInfo toleratedDependency : policyData
					.getToleratedDependencies()) {
				policy.addToleratedTypeDependency(
						new TypeDependency(toleratedDependency.getFrom(), toleratedDependency.getTo()));
			}

			// The policy is not stored anywhere else in this method; registering it with its
			// components is what keeps it in the returned architecture.
			policy.registerWithComponents();
		}

		return architecture;
	}

	/** Create {@link ComponentNode} from {@link ArchitectureComponentInfo} */
	public static ComponentNode createComponent(ArchitectureComponentInfo data) throws SolmeRioException {
		ComponentNode component = new ComponentNode(data.getName(), data.getPosition(), data.getDimension(),
				data.getStereotype());
		component.setDescription(data.getComment());

		for (String[] mappingData : data.getCodeMappings()) {
			// The first entry is a mapping type name, matched case-insensitively (for example
			// "include" becomes INCLUDE), and the second entry is the regex. Any type other than
			// INCLUDE adds an exclude regex; a name that is not a constant makes valueOf throw
			// IllegalArgumentException.
			if (ECodeMappingType.valueOf(mappingData[0].toUpperCase()) == ECodeMappingType.INCLUDE) {
				component.addIncludeRegex(mappingData[1]);
			} else {
				component.addExcludeRegex(mappingData[1]);
			}
		}

		// Sub-components are built recursively in list order, mirroring the nesting of the JSON
		// data.
		for (ArchitectureComponentInfo subComponent : data.getSubComponents()) {
			component.addChild(createComponent(subComponent));
		}

		return component;
	}

}
