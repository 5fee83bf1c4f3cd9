/*
 * Sums every value of a set's view at its own type width, choosing the loop from the set's type
 * code. execute stores the total through setAndGetResult with type code 3. A null set or an
 * unlisted code throws.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

@FunctionDefinition(argumentType={DataSet.class}, numberOfParameters=0,
        numberOfSources=1,
        symbol = "SUM")
class SUM extends AbstractNumericFunction
{
	static final SUM SINGLETON = new SUM();

	final double calculate(DataSet<?> data)
	{
		if(data == null)
			throw new NullPointerException("Missing 'data' dataset to calculate SUM.");

		// Code 1 sums ints, 2 floats, 3 doubles, 4 shorts and 6 longs; any other code throws.
		switch(data.getDataType())
		{
		case 1:
			return calculateI(data);
		case 2:
			return calculateF(data);
		case 3:
			return calculateD(data);
		case 4:
			return calculateS(data);
		case 6:
			return calculateL(data);
		default:
			throw new IllegalArgumentException("Invalid data-type: " + data.getDataType());
		}
	}

	@Override
	public DataSet<?> execute(AbstractContext<DataSet<?>> context)
	{
		// The primary set is the one summed, and the total is stored under code 3, the code
		// calculate sums as doubles.
		return super.setAndGetResult(context, calculate(context.getPrimaryDataSet()), (byte) 3);
	}

	// Each form sums the whole view, from index 0 to getLength.
	final double calculateD(DataSet<?> data)
	{
		double sum = 0;
		for(int index = 0, last = data.getLength(); index < last; index++)
			sum += data.getDatum2D(index);
		return sum;
	}

	// Floats are added up in double.
	final double calculateF(DataSet<?> data)
	{
		double sum = 0;
		for(int index = 0, last = data.getLength(); index < last; index++)
			sum += data.getDatum2F(index);
		return sum;
	}

	// Ints are added in long arithmetic, so a total beyond the int range is kept; long sums wrap
	// silently on overflow.
	final long calculateI(DataSet<?> data)
	{
		long sum = 0;
		for(int index = 0, last = data.getLength(); index < last; index++)
			sum += data.getDatum2I(index);
		return sum;
	}

	final long calculateL(DataSet<?> data)
	{
		long sum = 0;
		for(int index = 0, last = data.getLength(); index < last; index++)
			sum += data.getDatum2L(index);
		return sum;
	}

	// Shorts are added in an int, so totals beyond the short range are kept; for example, three
	// values of 30000 give 90000.
	final int calculateS(DataSet<?> data)
	{
		int sum = 0;
		for(int index = 0, last = data.getLength(); index < last; index++)
			sum += data.getDatum2S(index);
		return sum;
	}
}
