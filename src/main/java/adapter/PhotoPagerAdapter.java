package adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import com.valletro.cms.R;

import java.util.List;

/**
 * The pages of the news photo viewer: one photo a page, from the list the viewer fills as the
 * photos load. A tap on a photo goes to the viewer when it listens for clicks.
 */
public class PhotoPagerAdapter extends PagerAdapter {

    private final List<Bitmap> bitmaps;
    private final Context context;

    public PhotoPagerAdapter(List<Bitmap> bitmaps, Context context) {
        this.bitmaps = bitmaps;
        this.context = context;
    }

    @Override
    public int getCount() {
        return bitmaps.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView view = (ImageView) LayoutInflater.from(context).inflate(R.layout.view_news_photo, container, false);
        view.setImageBitmap(bitmaps.get(position));
        if (context instanceof View.OnClickListener) {
            view.setOnClickListener((View.OnClickListener) context);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        // the photos arrive after the pager is shown: every page is built again on a change
        return POSITION_NONE;
    }
}
