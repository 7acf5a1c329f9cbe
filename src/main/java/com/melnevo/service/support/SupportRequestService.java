package com.melnevo.service.support;

import com.melnevo.core.migration.EMelnevoVersion;
import com.melnevo.core.support.SupportRequestIndex;
import com.melnevo.core.support.SupportRequestIndex.RequestData;
import com.melnevo.service.system.performance.PerformanceAggregateDownloadService;
import com.melnevo.service.system.performance.PerformanceDataDownloadServiceBase;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.log4j.FileAppender;
import org.apache.log4j.Logger;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.index.core.DetailedLogEntryBase;
import org.solmerio.engine.index.core.JobDescriptor;
import org.solmerio.engine.index.license.License;
import org.solmerio.engine.index.license.LicenseManager;
import org.solmerio.engine.index.run.ProcessInfoIndex.ProcessInfo;
import org.solmerio.engine.index.run.WorkerIndex;
import org.solmerio.engine.index.run.WorkerStatus;
import org.solmerio.engine.index.shared.ShortLogEntryBase;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.admin.CriticalEventLogDownloadService;
import org.solmerio.engine.service.admin.LogDownloadServiceBase;
import org.solmerio.engine.service.admin.ServiceLogDownloadService;
import org.solmerio.engine.service.admin.SystemInfo;
import org.solmerio.engine.service.admin.SystemInfo.FileSystemInfo;
import org.solmerio.engine.service.admin.SystemInfo.MemoryInfo;
import org.solmerio.engine.service.admin.SystemInfoService;
import org.solmerio.engine.service.admin.WorkerLogDownloadService;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;
import org.solmerio.lib.commons.string.StringUtils;

/** The service for generating a support request. */
@ASolmeRioService(id = "support-request", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Allows generating and downloading a support request. "
		+ "This service is intended to be used in two steps. First, the request generation is initiated with a put "
		+ "request uploading additional request information from the browser. After receiving the success callback, "
		+ "the service can be called with a GET request for downloading the generated support request as a ZIP file.")
@ASolmeRioServiceMethodDocs({
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.PUT, description = "Creates a support request. This service expects an object of type SupportRequestIndex.RequestData as payload", returnValue = "SUCCESS"),
		@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "A file download", description = "Downloads the support request previously created with PUT") })
public class SupportRequestService extends SolmeRioServiceBase {

	/** The LOGGER. */
	private static final Logger LOGGER = Logger
			.getLogger(SupportRequestService.class);

	/**
	 * The number of recent log entries to append to the request to protect log
	 * dumps from being too long.
	 */
	private static final int NUM_LOG_ENTRIES = 5000;

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException {
		try {
			SupportRequestIndex requestIndex = openRequestIndex();
			HttpResult result;
			switch (query.getMethod()) {
			// PUT returns its result straight away; only GET goes on to build the download.
			case PUT:
				return processPutQuery(query, requestIndex);
			case GET:
				result = processGetQuery(requestIndex);
				break;
			default:
				// Methods other than PUT and GET are rejected.
				throw new InternalServiceException("Unsupported method: "
						+ query.getMethod());
			}
			return result;
		} catch (StorageException e) {
			throw new InternalServiceException(e);
		}
	}

	/** Opens the {@link SupportRequestIndex}. */
	private SupportRequestIndex openRequestIndex() throws StorageException {
		return openGlobalIndex(SupportRequestIndex.class, null);
	}

	/**
	 * PUT queries create the support request. The request is parsed from the
	 * request body and persisted in the index for later access to generate the
	 * ZIP file for download. Any preexisting entry for the current user is
	 * overwritten. Successful handling of the PUT returns a success result, so
	 * that the GET query can be executed afterwards.
	 */
	private HttpResult processPutQuery(HttpQuery query,
			SupportRequestIndex requestIndex) throws ServiceException,
			StorageException {
		// parse the provided request data
		RequestData requestData = parseObjectFromHttp(query,
				RequestData.class);

		// create the request data for this user overwriting any preexisting
		// entries
		requestIndex.setValue(getUser().getUsername(), requestData);

		return SUCCESS;
	}

	/**
	 * GET queries create the support request ZIP file that is then returned to
	 * the browser for downloading.
	 */
	private HttpResult processGetQuery(SupportRequestIndex requestIndex)
			throws StorageException, InternalServiceException {
		// write the ZIP into an in-memory buffer
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		// IO failures on the in-memory buffer are reported as internal service errors, and the
		// caller then gets no partial ZIP.
		try {
			writeRequestZip(bos, requestIndex);
		} catch (IOException e) {
			throw new InternalServiceException(e);
		}

		// remove the request data index entry since it will not be needed any
		// more
		requestIndex.removeValue(getUser().getUsername());

		HttpResult result = new HttpResult(EMimeType.ZIP, bos.toByteArray());
		result.addFileDownloadHeader("melnevo-support-request", "zip");
		return result;
	}

