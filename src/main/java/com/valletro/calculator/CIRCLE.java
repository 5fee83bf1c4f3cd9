/*
 * Defines the CIRCLE geometry function, whose Context holds two anchor points, with point 0 used
 * as the center. An arc type decides which side of the center is hit-tested and how the points are
 * laid out after a drag. configure reads the arc type and rotate-or-scale mode from the arguments,
 * and rotateOrScale dispatches on that mode. Circle mode re-derives the arc type from the slope
 * between the points and rewrites both points at the dragged radius. Contexts are bound to one
 * shared static instance.
 */
package com.valletro.calculator;

import com.valletro.bind.Bindable;
import com.valletro.struc.DataSet;

import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;

@FunctionDefinition(argumentType = { Number.class, Object.class, Object.class, Object.class, Object.class,
		Number.class, Number.class, Number.class, Number.class }, numberOfParameters = 4, numberOfSources = 0, symbol = "CIRCLE", syncData = false)
public class CIRCLE<Fx extends CIRCLE.Context> extends EntityGeometryFunction<Fx> {

	public static class Context extends GeometryContext {
		/**
		 * Arc type: 0 to 3 steer the hit test and point layout; 4 is the initial value and is
		 * locked when set through setType(byte); 5 is never stored but triggers redetermination.
		 */
		private byte m_bType = 4;
		/**
		 * Mode read by rotateOrScale: 30, 31 or 32; any other value makes rotateOrScale do
		 * nothing.
		 */
		private byte m_bRotateType = 31;
		/**
		 * Optional per-slot overrides for redetermineArcType; null means the built-in types are
		 * used.
		 */
		private byte[] m_bCustomArcType = null;
		private boolean m_bOpenTypeLocked = false;
		/**
		 * Set when circle mode is requested before transform 0 exists, so that setTransform can
		 * apply the reshape once it arrives.
		 */
		private boolean m_bIsRotateAsCircleNotExecute = false;
		/**
		 * Any nonzero value enables the side rejection in getInstersectingState.
		 */
		private byte m_bArcShape = 1;

		Context() {
			super(g_uniqueInstance);
		}

		private void rotateOrScaleAsCircle(int anchorIdx, double newDomain, double newData) {
			// The center is cloned and the radius measured before super.rotateOrScale moves the
			// points, so the radius runs in device space from the old center to the dragged
			// position.
			Point2D ptCenter = this.getCenter((byte) 0, true);
			double dCircleRadius = Functions.DISTANCE(super.transformTo((byte) 0, (byte) 50, newDomain),
					super.transformTo((byte) 0, (byte) 51, newData), ptCenter.getX(), ptCenter.getY());

			super.rotateOrScale(anchorIdx, newDomain, newData);
			this.redetermineArcType();

			double dX1, dY1;
			double dX2, dY2;
			// Places two points one radius from the center along axes chosen by type. With center
			// (100, 100) and radius 50, type 0 gives (50, 100) and (100, 50); any type outside 0
			// to 3 keeps the center and adds (150, 50).
			switch (this.getType()) {
			case 0:
				dX1 = ptCenter.getX() - dCircleRadius;
				dY1 = ptCenter.getY();

				dX2 = ptCenter.getX();
				dY2 = ptCenter.getY() - dCircleRadius;
				break;
			case 1:
				dX1 = ptCenter.getX() + dCircleRadius;
				dY1 = ptCenter.getY();

				dX2 = ptCenter.getX();
				dY2 = ptCenter.getY() + dCircleRadius;
				break;
			case 2:
				dX1 = ptCenter.getX();
				dY1 = ptCenter.getY() + dCircleRadius;

				dX2 = ptCenter.getX() - dCircleRadius;
				dY2 = ptCenter.getY();
				break;
			case 3:
				dX1 = ptCenter.getX();
				dY1 = ptCenter.getY() + dCircleRadius;

				dX2 = ptCenter.getX() + dCircleRadius;
				dY2 = ptCenter.getY();
				break;
			default:
				dX1 = ptCenter.getX();
				dY1 = ptCenter.getY();

				dX2 = ptCenter.getX() + dCircleRadius;
				dY2 = ptCenter.getY() - dCircleRadius;
			}

			// Domain values are rounded to whole indices on the way back, while data values stay
			// fractional.
			int iDomainData1 = (int) Math.round(super.transformFrom((byte) 0, (byte) 50, dX1));
			int iDomainData2 = (int) Math.round(super.transformFrom((byte) 0, (byte) 50, dX2));
			double dValueData1 = super.transformFrom((byte) 0, (byte) 51, dY1);
			double dValueData2 = super.transformFrom((byte) 0, (byte) 51, dY2);

			super.setDomainData(iDomainData1, iDomainData2);
			super.setValueData(dValueData1, dValueData2);

			super.revalidate();
		}

