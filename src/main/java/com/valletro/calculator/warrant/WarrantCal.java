package com.valletro.calculator.warrant;

import data.WarrantStaticData;
import model.MarketData;

public class WarrantCal {

	private WarrantStaticData m_oWarrantData;

	/**
	 * Routed through setWarrantStaticData so construction and later updates take the same path.
	 */
	public WarrantCal(WarrantStaticData oWarrantData) {
		setWarrantStaticData(oWarrantData);

	}

	////////////////////////////////////////////////////////////////////////////
	private double convert2domastic(double dPrice, String sFxCode, double dFXRate) {
		// The price is taken to the warrant's currency at the FX rate of the underlying's
		try {
			return dPrice * dFXRate;
		} catch (Exception e) {
			System.err.println(new StringBuilder().append("Exception getting FX Rate: for FX=").append(sFxCode));
			return dPrice;
		}
	}

	/**
	 * Resets Out to a neutral result: every indicator is zero except days to maturity and gearing,
	 * so callers always get a filled object back.
	 */
	private WarrantTechData getEmptyOutDef(WarrantTechData Out, double dWrtPrice, double dUnderlyingPrice, double dFXRate, int iTradingDays) {
		// empty out existing..
		Out.clear();
		Out.setImpVol(0);
		Out.setDelta(0);
		Out.setP(0);
		Out.setEffectiveGearing(0);
		Out.setDaysToMaturity(iTradingDays);
		Out.setMoneyness(0);
		Out.setConversionCost(0);
		Out.setPremium(0);

		// A zero warrant price would divide by zero, so gearing is reported as 0 instead. Example:
		// warrant 0.5, underlying 100, FX 1 gives 200.
		if (dWrtPrice == 0) {
			Out.setGearing(0);
		} else {
			Out.setGearing((dUnderlyingPrice * dFXRate) / dWrtPrice);
		}
		Out.setTheta(0);
		Out.setVega(0);
		return Out;
	}

	/**
	 * Prices the warrant from its terms and the market data: the underlying is taken to the
	 * warrant's currency first. Without terms, market data or prices the figures are emptied.
	 */
	private WarrantTechData getTechData(WarrantTechData Out, MarketData oMktData, String sPutCallWarrant, double dUnderlyingPrice,
			String sFXCode, double dWrtPrice, int iTradingDays, boolean bPutEuro, double dBarr) {
		double dFXRate = oMktData == null ? 1 : oMktData.getFxRate(sFXCode != null ? sFXCode
				: m_oWarrantData == null ? null : m_oWarrantData.getFxCode());
		if (dFXRate != 1) {
			dUnderlyingPrice = convert2domastic(dUnderlyingPrice, sFXCode, dFXRate);
		}
		return getWarrantTechDataNormalFX(Out, oMktData, sPutCallWarrant, dUnderlyingPrice, sFXCode, dWrtPrice, iTradingDays, bPutEuro, dBarr);
	}

	/**
	 * Black-Scholes on the dividend-adjusted spot (WarrantModel), volatility implied by the
	 * warrant price, then theta and vega per warrant. A positive iTradingDays replaces the days
	 * left to maturity.
	 */
	private WarrantTechData getWarrantTechDataNormalFX(WarrantTechData Out, MarketData oMktData, String sPutCallWarrant, double dUnderlyingPrice,
			String sFXCode, double dWrtPrice, int iTradingDays, boolean bPutEuro, double dBarr) {
		WarrantStaticData sd = m_oWarrantData;
		if (sd == null || oMktData == null) {
			return getEmptyOutDef(Out, dWrtPrice, dUnderlyingPrice, 1, iTradingDays);
		}
		String type = sPutCallWarrant != null ? sPutCallWarrant : sd.getType();
		long valueDate = oMktData.getValueDate();
		long maturity = iTradingDays > 0 ? valueDate + iTradingDays : sd.getMaturity();
		int days = (int) (maturity - valueDate);
		if (dUnderlyingPrice == 0 || dWrtPrice == 0 || days <= 0) {
			return getEmptyOutDef(Out, dWrtPrice * sd.getConversionRatio(), dUnderlyingPrice, 1, Math.max(0, days));
		}
		double r = oMktData.getInterestRate();
		double q = oMktData.getDividendYield();
		if (WarrantModel.EuropeanOption(Out, valueDate, maturity, dUnderlyingPrice, sd.getStrike(), r, oMktData.getDividends(), q, 0,
				type, dWrtPrice, true, sd.getConversionRatio(), false, 0) == null) {
			return getEmptyOutDef(Out, dWrtPrice * sd.getConversionRatio(), dUnderlyingPrice, 1, days);
		}
		double sigma = Out.getImpVol() / 100.0;
		if (sigma > 0 && sigma < WarrantModel.ERR_RETURN) {
			double spot = WarrantModel.BlackScholes_SpotMinusDividendValue(valueDate, maturity, dUnderlyingPrice, r, oMktData.getDividends(), true);
			double T = days / WarrantModel.DAYS_PER_YEAR;
			double d1 = (Math.log(spot / sd.getStrike()) + (r - q + sigma * sigma / 2) * T) / (sigma * Math.sqrt(T));
			double d2 = d1 - sigma * Math.sqrt(T);
			Out.setTheta(WarrantModel.calTheta(spot, sd.getStrike(), r, sigma, T, d1, d2, sd.getConversionRatio(), 1));
			Out.setVega(WarrantModel.calVega(spot, sd.getStrike(), r, sigma, T, d1, d2, sd.getConversionRatio(), 1));
		}
		return Out;
	}

	/**
	 * The figures for a chosen underlying price and days to maturity, with the volatility that
	 * the warrant's nominal price implies there, the underlying at the given FX rate.
	 */
	public WarrantTechData getSimulatedWarrantTechData(WarrantTechData Out, MarketData oMktData, String sPutCallWarrant, double dUnderlyingPrice,
			String sFXCode, double dWrtPrice, double dFXRate, int iTradingDays, double dWrtNominalPrice) {
		return getWarrantTechDataNormalFX(Out, oMktData, sPutCallWarrant, convert2domastic(dUnderlyingPrice, sFXCode, dFXRate), sFXCode,
				dWrtNominalPrice != 0 ? dWrtNominalPrice : dWrtPrice, iTradingDays, false, 0);
	}

	////////////////////////////////////////////////////////////////////////////
	public WarrantStaticData getWarrantStaticData() {
		return m_oWarrantData;
	}

	public WarrantTechData getWarrantTechData(WarrantTechData Out, MarketData oMktData, String sPutCallWarrant, double dUnderlyingPrice, String sFXCode,
			double dWrtPrice) {
		// The short form passes zero trading days, no put-Euro flag and a zero barrier.
		return getTechData(Out, oMktData, sPutCallWarrant, dUnderlyingPrice, sFXCode, dWrtPrice, 0, false, 0.0);
	}

	public void setWarrantStaticData(WarrantStaticData oWarrantData) {
		m_oWarrantData = oWarrantData;
	}

}
