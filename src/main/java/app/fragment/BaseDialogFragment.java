/*
 * Gives dialog fragments a fixed view-building order, a guard against showing twice, and a
 * per-type cache of request objects. onCreateView always runs the same steps in order: the
 * pre-create hook, content creation, listener binding, data binding, then the post-bind hook. The
 * isShowing flag is set in show and cleared in onDismiss. The key listener returns false, so key
 * events are never consumed here.
 */
package app.fragment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.model.PairedFlagIntent;

public abstract class BaseDialogFragment extends DialogFragment implements DialogInterface.OnKeyListener{

	public final String canonicalName = getClass().getCanonicalName();
	/**
	 * Created lazily by getRequest and keyed by request type. A type whose createRequest returned
	 * null is created again on every call, because get returns null for it.
	 */
	private SparseArray<PairedFlagIntent> requestCache = new SparseArray<PairedFlagIntent>();
	/**
	 * Stays true from a successful show until onDismiss, so each show call in between returns at
	 * once.
	 */
	private boolean isShowing = false;


	// ignores repeated show requests until the dialog is dismissed
	@Override
	public void show(FragmentManager manager, String tag) {
		if (isShowing) {
			return;
		}
		super.show(manager, tag);
		isShowing = true;
	}

	protected abstract PairedFlagIntent createRequest(int type);

	public PairedFlagIntent getRequest(int type) {
		PairedFlagIntent item = requestCache.get(type);
		if (item == null) {
			item = createRequest(type);
			requestCache.put(type, item);
		}
		return item;
	}

	protected abstract View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState);

	protected abstract void bindListeners(View v);

	protected abstract void bindData(View v);

	protected void onViewsBound() {}

	protected void onPreCreateView(Bundle savedInstanceState) {}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		onPreCreateView(savedInstanceState);
		View view = createContentView(inflater, container, savedInstanceState);
		bindListeners(view);
		bindData(view);
		onViewsBound();
		return view;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		isShowing = false;
		super.onDismiss(dialog);
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		return false;
	}

}
