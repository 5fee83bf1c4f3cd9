/*
 * Describes one data series (mode, kind, start, end and step) plus an offset, length and message
 * id, as a reference-counted value that is its own user object; equality and hashing use only the
 * series fields, so nodes with the same series match as keys.
 */
package com.valletro.dataManager;

import app.settings.WorkingSetHandler;

class SeriesNode extends WorkingSetHandler.RefCountedValue implements Cloneable
{
   private transient byte expiry;

   int start;
   int end;
   int step;

   int offset;
   int length;
   short msgId;
   byte kind;
   byte mode;

   SeriesNode()
   {
      super(null);
      start = 0;
      end = 0;
      step = 0;
      offset = 0;
      length = 0;
      msgId = -1;
      kind = 0;
      mode = 1;
      expiry = 18;
      super.setUserObject(this);
   }

   @Override
   public Object clone()
   {
      try
      {
         // super.clone copies the fields, ref count included; the loop releases the copy until its
         // count reads zero, then points its user object at the copy rather than the original.
         WorkingSetHandler.RefCountedValue value = (SeriesNode)super.clone();
         while (value.getRefCount() > 0)
            value.release();
         ((SeriesNode)value).setUserObject(value);
         return value;
      }
      catch (CloneNotSupportedException cloneNotSupportedException)
      {
         cloneNotSupportedException.printStackTrace();
         return null;
      }
   }

   @Override
   public boolean equals(Object object)
   {
      // Equality uses mode, kind, start, end and step only. offset, length and msgId are
      // ignored.
      boolean equals = false;
      if (object != null && object instanceof SeriesNode)
      {
         SeriesNode node = (SeriesNode)object;
         if (mode == node.mode && kind == node.kind && start == node.start && end == node.end && step == node.step)
            equals = true;
      }
      return equals;
   }

   @Override
   public int hashCode()
   {
      // A fresh node (mode 1, all else 0) hashes through 1, 31, 961 and 29791 to 923521; larger
      // fields wrap on overflow.
      int hash = mode;
      hash = 31 * hash + kind;
      hash = 31 * hash + start;
      hash = 31 * hash + end;
      hash = 31 * hash + step;
      return hash;
   }

   void setSeries(byte frame, byte dataType, int start, int end, int step)
   {
      mode = frame;
      kind = dataType;
      this.start = start;
      this.end = end;
      this.step = step;
   }

   void setTypedValues(short msgId, byte kind, int offset)
   {
      // Forces mode 2, so a typed node never equals one built by setSeries with a different frame.
      mode = 2;
      this.msgId = msgId;
      this.kind = kind;
      this.offset = offset;
   }

   final byte getKind()
   {
      return kind;
   }
}
