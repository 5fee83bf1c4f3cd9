package tradinghost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the trading host ("WebServer"): a small HTTP server on loopback that answers the
 * app's trading requests (a form POST to /WebServer/command, the body Blowfish-encrypted as
 * "edata=HEX") with "R00|data" or "R01|code|message|detail", encrypted the same way (an
 * e-statement download answers "R00|HEX" of its report, the report alone encrypted). It keeps
 * accounts, cash, holdings, orders, IPO applications and e-statements in memory, loaded from a
 * small data file (stubs/trading-host.txt), and computes each answer from the request and that
 * state.
 * Start: {@code java tradinghost.TradingHost stubs/trading-host.txt [port]}; point the app at it
 * with the setting trading.server=http://127.0.0.1:port/WebServer/.
 */
public class TradingHost {

    private final Map<String, String[]> accounts = new LinkedHashMap<>();
    private final Map<String, Map<String, Double>> cash = new HashMap<>();
    private final Map<String, Double> rates = new LinkedHashMap<>();
    private final Map<String, String[]> stocks = new LinkedHashMap<>();
    private final Map<String, Map<String, double[]>> holdings = new HashMap<>();
    private final List<String[]> banks = new ArrayList<>();
    private final List<String[]> withdrawalTypes = new ArrayList<>();
    private final List<String[]> ipos = new ArrayList<>();
    private final Map<String, String[]> people = new HashMap<>();
    /** E-statements: account, type (daily or monthly), date. */
    private final List<String[]> statements = new ArrayList<>();
    private final Map<String, String> sessions = new HashMap<>();
    /** Sessions of two-factor accounts that wait for the one-time password. */
    private final java.util.Set<String> awaitingOtp = new java.util.HashSet<>();
    /** Today's orders (a cancelled one stays, with status Cancel): id, account, code, market, side, price, quantity, trade type, time, status. */
    private final List<Map<String, String>> orders = new ArrayList<>();
    /** Every order placed, with its status. */
    private final List<Map<String, String>> history = new ArrayList<>();
    /** IPO applications: number, account, code, quantity, type, date, status. */
    private final List<Map<String, String>> applications = new ArrayList<>();
    /** Each request received: command and decoded fields. */
    public final List<Map<String, String>> received = new ArrayList<>();

    private final SecretKeySpec key;
    private HttpServer server;
    private int counter = 1000;

