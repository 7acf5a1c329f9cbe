package com.melnevo.index.testcoverage;

import eu.galriro.check.framework.scanner.ELanguage;
import eu.galriro.check.framework.scanner.ETokenType;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.IShallowParser;
import eu.galriro.check.framework.shallowparser.ShallowParserException;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.SubTypeNames;
import eu.galriro.check.framework.shallowparser.TokenStreamUtils;
import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;
import eu.galriro.check.framework.shallowparser.util.ShallowParsingUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.solmerio.engine.commons.CommonUtils;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ISolmeRioLogger;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.sourcecode.coverage.volume.CodeBranch;
import org.solmerio.engine.sourcecode.coverage.volume.ConditionalStatementSubtypes;
import org.solmerio.engine.sourcecode.coverage.volume.CoverableVolumeUtils;
import org.solmerio.engine.sourcecode.coverage.volume.condition.Condition;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ConditionParserFactory;
import org.solmerio.engine.sourcecode.coverage.volume.condition.IConditionExtractor;
import org.solmerio.engine.sourcecode.coverage.volume.condition.ISubConditionParser;
import org.solmerio.engine.sourcecode.shallowparser.preprocessor.ctc.BranchBasedCtcSkipPragmaFilter;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.collections.CollectionUtils;

/**
 * Analyzer that determines the code branches for a given element.
 */
public class CoverableBranchAnalyzer {

    /**
     * Receives warnings for parse failures and skipped entities, and an error for conditional
     * subtypes that no handler covers.
     */
    private final ISolmeRioLogger logger;

    /**
     * Creates a new coverable branch analyzer.
     * @param logger The logger for logging messages.
     */
    public CoverableBranchAnalyzer(ISolmeRioLogger logger) {
        this.logger = logger;
    }

    /**
     * Determines the branches of the given code element.
     * @param tokenElement The code element to get the branches for.
     * @return The branches of the element.
     * @throws SolmeRioException If a problem occurs while determining the branches
     */
    public CoverableBranchInfo getBranchInfo(TokenElementInfo tokenElement) throws SolmeRioException {
        ELanguage language = tokenElement.getLanguage();
        // Precondition: an unsupported language fails this assertion before any parsing is done.
        CCSMAssert.isTrue(ConditionalStatementSubtypes.supportsLanguage(language),
                "Language " + tokenElement.getLanguage().getReadableName() + " not supported. Element: "
                        + tokenElement.getUniformPath());
        List<CodeBranch> branches = determineAndFilterBranches(tokenElement.getUniformPath(), getEntities(tokenElement),
                language);

        return new CoverableBranchInfo(branches.size(), branches);
    }

    private List<ShallowEntity> getEntities(TokenElementInfo tokenElement) {
        // When the path check holds, the element's text is scanned and parsed as C++ whatever the
        // element's own language is.
        if (CoverableVolumeUtils.useCoverableVolumeFilterForCpp(tokenElement.getUniformPath())) {
            try {
                IShallowParser parser = ShallowParserFactory.createParser(ELanguage.CPP);
                List<IToken> tokens = ScannerUtils.getTokens(tokenElement.getText(), ELanguage.CPP);
                return parser.parseTopLevel(tokens);
            } catch (ShallowParserException e) {
                // A parse failure is only logged, and control falls through to the entities
                // already stored on the element.
                logger.warn("Could not parse " + tokenElement.getUniformPath(), e);
            }
        }
        return tokenElement.getShallowEntities();
    }

    /** Same as {@link #determineBranches(String, ELanguage, List, IConditionExtractor, ISubConditionParser)}, but
     * filters for coverage markers. */
    List<CodeBranch> determineAndFilterBranches(String uniformPath, List<ShallowEntity> entities, ELanguage language)
            throws SolmeRioException {
        // The extractor and sub-condition parser are created once per call and shared by every
        // statement of every method.
        IConditionExtractor conditionExtractor = ConditionParserFactory.createConditionExtractor(language);
        ISubConditionParser subConditionParser = ConditionParserFactory.createSubConditionParser(language);

        List<CodeBranch> branches = determineBranches(uniformPath, language, entities, conditionExtractor,
                subConditionParser);

        return filterBranches(language, entities, branches);
    }

