/*
 * Pages through a fixed list of prebuilt views supplied by the caller. instantiateItem adds the
 * view for a position to the container and returns that same view as the page key. destroyItem
 * removes it again, and isViewFromObject matches page to key by reference. No state is saved or
 * restored, and the update callbacks do nothing.
 */
package app.cms.ui;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.util.ArrayList;

public class ListPagerAdapter extends PagedAdapter {

    private ArrayList<View> views;

    public ListPagerAdapter(ArrayList<View> views) {
        this.views = views;
    }

    @Override
    public void destroyItem(ViewGroup container, int position,
                            Object object) {
        container.removeView(views.get(position));
    }

    @Override
    public void finishUpdate(ViewGroup container) {
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Inserting at index 0 places the page first among the container's children; returning the
        // view itself lets isViewFromObject match it by identity.
        container.addView(views.get(position), 0);
        return views.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Each page object is cast to RelativeLayout before comparison, so each page in the list
        // must be a RelativeLayout or this cast throws.
        return view == (RelativeLayout) object;
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {
    }

    @Override
    public Parcelable saveState() {
        return null;
    }

    @Override
    public void startUpdate(ViewGroup container) {
    }
}