		public byte getArcShape() {
			return m_bArcShape;
		}

		public Point2D getCenter(byte coordType, boolean newInstance) {
			// When newInstance is false the caller receives the cached object itself, not a copy.
			Point2D ptCenter = super.getCachedPoint();
			ptCenter.setLocation(this.getDomainData(coordType, 0), this.getValueData(coordType, 0));
			return newInstance ? (Point2D) ptCenter.clone() : ptCenter;
		}

		protected byte getCustomArcType(int newDomain, byte newValue) {
			// A missing table, or one too short for the slot, falls back to newValue for that
			// slot.
			return this.m_bCustomArcType != null && newDomain < this.m_bCustomArcType.length
					? this.m_bCustomArcType[newDomain]
					: newValue;
		}

		protected byte getInstersectingState(double domain, double value, double centerDomain, double centerValue,
				double dataDomain0, double dataValue0, double dataDomain1, double dataValue1, double origDomain,
				double origValue, double paramX, double paramY) {

			// All inputs are converted to device coordinates first, domain values through
			// attribute 50 and data values through 51, so the tests below compare device-space
			// distances.
			double dDeviceX = super.transformTo((byte) 0, (byte) 50, domain);
			double dDeviceY = super.transformTo((byte) 0, (byte) 51, value);

			double dDeviceOrigX = super.transformTo((byte) 0, (byte) 50, origDomain);
			double dDeviceOrigY = super.transformTo((byte) 0, (byte) 51, origValue);

			double dDeviceCenterX = super.transformTo((byte) 0, (byte) 50, centerDomain);
			double dDeviceCenterY = super.transformTo((byte) 0, (byte) 51, centerValue);

			double dDeviceX0 = super.transformTo((byte) 0, (byte) 50, dataDomain0);
			double dDeviceY0 = super.transformTo((byte) 0, (byte) 51, dataValue0);

			double dDeviceX1 = super.transformTo((byte) 0, (byte) 50, dataDomain1);
			double dDeviceY1 = super.transformTo((byte) 0, (byte) 51, dataValue1);

			// determine drawing arc shape
			if (getArcShape() != 0) {
				// Returns -1 for the excluded side: type 0 for a device Y greater than the
				// center's, type 1 for a smaller one, type 2 for a greater device X, type 3 for a
				// smaller one; other types skip this.
				switch (this.m_bType) {
				case 0:
					if ((dDeviceY - dDeviceCenterY) > 0) {
						return -1;
					}
					break;
				case 1:
					if ((dDeviceY - dDeviceCenterY) < 0) {
						return -1;
					}
					break;
				case 3:
					if ((dDeviceX - dDeviceCenterX) < 0) {
						return -1;
					}
					break;
				case 2:
					if ((dDeviceX - dDeviceCenterX) > 0) {
						return -1;
					}
					break;
				default:
				}
			}

			// simple hit test
			if (Functions.PTSIMILAR(dDeviceX, dDeviceY, dDeviceX0, dDeviceY0, dDeviceOrigX, dDeviceOrigY)) {
				return 1;
			}

			if (Functions.PTSIMILAR(dDeviceX, dDeviceY, dDeviceX1, dDeviceY1, dDeviceOrigX, dDeviceOrigY)) {
				return 2;
			}

			// When point 0 sits on the center, the first radius falls back to the distance to
			// point 1 so it is not zero.
			double dDistOrigEnd0 = ((dDeviceX0 != dDeviceCenterX) || (dDeviceY0 != dDeviceCenterY))
					? Functions.DISTANCE(dDeviceCenterX, dDeviceCenterY, dDeviceX0, dDeviceY0)
					: Functions.DISTANCE(dDeviceCenterX, dDeviceCenterY, dDeviceX1, dDeviceY1);

			double dDistOrigEnd1 = Functions.DISTANCE(dDeviceCenterX, dDeviceCenterY, dDeviceX1, dDeviceY1);

			return Functions.PTOVALINTERSECT(dDeviceX, dDeviceY, dDeviceCenterX, dDeviceCenterY, dDistOrigEnd0,
					dDistOrigEnd1, paramX, paramY);
		}

