/*
 * Suppresses a dead-store finding when its statement pre-decrements the reported variable
 * directly. isFiltered passes the statement's tokens to a helper, which scans them with a fixed
 * token pattern and compares each captured identifier with the variable name.
 */
package com.melnevo.index.dataflow.filters;

import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.util.tokens.TokenPattern;
import eu.galriro.check.framework.util.tokens.TokenPatternMatch;

import java.util.EnumSet;
import java.util.List;

import org.solmerio.engine.controlflowgraph.ControlFlowGraph;
import org.solmerio.engine.controlflowgraph.ControlFlowNode;
import org.solmerio.engine.sourcecode.resource.ITokenElement;

/**
 * Filters dead stores of a variable that result from a pre-decrement of that variable.
 */
public class PreDecrementDeadStoreFilter implements IFalsePositiveFilter {

    /**
     * Matches "--" followed by an identifier captured as group 0, unless that identifier is
     * followed by a dot, arrow, opening bracket or opening parenthesis. So "--x" matches, but
     * "--x.y", "--a[0]" and "--f()" do not.
     */
    private static final TokenPattern PRE_DECREMENT_PATTERN = new TokenPattern()
            .sequence(ETokenType.MINUSMINUS)
            .sequence(ETokenType.IDENTIFIER)
            .group(0)
            .notFollowedBy(EnumSet.of(ETokenType.DOT, ETokenType.ARROW, ETokenType.LBRACK, ETokenType.LPAREN));

    @Override
    public boolean isFiltered(ITokenElement node, List<ShallowEntity> fileEntities, ControlFlowGraph cfg,
                              ControlFlowNode statement, String variable) {
        return containsPreDecrementStore(statement.getTokens(), variable);
    }

    private static boolean containsPreDecrementStore(List<IToken> tokens, String variable) {
        // The comparison is exact and case-sensitive. Any single matching identifier returns true.
        // If there is no match, including when the token list is empty, the result is false.
        for (TokenPatternMatch match : PRE_DECREMENT_PATTERN.findAll(tokens)) {
            if (match.groupString(0).equals(variable)) {
                return true;
            }
        }
        return false;
    }
}
