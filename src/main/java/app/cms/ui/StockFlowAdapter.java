/*
 * Fills each row of a stock movement list from one PlainIntentN, whose extras keyed aa0 to aa7
 * hold symbol, description, market, two dates, quantity and an in/out flag. getView reuses the
 * recycled row whenever the list offers one. For that reason every market branch below sets all
 * six labels explicitly rather than relying on the inflated defaults. The market code picks the
 * label, the two date strings are reparsed to drop their time part, and the rest is copied
 * straight into text views.
 */
package app.cms.ui;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.AppUrls;
import com.valletro.mwinner.Util;
import com.lb.auto_fit_textview.AutoResizeTextView;

import app.core2.AppConfig;
import app.model4.PlainIntentN;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Binds PlainIntentN rows to list_item_stock_flow. Exactly one of the six market labels is left
 * visible per row, chosen from the "aa2" market code.
 */
public class StockFlowAdapter extends ArrayAdapter<PlainIntentN> {

	private LayoutInflater inflater;
	private Resources resources;
	
	/**
	 * The resource id 0 is never used for inflation, because getView below inflates its own row
	 * layout.
	 */
	public StockFlowAdapter(Context context, List<PlainIntentN> results) {
		super(context, 0, results);
		inflater = LayoutInflater.from(context);
		resources = context.getResources();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		if (convertView == null) {
			// Passing the parent with attachToRoot false takes the row's layout params from the
			// list but leaves attaching the row to the list itself.
			view = inflater.inflate(R.layout.list_item_stock_flow, parent, false);
		} else {
			view = convertView;
		}
		PlainIntentN item = getItem(position);
		TextView textViewSymbol = (TextView) view.findViewById(R.id.text_view_stock_flow_symbol);
		AutoResizeTextView textViewDesp = (AutoResizeTextView) view.findViewById(R.id.text_view_stock_flow_desp);
		TextView hkLabel = (TextView) view.findViewById(R.id.text_view_stock_flow_market_hk);
		TextView shenLabel = (TextView) view.findViewById(R.id.text_view_stock_flow_market_sz);
		TextView shanLabel = (TextView) view.findViewById(R.id.text_view_stock_flow_market_sh);
		TextView mamkLabel = (TextView) view.findViewById(R.id.text_view_stock_flow_market_mamk);
		TextView usaLabel = (TextView) view.findViewById(R.id.text_view_stock_flow_market_us);
		TextView otherLabel = (TextView) view.findViewById(R.id.text_view_stock_flow_market_other);
		TextView textViewQuantity = (TextView) view.findViewById(R.id.text_view_stock_flow_qty);
		TextView textViewSettDate = (TextView) view.findViewById(R.id.text_view_stock_flow_settlement_date);
		TextView textViewTranDate = (TextView) view.findViewById(R.id.text_view_stock_flow_transaction_date);
		TextView textViewIn = (TextView) view.findViewById(R.id.text_view_stock_flow_in);
		TextView textViewOut = (TextView) view.findViewById(R.id.text_view_stock_flow_out);
		
		// Matching ignores case, so HKEX and hkex both show hkLabel; any code not matched below
		// falls through to otherLabel.
		String market = item.getStringExtra("aa2");
		if(market.equalsIgnoreCase("hkex")){
			hkLabel.setVisibility(View.VISIBLE);
			shenLabel.setVisibility(View.GONE);
			shanLabel.setVisibility(View.GONE);
			mamkLabel.setVisibility(View.GONE);
			usaLabel.setVisibility(View.GONE);
			otherLabel.setVisibility(View.GONE);
		}else if(market.equalsIgnoreCase("shen")){
			hkLabel.setVisibility(View.GONE);
			shenLabel.setVisibility(View.VISIBLE);
			shanLabel.setVisibility(View.GONE);
			mamkLabel.setVisibility(View.GONE);
			usaLabel.setVisibility(View.GONE);
			otherLabel.setVisibility(View.GONE);
		}else if(market.equalsIgnoreCase("shan")){
			hkLabel.setVisibility(View.GONE);
			shenLabel.setVisibility(View.GONE);
			shanLabel.setVisibility(View.VISIBLE);
			mamkLabel.setVisibility(View.GONE);
			usaLabel.setVisibility(View.GONE);
			otherLabel.setVisibility(View.GONE);
		}else if(market.equalsIgnoreCase("mamk")){
			// For mamk the symbol is normalised to a six-digit code before classification: aa0 is
			// parsed, made non-negative and zero-padded, so "1" becomes 000001 and "-600" becomes
			// 000600. Only an SZA result shows shenLabel; every other result keeps mamkLabel.
			String symbol = String.format("%06d", Math.abs(Util.parseIntSafe(item.getStringExtra("aa0"))));
			AppUrls.MarketCode marketCode = Util.getMarketType(symbol);
			if(marketCode== AppUrls.MarketCode.SZA){
				hkLabel.setVisibility(View.GONE);
				shenLabel.setVisibility(View.VISIBLE);
				shanLabel.setVisibility(View.GONE);
				mamkLabel.setVisibility(View.GONE);
				usaLabel.setVisibility(View.GONE);
				otherLabel.setVisibility(View.GONE);
			}else{
				hkLabel.setVisibility(View.GONE);
				shenLabel.setVisibility(View.GONE);
				shanLabel.setVisibility(View.GONE);
				mamkLabel.setVisibility(View.VISIBLE);
				usaLabel.setVisibility(View.GONE);
				otherLabel.setVisibility(View.GONE);
			}
			
		}else if(market.equalsIgnoreCase("usa")){
			hkLabel.setVisibility(View.GONE);
			shenLabel.setVisibility(View.GONE);
			shanLabel.setVisibility(View.GONE);
			mamkLabel.setVisibility(View.GONE);
			usaLabel.setVisibility(View.VISIBLE);
			otherLabel.setVisibility(View.GONE);
		}else {
			hkLabel.setVisibility(View.GONE);
			shenLabel.setVisibility(View.GONE);
			shanLabel.setVisibility(View.GONE);
			mamkLabel.setVisibility(View.GONE);
			usaLabel.setVisibility(View.GONE);
			otherLabel.setVisibility(View.VISIBLE);
		}
		
		
		// aa4-settlement date
        // aa5-transaction date
		try {
			// Both strings must match yyyy/MM/dd HH:mm:ss, and only the date part is displayed.
			// Parse and format use the same default time zone, so the shown day is the one in the
			// source string.
			DateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
	        Date sett = df.parse( item.getStringExtra("aa4") );
	        Date trans = df.parse( item.getStringExtra("aa5") );
	        textViewSettDate.setText(new SimpleDateFormat("yyyy/MM/dd").format(sett));
	        textViewTranDate.setText(new SimpleDateFormat("yyyy/MM/dd").format(trans));
		} catch (ParseException e) {
			e.printStackTrace();
			textViewSettDate.setText("");
			textViewTranDate.setText("");
		}
		
		textViewSymbol.setText(item.getStringExtra("aa0"));
		textViewDesp.setText(item.getStringExtra("aa1"));
		// When the default applies, the quantity is 0, still formatted through the shared
		// AppConfig.decimalFormat.
		textViewQuantity.setText(AppConfig.decimalFormat.format(item.getDoubleExtra("aa6",0f)));
		// Both lines read the same aa7 flag with opposite defaults: true shows only In, false
		// shows only Out, and when the defaults apply both labels are visible.
		textViewIn.setVisibility(item.getBooleanExtra("aa7", true)?View.VISIBLE:View.GONE);
		textViewOut.setVisibility(item.getBooleanExtra("aa7", false)?View.GONE:View.VISIBLE);
		return view;
	}

}