		@Override
		public byte getIntersectingState(double domain, double value, double origDomain, double origValue,
				double lookbackRadius, double lookbackDistance, double paramX) {

			double dataDomain0 = super.getDomainIdx(0) + paramX;
			double dataValue0 = super.getData(0);

			double dataDomain1 = super.getDomainIdx(1) + paramX;
			double dataValue1 = super.getData(1);

			// Point 0 is passed as both center and first point, so the first radius always falls
			// back to the distance to point 1 and both radii match; lookbackRadius and
			// lookbackDistance become paramX and paramY.
			return getInstersectingState(domain, value, dataDomain0, dataValue0, dataDomain0, dataValue0, dataDomain1,
					dataValue1, origDomain, origValue, lookbackRadius, lookbackDistance);
		}

		public int getPivotDataIndex() {
			return 0;
		}

		public byte getType() {
			return m_bType;
		}

		public boolean isDataAtLeftOrRight(int newDomain) {
			return !this.isDataAtTopOrBottom(newDomain);
		}

		public boolean isDataAtTopOrBottom(int newDomain) {
			// For point 0 this is true with types 2 and 3, and for any other index with types 0
			// and 1; types 4 and 5 give false everywhere.
			return newDomain == 0
					? (this.m_bType == 2 || this.m_bType == 3)
					: (this.m_bType == 1 || this.m_bType == 0);
		}

		public boolean isOpenTypeLocked() {
			return this.m_bOpenTypeLocked;
		}

		public boolean isTypeAtLeftOrRight(byte newDomain) {
			return newDomain == 1 || newDomain == 0;
		}

		public boolean isTypeAtTopOrBottom(byte newDomain) {
			return newDomain == 2 || newDomain == 3;
		}

		protected void redetermineArcType() {
			// A locked type is kept as it is; setType(byte) locks only type 4.
			if (isOpenTypeLocked()) {
				return;
			}

			double domainIdx1 = super.getDomainIdx(0);
			double data1 = super.getData(0);

			double domainIdx2 = super.getDomainIdx(1);
			double data2 = super.getData(1);

			// determine type
			double slope = Functions.SLOPE(domainIdx1, data1, domainIdx2, data2);
			double domainDist = domainIdx2 - domainIdx1; // going left or right

			byte oldType = this.getType();

			// A positive slope with increasing domain uses slot 0 or type 3, and a positive slope
			// otherwise uses slot 1 or 2. Otherwise increasing domain uses slot 2 or 0, and the
			// rest slot 3 or 1; the result is stored unlocked.
			setType(slope > 0
					? (domainDist > 0 ? getCustomArcType(0, (byte) 3) : getCustomArcType(1, (byte) 2))
					: (domainDist > 0 ? getCustomArcType(2, (byte) 0) : getCustomArcType(3, (byte) 1)), false);

			byte newType = this.getType();

			// if current type and new type are not ok
			boolean blResetOrigin = false;
			// Leaving the 2/3 or 0/1 group swaps the origin between points 0 and 1. For example,
			// type 3 to 0 swaps, while 3 to 2, or any change from the initial 4, does not.
			if (isTypeAtTopOrBottom(oldType) && !isTypeAtTopOrBottom(newType)) {
				blResetOrigin = true;
			} else if (isTypeAtLeftOrRight(oldType) && !isTypeAtLeftOrRight(newType)) {
				blResetOrigin = true;
			}

			if (blResetOrigin) {
				int originIdx = (super.getOriginIndex() == 0) ? 1 : 0;

				super.setOriginIndex(originIdx);
				super.updateTranslateByOrigin();
			}
		}

