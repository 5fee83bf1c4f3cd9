/*
 * Finds the smallest and largest defined values in a range of a data set and where they occur,
 * returning a four-slot array: min, max, min position, max position, with positions relative to
 * the range start. The calculate entry points choose a scan by type code (3 double, 2 float,
 * anything else int), and each scan skips its type's undefined marker before handing its findings
 * to fillResult. Float data that declares padding groups is scanned one group at a time instead of
 * one value at a time.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

class MIN_MAX extends AbstractNumericFunction {
	
	static final MIN_MAX SINGLETON = new MIN_MAX();
	
	private void calculateD(DataSet<?> data, double[] padded, int offset, int limit) {
		
		// Starting at the infinities lets the first defined value win both comparisons; if the
		// range holds no defined value the result keeps +inf and -inf and both positions come out
		// as -offset.
		double maxValue = Double.NEGATIVE_INFINITY;
		int minIndex = 0;
		double minValue = Double.POSITIVE_INFINITY;
		int maxIndex = 0;
		for (int i = offset; i < limit; i++) {
			double datum = data.getDatum2DLAbs(i);
			// skip undefined values
			if (datum == FormulaCalculator.UNDEFINED) {
				continue;
			}
			// Strict comparisons keep the first position on ties, e.g. values 5, 7, 7 give max
			// position 1.
			if (maxValue < datum) {
				maxIndex = i;
				maxValue = datum;
			}
			if (minValue > datum) {
				minIndex = i;
				minValue = datum;
			}
		}
		fillResult(padded, minValue, maxValue, minIndex - offset, maxIndex - offset);
	}

	private void calculateF(DataSet<?> data, double[] padded, int offset, int limit) {
		
		// Grouped scanning is used only when the data set reports both a max slot and a min slot
		// and a stride other than 1; otherwise every value is read.
		int _iMaxIdx = data.getMaxPaddingGroupIndex();
		if (_iMaxIdx != -1) {
			int _iMinIdx = data.getMinPaddingGroupIndex();
			if (_iMinIdx != -1) {
				int _iStride = data.getPaddingGroupSize();
				if (_iStride != 1) {
					calculateF_with_max_min_padding(data, _iStride, _iMaxIdx, _iMinIdx, padded, offset, limit);
					return;
				}
			}
		}
		float maxValue = Float.NEGATIVE_INFINITY;
		int minIndex = 0;
		float minValue = Float.POSITIVE_INFINITY;
		int maxIndex = 0;
		int i;
		try {
			for (i = offset; i < limit; i++) {
				float datum = data.getDatum2FLAbs(i);
				// Skips the float undefined marker, the same value NaryOpSetFunction writes for
				// undefined float results.
				if (datum == -2.1474836E09F) {
					continue;
				}
				if (maxValue < datum) {
					maxIndex = i;
					maxValue = datum;
				}
				if (minValue > datum) {
					minIndex = i;
					minValue = datum;
				}
			}
		}
		catch (Throwable e) {
			// A failure mid-scan is printed, and the min and max found so far are still filled in.
			e.printStackTrace();
		}
		fillResult(padded, minValue, maxValue, minIndex - offset, maxIndex - offset);
	}

	// Each group of a_iStride values holds its max at a_iMaxIdx and its min at a_iMinIdx
	private void calculateF_with_max_min_padding(DataSet<?> a_dsData, int a_iStride, int a_iMaxIdx, int a_iMinIdx,
			double[] a_adValue, int a_iOffset, int a_iLimit) {
		float maxValue = Float.NEGATIVE_INFINITY;
		int minIndex = 0;
		float minValue = Float.POSITIVE_INFINITY;
		int maxIndex = 0;
		int i;
		// Example: stride 4, max slot 1, min slot 2 and offset 0 read positions 1 and 2, then 5
		// and 6; the recorded positions are the group starts 0 and 4, not the slot positions.
		for (i = a_iOffset; i < a_iLimit; i += a_iStride) {
			float _fMax = a_dsData.getDatum2FLAbs(i + a_iMaxIdx);
			// An undefined max slot skips the whole group, including its min slot.
			if (_fMax == -2.1474836E09F) {
				continue;
			}
			if (maxValue < _fMax) {
				maxIndex = i;
				maxValue = _fMax;
			}
			float _fMin = a_dsData.getDatum2FLAbs(i + a_iMinIdx);
			if (_fMin == -2.1474836E09F) {
				continue;
			}
			if (minValue > _fMin) {
				minIndex = i;
				minValue = _fMin;
			}
		}
		fillResult(a_adValue, minValue, maxValue, minIndex - a_iOffset, maxIndex - a_iOffset);
	}

	private void calculateI(DataSet<?> data, double[] padded, int offset, int limit) {
		
		int maxValue = Integer.MIN_VALUE;
		int minIndex = 0;
		int minValue = Integer.MAX_VALUE;
		int maxIndex = 0;
		for (int i = offset; i < limit; i++) {
			int datum = data.getDatum2ILAbs(i);
			// Integer.MIN_VALUE marks undefined int data, so it can never become the minimum.
			if (datum == Integer.MIN_VALUE) {
				continue;
			}
			if (maxValue < datum) {
				maxIndex = i;
				maxValue = datum;
			}
			if (minValue > datum) {
				minIndex = i;
				minValue = datum;
			}
		}
		fillResult(padded, minValue, maxValue, minIndex - offset, maxIndex - offset);
	}

	/**
	 * Slots 2 and 3 hold positions as doubles; callers pass them already made relative to the
	 * range start.
	 */
	private final void fillResult(double[] padded, double minValue, double maxValue, int minIndex, int maxIndex) {
		padded[0] = minValue;
		padded[1] = maxValue;
		padded[2] = minIndex;
		padded[3] = maxIndex;
	}
	
	static final MIN_MAX getSingleton() {
		
		return SINGLETON;
	}
	
	final double[] calculate(DataSet<?> data) {
		
		if (data == null) {
			throw new NullPointerException("Missing 'data' dataset to calculate MAX.");
		}
		double[] padded = new double[4];
		if (data.getDataType() == 3) {
			calculateD(data, padded, data.getOffset(), data.getLimit());
		}
		else if (data.getDataType() == 2) {
			calculateF(data, padded, data.getOffset(), data.getLimit());
		}
		else {
			calculateI(data, padded, data.getOffset(), data.getLimit());
		}
		return padded;
	}

	@Override
	public DataSet<?> execute(AbstractFunction.AbstractContext<DataSet<?>> aContext) {
		
		return super.setAndGetResult(aContext, calculate(aContext.getPrimaryDataSet()), (byte) 3);
	}
	
	/**
	 * Range-checked variant: a limit above capacity or a negative offset is rejected with
	 * NullPointerException before any scan, while a limit below the offset gives the empty-range
	 * result.
	 */
	final double[] calculate(DataSet<?> data, int offset, int limit) {
		
		if (data == null) {
			throw new NullPointerException("Missing 'data' dataset to calculate MAX.");
		}
		if (data.getCapacity() < limit) {
			throw new NullPointerException("The dataset's capacity is smaller than the given iLimit");
		}
		if (offset < 0) {
			throw new NullPointerException("Offset cannot be smaller than 0");
		}
		double[] padded = new double[4];
		if (data.getDataType() == 3) {
			calculateD(data, padded, offset, limit);
		}
		else if (data.getDataType() == 2) {
			calculateF(data, padded, offset, limit);
		}
		else {
			calculateI(data, padded, offset, limit);
		}
		return padded;
	}
}
