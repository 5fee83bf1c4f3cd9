package com.valletro.dataManager;

import app.model3.AbstractModel;
import model.ModelResult;

/**
 * A value cache that stores {@link ModelResult} wrappers for {@link AbstractModel} instances.
 * New entries are labelled with the code derived from their key.
 *
 * @param <M> the type of model wrapped in each {@link ModelResult}
 *
 * @see ValueCache
 * @see ModelResult
 * @see AbstractModel
 */
public class SimpleResultCache<M extends AbstractModel> extends ValueCache<ModelResult<M>> {

	public SimpleResultCache(String name) {
		super(name);
	}

	@Override
	public ModelResult<M>[] createArray(int size) {
		// Generic arrays cannot be created directly, so a raw array is returned unchecked.
		return new ModelResult[size];
	}

	@Override
	public ModelResult<M> createItem(int key, Object param) {
		// The symbol comes from the key, e.g. 5 gives "00005.HK".
		ModelResult<M> v = new ModelResult<M>();
		v.setSymbol(MdfUtils.toCode(key));
		v.setParameter(param);
		return v;
	}
}
