/*
 * Answers a global GET request by loading two source elements, each addressed as a project, a
 * uniform path and an optional '@' suffix, and returning a serialized list of diffs between them.
 * process resolves both sides through fetchElement, which splits the path, checks read permission,
 * opens the project's partition and reads the element from the token element index at the history
 * point chosen by determineHistoryAccessOption. With a region parameter a single region diff is
 * produced; otherwise three diffs are produced in a fixed order. An element missing at the chosen
 * point is replaced by a placeholder text element rather than failing the request.
 */
package com.melnevo.service.resource.compare;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.index.core.CommitDescriptorIndex;
import org.solmerio.engine.index.core.ProjectIndex;
import org.solmerio.engine.index.diff.TokenBasedDiffer;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.IStorageSystem;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioService;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ESolmeRioServiceScope;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.diff.DiffDescription;
import org.solmerio.lib.commons.diff.LineBasedDiffer;
import org.solmerio.lib.commons.diff.RegionDiffer;

/**
 * Compares two elements with each other.
 */
@ASolmeRioService(type = ESolmeRioServiceType.CORE, scope = ESolmeRioServiceScope.GLOBAL, id = "compare-elements")
@ASolmeRioServiceDoc(description = "Compares two elements with each other. The elements are given via a full path including project and "
		+ "uniform path and (optionally) the timestamp separated by an '@'-sign.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "List<DiffDescription>", description = "Returns a list of diffs. "
		+ "Each diff describes the changes between both elements.")
@ASolmeRioServiceParameterDocs
({
		@ASolmeRioServiceParameterDoc(name = ElementComparisonService.LEFT_PATH_PARAMETER, required = true, description = "The "
				+ "full path of the left element of the comparison."),
		@ASolmeRioServiceParameterDoc(name = ElementComparisonService.RIGHT_PATH_PARAMETER, required = true, description = "The "
				+ "full path of the right element of the comparison."),
		@ASolmeRioServiceParameterDoc(name = ElementComparisonService.REGION_PARAMETER, required = false, description = "An optional "
				+ "explicit region to focus on. This can be used, e.g., to highlight differences in a clone. The format of this "
				+ "region is 'leftStart-leftEnd:rightStart-rightEnd', e.g. '45-67:22-43'."),
})
public class ElementComparisonService extends SolmeRioServiceBase {

	/** Parameter for the left element. */
	public static final String LEFT_PATH_PARAMETER = "left";

	/** Parameter for the right element. */
	public static final String RIGHT_PATH_PARAMETER = "right";

	/** Parameter for an optional explicit region. */
	public static final String REGION_PARAMETER = "region";

	/** Pattern for splitting the full path. */
	private static final Pattern FULL_PATH_PATTERN = Pattern.compile("^(.+?)/([^@]+?)(?:@(.+))?$");

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// The project index is opened once and passed to both fetchElement calls, where it
		// resolves the project or alias part of each path to a storage partition.
		ProjectIndex projectIndex = openGlobalIndex(ProjectIndex.class, null);

		TokenElementInfo leftElement = fetchElement(query, projectIndex, LEFT_PATH_PARAMETER);
		TokenElementInfo rightElement = fetchElement(query, projectIndex, RIGHT_PATH_PARAMETER);

		String region = query.getStringParameter(REGION_PARAMETER);

		List<DiffDescription> diffs = new ArrayList<>();
		// With a region the list holds exactly one diff; without it, it holds three, and the order
		// of the adds below fixes each diff's position in the returned list.
		if (region != null) {
			diffs.add(new RegionDiffer(region).performDiff(leftElement.getText(), rightElement.getText()));
		} else {
			diffs.add(new LineBasedDiffer(false).performDiff(leftElement.getText(), rightElement.getText()));
			diffs.add(new LineBasedDiffer(true).performDiff(leftElement.getText(), rightElement.getText()));
			// Unlike the two line-based differs, the token differ receives the element infos
			// themselves rather than only their text.
			diffs.add(new TokenBasedDiffer().performDiff(leftElement, rightElement));
		}

		return serializeObjectToHttp(diffs, query);
	}

	/** Fetches the element for the given query parameter. */
	private TokenElementInfo fetchElement(HttpQuery query, ProjectIndex projectIndex, String parameter)
			throws ServiceException, StorageException {
		query.requireParameter(parameter);
		// Only the first value of the parameter is used; the requireParameter call just before is
		// what this lookup relies on to have a value at index 0.
		String fullPath = query.getParameters().get(parameter)[0];

		// The lazy first group stops at the first '/', and the second group runs up to the first
		// '@' or the end. For example 'proj/src/A.java@123' gives project 'proj', uniform path
		// 'src/A.java' and timestamp '123', while 'p/a@b@c' gives path 'a' and timestamp 'b@c'. A
		// path without any '/', or whose only '/' is its last character, does not match and is
		// reported as not found.
		Matcher matcher = FULL_PATH_PATTERN.matcher(fullPath);
		if (!matcher.matches()) {
			throw new ServiceNotFoundException("Could not parse path for " + parameter + ": " + fullPath);
		}

		String projectOrAlias = matcher.group(1);
		String uniformPath = matcher.group(2);
		String extendedTimestamp = matcher.group(3);

		// Read permission is checked on the project name or alias as given, before the alias is
		// resolved and before any project storage is opened.
		getPermissions().checkReadInProject(projectOrAlias);
		IStorageSystem projectPartition = getServiceInfo().getRootStorageSystem()
				.getPartition(projectIndex.resolveAlias(projectOrAlias));
		SchemaAwareStorageSystem projectStorageSystem = new SchemaAwareStorageSystem(projectPartition);

		HistoryAccessOption historyAccessOption = determineHistoryAccessOption(extendedTimestamp,
				projectStorageSystem, parameter);
		TokenElementIndex contentIndex = IndexUtils.openTokenElementIndex(projectStorageSystem,
				historyAccessOption);

		TokenElementInfo result = contentIndex.getValue(uniformPath);
		// A missing element yields a TEXT placeholder with a fixed message and an empty token
		// list, so the request still returns diffs instead of an error.
		if (result == null) {
			return new TokenElementInfo(uniformPath, ELanguage.TEXT, "element does not exist for this timestamp",
					CollectionUtils.emptyList());
		}
		return result;
	}

	/** Determines the history access option. */
	private static HistoryAccessOption determineHistoryAccessOption(String extendedTimestamp,
			SchemaAwareStorageSystem projectStorageSystem, String parameter)
			throws BadRequestException, StorageException {
		CommitDescriptorIndex commitDescriptorIndex = projectStorageSystem
				.openProjectIndex(CommitDescriptorIndex.class, null);
		// Without a timestamp suffix the element is read at the head of the project's default
		// branch.
		HistoryAccessOption historyAccessOption = HistoryAccessOption
				.readHead(commitDescriptorIndex.getDefaultBranchName());
		if (extendedTimestamp != null) {
			try {
				// The branch that is read comes from the parsed commit, not from the default
				// branch name looked up above. A NumberFormatException while parsing becomes a
				// BadRequestException naming the parameter and the raw suffix.
				CommitDescriptor commit = parseCommit(extendedTimestamp, () -> commitDescriptorIndex);
				historyAccessOption = HistoryAccessOption.readTimestamp(commit.getBranchName(),
						commit.getTimestamp());
			} catch (NumberFormatException e) {
				throw new BadRequestException(
						"Could not parse timestamp for " + parameter + ": " + extendedTimestamp);
			}
		}
		return historyAccessOption;
	}

}
