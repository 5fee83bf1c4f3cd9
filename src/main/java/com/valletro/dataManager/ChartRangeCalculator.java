/*
 * Turns a requested bar count into a bounded count for a period: the count is divided by a
 * per-period unit, then clamped between a minimum and a maximum limit. The lower-bound form clamps
 * with limit phases 0 and 2 and the upper-bound form with phases 0 and 1; createStock returns a
 * variant whose maxima are unbounded.
 */
package com.valletro.dataManager;

import app.period.PeriodType;
import trading.TradingProfile;

class ChartRangeCalculator
{
   public static ChartRangeCalculator createDefault()
   {
      return new ChartRangeCalculator();
   }

   public static ChartRangeCalculator createStock()
   {
      return new StockRangeCalculator();
   }

   int computeLowerBound(TradingProfile profile, int barCount, int period)
   {
      return clampCount(profile, barCount, getBarLimit(profile, period, 0), getBarLimit(profile, period, 2),
              getBarUnit(profile, period));
   }

   int computeUpperBound(TradingProfile profile, int barCount, int period)
   {
      return clampCount(profile, barCount, getBarLimit(profile, period, 0), getBarLimit(profile, period, 1),
              getBarUnit(profile, period));
   }

   /**
    * A non-positive count returns min; otherwise the result is barCount / barUnit + 1, truncated
    * and clamped. With unit 4, min 6 and max 48, a count of 100 gives 26 and a count of 300 gives
    * 76, clamped to 48.
    */
   int clampCount(TradingProfile profile, int barCount, int min, int max, float barUnit)
   {
      if (barCount <= 0)
         return min;
      else
      {
         final int divided = (int)(barCount / barUnit + 1.0F);
         if (divided < min)
            return min;
         else if (divided > max)
            return max;
         else
            return divided;
      }
   }

   /**
    * Date-based periods return a fixed unit, and a date-based period not listed returns the 22
    * held in barUnit. Other periods divide the profile's total minutes with integer division
    * before the float conversion, so profile must not be null there: with 390 total minutes,
    * periods 22 and 23 give 390 / 5 / 20 = 3, not 3.9.
    */
   protected float getBarUnit(TradingProfile profile, int period)
   {
      int totalMinutes;
      float barUnit;
      if (PeriodType.isDateBased(period))
      {
         barUnit = 22.0F;
         switch (period)
         {
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 65:
            {
               return 4.0F;
            }
            case 62:
            case 63:
            case 64:
            case 66:
            {
               return 1.0F;
            }
            case 67:
            {
               return 0.083333336F;
            }
            case 68:
            {
               return 0.16666667F;
            }
            case 69:
            {
               return 0.25F;
            }
         }
      }
      else
      {
         totalMinutes = profile.getTotalMinutes();
         switch (period)
         {
            case 1:
            case 2:
            case 3:
            {
               return totalMinutes;
            }
            case 4:
            case 5:
            case 6:
            {
               return totalMinutes / 2;
            }
            case 7:
            case 8:
            case 9:
            {
               return totalMinutes / 3;
            }
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            {
               return totalMinutes / 5;
            }
            case 15:
            case 16:
            case 17:
            case 18:
            {
               return totalMinutes / 5 / 2;
            }
            case 19:
            case 20:
            {
               return totalMinutes / 5 / 3;
            }
            case 21:
            {
               return totalMinutes / 5 / 6;
            }
            case 22:
            case 23:
            {
               return totalMinutes / 5 / 20;
            }
            default:
            {
               return 22.0F;
            }
         }
      }

      return barUnit;
   }

   /**
    * Phase 0 gives the minimum, phase 1 the maximum used by computeUpperBound and phase 2 the
    * maximum used by computeLowerBound; periods not listed, and phases outside 0 to 2 in the other
    * groups, reach the final return of 22.
    */
   protected int getBarLimit(TradingProfile profile, int period, int phase)
   {
      int count;
      if (PeriodType.isDateBased(period))
      {
         count = 22;
         switch (period)
         {
            case 50:
            case 51:
            case 52:
            case 53:
            case 54:
            case 55:
            case 56:
            case 57:
            case 58:
            case 59:
            case 60:
            case 61:
            case 65:
            {
               switch (phase)
               {
                  case 0:
                  {
                     count = 6;
                     return count;
                  }
                  case 1:
                  {
                     count = 48;
                     return count;
                  }
                  case 2:
                  {
                     count = 60;
                     return count;
                  }
               }
            }
            case 62:
            case 63:
            case 64:
            case 66:
            case 67:
            case 68:
            case 69:
            {
               switch (phase)
               {
                  case 0:
                  {
                     count = 12;
                     return count;
                  }
                  case 1:
                  {
                     count = 48;
                     return count;
                  }
                  case 2:
                  {
                     count = 60;
                     return count;
                  }
               }
            }
         }
      }
      else
      {
         count = 22;
         switch (period)
         {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            {
               // Only phase 1 differs here, so the lower bound for periods 1 to 9 clamps between 1
               // and 1 and is always 1, while the upper bound ranges from 1 to 6.
               if (phase == 1)
                  count = 6;
               else
                  count = 1;

               return count;
            }
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
            case 21:
            case 22:
            case 23:
            {
               switch (phase)
               {
                  case 0:
                  {
                     count = 3;
                     return count;
                  }
                  case 1:
                  {
                     count = 12;
                     return count;
                  }
                  case 2:
                  {
                     count = 36;
                     return count;
                  }
               }
            }
         }
      }


      return count;
   }

   /**
    * Replaces both maxima with Integer.MAX_VALUE, so a stock count is held only to the minimum:
    * with unit 4 and min 6, a count of 300 gives 76 instead of 48.
    */
   static class StockRangeCalculator extends ChartRangeCalculator
   {
      @Override
      protected int getBarLimit(TradingProfile profile, int period, int phase)
      {
         return phase != 1 && phase != 2 ? super.getBarLimit(profile, period, phase) : Integer.MAX_VALUE;
      }
   }
}
