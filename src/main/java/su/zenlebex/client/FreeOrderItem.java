/*
 * Holds one free order, filled in one of three ways: by parsing a pipe-separated line from the
 * service, by fromJson, or through Parcelable via a CREATOR built by ParcelableCreatorFactory. The
 * string constructor reads positional fields. The first four are required, later ones are optional
 * and default to empty strings or null, and the extras field is matched against the supplied
 * GlobalExtra list and summarised into the comment. toJson and fromJson cover the same fifteen
 * keys, and margin, discount, foregroundColor and extras are not part of that JSON form. When
 * isForService is false the constructor leaves every field at its declared default.
 */
package su.zenlebex.client;

import android.graphics.Color;
import android.os.Parcelable;
import android.util.Log;
import android.util.SparseIntArray;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client.model.GlobalExtra;
import su.zenlebex.client.model.ParcelableJsonObject;
import app.support.ParcelableCreatorFactory;
import support.StringUtils;

public class FreeOrderItem extends ParcelableJsonObject {

	@SerializedName("oid")
	public Integer oid;
	@SerializedName("region_id")
	public Integer regionId;
	@SerializedName("amount")
	public String amount;
	@SerializedName("src")
	public String src;
	@SerializedName("dst")
	public String dst;
	@SerializedName("comment")
	public String comment;
	@SerializedName("name")
	public String name;
	/**
	 * Coordinates and distance stay 0 when the source does not provide them.
	 */
	@SerializedName("lat")
	public float lat = 0;
	@SerializedName("lon")
	public float lon;
	@SerializedName("dist")
	public float dist = 0;
	@SerializedName("regtime")
	public String regtime;
	@SerializedName("service")
	public String service;
	/**
	 * Null means no color was given, or the given one failed to parse.
	 */
	@SerializedName("foregroundColor")
	public Integer foregroundColor = null;
	@SerializedName("backgroundColor")
	public Integer backgroundColor = null;
	@SerializedName("extras")
	public ArrayList<GlobalExtra> extras = new ArrayList<>();
	@SerializedName("counterparty")
	public String counterparty;
	@SerializedName("abandonedOrder")
	public Boolean abandonedOrder;

    @SerializedName("margin")
    public String margin;

    @SerializedName("discount")
    public String discount;


    public static final Parcelable.Creator<FreeOrderItem> CREATOR = new ParcelableCreatorFactory().creatorFor(FreeOrderItem.class);

