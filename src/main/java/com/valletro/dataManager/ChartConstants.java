/*
 * Holds two fixed arrays of period codes and the message keys used to report chart errors, each
 * key assigned once in the static initializer.
 */
package com.valletro.dataManager;

public class ChartConstants
{
   public static final byte[] intradayPeriods = new byte[]{50, 51, 52, 53, 54, 57, 55};
   public static final byte[] dailyPeriods = new byte[]{56, 69, 68, 58, 59, 60};
   /**
    * Typed as CharSequence, though each holds a String literal assigned below; every key starts
    * with "mdf.chart.ERR.".
    */
   public static final CharSequence ERROR_RESPONSE;
   public static final CharSequence ERROR_INVALID_DATA;
   public static final CharSequence ERROR_NOT_SUPPORTED_INDICATOR;
   public static final CharSequence ERROR_NOT_SUPPORTED_DATA_PERIOD;
   public static final CharSequence ERROR_NOT_SUPPORTED_PERIOD;
   public static final CharSequence ERROR_NOT_SUPPORTED_SECURITY_TYPE;
   public static final CharSequence ERROR_NOT_SUPPORTED_MARKET;
   public static final CharSequence ERROR_NOT_SUPPORTED_SECURITY;
   public static final CharSequence ERROR_TIMEOUT;

   /**
    * Runs once when the class is initialized, so the keys are set before any other code can read
    * them.
    */
   static
   {
      ERROR_RESPONSE = "mdf.chart.ERR.response";
      ERROR_INVALID_DATA = "mdf.chart.ERR.invalidData";
      ERROR_NOT_SUPPORTED_INDICATOR = "mdf.chart.ERR.notSupportedIndicator";
      ERROR_NOT_SUPPORTED_DATA_PERIOD = "mdf.chart.ERR.notSupportedDataPeriod";
      ERROR_NOT_SUPPORTED_PERIOD = "mdf.chart.ERR.notSupportedPeriod";
      ERROR_NOT_SUPPORTED_SECURITY_TYPE = "mdf.chart.ERR.notSupportedSecurityType";
      ERROR_NOT_SUPPORTED_MARKET = "mdf.chart.ERR.notSupportedMarket";
      ERROR_NOT_SUPPORTED_SECURITY = "mdf.chart.ERR.notSupportedSecurity";
      ERROR_TIMEOUT = "mdf.chart.ERR.timeout";
   }
}
