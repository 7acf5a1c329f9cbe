package org.solmerio.engine.persistence.index.keyed.query;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.solmerio.engine.persistence.index.keyed.IKeyedObjectDescriber;
import org.solmerio.engine.persistence.index.keyed.KeyedObjectIndexBase;
import org.solmerio.engine.persistence.index.keyed.TimedShallowObjectState;
import org.solmerio.engine.persistence.index.keyed.query.engine.DescriberCompilationContext;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryCompilationException;
import org.solmerio.engine.persistence.index.keyed.query.error.QueryParsingException;
import org.solmerio.engine.persistence.index.keyed.query.lexer.IQueryPreprocessor;
import org.solmerio.engine.persistence.index.keyed.query.parser.QueryParser;
import org.solmerio.engine.persistence.index.keyed.query.tree.ISubQueryComputer;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;

/**
 * This class contains several methods to work with the query language.
 */
public class QueryEngine {
	
	/** Filters the provided objects */
    public static <T> List<T> select(Collection<T> objects, IKeyedObjectDescriber<T> describer, String query)
            throws QueryParsingException, QueryCompilationException {
    	// The query is parsed without a preprocessor and compiled directly against the describer,
    	// so the filter works on the given in-memory objects rather than on index rows.
    	Predicate<T> filter = QueryParser.parse(query).compile(new DescriberCompilationContext<>(describer));
    	return CollectionUtils.filter(objects, filter);
    }
    
    /** Finds the ids of the objects in the index that match the given query */
    public static <T> List<String> selectIds(KeyedObjectIndexBase<T> index, String query)
        throws StorageException, QueryCompilationException, QueryParsingException {

        // One below Long.MAX_VALUE, used as the query time so that every recorded state in the
        // index is visible.
        return selectIds(index, query, 9223372036854775806L, IQueryPreprocessor.empty());
    }

    /**
     * Finds the ids of the objects in the index visible at the provided
     * timestamp that match the given query
     */
    public static <T> List<String> selectIds(KeyedObjectIndexBase<T> index, String query,
                                             long timestamp, IQueryPreprocessor preprocessor)
        throws QueryCompilationException, QueryParsingException, StorageException {

    	QueryHelper<T> queryHelper = new QueryHelper<>(index, query, preprocessor);
        // The computers must be brought up to the query time before filtering, because the
        // compiled filter reads their state.
        List<TimedShallowObjectState> objects = queryHelper.executeQuery(timestamp);
        queryHelper.preEvaluateComputers(objects, timestamp);
        // Each object is left frozen at its latest evaluation timestamp, and the filter tests that
        // frozen state.
        return CollectionUtils.filterAndMap(objects, queryHelper.getFrozenObjectFilter(), TimedShallowObjectState::getId);
    }

    /**
     * Finds the number of objects matching the query for each timestamp recorded in
     * the index between 0 and the largest supported timestamp.
     */
    public static <T> PairList<Long, Double> selectTrend(KeyedObjectIndexBase<T> index, String query)
            throws StorageException, QueryCompilationException, QueryParsingException {
    	
    	// The start time is excluded, so a change recorded at exactly 0 only shows up in the
    	// initial selection and not as its own trend point.
    	return selectTrend(index, query, 0, 9223372036854775806L, IQueryPreprocessor.empty());
    }
    
    /**
     * Finds the total amount of objects matching the query for each timestamp in the interval
     * (startTime, endTime] for which an object in the index has either changed or
     * needed to be (re)evaluated due to a post-change evaluation offset of a sub-query.
     */
    public static <T> PairList<Long, Double> selectTrend(KeyedObjectIndexBase<T> index, String query, long startTime, long endTime, IQueryPreprocessor preprocessor)
    		throws StorageException, QueryCompilationException, QueryParsingException {
    	
    	QueryHelper<T> queryHelper = new QueryHelper<>(index, query, preprocessor);
    	TrendExtractionHelper trendHelper = new TrendExtractionHelper(queryHelper, startTime, endTime);
    	PairList<Long, Double> trend = new PairList<Long, Double>();

    	// Timestamps are visited in ascending order because the count is updated incrementally.
    	// Each entry is the count after applying every update registered at that timestamp.
    	for (long timestamp : trendHelper.getOrderedTimestamps()) {
    		trendHelper.updateForTimestamp(timestamp);
    		trend.add(timestamp, (double)trendHelper.getCount());
    	}
    	
    	return trend;
    }
    
