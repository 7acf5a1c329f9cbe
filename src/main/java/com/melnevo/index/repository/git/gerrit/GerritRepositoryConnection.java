package com.melnevo.index.repository.git.gerrit;

import com.melnevo.index.repository.git.GitCommitGraphNode;
import com.melnevo.index.repository.git.GitRepositoryConnection;
import com.melnevo.index.repository.git.GitRepositoryInfoIndex;
import com.melnevo.index.repository.git.gerrit.data.ChangeInfo;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.commons.pattern.IncludeExcludeAntPatternSupport;
import org.solmerio.engine.commons.pattern.IncludeExcludeRegexSupport;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.index.configuration.model.ERestClientAuthenticationMode;
import org.solmerio.engine.index.repository.RepositoryException;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;
import org.eclipse.jgit.lib.AnyObjectId;
import org.eclipse.jgit.lib.Ref;
import org.eclipse.jgit.transport.RefSpec;

/**
 * A connection to Gerrit repositories.
 * <p>
 * The connector constructs pseudo branches from code reviews and labels the commits in gerrit-like branches and compares
 * sequence numbers of the review branches to determine the ordering amongst the branches. To properly integrate these
 * review branches in the commit graph, it linearizes the commits in each review branch and creates a pseudo merge
 * commit right after the git merge commit of the review finally landed, linking the review branch to that commit.<br/>
 * The pseudo merges are necessary, since otherwise, the review branches would just float free from the main commit
 * graph and would be at no place relative to the commits other than main, making e.g. finding the nearest ancestor
 * branch impossible. The tracking procedure also relies on parent/child relationships of the graph nodes to track
 * findings and evolution, so it would also break otherwise.
 */
public class GerritRepositoryConnection extends GitRepositoryConnection {

	/** A general prefix for all branches that are extracted from Gerrit. */
	public static final String GERRIT_BRANCH_PREFIX = "gerrit-";

	/**
	 * The Change-Id value must start with a word character followed by hex digits, and the
	 * trailing word boundary stops a match in the middle of a longer token; group 1 is the id
	 * without the "Change-Id:" label.
	 */
	private static final Pattern CHANGE_ID_PATTERN = Pattern
			.compile("Change-Id:\\s+(\\w[0-9a-fA-F]+)\\b");

	private GerritRestClient gerritRestClient;

	private final String gerritProjectName;

	public GerritRepositoryConnection(String connectionIdentifier,
			IncludeExcludeAntPatternSupport fileFilter, String startingTimeOrRevision, String endingTimeOrRevision,
			boolean useBranchNamespaces, IncludeExcludeRegexSupport branchFilter, URL repositoryUrl, String username,
			String password, String optionalDefaultBranchName, String storeRoot, String projectId,
			String gerritProjectName, GitRepositoryInfoIndex gitInfoIndex, boolean includeSubModules,
			int subModuleRecursionDepth, List<String> cookieStringList, int readTimeoutSeconds,
			ERestClientAuthenticationMode authenticationMode, ILogger logger)
			throws RepositoryException, MalformedURLException {

		super(connectionIdentifier, fileFilter, startingTimeOrRevision, endingTimeOrRevision, useBranchNamespaces,
				branchFilter,
				new URL(StringUtils.ensureEndsWith(repositoryUrl.toString(), "/") + gerritProjectName), username,
				password, optionalDefaultBranchName, storeRoot, projectId, gitInfoIndex, includeSubModules,
				subModuleRecursionDepth, logger);

		this.gerritProjectName = gerritProjectName;

		try {
			// The REST client uses the base URL without the project name; the project is passed
			// per request.
			gerritRestClient = new GerritRestClient(
					repositoryUrl.toString(),
					username,
					password,
					cookieStringList,
					readTimeoutSeconds,
					authenticationMode);
		} catch (URISyntaxException e) {
			// The REST client stays unset if the URL cannot be parsed
		}
	}

