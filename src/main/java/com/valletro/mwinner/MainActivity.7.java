package com.valletro.mwinner;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import app.adapter.PopupListAdapter;
import app.config.TaskCallback;
import app.data.SearchHistoryIntent;
import app.dialog.ChangePasswordDialog;
import app.dialog.CmsResultDialogFragment;
import app.dialog.StockInputDialogFragment;
import app.fragment.BaseFragment;
import app.fragment.MarketOverviewFragment;
import app.fragment.TeletextFragment2;
import app.fragment.TitleBarFragment;

import app.model.AccountInfo;
import app.model.AppInfoIntent;
import app.model.ArticleItem;
import app.model.EventIntent;
import app.model.PairedFlagIntent;
import app.model.Portfolio;
import app.net.HttpClient;
import app.net.IpoStatusCache;
import app.net.ServerRequests;
import app.popup.UpperPopupWindow;
import app.core2.AppConfig;
import app.core2.AbstractRequestCallback;
import app.model4.PlainIntentE;

import social.WatchlistManager;

import com.valletro.android.dm.BaseActivity;
import com.valletro.util.Tokenizer;
import com.valletro.util.TokenizerFactory;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.net.ssl.HttpsURLConnection;
import org.json.JSONObject;

import q2.Request;

public class MainActivity extends BaseActivity implements TaskCallback, Animation.AnimationListener,
        DialogInterface.OnClickListener, WatchlistManager.SocialCallback, View.OnClickListener {


    public void handleFullScreenRequest(int id, Bundle arguments, int container) {
        Util.logMessage("MainActivity", "onShowFullScreenFragment");

        if (id == 52) {
            String uri = arguments.getString("message");
            String URINew = "";
            try {
                // If decoding fails, URINew stays empty. UTF-8 is always available, so in practice
                // the catch is not reached.
                URINew = URLDecoder.decode(uri, "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }

            // The decoded text is split on "__", and the first "oadest=" token becomes the target.
            // If no token matches, the whole decoded string is used.
            Tokenizer data = TokenizerFactory.createFor(URINew, "__");
            int size = data.countTokens();
            for (int i = 0; i < size; i++) {
                String part = data.nextToken();
                if (part.startsWith("oadest=")) {
                    URINew = part.replaceFirst("oadest=", "");
                    break;
                }
            }

            // The telprompt scheme is rewritten to tel so it can be opened with ACTION_VIEW in the
            // dialer branch below.
            if (URINew.startsWith("telprompt:")) {
                URINew = URINew.replace("telprompt:", "tel:");
            }
            Util.logMessage("MainActivity", "url:" + uri);
            Util.logMessage("MainActivity", "decodedUrl:" + URINew);

            Uri mUri = Uri.parse(URINew);
            // && binds tighter than ||, so each scheme comparison is guarded by its own null
            // check.
            if (mUri.getScheme() != null && mUri.getScheme().equals("mailto")
                    || mUri.getScheme() != null && mUri.getScheme().equals("sms")) {
                // open mail or messaging app
                Intent intent = new Intent(Intent.ACTION_SENDTO, mUri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            } else if (mUri.getScheme() != null && mUri.getScheme().equals("tel")) {
                // open dialer
                Intent intent = new Intent(Intent.ACTION_VIEW, mUri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
            } else if (mUri.getHost() != null && mUri.getHost().equals("play.google.com")) {
                String packageName = mUri.getQueryParameter("id");
                // A Play link without an "id" query parameter is dropped silently.
                if (packageName == null) {
                    return;
                }

                // When the Play Store cannot be used, the link is shown in LandingActivity, with
                // the decoded URL replacing "message".
                if (Util.isPlayStoreUnavailable()) {
                    Intent intent = new Intent(MainActivity.this, LandingActivity.class);
                    arguments.putString("message", URINew);
                    intent.putExtra("bundle", arguments);
                    // All launches from this method use the same request code, 12345.
                    startActivityForResult(intent, 12345);
                } else {
                    try {
                        startActivityForResult(
                                new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)),
                                12345);
                    } catch (android.content.ActivityNotFoundException anfe) {
                    }

                }
            } else {
                // The extension check runs on the original encoded "message", not on URINew. Only
                // the mp4/3gp case replaces "message" with the decoded URL; the other case passes
                // the bundle unchanged.
                if (uri.toLowerCase().endsWith(".mp4") || uri.toLowerCase().endsWith(".3gp")) {
                    Intent intent = new Intent(MainActivity.this, LandingActivity.class);
                    arguments.putString("message", URINew);
                    intent.putExtra("bundle", arguments);
                    startActivityForResult(intent, 12345);
                } else {
                    Intent intent = new Intent(MainActivity.this, LandingActivity.class);
                    intent.putExtra("bundle", arguments);
                    startActivityForResult(intent, 12345);
                }
            }
        } else if (id == 61) {
            Intent intent = new Intent(MainActivity.this, FullScreenWebActivity.class);
            intent.putExtra("bundle", arguments);
            startActivityForResult(intent, 12345);
        } else {
            // An occupied container is left untouched, so a second request for the same container
            // does nothing until its fragment is removed.
            BaseFragment mPortraitFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(container);
            if (mPortraitFragment != null) {
                return;
            }
            Fragment fragment = createFragment(id);
            if (arguments != null) {
                fragment.setArguments(arguments);
            }
            if (id == 56) {
                // This cast relies on createFragment(56) returning a MarketOverviewFragment.
                MarketOverviewFragment fragment1 = (MarketOverviewFragment) fragment;
                fragment1.setCloseListener(refreshListener);
            }
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            // These ids fade in with the soft input set to adjust-resize. All other ids slide in
            // and leave the soft input mode unchanged.
            if (id == 51 || id == 55
                    || id == 56 || id == 91) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                transaction.setCustomAnimations(com.valletro.cms.R.anim.fragment_alpha_0_to_100, com.valletro.cms.R.anim.fragment_alpha_100_to_0);
            } else {
                transaction.setCustomAnimations(com.valletro.cms.R.anim.fragment_slide_in, com.valletro.cms.R.anim.fragment_slide_out);
            }
            transaction.replace(container, fragment, fragment.getClass().getCanonicalName());
            transaction.commit();
            // The transaction is executed immediately, so the next findFragmentById on this
            // container already sees the new fragment.
            getSupportFragmentManager().executePendingTransactions();
        }
    }

    public void refreshBodyFragment() {
        Fragment f = getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_body);
        // Only a TeletextFragment2 in the body container is affected; any other fragment is left
        // as is.
        if (f instanceof TeletextFragment2) {
            TeletextFragment2 baseFragment = (TeletextFragment2) f;
            baseFragment.setUseArguments(false);
        }
    }}
