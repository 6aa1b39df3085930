/*
 * Stand-in for the maps server and the app's maps endpoints (installed by StandInServer), answering
 * from stubs/standin/maps.json: the maps catalogue and each package's files (<code>.skm, .zip, .txg,
 * built from the map's entry; a Range request gets the rest of a file), the cities list
 * (api/cities/getcities: English name -> {Hebrew name: English name}), the centre of a city
 * (api/geo/getgeo) and a city's hotspots as a zip of JSON files of up to four hotspots each
 * (api/geo/zip).
 */
package standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class MapsBackend {
    private static final String[] EXTENSIONS = {".skm", ".zip", ".txg"};

    private final JSONArray maps;
    private final Map<String, JSONObject> cities = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();

    private MapsBackend() throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/standin/maps.json")),
                StandardCharsets.UTF_8));
        maps = data.getJSONArray("maps");
        for (int i = 0; i < maps.length(); i++) {
            JSONObject map = maps.getJSONObject(i);
            if (map.has("kb")) {
                String code = map.getString("code");
                String header = "map " + code + " " + map.getString("name") + " " + map.getJSONArray("bbox") + "\n";
                files.put(code + ".skm", filled(header, map.getInt("kb") * 1024));
                files.put(code + ".txg", filled("textures " + header, map.getInt("kb") * 256));
                files.put(code + ".zip", zip(new String[] {code + "/map.json"}, new String[] {map.toString()}));
            }
        }
        JSONArray list = data.getJSONArray("cities");
        for (int i = 0; i < list.length(); i++) {
            cities.put(list.getJSONObject(i).getString("name"), list.getJSONObject(i));
        }
    }

    static void install(final StandInServer s) {
        final MapsBackend maps;
        try {
            maps = new MapsBackend();
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("stubs/standin/maps.json: " + e, e);
        }
        s.route("/maps/catalogue.json", request -> StandInServer.Reply.json(maps.catalogue(s.httpsUrl() + "/maps/packages/")));
        s.route("/maps/packages/", maps::packageFile);
        s.route("/api/cities/getcities", request -> StandInServer.Reply.json(maps.citiesList()));
        s.route("/api/geo/getgeo", maps::centre);
        s.route("/api/geo/zip", maps::hotspots);
    }

    private JSONObject catalogue(String packagesUrl) throws JSONException {
        JSONArray entries = new JSONArray();
        for (int i = 0; i < maps.length(); i++) {
            JSONObject map = maps.getJSONObject(i);
            JSONObject entry = new JSONObject().put("code", map.getString("code")).put("type", map.getString("type"))
                    .put("name", map.getString("name")).put("parent", map.getString("parent"));
            if (map.has("kb")) {
                JSONArray sizes = new JSONArray();
                for (String extension : EXTENSIONS) sizes.put(files.get(map.getString("code") + extension).length);
                entry.put("bbox", map.getJSONArray("bbox")).put("sizes", sizes);
            }
            entries.put(entry);
        }
        return new JSONObject().put("packagesUrl", packagesUrl).put("maps", entries);
    }

    private StandInServer.Reply packageFile(StandInServer.Request request) {
        byte[] file = files.get(request.path.substring("/maps/packages/".length()));
        if (file == null) return StandInServer.Reply.json(404, "{\"error\":\"no such package file\"}");
        String range = request.header("Range");
        if (range == null || !range.startsWith("bytes=")) {
            return new StandInServer.Reply(200, "application/octet-stream", file);
        }
        int from = Integer.parseInt(range.substring(6, range.indexOf('-')));
        byte[] rest = new byte[Math.max(0, file.length - from)];
        System.arraycopy(file, Math.min(from, file.length), rest, 0, rest.length);
        return new StandInServer.Reply(206, "application/octet-stream", rest);
    }

    /** {"data": {English name: the JSON text of {Hebrew name: English name, ...}}}. */
    private JSONObject citiesList() throws JSONException {
        JSONObject data = new JSONObject();
        for (JSONObject city : cities.values()) {
            JSONObject names = new JSONObject();
            JSONArray hebrew = city.getJSONArray("hebrew");
            for (int i = 0; i < hebrew.length(); i++) names.put(hebrew.getString(i), city.getString("name"));
            data.put(city.getString("name"), names.toString());
        }
        return new JSONObject().put("data", data);
    }

    private JSONObject city(StandInServer.Request request) throws JSONException {
        return cities.get(new JSONObject(request.text()).optString("address"));
    }

    private StandInServer.Reply centre(StandInServer.Request request) throws JSONException {
        JSONObject city = city(request);
        if (city == null) return StandInServer.Reply.json(404, "{\"error\":\"unknown address\"}");
        return StandInServer.Reply.json(new JSONObject().put("lat", city.getDouble("lat")).put("lng", city.getDouble("lng")));
    }

    private StandInServer.Reply hotspots(StandInServer.Request request) throws JSONException, IOException {
        JSONObject city = city(request);
        if (city == null) return StandInServer.Reply.json(404, "{\"error\":\"unknown address\"}");
        JSONArray all = city.getJSONArray("hotspots");
        int count = (all.length() + 3) / 4;
        String[] names = new String[count];
        String[] texts = new String[count];
        for (int f = 0; f < count; f++) {
            JSONArray part = new JSONArray();
            for (int i = f * 4; i < Math.min(all.length(), f * 4 + 4); i++) part.put(all.get(i));
            names[f] = "hotspots_" + (f + 1) + ".json";
            texts[f] = new JSONObject().put("hotspots", part).toString();
        }
        return new StandInServer.Reply(200, "application/zip", zip(names, texts));
    }

    private static byte[] filled(String header, int size) {
        byte[] pattern = header.getBytes(StandardCharsets.UTF_8);
        byte[] bytes = new byte[size];
        for (int i = 0; i < size; i++) bytes[i] = pattern[i % pattern.length];
        return bytes;
    }

    private static byte[] zip(String[] names, String[] texts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < names.length; i++) {
                zip.putNextEntry(new ZipEntry(names[i]));
                zip.write(texts[i].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
