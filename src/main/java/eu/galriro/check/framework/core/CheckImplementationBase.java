package eu.galriro.check.framework.core;

import eu.galriro.check.framework.scanner.ETokenType.ETokenClass;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.lib.commons.assertion.CCSMAssert;

/**
 * Base class of all checks. A check is instantiated once (see {@link ACheck}) and then run on one element after the
 * other via {@link #handleElement(ICheckContext)}; it reports findings through the {@link #context}.
 */
public abstract class CheckImplementationBase {

	/** The context of the element currently checked. */
	protected ICheckContext context;

	/** Sets the context of the given element and runs the check on it. */
	public void handleElement(ICheckContext context) throws CheckException {
		// The field is replaced for every element, so findings created in execute always go to the
		// element currently handled.
		CCSMAssert.isNotNull(context);
		this.context = context;
		execute();
	}

	/** Runs the check on the element of the {@link #context}. */
	public abstract void execute() throws CheckException;

	/**
	 * Selects the entities below the given entity matching an XPath expression over the entity tree. Element names
	 * are {@link eu.galriro.check.framework.shallowparser.framework.EShallowEntityType} names; supported are the
	 * axes {@code /}, {@code //}, {@code .}, the tests {@code *} and {@code node()}, unions ({@code |}) and
	 * predicates with {@code and}, {@code or}, {@code not(..)}, nested paths and the functions
	 * {@code subtype('s')}, {@code name-matches('regex')} and {@code modifiers('m')}. Absolute paths start at the
	 * topmost ancestor of the entity. The result is in document order.
	 */
	protected List<ShallowEntity> select(ShallowEntity entity, String xPath) throws CheckException {
		CCSMAssert.isNotNull(entity);
		// The expression is tokenized and parsed on every call. Unsupported syntax fails here with
		// a CheckException.
		List<ShallowEntity> matches = new XPathParser(xPath).parse().apply(entity);
		// Zero or one match is already in document order, so the walk over the whole tree is
		// skipped.
		if (matches.size() < 2) {
			return matches;
		}
		// Membership is by identity, so distinct entities that compare equal are still told apart.
		Set<ShallowEntity> selected = identitySet();
		selected.addAll(matches);
		List<ShallowEntity> ordered = new ArrayList<>();
		// Reordering walks the entire tree from its top, so the cost grows with the tree, not with
		// the number of matches. Top-level entities of a DocumentRootShallowEntity are their own
		// top, because that root never becomes their parent.
		ShallowEntity top = top(entity);
		// collect adds only children, so the top itself must be added first or it could never be
		// kept.
		ordered.add(top);
		collect(top, true, ordered);
		ordered.removeIf(candidate -> !selected.contains(candidate));
		return ordered;
	}

	/** Creates a finding covering the given token. */
	protected void createFinding(String message, IToken token) throws CheckException {
		context.createFindingForOffsets(message, token.getOffset(), token.getEndOffset());
	}

	/** Creates a finding covering the given entity. */
	protected void createFinding(String message, ShallowEntity entity) throws CheckException {
		context.createFindingForOffsets(message, entity.getStartOffset(), entity.getEndOffset());
	}

	/** Creates a finding on the first line of the given entity. */
	protected void createFindingOnFirstLine(String message, ShallowEntity entity) throws CheckException {
		context.createFindingForLines(message, entity.getStartLine(), entity.getStartLine());
	}

	/** Returns the topmost ancestor of the entity (or the entity itself). */
	private static ShallowEntity top(ShallowEntity entity) {
		while (entity.getParent() != null) {
			entity = entity.getParent();
		}
		return entity;
	}

	/** Adds the children (or all descendants, in document order) of the entity to the list. */
	private static void collect(ShallowEntity entity, boolean descendants, List<ShallowEntity> result) {
		// Pre-order: each child comes before its own descendants, which is document order.
		for (ShallowEntity child : entity.getChildren()) {
			result.add(child);
			if (descendants) {
				collect(child, true, result);
			}
		}
	}

	/** Creates a set comparing entities by identity. */
	private static Set<ShallowEntity> identitySet() {
		return Collections.newSetFromMap(new IdentityHashMap<>());
	}

	/** Parses an XPath expression into a function from the context entity to the selected entities. */
	private static final class XPathParser {

