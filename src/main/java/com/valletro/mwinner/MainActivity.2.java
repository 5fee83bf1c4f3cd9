/*
 * Turns an integer page id into a new fragment, records it in a bounded most-recent cache, and
 * lays out the body view for that page. createFragment works in three stages over shared activity
 * state. First it writes a from_page extra into chartSettings for the chart page ids. Then it
 * picks the fragment class by id, rewriting any unlisted id to 62. Last, it uses that rewritten id
 * both for caching in pageStack and fragmentCache and for setting savedTopMargin, bodyMarginBottom
 * and the visibility of contentView and overlayView, so an unlisted id is laid out exactly like
 * page 62.
 */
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
import pages.Page55Fragment;

import com.valletro.android.dm.BaseActivity;
import com.valletro.mwinner.fragment.NewsContentFragment;

import app.data.SearchHistoryIntent;
import app.data.TeletextIntent;

import app.config.TaskCallback;


import app.model4.PlainIntentE;

import app.model.AccountInfo;
import model.DataItem;
import app.model.PairedFlagIntent;


import app.order.DetailedQuoteFragment;
import order.OrderPage118Fragment;
import order.OrderPage504Fragment;
import order.OrderPage506Fragment;

import com.facebook.android.Facebook;

import java.util.ArrayList;

/**
 * Hosts every page of the app as a fragment picked by an integer page id, and keeps a small cache
 * of recently built pages. It also receives task, animation, dialog, Facebook dialog and view click
 * callbacks.
 */
