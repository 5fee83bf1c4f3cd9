/*
 * Shows a futures quote panel built from an inflated layout. setQuoteData provides the chart
 * source and code. Each setFutureIndex call formats one StockDataProvider snapshot with a chosen
 * number of decimals, rewrites only the fields whose text changed, and flashes backgrounds when
 * prices move. It also fills the bid and ask queue rows and then keeps the snapshot as
 * previousFuture. updateChart builds the chart on first use and afterwards only pushes a new
 * latest value. The expand button switches between the queue and the open-interest layouts and
 * forces the chart to be rebuilt.
 */
package com.valletro.mwinner.view;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.chart.ChartController;

import app.chart2.PriceLineIndicator;

import app.market.StockDataProvider;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import org.achartengine.GraphicalView;

public class RealTimeFutureQuoteView extends LinearLayout
{

	private View askDataFlashRed;
	private View askDataFlashGreen;
	private View lastDataFlashRed;
	private View lastDataFlashGreen;
	private BidQueueView bidQueue;
	private AskQueueView askQueue;
	private ImageView arrowImage;
	private TextView naText;
	private FrameLayout chartLayout;
	private ChartController quoteProvider;
	private String quoteCode;
	private String techChartId;
	private PriceLineIndicator techChart;
	private GraphicalView chartView;
	private String[] timelineLabels;
	/**
	 * This is null until the first setFutureIndex call ends. While it is null, isChanged reports
	 * every field as changed and no flash runs.
	 */
	private StockDataProvider previousFuture;
	private float lastBidPrice;
	private float lastAskPrice;

	private final String logTag = getClass().getCanonicalName();
	private boolean dataFlashEnabled = true;
	private boolean hasChart = true;
	private boolean infoEnabled = true;
	/**
	 * -1 means no fixed decimal count. The value is read by the next setFutureIndex and by the
	 * next chart build.
	 */
	private int fixedDecimals = -1;
	private float lastPrice = 0;

	/**
	 * This holds the last getLastValue2 result. updateChart skips a refresh while the value is
	 * unchanged.
	 */
	private double lastOpenInterest = 0;

	private TextView month;

	private TextView qty;

	private TextView last;

	private TextView change;

	private TextView changePct;

	private TextView premium;

	private TextView dayHigh;

	private TextView dayLow;

	private TextView open;

	private TextView preClose;

	private TextView volume;

	private TextView bidPriceQty;

	private TextView askPriceQty;

	private TextView monthHigh;

	private TextView monthLow;

	private TextView grossOpenInterest;

	private TextView grossOpenInterestChange;

	private TextView netOpenInterest;

	private TextView netOpenInterestChange;

	private View bidAskQueueLayout;

	private View expandButton;

	private View openInterestLayout;
	private View bidDataFlashRed;
	private View bidDataFlashGreen;

	private View.OnClickListener expandClickListener;

	public RealTimeFutureQuoteView(Context context, AttributeSet attrs, int defStyle)
	{
		super( context, attrs, defStyle );
		initViews( context );
	}

	public RealTimeFutureQuoteView(Context context, AttributeSet attrs)
	{
		super( context, attrs );
		initViews( context );
	}

	public RealTimeFutureQuoteView(Context context)
	{
		super( context );
		initViews( context );
	}

	/**
	 * The selected state of the button follows whether the queue is shown. chartView is cleared so
	 * that updateChart builds the chart again, and configure then sees the new visibility.
	 */
	private class ExpandClickListener implements OnClickListener
	{

		@Override
		public void onClick(View v)
		{
			if ( v.getId() == R.id.button_bid_ask_expand )
			{
				if ( chartView != null )
				{
					chartView.repaint();
				}
				// isShown is true only when the view and all of its ancestors are visible.
				if ( bidAskQueueLayout.isShown() )
				{
					bidAskQueueLayout.setVisibility( View.GONE );
					openInterestLayout.setVisibility( View.VISIBLE );
					v.setSelected( false );
				}
				else
				{
					openInterestLayout.setVisibility( View.GONE );
					bidAskQueueLayout.setVisibility( View.VISIBLE );
					v.setSelected( true );
				}
				chartView = null;
				updateChart();
			}
		}
	}

