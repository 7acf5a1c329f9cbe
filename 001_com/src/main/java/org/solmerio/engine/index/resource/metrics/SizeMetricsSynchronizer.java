package org.solmerio.engine.index.resource.metrics;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Writes the size metrics of the changed files of the content index: files (1 per file), lines of code and source
 * lines of code (lines holding a token, as comments and blanks give no tokens).
 */
@ASolmeRioProcessor(description = "Calculates the files, LOC and SLOC metrics of the content.")
public class SizeMetricsSynchronizer extends ContentIndexInputProcessorBase {

	/** The metrics written, each to the partition of its name. */
	private static final List<String> METRICS = List.of("files", "loc", "sloc");

	/** The metrics index. */
	@ASolmeRioFieldParameter(parameter = MetricsIndex.INDEX_NAME, attribute = "rw-index", description = "The metrics index.")
	public MetricsIndex metricsIndex;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		metricsIndex.removeEntries(contentDelta.getDeletedKeysAsStrings(), METRICS);
		PairList<String, Double> files = new PairList<>();
		PairList<String, Double> loc = new PairList<>();
		PairList<String, Double> sloc = new PairList<>();
		List<String> paths = contentDelta.getAddedOrChangedKeysAsStrings();
		List<TokenElementInfo> infos = contentIndex.getValues(paths);
		for (int i = 0; i < paths.size(); i++) {
			TokenElementInfo info = infos.get(i);
			if (info == null) {
				continue;
			}
			String text = info.getText();
			int lines = text.isEmpty() ? 0 : StringUtils.countLines(text);
			if (text.endsWith("\n")) {
				lines--;
			}
			files.add(paths.get(i), 1.0);
			loc.add(paths.get(i), (double) lines);
			sloc.add(paths.get(i), (double) countSourceLines(info.getTokens()));
		}
		metricsIndex.setValues(List.of(files, loc, sloc), METRICS);
		return null;
	}

	/** Returns the number of lines covered by tokens taken from the text. */
	private static int countSourceLines(List<IToken> tokens) {
		Set<Integer> lines = new HashSet<>();
		for (IToken token : tokens) {
			if (token.getType().getTokenClass() == ETokenClass.SYNTHETIC) {
				continue;
			}
			int breaks = StringUtils.countLines(token.getText()) - 1;
			for (int line = token.getLineNumber(); line <= token.getLineNumber() + breaks; line++) {
				lines.add(line);
			}
		}
		return lines.size();
	}
}
