/*
 * Keeps raw parameter values per binding and, per AttachmentHost, an attachment array laid out as
 * a Boolean validity flag in slot 0, one resolved slot per raw parameter, then the local
 * attributes. isValid creates or resizes that array and combines the superclass state with the
 * flag. The typed getters call beforeGet when the binding is not valid and then read slot index+1.
 * markValid and revalidate keep the flag in step with the superclass, and clearing the flag wipes
 * every later slot.
 */
package com.valletro.bind;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class AttachableParameters<M, B> extends ParameterBinding<M, B> {
	private static final long serialVersionUID = -1299784772357516681L;
    /**
     * Sentinel default for getInt: a missing number goes to throwMissingParameterException instead
     * of being returned.
     */
    public static final int NO_DEFAULT_VALUE = -32142567;
	private final Class<?>[] m_aParamType;
	private final int m_iLocalAttributeLen;
    private List<Object> m_vRawParam;
	
	public AttachableParameters(Class<?>[] paramType) {
		this(paramType, 0);
	}

	public AttachableParameters(Class<?>[] paramType, int localAttributeLen) {
		m_aParamType = paramType;
		m_iLocalAttributeLen = localAttributeLen;
	}

    private static void validateResolvedParamInSafeMode(Object[] objs, int position, Class<?> clz, String var_arg_method_name) {
        if(objs != null && position < objs.length) {
            Object objVar = objs[position];
            if(objVar == null || clz.isAssignableFrom(objVar.getClass())) {
                return;
            }
        }
        throw new IllegalArgumentException("Invalid index when #" + var_arg_method_name + "(" + position + ")");
    }

	@Override
	public Object clone() {
		// The clone gets its own list of raw parameters, so later setParameterImpl calls on one
		// object don't change the other. markValid with a null host only reaches the superclass,
		// because the attachment step skips null hosts.
		AttachableParameters<M, B> rv = (AttachableParameters<M, B>) super.clone();
		rv.markValid(null, false);
		if (m_vRawParam != null) {
			rv.m_vRawParam = new ArrayList<Object>(m_vRawParam);
		}
		return rv;
	}

	protected int getAttachmentArraySize() {
		// The flag slot, plus one slot per raw parameter, plus the locals; e.g. 3 raw parameters
		// and 2 locals give 6 slots, with the locals at 4 and 5.
		return (m_vRawParam == null ? 0 : m_vRawParam.size()) + 1 + m_iLocalAttributeLen;
	}

	protected boolean getBoolean(AttachmentHost host, int index, boolean defVal) {
        if(!isValid(host)) {
            super.beforeGet(host, null);
        }
        Object[] resolved = (Object[]) host.getAttachment(this);
		try {
			// Slot 0 is the flag, so parameter i lives at i+1; a null element, a wrong type or a
			// bad index is printed and defVal is returned.
			return (Boolean) resolved[index+1];
		} catch (Throwable e) {
            e.printStackTrace();
		}
		return defVal;
	}

	protected int getInt(AttachmentHost host, int index) {
		return getInt(host, index, NO_DEFAULT_VALUE);
	}

    protected <T> T getLocalAttribute(AttachmentHost host, int index) {
        if(index >= m_iLocalAttributeLen) {
            throwIllegalIndexException(index);
            return null;
        }
        Object[] attchment = (Object[]) host.getAttachment(this);
        // Locals sit at the tail: with size 6 and 2 locals, index 1 maps to slot 6-2+1=5; with no
        // array yet the result is null.
        return attchment != null ? (T) attchment[getAttachmentArraySize() - m_iLocalAttributeLen + index] : null;
    }

    public int getLocalAttributeSize() {
        return m_iLocalAttributeLen;
    }

	protected Number getNumber(AttachmentHost host, int index) {
        super.beforeGet(host, null);
		Object[] resolved = (Object[]) host.getAttachment(this);
		Number v = null;
		try {
			v = (Number) resolved[index+1];
		} catch (Throwable e) {
            e.printStackTrace();
		}
		return v;
	}

    protected <T> T getObjectAsType(AttachmentHost host, int index) {
        if(!isValid(host)) {
            super.beforeGet(host, null);
        }
        Object[] resolved = (Object[]) host.getAttachment(this);
        Object v = null;
        try {
            v = resolved[index+1];
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return (T) v;
    }

	@Override
	public Object getParameter(int index) {
		return (m_vRawParam == null || index >= m_vRawParam.size()) ? null : m_vRawParam.get(index);
	}
    @Override
    public Class<?>[] getParameterType() {
    	return m_aParamType;
    }

	protected Object[] getResolvedParameters(AttachmentHost host) {
		return (Object[]) host.getAttachment(this);
	}

	boolean isAttachmentValid(Object[] a) {
		// Identity test against Boolean.TRUE, the only value markAttachmentValid stores for true;
		// an array whose slot 0 is still null counts as invalid.
		return a != null && a[0] == Boolean.TRUE;
	}

	@Override
	protected boolean isValid(AttachmentHost host) {
		boolean rv = super.isValid(host);
		Object attachment = host.getAttachment(this);
		// A missing array is created at the current size and marked invalid, so the first call for
		// a host reports false.
		if (attachment == null) {
			attachment = new Object[getAttachmentArraySize()];
			super.markValid(host, false);
			markAttachmentValid((Object[]) attachment, false);
			host.setAttachment(this, attachment);
			rv = false;
		} else if (attachment instanceof Object[]) {
			int l = getAttachmentArraySize();
			// A length mismatch, e.g. after more raw parameters were set, replaces the array with
			// an empty one, dropping resolved values and locals.
			if (((Object[]) attachment).length != l) {
				Object[] copy = new Object[l];
				super.markValid(host, false);
				markAttachmentValid(copy, false);
				host.setAttachment(this, copy);
				return false;
			} else {
				rv = rv && isAttachmentValid((Object[]) attachment);
			}
		} else {
			rv = false;
		}
		return rv;
	}

	void markAttachmentValid(AttachmentHost host, boolean rv) {
		if (host != null) {
			Object o = host.getAttachment(this);
			if (o != null && o instanceof Object[]) {
				markAttachmentValid((Object[]) o, rv);
			}
		}
	}

	@Override
	protected void markValid(AttachmentHost host, boolean rv) {
		super.markValid(host, rv);
		markAttachmentValid(host, rv);
	}

	@Override
	public void postRevalidate(AttachmentHost host) {
	}
	
	@Override
	public void revalidate(AttachmentHost host) {
		super.revalidate(host);
		// Clearing the flag also nulls every resolved slot and local attribute.
		markAttachmentValid(host, false);
	}

	protected void setLocalAttribute(AttachmentHost host, int index, Object value) {
	    if(index >= m_iLocalAttributeLen) {
	        throwIllegalIndexException(index);
            return;
	    }
        Object[] attchment = (Object[]) host.getAttachment(this);
        if(attchment == null) {
            // Created without setting the flag, so slot 0 stays null and reads as invalid.
            attchment = new Object[getAttachmentArraySize()];
            host.setAttachment(this, attchment);
        }
        attchment[getAttachmentArraySize() - m_iLocalAttributeLen + index] = value;
	}

	@Override
	public void setParameterImpl(int index, Object value) {
        if(m_vRawParam == null) {
            m_vRawParam = new ArrayList<Object>();
        }
        // Pads with nulls up to index; e.g. size 1 and index 3 add three nulls so that set(3) is
        // in range.
        if(m_vRawParam.size() <= index) {
            int size = index-m_vRawParam.size()+1;
            for(int i = 0; i < size; i++) {
                m_vRawParam.add(null);
            }
        }
        m_vRawParam.set(index, value);
	}

	@Override
	void setResolvedParameter(AttachmentHost host, int index, Object value) {
		Object[] resolvedParams = (Object[]) host.getAttachment(this);
		if (index < resolvedParams.length + 1) {
			resolvedParams[index + 1] = value;
		}
	}
	
    protected int getInt(AttachmentHost host, int index, int dftVal) {
		Number n = getNumber(host, index);
		if (n != null) {
			return n.intValue();
        }
        // A null number with a real default returns that default; only the sentinel triggers the
        // missing-parameter path.
        if(dftVal == NO_DEFAULT_VALUE) {
            throwMissingParameterException(index);
        }
		return dftVal;
	}

	void markAttachmentValid(Object[] a, boolean rv) {
		if (a != null) {
			a[0] = rv ? Boolean.TRUE : Boolean.FALSE;
			if (!rv) {
				Arrays.fill(a, 1, a.length, null);
			}
		}
	}
}
