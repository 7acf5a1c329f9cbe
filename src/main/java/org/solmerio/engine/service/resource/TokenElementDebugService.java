/*
 * Serves a plain-text debug view of one stored token element, picked by the request path and the
 * history option taken from the query. process checks the method and read permission, loads the
 * element from the token element index, resolves the "rep" parameter and renders it in that form.
 * A SolmeRioException raised while rendering is rethrown as an InternalServiceException. The
 * RAW_AST form does not reuse the stored shallow entities: it runs a ContentIndexSynchronizer over
 * this one element's key into a new in-memory index with postprocessing turned off, then reads the
 * entities back from there.
 */
package org.solmerio.engine.service.resource;

import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;

import java.util.Collections;

import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.testutils.CollectingLogger;
import org.solmerio.engine.core.logging.testutils.ProcessorInfoMock;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.ContentIndexSynchronizer;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.persistence.store.mem.InMemoryStore;
import org.solmerio.engine.persistence.store.util.StorageKey;
import org.solmerio.engine.resource.util.UniformPathUtils;
import org.solmerio.engine.service.base.SolmeRioServiceBase;
import org.solmerio.engine.service.core.HttpQuery;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.doc.ASolmeRioServiceDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceMethodDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDoc;
import org.solmerio.engine.service.doc.ASolmeRioServiceParameterDocs;
import org.solmerio.engine.service.doc.ASolmeRioServiceType;
import org.solmerio.engine.service.doc.ESolmeRioServiceType;
import org.solmerio.engine.service.error.BadRequestException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.error.ServiceException;
import org.solmerio.engine.service.error.ServiceNotFoundException;
import org.solmerio.engine.service.shared.EHttpMethod;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.collections.UnmodifiableList;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This is a debug service, which returns the text representation of a token element.
 */
@ASolmeRioServiceType(ESolmeRioServiceType.DEBUG)
@ASolmeRioServiceDoc(description = "Returns a string representation of a token element, supporting various representations.")
@ASolmeRioServiceMethodDoc(method = EHttpMethod.GET, returnValue = "string", description = "Returns the representation for the element provided after the slash.")
@ASolmeRioServiceParameterDocs({
		@ASolmeRioServiceParameterDoc(name = "t", description = "This parameter can be used to pass a timestamp giving the time (in milliseconds since 1970) for which the data should be provided. This can optionally be prefixed by the name of the branch, followed by a colon."),
		@ASolmeRioServiceParameterDoc(name = "rep", required = false, description = "The requested representation. See ERepresentation for valid values.") })
public class TokenElementDebugService extends SolmeRioServiceBase {

	/** Name of the query parameter for the representation. */
	public static final String REPRESENTATION_PARAMETER = "rep";

	/** {@inheritDoc} */
	@Override
	public HttpResult process(HttpQuery query) throws ServiceException, StorageException {
		// A request with any method other than GET is rejected before permissions or storage are
		// touched.
		query.checkMethod(EHttpMethod.GET);
		getPermissions().checkRead();

		// Loading runs outside the try block, so a missing element reaches the caller as
		// ServiceNotFoundException and is not wrapped as an internal error.
		ITokenElement tokenElement = loadElement(query);

		try {
			return new HttpResult(EMimeType.PLAIN,
					buildRepresentation(tokenElement, determineRepresentation(query), query));
		} catch (SolmeRioException e) {
			throw new InternalServiceException(e.getMessage(), e);
		}
	}

	/** Loads the element for the current query. */
	private ITokenElement loadElement(HttpQuery query)
			throws StorageException, ServiceNotFoundException, BadRequestException {
		// One trailing slash is stripped after cleaning, so a target such as "src/A.java/" is
		// looked up as "src/A.java".
		String uniformPath = StringUtils.stripSuffix(UniformPathUtils.cleanPath(query.getTarget()), "/");
		// The index is opened at the history point from the query, so the element is read as of
		// that time or branch.
		TokenElementIndex index = IndexUtils.openTokenElementIndex(getProjectStorageSystem(),
				determineHistoryOption(query));
		TokenElementInfo element = index.getValue(uniformPath);
		// A null value means no element is stored under this path at the requested time.
		if (element == null) {
			throw new ServiceNotFoundException("No element of name " + uniformPath + " found!");
		}
		return TokenElementIndexDeltaScope.convertToElement(element);
	}

