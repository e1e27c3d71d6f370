/*
 * Builds the URL of the page at baseUrl with a map tile URL template attached as the tilesURL
 * query parameter. The template comes from the string resource branding_tiles_url when that
 * resource exists and is neither "None" nor empty. Otherwise the built-in default is used.
 */
package app.support;

import android.view.View;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

@SuppressWarnings("WeakerAccess")
public abstract class TileUrlResolver {

    public static String buildTilesUrl(String baseUrl, View view) throws UnsupportedEncodingException, MalformedURLException, URISyntaxException {
        String defaultTilesURL = "http://geo.tiles.example/osm_tiles/{z}/{x}/{y}.png?key=TILES_API_KEY";
        // getIdentifier returns 0 when the app has no such resource.
        int tilesId = view.getResources().getIdentifier("branding_tiles_url", "string", view.getContext().getPackageName());
        String tilesURL = defaultTilesURL;
        if (tilesId != 0)
            tilesURL = view.getResources().getString(tilesId);
        if (tilesURL.equals("None") || tilesURL.isEmpty())
            tilesURL = defaultTilesURL;
        // Encoding keeps the template's slashes, braces, "?" and "=" inside a single parameter
        // value.
        String t1 = URLEncoder.encode(tilesURL, "UTF-8");
        String t2 = String.format("?%s=%s", "tilesURL", t1);
        URI uri = new URI(baseUrl);
        // The page's own path goes with the query, as a query-only reference drops it (RFC 2396).
        URI resultUri = uri.resolve(uri.getRawPath() + t2);
        return resultUri.toURL().toString();
    }

}
