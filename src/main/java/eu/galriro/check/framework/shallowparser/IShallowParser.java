package eu.galriro.check.framework.shallowparser;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.List;

/** A parser that turns a token stream into a shallow tree of entities (types, methods, statements). */
public interface IShallowParser {

	/** Parses the given tokens (a whole file) and returns the top-level entities. */
	List<ShallowEntity> parseTopLevel(List<IToken> tokens);
}
