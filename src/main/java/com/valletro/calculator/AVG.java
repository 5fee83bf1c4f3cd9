/*
 * Computes the mean of a numeric data set by taking SUM's type-specific sum and dividing it by
 * getLength. calculate picks the variant from getDataType, and execute writes the single mean into
 * the context's result or into a new one-element double set.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;
import com.valletro.struc.DataSets;

@FunctionDefinition(symbol = "AVG", argumentType = { DataSet.class }, numberOfParameters = 0, numberOfSources = 1)
class AVG extends AbstractNumericFunction {
	static final AVG SINGLETON = new AVG();

	final double calculate(DataSet<?> data) {
		byte dt = data.getDataType();
		// Each recognised type code goes to its own variant; any other code throws.
		if (dt == 1) {
			return calculateI(data);
		} else if (dt == 2) {
			return calculateF(data);
		} else if (dt == 3) {
			return calculateD(data);
		} else if (dt == 6) {
			return calculateL(data);
		} else if (dt == 4) {
			return calculateS(data);
		}
		throw new IllegalArgumentException("Does not support non-primitive data-set for calculating AVG");
	}

    // Narrows to start and len before averaging; when r is null, a duplicate of data is narrowed
    // instead of r.
    final double calculate(DataSet<?> data, int start, int len, DataSet<?> r) {
        if (data == null) {
            throw new NullPointerException("Missing 'data' dataset to calculate SUM.");
        }
        DataSet<?> rv = r;
        if (rv == null) {
            rv = data.duplicate();
        }
        rv.setOffset(start);
        rv.setLimit(len);
        return calculate(rv);
    }

    final strictfp double calculateD(DataSet<?> data) {
        if (data == null) {
            throw new NullPointerException("Missing 'data' dataset to calculate AVG.");
        }
        // For an empty set the length is zero, and double division then gives NaN or infinity
        // instead of throwing.
        return SUM.SINGLETON.calculateD(data) / data.getLength();
    }

    final strictfp double calculateF(DataSet<?> data) {
        if (data == null) {
            throw new NullPointerException("Missing 'data' dataset to calculate AVG.");
        }
        return SUM.SINGLETON.calculateF(data) / data.getLength();
    }

    final strictfp float calculateI(DataSet<?> data) {
        if (data == null) {
            throw new NullPointerException("Missing 'data' dataset to calculate AVG.");
        }
        // The cast applies before the division, so the division happens in float; e.g. a sum of 7
        // over 2 gives 3.5, not 3.
        return (float) SUM.SINGLETON.calculateI(data) / data.getLength();
    }

    final strictfp float calculateL(DataSet<?> data) {
        if (data == null) {
            throw new NullPointerException("Missing 'data' dataset to calculate AVG.");
        }
        // The long sum is divided as a double and only then narrowed to float.
        return (float) (SUM.SINGLETON.calculateL(data) / (double)data.getLength());
    }

    final strictfp float calculateS(DataSet<?> data) {
        if (data == null) {
            throw new NullPointerException("Missing 'data' dataset to calculate AVG.");
        }
        return (float) ((long)SUM.SINGLETON.calculateS(data) / (double)data.getLength());
    }

	@Override
	public DataSet<?> execute(AbstractContext<DataSet<?>> ctx) {
		DataSet<?> data = ctx.getPrimaryDataSet();
		double rv = calculate(data);
		DataSet<?> dst = ctx.getResult();
		if (dst == null) {
			dst = DataSets.Factory.wrapDoubles(new double[] { rv });
		} else {
			dst.setDatum(0, rv);
		}
		return dst;
	}
}
