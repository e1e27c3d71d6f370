/*
 * Lets the user pick a session group and asks the service to open a session with it. onCreate
 * parses the groups and a default group id from the JSON argument, lets a saved selection override
 * that default, and clears any selection that is missing or unavailable. onCreateView inflates one
 * row per group into groupViews, in the same order as groups; updateSelection relies on that index
 * match to mark the selected row and to enable the open button. openSession sends the selected id
 * and then dismisses the dialog.
 */
package app.session;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import money.MoneyFormat;
import app.model.SessionGroup;
import app.support.Logger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client.R;
import su.zenlebex.client.foreground.BaseDialogFragment;

public class SessionInitDialog extends BaseDialogFragment
{
	private List groups = new ArrayList();
	/**
	 * Null means nothing is selected, and the open button stays disabled.
	 */
	private Integer selectedGroupId = null;
	private Button openSessionButton;
	private final List groupViews = new ArrayList();

	public static SessionInitDialog newInstance(String dataJSON)
	{
		var fragment = new SessionInitDialog();
		var arguments = new Bundle();
		arguments.putString("data", dataJSON);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		var arguments = getArguments();
		if (arguments != null)
		{
			try
			{
				// A missing "data" string parses as an empty object, so optJSONArray yields null
				// for the groups.
				var data = new JSONObject(arguments.getString("data", "{}"));
				groups = SessionGroup.parseList(data.optJSONArray("groups"));
				// The default is read only when the key is present and not JSON null, so a null
				// default leaves nothing selected.
				if (!data.isNull("default_group_id")) selectedGroupId = data.optInt("default_group_id");
			}
			catch (JSONException ex)
			{
				Logger.warning("SessionInitDialogFragment", "Unable to parse session groups");
			}
		}

		// Runs after parsing, so a saved selection replaces the default from the arguments.
		if (savedInstanceState != null && savedInstanceState.containsKey("selectedGroupId"))
			selectedGroupId = savedInstanceState.getInt("selectedGroupId");

		// Clears an id that matches no group or that points to an unavailable one; for example, id
		// 5 with no group 5 becomes null.
		var selectedGroup = findGroupById(selectedGroupId);
		if (null == selectedGroup || !selectedGroup.available)
			selectedGroupId = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		var view = inflater.inflate(R.layout.fragment_session_init_dialog, container, false);
		var groupsList = (LinearLayout)view.findViewById(R.id.sessionGroupsList);

		// Cleared so that a recreated view drops old rows and keeps groupViews index-aligned with
		// groups.
		groupViews.clear();
		for (SessionGroup group : (List<SessionGroup>)groups)
		{
			var groupView = inflater.inflate(R.layout.item_session_group, groupsList, false);
			bindGroup(groupView, group);
			groupsList.addView(groupView);
			groupViews.add(groupView);
		}

		view.findViewById(R.id.cancelButton).setOnClickListener((v) -> dismiss());
		openSessionButton = (Button)view.findViewById(R.id.openSessionButton);
		openSessionButton.setOnClickListener((v) -> openSession());
		// Applies the restored or default selection to the new rows and to the button.
		updateSelection();

		return view;
	}

	@Override
	public void onResume()
	{
		super.onResume();

		var dialogWindow = getDialog() == null
				? null
				: getDialog().getWindow();
		if (dialogWindow == null) return;

		// The background is filled with the theme's backColor, or opaque black if that does not
		// resolve, with 12dp corners and a 16dp inset from the window edges.
		var background = new GradientDrawable();
		background.setColor(resolveThemeColor(R.attr.backColor, 0xff000000));
		background.setCornerRadius(dpToPx(12));
		dialogWindow.setBackgroundDrawable(
				new InsetDrawable(background, dpToPx(16))
		);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Stored only when a group is set, so the containsKey check in onCreate can tell "none"
		// apart from a real id.
		if (selectedGroupId != null) outState.putInt("selectedGroupId", selectedGroupId);
	}

	/**
	 * Fills one row. An unavailable group shows its reason, has half-transparent text and gets no
	 * click listener, so it can never become selected.
	 */
	private void bindGroup(View groupView, SessionGroup group)
	{
		var background = createBackground();
		groupView.setBackground(background);

		var name = (TextView)groupView.findViewById(R.id.sessionGroupName);
		name.setText(group.name);

		var price = (TextView)groupView.findViewById(R.id.sessionGroupPrice);
		price.setText(formatPrice(group));

		var description = (TextView)groupView.findViewById(R.id.sessionGroupDescription);
		var groupDescription = describeGroup(group);
		description.setText(groupDescription);
		// An empty description hides the view, so the row takes up no space for it.
		description.setVisibility(groupDescription.isEmpty() ? View.GONE : View.VISIBLE);

		var reason = (TextView)groupView.findViewById(R.id.sessionGroupReason);
		if (!group.available)
		{
			reason.setText(formatReason(group));
			reason.setVisibility(View.VISIBLE);
			name.setAlpha(0.5f);
			price.setAlpha(0.5f);
			description.setAlpha(0.5f);
			groupView.setEnabled(false);
			return;
		}

		groupView.setOnClickListener((v) ->
		{
			selectedGroupId = group.id;
			updateSelection();
		});
	}

