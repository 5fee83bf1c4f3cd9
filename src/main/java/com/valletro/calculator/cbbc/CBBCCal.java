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
	}

	public CBBCStaticData getCBBCStaticData ()
	{
		return (null);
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
	
	public CBBCTechData getSimulatedCBBCTechData (CBBCTechData techData, MarketData marketData, String cbbc_id, double cbbcPrice, String underlying_id, double dUlyPrice, double dVolatility, int iDays2Mat, double dRate)
	{
		// The message is logged only when both prices are non-zero, and null is returned either
		// way.
		if (cbbcPrice != 0 && dUlyPrice != 0)
			System.err.println ("Error in getCBBCTechData() cbbc_id=" + cbbc_id + ", cbbcPrice=" + cbbcPrice + ": no cbbcInfo found!");
		return (null);
	}
	
	private CBBCTechData getEmptyOutDef (CBBCTechData techData, double cbbcPrice, double dUlyPrice, double elapseFraction, int iDays2Mat)
	{
		// Clears the output first so fields not set below keep their cleared values.
		techData.clear ();
		
		techData.setDaysToMaturity (iDays2Mat);
		
		techData.setMoneyness (0.0d);
		techData.setConversionCost (0.0d);
		
		techData.setPremium (0.0d);
		
		// A zero divisor sets gearing to 0 instead of dividing. Example: 0.5 / (20000 * 0.0001) =
		// 0.25.
		if (dUlyPrice != 0 && elapseFraction != 0) 
				techData.setGearing (cbbcPrice / (dUlyPrice * elapseFraction));
			else
				techData.setGearing (0.0d);
		
		techData.setTheta (0.0d);
		
		return (techData);
	}
	
	private CBBCTechData getCBBCTechDataNormalFX (CBBCTechData techData, MarketData marketData, String cbbc_id, double cbbcPrice, String underlying_id, double dUlyPrice, int days2Mat, boolean bSimulation, double dVolatility)
	{
		if (cbbcPrice != 0 && dUlyPrice != 0)
			System.err.println ("Error in getCBBCTechData() cbbc_id=" + cbbc_id + ", cbbcPrice=" + cbbcPrice + ": no cbbcInfo found!");
		return (null);
	}

	private CBBCTechData getTechData (CBBCTechData techData, MarketData marketData, String cbbc_id, double cbbcPrice, String underlying_id, double dUlyPrice, int days2Mat, boolean bSimulation, double dVolatility)
	{
		return (null);
	}
};
