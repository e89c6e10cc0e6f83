/*
 * Stand-in for the game's server: a game's server (its REST API, OAuth and payment hosts) can't be
 * had here, so this small HTTP server on the loopback address serves the endpoints of the SDK's
 * Retrofit interfaces (LanravoApi, UserApi, OAuthApi, PaymentApi) and the status ping. What the
 * client sends is kept in memory and answers later reads; what no client sends (tournaments,
 * settings, leaderboards, trophies, shoutouts, FAQ, ...) comes from game-server-data.json beside
 * this file. The example game and the tests start it; the SDK finds it through its own settings.
 */
package com.lanravo.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {

    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private final HttpServer http;
    private HttpServer paymentHttp;
    private CognitoServer cognito;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread thread = new Thread(r, "game-server");
        thread.setDaemon(true);
        return thread;
    });
    private JsonObject data;
    private final List<Route> routes = new ArrayList<>();
    private long nextId = 1000;
    private final Random random = new Random();
    private volatile boolean permissionDenied;
    private volatile boolean locationRequired;
    private final JsonArray requests = new JsonArray();
    private final Map<String, Integer> failingRequests = new HashMap<>();

    // What clients sent, by id.
    private final Map<String, JsonObject> users = new LinkedHashMap<>();
    private final Map<String, String> passwords = new HashMap<>();
    private final Map<String, String> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, JsonObject> matches = new LinkedHashMap<>();
    private final JsonArray heartbeats = new JsonArray();
    private final JsonArray transactions = new JsonArray();
    private final Map<String, JsonObject> withdrawalRequests = new LinkedHashMap<>();
    private final Map<String, JsonObject> tickets = new LinkedHashMap<>();
    private final Map<String, JsonArray> comments = new HashMap<>();
    private final Map<String, JsonObject> personal = new HashMap<>();
    private final Map<String, byte[]> avatars = new HashMap<>();
    private final Map<String, JsonArray> shoutouts = new HashMap<>();
    private final Map<String, JsonArray> trophies = new HashMap<>();
    private final Map<String, JsonObject> pushTokens = new LinkedHashMap<>();
    private final Map<String, Integer> notificationCounts = new HashMap<>();
    private final JsonArray emailVerifications = new JsonArray();
    private final JsonArray passwordResets = new JsonArray();
    private final Map<String, String> checkins = new HashMap<>();
    private final JsonArray incentives = new JsonArray();
    private final Map<String, JsonObject> subscriptions = new HashMap<>();
    private final Map<String, JsonObject> promoClaims = new HashMap<>();
    private final Map<String, Reply> replies = new HashMap<>();
    /** Each player's Cognito identity (identity_id, token), by user id. */
    private final Map<String, JsonObject> cognitoIdentities = new HashMap<>();

    private GameServer(int paymentPort) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        if (paymentPort > 0) {
            paymentHttp = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), paymentPort), 0);
            paymentHttp.createContext("/", this::handle);
            paymentHttp.setExecutor(executor);
        }
        try (InputStream in = GameServer.class.getResourceAsStream("game-server-data.json")) {
            String text = new String(readAll(in), StandardCharsets.UTF_8).replace("{server}", url());
            data = new JsonParser().parse(text).getAsJsonObject();
        }
        addRoutes();
    }

    /** Binds the loopback interface on a free port. */
    public static GameServer start() throws IOException {
        return start(0);
    }

    /**
     * Also serves every endpoint on the given loopback port, for the payment host
     * (payment.&lt;host&gt;, which the SDK reaches without a port); 0 for none.
     */
    public static GameServer start(int paymentPort) throws IOException {
        GameServer server = new GameServer(paymentPort);
        server.http.start();
        if (server.paymentHttp != null) {
            server.paymentHttp.start();
        }
        return server;
    }

    /**
     * Also serves the AWS Cognito Identity and Sync services on the given loopback port (443, where
     * example/hosts points their names), for the identities this server gives out.
     */
    public synchronized CognitoServer serveCognito(int port) throws IOException {
        cognito = new CognitoServer(this, port);
        return cognito;
    }

    public void stop() {
        http.stop(0);
        if (paymentHttp != null) {
            paymentHttp.stop(0);
        }
        if (cognito != null) {
            cognito.stop();
        }
        executor.shutdown();
    }

    /** The server's address by host name, e.g. http://localhost:4711. */
    public String url() {
        return "http://localhost:" + http.getAddress().getPort();
    }

    /** Makes every authorised call answer 403 PERMISSION_DENIED, the SDK's kill switch. */
    public void setPermissionDenied(boolean denied) {
        permissionDenied = denied;
    }

    /**
     * Makes a cash tournament's join need the player's location (X-Lanravo-Location), as a server
     * that allows cash play only where it is legal would: none answers 409 JOIN_NO_LOCATION, one
     * older than ten minutes 409 JOIN_STALE_LOCATION.
     */
    public void setLocationRequired(boolean required) {
        locationRequired = required;
    }

    /** Forgets the user's access tokens, as when they expire: the next authorised call answers 401. */
    public synchronized void expireAccessTokens(String username) {
        accessTokens.values().removeIf(id(findUser(username))::equals);
    }

    /** Also forgets the user's refresh tokens, so that a refresh is refused (400 invalid_grant). */
    public synchronized void revokeTokens(String username) {
        expireAccessTokens(username);
        refreshTokens.values().removeIf(id(findUser(username))::equals);
    }

    /**
     * Every request answered so far, oldest first: method, path, query (name: value), status,
     * headers (name in lower case: first value) and, for a form body (the OAuth token calls), form.
     */
    public synchronized JsonArray requests() {
        return requests.deepCopy();
    }

    /** Whether this server gave out that Cognito identity with that token. */
    synchronized boolean isCognitoLogin(String identityId, String token) {
        for (JsonObject identity : cognitoIdentities.values()) {
            if (str(identity, "identity_id").equals(identityId) && str(identity, "token").equals(token)) {
                return true;
            }
        }
        return false;
    }

    // State getters for tests and the example launcher; each returns a copy.

    public synchronized JsonObject user(String username) {
        JsonObject user = findUser(username);
        return user == null ? null : user.deepCopy();
    }

    public synchronized JsonArray matches() {
        return array(matches.values());
    }

    public synchronized JsonArray transactions() {
        return transactions.deepCopy();
    }

    public synchronized JsonArray heartbeats() {
        return heartbeats.deepCopy();
    }

    public synchronized JsonArray withdrawalRequests() {
        return array(withdrawalRequests.values());
    }

    public synchronized JsonArray supportTickets() {
        return array(tickets.values());
    }

    public synchronized JsonArray pushTokens() {
        return array(pushTokens.values());
    }

    /** The password resets asked for: user_id, email_or_username, created_at. */
    public synchronized JsonArray passwordResets() {
        return passwordResets.deepCopy();
    }

    public synchronized JsonArray emailVerifications() {
        return emailVerifications.deepCopy();
    }

    /** The user's shoutouts (owned, active) and trophies (state), by user id. */
    public synchronized JsonArray shoutouts(String userId) {
        return shoutoutsOf(userId).deepCopy();
    }

    public synchronized JsonArray trophies(String userId) {
        return trophiesOf(userId).deepCopy();
    }

    public synchronized JsonObject personalInfo(String userId) {
        JsonObject info = personal.get(userId);
        return info == null ? null : info.deepCopy();
    }

    public synchronized Integer notificationCount(String userId) {
        return notificationCounts.get(userId);
    }

    public synchronized byte[] avatar(String userId) {
        return avatars.get(userId);
    }

    /** The tournament as the data file has it (and GET /v1/tournaments/{id} serves it). */
    public synchronized JsonObject tournamentData(String id) {
        return tournament(id).deepCopy();
    }

    /** The leaderboard as the data file has it, with all its players in place order. */
    public synchronized JsonObject leaderboardData(String id) {
        return find(data.getAsJsonArray("leaderboards"), "id", id, "leaderboard").deepCopy();
    }

    /**
     * Puts a leaderboard (as leaderboardData gives one) in place of the one with its id, or adds
     * it, as the game's operator would (e.g. a season ended, players joined).
     */
    public synchronized void putLeaderboard(JsonObject board) {
        JsonArray boards = data.getAsJsonArray("leaderboards");
        for (int i = 0; i < boards.size(); i++) {
            if (str(board, "id").equals(str(boards.get(i).getAsJsonObject(), "id"))) {
                boards.set(i, board.deepCopy());
                return;
            }
        }
        boards.add(board.deepCopy());
    }

    /** Changes one of the settings that GET /v1/settings serves, as the game's operator would. */
    public synchronized void setSetting(String key, String value) {
        data.getAsJsonObject("settings").addProperty(key, value);
    }

    /**
     * Makes the next count requests of that method and path (e.g. "GET /v1/support") fail with
     * 503, as a server briefly down.
     */
    public synchronized void failRequests(String methodAndPath, int count) {
        failingRequests.put(methodAndPath, count);
    }

    /**
     * Gives the player bonus cash, as the game's operator would (e.g. with a promotion): it counts
     * in the cash balance and in the bonus balance, the part of it that can't be withdrawn.
     */
    public synchronized void giveBonus(String username, double amount) {
        JsonObject user = findUser(username);
        user.addProperty("cash_balance", user.get("cash_balance").getAsBigDecimal().add(BigDecimal.valueOf(amount)));
        user.addProperty("bonus_balance", user.get("bonus_balance").getAsBigDecimal().add(BigDecimal.valueOf(amount)));
    }

    // Routing

    private interface Action {
        Object run(Call c);
    }

    private static class Route {
        final String method;
        final Pattern path;
        final boolean bearer;
        /** Answers whatever credentials come (a player who can't sign in asks for a password reset). */
        boolean open;
        final Action action;

        Route(String method, String path, boolean bearer, Action action) {
            this.method = method;
            this.path = Pattern.compile("^" + path.replace("{}", "([^/]+)") + "$");
            this.bearer = bearer;
            this.action = action;
        }
    }

    private static class Call {
        String[] p;
        Map<String, String> query;
        byte[] body;
        String userId;
        String location;

        JsonObject json() {
            return jsonObject(body);
        }
    }

    /** A request body as a JSON object; an empty body or one that isn't an object is an empty one. */
    static JsonObject jsonObject(byte[] body) {
        if (body.length == 0) {
            return new JsonObject();
        }
        JsonElement e = new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
        return e.isJsonObject() ? e.getAsJsonObject() : new JsonObject();
    }

    private static class Reply {
        final int status;
        final byte[] body;
        final String type;

        Reply(int status, byte[] body, String type) {
            this.status = status;
            this.body = body;
            this.type = type;
        }
    }

    /** Thrown by a handler to answer with an error. */
    private static class Refusal extends RuntimeException {
        final Reply reply;

        Refusal(int status, String name, String param, String message) {
            super(message);
            JsonObject error = obj("name", name, "param", param, "message", message);
            JsonArray errors = new JsonArray();
            errors.add(error);
            reply = json(status, errors);
        }
    }

    private void on(String method, String path, Action action) {
        routes.add(new Route(method, path, path.startsWith("/v1/"), action));
    }

    private void onOpen(String method, String path, Action action) {
        Route route = new Route(method, path, false, action);
        route.open = true;
        routes.add(route);
    }

    private void onOAuth(String method, String path, Action action) {
        routes.add(new Route(method, path, false, action));
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = dispatch(exchange);
        } catch (Refusal r) {
            reply = r.reply;
        } catch (RuntimeException e) {
            reply = new Refusal(500, "SERVER_ERROR", null, String.valueOf(e)).reply;
        }
        record(exchange, reply.status);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        boolean empty = reply.body.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, empty ? -1 : reply.body.length);
        if (!empty) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(reply.body);
            }
        }
        exchange.close();
    }

    /** Keeps the request for requests(). */
    private synchronized void record(HttpExchange exchange, int status) {
        JsonObject headers = new JsonObject();
        for (Map.Entry<String, List<String>> e : exchange.getRequestHeaders().entrySet()) {
            headers.addProperty(e.getKey().toLowerCase(Locale.US), e.getValue().get(0));
        }
        JsonObject request = obj("method", exchange.getRequestMethod(), "path", exchange.getRequestURI().getPath(),
                "query", GSON.toJsonTree(form(exchange.getRequestURI().getRawQuery())), "status", status, "headers", headers);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        byte[] body = (byte[]) exchange.getAttribute("body");
        if (body != null && type != null && type.startsWith("application/x-www-form-urlencoded")) {
            JsonObject fields = new JsonObject();
            for (Map.Entry<String, String> e : form(new String(body, StandardCharsets.UTF_8)).entrySet()) {
                fields.addProperty(e.getKey(), e.getValue());
            }
            request.add("form", fields);
        }
        requests.add(request);
    }

    private synchronized Reply dispatch(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        byte[] body = readAll(exchange.getRequestBody());
        exchange.setAttribute("body", body);
        for (Route route : routes) {
            Matcher m = route.path.matcher(path);
            if (!m.matches() || !(route.method.equals(method) || ("HEAD".equals(method) && "GET".equals(route.method)))) {
                continue;
            }
            Call c = new Call();
            c.body = body;
            c.query = form(exchange.getRequestURI().getRawQuery());
            c.location = exchange.getRequestHeaders().getFirst("X-Lanravo-Location");
            c.p = new String[m.groupCount()];
            for (int i = 0; i < c.p.length; i++) {
                c.p[i] = URLDecoder.decode(m.group(i + 1), "UTF-8");
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            if (permissionDenied && path.startsWith("/v1/")) {
                throw new Refusal(403, "PERMISSION_DENIED", null, "This game is disabled");
            }
            if (route.bearer) {
                String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : null;
                c.userId = token == null ? null : accessTokens.get(token);
                if (c.userId == null) {
                    throw new Refusal(401, "UNAUTHORIZED", "Authorization", "Unknown or missing access token");
                }
            } else if (!route.open && path.startsWith("/v1/") && (auth == null || !auth.startsWith("Basic "))) {
                throw new Refusal(401, "UNAUTHORIZED", "Authorization", "Basic game credentials needed");
            }
            Integer failing = failingRequests.get(method + " " + path);
            if (failing != null && failing > 0) {
                failingRequests.put(method + " " + path, failing - 1);
                throw new Refusal(503, "SERVICE_UNAVAILABLE", null, "Try again later");
            }
            // Retried calls with the same transactionId get the first answer again.
            String tx = c.query.get("transactionId");
            String key = tx == null ? null : method + " " + path + " " + tx;
            if (key != null && replies.containsKey(key)) {
                return replies.get(key);
            }
            Object result = route.action.run(c);
            Reply reply = result instanceof Reply ? (Reply) result : json(200, (JsonElement) result);
            if (key != null) {
                replies.put(key, reply);
            }
            return reply;
        }
        throw new Refusal(404, "NOT_FOUND", null, method + " " + path);
    }

    private void addRoutes() {
        on("GET", "/status/available", c -> new JsonObject());
        onOAuth("POST", "/v1/users", this::createUser);
        onOAuth("POST", "/v1/oauth/token", this::token);
        onOpen("POST", "/v1/users/password_resets", c -> {
            String name = str(c.json(), "email_or_username");
            JsonObject user = findUser(name);
            if (user == null) {
                throw new Refusal(404, "INVALID_USER_ID", "email_or_username", "No account with that email or username");
            }
            passwordResets.add(obj("user_id", id(user), "email_or_username", name, "created_at", now()));
            return new JsonObject();
        });

        // LanravoApi
        on("GET", "/v1/ticketz", c -> data.get("ticketz"));
        on("GET", "/v1/ticketz_prizes", c -> data.get("ticketz_prizes"));
        on("GET", "/v1/ads/mopub", c -> data.get("mopub_ad_units"));
        on("GET", "/v1/settings", c -> {
            JsonArray cells = new JsonArray();
            for (Map.Entry<String, JsonElement> e : data.getAsJsonObject("settings").entrySet()) {
                cells.add(obj("key", e.getKey(), "value", e.getValue().getAsString()));
            }
            return cells;
        });
        on("GET", "/v1/promos/{}", c -> promo(c.p[0]));
        on("PATCH", "/v1/promos/{}", c -> {
            JsonObject claim = promo(c.p[0]).deepCopy();
            claim.addProperty("claimed", true);
            promoClaims.put(c.userId + ":" + c.p[0], claim);
            return claim;
        });
        on("GET", "/v1/leaderboards", c -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("leaderboards")) {
                list.add(leaderboard(e.getAsJsonObject(), c.userId));
            }
            return list;
        });
        on("GET", "/v1/leaderboards/{}/players", this::leaderboardPlayers);
        on("GET", "/v1/store", c -> data.get("store"));
        on("GET", "/v1/settings/replay", c -> data.get("replay_settings"));
        on("POST", "/v1/tournaments/{}/notification_subscriptions", c -> subscribe(c, true));
        on("DELETE", "/v1/tournaments/{}/notification_subscriptions", c -> subscribe(c, false));
        on("GET", "/v1/tournament_categories", c -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("tournament_categories")) {
                JsonArray tournaments = new JsonArray();
                for (JsonElement id : e.getAsJsonObject().getAsJsonArray("tournaments")) {
                    tournaments.add(tournament(id.getAsString()));
                }
                list.add(obj("type", e.getAsJsonObject().get("type").getAsString(), "tournaments", tournaments));
            }
            return list;
        });
        on("GET", "/v1/tournaments", c -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("tournaments")) {
                JsonElement code = e.getAsJsonObject().get("match_code");
                String wanted = c.query.get("match_code");
                if (wanted == null || (code != null && code.getAsString().equals(wanted))) {
                    list.add(e);
                }
            }
            return list;
        });
        on("GET", "/v1/tournaments/{}", c -> tournament(c.p[0]));
        on("GET", "/v1/support", c -> data.get("support"));
        on("GET", "/faq/categories", c -> {
            JsonArray list = new JsonArray();
            for (JsonElement e : data.getAsJsonArray("faq")) {
                list.add(obj("id", e.getAsJsonObject().get("id").getAsString(), "title", e.getAsJsonObject().get("title").getAsString()));
            }
            return list;
        });
        on("GET", "/faq/categories/{}", c -> find(data.getAsJsonArray("faq"), "id", c.p[0], "FAQ subject").get("sections"));

        // UserApi
        on("GET", "/v1/user", c -> users.get(c.userId));
        on("GET", "/v1/users/{}", c -> user(c));
        on("PATCH", "/v1/users/{}", this::updateUser);
        on("GET", "/v1/users/{}/cognito_identities", c -> {
            String userId = id(user(c));
            if (!cognitoIdentities.containsKey(userId)) {
                String region = data.getAsJsonObject("settings").get("cognito_region").getAsString();
                cognitoIdentities.put(userId, obj("identity_id", region + ":" + UUID.randomUUID(), "token", UUID.randomUUID().toString()));
            }
            JsonArray list = new JsonArray();
            list.add(cognitoIdentities.get(userId));
            return list;
        });
        on("POST", "/v1/users/{}/email/verification_tokens", c -> {
            JsonObject user = user(c);
            emailVerifications.add(obj("user_id", id(user), "email", str(user, "email"), "created_at", now()));
            // No mail is sent: the email counts as verified at once, as when the player follows the link.
            user.addProperty("email_verified", true);
            return new JsonObject();
        });
        on("POST", "/v1/users/{}/avatar", this::setAvatar);
        on("GET", "/avatars/{}", c -> {
            byte[] image = avatars.get(c.p[0].replace(".jpg", ""));
            if (image == null) {
                throw new Refusal(404, "NOT_FOUND", "avatar", "No avatar");
            }
            return new Reply(200, image, "image/jpeg");
        });
        // Art the data file names (e.g. tutorial images): a plain placeholder, a grey 1x1 PNG.
        on("GET", "/images/{}", c -> new Reply(200, java.util.Base64.getDecoder().decode(
                "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAAAAAA6fptVAAAACklEQVR4nGNoAAAAggCBd81ytgAAAABJRU5ErkJggg=="), "image/png"));
        // Owned shoutouts first, as the client counts the leading owned ones as collected.
        on("GET", "/v1/users/{}/shoutouts", c -> ownedFirst(shoutoutsOf(id(user(c)))));
        on("PATCH", "/v1/users/{}/shoutouts/{}", this::updateShoutout);
        on("GET", "/v1/users/{}/profile", c -> profile(c.p[0]));
        on("GET", "/v1/users/{}/personal", c -> {
            JsonObject info = personal.get(id(user(c)));
            // A player who never gave personal info has an empty address.
            return info == null ? obj("shipping_address", new JsonObject()) : info;
        });
        on("PATCH", "/v1/users/{}/personal", c -> {
            String userId = id(user(c));
            JsonObject info = personal.containsKey(userId) ? personal.get(userId) : new JsonObject();
            for (Map.Entry<String, JsonElement> e : c.json().entrySet()) {
                info.add(e.getKey(), e.getValue());
            }
            personal.put(userId, info);
            return info;
        });
        on("GET", "/v1/users/{}/matches", c -> {
            JsonArray list = new JsonArray();
            for (JsonObject match : matches.values()) {
                if (playerOf(match, id(user(c))) != null) {
                    list.add(match);
                }
            }
            return list;
        });
        on("GET", "/v1/users/{}/matches/{}", c -> {
            JsonObject match = match(c.p[1]).deepCopy();
            match.add("players", page(match.getAsJsonArray("players"), c.query));
            return match;
        });
        on("DELETE", "/v1/users/{}/matches/{}", c -> {
            JsonObject player = playerOf(match(c.p[1]), id(user(c)));
            if (player != null && "STARTED".equals(str(player, "state"))) {
                player.addProperty("state", "DECLINED");
            }
            return new JsonObject();
        });
        on("POST", "/v1/users/{}/matches/{}/players", c -> {
            JsonObject match = match(c.p[1]);
            JsonObject user = user(c);
            if (playerOf(match, id(user)) == null) {
                match.getAsJsonArray("players").add(newPlayer(user));
            }
            return match;
        });
        on("POST", "/v1/users/{}/matches", this::joinMatch);
        on("POST", "/v1/users/{}/matches/{}/players/{}/heartbeats", c -> {
            player(match(c.p[1]), c.p[2]);
            JsonObject beat = c.json();
            beat.addProperty("id", next());
            beat.addProperty("match_id", c.p[1]);
            beat.addProperty("player_id", c.p[2]);
            heartbeats.add(beat);
            return beat;
        });
        on("PATCH", "/v1/users/{}/matches/{}/players/{}", this::updateScore);
        on("GET", "/v1/users/{}/friend_invitation", c -> data.get("friend_invitation"));
        on("GET", "/v1/users/{}/trophies", c -> users.containsKey(c.p[0]) ? trophiesOf(c.p[0]) : data.get("trophies"));
        on("PATCH", "/v1/users/{}/trophies/{}", this::claimTrophy);
        on("GET", "/v1/users/{}/transactions", this::listTransactions);
        on("GET", "/v1/transaction_categories", c -> data.get("transaction_categories"));
        on("GET", "/v1/users/{}/support_tickets", c -> {
            JsonArray list = new JsonArray();
            for (JsonObject ticket : tickets.values()) {
                if (id(user(c)).equals(str(ticket, "user_id"))) {
                    list.add(ticket);
                }
            }
            return list;
        });
        on("POST", "/v1/users/{}/support_tickets", c -> {
            JsonObject ticket = c.json();
            String id = next();
            ticket.addProperty("id", id);
            ticket.addProperty("user_id", id(user(c)));
            ticket.addProperty("created_at", now());
            ticket.addProperty("has_unread_comments", false);
            tickets.put(id, ticket);
            JsonArray thread = new JsonArray();
            thread.add(obj("id", next(), "subject", str(ticket, "subject"), "message", str(ticket, "message"), "created_at", now()));
            comments.put(id, thread);
            return ticket;
        });
        on("GET", "/v1/users/{}/support_tickets/{}/comments", c -> comments.get(id(ticket(c))));
        on("POST", "/v1/users/{}/support_tickets/{}/comments", c -> {
            JsonObject ticket = ticket(c);
            comments.get(id(ticket)).add(obj("id", next(), "subject", str(ticket, "subject"),
                    "message", str(c.json(), "message"), "created_at", now()));
            return ticket;
        });
        on("POST", "/v1/users/{}/checkin", c -> {
            checkins.put(id(user(c)), now());
            return new JsonObject();
        });
        on("POST", "/v1/users/{}/incentives/download_tokens", c -> {
            JsonObject token = c.json();
            token.addProperty("user_id", id(user(c)));
            incentives.add(token);
            return new JsonObject();
        });
        on("POST", "/v1/users/{}/notification_tokens", c -> {
            JsonObject token = c.json();
            String id = next();
            token.addProperty("id", id);
            token.addProperty("user_id", id(user(c)));
            pushTokens.put(id, token);
            return token;
        });
        on("DELETE", "/v1/users/{}/notification_tokens/{}", c -> {
            pushTokens.remove(c.p[1]);
            return new JsonObject();
        });
        on("PATCH", "/v1/users/{}/notifications/count", c -> {
            notificationCounts.put(id(user(c)), c.json().get("count").getAsInt());
            return new JsonObject();
        });
        on("GET", "/v1/users/{}/withdrawal_requests", c -> {
            JsonArray list = new JsonArray();
            for (JsonObject request : withdrawalRequests.values()) {
                if (id(user(c)).equals(str(request, "user_id"))) {
                    list.add(request);
                }
            }
            return list;
        });
        on("DELETE", "/v1/users/{}/withdrawal_requests/{}", c -> {
            JsonObject user = user(c);
            JsonObject request = withdrawalRequests.get(c.p[1]);
            if (request == null || !id(user).equals(str(request, "user_id"))) {
                throw new Refusal(404, "NOT_FOUND", "id", "No such withdrawal request");
            }
            withdrawalRequests.remove(c.p[1]);
            move(user, "WITHDRAWAL_CANCELED", request.get("amount").getAsBigDecimal(), 0, null);
            return new JsonObject();
        });

        // PaymentApi (payment host)
        on("POST", "/v1/users/{}/transactions", this::createTransaction);
    }

    // OAuth

    private Object createUser(Call c) {
        JsonObject patch = c.json();
        String password = str(patch, "password");
        if (password == null || password.isEmpty()) {
            throw new Refusal(422, "PARAMETER_VALIDATION_ERROR", "password", "A password is needed");
        }
        String id = next();
        String username = str(patch, "username");
        if (username == null || findUser(username) != null) {
            username = "Player" + id;
        }
        JsonObject user = data.getAsJsonObject("new_user").deepCopy();
        user.addProperty("id", id);
        user.addProperty("username", username);
        user.addProperty("joined", now());
        if (patch.has("email")) {
            user.add("email", patch.get("email"));
        }
        users.put(id, user);
        passwords.put(id, password);
        return user;
    }

    private Object token(Call c) {
        Map<String, String> form = form(new String(c.body, StandardCharsets.UTF_8));
        String userId;
        if ("password".equals(form.get("grant_type"))) {
            JsonObject user = findUser(form.get("username"));
            if (user == null || !passwords.get(id(user)).equals(form.get("password"))) {
                throw new Refusal(400, "invalid_grant", "password", "Wrong username or password");
            }
            userId = id(user);
        } else if ("refresh_token".equals(form.get("grant_type"))) {
            userId = refreshTokens.remove(String.valueOf(form.get("refresh_token")));
            if (userId == null) {
                throw new Refusal(400, "invalid_grant", "refresh_token", "Unknown refresh token");
            }
        } else {
            throw new Refusal(400, "unsupported_grant_type", "grant_type", "Unknown grant type");
        }
        String access = UUID.randomUUID().toString();
        String refresh = UUID.randomUUID().toString();
        accessTokens.put(access, userId);
        refreshTokens.put(refresh, userId);
        // The expires_in of 3600 tells the client, as OAuth 2.0 defines it, that the access token
        // lasts an hour in seconds, but this stub never ends a token by time: a token stops
        // working only through expireAccessTokens or revokeTokens.
        return obj("access_token", access, "refresh_token", refresh, "token_type", "bearer", "expires_in", 3600);
    }

    // Users

    private JsonObject findUser(String usernameOrEmail) {
        for (JsonObject user : users.values()) {
            if (usernameOrEmail != null && (usernameOrEmail.equalsIgnoreCase(str(user, "username"))
                    || usernameOrEmail.equalsIgnoreCase(str(user, "email")))) {
                return user;
            }
        }
        return null;
    }

    /** The user named by the first path parameter. */
    private JsonObject user(Call c) {
        JsonObject user = users.get(c.p[0]);
        if (user == null) {
            throw new Refusal(404, "INVALID_USER_ID", "id", "No such user");
        }
        return user;
    }

    private Object updateUser(Call c) {
        JsonObject user = user(c);
        JsonObject patch = c.json();
        if ("".equals(str(patch, "email"))) {
            throw new Refusal(422, "PARAMETER_VALIDATION_ERROR", "email", "An email is needed");
        }
        String password = str(patch, "password");
        if (password != null && !password.equals(passwords.get(id(user)))) {
            if (!passwords.get(id(user)).equals(str(patch, "old_password"))) {
                throw new Refusal(422, "PARAMETER_VALIDATION_ERROR", "old_password", "The current password is wrong");
            }
            passwords.put(id(user), password);
        }
        String username = str(patch, "username");
        if (username != null && !username.equals(str(user, "username"))) {
            if (findUser(username) != null) {
                throw new Refusal(422, "PARAMETER_VALIDATION_ERROR", "username", "That username is taken");
            }
            user.addProperty("username", username);
        }
        String email = str(patch, "email");
        if (email != null && !email.equalsIgnoreCase(str(user, "email"))) {
            JsonObject other = findUser(email);
            if (other != null && other != user) {
                throw new Refusal(422, "PARAMETER_VALIDATION_ERROR", "email", "That email is taken");
            }
            user.addProperty("email", email);
            user.addProperty("email_verified", false);
        }
        for (String field : new String[]{"avatar_url", "email_opt_in"}) {
            if (patch.has(field)) {
                user.add(field, patch.get(field));
            }
        }
        return user;
    }

    private Object setAvatar(Call c) {
        JsonObject user = user(c);
        // Multipart body: the first line is the boundary; the part's bytes follow a blank line.
        String body = new String(c.body, StandardCharsets.ISO_8859_1);
        String boundary = body.substring(0, body.indexOf("\r\n"));
        int part = body.indexOf("name=\"avatar\"");
        if (part < 0) {
            throw new Refusal(422, "PARAMETER_VALIDATION_ERROR", "avatar", "No avatar part");
        }
        int start = body.indexOf("\r\n\r\n", part) + 4;
        int end = body.indexOf("\r\n" + boundary, start);
        avatars.put(id(user), body.substring(start, end).getBytes(StandardCharsets.ISO_8859_1));
        user.addProperty("avatar_url", url() + "/avatars/" + id(user) + ".jpg?v=" + next());
        return user;
    }

    private JsonObject profile(String userId) {
        JsonObject user = users.get(userId);
        if (user == null) {
            // A player known only from the data file's leaderboards (joined by the board's start).
            for (JsonElement board : data.getAsJsonArray("leaderboards")) {
                for (JsonElement p : board.getAsJsonObject().getAsJsonArray("players")) {
                    JsonObject player = p.getAsJsonObject();
                    if (userId.equals(str(player, "user_id"))) {
                        return obj("id", userId, "username", str(player, "name"), "avatar_url", str(player, "picture_url"),
                                "flag_url", str(player, "flag_url"), "trophy_case", new JsonArray(),
                                "joined", str(board.getAsJsonObject(), "starts_at"));
                    }
                }
            }
            throw new Refusal(404, "INVALID_USER_ID", "id", "No such user");
        }
        StringBuilder history = new StringBuilder();
        StringBuilder pvp = new StringBuilder();
        int played = 0;
        for (JsonObject match : matches.values()) {
            JsonObject player = playerOf(match, userId);
            if (player == null || "STARTED".equals(str(player, "state"))) {
                continue;
            }
            played++;
            if ("COMPLETED".equals(str(match, "category"))) {
                String result = player.get("position").getAsInt() == 1 ? "W" : "L";
                history.append(result);
                if (match.getAsJsonArray("players").size() > 1) {
                    pvp.append(result);
                }
            }
        }
        int wins = 0;
        int streak = 0;
        for (char ch : history.toString().toCharArray()) {
            wins += ch == 'W' ? 1 : 0;
            streak = ch == 'W' ? streak + 1 : 0;
        }
        int earned = 0;
        int awarded = 0;
        JsonArray trophyCase = new JsonArray();
        for (JsonElement t : trophiesOf(userId)) {
            String state = str(t.getAsJsonObject(), "state");
            if ("AWARDED".equals(state) || "CLAIMED".equals(state)) {
                earned++;
            }
            if ("AWARDED".equals(state)) {
                awarded++;
            }
            if ("CLAIMED".equals(state) && t.getAsJsonObject().has("picture_url")) {
                trophyCase.add(t.getAsJsonObject().get("picture_url"));
            }
        }
        String shoutout = null;
        for (JsonElement s : shoutoutsOf(userId)) {
            if (s.getAsJsonObject().get("active").getAsBoolean()) {
                shoutout = str(s.getAsJsonObject(), "text");
            }
        }
        return obj("id", userId, "username", str(user, "username"), "joined", str(user, "joined"),
                "avatar_url", str(user, "avatar_url"), "flag_url", str(user, "flag_url"), "shoutout", shoutout,
                "total_games_played", played, "trophies_awarded", awarded, "trophies_earned", earned,
                "trophies_total", trophiesOf(userId).size(), "trophy_case", trophyCase, "wins", wins,
                "win_streak", streak, "recent_match_history", history.toString(), "pvp_match_history", pvp.toString(),
                "leaderboards", user.get("leaderboards"));
    }

    // Money: every change of a balance is a transaction.

    private JsonObject move(JsonObject user, String type, BigDecimal cash, int z, String matchId) {
        BigDecimal cashBalance = user.get("cash_balance").getAsBigDecimal().add(cash);
        int zBalance = user.get("z_balance").getAsInt() + z;
        if (cashBalance.signum() < 0 || zBalance < 0) {
            throw new Refusal(400, "INSUFFICIENT_FUNDS", null, "Not enough funds");
        }
        user.addProperty("cash_balance", cashBalance);
        user.addProperty("z_balance", zBalance);
        JsonObject tx = obj("id", next(), "user_id", id(user), "type", type, "created_at", now(), "match_id", matchId,
                "cash_amount", cash, "cash_balance", cashBalance, "z_amount", z, "z_balance", zBalance,
                "bonus_cash_amount", 0, "ticketz_amount", 0, "ticketz_balance", user.getAsJsonObject("ticketz").get("balance"));
        transactions.add(tx);
        return tx;
    }

    private Object createTransaction(Call c) {
        JsonObject user = user(c);
        JsonObject body = c.json();
        if (!"WITHDRAWAL".equals(str(body, "type"))) {
            // No payment service stands behind this server: deposits are never paid.
            throw new Refusal(422, "DEPOSIT_ERROR", "type", "Payments are not available");
        }
        BigDecimal amount = body.get("amount").getAsBigDecimal();
        if (amount.signum() <= 0) {
            throw new Refusal(422, "PARAMETER_VALIDATION_ERROR", "amount", "The amount must be positive");
        }
        JsonObject tx = move(user, "WITHDRAWAL", amount.negate(), 0, null);
        tx.addProperty("amount", amount);
        tx.addProperty("withdrawal_code", str(body, "withdrawal_code"));
        tx.addProperty("state", "PENDING");
        String id = next();
        withdrawalRequests.put(id, obj("id", id, "user_id", id(user), "amount", amount, "fee", 0, "bonus", 0,
                "created_at", now()));
        JsonArray reply = new JsonArray();
        reply.add(tx);
        return reply;
    }

    private Object listTransactions(Call c) {
        String userId = id(user(c));
        List<JsonElement> list = new ArrayList<>();
        for (JsonElement e : transactions) {
            String category = c.query.get("category");
            if (userId.equals(str(e.getAsJsonObject(), "user_id")) && (category == null || category.equals(str(e.getAsJsonObject(), "type")))) {
                list.add(e);
            }
        }
        Collections.reverse(list);
        JsonArray newestFirst = new JsonArray();
        list.forEach(newestFirst::add);
        return page(newestFirst, c.query);
    }

    // Matches

    private JsonObject tournament(String id) {
        return find(data.getAsJsonArray("tournaments"), "id", id, "tournament");
    }

    private JsonObject match(String id) {
        JsonObject match = matches.get(id);
        if (match == null) {
            throw new Refusal(404, "NOT_FOUND", "match", "No such match");
        }
        return match;
    }

    private JsonObject newPlayer(JsonObject user) {
        return obj("id", next(), "user_id", id(user), "name", str(user, "username"), "avatar_url", str(user, "avatar_url"),
                "flag_url", str(user, "flag_url"), "position", 0, "started", true, "state", "STARTED");
    }

    /** The location header is "latitude,longitude,time of the fix" (time as yyyy-MM-ddTHH:mm:ssZ, GMT). */
    private static void checkLocation(String location) {
        String[] fields = location == null ? new String[0] : location.split(",");
        if (fields.length < 3) {
            throw new Refusal(409, "JOIN_NO_LOCATION", "location", "The player's location is needed for cash play");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        try {
            if (System.currentTimeMillis() - format.parse(fields[2]).getTime() > 10 * 60 * 1000) {
                throw new Refusal(409, "JOIN_STALE_LOCATION", "location", "The player's location is out of date");
            }
        } catch (java.text.ParseException e) {
            throw new Refusal(409, "JOIN_NO_LOCATION", "location", "The player's location is unreadable");
        }
    }

    private Object joinMatch(Call c) {
        JsonObject user = user(c);
        JsonObject body = c.json();
        JsonObject tournament;
        try {
            tournament = tournament(str(body, "tournament"));
        } catch (Refusal r) {
            throw new Refusal(400, "INVALID_JOINTOURNAMENT_REQUEST", "tournament", "No such tournament");
        }
        if (locationRequired && tournament.get("cash_fee").getAsBigDecimal().signum() > 0) {
            checkLocation(c.location);
        }
        String id = next();
        BigDecimal cashFee = tournament.get("cash_fee").getAsBigDecimal();
        int zFee = tournament.get("z_fee").getAsInt();
        if (cashFee.signum() > 0 || zFee > 0) {
            try {
                move(user, "TOURNAMENT_ENTRY_FEE", cashFee.negate(), -zFee, id);
            } catch (Refusal r) {
                throw new Refusal(400, "JOIN_INSUFFICIENT_FUND", "tournament", "Not enough funds for the entry fee");
            }
        }
        JsonArray players = new JsonArray();
        players.add(newPlayer(user));
        JsonObject match = obj("id", id, "name", str(tournament, "name"), "tournament_id", Long.parseLong(str(tournament, "id")),
                "started_at", now(), "category", "PENDING", "random_number_seed", random.nextInt(Integer.MAX_VALUE),
                "players", players, "rules", tournament.has("rules") ? tournament.get("rules") : new JsonArray());
        if (body.has("is_rematch")) {
            match.add("is_rematch", body.get("is_rematch"));
            match.add("previous_match_id", body.get("previous_match_id"));
        }
        // A real-time match is played through the sync server, which the client reaches with a
        // connect token for its matchmaker match; the tournament says whether replays are recorded.
        if (tournament.get("synchronous").getAsBoolean()) {
            match.addProperty("matchmaker_match_id", "mm-" + id);
            match.addProperty("connect_token", UUID.randomUUID().toString());
        }
        match.addProperty("record_replay", tournament.has("record_replay") && tournament.get("record_replay").getAsBoolean());
        matches.put(id, match);
        return match;
    }

    private JsonObject playerOf(JsonObject match, String userId) {
        for (JsonElement p : match.getAsJsonArray("players")) {
            if (userId.equals(str(p.getAsJsonObject(), "user_id"))) {
                return p.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject player(JsonObject match, String playerId) {
        return find(match.getAsJsonArray("players"), "id", playerId, "player");
    }

    private Object updateScore(Call c) {
        JsonObject user = user(c);
        JsonObject match = match(c.p[1]);
        JsonObject player = player(match, c.p[2]);
        if (!id(user).equals(str(player, "user_id")) || !"STARTED".equals(str(player, "state"))) {
            throw new Refusal(422, "PARAMETER_VALIDATION_ERROR", "player", "This player can't report a score");
        }
        JsonObject patch = c.json();
        String state = "ABORTED".equals(str(patch, "state")) ? "ABORTED" : "FINISHED";
        if ("FINISHED".equals(state) && str(patch, "score") == null) {
            throw new Refusal(422, "PARAMETER_VALIDATION_ERROR", "score", "A finished match needs a score");
        }
        player.addProperty("state", state);
        if ("FINISHED".equals(state)) {
            player.add("score", patch.get("score"));
        }
        if (patch.has("matchmaker_match_id")) {
            match.add("matchmaker_match_id", patch.get("matchmaker_match_id"));
        }
        // The match ends once every player has reported; places go by score, aborts last.
        List<JsonObject> ranked = new ArrayList<>();
        for (JsonElement p : match.getAsJsonArray("players")) {
            if ("STARTED".equals(str(p.getAsJsonObject(), "state"))) {
                return match;
            }
            ranked.add(p.getAsJsonObject());
        }
        ranked.sort((a, b) -> score(b).compareTo(score(a)));
        JsonObject tournament = tournament(String.valueOf(match.get("tournament_id").getAsLong()));
        for (int i = 0; i < ranked.size(); i++) {
            JsonObject p = ranked.get(i);
            p.addProperty("position", i + 1);
            BigDecimal cash = BigDecimal.ZERO;
            for (JsonElement prize : tournament.has("prizes") ? tournament.getAsJsonArray("prizes") : new JsonArray()) {
                if (prize.getAsJsonObject().get("position").getAsInt() == i + 1) {
                    cash = prize.getAsJsonObject().get("cash_prize").getAsBigDecimal();
                }
            }
            int z = i == 0 ? tournament.get("total_z_prize").getAsInt() : 0;
            // A player who aborted wins nothing.
            if ("FINISHED".equals(str(p, "state")) && (cash.signum() > 0 || z > 0)) {
                move(users.get(str(p, "user_id")), "TOURNAMENT_PRIZE", cash, z, id(match));
            }
        }
        match.addProperty("category", "COMPLETED");
        match.addProperty("finished_at", now());
        return match;
    }

    private static BigDecimal score(JsonObject player) {
        return "FINISHED".equals(str(player, "state")) ? player.get("score").getAsBigDecimal() : BigDecimal.valueOf(-Double.MAX_VALUE);
    }

    // Leaderboards, shoutouts, trophies, tickets, promos, subscriptions

    private JsonObject leaderboard(JsonObject board, String userId) {
        JsonObject out = board.deepCopy();
        JsonArray players = out.remove("players").getAsJsonArray();
        JsonArray top = new JsonArray();
        for (int i = 0; i < Math.min(3, players.size()); i++) {
            top.add(players.get(i));
        }
        out.add("top_players", top);
        out.addProperty("num_players", players.size());
        for (JsonElement p : players) {
            if (userId.equals(str(p.getAsJsonObject(), "user_id"))) {
                out.add("player", p);
            }
        }
        return out;
    }

    private Object leaderboardPlayers(Call c) {
        JsonArray players = find(data.getAsJsonArray("leaderboards"), "id", c.p[0], "leaderboard").getAsJsonArray("players").deepCopy();
        if ("desc".equalsIgnoreCase(c.query.get("sort"))) {
            JsonArray reversed = new JsonArray();
            for (int i = players.size() - 1; i >= 0; i--) {
                reversed.add(players.get(i));
            }
            players = reversed;
        }
        return page(players, c.query);
    }

    /** Pages a list by limit and the starting_after / ending_before item ids. */
    private static JsonArray page(JsonArray list, Map<String, String> query) {
        int from = 0;
        int to = list.size();
        for (int i = 0; i < list.size(); i++) {
            String id = String.valueOf(str(list.get(i).getAsJsonObject(), "id"));
            if (id.equals(query.get("starting_after"))) {
                from = i + 1;
            }
            if (id.equals(query.get("ending_before"))) {
                to = i;
            }
        }
        String limit = query.get("limit");
        if (limit != null) {
            int n = Integer.parseInt(limit);
            if (query.containsKey("ending_before") && !query.containsKey("starting_after")) {
                from = Math.max(from, to - n);
            } else {
                to = Math.min(to, from + n);
            }
        }
        JsonArray out = new JsonArray();
        for (int i = from; i < to; i++) {
            out.add(list.get(i));
        }
        return out;
    }

    private JsonArray shoutoutsOf(String userId) {
        if (!shoutouts.containsKey(userId)) {
            shoutouts.put(userId, data.getAsJsonArray("shoutouts").deepCopy());
        }
        return shoutouts.get(userId);
    }

    private static JsonArray ownedFirst(JsonArray list) {
        JsonArray out = new JsonArray();
        for (boolean owned : new boolean[]{true, false}) {
            for (JsonElement s : list) {
                if (s.getAsJsonObject().get("owned").getAsBoolean() == owned) {
                    out.add(s);
                }
            }
        }
        return out;
    }

    private Object updateShoutout(Call c) {
        JsonObject user = user(c);
        JsonArray list = shoutoutsOf(id(user));
        JsonObject shoutout = find(list, "id", c.p[1], "shoutout");
        if (!shoutout.get("owned").getAsBoolean()) {
            move(user, "SHOUTOUT_PURCHASE", BigDecimal.ZERO, -shoutout.get("price").getAsInt(), null);
            shoutout.addProperty("owned", true);
        }
        for (JsonElement s : list) {
            s.getAsJsonObject().addProperty("active", s == shoutout);
        }
        return shoutout;
    }

    private JsonArray trophiesOf(String userId) {
        if (!trophies.containsKey(userId)) {
            trophies.put(userId, data.getAsJsonArray("trophies").deepCopy());
        }
        return trophies.get(userId);
    }

    private Object claimTrophy(Call c) {
        JsonObject user = user(c);
        JsonObject trophy = find(trophiesOf(id(user)), "id", c.p[1], "trophy");
        if (!"AWARDED".equals(str(trophy, "state"))) {
            throw new Refusal(422, "PARAMETER_VALIDATION_ERROR", "state", "This trophy can't be claimed");
        }
        JsonObject prize = trophy.getAsJsonObject("prize");
        boolean cash = "CASH".equals(str(prize, "type"));
        move(user, "TROPHY_PRIZE", cash ? prize.get("amount").getAsBigDecimal() : BigDecimal.ZERO,
                cash ? 0 : prize.get("amount").getAsInt(), null);
        trophy.addProperty("state", "CLAIMED");
        return trophy;
    }

    private JsonObject ticket(Call c) {
        JsonObject ticket = tickets.get(c.p[1]);
        if (ticket == null || !c.p[0].equals(str(ticket, "user_id"))) {
            throw new Refusal(404, "NOT_FOUND", "ticket", "No such support ticket");
        }
        return ticket;
    }

    private JsonObject promo(String code) {
        return find(data.getAsJsonArray("promos"), "code", code, "promo code");
    }

    private Object subscribe(Call c, boolean on) {
        tournament(c.p[0]);
        JsonObject subscription = obj("tournament_id", c.p[0], "user_id", c.userId, "subscribed", on);
        subscriptions.put(c.userId + ":" + c.p[0], subscription);
        return subscription;
    }

    // Helpers

    private String next() {
        return String.valueOf(nextId++);
    }

    private static String now() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date());
    }

    private static String id(JsonObject o) {
        return str(o, "id");
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static JsonObject find(JsonArray list, String key, String value, String what) {
        for (JsonElement e : list) {
            if (String.valueOf(value).equals(str(e.getAsJsonObject(), key))) {
                return e.getAsJsonObject();
            }
        }
        throw new Refusal(404, "NOT_FOUND", key, "No such " + what);
    }

    private static JsonArray array(Iterable<JsonObject> items) {
        JsonArray out = new JsonArray();
        for (JsonObject item : items) {
            out.add(item.deepCopy());
        }
        return out;
    }

    private static JsonObject obj(Object... keysAndValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            String k = (String) keysAndValues[i];
            if (v instanceof JsonElement) {
                o.add(k, (JsonElement) v);
            } else if (v instanceof Number) {
                o.add(k, new JsonPrimitive((Number) v));
            } else if (v instanceof Boolean) {
                o.add(k, new JsonPrimitive((Boolean) v));
            } else if (v != null) {
                o.add(k, new JsonPrimitive(v.toString()));
            }
        }
        return o;
    }

    private static Reply json(int status, JsonElement body) {
        return new Reply(status, GSON.toJson(body).getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> map = new HashMap<>();
        if (encoded == null || encoded.isEmpty()) {
            return map;
        }
        try {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                map.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
            }
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
        return map;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
