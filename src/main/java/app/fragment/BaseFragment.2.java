package app.fragment;

import android.app.Dialog;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import app.config.TaskCallback;
import app.data.SearchHistoryIntent;
import app.model.MarketStatusIntent;
import app.model.PairedFlagIntent;
import app.model.Response;
import app.model3.DataRecord;
import app.model3.ProductInfo;

import com.valletro.cms.R;
import com.valletro.mwinner.MWinnerApplication;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import com.valletro.mwinner.view.BounceListView;
import com.valletro.struc.Market;

import java.util.ArrayList;
import java.util.Map;

public abstract class BaseFragment extends Fragment implements TaskCallback, BounceListView.RefreshListener
{
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Util.logMessage(className, "onCreateView....................");

		// The listed fragments keep the current orientation. All others are forced to their
		// default, unless the activity has unlocked orientation.
		if (!(this instanceof app.fragment.TitleBarFragment) && !(this instanceof app.fragment.HomeMenuFragment)
			&& !(this instanceof app.fragment.LoginFragment) && !(this instanceof app.fragment.SettingFragment) && !(this instanceof app.fragment.WatchlistFragment)
			&& !(this instanceof AccountActivationFragment) && !(this instanceof TeletextQuoteFragment)
			&& !(this instanceof TeletextBrokersFragment) && !(this instanceof TeletextDualQuoteFragment)
			&& !(this instanceof TeletextFragment3)
			&& !((MainActivity) getActivity()).isOrientationUnlocked()) {
			getActivity().setRequestedOrientation(getDefaultOrientation());
		}
		onPreCreateView(savedInstanceState);
		View view = createView(inflater, container, savedInstanceState);
		if(!MainActivity.IS_FN_NEW) {
			View layoutRoot = view.findViewById(R.id.layout_root);
			if (layoutRoot != null) {
				// FrameLayout params are tried first and RelativeLayout params second. Any other
				// parent layout gets no top margin.
				try {
					((FrameLayout.LayoutParams) layoutRoot.getLayoutParams()).topMargin = getResources().getDimensionPixelOffset(R.dimen.index_bar_height);
				} catch (Exception e1) {
					try {
						((RelativeLayout.LayoutParams) layoutRoot.getLayoutParams()).topMargin = getResources().getDimensionPixelOffset(R.dimen.index_bar_height);
					} catch (Exception e2) {
						// do nothing
					}
				}
			}
		}
		if (view.findViewById(R.id.layout_banner) != null) {
			view.findViewById(R.id.layout_banner).setVisibility(View.GONE);
		}
		// Settings are loaded before initViews so subclasses can read them there.
		extras = ((MainActivity) getActivity()).getLaunchIntent();
		initViews(view);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			Util.setAppLanguage(getActivity(), extras.getIntExtra("language", 2));
		}
		bindListeners(view);
		onAfterCreateView();
		return view;
	}

}
