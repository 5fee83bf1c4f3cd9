/*
 * Finds the largest value in a data set. It dispatches on the data type to an int, float or double
 * scan, or, for a container, takes the largest of each member set's getMax. execute scans the
 * whole primary data set and stores the result with type code 3. The one-argument helpers scan
 * from 0 to the set's length.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;
import com.valletro.struc.DataSetContainer;

@FunctionDefinition(argumentType={DataSet.class}, numberOfParameters=0,
        numberOfSources=1,
        symbol = "MAX")
class MAX extends AbstractNumericFunction
{
	final static MAX g_uniqueInstance = new MAX();
	
	private final double calculateCollection(DataSetContainer collection)
	{
		final int length = collection.getDataSetCount();
		
		// Seeded with -Double.MAX_VALUE, because Double.MIN_VALUE is the smallest positive double;
		// an empty container returns this seed.
		double max = -Double.MAX_VALUE;
		
		for(int index = 0; index < length; index++)
		{
			final double value = collection.getDataSet(index).getMax();
			
			max = Math.max(value, max);
		}
		
		return max;
	}
	
	static final MAX getSingleton()
	{
		return g_uniqueInstance;
	}
	
	
	final double calculate(DataSet<?> data)	
	{
		return calculate(data, 0, data.getLength());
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
			throw new NullPointerException("Missing 'data' dataset to calculate MAX.");

		final byte type = data.getDataType();

		// Codes 1, 2, 3 and 7 select the int, float, double and container scans; the container
		// case ignores start and last.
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
	
	final double calculateD(DataSet<?> data, int index, int last)
	{
		double max = -Double.MAX_VALUE;
		
		// The range is half-open: when index is already at or past last, the seed is returned.
		for(; index < last; index++)
		{
			max = Math.max(max, data.getDatum2D(index));
			System.err.println("datum at " + index + " " + data.getDatum2D(index));
		}
		
		return max;
	}
	
	final float calculateF(DataSet<?> data, int index, int last)
	{
		float max = -Float.MAX_VALUE;
		
		for(; index < last; index++)
			max = Math.max(max, data.getDatum2F(index));
		
		return max;
	}
	
	final int calculateI(DataSet<?> data, int index, int last)
	{
		// Seeded with Integer.MIN_VALUE, so an empty range returns it.
		int max = Integer.MIN_VALUE;
		
		for(; index < last; index++)
			max = Math.max(max, data.getDatum2I(index));
		
		return max;
	}
}
