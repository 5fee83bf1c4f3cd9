package com.valletro.dataManager;

import request.StockRequest;

/**
 * The no-arg constructor passes (2, MdfUtils.currentDateInt()) as (maxAge, size).
 */
class CacheSettings extends StockRequest {
	private int size;
	private int maxAge;

	CacheSettings() {
		this(2, MdfUtils.currentDateInt());
	}

	int getSize() {
		return size;
	}

	int getMaxAge() {
		return maxAge;
	}

	void setSize(int size) {
		this.size = size;
	}

	void setMaxAge(int maxAge) {
		this.maxAge = maxAge;
	}

	CacheSettings(int maxAge, int size) {
		setMaxAge(maxAge);
		setSize(size);
	}
}
