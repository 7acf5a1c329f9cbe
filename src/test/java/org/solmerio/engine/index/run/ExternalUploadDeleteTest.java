package org.solmerio.engine.index.run;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Deletes an upload on the server that {@link ExternalUploadJobsTest} starts (in a JVM of its own, as the deletion
 * rolls the project back).
 */
public class ExternalUploadDeleteTest {

	/** Starts the server with the project and the scheduling. */
	@BeforeClass
	public static void setUp() throws Exception {
		ExternalUploadJobsTest.startServer();
	}

	/** A deleted upload disappears from the uploads and its findings from the file. */
	@Test
	public void testDeleteUpload() throws Exception {
		ExternalUploadJobsTest.upload("format=PYLINT&partition=deleted",
				"src/util:6: [W0612(unused-variable), x] Unused\n");
		ExternalUploadJobsTest.waitFor("findings/src/util?t=HEAD", body -> body.contains("W0612"));
		Matcher upload = Pattern.compile("\"timestamp\":(\\d+),\"message\":\"m\",\"partition\":\"deleted\"")
				.matcher(ExternalUploadJobsTest.get("external-result-upload/"));
		assertTrue(upload.find());
		assertEquals(200, ExternalUploadJobsTest.call("DELETE",
				ExternalUploadJobsTest.project + "external-result-upload/?t=" + upload.group(1), null).statusCode());
		ExternalUploadJobsTest.waitFor("external-result-upload/", body -> !body.contains("\"deleted\""));
		ExternalUploadJobsTest.waitFor("findings/src/util?t=HEAD", body -> !body.contains("W0612"));
	}

	/** The findings of a later upload are served again after an earlier upload is deleted. */
	@Test
	public void testLaterUploadSurvivesDeletion() throws Exception {
		ExternalUploadJobsTest.upload("format=CPPCHECK&partition=cppcheck", "<results version=\"2\"><errors><error "
				+ "id=\"unusedFunction\" severity=\"style\" msg=\"Never used\"><location file=\"src/util\" "
				+ "line=\"5\"/></error></errors></results>");
		ExternalUploadJobsTest.upload("format=CLANG&partition=clang", "<plist><dict><key>files</key><array><string>"
				+ "src/util</string></array><key>diagnostics</key><array><dict><key>check_name</key><string>"
				+ "deadcode.DeadStores</string><key>description</key><string>Dead</string><key>location</key><dict>"
				+ "<key>line</key><integer>2</integer><key>file</key><integer>0</integer></dict></dict></array>"
				+ "</dict></plist>");
		ExternalUploadJobsTest.waitFor("findings/src/util?t=HEAD",
				body -> body.contains("unusedFunction") && body.contains("deadcode.DeadStores"));
		Matcher upload = Pattern.compile("\"timestamp\":(\\d+),\"message\":\"m\",\"partition\":\"cppcheck\"")
				.matcher(ExternalUploadJobsTest.get("external-result-upload/"));
		assertTrue(upload.find());
		assertEquals(200, ExternalUploadJobsTest.call("DELETE",
				ExternalUploadJobsTest.project + "external-result-upload/?t=" + upload.group(1), null).statusCode());
		ExternalUploadJobsTest.waitFor("findings/src/util?t=HEAD",
				body -> !body.contains("unusedFunction") && body.contains("deadcode.DeadStores"));
	}
}
