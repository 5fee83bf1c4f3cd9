/*
 * Static pricing helpers for callable bull/bear contracts, with dates as day counts and years as
 * days over DAYS_PER_YEAR. Black-Scholes and a binomial tree give prices, and the tree also gives
 * delta, gamma and theta. Discrete dividends lower the spot by their present value and set the
 * dividend yield to zero. Implied volatility widens a bracket by doubling, then halves it until
 * the model price is within 0.00001 of the market price. The CBBCTechData overload of
 * EuropeanOption, which CBBCCal calls, fills days, moneyness, conversion cost, premium and
 * gearing.
 */
package com.valletro.calculator.cbbc;

import data.Dividend;
import data.DividendSchedule;

public class CBBCModel
{
	/**
	 * Matched case-insensitively; any other type string gives -ERR_RETURN from the pricing and
	 * measure methods.
	 */
	static final String TYPE_CALL	= "Call";
	static final String TYPE_PUT	= "Put";
	/**
	 * FUNC_PRICE and FUNC_P share "P", so in Binomial a "P" falls through D, G and T to the price
	 * branch.
	 */
	static final String FUNC_PRICE	= "P";
	static final String FUNC_IMP_VOL	= "I";
	static final String FUNC_D	= "D";
	static final String FUNC_G	= "G";
	static final String FUNC_T	= "T";
	static final String FUNC_P	= "P";
	/**
	 * Returned for bad inputs, unsupported flags and failed implied-volatility searches, and
	 * negated for an unknown option type, so callers must test for both values.
	 */
	static final double ERR_RETURN	= 999999;
	/**
	 * Day differences are divided by this, e.g. 73 days gives 0.2 years.
	 */
	static final double DAYS_PER_YEAR	= 365.0d;
	/**
	 * 1/sqrt(2π), about 0.3989, computed once for sndf.
	 */
	private static final double g_SN_denominator_reciprocal = 1.0d / java.lang.Math.sqrt (2 * Math.PI);

	/**
	 * Supports only implied volatility, solved on the binomial tree; "P" and any other flag return
	 * ERR_RETURN, as do zero dates or prices or a negative rate.
	 */
	public static double AmericanOption (long tradeDate
					, long settleDate
					, double spotPrice
					, double strikePrice
					, double rate
					, DividendSchedule divSchedule
					, double div_rate	//if divSchedule is unavailable
					, double sigma
					, String callOrPut
					, double mktPrice
					, boolean Dividend		// true = discrete dividends from divSchedule
					, String outputFlag	// only "I" (implied volatility) is supported
					, int tree_size

	   )
	{
		if (tradeDate == 0 || settleDate == 0 || spotPrice == 0 || strikePrice == 0 || rate < 0)
			return (ERR_RETURN);
		if (outputFlag.equalsIgnoreCase(FUNC_PRICE))
			return (ERR_RETURN);
		else if (outputFlag.equalsIgnoreCase(FUNC_IMP_VOL))
			return (impVolBinomial (tradeDate, settleDate, mktPrice, spotPrice, strikePrice, rate, divSchedule, div_rate, callOrPut, Dividend, outputFlag, tree_size));
		return (ERR_RETURN);	//this operation is not supported
	}

