/*
 * Defines the health metrics, grouped under name prefixes such as scheduler or workers, each
 * returning name and value pairs read from global indexes, the license manager or the version
 * enum. The metric helper starts a list with one entry, and several constants then append more
 * entries to it. The metric service joins each pair name with the constant's prefix to form the
 * reported name.
 */
package com.melnevo.service.system.health;

import com.melnevo.core.migration.EMelnevoVersion;

import java.util.List;

import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.run.SchedulerStatusSummary;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.run.WorkerStatus;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.engine.service.user.UserIndex;
import org.solmerio.engine.service.user.UserLastActivityIndex;
import org.solmerio.engine.service.user.UserLastActivityService;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.date.DateUtils;

/** Central place to register health metrics for the system. */
public enum ESystemHealthMetric {

	/** metrics for the scheduler */
	SCHEDULER("scheduler") {
		@Override
		public PairList<String, Double> reportMetrics(ISolmeRioServiceInfo info) throws StorageException {
			SchedulerStatusSummary status = info.getGlobalStorageSystem().openGlobalIndex(WorkerIndex.class, null)
					.getSchedulerStatusSummary();
			// The scheduler publishes no summary before it has a valid license.
			if (status == null) {
				// An empty list makes the scheduler contribute no output lines at all, rather than
				// a placeholder value.
				return new PairList<>();
			}
			return metric("load", status.getUtilization());
		}
	},

	/** metrics for the worker */
	WORKERS("workers") {
		@Override
		public PairList<String, Double> reportMetrics(ISolmeRioServiceInfo info) throws StorageException {
			PairList<String, WorkerStatus> status = info.getGlobalStorageSystem().openGlobalIndex(WorkerIndex.class,
					null).listWorkers();
			int idleWorkers = 0;
			double utilizationSum = 0;
			for (int i = 0; i < status.size(); i++) {
				// A worker with less than 20 ms of busy time counts as idle, but its utilization
				// still enters the average.
				if (status.getSecond(i).getBusyTimeMillis() < 20) {
					idleWorkers += 1;
				}
				utilizationSum += status.getSecond(i).getUtilization();
			}

			PairList<String, Double> metrics = metric("count", status.size());
			metrics.add("idle-count", (double) idleWorkers);
			// Dividing by at least 1 keeps zero workers at load 0 instead of NaN. With
			// utilizations 0.2, 0.4 and 0.9 the load is 1.5 / 3 = 0.5.
			metrics.add("load", utilizationSum / Math.max(1, status.size()));
			return metrics;
		}
	},

	/** metrics for users */
	USERS("users") {
		@Override
		public PairList<String, Double> reportMetrics(ISolmeRioServiceInfo info) throws StorageException {

			int licensedUsers = 0;
			// Without a license the licensed count is reported as 0.
			if (LicenseManager.getInstance().getLicense() != null) {
				licensedUsers = LicenseManager.getInstance().getLicense().getNumUsers();
			}
			PairList<String, Double> metrics = metric("licensed", licensedUsers);
			metrics.add("enabled", (double) info.getGlobalStorageSystem().openGlobalIndex(UserIndex.class, null)
					.getEnabledUserCount());

			// Read once and shared by the activity windows of 1, 30 and 365 days, so all three
			// counts come from the same snapshot.
			List<Long> lastActivityTimestamps = info.getGlobalStorageSystem()
					.openGlobalIndex(UserLastActivityIndex.class, null).getAllEntries().extractSecondList();

			metrics.add("active.last-day",
					(double) UserLastActivityService.calculateActiveUsers(DateUtils.daysToMilliseconds(1),
							lastActivityTimestamps));

			metrics.add("active.last-month",
					(double) UserLastActivityService.calculateActiveUsers(DateUtils.daysToMilliseconds(30),
							lastActivityTimestamps));

			metrics.add("active.last-year",
					(double) UserLastActivityService.calculateActiveUsers(DateUtils.daysToMilliseconds(365),
							lastActivityTimestamps));

			return metrics;
		}
	},
	
	/** metrics for projects */
	PROJECTS("projects") {
		@Override
		public PairList<String, Double> reportMetrics(ISolmeRioServiceInfo info) throws StorageException {
			int projectCount = info.getGlobalStorageSystem()
					.openGlobalIndex(ProjectIndex.class, null).getAllEntries().size();
			return metric("count", projectCount); 
		}
		
	}, 
	
	/** metrics for system version */
	VERSION("version") {
		@Override
		public PairList<String, Double> reportMetrics(ISolmeRioServiceInfo info) {
			// The empty metric name makes the full name just the prefixes, for example version
			// alone when the request gives no prefix.
			return metric("", EMelnevoVersion.CURRENT_VERSION.toMetric());
		}
	};

	/** Namespace for all metrics in this enum */
	private final String namePrefix;

	/** Constructor. */
	private ESystemHealthMetric(String namePrefix) {
		this.namePrefix = namePrefix;
	}

	/** Returns prefix to use for the metric names */
	public String getNamePrefix() {
		return namePrefix;
	}

	/** Report metrics. */
	public abstract PairList<String, Double> reportMetrics(ISolmeRioServiceInfo info) throws StorageException;

	/** Build simple metric list from a single metric. */
	private static PairList<String, Double> metric(String name, double value) {
		PairList<String, Double> result = new PairList<>();
		// Returns a mutable list so that callers can append further metrics.
		result.add(name, value);
		return result;
	}
}
