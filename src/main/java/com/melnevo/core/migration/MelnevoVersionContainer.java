package com.melnevo.core.migration;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EMimeType;
import org.solmerio.engine.service.shared.XmlSerializationUtils;
import org.solmerio.lib.commons.assertion.CCSMAssert;
import org.solmerio.lib.commons.enums.EnumUtils;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * The top level object used to transmit the version of Melnevo, to enable
 * migrations of data types.
 *
 * @param <VERSION> defines the version you wish to migrate to. This defines
 *                  what migrations will run.
 */
public class MelnevoVersionContainer<VERSION extends Enum<VERSION> & IXmlFileVersion<?>> {

	/** Used to parse the version from an XML file. */
	private static final Pattern VERSION_PARSE_PATTERN = Pattern.compile("<version.*?>(.*?)</version>");

	/** The XML file version. */
	private final VERSION version;

	/** The payload of this XML file. */
	private final Object payload;

	/** Constructor. */
	private MelnevoVersionContainer(Object payload, VERSION version) {
		this.version = version;
		this.payload = payload;
	}

	/** Returns the version. */
	public VERSION getVersion() {
		return version;
	}

	/** Returns the payload. */
	public Object getPayload() {
		return payload;
	}

	/** Writes the given object into an XML string. */
	public static <T, VERSION extends Enum<VERSION> & IXmlFileVersion<T>> String toXml(T payload, VERSION version,
			String... cdataAttributes) {
		// The payload is wrapped in a container so the version is written next to it.
		return XmlSerializationUtils.serializeToXML(new MelnevoVersionContainer<>(payload, version), cdataAttributes);
	}

	/** Writes the given object into an XML HttpResult. */
	public static <T, VERSION extends Enum<VERSION> & IXmlFileVersion<T>> HttpResult toHttpResult(T payload,
			VERSION version, String... cdataAttributes) {
		return new HttpResult(EMimeType.XML, toXml(payload, version, cdataAttributes));
	}

	/**
	 * Extracts the version from the given XML string. Returns null if there is no
	 * version.
	 *
	 * @param versionEnum The type of the enum
	 */
	public static <VERSION extends Enum<VERSION> & IXmlFileVersion<?>> VERSION extractVersion(String xml,
			Class<VERSION> versionEnum) {
		// Only the first version element is read, and its text must sit on one line.
		Matcher matcher = VERSION_PARSE_PATTERN.matcher(xml);
		if (!matcher.find()) {
			return null;
		}

		// fromXml treats a null result as a missing or unknown version.
		return EnumUtils.valueOf(versionEnum, matcher.group(1));
	}

	/**
	 * Deserializes the given XML byte array to the given type. Throws an
	 * {@link InternalServiceException} if deserialization fails, if no data is
	 * found inside the byte array or if the data is not of the expected type.
	 */
	public static <T, VERSION extends Enum<VERSION> & IXmlFileVersion<T>> T fromXml(byte[] xmlData,
			Class<T> expectedPayloadType, VERSION requiredVersion, String payloadReadableName)
					throws InternalServiceException {
		return fromXml(StringUtils.bytesToString(xmlData), expectedPayloadType, requiredVersion, payloadReadableName);
	}

	/**
	 * Deserializes the given XML string to the given type. Throws a
	 * {@link InternalServiceException} if deserialization fails, if no data is
	 * found inside the string or if the data is not of the expected type.
	 */
	@SuppressWarnings("unchecked")
	public static <T, VERSION extends Enum<VERSION> & IXmlFileVersion<T>> T fromXml(String xml,
			Class<T> expectedPayloadType, VERSION requiredVersion, String payloadReadableName)
					throws InternalServiceException {
		// Extract version from file.
		VERSION currentVersion = extractVersion(xml, determineVersionEnum(requiredVersion));
		// A file without a readable version is rejected before any migration runs.
		if (currentVersion == null) {
			throw new InternalServiceException("No version or unknown (too new?) version in "
					+ payloadReadableName + " file. Expected version " + requiredVersion);
		}

		// Migrate file.
		xml = migrate(xml, currentVersion, requiredVersion, payloadReadableName);

		// Deserialize file to object.
		MelnevoVersionContainer<VERSION> container;
		// Migration has already run here, so the XML being parsed has the required version's
		// format.
		try {
			container = (MelnevoVersionContainer<VERSION>) XmlSerializationUtils.deserializeFromXML(xml,
					MelnevoVersionContainer.class);
		} catch (IOException e) {
			throw new InternalServiceException(
					"Unable to parse " + payloadReadableName + " file. Data might be corrupted.", e);
		}

		// An empty payload and a payload of the wrong type are reported separately.
		if (container.getPayload() == null) {
			throw new InternalServiceException("Uploaded data contained no content!");
		} else if (!expectedPayloadType.isInstance(container.getPayload())) {
			throw new InternalServiceException("Uploaded data contained not " + payloadReadableName + " but "
					+ container.getPayload().getClass() + "!");
		}

		return (T) container.getPayload();
	}

