/*
 * Wraps a function's result set as a displaced view and keeps it in step with the function's
 * primary input. Change events from the observed set are first handed to the function under a lock
 * on the function context, so the result is recalculated before the base class handles them. Fire
 * events are re-sent with this wrapper as source and with its own capacity, then passed to the
 * function's fire hooks. Two flags gate this: clones never recalculate, and setProcessContextEvent
 * turns off both recalculation and fire forwarding.
 */
package com.valletro.calculator;

import com.valletro.struc.DataSet;
import com.valletro.struc.DataSetWrapper;
import com.valletro.util.Observable;

/**
 * This class wrap the result dataset and the function context.
 */
class DataSetFunction extends DataSetWrapper.DisplacedSet {
    
    /**
     * Suffix added to the wrapped result's key, so the wrapper's key differs from the set it
     * wraps.
     */
    private static final String WRAP_KEY = "_Function";
    
    /**
     * Cleared only on clones, so a copy forwards events without running the function a second
     * time.
     */
    private boolean m_bSynchronizeFunctionFlag = true;
    /**
     * Toggled by setProcessContextEvent and checked by every event handler and every fire handler.
     */
    private boolean m_bProcessContextEvent = true;
    
    protected final Function.ISetFunction2 m_funcDS;
    protected final Function.ISetFunction2.ISetContext m_funcCtx;
    
    public DataSetFunction(Function.ISetFunction2.ISetContext funcCtx, Function.ISetFunction2 funcDS) {
        super(funcCtx.getResult(), funcCtx.getDisplacement(), FormulaCalculator.UNDEFINED);
        m_funcDS = funcDS;
        m_funcCtx = funcCtx;
        setKey(m_dsReference.getKey() + WRAP_KEY);
    }

    @Override
    protected void clearDataImpl() {
        if (m_funcCtx != null) {
            // Locking the context keeps clearing from running in the middle of an event handler
            // that holds the same lock.
            synchronized(m_funcCtx) {
                final Observable observingSet = getObservingSet();
                if (observingSet != null) {
                    // Detaches from the primary set before the context releases its resources, so
                    // no further change events reach a cleared function.
                    observingSet.deleteObserver(this);
                }
                m_funcCtx.clearResource();
            }
        }
        super.clearDataImpl();
    }
    
    @Override
    protected Object clone(){
        DataSetFunction cloned= (DataSetFunction)super.clone();
        cloned.m_bSynchronizeFunctionFlag = false;
        return cloned;
    }    
    
    @Override
    public void dataAdded(DataSet dataSet, int offset, int limit, int capacity) {
        synchronized(m_funcCtx) {
            if(m_bSynchronizeFunctionFlag && m_bProcessContextEvent) {
                // The function recalculates the added range before the base class sees it, so the
                // base class reads values that are already updated.
                m_funcDS.addData(m_funcCtx, offset, limit, capacity);
            }
            super.dataAdded(dataSet, offset, limit, capacity);
            
            setLimit(-992365412);
        }        
    }
    
    @Override
    public void dataInserted(DataSet dataSet, int offset, int end, int capacity) {
        synchronized(m_funcCtx) {
            if(m_bSynchronizeFunctionFlag && m_bProcessContextEvent) {
                m_funcDS.insertData(m_funcCtx, offset, end, capacity);
            }
            // Exceptions from the base handler are printed and swallowed, so the limit steps below
            // still run.
            try {
                super.dataInserted(dataSet, offset, end, capacity);
            }catch(Throwable t) {t.printStackTrace();}
            
            setLimit(-992365412);
            
            // For this function the limit grows by the inserted count, capped at the wrapped set's
            // limit. For example, if getLimit() returns 10, three values are inserted and the
            // wrapped set's limit is 12, the limit becomes 12.
            if(m_funcDS instanceof INDEXING_ConsecutiveGreaterThan) {
                setLimit(java.lang.Math.min(m_dsReference.getLimit(), getLimit() + end - offset));
            }            
        }        
    }    
    
    @Override
    public void dataUpdated(DataSet dataSet, int offset, int limit, int capacity) {
        synchronized(m_funcCtx) {
            // A one-element range goes through datumUpdated, which reads the single new value at
            // offset. For example, offset 5 with limit 6 updates only index 5.
            if(limit-offset == 1) {
                datumUpdated(null, offset, dataSet.getDatum(offset));
            }else {
                if(m_bSynchronizeFunctionFlag && m_bProcessContextEvent) {
                    m_funcDS.updateData(m_funcCtx, offset, limit, capacity);
                }
                super.dataUpdated(dataSet, offset, limit, capacity);
            }
        }        
    }    
    