	private void initViews(Context context)
	{
		expandClickListener = new ExpandClickListener();
		// The layout is inflated with this view as root, so the findViewById calls below can find
		// the children.
		LayoutInflater.from( context ).inflate( R.layout.view_rt_future_quote, this );

		chartLayout = (FrameLayout) findViewById( R.id.layout_chart );
		naText = (TextView) findViewById( R.id.text_view_na );
		month = (TextView) findViewById( R.id.text_view_month );
		qty = (TextView) findViewById( R.id.text_view_qty );
		last = (TextView) findViewById( R.id.text_view_last );
		change = (TextView) findViewById( R.id.text_view_change );
		changePct = (TextView) findViewById( R.id.text_view_change_pct );
		premium = (TextView) findViewById( R.id.text_view_premium );
		dayHigh = (TextView) findViewById( R.id.text_view_day_hi );
		dayLow = (TextView) findViewById( R.id.text_view_day_lo );
		open = (TextView) findViewById( R.id.text_view_op );
		preClose = (TextView) findViewById( R.id.text_view_pre_cl );
		volume = (TextView) findViewById( R.id.text_view_vol );
		bidPriceQty = (TextView) findViewById( R.id.text_view_bid_price_qty );
		askPriceQty = (TextView) findViewById( R.id.text_view_ask_price_qty );
		bidAskQueueLayout = findViewById( R.id.layout_bid_ask_queue );
		bidQueue = (BidQueueView) findViewById( R.id.quote_item_bid );
		askQueue = (AskQueueView) findViewById( R.id.quote_item_ask );
		expandButton = findViewById( R.id.button_bid_ask_expand );
		monthHigh = (TextView) findViewById( R.id.text_view_mth_hi );
		monthLow = (TextView) findViewById( R.id.text_view_mth_lo );
		grossOpenInterest = (TextView) findViewById( R.id.text_view_goi );
		grossOpenInterestChange = (TextView) findViewById( R.id.text_view_goi_chg );
		netOpenInterest = (TextView) findViewById( R.id.text_view_noi );
		netOpenInterestChange = (TextView) findViewById( R.id.text_view_noi_chg );
		arrowImage = (ImageView) findViewById( R.id.image_view_arrow );
		openInterestLayout = findViewById( R.id.layout_oi );
		askDataFlashGreen = findViewById( R.id.view_ask_data_flash_green );
		askDataFlashRed = findViewById( R.id.view_ask_data_flash_red );
		bidDataFlashGreen = findViewById( R.id.view_bid_data_flash_green );
		bidDataFlashRed = findViewById( R.id.view_bid_data_flash_red );
		lastDataFlashGreen = findViewById( R.id.view_last_data_flash_green );
		lastDataFlashRed = findViewById( R.id.view_last_data_flash_red );

		expandButton.setOnClickListener( expandClickListener );
	}

	/**
	 * This compares without regard to case. Before any snapshot has been kept it always returns
	 * true, so the first update writes every field.
	 */
	private boolean isChanged(String oldValue, String newValue)
	{
		if ( previousFuture == null )
		{
			return true;
		}

		return !oldValue.equalsIgnoreCase( newValue );
	}

	/**
	 * Calling stop before start makes the animation begin again from its first frame, even while
	 * it is still running.
	 */
	private void showAndAnimate(View animatedBackgroundView)
	{
		if ( !dataFlashEnabled )
		{
			return;
		}
		animatedBackgroundView.setVisibility( View.VISIBLE );
		if ( animatedBackgroundView.getBackground() instanceof AnimationDrawable )
		{
			AnimationDrawable ad = (AnimationDrawable) animatedBackgroundView.getBackground();
			ad.stop();
			ad.start();
		}

	}

