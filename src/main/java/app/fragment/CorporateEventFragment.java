/*
 * Shows a list of corporate events in one of two modes: latest mode, with no stock code, and
 * search mode, for a single stock code. toggleLatest and toggleSearch set the mode flags and the
 * data type for the chosen filter, then call obtainData, which sends a request through
 * MainActivity with this fragment as the callback. onResponse replaces mEvents, rebuilds the
 * sectioned list with one header per SECTION_HEADER_FORMAT date, and in latest mode scrolls to the
 * section nearest to now. mStockCode, mFilterIndex and the mode flags are shared by all these
 * paths. bindListeners needs the views from createView and the adapters from initViews, and its
 * call to toggleLatest makes the first fetch.
 */
package app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import app.adapter.CorporateEventAdapter;
import app.adapter.PopupListAdapter;
import app.adapter.SectionedListAdapter2;
import app.config.DateFormats;
import app.data.SearchHistoryIntent;
import app.dialog.StockInputDialogFragment;
import app.model.CorporateEvent;
import app.model.PairedFlagIntent;
import app.model.Response;

public class CorporateEventFragment extends BaseFragment implements
                                                         View.OnClickListener,
                                                         StockInputDialogFragment.SelectionListener,
                                                         AdapterView.OnItemClickListener
{

    /**
     * Indexed by mFilterIndex, in the same order as the five titles added in initViews, so picking
     * the second title (index 1) sends data type 3.
     */
    private static final int [] DATA_TYPES = new int [] {1,3,2,5,4};

    /**
     * Gives a six-digit year and month string; obtainData always sends the current month.
     */
    private static final SimpleDateFormat REQUEST_DATE_FORMAT = new SimpleDateFormat( "yyyyMM" );

    /**
     * Wraps the event list; sectionAdapter below wraps this adapter and adds date header rows
     * between events.
     */
    private CorporateEventAdapter 		 			eventAdapter;
    private ArrayList<CorporateEvent>                mEvents;
    private SectionedListAdapter2<CorporateEvent,String> 	sectionAdapter;
    /**
     * The activity's settings, read in onClick to choose which quote page to open.
     */
    private SearchHistoryIntent mPreferences;

    private SimpleDateFormat mMonthFormat;

    private TextView mDateText;
    private TextView mHeaderText;
    private TextView mInputText;
    private TextView mTypeText;
    private TextView mCodeText;
    private ListView mBounceListView;
    private LinearLayout mEventListLayout;
    private LinearLayout mHeaderLayout;
    private LinearLayout mBounceListLayout;

    private TextView mInputHint;
    private ImageView mInputCancel;

    private PopupListAdapter mPopupAdapter;
    private ArrayList<String> mPopupItems;
    private ListView mPopupListView;

    /**
     * Zero means no stock is chosen; onCodeSelected and onItemClick use it to choose latest mode
     * over search mode.
     */
    private int mStockCode;
    /**
     * Set by obtainData to 3 with full access and 1 otherwise; onResponse maps it to the header
     * text in search mode.
     */
    private int mPeriod;
    private int mDataType;
    private int mHeaderLayoutRes;
    private ArrayList<String> mFilterTitles;
    /**
     * Shared index into both mFilterTitles and DATA_TYPES.
     */
    private int mFilterIndex;
    /**
     * Mode flags: toggleLatest and toggleSearch each set one of mIsLatest and mIsSearch and clear
     * the other two flags.
     */
    private boolean mIsSearch;
    private boolean mIsFiltered;
    private boolean mIsLatest;
    private View mPopupView;

    /**
     * Walks the list and copies each run of adjacent events with equal event_date into the result,
     * appending runs in the order they occur. Because runs are never merged, the output keeps the
     * input order: dates A, A, B, A come back as A, A, B, A.
     */
    private ArrayList<CorporateEvent> groupByEventDate( ArrayList<CorporateEvent> allEvents ) {

        ArrayList<CorporateEvent> groupedEvents = new ArrayList<CorporateEvent>();
        ArrayList<CorporateEvent> currentGroup = new ArrayList<CorporateEvent>();

        // An empty or one-item list is returned as the same object, not as a copy.
        if ( allEvents.size() <= 1 ) {

            return allEvents;
        }

        CorporateEvent prevEvent = allEvents.get(0);

        currentGroup.add( prevEvent );

        // Starts at the second event because the first one already seeds currentGroup; the loop
        // only runs when the list has at least two items.
        for ( int i = 1; i != allEvents.size(); i++ ) {

            CorporateEvent event = allEvents.get(i);

            if ( prevEvent.getLongExtra( "event_date", 0 ) == event.getLongExtra( "event_date", 0 ) ) {

                currentGroup.add( event );
            } else {

                // A date change ends the current run, so it is flushed before the new event starts
                // the next one.
                groupedEvents.addAll( currentGroup );
                currentGroup.clear();

                currentGroup.add( event );
            }

            // The loop has no flush after it, so the last run is flushed on the last pass. With
            // two events of the same date, i = 1 adds the second event, then 1 + 1 == 2 flushes
            // both.
            if ( i + 1 == allEvents.size() ) {

                groupedEvents.addAll( currentGroup );
            }

            prevEvent = event;
        }

        return groupedEvents;
    }

    /**
     * Fills the request with the current month, data type, stock code and access-based period,
     * sends it, and shows a loading dialog that onResponse hides. It then calls onRequestPrepared
     * directly with the same request.
     */
    private void obtainData() {

        Util.logMessage( className, "obtainData mStockCode:" + mStockCode );

        PairedFlagIntent intent = getFirstRequest();
        MainActivity activity = ( MainActivity ) getActivity();

        intent.putExtra( "date", REQUEST_DATE_FORMAT.format( new Date( System.currentTimeMillis() ) ) );
        intent.putExtra( "data_type", mDataType );
        intent.putExtra( "code", mStockCode );
        // Full access asks for three periods of data, any other access for one; onResponse turns
        // these values into the 3-year or 1-year header.
        if ( activity.hasFullAccess() ) {

            mPeriod = 3;
        } else {

            mPeriod = 1;
        }

        intent.putExtra( "period", mPeriod );

        activity.sendRequest( intent, this );
        activity.showLoadingDialogOnUiThread();

        onRequestPrepared( intent );
    }

    /**
     * Switches to latest mode: hides the stock header, keeps the current filter title, removes the
     * list padding, and turns off the adapter's date grouping before fetching. In this class it is
     * reached only when mStockCode is 0, so the request carries code 0.
     */
    private void toggleLatest() {

        Util.logMessage( className, "toggleLatest mStockCode:" + mStockCode );

        mIsLatest = true;
        mIsFiltered = false;
        mIsSearch = false;

        mHeaderText.setText( R.string.corporate_event_1_month );
        mHeaderLayout.setVisibility( View.GONE );
        mDateText.setText( mFilterTitles.get( mFilterIndex ) );

        // Keeps the data type in step with the filter, since obtainData sends mDataType.
        mDataType = DATA_TYPES[mFilterIndex];

        mBounceListLayout.setPadding( 0, 0, 0, 0 );
        eventAdapter.setDisplayMode( 0 );
        eventAdapter.setGroupByDate( false );
        obtainData();
    }

    /**
     * Switches to search mode for mStockCode. It writes the code into the input as five digits,
     * then fetches only if the input is not empty; an empty input clears the list instead.
     */
    private void toggleSearch() {

        Util.logMessage( className, "toggleSearch mStockCode:" + mStockCode );

        mIsLatest = false;
        mIsFiltered = false;
        mIsSearch = true;

        mDateText.setText( mFilterTitles.get( mFilterIndex ) );

        mDataType = DATA_TYPES[mFilterIndex];

        mInputText.setText( Util.formatNumberNoGrouping( mStockCode, 5, false ) );
        mBounceListLayout.setPadding( getActivity().getResources().getDimensionPixelSize( R.dimen.corporate_event_bounce_list_padding ), 0, getActivity().getResources().getDimensionPixelSize( R.dimen.corporate_event_bounce_list_padding ), 0 );
        eventAdapter.setGroupByDate( true );
        // The first filter (all events) uses display mode 2; every other filter uses 3.
        if ( mFilterIndex == 0 ) {

            eventAdapter.setDisplayMode( 2 );
        } else {

            eventAdapter.setDisplayMode( 3 );
        }

        // Without input there is nothing to search, so the list is emptied and no request is sent.
        if ( mInputText.getText().toString().equals( "" ) ) {
            sectionAdapter.clearAll();
            mEvents.clear();
            sectionAdapter.addItems( mEvents );
            sectionAdapter.notifyDataSetChanged();
        } else {

            // The code is read back from the input text; Integer.parseInt throws if the trimmed
            // text is not a plain integer.
            mStockCode	= Integer.parseInt( mInputText.getText().toString().trim() );
            mDataType   = DATA_TYPES[mFilterIndex];

            obtainData();
        }
    }

    /**
     * Keyword selections are ignored; only code selections drive this fragment.
     */
    @Override
    public boolean onKeywordSelected( String keyword ) {

        return false;
    }

    /**
     * Handles every request this fragment sends. It hides the loading dialog, clears the list on a
     * nonzero status, and otherwise rebuilds the list, headers and sections from the response
     * body.
     */
    @Override
    public void onResponse( Response result ) {
        ( ( MainActivity ) getActivity() ).hideLoadingDialogOnUiThread();

        // A missing status defaults to 5, so it counts as a failure like any other nonzero value.
        int status = result.getIntExtra("status", 5);

        if ( status != 0 ) {
            sectionAdapter.clearAll();
            mEvents.clear();
            sectionAdapter.addItems(mEvents);
            sectionAdapter.notifyDataSetChanged();
            // In search mode a failure also hides the stock header and puts the code back in the
            // input.
            if (mIsSearch) {

                mHeaderLayout.setVisibility(View.GONE);
                mInputText.setText(Util.formatNumberNoGrouping(mStockCode, 5, false));
            }
            return;
        }

        mEvents = result.getParcelableArrayListExtra("body");
        eventAdapter.setSelectedPosition( mEvents.size() );
        sectionAdapter.clearAll();

        // Date grouping runs only outside search mode, where toggleSearch has the adapter group by
        // date instead.
        if (mIsLatest || mIsFiltered) {

            mEvents = groupByEventDate(mEvents);
        }

        sectionAdapter.addItems(mEvents);
        // Epoch zero acts as the previous header date, so the first event starts a section unless
        // its date formats to the same header text as epoch zero.
        Date validDate = new Date( 0 );

        if ( mIsSearch ) {

            // Periods other than 1 and 3 leave the header text unchanged.
            switch( mPeriod ) {

                case 1:
                    mHeaderText.setText( R.string.corporate_event_1_year );
                    break;
                case 3:
                    mHeaderText.setText( R.string.corporate_event_3_year );
                    break;
            }

            // A search with code 0 throws away the data it received and shows an empty list with
            // the header hidden.
            if ( mStockCode == 0 ) {

                sectionAdapter.clearAll();
                mEvents.clear();
                sectionAdapter.addItems( mEvents );
                sectionAdapter.notifyDataSetChanged();

                mHeaderLayout.setVisibility( View.GONE );

                mInputText.setText( Util.formatNumberNoGrouping( mStockCode, 5, false ) );

                return;
            } else {

                mHeaderLayout.setVisibility( View.VISIBLE );
            }

            // The name comes from the first event; an empty body leaves it blank.
            mTypeText.setText( mEvents.isEmpty() ? "" : mEvents.get( 0 ).getStringExtra( "name" ) );

            mCodeText.setText( Util.formatNumberNoGrouping( mStockCode, 5, false ) );

            mInputText.setText( Util.formatNumberNoGrouping( mStockCode, 5, false ) );

            // onClick reads the code back from this tag to open the quote page; it is set only
            // here, where the header that holds this view is made visible.
            mCodeText.setTag( String.valueOf( mStockCode ) );

            sectionAdapter.setHeaderLayout( R.layout.list_item_corporate_event_section_header );
        } else {

            sectionAdapter.setHeaderLayout( R.layout.list_item_corporate_event_section_header );
        }

        // Sets the adapter again so the list picks up the new sections and header layout.
        mBounceListView.setAdapter(sectionAdapter);

        // Adds section headers and finds the list position of the event closest to now
        int position = 0;
        // Holds a list row position that counts header rows. It is assigned before the header
        // step, so it points at either the event or the header just before it; both belong to the
        // same section, which is all the scroll below uses.
        int latestItem = 0;
        long currentDate = System.currentTimeMillis();
        // 10,000,000,000 ms is about 115.7 days. Events farther than that from now are never
        // chosen, and latestItem then stays 0.
        long distance = 10000000000L;
        for (int i = 0; i < mEvents.size(); i++) {
            CorporateEvent event = mEvents.get(i);
            Date eventDate = new Date( event.getLongExtra( "event_date", 0 ) );

            // The strict comparison means that on a tie the earlier event in the list keeps the
            // slot.
            if ( Math.abs( currentDate - ( event.getLongExtra( "event_date", 0 ) + 43200000 ) ) < distance ) { // 43200000 = 12 hours

                distance = Math.abs( currentDate - ( event.getLongExtra( "event_date", 0 ) + 43200000 ) );
                latestItem = position;
            }

            // Each event is compared only with the last header date, so a date that comes back
            // after another date starts a second section with the same title.
            if ( ! DateFormats.SECTION_HEADER_FORMAT.format( eventDate ).equals( DateFormats.SECTION_HEADER_FORMAT.format( validDate ) ) ) {

                // The section is keyed by the event index i, while position counts rows. With
                // dates D1, D1, D2, the headers go at i = 0 and i = 2, and the rows run header,
                // event, event, header, event.
                sectionAdapter.addSection( i, DateFormats.SECTION_HEADER_FORMAT.format( eventDate ) );
                position++;
                validDate = eventDate;
            }
            position++;
        }

        // Only latest mode scrolls, to the first row of the section that holds the event nearest
        // to now.
        if ( mIsLatest ) {

            mBounceListView.setSelection( sectionAdapter.getPositionForSection( sectionAdapter.getSectionForPosition( latestItem ) ) );
        }
        sectionAdapter.notifyDataSetChanged();
    }

    /**
     * Code 0 keeps the current mode: latest if no stock is chosen, or a fresh search for the
     * current stock. A nonzero code becomes the stock and starts a search. It always returns true.
     */
    @Override
    public boolean onCodeSelected( int code ) {

        if ( code == 0 ) {

            if ( mStockCode == 0 ) {

                toggleLatest();
            } else {

                toggleSearch();
            }
        } else {

            mStockCode = code;

            toggleSearch();
        }

        return true;
    }

    /**
     * Only index 0 gets high part 32 and the language setting, which defaults to 2 here; other
     * indexes carry just the action.
     */
    @Override
    protected PairedFlagIntent createRequest(int index) {

        PairedFlagIntent request = new PairedFlagIntent();

        request.setAction( className );

        if ( index == 0 ) {

            request.setHighPart( 32 );

            request.putExtra( "language", ( ( MainActivity ) getActivity() ).getAppSettings().getIntExtra( "language", 2 ) );
        }

        return request;
    }

    /**
     * Acts only on requests marked with high part 32. Here the language defaults to 0, not the 2
     * used in createRequest. It passes the activity's placeholder text with "corpeventsearch"
     * appended to onPopupDismissed.
     */
    @Override
    public void onRequestPrepared( PairedFlagIntent request ) {

        if ( request.getHighPart() == 32 ) {

            MainActivity activity = ( MainActivity ) getActivity();
            int language = activity.getAppSettings().getIntExtra( "language", 0 );
            activity.onPopupDismissed( activity.getPlaceholderText( activity.hasFullAccess(), language ) + "corpeventsearch" );
        }
    }

    /**
     * Handles four views: the input opens the code dialog, the filter row opens the title popup at
     * the current index, the code text opens a quote page, and the cancel icon returns to latest
     * mode.
     */
    @Override
    public void onClick( View v ) {
        MainActivity mainActivity = ( MainActivity ) getActivity();
        switch ( v.getId() ) {

            case R.id.text_view_input  :
                ( ( MainActivity  ) getActivity() ).showSelectionDialog( ( TextView ) v, this, 5, false );
                break;
            case R.id.linear_layout_corporate_event_list :
                mPopupItems.clear();
                mPopupItems.addAll( mFilterTitles );
                mainActivity.showListPopupByRes( R.string.popup_window_desp, mPopupItems, this, mFilterIndex );
                break;
            case R.id.text_view_code :
                // Records the code as the latest search and last quote and saves the settings
                // before opening a page.
                String code = ( String ) v.getTag();
                mainActivity.getAppSettings().addLatestSearch( Integer.parseInt( code ) );
                mainActivity.getAppSettings().putExtra("last_quote", Integer.parseInt( code ) );
                AppSettingsStore.saveLatestSearch( mainActivity, mainActivity.getAppSettings() );
                int defaultQuoteType = mPreferences.getIntExtra( "default_quote_type", 2 );
                // Type 1 opens page 84 and type 2 opens page 0. Type 0 follows last_access_quote:
                // 1 opens page 84, anything else opens page 0. Any other value opens nothing.
                switch ( defaultQuoteType ) {

                    case 0:
                        if ( mPreferences.getIntExtra( "last_access_quote", 2 ) == 1 ) {

                            mainActivity.openPage( 84 );
                        } else {

                            mainActivity.openPage( 0 );
                        }
                        break;
                    case 1:
                        mainActivity.openPage( 84 );
                        break;
                    case 2:
                        mainActivity.openPage( 0 );
                        break;
                }
                break;
            // Clears mStockCode before calling onCodeSelected(0), so that call takes the
            // toggleLatest branch.
            case R.id.image_view_input_cancel:
                mInputText.setText("");
                mStockCode = 0;
                onCodeSelected(0);
                break;
        }
    }

    /**
     * A popup pick sets the filter index and reruns the current mode, latest or search, with the
     * new data type.
     */
    @Override
    public void onItemClick( AdapterView<?> parent, View target, int position, long id ) {
        ( ( MainActivity ) getActivity() ).dismissPopup();
        mFilterIndex = position;

        if ( mStockCode == 0 ) {

            toggleLatest();
        } else {

            toggleSearch();
        }
    }

    /**
     * Only looks up views; the popup content is inflated with no parent and is not attached here.
     */
    @Override
    protected View createView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        View view = inflater.inflate( R.layout.fragment_corporate_event, container, false );
        mDateText = ( TextView ) view.findViewById( R.id.text_view_corporate_event_date );
        mHeaderText = ( TextView ) view.findViewById( R.id.text_view_header );
        mInputText = ( TextView ) view.findViewById( R.id.text_view_input );
        mTypeText = ( TextView ) view.findViewById( R.id.text_view_type );
        mCodeText = ( TextView ) view.findViewById( R.id.text_view_code );
        mBounceListView = ( ListView ) view.findViewById( R.id.bounce_list_view );
        mEventListLayout = ( LinearLayout ) view.findViewById( R.id.linear_layout_corporate_event_list );
        mHeaderLayout = ( LinearLayout ) view.findViewById( R.id.linear_layout_corporate_event_header );
        mBounceListLayout = ( LinearLayout ) view.findViewById( R.id.linear_layout_corporate_event_bounce_list );

        mInputHint = ( TextView ) view.findViewById( R.id.text_view_input_hint );
        mInputCancel = ( ImageView ) view.findViewById( R.id.image_view_input_cancel );

        mPopupView = inflater.inflate( R.layout.popup_content_list_view, null, false );
        mPopupListView = ( ListView ) mPopupView.findViewById( R.id.list_view );

        return view;
    }

    /**
     * Resets the request state to the first filter, no stock and period 1. The list and adapters
     * are created only while mEvents is null, so a rebuilt view reuses the existing ones.
     */
    @Override
    protected void initViews( View view ) {
        Context activity = ( MainActivity ) getActivity();

        mDataType = DATA_TYPES[0];
        mStockCode = 0;
        mPeriod = 1;
        mHeaderLayoutRes = R.layout.list_item_corporate_event_section_header;
        mBounceListLayout.setPadding( 0, 0, 0, 0 );

        if ( mEvents == null ) {

            mEvents = new ArrayList<CorporateEvent>();
            eventAdapter = new CorporateEventAdapter( getActivity(), mEvents, this );
            sectionAdapter = new SectionedListAdapter2<CorporateEvent, String>( getActivity(), eventAdapter, mHeaderLayoutRes );
        }

        // The title order must match DATA_TYPES, since both are read with mFilterIndex.
        mFilterIndex = 0;
        mFilterTitles = new ArrayList<String>();
        mFilterTitles.add( activity.getString( R.string.corporate_event_all_events ) );
        mFilterTitles.add( activity.getString( R.string.corporate_event_dividend ) );
        mFilterTitles.add( activity.getString( R.string.corporate_event_result ) );
        mFilterTitles.add( activity.getString( R.string.corporate_event_split_merge ) );
        mFilterTitles.add( activity.getString( R.string.corporate_event_cap_raised ) );

        // The fragment starts in latest mode, which the toggleLatest call in bindListeners then
        // fetches.
        mIsLatest = true;
        mIsFiltered = false;
        mIsSearch = false;
        mPopupItems = new ArrayList<String>();
        mPopupAdapter = new PopupListAdapter( getActivity(), mPopupItems );
        mPopupListView.setAdapter( mPopupAdapter );
    }

    @Override
    protected void onPreCreateView( Bundle savedInstanceState ) {
        super.onPreCreateView( savedInstanceState );

        // Needs the hosting activity to be a MainActivity, as every cast in this class does.
        mPreferences = ( ( MainActivity ) getActivity() ).getAppSettings();
        mMonthFormat = new SimpleDateFormat( getResources().getString( R.string.calendar_display_month_format ) );
    }

    /**
     * Sets the starting texts, attaches listeners, hides the stock header and makes the first
     * fetch through toggleLatest. sectionAdapter must already exist from initViews.
     */
    @Override
    protected void bindListeners( View view ) {
        mDateText.setText( R.string.corporate_event_all_events );
        mHeaderText.setText( R.string.corporate_event_1_month );
        mInputText.setText( "" );
        mBounceListView.setAdapter( sectionAdapter );
        mEventListLayout.setOnClickListener( this );
        mInputText.setOnClickListener( this );
        mInputText.addTextChangedListener( new TextWatcher() {
            @Override
            public void beforeTextChanged( CharSequence s, int start, int count, int after ) {

            }

            @Override
            public void onTextChanged( CharSequence s, int start, int before, int count ) {

                // Keyed on count, the number of characters this change inserted: setText("") or
                // any deletion gives 0 and shows the hint, while any insertion shows the cancel
                // icon.
                if ( count == 0 ) {

                    mInputHint.setVisibility( View.VISIBLE );
                    mInputCancel.setVisibility( View.INVISIBLE );
                }
                else {

                    mInputHint.setVisibility( View.INVISIBLE );
                    mInputCancel.setVisibility( View.VISIBLE );
                }
            }

            @Override
            public void afterTextChanged( Editable s ) {

            }
        } );
        mCodeText.setOnClickListener( this );
        mInputCancel.setOnClickListener( this );
        mHeaderLayout.setVisibility( View.GONE );

        mPopupListView.setOnItemClickListener( this );
        toggleLatest();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
