/*
 * Builds the list of false-positive filters for dataflow findings, chosen by analysis kind and
 * language. createFilters starts with an empty list and passes it to one of two helpers that
 * append to it. Each helper adds the language-specific filters first and then the filters shared
 * by all languages. The configuration decides whether identifier-based and template-method filters
 * are included.
 */
package com.melnevo.index.dataflow.filters;

import com.melnevo.index.dataflow.EDataflowAnalysis;
import com.melnevo.index.dataflow.filters.abap.ReportWithFormsDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsEventHandlerDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsMainMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsOverwrittenMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.CsTemplateMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.cs.IsCheckNullPointerFilter;
import com.melnevo.index.dataflow.filters.cs.OutParameterInConditionFalsePositiveFilter;
import com.melnevo.index.dataflow.filters.cs.OutRefParameterDeadStoreFilter;
import com.melnevo.index.dataflow.filters.java.InstanceofNullPointerFilter;
import com.melnevo.index.dataflow.filters.java.JavaMainMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.java.JavaOverwrittenMethodDeadStoreFilter;
import com.melnevo.index.dataflow.filters.java.JavaSuppressWarningsUnusedFilter;
import com.melnevo.index.dataflow.filters.java.JavaTemplateMethodDeadStoreFilter;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.controlflowgraph.DataflowConfiguration;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Creates {@link IFalsePositiveFilter}s that have been configured for different kind of analysis. */
public class DataflowFalsePositiveFilterFactory {

	/**
	 * Creates filters for a specific {@link EDataflowAnalysis} for a specific
	 * {@link ELanguage}. The client of this method needs to ensure that the
	 * language of the files that will be analyzed matches the given language.
	 */
	public static List<IFalsePositiveFilter> createFilters(EDataflowAnalysis analysisType,
			ELanguage language, DataflowConfiguration config) {
		List<IFalsePositiveFilter> filters = new ArrayList<>();

		switch (analysisType) {
		case NULL_POINTER:
			addNullPointerFilters(language, config, filters);
			break;
		case DEAD_STORE:
			addDeadStoreFilters(language, config, filters);
			break;
		case TAINT_GRAPH_GENERATOR:
			// Taint graph generation gets no filters, so an empty list is returned.
			break;
		// Any other analysis kind goes to an assertion failure instead of returning silently with
		// no filters.
		default:
			CCSMAssert.fail("No filters configured for analysis " + analysisType.getClass());
		}

		return filters;
	}

	private static void addNullPointerFilters(ELanguage language, DataflowConfiguration config,
			List<IFalsePositiveFilter> filters) {
		switch (language) {
		case JAVA:
			filters.add(new InstanceofNullPointerFilter());
			break;
		case CS:
			filters.add(new IsCheckNullPointerFilter());
			filters.add(new OutParameterInConditionFalsePositiveFilter());
			break;
		// Languages other than Java and C# get no language-specific null-pointer filters, but they
		// still get the shared filters below.
		default:
			// no filters
		}

		// The identifier-based filter is only created when the configuration lists at least one
		// identifier, so an empty configuration adds nothing.
		if (!config.getIdentifierBasedFilters().isEmpty()) {
			filters.add(new IdentifierBasedFalsePositiveFilter(config.getIdentifierBasedFilters()));
		}

		// These two are appended for every language, after any language-specific filters.
		filters.add(new NullCheckBeforeDereferenceFilter());
		filters.add(new AssignmentInConditionFalsePositiveFilter());
	}

	private static void addDeadStoreFilters(ELanguage language, DataflowConfiguration config,
			List<IFalsePositiveFilter> filters) {
		switch (language) {
		case JAVA:
			filters.add(new JavaMainMethodDeadStoreFilter());
			filters.add(new JavaOverwrittenMethodDeadStoreFilter());
			filters.add(new JavaSuppressWarningsUnusedFilter());
			// The template-method filter is only used when the configuration asks to report unused
			// parameters of static and private methods.
			if (config.shouldReportUnusedStaticAndPrivateMethodParameters()) {
				filters.add(new JavaTemplateMethodDeadStoreFilter());
			}
			break;
		case CS:
			filters.add(new OutRefParameterDeadStoreFilter());
			filters.add(new CsMainMethodDeadStoreFilter());
			filters.add(new CsOverwrittenMethodDeadStoreFilter());
			filters.add(new CsEventHandlerDeadStoreFilter());
			if (config.shouldReportUnusedStaticAndPrivateMethodParameters()) {
				filters.add(new CsTemplateMethodDeadStoreFilter());
			}
			break;
		case ABAP:
			filters.add(new ReportWithFormsDeadStoreFilter());
			break;
		// Languages without their own dead-store filters still get the four shared filters below.
		default:
			// no filters
		}

		// These four filters are appended for every language, after any language-specific ones.
		filters.add(new DoubleIncrementDeadStoreFilter());
		filters.add(new OverwrittenDefaultInitializationDeadStoreFilter());
		filters.add(new TrivialVariableDefinitionDeadStoreFilter());
		filters.add(new PreDecrementDeadStoreFilter());
	}
}
