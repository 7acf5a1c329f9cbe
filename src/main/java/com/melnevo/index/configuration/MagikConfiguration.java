/*
 * Configures the Magik structure analyses. It adds eight yellow findings, all limited to the Magik
 * language, under the category of MagikFindingAnalysis and in one "Magik Structure" group of the
 * code anomalies indicator. It creates two parallel triggers: one for MagikFindingAnalysis, which
 * receives the three lists of excluded file patterns, and one for MagikModuleAnalysis, which
 * receives no parameters. The base class records the findings as schema entries before it calls
 * createTriggers. The three exclusion options are added to the group after the findings, in the
 * order given to the constructor.
 */
package com.melnevo.index.configuration;

import com.melnevo.index.analysis.MagikFindingAnalysis;
import com.melnevo.index.analysis.MagikModuleAnalysis;

import eu.galriro.check.framework.core.EFindingEnablement;
import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AConfigExposed;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;

/**
 * Configuration of the Magik specific analyses: the type and method findings of
 * {@link MagikFindingAnalysis} and the module findings of {@link MagikModuleAnalysis}, together
 * with the files excluded from some of them.
 */
public class MagikConfiguration extends SimpleFindingsConfigurationBase {

	/** Files excluded from findings on methods for undefined types. */
	@AConfigExposed(name = "Magik: Exclusions for methods of undefined types", description = "Ant patterns of files excluded from findings on methods defined for types that are declared nowhere.", visibility = EConfigVisibility.EXPERT)
	public List<String> methodForUndefinedTypeExcludes = new ArrayList<>();

	/** Files excluded from findings on methods for types of other files. */
	@AConfigExposed(name = "Magik: Exclusions for methods of types in other files", description = "Ant patterns of files excluded from findings on methods defined for types declared in another file.", visibility = EConfigVisibility.EXPERT)
	public List<String> methodForTypeInOtherFileExcludes = new ArrayList<>();

	/** Files excluded from findings on duplicate methods. */
	@AConfigExposed(name = "Magik: Exclusions for duplicate methods", description = "Ant patterns of files excluded from findings on methods defined in several files.", visibility = EConfigVisibility.EXPERT)
	public List<String> duplicateMethodExcludes = new ArrayList<>();

	/** Constructor. */
	public MagikConfiguration() {
		// The language set holds only MAGIK, and the base class copies it into each finding. The
		// option names given here must match the three fields declared above.
		super(MagikFindingAnalysis.FINDINGS_CATEGORY, "Magik Structure", AnalysisContributor.CODE_ANOMALIES_QI_NAME,
				EnumSet.of(ELanguage.MAGIK), "methodForUndefinedTypeExcludes", "methodForTypeInOtherFileExcludes",
				"duplicateMethodExcludes");
		// The keys are the group constants of the two analysis classes, so each schema entry uses
		// the key that class defines.
		addMagikFinding(MagikFindingAnalysis.GROUP_METHOD_FOR_TYPE_IN_OTHER_FILE, "Method for type in other file",
				"A method is defined for a type that is declared in another file.");
		addMagikFinding(MagikFindingAnalysis.GROUP_METHOD_FOR_UNDEFINED_TYPE, "Method for undefined type",
				"A method is defined for a type that is declared nowhere in the code base.");
		addMagikFinding(MagikFindingAnalysis.GROUP_DUPLICATE_TYPE, "Duplicate type",
				"A type is declared in several files.");
		addMagikFinding(MagikFindingAnalysis.GROUP_DUPLICATE_METHOD, "Duplicate method",
				"A method is defined in several files.");
		addMagikFinding(MagikFindingAnalysis.GROUP_MULTIPLE_TYPES, "Multiple types in file",
				"A file declares more than one type.");
		// The module findings share the category and group with the findings above, although a
		// separate trigger produces them.
		addMagikFinding(MagikModuleAnalysis.GROUP_NOT_IN_LOAD_LIST, "File not in load list",
				"A file of a module is not contained in the module's load list.");
		addMagikFinding(MagikModuleAnalysis.GROUP_UNUSED_MODULE, "Unused module", "A module is never loaded.");
		addMagikFinding(MagikModuleAnalysis.GROUP_DUPLICATE_MODULE, "Duplicate module",
				"A module is defined several times.");
		autoExpose();
	}

	/** Creates and adds a Magik finding (enabled as yellow). */
	private void addMagikFinding(String findingsGroup, String name, String description) {
		// All Magik findings get the same yellow default, so only the group key, name and
		// description differ.
		addSimpleFinding(findingsGroup, name, EFindingEnablement.YELLOW, description);
	}

	/** {@inheritDoc} */
	@Override
	protected void createTriggers(ProjectCreationProxy proxy) throws ProjectConfigurationException {
		// This trigger is built from the analysis class rather than from a class name string,
		// unlike the triggers of the other configurations.
		TriggerBuilder findingAnalysis = new TriggerBuilder(MagikFindingAnalysis.class, ETriggerConcurrency.PARALLEL);
		// Each exclusion list goes under its own block parameter name. The lists start empty, so
		// by default no file is excluded.
		findingAnalysis.addBlockParameters("method-for-undefined-type-exclude.pattern", methodForUndefinedTypeExcludes);
		findingAnalysis.addBlockParameters("method-for-type-in-other-file-exclude.pattern",
				methodForTypeInOtherFileExcludes);
		findingAnalysis.addBlockParameters("duplicate-method-exclude.pattern", duplicateMethodExcludes);
		proxy.createTrigger(findingAnalysis);
		// The module analysis gets no exclusion parameters, so the three exclusion options affect
		// only the findings of MagikFindingAnalysis.
		proxy.createTrigger(new TriggerBuilder(MagikModuleAnalysis.class, ETriggerConcurrency.PARALLEL));
	}
}