	/** Determines the representation or throws an exception. */
	private static ERepresentation determineRepresentation(HttpQuery query) throws BadRequestException {
		String representationString = query.getStringParameter(REPRESENTATION_PARAMETER);
		// Without a "rep" parameter the plain text of the element is returned.
		if (representationString == null) {
			return ERepresentation.TEXT;
		}

		// Matching ignores case, so "raw_ast" selects RAW_AST; null means no constant matched and
		// leads to a bad request.
		ERepresentation representation = EnumUtils.valueOfIgnoreCase(ERepresentation.class, representationString);
		if (representation == null) {
			throw new BadRequestException("Unknown representation: " + representationString);
		}

		return representation;
	}

	/** Builds the representation. */
	private String buildRepresentation(ITokenElement tokenElement, ERepresentation representation, HttpQuery query)
			throws SolmeRioException, InternalServiceException, BadRequestException {

		// Only FATAL messages are collected, and the collected messages are never read here; the
		// logger only satisfies the token and AST getters.
		CollectingLogger logger = new CollectingLogger(ELogLevel.FATAL);
		switch (representation) {
		case TEXT:
			return tokenElement.getTextContent();

		case TOKEN:
			// Tokens are joined with "\n", giving one token per line.
			return StringUtils.concat(tokenElement.getTokens(logger), "\n");
		case AST:
			// Entities are concatenated with no separator, so each entity's own string form
			// decides the layout.
			return StringUtils.concat(tokenElement.getShallowEntities(logger), "");

		case RAW_AST:
			return getRawAst(tokenElement, query);

		// Every current constant has a case above, so this branch is reached only if a constant is
		// added without a matching case.
		default:
			throw new InternalServiceException("Unknown representation: " + representation);
		}
	}

	/** Obtains the unprocessed AST (i.e. without lifting). */
	private String getRawAst(ITokenElement tokenElement, HttpQuery query)
			throws StorageException, BadRequestException, SolmeRioException {

		ContentIndexSynchronizer synchronizer = new ContentIndexSynchronizer();
		// The basic index is opened at the same history point used to load the element, so both
		// refer to the same time.
		BasicTokenElementIndex basicTokenElementIndex = openProjectIndex(BasicTokenElementIndex.class,
				determineHistoryOption(query));

		synchronizer.init(new ProcessorInfoMock());
		// The delta holds a single key, this element's path, with an empty second list, so only
		// this element is processed.
		synchronizer.setBasicTokenElementIndex(basicTokenElementIndex,
				new KeyDelta(Collections.singletonList(new StorageKey(tokenElement.getUniformPath())),
						Collections.emptyList()));
		// Output goes to a fresh index backed by an InMemoryStore created for this call; both
		// fields are assigned before process() runs.
		synchronizer.contentIndex = new TokenElementIndex(new InMemoryStore());
		synchronizer.postprocess = false;
		synchronizer.process();

		// The entry is read back under the same uniform path that was passed in the delta.
		UnmodifiableList<ShallowEntity> shallowEntities = synchronizer.contentIndex
				.getValue(tokenElement.getUniformPath()).getShallowEntities();
		return StringUtils.concat(shallowEntities, "");
	}

	/** The supported representations. */
	public enum ERepresentation {
		/** Plain text. */
		TEXT,
		/** The tokens (one per line). */
		TOKEN,
		/** The AST nodes including lifting. */
		AST,
		/** The AST without lifting. */
		RAW_AST
	}
}
