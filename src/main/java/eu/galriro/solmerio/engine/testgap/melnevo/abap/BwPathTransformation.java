package eu.galriro.solmerio.engine.testgap.melnevo.abap;

import eu.galriro.solmerio.engine.testgap.scope.structure.abap.EBwDtpFields;
import eu.galriro.solmerio.engine.testgap.scope.structure.abap.EBwQueryFields;
import eu.galriro.solmerio.engine.testgap.scope.structure.abap.EBwTransformationFields;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.solmerio.engine.abap.AbapCoreUtils;
import org.solmerio.engine.abap.EAbapObjectType;

/**
 * Moves the sources of programs generated for BW transformations and queries to readable paths. A
 * path whose file is named after such a program (e.g. {@code PROG/GP0ABC....abap}) becomes
 * {@code TRFN/<target>/<description> (<program>).abap}, with the directory above a "PROG" folder
 * kept. The target is the transformation's target or the query's InfoProvider; the description
 * names source and target (and the data transfer process loading the target from the source, if
 * any) or the query. Only active (version "A") records are used; other paths stay unchanged.
 */
public class BwPathTransformation implements Function<String, String> {

	/** The active object version. */
	private static final String ACTIVE = "A";

	/** Prefix of generated program names. */
	private static final String PROGRAM_PREFIX = "GP";

	/** Suffix of ABAP source files. */
	private static final String ABAP_SUFFIX = ".abap";

	/** Maps program names to the path (relative to the type folder) of the source. */
	private final Map<String, String> programPaths = new HashMap<>();

	/** Constructor. */
	public BwPathTransformation(List<Map<EBwTransformationFields, String>> transformationRecords,
			List<Map<EBwDtpFields, String>> dtpRecords, List<Map<EBwQueryFields, String>> queryRecords) {
		Map<String, String> dtpBySourceAndTarget = new HashMap<>();
		for (Map<EBwDtpFields, String> dtp : dtpRecords) {
			if (ACTIVE.equals(dtp.get(EBwDtpFields.OBJVERS))) {
				// The key is source and target joined by "->". If several active DTPs share both,
				// the last one read wins.
				dtpBySourceAndTarget.put(dtp.get(EBwDtpFields.SRC) + "->" + dtp.get(EBwDtpFields.TGT),
						dtp.get(EBwDtpFields.DTP));
			}
		}
		for (Map<EBwTransformationFields, String> transformation : transformationRecords) {
			if (!ACTIVE.equals(transformation.get(EBwTransformationFields.OBJVERS))) {
				continue;
			}
			String source = transformation.get(EBwTransformationFields.SOURCENAME);
			String target = transformation.get(EBwTransformationFields.TARGETNAME);
			String description = transformation.get(EBwTransformationFields.SOURCETYPE) + " " + source + " to "
					+ transformation.get(EBwTransformationFields.TARGETTYPE) + " " + target;
			// This key must be built exactly like the key in the DTP loop above.
			String dtp = dtpBySourceAndTarget.get(source + "->" + target);
			if (dtp != null) {
				// For example, "ODSO X to CUBE Y" with DTP D1 becomes "DTP D1 ODSO X to CUBE Y".
				description = "DTP " + dtp + " " + description;
			}
			register(transformation.get(EBwTransformationFields.TRANPROG), target, description);
		}
		for (Map<EBwQueryFields, String> query : queryRecords) {
			if (ACTIVE.equals(query.get(EBwQueryFields.OBJVERS))) {
				register(query.get(EBwQueryFields.GENUNIID), query.get(EBwQueryFields.INFOCUBE),
						"Query " + query.get(EBwQueryFields.COMPID));
			}
		}
	}

	/** Registers the readable path for the program with the given (possibly unprefixed) id. */
	private void register(String programId, String target, String description) {
		if (programId == null || target == null) {
			return;
		}
		// Ids arrive with or without the prefix, so both "ABC" and "GPABC" register as "GPABC".
		String program = programId.startsWith(PROGRAM_PREFIX) ? programId : PROGRAM_PREFIX + programId;
		// A later transformation or query with the same program overwrites the earlier path.
		// Replacing '/' with '#' keeps the description from adding directory levels.
		programPaths.put(program, AbapCoreUtils.formatAbapIdentifier(target) + "/"
				+ description.replace('/', '#') + " (" + program + ")" + ABAP_SUFFIX);
	}

	/** {@inheritDoc} */
	@Override
	public String apply(String path) {
		// This is 0 when the path has no '/', so the whole path is then taken as the file name.
		int fileStart = path.lastIndexOf('/') + 1;
		if (!path.endsWith(ABAP_SUFFIX)) {
			return path;
		}
		// The lookup uses the bare file name without ".abap", so it must equal the program name
		// exactly, including case.
		String programPath = programPaths.get(path.substring(fileStart, path.length() - ABAP_SUFFIX.length()));
		if (programPath == null) {
			return path;
		}
		String directory = path.substring(0, fileStart);
		String programFolder = EAbapObjectType.PROG.name() + "/";
		// Only a directly enclosing PROG folder is dropped. "a/PROG/GPX.abap" becomes
		// "a/TRFN/...", while "b/GPX.abap" becomes "b/TRFN/...".
		if (directory.endsWith(programFolder)) {
			directory = directory.substring(0, directory.length() - programFolder.length());
		}
		return directory + EAbapObjectType.TRFN.name() + "/" + programPath;
	}
}
