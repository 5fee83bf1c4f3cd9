package com.valletro.calculator;

import com.valletro.bind.Bindable;
import com.valletro.struc.DataSet;

import java.awt.geom.AffineTransform;

import resource.Revalidatable;

/**
 * Contract for a calculation over DataSet sources, where C is the context type and R the result
 * type. Each kind of data change (insertData, addData, update, updateData, append, offsetChange,
 * limitChange) has start, plain and end variants plus a fire variant.
 */
public interface Function<C extends Function.IContext, R> {

    /**
     * <code>IContext</code> is the encapsulation of all the information that
     * required to perform the function calculations.
     *
     * In the simplest form, <code>IContext</code> holds the source(s) data
     * series and the function parameters.
     *
     */
    interface IContext extends Revalidatable {

        @Override
        void clearResource();

        /**
         * Local variables are looked up by the name given to setLocalVariable.
         */
        Object getLocalVariable(String localName);

        /**
         * <code>getMemoryValue</code> get the current memory value.
         *
         * @return the memory value.
         */
        double getMemoryValue();

        /**
         *
         * Gets memory value at the specified index.
         *
         * @param index index of the memory value array.
         * @return the memory value at the specified index.
         */
        double getMemoryValue(int index);

        /**
         *
         * Gets the array of memory value.
         *
         * @return the array of memory value.
         */
        double[] getMemoryValues();

        /**
         * <code>getParameters</code> get the parameter values.
         *
         * @return the parameter values.
         */
        Object getParameters();

        /**
         * <code>getPrimaryDataSet</code> get the primary data-set of the data.
         *
         * @return a {@link com.valletro.struc.DataSet} means the primary
         * data-set
         */
        DataSet<?> getPrimaryDataSet();

        /**
         * <code>getSource</code> get the data series that needed for this
         * calculation.
         *
         * @return a {@link com.valletro.struc.DataSet} means the source of data
         * for current calculation
         */
        DataSet<?> getSource();

        /**
         *
         * <code>getSource</code> get the data series at specified segment that
         * needed for this calculation.
         *
         * @param segment segment position of the data source.
         * @return a {@link DataSet} means the source of data at specified
         * segment for current calculation.
         */
        DataSet<?> getSource(int segment);

        int getSourceCount();

        /**
         * <code>getSourceTransientSet</code> get the transient data series.
         *
         * @return a {@link com.valletro.struc.DataSet} means the transient data.
         */
        DataSet<?> getSourceTransientSet();

        /**
         * <code>getSourceTransientSet</code> get the transient data series
         * in specified segment.
         *
         * @param segment
         *
         * @return a {@link com.valletro.struc.DataSet} means the transient data.
         */
        DataSet<?> getSourceTransientSet(int segment);

        /**
         * Gets all the source data-sets.
         *
         * @return an array of {@link com.valletro.struc.DataSet} for
         * process.
         */
        DataSet<?>[] getSources();

        /**
         * Sizes the memory array before setMemoryValue is used. INDEXING_ConsecutiveGreaterThan
         * calls initMemoryValue(1), then setMemoryValue(0, n), and reads the value back through
         * getMemoryValue().
         */
        void initMemoryValue(int size);

        boolean isUseTransient();

        void setLocalVariable(String localName, Object localVars);

        void setMemoryValue(int index, double memoryValue);

        void setParameters(Object o);

        /**
         * Sets the index of the primary data source.
         *
         * @param segement segment position of the primary data source.
         */
        void setPrimaryDataSourceIndex(int segement);

        void setSource(int segment, DataSet<?> source);

        void setSource(DataSet<?> source);

        void setSource(DataSet<?>... sources);

        void setSourceTransient(boolean transientSource);

        void setUseTransient(boolean alsoCount);
    }

    /**
     * Context that also holds domain and value data per space. Every space argument below takes
     * WORLD_SPACE, LOCAL_SPACE or OBJECT_SPACE.
     */
    public interface IGeometryContext extends IContext {

        public static final String PROP_KEY_PRIMARY_CONTEXT = "primaryCtx";
        public static final byte OBJECT_SPACE = 2;
        public static final byte WORLD_SPACE = 0;
        public static final byte LOCAL_SPACE = 1;
        /**
         * DOMAIN_DATA and VALUE_DATA are 50 and 51, outside the space codes 0 to 2, so the two
         * kinds of code never share a value.
         */
        public static final byte DOMAIN_DATA = 50;
        public static final byte VALUE_DATA = 51;

        double magnitudeInWorldSpace();

        /**
         * <code>getDataCount</code> gets data count of the set.
         *
         * @return the data count of the set.
         */
        int getDataCount();

        /**
         * Here i is a data index, whereas the third argument of transformTo is a value.
         */
        double getDomainData(byte space, int i);

        int getOriginIndex();

        AffineTransform getTransform(byte s);

        Bindable<Object, AffineTransform> getTransformExpression(byte s);

        double getValueData(byte space, int i);

        void setDomainData(byte space, double... values);

        void setDomainData(byte space, int i, double value);

        /**
         * set user transform
         *
         * @param space
         * @param a
         */
        void setTransform(byte space, Bindable<Object, AffineTransform> a);

        /**
         * Transforms a value from one space to another.
         *
         * @param space original space.
         * @param targetSpace target space.
         * @param i the value in the original space.
         * @return the value in the target space.
         */
        double transformTo(byte space, byte targetSpace, double i);

        void setValueData(byte space, double... values);

        @Override
        void clearResource();

        void sync();
    }

