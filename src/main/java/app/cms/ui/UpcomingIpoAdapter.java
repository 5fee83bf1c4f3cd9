/*
 * Renders upcoming IPO rows from PlainIntentO extras keyed aa0 to aa16, each row switching between
 * a compact show-more strip and an expanded details panel. Which rows are open lives in
 * expandedPositions, owned by the adapter. getView reads it to restore each recycled row, and the
 * two click listeners built on every bind add or remove that row's position. Every row's apply
 * button shares the caller's listener and carries its row position as tag.
 */
package app.cms.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.Util;

import app.model4.PlainIntentO;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Binds the upcoming IPO rows (PlainIntentO items). expandedPositions remembers which rows have their details open,
 * because recycled views cannot hold that state themselves.
 */
public class UpcomingIpoAdapter extends ArrayAdapter<PlainIntentO> {

	private LayoutInflater inflater;
	/**
	 * Holds list positions, not items; additions check contains first, so each position appears at
	 * most once.
	 */
	private ArrayList<Integer> expandedPositions;
	private View.OnClickListener clickListener;
	
	/**
	 * clickListener is attached to every row's apply button and can recover the row from the
	 * button's Integer tag.
	 */
	public UpcomingIpoAdapter(Context context, List<PlainIntentO> results, View.OnClickListener clickListener) {
		super(context, 0, results);
		inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		expandedPositions = new ArrayList<Integer>();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view;
		
		if (convertView == null) {
			// With a null root, the layout attributes on the row's root view are not resolved
			// against any parent.
			view = inflater.inflate(R.layout.list_item_upcoming_ipo, null);
		} else {
			view = convertView;
		}
		
		final RelativeLayout showMore = (RelativeLayout) view.findViewById(R.id.layout_upcoming_ipo_show_more);
		final FrameLayout ipoDetails = (FrameLayout) view.findViewById(R.id.layout_upcoming_ipo_ipo_details);
		final TextView textViewApplDate = (TextView) view.findViewById(R.id.text_view_application_start_date);
		final TextView textViewTitle = (TextView) view.findViewById(R.id.text_view_upcoming_ipo_title);
		final TextView textViewOfferingFromDate = (TextView) view.findViewById(R.id.text_view_upcoming_ipo_offering_period_from_date);
		final TextView textViewOfferingToDate = (TextView) view.findViewById(R.id.text_view_upcoming_ipo_offering_period_to_date);
		final TextView textViewOfferingPrice = (TextView) view.findViewById(R.id.text_view_upcoming_ipo_offering_price);
		final TextView textViewListingDate = (TextView) view.findViewById(R.id.text_view_upcoming_ipo_listing_date);
		final TextView textViewLoanRate = (TextView) view.findViewById(R.id.text_view_upcoming_ipo_ipo_loan_rate);
		final TextView textViewLotSize = (TextView) view.findViewById(R.id.text_view_upcoming_ipo_lot_size);
		final TextView textViewCurrency = (TextView) view.findViewById(R.id.text_view_upcoming_ipo_currency);
		final TextView textViewOusShare = (TextView) view.findViewById(R.id.text_view_upcoming_ipo_no_of_offer_shares);
		final TextView textViewHkOuShare = (TextView) view.findViewById(R.id.text_view_upcoming_ipo_no_of_HK_offer_shares);
		final TextView textViewSponsors = (TextView) view.findViewById(R.id.text_view_upcoming_ipo_sponsors);
		final ImageView imageViewClose = (ImageView) view.findViewById(R.id.image_view_upcoming_ipo_close_details);
		final Button buttonApply = (Button) view.findViewById(R.id.button_upcoming_ipo_apply);
		
		PlainIntentO item = getItem(position);
		// formatting-application-dates
		try {
			// aa0 is expected as yyyyMMdd and shown as yyyy/MM/dd; a value that fails to parse is
			// shown unchanged instead.
			DateFormat df = new SimpleDateFormat("yyyyMMdd");
	        Date applDate = df.parse( item.getStringExtra("aa0") );
	        textViewApplDate.setText(new SimpleDateFormat("yyyy/MM/dd").format(applDate));
		} catch (ParseException e) {
			e.printStackTrace();
			textViewApplDate.setText(item.getStringExtra("aa0"));
		}
		// A null aa2 becomes an empty string, leaving the title as aa1 plus a trailing space.
		textViewTitle.setText(item.getStringExtra("aa1") + " " + (item.getStringExtra("aa2")==null?"": item.getStringExtra("aa2")));
		textViewOfferingFromDate.setText(item.getStringExtra("aa3"));
		textViewOfferingToDate.setText(item.getStringExtra("aa4"));
		textViewOfferingPrice.setText(item.getStringExtra("aa7"));
		textViewListingDate.setText(item.getStringExtra("aa8"));
		// Uses the double's default string form, so 3.5 shows as 3.5% p.a and the default as 0.0%
		// p.a.
		textViewLoanRate.setText(item.getDoubleExtra("aa9",0.0) + "% p.a");
		textViewLotSize.setText(Util.formatNumberSigned(item.getLongExtra("aa10",0),1, true, 0));
		textViewCurrency.setText(item.getStringExtra("aa11"));
		// A NaN share count is replaced by 0 before rounding to two decimals; aa14 below follows
		// the same rule.
		if(!Double.isNaN(item.getDoubleExtra("aa15",0f))){
			textViewOusShare.setText(Util.formatWithDecimals(Util.roundToBigDecimal(item.getDoubleExtra("aa15",0f), 2).doubleValue(),2));
		}else{
			textViewOusShare.setText(Util.formatWithDecimals(Util.roundToBigDecimal(0.0, 2).doubleValue(),2));
		}
		if(!Double.isNaN(item.getDoubleExtra("aa14",0f))){
			textViewHkOuShare.setText(Util.formatWithDecimals(Util.roundToBigDecimal(item.getDoubleExtra("aa14",0f), 2).doubleValue(),2));
		}else{
			textViewHkOuShare.setText(Util.formatWithDecimals(Util.roundToBigDecimal(0.0, 2).doubleValue(),2));
		}
		
		String spons = "";
		// Sponsors arrive comma-separated and are shown one per line, so A,B,C becomes three
		// lines; spaces after commas are kept.
		if(item.getStringExtra("aa16")!=null && !item.getStringExtra("aa16").isEmpty()){
			String[] split = item.getStringExtra("aa16").split(",");
			if( split.length > 0 ){
				for(int k=0;k<split.length;k++){
					spons += split[k];
					if(k==split.length-1){
						break;
					}else{
						spons+="\n";
					}
				}
			}else{
				// split drops trailing empty strings, so a value made only of commas such as ",,"
				// yields an empty array and is shown raw here.
				spons = item.getStringExtra("aa16");
			}
		}
		textViewSponsors.setText(spons);
		
		// Recycled rows carry the previous row's visibility, so both panels are set from
		// expandedPositions on every bind.
		if (expandedPositions.contains(position)) {
			ipoDetails.setVisibility(View.VISIBLE);
			showMore.setVisibility(View.GONE);
		} else {
			ipoDetails.setVisibility(View.GONE);
			showMore.setVisibility(View.VISIBLE);
		}
		// The tag is the only link from the shared listener back to this row.
		buttonApply.setTag(position);
		buttonApply.setOnClickListener(clickListener);
		
		imageViewClose.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ipoDetails.setVisibility(View.GONE);
				showMore.setVisibility(View.VISIBLE);
				// Each Integer entry is unboxed for the == test against position, so values, not
				// references, are compared.
				for (int i = 0; i < expandedPositions.size(); i++) {
					if (expandedPositions.get(i) == position) {
						expandedPositions.remove(i);
					}
				}
			}
		});
		
		showMore.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ipoDetails.setVisibility(View.VISIBLE);
				showMore.setVisibility(View.GONE);
				// The contains check keeps each position in the list once, which lets the close
				// loop above remove a single entry.
				if (!expandedPositions.contains(position)) {
					expandedPositions.add(position);
				}
			}
		});
		
		return view;
	}

}