	@Override
	protected Optional<RefSpec> getRefSpecs() {
		// The leading "+" forces updates, so rewritten refs/changes are fetched as well.
		return Optional.of(new RefSpec("+refs/changes/*:refs/changes/*"));
	}

	@Override
	protected void processLabeledNodes(Map<String, GitCommitGraphNode> nodesByName) throws RepositoryException {
		// The order matters: review branches are labeled and linearized first, and only then are
		// the virtual merges created, because those merges link to the last linearized review node
		// in nodesByName.
		Map<String, String> commitHashToReviewBranchName = computeAllReviewBranchNames();

		Collection<GitCommitGraphNode> nodes = nodesByName.values();
		Map<String, List<GitCommitGraphNode>> branchNameToCommitGraphNodes = buildAndLabelReviewBranches(
				commitHashToReviewBranchName, nodes);

		linearizeReviewBranches(nodesByName, branchNameToCommitGraphNodes);
		createVirtualMergeCommits(nodesByName, branchNameToCommitGraphNodes);
	}

	/**
	 * Creates virtual merge commits for all nodes that qualify for one.
	 */
	private static void createVirtualMergeCommits(Map<String, GitCommitGraphNode> nodesByName,
			Map<String, List<GitCommitGraphNode>> branchNameToCommitGraphNodes) {
		for (Map.Entry<String, GitCommitGraphNode> entry : nodesByName.entrySet()) {
			GitCommitGraphNode node = entry.getValue();

			if (!shouldCreateVirtualMerge(node, node.getBranchName())) {
				continue;
			}

			List<GitCommitGraphNode> reviewBranchNodes = branchNameToCommitGraphNodes
					.get(GERRIT_BRANCH_PREFIX + extractChangeId(node.getCommit().getFullMessage()).get());

			// There is nothing to do when the Change-Id has no fetched review refs or all its
			// nodes were filtered out as rebased.
			if (reviewBranchNodes == null || reviewBranchNodes.isEmpty()) {
				continue;
			}
			createVirtualMergeCommitOnNode(node, nodesByName, reviewBranchNodes);
		}
	}

	private static void createVirtualMergeCommitOnNode(GitCommitGraphNode node,
			Map<String, GitCommitGraphNode> nodesByName, List<GitCommitGraphNode> reviewBranchNodes) {

		// The replacement node is stored under the same hash, so later lookups by hash return the
		// merge node instead of the original one.
		GerritCommitGraphNode gerritCommitGraphNode = GerritCommitGraphNode.fromNode(node, nodesByName);
		nodesByName.put(extractCommitHash(node), gerritCommitGraphNode);

		GitCommitGraphNode linearizedParentNode = gerritCommitGraphNode.getFirstParent();

		// The first parent still points at the original node, so it and every successor are
		// rewired before the review branch is attached as a second parent.
		linearizedParentNode.replaceSuccessor(node, gerritCommitGraphNode);
		for (GitCommitGraphNode successorNode : gerritCommitGraphNode.getSuccessors()) {
			successorNode.replaceParent(node, gerritCommitGraphNode);
		}

		GitCommitGraphNode latestCommitOnReviewBranch = CollectionUtils.getLast(reviewBranchNodes);
		// This cast holds because linearization has already replaced every review node in
		// nodesByName with a GerritCommitGraphNode.
		GerritCommitGraphNode latestGerritReviewCommit = (GerritCommitGraphNode) nodesByName
				.get(extractCommitHash(latestCommitOnReviewBranch));

		latestGerritReviewCommit.addNewSuccessor(gerritCommitGraphNode);
		gerritCommitGraphNode.addNewParent(latestGerritReviewCommit);
	}

