/*
 * Builds the query URL for a chart image from static lookup tables and from the chart settings
 * carried as extras on a TeletextIntent. The small index helpers turn a type or period code into
 * its position in a table, and return 0 when the code is absent. The split helpers turn semicolon
 * lists into arrays. buildChartUrl first picks extra keys by market (3, 15, 63 or any other) and
 * formats the main and sub chart indicator parameters. It then resolves the period using the
 * activity's access checks and appends volume, chart type and indicator parameters in a fixed
 * order.
 */
package app.theme;

import com.valletro.cms.R;
import com.valletro.mwinner.MainActivity;
import com.valletro.mwinner.Util;
import app.data.TeletextIntent;

public class ChartUrls {
	/**
	 * Maps the language argument of buildChartUrl to the lang query value: index 0 gives 0, 1
	 * gives 2 and 2 gives 1, while any other index throws ArrayIndexOutOfBoundsException.
	 */
	public final static int[] languageCodes = { 0, 2, 1 };

	/**
	 * findPeriodGroupA reports either the row of a code in these rows or its position within that
	 * row; there are five rows, the same count as periodListResIds.
	 */
	public final static int[][] chartPeriodGroups = {
		{ 5007, 0, 5012, 1, 2, 3 },
		{ 4, 5023 },
		{ 5, 7, 6, 9, 15, 16 },
		{ 8, 10, 11, 13, 17 },
		{ 12, 14, 18 }
	};

	/**
	 * Same shape as chartPeriodGroups and searched by findPeriodGroupB. The pairs that
	 * buildChartUrl swaps (0/20, 5/45, 6/46, 7/47, 9/49) sit at the same row and position in both
	 * tables.
	 */
	public final static int[][] aShareChartPeriodGroups = {
		{ 5107, 20, 5112, 21, 22, 23 },
		{ 24, 5123 },
		{ 45, 47, 46, 49, 55, 56 },
		{ 48, 50, 51, 53, 57 },
		{ 52, 54, 58 }
	};

	/**
	 * Indexed by the row number that findPeriodGroupA or findPeriodGroupB returns with operation
	 * 0; both group tables have five rows, matching these five entries.
	 */
	public final static int[] periodListResIds = {
		R.array.period_min_list,
		R.array.period_hourly_list,
		R.array.period_daily_list,
		R.array.period_weekly_list,
		R.array.period_monthly_list
	};

	/**
	 * Six entries, the same count as mainChartTypes, so a position from indexOfMainChartType is
	 * always in range; the entries are read through splitIndicatorDefaults.
	 */
	public final static String[] indicatorDefaults = {
		null, "10;20;50;100;150", "10;20;50;100;150",
		"10;20;50;100;150", "0.02;0.2", "20;2"
	};

	/**
	 * Fourteen entries, the same count as periodTypeIds, so a position from indexOfPeriodType is
	 * always in range; the entries are read through splitIndicatorPeriods.
	 */
	public final static String[] indicatorPeriods = {
		null, "14", "12;26;9", "9",
		"12", "20;5", "20;5", "14",
		null, null, "14", null,
		null, null
	};

	public final static int[] mainChartTypes = {
		0, 1, 2, 3, 5, 9
	};

	/**
	 * forexSubChartTypes refers to this same array object, so changing an element here also
	 * changes the forex list.
	 */
	public final static int[] subChartTypes = {
		2, 3, 4, 5, 6, 7, 8, 11
	};

	/** The forex chart's sub chart list (sub_chart_type_forex): the same indicators, as forex has no volume. */
	public final static int[] forexSubChartTypes = subChartTypes;

	/**
	 * Holds the codes 1 to 14 in order, so indexOfPeriodType returns code minus one for those
	 * codes.
	 */
	public final static int[] periodTypeIds = {
		1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14
	};

	/**
	 * Returns null for a null entry or the literal text "null", and otherwise the entry cut at
	 * each semicolon: splitIndicatorDefaults(5) gives {"20", "2"}. An index outside 0 to 5 throws.
	 */
	public static String[] splitIndicatorDefaults(int index) {
		String indicatorDefault = indicatorDefaults[index];
		return ((indicatorDefault == null) || indicatorDefault.equals("null")) ? null : indicatorDefault.split(";");
	}

