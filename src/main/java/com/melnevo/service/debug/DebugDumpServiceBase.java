package com.melnevo.service.debug;

import java.io.PrintWriter;
import java.io.StringWriter;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EMimeType;

/**
 * This is the base class for all debugging endpoints, that generate some dump over HTTP.
 */
public abstract class DebugDumpServiceBase extends SolmeRioServiceBase {

	/** The name prefix that is shared by all dump debugging tools. */
	protected static final String SERVICE_NAME_PREFIX = "debug-dump-";

	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The admin check runs before any dump is generated, so a non-admin caller never triggers
		// the possibly expensive index reads.
		getPermissions().checkAdmin();
		StringWriter stringWriter = new StringWriter();
		// The whole dump is buffered in memory and returned as a single plain-text body, so a very
		// large index produces an equally large response string.
		PrintWriter printWriter = new PrintWriter(stringWriter);
		generateDump(printWriter);
		// Closing flushes the PrintWriter; without it buffered output could be missing from the
		// returned string.
		printWriter.close();
		return new HttpResult(EMimeType.PLAIN, stringWriter.toString());
	}

	/** Generate the dump to the given writer. */
	protected abstract void generateDump(PrintWriter writer) throws ServiceException, StorageException;
}
