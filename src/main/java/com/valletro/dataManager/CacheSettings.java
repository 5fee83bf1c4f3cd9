/*
 * Request settings that carry a market source and a date as plain ints on top of the StockRequest
 * fields. Both constructors set them through the setters, market source first and then date.
 */
package com.valletro.dataManager;

import request.StockRequest;

/**
 * The no-arg constructor passes (2, MdfUtils.currentDateInt()) as (marketSource, date).
 */
class CacheSettings extends StockRequest {
	private int date;
	private int marketSource;

	CacheSettings() {
		this(2, MdfUtils.currentDateInt());
	}

	int getDate() {
		return date;
	}

	int getMarketSource() {
		return marketSource;
	}

	void setDate(int date) {
		this.date = date;
	}

	void setMarketSource(int marketSource) {
		this.marketSource = marketSource;
	}

	CacheSettings(int marketSource, int date) {
		setMarketSource(marketSource);
		setDate(date);
	}
}
