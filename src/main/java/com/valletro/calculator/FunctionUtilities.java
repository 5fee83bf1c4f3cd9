/*
 * Static helpers shared by the calculator functions. They resolve data-set type codes, classify a
 * data-set by the context held as its user object, create or grow typed data-sets, and convert or
 * check arguments. getContext builds on determineFunctionResultType, and ensureCapacity dispatches
 * to the per-type creators.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;
import com.valletro.struc.DataSetContainer;
import com.valletro.struc.DataSets;

class FunctionUtilities {

    public static final double UNDEFINED = Double.NEGATIVE_INFINITY;

    static final void calculateRange(DataSet<?> ds, double max) {
        if (max == Double.NaN || max == Double.NaN) {
            return;
        }
        if (ds.getMax() < max) {
            ds.setMax(max);
        }
        if (ds.getMin() > max) {
            ds.setMin(max);
        }
    }

    static final byte determineActualDataType(DataSet<?> ds) {
        // Type code 7 is resolved by the container itself; any other code, or a type-7 set that is
        // not a DataSetContainer, is returned as stored.
        if (ds.getDataType() == 7 && ds instanceof DataSetContainer) {
            return ((DataSetContainer) ds).resolveDataType();
        }
        return ds.getDataType();
    }

    static final byte determineFunctionResultType(DataSet<?> ds) {
        // Returns 17 for null, 19 when the user object is absent or not a GeometryContext, and 20
        // only when it is one; getContext relies on 20.
        if (ds == null) {
            return 17;
        }
        Object obj = ds.getUserObject();
        if (obj == null || !(obj instanceof GeometryFunction.GeometryContext)) {
            return 19;
        }
        return 20;
    }

    static final DataSet<?> ensureCapacity(DataSet<?> d, int size, byte type) {
        // Codes 3, 2 and 1 create or grow double, float and int sets, and 0 goes to
        // ensureCapacityB; any other code returns d unchanged.
        switch (type) {
            case 3:
                d = ensureCapacityD(d, size);
                break;
            case 2:
                d = ensureCapacityF(d, size);
                break;
            case 1:
                d = ensureCapacityI(d, size);
                break;
            case 0:
                d = ensureCapacityB(d, size);
                break;
        }
        return d;
    }

    static final DataSet<?> ensureCapacityB(DataSet<?> d,
            int size) {
        return null;
    }

    static final DataSet<?> ensureCapacityD(DataSet<?> d,
            int size) {
        // A null set is created at the requested size with min and max both 0; an existing set is
        // grown in place and the same instance returned. Either way its limit is then reset.
        if (d == null) {
            d = DataSets.Factory.createDouble(size);
            d.setMax(0d);
            d.setMin(0d);
        } else {
            d.ensureCapacity(size);
        }
        d.setLimit(-992365412);
        return d;
    }

    static final DataSet<?> ensureCapacityF(DataSet<?> d,
            int size) {
        // Same create-or-grow steps as ensureCapacityD, using the float factory.
        if (d == null) {
            d = DataSets.FloatSeriesFactory.createFloat(size);
            d.setMax(0d);
            d.setMin(0d);
        } else {
            d.ensureCapacity(size);
        }
        d.setLimit(-992365412);
        return d;
    }

    static final DataSet<?> ensureCapacityI(DataSet<?> d,
            int size) {
        if (d == null) {
            d = DataSets.IntSeriesFactory.createInt(size);
            d.setMax(0d);
            d.setMin(0d);
        } else {
            d.ensureCapacity(size);
        }
        d.setLimit(-992365412);
        return d;
    }

    static final GeometryFunction.GeometryContext getContext(DataSet<?> ds) {
        if (determineFunctionResultType(ds) == 20) {
            return (GeometryFunction.GeometryContext) ds.getUserObject();
        }
        return null;
    }

    static final boolean isThatContext(GeometryFunction.GeometryContext ctx, Class<?> t) {
        // A null for either argument gives false rather than an exception.
        if (ctx == null || t == null) {
            return false;
        }
        return t.isInstance(ctx);
    }

    static final void throwIllegalArgumentException(String symbol,
            String extra) {
        throw new IllegalArgumentException("Symbol: " + symbol + " "
                + extra);
    }

    static final Number[] toNumberArray(double... d) {
        int i, len;
        len = d.length;
        // Each double is autoboxed to a Double; an empty input gives an empty array.
        Number[] nums = new Number[len];
        for (i = 0; i < len; i++) {
            nums[i] = d[i];
        }
        return nums;
    }

    static final double toRadian(double degree) {
        // Example: 180 degrees gives 180 × 0.0174533 ≈ 3.14159.
        return degree * 0.017453292519943295;
    }

    static final void validateNotEmpty(DataSet<?>[] valueBuilder) {
        // Only the array itself is checked: null throws NullPointerException and length 0 throws
        // IllegalArgumentException, while null elements pass.
        if (valueBuilder == null) {
            throw new NullPointerException("Missing data-set in the "
                    + "arguments.");
        }
        if (valueBuilder.length == 0) {
            throw new IllegalArgumentException("The data-set is empty set.");
        }
    }

}
