package com.melnevo.index.code_clones;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.melnevo.index.commit_alert.CommitAlertIndex;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.code_clones.CloneClassIndex;
import org.solmerio.engine.index.code_clones.CloneInformationChangeIndex;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.run.ProfileProjectRunner;
import org.solmerio.engine.index.shared.CommitDescriptor;

/** Runs the inconsistent clone change alerter of a Java project as the worker runs it after the clone triggers. */
public class InconsistentCloneChangeAlerterTest {

	/** Holds the worker's temporary directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * Changing one of two copies of a method, which stay a clone class, gives one commit alert naming both files;
	 * changing both copies alike gives none.
	 */
	@Test
	public void testChangeOfOneCopyOfRemainingCloneGivesAlert() throws Exception {
		ProfileProjectRunner runner = new ProfileProjectRunner(folder.getRoot(), ELanguage.JAVA);
		String method = " double total(double[] prices) {\n  double sum = 0;\n  int count = 0;\n"
				+ "  for (int i = 0; i < prices.length; i++) {\n   if (prices[i] > 100) {\n"
				+ "    sum += prices[i] * 0.9;\n    count++;\n   } else {\n    sum += prices[i];\n   }\n  }\n"
				+ "  log(count);\n  log(sum);\n  sum = sum * 1.19;\n  return sum;\n }\n";
		String invoice = "class InvoiceService {\n int id;\n%s}\n";
		String order = "class Order_manager {\n%s void clear() { }\n}\n";
		analyse(runner, runner.commit(1000, Map.of("InvoiceService.java", invoice.formatted(method),
				"Order_manager.java", order.formatted(method))));
		String fixed = method.replace("> 100", "> 250");
		CommitDescriptor second = runner.commit(2000, Map.of("InvoiceService.java", invoice.formatted(fixed)));
		analyse(runner, second);
		CommitAlertIndex alerts = runner.project.openProjectIndex(CommitAlertIndex.class, null);
		assertEquals(List.of("Inconsistent clone change: the cloned code was changed in InvoiceService.java, but not "
				+ "in Order_manager.java"), alerts.getEntry(second).getAlerts());

		CommitDescriptor third = runner.commit(3000, Map.of("InvoiceService.java",
				invoice.formatted(fixed.replace("0.9", "0.8")), "Order_manager.java",
				order.formatted(method.replace("0.9", "0.8"))));
		analyse(runner, third);
		assertNull(alerts.getEntry(third));
	}

	/** Runs the content and clone triggers of the commit and then the alerter, each on the deltas the former wrote. */
	private static void analyse(ProfileProjectRunner runner, CommitDescriptor commit) throws Exception {
		KeyDelta content = runner.run(runner.trigger("ContentIndexSynchronizer"), commit,
				Map.of(BasicTokenElementIndex.INDEX_NAME, runner.contentDelta)).get(TokenElementIndex.INDEX_NAME);
		runner.run(runner.trigger("UnifiedCloneIndexSynchronizer"), commit,
				Map.of(TokenElementIndex.INDEX_NAME, content));
		Map<String, KeyDelta> changes = runner.run(runner.trigger("CloneInformationChangeSynchronizer"), commit,
				Map.of(TokenElementIndex.INDEX_NAME, content));
		Map<String, KeyDelta> clones = runner.run(runner.trigger("CloneSynchronizer"), commit,
				Map.of(CloneInformationChangeIndex.INDEX_NAME, changes.get(CloneInformationChangeIndex.INDEX_NAME)));
		// the worker merges the deltas of the clone classes that both clone triggers wrote
		KeyDelta cloneClasses = KeyDelta.mergeDeltas(
				List.of(changes.get(CloneClassIndex.INDEX_NAME), clones.get(CloneClassIndex.INDEX_NAME)));
		runner.run(runner.trigger("InconsistentCloneChangeAlerter"), commit,
				Map.of(CloneClassIndex.INDEX_NAME, cloneClasses));
	}
}
