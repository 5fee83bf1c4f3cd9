/*
 * Abstract base for ViewPager adapters that redeclares PagerAdapter's paging callbacks as
 * abstract, so every subclass must implement each one instead of inheriting defaults. It also
 * keeps an Observer handed in through setObserver.
 */
package app.cms.ui;

import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

public abstract class PagedAdapter extends PagerAdapter {
	
	private Observer observer;
	
	public abstract int getCount();
	
	public abstract boolean isViewFromObject(View view, Object object);
	
	public abstract void startUpdate(ViewGroup container);
	
	public abstract Object instantiateItem(ViewGroup container, int position);
	
	public abstract void destroyItem(ViewGroup container, int position, Object object);
	
	public abstract void finishUpdate(ViewGroup container);
	
	public abstract Parcelable saveState();
	
	public abstract void restoreState(Parcelable state, ClassLoader loader);
	
	public void setObserver(Observer observer) {
		this.observer = observer;
	}

	/**
	 * Declares no methods, so any class can implement it.
	 */
	public static interface Observer {
		
	}

}
