package org.solmerio.engine.index.license;

import com.thoughtworks.xstream.annotations.XStreamOmitField;

import eu.galriro.check.framework.scanner.ELanguage;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.solmerio.engine.index.configuration.model.ECodeReviewTool;
import org.solmerio.engine.index.configuration.model.EIssueTracker;
import org.solmerio.engine.index.configuration.model.ERepositoryConnector;
import org.solmerio.lib.commons.collections.CollectionUtils;
import org.solmerio.lib.commons.collections.UnmodifiableSet;
import org.solmerio.lib.commons.date.DateUtils;
import org.solmerio.lib.commons.logging.ILogger;
import org.solmerio.lib.commons.string.StringUtils;

/**
 * This is the representation of a Melnevo license. Licenses are checked by
 * verifying the license file signature. The license file itself is a text file
 * with name=value combinations.
 */
public class License {

	/** Public key of the Melnevo license authority. */
	private static final String PUBLIC_KEY = "308201B83082012C06072A8648CE3804013082011F02818100FD7F53811D"
			+ "75122952DF4A9C2EECE4E7F611B7523CEF4400C31E3F80B6"
			+ "512669455D402251FB593D8D58FABFC5F5BA30F6CB9B556C"
			+ "D7813B801D346FF26660B76B9950A5A49F9FE8047B1022C2"
			+ "4FBBA9D7FEB7C61BF83B57E7C6A8A6150F04FB83F6D3C51E"
			+ "C3023554135A169132F675F3AE2B61D72AEFF22203199DD1"
			+ "4801C70215009760508F15230BCCB292B982A2EB840BF058"
			+ "1CF502818100F7E1A085D69B3DDECBBCAB5C36B857B97994"
			+ "AFBBFA3AEA82F9574C0B3D078267515957"
			+ "8EBAD4594FE67107108180B449167123E84C281613B7CF09"
			+ "328CC8A6E13C167A8B547C8D28E0A3AE1E2BB3A675916EA3"
			+ "7F0BFA213562F1FB627A01243BCCA4F1BEA8519089A883DF"
			+ "E15AE59F06928B665E807B552564014C3BFECF492A038185"
			+ "0002818100DA2A3FB8A662DDBC152A8B0E7608C1C8D5C61C"
			+ "F739EFD5767AD1CA500A7B5DB6AE44244AA3D152AFFDBE20"
			+ "731758BB38D3780A78B317C0EBC3D442ED61E0A1BFAB7AC3"
			+ "4431D4B7822F32F40E64DB8F6744B09C72B82A127494DA1C"
			+ "0A8D349CC882F203CE634CB52C5193639D3FF1E96CD092DC"
			+ "73ABA07D088FFC8D0BB0FEF39F";

	/** How long to warn before license expiration. */
	private static final long EXPIRATION_PERIOD = DateUtils.daysToMilliseconds(30);

	/** Key for the validFrom value in the license properties. */
	private static final String VALID_FROM_KEY = "validFrom";

	/** Key for the validTo value in the license properties. */
	private static final String VALID_TO_KEY = "validTo";

	/** Key for the licensee value in the license properties. */
	private static final String LICENSEE_KEY = "licensee";

	/** Key for the numUsers value in the license properties. */
	private static final String NUM_USERS_KEY = "num-users";

	/** Key for the languages value in the license properties. */
	private static final String LANGUAGES_KEY = "languages";

	/** Key for the repositoryConnectors value in the license properties. */
	private static final String REPOSITORY_CONNECTORS_KEY = "repository-connectors";

	/** Key for the issueTracker value in the license properties. */
	private static final String ISSUE_TRACKERS_KEY = "issue-trackers";

	/** Key for the code-review-tools value in the license properties. */
	private static final String CODE_REVIEW_TOOLS_KEY = "code-review-tools";

	/** Key for the ldap value in the license properties. */
	private static final String LDAP_KEY = "ldap";

	/** Key for the audit value in the license properties. */
	private static final String AUDIT_KEY = "audit";

