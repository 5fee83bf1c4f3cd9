package com.valletro.mwinner;

import android.content.DialogInterface;
import android.os.Handler;
import android.view.View;
import android.view.animation.Animation;

import app.adapter.PopupListAdapter;
import app.config.TaskCallback;
import app.core2.AbstractRequestCallback;
import app.data.SearchHistoryIntent;
import app.dialog.ChangePasswordDialog;
import app.dialog2.SimpleStockInputDialog;
import app.model.Portfolio;
import app.model4.PlainIntentH;
import app.fragment.MarketOverviewFragment;
import social.WatchlistManager;

import com.valletro.android.dm.BaseActivity;

import java.util.ArrayList;

import response.HkidrRecordResponse;
import response.HkidrResultResponse;
import response.ImageNoticeResponse;
import q2.Request;
import app.api.WithdrawalResultResponse;

public class MainActivity extends BaseActivity implements TaskCallback, Animation.AnimationListener, DialogInterface.OnClickListener, WatchlistManager.SocialCallback, View.OnClickListener {

    /**
     * When the market overview closes, the notice box is shown again.
     */
    private MarketOverviewFragment.OnCloseListener refreshListener = new MarketOverviewFragment.OnCloseListener() {

        @Override
        public void onClose() {
            showNoticeBox();
        }
    };}
