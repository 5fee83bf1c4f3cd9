/*
 * Shows one security's detailed quote in an inflated layout. The header holds the last price,
 * change, change percent, high, open, low and previous close. Below it is a 3×7 grid of title
 * cells with value cells beside them. The constructor inflates the layout and caches every view.
 * setFieldNamesForMarket then fills the grid titles, and bindQuote fills the header and the grid
 * from a MarketStatusIntent's extras. Cell meanings depend on whether the market is HK and on the
 * market id (0, 4, 23, 24), so titles match values only when both calls get the same id. Volume
 * ratio and bid/ask imbalance can be computed locally from the trading sessions in the
 * AppInfoIntent given to setAppInfo.
 */
package com.valletro.cms.view;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import app.config.DateFormats;

import app.model.AppInfoIntent;
import app.model.MarketStatusIntent;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import app.theme.ResourceIdSets;

public class DetailedQuoteInfoView extends LinearLayout
{

	/**
	 * Ids of the 21 grid title cells in column-major order: index i is column i / 7 + 1, row i % 7
	 * + 1, so index 15 is column 3, row 2. This order must stay in step with the string arrays
	 * chosen in setFieldNamesForMarket and with the slot numbers bindQuote writes.
	 */
	private static final int titleIds[] = { R.ViewIds.text_view_detailed_quote_col_1_row_1_title,
			R.ViewIds.text_view_detailed_quote_col_1_row_2_title, R.ViewIds.text_view_detailed_quote_col_1_row_3_title,
			R.ViewIds.text_view_detailed_quote_col_1_row_4_title, R.ViewIds.text_view_detailed_quote_col_1_row_5_title,
			R.ViewIds.text_view_detailed_quote_col_1_row_6_title, R.ViewIds.text_view_detailed_quote_col_1_row_7_title,
			R.ViewIds.text_view_detailed_quote_col_2_row_1_title, R.ViewIds.text_view_detailed_quote_col_2_row_2_title,
			R.ViewIds.text_view_detailed_quote_col_2_row_3_title, R.ViewIds.text_view_detailed_quote_col_2_row_4_title,
			R.ViewIds.text_view_detailed_quote_col_2_row_5_title, R.ViewIds.text_view_detailed_quote_col_2_row_6_title,
			R.ViewIds.text_view_detailed_quote_col_2_row_7_title, R.ViewIds.text_view_detailed_quote_col_3_row_1_title,
			R.ViewIds.text_view_detailed_quote_col_3_row_2_title, R.ViewIds.text_view_detailed_quote_col_3_row_3_title,
			R.ViewIds.text_view_detailed_quote_col_3_row_4_title, R.ViewIds.text_view_detailed_quote_col_3_row_5_title,
			R.ViewIds.text_view_detailed_quote_col_3_row_6_title,
			R.ViewIds.text_view_detailed_quote_col_3_row_7_title };

	/**
	 * Ids of the value cells in the same column-major order as titleIds, so valueViews[i] is the
	 * value shown beside titleViews[i]; bindQuote addresses slots 0 to 20 by these indices.
	 */
	private static final int valueIds[] = { R.ViewIds.text_view_detailed_quote_col_1_row_1_value,
			R.ViewIds.text_view_detailed_quote_col_1_row_2_value, R.ViewIds.text_view_detailed_quote_col_1_row_3_value,
			R.ViewIds.text_view_detailed_quote_col_1_row_4_value, R.ViewIds.text_view_detailed_quote_col_1_row_5_value,
			R.ViewIds.text_view_detailed_quote_col_1_row_6_value, R.ViewIds.text_view_detailed_quote_col_1_row_7_value,
			R.ViewIds.text_view_detailed_quote_col_2_row_1_value, R.ViewIds.text_view_detailed_quote_col_2_row_2_value,
			R.ViewIds.text_view_detailed_quote_col_2_row_3_value, R.ViewIds.text_view_detailed_quote_col_2_row_4_value,
			R.ViewIds.text_view_detailed_quote_col_2_row_5_value, R.ViewIds.text_view_detailed_quote_col_2_row_6_value,
			R.ViewIds.text_view_detailed_quote_col_2_row_7_value, R.ViewIds.text_view_detailed_quote_col_3_row_1_value,
			R.ViewIds.text_view_detailed_quote_col_3_row_2_value, R.ViewIds.text_view_detailed_quote_col_3_row_3_value,
			R.ViewIds.text_view_detailed_quote_col_3_row_4_value, R.ViewIds.text_view_detailed_quote_col_3_row_5_value,
			R.ViewIds.text_view_detailed_quote_col_3_row_6_value,
			R.ViewIds.text_view_detailed_quote_col_3_row_7_value };

	private TextView textViewLast;
	private TextView textViewChange;
	private TextView textViewChangePercent;
	private TextView textViewHighValue;
	private TextView textViewOpenValue;
	private TextView textViewLowValue;
	private TextView textViewPreviousCloseValue;
	private TextView textViewLastUpdateTime;
	/**
	 * Filled by initViews with one entry per id; an entry is null when the inflated layout has no
	 * view with that id.
	 */
	private TextView titleViews[];
	private TextView valueViews[];
	private ImageView imageViewPriceArrow;
	private ToggleButton buttonExpand;
	private ImageView imageViewCalculator;
	private LinearLayout linearLayoutDetailedQuoteTitle;
	private LinearLayout linearLayoutDetailedQuoteInfo;
	private RelativeLayout relativeLayoutQuoteTitle;
	private RelativeLayout relativeLayoutExpandBar;
	/**
	 * Static, so one instance serves every view. Parsing a bare HH:mm string yields a time on one
	 * fixed reference day, which lets session bounds and the current time be compared as plain
	 * millisecond values.
	 */
	private static final SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
	/**
	 * Set through setAppInfo; supplies the trading_start and trading_end session arrays for
	 * calculateVolumeRatio, which returns 0 while this is null.
	 */
	private AppInfoIntent appInfo;