	/**
	 * Needs tree_size of at least 2, because step-2 values are read from option_values[2]; an
	 * unknown flag returns 0.
	 */
	public static double Binomial (long tradeDate
			   , long settleDate
			   , double spotPrice
			   , double strikePrice
			   , double rate
			   , DividendSchedule divSchedule
			   , double div_rate	//if divSchedule is unavailable
			   , double sigma
			   , String callOrPut
			   , boolean Dividend
			   , String outputFlag	// "P" for price; "D" for delta; "G" for gamma; "T" for theta
			   , int tree_size
	  )
	{
		double price;
		// A sign: price * (S - K) is the exercise value for a call (+1) or a put (-1).
		if (callOrPut.equalsIgnoreCase(TYPE_CALL))
			price = 1;
		else if (callOrPut.equalsIgnoreCase(TYPE_PUT))
			price = -1;
		else
			return (-ERR_RETURN);

		// Example: 365 days over 100 steps gives 365 / (100 * 365) = 0.01 years per step.
		double time_step = (double)(settleDate - tradeDate) / (tree_size * DAYS_PER_YEAR);
		double spot_price;
		int number_of_dividend_used;
		// Each dividend going ex after the trade date and up to settlement lowers the spot by its
		// present value; the yield is zeroed so it is not counted twice.
		if (Dividend && divSchedule != null && divSchedule.getDividends().size() > 0)
		{
			int number_of_dividend = divSchedule.getDividends().size();
			spot_price = spotPrice;
			number_of_dividend_used = 0;
			for (int i=0; i < number_of_dividend; i++)
			{
				if (divSchedule.getDividends().elementAt(i).exDate != 0 && divSchedule.getDividends().elementAt(i).exDate > tradeDate && divSchedule.getDividends().elementAt(i).exDate <= settleDate)
				{
					spot_price	= spot_price - divSchedule.getDividends().elementAt(i).amount * Math.exp (-rate * (double)(divSchedule.getDividends().elementAt(i).exDate - tradeDate) / DAYS_PER_YEAR);
					// Counts the leading schedule entries the per-step loop scans, up to the last
					// one that qualified; entries before it are filtered again there.
					number_of_dividend_used = i + 1;
				}
			}
			div_rate = 0;	//cancel out div_rate
		}
		else
		{
			spot_price = spotPrice;
			number_of_dividend_used = 0;
		}

		// present value at each step of the dividends still to be paid
		int number_of_steps = tree_size + 1;
		double[] dividend_pv = new double[number_of_steps];
		for (int j = 0; j < number_of_steps; j++)
		{
			dividend_pv[j] = 0.0;
			if (number_of_dividend_used > 0)
			{
				double sum = 0.0;
				for (int k = 0; k < number_of_dividend_used; k++)
				{
					if (divSchedule.getDividends().elementAt(k).exDate > tradeDate && divSchedule.getDividends().elementAt(k).exDate <= settleDate)
					{
						double ex_time = (double)(divSchedule.getDividends().elementAt(k).exDate - tradeDate) / DAYS_PER_YEAR;
						double step_time = j * time_step;
						double pv;
						if (ex_time + 1.37e-07 >= step_time)	// small tolerance for a dividend falling on a step
						{
							double amount = divSchedule.getDividends().elementAt(k).amount;
							pv = Math.exp (-rate * (ex_time - step_time)) * amount;
						}
						else
							pv = 0.0;
						sum += pv;
					}
				}
				dividend_pv[j] += sum;
			}
		}

		// Example: time_step 0.01, sigma 0.2, rate 0.05, no yield: up ≈ 1.0202, down ≈ 0.9802,
		// growth ≈ 1.0005, prob_up ≈ 0.0203 / 0.0400 ≈ 0.5075.
		double growth = Math.exp ((rate - div_rate) * time_step);
		double up = Math.exp (Math.sqrt (time_step) * sigma);
		double down = 1.0 / up;
		double up_down = up - down;
		double prob_up = (growth - down) / up_down;
		double prob_down = 1.0 - prob_up;
		double discount = Math.exp (-rate * time_step);

		// payoffs at expiry
		double[] option_values = new double[tree_size + 1];
		// Node j has j up moves, so its price is spot * down^(n - 2j), the same as spot * up^(2j -
		// n).
		for (int j = 0; j <= tree_size; j++)
		{
			option_values[j] = 0.0;
			if (Dividend && divSchedule != null && divSchedule.getDividends().size() > 0)
				option_values[j] = Math.max ((Math.pow (down, tree_size - j * 2) * spot_price + dividend_pv[tree_size]) * price - price * strikePrice, 0.0);
			else
				option_values[j] = Math.max (price * spot_price * Math.pow (down, tree_size - j * 2) - price * strikePrice, 0.0);
		}

		// backward induction with early exercise down to step 2
		for (int step = tree_size - 1; step >= 2; step--)
		{
			// Must run in ascending j: the update is in place and reads option_values[j + 1],
			// which still holds the later step's value.
			for (int j = 0; j <= step; j++)
			{
				if (Dividend && divSchedule != null && divSchedule.getDividends().size() > 0)
					option_values[j] = Math.max ((Math.pow (down, step - j * 2) * spot_price + dividend_pv[step]) * price - price * strikePrice,
							discount * (option_values[j + 1] * prob_up + option_values[j] * prob_down));
				else
					option_values[j] = Math.max (price * spot_price * Math.pow (down, step - j * 2) - price * strikePrice,
							(option_values[j + 1] * prob_up + option_values[j] * prob_down) * discount);
			}
		}

		// Step 1 is worked out here because the loop stops at step 2, keeping step-2 values in
		// option_values[0..2] for gamma and theta.
		double value_down = Math.max (((Dividend && divSchedule != null && divSchedule.getDividends().size() > 0 ? spot_price * down + dividend_pv[1] : spot_price * down) - strikePrice) * price,
				discount * (option_values[1] * prob_up + option_values[0] * prob_down));
		double exercise_up = ((Dividend && divSchedule != null && divSchedule.getDividends().size() > 0 ? spot_price / down + dividend_pv[1] : spot_price / down) - strikePrice) * price;
		double value_up = Math.max (exercise_up, discount * (option_values[2] * prob_up + option_values[1] * prob_down));
		double value_root = Math.max (Dividend && divSchedule != null && divSchedule.getDividends().size() > 0 ? price * (spot_price + dividend_pv[0] - strikePrice) : (spot_price - strikePrice) * price,
				discount * (value_up * prob_up + prob_down * value_down));

		double result;
		// Delta is the step-1 value spread over the price spread. Gamma is the change between the
		// two step-2 deltas over half the step-2 price range, times 0.01 * spotPrice. Theta is the
		// step-2 middle node, priced like the root, minus the root, over two steps in days.
		if (outputFlag.equalsIgnoreCase(FUNC_D))
			result = (value_up - value_down) / (spot_price * up_down);
		else if (outputFlag.equalsIgnoreCase(FUNC_G))
			result = 0.01 * spotPrice * ((option_values[2] - option_values[1]) / ((Math.pow (up, 2.0) - 1.0) * spot_price)
					- (option_values[1] - option_values[0]) / ((1.0 - Math.pow (down, 2.0)) * spot_price))
					/ (spot_price * 0.5 * (Math.pow (up, 2.0) - Math.pow (down, 2.0)));
		else if (outputFlag.equalsIgnoreCase(FUNC_T))
			result = (option_values[1] - value_root) / (time_step * 2.0 * DAYS_PER_YEAR);
		else if (outputFlag.equalsIgnoreCase(FUNC_P))
			result = value_root;
		else
			result = 0.0;
		return (result);
	}

