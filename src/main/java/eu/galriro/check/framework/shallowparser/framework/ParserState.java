package eu.galriro.check.framework.shallowparser.framework;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;

import org.solmerio.lib.commons.region.Region;

/**
 * The state of a running parse. It drives the recognizers registered for a parser state over the tokens and
 * collects the created {@link ShallowEntity}s. Each rule that is tried works on its own frame, which holds the node
 * created by the rule and the entities parsed within it; recognizers take snapshots of the frame to backtrack.
 */
public class ParserState<STATE extends Enum<STATE>> {

	/** The rules (root recognizers) per parser state, in the order of registration. */
	private final Map<STATE, List<RecognizerBase<STATE>>> rules;

	/** The tokens being parsed. */
	private final List<IToken> tokens;

	/** The frames of the rules currently being matched (innermost first). */
	private final Deque<Frame> frames = new ArrayDeque<>();

	/** Whether the entity parsed last was ended with a continuation. */
	private boolean lastContinued;

	/** Constructor. */
	/* package */ ParserState(Map<STATE, List<RecognizerBase<STATE>>> rules, List<IToken> tokens) {
		this.rules = rules;
		this.tokens = tokens;
	}

	/** Parses all tokens in the given state, skipping tokens no rule matches, and returns the entities. */
	/* package */ List<ShallowEntity> parseAll(STATE state) {
		Frame root = new Frame(0);
		frames.push(root);
		int offset = 0;
		while (offset < tokens.size()) {
			int next = parse(state, tokens, offset);
			offset = next == RecognizerBase.NO_MATCH ? offset + 1 : next;
		}
		frames.pop();
		return root.children;
	}

	/**
	 * Parses one entity (and the entities continuing it, such as an else following an if) in the given state at
	 * the given offset and adds it to the entity currently being built. Returns the offset after the parsed
	 * entities or {@link RecognizerBase#NO_MATCH} if no rule of the state matches.
	 */
	public int parse(STATE state, List<IToken> tokens, int startOffset) {
		int offset = startOffset;
		do {
			int next = parseSingle(state, offset);
			if (next == RecognizerBase.NO_MATCH) {
				return offset == startOffset ? RecognizerBase.NO_MATCH : offset;
			}
			offset = next;
		} while (lastContinued && offset < tokens.size());
		lastContinued = false;
		return offset;
	}

	/** Tries the rules of the state in order and applies the first one that matches and consumes tokens. */
	private int parseSingle(STATE state, int offset) {
		for (RecognizerBase<STATE> rule : rules.get(state)) {
			Frame frame = new Frame(offset);
			frames.push(frame);
			int next = rule.matches(this, tokens, offset);
			frames.pop();
			if (next != RecognizerBase.NO_MATCH && next > offset) {
				finish(frame, next);
				return next;
			}
		}
		return RecognizerBase.NO_MATCH;
	}

	/** Adds the result of a successfully matched frame to the enclosing frame. */
	private void finish(Frame frame, int next) {
		Frame outer = frames.peek();
		lastContinued = frame.continued;
		if (frame.node == null) {
			outer.children.addAll(frame.children);
			return;
		}
		frame.node.setChildren(frame.children);
		if (frame.end < 0) {
			frame.node.setEnd(next, true);
		} else {
			frame.node.setEnd(frame.end, frame.complete);
		}
		outer.children.add(frame.node);
	}

	/** Returns a snapshot of the current frame for {@link #restore(Object)}. */
	/* package */ Object snapshot() {
		Frame frame = frames.peek();
		return new Frame(frame);
	}

	/** Resets the current frame to the given snapshot. */
	/* package */ void restore(Object snapshot) {
		Frame saved = (Frame) snapshot;
		Frame frame = frames.peek();
		frame.node = saved.node;
		frame.markedStart = saved.markedStart;
		frame.end = saved.end;
		frame.complete = saved.complete;
		frame.continued = saved.continued;
		while (frame.children.size() > saved.childCount) {
			frame.children.remove(frame.children.size() - 1);
		}
	}

	/** Marks the given offset as base for positive token indices of names. */
	/* package */ void markStart(int offset) {
		frames.peek().markedStart = offset;
	}