	/**
	 * Inflation runs here, so every cached view reference exists before any bind or listener call.
	 */
	public DetailedQuoteInfoView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initViews();
	}

	/**
	 * Returns bid minus ask volume as a percentage of their total: bid 300 and ask 100 give (300 -
	 * 100) * 100 / 400 = 50. Missing extras default to 0, and a zero total returns 0 instead of
	 * dividing by zero.
	 */
	private float calculateBidAskImbalance(MarketStatusIntent quote)
	{
		float bidQty = quote.getFloatExtra("bid_vol_total", 0);
		float askQty = quote.getFloatExtra("ask_vol_total", 0);
		float sumQty = bidQty + askQty;
		return sumQty != 0 ? ((bidQty - askQty) * 100 / sumQty) : 0;
	}

	/**
	 * Compares today's volume per elapsed trading minute with the 5-day average per-minute volume.
	 * Elapsed minutes are summed over the sessions in appInfo. Sessions 09:30-12:00 and
	 * 13:00-16:00 at 14:00 give 150 + 60 = 210 minutes. With volume 4,200,000 and an average of
	 * 10,000 per minute, 4,200,000 / (210 * 10,000) = 2.0. Returns 0 when appInfo or either array
	 * is missing, before the first session starts, or when the average is not positive.
	 */
	private float calculateVolumeRatio(MarketStatusIntent quote)
	{
		if (appInfo == null)
			return 0;
		// Start and end strings are paired by index, and the loop runs over startHours.length.
		String[] startHours = appInfo.getStringArrayExtra("trading_start");
		String[] endHours = appInfo.getStringArrayExtra("trading_end");
		if (startHours == null || endHours == null)
			return 0;
		float volume5dMin = quote.getFloatExtra("5_day_avg_min_volume", 0);
		long volume = quote.getLongExtra("volume", 0);
		long tradingTime = 0;
		long currentTime = Util.currentTimeWithOffset();
		// Sum the time already elapsed within each trading session
		for (int i = 0; i < startHours.length; i++)
		{
			long startTime = 0;
			long endTime = 0;
			long now = 0;
			try
			{
				startTime = timeFormat.parse(startHours[i]).getTime();
				endTime = timeFormat.parse(endHours[i]).getTime();
				// The current time is formatted to HH:mm and parsed back, so it lands on the same
				// reference day as the session bounds and can be compared with them directly;
				// seconds are dropped.
				now = timeFormat.parse(timeFormat.format(currentTime)).getTime();
			}
			catch (ParseException e)
			{
				startTime = 0;
				endTime = 0;
			}
			// Each session gives one of three outcomes: before its start it adds nothing, inside
			// it adds now - start, and after its end it adds its full length end - start.
			if (now >= startTime)
			{
				if (startTime <= now && now < endTime)
				{
					tradingTime += now - startTime;
				}
				else if (endTime <= now)
				{
					tradingTime += endTime - startTime;
				}
			}
		}
		// Integer division truncates to whole minutes, so while less than a minute of trading has
		// elapsed, timeInMinutes is 0 and the ratio returned is 0.
		long timeInSeconds = tradingTime / 1000;
		long timeInMinutes = timeInSeconds / 60;
		// The division runs in float because volume5dMin is a float, so a ratio below 1 is kept
		// instead of truncating to 0.
		return timeInMinutes > 0 && volume5dMin > 0 ? (volume / (timeInMinutes * volume5dMin)) : 0;
	}

	/**
	 * Inflates the layout with this view as root and caches every child reference. The grid arrays
	 * are built in titleIds/valueIds order, so their indices keep the column-major mapping.
	 */
	private void initViews()
	{
		LayoutInflater mInflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mInflater.inflate(R.layout.view_list_item_detailed_quote_info, this);
		textViewLast = findViewById(R.ViewIds.text_view_last);
		textViewChange = findViewById(R.ViewIds.text_view_change);
		textViewChangePercent = findViewById(R.ViewIds.text_view_change_percent);
		textViewHighValue = findViewById(R.ViewIds.text_view_high_value);
		textViewOpenValue = findViewById(R.ViewIds.text_view_open_value);
		textViewLowValue = findViewById(R.ViewIds.text_view_low_value);
		textViewPreviousCloseValue = findViewById(R.ViewIds.text_view_previous_close_value);
		textViewLastUpdateTime = findViewById(R.ViewIds.text_view_last_update_time);
		imageViewPriceArrow = findViewById(R.ViewIds.image_view_price_arrow);
		imageViewCalculator = findViewById(R.ViewIds.image_view_calculator);

		// Detailed quote title
		titleViews = new TextView[titleIds.length];
		for (int i = 0; i < titleIds.length; i++)
		{
			titleViews[i] = findViewById(titleIds[i]);
		}

		// Detailed quote info
		valueViews = new TextView[valueIds.length];
		for (int i = 0; i < valueIds.length; i++)
		{
			valueViews[i] = findViewById(valueIds[i]);
		}
		buttonExpand = findViewById(R.ViewIds.button_expand);
		linearLayoutDetailedQuoteInfo = findViewById(R.ViewIds.linear_layout_detailed_quote_information);
		linearLayoutDetailedQuoteTitle = findViewById(R.ViewIds.linear_layout_detailed_quote_title);
		relativeLayoutQuoteTitle = findViewById(R.ViewIds.relative_layout_quote_title);
		relativeLayoutExpandBar = findViewById(R.ViewIds.relative_layout_expand_bar);
	}

	/**
	 * For HK, market id 4, 23 and 24 select the ETF, warrants and CBBC title arrays, and 0 or any
	 * other id selects the main-board array; non-HK markets use the A-share array. Strings are
	 * assigned by index, so array entry 15 titles the column 3, row 2 cell.
	 */
	public void setFieldNamesForMarket(boolean isHkMarket, int marketID)
	{
		String[] arrFieldTitle;
		if (isHkMarket)
		{
			switch (marketID)
			{
				case 0:
				{
					arrFieldTitle = getResources()
							.getStringArray(R.array.cms_china_quote_field_name_hk);
					break;
				}
				case 4:
				{
					arrFieldTitle = getResources()
							.getStringArray(R.array.cms_china_quote_field_name_etf);
					break;
				}
				case 23:
				{
					arrFieldTitle = getResources()
							.getStringArray(R.array.cms_china_quote_field_name_warrants);
					break;
				}
				case 24:
				{
					arrFieldTitle = getResources()
							.getStringArray(R.array.cms_china_quote_field_name_cbbc);
					break;
				}
				default:
				{
					arrFieldTitle = getResources()
							.getStringArray(R.array.cms_china_quote_field_name_hk);
					break;
				}
			}
			// HK branch: null cells are skipped, and cells past the end of the array are cleared
			// so titles from a longer earlier array do not remain.
			for (int i = 0; i < titleIds.length; i++)
			{
				if (null != titleViews[i])
				{
					if (null != titleViews[i] && i < arrFieldTitle.length)
					{
						titleViews[i].setText(arrFieldTitle[i]);
					}
					else
					{
						titleViews[i].setText("");
					}
				}
			}
		}
		else
		{
			arrFieldTitle = getResources()
					.getStringArray(R.array.cms_china_quote_field_name_a_share);
			// A-share branch: only indices below the array length are touched, so cells beyond it
			// keep whatever title they had before.
			for (int i = 0; i < titleIds.length; i++)
			{
				if (arrFieldTitle.length > i)
				{
					if (null != titleViews[i] && i < arrFieldTitle.length)
					{
						titleViews[i].setText(arrFieldTitle[i]);
					}
					else
					{
						titleViews[i].setText("");
					}
				}
			}
		}
	}

	/**
	 * Writes one quote into the header and grid; a null quote returns with nothing changed. In HK
	 * cases 0, 4 and 23, usedAsyncQuoteData decides whether volume ratio and imbalance are
	 * computed locally. In all four HK cases it also decides whether volume and turnover (and
	 * market cap in cases 0 and 4) are read as long or float extras.
	 */
	public void bindQuote(Context context, boolean isHkMarket, MarketStatusIntent quote,
			boolean usedAsyncQuoteData)
	{
		if (null == quote)
			return;
		// The cast requires context to be a MainActivity; the result is used for string and
		// currency lookups below.
		Context activity = (MainActivity) context;
		String strBuffer;
		Resources resources = getResources();
		if (Util.isNonHkExchange(quote))
			strBuffer = Util.formatNumberNoGrouping(quote.getIntExtra("code", 0), 6, false);
		else
			strBuffer = Util.formatNumberNoGrouping(quote.getIntExtra("code", 0), 5, false);
		textViewLast
				.setText(Util.formatNumberSigned(quote.getFloatExtra("last", 0), 1, true, -1));
		// A NaN price leaves its cell blank instead of printing a formatted NaN; low, open and
		// previous close follow the same rule.
		strBuffer = Float.isNaN(quote.getFloatExtra("high", 0)) ? ""
				: Util.formatNumberSigned(quote.getFloatExtra("high", 0), 1, true, -1);
		textViewHighValue.setText(strBuffer);
		strBuffer = Float.isNaN(quote.getFloatExtra("low", 0)) ? ""
				: Util.formatNumberSigned(quote.getFloatExtra("low", 0), 1, true, -1);
		textViewLowValue.setText(strBuffer);
		strBuffer = Float.isNaN(quote.getFloatExtra("open", 0)) ? ""
				: Util.formatNumberSigned(quote.getFloatExtra("open", 0), 1, true, -1);
		textViewOpenValue.setText(strBuffer);
		strBuffer = Float.isNaN(quote.getFloatExtra("prev_close", 0)) ? ""
				: Util.formatNumberSigned(quote.getFloatExtra("prev_close", 0), 1, true, -1);
		textViewPreviousCloseValue.setText(strBuffer);
		// The percentage is formatted from its absolute value. Its sign is added below from the
		// change field, not from pct_change, so the change text and the percent text always carry
		// the same prefix.
		strBuffer = Util.formatNumberPlain(Math.abs(quote.getFloatExtra("pct_change", 0)), false,
				Util.getPriceDecimalDigits(quote.getFloatExtra("pct_change", 0))) + "%";
		// A NaN change is shown as no change: neutral color on all three texts, no arrow, and a
		// fixed 0.000 change.
		if (Float.isNaN(quote.getFloatExtra("change", 0)))
		{
			textViewLast.setTextColor(resources.getColor(ResourceIdSets.unchangedColorIds[Util.themeIndex]));
			imageViewPriceArrow.setImageDrawable(null);
			textViewChange.setTextColor(resources.getColor(ResourceIdSets.unchangedColorIds[Util.themeIndex]));
			textViewChange.setText("0.000");
			textViewChangePercent
					.setTextColor(resources.getColor(ResourceIdSets.unchangedColorIds[Util.themeIndex]));
			textViewChangePercent.setText(strBuffer);
		}
		else
		{
			if (quote.getFloatExtra("change", 0) < 0)
			{
				// Util.signMultiplier selects between the two arrow sets; the high/low coloring
				// below swaps up and down colors on the same flag.
				if (Util.signMultiplier == 1)
				{
					imageViewPriceArrow.setImageDrawable(resources
							.getDrawable(ResourceIdSets.downArrowIds[Util.themeIndex]));
				}
				else
				{
					imageViewPriceArrow.setImageDrawable(resources
							.getDrawable(ResourceIdSets.downArrowAltIds[Util.themeIndex]));
				}
				// The sign is written explicitly and the magnitude formatted from the absolute
				// value, so a change of -0.25 becomes "-" followed by the formatted 0.25.
				textViewChange.setText(
						"-" + Util.formatNumberFixed(Math.abs(quote.getFloatExtra("change", 0)), -1));
				textViewChangePercent.setText("-" + strBuffer);
			}
			else if (quote.getFloatExtra("change", 0) > 0)
			{
				if (Util.signMultiplier == 1)
				{
					imageViewPriceArrow.setImageDrawable(resources
							.getDrawable(ResourceIdSets.upArrowIds[Util.themeIndex]));
				}
				else
				{
					imageViewPriceArrow.setImageDrawable(resources
							.getDrawable(ResourceIdSets.upArrowAltIds[Util.themeIndex]));
				}
				textViewChange.setText(
						"+" + Util.formatNumberFixed(Math.abs(quote.getFloatExtra("change", 0)), -1));
				textViewChangePercent.setText("+" + strBuffer);
			}
			else
			{
				textViewChange.setText("0.000");
				textViewChangePercent.setText(strBuffer);
				// An exact zero clears the arrow. Unlike the NaN branch, the color still goes
				// through applyChangeColor below.
				imageViewPriceArrow.setImageDrawable(null);
			}
			// All three texts are colored from the same raw change value, so they stay in step.
			Util.applyChangeColor(resources, textViewLast, quote.getFloatExtra("change", 0));
			Util.applyChangeColor(resources, textViewChange, quote.getFloatExtra("change", 0));
			Util.applyChangeColor(resources, textViewChangePercent,
					quote.getFloatExtra("change", 0));
		}
		// High and low are colored against the previous close. Equal or NaN gets the neutral
		// cms_data_female color; above or below gets the up or down color, with the pair swapped
		// when Util.signMultiplier is not 1. If prev_close itself is NaN, none of the comparisons
		// hold and the cell keeps its earlier color.
		float prevClose = quote.getFloatExtra("prev_close", 0);
		if (Float.isNaN(quote.getFloatExtra("high", 0))
				|| quote.getFloatExtra("high", 0) == prevClose)
		{
			textViewHighValue.setTextColor(resources.getColor(R.color.cms_data_female));
		}
		else if (quote.getFloatExtra("high", 0) > prevClose)
		{
			textViewHighValue
					.setTextColor(resources.getColor(Util.signMultiplier == 1 ? ResourceIdSets.upColorIds[Util.themeIndex]
							: ResourceIdSets.downColorIds[Util.themeIndex]));
		}
		else if (quote.getFloatExtra("high", 0) < prevClose)
		{
			textViewHighValue
					.setTextColor(resources.getColor(Util.signMultiplier == 1 ? ResourceIdSets.downColorIds[Util.themeIndex]
							: ResourceIdSets.upColorIds[Util.themeIndex]));
		}
		if (Float.isNaN(quote.getFloatExtra("low", 0))
				|| quote.getFloatExtra("low", 0) == prevClose)
		{
			textViewLowValue.setTextColor(resources.getColor(R.color.cms_data_female));
		}
		else if (quote.getFloatExtra("low", 0) > prevClose)
		{
			textViewLowValue.setTextColor(resources.getColor(Util.signMultiplier == 1 ? ResourceIdSets.upColorIds[Util.themeIndex]
					: ResourceIdSets.downColorIds[Util.themeIndex]));
		}
		else if (quote.getFloatExtra("low", 0) < prevClose)
		{
			textViewLowValue.setTextColor(resources.getColor(Util.signMultiplier == 1 ? ResourceIdSets.downColorIds[Util.themeIndex]
					: ResourceIdSets.upColorIds[Util.themeIndex]));
		}
		// The grid content depends on aa_market_id: cases 0, 24, 23 and 4 each write all 21 value
		// cells with their own set of fields. Any other HK id matches no case, so the cells keep
		// what an earlier bind wrote.
		if (isHkMarket)
		{
			// An absent aa_market_id defaults to 0, so such a quote is laid out as main board.
			int marketId = quote.getIntExtra("aa_market_id", 0);
			switch (marketId)
			{
				case 0:
				{
					// HK_STOCK type
					// HK Main
					strBuffer = Float.isNaN(quote.getFloatExtra("avg_price", 0)) ? ""
							: Util.formatNumberSigned(quote.getFloatExtra("avg_price", 0), 1, true,
									-1);
					valueViews[0].setText(strBuffer);
					float fEPS = quote.getFloatExtra("eps", 0);
					if (Float.isNaN(fEPS))
					{
						valueViews[1].setText("");
					}
					else
					{
						valueViews[1].setText(Util.formatNumberFixed(fEPS, 2));
					}
					float fTurnoverRate = quote.getFloatExtra("turnover_rate", 0);
					if (Float.isNaN(fTurnoverRate))
					{
						valueViews[2].setText("");
					}
					else
					{
						valueViews[2].setText(Util.formatNumberFixed(fTurnoverRate, 2) + "%");
					}
					// With async data, both ratios are computed from the quote and appInfo.
					// Otherwise the volume_ratio and rate_ratio extras are shown, the latter with
					// a % suffix.
					if (usedAsyncQuoteData)
					{
						float fVolumeRatio = calculateVolumeRatio(quote);
						float fRateRatio = calculateBidAskImbalance(quote);
						valueViews[3].setText(Float.isNaN(fVolumeRatio) ? ""
								: Util.formatNumberFixed(fVolumeRatio, 2));
						valueViews[4].setText(Float.isNaN(fRateRatio) ? ""
								: Util.formatNumberFixed(fRateRatio, 2));
					}
					else
					{
						String volumnRatio = Float.isNaN(quote.getFloatExtra("volume_ratio", 0)) ? ""
								: Util.formatNumberFixed(quote.getFloatExtra("volume_ratio", 0), 2);
						String rateRatio = Float.isNaN(quote.getFloatExtra("rate_ratio", 0)) ? ""
								: Util.formatNumberFixed(quote.getFloatExtra("rate_ratio", 0), 2)
										+ "%";
						valueViews[3].setText(volumnRatio);
						valueViews[4].setText(rateRatio);
					}
					// Market cap, volume and turnover are read with getLongExtra for async data
					// and with getFloatExtra otherwise.
					if (usedAsyncQuoteData)
					{
						valueViews[5]
								.setText(Util.formatMoneyLocalized(quote.getLongExtra("market_cap", 0),
										true, -1, activity));
					}
					else
					{
						valueViews[5]
								.setText(Util.formatMoneyLocalized(quote.getFloatExtra("market_cap", 0),
										true, -1, activity));
					}
					// Slot 5 is reset to the neutral color here because the CBBC and warrant
					// layouts color the same cell by moneyness sign.
					valueViews[5].setTextColor(resources.getColor(R.color.cms_data_female));
					valueViews[6]
							.setText(Util.getCurrencyName(activity, quote.getStringExtra("currency")));
					if (usedAsyncQuoteData)
					{
						valueViews[7]
								.setText(Util.formatMoneyLocalized(quote.getLongExtra("volume", 0),
										true, 2, activity));
					}
					else
					{
						valueViews[7]
								.setText(Util.formatMoneyLocalized(quote.getFloatExtra("volume", 0),
										true, 2, activity));
					}
					float fPE = quote.getFloatExtra("pe", 0);
					// A negative P/E is blanked just like NaN.
					strBuffer = !Float.isNaN(fPE) && (fPE >= 0) ? Util.formatNumberFixed(fPE, 2) : "";
					valueViews[8].setText(strBuffer);
					float fDividend = quote.getFloatExtra("dividend", 0);
					valueViews[9].setText(Float.isNaN(fDividend) ? ""
							: Util.formatNumberFixed(fDividend, 3));
					strBuffer = Float.isNaN(quote.getFloatExtra("yield", 0)) ? ""
							: Util.formatNumberFixed(quote.getFloatExtra("yield", 0), 2) + "%";
					valueViews[10].setText(strBuffer);
					// A NaN short_sell blanks both the short-sell amount here and the short-sell
					// percentage in slot 18; short_sell_pct itself is not NaN-checked.
					float fShortSell = quote.getFloatExtra("short_sell", 0);
					valueViews[11]
							.setText(Float.isNaN(fShortSell) ? ""
									: Util.formatMoneyLocalized(fShortSell, true, 2, activity));
					valueViews[12]
							.setText(String.valueOf(quote.getLongExtra("lot_size", 0)));
					valueViews[13].setText(
							Util.formatNumberSigned(quote.getFloatExtra("bid_spread", 0), 1, true, -1)
									+ "/"
									+ Util.formatNumberSigned(quote.getFloatExtra("ask_spread", 0), 1,
											true, -1));
					if (usedAsyncQuoteData)
					{
						valueViews[14]
								.setText(Util.formatMoneyLocalized(
										quote.getLongExtra("turnover", 0), true, 2, activity));
					}
					else
					{
						valueViews[14]
								.setText(Util.formatMoneyLocalized(
										quote.getFloatExtra("turnover", 0), true, 2, activity));
					}
					float fPB = quote.getFloatExtra("pb", 0);
					strBuffer = Float.isNaN(fPB) ? "" : Util.formatNumberFixed(fPB, 2);
					valueViews[15].setText(strBuffer);
					valueViews[15].setTextColor(resources.getColor(R.color.cms_data_female));
					float fDividendPayout = quote.getFloatExtra("dividend_payout", 0);
					strBuffer = (Float.isNaN(fDividendPayout) || (fDividendPayout < 0)) ? ""
							: (Util.formatNumberFixed(fDividendPayout, 2) + "%");
					valueViews[16].setText(strBuffer);
					strBuffer = Float.isNaN(quote.getFloatExtra("tield_ttm", 0)) ? ""
							: Util.formatNumberFixed(quote.getFloatExtra("tield_ttm", 0), 2) + "%";
					valueViews[17].setText(strBuffer);
					valueViews[18].setText(Float.isNaN(fShortSell) ? ""
							: Util.formatNumberFixed(quote.getFloatExtra("short_sell_pct", 0), 2)
									+ "%");
					// Lot value is lot_size times last, truncated to an int: 500 * 12.34 gives
					// $6170. A NaN last gives $0 because converting NaN to int yields 0.
					valueViews[19].setText("$" + Float.valueOf(
							quote.getLongExtra("lot_size", 0) * quote.getFloatExtra("last", 0)).intValue());
					// The main-board layout uses 20 fields, so the last cell is cleared.
					valueViews[20].setText("");
					break;
				}
				case 24:
				{
					// HK_CBBC type
					// HK CBBC
					strBuffer = Float.isNaN(quote.getFloatExtra("avg_price", 0)) ? ""
							: Util.formatNumberSigned(quote.getFloatExtra("avg_price", 0), 1, true,
									-1);
					valueViews[0].setText(strBuffer);
					float fPremiumPct = quote.getFloatExtra("premium_pct", 0);
					strBuffer = Float.isNaN(fPremiumPct) ? ""
							: Util.formatNumberFixed(fPremiumPct, 2) + "%";
					valueViews[1].setText(strBuffer);
					float fTurnOverRate = quote.getFloatExtra("turnover_rate", 0);
					if (Float.isNaN(fTurnOverRate))
					{
						valueViews[2].setText("");
					}
					else
					{
						valueViews[2].setText(Util.formatNumberFixed(fTurnOverRate, 2) + "%");
					}
					// CBBC picks the ratio source by whether both extras are present, not by
					// usedAsyncQuoteData; it computes locally when either one is missing.
					if (quote.hasExtra("volume_ratio") && quote.hasExtra("rate_ratio"))
					{
						String volumnRatio = Float.isNaN(quote.getFloatExtra("volume_ratio", 0)) ? ""
								: Util.formatNumberFixed(quote.getFloatExtra("volume_ratio", 0), 2);
						String rateRatio = Float.isNaN(quote.getFloatExtra("rate_ratio", 0)) ? ""
								: Util.formatNumberFixed(quote.getFloatExtra("rate_ratio", 0), 2)
										+ "%";
						valueViews[3].setText(volumnRatio);
						valueViews[4].setText(rateRatio);
					}
					else
					{
						float fVolumeRatio = calculateVolumeRatio(quote);
						float fRateRatio = calculateBidAskImbalance(quote);
						valueViews[3].setText(Float.isNaN(fVolumeRatio) ? ""
								: Util.formatNumberFixed(fVolumeRatio, 2));
						valueViews[4].setText(Float.isNaN(fRateRatio) ? ""
								: Util.formatNumberFixed(fRateRatio, 2));
					}
					// The sign of moneyness picks the label: negative uses quote_otm, positive
					// quote_itm, zero quote_atm. The magnitude is shown before the label, so -3.5
					// renders as the formatted 3.5 followed by %(otm label), and the cell is
					// colored by the sign.
					float fMoneyNess = quote.getFloatExtra("moneyness", 0);
					if (Float.isNaN(fMoneyNess))
					{
						valueViews[5].setText("");
					}
					else
					{
						String strMoneyness = (fMoneyNess < 0)
								? activity.getString(R.string.quote_otm)
								: ((fMoneyNess > 0) ? activity.getString(R.string.quote_itm)
										: activity.getString(R.string.quote_atm));
						valueViews[5].setText(
								Util.formatNumberFixed(Math.abs(fMoneyNess), 2) + "%(" + strMoneyness + ")");
						Util.applyChangeColor(resources, valueViews[5], fMoneyNess);
					}
					valueViews[6]
							.setText(Util.getCurrencyName(activity, quote.getStringExtra("currency")));
					if (usedAsyncQuoteData)
					{
						valueViews[7]
								.setText(Util.formatMoneyLocalized(quote.getLongExtra("volume", 0),
										true, 2, activity));
					}
					else
					{
						valueViews[7]
								.setText(Util.formatMoneyLocalized(quote.getFloatExtra("volume", 0),
										true, 2, activity));
					}
					valueViews[8].setText(
							Util.formatNumberSigned(quote.getFloatExtra("strike", 0), 1, true, -1));
					valueViews[9].setText(Util.formatNumberFixed(quote.getFloatExtra("gearing", 0), 2));
					valueViews[10].setText(
							Util.formatNumberSigned(quote.getFloatExtra("call_price", 0), 1, true, 2));
					valueViews[11].setText(Util.formatMoneyLocalized(
							quote.getFloatExtra("outstanding_qty", 0), true, 2, activity));
					valueViews[12]
							.setText(String.valueOf(quote.getLongExtra("lot_size", 0)));
					valueViews[13].setText(
							Util.formatNumberSigned(quote.getFloatExtra("bid_spread", 0), 1, true, -1)
									+ "/"
									+ Util.formatNumberSigned(quote.getFloatExtra("ask_spread", 0), 1,
											true, -1));
					if (usedAsyncQuoteData)
					{
						valueViews[14]
								.setText(Util.formatMoneyLocalized(
										quote.getLongExtra("turnover", 0), true, 2, activity));
					}
					else
					{
						valueViews[14]
								.setText(Util.formatMoneyLocalized(
										quote.getFloatExtra("turnover", 0), true, 2, activity));
					}
					// A symbol that parses as an int is reformatted and given the link color; slot
					// 15 is one of the cells setOnClickListener wires. A non-numeric or null
					// symbol makes parseInt throw, and the raw text is shown in the neutral color
					// instead.
					String symbol = quote.getStringExtra("underlying_symbol");
					try
					{
						valueViews[15]
								.setText(Util.formatNumberNoGrouping(Integer.parseInt(symbol), 5, false));
						valueViews[15].setTextColor(resources.getColor(
								ResourceIdSets.linkColorIds[Util.themeIndex]));
					}
					catch (Exception e)
					{
						valueViews[15].setText(symbol);
						valueViews[15].setTextColor(resources.getColor(R.color.cms_data_female));
					}
					valueViews[16].setText(
							Util.formatNumberAutoDigits(quote.getFloatExtra("conv_ratio", 0)));
					valueViews[17].setText(
							Util.formatNumberFixed(quote.getFloatExtra("spot_vs_call", 0), 2) + "%");
					valueViews[18].setText(
							Util.formatNumberFixed(quote.getFloatExtra("outstanding_pct", 0), 2) + "%");
					valueViews[19].setText("$" + Float.valueOf(
							quote.getLongExtra("lot_size", 0) * quote.getFloatExtra("last", 0)).intValue());
					// A remaining_day of -1 blanks the cell; an absent extra defaults to 0 and
					// shows 0 followed by the quote_days string.
					int remainingDays = quote.getIntExtra("remaining_day", 0);
					strBuffer = "";
					if (remainingDays != -1)
					{
						strBuffer = String.valueOf(remainingDays)
								+ getResources().getString(R.string.quote_days);
					}
					valueViews[20].setText(strBuffer);
					break;
				}
				case 23:
				{
					// HK_WARRANT type
					// HK Warrants
					strBuffer = Float.isNaN(quote.getFloatExtra("avg_price", 0)) ? ""
							: Util.formatNumberSigned(quote.getFloatExtra("avg_price", 0), 1, true,
									-1);
					valueViews[0].setText(strBuffer);
					float fPremiumPct = quote.getFloatExtra("premium_pct", 0);
					strBuffer = Float.isNaN(fPremiumPct) ? ""
							: Util.formatNumberFixed(fPremiumPct, 2) + "%";
					valueViews[1].setText(strBuffer);
					float fTurnOverRate = quote.getFloatExtra("turnover_rate", 0);
					if (Float.isNaN(fTurnOverRate))
					{
						valueViews[2].setText("");
					}
					else
					{
						valueViews[2].setText(Util.formatNumberFixed(fTurnOverRate, 2) + "%");
					}
					if (usedAsyncQuoteData)
					{
						float fVolumeRatio = calculateVolumeRatio(quote);
						float fRateRatio = calculateBidAskImbalance(quote);
						valueViews[3].setText(Float.isNaN(fVolumeRatio) ? ""
								: Util.formatNumberFixed(fVolumeRatio, 2));
						valueViews[4].setText(Float.isNaN(fRateRatio) ? ""
								: Util.formatNumberFixed(fRateRatio, 2));
					}
					else
					{
						String volumnRatio = Float.isNaN(quote.getFloatExtra("volume_ratio", 0)) ? ""
								: Util.formatNumberFixed(quote.getFloatExtra("volume_ratio", 0), 2);
						String rateRatio = Float.isNaN(quote.getFloatExtra("rate_ratio", 0)) ? ""
								: Util.formatNumberFixed(quote.getFloatExtra("rate_ratio", 0), 2)
										+ "%";
						valueViews[3].setText(volumnRatio);
						valueViews[4].setText(rateRatio);
					}
					float fMoneyNess = quote.getFloatExtra("moneyness", 0);
					if (Float.isNaN(fMoneyNess))
					{
						valueViews[5].setText("");
					}
					else
					{
						String strMoneyness = (fMoneyNess < 0)
								? activity.getString(R.string.quote_otm)
								: ((fMoneyNess > 0) ? activity.getString(R.string.quote_itm)
										: activity.getString(R.string.quote_atm));
						valueViews[5].setText(
								Util.formatNumberFixed(Math.abs(fMoneyNess), 2) + "%(" + strMoneyness + ")");
						Util.applyChangeColor(resources, valueViews[5], fMoneyNess);
					}
					valueViews[6]
							.setText(Util.getCurrencyName(activity, quote.getStringExtra("currency")));
					if (usedAsyncQuoteData)
					{
						valueViews[7]
								.setText(Util.formatMoneyLocalized(quote.getLongExtra("volume", 0),
										true, 2, activity));
					}
					else
					{
						valueViews[7]
								.setText(Util.formatMoneyLocalized(quote.getFloatExtra("volume", 0),
										true, 2, activity));
					}
					valueViews[8].setText(
							Util.formatNumberSigned(quote.getFloatExtra("strike", 0), 1, true, -1));
					// A NaN effective gearing blanks slot 9; slot 16 below shows the plain gearing
					// extra without a NaN check.
					if (Float.isNaN(quote.getFloatExtra("eff_gearing", 0)))
					{
						valueViews[9].setText("");
					}
					else
					{
						valueViews[9]
								.setText(Util.formatNumberFixed(quote.getFloatExtra("eff_gearing", 0), 2));
					}
					float fImpVolatility = quote.getFloatExtra("imp_volatility", 0);
					if (Float.isNaN(fImpVolatility))
					{
						valueViews[10].setText("");
					}
					else
					{
						valueViews[10].setText(Util.formatNumberFixed(fImpVolatility, 2) + "%");
					}
					valueViews[11].setText(Util.formatMoneyLocalized(
							quote.getFloatExtra("outstanding_qty", 0), true, 2, activity));
					valueViews[12]
							.setText(String.valueOf(quote.getLongExtra("lot_size", 0)));
					valueViews[13].setText(
							Util.formatNumberSigned(quote.getFloatExtra("bid_spread", 0), 1, true, -1)
									+ "/"
									+ Util.formatNumberSigned(quote.getFloatExtra("ask_spread", 0), 1,
											true, -1));
					if (usedAsyncQuoteData)
					{
						valueViews[14]
								.setText(Util.formatMoneyLocalized(
										quote.getLongExtra("turnover", 0), true, 2, activity));
					}
					else
					{
						valueViews[14]
								.setText(Util.formatMoneyLocalized(
										quote.getFloatExtra("turnover", 0), true, 2, activity));
					}

					String symbol = quote.getStringExtra("underlying_symbol");
					try
					{
						valueViews[15]
								.setText(Util.formatNumberNoGrouping(Integer.parseInt(symbol), 5, false));
						valueViews[15].setTextColor(resources.getColor(
								ResourceIdSets.linkColorIds[Util.themeIndex]));
					}
					catch (Exception e)
					{
						valueViews[15].setText(symbol);
						valueViews[15].setTextColor(resources.getColor(R.color.cms_data_female));
					}

					valueViews[16]
							.setText(Util.formatNumberFixed(quote.getFloatExtra("gearing", 0), 2));
					// Delta is formatted with 4 as the digit count, more than the 2 used for the
					// other ratios.
					strBuffer = Float.isNaN(quote.getFloatExtra("delta", 0)) ? ""
							: Util.formatNumberFixed(quote.getFloatExtra("delta", 0), 4);
					valueViews[17].setText(strBuffer);
					valueViews[18].setText(
							Util.formatNumberFixed(quote.getFloatExtra("outstanding_pct", 0), 2) + "%");
					valueViews[19].setText("$" + Float.valueOf(
							quote.getLongExtra("lot_size", 0) * quote.getFloatExtra("last", 0)).intValue());
					// Same remaining-days rule as the CBBC case: -1 blanks the cell, anything else
					// is followed by quote_days.
					int remainingDays = quote.getIntExtra("remaining_day", 0);
					strBuffer = "";
					if (remainingDays != -1)
					{
						strBuffer = String.valueOf(remainingDays)
								+ getResources().getString(R.string.quote_days);
					}
					valueViews[20].setText(strBuffer);
					break;
				}
				case 4:
				{
					// HK_ETF type
					strBuffer = Float.isNaN(quote.getFloatExtra("avg_price", 0)) ? ""
							: Util.formatNumberSigned(quote.getFloatExtra("avg_price", 0), 1, true,
									-1);
					valueViews[0].setText(strBuffer);
					float fPremiumPct = quote.getFloatExtra("premium_pct", 0);
					strBuffer = Float.isNaN(fPremiumPct) ? ""
							: Util.formatNumberFixed(fPremiumPct, 2) + "%";
					valueViews[1].setText(strBuffer);
					float fTurnoverRate = quote.getFloatExtra("turnover_rate", 0);
					if (Float.isNaN(fTurnoverRate))
					{
						valueViews[2].setText("");
					}
					else
					{
						valueViews[2].setText(Util.formatNumberFixed(fTurnoverRate, 2) + "%");
					}
					// ETF follows the main-board rule: usedAsyncQuoteData alone decides between
					// computed ratios and the precomputed extras.
					if (usedAsyncQuoteData)
					{
						float fVolumeRatio = calculateVolumeRatio(quote);
						float fRateRatio = calculateBidAskImbalance(quote);
						valueViews[3].setText(Float.isNaN(fVolumeRatio) ? ""
								: Util.formatNumberFixed(fVolumeRatio, 2));
						valueViews[4].setText(Float.isNaN(fRateRatio) ? ""
								: Util.formatNumberFixed(fRateRatio, 2));
					}
					else
					{
						String volumnRatio = Float.isNaN(quote.getFloatExtra("volume_ratio", 0)) ? ""
								: Util.formatNumberFixed(quote.getFloatExtra("volume_ratio", 0), 2);
						String rateRatio = Float.isNaN(quote.getFloatExtra("rate_ratio", 0)) ? ""
								: Util.formatNumberFixed(quote.getFloatExtra("rate_ratio", 0), 2)
										+ "%";
						valueViews[3].setText(volumnRatio);
						valueViews[4].setText(rateRatio);
					}
					if (usedAsyncQuoteData)
					{
						valueViews[5]
								.setText(Util.formatMoneyLocalized(quote.getLongExtra("market_cap", 0),
										true, -1, activity));
					}
					else
					{
						valueViews[5]
								.setText(Util.formatMoneyLocalized(quote.getFloatExtra("market_cap", 0),
										true, -1, activity));
					}
					// Reset to neutral for the same reason as in the main-board case, since slot 5
					// may carry a moneyness color from another layout.
					valueViews[5].setTextColor(resources.getColor(R.color.cms_data_female));
					valueViews[6]
							.setText(Util.getCurrencyName(activity, quote.getStringExtra("currency")));
					if (usedAsyncQuoteData)
					{
						valueViews[7]
								.setText(Util.formatMoneyLocalized(quote.getLongExtra("volume", 0),
										true, 2, activity));
					}
					else
					{
						valueViews[7]
								.setText(Util.formatMoneyLocalized(quote.getFloatExtra("volume", 0),
										true, 2, activity));
					}
					valueViews[8].setText(
							Util.formatNumberFixed(quote.getFloatExtra("dividend", 0), 3));

					valueViews[9].setText(
							Util.formatNumberSigned(quote.getFloatExtra("etf_nav", 0), 1, true, -1));
					float fYield = quote.getFloatExtra("yield", 0);
					strBuffer = Float.isNaN(fYield) ? ""
							: Util.formatNumberFixed(fYield, 2) + "%";
					valueViews[10].setText(strBuffer);
					float fShortSell = quote.getFloatExtra("short_sell", 0);
					valueViews[11]
							.setText(Float.isNaN(fShortSell) ? ""
									: Util.formatMoneyLocalized(fShortSell, true, 2, activity));
					valueViews[12]
							.setText(String.valueOf(quote.getLongExtra("lot_size", 0)));
					valueViews[13].setText(
							Util.formatNumberSigned(quote.getFloatExtra("bid_spread", 0), 1, true, -1)
									+ "/"
									+ Util.formatNumberSigned(quote.getFloatExtra("ask_spread", 0), 1,
											true, -1));
					if (usedAsyncQuoteData)
					{
						valueViews[14]
								.setText(Util.formatMoneyLocalized(
										quote.getLongExtra("turnover", 0), true, 2, activity));
					}
					else
					{
						valueViews[14]
								.setText(Util.formatMoneyLocalized(
										quote.getFloatExtra("turnover", 0), true, 2, activity));
					}
					// The expense ratio goes into the quote_exp_ratio_pa format string as an
					// already formatted percentage.
					valueViews[15]
							.setText(activity.getString(R.string.quote_exp_ratio_pa,
									Util.formatNumberFixed(quote.getFloatExtra("exp_r_pct", 0), 2)
											+ "%"));
					valueViews[15].setTextColor(
							resources.getColor(R.color.cms_data_female));
					// The NAV update time is epoch milliseconds formatted with the shared
					// DateFormats.lastUpdateFormat; an absent extra defaults to 0 and formats as
					// the epoch instant.
					long nLastUpdated = quote.getLongExtra("etf_nav_last_update", 0);
					SimpleDateFormat sdfHKSE = DateFormats.lastUpdateFormat;
					valueViews[16]
							.setText(sdfHKSE.format(new Date(nLastUpdated)));
					float fTieldTTM = quote.getFloatExtra("tield_ttm", 0);
					strBuffer = Float.isNaN(fTieldTTM) ? ""
							: Util.formatNumberFixed(fTieldTTM, 2) + "%";
					valueViews[17].setText(strBuffer);
					// As in the main-board case, a NaN short_sell also blanks the short-sell
					// percentage.
					valueViews[18].setText(Float.isNaN(fShortSell) ? ""
							: Util.formatNumberFixed(quote.getFloatExtra("short_sell_pct", 0), 2)
									+ "%");
					valueViews[19].setText("$" + Float.valueOf(
							quote.getLongExtra("lot_size", 0) * quote.getFloatExtra("last", 0)).intValue());
					valueViews[20].setText("");
					break;
				}
			}
		}
		else
		{
			// China content
			strBuffer = Float.isNaN(quote.getFloatExtra("avg_price", 0)) ? ""
					: Util.formatNumberSigned(quote.getFloatExtra("avg_price", 0), 1, true, -1);
			valueViews[0].setText(strBuffer);
			float fEPS = quote.getFloatExtra("eps", 0);
			if (Float.isNaN(fEPS))
			{
				valueViews[1].setText("");
			}
			else
			{
				valueViews[1].setText(Util.formatNumberFixed(fEPS, 2));
			}
			float fTurnoverRate = quote.getFloatExtra("turnover_rate", 0);
			if (Float.isNaN(fTurnoverRate))
			{
				valueViews[2].setText("");
			}
			else
			{
				valueViews[2].setText(Util.formatNumberFixed(fTurnoverRate, 2) + "%");
			}
			// Non-HK quotes always show the volume_ratio and rate_ratio extras. Nothing is
			// computed locally, and usedAsyncQuoteData is not consulted anywhere in this branch.
			String volumnRatio = Float.isNaN(quote.getFloatExtra("volume_ratio", 0)) ? ""
					: Util.formatNumberFixed(quote.getFloatExtra("volume_ratio", 0), 2);
			String rateRatio = Float.isNaN(quote.getFloatExtra("rate_ratio", 0)) ? ""
					: Util.formatNumberFixed(quote.getFloatExtra("rate_ratio", 0), 2) + "%";
			valueViews[3].setText(volumnRatio);
			valueViews[4].setText(rateRatio);
			// Every money field in this branch is read as a float extra, whatever the data source.
			valueViews[5]
					.setText(Util.formatMoneyLocalized(quote.getFloatExtra("market_cap", 0), true, -1,
							activity));
			valueViews[6]
					.setText(Util.formatMoneyLocalized(quote.getFloatExtra("circulate", 0), true, 2,
							activity));
			valueViews[7]
					.setText(Util.formatMoneyLocalized(quote.getFloatExtra("volume", 0), true, 2,
							activity));
			float fPE = quote.getFloatExtra("pe", 0);

			strBuffer = !Float.isNaN(fPE) && (fPE >= 0) ? Util.formatNumberFixed(fPE, 2) : "";
			valueViews[8].setText(strBuffer);
			float fDividend = quote.getFloatExtra("dividend", 0);
			valueViews[9].setText(Float.isNaN(fDividend) ? ""
					: Util.formatNumberFixed(fDividend, 3));
			strBuffer = Float.isNaN(quote.getFloatExtra("yield", 0)) ? ""
					: Util.formatNumberFixed(quote.getFloatExtra("yield", 0), 2) + "%";
			valueViews[10].setText(strBuffer);
			// Slots 11 and 18 show the up and down suspension prices with 3 as the digit count.
			// Slot 6 shows circulate here, and the currency moves to slot 20.
			valueViews[11].setText(
					Util.formatNumberFixed(quote.getFloatExtra("up_suspension_price", 0), 3));
			valueViews[12]
					.setText(String.valueOf(quote.getLongExtra("lot_size", 0)));
			valueViews[13].setText(
					Util.formatNumberSigned(quote.getFloatExtra("bid_spread", 0), 1, true, -1)
							+ "/"
							+ Util.formatNumberSigned(quote.getFloatExtra("ask_spread", 0), 1, true, -1));
			valueViews[14]
					.setText(Util.formatMoneyLocalized(quote.getFloatExtra("turnover", 0), true, 2,
							activity));
			float fPB = quote.getFloatExtra("pb", 0);
			strBuffer = Float.isNaN(fPB) ? "" : Util.formatNumberFixed(fPB, 2);
			valueViews[15].setText(strBuffer);
			float fDividendPayout = quote.getFloatExtra("dividend_payout", 0);
			strBuffer = (Float.isNaN(fDividendPayout) || (fDividendPayout < 0)) ? ""
					: (Util.formatNumberFixed(fDividendPayout, 2) + "%");
			valueViews[16].setText(strBuffer);
			strBuffer = Float.isNaN(quote.getFloatExtra("tield_ttm", 0)) ? ""
					: Util.formatNumberFixed(quote.getFloatExtra("tield_ttm", 0), 2) + "%";
			valueViews[17].setText(strBuffer);
			valueViews[18].setText(
					Util.formatNumberFixed(quote.getFloatExtra("down_suspension_price", 0), 3));
			// Same lot-value rule as the HK layouts: lot_size times last, truncated to an int
			// after a $ sign.
			valueViews[19].setText("$" + Float.valueOf(
					quote.getLongExtra("lot_size", 0) * quote.getFloatExtra("last", 0)).intValue());
			valueViews[20].setText(Util.getCurrencyName(activity, quote.getStringExtra("currency")));
		}
	}

	/**
	 * The toggle returned here is the one cached by initViews; it also receives the listener
	 * passed to setOnClickListener.
	 */
	public ToggleButton getButtonExpand()
	{
		return buttonExpand;
	}

	/**
	 * The layout references returned here and below are the live views cached by initViews, so
	 * changes a caller makes to them show on screen directly.
	 */
	public LinearLayout getLinearLayoutDetailedQuoteInfo()
	{
		return linearLayoutDetailedQuoteInfo;
	}

	public LinearLayout getLinearLayoutDetailedQuoteTitle()
	{
		return linearLayoutDetailedQuoteTitle;
	}

	public RelativeLayout getRelativeLayoutExpandBar()
	{
		return relativeLayoutExpandBar;
	}

	public RelativeLayout getRelativeLayoutQuoteTitle()
	{
		return relativeLayoutQuoteTitle;
	}

	public TextView getTextViewLastUpdateTime()
	{
		return textViewLastUpdateTime;
	}

	/**
	 * Needed before bindQuote for locally computed volume ratios to be non-zero; the reference is
	 * stored as is.
	 */
	public void setAppInfo(AppInfoIntent appInfo)
	{
		this.appInfo = appInfo;
	}

	/**
	 * Overrides View's method to hand one listener to five children: the expand toggle, the expand
	 * bar, the calculator icon, and value cells 15 and 19. It does not register the listener on
	 * this view, so the listener has to tell the clicked views apart itself.
	 */
	@Override
	public void setOnClickListener(View.OnClickListener listener)
	{
		buttonExpand.setOnClickListener(listener);
		relativeLayoutExpandBar.setOnClickListener(listener);
		imageViewCalculator.setOnClickListener(listener);
		valueViews[15].setOnClickListener(listener);
		valueViews[19].setOnClickListener(listener);
	}

	/**
	 * Replaces only the last-price text; its color and the price arrow stay as the last bindQuote
	 * set them.
	 */
	public void setTextViewLast(String last)
	{
		textViewLast.setText(last);
	}

}
