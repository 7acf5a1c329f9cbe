/*
 * Writes the stack traces of the JVM's running threads into the plain-text dump by delegating to
 * the support request service's helper. It is registered with global rather than project scope.
 */
package com.melnevo.service.debug;

import com.melnevo.service.support.SupportRequestService;

import java.io.PrintWriter;

import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;

/** This is a debugging tool that dumps the stack traces of all running threads. */
@ASolmeRioService(id = "debug-dump-threads", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Dumps the stack traces for currently running threads.")
public class DebugThreadDumpService extends DebugDumpServiceBase {

	@Override
	protected void generateDump(PrintWriter printWriter) {
		SupportRequestService.appendStackTracesOfAllThreads(printWriter);
	}
}