    /**
     * Set function over any IContext. ISetContext below is the context that adds a result set and
     * displacement.
     */
    public interface ISetFunction2<Fx extends Function.IContext>
            extends Function<Fx, DataSet<?>> {

        /**
         * @param ctx
         *
         * @return the calculated data-set
         */
        DataSet<?> calculate(Fx ctx);

        /**
         * Recalculates a slice of the data instead of the whole source.
         */
        DataSet<?> calculatePartially(Fx ctx, int offset,
                int length, int seekPos, int dataCount);

        @Override
        DataSet<?> execute(Fx p);

        public interface ISetContext
                extends Function.IContext {

            /**
             * clear all the resource (data-set) within this context.
             */
            @Override
            void clearResource();

            /**
             * get the number of shifting of data.
             *
             * @return
             */
            int getDisplacement();

            DataSet<?> getResult();

            DataSet<?> getResultTransientSet();

            @Override
            DataSet<?> getSourceTransientSet();

            @Override
            DataSet<?> getSourceTransientSet(int segment);

            void setResult(DataSet<?> ds);

            void setResultTransient(boolean transientResult);

            @Override
            void setSourceTransient(boolean transientSource);

            @Override
            void setUseTransient(boolean alsoCount);

        }
    }

    /**
     * Same shape as ISetFunction2, but its IFuncContext also declares configurateStart and
     * configurateEnd.
     */
    public interface ISetFunction<Fx extends Function.IContext>
            extends Function<Fx, DataSet<?>> {

        /**
         * @param ctx
         *
         * @return the calculated data-set
         */
        DataSet<?> calculate(Fx ctx);

        DataSet<?> calculatePartially(Fx ctx, int offset,
                int length, int seekPos, int dataCount);

        @Override
        DataSet<?> execute(Fx p);

        public interface IFuncContext
                extends Function.IContext {

            /**
             * clear all the resource (data-set) within this context.
             */
            @Override
            void clearResource();

            void configurateEnd();

            void configurateStart();

            /**
             * get the number of shifting of data.
             *
             * @return
             */
            int getDisplacement();

            DataSet<?> getResult();

            DataSet<?> getResultTransientSet();

            @Override
            DataSet<?> getSourceTransientSet();

            @Override
            DataSet<?> getSourceTransientSet(int segment);

            void setResult(DataSet<?> ds);

            void setResultTransient(boolean transientResult);

            @Override
            void setSourceTransient(boolean transientSource);

            @Override
            void setUseTransient(boolean alsoCount);

        }
    }

    /**
     * <code>getSymbol</code> get the symbol of this function.
     *
     * @return a {@link java.lang.String} means the symbol.
     */
    String getSymbol();

    /**
     * <code>execute</code> run calculation based on a given {@link IContext}.
     *
     * @param ctx
     *
     * @return the value of interests after function evaluation.
     */
    R execute(C ctx);

    /**
     * Runs the calculation with the given arguments and data series.
     *
     * @param arg
     * @param s
     *
     * @return the value of interests after function evaluation.
     */
    R execute(Object arg, DataSet<?>... s);

    /**
     * Runs the calculation asynchronously with the given arguments and data
     * series.
     *
     * @param arg
     * @param s
     *
     * @return the value of interests after function evaluation.
     */
    R executeAsync(Object arg, DataSet<?>... s);

    /**
     * Change handlers. INDEXING recalculates its whole result in insertData, addData and append,
     * and does nothing in update and updateData.
     */
    void insertData(C ctx, int pos, int off, int count);

    void startInsertData(C ctx, int pos, int off);

    void endInsertData(C ctx, int pos, int off, int count);

    void addData(C ctx, int pos, int beginPos, int count);

    void startAddData(C ctx, int pos, int beginPos);

    void endAddData(C ctx, int pos, int beginPos);

    void update(C ctx, int index, double value);

    void startUpdate(C ctx, int index, double oldValue);

    void endUpdate(C ctx, int index, double oldValue);

    void updateData(C ctx, int updatePos, int startPos, int count);

    void startUpdateData(C ctx, int updatePos, int startPos);

    void endUpdateData(C ctx, int updatePos, int startPos);

    void append(C ctx, int count, double appendValue);

    void startAppend(C ctx, int count, double appendValue);

    void endAppend(C ctx, int count, double appendValue);

    void offsetChange(C ctx, int offset);

    void startOffsetChange(C ctx, int offset);

    void endOffsetChange(C ctx, int offset);

    void limitChange(C ctx, int limit);

    void startLimitChange(C ctx, int limit);

    void endLimitChange(C ctx, int limit);

    /**
     * Passes a change on to listeners. INDEXING implements these by reporting the whole capacity
     * of its result set as changed.
     */
    void fireInsertData(C ctx, int pos, int off, int count);

    void fireAddData(C ctx, int pos, int beginPos, int count);

    void fireUpdate(C ctx, int index, double value);

    void fireUpdateData(C ctx, int updatePos, int startPos, int count);

    void fireAppend(C ctx, int count, double appendValue);

    void fireOffsetChange(C ctx, int offset);

    void fireLimitChange(C ctx, int limit);

    String generateKey(C ctx);

    /**
     * init builds a context from arguments and sources. configure fills an existing context, and
     * createContext returns a new one.
     */
    C init(Object arg, DataSet<?>... s);

    /**
     * @param context the context to configure.
     * @param arg the argument or parameter values of this function.
     * @param s the source data series.
     */
    void configure(C context, Object arg, DataSet<?>... s);

    /**
     * create a new context for this function.
     *
     * @return a new context.
     */
    C createContext();

    FunctionDefinition getDefinition();

}