	/**
	 * Checks whether we should create a virtual merge on the given node, i.e. it lies on a non-Gerrit branch, carries a
	 * Change-Id and has exactly one parent. The linearized nodes of the matching gerrit review then become its parents.
	 */
	public static boolean shouldCreateVirtualMerge(GitCommitGraphNode node, String branchName) {
		// Requiring exactly one parent skips real git merge commits, and requiring a non-Gerrit
		// branch keeps review commits from being merged into themselves.
		return !StringUtils.isEmpty(branchName) &&
				!isGerritBranch(branchName) &&
				isGerritCommit(node) &&
				node.getParents().size() == 1;
	}

	/**
	 * Examines if a node is a gerrit commit by checking if the commit message has some review info in it.
	 */
	private static boolean isGerritCommit(GitCommitGraphNode node) {
		return extractChangeId(node.getCommit().getFullMessage()).isPresent();
	}

	/**
	 * Fetches the review branch names of all open changes of the Gerrit project.
	 */
	public List<String> fetchOpenBranchNames() throws RepositoryException {
		try {
			List<ChangeInfo> openChanges = gerritRestClient.getOpenChanges(gerritProjectName);
			// Branch names are built with the same prefix and Change-Id as the labels in the
			// commit graph, so they match the branches created there.
			return CollectionUtils.map(openChanges, change -> GERRIT_BRANCH_PREFIX + change.change_id);
		} catch (SolmeRioException e) {
			throw new RepositoryException("There was a problem fetching open changes from Gerrit", e);
		}
	}

	private Map<String, List<GitCommitGraphNode>> buildAndLabelReviewBranches(Map<String, String> commitHashToReviewBranchName,
			Collection<GitCommitGraphNode> nodes) {
		Map<String, List<GitCommitGraphNode>> reviewBranchNameToCommitGraphNodes = new HashMap<>();

		for (GitCommitGraphNode node : nodes) {
			String commitHash = extractCommitHash(node);
			if (!commitHashToReviewBranchName.containsKey(commitHash)) {
				continue;
			}

			String reviewBranchName = commitHashToReviewBranchName.get(commitHash);

			// A commit can only have a branch name assigned _once_, the first time it's encountered.
			if (!node.hasBranchNameSet()) {
				node.setBranchName(reviewBranchName);
				List<GitCommitGraphNode> commitGraphNodes = reviewBranchNameToCommitGraphNodes.getOrDefault(reviewBranchName, new ArrayList<>());
				commitGraphNodes.add(node);
				reviewBranchNameToCommitGraphNodes.put(reviewBranchName, commitGraphNodes);
			}
		}

		for (Map.Entry<String, List<GitCommitGraphNode>> entry : reviewBranchNameToCommitGraphNodes.entrySet()) {
			List<GitCommitGraphNode> branchNodes = entry.getValue();

			// Sorting must come before filtering, because the filter treats the last element as
			// the newest patch set.
			sortByRefNo(branchNodes);
			filterOutNodesOrphanedByRebase(branchNodes);

			reviewBranchNameToCommitGraphNodes.put(entry.getKey(), branchNodes);
		}
		return reviewBranchNameToCommitGraphNodes;
	}

	private static void linearizeReviewBranches(Map<String, GitCommitGraphNode> nodesByName,
			Map<String, List<GitCommitGraphNode>> branchNameToCommitGraphNodes) {
		branchNameToCommitGraphNodes.values()
				.forEach(commitGraphNodes -> linearizeReviewBranch(nodesByName, commitGraphNodes));
	}

	/**
	 * Sorts the given nodes from oldest to newest (by comparing their ref entries in the Git repository).
	 */
	private void sortByRefNo(List<GitCommitGraphNode> branchNodes) {
		// Lists with 0 or 1 elements need no sorting and skip building the peeled-ref map.
		if (branchNodes.size() < 2) {
			return;
		}

		final Map<AnyObjectId, Set<Ref>> peeledObjectsToRefMap = repository.getRepository()
				.getAllRefsByPeeledObjectId();

		branchNodes.sort((node1, node2) -> compareNodesBySequenceNumber(node1, node2, peeledObjectsToRefMap));
	}