	/**
	 * INVISIBLE keeps the space of the flash view, so the layout does not shift. When flashing is
	 * disabled, the visibility is left as it is.
	 */
	private void hideView(View view)
	{

		if ( !dataFlashEnabled )
		{
			return;
		}
		view.setVisibility( View.INVISIBLE );
	}

	/**
	 * This only stores the source and code. updateChart must be called afterwards to show the
	 * chart.
	 */
	public void setQuoteData(ChartController data, String quoteCode, boolean infoEnabled)
	{
		quoteProvider = data;
		this.quoteCode = quoteCode;
		this.infoEnabled = infoEnabled;

		if ( infoEnabled )
		{
			findViewById( R.id.button_info ).setVisibility( View.VISIBLE );
			findViewById( R.id.button_info_cover ).setVisibility( View.VISIBLE );
		}
		else
		{
			findViewById( R.id.button_info ).setVisibility( View.GONE );
			findViewById( R.id.button_info_cover ).setVisibility( View.GONE );
		}
	}

	/**
	 * This returns early when charts are disabled or the code has no chart data. When chartView is
	 * null it builds a new chart, and otherwise it updates the existing one.
	 */
	public void updateChart()
	{
		if ( !hasChart )
		{
			return;
		}

		if ( quoteProvider == null || !quoteProvider.hasChartDataByCode( quoteCode ) )
		{
			return;
		}
		if ( chartView == null )
		{
			// The previous chart view is removed first, so only one chart is ever attached.
			chartLayout.removeAllViews();
			techChart = new PriceLineIndicator( getContext(), quoteProvider.getChartInfoByCode( quoteCode ),
					infoEnabled );
			// Timeline labels and fixed decimals are applied only here, so setting them later has
			// no effect until the chart is rebuilt.
			techChart.refreshLabels( getContext(), timelineLabels );
			if ( fixedDecimals != -1 )
			{
				techChart.setDecimalPlaces( fixedDecimals );
			}
			techChart.configure( getContext(), bidAskQueueLayout.isShown(), quoteProvider.getChartInfoByCode( quoteCode ) );
			chartView = techChart.initChart( getContext() );

			chartView.setDrawingCacheEnabled( true );
			chartLayout.addView( chartView );

			lastOpenInterest = quoteProvider.getChartInfoByCode( quoteCode ).getLastValue2();
		}
		else
		{
			// This is an exact double comparison, so the refresh runs only when the newest value
			// differs in any way.
			if ( lastOpenInterest == quoteProvider.getChartInfoByCode( quoteCode ).getLastValue2() )
			{
				return;
			}
			else
			{
				lastOpenInterest = quoteProvider.getChartInfoByCode( quoteCode ).getLastValue2();
			}
			techChart.updateLatestValue( Float.MAX_VALUE, (float) lastOpenInterest, 0, (float) lastOpenInterest, true, false );
			chartView.repaint();
			techChart.refreshChart();
		}
	}

	/**
	 * The same listener serves five children, so it must tell them apart by view id.
	 */
	public void setChildOnClickListener(OnClickListener listener)
	{
		findViewById( R.id.button_info ).setOnClickListener( listener );
		findViewById( R.id.button_info_cover ).setOnClickListener( listener );
		bidPriceQty.setOnClickListener( listener );
		askPriceQty.setOnClickListener( listener );
		chartLayout.setOnClickListener( listener );
	}

	public void setFixDP(int dp)
	{
		this.fixedDecimals = dp;
	}

