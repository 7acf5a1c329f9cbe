package org.solmerio.engine.index.configuration.instance;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.collections.UnmodifiableSet;

/**
 * An analysis profile, containing language and tool specific information.
 */
@SuppressWarnings("restriction")
public class AnalysisProfile extends NamedConfigurableObjectBase implements Serializable {

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/**
	 * Supported languages. We use a {@link EnumSet} here to have a better control
	 * over the performance characteristics
	 */
	private final Set<ELanguage> languages = EnumSet.noneOf(ELanguage.class);

	/**
	 * Enabled analysis tools. We use a {@link EnumSet} here to have a better
	 * control over the performance characteristics
	 */
	private final Set<EAnalysisTool> tools = EnumSet.noneOf(EAnalysisTool.class);

	/** Quality indicators specific for this project. */
	private final List<QualityIndicator> qualityIndicators = new ArrayList<>();

	/** Constructor. */
	public AnalysisProfile(String name, Set<ELanguage> languages, Set<EAnalysisTool> tools) {
		super(name);
		// The given sets are copied into this profile's own sets, so later changes to the caller's
		// sets do not affect it.
		this.languages.addAll(languages);
		this.tools.addAll(tools);

		// MELNEVO is always enabled, even if the given tool set is empty. Adding it when the
		// caller already passed it has no effect.
		this.tools.add(EAnalysisTool.MELNEVO);
	}

	/**
	 * @return the tool for which this project should be analyzed. This is never
	 *         <code>null</code>.
	 */
	public UnmodifiableSet<EAnalysisTool> getTools() {
		// Callers cannot change the tools through the returned set; new tools must go through
		// addTool.
		return CollectionUtils.asUnmodifiable(tools);
	}

	/** Adds the specified tool to this profile. */
	public void addTool(EAnalysisTool tool) {
		// The backing set is an EnumSet, so a null tool throws NullPointerException.
		tools.add(tool);
	}

	/**
	 * @return the languages for which this project should be analyzed. This is never
	 *         <code>null</code>.
	 */
	public UnmodifiableSet<ELanguage> getLanguages() {
		return CollectionUtils.asUnmodifiable(languages);
	}

	/**
	 * @return a read-only view on the list of project-specific quality indicators,
	 *         used to override or add to the default ones.
	 */
	public UnmodifiableList<QualityIndicator> getQualityIndicators() {
		return CollectionUtils.asUnmodifiable(qualityIndicators);
	}

	/** Adds a project-specific quality indicator. */
	public void addQualityIndicator(QualityIndicator qualityIndicator) {
		qualityIndicators.add(qualityIndicator);
	}
}
