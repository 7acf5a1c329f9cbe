package org.solmerio.engine.index.shared;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * Represents a generic issue in an ITS.
 */
public class MelnevoIssue implements Serializable, Comparable<MelnevoIssue>
{

	/** Version used for serialization. */
	private static final long serialVersionUID = 1;

	/** Id */
	private final String id;

	/** The subject of the issue */
	private String subject;

	/** The assignee of the issue. */
	private String assignee;

	/** The reporter/author of the issue */
	private String author;

	/** The description of the issue. */
	private String description;

	/** The creation date of the issue */
	private final long created;

	/** The last change date of the issue */
	private long updated;

	/** URL of the Issue */
	private final String url;

	/** Names of custom fields */
	private final ArrayList<String> customFieldNames;

	/** Values for custom fields */
	private final ArrayList<String> customFieldValues;

	/** The status of the issue */
	private String status;

	/**
	 * Flag, indicating whether the issue is open or resolved.
	 */
	private boolean closed;

	/** Constructor. */
	public MelnevoIssue(String id, String subject, String assignee, String author, String description, long created,
			long updated, String status, boolean closed, String url, List<String> customFieldNames,
			List<String> customFieldValues)
	{
		this.id = id;
		this.subject = subject;
		this.assignee = assignee;
		this.author = author;
		this.description = description;
		this.created = created;
		this.updated = updated;
		this.status = status;
		this.closed = closed;
		this.url = url;
		// Names and values are parallel lists matched by index, so they must stay the same length;
		// setCustomField keeps this by always adding to both.
		CCSMAssert.isTrue(customFieldNames.size() == customFieldValues.size(),
				"Lists for names and values of custom fields must have same length");
		// The lists are copied, so later changes to the caller's lists do not reach this issue,
		// and the unmodifiable views handed out cannot change these copies.
		this.customFieldNames = new ArrayList<String>(customFieldNames);
		this.customFieldValues = new ArrayList<String>(customFieldValues);
	}

	/** Returns the ID of the issue */
	public String getId()
	{
		return id;
	}

	/** Returns the Subject of the issue */
	public String getSubject()
	{
		return subject;
	}

	/** Returns the assignee of the issue */
	public String getAssignee()
	{
		return assignee;
	}

	/** Returns the author of the issue */
	public String getAuthor()
	{
		return author;
	}

	/** Returns the description of the issue */
	public String getDescription()
	{
		return description;
	}

	/** Returns the creation date of the issue */
	public long getCreated()
	{
		return created;
	}

	/** Returns the date of the last update */
	public long getUpdated()
	{
		return updated;
	}

	/** Returns the status of the issue */
	public String getStatus()
	{
		return status;
	}

	/** Returns if the issue is closed */
	public boolean isClosed()
	{
		return closed;
	}

	/** Returns the URL of the issue */
	public String getUrl()
	{
		return url;
	}

	/** Returns the names of all custom fields */
	public UnmodifiableList<String> getCustomFieldNames()
	{
		return CollectionUtils.asUnmodifiable(customFieldNames);
	}

	/** Returns the values of custom fields */
	public UnmodifiableList<String> getCustomFieldValues()
	{
		return CollectionUtils.asUnmodifiable(customFieldValues);
	}

	/**
	 * Returns the value of a custom fields given by name or null if the field
	 * was not found.
	 */
	public String getCustomFieldValue(String fieldName)
	{
		for (int i = 0; i < customFieldNames.size(); ++i)
		{
			// contentEquals throws on a null fieldName; on duplicate names the first match wins.
			if (fieldName.contentEquals(customFieldNames.get(i)))
			{
				return customFieldValues.get(i);
			}
		}
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public int hashCode()
	{
		// Hash and equality rest on toString, so every field it prints takes part, while the URL
		// does not; two issues differing only in URL are equal. Setters change the hash, so a
		// mutated issue in a hash set is misplaced.
		return toString().hashCode();
	}

	/** {@inheritDoc} */
	@Override
	public boolean equals(Object obj)
	{
		return obj instanceof MelnevoIssue && ((MelnevoIssue) obj).toString().equals(toString());
	}

	/** {@inheritDoc} */
	@Override
	public String toString()
	{
		return "Issue [id=" + id + ", subject=" + subject + ", assignee=" + assignee + ", author=" + author
				+ ", description=" + description + ", created=" + created + ", updated=" + updated
				+ ", customFieldNames=" + customFieldNames + ", customFieldValues=" + customFieldValues + ", status="
				+ status + ", closed=" + closed + "]";
	}

	/** {@inheritDoc} */
	@Override
	public int compareTo(MelnevoIssue other)
	{
		// Ordering uses only the id, so it is inconsistent with equals: issues with the same id
		// but other fields compare as 0 yet are unequal. A null id throws here.
		return id.compareTo(other.id);
	}

	/** @see #subject */
	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	/** @see #assignee */
	public void setAssignee(String assignee)
	{
		this.assignee = assignee;
	}

	/** @see #author */
	public void setAuthor(String author)
	{
		this.author = author;
	}

	/** @see #description */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/** @see #updated */
	public void setUpdated(long updated)
	{
		this.updated = updated;
	}

	/** @see #status */
	public void setStatus(String status)
	{
		this.status = status;
	}

	/** @see #closed */
	public void setClosed(boolean closed)
	{
		this.closed = closed;
	}

	/** Add custom field (or override old one). */
	public void setCustomField(String name, String value)
	{
		for (int i = 0; i < customFieldNames.size(); ++i)
		{
			// Unlike getCustomFieldValue, equals is used here; a null stored name throws.
			if (customFieldNames.get(i).equals(name))
			{
				customFieldValues.set(i, value);
				return;
			}
		}
		customFieldNames.add(name);
		customFieldValues.add(value);
	}

}
