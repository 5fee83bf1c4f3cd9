/*
 * Per-host attachment storage keyed by Bindable, plus parameter binding, lookup by name and
 * wrapping into Bindables.
 */
package com.valletro.bind;

import resource.Revalidatable;

public interface AttachmentHost extends Cloneable, Revalidatable {
	void bindParameter(String name, String defVal, ParameterBinding binding);

	Object getAttachment(Bindable<?, ?> bindable);

	void setAttachment(Bindable<?, ?> bindable, Object attachment);

	<M> M findByName(String name);

	<B> Bindable<?, B> wrap(B b);
}
