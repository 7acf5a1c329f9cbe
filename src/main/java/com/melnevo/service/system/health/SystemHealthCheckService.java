/*
 * Exposes the health checks as a plain-text HTTP service. After the permission check it selects
 * checks from the request, runs them in the selected order and tracks the most severe status. The
 * output starts with a summary line giving that status and its ordinal as return code, followed by
 * one line per check such as DISK WARNING - message.
 */
package com.melnevo.service.system.health;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.Pair;
import org.solmerio.lib.commons.enums.EnumUtils;

/**
 * Checks various aspects of the systems health. The returned results are in Nagios format.
 */
@ASolmeRioService(id = "health-check", scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.CORE)
@ASolmeRioServiceDoc(description = "Returns health information in NAGIOS format. "
		+ "The intended return code is part of the first returned line.")
@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = SystemHealthCheckService.CHECK_PARAMETER_NAME, description = "One or more enabled checks. If none is given, all checks are activated.")
public class SystemHealthCheckService extends SolmeRioServiceBase {

	/** Parameter name for controlling which checks to perform. */
	protected static final String CHECK_PARAMETER_NAME = "check";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// Runs before any check, so a caller without system status permission gets no check
		// executed.
		getPermissions().checkSystemStatus();

		StringBuilder resultBuilder = new StringBuilder();

		List<ESystemHealthCheck> checks = determineChecks(query);

		EHealthCheckStatus worst = EHealthCheckStatus.OK;
		for (ESystemHealthCheck check : checks) {
			// A StorageException from any check aborts the whole request with no partial output.
			Pair<EHealthCheckStatus, String> result = check.performCheck(getServiceInfo());
			resultBuilder.append(check + " " + result.getFirst() + " - " + result.getSecond() + "\n");

			// Severity follows declaration order in EHealthCheckStatus, so a later-declared status
			// replaces the current worst. With no checks run, the summary stays OK.
			if (result.getFirst().ordinal() > worst.ordinal()) {
				worst = result.getFirst();
			}
		}

		// The summary is prepended only after the loop, because the worst status is known only
		// then.
		String summary = "Status summary: " + worst + " (RC: " + worst.ordinal() + ")\n";
		return new HttpResult(EMimeType.PLAIN, summary + resultBuilder.toString());
	}

	/** Determine which checks to run for this call. Just runs all checks if none is explicitly given. */
	private static List<ESystemHealthCheck> determineChecks(HttpQuery query) throws BadRequestException {
		String[] checkParameters = query.getParameters().get(CHECK_PARAMETER_NAME);
		if (checkParameters == null || checkParameters.length == 0) {
			return Arrays.asList(ESystemHealthCheck.values());
		}

		List<ESystemHealthCheck> checks = new ArrayList<>();
		for (String parameter : checkParameters) {
			// Names match case-insensitively and duplicates stay in the list, so they run twice. A
			// single unknown name rejects the whole request before any check runs.
			ESystemHealthCheck check = EnumUtils.valueOfIgnoreCase(ESystemHealthCheck.class, parameter);
			if (check == null) {
				throw new BadRequestException("Unknown check name: " + parameter);
			}
			checks.add(check);
		}

		return checks;
	}

}
