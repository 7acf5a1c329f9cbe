package org.solmerio.engine.controlflowgraph.heuristics;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Deque;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.controlflowgraph.DataflowConfiguration;
import org.solmerio.engine.controlflowgraph.VariableReadWriteInfo;
import org.solmerio.engine.controlflowgraph.VariableWrite;
import org.solmerio.engine.controlflowgraph.VariableWrite.EVariabeWriteType;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IControlFlowRule;
import org.solmerio.engine.controlflowgraph.heuristics.rules.IControlFlowRule.Result;
import org.solmerio.engine.controlflowgraph.utils.matcher.IShallowEntityMatcher;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Base class of the data flow heuristics. Subclasses provide the control flow rules and the executables of a file;
 * this class builds the graphs and finds the variables read and written by the tokens of a node (def-use analysis).
 * Declared variables are tracked in nested scopes that the rules open and close.
 */
public abstract class DataflowHeuristicBase implements IDataFlowHeuristic {

	/** Assignment operators. */
	private static final Set<ETokenType> ASSIGNMENTS = EnumSet.of(ETokenType.EQ, ETokenType.PLUSEQ,
			ETokenType.MINUSEQ, ETokenType.MULTEQ, ETokenType.DIVEQ, ETokenType.MODEQ, ETokenType.ANDEQ,
			ETokenType.OREQ, ETokenType.XOREQ, ETokenType.POWEREQ);

	/** Operators that access a member of the preceding expression. */
	private static final Set<ETokenType> MEMBER_ACCESS = EnumSet.of(ETokenType.DOT, ETokenType.ARROW,
			ETokenType.POINTERTO, ETokenType.DOUBLE_COLON, ETokenType.SCOPE, ETokenType.EQGT);

	/** Built-in type keywords that may precede a declared variable. */
	private static final Set<ETokenType> TYPE_KEYWORDS = EnumSet.of(ETokenType.INT, ETokenType.LONG,
			ETokenType.SHORT, ETokenType.BYTE, ETokenType.CHAR, ETokenType.BOOLEAN, ETokenType.BOOL, ETokenType.FLOAT,
			ETokenType.DOUBLE, ETokenType.STRING, ETokenType.VAR, ETokenType.DECIMAL, ETokenType.OBJECT,
			ETokenType.UINT, ETokenType.ULONG, ETokenType.USHORT, ETokenType.SBYTE, ETokenType.UCHAR, ETokenType.FINAL,
			ETokenType.CONST);

	/** Tokens ending the value expression of an assignment. */
	private static final Set<ETokenType> VALUE_END = EnumSet.of(ETokenType.SEMICOLON, ETokenType.COMMA,
			ETokenType.RPAREN);

	/** ABAP words (scanned as identifiers) after which a type follows. */
	private static final Set<String> ABAP_TYPE_WORDS = new HashSet<>(Arrays.asList("TYPE", "LIKE", "REF"));

	/** ABAP statements starting a procedure, followed by its name. */
	private static final Set<String> ABAP_PROCEDURE_WORDS = new HashSet<>(
			Arrays.asList("METHOD", "FORM", "FUNCTION", "MODULE"));

	/** ABAP words introducing the parameters of a form. */
	private static final Set<String> ABAP_PARAMETER_WORDS = new HashSet<>(
			Arrays.asList("USING", "CHANGING", "TABLES"));

	/** The language. */
	private final ELanguage language;

	/** The configuration. */
	private final DataflowConfiguration dataflowConfiguration;

	/** The variables declared in the open scopes, innermost first. */
	private final Deque<Set<String>> scopes = new ArrayDeque<>();

	/** Constructor. */
	protected DataflowHeuristicBase(ELanguage language, DataflowConfiguration dataflowConfiguration) {
		this.language = language;
		this.dataflowConfiguration = dataflowConfiguration;
	}

	/** Returns the rules, in the order they are tried; the last one should match every entity. */
	protected abstract PairList<IShallowEntityMatcher, IControlFlowRule> getRules(
			DataflowConfiguration dataflowConfiguration);

	/** Opens a new scope for variable declarations. */
	public void openNewScope() {
		scopes.push(new HashSet<>());
	}

	/** Closes the innermost scope; its variables are no longer known. */
	public void closeCurrentScope() {
		// ArrayDeque.pop throws NoSuchElementException on an empty deque, so rules must pair every
		// close with an earlier open.
		scopes.pop();
	}

