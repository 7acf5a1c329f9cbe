package org.solmerio.engine.service.shared;

/** The MIME types used for service requests and results. */
public enum EMimeType {

	/** Plain text. */
	PLAIN("text/plain"),

	/** HTML. */
	HTML("text/html"),

	/** XML. */
	XML("application/xml"),

	/** JSON. */
	JSON("application/json"),

	/** CSV. */
	CSV("text/csv"),

	/** CSS. */
	CSS("text/css"),

	/** JavaScript. */
	JAVASCRIPT("application/javascript"),

	/** Binary data. */
	OCTET_STREAM("application/octet-stream"),

	/** Multi-part form data. */
	MULTIPART_FORM_DATA("multipart/form-data"),

	/** ZIP archive. */
	ZIP("application/zip"),

	/** PDF document. */
	PDF("application/pdf"),

	/** PNG image. */
	PNG("image/png"),

	/** GIF image. */
	GIF("image/gif"),

	/** JPEG image. */
	JPEG("image/jpeg"),

	/** SVG image. */
	SVG("image/svg+xml"),

	/** Icon. */
	ICON("image/x-icon"),

	/** Web font. */
	FONT("application/font-woff");

	/** The MIME type string. */
	private final String type;

	/** Constructor. */
	private EMimeType(String type) {
		this.type = type;
	}

	/** Returns the MIME type string, e.g. "text/plain". */
	public String getType() {
		return type;
	}

	/**
	 * Returns the MIME type for the given string, which may carry parameters
	 * (e.g. "text/html; q=0.9"), or null if the type is unknown.
	 */
	public static EMimeType fromType(String type) {
		if (type == null) {
			return null;
		}
		// Parameters after the first ";" are dropped and the match ignores case, so "TEXT/HTML;
		// q=0.9" gives HTML. An empty or unknown type gives null.
		String plainType = type.split(";", 2)[0].trim();
		for (EMimeType mimeType : values()) {
			if (mimeType.type.equalsIgnoreCase(plainType)) {
				return mimeType;
			}
		}
		return null;
	}
}
