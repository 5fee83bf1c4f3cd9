package com.valletro.mwinner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import app.anim.ViewManager;
import app.market.StockDataProvider;
import app.model3.AbstractModel;
import app.model3.PropertyEvent;
import controller.BaseController;
import request.LevelRequest;

/**
 * The warrant quote as far as the program takes it: a warrant's quote from the feed stand-in, through the
 * container MainActivity starts, goes through the snapshot's warrant branch (the one that hands
 * the warrant to the warrant calculator once its underlying is known) and its record holds the
 * underlying's nominal the calculator prices it on; the entry after it in the same answer is
 * still read. No screen shows the calculators' figures, and the branch stops before them: the
 * underlying (301) comes from data master 13, an empty text provider.
 */
@RunWith(RobolectricTestRunner.class)
public class WarrantQuoteTest {

    /** A quote screen's controller: one level-1 request on channel 9. */
    private static class Quotes extends BaseController {
        final List<AbstractModel> models = new CopyOnWriteArrayList<>();

        Quotes() {
            setChannelId(9);
        }

        void request(String... codes) {
            LevelRequest request = new LevelRequest();
            request.setCodes(codes);
            sendRequest(9, request);
        }

        @Override
        public void modelPropertyInit(AbstractModel[] list) {
            for (AbstractModel m : list) {
                if (!models.contains(m)) {
                    models.add(m);
                }
            }
        }

        @Override
        public void modelPropertyChange(PropertyEvent event) {
        }
    }

    @Test
    public void aWarrantQuoteCarriesItsUnderlyingsNominal() throws Exception {
        StandIns.start();
        MainActivity.initialized = false;
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MWinnerApplication app = (MWinnerApplication) activity.getApplication();
        // home's page switches the container to streaming (a reconnect): the request goes after it
        assertTrue(StandIns.runUntil(() -> activity.getSupportFragmentManager().findFragmentById(com.valletro.cms.R.id.container_body)
                instanceof app.fragment.HomeFragment && app.isStarted() && app.getSdk().getDelegate().getConnection().getState() == 1));

        Quotes screen = new Quotes();
        screen.start();
        screen.getViewManager().setUpdateMode(ViewManager.UpdateMode.IMMEDIATE);
        screen.request("12345.HK", "00700.HK");
        assertTrue(StandIns.runUntil(() -> screen.models.size() == 2
                && ((StockDataProvider) screen.models.get(1)).getFloat(100009) > 0));

        StockDataProvider warrant = (StockDataProvider) screen.models.get(0);
        assertEquals("12345.HK", warrant.getDisplayName().toString());
        assertEquals(0.270f, warrant.getFloat(100007), 0.0001f);
        assertEquals(386.60f, warrant.getFloat(100309), 0.001f);
        assertEquals(388.40f, ((StockDataProvider) screen.models.get(1)).getFloat(100007), 0.001f);
        screen.dispose();
    }
}
