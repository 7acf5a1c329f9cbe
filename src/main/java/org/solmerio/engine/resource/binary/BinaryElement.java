package org.solmerio.engine.resource.binary;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.IContentAccessor;
import org.solmerio.engine.resource.IElement;
import org.solmerio.engine.resource.IResource;
import org.solmerio.engine.resource.ResourceBase;
import org.solmerio.engine.resource.util.UniformPathUtils;

/** An element whose content is read through a content accessor and not interpreted. */
public class BinaryElement extends ResourceBase implements IElement {

	/** The accessor for the content. */
	private final IContentAccessor accessor;

	/** Constructor. */
	public BinaryElement(IContentAccessor accessor) {
		this.accessor = accessor;
	}

	/** Copy constructor (sharing the accessor, copying the values). */
	protected BinaryElement(BinaryElement other) {
		// The copy reads the same content through the shared accessor; the values map is new but
		// holds the same value objects.
		this(other.accessor);
		copyValues(other);
	}

	/** {@inheritDoc} */
	@Override
	public String getUniformPath() {
		return accessor.getUniformPath();
	}

	/** {@inheritDoc} */
	@Override
	public String getLocation() {
		return accessor.getLocation();
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getContent() throws SolmeRioException {
		return accessor.getContent();
	}

	/** {@inheritDoc} */
	@Override
	public String getId() {
		// The uniform path serves as id, so elements with the same path have the same id.
		return getUniformPath();
	}

	/** {@inheritDoc} */
	@Override
	public String getName() {
		return UniformPathUtils.getElementName(getUniformPath());
	}

	/** {@inheritDoc} */
	@Override
	public boolean hasChildren() {
		return false;
	}

	/** Returns null as elements have no children. */
	@Override
	public IResource[] getChildren() {
		// Null rather than an empty array, so callers check hasChildren or null before iterating.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String toString() {
		return getUniformPath();
	}
}
