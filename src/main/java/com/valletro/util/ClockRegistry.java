package com.valletro.util;

import java.util.HashMap;

/**
 * Registry of clocks by type, type 0 being the default clock
 */
public class ClockRegistry {
	private static volatile Clock clock;
	private static volatile HashMap<Integer, Clock> clocks = new HashMap<>();
	private static volatile HashMap<Integer, Object> extras = new HashMap<>();

	public static Clock getDefaultClock() {
		return getClock(0);
	}

	public static synchronized Clock getClock(int type) {
		//Create the default clock on first use
		if (clock == null) {
			clock = new MutableClock();
			clocks.put(0, clock);
		}
		switch (type) {
		case 0:
			return clock;
		//Other types get their own clock, created on first use
		default:
			if (!clocks.containsKey(type)) {
				clocks.put(type, new MutableClock());
			}
			return clocks.get(type);
		}
	}

}
