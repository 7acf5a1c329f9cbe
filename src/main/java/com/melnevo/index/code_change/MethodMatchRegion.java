package com.melnevo.index.code_change;

import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.typetracker.TypeInfoExtractorFactory;
import eu.galriro.check.framework.typetracker.TypedVariable;
import eu.galriro.check.framework.util.TokenUtils;

import java.security.MessageDigest;
import java.util.List;

import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.digest.Digester;
import org.solmerio.lib.commons.string.StringUtils;

/** A {@link MatchRegion} that represents a method */
public class MethodMatchRegion extends MatchRegion {

	private static final long serialVersionUID = 4788766517757689604L;

	/** Character used in the name of a method region. Used to separate named entities */
	private static final char NAMESPACE_SEPARATOR = '#';

	/** Simple name of the region */
	protected final String simpleName;

	/** Name of the parent entity */
	protected final String parentName;

	/** The parameters of the method as TypedVariables. */
	private final List<TypedVariable> parameters;

	/** Whether the corresponding ShallowEntity has children */
	protected final boolean hasChildren;

	/**
	 * Lets regions with the same name but different parameter names or types be told apart.
	 */
	private final String parameterHash;

	public MethodMatchRegion(
			long lastChangeTimestamp,
			TokenElementInfo tokenElementInfo,
			ShallowEntity entity,
			int[] pathToEntity,
			String originPath) {
		// Region offsets come from the shallow entity; the content hash below covers the entity
		// tokens.
		super(entity.getStartOffset(), entity.getEndOffset(), lastChangeTimestamp, tokenElementInfo, originPath);
		this.id = getIdFromEntity(entity);
		this.simpleName = getSimpleNameFromEntity(entity);
		this.parentName = getParentNameFromEntity(entity);
		this.parameters = getParametersFromEntity(tokenElementInfo, entity);
		this.content = new MethodMatchRegionContent(entity, pathToEntity, tokenElementInfo.getLanguage());
		this.contentHash = content.calculateContentHash();
		this.hasChildren = entity.hasChildren();
		this.parameterHash = getParameterHash(parameters);
	}

	/** Generates a hash from the parameters of the method */
	private static String getParameterHash(List<TypedVariable> parameters) {
		// Type and name bytes are appended without a separator, so different splits of the same
		// characters give equal hashes. No parameters yields the hash of empty input.
		MessageDigest md5 = Digester.getMD5();
		for (int i = 0; i < parameters.size(); i++) {
			md5.update(StringUtils.stringToBytes(parameters.get(i).getTypeName()));
			md5.update(StringUtils.stringToBytes(parameters.get(i).getVariableName()));
		}
		return Digester.createMD5Digest(md5.digest());
	}

	/** Builds the id of a {@link ShallowEntity} from its type, the names of its parents,
	 * its subtype, its name and its own start tokens. */
	private static String getIdFromEntity(ShallowEntity entity) {
		StringBuilder idBuilder = new StringBuilder();
		idBuilder.append(entity.getType());

		String parentIdentifier = "";
		ShallowEntity parent = entity.getParent();
		while (parent != null) {
			// Prepends, so the outermost parent comes first, each parent followed by '#', e.g.
			// "A#B#".
			parentIdentifier = parent.getName() + NAMESPACE_SEPARATOR + parentIdentifier;
			parent = parent.getParent();
		}
		idBuilder.append(parentIdentifier);

		if (entity.getSubtype() != null) {
			idBuilder.append(entity.getSubtype());
		}

		if (entity.getName() != null) {
			idBuilder.append(entity.getName());
		}

		// Own start tokens add the signature, so overloads with the same name get different ids.
		for (IToken token : entity.ownStartTokens()) {
			if (token.getLanguage().isCaseSensitive()
					|| TokenUtils.ALWAYS_CASE_SENSITIVE_TOKEN_TYPES.contains(token.getType())) {
				idBuilder.append(token.getText());
			} else {
				// make token texts case-insensitive except for token types that are always case sensitive
				idBuilder.append(token.getText().toLowerCase());
			}
		}

		return idBuilder.toString();
	}

	/** Returns the name of the {@link ShallowEntity} or its subtype if null */
	private static String getSimpleNameFromEntity(ShallowEntity entity) {
		if (entity.getName() == null) {
			return entity.getSubtype();
		}
		// Slashes are replaced, presumably because '/' is used as the uniform path separator.
		return entity.getName().replace("/", "!");
	}

	/** Returns name of the parent {@link ShallowEntity} or "entire file" if none */
	private static String getParentNameFromEntity(ShallowEntity entity) {
		if (entity.getParent() == null) {
			return ENTIRE_FILE_ID;
		}
		return entity.getParent().getName();
	}

	/** Returns the parameters of a method {@link ShallowEntity} */
	private static List<TypedVariable> getParametersFromEntity(TokenElementInfo info, ShallowEntity entity) {
		if (!TypeInfoExtractorFactory.supportsLanguage(info.getLanguage())) {
			// Languages without a type info extractor give no parameters, so all such overloads
			// share one parameter hash.
			return CollectionUtils.emptyList();
		}
		return TypeInfoExtractorFactory.getTypeInfoExtractor(
				info.getLanguage(),
				info.getShallowEntities()).extract(entity);
	}

	/** {@inheritDoc} */
	@Override
	public String getSimpleName() {
		return simpleName;
	}

	/** {@inheritDoc} */
	@Override
	public String getParentName() {
		return parentName;
	}

	/** Returns the parameters of this method */
	public List<TypedVariable> getParameters() {
		return parameters;
	}

	/**
	 * Safe cast only while content is the MethodMatchRegionContent set in the constructor;
	 * setContent may store another type.
	 */
	@Override
	public MethodMatchRegionContent getContent() {
		return (MethodMatchRegionContent) content;
	}

	/** Returns whether this regions contains children, i.e. is an innerclass, etc. */
	public boolean hasChildren() {
		return hasChildren;
	}

	/** Returns a hash of the parameters */
	public String getParameterHash() {
		return parameterHash;
	}
}
