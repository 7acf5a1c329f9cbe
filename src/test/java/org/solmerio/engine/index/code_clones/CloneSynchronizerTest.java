/*
 * Checks clone detection from start to end. It stores two Java files that share one method, then
 * runs three triggers in order: content, chunk and clone. Each trigger is fed the changed keys
 * under the name of the store it reads, so each one sees what the trigger before it wrote.
 * Reversing the order would leave a later trigger nothing to read. It then reads the clone list of
 * A.java and follows it to its clone class.
 */
package org.solmerio.engine.index.code_clones;

import static org.junit.Assert.assertEquals;

import com.melnevo.index.findings.TokenElementAnalysisRun;

import eu.galriro.check.framework.scanner.ELanguage;

import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.solmerio.engine.index.configuration.analyses.CloningConfiguration;
import org.solmerio.engine.index.configuration.project.ProjectCreationProxy;
import org.solmerio.engine.index.configuration.project.TriggerBuilder;
import org.solmerio.engine.index.core.KeyDelta;
import org.solmerio.engine.index.core.trigger.ETriggerConcurrency;
import org.solmerio.engine.index.findings.DerivedFindingsIndex;
import org.solmerio.engine.index.findings.FindingsSchemaIndex;
import org.solmerio.engine.index.resource.BasicTokenElementIndex;
import org.solmerio.engine.index.resource.ContentIndexSynchronizer;
import org.solmerio.engine.index.resource.TokenElementIndex;
import org.solmerio.engine.index.resource.metrics.MetricsIndex;
import org.solmerio.engine.index.shared.BasicTokenElementInfo;
import org.solmerio.engine.index.shared.CloneClassInfo;
import org.solmerio.engine.index.shared.CloneInfo;
import org.solmerio.engine.persistence.index.schema.SchemaAwareStorageSystem;
import org.solmerio.engine.persistence.store.hist.HistoryAccessOption;

/** Runs the clone synchronizer trigger on an in-memory store. */
public class CloneSynchronizerTest {

	/** Holds the worker's temporary directory. */
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** Two files sharing a copied method give one clone class with a clone in each file. */
	@Test
	public void testCopiedBlockGivesCloneClass() throws Exception {
		// Registers every index the run is built on before the TokenElementAnalysisRun is created;
		// MetricsIndex is the only one given an explicit name.
		ProjectCreationProxy proxy = new ProjectCreationProxy("p");
		proxy.createProjectIndex(BasicTokenElementIndex.class);
		proxy.createProjectIndex(RawCloneIndex.class);
		proxy.createProjectIndex(CloneInformationChangeIndex.class);
		proxy.createProjectIndex(CloneListIndex.class);
		proxy.createProjectIndex(CloneClassIndex.class);
		proxy.createProjectIndex(DerivedFindingsIndex.class);
		proxy.createProjectIndex(FindingsSchemaIndex.class);
		proxy.createProjectIndex(MetricsIndex.class, MetricsIndex.INDEX_NAME);
		String content = proxy
				.createTrigger(new TriggerBuilder(ContentIndexSynchronizer.class, ETriggerConcurrency.PARALLEL));
		String chunks = proxy.createTrigger(new TriggerBuilder(CloningConfiguration.CLONE_INDEX_SYNCHRONIZER,
				ETriggerConcurrency.OUTPUT_ISOLATED).addBlockParameter("chunk.length", "5"));
		// A minimum length of 5 with gaps disallowed; the shared method holds seven statements and
		// far more tokens, so it exceeds 5 whichever unit is counted.
		String clones = proxy.createTrigger(new TriggerBuilder(CloningConfiguration.CLONE_SYNCHRONIZER,
				ETriggerConcurrency.OUTPUT_ISOLATED).addBlockParameter("clone.minlength", "5")
						.addBlockParameter("clone-class-size.limit", "50").addBlockParameter("allow-gaps.value", "false"));
		TokenElementAnalysisRun run = new TokenElementAnalysisRun(proxy, folder.getRoot());
		SchemaAwareStorageSystem project = run.project;
		// The method text is pasted unchanged into both files, with different lines around it (a
		// field in A, an empty method after it in B), so the method is the only common block.
		String method = "void m(int a) { int b = a; b++; a = b * 2; b = a - 1; print(a); print(b); a = 0; }";
		// Input is written on branch main at timestamp 1000 and read back later at head.
		BasicTokenElementIndex input = project.openProjectIndex(BasicTokenElementIndex.class,
				HistoryAccessOption.readHeadWriteTimestamp("main", 1000));
		input.setValue("A.java", new BasicTokenElementInfo("A.java", ELanguage.JAVA,
				"class A {\n int x;\n" + method + "\n}", List.of(), List.of()));
		input.setValue("B.java", new BasicTokenElementInfo("B.java", ELanguage.JAVA,
				"class B {\n" + method + "\n void n() { }\n}", List.of(), List.of()));
		// Both paths count as changed and none as removed; the same delta is reused for every
		// trigger below because each input store is expected to be keyed by these two paths.
		KeyDelta delta = KeyDelta.fromStrings(List.of("A.java", "B.java"), List.of());
		// each trigger runs on the delta of its input store, as the worker does
		run.run(content, store -> store.equals(BasicTokenElementIndex.INDEX_NAME) ? delta : KeyDelta.EMPTY);
		run.run(chunks, store -> store.equals(TokenElementIndex.INDEX_NAME) ? delta : KeyDelta.EMPTY);
		run.run(clones, store -> store.equals(CloneInformationChangeIndex.INDEX_NAME) ? delta : KeyDelta.EMPTY);

		// Reads the head of main, which holds what the three triggers wrote.
		HistoryAccessOption head = HistoryAccessOption.readHead("main");
		List<CloneInfo> cloneList = project.openProjectIndex(CloneListIndex.class, head).getValue("A.java");
		// Exactly one clone in A.java: the copied method.
		assertEquals(1, cloneList.size());
		CloneClassInfo cloneClass = project.openProjectIndex(CloneClassIndex.class, head)
				.getValue(cloneList.get(0).getCloneClassId());
		// Order-sensitive: the clone class must list the clone in A.java first and then the one in
		// B.java.
		assertEquals(List.of("A.java", "B.java"),
				cloneClass.getClones().stream().map(CloneInfo::getUniformPath).toList());
	}
}
