/*
 * Extends the expandable item adapter to show or hide two pairs of toggle images, the change
 * toggle and the data-column toggle, each with an on and an off image, in group rows and item
 * rows. The constructor gives the parent the two expand and collapse layout ids and the listener.
 * Group rows take their image visibility from the expanded flag and the change mode. Item rows
 * take it from whether the row sits at visible position 0.
 */
package app.adapter;

import android.view.View;
import android.widget.ArrayAdapter;

import app.model.MarketStatusIntent;

import com.valletro.cms.R;

public class ExpandableToggleAdapter<T extends MarketStatusIntent>
        extends ExpandableItemAdapter<T> {
    
    public ExpandableToggleAdapter(final ArrayAdapter<T> listAdapter,
                                   final EditStockListener listener) {
        
        super(listAdapter,
              R.ViewIds.layout_expand,
              R.ViewIds.layout_expand_collapse,
              listener);
    }
    
    @Override
    protected void updateToggleVisibility(final View groupView,
                                          final boolean isExpanded,
                                          final boolean changeMode) {
        // The parent runs first, so the visibilities set below are the last ones applied to these
        // images.
        super.updateToggleVisibility(groupView,
                                     isExpanded,
                                     changeMode);
        
        View vw1 = groupView.findViewById(
                R.ViewIds.image_view_change_toggle_on);
        View vw2 = groupView.findViewById(
                R.ViewIds.image_view_change_toggle_off);
        View vw3 = groupView.findViewById(
                R.ViewIds.image_view_data_column_toggle_on);
        View vw4 = groupView.findViewById(
                R.ViewIds.image_view_data_column_toggle_off);
        // When expanded, both pairs follow one rule: in change mode the on image is hidden but
        // keeps its space (INVISIBLE) and the off image shows; otherwise the on image shows and
        // the off image is removed from layout (GONE).
        if (isExpanded) {
            // Only the on image is checked for null, so any layout holding an on image must also
            // hold its matching off image.
            if (vw1 != null) {
                vw1.setVisibility(changeMode ? View.INVISIBLE
                                             : View.VISIBLE);
                vw2.setVisibility(changeMode ? View.VISIBLE
                                             : View.GONE);
            }
            if (vw3 != null) {
                vw3.setVisibility(!changeMode ? View.VISIBLE
                                              : View.INVISIBLE);
                vw4.setVisibility(!changeMode ? View.GONE
                                              : View.VISIBLE);
            }
        } else {
            // Collapsed rows always show the on image and keep the off image invisible, whatever
            // the change mode.
            if (vw1 != null) {
                vw1.setVisibility(View.VISIBLE);
                vw2.setVisibility(View.INVISIBLE);
            }
            if (vw3 != null) {
                vw3.setVisibility(View.VISIBLE);
                vw4.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    @Override
    protected void updateItemToggle(final View itemView,
                                    final int visiblePosition,
                                    final T value,
                                    final int stockGroup,
                                    final int invalidate) {
        
        View vw1 = itemView.findViewById(R.ViewIds.image_view_change_toggle_on);
        View vw2 = itemView.findViewById(
                R.ViewIds.image_view_change_toggle_off);
        View vw3 = itemView.findViewById(
                R.ViewIds.image_view_data_column_toggle_on);
        View vw4 = itemView.findViewById(
                R.ViewIds.image_view_data_column_toggle_off);
        // The row at visible position 0 shows only the off images, and every other row shows only
        // the on images; the hidden image is GONE, so it takes no space in the row.
        if (visiblePosition == 0) {
            if (vw1 != null) {
                vw2.setVisibility(View.VISIBLE);
                vw1.setVisibility(View.GONE);
            }
            if (vw3 != null) {
                vw4.setVisibility(View.VISIBLE);
                vw3.setVisibility(View.GONE);
            }
        } else {
            if (vw1 != null) {
                vw1.setVisibility(View.VISIBLE);
                vw2.setVisibility(View.GONE);
            }
            if (vw3 != null) {
                vw3.setVisibility(View.VISIBLE);
                vw4.setVisibility(View.GONE);
            }
        }
    }
}
