package com.melnevo.index.utils;

import java.io.IOException;
import java.io.StringWriter;

import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.service.core.HttpResult;
import org.solmerio.engine.service.error.InternalServiceException;
import org.solmerio.engine.service.shared.EMimeType;
import org.supercsv.io.CsvListWriter;
import org.supercsv.prefs.CsvPreference;

/** Helps services that return CSV files for download. */
public class CsvServiceUtils {

	/** Writes the CSV content. */
	@FunctionalInterface
	public interface ICsvContentWriter {

		/** Writes the content with the given writer. */
		void write(CsvListWriter csvWriter) throws IOException, StorageException;
	}

	/**
	 * Creates a CSV result offered as download of the file "fileName.csv", with the content
	 * written by the given writer.
	 */
	public static HttpResult createCsvHttpResult(String fileName, ICsvContentWriter contentWriter)
			throws StorageException, InternalServiceException {
		StringWriter content = new StringWriter();
		// try-with-resources closes the writer before the content is read below, so all buffered
		// output is in the StringWriter.
		try (CsvListWriter csvWriter = new CsvListWriter(content, CsvPreference.STANDARD_PREFERENCE)) {
			contentWriter.write(csvWriter);
		} catch (IOException e) {
			// Only IOException is wrapped; a StorageException from the content writer passes
			// through unchanged.
			throw new InternalServiceException("Could not create CSV file " + fileName, e);
		}
		HttpResult result = new HttpResult(EMimeType.CSV, content.toString());
		// The download is named fileName with the extension csv.
		result.addFileDownloadHeader(fileName, "csv");
		return result;
	}
}
