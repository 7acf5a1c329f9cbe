package com.melnevo.index.testgap.dotnet;

import eu.galriro.solmerio.engine.testgap.analysis.feature.dotnet.ProfilerIdFeature;
import eu.galriro.solmerio.engine.testgap.melnevo.SourceLocation;

import java.util.List;

import org.solmerio.engine.persistence.index.AIndex;
import org.solmerio.engine.persistence.index.IProjectIndex;
import org.solmerio.engine.persistence.index.SerializationBasedValueIndexBase;
import org.solmerio.engine.persistence.index.schema.EStorageOption;
import org.solmerio.engine.persistence.store.IStore;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/** Index that maps .NET method tokens of an assembly to their {@link SourceLocation}s. */
@AIndex(name = DotNetMethodMappingIndex.INDEX_NAME, options = { EStorageOption.BACKUP, EStorageOption.COMPRESSED, EStorageOption.BRANCHED,
		EStorageOption.NO_ROLLBACK })
public class DotNetMethodMappingIndex extends SerializationBasedValueIndexBase<SourceLocation>
		implements IProjectIndex {

	/** Index name */
	public static final String INDEX_NAME = "dot-net-method-mappings";

	/**
	 * Constructor. Keys have the format assemblyName.toLowerCase() + "#!#" +
	 * methodToken.
	 */
	public DotNetMethodMappingIndex(IStore store) {
		super(store);
	}

	/**
	 * Returns the source locations for the given profiler features. The keys
	 * are created with the same format that was used to store the mapping data.
	 */
	public List<SourceLocation> getSourceLocations(List<ProfilerIdFeature> dotNetProfilerIdFeatures)
			throws StorageException {
		// Each feature becomes one key in input order, built by the same createKey used when
		// storing, so lookups and writes agree on lowercasing and separator.
		List<String> keys = CollectionUtils.map(dotNetProfilerIdFeatures,
				profilerFeature -> createKey(profilerFeature.getAssemblyName(), profilerFeature.getMethodToken()));

		return getValues(keys);
	}

	private static String createKey(String assemblyName, String methodToken) {
		// Only the assembly name is lowercased; the method token is kept as given, so tokens must
		// be stored and looked up in the same case. For example "MyLib" and "0x06000001" give
		// "mylib#!#0x06000001".
		return assemblyName.toLowerCase() + "#!#" + methodToken;
	}

	/**
	 * Puts all the mappings for {@link SourceLocation} objects for the provided
	 * assembly name at the correct location with the correct format for the
	 * dot net method mapping index
	 */
	public void putMappings(String assemblyName, PairList<String, SourceLocation> mappings) throws StorageException {
		// Raw method tokens are rewritten into full keys so that every entry of one assembly
		// shares the same prefix, which clearAssemblyInfo relies on.
		PairList<String, SourceLocation> mappingsWithAssembly = new PairList<>();

		for (int i = 0; i < mappings.size(); ++i) {
			mappingsWithAssembly.add(createKey(assemblyName, mappings.getFirst(i)), mappings.getSecond(i));
		}

		setValues(mappingsWithAssembly);
	}

	/**
	 * Deletes all mapping data for the given assembly.
	 */
	public void clearAssemblyInfo(String assemblyName) throws StorageException {
		// An empty token yields the bare prefix "name#!#", so this removes every key of that
		// assembly. The separator keeps "lib" from also matching keys of "library".
		store.removeByPrefix(StringUtils.stringToBytes(createKey(assemblyName, "")));
	}

}
