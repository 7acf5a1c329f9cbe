package org.solmerio.engine.service.admin;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.nio.charset.Charset;
import java.nio.file.FileStore;
import java.nio.file.FileSystems;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.index.run.ProcessInfoIndex;
import org.solmerio.engine.index.run.ProcessInfoIndex.ProcessInfo;
import org.solmerio.engine.service.config.ServerConfiguration;
import org.solmerio.engine.service.handler.ServiceLoadRecorder;
import org.solmerio.lib.commons.string.StringUtils;

import oshi.hardware.CentralProcessor;
import oshi.hardware.GlobalMemory;
import oshi.software.os.OperatingSystem;

/**
 * Provides information about the system for use in a system status servlet. The information is gathered when creating
 * an instance. This ensures reporting of simultaneous system state.
 */
public class SystemInfo {

	/** Returns information about the CPU of the system. */
	private CPUInfo cpuInfo;

	/** Contains information about system memory. */
	private final MemoryInfo systemMemory;

	/** Contains information about Java. */
	private final JavaInfo java = new JavaInfo();

	/** Contains information about the operating system. */
	private final OSInfo os;

	/** The file systems available. */
	private final List<FileSystemInfo> fileSystems = new ArrayList<>();

	/** The system's processes. */
	private final List<ProcessInfo> processes;

	/** Contains system uptime. */
	private final String uptime;

	/** MELNEVO_HOME */
	private String melnevoHome;

	private final ServerConfiguration serverConfiguration;

	/** The number of users who are currently using Melnevo. */
	private final int numberOfActiveUsers;

	/** The number of user service calls within the recording interval. */
	private final int serviceCallsPerMinute;

	/** Constructor. */
	public SystemInfo(List<ProcessInfo> processes, ServerConfiguration serverConfiguration) {

		// Every value except the configuration is read once in this constructor, so one instance
		// shows a single moment. The getters never query the system again.
		oshi.SystemInfo si = new oshi.SystemInfo();
		// This call sets cpuInfo, which is why that field cannot be final.
		fillCpuInfo(si);
		// fileSystems is created by its field initializer, which runs before this constructor
		// body, so the list exists here.
		fillFileSystemInfo();
		this.processes = processes;
		this.serverConfiguration = serverConfiguration;
		OperatingSystem operatingSystem = si.getOperatingSystem();
		os = new OSInfo(operatingSystem);
		systemMemory = new MemoryInfo(si.getHardware().getMemory());

		RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();
		Duration duration = Duration.ofMillis(mxBean.getUptime());
		uptime = formatDuration(duration);

		// Null when unset. The value is made absolute only when non-empty, and toInfoString prints
		// null as empty.
		melnevoHome = System.getenv("MELNEVO_HOME");
		if (!StringUtils.isEmpty(melnevoHome)) {
			melnevoHome = new File(melnevoHome).getAbsolutePath();
		}

		// Captured once. Later changes in the recorder do not show in this instance.
		numberOfActiveUsers = ServiceLoadRecorder.getInstance().getActiveUsers();
		serviceCallsPerMinute = ServiceLoadRecorder.getInstance().getServiceCallsPerMinute();
	}

	/**
	 * Days and hours are left out when zero, minutes are always written, seconds are dropped and
	 * the text ends in a space. Example: 90061000 ms (1 day, 1 hour, 1 minute, 1 second) gives "1
	 * days 1 hours 1 minutes ", and 59 seconds gives "0 minutes ".
	 */
	private static String formatDuration(Duration duration) {
		StringBuilder result = new StringBuilder();
		long days = duration.toDays();
		if (days > 0) {
			result.append(days).append(" days ");
		}
		// The modulo keeps only what remains after the larger unit, e.g. 25 hours shows as 1 day
		// and 1 hour.
		long hours = duration.toHours() % 24;
		if (hours > 0) {
			result.append(hours).append(" hours ");
		}
		long minutes = duration.toMinutes() % 60;
		result.append(minutes).append(" minutes ");
		return result.toString();
	}

	/** Gathers information about file systems on the system. */
	private void fillFileSystemInfo() {
		for (FileStore store : FileSystems.getDefault().getFileStores()) {
			FileSystemInfo info = new FileSystemInfo(store);
			// Stores with a total of 0 are not listed, including those whose total size could not
			// be read.
			if (info.total > 0) {
				fileSystems.add(info);
			}
		}
		// Sorted by description; see FileSystemInfo.compareTo.
		Collections.sort(fileSystems);
	}

	/** Gathers information about the CPU subsystem. */
	private void fillCpuInfo(oshi.SystemInfo si) {
		CentralProcessor processor = si.getHardware().getProcessor();

		// The load is sampled once here, and the array is stored as returned.
		cpuInfo = new CPUInfo(processor.getName(), processor.getProcessorCpuLoadBetweenTicks());

	}

