/*
 * Tests that a metric notification rule on an assessment metric with thresholds "0.2, 0.5" reports
 * a violation at the lower threshold once the yellow share rises. The test declares one assessment
 * metric in the schema and stores its directory value at two commits, with 0 and then 3 of 10
 * yellow. It records the second commit in the repository log and evaluates the rule in a
 * notification context for that commit.
 */
package com.melnevo.index.notifications.metrics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melnevo.index.notifications.NotificationContext;
import com.melnevo.index.notifications.NotificationThresholdViolationInfo;
import com.melnevo.index.notifications.NotificationTrigger;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.EnumSet;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.repository.RepositoryLogIndex;
import org.solmerio.engine.index.resource.metrics.MetricSchemaIndex;
import org.solmerio.engine.index.run.ProfileProjectRunner;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.EMetricProperty;
import org.solmerio.engine.index.shared.EMetricValueType;
import org.solmerio.engine.index.shared.MetricDirectoryEntry;
import org.solmerio.engine.index.shared.MetricDirectorySchema;
import org.solmerio.engine.index.shared.MetricDirectorySchemaEntry;
import org.solmerio.engine.index.shared.RepositoryLogEntry;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.resource.ResourceServiceBase;
import org.solmerio.lib.commons.assessment.Assessment;
import org.solmerio.lib.commons.assessment.ETrafficLightColor;
import org.solmerio.lib.commons.logging.NoOpLogger;

/** Checks metric notification rules against the metric values of the project at a commit and its parent. */
public class MetricNotificationRuleTest {

	/** Holds the worker's temporary directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/**
	 * An assessment rule given as "yellow, red" reports a yellow violation when the yellow share of the project
	 * (all green before) passes the yellow threshold, although it stays below the red one.
	 */
	@Test
	public void testAssessmentThresholdIsYellowThenRed() throws Exception {
		// The runner keeps its project stores below the temporary folder, so each test run starts
		// empty.
		ProfileProjectRunner runner = new ProfileProjectRunner(folder.getRoot(), ELanguage.JAVA);
		MetricDirectorySchema schema = new MetricDirectorySchema();
		// The schema's only metric is a summed assessment named "Method Length", the name the rule
		// refers to below.
		schema.addEntry(new MetricDirectorySchemaEntry("Method Length", "Method length assessment",
				MetricDirectorySchemaEntry.EAggregation.SUM, EMetricValueType.ASSESSMENT, EnumSet.noneOf(EMetricProperty.class)));
		// The schema is written on branch "main" at timestamp 1000, the time of the first commit.
		runner.project.openProjectIndex(MetricSchemaIndex.class, "metric-schema",
				HistoryAccessOption.readHeadWriteTimestamp("main", 1000)).setSchema(schema);
		CommitDescriptor commit = null;
		// The commits land at 1000 (0 yellow, 10 green) and 1003 (3 yellow, 7 green), and commit
		// ends as the second one, whose yellow share is 3 / 10 = 0.3.
		for (int yellow : new int[] { 0, 3 }) {
			commit = runner.commit(1000 + yellow, Map.of("A.java", "class A {}"));
			Assessment assessment = new Assessment();
			assessment.add(ETrafficLightColor.YELLOW, yellow);
			assessment.add(ETrafficLightColor.GREEN, 10 - yellow);
			// Each value is written at its own commit's timestamp, so the two commits carry
			// different assessments under the empty path.
			ResourceServiceBase.openMetricDirectoryIndex("", runner.project,
					HistoryAccessOption.readHeadWriteTimestamp("main", commit.getTimestamp()))
					.setValue("", new MetricDirectoryEntry("", new Object[] { assessment }));
		}
		// The log entry ties the second commit to the project's repository log, with message
		// "Longer methods".
		runner.project.openProjectIndex(RepositoryLogIndex.class, null)
				.setEntry(new RepositoryLogEntry("r", commit, "Longer methods", "ann", 0, 1, 0, "repo"));

		// The job descriptor names project "p" and the second commit, and the context reads from
		// the runner's storage and its global partition.
		NotificationContext context = new NotificationContext(new JobDescriptor("p", NotificationTrigger.class,
				commit), runner.storage, IndexUtils.getGlobalPartition(runner.storage), new NoOpLogger(), null);
		// The thresholds "0.2, 0.5" are yellow then red, and the share of 0.3 passes 0.2 but stays
		// below 0.5.
		NotificationThresholdViolationInfo info = new MetricNotificationRule("rule", "p", "Method Length",
				"0.2, 0.5", "").matches(context);
		assertTrue(info.isViolated());
		// A current threshold of 0.2 rather than 0.5 shows that the yellow level is the one
		// violated.
		assertEquals(0.2, info.getCurrentThreshold(), 0);
	}
}
