package org.solmerio.engine.index.core.trigger;

import org.solmerio.engine.index.option.OptionRegistryBase;
import org.solmerio.engine.index.option.ServerOptionIndex;
import org.solmerio.engine.index.option.ServerOptionRegistry;
import org.solmerio.engine.index.shared.IOption;
import org.solmerio.engine.index.util.IndexUtils;
import org.solmerio.engine.persistence.store.StorageException;
import org.solmerio.lib.commons.collections.Pair;

/**
 * Base class of privileged triggers scheduled by a schedule field of a server option. The job parameter is the full
 * name (name and optional selector) of the option instance whose schedule started the job.
 */
public abstract class OptionScheduledTriggerBase extends PrivilegedTriggerBase {

	/** Returns the server option instance that scheduled this job. */
	protected <T extends IOption> T getTriggeringOption(Class<T> optionClass) throws StorageException {
		// The job parameter is the option's full name. It is split into name and selector so that
		// the matching instance of the multi-option is found.
		Pair<String, String> nameAndSelector = OptionRegistryBase
				.extractOptionNameAndSelector(jobDescriptor.getParameter());
		// The options are read from the global partition's ServerOptionIndex, not from the
		// project's storage.
		ServerOptionIndex optionIndex = IndexUtils.getGlobalPartition(rootStorageSystem)
				.openGlobalIndex(ServerOptionIndex.class, null);
		return ServerOptionRegistry.getInstance().getServerMultiOption(nameAndSelector.getFirst(),
				nameAndSelector.getSecond(), optionClass, optionIndex);
	}
}
