package com.valletro.mwinner;

import android.Manifest;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.webkit.WebView;
import android.widget.FrameLayout;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.FragmentTransaction;
import com.valletro.android.dm.BaseActivity;
import com.valletro.cms.R;
import com.valletro.mwinner.fragment.NewsContentFragment;
import app.config.TaskCallback;
import app.config.FileUtils;
import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;
import dialog.DetailDialogFragment;
import dialog.NumberInputDialog;
import app.dialog2.PopupWindowCenter;
import app.dialog2.PopupWindowWithControl;
import app.dialog2.PriceAlertSettingDialog;
import app.dialog2.SimpleStockInputDialog;
import app.dialog2.StockInputDialog;
import app.dialog.StockInputDialogFragment;
import fragmentdialog.ThirdPageDialog;
import app.model.Portfolio;
import app.popup.QuickActionPopup;
import app.popup.TitledPopupWindow;
import app.popup.UpperPopupWindow;
import social.WatchlistManager;
import app.fragment.BaseFragment;
import app.fragment.BasicQuoteFragment;
import app.fragment.CalendarMonthFragment;
import app.fragment.CalendarYearFragment;
import app.fragment.CommentaryContentFragment;
import app.fragment.DetailedQuoteFragment;
import app.fragment.FinancialArticleContentFragment;
import app.fragment.HkQuoteFragment;
import app.fragment.LoginFragment;
import app.fragment.LoginResultFragment;
import app.fragment.QuoteDetailFragment;
import app.fragment.SettingFragment;
import app.fragment.StockChartFragment;
import app.fragment.TeletextFragment2;
import app.fragment.UsQuoteFragment;
import java.util.ArrayList;

/**
 * Top-level activity that routes back and menu keys across the stacked fragment containers, tears
 * down popups and receivers on pause, and ends the process when finishing.
 */
