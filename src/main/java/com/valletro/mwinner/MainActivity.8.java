/*
 * Main activity that receives task, animation, dialog, Facebook dialog and view click callbacks,
 * and keeps a section listener that forwards each section event to its own handler.
 */
package com.valletro.mwinner;

import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ListView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import app.adapter.PopupListAdapter;
import app.config.FileUtils;
import app.config.TaskCallback;
import app.data.SearchHistoryIntent;
import app.dialog.ChangePasswordAlertDialog;
import app.dialog.ChangePasswordDialog;
import app.dialog.NoticeHintsDialog;
import app.fragment.BaseFragment;
import app.fragment.HomeMenuFragment;
import fragment.SectionFragment;
import app.fragment.TitleBarFragment;
import app.model4.PlainIntentH;
import app.model.AccountInfo;
import app.model.PairedFlagIntent;
import app.model.Portfolio;
import app.model.UploadResponse;
import app.net.HttpClient;
import app.net.ServerRequests;
import app.dialog2.PopupWindowCenter;
import app.popup.TitledPopupWindow;

import com.valletro.android.dm.BaseActivity;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;

import app.model.EventIntent;

import org.json.JSONArray;
import org.json.JSONObject;

import q2.Request;
import api.LoginResponse;

/**
 * Implementing these interfaces on the activity lets one instance be registered directly with
 * animations, dialogs and views, so all those callbacks arrive on this object.
 */
public class MainActivity extends BaseActivity implements TaskCallback, Animation.AnimationListener, DialogInterface.OnClickListener, com.facebook.android.Facebook.DialogListener, View.OnClickListener {
    /**
     * Being an anonymous inner class, it keeps a reference to this activity and can call its
     * instance methods when the section fires.
     */
    private SectionFragment.Listener sectionListener = new SectionFragment.Listener() {
        @Override
        public void onEvent() {
            // Forwards to the activity's own method; onEvent takes no arguments, so no data is
            // passed along.
            handleSectionEvent();
        }
    };}