	/** Key for the licenseVersion value in the license properties. */
	private static final String LICENSE_VERSION_KEY = "version";

	/** Key for the signature value in the license properties. */
	private static final String SIGNATURE_KEY = "signature";

	/** The licensee. */
	private final String licensee;

	/** The version of the license. */
	private final int licenseVersion;

	/** Start of the validity period in milliseconds. */
	private final long validFrom;

	/** End of the validity period in milliseconds. */
	private final long validTo;

	/** Number of users allowed by the license. */
	private final int numUsers;

	/** Features for languages. */
	private final LicensedFeatureCollection<ELanguage> languages;

	/** Features for version control systems. */
	private final LicensedFeatureCollection<ERepositoryConnector> repositoryConnectors;

	/** Features for issue trackers. */
	private final LicensedFeatureCollection<EIssueTracker> issueTrackers;

	/** Code review tool integrations. */
	private final LicensedFeatureCollection<ECodeReviewTool> codeReviewTools;

	/** LDAP feature. */
	private final boolean ldap;

	/** Audit feature. */
	private final boolean audit;

	/** Indicates whether the license will expire soon. */
	private boolean expiresSoon;

	/** Indicates whether the license has expired. */
	private boolean expired;

	/** The signature for this license. */
	@XStreamOmitField
	private byte[] signature;

	/**
	 * Creates a new license. You should never call this directly. Call
	 * {@link #read(InputStream, ILogger)} in order to read a license from a file or
	 * input stream.
	 */
	public License(String licensee, Date validFrom, Date validTo, int numUsers, Set<ELanguage> languages,
			Set<ERepositoryConnector> repositoryConnectors, Set<EIssueTracker> issueTrackers,
			Set<ECodeReviewTool> codeReviewTools, boolean ldap, boolean audit, int licenseVersion, byte[] signature) {
		// The feature sets are wrapped in new collections, while the signature array is kept as
		// passed; setSignature, by contrast, clones it.
		this.licensee = licensee;
		this.validFrom = validFrom.getTime();
		this.validTo = validTo.getTime();
		this.numUsers = numUsers;
		this.languages = new LicensedFeatureCollection<>(languages);
		this.repositoryConnectors = new LicensedFeatureCollection<>(repositoryConnectors);
		this.issueTrackers = new LicensedFeatureCollection<>(issueTrackers);
		this.codeReviewTools = new LicensedFeatureCollection<>(codeReviewTools);
		this.ldap = ldap;
		this.audit = audit;
		this.licenseVersion = licenseVersion;

		this.signature = signature;
		// The expiration flags reflect the time of construction only; isValid and
		// LicenseManager.getLicense recompute them.
		updateExpiration();
	}

	/** Creates a new license from the given feature collections. */
	public License(String licensee, Date validFrom, Date validTo, int numUsers,
			LicensedFeatureCollection<ELanguage> languages,
			LicensedFeatureCollection<ERepositoryConnector> repositoryConnectors,
			LicensedFeatureCollection<EIssueTracker> issueTrackers,
			LicensedFeatureCollection<ECodeReviewTool> codeReviewTools, boolean ldap, boolean audit, int licenseVersion,
			byte[] signature) {
		this.licensee = licensee;
		this.validFrom = validFrom.getTime();
		this.validTo = validTo.getTime();
		this.numUsers = numUsers;
		// The collections are used as given and shared with the caller.
		this.languages = languages;
		this.repositoryConnectors = repositoryConnectors;
		this.issueTrackers = issueTrackers;
		this.codeReviewTools = codeReviewTools;
		this.ldap = ldap;
		this.audit = audit;
		this.licenseVersion = licenseVersion;

		this.signature = signature;
		updateExpiration();
	}

	/** Update the license expiration information. */
	public void updateExpiration() {
		long now = DateUtils.getNow().getTime();
		// True from 30 days before validTo onward, and it stays true after expiry; with validTo 10
		// days ahead, now + 30 days lies past validTo, giving true.
		expiresSoon = (now + EXPIRATION_PERIOD > validTo);
		// Valid only strictly between validFrom and validTo; at either instant the license counts
		// as expired.
		expired = (now <= validFrom || now >= validTo);
	}

