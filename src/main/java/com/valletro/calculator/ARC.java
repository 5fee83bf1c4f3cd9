/*
 * Defines the HALF_ARC geometry on top of CIRCLE. Its context holds two points, re-derives the arc
 * type after each change, and takes its center from one corner of the box those points span. The
 * synchronous create configures a new context, calculates into the given data set and attaches the
 * context as the result's user object. The asynchronous create passes a similar Object array to
 * executeAsync. configure reads the arc shape from slot 9.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

import java.awt.geom.Point2D;

@FunctionDefinition(symbol = "HALF_ARC", numberOfParameters = 4, numberOfMemoryValue = 2, numberOfSources = 0, argumentType = { 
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
    }, syncData = false)
public class ARC extends CIRCLE<ARC.Context> {
	static ARC g_uniqueInstance = new ARC();

	public static class Context extends CIRCLE.Context {
		protected Context() {
			super(g_uniqueInstance);
		}
		
		protected Context(GeometryFunction<Context> mgf) {
		    super(mgf);
		}

        @Override
        protected void done() {
            super.done();
            // Every mutator here (done, revalidate, rotateOrScale, translate) ends with this call,
            // so getCenter and getIntersectingState see a type that matches the current points.
            redetermineArcType();
        }
		@Override
		public Point2D getCenter(byte aat, boolean clone) {
			Point2D p = super.getCachedPoint();
			double m1_0 = super.getDomainData(aat, 0);
            double m2_0 = super.getValueData(aat, 0);
			double m1_1 = super.getDomainData(aat, 1);
            double m2_1 = super.getValueData(aat, 1);
			byte type = super.getType();
			// Types 0 and 1 take x from the second point and y from the first, and other types do
			// the reverse; e.g. points (2,5) and (8,9) give (8,5) or (2,9).
			if(type == 0 || type == 1) {
				p.setLocation(m1_1, m2_0);
			} else {
				p.setLocation(m1_0, m2_1);
			}
			if(clone) {
				return (Point2D) p.clone();
			}
			return p;
		}

		@Override
		public byte getIntersectingState(double cx, double cy, double tsp2, double h, double h2, double sy, double offset) {
			double disX1 = super.getDomainIdx(0) + offset;
			double disY1 = super.getData(0);
			double disX2 = super.getDomainIdx(1) + offset;
			double disY2 = super.getData(1);
			double dx1,dx2,dy1,dy2;
			byte type = super.getType();
			// For other types the two points are swapped, so the corner passed as (dx2, dy1) is
			// the same corner getCenter picks.
			if(type == 0 || type == 1) {
				dx1 = disX1;
				dy1 = disY1;
				dx2 = disX2;
				dy2 = disY2;
			} else {
				dx1 = disX2;
				dy1 = disY2;
				dx2 = disX1;
				dy2 = disY1;
			}
			return getInstersectingState(cx, cy, dx2, dy1, dx1, dy1, dx2, dy2, tsp2, h, h2, sy);
		}

		@Override
		protected void revalidate() {
			super.revalidate();
			redetermineArcType();
		}

		@Override
		public void rotateOrScale(int b, double c, double d) {
			super.rotateOrScale(b, c, d);
			redetermineArcType();
		}
		
		@Override
		public void translate(double a, double b) {
			super.translate(a, b);
			redetermineArcType();
		}
	}

    final DataSet<?> create(int startIndex, double startValue, int endIndex, double endValue, byte subType, byte[] arcType, byte arcShape, byte type, DataSet<?> dataSet) {
        Context context = createContext();
        context.setCustomArcType(arcType);
        // Slot layout: a leading short, start index and value, end index and value, two nulls,
        // subType, type, then arcShape.
        super.configure(context, new Object[] { (short) 5000, startIndex, startValue, endIndex, endValue, null, null, subType, type, arcShape }, null);
        context.setResult(dataSet);
        // The given data set is made the result before calculate runs; the set that calculate
        // returns then replaces it and carries the context as its user object.
        context.setResult(super.calculate(context));
        context.getResult().setUserObject(context);
        return context.getResult();
    }

    /**
     * Creates an arc asynchronously.
     */
    final DataSet<?> create(int startIndex, double startValue, int endIndex, double endValue, byte type, byte arcShape, DataSet<?> dataSet) {
        Object[] os = new Object[10];
        os[0] = (short) 5000;
        os[1] = startIndex;
        os[2] = startValue;
        os[3] = endIndex;
        os[4] = endValue;
        os[5] = null;
        os[6] = null;
        os[7] = type;
        // Slot 8 holds -1 here, while the synchronous create puts subType in slot 7 and type in
        // slot 8.
        os[8] = -1;
        os[9] = arcShape;
        return (DataSet<?>) super.executeAsync(os, null);
    }

	@Override
	public Context createContext() {
		return new Context(getUniqueInstance());
	}

    @Override
    public GeometryFunction<Context> getUniqueInstance() {
        return g_uniqueInstance;
    }
	
    @Override
    public void configure(Context context, Object loadType, DataSet<?>... sources) {
    	super.configure(context, loadType, sources);
    	Object[] params = (Object[]) loadType;
    	// Shorter arrays leave the context's arc shape as it was; 1 is the default passed to
    	// getByteValue.
    	if(params.length >= 10) {
            context.setArcShape(super.getByteValue(params, 9, (byte) 1));
    	}
    }
}
