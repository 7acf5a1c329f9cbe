package eu.galriro.check.framework.shallowparser.framework;

import eu.galriro.check.framework.scanner.IToken;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableList;

/**
 * A node of the shallow parse tree. It covers the tokens from its start index (inclusive) to its end index
 * (exclusive) in the token list of the parsed file and holds its nested entities as children.
 */
public class ShallowEntity implements Serializable {

	/** Version used for serialization (entities are stored with the scanned elements). */
	private static final long serialVersionUID = 1L;

	/** The type. */
	private final EShallowEntityType type;

	/** The subtype (e.g. "if" or "class"), never null. */
	private final String subtype;

	/** The name, may be null. */
	private final String name;

	/** The tokens of the whole parsed file. */
	private final List<IToken> tokens;

	/** Index of the first token. */
	private final int startTokenIndex;

	/** Index after the last token. */
	private int endTokenIndex;

	/** Whether parsing of this entity was completed (false e.g. if the file ended early). */
	private boolean complete = true;

	/** The parent entity or null. */
	private ShallowEntity parent;

	/** The children. */
	private final List<ShallowEntity> children = new ArrayList<>();

	/** Constructor for an entity covering the tokens from start (inclusive) to end (exclusive). */
	public ShallowEntity(EShallowEntityType type, String subtype, String name, List<IToken> tokens,
			int startTokenIndex, int endTokenIndex) {
		this.type = type;
		this.subtype = subtype == null ? "" : subtype;
		this.name = name;
		this.tokens = tokens;
		this.startTokenIndex = startTokenIndex;
		this.endTokenIndex = endTokenIndex;
	}

	/** Sets the end token index (exclusive) and whether the entity was parsed completely. */
	/* package */ void setEnd(int endTokenIndex, boolean complete) {
		this.endTokenIndex = endTokenIndex;
		this.complete = complete;
	}

	/** Replaces the children by the given entities and makes this entity their parent. */
	public void setChildren(List<ShallowEntity> newChildren) {
		List<ShallowEntity> copy = new ArrayList<>(newChildren);
		children.clear();
		for (ShallowEntity child : copy) {
			child.parent = this;
			children.add(child);
		}
	}

	/** Returns the type. */
	public EShallowEntityType getType() {
		return type;
	}

	/** Returns the subtype. */
	public String getSubtype() {
		return subtype;
	}

	/** Returns the name (may be null). */
	public String getName() {
		return name;
	}

	/** Returns the parent or null for top-level entities. */
	public ShallowEntity getParent() {
		return parent;
	}

	/** Returns the children (unmodifiable). */
	public List<ShallowEntity> getChildren() {
		return Collections.unmodifiableList(children);
	}

	/** Returns whether there are children. */
	public boolean hasChildren() {
		return !children.isEmpty();
	}

	/** Returns the children of the given type. */
	public List<ShallowEntity> getChildrenOfType(EShallowEntityType childType) {
		List<ShallowEntity> result = new ArrayList<>();
		for (ShallowEntity child : getChildren()) {
			if (child.type == childType) {
				result.add(child);
			}
		}
		return result;
	}

	/** Returns whether the entity covers no tokens. */
	public boolean isEmpty() {
		return endTokenIndex <= startTokenIndex;
	}

	/** Returns whether the entity was parsed completely. */
	/* package */ boolean isCompleted() {
		return complete;
	}

	/** Returns all tokens covered by this entity, including those of its children. */
	public UnmodifiableList<IToken> includedTokens() {
		return CollectionUtils.asUnmodifiable(tokens.subList(startTokenIndex, endTokenIndex));
	}

	/** Returns the tokens from the start of this entity up to its first child (all tokens if there are none). */
	public UnmodifiableList<IToken> ownStartTokens() {
		int end = children.isEmpty() ? endTokenIndex : children.get(0).startTokenIndex;
		return CollectionUtils.asUnmodifiable(tokens.subList(startTokenIndex, Math.max(startTokenIndex, end)));
	}

	/** Returns the tokens after the last child up to the end of this entity (empty if there are no children). */
	public UnmodifiableList<IToken> ownEndTokens() {
		int start = children.isEmpty() ? endTokenIndex : children.get(children.size() - 1).endTokenIndex;
		return CollectionUtils.asUnmodifiable(tokens.subList(Math.min(start, endTokenIndex), endTokenIndex));
	}

	/** Returns the character offset of the first token (or of the start position for empty entities). */
	public int getStartOffset() {
		if (tokens.isEmpty()) {
			return 0;
		}
		return tokens.get(Math.min(startTokenIndex, tokens.size() - 1)).getOffset();
	}

	/** Returns the (inclusive) character offset of the last token; smaller than the start offset if empty. */
	public int getEndOffset() {
		if (isEmpty()) {
			return getStartOffset() - 1;
		}
		return tokens.get(endTokenIndex - 1).getEndOffset();
	}

	/** Returns the (one-based) line of the first token. */
	public int getStartLine() {
		if (tokens.isEmpty()) {
			return 1;
		}
		return tokens.get(Math.min(startTokenIndex, tokens.size() - 1)).getLineNumber() + 1;
	}

	/** Returns the (one-based) line of the end of the last token. */
	public int getEndLine() {
		if (isEmpty()) {
			return getStartLine();
		}
		IToken last = tokens.get(endTokenIndex - 1);
		int line = last.getLineNumber() + 1;
		String text = last.getText();
		// a line break at the very end of the token (e.g. an end-of-line token) does not start a new line
		for (int i = 0; i < text.length() - 1; ++i) {
			if (text.charAt(i) == '\n') {
				line += 1;
			}
		}
		return line;
	}

	/** Returns a one-line description of this entity without its children. */
	public String toLocalString() {
		StringBuilder builder = new StringBuilder();
		builder.append(type).append(": ").append(subtype);
		if (name != null) {
			builder.append(": ").append(name);
		}
		builder.append(" (lines ").append(getStartLine()).append("-").append(getEndLine());
		if (!complete) {
			builder.append(", incomplete");
		}
		return builder.append(")").toString();
	}

	/** Returns a description of this entity including its children (indented). */
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		appendTo(builder, "");
		return builder.toString();
	}

	/** Appends the description of this entity and its children with the given indentation. */
	private void appendTo(StringBuilder builder, String indent) {
		builder.append(indent).append(toLocalString()).append("\n");
		for (ShallowEntity child : getChildren()) {
			child.appendTo(builder, indent + "  ");
		}
	}

	/** Traverses the given entities and their children depth-first with the visitor. */
	public static void traverse(List<ShallowEntity> entities, IShallowEntityVisitor visitor) {
		for (ShallowEntity entity : entities) {
			if (visitor.visit(entity)) {
				traverse(entity.getChildren(), visitor);
			}
			visitor.endVisit(entity);
		}
	}
}