	/** Writes the support request to the given OutputStream as a ZIP file. */
	private void writeRequestZip(OutputStream out,
			SupportRequestIndex requestIndex) throws IOException,
			StorageException, InternalServiceException {
		// Try-with-resources closes the ZIP stream, which writes the ZIP directory into the
		// buffer; the bytes are complete only after this block. The request text comes first, and
		// it throws when no PUT preceded this GET, so nothing else is collected then.
		try (ZipOutputStream zos = new ZipOutputStream(out)) {
			writeRequestContent(requestIndex, zos);
			writeWorkerLog(zos);
			writeServiceLog(zos);
			writeEventLog(zos);
			writePerformanceAggregates(zos);
			writeMelnevoLogFiles(zos);
		}
	}

	/** Writes all Melnevo log files to the zip output stream. */
	private static void writeMelnevoLogFiles(ZipOutputStream zos) {
		for (FileAppender fileAppender : getLog4JFileAppenders()) {
			for (File logFile : getLogFiles(fileAppender)) {
				// A file that cannot be read is logged and skipped, so one bad log file does not
				// abort the whole download.
				try {
					writeZipEntry(zos, logFile.getName(),
							FileSystemUtils.readFileUTF8(logFile));
				} catch (IOException e) {
					LOGGER.error(e);
				}
			}
		}
	}

	/** Returns all log4j file appenders. */
	private static List<FileAppender> getLog4JFileAppenders() {
		List<FileAppender> fileAppenders = new ArrayList<>();

		// Only appenders attached directly to the root logger are found; file appenders on other
		// loggers are not included.
		Enumeration<?> appenders = Logger.getRootLogger().getAllAppenders();
		while (appenders.hasMoreElements()) {
			Object appender = appenders.nextElement();
			if (appender instanceof FileAppender) {
				fileAppenders.add((FileAppender) appender);
			}
		}
		return fileAppenders;
	}

	/** Returns all log files from a file appender. */
	private static List<File> getLogFiles(FileAppender fileAppender) {
		final File mainLogFile = new File(fileAppender.getFile());
		File logDir = mainLogFile.getParentFile();
		// A relative log file name with no directory part has no parent, so no files are collected
		// for that appender.
		if (logDir == null) {
			return CollectionUtils.emptyList();
		}

		List<File> logFiles = new ArrayList<>();

		File[] allLogFiles = logDir.listFiles(new FilenameFilter() {
			@Override
			public boolean accept(File dir, String name) {
				// Matches by name prefix, so rolled files such as "x.log.1" next to "x.log" are
				// included, and so are any unrelated files whose names start with the same prefix.
				return name.startsWith(mainLogFile.getName());
			}
		});

		// listFiles returns null when the directory is missing or cannot be read; this case yields
		// an empty list.
		if (allLogFiles != null) {
			for (File logFile : allLogFiles) {
				logFiles.add(logFile);
			}
		}

		return logFiles;
	}

	/**
	 * Writes the last NUM_LOG_ENTRIES worker log entries (WARN and above) to
	 * the ZIP file.
	 */
	private void writeWorkerLog(ZipOutputStream zos) throws StorageException,
			IOException {
		writeLogZipEntry(zos, "worker-log.txt", new WorkerLogDownloadService(),
				ELogLevel.WARN);
	}

	/**
	 * Writes the last NUM_LOG_ENTRIES service log entries (WARN and above) to
	 * the ZIP file.
	 */
	private void writeServiceLog(ZipOutputStream zos) throws StorageException,
			IOException {
		writeLogZipEntry(zos, "service-log.txt",
				new ServiceLogDownloadService(), ELogLevel.WARN);
	}

	/**
	 * Writes the last NUM_LOG_ENTRIES event log entries (INFO and above) to the
	 * ZIP file.
	 */
	private void writeEventLog(ZipOutputStream zos) throws StorageException,
			IOException {
		writeLogZipEntry(zos, "event-log.txt",
				new CriticalEventLogDownloadService(), ELogLevel.INFO);
	}

	/** Writes the last performance aggregates to the ZIP file. */
	private void writePerformanceAggregates(ZipOutputStream zos)
			throws StorageException, IOException {
		// The aggregates are read from the root storage system, not from a project, so they cover
		// the whole instance.
		String content = PerformanceAggregateDownloadService
				.createCsvContent(PerformanceDataDownloadServiceBase
						.openPerformanceIndexes(getServiceInfo()
								.getRootStorageSystem()));

		writeZipEntry(zos, "performance-aggregates.csv", content);
	}

