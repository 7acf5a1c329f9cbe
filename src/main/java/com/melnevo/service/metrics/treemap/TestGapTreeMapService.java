package com.melnevo.service.metrics.treemap;

import com.melnevo.index.testgap.ETestGapState;
import com.melnevo.index.testgap.TestGapInfo;
import com.melnevo.service.testgap.TestGapServiceBase;
import com.melnevo.service.testgap.TestGapServiceOptions;

import java.util.Collections;
import java.util.List;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CounterSet;
import org.solmerio.lib.commons.treemap.ITreeMapNode;
import org.solmerio.lib.commons.treemap.MixedTreeMapAlgorithm;
import org.solmerio.lib.commons.visitor.VisitorUtils;

/**
 * Service that creates a {@link TreeMapNode} including the methods belonging to each uniform path. I execution data is
 * available, this data will be added.
 */
@ASolmeRioService(id = TestGapTreeMapService.SERVICE_NAME, scope = ESolmeRioServiceScope.PROJECT, type = ESolmeRioServiceType.WEB_UI)
@ASolmeRioServiceDoc(description = "Service that returns a Test Gap treemap or an error string if one of the referenced projects is not "
		+ "accessible for the requester. For each method in the project, the treemap shows whether it was tested after "
		+ "its last change within the reference time frame. If the execution only mode is activated, the treemap "
		+ "indicates whether a method got tested within the specified time range at all. The query target must be a "
		+ "uniform path or empty. Only the methods under that path will be considered.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "(TestGapTreeMapWrapper|String)", description = "Returns a Test Gap treemap or an error message in case of permission problems.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "width", description = "The width for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "height", description = "The height for the treemap to layout."),
		@ASolmeRioServiceParameterDoc(name = "excludeUnchangedMethods", description = "If true, only changed methods will be returned.") })
public class TestGapTreeMapService extends TestGapServiceBase {

	/** Service name constant. */
	public static final String SERVICE_NAME = "tga-treemap";

	/**
	 * Name of the service parameter which defines if the executions of unchanged methods should be hidden or not.
	 */
	protected static final String EXCLUDE_UNCHANGED_METHODS_PARAMETER_NAME = "excludeUnchangedMethods";

	// Per-request state is held in a field, so one service instance must not handle concurrent
	// queries.
	private TreeMapOptions options;

	/*
	 * Creates a treemap based on the base class and optionally gives a summary whether the project has a sufficient Test
	 * Gap coverage.
	 */
	@Override
	public HttpResult processTestGapQuery(HttpQuery query) throws ServiceException, StorageException {
		// Must be set before buildTreeMapNodes, which reads the options field.
		this.options = new TreeMapOptions(this, query);

		List<TestGapInfo> testGapInfos = createTestGapInfosHandlingIssueId(options.partitions, options.pathPrefix,
				options.baselineCommit.getTimestamp(), options.readAccessAtEndCommit());

		CounterSet<ETestGapState> stateCounter = new CounterSet<>();
		MethodBasedTreeMapNode treemap = createTreeMap(testGapInfos, stateCounter);
		// The ratio is taken from the counts before layout, and layout does not change those
		// counts.
		double ratio = calculateRatio(options.executionOnly, stateCounter);
		new MixedTreeMapAlgorithm().layout(treemap, TreeMapServiceBase.getDimension(query));

		return serializeWrapperToHttp(new TestGapTreeMapWrapper(treemap, stateCounter, ratio), query);
	}

	/**
	 * Serialize a {@link TestGapTreeMapWrapper} to an {@link HttpResult} depending on the query parameters.
	 */
	private HttpResult serializeWrapperToHttp(TestGapTreeMapWrapper wrapper, HttpQuery query) {
		if (query.isJSONQuery()) {
			return new HttpResult(EMimeType.JSON, wrapper.serializeToJson());
		}
		return serializeObjectToHttp(wrapper, query);
	}

