/*
 * Builds an arc scaled from another arc. create passes a ratio in slot 10 together with a source
 * data set. configure stores the ratio in memory slot 1, requires the source's context to be an
 * ARC context, and copies its shape and custom arc type. calculate then moves the source's two
 * points by the ratio and hands the context to ARC's calculation.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

@FunctionDefinition(symbol = "ARCRATIO", numberOfParameters = 6, numberOfMemoryValue = 2, numberOfSources = 1, argumentType = {
        Number.class,
        Object.class,
        Object.class,
        Object.class,
        Object.class,
        Number.class,
        Number.class,
        Number.class,
        Number.class,
        Number.class,
        Number.class,
        Number.class
    })
    public class ARCRATIO extends ARC {
    	private static ARCRATIO g_uniqueInstance = new ARCRATIO();

    	public static ARCRATIO getInstance() {
    		return g_uniqueInstance;
    	}

    	/**
    	 * Creates an arc derived from the given source by a ratio.
    	 *
    	 * @param source - the source to reference with.
    	 * @param ratio  - the ratio applied to the source's position
    	 */
    	final DataSet<?> create(DataSet<?> source, double ratio) {
            // The positions are zeros because calculate derives both points from the source.
            return (DataSet<?>) super.execute(new Object[] { (short) 5000, 0, 0, 0, 0, null, null, (byte) 3, -1, (byte) 1, ratio }, source);
        }

    	@Override
    	public GeometryFunction<ARC.Context> getUniqueInstance() {
    		return g_uniqueInstance;
    	}

        @Override
        public DataSet<?> calculate(Context context) {
            double ratio = context.getMemoryValue(1);
            ARC.Context source = (ARC.Context) FunctionUtilities.getContext(context.getSource(0));
            byte type = source.getType();
            double x20 = source.getDomainData((byte) 2, 0);
            double x22 = source.getDomainData((byte) 2, 1);
            double y20 = source.getValueData((byte) 2, 0);
            double y22 = source.getValueData((byte) 2, 1);
            double xD = x22 - x20;
            double yD = y22 - y20;
            int yDs;
            int xDs;
            // A ratio above 1 flips both signs, which reverses the direction the points move for
            // types 0 and 1.
            if(ratio > 1) {
                xDs = -1;
                yDs = 1;
            } else {
                xDs = 1;
                yDs = -1;
            }
            // For types 0/1 with points (0,0) and (10,4), a ratio of 0.5 gives x20=5 and y22=2,
            // and a ratio of 2 gives x20=-20 and y22=12. Types 2/3 ignore the signs. Any other
            // type puts the second point at the first plus the absolute spans times the ratio.
            if(type == 0 || type == 1) {
                x20 += xDs * xD * ratio;
                y22 += yDs * yD * ratio;
            } else if(type == 2 || type == 3) {
                y20 += yD * ratio;
                x22 -= xD * ratio;
            } else {
                x22 = Math.abs(xD) * ratio + x20;
                y22 = Math.abs(yD) * ratio + y20;
            }
            
            context.setDomainData((byte) 2, x20, x22);
            context.setValueData((byte) 2, new double[] {y20, y22} );
            // The source's type is copied, then revalidate re-derives the arc type from the new
            // points before ARC's calculate runs.
            context.setType(source.getType());
            context.revalidate();
            return super.calculate(context);
        }

        @Override
        public void configure(Context context, Object loadType, DataSet<?>... sources) {
            super.configure(context, loadType, sources);
            Object[] params = (Object[]) loadType;
            if(params.length >= 11) {
                context.setMemoryValue(1, super.getDoubleValue(params, 10, 1));
            }
            GeometryFunction.GeometryContext src = super.getCachedContext(context.getSource(0), null);
            // A source whose cached context is not an ARC context is rejected before its shape and
            // arc type are copied.
            if(!super.isThatContext(src, ARC.Context.class)) {
                throw new IllegalArgumentException("Invalid source, expected an ARC geometry data-set");
            }
            ARC.Context source = (ARC.Context) src;
            context.setArcShape(source.getArcShape());
            context.setCustomArcType(source.getCustomArcType());
        }
}