	/**
	 * Writes a log entry to the given ZIP file using the log download service
	 * that can read the corresponding log.
	 *
	 * @param zos
	 *            The file to write to.
	 * @param entryName
	 *            The name of the entry to write.
	 * @param logDownloadService
	 *            A log download service matching the log to write.
	 * @param minLogLevel
	 *            The minimal log level to include.
	 */
	private void writeLogZipEntry(
			ZipOutputStream zos,
			String entryName,
			LogDownloadServiceBase<? extends ShortLogEntryBase, ? extends DetailedLogEntryBase> logDownloadService,
			ELogLevel minLogLevel) throws StorageException, IOException {
		// The download service is created fresh and must be initialized with this service's info
		// before it can read entries.
		logDownloadService.init(getServiceInfo());
		// The null argument and NUM_LOG_ENTRIES are passed through unchanged; the count caps the
		// dump at the 5000 most recent entries at or above the given level.
		String logContent = logDownloadService.getEntriesAsString(minLogLevel,
				null, NUM_LOG_ENTRIES);
		writeZipEntry(zos, entryName, logContent);
	}

	/** Writes the given content as ZIP entry. */
	private static void writeZipEntry(ZipOutputStream zos, String entryName,
			String content) throws IOException {
		ZipEntry zipEntry = new ZipEntry(entryName);
		// Entry names must differ within one ZIP; log files that share a name with a fixed entry
		// such as "request.txt" would clash.
		zos.putNextEntry(zipEntry);
		// Each entry is one string turned into bytes in a single write; the whole content is held
		// in memory.
		zos.write(StringUtils.stringToBytes(content));
		zos.closeEntry();
	}

	/**
	 * Writes the user-provided request content from the index as a file to the
	 * ZIP file.
	 */
	private void writeRequestContent(SupportRequestIndex requestIndex,
			ZipOutputStream zos) throws StorageException, IOException,
			InternalServiceException {
		// Request data is keyed by user name, so each user has at most one pending request and a
		// new PUT replaces the old one.
		String user = getUser().getUsername();
		RequestData requestData = requestIndex.getValue(user);
		// GET without a prior PUT for the same user ends here, before any ZIP entry is written.
		if (requestData == null) {
			throw new InternalServiceException(
					"No support request found for " + user);
		}

		// All request sections are collected in memory and written as the single entry
		// "request.txt".
		StringWriter out = new StringWriter();
		PrintWriter writer = new PrintWriter(out);
		appendRequestData(requestData, writer);
		appendLicenseInfo(writer);
		appendSystemInfo(writer);
		appendExecutionStatus(writer);

		writeZipEntry(zos, "request.txt", out.toString());
	}

	/** Appends the given request data. */
	private static void appendRequestData(RequestData requestData,
			PrintWriter writer) {
		// The generation time lets support match the request with the log entries in the same ZIP.
		writer.println("Melnevo Support Request, generated "
				+ DateUtils.getNow());

		appendSection("Problem Description", writer);
		writer.println(requestData.problemDescription);
		writer.println();
		writer.println("User Agent: " + requestData.userAgent);
		writer.println();
	}

	/** Appends the given section. */
	private static void appendSection(String sectionName, PrintWriter writer) {
		// Each section starts with a blank line and a "### name ###" header, which keeps the text
		// file easy to scan.
		writer.println();
		writer.println("### " + sectionName + " ###");
	}

	/** Appends license information. */
	private static void appendLicenseInfo(PrintWriter writer) {
		LicenseManager licenseManager = LicenseManager.getInstance();
		License license = licenseManager.getLicense();

		appendSection("License information", writer);
		// Without a valid license, the license manager's errors are listed one per line instead.
		if (license != null) {
			writer.println(license.getInfoString());
		} else {
			writer.println("No valid license found");
			writer.println(StringUtils.concat(licenseManager.getErrors(),
					StringUtils.LINE_SEPARATOR));
		}
	}

	/** Appends system information. */
	private void appendSystemInfo(PrintWriter writer) throws StorageException {
		// System info is gathered once and shared by all the system sections below.
		SystemInfo info = getSystemInfo();

		appendMelnevoInfo(writer, info);
		appendJavaInfo(writer, info);
		appendOSInfo(writer, info);
		appendCPUInfo(writer, info);
		appendMemoryInfo(writer, info);
		appendFileSystemInfo(writer, info);
	}

	/** Appends information on the file systems. */
	private static void appendFileSystemInfo(PrintWriter writer,
			SystemInfo info) {
		appendSection("File Systems", writer);
		for (FileSystemInfo fileSystem : info.getFileSystems()) {
			// Used and total are in MB; a total of zero makes the double division give NaN or
			// infinity rather than throwing.
			writer.println(fileSystem.getDescription() + ": "
					+ fileSystem.getUsed() + " of " + fileSystem.getTotal()
					+ " MB used ("
					+ StringUtils.formatAsPercentage((double) fileSystem
							.getUsed() / fileSystem.getTotal()) + ")");
		}
	}

