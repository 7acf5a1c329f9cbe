package com.melnevo.index.repository.sap.abapsystem;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Validates SAP system connection options (the SAP JCo stand-in reaches no system). */
public class AbapSystemDescriptionTest {

	/** A logon-balancing system validated after a direct one is tried on its message server, not the old host. */
	@Test
	public void testLogonBalancedAfterDirectConnection() {
		AbapSystemDescription direct = new AbapSystemDescription();
		direct.jcoAshost = "app-host";
		direct.jcoUser = "user";
		direct.jcoPasswd = "secret";
		String message = direct.validate();
		// The direct system's message names its application host.
		assertTrue(message, message.contains("'app-host'"));

		AbapSystemDescription balanced = new AbapSystemDescription();
		balanced.jcoR3Name = "PRD";
		balanced.jcoGroup = "SPACE";
		balanced.jcoMshost = "message-host";
		balanced.jcoUser = "user";
		balanced.jcoPasswd = "secret";
		message = balanced.validate();
		// Naming the message server shows no host carries over from the earlier validation.
		assertTrue(message, message.contains("'message-host'"));
	}
}