	/** Returns the String property corresponding to the given key. */
	private static String getStringProperty(Properties properties, String key) throws LicenseException {
		// Uses get rather than getProperty, so an entry stored as a non-String value is rejected
		// instead of converted.
		Object value = properties.get(key);
		if (value == null) {
			throw new LicenseException("Missing property: " + key);
		}
		if (!(value instanceof String)) {
			throw new LicenseException("Invalid property value for key " + key + ": " + value);
		}
		return (String) value;
	}

	/** Returns the Date property corresponding to the given key. */
	private static Date getDateProperty(Properties properties, String key) throws LicenseException {
		String stringValue = getStringProperty(properties, key);
		try {
			return LicenseUtil.parseDate(stringValue);
		} catch (ParseException e) {
			throw new LicenseException("Invalid date property value for key " + key + ": " + stringValue, e);
		}
	}

	/** Returns the int property corresponding to the given key. */
	private static int getIntProperty(Properties properties, String key) throws LicenseException {
		String stringValue = getStringProperty(properties, key);
		try {
			// Properties.load drops leading but keeps trailing whitespace of a value, so "10 "
			// fails to parse here.
			return Integer.parseInt(stringValue);
		} catch (NumberFormatException e) {
			throw new LicenseException("Invalid int property value for key " + key + ": " + stringValue, e);
		}
	}

	/**
	 * Creates a new license from an InputStream. If you want to read a file, pass
	 * a {@link java.io.FileInputStream} to this method.
	 */
	public static License read(InputStream inputStream, ILogger logger) throws IOException, LicenseException {
		Properties properties = new Properties();
		// Properties.load reads the stream as ISO 8859-1 and resolves backslash escapes.
		properties.load(inputStream);

		String licensee = getStringProperty(properties, LICENSEE_KEY);
		Date validFrom = getDateProperty(properties, VALID_FROM_KEY);
		Date validTo = getDateProperty(properties, VALID_TO_KEY);
		int numUsers = getIntProperty(properties, NUM_USERS_KEY);

		String languagesAsString = properties.get(LANGUAGES_KEY).toString();
		LicensedFeatureCollection<ELanguage> languages = new LicensedFeatureCollection<>(languagesAsString,
				ELanguage.class, logger);

		String repoConnectorsAsString = properties.get(REPOSITORY_CONNECTORS_KEY).toString();
		LicensedFeatureCollection<ERepositoryConnector> repositoryConnectors = new LicensedFeatureCollection<ERepositoryConnector>(
				repoConnectorsAsString, ERepositoryConnector.class, logger);

		String issueTrackersAsString = properties.get(ISSUE_TRACKERS_KEY).toString();
		LicensedFeatureCollection<EIssueTracker> issueTrackers = new LicensedFeatureCollection<EIssueTracker>(
				issueTrackersAsString, EIssueTracker.class, logger);

		// This key is optional, unlike the other feature keys, so license files without it still
		// load.
		String codeReviewToolsAsString = getCodeReviewToolsAsString(properties);
		LicensedFeatureCollection<ECodeReviewTool> codeReviewTools = new LicensedFeatureCollection<>(
				codeReviewToolsAsString, ECodeReviewTool.class, logger);

		// Both flags are optional: a missing key, or any value other than a case-insensitive
		// "true", yields false.
		boolean ldap = Boolean.valueOf(properties.getProperty(LDAP_KEY));
		boolean audit = Boolean.valueOf(properties.getProperty(AUDIT_KEY));
		int licenseVersion = getIntProperty(properties, LICENSE_VERSION_KEY);

		// Reading does not verify the signature; callers must call verifySignature themselves, as
		// LicenseManager does.
		byte[] signature = getSignatureFromProperties(properties);

		return new License(licensee, validFrom, validTo, numUsers, languages, repositoryConnectors, issueTrackers,
				codeReviewTools, ldap, audit, licenseVersion, signature);
	}

