package com.melnevo.service.audit.latex;

import com.melnevo.service.audit.EAuditExportLanguage;
import com.melnevo.service.audit.EAuditMessageKey;

import java.util.Locale;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.lib.commons.logging.ILogger;

/**
 * Base class for creating a LaTeX table (booktabs style) comparing data of projects. Subclasses provide the column
 * definition, the optional row of project names, the rows, the caption name and the label.
 */
public abstract class LatexTableCreatorBase {

	/** The logger. */
	private final ILogger logger;

	/** The language of all texts. */
	private final EAuditExportLanguage language;

	/** The main project, e.g. defining thresholds. */
	protected final ProjectDataAccessor mainProjectAccessor;

	/** The projects shown in the table, one column group each. */
	protected final ProjectDataAccessor[] projectDataAcessors;

	/** Constructor. */
	protected LatexTableCreatorBase(ILogger logger, EAuditExportLanguage language,
			ProjectDataAccessor mainProjectAccessor, ProjectDataAccessor... projectDataAccessors) {
		this.logger = logger;
		this.language = language;
		this.mainProjectAccessor = mainProjectAccessor;
		this.projectDataAcessors = projectDataAccessors;
	}

	/** Creates the complete table environment. */
	public String createLatexTable() throws InternalServiceException, StorageException {
		// Order of parts: getColumnDefinition must open the tabular environment, then the optional
		// project row, then the content. The closing \end{tabular} is added here, so subclasses
		// must not add it.
		StringBuilder builder = new StringBuilder("\\begin{table}[htbp]\n\\centering\n");
		builder.append(getColumnDefinition());
		if (shouldPrintTableColumns()) {
			builder.append(getTableColumns());
		}
		builder.append(getTableContent());
		// Name and label are inserted as they are, so they must already be valid LaTeX.
		builder.append("\\end{tabular}\n\\caption{").append(getName()).append("}\n\\label{").append(getLabel())
				.append("}\n\\end{table}");
		return builder.toString();
	}

	/** Returns the rows of the table, ending with the closing rule. */
	protected abstract String getTableContent() throws InternalServiceException, StorageException;

	/** Returns the LaTeX label of the table. */
	protected abstract String getLabel();

	/** Returns the name of the table (used in the caption). */
	protected abstract String getName();

	/** Returns the start of the tabular environment with its column definition and top rule. */
	protected abstract String getColumnDefinition();

	/** Returns the row naming the projects. */
	protected abstract String getTableColumns();

	/** Returns whether the row naming the projects is printed. */
	protected abstract boolean shouldPrintTableColumns();

	/** Returns the text of the key in the language of the table. */
	protected String getMessage(EAuditMessageKey key) {
		return language.getMessage(key);
	}

	/** Creates a row from the leading label cells and the further cells. */
	protected static String createTableRow(String label, String[] cells) {
		// Label and cells are not escaped. Label "Sum" with cells {"3", "4"} gives "Sum & 3 & 4
		// \\" and a newline. An empty cells array leaves "Sum & " before the line end.
		return label + " & " + String.join(" & ", cells) + " \\\\\n";
	}

	/** Formats a number: integral values without, others with one decimal (comma in German). */
	protected String formatDouble(double value) {
		// NaN and both infinities print as "--" instead of a number.
		if (Double.isNaN(value) || Double.isInfinite(value)) {
			return "--";
		}
		// Integral values print without decimals, so 12.0 gives "12". The cast to long caps values
		// beyond the long range at Long.MAX_VALUE or Long.MIN_VALUE.
		if (value == Math.rint(value)) {
			return String.valueOf((long) value);
		}
		// Locale.ENGLISH fixes the decimal point regardless of the server locale; 12.25 gives
		// "12.3". German output then turns it into "12{,}3". The braces keep LaTeX math mode from
		// adding space after the comma.
		String text = String.format(Locale.ENGLISH, "%.1f", value);
		if (language == EAuditExportLanguage.GERMAN) {
			return text.replace(".", "{,}");
		}
		return text;
	}

	/** Formats a ratio (0..1) as percentage. */
	protected String getPercentageFromDouble(double ratio) {
		// A ratio of 0.125 gives "12.5" and 0.5 gives "50". No percent sign is added.
		return formatDouble(ratio * 100);
	}

	/** Logs that the metric is disabled in the project, so its cells show "disabled". */
	protected void logMetricDisabledWarning(ProjectDataAccessor accessor, String metric) {
		logger.warn("Metric '" + metric + "' is disabled in project " + accessor.getProjectAlias());
	}
}