	/**
	 * Creates the Test Gap treemap from the given {@link TestGapInfo}s. Additionally, records the node counts per state
	 * in the stateCounter.
	 */
	public MethodBasedTreeMapNode createTreeMap(List<TestGapInfo> testGapInfos, CounterSet<ETestGapState> stateCounter)
			throws StorageException {
		// Leaves hold method areas, while file and directory nodes start at 0; the aggregation
		// fills in their sums before any scaling.
		MethodBasedTreeMapNode rootNode = buildTreeMapNodes(testGapInfos, stateCounter);
		rootNode.recalculateAreaAggregates();
		scaleAbapBwNodes(rootNode);
		return rootNode;
	}

	/**
	 * If the BW Objects node exists and its area is more than 50% but less than 100% of all nodes, we scale the area
	 * of the BW object nodes down to the area of all remaining nodes, so that it doesn't dominate the treemap.
	 */
	private static void scaleAbapBwNodes(MethodBasedTreeMapNode rootNode) {

		TreeMapNodeBase<Void> bwRootNode = rootNode.getChild("BW Objects");
		if (bwRootNode == null) {
			return;
		}

		double rootArea = rootNode.getArea();
		double bwArea = bwRootNode.getArea();
		// Skip when BW is at most half, or when it is the whole tree, because then nonBwArea would
		// be 0 and every area would collapse.
		if (bwArea <= rootArea * 0.5 || bwArea == rootArea) {
			return;
		}

		double nonBwArea = rootArea - bwArea;
		// For example, root 100 and BW 80 give a factor of 20/80 = 0.25, so BW shrinks to 20,
		// equal to the rest.
		double scaleFactor = nonBwArea / bwArea;
		VisitorUtils.visitLeaves(bwRootNode, ITreeMapNode::getChildren, node -> {
			MethodBasedTreeMapNode treemapNode = (MethodBasedTreeMapNode) node;
			treemapNode.setArea(treemapNode.getArea() * scaleFactor);
		});
		// Only the leaves were scaled, so the sums of intermediate nodes are stale until they are
		// recalculated.
		rootNode.recalculateAreaAggregates();
	}

	/**
	 * Processes a list of {@link TestGapInfo}s and converts them into a treemap which can be rendered. In the meantime,
	 * count the state values. It is assumed that the state counter was not filled before calling this method.
	 *
	 * @return The root node of the treemap
	 */
	private MethodBasedTreeMapNode buildTreeMapNodes(List<TestGapInfo> entries, CounterSet<ETestGapState> stateCounter)
			throws StorageException {
		// This sorts the caller's list in place, which fixes the order of children in the tree.
		Collections.sort(entries);

		MethodBasedTreeMapNode root = new MethodBasedTreeMapNode();

		for (TestGapInfo entry : entries) {
			ETestGapState nodeState = getNodeState(entry, options.baselineCommit.getTimestamp(), options.executionOnly,
					options.crossAnnotationIndexes);

			// Hidden unchanged methods are also left out of the state counter, so the ratio only
			// reflects the methods that are shown.
			if (nodeState == ETestGapState.UNCHANGED && options.shouldHideUnchangedMethods) {
				continue;
			}

			stateCounter.inc(nodeState);

			MethodBasedTreeMapNode fileNode = MethodBasedTreeMapNode.findOrCreateNode(root, entry.getUniformPath());
			fileNode.addChild(createMethodNode(entry, nodeState));
		}

		return root;
	}

	private static MethodBasedTreeMapNode createMethodNode(TestGapInfo entry, ETestGapState nodeState) {
		String methodName = "";
		if (entry.getMethodInfo() != null) {
			methodName = entry.getMethodInfo().getMethodName();
		}
		return new MethodBasedTreeMapNode(entry.getUniformPath(),
				entry.getAssociatedRegion(), methodName, entry.getAssociatedRegion().getLength(),
				nodeState);
	}

	private class TreeMapOptions extends TestGapServiceOptions {
		final boolean shouldHideUnchangedMethods;

		private TreeMapOptions(TestGapTreeMapService service, HttpQuery query) throws StorageException,
				ServiceException {
			super(service, query);
			// Read after super, so the base options are already parsed when this flag is read.
			this.shouldHideUnchangedMethods = query.getBooleanParameter(EXCLUDE_UNCHANGED_METHODS_PARAMETER_NAME);
		}
	}
}