    /** Removes all branches excluded by coverage markers (C++ only). */
    private static List<CodeBranch> filterBranches(ELanguage language, List<ShallowEntity> entities,
                                                   List<CodeBranch> branches) {
        // Only C++ is filtered; for any other language the unfiltered list instance is returned
        // unchanged.
        if (language == ELanguage.CPP) {
            BranchBasedCtcSkipPragmaFilter filter = new BranchBasedCtcSkipPragmaFilter(branches);
            // The selection result is discarded; the traversal is run so the filter visits the
            // entities, and the filter then supplies the remaining branches.
            ShallowEntityTraversalUtils.selectEntities(entities, filter);
            return filter.getBranches();
        }
        return branches;
    }

    /**
     * Determines the branches of the given entities.
     *
     * @param uniformPath The path of the file to determine branches for
     * @param entities The entities to analyze
     * @return All branches of the entities
     */
    private List<CodeBranch> determineBranches(String uniformPath, ELanguage language,
                                               List<ShallowEntity> entities, IConditionExtractor conditionExtractor,
                                               ISubConditionParser subConditionParser) {
        List<CodeBranch> branches = new ArrayList<>();
        List<ShallowEntity> methods = ShallowEntityTraversalUtils.listEntitiesOfType(entities,
                EShallowEntityType.METHOD);

        for (ShallowEntity method : methods) {
            List<ShallowEntity> statements = ShallowEntityTraversalUtils.listEntitiesOfType(method.getChildren(),
                    EShallowEntityType.STATEMENT);

            // A method gets its own branch only if it has statements or is a C++ constructor with
            // an initializer list, so an empty function contributes no branch at all.
            if (!statements.isEmpty() || isCppConstructorWithInitializerList(language, method)) {
                // The method branch is appended before the branches of its statements, so each
                // method's branches follow it in the list.
                CodeBranch branch = new CodeBranch(method);
                branches.add(branch);
            }

            for (ShallowEntity entity : statements) {
                try {
                    // A failure on one statement is logged and that statement is skipped; the
                    // remaining statements and methods are still processed.
                    addBranchesFromEntity(entity, branches, conditionExtractor, subConditionParser);
                } catch (SolmeRioException e) {
                    logger.warn(String.format(
                            "Coverable branch determination failed for an entity in [%s]. [Skipping entity: %s]",
                            uniformPath, entity), e);
                }
            }
        }
        return branches;
    }

    /** Checks if the given entity has a C/C++ constructor initializer list. */
    private static boolean isCppConstructorWithInitializerList(ELanguage language, ShallowEntity method) {
        // The constructor counts as having an initializer list when a colon appears among the
        // method's own start tokens; -1 means no colon was found.
        return ShallowParsingUtils.isCppConstructor(language, method) && TokenStreamUtils.firstTokenOfType(
                method.ownStartTokens(), ETokenType.COLON) != -1;
    }

    /**
     * @return true, iff the statement starts with the Ada tokens {@code exit when}
     */
    public static boolean isExitWhen(ShallowEntity entity) {
        // Only the first two included tokens are checked, so any statement beginning with those
        // two tokens matches.
        return TokenStreamUtils.startsWith(entity.includedTokens(), ETokenType.EXIT, ETokenType.WHEN);
    }

