/*
 * Sends a paged headline request through DataHostRun.send to the local DataHost and checks the
 * page's header and first headline.
 */
package app.download;

import static app.download.DataHostRun.request;
import static app.download.DataHostRun.send;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import app.model.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;

/** News headlines, through the dispatcher. */
@RunWith(RobolectricTestRunner.class)
public class NewsTasksTest {

    @Test
    public void headlinesComePageByPage() throws Exception {
        // Page 2 with page_size 2 starts at N1003, so the host splits its headlines by page_no and
        // page_size. is_sh goes out as a boolean extra.
        Response page2 = send(request(76, "language", 0, "source_id", "AAFN", "category_id", "65", "page_no", 2,
                "page_size", 2, "is_sh", false));
        assertEquals(0, page2.getIntExtra("status", -1));
        assertEquals(2, page2.<Intent>getParcelableExtra("header").getIntExtra("total", 0));
        ArrayList<Intent> headlines = page2.getParcelableArrayListExtra("body");
        assertEquals(2, headlines.size());
        assertEquals("N1003", headlines.get(0).getStringExtra("news_id"));

    }
}
