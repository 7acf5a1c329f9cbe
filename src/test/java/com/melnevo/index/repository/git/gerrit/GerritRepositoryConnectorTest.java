package com.melnevo.index.repository.git.gerrit;

import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.solmerio.engine.core.driver.declaration.DeclarationAttribute;
import org.solmerio.engine.core.driver.declaration.DeclarationParameter;
import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.run.LicensedProjectRun;

/** Follows the options of a Gerrit project from its descriptor through its triggers and blocks to the connector. */
public class GerritRepositoryConnectorTest {

	/**
	 * The authentication mode set for the project is a parameter of its change retriever and content updater
	 * triggers, and both blocks hand it to the connector's authentication mode.
	 */
	@Test
	public void testAuthenticationModeReachesConnector() throws Exception {
		LicensedProjectRun run = new LicensedProjectRun(GerritRepositoryConnectorDescriptor.class);
		run.storeAccount("gerrit", "http://127.0.0.1:1/");
		run.createProject(false, "p", "Gerrit", "Account", "gerrit", "Repository identifier", "g", "Project Name",
				"proj", "Included file names", "**", "Authentication Mode", "DIGEST");
		List<String> descriptions = run.project("p").openProjectIndex(TriggerIndex.class, null).getAllEntries()
				.extractSecondList();
		for (String block : List.of(GerritRepositoryConnectorDescriptor.GERRIT_CHANGE_RETRIEVER,
				GerritRepositoryConnectorDescriptor.GERRIT_CONTENT_UPDATER)) {
			String description = descriptions.stream().filter(text -> text.contains("block = " + block + "\n"))
					.findFirst().get();
			assertTrue(description, description.contains("\nauthentication.mode = DIGEST\n"));
			List<String> parameters = new ArrayList<>();
			for (DeclarationParameter parameter : run.loader.getBlockSpecification(block).getDeclaration("connector")
					.getParameters()) {
				for (DeclarationAttribute attribute : parameter.getAttributes()) {
					parameters.add(parameter.getName() + " " + attribute.getName() + "=" + attribute.getValue());
				}
			}
			assertTrue(parameters.toString(), parameters.contains("authentication mode=@authentication.mode"));
		}
	}
}