    /**
     * Extracts branches from the given entity.
     */
    private void addBranchesFromEntity(ShallowEntity entity, List<CodeBranch> branches,
                                               IConditionExtractor conditionExtractor, ISubConditionParser subConditionParser) throws SolmeRioException {
        // Empty entities yield no branches, and this return comes before the next steps read one
        // of the entity's tokens.
        if (entity.isEmpty()) {
            return;
        }

        String entitySubtype = entity.getSubtype();
        // The language is taken from the entity's own tokens, not from the caller.
        ELanguage language = CollectionUtils.getAny(entity.includedTokens()).getLanguage();
        // Because && binds tighter than ||, an Ada exit-when is handled as conditional without a
        // condition check. A conditional whose condition has no sub-conditions, such as a loop
        // with a constant condition, fails this test and falls through to the other branches.
        if (ConditionalStatementSubtypes.isConditionalStatement(entity)
                && hasNonConstantSubCondition(entity, conditionExtractor, subConditionParser)
                || language == ELanguage.ADA && isExitWhen(entity)) {
            handleConditionalBlock(entity, branches);
        } else if (language == ELanguage.ADA && "case".equalsIgnoreCase(entitySubtype)) {
            handleAdaCase(entity, branches);
        } else if ((language == ELanguage.CPP || language == ELanguage.CS || language == ELanguage.JAVA)
                && "switch".equals(entitySubtype)) {
            handleClikeSwitch(entity, branches);
        } else if (CommonUtils.isOneOf(language, ELanguage.JAVA, ELanguage.CS) && "catch".equals(entitySubtype)) {
            handleCatchBlock(entity, branches);
        }
    }

    /**
     * Checks whether the condition of the given entity has sub-conditions. Returns true if no condition could be
     * extracted.
     */
    private static boolean hasNonConstantSubCondition(ShallowEntity entity, IConditionExtractor conditionExtractor,
                                                      ISubConditionParser subConditionParser) throws SolmeRioException {
        // A null condition yields true, so a conditional whose condition cannot be extracted still
        // gets its branches.
        Condition condition = conditionExtractor.extractCondition(entity);
        if (condition == null) {
            return true;
        }
        List<Condition> subConditions = subConditionParser.getSubConditions(condition);
        // An empty sub-condition list is treated as a constant condition, so the statement gets no
        // conditional branches.
        return !subConditions.isEmpty();
    }

    /**
     * Extracts branches from C-style switch entities
     */
    private static void handleClikeSwitch(ShallowEntity entity, List<CodeBranch> branches) {

        // This flag merges consecutive labels into one branch: for case 1: case 2: with no
        // statement between them, only the first label opens a branch.
        boolean previousWasCaseOrDefault = false;
        CodeBranch currentBranch = null;

        for (ShallowEntity child : entity.getChildren()) {
            // Any non-meta child, such as a statement, clears the flag, so the next label starts a
            // new branch.
            if (child.getType() != EShallowEntityType.META) {
                previousWasCaseOrDefault = false;
                continue;
            }

            // Preprocessor meta entities are skipped without touching the flag, so a directive
            // between two labels does not split them.
            if (child.getSubtype().startsWith("#")) {
                continue;
            }

            switch (child.getSubtype()) {
            case "case":
                currentBranch = createNewBranchIfNecessary(branches, previousWasCaseOrDefault, currentBranch, child);
                previousWasCaseOrDefault = true;
                break;

            case "default":
                currentBranch = createNewBranchIfNecessary(branches, previousWasCaseOrDefault, currentBranch, child);
                previousWasCaseOrDefault = true;
                break;

            // Any other meta entity clears the flag, just like a statement.
            default:
                previousWasCaseOrDefault = false;
                break;
            }
        }

        if (currentBranch != null) {
            currentBranch.setEndLine(entity.getEndLine() - 1);
            branches.add(currentBranch);
        }
    }

    private static CodeBranch createNewBranchIfNecessary(List<CodeBranch> branches,
                                                         boolean previousWasCaseOrDefault, CodeBranch currentBranch, ShallowEntity child) {
        if (!previousWasCaseOrDefault) {
            if (currentBranch != null) {
                currentBranch.setEndLine(child.getStartLine() - 1);
                branches.add(currentBranch);
            }
            currentBranch = new CodeBranch(child);
        }
        // When no new branch is opened, the same branch is returned so the caller keeps extending
        // it.
        return currentBranch;
    }

