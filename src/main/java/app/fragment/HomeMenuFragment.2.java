package app.fragment;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.valletro.cms.IconIds;
import com.valletro.cms.R;
import com.valletro.mwinner.AppSettingsStore;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;

import java.util.ArrayList;
import java.util.List;

import app.data.PageIntent;
import app.data.SearchHistoryIntent;
import app.model.PairedFlagIntent;
import app.theme.ResourceIdSets;

public class HomeMenuFragment extends BaseFragment implements View.OnClickListener {

    /**
     * The login check comes first. Page 110 resets the stack to empty and sets home_selected_tab
     * 3. It returns before last_access_page and the sorting resets.
     */
    public void onMenuItemClick(PageIntent pageInfo) {
        if (pageInfo == null) return;

        Util.logMessage(className, "onMenuItemClick:" + pageInfo.getIntExtra("page_id", 0));

        MainActivity activity = (MainActivity) getActivity();
        if (activity.isSpecialCode(pageInfo.getIntExtra("page_id", 0)) && !activity.isLoggedIn()) {
            activity.showLoginRetry(pageInfo.getIntExtra("page_id", 0), null, true);
        } else {
            ArrayList<Integer> pageStack = new ArrayList<Integer>();

            if (pageInfo
                    .getIntExtra("page_id", 0) == 110) {
                pageState.putExtra("page_stack", pageStack);
                pageState.putExtra("home_selected_tab", 3);
                AppSettingsStore.savePageStack(getActivity(), pageState);

                updateSelectedItem(pageInfo.getIntExtra("page_id", 0));
                activity.openPage(110);
                return;
            }

            // Every other page leaves exactly one stack entry, 62.
            pageStack.add(62);
            pageState.putExtra("page_stack", pageStack);
            AppSettingsStore.savePageStack(getActivity(), pageState);

            pageState.putExtra("display_rotate_box", false);
            AppSettingsStore.saveDisplayRotateBox(getActivity(), pageState);

            pageState.putExtra("last_access_page",
                    pageInfo.getIntExtra("page_id", 0));
            AppSettingsStore.saveLastAccessPage(getActivity(), pageState);

            updateSelectedItem(pageInfo.getIntExtra("page_id", 0));

            activity.openPage(pageInfo.getIntExtra("page_id", 0));

            // Reset after changePage and not saved through AppSettingsStore here.
            pageState.putExtra("related_warrants_sorting", 0);
            pageState.putExtra("related_cbbcs_sorting", 0);
        }
    }
}
