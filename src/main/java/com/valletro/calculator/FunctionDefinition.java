package com.valletro.calculator;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares a function class: its formula symbol, its sources and parameters, and how its result
 * follows each kind of change of the sources (recomputed in full or in part). A subclass that
 * declares none takes its superclass's.
 */
@Inherited
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface FunctionDefinition {

	/** How the result follows a change of its sources. */
	enum SyncMode {
		/** Recompute the whole result. */
		FULL,
		/** Compute only the part the change touches. */
		PARTIAL
	}

	/** Who makes the result set. */
	enum SetMode {
		/** The framework makes it from the source's type and length. */
		DEFAULT,
		/** The function's calculate makes or reuses it. */
		CUSTOM
	}

	String symbol() default "";

	Class<?>[] argumentType() default {};

	int numberOfSources() default 1;

	int numberOfParameters() default 0;

	int numberOfMemoryValue() default 0;

	int primarySourceIndex() default 0;

	boolean syncOnAllSources() default false;

	boolean syncData() default true;

	FunctionMode mode() default FunctionMode.CALCULATED;

	SetMode setCreationMode() default SetMode.DEFAULT;

	SyncMode onDataAdd() default SyncMode.PARTIAL;

	SyncMode onDataInsert() default SyncMode.PARTIAL;

	SyncMode onDataUpdate() default SyncMode.PARTIAL;

	SyncMode onDatumAdd() default SyncMode.PARTIAL;

	SyncMode onDatumUpdate() default SyncMode.PARTIAL;
}
