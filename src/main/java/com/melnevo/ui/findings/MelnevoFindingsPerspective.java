/*
 * Findings perspective that names its main JavaScript class and extends the base's JavaScript
 * files with a generated enum for export formats.
 */
package com.melnevo.ui.findings;

import com.melnevo.service.findings.EFindingsExportFormat;
import com.melnevo.ui.base.MelnevoPerspectiveBase;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.html_presentation.javascript.JavaScriptGenerationUtils;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;

/** The findings perspective. */
@ASolmeRioServiceDoc(description = "Displays the findings perspective.")
public class MelnevoFindingsPerspective extends MelnevoPerspectiveBase {

	@Override
	protected String getMainJavaScriptClassName() {
		return "ts.findings.MelnevoFindingsPerspective";
	}

	@Override
	protected void createJavaScriptFiles() throws SolmeRioException {
		// Calling the base first keeps its files; the export format enum is then generated into
		// the ts.base namespace.
		super.createJavaScriptFiles();
		addGeneratedJavaScript(EFindingsExportFormat.class,
				JavaScriptGenerationUtils.generateEnumJS(EFindingsExportFormat.class, "ts.base"));
	}
}
