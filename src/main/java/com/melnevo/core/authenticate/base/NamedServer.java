package com.melnevo.core.authenticate.base;

import java.util.Objects;

/** A configured authentication server description together with the name it is configured under. */
public class NamedServer<ServerDescription extends ServerDescriptionBase> {

	/** The configured name of the server. */
	private final String name;

	/** The server description. */
	private final ServerDescription description;

	/** Constructor. */
	public NamedServer(String name, ServerDescription description) {
		this.name = name;
		this.description = description;
	}

	/** Returns the configured name of the server. */
	public String getName() {
		return name;
	}

	/** Returns the server description. */
	public ServerDescription getDescription() {
		return description;
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object other) {
		if (!(other instanceof NamedServer)) {
			return false;
		}
		NamedServer<?> otherServer = (NamedServer<?>) other;
		// Equality uses the name and the description's runtime class, not the description's
		// contents; a null other fails the instanceof check.
		return Objects.equals(name, otherServer.name) && description.getClass() == otherServer.description.getClass();
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode() {
		// Hashes the same two parts that equals compares, keeping the equals and hashCode
		// contract.
		return Objects.hash(name, description.getClass());
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return name;
	}
}
