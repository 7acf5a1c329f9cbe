package eu.galriro.check.framework.core.xpath;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Artificial root entity of a document, whose children are the top-level entities of the parsed file. It covers
 * no tokens and does not become the parent of its children (they stay top-level entities).
 */
public class DocumentRootShallowEntity extends ShallowEntity {

	/** The top-level entities. */
	private final List<ShallowEntity> rootChildren = new ArrayList<>();

	/** Constructor. */
	public DocumentRootShallowEntity(String name) {
		// The root covers no tokens, and because of its MODULE type a "MODULE" test matches it.
		super(EShallowEntityType.MODULE, "document root", name, Collections.emptyList(), 0, 0);
	}

	/** Sets the top-level entities (without changing their parents). */
	@Override
	public void setChildren(List<ShallowEntity> children) {
		// super.setChildren is not called, so the children keep their parents and top() never
		// reaches this root.
		rootChildren.clear();
		rootChildren.addAll(children);
	}

	/** {@inheritDoc} */
	@Override
	public List<ShallowEntity> getChildren() {
		// This is a read-only view; the list changes only through setChildren.
		return Collections.unmodifiableList(rootChildren);
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasChildren() {
		return !rootChildren.isEmpty();
	}
}
