/*
 * Runs the check framework's checks for an element's language on that element and collects the
 * findings they record. The checks are created once per language and cached, and isAnalyzed causes
 * that creation, so a language without checks is skipped entirely. For each element a new context
 * receives the element, its shallow entities and the unfiltered tree and tokens; every check then
 * runs on that context in turn, and the findings the context has gathered are appended to the
 * result.
 */
package com.melnevo.index.findings;

import com.melnevo.index.check.CheckContext;
import com.melnevo.index.configuration.AnalysisContributor;

import eu.galriro.check.framework.core.ACheck;
import eu.galriro.check.framework.core.CheckException;
import eu.galriro.check.framework.core.CheckImplementationBase;
import eu.galriro.check.framework.core.ECheckParameter;
import eu.galriro.check.framework.core.registry.CheckRegistry;
import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.shared.IndexFinding;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Runs the checks of the {@link CheckRegistry} on the added and changed token elements; each finding of a check
 * belongs to the group named like the check (see {@link CheckContext}).
 */
@ASolmeRioProcessor(description = "Runs the checks of the check framework on the changed elements of the content index.")
public class CheckAnalysis extends TokenElementFindingsAnalysisBase {

	/** The checks by language (created on first use). */
	private final Map<ELanguage, List<CheckImplementationBase>> checks = new EnumMap<>(ELanguage.class);

	/** Constructor. */
	public CheckAnalysis() {
		super("checks", AnalysisContributor.CODE_ANOMALIES_QI_NAME);
	}

	/** {@inheritDoc} */
	@Override
	protected boolean isAnalyzed(ELanguage language) {
		// The first query for a language instantiates and caches its checks; an empty list
		// excludes the language from analysis.
		return !getChecks(language).isEmpty();
	}

	/** Returns the checks of the language. */
	private List<CheckImplementationBase> getChecks(ELanguage language) {
		// computeIfAbsent also stores an empty list, so the registry is asked at most once per
		// language per instance; if creation throws, nothing is stored and the next call tries
		// again.
		return checks.computeIfAbsent(language, key -> {
			try {
				return CheckRegistry.getInstance().createChecks(key);
			} catch (ReflectiveOperationException e) {
				// Wrapped in an unchecked exception because the computeIfAbsent function cannot
				// throw a checked one.
				throw new IllegalStateException("Could not instantiate the checks: " + e.getMessage(), e);
			}
		});
	}

	/** {@inheritDoc} */
	@Override
	protected void analyze(ITokenElement element, TokenElementInfo info, List<IndexFinding> findings)
			throws SolmeRioException {
		CheckContext context = new CheckContext(getLogger());
		context.reset(element);
		List<ShallowEntity> entities = info.getShallowEntities();
		if (entities != null) {
			context.setAbstractSyntaxTree(entities);
			// Without filter deletions the filtered tree and tokens equal the raw ones and are
			// reused; otherwise the raw versions are passed so checks can see the filtered-out
			// parts.
			if (info.getFilterDeletions().isEmpty()) {
				context.setUnfilteredAbstractSyntaxTree(entities);
				context.setUnfilteredTokens(info.getTokens());
			} else {
				context.setUnfilteredAbstractSyntaxTree(info.getRawShallowEntities());
				context.setUnfilteredTokens(info.getRawTokens());
			}
		}
		for (CheckImplementationBase check : getChecks(info.getLanguage())) {
			ACheck annotation = check.getClass().getAnnotation(ACheck.class);
			// A check that declares the syntax tree as a parameter would get none when the element
			// has no shallow entities, so it is skipped.
			if (!context.hasAbstractSyntaxTree()
					&& Arrays.asList(annotation.parameters()).contains(ECheckParameter.ABSTRACT_SYNTAX_TREE)) {
				continue;
			}
			// Set anew before each check so that the name in the context belongs to the check that
			// is running.
			context.setCheckName(annotation.name());
			try {
				check.handleElement(context);
			} catch (CheckException | RuntimeException e) {
				// A failing check is only logged and the loop continues, so the remaining checks
				// still run.
				getLogger().warn("Check '" + annotation.name() + "' failed on " + info.getUniformPath() + ": " + e.getMessage());
			}
		}
		// The findings of all checks are taken from the shared context together, once every check
		// has run.
		findings.addAll(context.getUniformPathToFindings().getValues());
	}
}