    /** Helper class for the trend extraction logic */
    private static class TrendExtractionHelper {
    	
    	private final List<TimedShallowObjectState> objects;
        private final Predicate<TimedShallowObjectState> filter;
    	private int count = 0;
    	private boolean[] selected;
    	private final ListMap<Long, Integer> objectsByTimestamp = new ListMap<>();
    	private final List<ISubQueryComputer<TimedShallowObjectState>> computers;
    	
    	public <T> TrendExtractionHelper(QueryHelper<T> queryHelper, long startTime, long endTime) throws StorageException {
    		
    		// Objects are fetched as visible at the end time so that objects created inside the
    		// interval are included. At the start time they have no non-null frozen value and
    		// start unselected.
    		objects = queryHelper.executeQuery(endTime);
        	filter = queryHelper.getFrozenObjectFilter();
        	selected = new boolean[objects.size()];
            // This must run before the initialization below, because the initial selection tests
            // the state frozen at the start time.
            queryHelper.preEvaluateComputers(objects, startTime);
            computers = queryHelper.getSubQueryComputers();
            // The offsets are copied so that adding 0 does not change the set held by the
            // compilation context.
            List<Long> postChangeOffsets = new ArrayList<>(queryHelper.getPostChangeEvaluationOffsets());
            // timestamps from the object itself should be included in any case
            if (!postChangeOffsets.contains(0L)) {
            	postChangeOffsets.add(0L);
            }
            initializeForStartTime(startTime, endTime, postChangeOffsets);
    	}
    	
    	public List<Long> getOrderedTimestamps() {
    		return CollectionUtils.sort(objectsByTimestamp.getKeys());
    	}

    	/** Initializes data structures according to a given start time */
    	private void initializeForStartTime(long startTime, long endTime, List<Long> postChangeOffsets) {
    		
    		for (int i = 0; i < objects.size(); ++i) {
    			initializeObject(i, startTime, endTime, postChangeOffsets);
    		}
    		
    		// if no changes happened in the interval (startTime, endTime],
    		// all objects are updated once at the start time instead
    		if (objectsByTimestamp.getKeys().isEmpty() && startTime > 1L) {
    			for (int i = 0; i < objects.size(); ++i) {
    				objectsByTimestamp.add(startTime, i);
    			}
    		}
    	}
    	
    	/** Initializes an object as matching (or not) at start time and adds all timestamps based on it */
    	private void initializeObject(int index, long startTime, long endTime, List<Long> postChangeOffsets) {
    		TimedShallowObjectState object = objects.get(index);
            // An object counts only once it has a non-null frozen value at the start time. The
            // count always equals the number of true entries in selected.
            selected[index] = object.hasNonNullFrozenValue() && filter.test(object);
            if (selected[index]) {
            	count++;
            }

            // initialize timestamps where the object needs a sub-query state update
            for (long timestamp : object.getTimestamps()) {
            	for (long offset : postChangeOffsets) {
	            	// For example, with a change at 100, offsets {0, 50} and the interval (90,
	            	// 200], the object is registered at 100 and 150. With a start of 120, it is
	            	// registered only at 150.
	            	long pseudoTimestamp = timestamp + offset;
	            	// The start time is excluded because the state at the start time is already
	            	// covered by the initial selection.
	            	if (pseudoTimestamp > startTime && pseudoTimestamp <= endTime) {
	            		objectsByTimestamp.add(pseudoTimestamp, index);
	            	}
            	}
            }
    	}
    	
    	/**
    	 * Updates all objects registered at the given timestamp with respect to the filter.
    	 */
    	public void updateForTimestamp(long timestamp) {
    		// An index can appear more than once at one timestamp when different change and offset
    		// pairs coincide. Repeated updates leave the count correct because only selection
    		// transitions change it.
    		for (int i : objectsByTimestamp.getCollection(timestamp)) {
                TimedShallowObjectState object = objects.get(i);

                // The object is frozen first because both the computers and the filter read the
                // frozen values.
                object.freezeAt(timestamp);
                for (ISubQueryComputer<TimedShallowObjectState> computer : computers) {
                	computer.updateState(object, timestamp);
                }

                boolean newSelected = filter.test(object);
                if (newSelected != selected[i]) {
                    if (newSelected) {
                        count++;
                    } else {
                        count--;
                    }
                    selected[i] = newSelected;
                }
            }
    	}
    	
    	public int getCount() {
    		return count;
    	}
    }
}