	public void setFutureIndex(StockDataProvider mFuture)
	{

		// Decimal places follow the price magnitude unless fixed by setFixDP
		float fMagnitudeDigits = mFuture.getFloat( 100009 );
		// Example: 23456 gives 0 decimals and 1234.5 gives 1. Values near zero fall back to the
		// first element of the 210001 array and then to the 100005 value, using the same
		// thresholds.
		int digits = -1;
		if ( fixedDecimals != -1 )
		{
			digits = fixedDecimals;
		}
		else if ( fMagnitudeDigits >= 10000 )
		{
			digits = 0;
		}
		else if ( fMagnitudeDigits >= 1000 )
		{
			digits = 1;
		}
		else if ( Math.abs( 0.0f - fMagnitudeDigits ) < 0.001 )
		{
			float[] price = (float[]) mFuture.getValue( 210001 );
			float fTmpMagnitudeDigits = price[0];
			if ( Math.abs( 0.0f - fTmpMagnitudeDigits ) < 0.001 )
			{
				float preClose = mFuture.getFloat( 100005 );
				if ( preClose >= 10000 )
				{
					digits = 0;
				}
				else if ( preClose >= 1000 )
				{
					digits = 1;
				}
				else
				{
					digits = Util.getMagnitudeDigits( preClose );
				}
			}
			else if ( fTmpMagnitudeDigits >= 10000 )
			{
				digits = 0;
			}
			else if ( fTmpMagnitudeDigits >= 1000 )
			{
				digits = 1;
			}
			else
			{
				digits = Util.getMagnitudeDigits( fTmpMagnitudeDigits );
			}
		}
		else
		{
			digits = Util.getMagnitudeDigits( fMagnitudeDigits );
		}

		String _last = Util.formatNumberWithFlags( mFuture.getFloat( 100009 ), 1,
				true, digits, true, "" );
		if ( isChanged( last.getText().toString(), _last ) )
		{
			// The flash needs an earlier snapshot. It compares the raw float with lastPrice from
			// the previous call, so a change in text without a change in value gives no flash.
			if ( previousFuture != null && dataFlashEnabled )
			{
				float currentLast = mFuture.getFloat( 100009 );
				if ( currentLast > lastPrice )
				{
					hideView( lastDataFlashRed );
					showAndAnimate( lastDataFlashGreen );
				}
				else if ( currentLast < lastPrice )
				{
					hideView( lastDataFlashGreen );
					showAndAnimate( lastDataFlashRed );
				}
			}
			last.setText( _last );
		}
		// lastPrice is updated even when the text did not change, so the next comparison uses this
		// call's value.
		lastPrice = mFuture.getFloat( 100009 );
		String _change = Util.formatNumberFull( mFuture.getFloat( 100010 ), 1,
				true, digits, true, true, "" );
		String _changePct = "";
		if ( isChanged( change.getText().toString(), _change ) )
		{
			change.setText( _change );
		}

		float originalPreviousPrice = 0f;
		if ( previousFuture != null )
		{
			originalPreviousPrice = previousFuture.getFloat( 100010 );
		}
		float originalCurrentPrice = mFuture.getFloat( 100010 );
		// A product that is not positive means the sign changed or one side is zero. This includes
		// the first call, where the previous value is 0. Only in that case are the arrow and
		// colours redrawn, so they stay the same while the sign holds.
		if ( originalCurrentPrice * originalPreviousPrice <= 0 )
		{
			if ( originalCurrentPrice < 0 )
			{
				// When Util.signMultiplier is 1, a fall shows a red down arrow and a rise a green
				// up arrow. Other values swap the colours.
				if ( Util.signMultiplier == 1 )
				{
					arrowImage.setImageDrawable( getResources().getDrawable( R.drawable.quote_arrow_red_down ) );
				}
				else
				{
					arrowImage.setImageDrawable( getResources().getDrawable( R.drawable.quote_arrow_green_down ) );
				}
			}
			else if ( originalCurrentPrice > 0 )
			{
				if ( Util.signMultiplier == 1 )
				{
					arrowImage.setImageDrawable( getResources().getDrawable( R.drawable.quote_arrow_green_up ) );
				}
				else
				{
					arrowImage.setImageDrawable( getResources().getDrawable( R.drawable.quote_arrow_red_up ) );
				}
			}
			else
			{
				arrowImage.setImageDrawable( null );
			}

			Util.applyChangeColor( getResources(), last, mFuture.getFloat( 100010 ) );
			Util.applyChangeColor( getResources(), change, mFuture.getFloat( 100010 ) );
			Util.applyChangeColor( getResources(), changePct, mFuture.getFloat( 100010 ) );
			Util.applyChangeColor( getResources(), qty, mFuture.getFloat( 100010 ) );
		}
		// The absolute value is shown, so the arrow and colour carry the direction. An exact zero
		// leaves the field blank.
		_changePct = "(" + Util.formatNumberFixed( Math.abs( mFuture.getFloat( 100011 ) ),
				-1 ) + "%)";
		if ( mFuture.getFloat( 100011 ) == 0 )
		{
			_changePct = "";
		}
		if ( isChanged( changePct.getText().toString(), _changePct ) )
		{
			changePct.setText( _changePct );
		}
		String _qty = "(" + Util.formatNumberSigned( mFuture.getLong( 60007 ), 1,
				false, 0 ) + ")";
		// The quantity is blank when it is zero or when the 100009 value is exactly zero.
		if ( mFuture.getLong( 60007 ) == 0 || fMagnitudeDigits == 0 )
		{
			_qty = "";
		}
		if ( isChanged( qty.getText().toString(), _qty ) )
		{
			qty.setText( _qty );
		}
		// This uses the text just written to last. For example, "(12)" plus "23456" is 9
		// characters and keeps the normal size, while "(123)" plus "23456" is 10 and switches to
		// the small size.
		if ( _qty.length() + last.getText().length() > 9 )
		{
			qty.setTextSize( TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize( R.dimen.rt_future_last_text_size_small ) );
			last.setTextSize( TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize( R.dimen.rt_future_last_text_size_small ) );
		}
		else
		{
			qty.setTextSize( TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize( R.dimen.rt_future_last_text_size ) );
			last.setTextSize( TypedValue.COMPLEX_UNIT_PX,
					getResources().getDimensionPixelSize( R.dimen.rt_future_last_text_size ) );
		}

		String _premium = Util.formatNumberDigits( mFuture.getFloat( 100412 ), true, digits, true, "" );
		if ( isChanged( premium.getText().toString(), _premium ) )
		{
			premium.setText( _premium );
			Util.applyChangeColor( getResources(), premium, mFuture.getFloat( 100412 ) );
		}

		String _dayHigh = Util.formatNumberWithFlags( mFuture.getFloat( 100007 ), 1,
				true, digits, true, "" );
		if ( isChanged( dayHigh.getText().toString(), _dayHigh ) )
		{
			dayHigh.setText( _dayHigh );
		}

		String _dayLow = Util.formatNumberWithFlags( mFuture.getFloat( 100008 ), 1,
				true, digits, true, "" );
		if ( isChanged( dayLow.getText().toString(), _dayLow ) )
		{
			dayLow.setText( _dayLow );
		}

		String _open = Util.formatNumberWithFlags( mFuture.getFloat( 100006 ), 1,
				true, digits, true, "" );
		if ( isChanged( open.getText().toString(), _open ) )
		{
			open.setText( _open );
		}

		String _preClose = Util.formatNumberWithFlags( mFuture.getFloat( 100005 ),
				1, true, digits, true, "" );
		if ( isChanged( preClose.getText().toString(), _preClose ) )
		{
			preClose.setText( _preClose );
		}

		String _volume = Util.formatNumberSigned( mFuture.getLong( 60005 ), 1,
				true, 0 );
		if ( isChanged( volume.getText().toString(), _volume ) )
		{
			volume.setText( _volume );
		}

		String _monthHigh = Util.formatNumberWithFlags( mFuture.getFloat( 100416 ),
				1, true, digits, true, "" );
		if ( isChanged( monthHigh.getText().toString(), _monthHigh ) )
		{
			monthHigh.setText( _monthHigh );
		}

		String _montLow = Util.formatNumberWithFlags( mFuture.getFloat( 100417 ),
				1, true, digits, true, "" );
		if ( isChanged( monthLow.getText().toString(), _montLow ) )
		{
			monthLow.setText( _montLow );
		}

		String _gOI = Util.formatNumberSigned( mFuture.getFloat( 100400 ), 1, true,
				0 );
		if ( isChanged( grossOpenInterest.getText().toString(), _gOI ) )
		{
			grossOpenInterest.setText( _gOI );
		}

		String _gOIChg = Util.formatNumberWithGroupFlag( mFuture.getFloat( 100403 ),
				1, true, 0, true );

		if ( isChanged( grossOpenInterestChange.getText().toString(), _gOIChg ) )
		{
			grossOpenInterestChange.setText( _gOIChg );
			Util.applyChangeColor( getResources(), grossOpenInterestChange, mFuture.getFloat( 100403 ) );
		}

		String _nOI = Util.formatNumberSigned( mFuture.getFloat( 100422 ), 1, true,
				0 );
		if ( isChanged( netOpenInterest.getText().toString(), _nOI ) )
		{
			netOpenInterest.setText( _nOI );
		}

		String _nOIChg = Util.formatNumberWithGroupFlag( mFuture.getFloat( 100424 ),
				1, true, 0, true );
		if ( isChanged( netOpenInterestChange.getText().toString(), _nOIChg ) )
		{
			netOpenInterestChange.setText( _nOIChg );
			Util.applyChangeColor( getResources(), netOpenInterestChange, mFuture.getFloat( 100424 ) );
		}

		// Element 0 is the top level shown in bidPriceQty, and elements 1 and up fill queue rows 0
		// and up. qtys must be at least as long as price, and price must not be empty.
		float[] price = (float[]) mFuture.getValue( 210001 );
		long[] qtys = (long[]) mFuture.getValue( 210003 );

		String _bid = Util.formatNumberWithDoubles( price[0], 1, true, digits, true,
				9999999, 9999999, getContext().getString( R.string.rt_futures_bid_ask_ao ) )
				+ "(" + Util.formatNumberSigned( qtys[0], 1, false, 0 ) + ")";
		if ( previousFuture == null || isChanged( bidPriceQty.getText().toString(), _bid ) )
		{
			if ( previousFuture != null && dataFlashEnabled )
			{
				// For the bid, a rise flashes green and a fall flashes red. Equal prices flash
				// nothing.
				if ( price[0] > lastBidPrice )
				{
					hideView( bidDataFlashRed );
					showAndAnimate( this.bidDataFlashGreen );
				}
				else if ( price[0] < lastBidPrice )
				{
					hideView( this.bidDataFlashGreen );
					showAndAnimate( bidDataFlashRed );
				}
			}

			bidPriceQty.setText( _bid );
		}
		lastBidPrice = price[0];
		for ( int i = 1; i < price.length; i++ )
		{
			String[] before = this.bidQueue.getItemTexts( i - 1 );
			String[] now = new String[ ] { Util.formatNumberWithDoubles( price[i], 1,
					true, digits, true, 9999999, 9999999, getContext().getString( R.string.rt_futures_bid_ask_ao ) ),
					"(" + Util.formatNumberSigned( qtys[i], 1, false, 0 ) + ")" };
			// On the first snapshot every row is written without a flash. Later snapshots rewrite
			// only the rows that changed and mark them to flash when flashing is enabled.
			if ( previousFuture == null )
			{
				bidQueue.setItemTexts( i - 1, now );
			}
			else
			{
				if ( isChanged( before[0], now[0] ) || isChanged( before[1], now[1] ) )
				{
					if ( previousFuture != null && dataFlashEnabled )
					{
						bidQueue.setItemFlash( i - 1, true );
					}
					bidQueue.setItemTexts( i - 1, now );
				}
			}
		}

		price = (float[]) mFuture.getValue( 210002 );
		qtys = (long[]) mFuture.getValue( 210004 );

		String _ask = Util.formatNumberWithDoubles( price[0], 1, true, digits, true,
				9999999, 9999999, getContext().getString( R.string.rt_futures_bid_ask_ao ) )
				+ "(" + Util.formatNumberSigned( qtys[0], 1, false, 0 ) + ")";
		if ( previousFuture == null || isChanged( askPriceQty.getText().toString(), _ask ) )
		{
			if ( previousFuture != null && dataFlashEnabled )
			{
				// For the ask, the colours are the reverse of the bid: a rise flashes red and a
				// fall flashes green.
				if ( price[0] > lastAskPrice )
				{
					hideView( askDataFlashGreen );
					showAndAnimate( askDataFlashRed );
				}
				else if ( price[0] < lastAskPrice )
				{
					hideView( askDataFlashRed );
					showAndAnimate( askDataFlashGreen );
				}
			}
			askPriceQty.setText( _ask );

		}
		lastAskPrice = price[0];

		for ( int i = 1; i < price.length; i++ )
		{
			String[] before = this.askQueue.getItemTexts( i - 1 );
			String[] now = new String[ ] {
					Util.formatNumberWithDoubles( price[i], 1, true, digits, true,
							9999999, 9999999, getContext().getString( R.string.rt_futures_bid_ask_ao ) ),
					"(" + Util.formatNumberSigned( qtys[i], 1, false, 0 ) + ")" };
			if ( previousFuture == null )
			{
				askQueue.setItemTexts( i - 1, now );
			}
			else
			{
				if ( isChanged( before[0], now[0] ) || isChanged( before[1], now[1] ) )
				{
					if ( previousFuture != null && dataFlashEnabled )
					{
						askQueue.setItemFlash( i - 1, true );
					}
					askQueue.setItemTexts( i - 1, now );
				}
			}
		}

		int res = 0;
		// Values 1 to 12 select a month string. Any other value leaves res at 0, so the month text
		// is not touched.
		switch ( mFuture.getInt( 30401 ) )
		{
		case 1:
			res = R.string.future_jan;
			break;
		case 2:
			res = R.string.future_feb;
			break;
		case 3:
			res = R.string.future_mar;
			break;
		case 4:
			res = R.string.future_apr;
			break;
		case 5:
			res = R.string.future_may;
			break;
		case 6:
			res = R.string.future_jun;
			break;
		case 7:
			res = R.string.future_jul;
			break;
		case 8:
			res = R.string.future_aug;
			break;
		case 9:
			res = R.string.future_sep;
			break;
		case 10:
			res = R.string.future_oct;
			break;
		case 11:
			res = R.string.future_nov;
			break;
		case 12:
			res = R.string.future_dec;
			break;
		}

		if ( res != 0 && isChanged( month.getText().toString(), getResources().getString( res ) ) )
		{
			month.setText( res );
		}

		// The tag is set again on every update, so a later setTechChartId takes effect on the next
		// snapshot.
		chartLayout.setTag( chartLayout.getId(), techChartId );

		// The snapshot is stored last, so every comparison above uses the earlier one, including
		// the arrow's sign check.
		previousFuture = mFuture;

	}

	/**
	 * Passing false shows the "not available" text and makes updateChart do nothing.
	 */
	public void setHasChart(boolean hasChart)
	{
		this.hasChart = hasChart;
		if ( !hasChart )
		{
			naText.setVisibility( View.VISIBLE );
		}
		else
		{
			naText.setVisibility( View.GONE );
		}
	}

	/**
	 * When this is false, every flash is skipped and queue rows are not marked to flash. Flash
	 * views keep their current visibility.
	 */
	public void setIsDataFlash(boolean isDataFlash)
	{
		this.dataFlashEnabled = isDataFlash;
	}

	public void setShowFutureExpand(boolean showExpand)
	{
		if ( showExpand )
		{
			expandButton.setVisibility( View.VISIBLE );
		}
		else
		{
			expandButton.setVisibility( View.GONE );
		}
	}

	public void setTechChartId(String techChartId)
	{
		this.techChartId = techChartId;

	}

	public void setTimelineLabels(String[] timelineLabels)
	{
		this.timelineLabels = timelineLabels;

	}

}