	/** Returns the Java information. */
	public JavaInfo getJava() {
		return java;
	}

	/** Returns the OS info. */
	public OSInfo getOs() {
		return os;
	}

	/** Returns the system memory. */
	public MemoryInfo getMemory() {
		return systemMemory;
	}

	/** Returns the {@link #processes}. */
	public List<ProcessInfo> getProcesses() {
		return processes;
	}

	/** Returns the {@link #numberOfActiveUsers}. */
	public int getNumberOfActiveUsers() {
		return numberOfActiveUsers;
	}

	/** Returns the {@link #serviceCallsPerMinute}. */
	public int getServiceCallsPerMinute() {
		return serviceCallsPerMinute;
	}

	/** Returns a description of the system's CPUs. */
	public CPUInfo getCpuInfo() {
		return cpuInfo;
	}

	/** Returns the file systems available. */
	public List<FileSystemInfo> getFileSystems() {
		return fileSystems;
	}

	/** Returns info about the system as a String. */
	public String toInfoString() {
		StringBuilder result = new StringBuilder();
		// Unlike the captured values, the configuration is read on every call, so this text
		// reflects its current state.
		result.append("Uptime: " + uptime);
		result.append(StringUtils.LINE_SEPARATOR);
		result.append("Number of workers: " + serverConfiguration.getNumWorkers());
		result.append(StringUtils.LINE_SEPARATOR);
		result.append("Database: " + serverConfiguration.getDatabaseType());
		result.append(StringUtils.LINE_SEPARATOR);
		result.append("Cache size: " + serverConfiguration.getCacheSizeMB() + " MB");
		result.append(StringUtils.LINE_SEPARATOR);
		result.append("Storage directory: " + serverConfiguration.getStorageDirectory());
		result.append(StringUtils.LINE_SEPARATOR);
		result.append("MELNEVO_HOME: " + StringUtils.emptyIfNull(melnevoHome));
		result.append(StringUtils.LINE_SEPARATOR);
		result.append("Host name: " + StringUtils.emptyIfNull(serverConfiguration.getBindHostname()));
		result.append(StringUtils.LINE_SEPARATOR);
		result.append("HTTP Port: " + serverConfiguration.getHttpPort());
		result.append(StringUtils.LINE_SEPARATOR);
		// an HTTPS port of 0 means that HTTPS is not configured
		if (serverConfiguration.getHttpsPort() != 0) {
			appendHttpsConfigInfo(result);
		}
		result.append("URL prefix: " + serverConfiguration.getUrlPrefix());
		result.append(StringUtils.LINE_SEPARATOR);
		result.append("Cassandra Port: " + serverConfiguration.getCassandraPort());
		result.append(StringUtils.LINE_SEPARATOR);
		result.append("Service log level: " + serverConfiguration.getServiceLogLevel());
		result.append(StringUtils.LINE_SEPARATOR);
		result.append("User-level logging: " + serverConfiguration.isServiceLogIncludeUsers());
		return result.toString();
	}

	/** appends SSL specific configuration parameters **/
	public void appendHttpsConfigInfo(StringBuilder stringBuilder) {
		// Each line, including the last, ends with a separator, so toInfoString appends the next
		// line directly.
		stringBuilder.append("HTTPS Port: " + serverConfiguration.getHttpsPort());
		stringBuilder.append(StringUtils.LINE_SEPARATOR);
		stringBuilder.append("Keystore Path: " + StringUtils.emptyIfNull(serverConfiguration.getKeyStorePath()));
		stringBuilder.append(StringUtils.LINE_SEPARATOR);
		stringBuilder.append("Certificate Alias: " + StringUtils.emptyIfNull(serverConfiguration.getCertificateAlias()));
		stringBuilder.append(StringUtils.LINE_SEPARATOR);
	}

	/** Information about a file system. */
	public static class FileSystemInfo implements Comparable<FileSystemInfo> {

		/** The description of the file system. */
		private final String description;

		/** The number of total megabytes. */
		private long total = 0;

		/** The number of used megabytes. */
		private long used = 0;

		/** Constructor. */
		public FileSystemInfo(FileStore store) {
			description = store.toString();
			// Only a failure of getTotalSpace leaves total at 0. If getUsableSpace fails
			// afterwards, total is kept and used stays 0.
			try {
				total = ProcessInfoIndex.byteToMegabyte(store.getTotalSpace());
				// Used means space not usable by this JVM, which can include space the file system
				// reserves, not only occupied space.
				used = total - ProcessInfoIndex.byteToMegabyte(store.getUsableSpace());
			} catch (IOException e) {
				// ignore, total is 0 now
			}
		}

		/** Converts kilobytes to megabytes. */
		public static long kilobyteToMegabyte(long kilobytes) {
			// Integer division truncates, e.g. 2047 KB gives 1 MB.
			return kilobytes / 1024;
		}

