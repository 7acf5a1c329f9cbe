package org.solmerio.engine.resource.scope.memory;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.resource.IContentAccessor;
import org.solmerio.engine.resource.util.UniformPathUtils;

/** Content accessor for content held in memory. The uniform path doubles as location. */
public class InMemoryContentAccessor implements IContentAccessor {

	/** The uniform path. */
	private final String uniformPath;

	/** The content. */
	private final byte[] content;

	/** Constructor. */
	public InMemoryContentAccessor(String uniformPath, byte[] content) {
		this.uniformPath = uniformPath;
		// The array is kept, not copied; getContent returns this same instance.
		this.content = content;
	}

	/** {@inheritDoc} */
	@Override
	public String getUniformPath() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public String getLocation() {
		return uniformPath;
	}

	/** {@inheritDoc} */
	@Override
	public byte[] getContent() {
		return content;
	}

	/** Not supported, as there are no other in-memory elements to refer to. */
	@Override
	public IContentAccessor createRelative(String relativePath) throws SolmeRioException {
		throw new SolmeRioException("Relative access not supported for in-memory content: " + relativePath);
	}

	/** {@inheritDoc} */
	@Override
	public String createRelativeUniformPath(String relativePath) {
		// Only the path is computed; createRelative gives no content for it.
		return UniformPathUtils.resolveRelativePath(uniformPath, relativePath);
	}
}