public class MainActivity extends BaseActivity implements TaskCallback, Animation.AnimationListener,
        DialogInterface.OnClickListener, WatchlistManager.SocialCallback, View.OnClickListener {

    /**
     * Handles the back and menu keys
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Until checkBrokerage is set, back closes the activity without consulting any
            // fragment or the page stack.
            if (!checkBrokerage) {
                this.finish();
                return true;
            }

            // In layout mode 2, only the top surface fragment is removed, and only when the stack
            // holds more than one page. Control then falls through to the page-stack pop below.
            if (getLayoutMode() == 2) {
                if (launchIntent.getIntegerArrayListExtra("page_stack").size() > 1) {
                    BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_surface);
                    if (fragment != null) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.remove(fragment);
                        ft.commit();
                        // Runs the removal now, so later findFragmentById calls in this method see
                        // the container already emptied.
                        getSupportFragmentManager().executePendingTransactions();
                    }
                }
            } else {
                // Containers are checked in priority order, and the first occupied one normally
                // consumes the key. A fragment gets onKeyEvent first and is removed only if it
                // returns false.
                BaseFragment fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_landing);
                if (fragment != null) {
                    boolean handled = fragment.onKeyEvent(keyCode, keyEvent);
                    if (!handled) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.fragment_slide_in, R.anim.fragment_slide_out);
                        ft.remove(fragment);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return true;
                }

                fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_crazy_ad);
                if (fragment != null) {
                    // The key is always consumed here, and this fragment is never removed by back.
                    fragment.onKeyEvent(keyCode, keyEvent);
                    return true;
                }

                fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_login_msg);
                if (fragment != null) {
                    boolean handled = fragment.onKeyEvent(keyCode, keyEvent);
                    if (!handled) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        if (fragment instanceof LoginResultFragment) {
                            ft.setCustomAnimations(R.anim.fragment_alpha_0_to_100, R.anim.fragment_alpha_100_to_0);
                        } else {
                            ft.setCustomAnimations(R.anim.fragment_slide_in, R.anim.fragment_slide_out);
                        }
                        ft.remove(fragment);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    // Closing a login result does not consume the key. Fragments are reset and the
                    // search continues with the lower containers.
                    if (!(fragment instanceof LoginResultFragment)) {
                        return true;
                    } else {
                        resetFragments(false);
                    }
                }

                fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_login);
                if (fragment != null) {
                    boolean handled = fragment.onKeyEvent(keyCode, keyEvent);
                    if (!handled) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        if (fragment instanceof LoginResultFragment) {
                            ft.setCustomAnimations(R.anim.fragment_alpha_0_to_100, R.anim.fragment_alpha_100_to_0);
                        } else {
                            ft.setCustomAnimations(R.anim.fragment_slide_in, R.anim.fragment_slide_out);
                        }
                        ft.remove(fragment);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return true;
                }

                fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_surface_2);
                if (fragment != null) {
                    boolean handled = fragment.onKeyEvent(keyCode, keyEvent);
                    if (!handled) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        if (fragment instanceof LoginResultFragment) {
                            ft.setCustomAnimations(R.anim.fragment_alpha_0_to_100, R.anim.fragment_alpha_100_to_0);
                        } else {
                            ft.setCustomAnimations(R.anim.fragment_slide_in, R.anim.fragment_slide_out);
                        }
                        ft.remove(fragment);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    // Closing a login result from this container resets every fragment after the
                    // removal.
                    if (fragment instanceof LoginResultFragment) {
                        resetAllFragments();
                    }
                    return true;
                }

                fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_surface);
                if (fragment != null) {
                    boolean handled = fragment.onKeyEvent(keyCode, keyEvent);
                    if (!handled) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        if (fragment instanceof LoginFragment) {
                            // Quote pages keep their layout while the soft keyboard is shown
                            BaseFragment body = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_body);
                            if (body instanceof UsQuoteFragment || body instanceof HkQuoteFragment ||
                                    body instanceof BasicQuoteFragment || body instanceof QuoteDetailFragment ||
                                    body instanceof TeletextFragment2 || body instanceof app.order.DetailedQuoteFragment ||
                                    body instanceof DetailedQuoteFragment) {
                                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                            }
                            ft.setCustomAnimations(R.anim.fragment_alpha_0_to_100, R.anim.fragment_alpha_100_to_0);
                        } else {
                            ft.setCustomAnimations(R.anim.fragment_slide_in, R.anim.fragment_slide_out);
                        }
                        ft.remove(fragment);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }

                    // Looked up after the removal has been executed, so this sees the body that is
                    // now visible.
                    BaseFragment body = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_body);
                    if (body instanceof CalendarYearFragment) {
                        dispatchEvent(34);
                    }

                    // Closing settings over an article body also rewinds the page stack one step,
                    // the same way the fallback below does.
                    if (fragment instanceof SettingFragment) {
                        body = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_body);
                        if (body instanceof FinancialArticleContentFragment || body instanceof NewsContentFragment || body instanceof CommentaryContentFragment) {
                            ArrayList<Integer> pageStack = launchIntent.getIntegerArrayListExtra("page_stack");
                            pageStack.remove(0);
                            launchIntent.putExtra("page_stack", pageStack);
                            AppSettingsStore.savePageStack(this, launchIntent);
                            int pageId = pageStack.remove(0);
                            openPage(pageId);
                        }
                    }
                    return true;
                }

                fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_market_overview);
                if (fragment != null) {
                    boolean handled = fragment.onKeyEvent(keyCode, keyEvent);
                    if (!handled) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.fragment_alpha_0_to_100, R.anim.fragment_alpha_100_to_0);
                        ft.remove(fragment);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return true;
                }

                fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_price_alert);
                if (fragment != null) {
                    boolean handled = fragment.onKeyEvent(keyCode, keyEvent);
                    if (!handled) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.fragment_alpha_0_to_100, R.anim.fragment_alpha_100_to_0);
                        ft.remove(fragment);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return true;
                }

                fragment = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_notice_box);
                if (fragment != null) {
                    boolean handled = fragment.onKeyEvent(keyCode, keyEvent);
                    if (!handled) {
                        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                        ft.setCustomAnimations(R.anim.fragment_alpha_0_to_100, R.anim.fragment_alpha_100_to_0);
                        ft.remove(fragment);
                        ft.commit();
                        getSupportFragmentManager().executePendingTransactions();
                    }
                    return true;
                }

                // All overlay views are cleared by one back press, not one at a time.
                if (overlayContainer != null && overlayContainer.getChildCount() > 0) {
                    overlayContainer.removeAllViews();
                    return true;
                }

                BaseFragment body = (BaseFragment) getSupportFragmentManager().findFragmentById(R.id.container_body);
                boolean handled;
                if (body instanceof FinancialArticleContentFragment || body instanceof NewsContentFragment || body instanceof CommentaryContentFragment) {
                    // On article bodies, back first dismisses the header if it is shown. Otherwise
                    // it pops the page.
                    if (dismissHeaderIfShown()) {
                        return true;
                    }
                } else if (body instanceof CalendarMonthFragment) {
                    // The month calendar toggles the bottom bar and still falls through to pop the
                    // page.
                    toggleBottomBar();
                } else if (body instanceof StockChartFragment) {
                    // While the chart is expanded, back stays on this page. Once collapsed,
                    // from_page is set to 0 before the page is popped.
                    if (((StockChartFragment) body).isExpanded()) {
                        dispatchEvent(32);
                        return true;
                    } else {
                        accountInfo.putExtra("from_page", 0);
                    }
                } else {
                    handled = body.onKeyEvent(keyCode, keyEvent);
                    if (handled) {
                        return true;
                    }
                }
            }

            // Index 0 is the current page. With one entry or none, there is nothing to go back to,
            // so the user is asked to quit instead.
            ArrayList<Integer> pageStack = launchIntent.getIntegerArrayListExtra("page_stack");
            if (pageStack.size() <= 1) {
                alertDialog2 = Util.buildConfirmDialog(this, getString(R.string.quit_app_confirm), getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                }, getString(R.string.cancel), null);
                alertDialog2.show();
            } else {
                // Example: [5, 3, 1]. The first remove drops 5, and [3, 1] is saved with the
                // target page still at its head. The second remove takes 3, which is opened.
                pageStack.remove(0);

                launchIntent.putExtra("page_stack", pageStack);
                AppSettingsStore.savePageStack(this, launchIntent);
                int pageId = pageStack.remove(0);
                openPage(pageId);
            }

            return true;
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            // Menu is passed to the default handling only once checkBrokerage is set. Before that
            // it is swallowed.
            if (checkBrokerage) {
                return super.onKeyDown(keyCode, keyEvent);
            } else {
                return true;
            }
        }

        return super.onKeyDown(keyCode, keyEvent);
    }

    /**
     * Cancel update while activity is paused
     */
    @Override
    protected void onPause() {
        super.onPause();
        Util.logMessage("MainActivity", "Timer is cancelled");
        cancelHide();
        // The idle checker is stopped on every pause, even when alerts are enabled and the rest of
        // the teardown is skipped.
        delayHandler.removeCallbacks(idleTimeoutChecker);

        // All of the teardown below runs only when alerts are disabled. Otherwise popups,
        // receivers and the session stay as they are.
        if (!MainActivity.isAlertsEnabled) {
            deactivate();
            isDebug = false;
            calendarFlag = false;
            // Records when the activity went to the background. onDestroy sets this to 0 when
            // finishing.
            lastActiveTime = System.currentTimeMillis();
            MWinnerApplication app = (MWinnerApplication) getApplication();
            app.stopSession();

            if (fragmentTopPage != null) {
                fragmentTopPage.J();
            }

            if (detailDialogFragment != null) {
                detailDialogFragment.J();
            }

            if (fragmentThirdPage != null) {
                fragmentThirdPage.J();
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

            if (chartView != null) {
                chartView.hide();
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

            if (alertFragment != null) {
                alertFragment.J();
            }

            if (alertDialog != null) {
                alertDialog.J();
            }
            if (alertDialog2 != null) {
                // The dismiss listener is cleared first so it does not run as part of this
                // teardown.
                alertDialog2.setOnDismissListener(null);
                alertDialog2.dismiss();
            }
            try {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered. That is caught here, so pausing twice does no harm.
                unregisterReceiver(networkReceiver);
            } catch (IllegalArgumentException e) {
            }
            // The suspend time is written both to launchIntent and to persistent settings.
            launchIntent.putExtra("suspend_time", System.currentTimeMillis());
            AppSettingsStore.saveSuspendTime(MainActivity.this, launchIntent);
            {
                delayHandler2.removeCallbacks(fetchRunnable);
            }

        }

    }}
