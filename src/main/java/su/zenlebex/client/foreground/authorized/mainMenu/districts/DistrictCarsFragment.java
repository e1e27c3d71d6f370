/*
 * Shows the car names for one region in a plain string list. The region id comes from the fragment
 * arguments. loadCars clears the list and calls the bound service with that id, and the names
 * arrive later through the onRegionCars callback, which ignores other regions and refills the
 * adapter on the main thread.
 */
package su.zenlebex.client.foreground.authorized.mainMenu.districts;

import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.List;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseFragment;
import su.zenlebex.client.service.RegionCarsCallback;

public class DistrictCarsFragment extends BaseFragment {

    Integer regionId;
    View rootView;
    RegionCarsCallback.Stub listener;
    Handler mainHandler;
    ArrayAdapter adapter;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();

        try {
            // The route listener is registered before loadCars, so the reply to its request is not
            // missed.
            service.addRouteListener(listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        loadCars();
    }

    @Override
    protected void onServiceDisconnected() {
        super.onServiceDisconnected();

        if (this.service == null) return;
        try {
            this.service.removeRouteListener(listener);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    public void createListener() {
        this.listener =
            new RegionCarsCallback.Stub() {
                @Override
                public void onRegionCars(int regionId, final List carNames) {
                    // Results for any other region are dropped. The Integer field is unboxed for
                    // the comparison.
                    if (regionId != DistrictCarsFragment.this.regionId) return;

                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Clearing first means each delivery replaces the list instead of
                            // adding to it.
                            adapter.clear();
                            adapter.addAll(carNames);
                        }
                    });
                }
            };
    }

    public void loadCars() {
        // loadCars is called from onServiceConnected, onCreate and onCreateView. Only a call made
        // once the service, the id and the view all exist does any work.
        if (this.service == null || regionId == null || rootView == null) return;

        // The old names are cleared at once, and the list stays empty until onRegionCars delivers
        // names for this region.
        this.adapter.clear();
        try {
            this.service.dismissOrder(this.regionId);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The handler and listener are created before super.onCreate, because the listener posts
        // through mainHandler.
        this.mainHandler = new Handler(this.requireContext().getMainLooper());
        createListener();
        super.onCreate(savedInstanceState);
        // A missing argument gives region 0.
        this.regionId = getArguments().getInt("regionId", 0);
        loadCars();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_district_cars, container, false);
        // A new adapter is made for each created view, and the list shows each item with
        // item_list_string.
        this.adapter = new ArrayAdapter<String>(
                requireContext(),
                R.layout.item_list_string
        );

        ListView carsList = rootView.findViewById(R.id.regionCarsList);
        carsList.setEmptyView(rootView.findViewById(R.id.emptyList));
        carsList.setAdapter(adapter);

        loadCars();

        return rootView;
    }
}