	/**
	 * Same rule over indicatorPeriods: splitIndicatorPeriods(2) gives {"12", "26", "9"} and
	 * splitIndicatorPeriods(0) gives null. An index outside 0 to 13 throws.
	 */
	public static String[] splitIndicatorPeriods(int index) {
		String indicatorPeriod = indicatorPeriods[index];
		return ((indicatorPeriod == null) || indicatorPeriod.equals("null")) ? null : indicatorPeriod.split(";");
	}

	/**
	 * Linear search that returns the first matching position; indexOfSubChartType(5) gives 3.
	 */
	public static int indexOfSubChartType(int subChartType) {
		for (int iSubChartType = 0; iSubChartType < subChartTypes.length; iSubChartType++) {
			if (subChartType == subChartTypes[iSubChartType]) {
				return iSubChartType;
			}
		}
		// A missing code also yields 0, the same answer as a match on the first entry (code 2), so
		// callers cannot tell the two apart.
		return 0;
	}

	/** As indexOfSubChartType, over forexSubChartTypes. */
	public static int indexOfForexSubChartType(int subChartType) {
		// forexSubChartTypes is the same array as subChartTypes, so this returns the same result
		// as indexOfSubChartType for every input, including 0 when the code is absent.
		for (int i = 0; i < forexSubChartTypes.length; i++) {
			if (subChartType == forexSubChartTypes[i]) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * indexOfMainChartType(9) gives 5, while a code that is not listed, such as 4, falls through
	 * to 0, which is also the position of code 0.
	 */
	public static int indexOfMainChartType(int mainChartType) {
		for (int iMainChartType = 0; iMainChartType < mainChartTypes.length; iMainChartType++) {
			if (mainChartType == mainChartTypes[iMainChartType]) {
				return iMainChartType;
			}
		}
		return 0;
	}

	/**
	 * For codes 1 to 14 the result is code minus one, so 10 gives 9; anything else, including 0,
	 * gives 0, the same answer as code 1.
	 */
	public static int indexOfPeriodType(int periodType) {
		for (int iPeriodType = 0; iPeriodType < periodTypeIds.length; iPeriodType++) {
			if (periodType == periodTypeIds[iPeriodType]) {
				return iPeriodType;
			}
		}
		return 0;
	}

	/**
	 * Searches the rows in order and stops at the first hit. Operation 0 returns the row and any
	 * other value returns the position within that row: for 5012 they give 0 and 2, and for 7 they
	 * give 2 and 1.
	 */
	public static int findPeriodGroupA(int periodType, int operation) {
		for (int iPeriodIdGroup = 0; iPeriodIdGroup < chartPeriodGroups.length; iPeriodIdGroup++) {
			for (int iPeriodId = 0; iPeriodId < chartPeriodGroups[iPeriodIdGroup].length; iPeriodId++) {
				if (periodType == chartPeriodGroups[iPeriodIdGroup][iPeriodId]) {
					return operation == 0 ? iPeriodIdGroup : iPeriodId;
				}
			}
		}
		// An unknown code gives 0 for either operation, which is also the answer for code 5007.
		return 0;
	}

	/**
	 * Same search over aShareChartPeriodGroups: 47 gives row 2 with operation 0 and position 1
	 * otherwise, and an unknown code gives 0.
	 */
	public static int findPeriodGroupB(int periodType, int operation) {
		for (int iPeriodIdGroup = 0; iPeriodIdGroup < aShareChartPeriodGroups.length; iPeriodIdGroup++) {
			for (int iPeriodId = 0; iPeriodId < aShareChartPeriodGroups[iPeriodIdGroup].length; iPeriodId++) {
				if (periodType == aShareChartPeriodGroups[iPeriodIdGroup][iPeriodId]) {
					return operation == 0 ? iPeriodIdGroup : iPeriodId;
				}
			}
		}
		return 0;
	}

	/**
	 * The parameter tables read through getSerializableExtra must be present as String[][] for
	 * every market except 15, because their rows are indexed without a check. Every other extra
	 * has a default.
	 */
	public static String buildChartUrl(int width, int height, int language,
			String code, TeletextIntent intent, MainActivity activity,
			int market, boolean A50HT, boolean allPeriod) {
		// The title style depends only on market: 8 for 3, 9 for 63 and 7 otherwise.
		int titlestyle = 7;
		// The scheme is 1 when Util.themeIndex is 2 and 6 for any other theme.
		int scheme = ((Util.themeIndex == 2) ? 1 : 6);
		int mainChartType;
		// Five slots for the main chart parameters. A table row shorter than five leaves the
		// remaining slots empty, which gives empty indparaN values, and a row longer than five
		// would overflow this array.
		String[] mainPara = { "", "", "", "", "" };
		String indpara;
		String[] subPara1;
		String subPara1para;
		String[] subPara2;
		String subPara2para;
		String[] subPara3;
		String subPara3para;
		String usPara;
		// Appended only for market 15, where it is kept unless the main chart type is 9, 1 or 3.
		String usIndpara = "&Indicator=1&indpara1=10&indpara2=20&indpara3=50&indpara4=100&indpara5=150";
		// A fixed sub chart fragment; every branch sets usPara to it, but only the market 15 URL
		// appends it.
		String usDefPara = "&subChart1=1&ref1para1=&ref1para2=&ref1para3=&subChart2=2&ref2para1=14&ref2para2=&ref2para3=&subChart3=3&ref3para1=12&ref3para2=26&ref3para3=9";
		switch (market) {
		// Market 3 reads keys prefixed forex_. The three sub chart blocks below repeat one
		// pattern, with defaults of 2, 1 and 10 for the sub chart type.
		case 3:
			titlestyle = 8;
			mainChartType = intent.getIntExtra("forex_main_chart_type", 1);
			String[][] forex_main_chart_para = (String[][]) intent.getSerializableExtra("forex_main_chart_para");
			// The row is chosen by the position of the main chart type, so a type missing from
			// mainChartTypes reads row 0, and a null row keeps all five slots empty.
			if (forex_main_chart_para[indexOfMainChartType(mainChartType)] != null) {
				for (int m = 0; m < forex_main_chart_para[indexOfMainChartType(mainChartType)].length; m++) {
					mainPara[m] = forex_main_chart_para[indexOfMainChartType(mainChartType)][m];
				}
			}
			// Example: type 9 with the row {"20", "2"} gives
			// "&Indicator=9&indpara1=20&indpara2=2&indpara3=&indpara4=&indpara5=".
			indpara = String.format("&Indicator=%s&indpara1=%s&indpara2=%s&indpara3=%s&indpara4=%s&indpara5=%s", mainChartType, mainPara[0], mainPara[1], mainPara[2], mainPara[3], mainPara[4]);
			// Three slots per sub chart: a row longer than three would overflow, and a shorter row
			// leaves empty refNparaM values.
			subPara1 = new String[]{ "", "", "" };
			subPara1para = "&subChart1=%s&ref1para1=%s&ref1para2=%s&ref1para3=%s";
			String[][] forex_sub_chart1_para = (String[][]) intent.getSerializableExtra("forex_sub_chart1_para");
			// The row is picked by applying indexOfPeriodType to the sub chart type, so type 2
			// reads row 1 and a type outside 1 to 14 reads row 0.
			if (forex_sub_chart1_para[indexOfPeriodType(intent.getIntExtra("forex_sub_chart1_type", 2))] != null) {
				for (int n = 0; n < forex_sub_chart1_para[indexOfPeriodType(intent.getIntExtra("forex_sub_chart1_type", 2))].length; n++) {
					subPara1[n] = forex_sub_chart1_para[indexOfPeriodType(intent.getIntExtra("forex_sub_chart1_type", 2))][n];
				}
			}
			// The sub chart type itself, not its row index, is written as subChart1; type 2 with
			// the row {"14"} gives "&subChart1=2&ref1para1=14&ref1para2=&ref1para3=".
			subPara1para = String.format(subPara1para, intent.getIntExtra("forex_sub_chart1_type", 2), subPara1[0], subPara1[1], subPara1[2]);
			subPara2 = new String[]{ "", "", "" };
			subPara2para = "&subChart2=%s&ref2para1=%s&ref2para2=%s&ref2para3=%s";
			String[][] forex_sub_chart2_para = (String[][]) intent.getSerializableExtra("forex_sub_chart2_para");
			if (forex_sub_chart2_para[indexOfPeriodType(intent.getIntExtra("forex_sub_chart2_type", 1))] != null) {
				for (int n = 0; n < forex_sub_chart2_para[indexOfPeriodType(intent.getIntExtra("forex_sub_chart2_type", 1))].length; n++) {
					subPara2[n] = forex_sub_chart2_para[indexOfPeriodType(intent.getIntExtra("forex_sub_chart2_type", 1))][n];
				}
			}
			subPara2para = String.format(subPara2para, intent.getIntExtra("forex_sub_chart2_type", 1), subPara2[0], subPara2[1], subPara2[2]);
			subPara3 = new String[]{ "", "", "" };
			subPara3para = "&subChart3=%s&ref3para1=%s&ref3para2=%s&ref3para3=%s";
			String[][] forex_sub_chart3_para = (String[][]) intent.getSerializableExtra("forex_sub_chart3_para");
			if (forex_sub_chart3_para[indexOfPeriodType(intent.getIntExtra("forex_sub_chart3_type", 10))] != null) {
				for (int n = 0; n < forex_sub_chart3_para[indexOfPeriodType(intent.getIntExtra("forex_sub_chart3_type", 10))].length; n++) {
					subPara3[n] = forex_sub_chart3_para[indexOfPeriodType(intent.getIntExtra("forex_sub_chart3_type", 10))][n];
				}
			}
			subPara3para = String.format(subPara3para, intent.getIntExtra("forex_sub_chart3_type", 10), subPara3[0], subPara3[1], subPara3[2]);
			usPara = usDefPara;
			break;
		// Market 15 never reads the parameter tables and relies only on the preset fragments.
		case 15:
			titlestyle = 7;
			mainChartType = intent.getIntExtra("us_main_chart_type", 1);
			usPara = usDefPara;
			// Type 9 gets two fixed parameters and types 1 and 3 get the five-value string; any
			// other type keeps the initial usIndpara, which names Indicator=1.
			if (mainChartType == 9) {
				usIndpara = "&Indicator=" + mainChartType + "&indpara1=20&indpara2=2";
			} else if ((mainChartType == 1) || (mainChartType == 3)) {
				usIndpara = "&Indicator=" + mainChartType + "&indpara1=10&indpara2=20&indpara3=50&indpara4=100&indpara5=150";
			}
			// Java's definite-assignment rule needs each branch to set these locals before they
			// are read after the switch; the market 15 URL uses usIndpara and usPara instead.
			subPara1para = "";
			subPara2para = "";
			subPara3para = "";
			indpara = ";";
			break;
		// Market 63 repeats the market 3 steps with keys prefixed futures_ and title style 9.
		case 63:
			titlestyle = 9;
			mainChartType = intent.getIntExtra("futures_main_chart_type", 1);
			String[][] futures_main_chart_para = (String[][]) intent.getSerializableExtra("futures_main_chart_para");
			if (futures_main_chart_para[indexOfMainChartType(mainChartType)] != null) {
				for (int m = 0; m < futures_main_chart_para[indexOfMainChartType(mainChartType)].length; m++) {
					mainPara[m] = futures_main_chart_para[indexOfMainChartType(mainChartType)][m];
				}
			}
			indpara = String.format("&Indicator=%s&indpara1=%s&indpara2=%s&indpara3=%s&indpara4=%s&indpara5=%s", mainChartType, mainPara[0], mainPara[1], mainPara[2], mainPara[3], mainPara[4]);
			subPara1 = new String[]{ "", "", "" };
			subPara1para = "&subChart1=%s&ref1para1=%s&ref1para2=%s&ref1para3=%s";
			String[][] futures_sub_chart1_para = (String[][]) intent.getSerializableExtra("futures_sub_chart1_para");
			if (futures_sub_chart1_para[indexOfPeriodType(intent.getIntExtra("futures_sub_chart1_type", 2))] != null) {
				for (int n = 0; n < futures_sub_chart1_para[indexOfPeriodType(intent.getIntExtra("futures_sub_chart1_type", 2))].length; n++) {
					subPara1[n] = futures_sub_chart1_para[indexOfPeriodType(intent.getIntExtra("futures_sub_chart1_type", 2))][n];
				}
			}
			subPara1para = String.format(subPara1para, intent.getIntExtra("futures_sub_chart1_type", 2), subPara1[0], subPara1[1], subPara1[2]);
			subPara2 = new String[]{ "", "", "" };
			subPara2para = "&subChart2=%s&ref2para1=%s&ref2para2=%s&ref2para3=%s";
			String[][] futures_sub_chart2_para = (String[][]) intent.getSerializableExtra("futures_sub_chart2_para");
			if (futures_sub_chart2_para[indexOfPeriodType(intent.getIntExtra("futures_sub_chart2_type", 1))] != null) {
				for (int n = 0; n < futures_sub_chart2_para[indexOfPeriodType(intent.getIntExtra("futures_sub_chart2_type", 1))].length; n++) {
					subPara2[n] = futures_sub_chart2_para[indexOfPeriodType(intent.getIntExtra("futures_sub_chart2_type", 1))][n];
				}
			}
			subPara2para = String.format(subPara2para, intent.getIntExtra("futures_sub_chart2_type", 1), subPara2[0], subPara2[1], subPara2[2]);
			subPara3 = new String[]{ "", "", "" };
			subPara3para = "&subChart3=%s&ref3para1=%s&ref3para2=%s&ref3para3=%s";
			String[][] futures_sub_chart3_para = (String[][]) intent.getSerializableExtra("futures_sub_chart3_para");
			if (futures_sub_chart3_para[indexOfPeriodType(intent.getIntExtra("futures_sub_chart3_type", 10))] != null) {
				for (int n = 0; n < futures_sub_chart3_para[indexOfPeriodType(intent.getIntExtra("futures_sub_chart3_type", 10))].length; n++) {
					subPara3[n] = futures_sub_chart3_para[indexOfPeriodType(intent.getIntExtra("futures_sub_chart3_type", 10))][n];
				}
			}
			subPara3para = String.format(subPara3para, intent.getIntExtra("futures_sub_chart3_type", 10), subPara3[0], subPara3[1], subPara3[2]);
			usPara = usDefPara;
			break;
		// Any other market uses unprefixed keys, with the same defaults and steps as market 3 and
		// title style 7.
		default:
			mainChartType = intent.getIntExtra("main_chart_type", 1);
			String[][] main_chart_para = (String[][]) intent.getSerializableExtra("main_chart_para");
			if (main_chart_para[indexOfMainChartType(mainChartType)] != null) {
				for (int m = 0; m < main_chart_para[indexOfMainChartType(mainChartType)].length; m++) {
					mainPara[m] = main_chart_para[indexOfMainChartType(mainChartType)][m];
				}
			}
			indpara = String.format("&Indicator=%s&indpara1=%s&indpara2=%s&indpara3=%s&indpara4=%s&indpara5=%s", mainChartType, mainPara[0], mainPara[1], mainPara[2], mainPara[3], mainPara[4]);
			subPara1 = new String[]{ "", "", "" };
			subPara1para = "&subChart1=%s&ref1para1=%s&ref1para2=%s&ref1para3=%s";
			String[][] sub_chart1_para = (String[][]) intent.getSerializableExtra("sub_chart1_para");
			if (sub_chart1_para[indexOfPeriodType(intent.getIntExtra("sub_chart1_type", 2))] != null) {
				for (int n = 0; n < sub_chart1_para[indexOfPeriodType(intent.getIntExtra("sub_chart1_type", 2))].length; n++) {
					subPara1[n] = sub_chart1_para[indexOfPeriodType(intent.getIntExtra("sub_chart1_type", 2))][n];
				}
			}
			subPara1para = String.format(subPara1para, intent.getIntExtra("sub_chart1_type", 2), subPara1[0], subPara1[1], subPara1[2]);
			subPara2 = new String[]{ "", "", "" };
			subPara2para = "&subChart2=%s&ref2para1=%s&ref2para2=%s&ref2para3=%s";
			String[][] sub_chart2_para = (String[][]) intent.getSerializableExtra("sub_chart2_para");
			if (sub_chart2_para[indexOfPeriodType(intent.getIntExtra("sub_chart2_type", 1))] != null) {
				for (int n = 0; n < sub_chart2_para[indexOfPeriodType(intent.getIntExtra("sub_chart2_type", 1))].length; n++) {
					subPara2[n] = sub_chart2_para[indexOfPeriodType(intent.getIntExtra("sub_chart2_type", 1))][n];
				}
			}
			subPara2para = String.format(subPara2para, intent.getIntExtra("sub_chart2_type", 1), subPara2[0], subPara2[1], subPara2[2]);
			subPara3 = new String[]{ "", "", "" };
			subPara3para = "&subChart3=%s&ref3para1=%s&ref3para2=%s&ref3para3=%s";
			String[][] sub_chart3_para = (String[][]) intent.getSerializableExtra("sub_chart3_para");
			if (sub_chart3_para[indexOfPeriodType(intent.getIntExtra("sub_chart3_type", 10))] != null) {
				for (int n = 0; n < sub_chart3_para[indexOfPeriodType(intent.getIntExtra("sub_chart3_type", 10))].length; n++) {
					subPara3[n] = sub_chart3_para[indexOfPeriodType(intent.getIntExtra("sub_chart3_type", 10))][n];
				}
			}
			subPara3para = String.format(subPara3para, intent.getIntExtra("sub_chart3_type", 10), subPara3[0], subPara3[1], subPara3[2]);
			usPara = usDefPara;
			break;
		}
		// The key read for the period depends on market and allPeriod, and a code that no mapping
		// switch handles passes through unchanged.
		int period = 0;
		// a stored A-share period is mapped between the standard and the A-share period codes
		if (market == 3) {
			// With allPeriod set, the stored code is used as it is; without it, the _a_share key
			// is read and then converted.
			if (allPeriod) {
				period = intent.getIntExtra("forex_chart_period_type", 0);
			} else {
				period = intent.getIntExtra("forex_chart_period_type_a_share", 0);
				// Without hasShAccess a standard code becomes its partner, so 5 becomes 45; with
				// access the reverse holds, so 45 becomes 5. Codes outside the five pairs, such as
				// 12, are left alone.
				if (!activity.hasShAccess()) {
					switch (period) {
					case 0:
						period = 20;
						break;
					case 5:
						period = 45;
						break;
					case 6:
						period = 46;
						break;
					case 7:
						period = 47;
						break;
					case 9:
						period = 49;
						break;
					}
				} else {
					switch (period) {
					case 20:
						period = 0;
						break;
					case 45:
						period = 5;
						break;
					case 46:
						period = 6;
						break;
					case 47:
						period = 7;
						break;
					case 49:
						period = 9;
						break;
					}
				}
			}
		} else if (market == 15) {
			// allPeriod is not consulted here. The access check only changes the default used when
			// the extra is absent: 0 with US access and 20 without.
			if (activity.hasUsAccess()) {
				period = intent.getIntExtra("us_chart_period_type", 0);
			} else {
				period = intent.getIntExtra("us_chart_period_type", 20);
			}
		} else if (market == 63) {
			// Same branching and mapping as market 3, using the futures_ period keys.
			if (allPeriod) {
				period = intent.getIntExtra("futures_chart_period_type", 0);
			} else {
				period = intent.getIntExtra("futures_chart_period_type_a_share", 0);
				if (!activity.hasShAccess()) {
					switch (period) {
					case 0:
						period = 20;
						break;
					case 5:
						period = 45;
						break;
					case 6:
						period = 46;
						break;
					case 7:
						period = 47;
						break;
					case 9:
						period = 49;
						break;
					}
				} else {
					switch (period) {
					case 20:
						period = 0;
						break;
					case 45:
						period = 5;
						break;
					case 46:
						period = 6;
						break;
					case 47:
						period = 7;
						break;
					case 49:
						period = 9;
						break;
					}
				}
			}
		} else {
			// Markets other than 3, 15 and 63 use the unprefixed period keys with the same
			// mapping.
			if (allPeriod) {
				period = intent.getIntExtra("chart_period_type", 0);
			} else {
				period = intent.getIntExtra("chart_period_type_a_share", 0);
				if (!activity.hasShAccess()) {
					switch (period) {
					case 0:
						period = 20;
						break;
					case 5:
						period = 45;
						break;
					case 6:
						period = 46;
						break;
					case 7:
						period = 47;
						break;
					case 9:
						period = 49;
						break;
					}
				} else {
					switch (period) {
					case 20:
						period = 0;
						break;
					case 45:
						period = 5;
						break;
					case 46:
						period = 6;
						break;
					case 47:
						period = 7;
						break;
					case 49:
						period = 9;
						break;
					}
				}
			}
		}
		// For market 63 every ".HK" in the code is removed, so "ABC.HK" becomes "ABC"; other
		// markets send the code unchanged.
		String symbol = code;
		if (market == 63) {
			symbol = symbol.replace(".HK", "");
		}
		// Example: width 400, height 300, language 1, theme index not 2, market 3, code ABC and
		// period 5 give
		// "...titlestyle=8&stockid=ABC&period=5&lang=2&scheme=6&chartwidth=400&chartheight=300".
		String strChartUrl = "http://charts.example/servlet/Charts?com=100&fontsize=12&15MinDelay=F&titlestyle="
						+ titlestyle + "&stockid=" + symbol + "&period=" + period
						+ "&lang=" + languageCodes[language] + "&scheme="
						+ scheme + "&chartwidth=" + width + "&chartheight="
						+ height;
		// vol is 1 when the market's display-volume extra is true, and 0 when it is false or
		// absent.
		if (market == 3) {
			strChartUrl = strChartUrl + "&vol="
					+ (intent.getBooleanExtra("forex_is_display_volume", false)
							? 1 : 0);
		} else if (market == 63) {
			strChartUrl = strChartUrl + "&vol="
					+ (intent.getBooleanExtra("futures_is_display_volume",
							false) ? 1 : 0);
		} else {
			strChartUrl = strChartUrl + "&vol="
					+ (intent.getBooleanExtra("is_display_volume", false) ? 1
							: 0);
		}
		// The main indicator fragment always follows type, then sub charts 1 to 3 in order, while
		// market 15 appends its two preset fragments instead.
		if (market == 3) {
			strChartUrl = strChartUrl + "&type="
					+ intent.getIntExtra("forex_chart_type", 0) + indpara
					+ subPara1para + subPara2para + subPara3para;
		} else if (market == 15) {
			strChartUrl = strChartUrl + "&type="
					+ intent.getIntExtra("us_chart_type", 0) + usIndpara
					+ usPara;
		} else if (market == 63) {
			strChartUrl = strChartUrl + "&type="
					+ intent.getIntExtra("futures_chart_type", 0) + indpara
					+ subPara1para + subPara2para + subPara3para;
			// Only market 63 gets the AHFT flag: T when A50HT is true and F otherwise.
			if (A50HT) {
				strChartUrl = strChartUrl + "&AHFT=T";
			} else {
				strChartUrl = strChartUrl + "&AHFT=F";
			}
		} else {
			strChartUrl = strChartUrl + "&type="
					+ intent.getIntExtra("chart_type", 0) + indpara
					+ subPara1para + subPara2para + subPara3para;
		}
		Util.logMessage("StockChart","chart url::::" + strChartUrl);
		return strChartUrl;
	}
}
