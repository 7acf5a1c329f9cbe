package com.melnevo.service.search.result;

import java.util.ArrayList;
import java.util.List;

/** A search result as shown to the user: a title linking to the found item, matching lines and extra infos. */
public class SearchResult {

	/** The title. */
	private final String title;

	/** The link target (e.g. a uniform path, commit or issue id); may be null. */
	private final String url;

	/** The project of the result; may be null. */
	private final String project;

	/** Lines of the found item that contain search terms. */
	private final List<String> matchingLines = new ArrayList<>();

	/** Additional information on the found item (e.g. {@link CommitResultInfo}). */
	private final List<Object> infos = new ArrayList<>();

	/** Constructor. */
	public SearchResult(String title, String url, String project) {
		// Title, link target and project are fixed at construction; only the matching lines and
		// infos grow afterwards.
		this.title = title;
		this.url = url;
		this.project = project;
	}

	/** Adds a line containing search terms. */
	public void addMatchingLine(String line) {
		// Lines keep their insertion order and duplicates are kept.
		matchingLines.add(line);
	}

	/** Adds additional information. */
	public void addInfo(Object info) {
		// Any object type is accepted; whoever displays the result must know how to render each
		// kind.
		infos.add(info);
	}
}
