package eu.galriro.check.framework.util.tokens;

import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/** The result of a successful match of a {@link TokenPattern}: the matched range and the tokens of its groups. */
public class TokenPatternMatch {

	/** Index after the last matched token. */
	private int endIndex;

	/** The tokens captured per group index. */
	private final Map<Integer, List<IToken>> groups = new HashMap<>();

	/** Constructor. */
	TokenPatternMatch(int startIndex) {
		// A fresh match is empty: its end equals its start until the stream position is recorded.
		this.endIndex = startIndex;
	}

	/** Returns the index after the last matched token. */
	int getEndIndex() {
		return endIndex;
	}

	/** Sets the index after the last matched token. */
	void setEndIndex(int endIndex) {
		this.endIndex = endIndex;
	}

	/** Adds tokens to a group. */
	void addToGroup(int group, List<IToken> tokens) {
		// Repeated captures into one group append rather than replace, so a group matched several
		// times holds all its tokens in order of addition.
		groups.computeIfAbsent(group, key -> new ArrayList<>()).addAll(tokens);
	}

	/** Takes over the groups and the end of the given (later) match. */
	public void mergeFrom(TokenPatternMatch other) {
		other.groups.forEach(this::addToGroup);
		// The maximum keeps the later end even if the merged match ended earlier.
		endIndex = Math.max(endIndex, other.endIndex);
	}

	/** Returns the concatenated texts of the tokens captured by the group (empty if the group did not match). */
	public String groupString(int group) {
		// A group that never matched yields the empty string, not null.
		return groups.getOrDefault(group, new ArrayList<>()).stream().map(IToken::getText).collect(Collectors.joining());
	}
}
