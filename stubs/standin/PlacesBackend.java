/*
 * Stand-in for the SDK server's significant places (see StandInServer): the places where the user
 * stays, which the SDK puts geofences around. The stand-in holds the places shipped in
 * stubs/standin/places.json, most significant first, and answers with as many as asked for.
 */
package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public final class PlacesBackend {
    /** The places held, each {"lat":..,"lon":..}. */
    public static final JsonArray PLACES = new JsonArray();

    static void install(StandInServer server) {
        try (Reader in = new InputStreamReader(Files.newInputStream(Paths.get("stubs/standin/places.json")), StandardCharsets.UTF_8)) {
            PLACES.addAll(new JsonParser().parse(in).getAsJsonObject().getAsJsonArray("places"));
        } catch (Exception e) {
            throw new IllegalStateException("stand-in places: " + e, e);
        }
        server.route("/api/places/significant", request -> {
            int limit = Integer.parseInt(request.query.getOrDefault("limit", String.valueOf(PLACES.size())));
            JsonArray places = new JsonArray();
            synchronized (PLACES) {
                for (int i = 0; i < PLACES.size() && i < limit; i++) {
                    places.add(PLACES.get(i));
                }
            }
            JsonObject reply = new JsonObject();
            reply.add("places", places);
            return StandInServer.Reply.json(reply);
        });
    }
}
