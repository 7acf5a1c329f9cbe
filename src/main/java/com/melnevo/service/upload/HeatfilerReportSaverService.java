package com.melnevo.service.upload;

import java.io.File;
import java.io.IOException;

import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.filesystem.FileSystemUtils;

/**
 * Service that allows heatfiler to send us reports that we then store as files named by the current timestamp.
 */
@ASolmeRioService(id = HeatfilerReportSaverService.SERVICE_NAME, scope = ESolmeRioServiceScope.GLOBAL, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Saves reports on Melnevo server as files.")
@ASolmeRioServiceParameterDocs(@ASolmeRioServiceParameterDoc(methods = EHttpMethod.POST, name = HeatfilerReportSaverService.REPORT_PARAMETER, required = true, description = "Indicates the report to be saved."))
public class HeatfilerReportSaverService extends SolmeRioServiceBase {

	/**
	 * Service ID for the web service.
	 */
	public static final String SERVICE_NAME = "hf-report-saver";

	/**
	 * HTTP query parameter name indicating the report to be saved.
	 */
	public static final String REPORT_PARAMETER = "report";

	@Override
	public HttpResult process(HttpQuery query) {
		String report = query.getStringParameter(REPORT_PARAMETER);
		// The result starts as failure, so an IOException is logged and then answered with
		// FAILURE.
		HttpResult result = FAILURE;

		try {
			// The file name is the current time in milliseconds. Two reports saved in the same
			// millisecond get the same name.
			String fileName = String.valueOf(DateUtils.getNow().getTime());
			// reports are stored in a fixed directory relative to the working directory
			fileName = FileSystemUtils.concatenatePaths("heatfiler-reports", fileName);
			FileSystemUtils.writeFileUTF8(new File(fileName), report);
			result = new HttpResult(EMimeType.PLAIN, "success");
			// The header lets scripts from any origin read the success response. The failure
			// result does not get this header.
			result.addCustomHeader("Access-Control-Allow-Origin", "*");
		} catch (IOException e) {
			getLogger().error("Could not save report to file", e);
		}
		return result;
	}
}
