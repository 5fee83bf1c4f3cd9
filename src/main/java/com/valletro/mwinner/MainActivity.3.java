package com.valletro.mwinner;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;
import android.widget.Toast;
import app.adapter.PopupListAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import app.container.CachedAppContainer;
import app.core.AppHolder;
import app.data.SearchHistoryIntent;
import app.dialog.ChangePasswordAlertDialog;
import app.dialog.ChangePasswordDialog;
import app.dialog.CmsResultDialogFragment;
import app.dialog.NumberInputDialog;
import app.popup.QuickActionPopup;
import app.fragment.HomeMenuFragment;
import app.fragment.MarketOverviewFragment;
import app.fragment.TitleBarFragment;
import app.dialog.StockInputDialogFragment;
import login.TwoFactorLoginDialog;
import app.model.Portfolio;
import app.model4.PlainIntentH;
import app.notification.NotificationHelper;
import app.dialog2.StockInputDialog;
import app.popup.TitledPopupWindow;
import app.popup.UpperPopupWindow;
import record.BasicDataRecord;
import app.model3.DataRecord;
import q2.Request;
import app.core2.AbstractRequestCallback;
import app.config.TaskCallback;
import app.util.ForegroundChecker;
import social.WatchlistManager;

import com.valletro.android.dm.BaseActivity;
import com.valletro.cms.R;
import com.valletro.struc.Market;
import com.alipay.mobile.common.logging.api.LoggerFactory;
import com.alipay.pushsdk.data.PushOsType;
import com.aliyun.PushMsgService;
import com.mpaas.mps.adapter.api.MPPush;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

public class MainActivity extends BaseActivity implements TaskCallback, Animation.AnimationListener,
        DialogInterface.OnClickListener,
        WatchlistManager.SocialCallback,
        View.OnClickListener
{
    private MarketOverviewFragment.OnCloseListener refreshListener = new MarketOverviewFragment.OnCloseListener() {
        @Override
        public void onRefresh() {
            MainActivity.this.showNoticeBox();
        }
    };}