	/** {@inheritDoc} */
	@Override
	public ControlFlowGraph createControlFlowGraph(String name, List<ShallowEntity> entities,
			Set<VariableWrite> fileScopeVariables) throws SolmeRioException {
		// The instance is reused across graphs. Dropping old scopes keeps a previous executable's
		// declarations from leaking in, and the fresh outer scope gives addWrite a scope to
		// declare into.
		scopes.clear();
		openNewScope();
		DataFlowContext context = new DataFlowContext(this);
		ControlFlowCreator creator = new ControlFlowCreator(getRules(dataflowConfiguration), context);
		Result result = creator.transform(entities);
		// A single synthetic exit joins every leaving node, so the graph has exactly one exit
		// whether the code has several returns or none.
		ControlFlowNode exitNode = context.createSyntheticNode();
		for (ControlFlowNode node : context.getLeavingNodes(result.getExitNodes())) {
			ControlFlowNode.link(node, exitNode);
		}
		Set<String> fileScopeNames = fileScopeVariables.stream().map(VariableWrite::getChangedVariable)
				.collect(Collectors.toSet());
		return new ControlFlowGraph(name, entities, result.getEntryNode(), exitNode, fileScopeNames);
	}

	/**
	 * Finds the variables read, dereferenced and written by the given tokens of a node. Declared variables are added
	 * to the innermost scope.
	 */
	public VariableReadWriteInfo getReadWriteInfo(List<IToken> tokens) {
		VariableReadWriteInfo info = new VariableReadWriteInfo();
		for (int i = 0; i < tokens.size(); i++) {
			if (tokens.get(i).getType() != ETokenType.IDENTIFIER) {
				continue;
			}
			ETokenType previous = typeAt(tokens, i - 1);
			ETokenType next = typeAt(tokens, i + 1);
			String name = tokens.get(i).getText();
			// Skipped: member names after ".", "->" and the like; a name followed by "(" unless it
			// is declared in an open scope, since that is taken as a call; and ABAP type and
			// procedure names.
			if (MEMBER_ACCESS.contains(previous) || (next == ETokenType.LPAREN && !isDeclared(name))
					|| isAbapTypeOrProcedureName(tokens, i)) {
				continue;
			}
			boolean declaration = isDeclaration(tokens, i);
			int operator = i + 1;
			// ABAP inline declaration DATA(x) = 1: for tokens DATA ( x ) = 1, x sits at index 2,
			// so the operator is at index 4, not 3.
			if (declaration && previous == ETokenType.LPAREN && next == ETokenType.RPAREN) {
				operator = i + 2;
				next = typeAt(tokens, operator);
			}
			// In ABAP "=" also compares, so only statement-start targets count. Only a plain "="
			// has its value classified.
			if (ASSIGNMENTS.contains(next) && isAssignmentTarget(tokens, i)) {
				VariableWrite write = new VariableWrite(name, EVariabeWriteType.OTHER, null);
				if (next == ETokenType.EQ) {
					write = createWrite(name, tokens, operator + 1);
				} else {
					// A compound assignment such as "x += 1" reads the old value before writing
					// it.
					info.getReads().add(name);
				}
				addWrite(info, write, declaration);
			} else if (next == ETokenType.PLUSPLUS || next == ETokenType.MINUSMINUS
					|| previous == ETokenType.PLUSPLUS || previous == ETokenType.MINUSMINUS) {
				// Increment and decrement read and write the variable, and are never definitions.
				info.getReads().add(name);
				addWrite(info, new VariableWrite(name), false);
			} else if (declaration) {
				addWrite(info, new VariableWrite(name, EVariabeWriteType.EMPTY, null), true);
			} else if (next != ETokenType.IDENTIFIER || language == ELanguage.ABAP) {
				info.getReads().add(name);
				// A read is also a dereference when followed by member access or "[". In ABAP "."
				// ends the statement, so it does not count there.
				if (MEMBER_ACCESS.contains(next) && !(language == ELanguage.ABAP && next == ETokenType.DOT)
						|| next == ETokenType.LBRACK) {
					info.getDereferences().add(name);
				}
			}
		}
		return info;
	}

	/** Adds a write as definition or assignment; definitions declare the variable in the innermost scope. */
	private void addWrite(VariableReadWriteInfo info, VariableWrite write, boolean definition) {
		if (definition) {
			info.getDefinitions().add(write);
			// The scope stack is only empty after more closes than opens. The definition is still
			// recorded but not scoped.
			if (!scopes.isEmpty()) {
				scopes.peek().add(write.getChangedVariable());
			}
		} else {
			info.getAssignments().add(write);
		}
	}

	/** Returns whether the variable is declared in one of the open scopes. */
	private boolean isDeclared(String name) {
		return scopes.stream().anyMatch(scope -> scope.contains(name));
	}

	/**
	 * Returns whether the ABAP identifier at the index names no variable: the TYPE and LIKE additions and the types
	 * following them, or the name of a procedure in its head (METHOD m, FORM f, ...).
	 */
	private boolean isAbapTypeOrProcedureName(List<IToken> tokens, int index) {
		if (language != ELanguage.ABAP) {
			return false;
		}
		String text = tokens.get(index).getText();
		// ABAP words arrive as identifiers in any case. Locale.ROOT keeps upper-casing independent
		// of the default locale, for example a Turkish dotless i.
		if (ABAP_TYPE_WORDS.contains(text.toUpperCase(Locale.ROOT))) {
			return true;
		}
		if (index > 0 && ABAP_TYPE_WORDS.contains(tokens.get(index - 1).getText().toUpperCase(Locale.ROOT))) {
			return true;
		}
		// In "REF TO name" the name after TO is a type.
		if (index > 1 && typeAt(tokens, index - 1) == ETokenType.TO
				&& "REF".equalsIgnoreCase(tokens.get(index - 2).getText())) {
			return true;
		}
		// Only index 1 is a procedure name, as in "METHOD m."; later identifiers in the head are
		// parameters.
		return index == 1 && ABAP_PROCEDURE_WORDS.contains(tokens.get(0).getText().toUpperCase(Locale.ROOT));
	}

