package com.valletro.calculator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import com.valletro.calculator.cbbc.CBBCCal;
import com.valletro.calculator.cbbc.CBBCTechData;
import com.valletro.calculator.warrant.WarrantCal;
import com.valletro.calculator.warrant.WarrantTechData;

import data.WarrantStaticData;
import model.CBBCStaticData;
import model.MarketData;

public class DerivativeCalculatorsTest {

    private static final long TODAY = 19000;

    /**
     * An at-the-money call a year out, 10 warrants a share, priced at Black-Scholes with 30%
     * volatility and 5% rate: S=K=100 gives 14.2313 a share, so 1.42313 a warrant.
     */
    @Test
    public void warrantFiguresComeFromItsPrice() {
        WarrantCal cal = new WarrantCal(new WarrantStaticData("12345", "700", "Call", 100, 10, TODAY + 365, null));
        MarketData market = new MarketData(TODAY, 0.05, 0, null);

        WarrantTechData t = cal.getWarrantTechData(new WarrantTechData(), market, null, 100, null, 1.423125);
        assertEquals(30.0, t.getImpVol(), 0.01);
        assertEquals(0.62425, t.getDelta(), 1e-4);
        assertEquals(100 / 14.23125, t.getGearing(), 1e-6);
        assertEquals(7.0268 * 0.62425, t.getEffectiveGearing(), 1e-3);
        assertEquals(114.23125, t.getConversionCost(), 1e-6);
        assertEquals(14.23125, t.getPremium(), 1e-6);
        assertEquals(365, t.getDaysToMaturity());
        assertEquals(-0.22195, t.getTheta(), 1e-4);

        // the underlying quoted in another currency is taken to the warrant's at the market's rate
        market.setFxRate("USD", 7.8);
        t = cal.getWarrantTechData(t, market, null, 100 / 7.8, "USD", 1.423125);
        assertEquals(30.0, t.getImpVol(), 0.01);

        // no terms: every figure but gearing emptied
        t = new WarrantCal(null).getWarrantTechData(t, market, null, 100, null, 1.423125);
        assertEquals(0, t.getImpVol(), 0);
        assertEquals(100 / 1.423125, t.getGearing(), 1e-9);
    }

    /** A bull contract struck at 20000, 10000 contracts a share, at 0.05 with the index at 20400. */
    @Test
    public void cbbcFiguresComeFromItsTerms() {
        CBBCCal cal = new CBBCCal(new CBBCStaticData("60001", "HSI", "Call", 20000, 20100, 10000, TODAY + 90));
        MarketData market = new MarketData(TODAY, 0.05, 0, null);

        CBBCTechData t = cal.getCBBCTechData(new CBBCTechData(), market, "60001", 0.05, "HSI", 20400);
        assertEquals(400 / 20400.0 * 100, t.getMoneyness(), 1e-9);
        assertEquals(20500, t.getConversionCost(), 1e-9);
        assertEquals(100 / 20400.0 * 100, t.getPremium(), 1e-9);
        assertEquals(40.8, t.getGearing(), 1e-9);
        assertEquals(90, t.getDaysToMaturity());

        // simulated at the strike, 30 days out, 20% volatility: theta is given as well
        t = cal.getSimulatedCBBCTechData(t, market, "60001", 0.05, "HSI", 20000, 0.2, 30, 1);
        assertEquals(30, t.getDaysToMaturity());
        assertEquals(2.5, t.getPremium(), 1e-9);
        assertEquals(-0.089976, t.getTheta(), 1e-5);

        assertNull(new CBBCCal(null).getCBBCTechData(new CBBCTechData(), market, "60001", 0.05, "HSI", 20400));
    }

    /** The same contract a day past maturity: its figures are emptied, its gearing is still the index over the price. */
    @Test
    public void anExpiredCbbcKeepsItsGearing() {
        CBBCCal cal = new CBBCCal(new CBBCStaticData("60001", "HSI", "Call", 20000, 20100, 10000, TODAY - 1));
        CBBCTechData t = cal.getCBBCTechData(new CBBCTechData(), new MarketData(TODAY, 0.05, 0, null), "60001", 0.05, "HSI", 20400);
        assertEquals(0, t.getDaysToMaturity());
        assertEquals(40.8, t.getGearing(), 1e-9);
    }
}
