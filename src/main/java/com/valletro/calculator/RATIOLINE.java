package com.valletro.calculator;

import com.valletro.struc.DataSet;

@FunctionDefinition(
        symbol = "RATIOLINE",
        syncOnAllSources = true,
        argumentType = {
                Number.class,          // Ratio
                Number.class,           // Type
                DataSet.class,
                DataSet.class
        },
        numberOfParameters = 2,
        numberOfSources = 2,
        numberOfMemoryValue = 3
)
class RATIOLINE extends LINE {

    // Shared instance of this function.
    static RATIOLINE SINGLETON = new RATIOLINE();

    // Shortcut for type 3, the horizontal line, with -1 passed as origin.
    DataSet<?> createHorizontalRatioLine(DataSet<?> source1, DataSet<?> source2, double dRatio, boolean bIsStorage) {
        return createRatioLine(source1, source2, dRatio, -1, (byte) 3, bIsStorage);
    }

    // type : 2 - line parallel to line 1, shifted by ratio of the gap between line 1 and line 2
    // 3 - horizontal line shifted up/down by ratio
    // 4 - vertical line shifted left/right by ratio

    DataSet<?> createRatioLine(DataSet<?> source0, DataSet<?> source1, double dRatio, double dOrigin,
                               byte lineType, boolean bIsStorage) {

        // The order matters: configure reads the ratio from position 0 and the type from position
        // 1.
        Number[] params = { dRatio, lineType, dOrigin};

        // In storage mode the work goes through execute. Otherwise a fresh context is configured
        // and calculated at once, and its result is returned directly.
        if (bIsStorage) {
            return (DataSet<?>) execute(params,  source0, source1);
        }
        else {
            Context context = (Context) super.createContext();
            configure(context, params, source0, source1);
           return calculate(context);
        }

    }

    @Override
    public DataSet<?> calculate(Context context) {

        DataSet<?> set1 = context.getSource(0);
        DataSet<?> set2 = context.getSource(1);

        double dRatio = context.getMemoryValue(0);

        byte mode = (byte) context.getMemoryValue(1);

        // Per the field comments below, indexes 6 to 9 of the returned array hold the start x, end
        // x, start y and end y of the line.
        double[] dInfo1 = Functions.GETPARAMETERLINEINFO(set1, context.getCacheParametricInfo(0));

        double x1 = dInfo1[6]; // Line 1's starting point
        double x2 = dInfo1[7]; // ending point
        double y1 = dInfo1[8];
        double y2 = dInfo1[9];

        double[] dInfo2 = Functions.GETPARAMETERLINEINFO(set2, dInfo1);
        double x2nd1 = dInfo2[6]; // Line 2's starting point

        switch (mode) {


            case 3:    // up/down by ratio
                y1 += (dInfo2[8]-y1)*dRatio;
                // The else branch runs only when x2 is at least one below x1, so one end always
                // grows by one. With x1 = x2 = 5, x2 becomes 6. With x1 = 5 and x2 = 10, x2
                // becomes 11. With x1 = 10 and x2 = 5, x1 becomes 11.
                if (x1-x2 < 1) {
                    x2 = x2 + 1;
                }
                else if (x2-x1 < 1){
                    x1 = x1 + 1;
                }
                // The domain is stored as ints, so fractional x values are truncated here, while
                // the anchors keep the exact doubles.
                context.setDomainData((int) x1, (int) x2);
                context.setValueData(y1, y1);
                context.fillAnchorPoint((byte) 0, x1, y1);
                context.fillAnchorPoint((byte) 1, x2, y1);

                break;
            case 4:    // left/right by ratio
                x2 = x1 + (x2nd1-x1)*dRatio;
                int[] domain = new int[2];
                domain[1] = domain[0] = (int) x2;
                context.setDomainData(domain);
                context.setValueData(y1, y1);
                context.fillAnchorPoint((byte) 0, x2, y1);
                context.fillAnchorPoint((byte) 1, x2, y1);
                break;
            case 2: {
                // line parallel to line 1, shifted by ratio of the gap between line 1 and line 2
                Context cxt1 = (Context) super.getCachedContext(set1, null);
                Context cxt2 = (Context) super.getCachedContext(set2, null);
                double dY1, dY2, dSlope;
                dY1 = cxt1.solveValueImpl(0., 0.);
                dY2 = cxt2.solveValueImpl(0., 0.);
                dSlope = cxt1.getSlope();
                cxt2.getSlope();
                context.setPointSlopeForm(0., dY1+(dY2-dY1)*dRatio, dSlope);
            }

            break;

        }

        // Derived state is rebuilt from the data just set, before the base calculation uses it.
        context.revalidate();

        return super.calculate(context);
    }

    @Override
    public void configure(Context context, Object settings, DataSet<?>... source) {
        super.configureSourceAndParameter(context, settings, source);

        Object[] params = (Object[]) settings;

        // The ratio defaults to 0 and the type to 3 when the settings omit them.
        double dRatio = getDoubleValue(settings, 0, 0);
        byte type = getByteValue(settings, 1, (byte) 3);

        context.setMemoryValue(0, dRatio);
        context.setMemoryValue(1, type);
    }

}