    /**
     * Handles Ada case
     */
    private static void handleAdaCase(ShallowEntity entity, List<CodeBranch> branches) {
        boolean hadWhenOthers = false;
        for (ShallowEntity child : entity.getChildren()) {
            // Each when alternative becomes its own branch, spanning that alternative's entity.
            if (child.getType() == EShallowEntityType.STATEMENT && "when".equalsIgnoreCase(child.getSubtype())) {
                branches.add(new CodeBranch(child));

                List<IToken> includedTokens = child.includedTokens();
                // The second token being OTHERS marks a when others alternative; a one-token
                // alternative is not checked.
                if (includedTokens.size() > 1 && includedTokens.get(1).getType() == ETokenType.OTHERS) {
                    hadWhenOthers = true;
                }
            }
        }
        if (!hadWhenOthers) {
            // Without an explicit others alternative, a branch labelled "others" on the case
            // entity stands for the implicit fall-through.
            branches.add(new CodeBranch(entity, "others"));
        }
    }

    /** Handles catches */
    private static void handleCatchBlock(ShallowEntity entity, List<CodeBranch> branches) {
        // A catch yields a single branch with decision true that spans the whole catch entity;
        // there is no false counterpart.
        CodeBranch branchForTrue = new CodeBranch(entity, true);
        branchForTrue.setStartLine(entity.getStartLine());
        branchForTrue.setEndLine(entity.getEndLine());
        branches.add(branchForTrue);
    }

    /** Handles conditional blocks such as if, while, Ada-exit. */
    private void handleConditionalBlock(ShallowEntity entity, List<CodeBranch> branches) {
        // The true branch is always added first; only the false branch depends on the subtype.
        CodeBranch branchForTrue = new CodeBranch(entity, true);
        branches.add(branchForTrue);
        // The subtype lists are checked in this order, so a subtype found in the if-condition
        // names never reaches the loop handling.
        if (CommonUtils.isOneOf(entity.getSubtype(), SubTypeNames.IF_CONDITION_SUB_TYPE_NAMES)) {
            handleFalseBranchOfIfConditionStatement(entity, branches, branchForTrue);
        } else if (CommonUtils.isOneOf(entity.getSubtype(), SubTypeNames.LOOP_SUB_TYPE_NAMES)) {
            handleFalseBranchOfLoopWithCondition(entity, branches, branchForTrue);
        } else if ("exit".equals(entity.getSubtype())) {
            handleFalseBranchOfAdaExit(entity, branches, branchForTrue);
        } else {
            // unhandled case. Should never happen, unless the filter is wrong.
            logger.error("Incomplete conditional handling! Unsupported sub type: " + entity.getSubtype());
        }
    }

    /**
     * Handles false branches of Ada exit statements.
     */
    private static void handleFalseBranchOfAdaExit(ShallowEntity entity, List<CodeBranch> branches,
                                                   CodeBranch branchForTrue) {
        CodeBranch branchForFalse = new CodeBranch(entity, false);

        boolean branchExists = false;

        if (entity.getParent() != null) {
            // The false branch covers the lines after the true branch up to the line before the
            // parent's end line; a true branch ending at 10 inside a parent ending at 12 gives a
            // false branch of 11 to 11.
            int startLine = branchForTrue.getEndLine() + 1;
            int endLine = entity.getParent().getEndLine() - 1;

            if (startLine <= endLine) {
                branchForFalse.setStartLine(startLine);
                branchForFalse.setEndLine(endLine);
                branchExists = true;
            }
        }

        // With no parent, or no lines between the two bounds, the false branch is marked not
        // present and linked to the true branch as its counterpart.
        if (!branchExists) {
            branchForFalse.markBranchAsNotPresent();
            branchForFalse.setCounterBranch(branchForTrue);
        }

        branches.add(branchForFalse);
    }

