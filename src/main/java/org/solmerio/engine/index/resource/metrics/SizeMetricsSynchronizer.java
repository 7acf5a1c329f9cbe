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
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Writes the size metrics of the changed files of the content index: files (1 per file), lines of code and source
 * lines of code (lines holding a token, as comments and blanks give no tokens), and the time of the commit
 * processed as their last change.
 */
@ASolmeRioProcessor(description = "Calculates the files, LOC, SLOC and last change metrics of the content.")
public class SizeMetricsSynchronizer extends ContentIndexInputProcessorBase {

	/** The metrics written, each to the partition of its name. */
	private static final List<String> METRICS = List.of("files", "loc", "sloc", "last-change");

	/** The metrics index. */
	@ASolmeRioFieldParameter(parameter = MetricsIndex.INDEX_NAME, attribute = "rw-index", description = "The metrics index.")
	public MetricsIndex metricsIndex;

	/** The commit processed. */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Entries of deleted paths are removed from all four partitions before the new values are
		// written.
		metricsIndex.removeEntries(contentDelta.getDeletedKeysAsStrings(), METRICS);
		PairList<String, Number> files = new PairList<>();
		PairList<String, Number> loc = new PairList<>();
		PairList<String, Number> sloc = new PairList<>();
		PairList<String, Number> lastChange = new PairList<>();
		List<String> paths = contentDelta.getAddedOrChangedKeysAsStrings();
		List<TokenElementInfo> infos = contentIndex.getValues(paths);
		for (int i = 0; i < paths.size(); i++) {
			TokenElementInfo info = infos.get(i);
			// A path without a content entry is skipped and gets no value in any partition.
			if (info == null) {
				continue;
			}
			String text = info.getText();
			// Empty text counts as zero lines. One line is subtracted when the text ends in a
			// newline, so the empty text after the final break is not counted.
			int lines = text.isEmpty() ? 0 : StringUtils.countLines(text);
			if (text.endsWith("\n")) {
				lines--;
			}
			files.add(paths.get(i), 1.0);
			loc.add(paths.get(i), (double) lines);
			sloc.add(paths.get(i), (double) countSourceLines(info.getTokens()));
			// Unlike the other three metrics, which are doubles, last-change holds the commit
			// timestamp.
			lastChange.add(paths.get(i), commit.getTimestamp());
		}
		// The lists are passed in the same order as METRICS, so each list goes to the partition
		// with the matching name.
		metricsIndex.setValues(List.of(files, loc, sloc, lastChange), METRICS);
		return null;
	}

	/** Returns the number of lines covered by tokens taken from the text. */
	private static int countSourceLines(List<IToken> tokens) {
		// A set is used so that a line covered by several tokens is counted once.
		Set<Integer> lines = new HashSet<>();
		for (IToken token : tokens) {
			// Synthetic tokens are skipped because they do not come from the text.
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
