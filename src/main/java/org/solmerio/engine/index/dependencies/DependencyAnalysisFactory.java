package org.solmerio.engine.index.dependencies;

import eu.galriro.check.framework.scanner.ELanguage;

import org.solmerio.engine.index.dependencies.cs.CsDependencyExtractor;
import org.solmerio.engine.index.dependencies.cs.CsTypeExtractor;
import org.solmerio.engine.index.dependencies.hana_view.HanaViewDependencyExtractor;
import org.solmerio.engine.index.dependencies.hana_view.HanaViewTypeExtractor;
import org.solmerio.engine.index.dependencies.iec.StructuredTextDependencyExtractor;
import org.solmerio.engine.index.dependencies.iec.StructuredTextTypeExtractor;
import org.solmerio.engine.index.dependencies.java.JavaDependencyExtractor;
import org.solmerio.engine.index.dependencies.java.JavaTypeExtractor;
import org.solmerio.engine.index.dependencies.javascript.JavascriptDependencyExtractor;
import org.solmerio.engine.index.dependencies.javascript.JavascriptTypeExtractor;
import org.solmerio.engine.index.dependencies.magik.MagikModuleDefinitionExtractor;
import org.solmerio.engine.index.dependencies.magik.MagikTypeExtractor;
import org.solmerio.engine.index.dependencies.matlab.MatlabTypeExtractor;
import org.solmerio.engine.index.dependencies.php.PhpDependencyExtractor;
import org.solmerio.engine.index.dependencies.php.PhpTypeExtractor;

/**
 * Creates the language specific parts of the dependency analysis. Languages without a specific type extractor define
 * one pseudo type per file; languages without a dependency extractor have no dependencies. Of the line-based text
 * files, Magik module definitions define their module and depend on the modules they require.
 */
public class DependencyAnalysisFactory {

	/** File extension of project module files (C# projects). */
	private static final String PROJECT_MODULE_EXTENSION = ".csproj";

	/** Returns whether the file is a project module description (see {@link ProjectModule}). */
	public static boolean isProjectModule(String uniformPath) {
		// The extension is compared case-insensitively, so a path ending in ".CSPROJ" also counts
		// as a project module.
		return uniformPath.toLowerCase().endsWith(PROJECT_MODULE_EXTENSION);
	}

	/** Creates the type extractor for the language. */
	public static ITypeExtractor createTypeExtractor(ELanguage language) {
		// A null language makes this switch throw a NullPointerException.
		switch (language) {
		case JAVA:
			return new JavaTypeExtractor();
		case CS:
			return new CsTypeExtractor();
		case PHP:
			return new PhpTypeExtractor();
		case IEC61131:
			return new StructuredTextTypeExtractor();
		case HANA_VIEW:
			return new HanaViewTypeExtractor();
		case MATLAB:
			return new MatlabTypeExtractor();
		case JAVASCRIPT:
			return new JavascriptTypeExtractor();
		case MAGIK:
			return new MagikTypeExtractor();
		case LINE:
			// Every line-based file gets this type extractor, whatever its path. Only the
			// dependency side checks whether the file is a module definition.
			return new MagikModuleDefinitionExtractor();
		default:
			return new FakeTypeExtractor();
		}
	}

	/** Creates the dependency extractor for the language (the path is the analyzed file). */
	public static IDependencyExtractor createDependencyExtractor(ELanguage language, String uniformPath) {
		switch (language) {
		case JAVA:
			return new JavaDependencyExtractor();
		case CS:
			return new CsDependencyExtractor();
		case PHP:
			return new PhpDependencyExtractor();
		case JAVASCRIPT:
			return new JavascriptDependencyExtractor();
		case IEC61131:
			return new StructuredTextDependencyExtractor();
		case HANA_VIEW:
			return new HanaViewDependencyExtractor();
		case LINE:
			if (MagikModuleDefinitionExtractor.isModuleDefinition(uniformPath)) {
				return new MagikModuleDefinitionExtractor();
			}
			// Other line-based files have no dependencies, just like languages without a
			// dependency extractor.
			return new EmptyDependencyExtractor();
		default:
			return new EmptyDependencyExtractor();
		}
	}

	/** Creates the strategy choosing among several files defining a referenced type. */
	public static IFileDependencyFilteringStrategy createTypeDependencyMappingStrategy(ELanguage language) {
		// The language is ignored here, so every language gets the same strategy.
		return new NearestNeighborFileDependencyFilteringStrategy();
	}
}
