/*
 * Defines the three system health checks, each of which reads live state from the service info or
 * the license manager and classifies it as a status paired with a readable message. Each check
 * tests its conditions in order and returns on the first match, so only the most severe finding is
 * reported. The private error, warn and ok helpers build the result pairs with CRITICAL, WARNING
 * and OK. The checks share no state and can run in any order.
 */
package com.melnevo.service.system.health;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.option.MelnevoWorkingDirectoryOption;
import org.solmerio.engine.index.run.SchedulerStatusSummary;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.ISolmeRioServiceInfo;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.date.DateUtils;

/** Central place to register health checks for the system. */
public enum ESystemHealthCheck {

	/** check scheduler state */
	SCHEDULER {
		@Override
		public Pair<EHealthCheckStatus, String> performCheck(ISolmeRioServiceInfo info) throws StorageException {

			SchedulerStatusSummary status = info.getGlobalStorageSystem().openGlobalIndex(WorkerIndex.class, null)
					.getSchedulerStatusSummary();
			// Cut-off one minute before now: a summary last refreshed more than 60000 ms ago
			// counts as a stopped scheduler.
			Date alertDate = new Date(DateUtils.getNow().getTime() - DateUtils.minutesToMilliseconds(1));
			// The scheduler publishes no summary before it has a valid license.
			if (status == null || status.getLastRefreshed().before(alertDate)) {
				return error("Scheduler is down");
			}
			// The comparisons are strict, so utilization 0.9 is critical and 0.6 is a warning,
			// while exactly 0.8 or 0.5 falls through to the milder outcome.
			if (status.getUtilization() > 0.8) {
				return error("Scheduler is overloaded! Utilization is " + status.getUtilization());
			}
			if (status.getUtilization() > 0.5) {
				return warn("Scheduler is heavily loaded! Utilization is " + status.getUtilization());
			}

			return ok("Scheduler is ok");
		}
	},

	/** check free disk space in various directories */
	DISK {
		@Override
		public Pair<EHealthCheckStatus, String> performCheck(ISolmeRioServiceInfo info) throws StorageException {
			List<File> pathsToCheck = new ArrayList<>();
			// The process's current directory is always checked, and the storage and working
			// directories are added only when present, so the list holds one to three entries.
			pathsToCheck.add(new File(".").getAbsoluteFile());

			if (info.getServerConfiguration().getStorageDirectory() != null) {
				pathsToCheck.add(info.getServerConfiguration().getStorageDirectory());
			}

			String workingDirectory = MelnevoWorkingDirectoryOption.getWorkingDirectory(
					info.getRootStorageSystem(), null);
			if (workingDirectory != null) {
				pathsToCheck.add(new File(workingDirectory));
			}

			// 2^30 fits in an int, and the thresholds are multiplied as longs, giving 1073741824
			// bytes for critical and 2147483648 bytes for warning.
			long bytesPerGigaByte = 1024 * 1024 * 1024;
			long criticalDiskLevelGigabytes = 1;
			long warningDiskLevelGigabytes = 2;

			// Every path is tested against the critical level before any warning is considered, so
			// a critical path later in the list wins over a warning path earlier in it. Paths that
			// do not exist are skipped.
			for (File path : pathsToCheck) {
				if (path.exists() && path.getUsableSpace() < criticalDiskLevelGigabytes * bytesPerGigaByte) {
					return error("Disk space for directory " + path + " is below " + criticalDiskLevelGigabytes + " GB");
				}
			}

			for (File path : pathsToCheck) {
				if (path.exists() && path.getUsableSpace() < warningDiskLevelGigabytes * bytesPerGigaByte) {
					return warn("Disk space for directory " + path + " is below " + warningDiskLevelGigabytes + " GB");
				}
			}

			return ok("Disk space is ok");
		}
	},

	/** check if license is still valid */
	LICENSE {
		@Override
		public Pair<EHealthCheckStatus, String> performCheck(ISolmeRioServiceInfo info) {
			License license = LicenseManager.getInstance().getLicense();

			if (license == null) {
				return error("No valid license found!");
			}

			Date now = DateUtils.getNow();
			if (now.before(license.getValidFrom())) {
				return error("Licence not yet valid!");
			}

			if (license.getValidTo().before(now)) {
				return error("License expired!");
			}

			// Reached only for a license that is valid now. With 12 days left the result is a
			// warning, while 30 days left reports ok.
			long daysLeft = DateUtils.diffDays(now, license.getValidTo());
			int daysLeftThreshold = 30;
			if (daysLeft < daysLeftThreshold) {
				return warn("License will expire in less than " + daysLeft + " days");
			}

			return ok("Valid license found with " + daysLeft + " days left");
		}
	};

	/** Perform a check and return the result */
	public abstract Pair<EHealthCheckStatus, String> performCheck(ISolmeRioServiceInfo info) throws StorageException;

	/** Creates an object representing the error or alert state. */
	private static Pair<EHealthCheckStatus, String> error(String message) {
		return new Pair<>(EHealthCheckStatus.CRITICAL, message);
	}

	/** Creates an object representing the warning state. */
	private static Pair<EHealthCheckStatus, String> warn(String message) {
		return new Pair<>(EHealthCheckStatus.WARNING, message);
	}

	/** Creates an object representing the OK state. */
	private static Pair<EHealthCheckStatus, String> ok(String message) {
		return new Pair<>(EHealthCheckStatus.OK, message);
	}
}
