package com.valletro.calculator;

import com.valletro.bind.AttachableParameters;
import com.valletro.bind.AttachmentHost;
import com.valletro.bind.Log;
import com.valletro.struc.DataSet;
import com.valletro.struc.DataSetRegistry;
import com.valletro.util.ParseUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents mathematical set function which binds and extends to
 * {@link AttachmentHost} to make a revalidatable data set expression.
 * 
 * This is expression which depends on binder(implied by dataset container) to
 * prepare and cache result.
 **/
public class SetFunctionExpr extends
                             AttachableParameters<DataSetRegistry, DataSet<?>> {

   /**
    * Each binder keeps three local slots: 0 holds the function context, 1 the cache key, and 2 a
    * flag telling whether this binder holds a reference count on the cached data set.
    */
   private static final int           LOCAL_ATTRIBUTES_SIZE    = 3;
   private static final int           STATUS_POST_REVALIDATION = 2;
   private static final int           STATUS_PRE_REVALIDATION  = 0;
   private static final int           STATUS_REVALIDATION      = 1;
   private static final long          serialVersionUID         = 4566380504744133118L;

   private final Function.ISetFunction2 m_funcDS;
   private final FunctionDefinition   m_funcDef;

   /**
    * Creates set function binding which not yet initialized.
    */
   public SetFunctionExpr(Function.ISetFunction2<?> funcDS) {
      // The function is checked before super runs because super needs the argument types from its
      // annotation, so a null or unannotated function fails here with a clear message.
      super(checkAndReturnFunction(funcDS).getDefinition().argumentType(),
            LOCAL_ATTRIBUTES_SIZE);
      m_funcDS = funcDS;
      // Never null, because checkAndReturnFunction already rejected a function without the
      // annotation.
      m_funcDef = m_funcDS.getClass().getAnnotation(FunctionDefinition.class);
   }

   /**
    * Checks and obtains the annotable object.
    * 
    * @param funcDS
    *           the function to be checked.
    * @return the object belong to the function if valid.
    */
   private static Function.ISetFunction2<?> checkAndReturnFunction(Function.ISetFunction2<?> funcDS) {
      if (funcDS == null) {
         throw new NullPointerException("Missing 'funcDS' in the arguments.");
      }

      // obtains the definition of the set function.
      FunctionDefinition funcDef = funcDS.getClass()
         .getAnnotation(FunctionDefinition.class);

      // checks whether the annotation is presented.
      if (funcDef == null) {
         throw new NullPointerException(
               "Missing 'funcDef' defintion in the arguments.");
      } else if (ParseUtils.isEmptyString(funcDef.symbol())) {
         throw new IllegalArgumentException(
               "The function MUST have unique symbol for binding.");
      }
      return funcDS;
   }

   /**
    * Gets the cache internally from cache container.
    * 
    * @param cacheKey
    *           the cache key representing the data set.
    * @param cacheContainer
    *           the container.
    * @return the data set if presented and valid.
    */
   private DataSet<?> getCacheFromContainer(Object cacheKey,
                                            DataSetRegistry cacheContainer) {

      DataSet<?> cache = null;
      if (cacheKey != null && cacheContainer != null) {

         cache = cacheContainer.get(cacheKey);
         // A cleared data set is treated as a cache miss, so the caller computes the result again.
         if (cache != null && cache.isCleared()) {
            // ignores the container cache when dirty.
            cache = null;
         }
      }
      return cache;
   }

   /**
    * Sets invalidation to cache in container by reference count. The process
    * will maintain caching by decreasing total reference count if advance
    * revalidation specified.
    * 
    * @param binder
    *           the attachment host for holding local value.
    * @param cacheContainer
    *           the cache container for flagging caching.
    * @param flag
    *           configures the trigger of the cache invalidation.
    * @return true if the cache being cleared successfully i.e. clear fail
    *         doesn't exist.
    */
   private boolean invalidateCache(AttachmentHost binder,
                                   DataSetRegistry cacheContainer,
                                   int flag) {

      // Returns false when there is no binder. Returns true when nothing was keyed or there is no
      // container, since there is nothing to release.
      if (binder == null) {
         return false;
      }

      Object cacheKey = getLocalAttribute(binder, 1);
      if (cacheKey == null || cacheContainer == null) {
         // no need process everything when null.
         return true;
      }

      DataSet<?> dataSet = cacheContainer.get(cacheKey);
      if (dataSet != null) {
         // Only the revalidation pass decrements, which gives one decrement per cycle.
         // Post-revalidation and the eviction in getImpl (flag 0) only inspect the count.
         if (flag == STATUS_REVALIDATION) {
            // decrease the reference count and follow through the rest logic.
            dataSet.decrementRefCount();
         }

         // The entry is removed before clearing so that no other binder can fetch a data set that
         // is being released.
         if (dataSet.isEmptyRefCount()) {
            // removes it from the container first.
            cacheContainer.remove(cacheKey);

            // This guard stops a data set that is already cleared, or is being cleared, from being
            // released twice.
            if (!dataSet.isCleared() && !dataSet.isClearing()) {
               // no reference count left, so the resource is released.
               dataSet.clearResource();
            }
         } else {
            // still referenced, so it is not the final validation.
            return false;
         }
      }
      return true;
   }

   /**
    * Tries prepare function context for function execution.
    * 
    * @param binder
    *           the attachment host.
    * @param container
    *           the cache container.
    */
   private void tryPrepare(AttachmentHost binder, DataSetRegistry container) {

      List<Object> arity = new ArrayList<Object>();
      List<DataSet<?>> dataSets = new ArrayList<DataSet<?>>();

      Object[] pArgs = super.getResolvedParameters(binder);
      if (pArgs != null) {

         // excludes the slots used by the local attributes.
         int param = pArgs.length - super.getLocalAttributeSize();
         // Index 0 is not passed to the function. The upper bound excludes the trailing
         // local-attribute slots, so 8 resolved slots with 3 local ones visit indexes 1 to 4.
         for (int i = 1; i < param; i++) {

            Object obj = pArgs[i];
            // Data sets become sources and other values become arity, with arrays flattened in
            // order. Null parameters are dropped, so later values shift position.
            if (obj instanceof DataSet<?>) {
               dataSets.add((DataSet<?>) obj);
            } else if (obj instanceof DataSet<?>[]) {
               // flattens the dataset arguments.
               for (DataSet<?> d : (DataSet<?>[]) obj) {
                  dataSets.add(d);
               }
            } else if (obj instanceof Object[]) {
               // flattens the arguments.
               for (Object o : (Object[]) obj) {
                  arity.add(o);
               }
            }
            else if (obj != null) {
               arity.add(obj);
            }
         }
      }

      Function.ISetFunction2.ISetContext funcCtx = (Function.ISetFunction2.ISetContext) m_funcDS.init(
            arity.toArray(new Object[0]),
            dataSets.toArray(new DataSet[0]));
      // The key comes from the context, so binders with the same function and inputs share one
      // cache entry.
      String tmpKey = m_funcDS.generateKey(funcCtx);

      super.setLocalAttribute(binder, 0, funcCtx);
      super.setLocalAttribute(binder, 1, tmpKey);
      // A freshly prepared context holds no reference count yet.
      super.setLocalAttribute(binder, 2, false);
   }

   @Override
   protected void afterVerify(AttachmentHost binder,
                              DataSetRegistry cacheContainer) {
      // prepare anyway. Next possible validation will cause the revalidation.
      tryPrepare(binder, cacheContainer);
   }

   @Override
   protected void beforeVerify(AttachmentHost binder,
                               DataSetRegistry cacheContainer) {
      // do nothing.
   }

   public String getBindingSymbol() {
      return m_funcDef.symbol();
   }

   @Override
   public DataSet<?> getImpl(AttachmentHost binder,
                             DataSetRegistry cacheContainer) {

      // These slots stay null until afterVerify has run tryPrepare for this binder.
      Function.ISetFunction2.ISetContext funcCtx = (Function.ISetFunction2.ISetContext) getLocalAttribute(binder, 0);
      Object key = getLocalAttribute(binder, 1);
      Boolean bChanged = (Boolean) getLocalAttribute(binder, 2);

      DataSet<?> dataSet = null;
      if (funcCtx == null) {
         // dummy access or failed access.
         return null;
      }

      // initializes the flag.
      if (bChanged == null) {
         bChanged = false;
      }

      // checks and obtains it from cache container and tries invalidate.
      dataSet = getCacheFromContainer(key, cacheContainer);
      // An entry with no references left, or one already cleared, is evicted and the result is
      // computed again.
      if (dataSet != null
            && (dataSet.isEmptyRefCount() || dataSet.isCleared())) {

         // Custom invalidate cache. This is extra effort to invalidate cache.
         Log.log("Custom invalidate cache " + dataSet.getKey() + " Ref Count:"
               + dataSet.getRefCount());
         // Flag 0 leaves the count alone and removes the entry only when its count is empty.
         invalidateCache(binder, cacheContainer, 0);
         dataSet = null;
      }

      if (dataSet != null) {

         // The flag limits this binder to one increment per cycle, even when get is called
         // repeatedly.
         if (!bChanged) {
            // Assume the source remains non-void 'dataSet' within
            // 'revalidation' and 'post-validation' sequence.
            // Thus, one count is increased for such source.s
            dataSet.incrementRefCount();

            // flags the calculation for decreasing number of reference count.
            super.setLocalAttribute(binder, 2, true);
         }
      } else {

         // The flag is set but the cached set is gone, so this binder's earlier reference was
         // never released. revalidate and postRevalidate release it, and verify rebuilds the
         // context and key through afterVerify.
         if (bChanged) {
            // Triggers the process due to unfinished re-calculation.
            revalidate(binder);
            postRevalidate(binder);
            verify(binder, cacheContainer);
            // Re-assigns new function context and key.
            funcCtx = (Function.ISetFunction2.ISetContext) getLocalAttribute(binder, 0);
            // retrieve new key
            key = getLocalAttribute(binder, 1);
         }

         // calculates it.
         dataSet = m_funcDS.execute(funcCtx);
         // Without a container the result is not cached, and every call recomputes it.
         if (cacheContainer != null) {

            // just stores to cache container immediately.
            cacheContainer.put(key, dataSet);
         }

         // flag that the output is not fetched from cache but newly created.
         super.setLocalAttribute(binder, 2, true);
         // important to mark it here.
         dataSet.incrementRefCount();
      }
      return dataSet;
   }

   @Override
   public void postRevalidate(AttachmentHost binder) {

      // Binders that are not valid are skipped, so no reference count changes for them.
      if (binder != null && isValid(binder)) {

         // removes cache in the container when no reference count left.
         invalidateCache(
               binder,
               (DataSetRegistry) binder.findByName(getBindingName()),
               STATUS_POST_REVALIDATION);
      }

      super.revalidate(binder);
   }

   @Override
   public void revalidate(AttachmentHost binder) {

      // STATUS_REVALIDATION makes invalidateCache drop this binder's reference.
      if (binder != null && isValid(binder)
            && Boolean.TRUE.equals(getLocalAttribute(binder, 2))) {

         // attempts to clear the cache for this automatic triggered event.
         invalidateCache(
               binder,
               (DataSetRegistry) binder.findByName(getBindingName()),
               STATUS_REVALIDATION);
         // the reference held by this binder has been released.
         super.setLocalAttribute(binder, 2, false);
      }
   }

}
