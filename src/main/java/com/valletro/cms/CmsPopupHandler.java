/*
 * Shows a list popup that lines up with an anchor view inside the same layout. It has a parent
 * view that fills the area and a ListView fed by a SelectableListAdapter over one shared string
 * list. setItems and setHighlightedPositions change the adapter's data. showAnchoredTo posts its
 * work to the anchor's queue, so sizes and screen positions are read after layout. It then sets
 * the list's width and margins relative to the popup's parent and makes the popup visible. hide()
 * and a click on the popup view, when its id is view_popup, set it back to GONE.
 */
package com.valletro.cms;

import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.cms.ui.SelectableListAdapter;
import com.valletro.mwinner.Util;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class CmsPopupHandler implements View.OnClickListener {

    /**
     * Held weakly so this handler does not itself keep the Context reachable.
     */
    private WeakReference<Context> contextRef;
    private View popupView;
    private ListView listView;
    /**
     * The list handed to the adapter; setItems clears and refills this same instance rather than
     * replacing it.
     */
    private ArrayList<String> items;
    private SelectableListAdapter adapter;

    public CmsPopupHandler(Context context, View view, AdapterView.OnItemClickListener itemClickListener) {
        // A null view, or a layout without the list_view_popup_item ListView, is rejected before
        // any field is set.
        if (view == null || view.findViewById(R.id.list_view_popup_item) == null) {
            throw new IllegalArgumentException("Incorrect popup layout");
        }

        contextRef = new WeakReference<>(context);
        popupView = view;
        listView = (ListView) view.findViewById(R.id.list_view_popup_item);
        // The popup view listens to its own clicks so onClick can dismiss it.
        popupView.setOnClickListener(this);

        items = new ArrayList<>();
        adapter = new SelectableListAdapter(context, R.layout.cms_popup_list_item, R.id.text_view_list_item, items);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Sums the natural heights of every row: each row view is built fresh by the adapter with no
     * recycled view and measured UNSPECIFIED in both directions. For example, three 48px rows give
     * 144. An empty list gives 0.
     */
    private int measureContentHeight() {
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, listView);
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            listItem.measure(spec, spec);
            height += listItem.getMeasuredHeight();
        }
        return height;
    }

    public void hide() {
        popupView.setVisibility(View.GONE);
    }

    /**
     * Clears first, so a null argument throws in addAll and leaves the list empty.
     */
    public void setItems(List<String> itemsStr) {
        items.clear();
        items.addAll(itemsStr);
        adapter.notifyDataSetChanged();
    }

    public void setHighlightedPositions(List<Integer> positions) {
        adapter.setDisabledPositions(positions);
    }

    /**
     * A style of 1 puts the list just below the anchor, 0 just above it, and anything else at the
     * parent's top edge; position is handed to the adapter as the selected row.
     */
    public void showAnchoredTo(final View anchor, final int style, final int position) {
        anchor.post(new Runnable() {
            @Override
            public void run() {
                adapter.setSelectionStyle(style);
                adapter.setSelectedPosition(position);
                adapter.notifyDataSetChanged();

                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) anchor.getLayoutParams();

                int anchorWidth = anchor.getWidth();
                int anchorHeight = anchor.getHeight();
                int[] anchorXY = new int[2];
                anchor.getLocationOnScreen(anchorXY);

                // The popup's parent serves as the frame: its width and screen origin turn the
                // anchor's screen coordinates into margins inside it.
                int windowWidth = ((View) popupView.getParent()).getWidth();
                int[] windowXY = new int[2];
                ((View) popupView.getParent()).getLocationOnScreen(windowXY);

                Util.logInfo("CMSPopupHandler", "anchor h,w= " + anchorHeight + "," + anchorWidth);
                Util.logInfo("CMSPopupHandler", "anchor=[" + anchorXY[0] + "," + anchorXY[1] + "] ;window=[" + windowXY[0] + "," + windowXY[1] + "]");

                // The list's params must be LinearLayout params; it takes the anchor's width, and
                // the right margin fills the rest. Example: parent at x=0 and 1080 wide, anchor at
                // x=100 and 300 wide, gives leftMargin 100 and rightMargin 680.
                LinearLayout.LayoutParams param = (LinearLayout.LayoutParams) listView.getLayoutParams();
                param.width = anchorWidth;
                param.leftMargin = anchorXY[0] - windowXY[0];
                param.rightMargin = windowWidth - param.leftMargin - anchorWidth;

                // Below: top margin = anchor top relative to parent + anchor height (y 500, parent
                // y 200, height 60 gives 360). Above: the measured content height is subtracted
                // instead, so the list's bottom meets the anchor's top. A list taller than that
                // gap gets a negative margin.
                if (style == 1) {
                    // list placed below the anchor
                    param.topMargin = anchorXY[1] - windowXY[1] + anchorHeight;
                    param.bottomMargin = 0;
                } else if (style == 0) {
                    // list placed above the anchor
                    param.topMargin = anchorXY[1] - windowXY[1] - measureContentHeight();
                    param.bottomMargin = 0;
                } else {
                    param.topMargin = 0;
                    param.bottomMargin = 0;
                }

                // Setting the params back requests a new layout pass with the changed margins
                // before the popup is shown.
                listView.setLayoutParams(param);
                popupView.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Only a view with id view_popup dismisses the popup; clicks on list rows go to the item
        // listener instead.
        if (v.getId() == R.id.view_popup) {
            hide();
        }
    }
}
