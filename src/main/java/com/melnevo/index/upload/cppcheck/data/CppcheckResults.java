package com.melnevo.index.upload.cppcheck.data;

import java.util.ArrayList;
import java.util.List;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/** Root of a Cppcheck XML report (version 2), mapped by XStream. */
@XStreamAlias("results")
public class CppcheckResults {

	/** The version element of the tool (its content is not used, but it must be mapped). */
	private String cppcheck;

	/** The reported errors (element "errors" with "error" children). */
	private List<CppcheckError> errors;

	/** Returns the reported errors (never null). */
	public List<CppcheckError> getErrors() {
		if (errors == null) {
			// errors is null when the report has no errors element. A fresh list is returned then,
			// so additions to it are not kept.
			return new ArrayList<>();
		}
		return errors;
	}
}
