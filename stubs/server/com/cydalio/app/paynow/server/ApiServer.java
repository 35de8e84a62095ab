package com.cydalio.app.paynow.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Stand-in of the app's own server, which is not part of this project: one HTTP server on this
 * machine, all state in memory, answering each endpoint that networking.EndPoints names as the
 * app sends and parses it. A sent OTP goes where a text message would: this server's log, and
 * lastOtp() for a test that started the server in-process.
 * Run: main [port], port 8686 by default, where the app's base URL points.
 */
public class ApiServer {

    public static final int DEFAULT_PORT = 8686;
    static final int PAGE_SIZE = 10;
    private static final DateTimeFormatter TIMESTAMP =
            DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);

    private static class User {
        String id, firstName = "", lastName = "", email = "", phone = "", countryCode = "", password = "";
        String otp;
        final List<JsonObject> transactions = new ArrayList<JsonObject>();
    }

    private final HttpServer http;
    private final Random random = new Random();
    private final List<User> users = new ArrayList<User>();
    private final Map<String, User> sessions = new HashMap<String, User>();
    private final Map<String, User> socialAccounts = new HashMap<String, User>();
    private final Map<String, String> googleTokens = new HashMap<String, String>();
    private final List<String> usedGoogleCodes = new ArrayList<String>();
    private int nextUserId = 1, nextOrderId = 1000;

    public ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/api/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                respond(exchange);
            }
        });
        http.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        new ApiServer(port);
        System.out.println("API stand-in listening on http://127.0.0.1:" + port + "/api/");
    }

    /**
     * The last OTP sent to this phone number, or null.
     */
    public synchronized String lastOtp(String phone) {
        User user = byPhone(phone);
        return user == null ? null : user.otp;
    }

    private void respond(HttpExchange exchange) throws IOException {
        JsonObject body = new JsonObject();
        if ("POST".equals(exchange.getRequestMethod())) {
            JsonElement parsed = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
            if (parsed.isJsonObject())
                body = parsed.getAsJsonObject();
        }
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        String bearer = authorization != null && authorization.startsWith("Bearer ") ? authorization.substring(7) : null;
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/api/";
        String endpoint = exchange.getRequestURI().getPath().substring("/api/".length());
        String query = exchange.getRequestURI().getQuery();

        JsonObject reply;
        synchronized (this) {
            reply = handle(endpoint, query, bearer, body, base);
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private JsonObject handle(String endpoint, String query, String bearer, JsonObject body, String base) {
        switch (endpoint) {
            case "register":
                return register(body);
            case "login":
                return login(body);
            case "social-login":
                return socialLogin(body);
            case "google-access-token":
                return googleAccessToken(body);
            case "update-profile":
                return updateProfile(sessions.get(bearer), body);
            case "send-otp":
                return sendOtp(sessions.get(bearer), body);
            case "verify-otp":
                return verifyOtp(body);
            case "change-password":
                return changePassword(body);
            case "pay":
                return pay(sessions.get(bearer), body);
            case "transactions":
                return transactions(sessions.get(bearer), query, base);
            default:
                return reply(false, "Unknown endpoint " + endpoint);
        }
    }

    private JsonObject register(JsonObject body) {
        String phone = text(body, "phone"), email = text(body, "email");
        JsonObject errors = new JsonObject();
        if (phone.isEmpty())
            errors.add("phone", messages("The phone field is required."));
        else if (byPhone(phone) != null)
            errors.add("phone", messages("The phone has already been taken."));
        if (email.isEmpty())
            errors.add("email", messages("The email field is required."));
        else if (byEmail(email) != null)
            errors.add("email", messages("The email has already been taken."));
        if (text(body, "password").isEmpty())
            errors.add("password", messages("The password field is required."));
        if (errors.size() > 0)
            return reply(false, "The given data was invalid.", "data", errors);

        User user = newUser();
        user.email = email;
        user.phone = phone;
        user.countryCode = text(body, "country_code");
        user.password = text(body, "password");
        user.firstName = text(body, "first_name");
        user.lastName = text(body, "last_name");
        return reply(true, "Registered successfully, please sign in");
    }

    private JsonObject login(JsonObject body) {
        User user = byPhone(text(body, "phone"));
        JsonObject errors = new JsonObject();
        if (user == null)
            errors.addProperty("phone", "No account has this phone number");
        else if (!user.password.equals(text(body, "password")) || user.password.isEmpty())
            errors.addProperty("password", "The password is incorrect");
        if (errors.size() > 0)
            return reply(false, "Sign in failed", "data", errors);

        JsonObject data = new JsonObject();
        data.addProperty("token", newSession(user));
        data.add("user", userJson(user));
        return reply(true, "Signed in", "data", data);
    }

    private JsonObject googleAccessToken(JsonObject body) {
        String code = text(body, "code");
        int colon = code.indexOf(':');
        JsonObject reply = new JsonObject();
        if (colon <= 0 || usedGoogleCodes.contains(code)) {
            reply.addProperty("status", 400);
            reply.addProperty("message", "The Google code is invalid or was used already");
            return reply;
        }
        usedGoogleCodes.add(code);
        String accessToken = UUID.randomUUID().toString();
        googleTokens.put(accessToken, code.substring(0, colon));
        JsonObject response = new JsonObject();
        response.addProperty("access_token", accessToken);
        reply.addProperty("status", 200);
        reply.addProperty("message", "OK");
        reply.add("response", response);
        return reply;
    }

    /**
     * A Facebook token names its account itself; a Google access token is one this server gave.
     */
    private JsonObject socialLogin(JsonObject body) {
        String gateway = text(body, "gateway"), token = text(body, "auth_token");
        String account = "fb".equals(gateway) ? token : "google".equals(gateway) ? googleTokens.get(token) : null;
        if (account == null || account.isEmpty())
            return reply(false, "The " + gateway + " token is invalid", "data", new JsonObject());

        User user = socialAccounts.get(gateway + ":" + account);
        if (user == null) {
            user = newUser();
            if (account.contains("@") && byEmail(account) == null)
                user.email = account;
            socialAccounts.put(gateway + ":" + account, user);
        }
        JsonObject response = userJson(user);
        response.addProperty("token", newSession(user));
        return reply(true, "Signed in", "response", response);
    }

    private JsonObject updateProfile(User user, JsonObject body) {
        if (user == null)
            return reply(false, "Please sign in again");
        if (body.has("phone")) {
            String phone = text(body, "phone");
            User holder = byPhone(phone);
            JsonObject errors = new JsonObject();
            if (phone.length() < 10)
                errors.addProperty("phone", "The phone number is not valid");
            else if (holder != null && holder != user)
                errors.addProperty("phone", "The phone has already been taken.");
            if (errors.size() > 0)
                return reply(false, "The given data was invalid.", "data", errors);
            user.phone = phone;
            user.countryCode = text(body, "country_code");
        }
        if (body.has("first_name"))
            user.firstName = text(body, "first_name");
        if (body.has("last_name"))
            user.lastName = text(body, "last_name");
        JsonObject data = new JsonObject();
        data.add("user", userJson(user));
        return reply(true, "Profile updated", "data", data);
    }

    private JsonObject sendOtp(User user, JsonObject body) {
        if (user == null || !user.id.equals(text(body, "user_id")))
            return reply(false, "Please sign in again");
        if (user.phone.isEmpty())
            return reply(false, "Add a mobile number first");
        user.otp = String.format("%06d", random.nextInt(1000000));
        System.out.println("SMS to +" + user.countryCode + " " + user.phone + ": your OTP is " + user.otp);
        return reply(true, "OTP sent to " + user.phone);
    }

    private JsonObject verifyOtp(JsonObject body) {
        User user = sessions.get(text(body, "token"));
        if (user == null || !user.id.equals(text(body, "user_id")))
            return reply(false, "Please sign in again");
        if (user.otp == null || !user.otp.equals(text(body, "otp")))
            return reply(false, "The OTP is incorrect");
        user.otp = null;
        return reply(true, "Mobile number verified");
    }

    private JsonObject changePassword(JsonObject body) {
        User user = byPhone(text(body, "phone"));
        JsonObject response = new JsonObject();
        response.addProperty("token", "");
        if (user == null || !user.countryCode.replaceAll("[^0-9]", "").equals(text(body, "country_code")))
            return reply(false, "No account has this phone number", "response", response);
        if (user.otp == null || !user.otp.equals(text(body, "otp")))
            return reply(false, "The OTP is incorrect", "response", response);
        if (text(body, "new_password").isEmpty())
            return reply(false, "The new password is empty", "response", response);
        user.otp = null;
        user.password = text(body, "new_password");
        response.addProperty("token", newSession(user));
        return reply(true, "Password changed", "response", response);
    }

    private JsonObject pay(User payer, JsonObject body) {
        if (payer == null)
            return reply(false, "Please sign in again");
        User receiver = byPhone(text(body, "receiver_phone"));
        if (receiver == null)
            return reply(false, "No user has the number " + text(body, "receiver_phone"));
        double amount;
        try {
            amount = Double.parseDouble(text(body, "amount"));
        } catch (NumberFormatException e) {
            amount = 0;
        }
        if (!(amount > 0))
            return reply(false, "The amount must be above zero");

        String orderId = "PN" + nextOrderId++;
        String timestamp = TIMESTAMP.format(Instant.now());
        String remarks = text(body, "remarks");
        payer.transactions.add(0, transaction(orderId, receiver, "Sent", amount, remarks, timestamp));
        receiver.transactions.add(0, transaction(orderId, payer, "Received", amount, remarks, timestamp));
        return reply(true, "Paid $" + amount + " to " + name(receiver));
    }

    private JsonObject transactions(User user, String query, String base) {
        if (user == null)
            return reply(false, "Please sign in again");
        int page = query != null && query.startsWith("page=") ? Integer.parseInt(query.substring(5)) : 1;
        int from = Math.min((page - 1) * PAGE_SIZE, user.transactions.size());
        int to = Math.min(from + PAGE_SIZE, user.transactions.size());
        JsonArray list = new JsonArray();
        for (JsonObject transaction : user.transactions.subList(from, to))
            list.add(transaction);
        boolean morePages = to < user.transactions.size();
        JsonObject paging = new JsonObject();
        paging.addProperty("more_pages", morePages);
        paging.addProperty("next_page_url", morePages ? base + "transactions?page=" + (page + 1) : "");
        JsonObject response = new JsonObject();
        response.add("paging", paging);
        response.add("transactions", list);
        return reply(true, "Transactions", "response", response);
    }

    private JsonObject transaction(String orderId, User other, String type, double amount, String remarks, String timestamp) {
        JsonObject transaction = new JsonObject();
        transaction.addProperty("order_id", orderId);
        transaction.addProperty("other_user_name", name(other));
        transaction.addProperty("other_mobile_number", other.phone);
        transaction.addProperty("transaction_type", type);
        transaction.addProperty("amount", amount);
        transaction.addProperty("status", "completed");
        transaction.addProperty("remarks", remarks);
        transaction.addProperty("timestamp", timestamp);
        transaction.addProperty("gateway", "wallet");
        return transaction;
    }

    private User newUser() {
        User user = new User();
        user.id = String.valueOf(nextUserId++);
        users.add(user);
        return user;
    }

    private String newSession(User user) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, user);
        return token;
    }

    private User byPhone(String phone) {
        for (User user : users)
            if (!phone.isEmpty() && user.phone.equals(phone))
                return user;
        return null;
    }

    private User byEmail(String email) {
        for (User user : users)
            if (user.email.equalsIgnoreCase(email))
                return user;
        return null;
    }

    private static String name(User user) {
        return (user.firstName + " " + user.lastName).trim();
    }

    private static JsonObject userJson(User user) {
        JsonObject json = new JsonObject();
        json.addProperty("_id", user.id);
        json.addProperty("first_name", user.firstName);
        json.addProperty("last_name", user.lastName);
        json.addProperty("email", user.email);
        json.addProperty("phone", user.phone);
        json.addProperty("country_code", user.countryCode);
        return json;
    }

    private static String text(JsonObject body, String key) {
        JsonElement value = body.get(key);
        return value == null || value.isJsonNull() ? "" : value.getAsString().trim();
    }

    private static JsonArray messages(String message) {
        JsonArray array = new JsonArray();
        array.add(message);
        return array;
    }

    private static JsonObject reply(boolean status, String message) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        return reply;
    }

    private static JsonObject reply(boolean status, String message, String key, JsonObject value) {
        JsonObject reply = reply(status, message);
        reply.add(key, value);
        return reply;
    }
}
