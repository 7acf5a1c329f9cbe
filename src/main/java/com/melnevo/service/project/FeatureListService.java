package com.melnevo.service.project;

import com.melnevo.index.configuration.AnalysisProfileUtils;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.index.configuration.ConfigRegistry;
import org.solmerio.engine.index.configuration.ConfigurationTemplate;
import org.solmerio.engine.index.configuration.ProjectConfigurationException;
import org.solmerio.engine.index.configuration.model.AnalysisConfigurationBase;
import org.solmerio.engine.index.configuration.model.AnalysisGroupDescriptor;
import org.solmerio.engine.index.configuration.model.ConfigurationItemBase;
import org.solmerio.engine.index.configuration.model.ConnectorDescriptorBase;
import org.solmerio.engine.index.configuration.model.EAnalysisTool;
import org.solmerio.engine.index.configuration.model.EAnalysisToolCategory;
import org.solmerio.engine.index.configuration.model.EConfigVisibility;
import org.solmerio.engine.index.configuration.model.EConnectorType;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** Renders the list of features into a markdown file. */
@ASolmeRioService(id = "feature-list.md", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Generates a list of features from the registered configurations.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "Text describing the features as markdown.", description = "Returns the feature text.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = FeatureListService.LANGUAGE_PARAMETER_NAME, description = "May be used multiple times to define the languages to which this output shall be limited. If no language is provided, all languages are assumed."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = FeatureListService.EXPERIMENTAL_PARAMETER_NAME, description = "If this is set to true, also experimental features and features from the incubator are included.") })
public class FeatureListService extends SolmeRioServiceBase {

	/** Parameter which may be used multiple times to define the languages to which this output shall be limited. */
	public static final String LANGUAGE_PARAMETER_NAME = "language";

	/**
	 * Parameter which may be used to define whether the output shall also contain experimental features and features
	 * from the incubator.
	 */
	public static final String EXPERIMENTAL_PARAMETER_NAME = "experimental";

	/** The writer used for writing the resulting markdown. */
	private PrintWriter writer;

	/** If this is set to true, also experimental features and features from the incubator are included. */
	private boolean includeExperimental;

	/** The chosen languages used to filter the results. */
	private final EnumSet<ELanguage> languages = EnumSet.noneOf(ELanguage.class);

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Only GET is accepted.
		query.checkMethod(EHttpMethod.GET);
		includeExperimental = query.getBooleanParameter(EXPERIMENTAL_PARAMETER_NAME);
		// The languages set is a field that is only ever added to, never cleared. A second call on
		// the same instance would merge in the earlier languages.
		extractLanguages(query);

		StringWriter stringWriter = new StringWriter();
		// The helpers below all write through this field, so it must be set before any section is
		// appended.
		writer = new PrintWriter(stringWriter);
		appendLanguagesSection();
		appendInfrastructureSection();
		appendAnalysisSection();
		appendToolsSection();
		// Closing the PrintWriter flushes it, so the full text is in stringWriter before it is
		// read.
		writer.close();

		return new HttpResult(EMimeType.PLAIN, stringWriter.toString());
	}

	/** Extracts the {@link #languages} to use from the query. */
	private void extractLanguages(HttpQuery query) throws ServiceNotFoundException {
		// The language parameter may repeat, and every value given is collected.
		String[] languageParameters = query.getParameters().get(LANGUAGE_PARAMETER_NAME);
		if (languageParameters != null) {
			for (String languageParameter : languageParameters) {
				ELanguage language = EnumUtils.valueOfIgnoreCase(ELanguage.class, languageParameter);
				if (language == null) {
					// An unknown language name fails the whole request instead of being skipped.
					// The name is matched case-insensitively.
					throw new ServiceNotFoundException("Unknown language: " + languageParameter);
				}
				languages.add(language);
			}
		}
		if (languages.isEmpty()) {
			// When no language is given, every language is used, so no filter applies.
			languages.addAll(Arrays.asList(ELanguage.values()));
		}
	}

	/** Appends the section describing the supported languages */
	private void appendLanguagesSection() {
		printSectionCaption("Supported Languages");
		// Languages are listed in the order given by the supported-language list, filtered by the
		// requested set. An empty list results in a caption with no items.
		for (ELanguage language : AnalysisProfileUtils.getSupportedLanguages()) {
			if (languages.contains(language)) {
				printItem(language.getReadableName());
			}
		}

		// add some extra vertical spacing
		writer.println();
	}

	/** Appends the section describing the supported infrastructure */
	private void appendInfrastructureSection() {
		printSectionCaption("Supported Development Infrastructure");

		List<ConnectorDescriptorBase> connectors = ConfigRegistry.getInstance().createAllDescriptors();
		ListMap<EConnectorType, ConnectorDescriptorBase> connectorsByType = new ListMap<>();
		for (ConnectorDescriptorBase connector : connectors) {
			// Connectors are filtered by their class's package name: classes in an ".incubator."
			// package are hidden unless experimental output is requested.
			if (isExcludedExperimental(connector.getClass())) {
				continue;
			}
			connectorsByType.add(connector.getConnectorType(), connector);
		}

		writer.println();
		// Subsections follow the declaration order of the enum, not the order of the descriptors,
		// and connector types with no entries print nothing.
		for (EConnectorType type : EConnectorType.values()) {
			appendConnectorSubsection(connectorsByType.getCollection(type), type.getName());
		}
	}

	/** Adds a sub-section for the given connector descriptors. */
	private void appendConnectorSubsection(List<? extends ConnectorDescriptorBase> connectors, String caption) {
		// A ListMap lookup for a type with no entries can give null, so both null and an empty
		// list skip the subsection.
		if (connectors == null || connectors.isEmpty()) {
			return;
		}

		printSubsectionCaption(caption);
		for (ConnectorDescriptorBase connector : connectors) {
			String name = connector.getName();
			// A connector with a URL has its name turned into a markdown link. For example, the
			// name "X" with URL "u" becomes "[X](u)".
			if (connector.getUrl() != null) {
				name = "[" + name + "](" + connector.getUrl() + ")";
			}
			printItem(name, connector.getDescription());
		}

		// add some extra vertical spacing
		writer.println();
	}

	/** Appends the section with the supported analyses. */
	private void appendAnalysisSection() throws InternalServiceException {
		try {
			// Passing no analysis tools limits the template to built-in analyses for the chosen
			// languages.
			ConfigurationTemplate template = ConfigRegistry.getInstance()
					.createConfigurationTemplate(languages, EnumSet.noneOf(EAnalysisTool.class));

			printSectionCaption("Built-in Analyses");
			for (AnalysisGroupDescriptor analysisGroup : template.getAnalysisGroups()) {
				// A whole group is hidden when any configuration it references lives in an
				// incubator package, even if its own items are not experimental.
				if (isExcludedExperimental(analysisGroup)) {
					continue;
				}
				appendAnalysisGroupSubsection(analysisGroup);
			}
		} catch (ProjectConfigurationException e) {
			throw new InternalServiceException(e);
		}
	}

	/** Appends a subsection for the analyses in the given group. */
	private void appendAnalysisGroupSubsection(AnalysisGroupDescriptor analysisGroup) {
		printSubsectionCaption(analysisGroup.getName());
		for (ConfigurationItemBase analysis : analysisGroup.getConfigurationItems()) {
			// Single items inside a visible group are filtered separately, by their EXPERIMENTAL
			// visibility.
			if (isExcludedExperimental(analysis)) {
				continue;
			}
			printItem(analysis.getName(), analysis.getDescription());
		}

		// add some extra vertical spacing
		writer.println();
	}

	/** Appends the section with the supported analysis tools. */
	private void appendToolsSection() {
		ListMap<EAnalysisToolCategory, EAnalysisTool> toolsByCategory = new ListMap<>();
		for (EAnalysisTool tool : EAnalysisTool.values()) {
			// A tool is listed when it supports at least one of the chosen languages.
			if (tool.supportsOneOf(languages)) {
				toolsByCategory.add(tool.getCategory(), tool);
			}
		}

		printSectionCaption("Supported Analysis Tools");
		for (EAnalysisToolCategory category : EAnalysisToolCategory.values()) {
			// Internal tools are never listed, even when experimental output is requested.
			if (category == EAnalysisToolCategory.INTERNAL) {
				continue;
			}
			appendToolsCategorySubsection(category, toolsByCategory.getCollection(category));
		}
	}

	/** Appends a subsection for the given tool category. */
	private void appendToolsCategorySubsection(EAnalysisToolCategory category, List<EAnalysisTool> tools) {
		if (tools == null || tools.isEmpty()) {
			return;
		}

		printSubsectionCaption(category.getName());
		for (EAnalysisTool tool : tools) {
			// Each tool is printed as a markdown link, followed by the chosen languages it
			// supports. For example, "- [T](u): Java, C#".
			printItem("[" + tool.getName() + "](" + tool.getUrl() + ")", getLanguages(tool));
		}

		// add some extra vertical spacing
		writer.println();
	}

	/** Returns the list of supported languages for the given tool as comma-separated list. */
	private String getLanguages(EAnalysisTool tool) {
		List<String> languageNames = new ArrayList<>();
		for (ELanguage language : AnalysisProfileUtils.getSupportedLanguages()) {
			// Languages are tested one at a time, so a tool supporting both Java and C# lists both
			// names.
			if (languages.contains(language) && tool.supportsOneOf(EnumSet.of(language))) {
				languageNames.add(language.getReadableName());
			}
		}
		return StringUtils.concat(languageNames, ", ");
	}

	/** Writes a section caption to {@link #writer}. */
	private void printSectionCaption(String caption) {
		writer.println("# " + caption);
		writer.println();
	}

	/** Writes a subsection caption to {@link #writer}. */
	private void printSubsectionCaption(String caption) {
		writer.println("## " + caption);
	}

	/** Writes a simple item to {@link #writer}. */
	private void printItem(String name) {
		printItem(name, null);
	}

	/** Writes an item with an optional detail description to {@link #writer}. */
	private void printItem(String name, String details) {
		// Without details, only "- name" is printed. Otherwise the line is "- name: details".
		if (details == null) {
			writer.println("- " + name);
		} else {
			writer.println("- " + name + ": " + details);
		}
	}

	/** Whether the given class is filtered because it is experimental. */
	private boolean isExcludedExperimental(Class<?> classToCheck) {
		// This checks the fully qualified class name, so it applies to any class in an "incubator"
		// package at any depth.
		return !includeExperimental && classToCheck.getName().contains(".incubator.");
	}

	/**
	 * Whether the given {@link AnalysisGroupDescriptor} is filtered because one of its referenced
	 * {@link AnalysisConfigurationBase}s is experimental.
	 */
	private boolean isExcludedExperimental(AnalysisGroupDescriptor analysisGroup) throws ProjectConfigurationException {
		if (includeExperimental) {
			return false;
		}
		for (AnalysisConfigurationBase configuration : analysisGroup
				.getReferencedConfigurations(EnumSet.noneOf(EAnalysisTool.class))) {
			if (isExcludedExperimental(configuration.getClass())) {
				return true;
			}
		}
		return false;
	}

	/** Whether the {@link ConfigurationItemBase} is filtered because it is experimental. */
	private boolean isExcludedExperimental(ConfigurationItemBase configurationItem) {
		return !includeExperimental && configurationItem.getVisibility() == EConfigVisibility.EXPERIMENTAL;
	}

}
