/*
 * Stand-in for the SDK server's sign-in (see StandInServer). Anonymous: an app known by its id and
 * secret (stubs/standin/sdk_auth_data.json) gets a user token and a push token; the push request
 * with that push token makes it "send" the push that completes the sign-in to the device's instance
 * id token: push delivery is a host service this machine lacks, so the push is recorded in PUSHES,
 * from where the host's part (the SDK example, a test) hands it to the SDK. The push carries the
 * session tokens in the SDK's push format (a protocol encoding). By phone: a number is first asked
 * to identify itself, then an SMS code is "sent" (recorded in SMS) and its confirmation signs the
 * user in. Each signed-in user is kept in USERS under each token its requests carry.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

public final class SdkAuthBackend {
    /** The pushes the server sent, by the device's instance id token: each the push's data map. */
    public static final Map<String, List<Map<String, String>>> PUSHES = new ConcurrentHashMap<>();
    /** The last SMS code sent, by phone number. */
    public static final Map<String, String> SMS = new ConcurrentHashMap<>();
    /** The signed-in users, by each token their requests carry: {"lorvivelId"}, and the "phone" of a phone sign-in. */
    public static final Map<String, JsonObject> USERS = new ConcurrentHashMap<>();

    private static JsonObject data;
    /** Anonymous sign-ins waiting for their push request, by push token. */
    private static final Map<String, JsonObject> waiting = new ConcurrentHashMap<>();
    /** Phone number by identifying token, and {phone, code} by confirmation token. */
    private static final Map<String, String> identifying = new ConcurrentHashMap<>();
    private static final Map<String, String[]> confirming = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    /** Starts over from the shipped data, with nothing sent. */
    public static synchronized void load() {
        try (Reader in = new FileReader("stubs/standin/sdk_auth_data.json")) {
            data = new Gson().fromJson(in, JsonObject.class);
        } catch (Exception e) {
            throw new IllegalStateException("SDK sign-in stand-in data: " + e, e);
        }
        PUSHES.clear();
        SMS.clear();
        USERS.clear();
        waiting.clear();
        identifying.clear();
        confirming.clear();
    }

    static void install(StandInServer server) {
        load();
        server.route("/api/v1/authentications/anonymous", SdkAuthBackend::anonymous);
        server.route("/api/v1/authentications/push", SdkAuthBackend::push);
        server.route("/api/v1/authentications", SdkAuthBackend::phone);
        server.route("/api/v1/users", SdkAuthBackend::users);
    }

    private static String token(String prefix) {
        return prefix + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
    }

    private static JsonObject body(StandInServer.Request request) {
        JsonObject body = new Gson().fromJson(request.text(), JsonObject.class);
        return body == null ? new JsonObject() : body;
    }

    private static String text(JsonObject body, String key) {
        return body.has(key) && !body.get(key).isJsonNull() ? body.get(key).getAsString() : null;
    }

    private static StandInServer.Reply error(int code, String error) {
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "failure");
        reply.addProperty("error", error);
        return StandInServer.Reply.json(code, reply);
    }

    private static StandInServer.Reply ok(JsonObject reply) {
        reply.addProperty("status", "success");
        return StandInServer.Reply.json(reply);
    }

    /** POST {app_uid, app_secret, instance_id_token, ...}: a user token and a push token. */
    private static synchronized StandInServer.Reply anonymous(StandInServer.Request request) {
        JsonObject body = body(request);
        boolean known = false;
        for (JsonElement app : data.getAsJsonArray("applications")) {
            JsonObject a = app.getAsJsonObject();
            known |= a.get("app_uid").getAsString().equals(text(body, "app_uid"))
                    && a.get("app_secret").getAsString().equals(text(body, "app_secret"));
        }
        if (!known) {
            return error(401, "unknown app or wrong secret");
        }
        if (text(body, "instance_id_token") == null) {
            return error(400, "no instance id token");
        }
        JsonObject session = new JsonObject();
        session.addProperty("instance", text(body, "instance_id_token"));
        session.addProperty("token", token("app-"));
        session.addProperty("sdkToken", token("sdk-"));
        String pushToken = token("push-");
        waiting.put(pushToken, session);
        JsonObject user = new JsonObject();
        user.addProperty("lorvivelId", token("anonymous-"));
        USERS.put(session.get("token").getAsString(), user);
        USERS.put(session.get("sdkToken").getAsString(), user);
        JsonObject reply = new JsonObject();
        reply.addProperty("user_token", token("user-"));
        reply.addProperty("push_token", pushToken);
        return ok(reply);
    }

    /**
     * POST {push_token}: sends the "lorvivel_tk" push; its pushData is {"content": three letters, the
     * session's {"token","sdkToken"} in Base64 reversed, three letters}.
     */
    private static synchronized StandInServer.Reply push(StandInServer.Request request) {
        JsonObject session = waiting.get(String.valueOf(text(body(request), "push_token")));
        if (session == null) {
            return error(404, "unknown push token");
        }
        JsonObject tokens = new JsonObject();
        tokens.add("token", session.get("token"));
        tokens.add("sdkToken", session.get("sdkToken"));
        String encoded = Base64.getEncoder().encodeToString(tokens.toString().getBytes(StandardCharsets.UTF_8));
        JsonObject pushData = new JsonObject();
        pushData.addProperty("content", "abc" + new StringBuilder(encoded).reverse() + "xyz");
        Map<String, String> push = new ConcurrentHashMap<>();
        push.put("pushType", "lorvivel_tk");
        push.put("pushData", pushData.toString());
        PUSHES.computeIfAbsent(session.get("instance").getAsString(), k -> new ArrayList<Map<String, String>>()).add(push);
        return ok(new JsonObject());
    }

    /**
     * POST {phone[, identifying_token]}: without the token the phone is asked to identify itself;
     * with the token it was given, an SMS code goes to the phone.
     */
    private static synchronized StandInServer.Reply phone(StandInServer.Request request) {
        JsonObject body = body(request);
        String phone = text(body, "phone");
        String identifyingToken = text(body, "identifying_token");
        if (phone == null || phone.isEmpty()) {
            return error(400, "no phone number");
        }
        if (identifyingToken == null) {
            identifyingToken = token("identify-");
            identifying.put(identifyingToken, phone);
            JsonObject reply = new JsonObject();
            reply.addProperty("login_state", "identify_phone");
            reply.addProperty("phone_identifying_token", identifyingToken);
            return ok(reply);
        }
        if (!phone.equals(identifying.remove(identifyingToken))) {
            return error(401, "phone not identified");
        }
        return sendCode(phone);
    }

    private static StandInServer.Reply sendCode(String phone) {
        String code = String.format("%04d", random.nextInt(10000));
        String confirmationToken = token("confirm-");
        SMS.put(phone, code);
        confirming.put(confirmationToken, new String[]{phone, code});
        JsonObject reply = new JsonObject();
        reply.addProperty("login_state", "phone_confirmation");
        reply.addProperty("phone_confirmation_token", confirmationToken);
        return ok(reply);
    }

    /**
     * POST /api/v1/users {phone, name, node}: a new user, whose phone gets an SMS code; POST
     * /api/v1/users/{confirmation token}/phone_confirmations {code}: the right code signs in.
     */
    private static synchronized StandInServer.Reply users(StandInServer.Request request) {
        JsonObject body = body(request);
        String[] parts = request.path.split("/");
        if (parts.length == 4) {
            String phone = text(body, "phone");
            return phone == null || phone.isEmpty() || text(body, "name") == null ? error(400, "phone and name needed") : sendCode(phone);
        }
        if (parts.length != 6 || !parts[5].equals("phone_confirmations")) {
            return error(404, "no such path");
        }
        String[] waitingCode = confirming.get(parts[4]);
        if (waitingCode == null) {
            return error(404, "unknown confirmation");
        }
        if (!waitingCode[1].equals(text(body, "code"))) {
            return error(422, "wrong code");
        }
        confirming.remove(parts[4]);
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        JsonObject user = new JsonObject();
        user.addProperty("lorvivelId", "user-" + waitingCode[0].replaceAll("\\D", ""));
        user.addProperty("phone", waitingCode[0]);
        String accessToken = token("access-");
        USERS.put(accessToken, user);
        JsonObject reply = new JsonObject();
        reply.addProperty("login_state", "normal");
        reply.addProperty("user_id", user.get("lorvivelId").getAsString());
        reply.addProperty("access_token", accessToken);
        reply.addProperty("refresh_token", token("refresh-"));
        reply.addProperty("secret_key", token("secret-"));
        reply.addProperty("expires_at", iso.format(new Date(System.currentTimeMillis() + 30L * 24 * 3600 * 1000)));
        return ok(reply);
    }
}