    public TradingHost(Path dataFile) throws IOException {
        String keyText = null;
        List<String[]> orderLines = new ArrayList<>();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.isEmpty() || line.startsWith("#")) continue;
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "key": keyText = f[1]; break;
                case "account": accounts.put(f[1], f); break;
                case "cash": cash.computeIfAbsent(f[1], k -> new LinkedHashMap<>()).put(f[2], Double.parseDouble(f[3])); break;
                case "rate": rates.put(f[1], Double.parseDouble(f[2])); break;
                case "stock": stocks.put(f[1], f); break;
                case "holding": holdings.computeIfAbsent(f[1], k -> new LinkedHashMap<>())
                        .put(f[2], new double[]{Double.parseDouble(f[3]), Double.parseDouble(f[4])}); break;
                case "bank": banks.add(f); break;
                case "withdrawaltype": withdrawalTypes.add(f); break;
                case "ipo": ipos.add(f); break;
                case "person": people.put(f[1], f); break;
                case "statement": statements.add(f); break;
                case "order": orderLines.add(f); break;
                default: break;
            }
        }
        key = new SecretKeySpec(keyText.getBytes(StandardCharsets.UTF_8), "Blowfish");
        for (String[] f : orderLines) {
            Map<String, String> p = new LinkedHashMap<>();
            p.put("StockCode", f[2]);
            p.put("OrderSide", f[3]);
            p.put("OrderPrice", f[4]);
            p.put("OrderQty", f[5]);
            placeOrder(f[1], p);
        }
    }

    /** Starts on 127.0.0.1 (port 0: any free port) and returns the base URL of the host. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/WebServer/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/WebServer/";
    }

    public void stop() {
        server.stop(0);
    }

    public static void main(String[] args) throws IOException {
        TradingHost host = new TradingHost(Paths.get(args.length > 0 ? args[0] : "stubs/trading-host.txt"));
        System.out.println(host.start(args.length > 1 ? Integer.parseInt(args[1]) : 18001));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String command = path.substring(path.lastIndexOf('/') + 1);
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        if (body.startsWith("edata=")) body = new String(cipher(Cipher.DECRYPT_MODE, hexToBytes(body.substring(6))), StandardCharsets.UTF_8).trim();
        Map<String, String> p = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) p.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        // the app sends Hong Kong codes without their leading zeros (700 for 00700)
        for (String field : new String[]{"StockCode", "stockCode"})
            if (p.containsKey(field)) p.put(field, stockKey(p.get(field)));
        String reply;
        synchronized (this) {
            Map<String, String> record = new LinkedHashMap<>(p);
            record.put("command", command);
            received.add(record);
            reply = answer(command, p);
        }
        // the e-statement download's reply goes as it is: its report is encrypted on its own
        if (!command.equals("estatementDownload")) reply = bytesToHex(cipher(Cipher.ENCRYPT_MODE, reply.getBytes(StandardCharsets.UTF_8)));
        byte[] out = reply.getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private String answer(String command, Map<String, String> p) {
        String account = p.get("AccountID");
        if (command.equals("newLoginAuthen") || command.equals("loginAuthen")) return login(account, p.get("password"));
        // a request that names no account (the list of IPOs) is the session's
        if (account == null)
            for (Map.Entry<String, String> e : sessions.entrySet())
                if (e.getValue().equals(p.get("sessionId"))) account = e.getKey();
        if (account == null || !p.containsKey("sessionId") || !p.get("sessionId").equals(sessions.get(account)))
            return error("Error.login.S", "Session expired, please login again");
        if (command.equals("2FALogin")) return secondFactor(account, p.get("password"));
        if (awaitingOtp.contains(account) && !command.equals("GetOTP") && !command.equals("logout"))
            return error("Error.login.O", "Please enter the one-time password");
        switch (command) {
            case "logout": sessions.remove(account); awaitingOtp.remove(account); return "R00|";
            case "GetOTP": return "R00|" + account;
            case "changeLoginPwd": return changePassword(account, p.get("oldLoginPwd"), p.get("newLoginPwd"));
            case "getMultipleCashInfo": return cashRows(account);
            case "getCashInfo": return "R00|HKD|" + num(totalCash(account)) + "|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0|0";
            case "getExchangeRate": return rows(rateRows());
            case "getPosition": return rows(holdingRows(account));
            case "getStockAndPositionInfo": return position(account, code(p));
            case "QuotePrice": return quote(p.get("StockCode"));
            case "getMultipleStockInfo": return names(p.get("stockList"));
            case "preCheckOrder": return preCheck(account, p);
            case "PlaceOrder": return placeOrder(account, p);
            case "UpdateOrder": return amendOrder(account, p.get("order_no"), p.get("OrderPrice"), p.get("OrderQty"));
            case "CancelOrder": return cancelOrder(account, p.get("orderID"));
            case "getTodayOrder": return rows(orderRows(account));
            case "getTradeHistory": return rows(historyRows(account));
            case "getOrderDetail": return orderDetail(account, p.get("orderId"));
            case "personalInfo": return people.containsKey(account) ? "R00|" + String.join("|", java.util.Arrays.copyOfRange(people.get(account), 2, 10)) : error("Error.NoRecord", "No record");
            case "postClientInfo": return "R00|";
            case "registerBSSToken": return "R00|T" + (++counter);
            case "addBank": return withdraw(account, p.get("Type"), p.get("Ccy"), p.get("Amount"));
            case "bankDepositWithdrawalType": return rows(listRows(withdrawalTypes, 1, 8));
            case "personalBankInfo": return rows(bankRows(account));
            case "IPOMasterEnq": return rows(listRows(ipos, 1, 17));
            case "getIpoQtyDetail": return ipoSizes(code(p));
            case "getIpoApplyDetail": return ipoMargin(code(p));
            case "IPOAdd": return applyIpo(account, p);
            case "IPOEnq": return rows(applicationRows(account));
            case "IPOUpdate": return cancelApplication(account, p.get("orderNo"));
            case "estatementList": return rows(statementRows(account, p.get("stmtType")));
            case "estatementDownload": return statement(account, p.get("stmtType"), p.get("targetDate"));
            default: return error("Error.NoRecord", "No record");
        }
    }

    private String login(String account, String password) {
        String[] a = accounts.get(account);
        if (a == null || !a[2].equals(password)) return error("Error.login.N", "Invalid user ID or password");
        String session = "S" + (++counter);
        sessions.put(account, session);
        // type 2 with sub type S, E, T or H logs in with a one-time password as well
        if (a[4].equals("2") && "SETH".contains(a[5])) awaitingOtp.add(account);
        else awaitingOtp.remove(account);
        String time = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss", Locale.US).format(new Date());
        // client, session, type, sub type, -, trade types, login time, trading password status,
        // change password flag, -, -, -, change password alert, restriction message, two-factor type
        return "R00|" + String.join("|", account, session, a[4], a[5], a[3], a[6], time, a[7], "0", "0", "0", "0", "0", "-", a[8],
                "0", "0", "0", "0", "0", "0", "0", "0", "0");
    }

    /** The one-time password of a two-factor login (the account's, in the data file). */
    private String secondFactor(String account, String otp) {
        String[] a = accounts.get(account);
        if (!awaitingOtp.contains(account)) return error("Error.login.O", "No one-time password pending");
        if (a.length < 10 || !a[9].equals(otp)) return error("Error.login.P", "Incorrect one-time password");
        awaitingOtp.remove(account);
        return "R00|" + String.join("|", account, sessions.get(account), a[4], a[5], a[3], a[6]);
    }

    private String changePassword(String account, String oldPassword, String newPassword) {
        String[] a = accounts.get(account);
        if (!a[2].equals(oldPassword)) return error("ERR001", "Old password incorrect");
        a[2] = newPassword;
        return "R00|" + account;
    }

    private String cashRows(String account) {
        List<String> rows = new ArrayList<>();
        for (Map.Entry<String, Double> c : cash.getOrDefault(account, new HashMap<>()).entrySet()) {
            double onHold = onHold(account, c.getKey());
            double available = c.getValue() - onHold;
            // currency, ledger, cash, on hold, available, intra buy/sell, credit limit, maximum
            // exposure, margin value, T1 value, purchasing power, T1 amount, settled, secondary,
            // opening balance, rate to HKD
            rows.add(String.join(";", c.getKey(), num(c.getValue()), num(c.getValue()), num(onHold), num(available), "0", "0", "0", "0", "0",
                    num(available), "0", num(c.getValue()), "0", num(c.getValue()), num(rates.getOrDefault(c.getKey(), 1.0)), "0", "0", "0"));
        }
        return rows(rows);
    }

    /** Cash held by queued buy orders in a currency. */
    private double onHold(String account, String currency) {
        double sum = 0;
        for (Map<String, String> o : orders)
            if (inMarket(o, account) && o.get("side").equals("B") && currencyOf(o.get("code")).equals(currency))
                sum += Double.parseDouble(o.get("price")) * Double.parseDouble(o.get("quantity"));
        return sum;
    }

    private double totalCash(String account) {
        double sum = 0;
        for (Map.Entry<String, Double> c : cash.getOrDefault(account, new HashMap<>()).entrySet())
            sum += c.getValue() * rates.getOrDefault(c.getKey(), 1.0);
        return sum;
    }

    private List<String> rateRows() {
        List<String> rows = new ArrayList<>();
        for (Map.Entry<String, Double> r : rates.entrySet()) rows.add(r.getKey() + ";" + num(r.getValue()));
        return rows;
    }

    private List<String> holdingRows(String account) {
        List<String> rows = new ArrayList<>();
        for (Map.Entry<String, double[]> h : holdings.getOrDefault(account, new HashMap<>()).entrySet()) {
            String[] s = stocks.get(h.getKey());
            double quantity = h.getValue()[0], average = h.getValue()[1], last = Double.parseDouble(s[6]);
            double profit = (last - average) * quantity;
            // code, name, market, country, currency, quantity, locked, average price, cost price
            // (a share's, the average), reference price, profit/loss, profit/loss %, last update, remark
            rows.add(String.join(";", s[1], s[2], s[3], country(s[3]), s[4], num(quantity), num(locked(account, h.getKey())), num(average),
                    num(average), s[6], num(profit), num(profit * 100 / (average * quantity)), today(), "-", "0", "0"));
        }
        return rows;
    }

    /** Quantity held by queued sell orders of a stock. */
    private double locked(String account, String code) {
        double sum = 0;
        for (Map<String, String> o : orders)
            if (inMarket(o, account) && o.get("side").equals("S") && o.get("code").equals(code))
                sum += Double.parseDouble(o.get("quantity"));
        return sum;
    }

    private String position(String account, String code) {
        String[] s = stocks.get(code);
        if (s == null) return error("Error.NoRecord", "No record");
        double[] h = holdings.getOrDefault(account, new HashMap<>()).get(code);
        return "R00|" + String.join("\t", code, s[2], s[5], num(h == null ? 0 : h[0]));
    }

    private String quote(String code) {
        String[] s = stocks.get(code);
        if (s == null) return error("Error.NoRecord", "No record");
        return "R00|" + String.join("|", code, s[2], s[6], s[5], s[4]);
    }

    private String names(String list) {
        List<String> rows = new ArrayList<>();
        for (String entry : list == null ? new String[0] : list.split(",")) {
            String code = entry.substring(entry.indexOf(';') + 1);
            if (stocks.containsKey(code)) rows.add(code + ";" + stocks.get(code)[2]);
        }
        return rows(rows);
    }

    private String preCheck(String account, Map<String, String> p) {
        String code = p.get("StockCode");
        if (!stocks.containsKey(code)) return error("Error.NoRecord", "No such stock");
        // a Hong Kong limit price more than 24 spreads from the last price is only taken once confirmed
        double last = parse(stocks.get(code)[6]), price = parse(p.get("OrderPrice"));
        if (stocks.get(code)[3].equals("HKEX") && price > 0 && Math.abs(price - last) > 24 * hkSpread(Math.min(price, last)) + 1e-9)
            return orderError("8252", "Price beyond 24 spreads");
        String currency = currencyOf(code);
        double power = cash.getOrDefault(account, new HashMap<>()).getOrDefault(currency, 0.0) - onHold(account, currency);
        return "R00|" + String.join("|", currency, "0", "0", num(power), "0", "0", "0", "0");
    }

    private String placeOrder(String account, Map<String, String> p) {
        String code = p.get("StockCode");
        String side = "Buy".equalsIgnoreCase(p.get("OrderSide")) ? "B" : "S";
        double price = parse(p.get("OrderPrice")), quantity = parse(p.get("OrderQty"));
        String rejected = check(account, code, side, price, quantity, null);
        if (rejected != null) return rejected;
        Map<String, String> o = new LinkedHashMap<>();
        o.put("id", String.valueOf(++counter));
        o.put("account", account);
        o.put("code", code);
        o.put("market", stocks.get(code)[3]);
        o.put("side", side);
        o.put("price", num(price));
        o.put("quantity", num(quantity));
        o.put("type", p.getOrDefault("HKEXOrderType", "").isEmpty() ? "L" : p.get("HKEXOrderType"));
        o.put("time", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
        o.put("status", "In Market");
        orders.add(o);
        history.add(o);
        return "R00|" + o.get("id");
    }

    /** Null when the order can be taken, else the error reply. */
    private String check(String account, String code, String side, double price, double quantity, Map<String, String> replaced) {
        if (!stocks.containsKey(code)) return error("Error.NoRecord", "No such stock");
        if (price <= 0 || quantity <= 0 || quantity % Double.parseDouble(stocks.get(code)[5]) != 0)
            return orderError("3001", "Invalid price or quantity");
        double replacedAmount = replaced == null ? 0 : parse(replaced.get("price")) * parse(replaced.get("quantity"));
        double replacedQuantity = replaced == null ? 0 : parse(replaced.get("quantity"));
        String currency = currencyOf(code);
        if (side.equals("B") && price * quantity > cash.getOrDefault(account, new HashMap<>()).getOrDefault(currency, 0.0) - onHold(account, currency) + replacedAmount)
            return orderError("3002", "Insufficient cash");
        double[] h = holdings.getOrDefault(account, new HashMap<>()).get(code);
        if (side.equals("S") && quantity > (h == null ? 0 : h[0]) - locked(account, code) + replacedQuantity)
            return orderError("3003", "Insufficient holding");
        return null;
    }

    private Map<String, String> order(String account, String id) {
        for (Map<String, String> o : orders)
            if (inMarket(o, account) && o.get("id").equals(id)) return o;
        return null;
    }

    private static boolean inMarket(Map<String, String> o, String account) {
        return o.get("account").equals(account) && o.get("status").equals("In Market");
    }

    private String amendOrder(String account, String id, String price, String quantity) {
        Map<String, String> o = order(account, id);
        if (o == null) return orderError("3004", "No such order");
        String rejected = check(account, o.get("code"), o.get("side"), parse(price), parse(quantity), o);
        if (rejected != null) return rejected;
        o.put("price", num(parse(price)));
        o.put("quantity", num(parse(quantity)));
        return "R00|" + id;
    }

    private String cancelOrder(String account, String id) {
        Map<String, String> o = order(account, id);
        if (o == null) return orderError("3004", "No such order");
        o.put("status", "Cancel");
        return "R00|" + id;
    }

    private List<String> orderRows(String account) {
        List<String> rows = new ArrayList<>();
        for (Map<String, String> o : orders) {
            if (!o.get("account").equals(account)) continue;
            // raw columns of getTodayOrder: code, market, side, quantity, -, matched quantity,
            // spread type, status, trade type, time, price, order type, -, outstanding, name, id
            String outstanding = o.get("status").equals("In Market") ? o.get("quantity") : "0";
            rows.add(String.join(";", o.get("code"), o.get("market"), o.get("side"), o.get("quantity"), "0", "0", "0", o.get("status"),
                    o.get("type"), o.get("time"), o.get("price"), "L", "0", outstanding, stocks.get(o.get("code"))[2], o.get("id")));
        }
        return rows;
    }

    private List<String> historyRows(String account) {
        List<String> rows = new ArrayList<>();
        for (Map<String, String> o : history) {
            if (!o.get("account").equals(account)) continue;
            // order number, code, market, name, side, quantity, filled, status, price, time, average price
            rows.add(String.join(";", o.get("id"), o.get("code"), o.get("market"), stocks.get(o.get("code"))[2], o.get("side"), o.get("quantity"), "0",
                    o.get("status"), o.get("price"), o.get("time"), "0", "0", "0", "0"));
        }
        return rows;
    }

    /** An order with no executions yet: one row of the order itself. */
    private String orderDetail(String account, String id) {
        for (Map<String, String> o : history) {
            if (!o.get("account").equals(account) || !o.get("id").equals(id)) continue;
            // raw columns of getOrderDetail: id, code, side, status, remark, executed quantity,
            // order quantity, outstanding quantity, executed price, time, -, -, -
            String outstanding = o.get("status").equals("Cancel") ? "0" : o.get("quantity");
            return rows(java.util.Collections.singletonList(String.join(";", id, o.get("code"), o.get("side"), o.get("status"), "-", "0",
                    o.get("quantity"), outstanding, "0", o.get("time"), "0", "0", "0")));
        }
        return error("Error.NoRecord", "No record");
    }

    private String withdraw(String account, String type, String currency, String amountText) {
        double amount = parse(amountText);
        Map<String, Double> c = cash.getOrDefault(account, new HashMap<>());
        if (!"W".equals(type) || amount <= 0) return error("Error.withdrawal.A", "Invalid amount");
        if (amount > c.getOrDefault(currency, 0.0) - onHold(account, currency)) return error("Error.withdrawal.B", "Insufficient balance");
        c.put(currency, c.get(currency) - amount);
        return "R00|W" + (++counter);
    }

    private List<String> listRows(List<String[]> list, int from, int columns) {
        List<String> rows = new ArrayList<>();
        for (String[] f : list) {
            List<String> row = new ArrayList<>();
            for (int i = from; i < from + columns; i++) row.add(i < f.length ? f[i] : "0");
            rows.add(String.join(";", row));
        }
        return rows;
    }

    private List<String> bankRows(String account) {
        List<String[]> own = new ArrayList<>();
        for (String[] b : banks) if (b[1].equals(account)) own.add(b);
        return listRows(own, 2, 8);
    }

    private String[] ipo(String code) {
        for (String[] i : ipos) if (i[1].equals(code)) return i;
        return null;
    }

    /** The offer price and the sizes one can apply for, "lots~amount" for 1 to 5 lots. */
    private String ipoSizes(String code) {
        String[] i = ipo(code);
        if (i == null) return error("Error.NoRecord", "No record");
        double lot = parse(i[13]), price = parse(i[11]);
        List<String> sizes = new ArrayList<>();
        for (int n = 1; n <= 5; n++) sizes.add(num(lot * n) + "~" + num(lot * n * price));
        return "R00|" + i[11] + "|" + String.join(";", sizes);
    }

    private String ipoMargin(String code) {
        String[] i = ipo(code);
        if (i == null) return error("Error.NoRecord", "No record");
        return "R00|" + String.join("|", code, i[2], i[12], "0", "0", "0", "0", "0", "0", "0", "0", "0", "0", "0");
    }

    private String applyIpo(String account, Map<String, String> p) {
        String[] i = ipo(code(p));
        double quantity = parse(p.get("applyQuantity"));
        if (i == null || quantity <= 0 || quantity % parse(i[13]) != 0) return error("Error.ipo.Q", "Invalid application");
        Map<String, String> a = new LinkedHashMap<>();
        a.put("no", "A" + (++counter));
        a.put("account", account);
        a.put("code", i[1]);
        a.put("type", p.getOrDefault("applicationType", "C"));
        a.put("quantity", num(quantity));
        a.put("fee", num(parse(p.get("applicationFee"))));
        a.put("amount", num(quantity * parse(i[11])));
        a.put("ratio", num(parse(p.get("financeRatio"))));
        a.put("date", new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date()));
        a.put("status", "Processing");
        applications.add(a);
        return "R00|" + a.get("no");
    }

    private List<String> applicationRows(String account) {
        List<String> rows = new ArrayList<>();
        for (Map<String, String> a : applications) {
            if (!a.get("account").equals(account)) continue;
            // number, code, date, type, quantity, allotted, fee, amount, margin ratio, extra, status
            rows.add(String.join(";", a.get("no"), a.get("code"), a.get("date"), a.get("type"), a.get("quantity"), "0", a.get("fee"),
                    a.get("amount"), a.get("ratio"), "0", a.get("status"), "0", "0", "0", "0", "0", "0"));
        }
        return rows;
    }

    private String cancelApplication(String account, String number) {
        for (Map<String, String> a : applications)
            if (a.get("account").equals(account) && a.get("no").equals(number)) {
                a.put("status", "Cancelled");
                return "R00|" + number;
            }
        return error("Error.NoRecord", "No such application");
    }

    private List<String> statementRows(String account, String type) {
        List<String> rows = new ArrayList<>();
        // a row of one field still ends with the field separator
        for (String[] st : statements) if (st[1].equals(account) && st[2].equals(type)) rows.add(st[3] + ";");
        return rows;
    }

    /** The statement's report, encrypted with the body key and sent as hex. */
    private String statement(String account, String type, String date) {
        if (!statementRows(account, type).contains(date + ";")) return error("Error.NoRecord", "No record");
        return "R00|" + bytesToHex(cipher(Cipher.ENCRYPT_MODE, report(account, type, date)));
    }

    /** The plain report of a statement: a small PDF-like file naming it, in whole 8-byte blocks. */
    public byte[] report(String account, String type, String date) {
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n% " + type + " statement " + date + " of " + account + " "
                + accounts.get(account)[3] + "\n%%EOF\n");
        while (pdf.length() % 8 != 0) pdf.append(' ');
        return pdf.toString().getBytes(StandardCharsets.US_ASCII);
    }

    /** The data file's code of a stock the app names by number (700 is 00700), else the code as sent. */
    private String stockKey(String code) {
        if (code != null && code.matches("\\d+"))
            for (String key : stocks.keySet())
                if (key.matches("\\d+") && Long.parseLong(key) == Long.parseLong(code)) return key;
        return code;
    }

    private String code(Map<String, String> p) {
        return p.containsKey("stockCode") ? p.get("stockCode") : p.get("StockCode");
    }

    private String currencyOf(String code) {
        return stocks.containsKey(code) ? stocks.get(code)[4] : "HKD";
    }

    /** The Hong Kong exchange's price step at a price (its spread table). */
    private static double hkSpread(double price) {
        double[][] table = {{0.25, 0.001}, {0.5, 0.005}, {10, 0.01}, {20, 0.02}, {100, 0.05}, {200, 0.1}, {500, 0.2},
                {1000, 0.5}, {2000, 1}, {5000, 2}};
        for (double[] band : table) if (price < band[0]) return band[1];
        return 5;
    }

    private static String country(String market) {
        return market.equals("HKEX") ? "HK" : market.equals("USA") ? "US" : "CN";
    }

    private static String rows(List<String> rows) {
        return "R00|" + rows.size() + (rows.isEmpty() ? "" : "|" + String.join("|", rows));
    }

    private static String error(String code, String message) {
        return "R01|" + code + "|" + message + "|" + code;
    }

    /** An order error: the message starts with the host's four-digit return code, also the detail. */
    private static String orderError(String returnCode, String message) {
        return "R01|Error.order|" + returnCode + " " + message + "|" + returnCode;
    }

    private static String today() {
        return new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date());
    }

    private static double parse(String text) {
        try {
            return Double.parseDouble(text.replace(",", ""));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String num(double value) {
        return value == Math.rint(value) ? String.valueOf((long) value) : String.valueOf(value);
    }

    private byte[] cipher(int mode, byte[] data) {
        try {
            byte[] block = new byte[(data.length + 7) / 8 * 8];
            System.arraycopy(data, 0, block, 0, data.length);
            Cipher c = Cipher.getInstance("Blowfish/ECB/NoPadding");
            c.init(mode, key);
            return c.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] hexToBytes(String hex) {
        byte[] out = new byte[hex.length() / 2];
        for (int i = 0; i < out.length; i++) out[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
        return out;
    }

    private static String bytesToHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) sb.append(String.format("%02X", b));
        return sb.toString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
