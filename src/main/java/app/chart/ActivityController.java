/*
 * Base for activity-bound controllers: names a logger after the runtime class and holds the
 * activity only weakly, leaving the adapter unset for subclasses.
 */
package app.chart;

import android.app.Activity;
import android.widget.BaseAdapter;

import com.valletro.util.Logger2;

import java.lang.ref.WeakReference;

import controller.BaseController;

abstract class ActivityController extends BaseController {

	protected Logger2 logger;
	protected BaseAdapter adapter;

	private final WeakReference<Activity> activityRef;

	public ActivityController(Activity activity) {
		super();
		logger = Logger2.create(getClass().getCanonicalName());
		adapter = null;
		activityRef = new WeakReference<Activity>(activity);
	}

	/**
	 * Returns null once the activity has been collected.
	 */
	public Activity getActivity() {
		return activityRef.get();
	}

}
