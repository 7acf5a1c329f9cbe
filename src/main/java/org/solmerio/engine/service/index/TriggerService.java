/*
 * Stores a project's triggers as named description strings in a TriggerIndex, and serves them
 * through the generic string-list service, whose create, read, update and delete steps call the
 * overridden hooks below. checkPreconditionsAndPermissions sets the triggerIndex field that every
 * other hook reads, so it has to run first for each query. A request for all elements with
 * graph=true does not list the triggers. It compiles every stored trigger and writes a Graphviz
 * DOT digraph: trigger nodes grouped by execution order and colored by concurrency, delta edges
 * between triggers, and optionally index nodes with read and write edges. With image=true the DOT
 * text is rendered to a PNG, and a plain-text message is returned if rendering fails.
 */
package org.solmerio.engine.service.index;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.imageio.ImageIO;

import org.solmerio.engine.index.core.TriggerIndex;
import org.solmerio.engine.index.core.trigger.BlockTrigger;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.core.trigger.TriggerCompilationException;
import org.solmerio.engine.index.core.trigger.TriggerCompiler;
import org.solmerio.engine.persistence.index.schema.IndexSchema;
import org.solmerio.engine.persistence.index.schema.SchemaEntry;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.base.StringListServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.ListMap;
import org.solmerio.lib.commons.collections.PairList;
import org.solmerio.lib.commons.color.ColorUtils;
import org.solmerio.lib.commons.graph.EGraphvizOutputFormat;
import org.solmerio.lib.commons.graph.GraphvizException;
import org.solmerio.lib.commons.graph.GraphvizGenerator;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * Service for managing (i.e. CRUD) all triggers for a project. The element types
 * are plain strings containing the trigger description.
 */
@ASolmeRioService(id = "triggers", type = ESolmeRioServiceType.CORE, scope = ESolmeRioServiceScope.PROJECT)
@ASolmeRioServiceDoc(description = "Service for managing (i.e. CRUD) all triggers for a project. "
		+ "The element types are plain strings containing the trigger description.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "graph", description = "If this parameter is "
				+ "'true' and no trigger name is given, instead of the names of all triggers a plain text file "
				+ "containing a GraphViz DOT description of the trigger graph is returned."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "image", description = "If this parameter is "
				+ "'true' and a graph is requested, the service tries to deliver the graph image instead of the "
				+ "DOT description."),
		@ASolmeRioServiceParameterDoc(methods = EHttpMethod.GET, name = "indexes", description = "If this parameter is "
				+ "'true' and a graph is requested, the read/written indexes are included in the "
				+ "graph.") })
public class TriggerService extends StringListServiceBase {

	/** The trigger index. */
	private TriggerIndex triggerIndex;

	/** {@inheritDoc} */
	@Override
	protected void checkPreconditionsAndPermissions(HttpQuery query) throws StorageException, ServiceException {
		// The admin check comes before the index is opened, so triggerIndex is only assigned once
		// the check returns normally.
		getPermissions().checkAdmin();
		// The field is reassigned on each query, so hooks always work on the index of the current
		// project.
		triggerIndex = openProjectIndex(TriggerIndex.class, null);
	}

	/** {@inheritDoc} */
	@Override
	protected String getElement(String elementName, HttpQuery query) throws StorageException {
		return triggerIndex.getValue(elementName);
	}

	/** {@inheritDoc} */
	@Override
	protected HttpResult elementsGetAllQuery(HttpQuery query) throws ServiceException, StorageException {
		// A false or absent graph parameter falls through to the ordinary name listing, so image
		// and indexes have no effect without graph.
		if (query.getBooleanParameter("graph")) {
			try {
				return dumpTriggerGraph(query.getBooleanParameter("image"), query.getBooleanParameter("indexes"));
			} catch (TriggerCompilationException e) {
				// If any single stored trigger fails to compile, the whole graph request becomes
				// an internal error.
				throw new InternalServiceException("Failed to construct the trigger graph.", e);
			}
		}
		return super.elementsGetAllQuery(query);
	}

