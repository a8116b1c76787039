/*
 * Replacement for the Living Water app's backend server, for running and testing the app here (the
 * real backend is not available). It was written from the app's Retrofit interfaces and models in
 * com.example.livingwater.db alone: it does the real work, with all state in memory (lost on stop),
 * and binds 127.0.0.1 only. JSON field names are those of the app's model classes.
 *
 * Conventions: a business refusal is HTTP 200 with {"ok":false,"message":"<reason>"} (the app shows
 * body.message only on 2xx); a missing or malformed request value is 400, an unknown user id 404;
 * admin endpoints (api/admin/..., except api/admin/login) need "Authorization: Bearer <token>" from
 * the admin login, else 401, and answer a refusal with an error status, as the admin screens read it:
 * an unknown user, card, request or question 404, any other refusal 409 (a wrong PIN stays 200 with
 * ok false). Dates are "yyyy-MM-dd HH:mm:ss" strings.
 *
 * Settings (constructor Properties; main() reads the JVM's system properties, e.g. -Dadmin.pin=0000;
 * every key is optional):
 *   admin.pin        PIN for the admin login (default "1234")
 *   admin.emails     comma-separated e-mails whose users are admins (default empty)
 *   version.latest   latestVersion of api/app_version (default "1.0")
 *   version.min      minRequiredVersion (default "1.0"; the app's own version is "1.0")
 *   version.force    forceUpdate, true/false (default false)
 *   version.message  message shown with the update prompt (default empty)
 *   version.url      updateUrl (default empty)
 *   promo.codes      comma-separated CODE=AMOUNT promo codes (default "WATER100=100")
 *   bank.url         base of the bank payment link of a top-up request; the link is
 *                    <bank.url>?request=ID&amount=PAY (default "https://bank.example/pay")
 *
 * Usage: java -cp <test-classes>:<gson jar> server.ReplacementServer [port, default 8080]
 */
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;

public class ReplacementServer {

    static final class User {
        long id, appBalance, pendingBonus;
        String nickname, name, email, phone, password, lw, fr;
        Long inviterId;
        boolean adminFlag, promoBlocked, firstCardBonus, freeCardEarned, freeCardReceived;
        final Set<String> promosUsed = new HashSet<>();
    }

    static final class Binding {
        String createdAt, lastSeenAt;
    }

    static final class CardRec {
        long id, ownerId;
        int balanceRub;
        String uid, serial1, serial2, serviceBytes, balanceLine, dump, createdAt, lastSeenAt;
        boolean duplicate;
        final Map<Long, Binding> bindings = new LinkedHashMap<>();
    }

    static final class Topup {
        long id, userId, payAmount, creditAmount;
        String phone, status, bankUrl, createdAt, reviewedAt, rejectReason;
    }

    static final class Purchase {
        long id;
        Long userId;
        int cardBalance;
        String phone, requestType, address, preferredDate, preferredTime, referralCode, status,
                createdAt, reviewedAt, rejectReason;
    }

    static final class Question {
        long id, userId;
        String question, response, createdAt;
    }

    /** Ends a request with an HTTP error code (400, 401, 404). */
    static final class Fail extends RuntimeException {
        final int code;

