/*
 * Serves both chart paths with one SVG renderer. bars picks MIN or DAY records for the code and
 * merges them into bars of the period. The indicator functions turn the bar columns into Series,
 * with NaN where a value is not yet defined. Scale, draw and line then lay the price pane and the
 * sub panes out, top to bottom.
 */
package datahost;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.IsoFields;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the chart servlet (/servlet/Charts: com=100, the technical chart page's image;
 * com=70002, the US quote's) and the K-line chart (/iChart2/chartgen, the China quote's tabs): it
 * draws, as an SVG image of the asked size, the code's bars for the period (the day's bars,
 * hourly, daily, weekly or monthly from the DAY and MIN records of the data file) as candles, OHLC
 * bars or a close line, the main chart indicator with its parameters (SMA, WMA, EMA, SAR,
 * Bollinger bands), the volume pane and the three sub chart indicators with theirs. Each drawn
 * series carries its name and parameters as its class (SMA10, RSI14 ...); a code with no bars
 * gets an empty chart.
 * Period codes are the app's (ChartUrls): a row of the period table picks the bar size, the
 * position in it the span. The K-line chart takes the stock from sid, the period from p
 * (ChinaQuoteChartController's codes, K_PERIODS) and the volume pane from s0=KVOL.
 */
final class Charts {

    private static final int[][] PERIODS = { { 5007, 0, 5012, 1, 2, 3 }, { 4, 5023 }, { 5, 7, 6, 9, 15, 16 },
            { 8, 10, 11, 13, 17 }, { 12, 14, 18 } };
    private static final int[][] A_SHARE_PERIODS = { { 5107, 20, 5112, 21, 22, 23 }, { 24, 5123 },
            { 45, 47, 46, 49, 55, 56 }, { 48, 50, 51, 53, 57 }, { 52, 54, 58 } };
    /** The K-line chart's p, in the rows of PERIODS: 1, 3, 5, 10 and 30-minute, daily, weekly, monthly bars. */
    private static final int[][] K_PERIODS = { { 1, 9, 14, 18, 21 }, {}, { 53 }, { 59 }, { 62 } };
    /** Per row: minutes a bar (rows 0, 1), or how many bars to show (rows 2 to 4; 0 all). */
    private static final int[][] SIZES = { { 1, 1, 5, 15, 30, 60 }, { 60, 240 }, { 22, 66, 132, 264, 528, 792 },
            { 52, 104, 156, 260, 520 }, { 60, 120, 0 } };
    /** As SIZES for K_PERIODS: the day's bars; half a year of days, 2 years of weeks, 10 years of months. */
    private static final int[][] K_SIZES = { { 1, 3, 5, 10, 30 }, {}, { 132 }, { 104 }, { 120 } };
    private static final String[] COLORS = { "#FFB300", "#29B6F6", "#AB47BC", "#EF5350", "#66BB6A" };
    private static final double NONE = Double.NaN;

    private Charts() {
    }

    static void register(DataHost host) {
        host.on("/servlet/Charts", req -> chart(host.data, req));
        host.on("/iChart2/chartgen", req -> chart(host.data, req));
    }

    /** One series to draw: its name (with parameters), values (NaN where none), drawn as bars or dots. */
    private static final class Series {
        final String name;
        final double[] v;
        final char style;

        Series(String name, double[] v, char style) {
            this.name = name;
            this.v = v;
            this.style = style;
        }
    }

    static String chart(MarketData data, DataHost.Req req) {
        boolean kLine = req.path.equals("/ichart2/chartgen");
        String stockId = req.get(kLine ? "sid" : "stockid", "");
        String code = stockId.contains(".") ? stockId.substring(0, stockId.lastIndexOf('.')) : stockId;
        // Strips leading zeros but keeps one character, so "00005.HK" gives "5" and "000" gives
        // "0".
        code = code.replaceFirst("^0+(?=.)", "");
        List<double[]> bars = kLine ? bars(data, code, req.getInt("p", 0), new int[][][] { K_PERIODS }, K_SIZES)
                : bars(data, code, req.getInt("period", 0), new int[][][] { PERIODS, A_SHARE_PERIODS }, SIZES);
        int width = Math.max(60, req.getInt("chartwidth", 320));
        int height = Math.max(60, req.getInt("chartheight", 240));
        StringBuilder svg = new StringBuilder();
        svg.append("<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"").append(width).append("\" height=\"")
                .append(height).append("\">\n<rect width=\"100%\" height=\"100%\" fill=\"#000000\"/>\n");
        if (bars.isEmpty()) {
            return svg.append("</svg>\n").toString();
        }
        int n = bars.size();
        double[] o = col(bars, 0), h = col(bars, 1), l = col(bars, 2), c = col(bars, 3), v = col(bars, 4);

        List<Series> main = new ArrayList<Series>();
        int indicator = req.getInt("indicator", 0);
        for (int k = 1; k <= 5; k++) {
            int p = req.getInt("indpara" + k, 0);
            if (p > 0 && (indicator == 1 || indicator == 2 || indicator == 3)) {
                main.add(new Series(new String[] { "", "SMA", "WMA", "EMA" }[indicator] + p,
                        indicator == 1 ? sma(c, p) : indicator == 2 ? wma(c, p) : ema(c, p), 'l'));
            }
        }
        if (indicator == 5) {
            main.add(new Series("SAR", sar(h, l, num(req, "indpara1", 0.02), num(req, "indpara2", 0.2)), 'd'));
        } else if (indicator == 9) {
            int p = req.getInt("indpara1", 20);
            double k = num(req, "indpara2", 2);
            double[] mid = sma(c, p), sd = stdev(c, p), up = new double[n], down = new double[n];
            for (int i = 0; i < n; i++) {
                up[i] = mid[i] + k * sd[i];
                down[i] = mid[i] - k * sd[i];
            }
            main.add(new Series("BB" + p, mid, 'l'));
            main.add(new Series("BBU" + p, up, 'l'));
            main.add(new Series("BBL" + p, down, 'l'));
        }

        List<List<Series>> panes = new ArrayList<List<Series>>();
        if (req.getInt("vol", 0) == 1 || "KVOL".equalsIgnoreCase(req.get("s0"))) {
            panes.add(sub(1, 0, 0, 0, o, h, l, c, v));
        }
        for (int s = 1; s <= 3; s++) {
            List<Series> pane = sub(req.getInt("subchart" + s, 0), req.getInt("ref" + s + "para1", 0),
                    req.getInt("ref" + s + "para2", 0), req.getInt("ref" + s + "para3", 0), o, h, l, c, v);
            if (!pane.isEmpty()) {
                panes.add(pane);
            }
        }

        String[] stock = data.stock(code);
        svg.append("<text class=\"title\" x=\"4\" y=\"12\" font-size=\"11\" fill=\"#FFFFFF\">").append(stockId)
                .append(stock == null ? "" : " " + stock[MarketData.NAME])
                .append(String.format(Locale.ROOT, c[n - 1] < 10 ? "  O %.4f H %.4f L %.4f C %.4f" : "  O %.2f H %.2f L %.2f C %.2f",
                        o[n - 1], h[n - 1], l[n - 1], c[n - 1]))
                .append("</text>\n");

        // the price pane takes three shares of the height, each other pane one
        double top = 16, unit = (height - top) / (3 + panes.size());
        double step = (double) width / n;
        double[] range = range(main, h, l);
        Scale y = new Scale(range[0], range[1], top, top + 3 * unit);
        int type = req.getInt("type", 1);
        if (type == 5) {
            line(svg, "price", c, y, step, "#FFFFFF");
        } else {
            svg.append("<g class=\"price\">\n");
            for (int i = 0; i < n; i++) {
                double x = (i + 0.5) * step, w = Math.max(1, step * 0.35);
                String color = c[i] >= o[i] ? "#33CC33" : "#EE3333";
                if (type == 1) {
                    svg.append(String.format(Locale.ROOT, "<g class=\"bar\" stroke=\"%s\" fill=\"%s\"><line x1=\"%.1f\" y1=\"%.1f\" x2=\"%.1f\" y2=\"%.1f\"/>"
                            + "<rect x=\"%.1f\" y=\"%.1f\" width=\"%.1f\" height=\"%.1f\"/></g>\n", color, color, x, y.at(h[i]), x, y.at(l[i]),
                            x - w, y.at(Math.max(o[i], c[i])), 2 * w, Math.max(1, y.at(Math.min(o[i], c[i])) - y.at(Math.max(o[i], c[i])))));
                } else {
                    svg.append(String.format(Locale.ROOT, "<path class=\"bar\" stroke=\"%s\" d=\"M%.1f %.1fV%.1fM%.1f %.1fH%.1fM%.1f %.1fH%.1f\"/>\n",
                            color, x, y.at(h[i]), y.at(l[i]), x - w, y.at(o[i]), x, x, y.at(c[i]), x + w));
                }
            }
            svg.append("</g>\n");
        }
        draw(svg, main, y, step);
        for (int p = 0; p < panes.size(); p++) {
            double paneTop = top + (3 + p) * unit;
            svg.append(String.format(Locale.ROOT, "<line x1=\"0\" y1=\"%.1f\" x2=\"%d\" y2=\"%.1f\" stroke=\"#555555\"/>\n", paneTop, width, paneTop));
            double[] r = range(panes.get(p), null, null);
            draw(svg, panes.get(p), new Scale(Math.min(r[0], 0), r[1], paneTop + 2, paneTop + unit - 2), step);
        }
        return svg.append("</svg>\n").toString();
    }

    /** A sub chart's series: 1 volume, 2 RSI, 3 MACD, 4 fast and 6 slow stochastics, 5 ROC, 7 MTM, 8 W%R, 9 PVT, 10 OBV, 11 DMI. */
    private static List<Series> sub(int type, int p1, int p2, int p3, double[] o, double[] h, double[] l, double[] c, double[] v) {
        List<Series> out = new ArrayList<Series>();
        int n = c.length;
        switch (type) {
            case 1:
                out.add(new Series("VOL", v, 'b'));
                break;
            case 2:
                out.add(new Series("RSI" + or(p1, 14), rsi(c, or(p1, 14)), 'l'));
                break;
            case 3: {
                double[] fast = ema(c, or(p1, 12)), slow = ema(c, or(p2, 26)), macd = new double[n], hist = new double[n];
                for (int i = 0; i < n; i++) {
                    macd[i] = fast[i] - slow[i];
                }
                double[] signal = ema(macd, or(p3, 9));
                for (int i = 0; i < n; i++) {
                    hist[i] = macd[i] - signal[i];
                }
                out.add(new Series("MACDHIST", hist, 'b'));
                out.add(new Series("MACD" + or(p1, 12) + "_" + or(p2, 26), macd, 'l'));
                out.add(new Series("SIGNAL" + or(p3, 9), signal, 'l'));
                break;
            }
            case 4: {
                double[] k = stochK(h, l, c, or(p1, 9));
                out.add(new Series("FASTK" + or(p1, 9), k, 'l'));
                out.add(new Series("FASTD", sma(k, 3), 'l'));
                break;
            }
            case 6: {
                double[] k = sma(stochK(h, l, c, or(p1, 20)), or(p2, 5));
                out.add(new Series("SLOWK" + or(p1, 20), k, 'l'));
                out.add(new Series("SLOWD" + or(p2, 5), sma(k, or(p2, 5)), 'l'));
                break;
            }
            case 5:
            case 7: {
                int p = or(p1, type == 5 ? 12 : 20);
                double[] s = new double[n];
                for (int i = 0; i < n; i++) {
                    s[i] = i < p ? NONE : type == 5 ? 100 * (c[i] / c[i - p] - 1) : c[i] - c[i - p];
                }
                out.add(new Series((type == 5 ? "ROC" : "MTM") + p, s, 'l'));
                if (type == 7) {
                    out.add(new Series("MTMMA" + or(p2, 5), sma(s, or(p2, 5)), 'l'));
                }
                break;
            }
            case 8: {
                double[] k = stochK(h, l, c, or(p1, 14));
                for (int i = 0; i < n; i++) {
                    // Shifts %K into the Williams %R range of -100 to 0.
                    k[i] -= 100;
                }
                out.add(new Series("WR" + or(p1, 14), k, 'l'));
                break;
            }
            case 9:
            case 10: {
                double[] s = new double[n];
                for (int i = 1; i < n; i++) {
                    s[i] = s[i - 1] + (type == 9 ? v[i] * (c[i] - c[i - 1]) / c[i - 1] : Math.signum(c[i] - c[i - 1]) * v[i]);
                }
                out.add(new Series(type == 9 ? "PVT" : "OBV", s, 'l'));
                break;
            }
            case 11:
                dmi(out, h, l, c, or(p1, 14));
                break;
            default:
                break;
        }
        return out;
    }

    private static int or(int value, int fallback) {
        return value > 0 ? value : fallback;
    }

    private static double num(DataHost.Req req, String name, double fallback) {
        try {
            return Double.parseDouble(req.get(name));
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /** The bars of the period: {open, high, low, close, volume}, oldest first. */
    private static List<double[]> bars(MarketData data, String code, int period, int[][][] tables, int[][] sizes) {
        // A period found in no table falls back to row 2, position 0, which is daily bars, the
        // last 22. If a code appears twice, the later table or row wins.
        int row = 2, pos = 0;
        for (int[][] table : tables) {
            for (int r = 0; r < table.length; r++) {
                for (int p = 0; p < table[r].length; p++) {
                    if (table[r][p] == period) {
                        row = r;
                        pos = p;
                    }
                }
            }
        }
        int size = sizes[row][pos];
        List<double[]> out = new ArrayList<double[]>();
        long lastKey = Long.MIN_VALUE;
        for (String[] r : data.all(row < 2 ? "MIN" : "DAY")) {
            if (!r[0].equalsIgnoreCase(code)) {
                continue;
            }
            long key;
            if (row < 2) {
                int hhmm = Integer.parseInt(r[1]);
                // The key is the minute of the day divided by the bar size. With size 5, 09:35
                // gives 575 / 5 = 115, and 09:39 gives 115 too, so they share a bar.
                key = (hhmm / 100 * 60 + hhmm % 100) / size;
            } else {
                LocalDate day = LocalDate.parse(r[1], DateTimeFormatter.BASIC_ISO_DATE);
                key = row == 2 ? day.toEpochDay() : row == 3 ? day.get(IsoFields.WEEK_BASED_YEAR) * 100 + day.get(IsoFields.WEEK_OF_WEEK_BASED_YEAR)
                        : day.getYear() * 100 + day.getMonthValue();
            }
            double[] bar = { Double.parseDouble(r[2]), Double.parseDouble(r[3]), Double.parseDouble(r[4]),
                    Double.parseDouble(r[5]), Double.parseDouble(r[6]) };
            // Only adjacent records with the same key merge, so the data file must list each
            // code's records in time order.
            if (key == lastKey) {
                double[] last = out.get(out.size() - 1);
                last[1] = Math.max(last[1], bar[1]);
                last[2] = Math.min(last[2], bar[2]);
                last[3] = bar[3];
                last[4] += bar[4];
            } else {
                out.add(bar);
                lastKey = key;
            }
        }
        // Keeps the newest size bars; a size of 0 (the 0 in the last row of SIZES) keeps them all.
        if (row >= 2 && size > 0 && out.size() > size) {
            out = new ArrayList<double[]>(out.subList(out.size() - size, out.size()));
        }
        return out;
    }

    private static double[] col(List<double[]> bars, int field) {
        double[] out = new double[bars.size()];
        for (int i = 0; i < out.length; i++) {
            out[i] = bars.get(i)[field];
        }
        return out;
    }

    // ---- indicators (NaN until a value has enough bars behind it)

    static double[] sma(double[] x, int p) {
        double[] out = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            double sum = 0;
            int k = 0;
            // The window stops at a NaN, so any window holding one gives NaN. With p = 3 over 1,
            // 2, 3, index 2 gives 2.
            for (int j = i; j > i - p && j >= 0 && !Double.isNaN(x[j]); j--, k++) {
                sum += x[j];
            }
            out[i] = k == p ? sum / p : NONE;
        }
        return out;
    }

    static double[] wma(double[] x, int p) {
        double[] out = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            double sum = 0;
            for (int j = 0; j < p && i >= p - 1; j++) {
                sum += x[i - j] * (p - j);
            }
            // The weights are p down to 1, summing to p(p+1)/2; p = 3 divides by 6.
            out[i] = i >= p - 1 ? sum / (p * (p + 1) / 2.0) : NONE;
        }
        return out;
    }

    /** Starts from the first value, weight 2 / (p + 1). */
    static double[] ema(double[] x, int p) {
        double[] out = new double[x.length];
        double a = 2.0 / (p + 1);
        for (int i = 0; i < x.length; i++) {
            // There is no warm-up NaN; a NaN anywhere in x stays in every later value.
            out[i] = i == 0 ? x[0] : a * x[i] + (1 - a) * out[i - 1];
        }
        return out;
    }

    static double[] stdev(double[] x, int p) {
        double[] mean = sma(x, p), out = new double[x.length];
        for (int i = 0; i < x.length; i++) {
            double sum = 0;
            for (int j = 0; j < p && i >= p - 1; j++) {
                sum += (x[i - j] - mean[i]) * (x[i - j] - mean[i]);
            }
            out[i] = i >= p - 1 ? Math.sqrt(sum / p) : NONE;
        }
        return out;
    }

    /** Wilder's RSI: average gains and losses smoothed over p bars. */
    static double[] rsi(double[] c, int p) {
        double[] out = new double[c.length];
        double gain = 0, loss = 0;
        for (int i = 0; i < c.length; i++) {
            double d = i == 0 ? 0 : c[i] - c[i - 1];
            if (i <= p) {
                gain += Math.max(d, 0) / p;
                loss += Math.max(-d, 0) / p;
            } else {
                gain = (gain * (p - 1) + Math.max(d, 0)) / p;
                loss = (loss * (p - 1) + Math.max(-d, 0)) / p;
            }
            // Differences 1 to p each add 1/p of themselves to the first averages, and output
            // starts at index p. No losses in the window gives 100.
            out[i] = i < p ? NONE : loss == 0 ? 100 : 100 - 100 / (1 + gain / loss);
        }
        return out;
    }

    /** 100 (close - lowest low) / (highest high - lowest low) over p bars. */
    static double[] stochK(double[] h, double[] l, double[] c, int p) {
        double[] out = new double[c.length];
        for (int i = 0; i < c.length; i++) {
            double hi = -Double.MAX_VALUE, lo = Double.MAX_VALUE;
            for (int j = Math.max(0, i - p + 1); j <= i; j++) {
                hi = Math.max(hi, h[j]);
                lo = Math.min(lo, l[j]);
            }
            // A flat window, where the high equals the low, gives 50 instead of dividing by zero.
            out[i] = i < p - 1 ? NONE : hi == lo ? 50 : 100 * (c[i] - lo) / (hi - lo);
        }
        return out;
    }

    /** +DI, -DI and ADX over p bars (Wilder's smoothing). */
    private static void dmi(List<Series> out, double[] h, double[] l, double[] c, int p) {
        int n = c.length;
        double[] plus = new double[n], minus = new double[n], dx = new double[n];
        double tr = 0, pdm = 0, mdm = 0;
        for (int i = 1; i < n; i++) {
            double up = h[i] - h[i - 1], down = l[i - 1] - l[i];
            double t = Math.max(h[i], c[i - 1]) - Math.min(l[i], c[i - 1]);
            // Wilder's running sums start from 0, not from a seeded average.
            tr = tr - tr / p + t;
            pdm = pdm - pdm / p + (up > down && up > 0 ? up : 0);
            mdm = mdm - mdm / p + (down > up && down > 0 ? down : 0);
            plus[i] = i < p ? NONE : 100 * pdm / tr;
            minus[i] = i < p ? NONE : 100 * mdm / tr;
            dx[i] = i < p ? NONE : plus[i] + minus[i] == 0 ? 0 : 100 * Math.abs(plus[i] - minus[i]) / (plus[i] + minus[i]);
        }
        // Index 0 is set to NaN after the loop, since the loop starts at 1.
        plus[0] = minus[0] = dx[0] = NONE;
        out.add(new Series("DIPLUS" + p, plus, 'l'));
        out.add(new Series("DIMINUS" + p, minus, 'l'));
        out.add(new Series("ADX" + p, sma(dx, p), 'l'));
    }

    /** Parabolic SAR: the acceleration grows by step at each new extreme, up to max. */
    static double[] sar(double[] h, double[] l, double step, double max) {
        int n = h.length;
        double[] out = new double[n];
        boolean rising = true;
        double sar = l[0], extreme = h[0], af = step;
        out[0] = NONE;
        for (int i = 1; i < n; i++) {
            sar = sar + af * (extreme - sar);
            if (rising ? l[i] < sar : h[i] > sar) {
                rising = !rising;
                sar = extreme;
                extreme = rising ? h[i] : l[i];
                af = step;
            } else if (rising ? h[i] > extreme : l[i] < extreme) {
                extreme = rising ? h[i] : l[i];
                af = Math.min(max, af + step);
            }
            out[i] = sar;
        }
        return out;
    }

    // ---- drawing

    /** Maps values between lo and hi to the pane from top (hi) to bottom (lo). */
    private static final class Scale {
        final double lo, hi, top, bottom;

        Scale(double lo, double hi, double top, double bottom) {
            this.lo = lo;
            // Equal bounds get a span of 1, so at() never divides by zero.
            this.hi = hi == lo ? lo + 1 : hi;
            this.top = top;
            this.bottom = bottom;
        }

        double at(double value) {
            return bottom - (value - lo) / (hi - lo) * (bottom - top);
        }
    }

    private static double[] range(List<Series> series, double[] h, double[] l) {
        double lo = Double.MAX_VALUE, hi = -Double.MAX_VALUE;
        List<double[]> all = new ArrayList<double[]>();
        for (Series s : series) {
            all.add(s.v);
        }
        if (h != null) {
            all.add(h);
            all.add(l);
        }
        for (double[] v : all) {
            for (double d : v) {
                if (!Double.isNaN(d)) {
                    lo = Math.min(lo, d);
                    hi = Math.max(hi, d);
                }
            }
        }
        // With no non-NaN value, the range falls back to 0 to 1.
        return lo > hi ? new double[] { 0, 1 } : new double[] { lo, hi };
    }

    private static void draw(StringBuilder svg, List<Series> series, Scale y, double step) {
        for (int k = 0; k < series.size(); k++) {
            Series s = series.get(k);
            String color = COLORS[k % COLORS.length];
            if (s.style == 'l') {
                line(svg, s.name, s.v, y, step, color);
                continue;
            }
            svg.append("<g class=\"").append(s.name).append("\" fill=\"").append(color).append("\">");
            for (int i = 0; i < s.v.length; i++) {
                if (Double.isNaN(s.v[i])) {
                    continue;
                }
                double x = (i + 0.5) * step;
                if (s.style == 'd') {
                    svg.append(String.format(Locale.ROOT, "<circle cx=\"%.1f\" cy=\"%.1f\" r=\"1.5\"/>", x, y.at(s.v[i])));
                } else {
                    // Bars grow from zero, or from the pane bottom when every value is above zero.
                    double zero = y.at(Math.max(y.lo, 0)), top = y.at(s.v[i]);
                    svg.append(String.format(Locale.ROOT, "<rect x=\"%.1f\" y=\"%.1f\" width=\"%.1f\" height=\"%.1f\"/>",
                            x - step * 0.35, Math.min(zero, top), Math.max(1, step * 0.7), Math.abs(zero - top)));
                }
            }
            svg.append("</g>\n");
        }
    }

    private static void line(StringBuilder svg, String name, double[] v, Scale y, double step, String color) {
        StringBuilder points = new StringBuilder();
        for (int i = 0; i < v.length; i++) {
            if (!Double.isNaN(v[i])) {
                points.append(String.format(Locale.ROOT, "%.1f,%.1f ", (i + 0.5) * step, y.at(v[i])));
            }
        }
        if (points.length() > 0) {
            svg.append("<polyline class=\"").append(name).append("\" fill=\"none\" stroke=\"").append(color)
                    .append("\" points=\"").append(points.toString().trim()).append("\"/>\n");
        }
    }
}
