package com.valletro.mwinner;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.widget.TextView;
import app.fragment.TitleBarFragment;
import app.fragment.CalendarEventFragment;
import app.fragment.CalendarYearFragment;
import app.fragment.CalendarMonthFragment;
import app.fragment.MarketOverviewFragment;
import app.fragment.BaseFragment;

import com.valletro.android.dm.BaseActivity;
import com.valletro.struc.Market;

import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;

import app.config.TaskCallback;
import app.config.ConfigStore;
import app.config.FileUtils;

import app.model.PairedFlagIntent;
import app.model.EventIntent;
import app.model.Portfolio;

import app.dialog2.NumberInputDialog;
import app.dialog2.NumpadDialog;
import app.dialog.ChangePasswordDialog;
import app.container.CachedAppContainer;
import app.model3.DataRecord;
import app.model3.ProductInfo;
import app.adapter.PopupListAdapter;
import social.WatchlistManager;
import app.ui.StatusBarTint;
import java.text.DateFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

public class MainActivity extends BaseActivity implements TaskCallback, Animation.AnimationListener, DialogInterface.OnClickListener, WatchlistManager.SocialCallback, View.OnClickListener {

	private MarketOverviewFragment.OnCloseListener refreshListener = new MarketOverviewFragment.OnCloseListener() {
        @Override
        public void onClose() {
        	showNoticeBox();
        }
    };}
