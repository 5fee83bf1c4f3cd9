/*
 * Builds a line from an anchor point and a slope on top of LINE. calculate reads the anchor and
 * passes it with the slope to the context before the base LINE calculation. In the indexed form,
 * the anchor is an (x, y) pair picked out of source 0 by the value in source 1; otherwise it is
 * read straight from sources 0 and 1. Optional sources 3 and 4 give a start and end x that set the
 * domain and its anchor points. The nested Context uses the same bounds to drop intersections
 * outside that x range, and in style 2 it writes moved coordinates back into sources 0 and 1.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

@FunctionDefinition(
		argumentType = {
				Number.class,	// memory-value; selects whether the point is read directly or by index
		        DataSet.class, 	// anchor x point
				DataSet.class, 	// anchor y point
				DataSet.class 	// slope value
		},
		
		numberOfParameters = 1,
		numberOfMemoryValue = 1,
		numberOfSources = 1,
		symbol = "LINEPOINTSLOPE")
class LINEPOINTSLOPE extends LINE {
	
	static LINEPOINTSLOPE g_uniqueInstance = new LINEPOINTSLOPE();
	DataSet<?> createIndexedPointSlopeForm(DataSet<?> dataX, DataSet<?> dataY, DataSet<?> dataSlope, DataSet<?> domainX, DataSet<?> domainY, byte startColor, boolean solid)
	{
		// Parameter 0 is the memory value 1, which sends calculate down the indexed path;
		// parameter 1 is the start color, which configure stores as the extended state.
		Number[] parameters = new Number[] {
			(byte)1,
			startColor
		};
		return (DataSet<?>)execute(parameters, dataX, dataY, dataSlope, domainX, domainY);
	}
	DataSet<?> createSync(byte startColor, DataSet<?> dataX, DataSet<?> dataY, DataSet<?> dataSlope, DataSet<?> domainX, DataSet<?> domainY)
	{
		// The two domain sets are passed only when at least one exists, so calculate sees fewer
		// than five sources and skips the domain step when both are null.
		return (DataSet<?>) (domainX == null && domainY == null
			? this.execute(startColor, dataX, dataY, dataSlope)
				: this.execute(startColor, dataX, dataY, dataSlope, domainX, domainY));
	}
	@Override
	public DataSet<?> calculate(LINE.Context context) 
	{
		final int memoryValue = (int)context.getMemoryValue();
		DataSet<?> dataX = context.getSource(0), dataY = context.getSource(1), dataSlope = context.getSource(2); 
		double x, y;
		// Styles 0 and 2 read the anchor straight from sources 0 and 1; any other value takes the
		// indexed path.
		if(memoryValue == 0 || memoryValue == 2)
		{
			x = Functions.REF(dataX, 0, 0); y = Functions.REF(dataY, 0, 0); 
		}else{
			// indexed form: source 1 selects an (x, y) pair stored in source 0
			int styleIndex = (int)Functions.REF(dataY, 0, 0);
			// Pairs sit two entries apart going back from the current position: for index 3, x is
			// read at -6 and y at -7.
			x = Functions.REF(dataX, 0, - ((styleIndex * 2))); 
			y = Functions.REF(dataX, 0, -((styleIndex * 2) + 1)); 
		}
		context.setPointSlopeForm(x, y, Functions.REF(dataSlope, 0, 0));
		if(context.getSourceCount() >= 5)
		{
			DataSet<?> domainX = context.getSource(3), domainY = context.getSource(4);
			if(domainX != null && domainY != null)
			{
				final double startX = Functions.REF(domainX, 0, 0), endX = Functions.REF(domainY, 0, 0);
				// The domain indices take the bounds truncated to int, but the anchor points use
				// the unrounded bounds, each solved on the line.
				context.setDomainData((int) startX, (int) endX);
				context.fillAnchorPoints(startX, context.solveValue(startX, 0), endX, context.solveValue(endX, 0));
			}
		}
		return super.calculate(context);
	}
	
	@Override
	public GeometryFunction<LINE.Context> getUniqueInstance() 
	{
		return g_uniqueInstance;
	}
	
	@Override
	public void configure(LINE.Context context, Object parameter, DataSet<?>... dataSet) 
	{
		super.configureSourceAndParameter(context, parameter, dataSet);
		final int style = super.getNumericValue(parameter, 0, 0);
		final byte mode = (byte) super.getIntValue(parameter, 1, -1);
		context.setMemoryValue(0, style);
		if(mode != -1)
			context.setExtendedState(mode);
	}
	
	@Override
	public Context createContext() 
	{
		return new Context(this.getUniqueInstance());
	}
	
	static class Context extends LINE.Context
	{
		public Context(GeometryFunction function) {
			super(function);
		}
		
		@Override
		public byte getIntersectingState(double x, double y, double prevX, double prevY, double thisX, double thisY, double slope)
		{
			byte result = super.getIntersectingState(x, y, prevX, prevY, thisX, thisY, slope);
			// Only results 0, 1 and 2 are checked against the domain. With start 10 and end 4, x =
			// 6 keeps its result while x = 12 gives -1; equal bounds always give -1.
			if((result == 0 || result == 1 || result == 2) && this.getSourceCount() >= 5)
			{
				DataSet<?> domainX = this.getSource(3), domainY = this.getSource(4);
				if(domainX != null && domainY != null)
				{
					final double startX = Functions.REF(domainX, 0, 0), endX = Functions.REF(domainY, 0, 0);
					if( (startX > endX) && (endX <= x && x <= startX) ){
						return result;
					}
					if( (startX < endX) && (startX <= x && x <= endX) ){
						return result;
					}
					return -1;
				}
			}
			return result;
		}
		
		@Override
		public void rotateOrScale(int mode, double x, double y) 
		{
			final int style = (int)super.getMemoryValue();
			// In style 2 the sources hold the anchor itself, so the new point is written into them
			// before the base class moves the line.
			if(style == 2)
			{
				DataSet<?> first = this.getSource(0);
				DataSet<?> second = this.getSource(1);
				first.setDatum(0, x);
				second.setDatum(0, y);
			}
			super.rotateOrScale(mode, x, y);
		}
		@Override
		public void setDomainIndex(int index, int offset) 
		{
			super.setDomainIndex(index, offset);
			final int style = (int)super.getMemoryValue();
			// After the base class stores the offset, index 0 in style 2 is also mirrored into
			// source 0, keeping the anchor x in step.
			if(index==0 && style == 2){
				this.getSource(0).setDatum(0, offset);
			}
		}
		@Override
		void setValueData(int index, double value) {
			super.setValueData(index, value);
			final int style = (int)super.getMemoryValue();
			// Likewise, value 0 in style 2 is mirrored into source 1 as the anchor y.
			if(index==0 && style == 2){
				this.getSource(1).setDatum(0, value);
			}
		}
	}
}