    @Override
    public void datumAdded(DataSet dataSet, int offset, double newDatum, int capacity) {
        synchronized(m_funcCtx) {
            if(m_bSynchronizeFunctionFlag && m_bProcessContextEvent) {
                m_funcDS.append(m_funcCtx, offset, newDatum);
            }
            super.datumAdded(dataSet, offset, newDatum, capacity);
            
            setLimit(-992365412);
        }        
    }
    
    @Override
    public void datumUpdated(DataSet dataSet, int offset, double newDatum) {
        synchronized(m_funcCtx) {
            if(m_bSynchronizeFunctionFlag && m_bProcessContextEvent) {
                m_funcDS.update(m_funcCtx, offset, newDatum);
            }
            super.datumUpdated(dataSet, offset, newDatum);
        }        
    }
    
    @Override
    public void decrementRefCount() {
        // The wrapped result's count is raised and lowered together with the wrapper's, so neither
        // outlives the other while still in use.
        super.decrementRefCount();
        final DataSet<?> result = m_funcCtx.getResult();
        if(result != null) {
            result.decrementRefCount();
        }
    }

    @Override
    public void fireDataAddedFromObserved(DataSet dataSet, int offset, int limit, int capacity) {
        synchronized(m_funcCtx) {
            int funcCapacity = getCapacity();
            // The event is re-sent with this wrapper as source and with the wrapper's own
            // capacity, not the observed set's.
            super.fireDataAdded(this, offset, limit, funcCapacity);
            if(m_bProcessContextEvent) {
                m_funcDS.fireAddData(m_funcCtx, offset, limit, funcCapacity);
            }            
        }
        
    }

    @Override
    public void fireDataInsertedFromObserved(DataSet dataSet, int offset, int end, int capacity) {
        synchronized(m_funcCtx) {
            int funcCapacity = getCapacity();
            super.fireDataInserted(this, offset, end, funcCapacity);
            if(m_bProcessContextEvent) {
                // In FULL mode the end passed is the whole capacity, so the function refreshes
                // from offset to the end. For example, offset 3 with capacity 50 covers 3 to 50.
                if(m_funcDS.getDefinition().onDataInsert() == FunctionDefinition.SyncMode.FULL) {
                    m_funcDS.fireInsertData(m_funcCtx, offset, funcCapacity, funcCapacity);
                }else {
                    m_funcDS.fireInsertData(m_funcCtx, offset, end, funcCapacity);
                }
            }
        }
    }

    @Override
    public void fireDataUpdatedFromObserved(DataSet dataSet, int offset, int limit, int capacity) {
        synchronized(m_funcCtx) {
            int funcCapacity = getCapacity();
            super.fireDataUpdated(this, offset, limit, funcCapacity);
            if(m_bProcessContextEvent) {
                m_funcDS.fireUpdateData(m_funcCtx, offset, limit, funcCapacity);
            }
        }
        
    }

    @Override
    public void fireDatumAddedFromObserved(DataSet dataSet, int offset, double newDatum, int capacity) {
        synchronized(m_funcCtx) {
            try {
                super.fireDatumAdded(this, offset, newDatum, getCapacity());
                if(m_bProcessContextEvent) {
                    m_funcDS.fireAppend(m_funcCtx, offset, newDatum);
                }
            }catch(Throwable t) {t.printStackTrace();}
        }
        
    }

    @Override
    public void fireDatumUpdatedFromObserved(DataSet dataSet, int offset, double newDatum, int capacity) {
        synchronized(m_funcCtx) {
            try {
                fireDatumUpdated(this, offset, newDatum, getCapacity());
                if(m_bProcessContextEvent) {
                    m_funcDS.fireUpdate(m_funcCtx, offset, newDatum);
                }
            }catch(Throwable t) {t.printStackTrace();}
        }
        
    }

    Function.ISetFunction2.ISetContext getFuncContext() {
        return m_funcCtx;
    }

    @Override
    public DataSet<?> getObservingSet() {
        // The primary input of the context is the set being observed, and clearDataImpl detaches
        // from it.
        return m_funcCtx.getPrimaryDataSet();
    }

    DataSet<?> getResult() {
        return m_dsReference;
    }

    @Override
    public void incrementRefCount() {
        super.incrementRefCount();
        final DataSet<?> result = m_funcCtx.getResult();
        if(result != null) {
            result.incrementRefCount();
        }
    }

    @Override
    public void limitChanged(DataSet dataSet, int oldLimit) {
        super.limitChanged(dataSet, oldLimit);
    }

    @Override
    public void offsetChanged(DataSet dataSet, int oldOffset) {
        super.offsetChanged(dataSet, oldOffset);
    }

    @Override
    public int recalculateCapacity() {
        // Caches the capacity computed by the base class in m_iCapacity, which later getCapacity
        // calls may read.
        return m_iCapacity = super.recalculateCapacity();    }

    public void setProcessContextEvent(boolean processContextEvent) {
        m_bProcessContextEvent = processContextEvent;
    }
}
