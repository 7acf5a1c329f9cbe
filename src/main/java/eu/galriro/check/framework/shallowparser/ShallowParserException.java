package eu.galriro.check.framework.shallowparser;

/** Thrown if no shallow parser can be provided, e.g. for an unsupported language. */
public class ShallowParserException extends Exception {

	/** Version for serialization. */
	private static final long serialVersionUID = 1L;

	/** Constructor. */
	public ShallowParserException(String message) {
		// Only the message is kept; no cause is chained.
		super(message);
	}
}
