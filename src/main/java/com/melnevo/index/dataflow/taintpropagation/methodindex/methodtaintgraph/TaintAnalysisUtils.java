package com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph;

import eu.galriro.check.framework.scanner.IToken;

import java.util.List;

import org.solmerio.engine.commons.findings.location.TextRegionLocation;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.util.ResourceUtils;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

import com.melnevo.index.dataflow.taintpropagation.methodindex.methodtaintgraph.TaintGraphReferenceBase.EReferenceType;

public class TaintAnalysisUtils {

	/**
	 * The misspelling in the constant name stays as it is; the property string itself is spelled
	 * correctly.
	 */
	public static final String ENABLE_DETAILED_TAINT_ANALYIS_LOG_VM_PARAMETER = "com.melnevo.enableDetailedTaintAnalysisLog";
	
	/**
	 * @return True if the given reference: either has the {@link EReferenceType} 
	 * {@link EReferenceType#FIELD}, or if it is a return value for a field.
	 */
	public static boolean isFieldOrReturnValueForField(TaintGraphReferenceBase reference) {
		if (reference.getType() == EReferenceType.FIELD) {
			return true;
		}
		if (reference.getType() == EReferenceType.METHOD_CALL_RETURN 
				&& ((MethodCallReturnValueReference) reference).getReturnValueType() == MethodCallReturnValueReference.EReturnParameterType.FIELD) {
			return true;
		}
		return false;
	}

	/**
	 * Creates a {@link TextRegionLocation} for multiple {@link IToken}s that may not
	 * appear in sequence.
	 */
	public static TextRegionLocation createLocationForTokens(List<IToken> tokens, ITokenElement element)
			throws SolmeRioException {
		// Uses only the first and last token offsets, so tokens must be ordered by offset, and an
		// empty list throws.
		return ResourceUtils.createTextRegionLocationForFilteredOffsets(element, tokens.get(0).getOffset(),
				tokens.get(tokens.size() - 1).getOffset());
	}

	/**
	 * @return Reference name for the given source or sink token.
	 */
	static String getReferenceNameForSourceOrSink(IToken referenceToken, String variableName) {
		// Token line numbers are zero-based here, so the name gets a one-based line. For example,
		// variable x at line index 9 of a/b gives "x@a/b:10".
		return variableName + "@" + FileSystemUtils.normalizeSeparators(referenceToken.getOriginId()) + ":"
				+ (referenceToken.getLineNumber() + 1);
	}

	/**
	 * @return True if detailed logging of the taint analysis has been enabled via
	 *         system property
	 */
	public static boolean detailedTaintAnalysisLoggingEnabled() {
		// True only when the JVM system property is set to "true", ignoring case.
		return Boolean.getBoolean(ENABLE_DETAILED_TAINT_ANALYIS_LOG_VM_PARAMETER);
	}
}
