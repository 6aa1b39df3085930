/*
 * Stand-in for the app's backend (see StandInServer): the users created after login. Each user,
 * known by its user name, is stored with the Wi-Fi SDK activation token issued to it; asking again
 * for the same user returns the same token.
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class AppBackend {
    /** User name to the user as posted, with its token under "acaToken". */
    public static final Map<String, JsonObject> USERS = new ConcurrentHashMap<>();

    static void install(StandInServer server) {
        server.route("/api/users/createUserIfNeeded", request -> {
            JsonObject user = new Gson().fromJson(request.text(), JsonObject.class);
            if (user == null || !user.has("USER_NAME") || user.get("USER_NAME").getAsString().isEmpty()) {
                return StandInServer.Reply.json(400, "{\"error\":\"USER_NAME missing\"}");
            }
            JsonObject stored = USERS.computeIfAbsent(user.get("USER_NAME").getAsString(), name -> {
                user.addProperty("acaToken", UUID.randomUUID().toString());
                return user;
            });
            JsonObject reply = new JsonObject();
            reply.addProperty("acaToken", stored.get("acaToken").getAsString());
            return StandInServer.Reply.json(reply);
        });
    }
}
