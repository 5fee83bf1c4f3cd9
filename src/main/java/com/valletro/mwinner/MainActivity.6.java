package com.valletro.mwinner;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.valletro.android.dm.BaseActivity;

import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import app.dialog.LoginDialog;
import dialog.NumberInputDialog;
import app.dialog.StockInputDialogFragment;
import app.fragment.BaseFragment;
import app.fragment.BasicQuoteFragment;
import app.fragment.CalendarMonthFragment;
import app.fragment.DetailedQuoteFragment;
import app.fragment.HkQuoteFragment;
import app.fragment.HomeFragment;
import app.fragment.HomeMenuFragment;
import app.fragment.QuoteDetailFragment;
import app.fragment.SettingFragment;
import app.fragment.StockChartFragment;
import app.fragment.TeletextFragment2;
import app.fragment.TitleBarFragment;
import app.fragment.UsQuoteFragment;

import java.util.ArrayList;

import modal.DetailDialog;
import app.dialog2.NumpadDialog;
import app.dialog2.PopupWindowCenter;
import app.dialog2.PopupWindowWithControl;
import app.dialog2.PriceAlertSettingDialog;
import app.dialog2.SimpleStockInputDialog;
import app.dialog2.StockInputDialog;
import app.model.AccountInfo;
import app.model.AlertItem;
import app.model.AppInfoIntent;
import app.model.PairedFlagIntent;
import app.model.Portfolio;
import app.model.SpreadInfo;
import app.order.OrderEntryFragment;
import app.order.DetailedQuoteFragment;
import app.popup.QuickActionPopup;
import app.popup.TitledPopupWindow;
import app.popup.UpperPopupWindow;
import app.config.TaskCallback;
import app.model4.PlainIntentE;
import social.WatchlistManager;

/**
 * Main screen that swaps page fragments into container_body and container_surface. It keeps the
 * page history as page_stack in the shared launchIntent, newest first.
 */
public class MainActivity extends BaseActivity implements TaskCallback, Animation.AnimationListener, DialogInterface.OnClickListener, WatchlistManager.SocialCallback, View.OnClickListener {

