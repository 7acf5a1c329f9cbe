package eu.galriro.solmerio.engine.testgap.analysis.feature.dotnet;

import eu.galriro.solmerio.engine.testgap.analysis.feature.UniqueSingleKeyFeatureBase;

/** A .NET method as reported by the profiler: its assembly and its metadata token. */
public class ProfilerIdFeature extends UniqueSingleKeyFeatureBase {

	/** Serial version UID. */
	private static final long serialVersionUID = 1;

	/** Name of the assembly. */
	private final String assemblyName;

	/** The metadata token of the method in the assembly. */
	private final String methodToken;

	/** Constructor. */
	public ProfilerIdFeature(String assemblyName, String methodToken) {
		// The key is assembly, ":" and token; for example Foo and 100663297 give Foo:100663297.
		// Equality uses only this key.
		super(assemblyName + ":" + methodToken);
		// The parts are kept separately so that they can be read without splitting the key.
		this.assemblyName = assemblyName;
		this.methodToken = methodToken;
	}

	/** Returns the name of the assembly. */
	public String getAssemblyName() {
		return assemblyName;
	}

	/** Returns the metadata token of the method. */
	public String getMethodToken() {
		return methodToken;
	}
}
