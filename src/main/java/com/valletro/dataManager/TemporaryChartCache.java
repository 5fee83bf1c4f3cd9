/*
 * Keeps a bounded LRU of tick appenders, each created empty on the first take for a code and
 * reused until evicted.
 */
package com.valletro.dataManager;

import app.market.TickAppender;
import app.settings.Criteria;
import app.trade.TxInfo;

class TemporaryChartCache extends LruCache2<TickAppender, Criteria>
{
   TemporaryChartCache(String name, int limit)
   {
      super(name, limit);
   }

   @Override
   public TickAppender[] createArray(int size)
   {
      // Returns a new empty array of length size, not the cached values.
      return new TickAppender[size];
   }

   @Override
   public TickAppender createItem(int code, Object loadKey)
   {
      TxInfo info = new TxInfo(String.valueOf(code));
      info.initialize(0);
      // The view key is the cache name, a dash and the code, so cache "Tmp" and code 42 give
      // "Tmp-42".
      info.getView().setKey(getName() + "-" + code);
      info.getView().setCompactThreshold(5);
      return new TickAppender(info);
   }

   @Override
   public TickAppender take(int code, Object loadKey)
   {
      Object key = lockFor(code, loadKey);
      synchronized (key)
      {
         // Lookup and insert happen under the same key lock, so a miss creates and stores the
         // appender before the lock is released.
         TickAppender value = lookup(code, loadKey);
         if (value == null)
         {
            value = createItem(code, loadKey);
            putItem(code, loadKey, value);
         }

         return value;
      }
   }

   @Override
   public boolean isReleased(int code, TickAppender value)
   {
      return value.isReleased();
   }

   @Override
   public boolean isUpToDate(int code, Object loadKey, TickAppender value)
   {
      return value.isActive2();
   }
}
