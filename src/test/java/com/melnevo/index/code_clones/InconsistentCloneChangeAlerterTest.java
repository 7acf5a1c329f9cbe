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
import org.solmerio.engine.index.code_clones.CloneFindingsTest;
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
		// The same method goes into both classes, so the two copies form a clone class.
		String method = " double total(double[] prices) {\n  double sum = 0;\n  int count = 0;\n"
				+ "  for (int i = 0; i < prices.length; i++) {\n   if (prices[i] > 100) {\n"
				+ "    sum += prices[i] * 0.9;\n    count++;\n   } else {\n    sum += prices[i];\n   }\n  }\n"
				+ "  log(count);\n  log(sum);\n  sum = sum * 1.19;\n  return sum;\n }\n";
		// The classes around the method differ, but the method text is identical in both.
		String invoice = "class InvoiceService {\n int id;\n%s}\n";
		String order = "class Order_manager {\n%s void clear() { }\n}\n";
		CloneFindingsTest.runClones(runner, runner.commit(1000, Map.of("InvoiceService.java",
				invoice.formatted(method), "Order_manager.java", order.formatted(method))));
		// Only the threshold changes, so the copies still form a clone class.
		String fixed = method.replace("> 100", "> 250");
		// Order_manager.java is not part of the second commit, so only one copy changes.
		CommitDescriptor second = runner.commit(2000, Map.of("InvoiceService.java", invoice.formatted(fixed)));
		CloneFindingsTest.runClones(runner, second);
		CommitAlertIndex alerts = runner.project.openProjectIndex(CommitAlertIndex.class, null);
		assertEquals(List.of("Inconsistent clone change: the cloned code was changed in InvoiceService.java, but not "
				+ "in Order_manager.java"), alerts.getEntry(second).getAlerts());

		// Both copies change alike, 0.9 to 0.8, even though their thresholds still differ.
		CommitDescriptor third = runner.commit(3000, Map.of("InvoiceService.java",
				invoice.formatted(fixed.replace("0.9", "0.8")), "Order_manager.java",
				order.formatted(method.replace("0.9", "0.8"))));
		CloneFindingsTest.runClones(runner, third);
		// No entry at all is stored for the commit, rather than an empty alert list.
		assertNull(alerts.getEntry(third));
	}
}