	/**
	 * Compares two nodes by the sequence number at the end of their ref in the git repository, falling back to the
	 * commit timestamps.
	 */
	private int compareNodesBySequenceNumber(GitCommitGraphNode node1, GitCommitGraphNode node2,
			Map<AnyObjectId, Set<Ref>> peeledObjectsToRefMap) {
		// The peeled map is keyed by the commit id, so a commit that is reachable through several
		// refs yields a set with more than one entry, and it falls back to the timestamp order.
		Set<Ref> refs1 = peeledObjectsToRefMap.get(node1.getCommit().getId());
		Set<Ref> refs2 = peeledObjectsToRefMap.get(node2.getCommit().getId());

		if (refs1 != null && refs2 != null && refs1.size() == 1 && refs2.size() == 1) {
			Ref ref1 = refs1.iterator().next();
			Ref ref2 = refs2.iterator().next();

			try {
				// A change ref ends in the patch set number, so a ref such as
				// refs/changes/34/1234/2 compares as 2; a segment that is not a number falls back
				// to the commit timestamp.
				Integer refSequenceNumber1 = Integer.valueOf(StringUtils.getLastPart(ref1.getName(), "/"));
				Integer refSequenceNumber2 = Integer.valueOf(StringUtils.getLastPart(ref2.getName(), "/"));

				return refSequenceNumber1.compareTo(refSequenceNumber2);
			} catch (NumberFormatException e) {
				logger.warn("Could not find sequence number.", e);
				return compareByTimestamp(node1, node2);
			}
		}

		logger.warn(
				"Could not find refs for " + node1 + " [" + refs1 + "] or " + node2 + " [" + refs2 + "].");
		return compareByTimestamp(node1, node2);
	}

	/**
	 * Fall back that is used to determine age order, if again something went wrong.
	 */
	private static int compareByTimestamp(GitCommitGraphNode first, GitCommitGraphNode second) {
		// Sort in ascending order, i.e. before-after
		return Long.compare(first.getCommitTimestamp(), second.getCommitTimestamp());
	}

	/**
	 * Generates linear history in the graph structure passed on in the commitGraphNodes parameter.
	 * The nodes that are passed on are nodes that are already labeled with the branch name. The method makes the
	 * following assumptions about the parameter:
	 * <ul>
	 * <li>The parameter contains nodes of the same branch.</li>
	 * <li>All nodes in the parameter list refers to the same gerrit branch name.</li>
	 * <li>The nodes are sorted in ascending order (from older to younger).</li>
	 * </ul>
	 */
	private static void linearizeReviewBranch(Map<String, GitCommitGraphNode> nodesByName,
			List<GitCommitGraphNode> orderedNodesToLinearize) {
		Optional<GerritCommitGraphNode> lastEncounteredNode = Optional.empty();

		for (GitCommitGraphNode gitCommitGraphNode : orderedNodesToLinearize) {
			GerritCommitGraphNode gerritCommitGraphNode = GerritCommitGraphNode.fromNode(gitCommitGraphNode, nodesByName);

			List<GitCommitGraphNode> originalParents = gerritCommitGraphNode.getParents();

			// The oldest review commit keeps its original parents, so the review branch still
			// starts from where it forked off the main graph.
			if (!lastEncounteredNode.isPresent()) {
				// This is the oldest commit in the review branch
				gerritCommitGraphNode.replaceSuccessorInParents(gitCommitGraphNode);
			} else {
				// Every later patch set is cut from its real parents and chained onto the previous
				// patch set, which gives a linear history in ref order.
				for (GitCommitGraphNode parentNode : originalParents) {
					parentNode.removeSuccessor(gitCommitGraphNode);
				}
				gerritCommitGraphNode.setNewParent(lastEncounteredNode.get());
				lastEncounteredNode.get().addNewSuccessor(gerritCommitGraphNode);
			}

			gerritCommitGraphNode.replaceParentInSuccessors(gitCommitGraphNode);
			lastEncounteredNode = Optional.of(gerritCommitGraphNode);
			nodesByName.put(extractCommitHash(gitCommitGraphNode), gerritCommitGraphNode);
		}

		// After the loop, successors of the newest review node are pointed at its replacement
		// stored in nodesByName.
		if (lastEncounteredNode.isPresent()) {
			GerritCommitGraphNode node = lastEncounteredNode.get();

			node.getSuccessors().forEach(successor -> {
				GitCommitGraphNode gerritNode = nodesByName.get(extractCommitHash(node));

				nodesByName.get(extractCommitHash(successor)).replaceParent(node, gerritNode);
			});
		}
	}