    private static void handleFalseBranchOfIfConditionStatement(ShallowEntity entity, List<CodeBranch> branches,
                                                                CodeBranch branchForTrue) {
        // The following siblings are taken from the parent's child list, so they are the
        // statements after this one on the same nesting level.
        List<ShallowEntity> followingStatements = getFollowingStatementsOnSameLevel(entity);

        if ("elsif".equals(entity.getSubtype())) {
            // elsif subentities will be handled by previous if/elsif.
            return;
        }

        // When an else if follows, the false branch is left to the last member of the chain, which
        // then covers any final else.
        if (getFollowingElseIf(followingStatements) != null) {
            return;
        }

        // Only subtypes listed as conditional if-forms get a false branch; other if-condition
        // subtypes end with the true branch alone.
        if (CommonUtils.isOneOf(entity.getSubtype(), SubTypeNames.IF_CONDITION_CONDITIONAL_SUB_TYPE_NAMES)) {
            CodeBranch branchForFalse = new CodeBranch(entity, false);

            // handle both cases: if else, and if without else
            ShallowEntity elseEntity = getFollowingElse(followingStatements);
            int startLine;
            int endLine;
            if (elseEntity == null) {
                branchForFalse.markBranchAsNotPresent();
                startLine = branchForTrue.getEndLine();
                endLine = startLine;
            } else {
                // With an else, the false branch spans exactly the else entity's lines.
                startLine = elseEntity.getStartLine();
                endLine = elseEntity.getEndLine();
            }
            branchForFalse.setStartLine(startLine);
            branchForFalse.setEndLine(endLine);
            // Unlike in the Ada exit handler, the counter branch is set whether or not an else
            // exists.
            branchForFalse.setCounterBranch(branchForTrue);
            branches.add(branchForFalse);
        }
    }

    private static void handleFalseBranchOfLoopWithCondition(ShallowEntity entity, List<CodeBranch> branches,
                                                             CodeBranch branchForTrue) {
        // A loop's false branch is never a real block: it is always marked not present on the true
        // branch's end line, so a true range of 133-135 gives a false branch of 135 to 135.
        int line = branchForTrue.getEndLine();
        CodeBranch branchForFalse = new CodeBranch(entity, false);
        branchForFalse.markBranchAsNotPresent();
        branchForFalse.setStartLine(line);
        branchForFalse.setEndLine(line);
        branchForFalse.setCounterBranch(branchForTrue);
        branches.add(branchForFalse);
    }

    private static List<ShallowEntity> getFollowingStatementsOnSameLevel(ShallowEntity entity) {
        if (entity.getParent() == null) {
            // A top-level entity has no siblings, so no else or else if can be found for it.
            return Collections.emptyList();
        }
        List<ShallowEntity> statementsOnSameLevel = entity.getParent().getChildren();
        int indexOfEntity = statementsOnSameLevel.indexOf(entity);
        // If the entity is missing from its parent's children, the whole child list is searched
        // instead of an empty tail.
        if (indexOfEntity == -1) {
            return statementsOnSameLevel;
        }
        // The result is a view of the parent's list, not a copy; the callers here only read it.
        return statementsOnSameLevel.subList(indexOfEntity + 1, statementsOnSameLevel.size());
    }

    private static ShallowEntity getFollowingElseIf(List<ShallowEntity> followingStatements) {
        return getFollowingElementOfConditional(followingStatements, "else if");
    }

    private static ShallowEntity getFollowingElse(List<ShallowEntity> followingStatements) {
        return getFollowingElementOfConditional(followingStatements, "else");
    }

    private static ShallowEntity getFollowingElementOfConditional(List<ShallowEntity> followingStatements,
                                                                  String subTypeName) {
        for (ShallowEntity entity : followingStatements) {
            // A later if starts a new statement, so the search stops there; in if A {} if B {}
            // else {} the else is not matched to the first if.
            if ("if".equals(entity.getSubtype())) {
                return null;
            }
            if (subTypeName.equals(entity.getSubtype())) {
                return entity;
            }
        }
        return null;
    }

    /** Holds the coverable branch information. */
    public static final class CoverableBranchInfo {

        /** The number of coverable branches. */
        private final int volume;
        /** The coverable branches. */
        private final List<CodeBranch> codeBranches;

        /**
         * Create {@link CoverableBranchInfo} object.
         * @param volume The number of coverable branches.
         * @param codeBranches The coverable branches.
         */
        public CoverableBranchInfo(int volume, List<CodeBranch> codeBranches) {
            this.volume = volume;
            this.codeBranches = codeBranches;
        }

        /** Returns the number of coverable branches. */
        public int getVolume() {
            return volume;
        }

        /** Returns the coverable branches. */
        public List<CodeBranch> getCodeBranches() {
            return codeBranches;
        }
    }
}