        Fail(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    private static final String CODE_CHARS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    private final Gson gson = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();
    private final SecureRandom random = new SecureRandom();
    private final String adminPin, versionLatest, versionMin, versionMessage, versionUrl, bankUrl;
    private final boolean versionForce;
    private final Set<String> adminEmails = new HashSet<>();
    private final Map<String, Long> promoCodes = new HashMap<>();

    private final Map<Long, User> users = new LinkedHashMap<>();
    private final Map<String, Long> deviceUsers = new HashMap<>();
    private final Map<String, Long> tokens = new HashMap<>();
    private final Set<String> adminTokens = new HashSet<>();
    private final Map<Long, CardRec> cards = new LinkedHashMap<>();
    private final Map<String, CardRec> cardsByUid = new HashMap<>();
    // Ids of these are their position + 1.
    private final List<Topup> topups = new ArrayList<>();
    private final List<Purchase> purchases = new ArrayList<>();
    private final List<Question> questions = new ArrayList<>();
    private long nextUserId = 1, nextCardId = 1;
    private HttpServer http;

    public ReplacementServer(Properties settings) {
        adminPin = settings.getProperty("admin.pin", "1234");
        versionLatest = settings.getProperty("version.latest", "1.0");
        versionMin = settings.getProperty("version.min", "1.0");
        versionForce = Boolean.parseBoolean(settings.getProperty("version.force", "false"));
        versionMessage = settings.getProperty("version.message", "");
        versionUrl = settings.getProperty("version.url", "");
        bankUrl = settings.getProperty("bank.url", "https://bank.example/pay");
        for (String e : settings.getProperty("admin.emails", "").split(",")) {
            if (!e.isBlank()) adminEmails.add(e.trim().toLowerCase());
        }
        for (String p : settings.getProperty("promo.codes", "WATER100=100").split(",")) {
            String[] kv = p.split("=", 2);
            if (kv.length == 2) promoCodes.put(kv[0].trim().toUpperCase(), Long.parseLong(kv[1].trim()));
        }
    }

    public String start(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        http.createContext("/", this::handle);
        http.start();
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        if (http != null) http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        // The server's dispatcher thread keeps the JVM alive after main returns.
        System.out.println(new ReplacementServer(System.getProperties()).start(port));
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object out;
        try {
            String path = ex.getRequestURI().getPath().replaceAll("^/+|/+$", "");
            Map<String, String> query = new HashMap<>();
            String raw = ex.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String p : raw.split("&")) {
                    String[] kv = p.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            JsonObject body = new JsonObject();
            if ("POST".equals(ex.getRequestMethod())) {
                String text = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                if (!text.isBlank()) body = JsonParser.parseString(text).getAsJsonObject();
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String bearer = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : null;
            out = route(ex.getRequestMethod() + " " + path, query, body, bearer);
        } catch (Fail f) {
            code = f.code;
            out = m("ok", false, "message", f.getMessage());
        } catch (JsonParseException | IllegalStateException | NumberFormatException
                 | UnsupportedOperationException e) {
            code = 400;
            out = m("ok", false, "message", "Некорректный запрос: " + e.getMessage());
        } catch (RuntimeException e) {
            code = 500;
            out = m("ok", false, "message", "Ошибка сервера: " + e);
        }
        byte[] bytes = gson.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    private synchronized Object route(String route, Map<String, String> q, JsonObject b, String bearer) {
        boolean admin = route.contains(" api/admin/") && !route.equals("POST api/admin/login");
        if (admin && (bearer == null || !adminTokens.contains(bearer))) {
            throw new Fail(401, "Требуется вход администратора");
        }
        Object out = switch (route) {
            case "POST api/auth/register" -> authRegister(b);
            case "POST api/auth/login" -> authLogin(b);
            case "GET api/auth/me" -> {
                if (bearer == null || !tokens.containsKey(bearer)) throw new Fail(401, "Не авторизован");
                yield m("ok", true);
            }
            case "POST api/register_user" -> registerDevice(b);
            case "GET api/user_info" -> userInfo(user(qid(q)));
            case "POST api/user/update_phone" -> {
                user(lng(b, "userId")).phone = str(b, "phone");
                yield m("ok", true);
            }
            case "POST api/cards" -> saveCard(b);
            case "GET api/cards" -> userCards(user(qid(q)));
            case "GET api/referrals/me" -> referralInfo(user(qid(q)));
            case "POST api/referrals/claim_inviter_bonus" -> claimBonus(user(lng(b, "userId")));
            case "POST api/promo/activate" -> activatePromo(user(lng(b, "userId")), str(b, "code"));
            case "POST api/app_topup_requests" -> createTopup(b);
            case "GET api/app_topup_requests" -> topupList(user(qid(q)).id);
            case "POST api/app_balance/card_written" -> cardWritten(b);
            case "POST api/card_purchase_requests" -> createPurchase(b);
            case "GET api/app_version" -> m("latestVersion", versionLatest, "minRequiredVersion", versionMin,
                    "forceUpdate", versionForce, "message", versionMessage, "updateUrl", versionUrl);
            case "POST api/support/questions" -> askQuestion(b);
            case "GET api/support/questions" -> questionList(user(qid(q)).id);
            case "GET api/admin/support/questions" -> questionList(null);
            case "POST api/admin/support/respond" -> respond(b);
            case "POST api/admin/login" -> {
                if (!adminPin.equals(str(b, "pin"))) yield m("ok", false, "message", "Неверный PIN");
                String token = UUID.randomUUID().toString();
                adminTokens.add(token);
                yield m("ok", true, "token", token);
            }
            case "GET api/admin/users" -> {
                List<Object> list = new ArrayList<>();
                for (User u : users.values()) list.add(adminUser(u));
                yield list;
            }
            case "POST api/admin/users/update" -> updateUser(b);
            case "GET api/admin/cards" -> {
                List<Object> list = new ArrayList<>();
                for (CardRec c : cards.values()) list.add(adminCard(c, null));
                yield list;
            }
            case "GET api/admin/users/cards" -> {
                User u = user(qid(q));
                List<Object> list = new ArrayList<>();
                for (CardRec c : cards.values()) if (c.bindings.containsKey(u.id)) list.add(adminCard(c, u.id));
                yield list;
            }
            case "POST api/admin/cards/update" -> updateCard(b);
            case "POST api/admin/balance/add" -> {
                User u = user(lng(b, "userId"));
                u.appBalance += lng(b, "amount");
                yield m("ok", true, "message", "Баланс изменён. Новый баланс: " + u.appBalance + " ₽");
            }
            case "GET api/admin/topup_requests" -> topupList(null);
            case "POST api/admin/topup_requests/approve" -> reviewTopup(b, true);
            case "POST api/admin/topup_requests/reject" -> reviewTopup(b, false);
            case "GET api/admin/card_purchase_requests" -> {
                List<Object> list = new ArrayList<>();
                for (int i = purchases.size() - 1; i >= 0; i--) list.add(purchaseItem(purchases.get(i)));
                yield list;
            }
            case "POST api/admin/card_purchase_requests/approve" -> reviewPurchase(b, true);
            case "POST api/admin/card_purchase_requests/reject" -> reviewPurchase(b, false);
            default -> throw new Fail(404, "Неизвестный адрес: " + route);
        };
        if (admin && out instanceof Map<?, ?> r && Boolean.FALSE.equals(r.get("ok"))) {
            throw new Fail(409, (String) r.get("message"));
        }
        return out;
    }

    // ---- users and auth ----

    private Object authRegister(JsonObject b) {
        String email = trim(str(b, "email")), password = str(b, "password");
        String referral = trim(str(b, "referralCode"));
        if (email.isEmpty() || password == null || password.isEmpty()) return refuse("Укажите e-mail и пароль");
        if (find(u -> email.equalsIgnoreCase(u.email)) != null) {
            return refuse("Пользователь с таким e-mail уже зарегистрирован");
        }
        User inviter = null;
        if (!referral.isEmpty()) {
            inviter = find(u -> referral.equalsIgnoreCase(u.lw));
            if (inviter == null) return refuse("Код приглашения не найден");
        }
        User u = newUser(trim(str(b, "nickname")));
        u.email = email;
        u.password = password;
        if (inviter != null) u.inviterId = inviter.id;
        return authAnswer(u);
    }

    private Object authLogin(JsonObject b) {
        String email = trim(str(b, "email")), password = str(b, "password");
        User u = find(x -> email.equalsIgnoreCase(x.email));
        if (u == null || password == null || !password.equals(u.password)) {
            return refuse("Неверный e-mail или пароль");
        }
        return authAnswer(u);
    }

    private Object authAnswer(User u) {
        String token = UUID.randomUUID().toString();
        tokens.put(token, u.id);
        return m("ok", true, "token", token, "userId", u.id, "email", u.email, "nickname", u.nickname);
    }

    private Object registerDevice(JsonObject b) {
        String device = trim(str(b, "deviceId"));
        if (device.isEmpty()) throw new Fail(400, "Не указан deviceId");
        Long id = deviceUsers.get(device);
        User u = id != null ? users.get(id) : null;
        if (u == null) {
            u = newUser(null);
            deviceUsers.put(device, u.id);
        }
        return userInfo(u);
    }

    private User newUser(String nickname) {
        User u = new User();
        u.id = nextUserId++;
        u.nickname = nickname == null || nickname.isEmpty() ? "Гость " + u.id : nickname;
        u.lw = newCode("LW");
        u.fr = newCode("FR");
        users.put(u.id, u);
        return u;
    }

    private String newCode(String prefix) {
        while (true) {
            StringBuilder sb = new StringBuilder(prefix);
            for (int i = 0; i < 6; i++) sb.append(CODE_CHARS.charAt(random.nextInt(CODE_CHARS.length())));
            String code = sb.toString();
            if (find(u -> code.equals(u.lw) || code.equals(u.fr)) == null) return code;
        }
    }

    private Object userInfo(User u) {
        return m("nickname", u.nickname, "userId", u.id, "id", u.id, "hasCard", hasCard(u),
                "appBalance", u.appBalance, "pendingInviterBonus", u.pendingBonus,
                "appBonusCode", u.lw, "freeCardCode", u.fr, "freeCardReceived", u.freeCardReceived,
                "canGetFreeCard", canGetFreeCard(u), "isAdmin", isAdmin(u), "name", u.name,
                "phone", u.phone, "email", u.email);
    }

    private Object updateUser(JsonObject b) {
        User u = user(lng(b, "userId"));
        u.name = str(b, "name");
        u.phone = str(b, "phone");
        u.appBalance = lng(b, "appBalance");
        u.adminFlag = "true".equals(str(b, "isAdmin"));
        return m("ok", true, "message", "Пользователь сохранён");
    }

    private Object adminUser(User u) {
        return m("id", u.id, "nickname", u.nickname, "name", u.name, "email", u.email, "phone", u.phone,
                "app_balance", u.appBalance, "cards_count", cards.values().stream()
                        .filter(c -> c.bindings.containsKey(u.id)).count(),
                "is_admin", isAdmin(u) ? 1 : 0, "promo_blocked", u.promoBlocked ? 1 : 0,
                "first_card_bonus_received", u.firstCardBonus ? 1 : 0);
    }

    // ---- cards ----

    private Object saveCard(JsonObject b) {
        User u = user(lng(b, "userId"));
        String uid = trim(str(b, "uid")).toUpperCase();
        if (uid.isEmpty()) throw new Fail(400, "Не указан UID карты");
        String now = now();
        CardRec c = cardsByUid.get(uid);
        boolean toThis = false, toOther = false;
        if (c == null) {
            c = new CardRec();
            c.id = nextCardId++;
            c.uid = uid;
            c.ownerId = u.id;
            c.createdAt = now;
            c.serial1 = str(b, "serial1");
            c.serial2 = str(b, "serial2");
            c.serviceBytes = str(b, "serviceBytes");
            cards.put(c.id, c);
            cardsByUid.put(uid, c);
        } else {
            toThis = c.bindings.containsKey(u.id);
            toOther = !toThis && !c.bindings.isEmpty();
        }
        // The card was just read, so its balance and dump are current whoever reads it.
        c.balanceLine = str(b, "balanceLine");
        c.balanceRub = (int) lng(b, "balanceRub");
        c.dump = str(b, "dump");
        c.lastSeenAt = now;
        Binding bind = c.bindings.computeIfAbsent(u.id, k -> new Binding());
        if (bind.createdAt == null) bind.createdAt = now;
        bind.lastSeenAt = now;

        int bonus = 0;
        String message = null;
        if (toOther) {
            c.duplicate = true;
            u.promoBlocked = true;
            message = "Эта карта уже привязана к другому пользователю. Бонусы и промокоды для вашего "
                    + "аккаунта заблокированы.";
        } else if (toThis) {
            message = "Карта уже привязана к вашему аккаунту. Данные обновлены.";
        } else if (u.inviterId != null && !u.firstCardBonus && !u.promoBlocked) {
            // The invite bonus: 200 to the new user now, 500 to the inviter to claim.
            bonus = 200;
            u.appBalance += bonus;
            u.firstCardBonus = true;
            User inviter = users.get(u.inviterId);
            if (inviter != null) inviter.pendingBonus += 500;
            message = "Карта добавлена. Бонус " + bonus + " ₽ начислен на баланс приложения.";
        }
        return m("ok", true, "message", message, "uid", c.uid, "user_id", u.id, "balance_line", c.balanceLine,
                "balance_rub", c.balanceRub, "alreadyBoundToOther", toOther, "alreadyBoundToThisUser", toThis,
                "promoBlocked", toOther, "bonusAdded", bonus, "id", c.id);
    }

    private Object userCards(User u) {
        List<Object> list = new ArrayList<>();
        for (CardRec c : cards.values()) {
            if (c.bindings.containsKey(u.id)) list.add(m("id", c.id, "uid", c.uid, "balance_rub", c.balanceRub));
        }
        return list;
    }

    private Object adminCard(CardRec c, Long boundUser) {
        User owner = users.get(c.ownerId);  // never null: users are not deleted
        StringBuilder bound = new StringBuilder();
        for (Long id : c.bindings.keySet()) {
            User u = users.get(id);
            if (bound.length() > 0) bound.append('\n');
            bound.append('#').append(id).append(' ').append(u.nickname);
            if (u.email != null) bound.append(" (").append(u.email).append(')');
        }
        Binding bind = boundUser != null ? c.bindings.get(boundUser) : null;
        String warning = c.bindings.size() > 1
                ? "Карта привязана к нескольким пользователям (" + c.bindings.size() + ")" : null;
        return m("id", c.id, "user_id", c.ownerId, "uid", c.uid, "dump", c.dump, "balance_rub", c.balanceRub,
                "balance_line", c.balanceLine, "created_at", c.createdAt,
                "user_nickname", owner.nickname, "user_name", owner.name, "user_phone", owner.phone,
                "user_email", owner.email,
                "bindings_count", c.bindings.size(), "bound_users", bound.toString(),
                "binding_created_at", bind == null ? null : bind.createdAt,
                "binding_last_seen_at", bind == null ? null : bind.lastSeenAt,
                "service_bytes", c.serviceBytes, "serial1", c.serial1, "serial2", c.serial2,
                "is_duplicate", c.duplicate ? 1 : 0, "warning", warning, "last_seen_at", c.lastSeenAt);
    }

    private Object updateCard(JsonObject b) {
        CardRec c = cards.get(lng(b, "cardId"));
        if (c == null) throw new Fail(404, "Карта не найдена");
        User u = user(lng(b, "userId"));
        c.ownerId = u.id;
        if (!c.bindings.containsKey(u.id)) {
            Binding bind = new Binding();
            bind.createdAt = bind.lastSeenAt = now();
            c.bindings.put(u.id, bind);
        }
        c.balanceRub = (int) lng(b, "balanceRub");
        c.balanceLine = str(b, "balanceLine");
        c.serviceBytes = str(b, "serviceBytes");
        return m("ok", true, "message", "Карта сохранена");
    }

    // ---- referrals and promo ----

    private Object referralInfo(User u) {
        return m("ok", true, "freeCardReceived", u.freeCardReceived, "hasCard", hasCard(u),
                "canGetFreeCard", canGetFreeCard(u), "pendingInviterBonus", u.pendingBonus,
                "appBalance", u.appBalance, "appBonusCode", u.lw, "freeCardCode", u.fr, "message", null);
    }

    private Object claimBonus(User u) {
        if (u.pendingBonus <= 0) return refuse("Нет бонусов за приглашённых друзей");
        long amount = u.pendingBonus;
        u.pendingBonus = 0;
        u.appBalance += amount;
        return m("ok", true, "amount", amount, "message", "Бонус " + amount + " ₽ зачислен на баланс приложения",
                "newAppBalance", u.appBalance);
    }

    private Object activatePromo(User u, String code) {
        String key = trim(code).toUpperCase();
        String reason = u.promoBlocked ? "Промокоды недоступны для вашего аккаунта"
                : !promoCodes.containsKey(key) ? "Промокод не найден"
                : u.promosUsed.contains(key) ? "Вы уже активировали этот промокод" : null;
        if (reason != null) {
            return m("ok", false, "amount", 0, "message", reason, "newAppBalance", u.appBalance);
        }
        long amount = promoCodes.get(key);
        u.promosUsed.add(key);
        u.appBalance += amount;
        return m("ok", true, "amount", amount, "message", "Промокод активирован: +" + amount + " ₽",
                "newAppBalance", u.appBalance);
    }

    // ---- app balance top-ups ----

    private Object createTopup(JsonObject b) {
        User u = user(lng(b, "userId"));
        long pay = lng(b, "payAmount");
        if (pay <= 0) return refuse("Сумма оплаты должна быть больше нуля");
        long credit = pay * 100 / 70;
        if (credit > 6000) return refuse("Сумма зачисления не может превышать 6000 ₽");
        Topup t = new Topup();
        t.id = topups.size() + 1;
        t.userId = u.id;
        t.phone = str(b, "phone");
        t.payAmount = pay;
        t.creditAmount = credit;
        t.status = "pending";
        t.bankUrl = bankUrl + "?request=" + t.id + "&amount=" + pay;
        t.createdAt = now();
        topups.add(t);
        return m("ok", true, "id", t.id, "creditAmount", credit, "bankUrl", t.bankUrl);
    }

    /** The user's top-up requests, or everyone's when userId is null; newest first. */
    private Object topupList(Long userId) {
        List<Object> list = new ArrayList<>();
        for (int i = topups.size() - 1; i >= 0; i--) {
            Topup t = topups.get(i);
            if (userId != null && t.userId != userId) continue;
            Map<String, Object> item = m("id", t.id, "userId", t.userId, "status", t.status, "phone", t.phone,
                    "payAmount", t.payAmount, "creditAmount", t.creditAmount, "bankUrl", t.bankUrl,
                    "createdAt", t.createdAt, "reviewedAt", t.reviewedAt, "reviewedBy", null,
                    "rejectReason", t.rejectReason);
            if (userId == null) item.put("userNickname", users.get(t.userId).nickname);
            list.add(item);
        }
        return list;
    }

    private Object reviewTopup(JsonObject b, boolean approve) {
        long id = lng(b, "requestId");
        Topup t = id >= 1 && id <= topups.size() ? topups.get((int) id - 1) : null;
        if (t == null) throw new Fail(404, "Заявка не найдена");
        if (!"pending".equals(t.status)) return refuse("Заявка уже обработана");
        t.reviewedAt = now();
        if (approve) {
            t.status = "approved";
            users.get(t.userId).appBalance += t.creditAmount;
            return m("ok", true, "message", "Заявка одобрена, начислено " + t.creditAmount + " ₽");
        }
        t.status = "rejected";
        t.rejectReason = str(b, "reason");
        return m("ok", true, "message", "Заявка отклонена");
    }

    private Object cardWritten(JsonObject b) {
        User u = user(lng(b, "userId"));
        long amount = lng(b, "amount");
        CardRec c = cards.get(lng(b, "cardId"));
        if (c == null) c = cardsByUid.get(trim(str(b, "uid")).toUpperCase());
        if (amount <= 0) return refuse("Сумма должна быть больше нуля");
        if (amount > u.appBalance) return refuse("Недостаточно средств на балансе приложения");
        if (c == null || !c.bindings.containsKey(u.id)) return refuse("Карта не найдена у этого пользователя");
        u.appBalance -= amount;
        c.balanceLine = str(b, "balanceLine");
        c.balanceRub = (int) lng(b, "balanceRub");
        c.lastSeenAt = now();
        return m("ok", true, "message", "Баланс записан на карту");
    }

    // ---- card purchase requests ----

    private Object createPurchase(JsonObject b) {
        User u = users.get(lng(b, "userId"));
        String type = trim(str(b, "requestType")), code = trim(str(b, "referralCode"));
        if (type.equals("free")) {
            if (u == null) return refuse("Пользователь не найден");
            if (!canGetFreeCard(u)) return refuse("Бесплатная карта вам пока недоступна");
            for (Purchase p : purchases) {
                if (u.id == (p.userId == null ? 0 : p.userId) && "free".equals(p.requestType)
                        && "pending".equals(p.status)) {
                    return refuse("Заявка на бесплатную карту уже отправлена");
                }
            }
            code = "";
        } else if (type.equals("paid")) {
            if (!code.isEmpty()) {
                String c = code;
                User owner = find(x -> c.equalsIgnoreCase(x.fr));
                if (owner == null) return refuse("FR-код не найден");
                if (owner == u) return refuse("Нельзя использовать свой FR-код");
                code = owner.fr;
            }
        } else {
            return refuse("Неизвестный тип заявки");
        }
        Purchase p = new Purchase();
        p.id = purchases.size() + 1;
        p.userId = u == null ? null : u.id;
        p.phone = str(b, "phone");
        p.requestType = type;
        p.address = str(b, "address");
        p.preferredDate = str(b, "preferredDate");
        p.preferredTime = str(b, "preferredTime");
        p.cardBalance = (int) lng(b, "cardBalance");
        p.referralCode = code;
        p.status = "pending";
        p.createdAt = now();
        purchases.add(p);
        return m("ok", true, "message", "Заявка отправлена");
    }

    private Object purchaseItem(Purchase p) {
        return m("id", p.id, "user_id", p.userId, "phone", p.phone, "request_type", p.requestType,
                "address", p.address, "preferred_date", p.preferredDate, "preferred_time", p.preferredTime,
                "card_balance", p.cardBalance, "is_free", "free".equals(p.requestType) ? 1 : 0,
                "referral_code", p.referralCode, "status", p.status, "created_at", p.createdAt,
                "reviewed_at", p.reviewedAt, "reviewed_by", null, "reject_reason", p.rejectReason);
    }

    private Object reviewPurchase(JsonObject b, boolean approve) {
        long id = lng(b, "requestId");
        Purchase p = id >= 1 && id <= purchases.size() ? purchases.get((int) id - 1) : null;
        if (p == null) throw new Fail(404, "Заявка не найдена");
        if (!"pending".equals(p.status)) return refuse("Заявка уже обработана");
        p.reviewedAt = now();
        if (!approve) {
            p.status = "rejected";
            p.rejectReason = str(b, "reason");
            return m("ok", true, "message", "Заявка отклонена");
        }
        p.status = "approved";
        if ("free".equals(p.requestType)) {
            User u = users.get(p.userId);
            if (u != null) u.freeCardReceived = true;
        } else if (p.referralCode != null && !p.referralCode.isEmpty()) {
            // A friend bought a card with this FR code: its owner earns a free card.
            User owner = find(x -> p.referralCode.equalsIgnoreCase(x.fr));
            if (owner != null) owner.freeCardEarned = true;
        }
        return m("ok", true, "message", "Заявка одобрена");
    }

    // ---- support ----

    private Object askQuestion(JsonObject b) {
        User u = user(lng(b, "userId"));
        String text = trim(str(b, "question"));
        if (text.isEmpty()) return refuse("Введите вопрос");
        Question q = new Question();
        q.id = questions.size() + 1;
        q.userId = u.id;
        q.question = text;
        q.createdAt = now();
        questions.add(q);
        return m("ok", true, "message", "Вопрос отправлен");
    }

    /** The user's questions, or everyone's when userId is null; newest first. */
    private Object questionList(Long userId) {
        List<Object> list = new ArrayList<>();
        for (int i = questions.size() - 1; i >= 0; i--) {
            Question q = questions.get(i);
            if (userId == null || q.userId == userId) {
                list.add(m("id", q.id, "userId", q.userId, "question", q.question, "response", q.response,
                        "createdAt", q.createdAt));
            }
        }
        return list;
    }

    private Object respond(JsonObject b) {
        long id = lng(b, "id");
        if (id < 1 || id > questions.size()) throw new Fail(404, "Вопрос не найден");
        String text = trim(str(b, "response"));
        if (text.isEmpty()) return refuse("Введите ответ");
        questions.get((int) id - 1).response = text;
        return m("ok", true, "message", "Ответ сохранён");
    }

    // ---- helpers ----

    private User user(long id) {
        User u = users.get(id);
        if (u == null) throw new Fail(404, "Пользователь не найден");
        return u;
    }

    private User find(Predicate<User> test) {
        for (User u : users.values()) if (test.test(u)) return u;
        return null;
    }

    private boolean hasCard(User u) {
        return cards.values().stream().anyMatch(c -> c.bindings.containsKey(u.id));
    }

    private boolean canGetFreeCard(User u) {
        return u.freeCardEarned && !u.freeCardReceived;
    }

    private boolean isAdmin(User u) {
        return u.adminFlag || (u.email != null && adminEmails.contains(u.email.toLowerCase()));
    }

    private static long qid(Map<String, String> q) {
        return Long.parseLong(q.get("user_id"));
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static long lng(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsLong();
    }

    private static String trim(String s) {
        return s == null ? "" : s.trim();
    }

    private static String now() {
        return LocalDateTime.now().format(DATE);
    }

    private static Map<String, Object> refuse(String message) {
        return m("ok", false, "message", message);
    }

    private static Map<String, Object> m(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) map.put((String) kv[i], kv[i + 1]);
        return map;
    }
}