		/**
		 * @param anchorIdx  update domain data 0, 1 or translate data
		 * @param newDomain  domain index for new position of anchor point
		 * @param newData    data for new position of anchor point
		 */
		@Override
		public void rotateOrScale(int anchorIdx, double newDomain, double newData) {
			// Mode 31 behaves like 30, except that dragging pivot point 0 also updates the
			// translation and skips revalidateScale; mode 32 revalidates inside the circle
			// reshape.
			switch (this.m_bRotateType) {
			case 30:
				super.rotateOrScale(anchorIdx, newDomain, newData);
				break;
			case 31:
				super.rotateOrScale(anchorIdx, newDomain, newData);

				if (anchorIdx == this.getPivotDataIndex()) {
					super.updateTranslate(newDomain, newData);
					return;
				}
				break;
			case 32:
				rotateOrScaleAsCircle(anchorIdx, newDomain, newData);
				return;
			default:
				return;
			}

			super.revalidateScale();
		}

		void setArcShape(byte bDrawingShape) {
			this.m_bArcShape = bDrawingShape;
		}

		/**
		 * Stores the given array itself; redetermineArcType reads slots 0 to 3.
		 */
		public void setCustomArcType(byte... fibonacci) {
			this.m_bCustomArcType = fibonacci;
		}

		public void setRotateOrScaleType(byte type) {
			this.m_bRotateType = type;

			// Circle mode is applied at once from point 0 in coordinate type 2 when transform 0
			// exists, and otherwise deferred; any other mode clears a pending deferral.
			if (type == 32) {
				if (this.getTransform((byte) 0) == null) {
					this.m_bIsRotateAsCircleNotExecute = true;
				} else {
					this.rotateOrScaleAsCircle(0, this.getDomainData((byte) 2, 0), this.getValueData((byte) 2, 0));

					this.m_bIsRotateAsCircleNotExecute = false;
				}
			} else {
				this.m_bIsRotateAsCircleNotExecute = false;
			}
		}

		@Override
		public void setTransform(byte attr, Bindable<java.lang.Object, AffineTransform> transform) {
			super.setTransform(attr, transform);

			// Only transform 0 completes a deferred circle reshape, after which the result is
			// synced.
			if (attr == 0) {
				if (m_bIsRotateAsCircleNotExecute) {
					this.rotateOrScaleAsCircle(0, this.getDomainData((byte) 2, 0), this.getValueData((byte) 2, 0));

					m_bIsRotateAsCircleNotExecute = false;

					this.syncToResult();
				}
			}
		}

		public void setType(byte type) {
			if (type == 5) {
				redetermineArcType();
				return;
			}
			setType(type, type == 4);
		}

		public void setType(byte type, boolean isOpenTypeLocked) {
			this.m_bType = type;
			this.m_bOpenTypeLocked = isOpenTypeLocked;
		}

		public Context(GeometryFunction<?> function) {
			super(function);
		}

		public byte[] getCustomArcType() {
			return m_bCustomArcType;
		}
	}

	// Shared instance used by the package constructor, getUniqueInstance and createContext.
	static CIRCLE<Context> g_uniqueInstance = new CIRCLE<Context>();

	final DataSet<?> create(int domain0, double data0, int domain1, double data1, DataSet<?> resource) {
		// pivot point, endpoint
		return (DataSet<?>) super.executeAsync(
				new Object[] { Short.valueOf((short) 5000), Integer.valueOf(domain0), Double.valueOf(data0),
						Integer.valueOf(domain1), Double.valueOf(data1), null, null },
				null);
	}

	@Override
	public void configure(Fx fx, Object param, DataSet<?>... bindableResources) {
		super.configure(fx, param, bindableResources);

		// param must be an Object[] or the cast throws; slots 7 and 8 are applied only when the
		// array is long enough.
		Object[] args = (Object[]) param;
		if (args.length >= 8) {
			fx.setType(super.getByteValue(args, 7, (byte) 4));
		}

		if (args.length >= 9) {
			byte bVal = super.getByteValue(args, 8, (byte) 30);
			// A mode of -1 is treated as missing and becomes 30.
			fx.setRotateOrScaleType(bVal != -1 ? bVal : (byte) 30);
		}
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public GeometryFunction<Fx> getUniqueInstance() {
		return (GeometryFunction<Fx>) (GeometryFunction) g_uniqueInstance;
	}
	
	@Override
	public Fx createContext() {
		// The context is bound to the shared instance rather than to this object; the cast to Fx
		// is unchecked.
		return (Fx) new Context(this.getUniqueInstance());
	}

}
