/*
 * Abstract base describing a security by independent boolean flags for product type and market
 * plus a delivery mode, and deriving one market and one product type from those flags by fixed
 * precedence. The setters only store values and fire no events. Subclasses supply the display name
 * and tag.
 */
package app.market;

import app.model3.AbstractModel;
import app.settings.Criteria;
import com.valletro.struc.IpoListResponse;
import com.valletro.struc.Market;

public abstract class SecurityTypeBase extends AbstractModel {

	private boolean active = false;
	private boolean stock = false;
	private boolean warrant = false;
	private boolean cbbc = false;
	private boolean index = false;
	private boolean futures = false;
	private boolean hongKong = false;
	private boolean chinaMarket = false;
	private boolean shanghai = false;
	private boolean ready = false;
	private boolean usMarket = false;	
	// delivery of the latest request for this security (realtime or delayed)
	private Criteria.Delivery delivery;
	
	public SecurityTypeBase() {
	}

	public void setFutures(boolean futures) {
		this.futures = futures;
	}

	public void setHongKong(boolean hongKong) {
		this.hongKong = hongKong;
	}

	public void setIndex(boolean index) {
		this.index = index;
	}

	public void setShanghai(boolean shanghai) {
		this.shanghai = shanghai;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public void setStock(boolean stock) {
		this.stock = stock;
	}
	
	public void setUsMarket (boolean usMarket) {
		this.usMarket = usMarket;
	}

	public void setWarrant(boolean warrant) {
		this.warrant = warrant;
	}

	/**
	 * Precedence is Hong Kong, then China market, then US; within China, shanghai picks SH and
	 * otherwise SZ, so chinaMarket with shanghai false gives SZ. With none of these set, or
	 * shanghai set alone, the result is UNDEFINED.
	 */
	public final Market getMarket () {
		Market result = Market.UNDEFINED;
		if (hongKong) {
			result = Market.HK;
		} else if (chinaMarket) {
			if (shanghai) {
				result = Market.SH;
			} else {
				result = Market.SZ;
			}
		} else if (usMarket) {
			  result = Market.US;
		}
		return result;
	}
	
	/**
	 * Checks stock, index, cbbc, warrant and futures in that order and returns the first match, so
	 * a security flagged both warrant and stock reports STOCK; returns null when none is set.
	 */
	public final IpoListResponse getProductType () {
		IpoListResponse resp = null;
		if (stock) {
			resp = IpoListResponse.STOCK;
		} else if (index) {
			resp = IpoListResponse.INDEX;
		} else if (cbbc) {
			resp = IpoListResponse.CBBC;
		} else if (warrant) {
			resp = IpoListResponse.WARRANT;
		} else if (futures) {
			resp = IpoListResponse.FUTURES;
		}
		return resp;
	}

	public final boolean isActive() {
		return this.active;
	}

	public boolean isCbbc() {
		return this.cbbc;
	}

	public final boolean isChinaMarket() {
		return this.chinaMarket;
	}

	public boolean isFutures() {
		return this.futures;
	}

	public boolean isHongKong() {
		return this.hongKong;
	}

	public boolean isIndex() {
		return this.index;
	}

	public final boolean isShanghai() {
		return this.shanghai;
	}

	public final boolean isReady() {
		return this.ready;
	}

	public final boolean isStock() {
		return this.stock;
	}

	public final boolean isWarrant() {
		return this.warrant;
	}
	
	public void setActive(boolean active) {
		this.active = active;
	}

	public void setCbbc(boolean cbbc) {
		this.cbbc = cbbc;
	}

	public void setChinaMarket(boolean chinaMarket) {
		this.chinaMarket = chinaMarket;
	}

	public void setDelivery(Criteria.Delivery delivery) {
		this.delivery = delivery;
	}

	/**
	 * Returns whatever setDelivery last stored, null until then.
	 */
	public Criteria.Delivery getDataQuality() {
		return this.delivery;
	}

	/**
	 * The feed a request for this security names (the "datasource" attribute); none of the app's
	 * securities names one of its own.
	 */
	public CharSequence feedSourceID() {
		return null;
	}

	public abstract CharSequence getDisplayName();

	public abstract Object getTag();

}