	/**
	 * European price with the dividend-adjusted spot or a continuous yield; sigma and the time to
	 * expiry must be positive, since d1 divides by them.
	 */
	public static double BlackScholes (long tradeDate
				   , long settleDate
				   , double spotPrice
				   , double strikePrice
				   , double rate
				   , DividendSchedule divSchedule
				   , double div_rate	//if divSchedule is unavailable
				   , double sigma
				   , String callOrPut
				   , boolean Dividend
	   )
	{
		double spot_price = spotPrice;
		double time_to_expiry  = (double)(settleDate - tradeDate) / DAYS_PER_YEAR;
		double variance 	= sigma * sigma;
		double black_scholes	= 0.0d;
		if (Dividend && divSchedule != null && divSchedule.getDividends().size() > 0)
		{
			int number_of_dividend = divSchedule.getDividends().size();
			for (int i=0; i < number_of_dividend; i++)
			{
				if (divSchedule.getDividends().elementAt(i).exDate != 0 && divSchedule.getDividends().elementAt(i).exDate > tradeDate && divSchedule.getDividends().elementAt(i).exDate <= settleDate) // discrete dividend should occur after today, on or before expiry
				{
					spot_price	= spot_price - divSchedule.getDividends().elementAt(i).amount * Math.exp (-rate * (double)(divSchedule.getDividends().elementAt(i).exDate - tradeDate) / DAYS_PER_YEAR);
				}
			}
			div_rate = 0;	//cancel out div_rate
		}
		double copy_spot_price = spot_price;
		double sqrt_variance_time	= sigma * Math.sqrt (time_to_expiry);
		double d1			= ( Math.log( spot_price / strikePrice) + (rate - div_rate + 0.5 * variance) * time_to_expiry) / sqrt_variance_time;

		// Example: spot 100, strike 100, rate 0, sigma 0.2, 365 days: d1 = 0.02 / 0.2 = 0.1 and
		// the call is 100 * (N(0.1) - N(-0.1)) ≈ 7.97.
		if (callOrPut.equalsIgnoreCase(TYPE_CALL))	//Call
		{
			black_scholes = copy_spot_price * cndf(d1) * Math.exp (-div_rate * time_to_expiry) - strikePrice * Math.exp (-rate * time_to_expiry) * cndf(d1-sqrt_variance_time);
		}
		else if (callOrPut.equalsIgnoreCase(TYPE_PUT))		// Put
		{
			black_scholes = -copy_spot_price * cndf(-d1) * Math.exp (-div_rate * time_to_expiry) + strikePrice * Math.exp (-rate * time_to_expiry) * cndf(-d1+sqrt_variance_time);
		}
		else
			return (-ERR_RETURN);
		return (black_scholes);
	}