	/**
	 * Retrieve the code review tools as string from the properties. Returns an
	 * empty string when no code review tools list is defined in the property map.
	 */
	private static String getCodeReviewToolsAsString(Properties properties) {
		Object property = properties.get(CODE_REVIEW_TOOLS_KEY);
		if (property == null) {
			return "";
		}
		return property.toString().trim();
	}

	/** Return the signature from the properties. */
	private static byte[] getSignatureFromProperties(Properties properties) throws LicenseException {
		String stringValue = getStringProperty(properties, SIGNATURE_KEY);
		try {
			return StringUtils.decodeFromHex(stringValue);
		} catch (NumberFormatException e) {
			throw new LicenseException("Invalid signature in properties: " + stringValue, e);
		}
	}

	/** Writes the license information to the given OutputStream. */
	public void write(OutputStream outputStream) throws IOException {
		// Properties.store adds a timestamp comment and writes keys in unspecified order;
		// verification is unaffected because getContentForSigning rebuilds and sorts the content.
		Properties properties = getAsProperties(true);
		properties.store(outputStream, null);
	}

	/** Convert the license information into Properties. */
	private Properties getAsProperties(boolean includeSignature) {
		Properties properties = new Properties();

		// Which keys are emitted defines the signed content. Any change here changes
		// getContentForSigning, and verification then fails for licenses signed under the previous
		// output.
		properties.put(LICENSE_VERSION_KEY, String.valueOf(licenseVersion));
		properties.put(LICENSEE_KEY, licensee);
		properties.put(VALID_FROM_KEY, LicenseUtil.formatDate(validFrom));
		properties.put(VALID_TO_KEY, LicenseUtil.formatDate(validTo));
		properties.put(NUM_USERS_KEY, String.valueOf(numUsers));
		properties.put(LANGUAGES_KEY, languages.getFeaturesAsString());
		properties.put(REPOSITORY_CONNECTORS_KEY, repositoryConnectors.getFeaturesAsString());
		properties.put(ISSUE_TRACKERS_KEY, issueTrackers.getFeaturesAsString());
		properties.put(LDAP_KEY, String.valueOf(ldap));

		// Audit and code review tools are written only when set, so a file without these keys
		// yields the same signing content after reading, when they read as false or empty.
		if (audit) {
			properties.put(AUDIT_KEY, String.valueOf(audit));
		}
		String codeReviewFeaturesAsString = codeReviewTools.getFeaturesAsString();
		if (!StringUtils.isEmpty(codeReviewFeaturesAsString)) {
			properties.put(CODE_REVIEW_TOOLS_KEY, codeReviewFeaturesAsString);
		}
		// The signature must be left out of anything derived from its own signed content;
		// getContentForSigning and getInfoString pass false.
		if (signature != null && includeSignature) {
			properties.put(SIGNATURE_KEY, StringUtils.encodeAsHex(signature));
		}
		return properties;

	}

	/** Returns the license information as a string, without the signature. */
	public String getInfoString() {
		Properties properties = getAsProperties(false);
		StringBuilder result = new StringBuilder();
		// The lines come in Hashtable order, which is unspecified.
		for (Object key : properties.keySet()) {
			if (SIGNATURE_KEY.equals(key)) {
				continue;
			}
			result.append(key.toString() + " = " + properties.get(key).toString());
			result.append(StringUtils.LINE_SEPARATOR);
		}
		return result.toString();
	}

	/** Returns the licensee. */
	public String getLicensee() {
		return licensee;
	}

	/**
	 * Returns true if the license is valid, i.e. has neither expired nor is not yet
	 * valid.
	 */
	public boolean isValid() {
		// Recomputed against the current clock, so a license can turn invalid while the process is
		// running.
		updateExpiration();
		return !expired;
	}

