package com.valletro.calculator.cbbc;

import model.CBBCStaticData;
import model.MarketData;

public class CBBCCal
{
	private CBBCStaticData m_oCBBCData;
	
	public CBBCCal (CBBCStaticData CBBCData)
	{
		setCBBCStaticData (CBBCData);
	}

	public void setCBBCStaticData (CBBCStaticData staticData)
	{
		m_oCBBCData = staticData;
	}

	public CBBCStaticData getCBBCStaticData ()
	{
		return (m_oCBBCData);
	}

	/**
	 * Scales value by rate and returns the product; on any exception the value is returned
	 * unscaled after logging cbbc_id.
	 */
	private double convert2domastic (double value, String cbbc_id, double rate) {
    try {
      value *= rate;
    } catch (NullPointerException e) {
      System.err.println ("FX Rate is Null for FX=" + cbbc_id);
    } catch (Exception e) {
      System.err.println ("Exception getting FX Rate: for FX=" + cbbc_id);
    }
    return (value);
  }	
	
public CBBCTechData getCBBCTechData (CBBCTechData techData, MarketData marketData, String cbbc_id, double cbbcPrice, String underlying_id, double dUlyPrice)
	{
       // Non-simulated call: zero days to maturity, simulation off and zero volatility.
       return getTechData (techData, marketData, cbbc_id, cbbcPrice, underlying_id, dUlyPrice, 0, false, 0.0d);
	}
	
	/**
	 * The figures for a chosen underlying price, days to maturity and volatility, the underlying
	 * taken to the contract's currency at dRate.
	 */
	public CBBCTechData getSimulatedCBBCTechData (CBBCTechData techData, MarketData marketData, String cbbc_id, double cbbcPrice, String underlying_id, double dUlyPrice, double dVolatility, int iDays2Mat, double dRate)
	{
		return getCBBCTechDataNormalFX (techData, marketData, cbbc_id, cbbcPrice, underlying_id, convert2domastic (dUlyPrice, cbbc_id, dRate), iDays2Mat, true, dVolatility);
	}
	
	private CBBCTechData getEmptyOutDef (CBBCTechData techData, double cbbcPrice, double dUlyPrice, double elapseFraction, int iDays2Mat)
	{
		// Clears the output first so fields not set below keep their cleared values.
		techData.clear ();
		
		techData.setDaysToMaturity (iDays2Mat);
		
		techData.setMoneyness (0.0d);
		techData.setConversionCost (0.0d);
		
		techData.setPremium (0.0d);
		
		// A zero divisor sets gearing to 0 instead of dividing. Example: (20000 * 0.0001) / 0.5 =
		// 4.
		if (cbbcPrice != 0) 
				techData.setGearing ((dUlyPrice * elapseFraction) / cbbcPrice);
			else
				techData.setGearing (0.0d);
		
		techData.setTheta (0.0d);
		
		return (techData);
	}
	
	/**
	 * Moneyness, conversion cost, premium and gearing from the contract's terms (CBBCModel);
	 * theta only in a simulation, where a volatility is given. A positive days2Mat replaces the
	 * days left to maturity. Without terms the message is logged (when both prices are non-zero)
	 * and null is returned.
	 */
	private CBBCTechData getCBBCTechDataNormalFX (CBBCTechData techData, MarketData marketData, String cbbc_id, double cbbcPrice, String underlying_id, double dUlyPrice, int days2Mat, boolean bSimulation, double dVolatility)
	{
		CBBCStaticData sd = m_oCBBCData;
		if (sd == null || marketData == null)
		{
			if (cbbcPrice != 0 && dUlyPrice != 0)
				System.err.println ("Error in getCBBCTechData() cbbc_id=" + cbbc_id + ", cbbcPrice=" + cbbcPrice + ": no cbbcInfo found!");
			return (null);
		}
		long valueDate = marketData.getValueDate ();
		long maturity = days2Mat > 0 ? valueDate + days2Mat : sd.getMaturity ();
		int days = (int) (maturity - valueDate);
		if (cbbcPrice == 0 || dUlyPrice == 0 || days <= 0)
			return getEmptyOutDef (techData, cbbcPrice, dUlyPrice, 1.0d / sd.getConversionRatio (), Math.max (0, days));
		double rate = marketData.getInterestRate ();
		if (CBBCModel.EuropeanOption (techData, valueDate, maturity, dUlyPrice, sd.getStrike (), rate, marketData.getDividends (),
				marketData.getDividendYield (), dVolatility, sd.getType (), cbbcPrice, true, sd.getConversionRatio (), false, 0) == null)
			return getEmptyOutDef (techData, cbbcPrice, dUlyPrice, 1.0d / sd.getConversionRatio (), days);
		if (bSimulation && dVolatility > 0)
		{
			double T = days / CBBCModel.DAYS_PER_YEAR;
			double d1 = (Math.log (dUlyPrice / sd.getStrike ()) + (rate + dVolatility * dVolatility / 2) * T) / (dVolatility * Math.sqrt (T));
			double d2 = d1 - dVolatility * Math.sqrt (T);
			techData.setTheta (CBBCModel.calTheta (dUlyPrice, sd.getStrike (), rate, dVolatility, T, d1, d2, sd.getConversionRatio (), 1));
		}
		return (techData);
	}

	/** The underlying is taken to the contract's currency at the market data's rate first. */
	private CBBCTechData getTechData (CBBCTechData techData, MarketData marketData, String cbbc_id, double cbbcPrice, String underlying_id, double dUlyPrice, int days2Mat, boolean bSimulation, double dVolatility)
	{
		double rate = marketData == null ? 1 : marketData.getFxRate (underlying_id);
		if (rate != 1)
			dUlyPrice = convert2domastic (dUlyPrice, cbbc_id, rate);
		return getCBBCTechDataNormalFX (techData, marketData, cbbc_id, cbbcPrice, underlying_id, dUlyPrice, days2Mat, bSimulation, dVolatility);
	}
};
