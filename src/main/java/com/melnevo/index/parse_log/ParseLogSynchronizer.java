/*
 * Records scanner and parser problems in the parse log index for each added or changed content
 * element of the current commit. process reads the changed keys from the content delta, loads
 * their TokenElementInfo values, and runs the scanner check and then the parser check on each one.
 * Each check persists at most one DetailedParseLogEntry per element, tagged with the element's
 * uniform path and the commit field, so an element can get up to two entries per run.
 */
package com.melnevo.index.parse_log;

import eu.galriro.check.framework.scanner.IScanner;
import eu.galriro.check.framework.scanner.IToken;
import eu.galriro.check.framework.scanner.ScannerException;
import eu.galriro.check.framework.scanner.ScannerFactory;
import eu.galriro.check.framework.scanner.ScannerUtils;
import eu.galriro.check.framework.shallowparser.ShallowParserFactory;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntity;
import eu.galriro.check.framework.shallowparser.framework.ShallowEntityTraversalUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.solmerio.engine.core.core.ASolmeRioFieldParameter;
import org.solmerio.engine.core.core.ASolmeRioProcessor;
import org.solmerio.engine.core.core.SolmeRioException;
import org.solmerio.engine.core.logging.ELogLevel;
import org.solmerio.engine.core.logging.testutils.CollectingLogger;
import org.solmerio.engine.index.resource.ContentIndexInputProcessorBase;
import org.solmerio.engine.index.resource.TokenElementIndexDeltaScope;
import org.solmerio.engine.index.shared.CommitDescriptor;
import org.solmerio.engine.index.shared.TokenElementInfo;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.engine.sourcecode.resource.ITokenElement;
import org.solmerio.lib.commons.assertion.CCSMAssert;

/** Stores the logs of the scanner and parser. */
@ASolmeRioProcessor(description = "Stores the logs of the scanner and parser.")
public class ParseLogSynchronizer extends ContentIndexInputProcessorBase {

	/** The parse log index. */
	@ASolmeRioFieldParameter(parameter = "parse-log", attribute = "rw-index", description = "The parse log index.")
	public ParseLogIndex parseLogIndex;

	/** Current commit */
	@ASolmeRioFieldParameter(parameter = "commit", attribute = "value", description = "The commit of the revision currently processed.")
	public CommitDescriptor commit;

	/** {@inheritDoc} */
	@Override
	public Object process() throws SolmeRioException {
		// Only added or changed keys are examined, so deleted elements produce no log entries.
		List<String> keys = contentDelta.getAddedOrChangedKeysAsStrings();
		List<TokenElementInfo> values = contentIndex.getValues(keys);

		for (TokenElementInfo element : values) {
			saveScannerWarningMessage(element);
			saveParserWarningMessage(element);
		}

		// The processor produces no result value.
		return null;
	}

	/** Store a scanner warning if tokens could not be scanned. */
	private void saveScannerWarningMessage(TokenElementInfo element) throws StorageException {
		// The element is rescanned from its stored text and language. The token list exists only
		// so that readTokens can run; only the exception list is used afterwards.
		IScanner scanner = ScannerFactory.newScanner(element.getLanguage(), element.getText(),
				element.getUniformPath());
		List<IToken> tokens = new ArrayList<>();
		List<ScannerException> exceptions = new ArrayList<>();

		// Scanning works on in-memory text, so an IOException is reported as an assertion failure
		// rather than being passed on.
		try {
			ScannerUtils.readTokens(scanner, tokens, exceptions);
		} catch (IOException e) {
			CCSMAssert.fail("This should be impossible (we work on strings)!");
		}

		if (!exceptions.isEmpty()) {
			ScannerException firstException = exceptions.get(0);
			parseLogIndex.persistLogEntry(new DetailedParseLogEntry(element.getUniformPath(), commit,
					firstException.getLineNumber() + 1, firstException.getMessage()));
		}
	}

	/** Write a warning if a node could not be fully parsed. */
	private void saveParserWarningMessage(TokenElementInfo elementInfo) throws SolmeRioException {
		// Languages without a shallow parser are skipped, so for them only the scanner check can
		// produce an entry.
		if (!ShallowParserFactory.supportsLanguage(elementInfo.getLanguage())) {
			return;
		}

		// The stored info is turned into an ITokenElement so that shallow entities and
		// offset-to-line conversion are available.
		ITokenElement element = TokenElementIndexDeltaScope.convertToElement(elementInfo);

		// Parser diagnostics go to a new collecting logger that is dropped afterwards. Only the
		// incomplete-entity check below can report a problem.
		List<ShallowEntity> entities = element.getShallowEntities(new CollectingLogger(ELogLevel.FATAL));
		ShallowEntity incomplete = ShallowEntityTraversalUtils.findIncompleteEntity(entities);
		if (incomplete != null) {
			String message = "Incompletely parsed node: " + incomplete.toLocalString();
			// The entity's start offset is first mapped to an unfiltered offset and then to a
			// line, so the line refers to the unfiltered text. Unlike in the scanner case, no one
			// is added.
			int startLine = element.convertUnfilteredOffsetToLine(element.getUnfilteredOffset(incomplete.getStartOffset()));
			parseLogIndex.persistLogEntry(
					new DetailedParseLogEntry(elementInfo.getUniformPath(), commit, startLine, message));
		}
	}
}
