/*
 * Full-screen pager of one news item's photos. onCreate reads the news id, photo count, start
 * position and URLs from the intent, and attaches an adapter over the bitmaps list. Each onStart
 * hides the pager and runs PhotoLoadTask, which fetches every URL through a per-photo cache file;
 * then, on the UI thread, it fills bitmaps, jumps to photoPosition and shows the pager. onStop
 * saves the position into the intent, and onDestroy recycles the bitmaps.
 */
package com.valletro.mwinner;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import adapter.PhotoPagerAdapter;
import app.config.FileUtils;

import com.valletro.cms.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

public class NewsContentPhotosActivity extends Activity
        implements ViewPager.OnPageChangeListener, View.OnClickListener {

    /**
     * Runs in the background over the URLs passed to execute. Results go into the task's own list
     * and are copied into the shared bitmaps list only in onPostExecute, on the UI thread, where
     * the adapter is notified.
     */
    private class PhotoLoadTask extends AsyncTask<String, Void, Void> {
        private final List<Bitmap> loaded = new ArrayList<>();

        @Override
        protected Void doInBackground(String... params) {
            String url; Bitmap bitmap;

            // Index i doubles as the photo number in the cache file name, so photo i of item
            // newsId always maps to the same file.
            for (int i = 0; i < params.length; i++) {
                Util.logMessage("NewsContentPhotosActivity", "photo url:" + params[i]);

                // Stops early once the activity is finishing; onPostExecute still runs afterwards
                // with whatever photos were loaded so far.
                if(isFinishing())
                    return null;

                String cacheFileName = Util.buildPhotoCachePath(NewsContentPhotosActivity.this, newsId, i, "_full");
                File file = new File(cacheFileName);

                Util.logMessage("NewsContentPhotosActivity", "photo cache file name:" + cacheFileName);

                try {
                    // createNewFile returns true only if it created the file because none existed.
                    // The first load therefore downloads, and later loads, including those started
                    // by each onStart, decode the cached copy.
                    if (file.createNewFile()) {
                        url = params[i];
                        bitmap = null;
                        FileOutputStream fos = null;

                        try {
                            // Re-encodes as JPEG at quality 100 into memory before writing. If
                            // downloadBitmap or compress throws, the created file is deleted so
                            // the next load retries the download instead of decoding an empty
                            // cache file.
                            bitmap = Util.downloadBitmap(url);
                            Util.logMessage("NewsContentPhotosActivity", "photo start io");

                            ByteArrayOutputStream bos = new ByteArrayOutputStream();
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
                            fos = new FileOutputStream(file);
                            fos.write(bos.toByteArray());
                        } catch (Exception e) {
                            e.printStackTrace();
                            file.delete();
                        } finally {
                            if (fos != null) {
                                fos.close();
                            }
                        }
                        Util.logMessage("NewsContentPhotosActivity", "photo done io");
                    } else if (file.exists()) {
                        Util.logMessage("NewsContentPhotosActivity", "photo exists");
                        bitmap = BitmapFactory.decodeFile(cacheFileName);
                    } else {
                        bitmap = null;
                    }
                    // A null is still added when nothing loaded, keeping each list index equal to
                    // its URL index. For example, three URLs whose second download throws give
                    // [bitmap, null, bitmap].
                    loaded.add(bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            bitmaps.clear();
            bitmaps.addAll(loaded);
            // Called directly so the index text is set even when setCurrentItem does not report a
            // page change because the pager is already at that position.
            onPageSelected(photoPosition);
            photoPager.setCurrentItem(photoPosition, false);
            photoAdapter.notifyDataSetChanged();
            photoPager.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
    }

    private ViewPager photoPager;
    private TextView indexText;
    private View topBar;
    private View closeButton;
    private int photoCount;
    private int photoPosition = -1;
    private List<Bitmap> bitmaps;
    private String newsId;
    private String[] photoUrls;
    private PagerAdapter photoAdapter;

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageSelected(int index) {
        photoPosition = index;
        // Shown one-based: index 1 with 5 photos reads "2 of 5". photoCount comes from the intent,
        // not from the number of URLs.
        indexText.setText((photoPosition + 1) + " of " + photoCount);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        newsId = this.getIntent().getStringExtra("news_content_news_id");
        photoCount = this.getIntent().getIntExtra("photo_count", -1);
        photoPosition = this.getIntent().getIntExtra("photo_position",
                -1);
        if (this.getIntent().getStringArrayExtra("photo_url") != null)
            photoUrls = this.getIntent().getStringArrayExtra("photo_url");
        setContentView(R.layout.activity_news_photos);
        photoPager = findViewById(R.id.view_pager_news_photo);
        indexText = findViewById(R.id.text_view_index);
        topBar = findViewById(R.id.layout_top_bar);
        closeButton = findViewById(R.id.view_photo_close);

        bitmaps = new ArrayList<>();
        photoAdapter = new PhotoPagerAdapter(bitmaps, this);
        photoPager.setAdapter(photoAdapter);
        photoPager.setOnPageChangeListener(this);

        closeButton.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        // recycle frees each bitmap's pixel memory, and nulls from failed loads are skipped. The
        // list is then cleared so nothing still points at recycled bitmaps.
        for (Bitmap bitmap : bitmaps) {
            if (bitmap != null) {
                bitmap.recycle();
            }
        }
        bitmaps.clear();
        super.onDestroy();
    }

    @Override
    protected void onStart() {
        // Hidden until PhotoLoadTask finishes, because each onStart starts a fresh load; with no
        // URLs the pager stays hidden.
        photoPager.setVisibility(View.GONE);
        if (photoUrls != null && photoUrls.length > 0) {
            FileUtils.execute(new PhotoLoadTask(), photoUrls);
        }
        super.onStart();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_view_news_photo:
                if (topBar.isShown())
                    topBar.setVisibility(View.GONE);
                else
                    topBar.setVisibility(View.VISIBLE);
                break;
            case R.id.view_photo_close:
                onBackPressed();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onStop() {
        // Writes the current position back into the activity's intent, so onCreate picks up that
        // index if the activity is created again from the same intent.
        getIntent().putExtra("photo_position", photoPosition);
        super.onStop();
    }
}
