package eu.galriro.solmerio.engine.testgap.scope.traces.abap;

import eu.galriro.check.framework.shallowparser.framework.EShallowEntityType;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.solmerio.engine.testgap.analysis.feature.abap.ScovIdFeature;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * Reads ABAP coverage reports exported from SCOV. A report has one line per procedure with the
 * fields {@code <object>;<procedure kind>;<procedure name>;<execution count>} (separated by
 * semicolons or tabs), e.g. {@code ZCL_FOO;METHOD;DO_IT;3}. Blank lines, lines starting with '#'
 * and a header line (whose count is not a number) are skipped.
 */
public class AbapTraceUtils {

	/** Returns the execution count of each procedure in the report, summed over repeated lines. */
	public static Map<ScovIdFeature, Long> readExecutionCounts(String report) throws SolmeRioException {
		Map<ScovIdFeature, Long> counts = new HashMap<>();
		// CRLF, LF and lone CR all end a line.
		String[] lines = report.split("\\r?\\n|\\r");
		for (int i = 0; i < lines.length; i++) {
			String line = lines[i].trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			// Either separator splits, so a name containing ';' or a tab yields more than 4 fields
			// and fails. Trailing empty fields are dropped, so "A;B;C;" has 3.
			String[] fields = line.split("[;\\t]");
			if (fields.length != 4) {
				throw new SolmeRioException("Line " + (i + 1) + " of the coverage report has not 4 fields: " + line);
			}
			long count;
			try {
				count = Long.parseLong(fields[3].trim());
			} catch (NumberFormatException e) {
				// A non-numeric count counts as a header only while nothing has been counted yet.
				// The same line after data lines fails.
				if (counts.isEmpty()) {
					// header line
					continue;
				}
				throw new SolmeRioException("Invalid execution count in line " + (i + 1) + ": " + line, e);
			}
			ShallowEntity procedure = new ShallowEntity(EShallowEntityType.METHOD, fields[1].trim(), fields[2].trim(),
					Collections.emptyList(), 0, 0);
			// Repeated procedures add up. Two lines with counts 3 and 2 give 5.
			counts.merge(ScovIdFeature.createFrom(fields[0].trim(), procedure), count, Long::sum);
		}
		return counts;
	}
}
