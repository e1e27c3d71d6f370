/*
 * Shows print choices for one order in tabs over a view pager. onCreate reads orderId and data
 * from the arguments and builds a PrintOrdersAdapter with them. onCreateView attaches that adapter
 * to the pager and links the tabs to it. Cancel returns to the orderFragment destination.
 */
package su.zenlebex.client.foreground.authorized.escpos;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import printing.PrintOrdersAdapter;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseFragment;

public class PrintOrderFragment extends BaseFragment {

    View rootView;
    TabLayout tabLayout;
    ViewPager viewPager;
    PrintOrdersAdapter printAdapter;
    Integer orderId;
    String data;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments must be present. orderId falls back to 0 when absent, and data is null when
        // absent.
        orderId = getArguments().getInt("orderId", 0);
        data = getArguments().getString("data");
        printAdapter = new PrintOrdersAdapter(requireContext(), getChildFragmentManager(), orderId, data);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        this.rootView = inflater.inflate(R.layout.fragment_escpos_print_order, container, false);

        this.viewPager = rootView.findViewById(R.id.printersViewPager);
        this.viewPager.setAdapter(printAdapter);

        this.tabLayout = rootView.findViewById(R.id.printersTabLayout);
        this.tabLayout.setupWithViewPager(viewPager);

        Button cancel = rootView.findViewById(R.id.cancel);
        // With inclusive false, orderFragment stays on the back stack and becomes the visible
        // screen.
        cancel.setOnClickListener(v -> navController.popBackStack(R.id.orderFragment, false));

        return this.rootView;
    }
}
