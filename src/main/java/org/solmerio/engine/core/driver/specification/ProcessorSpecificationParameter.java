package org.solmerio.engine.core.driver.specification;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import org.solmerio.engine.core.core.SolmeRioException;

/**
 * A parameter of a processor: an annotated method (one argument per attribute) or one or more annotated fields (one
 * per attribute), possibly of a parameter object reached through fields of the processor. The synthetic condition
 * parameter sets nothing; it decides whether the processor runs.
 */
public class ProcessorSpecificationParameter {

	/** The name. */
	private final String name;

	/** The attributes. */
	private final List<ProcessorSpecificationAttribute> attributes;

	/** Minimal number of occurrences. */
	private final int minOccurrences;

	/** Maximal number of occurrences (negative for no limit). */
	private final int maxOccurrences;

	/** The fields leading from the processor to the object holding the parameter. */
	private final List<Field> objectPath;

	/** The parameter method, or null for field parameters. */
	private final Method method;

	/** The fields of the attributes (for field parameters), or null. */
	private final List<Field> fields;

	/** Constructor. */
	ProcessorSpecificationParameter(String name, List<ProcessorSpecificationAttribute> attributes,
			int minOccurrences, int maxOccurrences, List<Field> objectPath, Method method, List<Field> fields) {
		this.name = name;
		this.attributes = attributes;
		this.minOccurrences = minOccurrences;
		this.maxOccurrences = maxOccurrences;
		this.objectPath = objectPath;
		this.method = method;
		this.fields = fields;
	}

	/** Returns the name. */
	public String getName() {
		return name;
	}

	/** Returns the attributes. */
	public List<ProcessorSpecificationAttribute> getAttributes() {
		return attributes;
	}

	/** Returns the minimal number of occurrences. */
	public int getMinOccurrences() {
		return minOccurrences;
	}

	/** Returns the maximal number of occurrences (negative for no limit). */
	public int getMaxOccurrences() {
		return maxOccurrences;
	}

	/** Returns whether this is the synthetic condition parameter. */
	public boolean isSynthetic() {
		// Only the condition parameter is built with neither method nor fields.
		return method == null && fields == null;
	}

	/**
	 * Sets one occurrence of the parameter on the processor. The values are already converted to the attribute types,
	 * in attribute order.
	 */
	public void apply(Object processor, Object[] values) throws SolmeRioException {
		try {
			Object target = processor;
			// Walks the object path from the processor. A missing intermediate object is created
			// and stored, so later parameters on the same object reuse it.
			for (Field field : objectPath) {
				Object next = field.get(target);
				if (next == null) {
					// Needs a public no-argument constructor. Without one, the resulting
					// NoSuchMethodException is reported below as "Cannot set parameter".
					next = field.getType().getConstructor().newInstance();
					field.set(target, next);
				}
				target = next;
			}
			// The synthetic condition parameter falls through both branches and sets nothing.
			if (method != null) {
				// The values become the method arguments. A wrong count or type throws
				// IllegalArgumentException, which is caught below.
				method.invoke(target, values);
			} else if (fields != null) {
				// values[i] goes to fields[i]; the attributes were built in field order, so both
				// orders match.
				for (int i = 0; i < fields.size(); i++) {
					fields.get(i).set(target, values[i]);
				}
			}
		} catch (InvocationTargetException e) {
			throw new SolmeRioException("Setting parameter " + name + " failed: " + e.getCause().getMessage(),
					e.getCause());
		} catch (ReflectiveOperationException | IllegalArgumentException e) {
			throw new SolmeRioException("Cannot set parameter " + name + ": " + e, e);
		}
	}
}
