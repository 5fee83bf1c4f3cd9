/*
 * Defines the ARROW geometry function. Its context carries a direction, triangle and rectangle
 * ratios, and an optional absolute size. create packs these into an 11-slot array for
 * executeAsync, and configure unpacks slots 7 to 10 into the context after the base configuration
 * has run.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

@FunctionDefinition(argumentType = { Number.class,
        Number.class,
        Number.class,
        Number.class,
        Number.class,
    }, numberOfParameters = 4, numberOfSources = 0, symbol = "ARROW", syncData = false)
public class ARROW extends EntityGeometryFunction<ARROW.Context> {
	static ARROW g_uniqueInstnace = new ARROW();

	public static class Context extends GeometryContext {
		private double m_dTriangleRatio;
		private double m_dRectRatio;
		private byte m_bDir;
		/**
		 * configure changes the absolute flag and the stored width and height only when a
		 * rectangle ratio is supplied.
		 */
		private boolean m_bAbs = false;
		private double m_dAbsW = 0;
		private double m_dAbsH = 0;
		
		public Context() {
			super(g_uniqueInstnace);
		}

		public Context(GeometryFunction function) {
			super(function);
		}

		public double getAbsoluteHeight() {
			return m_dAbsH;
		}

		public double getAbsoluteWidth() {
			return m_dAbsW;
		}

		public byte getDirection() {
			return m_bDir;
		}

		public double getRectRatio() {
			return m_dRectRatio;
		}

		public double getTriangleRatio() {
			return m_dTriangleRatio;
		}

		public boolean isDimensionAbsolute() {
			return m_bAbs;
		}

		public void setAbsoluteHeight(double absoluteH) {
			m_dAbsH = absoluteH;
		}

		public void setAbsoluteWidth(double absoluteW) {
			m_dAbsW = absoluteW;
		}

		public void setDimensionIsAbsolute(boolean absolute) {
			m_bAbs = absolute;
		}

		public void setDirection(byte direction) {
			m_bDir = direction;
		}

		public void setRectRatio(double rectRatio) {
			m_dRectRatio = rectRatio;
		}

		public void setTriangleRatio(double triangleRatio) {
			m_dTriangleRatio = triangleRatio;
		}
	}
	
    /**
     * Creates a solid arrow asynchronously.
     */
    final DataSet<?> create(int startIndex, double startValue, int endIndex, double endValue, double width, double height, byte direction, double triangleRatio, double rectRatio,
                             boolean isAbsolute, DataSet<?> dataSet) {
        Object[] os = new Object[11];
        os[0] = (short) 5000;
        os[1] = startIndex;
        os[2] = startValue;
        os[3] = endIndex;
        os[4] = endValue;
        os[5] = width;
        os[6] = height;
        os[7] = direction;
        os[8] = triangleRatio;
        os[9] = rectRatio;
        // Stored as an int because configure reads slot 10 with getIntValue and tests for exactly
        // 1.
        os[10] = isAbsolute ? 1 : 0;
        return (DataSet<?>) super.executeAsync(os, null);
    }

	@Override
	public Context createContext() {
		return new Context();
	}
	
	@Override
	public void configure(Context context, Object loadType, DataSet<?>... sources) {
		super.configure(context, loadType, sources);
        Object[] on = (Object[]) loadType;
		// -1 means "not supplied" for slots 7 to 9, so an explicit -1 leaves the context's current
		// value in place.
		byte direction = super.getByteValue(on, 7, (byte) -1);
		if(direction != -1) {
			context.setDirection(direction);
		}
		double triangleRatio = super.getDoubleValue(on, 8, -1);
		if(triangleRatio != -1) {
			context.setTriangleRatio(triangleRatio);
		}
		double rectRatio = super.getDoubleValue(on, 9, -1);
		if(rectRatio != -1) {
			context.setRectRatio(rectRatio);
		}
		boolean dimAbs = false;
		// Only the value 1 turns on absolute dimensions; any other value, including the default 0,
		// leaves them off.
		int v = super.getIntValue(on, 10, 0);
		if(v == 1) {
			dimAbs = true;
		}
		// This is gated on the rectangle ratio, not on the flag. With a ratio, the context records
		// getBoundWidth and getBoundHeight as read after super.configure. Without one, all
		// absolute settings keep their earlier values.
		if(rectRatio != -1) {
            context.setDimensionIsAbsolute(dimAbs);
            context.setAbsoluteWidth(context.getBoundWidth());
            context.setAbsoluteHeight(context.getBoundHeight());
		}
	}
}