    /**
     * Switches to pageId. Entry checks run first, then layout, held dialogs, CCS feed and page
     * stack, and only then the fragment transaction. silent skips the title bar and menu updates.
     */
    public void changeFragment(int pageId, Bundle bundle, boolean silent) {
        Util.logMessage("MainActivity", "onChangeFragment:" + checkBrokerage + " ;pageID=" + pageId);
        updateHeaderUi();

        // A special page without share data is held in pendingPage and pendingBundle while login
        // is retried. Page 500 is stored as 62.
        if (isSpecialCode(pageId) && !hasShareData()) {
            pendingPage = pageId == 500 ? 62 : pageId;
            pendingBundle = bundle;
            showLoginRetry(pageId, bundle, false);
            return;
        }
        // Pages 521 and 119 only show the disclaimer, and the stack and layout stay as they are.
        if (pageId == 521 || pageId == 119) {
            Util.showEipoDisclaimer(getSupportFragmentManager());
            return;
        }
        // Page 500, once past the check above, does nothing further.
        if (pageId == 500) {
            return;
        }
        // Page 503 needs at least one 'Y' in the account's aa5 flags. "NNY" passes, while "" or
        // "NNN" shows the cannot-trade message and stops.
        if (hasShareData() && pageId == 503) {
            PlainIntentE aa01 = launchIntent.getParcelableExtra("aa01");
            char[] aa5 = aa01.getStringExtra("aa5").toCharArray();
            if (aa5 == null || aa5.length == 0) {
                Util.showSuccessFailSimple(getSupportFragmentManager(), getString(com.valletro.cms.R.string.cms_place_order_error_cant_trade), false, null);
                return;
            } else {
                boolean canTrade = false;
                for (int i = 0; i < aa5.length; i++) {
                    if (aa5[i] == 'Y') {
                        canTrade = true;
                        break;
                    }
                }
                if (!canTrade) {
                    Util.showSuccessFailSimple(getSupportFragmentManager(), getString(com.valletro.cms.R.string.cms_place_order_error_cant_trade), false, null);
                    return;
                }
            }
        }

        // Page 62 hides the content view and keeps only the bottom margin. Pages 108 and 109 hide
        // the overlay and keep only the title-bar margin. Each branch updates only the margin
        // fields it sets.
        if (pageId == 62) {
            bodyMarginBottom = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.body_margin_bottom);
            contentView.setVisibility(View.GONE);
            overlayView.setVisibility(View.VISIBLE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bodyView.getLayoutParams();
            params.topMargin = 0;
            params.bottomMargin = bodyMarginBottom;
            bodyView.setLayoutParams(params);
        } else if (pageId == 108 || pageId == 109) {
            savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height);
            contentView.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.GONE);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bodyView.getLayoutParams();
            params.topMargin = savedTopMargin;
            params.bottomMargin = 0;
            bodyView.setLayoutParams(params);
        } else {
            // Pages above 500, and page 0 when hasFullAccess is true, get the title-bar margin
            // alone. Of the rest, 57, 111, 120, 131 and 117 get none. 54, 8, 70, 75 and 118 get
            // the title bar, and all others get the title bar plus the index disclaimer bar.
            if (pageId <= 500 && (pageId != 0 || !hasFullAccess())) {
                if (pageId == 54 || pageId == 8) {
                    savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height);
                } else if (pageId == 70 || pageId == 75) {
                    savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height);
                } else if (pageId == 57 || pageId == 111 || pageId == 120 || pageId == 131 || pageId == 117) {
                    savedTopMargin = 0;
                } else {
                    if (pageId == 118) {
                        savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height);
                    } else {
                        savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height) + getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.index_bar_disclaimer_bar_height);
                    }

                }
            } else {
                savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height);
            }
            // Layout mode 2 has no bottom margin.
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
        }
        // Every dialog and popup this activity holds is handled before the page changes. The null
        // checks skip those never created.
        if (fragmentThirdPage != null) {
            fragmentThirdPage.J();
        }
        if (detailDialogFragment != null) {
            detailDialogFragment.J();
        }
        if (fragmentTopPage != null) {
            fragmentTopPage.J();
        }
        if (chartFragment != null) {
            chartFragment.J();
        }
        if (bottomBar != null) {
            bottomBar.J();
        }
        if (accountModule != null) {
            accountModule.J();
        }
        if (chartFragment2 != null) {
            chartFragment2.dismiss();
        }
        if (detailView != null) {
            detailView.dismiss();
        }
        if (currentFragment != null) {
            currentFragment.J();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
        if (alertDialog2 != null) {
            alertDialog2.dismiss();
        }
        if (alertFragment != null) {
            alertFragment.J();
        }
        if (alertDialog != null) {
            alertDialog.J();
        }
        if (fragmentDispatcher != null) {
            fragmentDispatcher.I();
        }

        // Index 0 of page_stack is the current page. An empty stack gives -1, so any requested
        // page counts as new.
        ArrayList<Integer> pageStack = launchIntent.getIntegerArrayListExtra("page_stack");
        int currentPageId = -1;
        if (pageStack.size() > 0) {
            currentPageId = pageStack.get(0);
        }

        Util.logMessage("MainActivity", "pageId: " + pageId + " currentPageId: " + currentPageId);
        // The CCS feed is chosen before the duplicate check, so it runs even when the page does
        // not change. Pages 106 and 107 switch to delay only when chartHost differs from
        // "ccsdl.example"; otherwise the feed is left as it was.
        switch (pageId) {
            case 15:
                switchCcsToUs();
                break;
            case 100:
            case 112:
                switchCcsToUs();
                break;
            case 73:
            case 80:
            case 77:
            case 76:
                if (hasShAccess()) {
                    switchCcsToStreaming();
                } else {
                    switchCcsToDelay();
                }
                break;
            case 106:
            case 107:
                if (chartHost == null || !chartHost.equals("ccsdl.example")) {
                    switchCcsToDelay();
                }
                break;
            default:
                switchCcsToStreaming();
                break;
        }

        // Only a page other than the current top of the stack is pushed and shown. Asking for the
        // page already on top only resets the fragments, although the layout and CCS switch above
        // have already run.
        if ((pageId == 0 && pageId == 73) || pageId != currentPageId) {


            // Page 57 without a bundle takes the current top off the stack and shows that page
            // instead, which is then pushed back on top. With stack [5, 3] the result is still [5,
            // 3]. This expects a non-empty stack.
            if (pageId == 57 && bundle == null) {
                pageId = pageStack.remove(0);
            }

            // Pages 84 and 0 replace each other at the top instead of stacking, and so do 72 and
            // 73. For example, stack [84, 5] becomes [0, 5] when page 0 opens. These rules apply
            // only when the stack already has an entry.
            if (pageStack.size() > 0) {
                if (pageId == 84 || pageId == 0) {
                    if (currentPageId == 84 || currentPageId == 0) {
                        pageStack.remove(0);
                    }
                } else if (pageId == 72 || pageId == 73) {
                    if (currentPageId == 72 || currentPageId == 73) {
                        pageStack.remove(0);
                    }
                } else if (Util.isMarketSpecificCode(pageId) && !Util.enabled) {
                    Util.showSuccessFailSimple(getSupportFragmentManager(), getString(com.valletro.cms.R.string.cms_sh_sz_snapshot_not_available_in_hk), false, null);

                    openHomePage();
                    openPage(62);
                    return;
                }
            }

            // The new page goes on top and the stack is persisted right away, before any fragment
            // is built.
            pageStack.add(0, pageId);
            launchIntent.putExtra("page_stack", pageStack);


            AppSettingsStore.savePageStack(this, launchIntent);
        } else {
            resetAllFragments();
            return;
        }

        // Until resumeLanding sets checkBrokerage, a page change only updates and saves the stack,
        // and no fragment is shown.
        if (!checkBrokerage) {
            return;
        }

        // A silent change leaves the title bar and menu as they are. Each is updated only if
        // attached.
        if (!silent) {
            if (headerFragment.isAdded()) {
                headerFragment.updateTitleBarLayout();
            }

            if (menuFragment.isAdded()) {
                menuFragment.onFragmentChanged(pageId);
            }
        }


        Fragment fragment = createFragment(pageId);

        // A fragment that already has arguments gets its Bundle refilled rather than replaced,
        // because setArguments is refused once a fragment's state is saved. Only the first-time
        // path clears the application's pending bundle.
        if (bundle != null) {
            if (fragment.getArguments() == null) {
                fragment.setArguments(bundle);
                ((MWinnerApplication) getApplication()).setPendingBundle(null);
            } else {
                Bundle bundle1 = fragment.getArguments();
                bundle1.clear();
                bundle1.putAll(bundle);
            }
        } else {
            fragment.setArguments(null);
        }

        // createFragment can hand back the fragment already in container_body. In that case no
        // transaction is made and the fragments are only reset.
        if (fragment == (BaseFragment) getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_body)) {
            resetAllFragments();
            return;
        }

        FragmentTransaction ft = getSupportFragmentManager().m();
        // In layout mode 2 a chart goes to container_surface. A quote-type page is not added
        // itself: page 75 (for 72 or 73) or page 8 is built with the same bundle and placed in
        // container_surface.
        if (getLayoutMode() == 2) {
            if (fragment instanceof StockChartFragment) {
                ft.p(com.valletro.cms.R.id.container_surface, fragment, fragment.getClass().getCanonicalName());
                BaseFragment bodyFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_body);
                if (bodyFragment != null) {
                    ft.n(bodyFragment);
                }
            } else if (fragment instanceof HkQuoteFragment || fragment instanceof TeletextFragment2 || fragment instanceof BasicQuoteFragment || fragment instanceof QuoteDetailFragment || fragment instanceof DetailedQuoteFragment || fragment instanceof DetailedQuoteFragment) {
                Fragment fragment2;
                if (pageId == 72 || pageId == 73) {
                    fragment2 = createFragment(75);
                } else {
                    fragment2 = createFragment(8);
                }
                if (bundle != null) {
                    fragment2.setArguments(bundle);
                }
                ft.p(com.valletro.cms.R.id.container_surface, fragment2, fragment2.getClass().getCanonicalName());
                BaseFragment bodyFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_body);
                if (bodyFragment != null) {
                    ft.n(bodyFragment);
                }
            } else {
                ft.p(com.valletro.cms.R.id.container_body, fragment, fragment.getClass().getCanonicalName());
            }
        } else {
            // Leaving an expanded chart or a full-screen calendar toggles the bottom bar first. A
            // calendar target skips this step.
            if (!(fragment instanceof CalendarMonthFragment)) {
                BaseFragment bodyFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_body);
                StockChartFragment stockChartFragment;
                if (bodyFragment != null && bodyFragment instanceof StockChartFragment && (stockChartFragment = (StockChartFragment) bodyFragment).isExpanded()) {
                    Util.logMessage("MainActivity", "stock chart main change full screen");
                    toggleBottomBar();
                    stockChartFragment.setExpanded(animationEnded);
                } else if (bodyFragment != null && bodyFragment instanceof CalendarMonthFragment && isFullScreen()) {
                    toggleBottomBar();
                } else {
                    dismissHeaderIfShown();
                }
            }

            // For a quote-type target, a quote-type fragment still in container_surface is passed
            // to the same transaction.
            if (fragment instanceof StockChartFragment || fragment instanceof HkQuoteFragment || fragment instanceof BasicQuoteFragment || fragment instanceof QuoteDetailFragment || fragment instanceof TeletextFragment2 || fragment instanceof DetailedQuoteFragment || fragment instanceof DetailedQuoteFragment) {
                BaseFragment bodyFragment = (BaseFragment) getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_surface);
                if (bodyFragment != null && (bodyFragment instanceof StockChartFragment || bodyFragment instanceof HkQuoteFragment || bodyFragment instanceof BasicQuoteFragment || bodyFragment instanceof QuoteDetailFragment || bodyFragment instanceof DetailedQuoteFragment || bodyFragment instanceof DetailedQuoteFragment)) {
                    ft.n(bodyFragment);
                }
            }

            // These pages pan the window for the soft keyboard, and all others resize it.
            if (fragment instanceof UsQuoteFragment || fragment instanceof HkQuoteFragment || fragment instanceof BasicQuoteFragment || fragment instanceof DetailedQuoteFragment || fragment instanceof QuoteDetailFragment || fragment instanceof TeletextFragment2 || fragment instanceof OrderEntryFragment || fragment instanceof DetailedQuoteFragment || fragment instanceof SettingFragment || fragment instanceof HomeFragment) {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
            } else {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }

            // Custom animations apply to one change only. Both ids go back to -1 afterwards.
            if (activeIndex != -1) {
                ft.setCustomAnimations(activeIndex, pendingExitAnim);
                activeIndex = -1;
                pendingExitAnim = -1;
            }

            ft.p(com.valletro.cms.R.id.container_body, fragment, fragment.getClass().getCanonicalName());
        }

        ft.i();

        getSupportFragmentManager().e0();
    }}
