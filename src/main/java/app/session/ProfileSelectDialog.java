/*
 * Shows a list of profiles in a dialog and passes the id of the tapped profile to the service.
 * newInstance stores the list in the arguments bundle. onCreate reads it back into both the
 * profiles field and the adapter, and onCreateView binds that adapter to the list view.
 * onItemClick dismisses the dialog first and calls the service only after that succeeds.
 */
package app.session;

import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseDialogFragment;
import su.zenlebex.client.model.Profile;

public class ProfileSelectDialog extends BaseDialogFragment implements AdapterView.OnItemClickListener
{
	ArrayList profiles;
	public ArrayAdapter adapter;

	public static ProfileSelectDialog newInstance(ArrayList profiles)
	{
		var fragment = new ProfileSelectDialog();
		var arguments = new Bundle();
		arguments.putParcelableArrayList("profiles", profiles);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		adapter = new ArrayAdapter(requireContext(), R.layout.item_list_string);

		var arguments = getArguments();
		// Without arguments the adapter stays empty and profiles stays null, so the list shows its
		// empty view.
		if (arguments == null) return;

		profiles = arguments.getParcelableArrayList("profiles");
		adapter.addAll(profiles);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		var view = inflater.inflate(R.layout.fragment_profile_select_dialog,
				container, false);

		var list = view.<ListView>findViewById(R.id.list);
		list.setEmptyView(view.findViewById(R.id.emptyList));
		list.setOnItemClickListener(this);
		list.setAdapter(adapter);
		return view;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		Profile profile = (Profile)adapter.getItem(position);
		if (null == profile) return;

		try
		{
			// If dismissing throws IllegalStateException, the method returns and no profile is
			// selected.
			this.dismiss();
		}
		catch (IllegalStateException ex)
		{
			return;
		}

		try
		{
			// Looks the profile up by position in profiles, which is in the same order as the
			// adapter. A null service or list ends in the caught NullPointerException.
			service.selectProfile(((Profile)profiles.get(position)).getId());
		}
		catch (RemoteException | NullPointerException ex)
		{
			// Ignored
		}
	}
}