	/**
	 * Removes nodes orphaned by a rebase from the given list (mutating it) and clears their branch names. Only nodes
	 * whose parents are all parents of the latest node are kept.
	 */
	private void filterOutNodesOrphanedByRebase(List<GitCommitGraphNode> orderedNodesToLinearize) {
		// Nothing is removed or relabeled for an empty list; the warning is the only effect.
		if (orderedNodesToLinearize.isEmpty()) {
			logger.warn("Encountered empty branch node list");
			return;
		}

		// The list is already sorted oldest to newest, so the last element is the newest patch set
		// and its parents define the base that the review currently sits on.
		GitCommitGraphNode latestCommit = CollectionUtils.getLast(orderedNodesToLinearize);

		// Copy into a set for the containment checks below
		Set<GitCommitGraphNode> parentNodes = new HashSet<>();
		parentNodes.addAll(latestCommit.getParents());

		// Commits having a parent outside the parents of the latest commit were rebased away
		List<GitCommitGraphNode> nodesToRemove = CollectionUtils.filter(orderedNodesToLinearize,
				commitNode -> !parentNodes.containsAll(commitNode.getParents()));

		// Removed nodes are also unlabeled below, so they are no longer treated as part of the
		// review branch and can be labeled by later processing.
		orderedNodesToLinearize.removeAll(nodesToRemove);

		nodesToRemove.forEach(node -> node.setBranchName(""));
	}

	/** Extracts the commit hash from a {@link GitCommitGraphNode} and returns it. */
	public static String extractCommitHash(GitCommitGraphNode gitCommitGraphNode) {
		return gitCommitGraphNode.getCommit().getId().getName();
	}

	/**
	 * Constructs a map of all review commit hashes to the name of their review branch (derived from the Change-Id).
	 */
	private Map<String, String> computeAllReviewBranchNames() throws RepositoryException {
		Collection<Ref> changeRefs = repository.getChangeRefs();

		Map<String, String> commitHashToBranchName = new HashMap<>();

		for (Ref changeRef : changeRefs) {
			String commitHash = changeRef.getObjectId().getName();
			String commitMessage = repository.getCommit(commitHash).getFullMessage();

			// Change refs without a Change-Id in the message get no review branch name.
			extractChangeId(commitMessage).ifPresent(reviewBranchName -> {
				commitHashToBranchName.put(commitHash, GERRIT_BRANCH_PREFIX + reviewBranchName);
			});
		}

		return commitHashToBranchName;
	}

	/**
	 * Extracts the Change-Id from the commit message.
	 */
	public static Optional<String> extractChangeId(String commitMessage) {
		Pattern changeId = CHANGE_ID_PATTERN;
		Matcher matcher = changeId.matcher(commitMessage);
		if (matcher.find()) {
			return Optional.of(matcher.group(1));
		}
		return Optional.empty();
	}

	/**
	 * Method checks whether the branch we try to extract is a custom gerrit branch.
	 */
	public static boolean isGerritBranch(String branchName) {
		// All review branches carry this prefix, which is how they are told apart from ordinary
		// git branches.
		return branchName.startsWith(GERRIT_BRANCH_PREFIX);
	}
}