	/**
	 * Dumps the triggers as a Graphviz text file or image. If generating the
	 * image fails, an error message is returned as plain text.
	 */
	private HttpResult dumpTriggerGraph(boolean requestsImage, boolean includeIndexes) throws StorageException,
			TriggerCompilationException {
		String triggerGraph = createTriggerGraph(includeIndexes);

		// Without an image request, the DOT source itself is the response, as plain text.
		if (!requestsImage) {
			return new HttpResult(EMimeType.PLAIN, triggerGraph);
		}
		try {
			// Graphviz renders the DOT text into an in-memory image, which ImageIO then encodes as
			// PNG bytes without touching the file system.
			BufferedImage image = new GraphvizGenerator().generateImage(triggerGraph);
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			// ImageIO.write takes an informal format name, and the PNG file extension serves as
			// that name here.
			ImageIO.write(image, EGraphvizOutputFormat.PNG.getFileExtension(), output);
			output.close();
			return new HttpResult(EMimeType.PNG, output.toByteArray());
		} catch (GraphvizException | IOException e) {
			// Rendering and encoding errors are returned as a readable text result rather than
			// thrown, so the client still gets a response.
			return new HttpResult(
					EMimeType.PLAIN,
					"Could not create image. "
							+ "Most likely, GraphViz is not installed on the server. You can also get the plain DOT "
							+ "graph by omitting the image parameter. Error message: " + e.getMessage());
		}
	}

	/** Creates the Graphviz graph description text. */
	private String createTriggerGraph(boolean includeIndexes) throws StorageException, TriggerCompilationException {
		StringBuilder builder = new StringBuilder();
		// This brace opens the whole digraph and is closed as the last step, after all nodes and
		// edges.
		builder.append("digraph {" + StringUtils.LINE_SEPARATOR);

		// Every stored name/description pair is compiled together, so the graph reflects the full
		// trigger set.
		PairList<String, String> rawTriggers = triggerIndex.getAllEntries();
		// compile triggers to their internal representation
		List<BlockTrigger> triggers = new TriggerCompiler(getProjectStorageSystem().getSchema(), getServiceInfo()
				.getSpecificationLoader(), getGlobalStorageSystem().getSchema())
				.compile(rawTriggers);
		// The outer cluster wraps the execution-order clusters and is closed right after the
		// nodes, so all edges are emitted at digraph level.
		builder.append("subgraph cluster_triggers { label=\"Triggers\";" + StringUtils.LINE_SEPARATOR);
		addTriggerNodes(triggers, builder);
		builder.append("}" + StringUtils.LINE_SEPARATOR);
		// Delta edges are always drawn, while index nodes and trigger-to-index edges appear only
		// when includeIndexes is set.
		addTriggerDeltaEdges(triggers, builder);
		if (includeIndexes) {
			addTriggerGraphIndexes(builder);
			addTriggerToIndexEdges(triggers, builder);
		}
		builder.append("}" + StringUtils.LINE_SEPARATOR);
		return builder.toString();
	}

	/** Adds one node per index of the project schema. */
	private void addTriggerGraphIndexes(StringBuilder builder) {
		IndexSchema schema = getProjectStorageSystem().getSchema();
		for (String indexName : schema.getEntryNames()) {
			SchemaEntry schemaEntry = schema.getEntry(indexName);
			// The node label shows the index name and, after a DOT line break, the last
			// '.'-separated part of its index class.
			String indexClass = StringUtils.getLastPart(schemaEntry.getIndexClass(), '.');
			builder.append("  \"" + indexName + "\"[shape=box, label=\"" + indexName + "\\n" + indexClass + "\"];"
					+ StringUtils.LINE_SEPARATOR);
		}
	}

	/** Adds one node per trigger */
	private static void addTriggerNodes(List<BlockTrigger> triggers, StringBuilder builder) {
		// An empty list adds no cluster at all, which also keeps the get(0) below from failing.
		if (triggers.isEmpty()) {
			return;
		}

		// Sorting in place puts equal execution orders next to each other, which a single pass
		// needs. For example, orders 2,0,2,1 become 0,1,2,2 and give clusters ex0, ex1 and ex2,
		// the last holding two nodes.
		Collections.sort(triggers, Comparator.comparing(BlockTrigger::getExecutionOrderIndex));

		// At least one trigger is present here, as an empty list returned above without any
		// cluster.
		int currentExecutionOrder = triggers.get(0).getExecutionOrderIndex();
		// The first cluster is opened before the loop, so the loop only has to close and reopen a
		// cluster when the order changes.
		builder.append("subgraph cluster_ex" + currentExecutionOrder + " { label=\"Execution Order "
				+ currentExecutionOrder + "\"; " + StringUtils.LINE_SEPARATOR);

		for (BlockTrigger trigger : triggers) {
			// Because the list is sorted ascending, an increase is the only change possible here.
			if (trigger.getExecutionOrderIndex() > currentExecutionOrder) {
				// open new execution cluster
				currentExecutionOrder = trigger.getExecutionOrderIndex();
				builder.append("  }" + StringUtils.LINE_SEPARATOR + "  subgraph cluster_ex" + currentExecutionOrder
						+ " { label=\"Execution Order " + currentExecutionOrder + "\"; " + StringUtils.LINE_SEPARATOR);

			}
			// The label is built over several appends, and its closing quote comes with the
			// fillcolor attribute.
			builder.append("  \"" + trigger.getName() + "\"[shape=ellipse,label=\"" + trigger.getName());

			// The Java string "\\n" emits a backslash-n, which DOT reads as a line break inside
			// the label.
			builder.append("\\nConcurrency: " + trigger.getConcurrency().name().toLowerCase());
			if (trigger.isPeriodic()) {
				// The period line is added only for periodic triggers.
				builder.append("\\nperiod: " + trigger.getPeriodSeconds());
			}

			// ISOLATED gives orange, OUTPUT_ISOLATED yellow and PARALLEL green, turned into an
			// HTML color string for DOT.
			String color = ColorUtils.toHtmlString(determineColor(trigger.getConcurrency()));
			builder.append("\",fillcolor=\"" + color + "\",style=filled];" + StringUtils.LINE_SEPARATOR);
		}

		// Closes the last execution-order cluster that the loop left open.
		builder.append("  }" + StringUtils.LINE_SEPARATOR);
	}

