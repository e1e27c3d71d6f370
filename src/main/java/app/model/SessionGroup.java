/*
 * Plain holder for one tariff group. parseList fills it from a JSON array, and three string checks
 * on type and payment read it. Every field is public except payment, which only parseList sets.
 */
package app.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A tariff group of a paid work session, from REQUEST_SESSION_INIT's "groups". type is "hour",
 * "day", "month", "percent" or "fix"; payment is "prepaid" or "postpaid".
 */
public class SessionGroup
{
	public int id;
	public String name;
	public String type;
	public double price;
	public double lowBalanceAmount;
	public int prepayMinutes;
	public boolean available;
	public String unavailableReason;
	private String payment;

	public boolean isPercent()
	{
		// The literal comes first, so a null type gives false instead of throwing.
		return "percent".equals(type);
	}

	public boolean isPrepaid()
	{
		return "prepaid".equals(payment);
	}

	public boolean isPostpaid()
	{
		return "postpaid".equals(payment);
	}

	/**
	 * A null array gives an empty list. Groups without "available" count as available.
	 */
	public static List<SessionGroup> parseList(JSONArray array)
	{
		List<SessionGroup> groups = new ArrayList<>();
		for (int i = 0; array != null && i < array.length(); i++)
		{
			JSONObject json = array.optJSONObject(i);
			// An element that is not an object, such as a number or null, is skipped rather than
			// becoming an empty group.
			if (json == null)
				continue;
			SessionGroup group = new SessionGroup();
			group.id = json.optInt("id");
			group.name = json.optString("name", "");
			group.type = json.optString("type", "");
			group.payment = json.optString("payment", "");
			// A missing number becomes 0, so a group without "price" is parsed as free.
			group.price = json.optDouble("price", 0);
			group.lowBalanceAmount = json.optDouble("low_balance_amount", 0);
			group.prepayMinutes = json.optInt("prepay_minutes");
			group.available = json.optBoolean("available", true);
			// Unlike the other strings, a missing reason stays null rather than empty.
			group.unavailableReason = json.optString("unavailable_reason", null);
			groups.add(group);
		}
		return groups;
	}
}
