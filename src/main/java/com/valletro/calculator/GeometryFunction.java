package com.valletro.calculator;

/**
 * Functions whose result is a shape rather than values; the result set carries its
 * GeometryContext as user object (see FunctionUtilities#getContext).
 */
abstract class GeometryFunction {

	/**
	 * The state of a shape a geometry function computes.
	 */
	static class GeometryContext {
	}
}