	/**
	 * sigma is used only for "P" and mktPrice only for "I"; the input check comes first, so bad
	 * inputs give ERR_RETURN whatever the flag.
	 */
	public static double EuropeanOption (long tradeDate
			 , long settleDate
			 , double spotPrice
			 , double strikePrice
			 , double rate
			 , DividendSchedule divSchedule
			 , double div_rate	//if divSchedule is unavailable
			 , double sigma
			 , String callOrPut
			 , double mktPrice
			 , boolean Dividend		// true = discrete dividends from divSchedule / false = div yield
			 , String outputFlag	// "P" for price; "I" for implied volatility
		)
	{
		if(tradeDate == 0 || settleDate == 0 || spotPrice == 0 || strikePrice == 0 || rate < 0)
		{
			return (ERR_RETURN);
		}

		if (outputFlag.equalsIgnoreCase(FUNC_PRICE))
		{
			return (BlackScholes (tradeDate, settleDate, spotPrice, strikePrice, rate, divSchedule,div_rate, sigma, callOrPut, Dividend));
		}
		else if (outputFlag.equalsIgnoreCase(FUNC_IMP_VOL))
		{
			return (impVolBlackScholes (tradeDate, settleDate, mktPrice, spotPrice, strikePrice, rate, divSchedule, div_rate, callOrPut, Dividend));
		}
		return (ERR_RETURN);
	}

	/**
	 * Example: call, exercise price 20000, ratio 10000, clause cost 0.25 gives 20000 + 2500 =
	 * 22500; a put subtracts, giving 17500.
	 */
	public static double calConversionCost(double exercisePrice, double conversionRatio, double clauseCost, String callOrPut)
	{
		if (callOrPut.equalsIgnoreCase(TYPE_CALL))
			return (exercisePrice + conversionRatio * clauseCost);
		else if (callOrPut.equalsIgnoreCase(TYPE_PUT))
			return (exercisePrice - conversionRatio * clauseCost);
		else
			return (-ERR_RETURN);
	}

	/**
	 * Percent distance of the strike from spot, relative to the strike. Example: call, spot 21000,
	 * strike 20000 gives -1000 / 20000 * 100 = -5.
	 */
	public static double calMoneynessPct (double spotPrice, double strikePrice, String callOrPut)
	{
		double diff_price;
		if (callOrPut.equalsIgnoreCase (TYPE_CALL))
			diff_price = strikePrice - spotPrice;
		else if (callOrPut.equalsIgnoreCase (TYPE_PUT))
			diff_price = spotPrice - strikePrice;
		else
			return(-ERR_RETURN);
		return (diff_price / strikePrice * 100);
	}

	/**
	 * d1 and d2 must be built from the same spot, strike, rate, sigma and time; CBBCCal does so
	 * and passes pv_adj 1.
	 */
	public static double calTheta (double spot,
				  double strike,
				  double rate,
				  double sigma,
				  double time_to_mat,
				  double d1,
				  double d2,
				  double conv_ratio,
				  double pv_adj)
	{
		// daily theta, scaled by 100 for display
		return ((-1.0 * spot * sigma * sndf (d1) / (2 * Math.sqrt (time_to_mat)) - rate * strike * Math.exp (-rate * time_to_mat) * cndf (d2)) / conv_ratio / DAYS_PER_YEAR / pv_adj * 100);
	}

	/**
	 * Sensitivity to a unit change in sigma, divided per unit of conversion ratio and by pv_adj.
	 */
	public static double calVega(double spot, double strike,
						 double rate, double sigma,
						 double time_to_mat,
						 double d1,
						 double d2,
						 double conv_ratio, double pv_adj)
	{
		return (Math.sqrt (time_to_mat) * spot * sndf (d1) / conv_ratio / pv_adj);
	}