	/**
	 * Determines the node color from the concurrency settings of a trigger.
	 */
	private static Color determineColor(ETriggerConcurrency concurrency) {
		switch (concurrency) {
		case ISOLATED:
			return Color.ORANGE;
		case OUTPUT_ISOLATED:
			return Color.YELLOW;
		case PARALLEL:
			return Color.GREEN;
		default:
			// Any concurrency constant without a case here fails with an AssertionError, so a new
			// enum value needs its own color.
			throw new AssertionError("Unknown concurrency value: " + concurrency);
		}
	}

	/**
	 * Adds edges between triggers and the indexes they access.
	 */
	private static void addTriggerToIndexEdges(List<BlockTrigger> triggers, StringBuilder builder) {
		for (BlockTrigger trigger : triggers) {
			// Read-only stores point into the trigger in black, raw-read stores in grey25, and the
			// trigger points to the stores it writes in red.
			for (String store : trigger.getReadOnlyStores()) {
				builder.append("\"" + store + "\"->\"" + trigger.getName() + "\"[color=black];"
						+ StringUtils.LINE_SEPARATOR);
			}
			for (String store : trigger.getReadRawStores()) {
				builder.append("\"" + store + "\"->\"" + trigger.getName() + "\"[color=grey25];"
						+ StringUtils.LINE_SEPARATOR);
			}
			for (String store : trigger.getWriteStores()) {
				builder.append("\"" + trigger.getName() + "\"->\"" + store + "\"[color=red];" + StringUtils.LINE_SEPARATOR);
			}
		}
	}

	/**
	 * Adds edges between triggers and the triggers that define the deltas they
	 * process.
	 */
	private static void addTriggerDeltaEdges(List<BlockTrigger> triggers, StringBuilder builder) {

		// A first pass maps each store name to every trigger that writes it, so that the second
		// pass can look up writers by store.
		ListMap<String, String> writers = new ListMap<>();
		for (BlockTrigger trigger : triggers) {
			for (String store : trigger.getWriteStores()) {
				writers.add(store, trigger.getName());
			}
		}

		for (BlockTrigger trigger : triggers) {
			for (String store : trigger.getExpectedDeltaStoreNames()) {
				List<String> writingTriggers = writers.getCollection(store);
				// A store that no trigger writes produces no delta edge.
				if (CollectionUtils.isNullOrEmpty(writingTriggers)) {
					continue;
				}
				// Each writer gets its own blue edge labeled with the store. If A and B both write
				// "x" and C expects deltas from "x", both A->C and B->C are emitted.
				for (String writingTrigger : writingTriggers) {
					builder.append("\"" + writingTrigger + "\"->\"" + trigger.getName() + "\"[color=blue, label=\""
							+ store + "\"];" + StringUtils.LINE_SEPARATOR);
				}
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	protected String[] listElementNames() throws StorageException {
		return CollectionUtils.toArray(triggerIndex.getAllKeys(), String.class);
	}

	/** {@inheritDoc} */
	@Override
	protected String[] listElements() throws StorageException {
		// Returns only the description strings, taken as the second element of each stored entry.
		return triggerIndex.getAllEntries().extractSecondList().toArray(new String[0]);
	}

	/** {@inheritDoc} */
	@Override
	protected void deleteElement(String elementName, HttpQuery query) throws StorageException {
		triggerIndex.removeValue(elementName);
	}

	/** {@inheritDoc} */
	@Override
	protected void putElement(String elementName, String element) throws StorageException {
		triggerIndex.setValue(elementName, element);
	}
}
