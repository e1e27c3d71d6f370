/*
 * Shows an order's route on a map page running in a web view and drives it through the JavaScript
 * bridge handlers setWaypoints, setPosition, focusPlace and setCityCenter, each carrying JSON. The
 * constructor loads the local page, and setOrder sends the places at once. setVisibility sends
 * them again the first time the view becomes visible, unless focusPlace has already run. Places go
 * out in a fixed order (origin, waypoints, destination), which is the index scheme focusPlace
 * relies on.
 */
package su.zenlebex.client.ui.widgets.route;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.widget.LinearLayout;

import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;

import app.support.Logger;
import app.support.TileUrlResolver;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.Place;
import su.zenlebex.client.util.GeoPoint;

public class MapRouteView extends BridgeWebView implements RouteModel {
    private GeoPoint position = null;
    private Order order = null;
    /**
     * Set once the places have been sent on becoming visible or a place has been focused; it stops
     * setVisibility from sending them again.
     */
    private boolean waypointsSent = false;

    @SuppressLint("SetJavaScriptEnabled")
    public MapRouteView(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Fully transparent, so whatever lies behind shows until the page draws.
        this.setBackgroundColor(Color.argb(0,0,0,0));
        this.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        DefaultHandler handler = new DefaultHandler();
        this.setDefaultHandler(handler);

        this.setWebChromeClient(new WebChromeClient());

        WebSettings webSettings = this.getSettings();
        webSettings.setJavaScriptEnabled(true);

        // The page URL is built from the bundled asset page. If building it fails, the error is
        // printed and no page is loaded.
        try {
            this.loadUrl(TileUrlResolver.buildTilesUrl("file:///android_asset/routeMap.html", this));
        } catch (UnsupportedEncodingException | URISyntaxException | MalformedURLException e) {
            e.printStackTrace();
        }

        if (isInEditMode()){
            loadSampleOrder();
        }
    }

    @Override
    public void setPosition(Double latitude, Double longitude, Double rotation) {
        // The first call creates the point and later calls update that same instance, so a
        // GeoPoint obtained from getPosition keeps changing. x holds longitude and y holds
        // latitude.
        if (this.position == null){
            this.position = new GeoPoint(longitude, latitude, rotation);
        }
        else {
            this.position.set(longitude, latitude, rotation);
        }

        if (getPosition() != null){
            // The payload uses the keys latitude, longitude and rotationAngle, for example
            // latitude 55.7, longitude 52.4, rotationAngle 90.
            JSONObject json = new JSONObject();

            try {
                json.put("latitude", this.position.y);
                json.put("longitude", this.position.x);
                json.put("rotationAngle", this.position.rotationAngle);

                this.callHandler("setPosition", json.toString(), null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        else {
            this.callHandler("setPosition", null, null);
        }
    }

    public void resetLayout(){
        // The array is ordered origin, then each waypoint in list order, then destination, and
        // null ends are left out. This order must match the indices computed in focusPlace.
        JSONArray json = new JSONArray();
        if (order.getFrom() != null){
            json.put(order.getFrom().toJson());
        }

        if (order.hasWaypoints()){
            for (Place waypoint : (List<Place>) order.getWaypoints()) {
                json.put(waypoint.toJson());
            }
        }

        if (order.getDestination() != null){
            json.put(order.getDestination().toJson());
        }

        this.callHandler("setWaypoints", json.toString(), null);
    }

    public void focusPlace(Place place){
        waypointsSent = true;
        try {
            JSONObject json = new JSONObject();
            // The index follows the setWaypoints order: origin 0, waypoint k at k+1, and the
            // destination after the last waypoint. With three waypoints the origin is 0, the
            // second waypoint is 2 and the destination is 4. Without waypoints the destination is
            // 1 and any other place is 0.
            if (place.equals(order.getFrom())){
                json.put("index", 0);
            }
            else if (place.equals(order.getDestination())){
                json.put("index", order.hasWaypoints() ? order.getWaypoints().size() + 1 : 1);
            }
            else{
                json.put("index", order.hasWaypoints() ? order.getWaypoints().indexOf(place) + 1 : 0);
            }
            this.callHandler("focusPlace", json.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void callHandler(String data, String info, CallBackFunction cb){
        // Every bridge call is logged with its handler name and payload before being passed on.
        // The English locale keeps the log format independent of the device locale.
        Logger.log("MapRouteView", String.format(Locale.ENGLISH, "%s with %s", data, info));
        super.callHandler(data, info, cb);
    }

    public Order getOrder() {
        return order;
    }
    public GeoPoint getPosition(){
        return this.position;
    }

    public void setOrder(Order order) {
        this.order = order;
        resetLayout();
    }

    public void loadSampleOrder(){
        // Builds a fixed origin, destination and three waypoints for preview, then sends them
        // through setOrder.
        Order order = new Order();
        Place from = new Place(52.39555, 55.748767);
        from.setName("Музей экологии и охраны природы");
        from.setStreet("Шамиля Усманова");
        from.setHouse("31/13");
        order.setOrigin(from);

        Place destination = new Place(52.429633, 55.740521);
        destination.setName("Электротехника в быту");
        destination.setStreet("Холмогорова");
        destination.setHouse("70");
        order.setDestination(destination);

        List<Place> waypoints = new ArrayList<>();
        Place waypoint1 = new Place(53.213089, 56.872344);
        waypoint1.setStreet("Майская");
        waypoint1.setHouse("15");
        waypoints.add(waypoint1);

        waypoint1 = new Place(52.416501, 55.731484);
        waypoint1.setName("Велик");
        waypoint1.setStreet("Орджоникидзе");
        waypoint1.setHouse("22");
        waypoints.add(waypoint1);

        waypoint1 = new Place(53.200055, 56.851623);
        waypoint1.setStreet("Оружейника Драгунова");
        waypoint1.setHouse("68");
        waypoints.add(waypoint1);

        order.setWaypoints(waypoints);

        this.setOrder(order);
    }

    @Override
    public void setVisibility(int visibility){
        super.setVisibility(visibility);
        // Only the first switch to visible, before any focusPlace, sends the places again. Later
        // visibility changes send nothing.
        if (visibility == View.VISIBLE && !waypointsSent){
            waypointsSent = true;
            resetLayout();
        }
    }

    public void setCityCenter(Double latitude, Double longitude){
        // Sends the city center as latitude and longitude JSON to the setCityCenter handler.
        JSONObject json = new JSONObject();
        try {
            json.put("latitude", latitude);
            json.put("longitude", longitude);
            callHandler("setCityCenter", json.toString(), null);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