	/** Returns whether the identifier at the given index is declared by the tokens. */
	private boolean isDeclaration(List<IToken> tokens, int index) {
		ETokenType previous = typeAt(tokens, index - 1);
		// DATA x and the inline DATA(x) declare in every language.
		if (previous == ETokenType.DATA
				|| (previous == ETokenType.LPAREN && typeAt(tokens, index - 2) == ETokenType.DATA)) {
			return true;
		}
		if (language == ELanguage.ABAP) {
			// && binds tighter than ||. Two cases count: a name after ":" or "," in a statement
			// starting with DATA (chained "DATA: a, b."), or a name right after USING, CHANGING or
			// TABLES in a procedure head.
			return (previous == ETokenType.COLON || previous == ETokenType.COMMA)
					&& typeAt(tokens, 0) == ETokenType.DATA || index > 1
					&& ABAP_PARAMETER_WORDS.contains(tokens.get(index - 1).getText().toUpperCase(Locale.ROOT))
					&& ABAP_PROCEDURE_WORDS.contains(tokens.get(0).getText().toUpperCase(Locale.ROOT));
		}
		// Other languages: a name after a type name, a built-in type keyword or "[]" is declared,
		// as in "Foo x", "int x" and "int[] x".
		return previous == ETokenType.IDENTIFIER || TYPE_KEYWORDS.contains(previous)
				|| previous == ETokenType.RBRACK && typeAt(tokens, index - 2) == ETokenType.LBRACK;
	}

	/**
	 * Returns whether the identifier followed by an assignment operator is written. In ABAP, "=" also compares, so
	 * only identifiers starting a statement (or chain part, or inline declaration) are written.
	 */
	private boolean isAssignmentTarget(List<IToken> tokens, int index) {
		if (language != ELanguage.ABAP) {
			return true;
		}
		ETokenType previous = typeAt(tokens, index - 1);
		// A null previous type means the identifier starts the token list, that is, the statement.
		return previous == null || previous == ETokenType.COLON || previous == ETokenType.COMMA
				|| (previous == ETokenType.LPAREN && typeAt(tokens, index - 2) == ETokenType.DATA);
	}

	/** Creates the write of a plain assignment, classifying the value starting at the given index. */
	private static VariableWrite createWrite(String name, List<IToken> tokens, int valueStart) {
		int end = valueStart;
		int depth = 0;
		// The value ends at the first ";", "," or ")" outside nested parentheses, or at a trailing
		// ABAP ".". For "x = f(a, b);" the value is f ( a , b ).
		while (end < tokens.size() && (depth > 0 || !VALUE_END.contains(tokens.get(end).getType()))
				&& !(end == tokens.size() - 1 && tokens.get(end).getType() == ETokenType.DOT)) {
			ETokenType type = tokens.get(end).getType();
			if (type == ETokenType.LPAREN) {
				depth++;
			} else if (type == ETokenType.RPAREN) {
				depth--;
			}
			end++;
		}
		List<IToken> value = tokens.subList(Math.min(valueStart, end), end);
		// Classification: "x = null" gives NULL, "x = y" gives VARIABLE with source y, "x = 5" or
		// "x = new Foo()" gives VALUE, and "x = a + b" gives OTHER. If "=" is the last token, the
		// value is empty and the result is OTHER.
		if (value.size() == 1) {
			IToken token = value.get(0);
			if (token.getType() == ETokenType.NULL || token.getType() == ETokenType.NULL_LITERAL) {
				return new VariableWrite(name, EVariabeWriteType.NULL, null);
			}
			if (token.getType() == ETokenType.IDENTIFIER) {
				return new VariableWrite(name, EVariabeWriteType.VARIABLE, token.getText());
			}
			if (token.getType().isLiteral()) {
				return new VariableWrite(name, EVariabeWriteType.VALUE, null);
			}
		}
		if (!value.isEmpty() && value.get(0).getType() == ETokenType.NEW) {
			return new VariableWrite(name, EVariabeWriteType.VALUE, null);
		}
		return new VariableWrite(name, EVariabeWriteType.OTHER, null);
	}

	/** Returns the type of the token at the index or null if out of bounds. */
	private static ETokenType typeAt(List<IToken> tokens, int index) {
		// Out-of-range neighbours give null, which equals no token type. EnumSet.contains(null)
		// returns false, so the first and last tokens need no special cases.
		if (index < 0 || index >= tokens.size()) {
			return null;
		}
		return tokens.get(index).getType();
	}
}
