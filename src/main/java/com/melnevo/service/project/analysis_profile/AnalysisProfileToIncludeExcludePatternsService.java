/*
 * Answers a GET request with a map from each analysis profile's name to the file and content
 * patterns for that profile. A static initializer fills a per-language table of extra patterns
 * once, when the class loads. `process` walks every profile in the global index, and
 * `addProfileNameWithPatterns` merges three things: patterns built from file extensions, the table
 * entries for the profile's languages, and an architecture pattern when
 * `containsArchitectureAnalysis` finds an "Architecture Conformance" group. The table is written
 * only during class initialization and is read by every request after that.
 */
package com.melnevo.service.project.analysis_profile;

import com.melnevo.index.configuration.IncludeExcludePatterns;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.index.configuration.indexes.AnalysisProfileIndex;
import org.solmerio.engine.index.configuration.instance.AnalysisGroup;
import org.solmerio.engine.index.configuration.instance.AnalysisProfile;
import org.solmerio.engine.index.configuration.instance.QualityIndicator;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;

/**
 * Provides a mapping from analysis profiles to the {@link IncludeExcludePatterns} used by the languages in that
 * analysis profile.
 */
@ASolmeRioService(id = "analysis-to-patterns", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "This service returns a mapping "
		+ "from analysis profile names to include/exclude patterns "
		+ "used by languages in those analysis profiles.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Map<String, IncludeExcludePatterns>", description = "Returns"
		+ " a mapping from analysis profile names to include/exclude patterns used by "
		+ "languages in those analysis profiles.")
public class AnalysisProfileToIncludeExcludePatternsService extends SolmeRioServiceBase {

	/**
	 * Languages without an entry here get only their extension-based include patterns and no
	 * exclusions.
	 */
	private static final Map<ELanguage, IncludeExcludePatterns> DEFAULT_PATTERNS_PER_LANGUAGE = new HashMap<>();

	static {
		// The order of these calls does not matter, because each one writes a different language
		// key.
		addCsPatterns();
		addJavaPatterns();
		addMagikPatterns();
	}

	private static void addCsPatterns() {
		IncludeExcludePatterns csPatterns = new IncludeExcludePatterns();
		// The file patterns skip designer, generated and assembly-info sources, even though they
		// carry the normal C# extension.
		csPatterns.appendExcludedFilePatterns(new String[] { "**.designer.cs", "**.g.cs", "**/AssemblyInfo.cs" });
		csPatterns.appendExcludedContentPatterns(new String[] { "<auto-?generated>",
				"\\[.*(System\\.CodeDom\\.Compiler\\.GeneratedCode|System\\.Runtime\\.CompilerServices"
						+ "\\.CompilerGeneratedAttribute)\\([^)]*\\)\\]" });
		DEFAULT_PATTERNS_PER_LANGUAGE.put(ELanguage.CS, csPatterns);
	}

	private static void addMagikPatterns() {
		// Magik adds include patterns rather than exclusions, so these non-source files are picked
		// up alongside the extension-based patterns.
		DEFAULT_PATTERNS_PER_LANGUAGE.put(ELanguage.MAGIK,
				new IncludeExcludePatterns().appendIncludedFilePatterns(new String[] { "**/module.def", "**/load_list.txt" }));
	}

	private static void addJavaPatterns() {
		DEFAULT_PATTERNS_PER_LANGUAGE.put(ELanguage.JAVA,
				new IncludeExcludePatterns().appendExcludedFilePatterns(new String[] { "**/package-info.java" }));
	}

	@Override
	public HttpResult process(HttpQuery query) throws StorageException, ServiceException {
		query.checkMethod(EHttpMethod.GET);
		// The index is opened on each request, so profiles added or changed since the last call
		// show up at once.
		AnalysisProfileIndex analysisIndex = openGlobalIndex(AnalysisProfileIndex.class, null);
		HashMap<String, IncludeExcludePatterns> profileToDefaultPatterns = new HashMap<>();
		// `extractSecondList` keeps only the profile objects from the (key, profile) pairs that
		// the index returns; an empty index yields an empty map.
		for (AnalysisProfile analysisProfile : analysisIndex.getAllEntries().extractSecondList()) {
			addProfileNameWithPatterns(profileToDefaultPatterns, analysisProfile);
		}
		// The map is keyed by profile name, so if two profiles shared a name, the later one in
		// iteration order would replace the earlier.
		return serializeObjectToHttp(profileToDefaultPatterns, query);
	}

	private static void addProfileNameWithPatterns(HashMap<String, IncludeExcludePatterns> profileToDefaultPatterns,
			AnalysisProfile analysisProfile) {
		List<String> includedFilePatterns = new ArrayList<>();
		List<String> excludedFilePatterns = new ArrayList<>();
		List<String> excludedContentPatterns = new ArrayList<>();

		// The three lists collect entries across all languages without removing duplicates, and
		// they keep the order of `getLanguages()`.
		for (ELanguage language : analysisProfile.getLanguages()) {
			for (String extension : language.getFileExtensions()) {
				// Each extension becomes a recursive glob; for example, extension "cs" gives
				// "**.cs".
				includedFilePatterns.add("**." + extension);
			}
			IncludeExcludePatterns patterns = DEFAULT_PATTERNS_PER_LANGUAGE.get(language);
			// A null result means the language has no entry in the default table, so nothing
			// beyond its extensions is added.
			if (patterns != null) {
				includedFilePatterns.addAll(patterns.getIncludedFilePatterns());
				excludedFilePatterns.addAll(patterns.getExcludedFilePatterns());
				excludedContentPatterns.addAll(patterns.getExcludedContentPatterns());
			}
		}

		// Architecture definition files are included only when the profile actually runs an
		// architecture conformance group.
		if (containsArchitectureAnalysis(analysisProfile)) {
			includedFilePatterns.add("**.architecture");
		}

		IncludeExcludePatterns patterns = new IncludeExcludePatterns(includedFilePatterns, excludedFilePatterns,
				excludedContentPatterns);
		profileToDefaultPatterns.put(analysisProfile.getName(), patterns);
	}

	private static boolean containsArchitectureAnalysis(AnalysisProfile profile) {
		for (QualityIndicator qualityIndicator : profile.getQualityIndicators()) {
			for (AnalysisGroup group : qualityIndicator.getGroups()) {
				// The name comparison is exact and case-sensitive, and the method returns on the
				// first match across all indicators.
				if (group.getName().equals("Architecture Conformance")) {
					return true;
				}
			}
		}
		return false;
	}

}
