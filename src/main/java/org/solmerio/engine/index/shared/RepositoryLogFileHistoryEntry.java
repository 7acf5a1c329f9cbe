package org.solmerio.engine.index.shared;

/** An entry of the history of a single file: the file's path at that time and its history entry. */
public class RepositoryLogFileHistoryEntry {

	/** The uniform path of the file at the time of the change. */
	private final String uniformPath;

	/** The history entry. */
	private final ElementHistoryEntry historyEntry;

	/** Constructor. */
	public RepositoryLogFileHistoryEntry(String uniformPath, ElementHistoryEntry historyEntry) {
		// Both references are stored exactly as passed in. There is no null check and no copy, so
		// the caller shares the history entry object.
		this.uniformPath = uniformPath;
		this.historyEntry = historyEntry;
	}
}
