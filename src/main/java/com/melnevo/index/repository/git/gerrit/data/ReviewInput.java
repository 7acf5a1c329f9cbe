/*
 * Builds the payload for posting one review: a summary message, a fixed tag, one label mapped to
 * the vote's label string, and the comments grouped under their file paths.
 */
package com.melnevo.index.repository.git.gerrit.data;

import com.melnevo.index.repository.git.gerrit.EGerritReviewVote;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The entire review input
 *
 */
public class ReviewInput {

    /**
     * Prefix of the review summary message
     */
    private static final String MESSAGE_PREFIX = "Melnevo Review\n\n";

    /**
     * The tag
     */
    @SuppressWarnings("unused")
    private final String tag = "melnevo";

    /**
     * The message
     */
    private final String message;

    /**
     * The labels (key = label, value = vote)
     */
    private final Map<String, String> labels = new HashMap<>();

    /**
     * The comments, grouped by file path
     */
    private final Map<String, List<CommentInput>> comments;

    public ReviewInput(String reviewLabel, EGerritReviewVote reviewVote, Collection<CommentInput> comments,
            String message) {
        labels.put(reviewLabel, reviewVote.getLabel());
        this.message = message;

        // Each comment starts as a one-element list under its path. When two comments share a
        // path, the merge function copies both lists into a new ArrayList, because the singleton
        // lists cannot be added to. Example: comments c1 on a.java, c2 on a.java and c3 on b.java
        // give a.java -> [c1, c2] and b.java -> [c3].
        this.comments = comments.stream().collect(Collectors.toMap(CommentInput::getPath,
                Collections::singletonList,
                (comments1, comments2) -> {
                    List<CommentInput> result = new ArrayList<>();
                    result.addAll(comments1);
                    result.addAll(comments2);
                    return result;
                }));
    }
}