	/** Appends information on the CPUs. */
	private static void appendCPUInfo(PrintWriter writer, SystemInfo info) {
		appendSection("CPUs", writer);
		writer.println("CPU: " + info.getCpuInfo().getDescription());
		List<String> usagePercent = new ArrayList<>();
		// One percentage per usage value, printed as a list such as "[12%, 40%]".
		for (double usage : info.getCpuInfo().getUsage()) {
			usagePercent.add(StringUtils.formatAsPercentage(usage));
		}
		writer.println("Usage: " + usagePercent.toString());
	}

	/** Appends memory information. */
	private static void appendMemoryInfo(PrintWriter writer, SystemInfo info) {
		appendSection("Memory", writer);
		MemoryInfo memoryInfo = info.getMemory();
		writer.println("System memory: " + memoryInfo.getUsed() + " of "
				+ memoryInfo.getTotal() + " MB used ("
				+ StringUtils.formatAsPercentage(memoryInfo.getUsedPercent())
				+ ")");

		for (ProcessInfo process : info.getProcesses()) {
			writer.println(process.getName() + ": " + process.getUsedMemory()
					+ " of " + process.getTotalMemory() + " MB used ("
					+ StringUtils.formatAsPercentage(process
							.getUsedMemoryPercent()) + ")");
		}
	}

	/** Returns the system information. */
	private SystemInfo getSystemInfo() throws StorageException {
		SystemInfoService systemInfoService = new SystemInfoService();
		systemInfoService.init(getServiceInfo());
		return systemInfoService.getSystemInfo();
	}

	/** Appends OS information. */
	private static void appendOSInfo(PrintWriter writer, SystemInfo info) {
		appendSection("Operating System", writer);
		writer.println(StringUtils.concat(info.getOs().getAttributes(),
				StringUtils.LINE_SEPARATOR));
	}

	/** Appends Java information. */
	private static void appendJavaInfo(PrintWriter writer, SystemInfo info) {
		appendSection("Java", writer);
		writer.println(info.getJava().toInfoString());
	}

	/** Appends Melnevo information. */
	private static void appendMelnevoInfo(PrintWriter writer, SystemInfo info) {
		appendSection("Melnevo", writer);
		writer.println("Version: " + EMelnevoVersion.CURRENT_VERSION);
		writer.println(info.toInfoString());
	}

	/**
	 * Appends information on the current job execution (current queue, worker
	 * status, threads).
	 */
	private void appendExecutionStatus(PrintWriter writer)
			throws StorageException {
		WorkerIndex workerIndex = openGlobalIndex(WorkerIndex.class, null);
		appendSection("Job Queue", writer);
		List<JobDescriptor> jobs = workerIndex.retrieveJobQueue();
		// An empty queue is written as "<empty>" so the section never looks cut off.
		if (jobs.isEmpty()) {
			writer.println("<empty>");
		} else {
			writer.println(StringUtils.concat(jobs, StringUtils.LINE_SEPARATOR));
		}

		appendSection("Worker Status", writer);
		// Only the second list of the worker pairs, the statuses, is printed.
		List<WorkerStatus> workerStatusList = workerIndex.listWorkers()
				.extractSecondList();
		for (WorkerStatus workerStatus : workerStatusList) {
			writer.print(workerStatus.getWorkerId() + ": ");
			writer.print(workerStatus.getJobName() + ", ");
			// The running time is printed only when the worker has a job name; for example, a
			// start 90500 ms ago prints "running for 90s" because integer division truncates.
			if (!StringUtils.isEmpty(workerStatus.getJobName())) {
				writer.println("running for "
						+ ((System.currentTimeMillis() - workerStatus
								.getStartTimestamp()) / 1000) + "s");
			}
		}

		appendStackTracesOfAllThreads(writer);
	}

	/** Appends the stack traces of all running threads. */
	public static void appendStackTracesOfAllThreads(PrintWriter writer) {
		appendSection("Threads", writer);
		// Takes a snapshot of all live threads at this moment; each thread is printed, then its
		// frames indented by two spaces, then a blank line.
		Map<Thread, StackTraceElement[]> stackTraces = Thread
				.getAllStackTraces();
		for (Entry<Thread, StackTraceElement[]> stackTraceEntry : stackTraces
				.entrySet()) {
			writer.println(stackTraceEntry.getKey());
			for (StackTraceElement stackTraceElement : stackTraceEntry
					.getValue()) {
				writer.print("  ");
				writer.println(stackTraceElement);
			}
			writer.println();
		}
	}
}