		/** {@inheritDoc} */
		@Override
		public int compareTo(FileSystemInfo other) {
			// Compares by description only, in case-sensitive String order. Stores with equal text
			// count as equal.
			return description.compareTo(other.description);
		}

		/** Returns the {@link #description}. */
		public String getDescription() {
			return description;
		}

		/** Returns the {@link #total}. */
		public long getTotal() {
			return total;
		}

		/** Returns the {@link #used}. */
		public long getUsed() {
			return used;
		}

	}

	/** Information about the OS. */
	public static class OSInfo {
		/** Key/Value pairs. */
		private final List<List<String>> attributes = new ArrayList<>();

		/** Constructor. Gathers info. */
		public OSInfo(OperatingSystem os) {
			addAttribute("Vendor", os.getManufacturer());
			addAttribute("Name", os.getFamily());
			addAttribute("Version", os.getVersion().toString());
		}

		/** Adds a key/value attribute for later display. */
		private void addAttribute(String key, String value) {
			// Null or empty values are skipped, so the list can hold fewer than three pairs. Each
			// pair is a fixed-size two-element list of key and value.
			if (!StringUtils.isEmpty(value)) {
				attributes.add(Arrays.asList(key, value));
			}
		}

		/** Returns {@link #attributes}. */
		public List<List<String>> getAttributes() {
			return attributes;
		}
	}

	/** Information about the CPUs. */
	public static class CPUInfo {
		/** Returns usage as percentages. */
		private final double[] usage;

		/** Returns the used model(s). */
		private final String description;

		/** Constructor. */
		public CPUInfo(String description, double[] usage) {
			this.description = description;
			// The array is kept as given, and getUsage returns that same array.
			this.usage = usage;
		}

		/** Returns the {@link #description} */
		public String getDescription() {
			return description;
		}

		/** Returns the {@link #usage} */
		public double[] getUsage() {
			return usage;
		}
	}

	/** Information about the system's memory. */
	public static class MemoryInfo {
		/** Total megabytes on the system. */
		private final long total;

		/** Used megabytes on the system. */
		private final long used;

		/** Used memory in percent. */
		private final double usedPercent;

		public MemoryInfo(GlobalMemory memory) {
			total = ProcessInfoIndex.byteToMegabyte(memory.getTotal());
			// Available memory is subtracted in bytes before converting to megabytes.
			used = ProcessInfoIndex.byteToMegabyte(memory.getTotal() - memory.getAvailable());
			// The percentage uses the converted megabyte values, not the raw byte counts.
			usedPercent = ProcessInfo.calculatePercentage(used, total);
		}

		/** Returns the {@link #total} */
		public long getTotal() {
			return total;
		}

		/** Returns the {@link #usedPercent} */
		public double getUsedPercent() {
			return usedPercent;
		}

		/** Returns the used memory in megabytes. */
		public long getUsed() {
			return used;
		}
	}

	/** Information about Java. */
	public static class JavaInfo {
		/** JVM name and version. */
		private final String description;

		/** The JVM version. */
		private final String version;

		/** The JAVA_HOME. */
		private final String javaHome;

		/** The working directory. */
		private final String workingDirectory;

		/** The arguments passed to the JVM. */
		private final String vmArguments;

		/** The user name. */
		private final String userName;

		/** The default charset name of the JVM. */
		private final String defaultCharset;

		/** Constructor. */
		public JavaInfo() {
			RuntimeMXBean mxBean = ManagementFactory.getRuntimeMXBean();
			// Vendor, name and version joined by single spaces.
			this.description = mxBean.getVmVendor() + " " + mxBean.getVmName() + " " + mxBean.getVmVersion();
			this.version = System.getProperty("java.version");
			this.javaHome = System.getProperty("java.home");
			this.vmArguments = StringUtils.concat(ManagementFactory.getRuntimeMXBean().getInputArguments(), ", ");
			this.userName = System.getProperty("user.name");
			this.workingDirectory = System.getProperty("user.dir");
			this.defaultCharset = Charset.defaultCharset().name();
		}

		/** Returns info about Java as a String. */
		public String toInfoString() {
			StringBuilder result = new StringBuilder();
			result.append("JVM version: " + version);
			result.append(StringUtils.LINE_SEPARATOR);
			result.append("JVM name: " + description);
			result.append(StringUtils.LINE_SEPARATOR);
			result.append("Installation directory: " + javaHome);
			result.append(StringUtils.LINE_SEPARATOR);
			result.append("JVM arguments: " + vmArguments);
			result.append(StringUtils.LINE_SEPARATOR);
			result.append("User name: " + userName);
			result.append(StringUtils.LINE_SEPARATOR);
			result.append("JVM working directory: " + workingDirectory);
			result.append(StringUtils.LINE_SEPARATOR);
			result.append("Default charset: " + defaultCharset);
			return result.toString();
		}

	}

}
