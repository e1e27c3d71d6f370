/*
 * Shows free orders on a web map inside a BridgeWebView and lets the driver take the order whose
 * marker is selected. Java talks to the page through named bridge handlers: showOrders or
 * resetOrders for the list, and setHomeZone, setPosition and setCityCenter for overlays. The page
 * calls setActiveOrder back to fill a card below the map. Order lists come from the pager adapter
 * through updateOrders, while position, home-zone and profile data arrive through eventBus
 * subscriptions made in onResume. Tapping the card runs the same home and availability checks as
 * the list page before sending the order command through service.sendSms.
 */
package su.zenlebex.client.foreground.authorized.mainMenu.districts.freeOrders;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.support.Logger;
import support.StringUtils;
import app.support.TileUrlResolver;

import com.github.lzyzsd.jsbridge.BridgeHandler;
import com.github.lzyzsd.jsbridge.BridgeWebView;
import com.github.lzyzsd.jsbridge.CallBackFunction;
import com.github.lzyzsd.jsbridge.DefaultHandler;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client.R;
import su.zenlebex.client.event.EventReceiver;
import su.zenlebex.client.model.FreeOrder;
import su.zenlebex.client.model.HomeState;
import su.zenlebex.client.model.Profile;
import su.zenlebex.client.model.RegionPolygon;

import su.zenlebex.client.util.Geometry;

public class FreeOrdersMapFragment extends FreeOrdersPageFragment implements View.OnClickListener {
    FreeOrdersAdapter adapter;
    BridgeWebView mapView;
    View view;
    FrameLayout orderContainer;
    /**
     * Order last chosen on the map page, built from the data it sent; null until the first
     * selection.
     */
    FreeOrder activeOrder;
    /**
     * Kept so onCreateView can draw orders that arrived before the web view existed.
     */
    List orders;
    HomeOrderTaker orderTaker;

    @Override
    public void updateOrders(List orders) {
        this.orders = orders;
        // Before onCreateView there is no web view; the list is only stored.
        if (mapView == null)
            return;
        Logger.debug("FreeOrdersMapFragment", "Free orders map update");
        // A null or empty list clears the map's orders rather than sending an empty array.
        if (orders == null || orders.size() <= 0) {
            mapView.callHandler("resetOrders", null, null);
            return;
        }
        JSONArray ar = new JSONArray();
        for (Object obj : orders) {
            // Each element must be a FreeOrder; its toJson output becomes one array entry.
            JSONObject jobj = ((FreeOrder)obj).toJson();
            ar.put(jobj);
        }
        mapView.callHandler("showOrders", ar.toString(), null);
    }

    public void updateHomeZone(HomeState homeState) {
        if (mapView == null)
            return;
        // If neither branch matches, zone stays an empty object and is still sent, e.g. for an
        // inactive or null home state.
        JSONObject zone = new JSONObject();
        RegionPolygon rp;
        List poly;
        try {
            // A point zone needs an active point state with latitude, longitude and radius all
            // present.
            if (homeState != null && homeState.isActive() && homeState.isPoint() && homeState.getLat() != null && homeState.getLon() != null && homeState.getRadius() != null) {
                zone.put("type", "point");
                zone.put("latitude", homeState.getLat());
                zone.put("longitude", homeState.getLon());
                zone.put("radius", homeState.getRadius());
            } else if (homeState != null && homeState.isActive() && homeState.isDistrict() && homeState.getRegionId() != null &&
                    (rp = isServiceAvailable() ? service.getRegionPolygon(homeState.getRegionId()) : null) != null &&
                    (poly = rp.getCoordinates()) != null && poly.size() > 2) {
                JSONArray ar = new JSONArray();
                for (Object o : poly) {
                    // Each vertex becomes a two-element array of latitude then longitude.
                    JSONArray el = new JSONArray();
                    el.put(((Geometry.Coordinate)o).latitude);
                    el.put(((Geometry.Coordinate)o).longitude);
                    ar.put(el);
                }
                zone.put("type", "district");
                zone.put("coordinates", ar);
            }
        } catch (JSONException | RemoteException ex) {
            ex.printStackTrace();
        }
        mapView.callHandler("setHomeZone", zone.toString(), null);
    }