	/**
	 * A StateListDrawable uses the first state set that matches. Selected rows get an accent fill
	 * at alpha 26 and a 2dp accent stroke. Pressed rows get a faint text-colour fill. The empty
	 * state set matches everything, so it must come last.
	 */
	private Drawable createBackground()
	{
		int textColor = resolveThemeColor(R.attr.baseFontColor, 0xffffffff);
		int accentColor = ContextCompat.getColor(requireContext(), R.color.session_group_accent);
		var states = new StateListDrawable();

		states.addState(
				new int[] {android.R.attr.state_selected},
				createRoundedBox(
						withAlpha(accentColor, 26),
						dpToPx(2),
						accentColor
				));
		states.addState(
				new int[] {android.R.attr.state_pressed},
				createRoundedBox(
						withAlpha(textColor, 20),
						dpToPx(1),
						withAlpha(textColor, 64)
				));
		states.addState(
				new int[0],
				createRoundedBox(
						0,
						dpToPx(1),
						withAlpha(textColor, 64)
				));
		return states;
	}

	private SessionGroup findGroupById(Integer id)
	{
		if (id == null)
			return null;

		for (SessionGroup group : (List<SessionGroup>)groups)
			if (group.id == id)
				return group;

		return null;
	}

	private String describeGroup(SessionGroup group)
	{
		// The checks run in order: prepaid, postpaid, percent, then fix. Any other type returns an
		// empty string, which hides the description.
		if (group.isPrepaid())
		{
			// A prepay duration of zero or less gives the text without a duration.
			if (group.prepayMinutes <= 0)
				return getString(R.string.session_group_prepay);

			return getString(R.string.session_group_prepay_for,
					formatDuration(group.prepayMinutes));
		}

		if (group.isPostpaid())
		{
			switch (group.type)
			{
				case "hour":
					return getString(R.string.session_group_postpay_hour);
				case "day":
					return getString(R.string.session_group_postpay_day);
				default:
					// Any postpaid type other than hour or day gets the monthly text.
					return getString(R.string.session_group_postpay_month);
			}
		}

		if (group.isPercent())
			return getString(R.string.session_group_percent);

		if ("fix".equals(group.type))
			return getString(R.string.session_group_fix);

		return "";
	}

	/**
	 * Splits minutes into days, hours and minutes and skips the zero parts. For 1530: 1530/1440
	 * gives 1 day, 90/60 gives 1 hour, and 1530%60 gives 30 minutes. An input of 0 gives an empty
	 * string.
	 */
	private String formatDuration(int minutes)
	{
		var parts = new ArrayList<>();
		int days = minutes / (60 * 24);
		int hours = (minutes % (60 * 24)) / 60;
		int mins = minutes % 60;

		if (days > 0) parts.add(getString(R.string.session_group_duration_days, days));
		if (hours > 0) parts.add(getString(R.string.session_group_duration_hours, hours));
		if (mins > 0) parts.add(getString(R.string.session_group_duration_minutes, mins));
		return TextUtils.join(" ", parts);
	}

	private String formatPrice(SessionGroup group)
	{
		// Percent groups pass false to MoneyFormat.format and add a percent sign; other groups
		// pass true.
		if (group.isPercent())
			return MoneyFormat.format(requireContext(), group.price, false) + "%";

		return MoneyFormat.format(requireContext(), group.price, true);
	}

	private String formatReason(SessionGroup group)
	{
		// The literal comes first in each equals call, so a null reason falls through to the
		// generic text. A low_balance reason includes the formatted amount.
		if ("low_balance".equals(group.unavailableReason))
			return getString(R.string.session_group_low_balance,
					MoneyFormat.format(requireContext(), group.lowBalanceAmount, true));

		if ("prepaid_active".equals(group.unavailableReason))
			return getString(R.string.session_group_prepaid_active);

		return getString(R.string.session_group_unavailable);
	}

	private int dpToPx(int value)
	{
		// Scales dp by the display density and rounds; for example, 12dp at density 2.75 gives
		// 33px.
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	/**
	 * Returns fallback when the theme lacks the attribute. A resource reference is looked up as a
	 * colour; otherwise the raw data is used as the colour value.
	 */
	private int resolveThemeColor(int attr, int fallback)
	{
		final var value = new TypedValue();
		if (!requireContext().getTheme().resolveAttribute(attr, value, true))
			return fallback;

		if (value.resourceId != 0)
			return ContextCompat.getColor(requireContext(), value.resourceId);

		return value.data;
	}

	private static int withAlpha(int color, int alpha)
	{
		// Keeps the RGB bits and replaces the alpha byte; & binds tighter than |. An alpha of 26
		// out of 255 is about 10% opacity.
		return color & 0xffffff | (alpha << 24);
	}

	private GradientDrawable createRoundedBox(int color, int strokeWidth, int strokeColor)
	{
		var box = new GradientDrawable();
		box.setColor(color);
		box.setStroke(strokeWidth, strokeColor);
		box.setCornerRadius(dpToPx(8));
		return box;
	}

	private void openSession()
	{
		// Returns early and leaves the dialog open when nothing is selected or when
		// checkServiceConnected returns false.
		if (selectedGroupId == null || !checkServiceConnected()) return;

		try
		{
			service.selectGroup(selectedGroupId);
		}
		catch (RemoteException ex)
		{
			// A failed remote call is only printed, and the dialog still dismisses.
			ex.printStackTrace();
		}

		dismiss();
	}

	private void updateSelection()
	{
		for (int i = 0; i < groupViews.size(); ++i)
		{
			var group = (SessionGroup)groups.get(i);
			var groupView = (View)groupViews.get(i);
			// Index i pairs each group with its row, which works only because onCreateView built
			// both lists in the same order.
			groupView.setSelected(selectedGroupId != null && selectedGroupId == group.id);
		}

		// Guards against a call made before onCreateView has found the button.
		if (openSessionButton != null)
			openSessionButton.setEnabled(selectedGroupId != null);
	}
}