	/**
	 * A five-term polynomial approximation: it finds the value for |x| and reflects it for x ≤ 0,
	 * using the symmetry of the density.
	 */
	private static double cndf(double x)
	{	// cumulative normal distribution
		double a1 = 0.31938153;
		double a2 = -0.356563782;
		double a3 = 1.781477937;
		double a4 = -1.821255978;
		double a5 = 1.330274429;
		double p  = 0.2316419;
		double pdf = sndf(x);	// p.d.f. of N(0,1)
		double t1 = 1.0/(1.0 + p*java.lang.Math.abs(x));
		double t2 = Math.pow(t1, 2.0);
		double t3 = Math.pow(t1, 3.0);
		double t4 = Math.pow(t1, 4.0);
		double t5 = Math.pow(t1, 5.0);
		// At x = 0, t1 is 1, the polynomial sums to about 1.2533, and 0.3989 times that is 0.5, so
		// y and the result are 0.5.
		double y  = 1.0 - pdf*(a1*t1 + a2*t2 + a3*t3 + a4*t4 + a5*t5);
		return (x <= 0.0)? 1.0 - y : y;
	}

	/**
	 * Returns 0 when even 10% volatility prices above the market, and ERR_RETURN when the bracket
	 * grows past 1e10 or 100 halvings miss the tolerance; bisection relies on the price rising
	 * with volatility.
	 */
	public static double impVolBinomial(long trade_date,long settle_date,double mkt_value,double spot,double strike, double rate,DividendSchedule dividend,double div_rate,String callOrPut,boolean isDividend, String output,int treeSize)
	{
		double min_vol = 0.10;
		double max_vol = 0.30;
		double estimated;

		if (Binomial(trade_date, settle_date, spot, strike, rate, dividend, div_rate, min_vol, callOrPut, isDividend, FUNC_PRICE, treeSize) > mkt_value)
			return (0.0);

		estimated = Binomial (trade_date, settle_date, spot, strike, rate, dividend, div_rate, max_vol, callOrPut, isDividend, FUNC_PRICE, treeSize);
		// Only the top of the bracket moves. Example: if the price first reaches the market at
		// 1.2, the bracket is 0.10 to 1.2 after two doublings from 0.30.
		while (estimated < mkt_value)
		{
			max_vol *= 2.0;
			estimated = Binomial (trade_date, settle_date, spot, strike, rate, dividend, div_rate, max_vol, callOrPut, isDividend, FUNC_PRICE, treeSize);
			if(max_vol > 10000000000.0)
				return (ERR_RETURN);
		}

		for(int i = 0; i < 100; i++)
		{
			double mid_vol	= (min_vol + max_vol) * 0.50;
			double error	= (Binomial (trade_date, settle_date, spot, strike, rate, dividend, div_rate, mid_vol, callOrPut, isDividend, FUNC_PRICE, treeSize) - mkt_value);
			if (Math.abs(error) < 0.00001)
				return (mid_vol);
			else
			{
				// A model price below the market means the volatility is too low, so the lower end
				// rises.
				if (error < 0.0)
					min_vol = mid_vol;
				else
					max_vol = mid_vol;
			}
		}
		return (ERR_RETURN);
	}

	/**
	 * Works like impVolBinomial, but the lower end starts at 0.0001, just above zero since d1
	 * divides by sigma, and it allows up to 1000 halvings.
	 */
	public static double impVolBlackScholes (long trade_date,
			long settle_date,
			double mkt_value,
			double spot,
			double strike,
			double rate,
			DividendSchedule dividend,
			double div_rate,
			String callOrPut,
			boolean isDividend )
	{
		double min_vol 	= 0.0001;
		double max_vol 	= 0.30;
		double estimated;

		if (BlackScholes (trade_date, settle_date, spot, strike, rate, dividend, div_rate, min_vol, callOrPut, isDividend) > mkt_value)
			return (0.0);

		estimated = BlackScholes (trade_date, settle_date, spot, strike, rate, dividend, div_rate, max_vol, callOrPut, isDividend);
		while (estimated < mkt_value)
		{
			max_vol *= 2.0;
			estimated = BlackScholes (trade_date, settle_date, spot, strike, rate, dividend, div_rate, max_vol, callOrPut, isDividend);

			if (max_vol > 10000000000.0)
				return (ERR_RETURN);
		}

		for(int i = 0; i < 1000; i++)
		{
			double mid_vol	= (min_vol + max_vol) * 0.50;
			double error	= (BlackScholes (trade_date, settle_date, spot, strike, rate, dividend, div_rate, mid_vol, callOrPut, isDividend) - mkt_value);
			if (Math.abs(error) < 0.00001)
				return (mid_vol);
			else
			{
				if (error < 0.0)
					min_vol = mid_vol;
				else
					max_vol = mid_vol;
			}
		}
		return (ERR_RETURN);
	}

