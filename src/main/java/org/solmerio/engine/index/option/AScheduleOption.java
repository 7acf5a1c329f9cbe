package org.solmerio.engine.index.option;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.solmerio.engine.index.core.trigger.OptionScheduledTriggerBase;

/**
 * Marks a string option field holding a cron schedule ("minute hour
 * day-of-month month day-of-week"). Whenever the schedule matches, the
 * trigger is run.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface AScheduleOption {

	/** The trigger to run. */
	Class<? extends OptionScheduledTriggerBase> triggerClass();
}
