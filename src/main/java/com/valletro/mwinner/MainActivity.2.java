package com.valletro.mwinner;

import alipay.yunpushcore.rpc.ResultPbPB;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.SparseArray;
import android.view.View;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;

import core.ActivityHelper;

import app.fragment.BaseFragment;
import app.fragment.HomeFragment;
import app.fragment.QuoteDetailFragment;
import app.fragment.TeletextFragment;
import app.fragment.TeletextFragment2;
import pages.Page2Fragment;
import pages.Page3Fragment;
import pages.Page4Fragment;
import pages.Page5Fragment;
import pages.Page6Fragment;
import pages.Page8Fragment;
import pages.Page9Fragment;
import pages.Page13Fragment;
import pages.Page14Fragment;
import pages.Page15Fragment;
import pages.Page18Fragment;
import pages.Page19Fragment;
import pages.Page20Fragment;
import pages.Page21Fragment;
import pages.Page22Fragment;
import pages.Page23Fragment;
import pages.Page24Fragment;
import pages.Page27Fragment;
import pages.Page31Fragment;
import pages.Page32Fragment;
import pages.Page34Fragment;
import pages.Page36Fragment;
import pages.Page38Fragment;
import pages.Page39Fragment;
import pages.Page40Fragment;
import pages.Page42Fragment;
import pages.Page43Fragment;
import pages.Page44Fragment;
import pages.Page45Fragment;
import pages.Page46Fragment;
import pages.Page47Fragment;
import pages.Page49Fragment;
import pages.Page51Fragment;
import pages.Page54Fragment;
import pages.Page55Fragment;
import pages.Page56Fragment;
import pages.Page57Fragment;
import pages.Page58Fragment;
import pages.Page59Fragment;
import pages.Page63Fragment;
import pages.Page66Fragment;
import pages.Page66AccessFragment;
import pages.Page67Fragment;
import pages.Page68Fragment;
import pages.Page69Fragment;
import pages.Page71Fragment;
import pages.Page72Fragment;
import pages.Page73AccessFragment;
import pages.Page83Fragment;
import pages.Page91Fragment;
import pages.Page93Fragment;
import pages.Page94Fragment;
import pages.Page95Fragment;
import pages.Page96Fragment;
import pages.Page97Fragment;
import pages.Page98Fragment;
import pages.Page99Fragment;
import pages.Page100Fragment;
import pages.Page101Fragment;
import pages.Page102Fragment;
import pages.Page112Fragment;

import com.valletro.android.dm.BaseActivity;
import com.valletro.mwinner.fragment.NewsContentFragment;

import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;

import app.config.TaskCallback;

import feature.Page113Fragment;

import app.model4.PlainIntentE;

import app.model.AccountInfo;
import model.DataItem;
import app.model.PairedFlagIntent;

import module.Page115Fragment;

import app.order.DetailedQuoteFragment;
import order.OrderPage104Fragment;
import order.OrderPage105Fragment;
import order.OrderPage108Fragment;
import order.OrderPage118Fragment;
import order.OrderPage501Fragment;
import order.OrderPage502Fragment;
import order.OrderPage503Fragment;
import order.OrderPage504Fragment;
import order.OrderPage505Fragment;
import order.OrderPage506Fragment;
import order.OrderPage507Fragment;
import order.OrderPage508Fragment;
import order.OrderPage509Fragment;
import order.OrderPage510Fragment;
import order.OrderPage511Fragment;
import order.OrderPage514Fragment;
import order.OrderPage516Fragment;
import order.OrderPage517Fragment;
import order.OrderPage518Fragment;
import order.OrderPage519Fragment;
import order.OrderPage520Fragment;
import order.OrderPage522Fragment;
import order.OrderPage524Fragment;

import social.SocialFeedClient;

import java.util.ArrayList;

/**
 * Hosts every page of the app as a fragment picked by an integer page id, and keeps a small cache
 * of recently built pages. It also receives task, animation, dialog, social feed and view click
 * callbacks.
 */