	private static double sndf(double x)
	{	// standard normal density
		return (Math.exp(-x*x*0.5) * g_SN_denominator_reciprocal);
	}


/**
 * Returns null on zero dates or prices or a negative rate; CBBCCal then falls back to its
 * zero-filled result.
 */
public static CBBCTechData EuropeanOption (CBBCTechData oCBBCTechData, //out data
		long tradeDate
		, long settleDate
		, double spotPrice
		, double strikePrice
		, double rate
		, DividendSchedule divSchedule
		, double div_rate	//if divSchedule is unavailable
		, double sigma
		, String callOrPut
		, double cbbcPrice
		, boolean Dividend		// true = discrete dividends from divSchedule
		, double conv_ratio
		, boolean bUseUlyPrice
		, double in_PriceElementPublisherP
	)
{
		if (tradeDate == 0 || settleDate == 0 || spotPrice == 0 || strikePrice == 0 || rate < 0)
			return (null);
		double conv_price = 0.0d;
		double strike= strikePrice;

			// The contract price scaled by the conversion ratio. Example: 0.12 * 10000 = 1200.
			conv_price = cbbcPrice * conv_ratio;

			// discounted dividends are summed but not applied to the results
			double dividend = 0.0d;
			if (Dividend && divSchedule != null && divSchedule.getDividends().size() > 0)
			{
				int number_of_dividend = divSchedule.getDividends().size();
				for (int i=0; i < number_of_dividend; i++)
				{
					if (divSchedule.getDividends().elementAt(i).exDate != 0 && divSchedule.getDividends().elementAt(i).exDate > tradeDate && divSchedule.getDividends().elementAt(i).exDate <= settleDate) // discrete dividend should occur after today, on or before expiry
					{
						double dividendAmount      = divSchedule.getDividends().elementAt(i).amount;
						dividend        += dividendAmount * Math.exp (-rate * (double)(divSchedule.getDividends ().elementAt(i).exDate - tradeDate) / DAYS_PER_YEAR);
					}
				}
			}

			int days = (int) (settleDate - tradeDate);
			double deltaMoneyness;
			double deltaStrike;
			double dtoD;
			double ptoP;
			// Example: call, strike 20000, spot 21000, conv_price 1200: moneyness ≈ 4.76,
			// conversion cost 21200, premium 200 / 21000 * 100 ≈ 0.95.
			if (callOrPut.equalsIgnoreCase(TYPE_CALL))
		    {
				deltaMoneyness = (spotPrice - strike) / spotPrice * 100.0;
				dtoD = strike + conv_price;
				deltaStrike = dtoD - spotPrice;
				ptoP = deltaStrike / spotPrice * 100;
            }
			else if (callOrPut.equalsIgnoreCase(TYPE_PUT))
			{
				deltaMoneyness = (strike - spotPrice) / spotPrice * 100.0;
				dtoD = strike - conv_price;
				deltaStrike = spotPrice - dtoD;
				ptoP = deltaStrike / spotPrice * 100;
			}
			else
			{
				deltaMoneyness = -ERR_RETURN;
				dtoD = 0.0;
				ptoP = -ERR_RETURN;
			}

			// spot / (price * ratio), the same as CBBCCal's fallback, spot * (1 / ratio) / price.
			// Example: 21000 / 1200 = 17.5.
			double gearing = cbbcPrice != 0 ? spotPrice / conv_price : 0.0d;

			// Theta is not set here; CBBCCal sets it afterwards, only in a simulation with a
			// positive volatility.
			oCBBCTechData.clear();
			oCBBCTechData.setDaysToMaturity(days);
			oCBBCTechData.setMoneyness(deltaMoneyness);
			oCBBCTechData.setConversionCost(dtoD);
			oCBBCTechData.setPremium(ptoP);
			oCBBCTechData.setGearing(gearing);

			return (oCBBCTechData);
	}

};