		/** Pattern for one token of an expression. */
		private static final Pattern TOKEN = Pattern
				.compile("\\s*(//|/|\\.|\\||\\[|\\]|\\(|\\)|'[^']*'|\"[^\"]*\"|\\*|[A-Za-z_][\\w-]*)\\s*");

		/** The expression. */
		private final String xPath;

		/** The tokens of the expression. */
		private final List<String> tokens = new ArrayList<>();

		/** Index of the next token. */
		private int position = 0;

		/** Constructor. */
		private XPathParser(String xPath) throws CheckException {
			this.xPath = xPath;
			Matcher matcher = TOKEN.matcher(xPath);
			// Each match also consumes the whitespace around a token. Every alternative is
			// non-empty, so the index always advances. An empty expression gives no tokens and
			// fails later in next().
			for (int index = 0; index < xPath.length(); index = matcher.end()) {
				// The region starts at the current index, so lookingAt only accepts a token right
				// there. Any unknown character aborts the parse.
				if (!matcher.region(index, xPath.length()).lookingAt()) {
					throw new CheckException("Unsupported XPath expression at " + index + ": " + xPath);
				}
				tokens.add(matcher.group(1));
			}
		}

		/** Parses the whole expression. */
		private Function<ShallowEntity, List<ShallowEntity>> parse() throws CheckException {
			Function<ShallowEntity, List<ShallowEntity>> union = parseUnion();
			// Leftover tokens are an error, e.g. "METHOD)" fails on ')'.
			if (position < tokens.size()) {
				throw new CheckException("Unexpected '" + tokens.get(position) + "' in XPath " + xPath);
			}
			return union;
		}

		/** Parses paths separated by '|'. */
		private Function<ShallowEntity, List<ShallowEntity>> parseUnion() throws CheckException {
			List<Function<ShallowEntity, List<ShallowEntity>>> paths = new ArrayList<>();
			paths.add(parsePath());
			while (accept("|")) {
				paths.add(parsePath());
			}
			if (paths.size() == 1) {
				return paths.get(0);
			}
			return entity -> {
				Set<ShallowEntity> seen = identitySet();
				List<ShallowEntity> result = new ArrayList<>();
				// Duplicates are dropped by their first occurrence, in path order. The result is
				// not in document order; select restores that.
				paths.forEach(path -> path.apply(entity).stream().filter(seen::add).forEach(result::add));
				return result;
			};
		}

		/** Parses a location path. */
		private Function<ShallowEntity, List<ShallowEntity>> parsePath() throws CheckException {
			// Checked before '.' is consumed, so "./X" and ".//X" are relative, while "/X" and
			// "//X" start at the topmost ancestor.
			boolean absolute = peek("/") || peek("//");
			// A lone '.' selects the context entity itself, so the predicate "[.]" is always true.
			if (accept(".") && !peek("/") && !peek("//")) {
				return Collections::singletonList;
			}
			List<Function<List<ShallowEntity>, List<ShallowEntity>>> steps = new ArrayList<>();
			boolean descendants = accept("//");
			if (!descendants) {
				accept("/");
			}
			steps.add(parseStep(descendants));
			while (peek("/") || peek("//")) {
				steps.add(parseStep(next().equals("//")));
			}
			return entity -> {
				// Relative paths start at the context entity, so a plain "X" selects its children
				// named X.
				List<ShallowEntity> current = Collections.singletonList(absolute ? top(entity) : entity);
				for (Function<List<ShallowEntity>, List<ShallowEntity>> step : steps) {
					current = step.apply(current);
				}
				return current;
			};
		}

		/** Parses a step (node test and predicates) on the child or descendant axis. */
		private Function<List<ShallowEntity>, List<ShallowEntity>> parseStep(boolean descendants)
				throws CheckException {
			String test = next();
			// "node()" selects any entity type, like '*'.
			if (test.equals("node")) {
				expect("(");
				expect(")");
				test = "*";
			} else if (!test.equals("*") && !Character.isLetter(test.charAt(0))) {
				throw new CheckException("Expected node test instead of '" + test + "' in XPath " + xPath);
			}
			String name = test;
			List<Predicate<ShallowEntity>> predicates = new ArrayList<>();
			while (accept("[")) {
				predicates.add(parseOr());
				expect("]");
			}
			return entities -> {
				Set<ShallowEntity> seen = identitySet();
				List<ShallowEntity> candidates = new ArrayList<>();
				// Descendant sets of nested context entities overlap; the seen set removes the
				// repeated candidates.
				entities.forEach(entity -> collect(entity, descendants, candidates));
				// Type names are compared case-sensitively with the enum constant names. All
				// predicates must hold for a candidate to be kept.
				candidates.removeIf(candidate -> !(name.equals("*") || candidate.getType().name().equals(name))
						|| !predicates.stream().allMatch(predicate -> predicate.test(candidate)) || !seen.add(candidate));
				return candidates;
			};
		}

