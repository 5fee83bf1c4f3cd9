package com.valletro.bind;

import java.io.Serializable;

/**
 * A value bound to a host and computed from parameters: get resolves the parameters for a host
 * that is not valid (verify), then getImpl computes the value from the container the host holds
 * under the binding's name. When what it read changes, the host calls revalidate, then
 * postRevalidate. The base keeps no state per host; subclasses keep it on the host.
 */
public abstract class ParameterBinding<M, B> implements Bindable<AttachmentHost, B>, Cloneable, Serializable {
	private static final long serialVersionUID = 1L;

	private String bindingName;

	public abstract Class<?>[] getParameterType();

	public abstract Object getParameter(int index);

	public abstract void setParameterImpl(int index, Object value);

	abstract void setResolvedParameter(AttachmentHost host, int index, Object value);

	public abstract B getImpl(AttachmentHost host, M container);

	@Override
	public B get(AttachmentHost host) {
		M container = host.findByName(getBindingName());
		beforeGet(host, container);
		return getImpl(host, container);
	}

	/**
	 * The name the host holds the binding's container under (set when the host binds it).
	 */
	public String getBindingName() {
		return bindingName;
	}

	public void setBindingName(String name) {
		this.bindingName = name;
	}

	protected void beforeGet(AttachmentHost host, M container) {
		if (!isValid(host)) {
			verify(host, container);
		}
	}

	/**
	 * Resolves each parameter for the host (its value as set) and marks the host valid, between
	 * the two hooks.
	 */
	protected void verify(AttachmentHost host, M container) {
		beforeVerify(host, container);
		Class<?>[] types = getParameterType();
		for (int i = 0; i < types.length; i++) {
			setResolvedParameter(host, i, getParameter(i));
		}
		markValid(host, true);
		afterVerify(host, container);
	}

	protected void beforeVerify(AttachmentHost host, M container) {
	}

	protected void afterVerify(AttachmentHost host, M container) {
	}

	protected boolean isValid(AttachmentHost host) {
		return true;
	}

	protected void markValid(AttachmentHost host, boolean valid) {
	}

	public void revalidate(AttachmentHost host) {
		markValid(host, false);
	}

	public void postRevalidate(AttachmentHost host) {
	}

	protected void throwIllegalIndexException(int index) {
		throw new IndexOutOfBoundsException("Invalid index: " + index);
	}

	protected void throwMissingParameterException(int index) {
		throw new IllegalArgumentException("Missing parameter #" + index);
	}

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException e) {
			throw new AssertionError(e);
		}
	}
}
