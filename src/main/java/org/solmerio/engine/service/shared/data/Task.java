package org.solmerio.engine.service.shared.data;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Task with all its details.
 */
public class Task implements Serializable {

	/** Version */
	private static final long serialVersionUID = 1L;

	/** ID of the task */
	private int id;

	/** Short one-liner description of the task */
	private final String subject;

	/** The unique id of the user, who created the task */
	private String author;

	/** Full description/comment of the task. */
	private String description;

	/** The assigned user (might be <code>null</code>) */
	private final String assignee;

	/** Date/Time when the task was created */
	private long created;

	/** Date/Time when the task was last updated */
	private long updated;

	/** The user who updated the task the last time. */
	private String updatedBy;

	/** The status of this task. */
	private ETaskStatus status;

	/** The resolution state of this task. */
	private ETaskResolution resolution;

	/** All findings related to this task. */
	private ArrayList<FindingIdWithBranch> findings;

	/**
	 * List of all comments, including comments with information about changes
	 * in the task.
	 */
	private ArrayList<Comment> comments;

	/**
	 * Tags
	 */
	private ArrayList<String> tags;

	/**
	 * Constructor for a new task with only the basic data set.
	 */
	public Task(int id, String subject, String author, String description,
			String assignee, long created, long updated, ETaskStatus status,
			ETaskResolution resolution, Collection<FindingIdWithBranch> findings,
			Collection<String> tags) {
		this.id = id;
		this.subject = subject;
		this.author = author;
		this.description = description;
		this.assignee = assignee;
		this.created = created;
		this.updated = updated;
		this.status = status;
		this.resolution = resolution;
		// Findings must not be null here, unlike tags, or the copy throws a NullPointerException.
		this.findings = new ArrayList<FindingIdWithBranch>(findings);
		// Null tags become an empty list, so tags is never null after construction.
		if (tags != null) {
			this.tags = new ArrayList<String>(tags);
		} else {
			this.tags = new ArrayList<String>();
		}
	}

	/** Returns the subject of the task. */
	public String getSubject() {
		return subject;
	}

	/** Returns the description for this task. */
	public String getDescription() {
		return description;
	}

	/** Sets the description for this task */
	public void setDescription(String description) {
		this.description = description;
	}

	/** Returns the assignee. May be <code>null</code>. */
	public String getAssignee() {
		return assignee;
	}

	/** Returns the status. */
	public ETaskStatus getStatus() {
		return status;
	}

	/** Returns the resolution. */
	public ETaskResolution getResolution() {
		return resolution;
	}

	/** Sets the resolution */
	public void setResolution(ETaskResolution resolution) {
		this.resolution = resolution;
	}

	/** Sets the creation timestamp. */
	public void setCreated(long created) {
		this.created = created;
	}

	/** Returns the timestamp of creation */
	public long getCreated() {
		return created;
	}

	/** Returns the timestamp of the last update to this task */
	public long getUpdated() {
		return updated;
	}

	/** Sets the timestamp of the last update to this task */
	public void setUpdated(long updated) {
		this.updated = updated;
	}

	/** Sets the author of this task. */
	public void setAuthor(String author) {
		this.author = author;
	}

	/** Returns the author of this task. */
	public String getAuthor() {
		return author;
	}

	/** Sets the user, who last updated this task */
	public void setUpdatedBy(String author) {
		this.updatedBy = author;
	}

	/** Returns the user who last updated this task. */
	public String getUpdatedBy() {
		return updatedBy;
	}

	/** Sets the status */
	public void setStatus(ETaskStatus status) {
		this.status = status;
	}

	/** Sets the ID of this task. */
	public void setId(int id) {
		this.id = id;
	}

	/** Returns the ID of this task. */
	public int getId() {
		return id;
	}

	/** Sets the findings */
	public void setFindings(ArrayList<FindingIdWithBranch> findings) {
		// The given list is stored without a copy and may be null; getFindings then returns an
		// empty list.
		this.findings = findings;
	}

	/** Sets the comments */
	public void setComments(ArrayList<Comment> comments) {
		this.comments = comments;
	}

	/** Returns the comments */
	public List<Comment> getComments() {
		// Comments start as null until the first addComment or setComments, so an empty list
		// stands in for that case.
		if (comments == null) {
			return Collections.emptyList();
		}
		return CollectionUtils.asUnmodifiable(comments);
	}

	/** Returns the findings */
	public List<FindingIdWithBranch> getFindings() {
		if (findings == null) {
			return Collections.emptyList();
		}
		return CollectionUtils.asUnmodifiable(findings);
	}

	/** Returns only the findings IDs */
	public List<String> getFindingIds() {
		List<String> result = new ArrayList<String>();

		// Goes through getFindings so a null findings list yields an empty result instead of an
		// exception.
		for (FindingIdWithBranch findingIdWithBranch : getFindings()) {
			result.add(findingIdWithBranch.getFindingId());
		}

		return result;
	}

	/** Returns a list of the tags of this task. Might be empty. */
	public List<String> getTags() {
		if (tags == null) {
			return Collections.emptyList();
		}
		return CollectionUtils.asUnmodifiable(tags);
	}

	/**
	 * Convenience method for adding a comment with metadata.
	 * 
	 * @param changeComment
	 *            whether or not this is a comment showing changes done to a task
	 * @param text
	 *            the comment text
	 */
	public void addComment(String author, long date, String text, boolean changeComment) {
		Comment comment = new Comment(author, date, text, changeComment);
		// The comment list is created lazily on the first comment.
		if (comments == null) {
			comments = new ArrayList<Comment>();
		}
		comments.add(comment);
		// Adding a comment marks its author as the last updater, but the updated timestamp is left
		// unchanged.
		setUpdatedBy(author);
	}

	/**
	 * Data class for comments.
	 */
	static class Comment implements Serializable {

		/** Version */
		private static final long serialVersionUID = 1L;

		/** The author of the comment */
		String author;

		/** The date of the comment */
		long date;

		/** The actual comment */
		private final String text;

		/**
		 * Whether the comment is containing a description of a change done to a
		 * task.
		 */
		private final boolean changeComment;

		/** Constructor. */
		public Comment(String author, long date, String text, boolean changeComment) {
			this.author = author;
			this.date = date;
			this.text = text;
			this.changeComment = changeComment;
		}
	}

}