		/** Parses a disjunction. */
		private Predicate<ShallowEntity> parseOr() throws CheckException {
			// Because parseOr builds on parseAnd, 'and' binds tighter than 'or'.
			Predicate<ShallowEntity> result = parseAnd();
			while (accept("or")) {
				result = result.or(parseAnd());
			}
			return result;
		}

		/** Parses a conjunction. */
		private Predicate<ShallowEntity> parseAnd() throws CheckException {
			Predicate<ShallowEntity> result = parseUnary();
			while (accept("and")) {
				result = result.and(parseUnary());
			}
			return result;
		}

		/** Parses a parenthesized expression, function call or path (true if it selects anything). */
		private Predicate<ShallowEntity> parseUnary() throws CheckException {
			if (accept("(")) {
				Predicate<ShallowEntity> result = parseOr();
				expect(")");
				return result;
			}
			String function = position < tokens.size() ? tokens.get(position) : "";
			// A name directly followed by '(' is a function call. "node" is excluded so that
			// "node()" is still parsed as a path step.
			if (position + 1 < tokens.size() && tokens.get(position + 1).equals("(") && !function.equals("node")) {
				position += 2;
				if (function.equals("not")) {
					// not(..) wraps a full disjunction, e.g. "not(A or B)".
					Predicate<ShallowEntity> negated = parseOr().negate();
					expect(")");
					return negated;
				}
				String argument = next();
				if (!argument.startsWith("'") && !argument.startsWith("\"")) {
					throw new CheckException("Expected string argument of " + function + " in XPath " + xPath);
				}
				// This strips the quotes; there are no escapes. For example, "'a b'" gives "a b".
				String value = argument.substring(1, argument.length() - 1);
				expect(")");
				return createFunction(function, value);
			}
			Function<ShallowEntity, List<ShallowEntity>> path = parsePath();
			// A nested path is evaluated relative to the candidate and is true when it selects
			// anything.
			return entity -> !path.apply(entity).isEmpty();
		}

		/** Creates the predicate for a function call with a string argument. */
		private Predicate<ShallowEntity> createFunction(String function, String value) throws CheckException {
			switch (function) {
			case "subtype":
				// An entity without a subtype never matches.
				return entity -> value.equals(entity.getSubtype());
			case "name-matches":
				// The pattern is compiled once at parse time and must match the whole name,
				// ignoring case. An invalid regex raises PatternSyntaxException rather than
				// CheckException.
				Pattern pattern = Pattern.compile(value, Pattern.CASE_INSENSITIVE);
				return entity -> entity.getName() != null && pattern.matcher(entity.getName()).matches();
			case "modifiers":
				// Only the entity's own start tokens that are keywords count, compared ignoring
				// case.
				return entity -> entity.ownStartTokens().stream().anyMatch(token -> token.getText()
						.equalsIgnoreCase(value) && token.getType().getTokenClass() == ETokenClass.KEYWORD);
			default:
				throw new CheckException("Unsupported function " + function + " in XPath " + xPath);
			}
		}

		/** Returns whether the next token is the given one. */
		private boolean peek(String token) {
			return position < tokens.size() && tokens.get(position).equals(token);
		}

		/** Consumes the next token if it is the given one. */
		private boolean accept(String token) {
			if (peek(token)) {
				position++;
				return true;
			}
			return false;
		}

		/** Consumes the given token or fails. */
		private void expect(String token) throws CheckException {
			if (!accept(token)) {
				throw new CheckException("Expected '" + token + "' in XPath " + xPath);
			}
		}

		/** Consumes and returns the next token. */
		private String next() throws CheckException {
			if (position >= tokens.size()) {
				throw new CheckException("Unexpected end of XPath " + xPath);
			}
			return tokens.get(position++);
		}
	}
}
