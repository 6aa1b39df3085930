package bzq.mobile.download.database;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the maps catalogue of the maps server:
 * {"packagesUrl": URL, "maps": [{"code", "type" (continent, country, region, city), "name",
 * "parent" (code, "" at the top), "bbox": [latMin, latMax, longMin, longMax],
 * "sizes": [skm, zip, txg bytes]}, ...]}.
 */
public class MapDataParser {

    /**
     * Adds a resource per catalogue entry to maps, and its parent code to regionCodes for a region,
     * to mapCodes for any other entry.
     */
    public void parseMapJsonData(List<MapDownloadResource> maps, Map<String, String> mapCodes,
                                 Map<String, String> regionCodes, InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        try {
            JSONObject catalogue = new JSONObject(bytes.toString("UTF-8"));
            String packagesUrl = catalogue.getString("packagesUrl");
            JSONArray entries = catalogue.getJSONArray("maps");
            for (int i = 0; i < entries.length(); i++) {
                JSONObject entry = entries.getJSONObject(i);
                MapDownloadResource map = new MapDownloadResource();
                map.code = entry.getString("code");
                map.name = entry.getString("name");
                map.type = entry.getString("type");
                map.packagesUrl = packagesUrl;
                JSONArray bbox = entry.optJSONArray("bbox");
                if (bbox != null) {
                    map.bbLatMin = bbox.getDouble(0);
                    map.bbLatMax = bbox.getDouble(1);
                    map.bbLongMin = bbox.getDouble(2);
                    map.bbLongMax = bbox.getDouble(3);
                }
                JSONArray sizes = entry.optJSONArray("sizes");
                for (int s = 0; sizes != null && s < sizes.length(); s++) {
                    map.fileSizes[s] = sizes.getLong(s);
                }
                ("region".equals(map.type) ? regionCodes : mapCodes).put(map.code, entry.optString("parent"));
                maps.add(map);
            }
        } catch (JSONException e) {
            throw new IOException("bad maps catalogue: " + e.getMessage(), e);
        }
    }
}