public class MainActivity extends BaseActivity implements TaskCallback, Animation.AnimationListener,
        DialogInterface.OnClickListener, Facebook.DialogListener, View.OnClickListener {


    /**
     * create a new fragment for switching menu
     */
    private Fragment createFragment(int pageId) {
        Util.logMessage("MainActivity", "onCreateFragment");
        // Runs before any fragment is built, so chartSettings already holds the new from_page
        // value when the chart fragment for ids 8, 64, 65, 70 and 75 is created below. For
        // example, id 64 stores 63 and id 70 stores 15; each stored value is itself a page id
        // handled in the second switch.
        switch (pageId) {
            case 64:
                chartSettings.putExtra("from_page", 63);
                break;
            case 65:
                chartSettings.putExtra("from_page", 3);
                break;
            case 8:
                // Id 8 keeps a from_page of 19 that is already set and otherwise resets it to 0,
                // so reaching the chart through id 8 never overwrites a stored 19. A missing extra
                // reads as 0 and is written back as 0.
                if (chartSettings.getIntExtra("from_page", 0) != 19)
                    chartSettings.putExtra("from_page", 0);
                break;
            case 70:
                chartSettings.putExtra("from_page", 15);
                break;
            case 75:
                chartSettings.putExtra("from_page", 73);
                break;
        }

        // Assigned by the switch below; because of the default branch, an id that no case lists
        // still yields a fragment rather than falling through.
        BaseFragment fragment = null;
        switch (pageId) {
            case 0: {
                // The launchIntent2 checks that follow replace this choice whenever launchIntent2
                // is null or its access_level is 0 or 1, so TeletextFragment2 survives only for
                // some other access_level value. Example: full access with access_level 1 ends
                // with DetailedQuoteFragment.
                if (hasFullAccess()) {
                    fragment = new TeletextFragment2();
                }
                // A null launchIntent2 and an access_level of 0, which is also the default when
                // the extra is absent, both give QuoteDetailFragment; level 1 gives the app.order
                // DetailedQuoteFragment imported above.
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
                // Where several ids share a class, the class receives pageId in its constructor
                // when it takes one, so a single fragment type can serve several pages; classes
                // built without the id, such as StockChartFragment and WatchListFragment, produce
                // the same kind of instance for each of their ids.
                fragment = new app.fragment.MyPortfolioFragment(pageId);
                break;
            case 3:
                fragment = new app.fragment.ForexFragment();
                break;
            case 4:
                fragment = new app.fragment.CommoditiesFragment();
                break;
            case 5:
            case 81:
                fragment = new app.fragment.NewsMenuFragment(pageId);
                break;
            case 6:
                fragment = new app.fragment.NewsHeadlineFragment();
                break;
            // These are the same five ids whose from_page extra was written in the first switch,
            // so each of them opens the chart with a known origin value.
            case 8:
            case 64:
            case 65:
            case 70:
            case 75:
                fragment = new app.fragment.StockChartFragment();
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
                fragment = new app.fragment.WatchListFragment();
                break;
            case 13:
                fragment = new app.fragment.AhQuoteFragment();
                break;
            case 14:
                fragment = new app.fragment.AdrFragment();
                break;
            case 15:
                fragment = new app.fragment.UsQuoteFragment();
                break;
            case 18:
                fragment = new app.fragment.StockSearchFragment();
                break;
            case 19:
            case 79:
                fragment = new app.fragment.IndicesFragment(pageId);
                break;
            case 20:
                fragment = new app.fragment.CorporateEventFragment();
                break;
            case 21:
            case 92:
                fragment = new app.fragment.DividendHistoryFragment(pageId);
                break;
            case 22:
            case 82:
                fragment = new app.fragment.BasicFundamentalFragment(pageId);
                break;
            case 23:
            case 29:
                fragment = new app.fragment.CalendarYearFragment();
                break;
            case 24:
                fragment = new app.fragment.InvestmentAdviceFragment();
                break;
            case 27:
            case 28:
            case 30:
                fragment = new app.fragment.IpoListFragment(pageId);
                break;
            case 31:
                fragment = new app.fragment.SponsorPerformanceFragment();
                break;
            case 32:
                fragment = new app.fragment.TradeListFragment();
                break;
            case 33:
                fragment = new NewsContentFragment();
                break;
            case 34:
            case 35:
                fragment = new app.fragment.FinancialArticleFragment(pageId);
                break;
            case 36:
                fragment = new app.fragment.FinancialArticleContentFragment();
                break;
            case 38:
                fragment = new app.fragment.ShortSellFragment();
                break;
            case 39:
                fragment = new app.fragment.UsDollarIndexFragment();
                break;
            case 40:
                fragment = new app.fragment.CalendarMonthFragment();
                break;
            case 42:
                fragment = new app.fragment.PortfolioFragment();
                break;
            case 43:
                fragment = new app.fragment.PortfolioNameFragment();
                break;
            case 44:
                fragment = new app.fragment.PortfolioStockFragment();
                break;
            case 45:
                fragment = new app.fragment.PortfolioDetailsFragment();
                break;
            case 46:
                fragment = new app.fragment.EditPortfolioFragment();
                break;
            case 47:
                fragment = new app.fragment.AddPortfolioStockFragment();
                break;
            case 49:
                fragment = new app.fragment.CalendarEventFragment();
                break;
            case 51:
                fragment = new app.fragment.LoginFragment();
                break;
            case 54:
                fragment = new app.fragment.SettingFragment();
                break;
            case 55:
                fragment = new Page55Fragment();
                break;
            case 56:
                fragment = new app.fragment.MarketOverviewFragment();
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
                // WebFragment receives pageId. Every web id except 90 is also in the cache
                // exclusion list below, and 57 is kept out of the cache by the separate 54 to 59
                // case instead, so 90 is the only web page that gets cached.
                fragment = new app.fragment.WebFragment(pageId);
                break;
            case 58:
                fragment = new app.fragment.StartFragment();
                break;
            case 59:
                fragment = new app.fragment.AccountActivationFragment();
                break;
            case 60:
                // Id 60 chooses between the two teletext fragments on hasFullAccess alone, unlike
                // id 0, where the launch intent can override that choice.
                if (hasFullAccess()) {
                    fragment = new TeletextFragment2();
                } else {
                    fragment = new TeletextFragment();
                }
                break;
            case 63:
                fragment = new app.fragment.BmpFuturesFragment();
                break;
            case 66:
                // Without hasShAccess the page is served by RtFutureDemoFragment in place of
                // RealTimeFutureFragment, under the same id, so caching and layout treat both the
                // same.
                if (hasShAccess()) {
                    fragment = new app.fragment.RealTimeFutureFragment();
                } else {
                    fragment = new app.fragment.RtFutureDemoFragment();
                }
                break;
            case 67:
                fragment = new app.fragment.FutureLatestSearchFragment();
                break;
            case 68:
                fragment = new app.fragment.CommentaryFragment();
                break;
            case 69:
                fragment = new app.fragment.CommentaryContentFragment();
                break;
            case 71:
                fragment = new app.fragment.DynamicPageFragment();
                break;
            case 72:
            case 84:
                fragment = new app.fragment.BasicQuoteFragment();
                break;
            case 73:
                if (hasSzAccess()) {
                    // The two branches build different classes that share a simple name: the fully
                    // qualified app.fragment one when hasSzAccess is true, otherwise the imported
                    // app.order one, which id 0 also uses.
                    fragment = new app.fragment.DetailedQuoteFragment();
                } else {
                    fragment = new DetailedQuoteFragment();
                }
                break;
            case 83:
            case 86:
                fragment = new app.fragment.TradableAhFragment(pageId);
                break;
            case 91:
                fragment = new app.fragment.NoticeBoxFragment();
                break;
            case 93:
                fragment = new app.fragment.CurrencyConverterFragment();
                break;
            case 94:
                fragment = new app.fragment.HkdQuoteFragment();
                break;
            case 95:
                fragment = new app.fragment.PriceAlertFragment();
                break;
            case 96:
                fragment = new app.fragment.PriceAlertLandingFragment();
                break;
            case 97:
                fragment = new app.fragment.PriceAlertFacebookLikeFragment();
                break;
            case 98:
                fragment = new app.fragment.EventResultFragment();
                break;
            case 99:
                fragment = new app.fragment.LoginResultFragment();
                break;
            case 100:
                fragment = new app.fragment.MyPortfolioFragment2();
                break;
            case 101:
                fragment = new app.fragment.MenuEditFragment();
                break;
            case 102:
                fragment = new app.fragment.AACloudFragment();
                break;
            case 104:
                fragment = new app.order.ResearchFragment();
                break;
            case 105:
                fragment = new app.order.ResearchListFragment();
                break;
            case 108:
            case 109:
                fragment = new app.order.ChinaQuoteFragment();
                break;
            case 112:
                fragment = new app.fragment.WatchListFragment2();
                break;
            case 113:
            case 114:
                fragment = new app.watchlist2.WatchlistEditFragment();
                break;
            case 115:
            case 116:
                fragment = new app.watchlist.WatchlistFragment();
                break;
            case 118:
                fragment = new OrderPage118Fragment();
                break;
            case 501:
                fragment = new app.order.OrderStatusFragment();
                break;
            case 502:
                fragment = new app.order.OrderDetailsFragment();
                break;
            case 503:
                fragment = new app.order.OrderEntryFragment();
                break;
            case 504:
                fragment = new OrderPage504Fragment();
                break;
            case 505:
                fragment = new app.order.AccountInfoFragment();
                break;
            case 506:
                fragment = new OrderPage506Fragment();
                break;
            case 507:
                fragment = new app.order.OrderHistoryFragment();
                break;
            case 508:
                fragment = new app.order.PersonalInfoFragment();
                break;
            case 509:
                fragment = new app.order.UpcomingIpoFragment();
                break;
            case 510:
                fragment = new app.order.EipoApplyFragment();
                break;
            case 511:
                fragment = new app.order.EStatementFragment();
                break;
            case 514:
                fragment = new app.order.CashInOutFragment();
                break;
            case 515:
                break;
            case 516:
                fragment = new app.order.MyPortfolioFragment();
                break;
            case 517:
                fragment = new app.order.IpoApplicationHistoryFragment();
                break;
            case 518:
                fragment = new app.order.IpoApplicationHistoryDetailsFragment();
                break;
            case 519:
                fragment = new app.order.WithdrawalFragment();
                break;
            case 520:
                fragment = new app.order.StockFlowFragment();
                break;
            case 522:
            case 523:
            case 525:
                fragment = new app.order.FundInOutFragment(pageId);
                break;
            case 524:
                fragment = new app.order.GreyMarketFragment();
                break;
            default:
                // any other page id opens page 62
                fragment = new HomeFragment();
                // Rewriting pageId here means the fallback page is cached under 62 and the layout
                // stage below takes its id 62 branch, whatever id the caller passed.
                pageId = 62;
                break;
        }

        // these pages are not kept in the fragment cache
        if (pageId != 51 && pageId != 85 && pageId != 99 && pageId != 103 && pageId != 111 && pageId != 117
                && pageId != 120 && pageId != 131 && pageId != 88 && pageId != 89) {

            // Ids 54 to 59 are also left out of the cache, on top of the list in the enclosing
            // condition; only ids that pass both checks reach the eviction and insert steps.
            switch (pageId) {
                case 54:
                case 55:
                case 56:
                case 57:
                case 58:
                case 59:
                    break;
                default:
                    // pageStack holds ids oldest first, so removing index 0 drops the oldest id
                    // and deletes its cached fragment until fewer than 20 remain; after the add
                    // below the stack never exceeds 20. Example: with 20 ids stored, one is
                    // evicted and the new id becomes the 20th.
                    while (pageStack.size() >= 20) {
                        int temp = pageStack.remove(0);
                        Util.logMessage("MainActivity", "DELETE FRAGMENT TEMP: " + temp);
                        fragmentCache.delete(temp);
                    }

                    // An id already in pageStack is appended again rather than moved to the end,
                    // and put replaces the fragment previously stored under that id, so the cache
                    // keeps the newest instance for each id.
                    pageStack.add(pageId);
                    fragmentCache.put(pageId, fragment);
            }
        }

        // Id 62 hides contentView and gives the body no top offset while leaving savedTopMargin
        // unchanged; its bottom margin is always the body_margin_bottom gap, with no orientation
        // check.
        if (pageId == 62) {
            // Read from resources on each call, so the value follows whatever dimension the
            // current configuration supplies.
            bodyMarginBottom = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.body_margin_bottom);
            contentView.setVisibility(View.GONE);
            overlayView.setVisibility(View.VISIBLE);

            // The params object is changed in place and then passed back through setLayoutParams,
            // which makes the view lay itself out again with the new margins.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bodyView.getLayoutParams();
            params.topMargin = 0;
            params.bottomMargin = bodyMarginBottom;
            bodyView.setLayoutParams(params);
        } else if (pageId != 108 && pageId != 109) {
            // Every id other than 62, 108 and 109 lands in this branch. The id 0 test calls
            // hasFullAccess again instead of looking at which fragment was built. Ids over 500, as
            // well as ids 8, 54, 70, 75 and 118, use only the title bar height, while ids 57, 111,
            // 117, 120 and 131 get no top margin; for example, id 501 gets the title bar height
            // alone.
            if (pageId > 500 || (pageId == 0 && hasFullAccess())) {
                savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height);
            } else if (pageId == 8 || pageId == 54) {
                savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height);
            } else if (pageId == 57) {
                savedTopMargin = 0;
            } else if (pageId == 70 || pageId == 75) {
                savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height);
            } else if (pageId == 111 || pageId == 120 || pageId == 131 || pageId == 117) {
                savedTopMargin = 0;
            } else if (pageId == 118) {
                savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height);
            } else {
                // Default for any id no earlier condition matched, stacking the index disclaimer
                // bar under the title bar; for example, id 3 gets title_bar_height plus
                // index_bar_disclaimer_bar_height.
                savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height)
                        + getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.index_bar_disclaimer_bar_height);
            }
            // In landscape the body reaches the bottom edge. Every other orientation keeps the
            // body_margin_bottom gap.
            if (getOrientation() == 2) {
                bodyMarginBottom = 0;
            } else {
                bodyMarginBottom = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.body_margin_bottom);
            }
            // Both views are shown here, unlike id 62, which hides contentView.
            contentView.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.VISIBLE);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bodyView.getLayoutParams();
            params.topMargin = savedTopMargin;
            params.bottomMargin = bodyMarginBottom;
            bodyView.setLayoutParams(params);
        } else {
            // Ids 108 and 109 get the title bar height on top, hide overlayView, and have no
            // bottom gap in any orientation.
            savedTopMargin = getResources().getDimensionPixelOffset(com.valletro.cms.R.dimen.title_bar_height);
            contentView.setVisibility(View.VISIBLE);
            overlayView.setVisibility(View.GONE);

            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) bodyView.getLayoutParams();
            params.topMargin = savedTopMargin;
            params.bottomMargin = 0;
            bodyView.setLayoutParams(params);
        }

        // When the id was cached, this is the same instance just stored in fragmentCache, so the
        // caller and the cache hold one object.
        return fragment;
    }

}
