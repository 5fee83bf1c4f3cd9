package com.valletro.calculator;

/**
 * Hands out the FormulaCalculator for a data type. Values are read through DataSet#getDatum,
 * which already reads each type at its own width, so one calculator serves every type.
 */
final class Formula {
	private static final FormulaCalculator CALCULATOR = new FormulaCalculator();

	private Formula() {
	}

	static FormulaCalculator getCalculator(byte dataType) {
		return CALCULATOR;
	}
}