	/**
	 * Creates the node of the current rule. Subtype and name are described by a String (used as is), an Integer
	 * (index of the token whose text is used), an int[] (several token indices) or a {@link Region} (a token
	 * range). Non-negative indices count from the rule start (or marked start), negative ones backwards from the
	 * given current offset (-1 being the last matched token).
	 */
	public void createNode(EShallowEntityType type, Object subtype, Object name, int currentOffset) {
		Frame frame = frames.peek();
		frame.node = new ShallowEntity(type, resolveText(subtype, frame, currentOffset),
				resolveText(name, frame, currentOffset), tokens, frame.start, frame.start);
	}

	/** Ends the node of the current rule at the given offset. */
	/* package */ void endNode(int offset, boolean complete, boolean continued) {
		Frame frame = frames.peek();
		frame.end = offset;
		frame.complete = complete;
		frame.continued = continued;
	}

	/** Returns whether the current rule has created a node. */
	/* package */ boolean hasNode() {
		return frames.peek().node != null;
	}

	/** Returns the text described by the given descriptor (see {@link #createNode}). */
	private String resolveText(Object descriptor, Frame frame, int currentOffset) {
		if (descriptor == null || descriptor instanceof String) {
			return (String) descriptor;
		}
		if (descriptor instanceof Integer) {
			return tokenText(resolveIndex((Integer) descriptor, frame, currentOffset));
		}
		StringBuilder builder = new StringBuilder();
		if (descriptor instanceof int[]) {
			for (int index : (int[]) descriptor) {
				String text = tokenText(resolveIndex(index, frame, currentOffset));
				if (text != null) {
					builder.append(builder.length() > 0 ? " " : "").append(text);
				}
			}
			return builder.toString();
		}
		Region region = (Region) descriptor;
		int start = Math.max(0, resolveIndex(region.getStart(), frame, currentOffset));
		int end = Math.min(tokens.size() - 1, resolveIndex(region.getEnd(), frame, currentOffset));
		for (int i = start; i <= end; ++i) {
			if (i > start && isWordLike(tokens.get(i - 1)) && isWordLike(tokens.get(i))) {
				builder.append(" ");
			}
			builder.append(tokens.get(i).getText());
		}
		return builder.toString();
	}

	/** Returns whether the token is no delimiter or operator (such tokens are separated by blanks in names). */
	private static boolean isWordLike(IToken token) {
		ETokenClass tokenClass = token.getType().getTokenClass();
		return tokenClass != ETokenClass.DELIMITER && tokenClass != ETokenClass.OPERATOR;
	}

	/** Resolves a relative token index (see {@link #createNode}). */
	private static int resolveIndex(int index, Frame frame, int currentOffset) {
		if (index >= 0) {
			return frame.markedStart + index;
		}
		return currentOffset + index;
	}

	/** Returns the text of the token at the index or null if out of range. */
	private String tokenText(int index) {
		if (index < 0 || index >= tokens.size()) {
			return null;
		}
		return tokens.get(index).getText();
	}

	/** The data of a rule being matched. Also used as snapshot of such data. */
	private static class Frame {

		/** The offset at which the rule started. */
		private final int start;

		/** The base offset for positive token indices. */
		private int markedStart;

		/** The node created by the rule or null. */
		private ShallowEntity node;

		/** The end offset set by endNode or -1. */
		private int end = -1;

		/** Whether the node was completed. */
		private boolean complete = true;

		/** Whether the node is continued by the next entity. */
		private boolean continued;

		/** The entities parsed within the rule. */
		private final List<ShallowEntity> children = new ArrayList<>();

		/** The number of children (only used by snapshots). */
		private final int childCount;

		/** Constructor. */
		private Frame(int start) {
			this.start = start;
			this.markedStart = start;
			this.childCount = 0;
		}

		/** Copy constructor for snapshots. */
		private Frame(Frame other) {
			this.start = other.start;
			this.markedStart = other.markedStart;
			this.node = other.node;
			this.end = other.end;
			this.complete = other.complete;
			this.continued = other.continued;
			this.childCount = other.children.size();
		}
	}
}
