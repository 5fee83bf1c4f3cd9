package com.valletro.calculator;

/**
 * How a function holds its sources: SYNCHRONIZED keeps a synchronized copy of each source set;
 * CALCULATED takes the results of source functions as they are.
 */
public enum FunctionMode {
	SYNCHRONIZED,
	CALCULATED
}
