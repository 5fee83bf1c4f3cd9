/*
 * Finds the smallest value in a data set. It dispatches on the data type to an int, float or
 * double scan, or, for a container, takes the smallest of each member set's getMin. execute scans
 * the whole primary data set, widens the result to double and stores it with type code 3. The
 * one-argument helpers cover the range from 0 to the set's length.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;
import com.valletro.struc.DataSetContainer;

@FunctionDefinition(argumentType={DataSet.class}, numberOfParameters=0,
        numberOfSources=1,
        symbol = "MIN")
class MIN extends AbstractNumericFunction
{
	final static MIN g_uniqueInstance = new MIN();

	static final MIN getSingleton()
	{
		return g_uniqueInstance;
	}

	final double calculate(DataSet<?> data)
	{
		return calculate(data, 0, data.getLength());
	}

	double calculateCollection(DataSetContainer collection)
	{
		final int count = collection.getDataSetCount();

		// Seeded with Double.MAX_VALUE so any finite member minimum replaces it; an empty
		// container returns that seed.
		double min = Double.MAX_VALUE;

		for(int index = 0; index < count; index++)
		{
			final double value = collection.getDataSet(index).getMin();

			min = Math.min(value, min);
		}

		return min;
	}

	final double calculateD(DataSet<?> data)
	{
		return calculateD(data, 0, data.getLength());
	}

	final float calculateF(DataSet<?> data)
	{
		return calculateF(data, 0, data.getLength());
	}

	final int calculateI(DataSet<?> data)
	{
		return calculateI(data, 0, data.getLength());
	}

	@Override
	public DataSet<?> execute(AbstractContext<DataSet<?>> context)
	{
		DataSet<?> data = context.getPrimaryDataSet();
		double result = calculate(data);

		return super.setAndGetResult(context, result, (byte) 3);
	}


	@Override
	public AbstractNumericFunction getUniqueInstance()
	{
		return g_uniqueInstance;
	}

	final double calculate(DataSet<?> data, int start, int last)
	{
		if(data == null)
			throw new NullPointerException("Missing 'data' dataset to calculate MIN.");

		final byte type = data.getDataType();

		// The container case ignores start and last and relies on each member's getMin over its
		// whole content.
		switch(type)
		{
		case 1:
			return calculateI(data, start, last);

		case 3:
			return calculateD(data, start, last);

		case 2:
			return calculateF(data, start, last);

		case 7:
			return calculateCollection((DataSetContainer)data);

		default:
			throw new IllegalArgumentException("Invalid data-type: " + type);
		}
	}

	final double calculateD(DataSet<?> data, int start, int last)
	{
		double min = Double.MAX_VALUE;

		// start advances through the half-open range up to last, so start equal to last returns
		// the seed.
		for(; start < last; start++)
			min = Math.min(min, data.getDatum2D(start));

		return min;
	}

	final float calculateF(DataSet<?> data, int start, int last)
	{
		float min = Float.MAX_VALUE;

		for(; start < last; start++)
			min = Math.min(min, data.getDatum2F(start));

		return min;
	}

	final int calculateI(DataSet<?> data, int start, int last)
	{
		int min = Integer.MAX_VALUE;

		// Seeded with Integer.MAX_VALUE, so an empty range returns it.
		for(; start < last; start++)
			min = Math.min(min, data.getDatum2I(start));

		return min;
	}
}
