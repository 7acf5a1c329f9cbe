package org.solmerio.engine.persistence.index.keyed.query;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.EKeyedObjectType;
import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState;
import org.solmerio.engine.persistence.index.keyed.query.engine.AttributeCollectingDescriberCompilationContext;
import org.solmerio.engine.persistence.index.keyed.query.engine.CompilationContextBase;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.parser.QueryParser;
import org.solmerio.engine.persistence.index.keyed.query.tree.IQuery;
import org.solmerio.engine.persistence.index.keyed.query.tree.ISubQueryComputer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.PairList;

/**
 * Helper class that handles query compilation while caching reusable results.
 * 
 * @param <T>
 *            the type of objects in the index
 */
class QueryHelper<T> {
    
    /** The queried index */
    private final KeyedObjectIndexBase<T> index;
    /** The describer for the object type */
    private final IKeyedObjectDescriber<T> describer;
    private final IQuery parsedQuery;
    /** List of flat attributes retrieved from DB */
    private final List<String> attributeNames;
    /** List of attribute-value pairs for exact value columns to retrieve from DB */
    private final PairList<String, String> exactValueColumns;
    /**
     * Maps attribute names to the index of the column in {@link #attributeNames},
     * followed by {@link #exactValueColumns}
     */
    private final Map<String, Integer> attributeIndex = new HashMap<>();
    /** Compilation context, which compiles predicates on frozen shallow object states */
    private final CompilationContextBase<TimedShallowObjectState> compilationContext = new CompilationContextBase<TimedShallowObjectState>() {

        @Override
        public EKeyedObjectType getAttributeType(String attribute) {
            return describer.getType(attribute);
        }

        @Override
        public Function<TimedShallowObjectState, String> getAttributeAccessor(String attribute,
                String comparisonValue) {
            Integer index = attributeIndex.get(attribute);
            // The position is resolved once at compile time, and the comparison value is not used.
            return state -> state.getFrozenValue(index);
        }
    };
    /** the compiled filter to be applied to the preprocessed objects */
    private final Predicate<TimedShallowObjectState> frozenObjectFilter;

    public QueryHelper(KeyedObjectIndexBase<T> index, String query, IQueryPreprocessor preprocessor)
            throws QueryParsingException, QueryCompilationException {

        this.index = index;
        this.parsedQuery = QueryParser.parse(query, preprocessor);
        this.describer = index.getDescriber();
        AttributeCollectingDescriberCompilationContext<T> context = 
                new AttributeCollectingDescriberCompilationContext<>(describer);
        // This compilation only collects which columns the index query must return. Its resulting
        // predicate is discarded.
        parsedQuery.compile(context);
        this.attributeNames = context.getMultiAccessedAttributes();
        this.exactValueColumns = context.getExactValueAttributes();

        // Column positions follow the order of the retrieved row: flat attributes come first, then
        // exact-value columns. For example, with [a, b] and [c], c gets position 2. An exact-value
        // entry overwrites a flat entry with the same name.
        for (int i = 0; i < attributeNames.size(); ++i) {
            attributeIndex.put(attributeNames.get(i), i);
        }
        for (int i = 0; i < exactValueColumns.size(); ++i) {
            attributeIndex.put(exactValueColumns.getFirst(i), attributeNames.size() + i);
        }
        
        // This must come after filling attributeIndex, because the accessors look up their column
        // position while compiling.
        this.frozenObjectFilter = parsedQuery.compile(compilationContext);
    }
    
    /**
     * Evaluates all computers inside the filter for the provided list of objects up to
     * the given timestamp. This is necessary since sub-query computers are updated on
     * events and therefore must be evaluated up to the current timestamp before running
     * the filter.
     */
    public void preEvaluateComputers(List<TimedShallowObjectState> objects, long queryTimestamp) {
    	List<ISubQueryComputer<TimedShallowObjectState>> computers = getSubQueryComputers();
    	List<Long> evaluationOffsets = new ArrayList<>(getPostChangeEvaluationOffsets());
    	// Adding 0 makes the object's own timestamps evaluated, and it keeps Collections.max from
    	// receiving an empty list.
    	evaluationOffsets.add(0L);
        // For example, a query time of 1000 with a largest offset of 300 starts at 700. A query
        // time of 200 with the same offset is clamped to 0.
        long firstEvaluatedTimestamp = Math.max(0, queryTimestamp - Collections.max(evaluationOffsets));
        for (TimedShallowObjectState object : objects) {
            Set<Long> evalTimestamps =
                calculateEvaluationTimestamps(queryTimestamp, firstEvaluatedTimestamp, evaluationOffsets, object);
            boolean wasAlwaysNullObject = true;

            // Sorting feeds the computers their states in chronological order.
            for (long timestamp : CollectionUtils.sort(evalTimestamps)) {
                object.freezeAt(timestamp);
                // Leading states with only null values are skipped until the first non-null state.
                // After that, null states are passed on to the computers.
                if (wasAlwaysNullObject && !object.hasNonNullFrozenValue()) {
                    continue;
                }
                wasAlwaysNullObject = false;

                for (ISubQueryComputer<TimedShallowObjectState> computer : computers) {
                    computer.updateState(object, timestamp);
                }
            }
        }
    }
    
    /** Calculates a set of all post-change evaluation timestamps for the given object state and limit on this time range */
	private static Set<Long> calculateEvaluationTimestamps(long queryTimestamp, long firstEvaluatedTimestamp,
			List<Long> evaluationOffsets, TimedShallowObjectState object) {
		Set<Long> evalTimestamps = new HashSet<>();
        // always include the start of the evaluated range with its offsets
        addTimestampWithOffsets(firstEvaluatedTimestamp, evaluationOffsets, firstEvaluatedTimestamp, queryTimestamp, evalTimestamps);
        // include each timestamp of the object plus all timestamps offset by the evaluation offsets
        for (long timestamp : object.getTimestamps()) {
        	addTimestampWithOffsets(timestamp, evaluationOffsets, firstEvaluatedTimestamp, queryTimestamp, evalTimestamps);
        }
		return evalTimestamps;
	}
	
	private static void addTimestampWithOffsets(long baseTimestamp, List<Long> offsets, long start, long end, Set<Long> result) {
		for (long offset : offsets) {
        	long evalTimestamp = baseTimestamp + offset;
            // Both ends are inclusive here, unlike the half-open interval used for trends.
            if (start <= evalTimestamp && evalTimestamp <= end) {
            	result.add(evalTimestamp);
            }
        }
	}
	
	/** Returns the list of computers for sub-queries */
	List<ISubQueryComputer<TimedShallowObjectState>> getSubQueryComputers() {
		return compilationContext.getSubQueryComputers();
	}
	
	/**
	 * This returns the set held by the context, so callers copy it before adding to it.
	 */
	public Set<Long> getPostChangeEvaluationOffsets() {
		return compilationContext.getPostChangeEvaluationOffsets();
	}
	
	/** Executes the query on the index and returns all objects matching the descriptive predicates */
	public List<TimedShallowObjectState> executeQuery(long timestamp) throws StorageException {
		// Only the columns collected during the first compilation are requested.
		return index.query(attributeNames, exactValueColumns, timestamp);
	}
	
	/**
	 * Returns a filter checking only the objects already retrieved with the correct attributes
	 * and already frozen to a certain timestamp.
	 */
	public Predicate<TimedShallowObjectState> getFrozenObjectFilter() {
		return frozenObjectFilter;
	}
}
