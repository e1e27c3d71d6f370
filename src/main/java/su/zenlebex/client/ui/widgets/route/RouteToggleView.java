/*
 * Stacks route views in a frame and shows one at a time. A scrolling text route list sits at index
 * 0 and a map route view at index 1 outside the layout editor. A toggle button is added last and
 * is never hidden by the selection. The button cycles the selected index, and tapping the list on
 * a place toggles to the next child and focuses that place on the map. Position and order calls
 * are forwarded to the RouteModel found in each child.
 */
package su.zenlebex.client.ui.widgets.route;

import android.content.Context;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ScrollView;

import support.StringUtils;

import java.util.ArrayList;
import java.util.List;

import su.zenlebex.client.R;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.Place;
import su.zenlebex.client.ui.widgets.icons.IconButton;
import su.zenlebex.client.util.GeoPoint;

public class RouteToggleView extends FrameLayout implements RouteModel {
    /**
     * Index among the children that come before the toggle button; 0 is the list.
     */
    private int selectedIndex = 0;
    private Context context;
    private AttributeSet attributes;
    private Order order = null;

    public RouteToggleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.attributes = attrs;
        initViews();
    }

    /**
     * Searches depth first for the first descendant that is a RouteModel and returns it. If none
     * is found it returns the view itself, so callers must still check its type. A ScrollView
     * wrapping a RouteModel therefore yields the wrapped view.
     */
    private View findPositionChild(View view){
        if (view instanceof ViewGroup){
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++){
                View nestedView = findPositionChild(((ViewGroup) view).getChildAt(i));
                if (nestedView instanceof RouteModel){
                    return nestedView;
                }
            }
        }

        return view;
    }

    public void setPosition(Double latitude, Double longitude, Double rotation){
        // getActualChildCount excludes the toggle button, and each remaining child gets the update
        // through its nested RouteModel.
        for (int i=0; i<getActualChildCount(); i++){
            View view = findPositionChild(getChildAt(i));
            if (view instanceof RouteModel){
                ((RouteModel)view).setPosition(latitude, longitude, rotation);
            }
        }
    }

    @Override
    public void addView(View child) {
        super.addView(child);
    }

    public void resetLayout(){
        // Only direct children that are themselves RouteModel are reset here; models wrapped in
        // another view, such as the scroll view, are not reached.
        for (int i=0; i<getActualChildCount(); i++){
            View view = getChildAt(i);
            if (view instanceof RouteModel){
                ((RouteModel)view).resetLayout();
            }
        }
    }

    protected int toPx(int dp){
        return (int)(dp * getDensity());
    }

    protected float getDensity(){
        return context.getResources().getDisplayMetrics().density;
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        // The superclass call is skipped, so the children's saved state is not restored. Instead,
        // the direct RouteModel children rebuild their layout.
        resetLayout();
    }

    public Order getOrder() {
        return order;
    }

    public GeoPoint getPosition(){
        for (int i=0; i<getActualChildCount(); i++){
            View view = findPositionChild(getChildAt(i));
            if (view instanceof RouteModel){
                return ((RouteModel)view).getPosition();
            }
        }
        return null;
    }

    /**
     * Every child model gets the same order before selection is checked, since validateSelection
     * reads this.order.
     */
    public void setOrder(Order order) {
        this.order = order;
        for (int i=0; i<getActualChildCount(); i++){
            View view = findPositionChild(getChildAt(i));
            if (view instanceof RouteModel){
                ((RouteModel)view).setOrder(order);
            }
        }
        validateSelection();
    }

    public void loadSampleOrder(){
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

    // The last child is the toggle button, which is not counted
    public int getActualChildCount(){
        // With the list, map and button this is 2; in the layout editor, without the map, it is 1.
        if (getChildCount() > 0){
            return getChildCount() - 1;
        }
        return 0;
    }

    public void showSelectedChild(){
        // Only the actual children change visibility, so the toggle button stays shown.
        for (int i=0; i<getActualChildCount(); i++){
            View view = getChildAt(i);
            int visibility = i == selectedIndex ? View.VISIBLE : View.GONE;
            view.setVisibility(visibility);
        }
    }

    protected void initViews(){
        // Children are added in a fixed order that sets their indices: scroll view 0, map 1,
        // toggle button last. Saving is turned off on the scroll view.
        ScrollView listScroll = new ScrollView(context, attributes);
        int padding = toPx(5);
        listScroll.setPadding(padding, padding, padding, padding);
        listScroll.setSaveEnabled(false);

        TextRouteView listView = new TextRouteView(context, attributes);
        final Button toggleButton = createToggleButton(context);

        listScroll.addView(listView);
        addView(listScroll);
        if (!isInEditMode()){
            final MapRouteView mapView = createMapView(context, attributes);
            listView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap resolves to the place nearest the list's last touch point. When one is
                    // found, the view toggles away from the list and the map focuses that place;
                    // with selection at 0, toggle moves it to 1, the map.
                    Place place = listView.nearestPlace(listView.touchPoint);
                    if (place != null){
                        toggle();
                        mapView.focusPlace(place);
                    }
                }
            });
            addView(mapView);
        }
        addView(toggleButton);

        // Hides every actual child except the selected one, which is initially the list.
        showSelectedChild();

        if (isInEditMode()){
            loadSampleOrder();
        }
    }

    public MapRouteView createMapView(Context context, AttributeSet attrs){
        return new MapRouteView(context, attrs);
    }

    public Button createToggleButton(Context context){
        int buttonMargin = toPx(5);
        // The button sits in the top end corner with 5 dp margins, and its background is drawn at
        // half opacity (128 of 255) so the route beneath shows through.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.TOP);
        layoutParams.setMargins(buttonMargin, buttonMargin, buttonMargin, buttonMargin);

        int verticalPadding = toPx(10);
        int horizontalPadding = toPx(15);

        IconButton toggleButton = new IconButton(context);
        toggleButton.setLayoutParams(layoutParams);
        toggleButton.getBackground().setAlpha(128);
        toggleButton.setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding);
        toggleButton.setText(R.string.icon_fa_exchange);

        toggleButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                toggle();
            }
        });
        return toggleButton;
    }

    public void validateSelection(){
        if (hasValidPlaces() == false){
            return;
        }
        // When all names and streets pass StringUtils.isValid, a map selection (index 1) is kept
        // and any other index returns to the list. If any check fails, nothing changes.
        if (this.selectedIndex != 1){
            this.selectedIndex = 0;
            showSelectedChild();
        }
    }

    /**
     * Checks the street and name of the origin, the destination and every waypoint, skipping a
     * missing origin, destination or waypoint list. The first failing check returns false. It
     * reads this.order, so an order must be set first.
     */
    public boolean hasValidPlaces(){
        Place from = order.getFrom();
        if (from != null){
            if (StringUtils.isValid(from.getStreet()) == false){
                return false;
            }
            if (StringUtils.isValid(from.getName()) == false){
                return false;
            }
        }

        Place destination = order.getDestination();
        if (destination != null){
            if (StringUtils.isValid(destination.getStreet()) == false){
                return false;
            }
            if (StringUtils.isValid(destination.getName()) == false){
                return false;
            }
        }

        List<Place> waypoints = order.getWaypoints();
        if (waypoints != null){
            for (Place p : waypoints){
                if (StringUtils.isValid(p.getStreet()) == false){
                    return false;
                }
                if (StringUtils.isValid(p.getName()) == false){
                    return false;
                }
            }
        }

        return true;
    }

    public void toggle(){
        // Cycles through the actual children: with two it goes 0, 1, 0, and in the layout editor,
        // with one child, it stays at 0.
        selectedIndex++;

        if (selectedIndex >= getActualChildCount()){
            selectedIndex = 0;
        }

        showSelectedChild();
    }
}