	/** Returns {@link #validFrom}. */
	public Date getValidFrom() {
		// A new Date each call keeps callers from altering the stored millisecond value.
		return new Date(validFrom);
	}

	/** Returns {@link #validTo}. */
	public Date getValidTo() {
		return new Date(validTo);
	}

	/** Returns the languages covered by the license. */
	public UnmodifiableSet<ELanguage> getLanguages() {
		return CollectionUtils.asUnmodifiable(languages.getFeatures());
	}

	/** Returns the repositoryConnectors covered by the license. */
	public UnmodifiableSet<ERepositoryConnector> getRepositoryConnectors() {
		return CollectionUtils.asUnmodifiable(repositoryConnectors.getFeatures());
	}

	/** Returns the issueTrackers covered by the license. */
	public UnmodifiableSet<EIssueTracker> getIssueTrackers() {
		return CollectionUtils.asUnmodifiable(issueTrackers.getFeatures());
	}

	/** Returns the code review tools covered by the license. */
	public UnmodifiableSet<ECodeReviewTool> getCodeReviewTools() {
		return CollectionUtils.asUnmodifiable(codeReviewTools.getFeatures());
	}

	/** Returns whether ldap was specified in the license or not. */
	public boolean isLDAP() {
		return ldap;
	}

	/** Returns whether audit was specified in the license or not. */
	public boolean isAudit() {
		return audit;
	}

	/** Returns the number of users. */
	public int getNumUsers() {
		return numUsers;
	}

	/** Set the signature. */
	public void setSignature(byte[] signature) {
		// Cloned so later changes to the caller's array cannot alter the signature; a null
		// argument throws NullPointerException.
		this.signature = signature.clone();
	}

	/** Get the licenseVersion. */
	public int getLicenseVersion() {
		return licenseVersion;
	}

	/**
	 * Convert the license information into a byte array that is suitable for
	 * signing, i.e. signature is not included and order of keys is fixed.
	 */
	public byte[] getContentForSigning() {
		Properties properties = getAsProperties(false);
		List<String> lines = new ArrayList<String>();
		// Whole "key=value" lines are sorted and joined with ";", so the result does not depend on
		// Hashtable order, e.g. version=2 and ldap=false give "ldap=false;version=2".
		for (Map.Entry<Object, Object> entry : properties.entrySet()) {
			lines.add(entry.getKey() + "=" + entry.getValue());
		}
		Collections.sort(lines);
		return StringUtils.stringToBytes(StringUtils.concat(lines, ";"));
	}

	/** Verifies the signature using the public key contained in the source. */
	public boolean verifySignature() throws LicenseException {
		// The hex constant is decoded to bytes, which the overload reads as an X.509-encoded
		// public key.
		return verifySignature(StringUtils.decodeFromHex(PUBLIC_KEY));
	}

	/** Verifies the signature using the given public key. */
	public boolean verifySignature(byte[] publicKey) throws LicenseException {
		// Throws instead of returning false, so a missing signature is reported apart from a
		// mismatch.
		if (signature == null) {
			throw new LicenseException("No signature found!");
		}

		try {
			X509EncodedKeySpec pubKeySpec = new X509EncodedKeySpec(publicKey);
			PublicKey pubKey = LicenseUtil.createKeyFactory().generatePublic(pubKeySpec);

			Signature sig = LicenseUtil.createSignature();
			sig.initVerify(pubKey);
			// The content is rebuilt from the parsed field values, not from the file bytes.
			// Comments, key order and spacing in the file do not matter, but the formatting done
			// by LicenseUtil.formatDate and getFeaturesAsString must reproduce exactly the signed
			// text.
			sig.update(getContentForSigning());

			// Returns false on a mismatch; signature bytes that cannot be parsed raise a
			// SignatureException, which is wrapped below.
			return sig.verify(signature);

		} catch (NoSuchAlgorithmException | InvalidKeySpecException | InvalidKeyException | SignatureException e) {
			throw new LicenseException("Error verifying license signature: " + e.getMessage(), e);
		}
	}

}
