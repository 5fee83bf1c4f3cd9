package app.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import com.valletro.cms.R;
import com.valletro.cms.R.ViewIds;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.NavigableSet;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Merges header rows of type T into a wrapped adapter. The sections keys are the flattened
 * positions of headers, so each wrapped row is shifted by the number of headers before it. Y is
 * the element type added to the innermost ArrayAdapter.
 */
public class SectionedListAdapter2<Y, T> extends BaseAdapter implements
		SectionHeaderAdapter<T>, WrapperListAdapter {
    
	public final String className = this.getClass().getCanonicalName();

	/***************************
	 * F I E L D S
	 ***************************/

	/**
	 * {@link LayoutInflater} instance variable
	 */
	protected LayoutInflater inflater;

	/**
	 * headerLayout instance variable
	 */
	protected int headerLayout;

	/**
	 * sections instance variable
	 */
	private SortedMap<Integer, T> sections = new TreeMap<Integer, T>();

	/**
	 * Wrapped Adapter instance variable
	 */
	private ListAdapter wrappedAdapter;

	/**
	 * Held weakly, so getContext returns null once the context has been collected.
	 */
	private WeakReference<Context> contextRef;

	/***************************
	 * C O N S T R U C T O R
	 ***************************/

	/**
	 * SectionedListAdapter Constructor
	 * 
	 * @param context
	 *            activity context
	 * @param wrappedAdapter
	 *            wrapped adapter
	 */
	public SectionedListAdapter2(Context context, ListAdapter wrappedAdapter) {
		this(context, wrappedAdapter, R.layout.list_item_header);
	}

	public SectionedListAdapter2(Context context,
			ListAdapter wrappedAdapter, int resID) {

		this.contextRef = new WeakReference<Context>(context);
		this.inflater = LayoutInflater.from(context);
		this.wrappedAdapter = wrappedAdapter;
		this.headerLayout = resID;
	}
	
	@SuppressWarnings("unchecked")
	public void addItems(Collection<? extends Y> items) {
		ListAdapter adapter = wrappedAdapter;
		
		// Unwraps nested wrappers down to the innermost adapter. Items are added only when that
		// adapter is an ArrayAdapter and are otherwise dropped. Added rows do not move header
		// positions.
		while (adapter instanceof WrapperListAdapter) {
			adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
		}
		
		if (adapter instanceof ArrayAdapter) {
			for (Y item : items) {
				((ArrayAdapter<Y>)adapter).add(item);
			}
		}
	}
	
	@Override
	public boolean isSectionHeader(int position) {
	    return sections.containsKey(position);
	}
	@Override
	public int resolveSection(int realIndex, int destSection){		
		// A header position maps to its own section. Other rows are delegated to a wrapped
		// SectionHeaderAdapter, offset by this adapter's section count.
		int sectionId = getSectionForPosition(realIndex);
		if (sectionId == destSection)
			return sectionId;
		
		int wrappedPosition = toWrappedPosition(realIndex);
		
		if(wrappedPosition < 0){			
			return sectionId;
		}
		
		if(wrappedAdapter instanceof SectionHeaderAdapter){
			SectionHeaderAdapter h = (SectionHeaderAdapter) wrappedAdapter;			
			int sections = this.sections.size();
			sectionId = sections + h.resolveSection(wrappedPosition,  destSection - sections);			 
		}
		return sectionId;		
	}

	public void setHeaderLayout(int layoutResID) {
		headerLayout = layoutResID;

	}
	
	@Override
	public final View getRowView(int position, View convertView, ViewGroup parent){
		
		// Rows that are headers of a wrapped SectionHeaderAdapter are built by that adapter first.
		// The result is bound again here only when it is null and the divider type is non-zero.
		if(!isSectionHeader(position) 
				&& wrappedAdapter instanceof SectionHeaderAdapter
				&& ((SectionHeaderAdapter) wrappedAdapter).isSectionHeader(toWrappedPosition(position))){
			convertView = ((SectionHeaderAdapter) wrappedAdapter)
					.getRowView(toWrappedPosition(position), convertView,
							parent);
		}
		return isSectionHeader(position) || (convertView == null && getDividerType(position) != 0) 
				? bindRow(position, convertView, parent)
				: convertView;
	}

	@Override
	public int getTotalCount(){
		int count = sections.size();
		if(wrappedAdapter instanceof SectionHeaderAdapter){
			count += ((SectionHeaderAdapter) wrappedAdapter).getTotalCount();
		}		
		return count;
	}
	
	/**
	 * With headers at 2 and 5, wrapped row 4 sits at flattened position 6 (rows 0 and 1, header,
	 * rows 2 and 3, header, row 4). Adding virtual 4 finds one header before 4 and shifts to 5. No
	 * header lies in [4,5), so the loop stops at 5, which is a header, and the result becomes 6.
	 * Headers added at the same virtual position stack in insertion order.
	 */
	@Override
	public void addSection(int section, T header) {

		// given section is virtual, and may exceed the wrapped adapter's count
		if (section > wrappedAdapter.getCount())
			section = wrappedAdapter.getCount();

		// find the actual section index corresponding to the given virtual
		// section, also counting the headers passed over by each shift
		int headersBefore = sections.headMap(section).size();
		while (true) {
			int previous = section;
			section += headersBefore;
			if (section - previous <= 0)
				break;
			headersBefore = sections.subMap(previous, section).size();
		}

		// increment until the actual section index isn't a header
		while (isSectionHeader(section))
			section += 1;

		// find all section headers after the given section, last one first
		NavigableSet<Integer> keySet = new TreeSet<Integer>(sections.tailMap(
				section).keySet()).descendingSet();

		// increment those section headers by one
		for (int key : keySet) {
			// Runs from the highest key down, so each header moves into a key just vacated.
			// Ascending order would overwrite the next header.
			sections.put(key + 1, sections.remove(key));
		}

		// place the new section header at the given position
		sections.put(section, header);

	}

	@Override	
	public int getCount() {
		return wrappedAdapter.getCount() + sections.size();
	}

	@Override
	public Object getItem(int position) {
		if (isSectionHeader(position))
			return sections.get(position);
		else
			return wrappedAdapter.getItem(toWrappedPosition(position));
	}

	@Override
	public long getItemId(int position) {
		// Ids are flattened positions, so they change whenever a section is added.
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		if (isSectionHeader(position)) {
			return getHeaderViewType(position);
		} else {
			// Wrapped types are offset by the header type count, so getHeaderViewType must stay
			// below getHeaderViewTypeCount.
			return getHeaderViewTypeCount()
					+ wrappedAdapter.getItemViewType(toWrappedPosition(position));
		}
	}

	@Override
	public int getPositionForSection(int section) {
		// without a header at position 0, section 0 holds the rows above the first header
		section -= (sections.containsKey(0) ? 0 : 1);

		// With headers at 3 and 7 and none at 0, section 1 gives 3 and section 0 gives -1. A
		// section past the last header throws ArrayIndexOutOfBoundsException.
		if (section < 0)
			return -1;

		Object[] array = sections.keySet().toArray();

		// find, and return, the current flattened adapter position
		return (Integer) array[section];
	}

	@Override
	public int getSectionForPosition(int position) {

		// With headers at 3 and 7, position 5 gives 1 + 1 - 1 = 1, position 3 gives 0 + 1 - 0 = 1,
		// and position 0 gives 0.
		return (sections.headMap(position).size() + (sections
				.containsKey(0) ? 0 : 1))
				- (isSectionHeader(position) ? 0 : 1);
	}

	@Override
	public Object[] getSections() {
		return sections.values().toArray();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

			// Header and row views carry different view types, so a recycled header view is never
			// passed to the wrapped adapter.
			if(isSectionHeader(position)){
				return getRowView(position, convertView, parent);
			}
			return wrappedAdapter.getView(toWrappedPosition(position),
					convertView, parent);			
	}

	@Override
	public int getViewTypeCount() {
		return getHeaderViewTypeCount() + wrappedAdapter.getViewTypeCount();
	}

	@Override
	public ListAdapter getWrappedAdapter() {
		return wrappedAdapter;
	}

	/**
	 * Unlike clearSections, this also empties the innermost ArrayAdapter. Any other kind of
	 * wrapped adapter keeps its rows.
	 */
	public void clearAll() {
		this.clearSections();
		
		ListAdapter adapter = wrappedAdapter;
		while (adapter instanceof WrapperListAdapter) {
			adapter = ((WrapperListAdapter) adapter).getWrappedAdapter();
		}
		
		if (adapter instanceof ArrayAdapter) {
			((ArrayAdapter<?>)adapter).clear();
		}
	}
	
	@Override
	public int getDividerType(int realIndex) {
		// 0 when no header lies above, 2 before the next section, otherwise 1
		// unless the wrapped adapter gives its own type
		int section = getSectionForPosition(realIndex);
		if(realIndex + 1 < getCount()){
			int nextSection = getSectionForPosition(realIndex + 1);
			if(section != nextSection){
				return sections.headMap(realIndex + 1).size() > 0 ? 2 : 0;
			}
			if(wrappedAdapter instanceof SectionHeaderAdapter){
				int type = ((SectionHeaderAdapter)wrappedAdapter).getDividerType(toWrappedPosition(realIndex));
				if(type != 0)
				{
					return type;
				}
			}
		}
		return sections.headMap(realIndex + 1).size() > 0 ? 1 : 0;
	}

	@Override
	public boolean isEmpty() {

		// Headers alone keep the adapter non-empty.
		return wrappedAdapter.isEmpty() && sections.isEmpty();
	}

	@Override
	public boolean isEnabled(int position) {
		if (isSectionHeader(position))
			return false;
		else
			return wrappedAdapter.isEnabled(toWrappedPosition(position));
	}

	public void clearSections() {
		sections.clear();
	}

	public ListAdapter getAdapterFor(int i) {
		return wrappedAdapter;
	}

	
	public Context getContext(){
		return this.contextRef.get();
	}

	/**
	 * Retrieves header item at a given position.
	 *
	 * This method is called by {@link #bindRow(int, View, ViewGroup)} only.
	 *
	 * @param position
	 *            Position in the overall header view.
	 * @return Header item representing the section under the given position.
	 */
	protected T getHeaderItem(int position) {
		// Picks the nearest header at or before position. lastKey throws NoSuchElementException
		// when there is none.
		int section = sections.headMap(position + 1).lastKey();
	    return sections.get(section);	
	}

	/**
	 * Initializes and returns a header items row view at a given position as
	 * per {@link #headerLayout}.
	 *
	 * If this method is overridden, it is likely the default one for
	 * {@link #getHeaderItem(int)} should also be.
	 *
	 * @param position
	 *            Position in the overall header view.
	 * @param v
	 *            Pass-through of {@link #getView(int, View, ViewGroup)}.
	 * @param parent
	 *            Pass-through of {@link #getView(int, View, ViewGroup)}.
	 * @return List's row view.
	 */
	protected View bindRow(int position, View v, ViewGroup parent) {

		if (v == null) {
			v = inflater.inflate(headerLayout, parent, false);
		}

		Object obj = getHeaderItem(position);
		if(obj instanceof String){
			String headerString = "";
			try {
				headerString = obj.toString();

				// A String header is split on ';' into title, subtitle, indicator, image resource
				// id as a decimal int, and description. A missing indicator, image or description
				// hides its view. A fourth part that is not a number throws NumberFormatException,
				// which the catch below does not take.
				String[] texts = headerString.split(";");

				TextView textView = (TextView) v
						.findViewById(ViewIds.text_view_header);
				textView.setText(texts[0]);
				// Only titles longer than 40 characters switch to the fixed size.
				if (texts[0].length() > 40)// force universal header text size
											// for tradable stock
					textView.setTextSize(
							TypedValue.COMPLEX_UNIT_PX,
							this.getContext().getResources()
									.getDimensionPixelSize(
											R.dimen.tradable_stock_header_text_size));

				if (texts.length > 1) {
					textView = (TextView) v
							.findViewById(ViewIds.text_view_sub_title);
					textView.setText(texts[1]);
				} else {
					textView = (TextView) v
							.findViewById(ViewIds.text_view_sub_title);
					if (textView != null)
						textView.setText("");
				}
				textView = (TextView) v
						.findViewById(ViewIds.text_view_news_indicator);
				if (textView != null) {
					if (texts.length > 2) {
						textView.setText(texts[2]);
						// Indicators longer than one character use the smaller size.
						if (texts[2].length() > 1)
							textView.setTextSize(
									TypedValue.COMPLEX_UNIT_PX,
									this.getContext().getResources()
											.getDimensionPixelSize(
													R.dimen.news_indicator_header_text_size_small));
						else
							textView.setTextSize(
									TypedValue.COMPLEX_UNIT_PX,
									this.getContext().getResources()
											.getDimensionPixelSize(
													R.dimen.news_indicator_header_text_size));
						textView.setVisibility(View.VISIBLE);
					} else {
						textView.setVisibility(View.GONE);
					}
				}

				ImageView imageView = (ImageView) v
						.findViewById(ViewIds.image_view_header);
				if (imageView != null) {
					if (texts.length > 3) {
						imageView.setImageResource(Integer
								.parseInt(texts[3]));
						imageView.setVisibility(View.VISIBLE);
					} else {
						imageView.setVisibility(View.GONE);
					}
				}

				textView = (TextView) v
						.findViewById(ViewIds.text_view_header_desp);
				if (textView != null) {
					if (texts.length > 4) {
						textView.setText(texts[4]);
						textView.setVisibility(View.VISIBLE);
					} else {
						textView.setVisibility(View.GONE);
					}
				}

			} catch (ClassCastException e) {
				e.printStackTrace();
			}
			
		}else if(obj instanceof SpannableString[]){			
			SpannableString []items = (SpannableString[])obj;
			// Array headers fill only the title and subtitle. Other views keep whatever the layout
			// or a previous bind left.
			if(items.length > 0){
				TextView textView = (TextView) v
						.findViewById(ViewIds.text_view_header);
				textView.setText(items[0]);					
			}
			if(items.length > 1){
				TextView textView = (TextView) v
						.findViewById(ViewIds.text_view_sub_title);
				textView.setText(items[1]);					
			}			
		}
		// set visibility

		v.setVisibility(View.VISIBLE);
		return v;
	}

	/**
	 * Returns the integer representing the {@link #getItemViewType(int) view
	 * type} for header rows.
	 *
	 * The default implementation simply returns 0. Sub-classes must override
	 * this if they are using multiple {@link #getViewTypeCount() view type
	 * counts} in their wrapped adapters.
	 *
	 * @param position
	 *            Position in the overall header view.
	 * @return int representing header view type.
	 */
	public int getHeaderViewType(int position) {
		return 0;
	}

	/**
	 * Returns total number of {@link #getItemViewType(int) view types} used in
	 * headers rows.
	 *
	 * The default implementation simply returns 1. Sub-classes must override
	 * this if they are using multiple {@link #getViewTypeCount() view type
	 * counts} in their wrapped adapters.
	 *
	 * @return int representing total number of header view types.
	 */
	public int getHeaderViewTypeCount() {
		return 1;
	}

	/**
	 * With headers at 2 and 5, position 6 maps to wrapped 4. A header position maps to -1.
	 */
	public int toWrappedPosition(int position) {
		if (isSectionHeader(position))
			return -1;
		else
			return position - sections.headMap(position).size();
	}


}
