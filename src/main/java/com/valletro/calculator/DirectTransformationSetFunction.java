/*
 * Adapts a set function whose result is indexed differently from its source. Each source event
 * (add, append, insert, update, limit or offset change) is validated, and its source indices are
 * turned into result indices through the Context mapping methods. The result set is then sized and
 * limited, and the recalculation runs between the matching start and end hooks via
 * calculateBySyncMode. The fire methods go the other way: under a lock on the context they
 * translate source coordinates into result coordinates and hand them to the superclass. Context
 * mappings default to the identity, so subclasses override mapSrc2Fx, mapFx2Src and
 * mapLengthSrc2Fx to shift or shrink the result.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;

public abstract class DirectTransformationSetFunction<Fx extends DirectTransformationSetFunction.Context> extends TransformableSetFunction<Fx> {
    /**
     * Holds the index mappings between source positions and result positions; with no override,
     * source position 5 is result position 5.
     */
    public static class Context extends TransformableSetFunction.Context {
        /**
         * Scratch pair shared by both region mappers, allocated on first use and overwritten by
         * every later call to either of them.
         */
        private int[] aiIndex;

        public Context(Function.ISetFunction2 def) {
            super(def);
        }

        public Context(Function.ISetFunction2 def, int capacity) {
            super(def, capacity);
        }

        protected int mapFx2Src(int fx) {
            return fx;
        }

        /**
         * Converts a source length or capacity into a result length; the handlers clamp a negative
         * answer to zero.
         */
        protected int mapLengthSrc2Fx(int length) {
            return length;
        }

        /**
         * Returns the shared two-element array, so a caller must read both entries before the next
         * region mapping on the same context replaces them.
         */
        protected final int[] mapRegionFx2Src(int begin, int end) {
            if (aiIndex == null) {
                aiIndex = new int[2];
            }

            aiIndex[0] = mapFx2Src(begin);
            aiIndex[1] = mapFx2Src(end);
            return aiIndex;
        }

        protected final int[] mapRegionSrc2Fx(int begin, int end) {
            if (aiIndex == null) {
                aiIndex = new int[2];
            }

            aiIndex[0] = mapSrc2Fx(begin);
            aiIndex[1] = mapSrc2Fx(end);
            return aiIndex;
        }

        protected int mapSrc2Fx(int src) {
            return src;
        }
    }

    /**
     * Rejects an event whose source index maps to a negative result position, or one that arrives
     * before a result set exists; every event handler below returns early in those cases.
     * limitChange and offsetChange pass the limit or offset itself as the index.
     */
    private boolean validate(Fx cx, int src) {
        int fx = cx.mapSrc2Fx(src);
        if (fx < 0) {
            return false;
        }

        DataSet<?> res = cx.getResult();
        if (res == null) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void addData(Fx cx, int begin, int end, int srcCapacity) {
        if (!validate(cx, begin)) {
            return;
        }

        int fxBegin = cx.mapSrc2Fx(begin);
        int fxEnd = cx.mapSrc2Fx(end);
        int fxCapacity = cx.mapLengthSrc2Fx(srcCapacity);

        // A mapping that subtracts, such as one that drops a three-element warm-up, can turn a
        // capacity of 2 into -1; clamping keeps ensureCapacity and setLimit at zero or above.
        fxCapacity = Math.max(0, fxCapacity);

        DataSet<?> res = cx.getResult();
        res.ensureCapacity(fxCapacity);
        res.setLimit(fxCapacity);

        // a single element added at the end is handled as an append
        if (fxEnd - fxBegin == 1 && fxEnd == fxCapacity) {
            // With the identity mapping, begin 9, end 10 and capacity 10 land here. The event type
            // is set before delegating to append, which validates again and takes the capacity
            // from the source set rather than from srcCapacity.
            cx.setEventType(1);
            this.append(cx, begin, 0.0);
        } else {
            // Any throwable from the start hook or the calculation is printed and swallowed, so
            // endAddData below still runs once. endAddData runs inside the handler only if
            // printing the stack trace itself throws, and that throwable is then passed on.
            try {
                this.startAddData(cx, begin, end);
                this.calculateBySyncMode(cx, this.getDefinition().onDataAdd(), begin, end, fxBegin, fxEnd);
            } catch (Throwable e) {
                try {
                    e.printStackTrace();
                } catch (Throwable inner) {
                    this.endAddData(cx, begin, end);
                    throw inner;
                }
            }

            this.endAddData(cx, begin, end);
        }
    }

    @Override
    public void append(Fx cx, int id, double datum) {
        if (!validate(cx, id)) {
            return;
        }

        DataSet<?> src = cx.getSource();
        // The single datum becomes the half-open result range [fxEnd-1, fxEnd); for id 4 under the
        // identity mapping that is [4, 5).
        int fxEnd = cx.mapSrc2Fx(id);
        fxEnd++;
        int fxCapacity = cx.mapLengthSrc2Fx(src.getCapacity());


        fxCapacity = Math.max(0, fxCapacity);

        // Maps that one-element result range back to source indices for calculateBySyncMode; the
        // returned array is the context's shared scratch pair.
        int[] aiRange = cx.mapRegionFx2Src(fxEnd-1, fxEnd);

        DataSet<?> res = cx.getResult();
        res.ensureCapacity(fxCapacity);
        res.setLimit(fxCapacity);

        try {
            this.startAppend(cx, id, datum);
            this.calculateBySyncMode(cx, this.getDefinition().onDatumAdd(), aiRange[0], aiRange[1], fxEnd-1, fxEnd);
        } catch (Throwable e) {
            try {
                e.printStackTrace();
            } catch (Throwable inner) {
                this.endAppend(cx, id, datum);
                throw inner;
            }
        }

        this.endAppend(cx, id, datum);
    }

    @Override
    public void fireAddData(Fx cx, int begin, int end, int srcCapacity) {
        // Each fire method holds the context's lock while it converts coordinates and reads from
        // the result set, and the superclass receives result indices only. The source capacity is
        // not forwarded; the result set's current capacity is sent instead.
        synchronized (cx) {
            int fxBegin = cx.mapSrc2Fx(begin);
            int fxEnd = cx.mapSrc2Fx(end);
            DataSet<?> res = cx.getResult();
            int fxCapacity = res.getCapacity();
            super.fireAddData(cx, fxBegin, fxEnd, fxCapacity);
        }
    }

    @Override
    public void fireAppend(Fx cx, int id, double datum) {
        synchronized (cx) {
            int fxId = cx.mapSrc2Fx(id);
            DataSet<?> res = cx.getResult();
            // The incoming datum is replaced by the value already stored in the result at the
            // mapped position.
            super.fireAppend(cx, fxId, res.getDatum(fxId));
        }
    }

    @Override
    public void fireInsertData(Fx cx, int begin, int end, int srcLength) {
        synchronized (cx) {
            int fxBegin = cx.mapSrc2Fx(begin);
            int fxEnd = cx.mapSrc2Fx(end);
            DataSet<?> res = cx.getResult();
            int fxLength = res.getCapacity();
            super.fireInsertData(cx, fxBegin, fxEnd, fxLength);
        }
    }

    @Override
    public void fireLimitChange(Fx cx, int limit) {
        synchronized (cx) {
            int fxLimit = cx.mapSrc2Fx(limit);
            super.fireLimitChange(cx, fxLimit);
        }
    }

    @Override
    public void fireOffsetChange(Fx cx, int offset) {
        synchronized (cx) {
            int fxOffset = cx.mapSrc2Fx(offset);
            super.fireOffsetChange(cx, fxOffset);
        }
    }

    @Override
    public void fireUpdate(Fx cx, int id, double datum) {
        synchronized (cx) {
            int fxId = cx.mapSrc2Fx(id);
            DataSet<?> res = cx.getResult();
            super.fireUpdate(cx, fxId, res.getDatum(fxId));
        }
    }

    @Override
    public void fireUpdateData(Fx cx, int begin, int end, int srcLength) {
        synchronized (cx) {
            int fxBegin = cx.mapSrc2Fx(begin);
            int fxEnd = cx.mapSrc2Fx(end);
            DataSet<?> res = cx.getResult();
            int fxLength = res.getCapacity();
            super.fireUpdateData(cx, fxBegin, fxEnd, fxLength);
        }
    }

    @Override
    public void insertData(Fx cx, int start, int end, int srcLength) {
        if (!this.validate(cx, start)) {
            return;
        }

        int fxStart = cx.mapSrc2Fx(start);
        int fxEnd = cx.mapSrc2Fx(end);
        int fxLength = cx.mapLengthSrc2Fx(srcLength);

        fxLength = Math.max(0, fxLength);

        DataSet<?> res = cx.getResult();
        res.ensureCapacity(fxLength);
        res.setLimit(fxLength);

        try {
            this.startInsertData(cx, start, end);
            this.calculateBySyncMode(cx, this.getDefinition().onDataInsert(), start, end, fxStart, fxEnd);
        } catch (Throwable e) {
            try {
                e.printStackTrace();
            } catch (Throwable inner) {
                this.endInsertData(cx, start, end, srcLength);
                throw inner;
            }
        }

        this.endInsertData(cx, start, end, srcLength);
    }

    @Override
    public void limitChange(Fx cx, int limit) {
        // The limit itself is validated as an index, so a limit that maps below zero leaves the
        // result untouched.
        if (!validate(cx, limit)) {
            return;
        }

        try {
            this.startLimitChange(cx, limit);
            int fxLimit = cx.mapSrc2Fx(limit);
            DataSet<?> res = cx.getResult();
            res.setLimit(fxLimit);
        } catch (Throwable e) {
            try {
                e.printStackTrace();
            } catch (Throwable inner) {
                this.endLimitChange(cx, limit);
                throw inner;
            }
        }

        this.endLimitChange(cx, limit);
    }

    @Override
    public void offsetChange(Fx cx, int offset) {
        if (!validate(cx, offset)) {
            return;
        }

        try {
            this.startOffsetChange(cx, offset);
            int fxOffset = cx.mapSrc2Fx(offset);
            DataSet<?> res = cx.getResult();
            res.setOffset(fxOffset);
        } catch (Throwable e) {
            try {
                e.printStackTrace();
            } catch (Throwable inner) {
                this.endOffsetChange(cx, offset);
                throw inner;
            }
        }

        this.endOffsetChange(cx, offset);
    }

    @Override
    public void update(Fx cx, int id, double datum) {
        if (!validate(cx, id)) {
            return;
        }

        DataSet<?> src = cx.getSource();
        int fxEnd = cx.mapSrc2Fx(id);
        fxEnd++;
        int fxCapacity = cx.mapLengthSrc2Fx(src.getCapacity());
        fxCapacity = Math.max(0, fxCapacity);

        int[] aiRange = cx.mapRegionFx2Src(fxEnd-1, fxEnd);

        DataSet<?> res = cx.getResult();
        res.ensureCapacity(fxCapacity);
        res.setLimit(fxCapacity);
        try {
            // The event offset marks the updated result position while the calculation runs. It is
            // reset to 0 on both exit paths, so later events do not see a stale offset.
            cx.setEventOffset(fxEnd-1);
            this.startUpdate(cx, id, datum);
            this.calculateBySyncMode(cx, this.getDefinition().onDataUpdate(), aiRange[0], aiRange[1], fxEnd-1, fxEnd);
        } catch (Throwable e) {
            try {
                e.printStackTrace();
            } catch (Throwable inner) {
                cx.setEventOffset(0);
                this.endUpdate(cx, id, datum);
                throw inner;
            }
        }

        cx.setEventOffset(0);
        this.endUpdate(cx, id, datum);
    }

    @Override
    public void updateData(Fx cx, int begin, int end, int srcCapacity) {
        if (!validate(cx, begin)) {
            return;
        }

        int fxBegin = cx.mapSrc2Fx(begin);
        int fxEnd = cx.mapSrc2Fx(end);
        int fxCapacity = cx.mapLengthSrc2Fx(srcCapacity);
        fxCapacity = Math.max(0, fxCapacity);

        DataSet<?> res = cx.getResult();
        res.ensureCapacity(fxCapacity);
        res.setLimit(fxCapacity);

        // a single updated element is handled as one datum update
        if (fxEnd - fxBegin == 1) {
            // Unlike the shortcut in addData, this one applies to a one-element range at any
            // position, e.g. begin 4 and end 5 under the identity mapping. Event type 2 is set,
            // and update recalculates just that position.
            cx.setEventType(2);
            this.update(cx, begin, 0.0);
        } else {
            try {
                this.startUpdateData(cx, begin, end);
                this.calculateBySyncMode(cx, this.getDefinition().onDataUpdate(), begin, end, fxBegin, fxEnd);
            } catch (Throwable e) {
                try {
                    e.printStackTrace();
                } catch (Throwable inner) {
                    this.endUpdateData(cx, begin, end);
                    throw inner;
                }
            }

            this.endUpdateData(cx, begin, end);
        }
    }
}