	@SuppressWarnings("unchecked")
	private static <VERSION> Class<VERSION> determineVersionEnum(VERSION requiredVersion) {

		Class<?> enumClass = requiredVersion.getClass();
		// An enum constant with its own body is an anonymous subclass, so isEnum is false for it.
		// Its enclosing enum supplies the constants and the version lookup.
		if (!enumClass.isEnum() && enumClass.isAnonymousClass()) {
			// If this is an anonymous class, hoist to enclosing enum class
			enumClass = enumClass.getEnclosingClass();
		}

		return (Class<VERSION>) enumClass;
	}

	/**
	 * Migrates the XML file to the required version.
	 *
	 * @throws InternalServiceException If the version is too new.
	 */
	@SuppressWarnings("unchecked")
	private static <VERSION extends Enum<VERSION> & IXmlFileVersion<?>> String migrate(String xml,
			VERSION currentVersion, VERSION requiredVersion, String payloadReadableName)
					throws InternalServiceException {

		// Files from a newer version are rejected, since there is no downgrade.
		if (currentVersion.ordinal() > requiredVersion.ordinal()) {
			throw new InternalServiceException("Version of " + payloadReadableName + " is too new. Expected version "
					+ requiredVersion + " instead of " + currentVersion + "!");
		}

		// The constants come in declaration order, so ordinal + 1 is always the next version.
		VERSION[] validVersions = determineVersionEnum(currentVersion).getEnumConstants();

		// Steps one version at a time. Example: file at ordinal 2, required ordinal 5, runs the
		// migrations of constants 3, 4 and 5. Equal versions run none.
		while (currentVersion.ordinal() < requiredVersion.ordinal()) {
			// Migrate to next version
			currentVersion = validVersions[currentVersion.ordinal() + 1];
			
			try {
				// The version element is updated before that step's migrate runs, so each
				// migration already sees its target version in the XML.
				xml = replaceVersion(xml, currentVersion);
				xml = ((IXmlFileVersion<Object>) currentVersion).migrate(xml);
			} catch (MigrationException e) {
				// A failed step aborts the whole migration, and no partly migrated XML is
				// returned.
				throw new InternalServiceException(e);
			}
		}

		return xml;
	}

	/**
	 * Replaces the version in the XML container with the new version in XML, using
	 * the same serialization.
	 */
	private static <VERSION extends Enum<VERSION> & IXmlFileVersion<?>> String replaceVersion(String xml,
			VERSION version) {

		// An empty container is serialized to get the exact version element the serializer writes,
		// attributes included.
		String newVersionContainerXml = XmlSerializationUtils
				.serializeToXML(new MelnevoVersionContainer<>(null, version));
		Matcher newVersionMatcher = VERSION_PARSE_PATTERN.matcher(newVersionContainerXml);
		if (!newVersionMatcher.find()) {
			CCSMAssert.fail("Did not find version in container XML!");
		}

		// Quoted so that $ or \ in the element is not read as a group reference.
		String versionReplacement = Matcher.quoteReplacement(newVersionMatcher.group());
		// Only the first match is replaced, the same element extractVersion reads.
		return VERSION_PARSE_PATTERN.matcher(xml).replaceFirst(versionReplacement);
	}
}