    public void updatePosition(double lat, double lon, double bearing, double speed) {
        if (mapView == null)
            return;
        try {
            JSONObject point = new JSONObject();
            point.put("latitude", lat);
            point.put("longitude", lon);
            // bearing is passed to the page under the key rotationAngle.
            point.put("rotationAngle", bearing);
            mapView.callHandler("setPosition", point.toString(), null);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onClick(View view) {
        // Same gate as the list page: orderTaker takes home orders, and unavailable orders only
        // show their status text.
        if (activeOrder == null || orderTaker.blocksOrder(activeOrder))
            return;
        if (!activeOrder.isAvailable()) {
            Toast.makeText(requireContext(), FreeOrdersAdapter.getStatusText(requireContext(), activeOrder), Toast.LENGTH_LONG).show();
            return;
        }
        if (!isServiceAvailable())
            return;
        try {
            // The order id is appended to the command, e.g. id 42 gives $FORD;42.
            service.sendSms("$FORD;"+activeOrder.getId());
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = new FreeOrdersAdapter(getContext());
        // After a home-order error the parent is asked to reload; without a FreeOrdersFragment
        // parent nothing happens.
        orderTaker = new HomeOrderTaker(this, () -> {
            final Fragment parent = getParentFragment();
            if (!(parent instanceof FreeOrdersFragment))
                return;
            ((FreeOrdersFragment)parent).requestUpdate();
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_free_orders_map, container, false);
        orderContainer = view.findViewById(R.id.freeOrdersMapOrderContainer);
        mapView = view.findViewById(R.id.freeOrdersMap);
        mapView.setDefaultHandler(new DefaultHandler());
        mapView.setWebChromeClient(new WebChromeClient());
        // JavaScript must be enabled for the map page and the bridge handlers to run.
        mapView.getSettings().setJavaScriptEnabled(true);
        try {
            // TileUrlResolver builds the address of the bundled map page using the view; if that
            // throws, the map is never loaded.
            String url = TileUrlResolver.buildTilesUrl("file:///android_asset/freeOrdersMap.html", view);
            mapView.loadUrl(url);
        } catch (UnsupportedEncodingException | URISyntaxException | MalformedURLException ex) {
            ex.printStackTrace();
        }
        // Called from the map page when the user selects an order marker
        mapView.registerHandler("setActiveOrder", new BridgeHandler() {
            @Override
            public void handler(String data, CallBackFunction function) {
                // The page sends the selected order as text that FreeOrder parses; the card is
                // rebuilt from the adapter's order view and made visible.
                activeOrder = new FreeOrder(data);
                orderContainer.removeAllViews();
                View v = adapter.getOrderView(activeOrder, null, orderContainer);
                v.setOnClickListener(FreeOrdersMapFragment.this);
                orderContainer.addView(v);
                orderContainer.setVisibility(View.VISIBLE);
                // Completes the page's call with an empty result.
                function.onCallBack(null);
            }
        });
        // Draw any orders received before the view existed.
        updateOrders(orders);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Subscriptions are made through runOnActivity on the SkatServiceState channel, one per
        // event code below.
        runOnActivity(new Runnable() {
            @Override
            public void run() {
                // Bundles for code 7 carry latitude, longitude, bearing and speed, which are
                // forwarded to updatePosition.
                eventBus.subscribe("SkatServiceState", 7, new EventReceiver.ResultListener() {
                    @Override
                    public void onResult(int code, Bundle data) {
                        updatePosition(data.getDouble("latitude"), data.getDouble("longitude"), data.getDouble("bearing"), data.getDouble("speed"));
                    }
                });
                eventBus.subscribe("SkatServiceState", 14, new EventReceiver.ResultListener() {
                    @Override
                    public void onResult(int code, Bundle data) {
                        if (data == null)
                            return;
                        // The class loader must be set before getParcelable so the HomeState can
                        // be rebuilt from the bundle.
                        data.setClassLoader(HomeState.class.getClassLoader());
                        updateHomeZone((HomeState)data.getParcelable("state"));
                    }
                });
                try {
                    // Draw the current home state at once instead of waiting for the next event.
                    updateHomeZone(service.getHomeState());
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
                eventBus.subscribe("SkatServiceState", 3, new EventReceiver.ResultListener() {
                    @Override
                    public void onResult(int code, Bundle data) {
                        if (mapView == null) {
                            return;
                        }
                        String jrecord = data.getString("profile");
                        // The profile is parsed from JSON text; empty text or missing coordinates
                        // leave the city center unchanged.
                        Profile p = !StringUtils.isEmpty(jrecord) ? new Profile(jrecord) : null;
                        if (p == null || p.getLatitude() == null || p.getLongitude() == null)
                            return;
                        try {
                            JSONObject center = new JSONObject();
                            center.put("latitude", p.getLatitude());
                            center.put("longitude", p.getLongitude());
                            mapView.callHandler("setCityCenter", center.toString(), null);
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    }
                });
            }
        });
    }
}
