/*
 * Renders the header rows of a sectioned list with a future's description, last price, change and
 * percentage change, taken from the ExtendedMarketIntent stored as that section's header.
 * Sectioning and the data rows come from SectionedListAdapter2, and this class only overrides
 * bindRow. The arrow image and changeColor both depend on Util.signMultiplier and Util.themeIndex,
 * so rising and falling values always get matching arrow and colour pairs.
 */
package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.cms.R.ViewIds;
import com.valletro.mwinner.Util;
import app.model.DefaultMarketIntent;
import app.model.ExtendedMarketIntent;
import app.theme.ResourceIdSets;

/**
 * Sectioned adapter whose headers show the latest price of a future
 * 
 *
 */
public class FutureSearchAdapter extends SectionedListAdapter2<DefaultMarketIntent, ExtendedMarketIntent> {

	/**
	 * Creates a FutureSearchAdapter for a specified Context with specified Adapter
	 * 
	 * @param context Context for this adapter
	 * @param wrappedAdapter adapter to be set as data source of this adapter
	 */
	public FutureSearchAdapter(Context context, ListAdapter wrappedAdapter) {
		// Passes the future header layout, which bindRow below inflates in place of the base
		// header layout.
		super(context, wrappedAdapter, R.layout.list_item_header_future_latest_search);
	}
	
	@Override
	protected View bindRow(int index, View v, ViewGroup parent) {
		
		// Inflates only when no recycled header view is offered; a recycled one is rebound in
		// place.
		if (v == null) {
			v = inflater.inflate(this.headerLayout, parent, false);
		}

		// The header item is the section header whose key is the last one at or before index.
		ExtendedMarketIntent marketInfo = getHeaderItem(index);
		
		TextView textViewDesp = (TextView) v.findViewById(ViewIds.text_view_desp);
		textViewDesp.setText(marketInfo.getStringExtra("desp"));
		
		double dblLast = marketInfo.getFloatExtra("last", 0);
		double dblChange = marketInfo.getFloatExtra("change", 0);
		double dblPctChange = marketInfo.getFloatExtra("pct_change", 0);
		int changeColor = changeColor(dblChange);
		int arrowImageResourceId = R.color.transparent;
		
		// With signMultiplier 1, a rise shows the primary up arrow and a fall the secondary down
		// arrow; any other value swaps primary and secondary; zero change keeps the transparent
		// image.
		if (Util.signMultiplier == 1) {
			if (dblChange > 0) {
				arrowImageResourceId = ResourceIdSets.upArrowPrimaryIds[Util.themeIndex];
			} else if (dblChange < 0) {
				arrowImageResourceId = ResourceIdSets.downArrowSecondaryIds[Util.themeIndex];
			}
		} else {
			if (dblChange > 0) {
				arrowImageResourceId = ResourceIdSets.upArrowSecondaryIds[Util.themeIndex];
			} else if (dblChange < 0) {
				arrowImageResourceId = ResourceIdSets.downArrowPrimaryIds[Util.themeIndex];
			}
		}

		TextView textViewLast = (TextView) v.findViewById(ViewIds.text_view_last);
		textViewLast.setText(Util.formatNumberWithDoubles(dblLast, 1, true, 2, true, 0, 0, ""));
		textViewLast.setTextColor(changeColor);

		ImageView imageViewArrow = (ImageView) v.findViewById(ViewIds.image_view_arrow);
		imageViewArrow.setImageResource(arrowImageResourceId);
		
		TextView textViewChange = (TextView) v.findViewById(ViewIds.text_view_change);
		textViewChange.setText(Util.formatNumberPlain(dblChange, true, 2));
		textViewChange.setTextColor(changeColor);
		
		TextView textViewPctChange = (TextView) v.findViewById(ViewIds.text_view_pct_change);
		// The sign is dropped before formatting, so a pct_change of -1.23 is formatted from 1.23,
		// and direction is conveyed only by the arrow and colour.
		textViewPctChange.setText("(" + Util.formatNumberFixed(Math.abs(dblPctChange), 2) + "%)");
		textViewPctChange.setTextColor(changeColor);
		return v;
	}
	
	/**
	 * Retrieves the text color for the last price and the change values
	 * 
	 * @param dblChange change to be analyzed for color retrieval
	 * @return the color appropriate to the change
	 */
	protected int changeColor(double dblChange) {
		// Mirrors the arrow choice: with signMultiplier 1, a change of 0.5 gets the primary colour
		// and -0.5 the secondary; zero always gets the neutral colour.
		if (Util.signMultiplier == 1) {
			if (dblChange > 0.0) {
				return this.getContext().getResources().getColor(ResourceIdSets.primaryColorIds[Util.themeIndex]);
			} else if (dblChange < 0.0) {
				return this.getContext().getResources().getColor(ResourceIdSets.secondaryColorIds[Util.themeIndex]);
			} else {
				return this.getContext().getResources().getColor(ResourceIdSets.neutralColorIds[Util.themeIndex]);
			}
		} else {
			if (dblChange > 0.0) {
				return this.getContext().getResources().getColor(ResourceIdSets.secondaryColorIds[Util.themeIndex]);
			} else if (dblChange < 0.0) {
				return this.getContext().getResources().getColor(ResourceIdSets.primaryColorIds[Util.themeIndex]);
			} else {
				return this.getContext().getResources().getColor(ResourceIdSets.neutralColorIds[Util.themeIndex]);
			}
		}
	}
	
}