    /**
	 * Разбирает строку свободного заказа, поля которой разделены символом |.
	 */
	public FreeOrderItem(String orderString, boolean isForService, List<GlobalExtra> mapOfExtras) {
		if (isForService) {
			// Список свободных заказов передается цельной строкой, содержимое
			// которой разделено символом |
			String[] order = orderString.split("\\|");
			for (int i = 0; i < order.length; i++) {
				order[i] = order[i].replace("\\u007C", "|");
				order[i] = order[i].replace("\\u003B", ";");
			}
			Log.d("skat", "Создаем свободный заказ по строке " + orderString + " кол-во параметров: " + order.length
					+ " " + Arrays.toString(order));
			// Fields 0 to 3 are required. A non-numeric oid or region_id, or fewer than four
			// fields, throws out of the constructor.
			oid = Integer.parseInt(order[0]);
			regionId = Integer.parseInt(order[1]);
			String amount_str = order[2];

            // The amount may carry a margin after + and a discount after -. For "150-10+20" the +
            // split gives margin "20" and leaves "150-10", then the - split gives discount "10"
            // and amount "150".
            if(amount_str.contains("+")) {
                String[] margin_part = amount_str.split("\\+");
                margin = margin_part[1];
                amount_str = margin_part[0];

            }

            if(amount_str.contains("-")) {
                String[] discount_part = amount_str.split("-");
                amount_str = discount_part[0];
                discount = discount_part[1];

            }

            amount = amount_str;
			src = order[3];
			if (order.length > 4)
				dst = order[4];
			else
				dst = "";
			if (order.length > 5)
				comment = order[5];
			else
				comment = "";
			if (order.length > 6)
				name = order[6];
			else
				name = "";
			if (order.length > 7) {
				try {
					// The catch also covers a line with exactly eight fields: lat is set, reading
					// field 8 throws, and lon keeps its default 0.
					lat = Float.parseFloat(order[7]);
					lon = Float.parseFloat(order[8]);
				} catch (final Exception e) {
					Log.d("skat", "Ошибка парсинга координат на свободном заказе");
				}
			}
			if (order.length > 9)
				regtime = order[9];
			else
				regtime = "";
			if (order.length > 10)
				service = order[10];
			else
				service = "";
			if (order.length > 11) {
				try {
					double waitingTime = Double.parseDouble(order[11]);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
			if (order.length > 12 && !StringUtils.isEmpty(order[12])) {
				try {
					// Color.parseColor accepts strings such as "#FF0000". An unparseable color is
					// logged and the field stays null.
					this.foregroundColor = Color.parseColor(order[12]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				this.foregroundColor = null;
			}
			if (order.length > 13 && !StringUtils.isEmpty(order[13])) {
				try {
					this.backgroundColor = Color.parseColor(order[13]);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				this.backgroundColor = null;
			}
			if (order.length > 14) {
				try {
					List<String> approvedExtras = new ArrayList<>();
					// Parse extras from order
					SparseIntArray counts = new SparseIntArray();
					// Field 14 lists extras as IDxcount pairs separated by commas, so "3x2,5x1"
					// gives counts {3: 2, 5: 1}. Empty items from stray commas are skipped, while
					// a malformed pair aborts the block with extras and comment unchanged.
					for (String index : order[14].split(",")) {
						if (!index.isEmpty()) {
							String[] parts = index.split("x");
							counts.append(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]));
						}
					}
					for (GlobalExtra extra : mapOfExtras) {
						// Every known extra is looked up, and SparseIntArray returns 0 for an
						// absent ID, so extras not named in the order are left out.
						int count = counts.get((Integer) extra.getEntityId());
						if (count > 0) {
							this.extras.add(extra);
						}
						if (count == 1) {
							approvedExtras.add(extra.getName());
						} else if (count > 1) {
							approvedExtras.add(String.format(Locale.ENGLISH, "%s x%d", extra.getName(), count));
						}
					}
					// For the counts above and extras named A (ID 3) and B (ID 5), the comment
					// gains " A x2, B".
					comment = comment + String.format(" %s", StringUtils.join(approvedExtras, ", "));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			if (order.length > 15) {
				counterparty = order[15];
			}

			if (order.length > 16 && !StringUtils.isEmpty(order[16])) {
				// Only the exact text True gives true. Any other non-empty value gives false, and
				// an empty or missing field leaves the value null.
				if (order[16].equals("True")) {
					this.abandonedOrder = true;
				} else {
					this.abandonedOrder = false;
				}
			}

		}
	}

	/**
	 * Метод общий для всех JSON-сериализуемых классов
	 */
	@Override
	public JSONObject toJson() {
		final JSONObject object = new JSONObject();
		try {
			object.put("oid", oid);
			object.put("region_id", regionId);
			object.put("amount", amount);
			object.put("src", src);
			object.put("dst", dst);
			object.put("comment", comment);
			object.put("name", name);
			object.put("lat", lat);
			object.put("lon", lon);
			object.put("dist", dist);
			object.put("regtime", regtime);
			object.put("service", service);
			// JSONObject.put with a null value removes the key, so null fields are absent from the
			// output and the has checks in fromJson skip them.
			object.put("backgroundColor", backgroundColor);
			object.put("counterparty", counterparty);
			object.put("abandonedOrder", abandonedOrder);
		} catch (final JSONException e) {
			e.printStackTrace();
		}
		return object;
	}

	@Override
	public void fromJson(JSONObject object) {
		try {
			// Each key is applied only when present and non-null, so missing keys keep the current
			// value. A wrongly typed value throws JSONException at that key, and the keys after it
			// are not read.
			if (object.has("oid") && !object.isNull("oid")) this.setOid(object.getInt("oid"));
			if (object.has("region_id") && !object.isNull("region_id")) this.setRegionId(object.getInt("region_id"));
			if (object.has("amount") && !object.isNull("amount")) this.setAmount(object.getString("amount"));
			if (object.has("src") && !object.isNull("src")) this.setSrc(object.getString("src"));
			if (object.has("dst") && !object.isNull("dst")) this.setDst(object.getString("dst"));
			if (object.has("comment") && !object.isNull("comment")) this.setComment(object.getString("comment"));
			if (object.has("name") && !object.isNull("name")) this.setName(object.getString("name"));
			// JSON numbers are read as double and narrowed to float, matching the field types.
			if (object.has("lat") && !object.isNull("lat")) this.setLat((float) object.getDouble("lat"));
			if (object.has("lon") && !object.isNull("lon")) this.setLon((float) object.getDouble("lon"));
			if (object.has("dist") && !object.isNull("dist")) this.setDist((float) object.getDouble("dist"));
			if (object.has("regtime") && !object.isNull("regtime")) this.setRegtime(object.getString("regtime"));
			if (object.has("service") && !object.isNull("service")) this.setService(object.getString("service"));
			if (object.has("backgroundColor") && !object.isNull("backgroundColor")) this.setBackgroundColor(object.getInt("backgroundColor"));
			if (object.has("counterparty") && !object.isNull("counterparty")) this.setCounterparty(object.getString("counterparty"));
			if (object.has("abandonedOrder") && !object.isNull("abandonedOrder")) this.setAbandonedOrder(object.getBoolean("abandonedOrder"));
		} catch (final JSONException e) {
			e.printStackTrace();
		}
	}


	public Boolean getAbandonedOrder() {
		return abandonedOrder;
	}

	public Integer getBackgroundColor() {
		return backgroundColor;
	}

	public String getCounterparty() {
		return counterparty;
	}

	public Integer getForegroundColor() {
		return foregroundColor;
	}

	public void setAbandonedOrder(Boolean abandonedOrder) {
		this.abandonedOrder = abandonedOrder;
	}

	public void setAmount(String amount) {
		this.amount = amount;
	}

	public void setBackgroundColor(Integer backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setCounterparty(String counterparty) {
		this.counterparty = counterparty;
	}

	public void setDist(float dist) {
		this.dist = dist;
	}

	public void setDst(String dst) {
		this.dst = dst;
	}

	public void setLat(float lat) {
		this.lat = lat;
	}

	public void setLon(float lon) {
		this.lon = lon;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setOid(Integer oid) {
		this.oid = oid;
	}

	public void setRegionId(Integer region_id) {
		this.regionId = region_id;
	}

	public void setRegtime(String regtime) {
		this.regtime = regtime;
	}

	public void setService(String service) {
		this.service = service;
	}

	public void setSrc(String src) {
		this.src = src;
	}

	public FreeOrderItem() {
	}
}
