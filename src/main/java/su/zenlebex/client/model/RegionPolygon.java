/*
 * Holds one district border as an ordered ring of latitude/longitude vertices and answers whether
 * a point lies inside it. fromJson replaces the vertex list from [lat, lon] pairs, and toJson
 * writes the same shape back for parceling. contains walks the ring and treats the coordinates as
 * a flat plane.
 */
package su.zenlebex.client.model;

import android.os.Parcelable;

import app.support.ParcelableCreatorFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client.util.Geometry;

/**
 * A district's border from the server's POLYGONS list: {"id": n, "coordinates": [[lat, lon], ...]}.
 */
public class RegionPolygon extends ParcelableJsonObject {
    public static final Parcelable.Creator<RegionPolygon> CREATOR = new ParcelableCreatorFactory().creatorFor(RegionPolygon.class);

    private Integer id;
    private final List<Geometry.Coordinate> coordinates = new ArrayList<>();

    public RegionPolygon() {
    }

    public RegionPolygon(JSONObject json) {
        fromJson(json);
    }

    public Integer getId() {
        return id;
    }

    public List<Geometry.Coordinate> getCoordinates() {
        // Returns the live list, so a caller's changes alter the polygon itself.
        return coordinates;
    }

    /**
     * Ray casting over the vertices; a point on the border may fall either way.
     */
    public boolean contains(double latitude, double longitude) {
        boolean inside = false;
        // j trails i, pairing each vertex with the previous one and the first with the last, so
        // the ring closes without repeating a vertex. An empty list skips the loop and gives
        // false.
        for (int i = 0, j = coordinates.size() - 1; i < coordinates.size(); j = i++) {
            Geometry.Coordinate a = coordinates.get(i);
            Geometry.Coordinate b = coordinates.get(j);
            // Only edges that straddle the point's latitude are tested, which also keeps the
            // divisor b.latitude - a.latitude from being zero. Take the square (0,0), (0,10),
            // (10,10), (10,0) and the point (5,5). The edge from (10,10) to (0,10) crosses
            // latitude 5 at longitude 10, which is right of 5, so it flips inside. The edge from
            // (0,0) to (10,0) crosses at longitude 0 and does not flip, so the point ends up
            // inside.
            if ((a.latitude > latitude) != (b.latitude > latitude)
                    && longitude < (b.longitude - a.longitude) * (latitude - a.latitude) / (b.latitude - a.latitude) + a.longitude) {
                inside = !inside;
            }
        }
        return inside;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("id", id);
            JSONArray array = new JSONArray();
            for (Geometry.Coordinate c : coordinates) {
                array.put(new JSONArray().put(c.latitude).put(c.longitude));
            }
            json.put("coordinates", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * A bad vertex stops the parse there; the vertices before it are kept.
     */
    @Override
    public void fromJson(JSONObject json) {
        id = json.isNull("id") ? null : json.optInt("id");
        // The list is cleared first, so a parse replaces the vertices instead of appending. A
        // missing "coordinates" leaves an empty polygon.
        coordinates.clear();
        JSONArray array = json.optJSONArray("coordinates");
        try {
            for (int i = 0; array != null && i < array.length(); i++) {
                JSONArray pair = array.getJSONArray(i);
                // Index 0 is the latitude and index 1 the longitude, the same order toJson writes.
                coordinates.add(new Geometry.Coordinate(pair.getDouble(0), pair.getDouble(1)));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