public class MainActivity extends BaseActivity implements TaskCallback, Animation.AnimationListener,
        DialogInterface.OnClickListener, SocialFeedClient.OnSocialFeedPostListener, View.OnClickListener {


    /**
     * create a new fragment for switching menu
     */
    private Fragment createFragment(int pageId) {
        // Page ids 64, 65, 70 and 75 all build Page8Fragment below. The "from_page" value written
        // here is the only thing this method sets differently for them.
        Util.logMessage("MainActivity", "onCreateFragment");
        switch (pageId) {
            case 64:
                accountInfo.putExtra("from_page", 63);
                break;
            case 65:
                accountInfo.putExtra("from_page", 3);
                break;
            case 8:
                // If page 8 was reached with "from_page" set to 19, that value is kept. Any other
                // earlier value is reset to 0.
                if (accountInfo.getIntExtra("from_page", 0) != 19)
                    accountInfo.putExtra("from_page", 0);
                break;
            case 70:
                accountInfo.putExtra("from_page", 15);
                break;
            case 75:
                accountInfo.putExtra("from_page", 73);
                break;
        }

        BaseFragment fragment = null;
        switch (pageId) {
            case 0: {
                // TeletextFragment2 is replaced by the branches below unless launchIntent2 is set
                // and its access_level is neither 0 nor 1.
                if (hasFullAccess()) {
                    fragment = new TeletextFragment2();
                }
                Intent intent = launchIntent2;
                if (intent == null) {
                    fragment = new QuoteDetailFragment();
                } else if (intent.getIntExtra("access_level", 0) == 1) {
                    fragment = new DetailedQuoteFragment();
                } else if (launchIntent2.getIntExtra("access_level", 0) == 0) {
                    fragment = new QuoteDetailFragment();
                }
                break;
            }
            case 2:
            case 77:
                // Pages that share a fragment class get the page id, because the class alone does
                // not tell them apart.
                fragment = new Page2Fragment(pageId);
                break;
            case 3:
                fragment = new Page3Fragment();
                break;
            case 4:
                fragment = new Page4Fragment();
                break;
            case 5:
            case 81:
                fragment = new Page5Fragment(pageId);
                break;
            case 6:
                fragment = new Page6Fragment();
                break;
            case 8:
            case 64:
            case 65:
            case 70:
            case 75:
                fragment = new Page8Fragment();
                break;
            case 9:
            case 10:
            case 11:
            case 12:
            case 16:
            case 17:
            case 25:
            case 26:
            case 76:
            case 78:
            case 80:
            case 87:
            case 106:
            case 107:
                fragment = new Page9Fragment();
                break;
            case 13:
                fragment = new Page13Fragment();
                break;
            case 14:
                fragment = new Page14Fragment();
                break;
            case 15:
                fragment = new Page15Fragment();
                break;
            case 18:
                fragment = new Page18Fragment();
                break;
            case 19:
            case 79:
                fragment = new Page19Fragment(pageId);
                break;
            case 20:
                fragment = new Page20Fragment();
                break;
            case 21:
            case 92:
                fragment = new Page21Fragment(pageId);
                break;
            case 22:
            case 82:
                fragment = new Page22Fragment(pageId);
                break;
            case 23:
            case 29:
                fragment = new Page23Fragment();
                break;
            case 24:
                fragment = new Page24Fragment();
                break;
            case 27:
            case 28:
            case 30:
                fragment = new Page27Fragment(pageId);
                break;
            case 31:
                fragment = new Page31Fragment();
                break;
            case 32:
                fragment = new Page32Fragment();
                break;
            case 33:
                fragment = new NewsContentFragment();
                break;
            case 34:
            case 35:
                fragment = new Page34Fragment(pageId);
                break;
            case 36:
                fragment = new Page36Fragment();
                break;
            case 38:
                fragment = new Page38Fragment();
                break;
            case 39:
                fragment = new Page39Fragment();
                break;
            case 40:
                fragment = new Page40Fragment();
                break;
            case 42:
                fragment = new Page42Fragment();
                break;
            case 43:
                fragment = new Page43Fragment();
                break;
            case 44:
                fragment = new Page44Fragment();
                break;
            case 45:
                fragment = new Page45Fragment();
                break;
            case 46:
                fragment = new Page46Fragment();
                break;
            case 47:
                fragment = new Page47Fragment();
                break;
            case 49:
                fragment = new Page49Fragment();
                break;
            case 51:
                fragment = new Page51Fragment();
                break;
            case 54:
                fragment = new Page54Fragment();
                break;
            case 55:
                fragment = new Page55Fragment();
                break;
            case 56:
                fragment = new Page56Fragment();
                break;
            case 57:
            case 85:
            case 88:
            case 89:
            case 90:
            case 103:
            case 111:
            case 117:
            case 120:
            case 131:
                fragment = new Page57Fragment(pageId);
                break;
            case 58:
                fragment = new Page58Fragment();
                break;
            case 59:
                fragment = new Page59Fragment();
                break;
            case 60:
                if (hasFullAccess()) {
                    fragment = new TeletextFragment2();
                } else {
                    fragment = new TeletextFragment();
                }
                break;
            case 63:
                fragment = new Page63Fragment();
                break;
            case 66:
                if (hasShAccess()) {
                    fragment = new Page66AccessFragment();
                } else {
                    fragment = new Page66Fragment();
                }
                break;
            case 67:
                fragment = new Page67Fragment();
                break;
            case 68:
                fragment = new Page68Fragment();
                break;
            case 69:
                fragment = new Page69Fragment();
                break;
            case 71:
                fragment = new Page71Fragment();
                break;
            case 72:
            case 84:
                fragment = new Page72Fragment();
                break;
            case 73:
                if (hasSzAccess()) {
                    fragment = new Page73AccessFragment();
                } else {
                    fragment = new DetailedQuoteFragment();
                }
                break;
            case 83:
            case 86:
                fragment = new Page83Fragment(pageId);
                break;
            case 91:
                fragment = new Page91Fragment();
                break;
            case 93:
                fragment = new Page93Fragment();
                break;
            case 94:
                fragment = new Page94Fragment();
                break;
            case 95:
                fragment = new Page95Fragment();
                break;
            case 96:
                fragment = new Page96Fragment();
                break;
            case 97:
                fragment = new Page97Fragment();
                break;
            case 98:
                fragment = new Page98Fragment();
                break;
            case 99:
                fragment = new Page99Fragment();
                break;
            case 100:
                fragment = new Page100Fragment();
                break;
            case 101:
                fragment = new Page101Fragment();
                break;
            case 102:
                fragment = new Page102Fragment();
                break;
            case 104:
                fragment = new OrderPage104Fragment();
                break;
            case 105:
                fragment = new OrderPage105Fragment();
                break;
            case 108:
            case 109:
                fragment = new OrderPage108Fragment();
                break;
            case 112:
                fragment = new Page112Fragment();
                break;
            case 113:
            case 114:
                fragment = new Page113Fragment();
                break;
            case 115:
            case 116:
                fragment = new Page115Fragment();
                break;
            case 118:
                fragment = new OrderPage118Fragment();
                break;
            case 501:
                fragment = new OrderPage501Fragment();
                break;
            case 502:
                fragment = new OrderPage502Fragment();
                break;
            case 503:
                fragment = new OrderPage503Fragment();
                break;
            case 504:
                fragment = new OrderPage504Fragment();
                break;
            case 505:
                fragment = new OrderPage505Fragment();
                break;
            case 506:
                fragment = new OrderPage506Fragment();
                break;
            case 507:
                fragment = new OrderPage507Fragment();
                break;
            case 508:
                fragment = new OrderPage508Fragment();
                break;
            case 509:
                fragment = new OrderPage509Fragment();
                break;
            case 510:
                fragment = new OrderPage510Fragment();
                break;
            case 511:
                fragment = new OrderPage511Fragment();
                break;
            case 514:
                fragment = new OrderPage514Fragment();
                break;
            // Page 515 leaves fragment null. That null is still stacked, cached under 515 and
            // returned.
            case 515:
                break;
            case 516:
                fragment = new OrderPage516Fragment();
                break;
            case 517:
                fragment = new OrderPage517Fragment();
                break;
            case 518:
                fragment = new OrderPage518Fragment();
                break;
            case 519:
                fragment = new OrderPage519Fragment();
                break;
            case 520:
                fragment = new OrderPage520Fragment();
                break;
            case 522:
            case 523:
            case 525:
                fragment = new OrderPage522Fragment(pageId);
                break;
            case 524:
                fragment = new OrderPage524Fragment();
                break;
            default:
                // any other page id opens page 62
                fragment = new HomeFragment();
                // From here on the id is 62, so the cache entry and the layout are those of page
                // 62, not the requested id.
                pageId = 62;
                break;
        }

        // these pages are not kept in the fragment cache
        if (pageId != 51 && pageId != 85 && pageId != 99 && pageId != 103 && pageId != 111 && pageId != 117
                && pageId != 120 && pageId != 131 && pageId != 88 && pageId != 89) {

            // Ids 54 to 59 are also kept out of the stack and cache, so a new fragment is built
            // each time one of them is opened.
            switch (pageId) {
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                    break;
                default:
                    // This keeps the stack at 20 entries at most. With 20 already stored, index 0
                    // is evicted before the new id is added, so the size stays 20. If the evicted
                    // id was re-added later, deleting it also drops the newer fragment cached
                    // under that id.
                    while (pageStack.size() >= 20) {
                        int temp = pageStack.remove(0);
                        Util.logMessage("MainActivity", "DELETE FRAGMENT TEMP: " + temp);
                        fragmentCache.delete(temp);
                    }

                    pageStack.add(pageId);
                    fragmentCache.put(pageId, fragment);
            }
        }

        // Page 62 hides the content view and uses no top margin. It does not update
        // savedTopMargin, so the field keeps the previous page's value.
        if (pageId == 62) {
            bodyMarginBottom = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.body_margin_bottom);
            contentView.setVisibility(View.GONE);
            overlayView.setVisibility(View.VISIBLE);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bodyView.getLayoutParams();
            params.topMargin = 0;
            params.bottomMargin = bodyMarginBottom;
            bodyView.setLayoutParams(params);
        } else if (pageId != 108 && pageId != 109) {
            // Ids above 500 are the order pages. Page 0 with full access gets only the title bar,
            // whichever fragment was chosen for it above.
            if (pageId > 500 || (pageId == 0 && hasFullAccess())) {
                savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height);
            } else if (pageId == 8 || pageId == 54) {
                savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height);
            } else if (pageId == 57) {
                // Page 57 and its sibling ids 111, 117, 120 and 131 use no top margin. The other
                // Page57Fragment ids fall through to the default branch.
                savedTopMargin = 0;
            } else if (pageId == 70 || pageId == 75) {
                savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height);
            } else if (pageId == 111 || pageId == 120 || pageId == 131 || pageId == 117) {
                savedTopMargin = 0;
            } else if (pageId == 118) {
                savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height);
            } else {
                savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height)
                        + getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.index_bar_disclaimer_bar_height);
            }
            // In layout mode 2 the body reaches the bottom edge. Every other mode keeps the
            // body_margin_bottom gap.
            if (getLayoutMode() == 2) {
                bodyMarginBottom = 0;
            } else {
                bodyMarginBottom = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.body_margin_bottom);
            }
            contentView.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.VISIBLE);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bodyView.getLayoutParams();
            params.topMargin = savedTopMargin;
            params.bottomMargin = bodyMarginBottom;
            bodyView.setLayoutParams(params);
        } else {
            savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height);
            contentView.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.GONE);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bodyView.getLayoutParams();
            params.topMargin = savedTopMargin;
            params.bottomMargin = 0;
            bodyView.setLayoutParams(params);
        }

        return fragment;
    }

    final void requestLogin() {

        // sendDeviceInfo runs on a new background thread, not the UI thread. Here the "aa01"
        // parcelable is read without a null check, unlike in sendLoginRequest.
        new Thread() {
            @Override
            public void run() {
                PlainIntentE intent = (PlainIntentE) MainActivity.launchIntent.getParcelableExtra("aa01");
                MainActivity.this.sendDeviceInfo(intent.getStringExtra("aa0"), intent.getStringExtra("aa6"));
            }
        }.start();
    }


    private void sendLoginRequest() {
        // If launchIntent has no "aa01" parcelable, no request is sent and nothing else happens.
        PlainIntentE intent = (PlainIntentE) launchIntent.getParcelableExtra("aa01");
        if (intent != null) {
            PairedFlagIntent request = new PairedFlagIntent();
            request.setParts(432, 1);
            request.putExtra("action", 1);
            request.putExtra("acc_type", 1);
            // login_id uses the same "aa0" extra that requestLogin passes to sendDeviceInfo.
            request.putExtra("login_id", intent.getStringExtra("aa0"));
            request.putExtra("device_token", deviceToken2);
            // This activity is passed as the TaskCallback that receives the reply.
            sendRequest(request, this);
        }
    }

}
