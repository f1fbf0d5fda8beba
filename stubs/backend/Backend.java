// Stand-in for the app's backend server (not available): a small HTTP server on the JDK's
// com.sun.net.httpserver that keeps users by their "token" header in memory and answers each URL of
// Constant with {"code":200,"msg":...,"data":...}, or another code and a msg.
// Run on its own: java stubs/backend/Backend.java [port]   (tests start it in-process)
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Backend {
    public static final int DAILY_TIMES = 10;
    static final String NEW_USER_LABEL = "新人专享";
    public static final String NOTICE = "每天摇一摇领现金，签到满天数即可提现到微信。";

    public static class User {
        public BigDecimal balance = new BigDecimal("0.00");
        public int times = DAILY_TIMES;
        public boolean bound;
        public String name;
        LocalDate lastSign;
        int streak;
        final Map<Integer, Integer> withdrawn = new HashMap<>();
        final List<String> history = new ArrayList<>();

        int continueDays(LocalDate today) {
            return today.equals(lastSign) || today.minusDays(1).equals(lastSign) ? streak : 0;
        }
    }

    /** id, amount, label, sign days needed (null: none). */
    static final Object[][] OPTIONS = {
            {1, "0.30", NEW_USER_LABEL, null}, {2, "1.00", "", 3}, {3, "5.00", "", 7},
            {4, "10.00", "", 15}, {5, "20.00", "", 30}, {6, "50.00", "", 30}};

    private final Map<String, User> users = new HashMap<>();
    private final Random random = new Random();
    private final HttpServer server;
    /** While set, every request fails with HTTP 503 and no body, as from a server that is down. */
    public volatile boolean down;

    private Backend(int port) throws IOException {
        String[][] seeds = {{"小猪快跑", "12.50"}, {"金币达人", "8.80"}, {"每日一摇", "3.20"}, {"新手上路", "0.50"}};
        for (String[] seed : seeds) {
            User user = user("seed-" + seed[0]);
            user.name = seed[0];
            user.balance = new BigDecimal(seed[1]);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::exchange);
        server.start();
    }

    public static Backend start(int port) throws IOException {
        return new Backend(port);
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** The user of a token; a new token is a new user. */
    public synchronized User user(String token) {
        return users.computeIfAbsent(token, t -> new User());
    }

    private void exchange(HttpExchange ex) throws IOException {
        if (down) {
            ex.sendResponseHeaders(503, -1);
            ex.close();
            return;
        }
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String token = ex.getRequestHeaders().getFirst("token");
        String answer;
        synchronized (this) {
            answer = token == null ? fail("缺少token") : answer(ex.getRequestURI().getPath().substring(1), user(token), body);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(answer.startsWith("{\"code\":404") ? 404 : 200, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, User user, String body) {
        LocalDate today = LocalDate.now();
        switch (path) {
            case "user/info":
                return ok("成功", "{\"balance\":" + user.balance + ",\"isBindWx\":" + (user.bound ? 1 : 0)
                        + ",\"name\":" + q(user.name) + ",\"headImgPath\":null}");
            case "user/times":
                return ok("成功", String.valueOf(user.times));
            case "user/addTimes":
                user.times += 2;
                return ok("增加次数成功", null);
            case "user/claim":
                if (user.times <= 0) {
                    return fail("今日次数已用完");
                }
                BigDecimal amount = BigDecimal.valueOf(10 + random.nextInt(41), 2);
                user.times--;
                user.balance = user.balance.add(amount);
                return ok("领取成功", q(amount.toPlainString()));
            case "notice":
                return ok("成功", "{\"content\":" + q(NOTICE) + "}");
            case "rank/list":
                // The asker is left out: the app places its own row by its balance.
                List<User> others = new ArrayList<>(users.values());
                others.remove(user);
                others.sort((a, b) -> b.balance.compareTo(a.balance));
                StringJoiner rank = new StringJoiner(",", "[", "]");
                for (User other : others) {
                    rank.add("{\"name\":" + q(other.name == null ? "游客" : other.name) + ",\"account\":"
                            + q(other.balance.toPlainString()) + ",\"headImgPath\":null}");
                }
                return ok("成功", rank.toString());
            case "sign":
                if (today.equals(user.lastSign)) {
                    return fail("今日已打卡");
                }
                user.streak = user.continueDays(today) + 1;
                user.lastSign = today;
                return ok("打卡成功", null);
            case "sign/info":
                int isSign = today.equals(user.lastSign) ? 1 : 0;
                int days = user.continueDays(today);
                return ok("成功", "{\"continueDays\":" + days + ",\"day\":" + (days + 1 - isSign) + ",\"isSign\":" + isSign + "}");
            case "withdraw/options":
                StringJoiner options = new StringJoiner(",", "[", "]");
                for (Object[] o : OPTIONS) {
                    options.add("{\"id\":" + o[0] + ",\"successCount\":" + user.withdrawn.getOrDefault(o[0], 0)
                            + ",\"amount\":" + q((String) o[1]) + ",\"label\":" + q((String) o[2]) + ",\"signCount\":" + o[3] + "}");
                }
                return ok("成功", options.toString());
            case "withdraw/toWx":
                return withdraw(user, field(body, "withdrawOptionId"), today);
            case "withdraw/history":
                return ok("成功", "[" + String.join(",", user.history) + "]");
            case "wx/bind":
                String code = field(body, "code");
                if (code == null || code.isEmpty()) {
                    return fail("授权码无效");
                }
                user.bound = true;
                user.name = "微信用户" + code.substring(0, Math.min(4, code.length()));
                return ok("绑定成功", "{\"name\":" + q(user.name) + "}");
            default:
                return "{\"code\":404,\"msg\":\"not found\"}";
        }
    }

    private String withdraw(User user, String id, LocalDate today) {
        Object[] option = null;
        for (Object[] o : OPTIONS) {
            if (String.valueOf(o[0]).equals(id)) {
                option = o;
            }
        }
        if (!user.bound) {
            return fail("未绑定微信");
        }
        if (option == null) {
            return fail("提现选项不存在");
        }
        BigDecimal amount = new BigDecimal((String) option[1]);
        if (NEW_USER_LABEL.equals(option[2]) && user.withdrawn.containsKey(option[0])) {
            return fail("新人专享仅可提现一次");
        }
        if (user.balance.compareTo(amount) < 0) {
            return fail("余额不足");
        }
        if (option[3] != null && user.continueDays(today) < (Integer) option[3]) {
            return fail("签到天数不足");
        }
        user.balance = user.balance.subtract(amount);
        user.withdrawn.merge((Integer) option[0], 1, Integer::sum);
        user.history.add(0, "{\"amount\":" + q(amount.toPlainString()) + ",\"time\":"
                + q(LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"))) + "}");
        return ok("提现成功", null);
    }

    /** A plain value of the request's JSON body: {"key":"value"} or {"key":12}. */
    private static String field(String body, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"?([^\",}]*)").matcher(body);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String q(String s) {
        return s == null ? "null" : "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String ok(String msg, String data) {
        return "{\"code\":200,\"msg\":" + q(msg) + ",\"data\":" + data + "}";
    }

    private static String fail(String msg) {
        return "{\"code\":500,\"msg\":" + q(msg) + "}";
    }

    public static void main(String[] args) throws IOException {
        Backend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("backend on http://127.0.0.1:" + backend.port() + "/");
    }
}
