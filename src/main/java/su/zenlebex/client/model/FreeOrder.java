/*
 * Builds a free-order record either from a pipe-delimited server line or from its own JSON form,
 * and passes through Android parcels via the shared creator. parseFields splits the line into
 * positional fields and unescapes them. It decodes the price expression in field 2 into amount,
 * discount, margin and percent margin, and computeTotal turns those into total; later fields fill
 * addresses, coordinates, colours, extras and availability. toJson and fromJson write and read the
 * same key set, total included, so a stored order restores without re-parsing the line.
 * updateDistance refreshes dist from a device location.
 */
package su.zenlebex.client.model;

import android.graphics.Color;
import android.location.Location;
import android.os.Parcelable;
import android.util.SparseIntArray;

import app.support.Logger;
import app.support.ParcelableCreatorFactory;
import support.StringUtils;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Класс для организации заказов в СВОБОДНЫЕ с сервера
 */
public class FreeOrder extends ParcelableJsonObject
{
	public Integer id;
	public Integer regionId;
	public boolean abandoned;
	public String margin;
	public String marginPercent;
	public String discount;
	public String amount;
	public BigDecimal total;
	public String src;
	public String dst;
	public String comment;
	public String name;
	public Double extraCost;
	/**
	 * Zero for both lat and lon is treated by updateDistance as having no coordinates, so such an
	 * order keeps its stored dist.
	 */
	public float lat = 0;
	public float lon = 0;
	public float dist = 0;
	public String regtime;
    public String service;
    /**
     * Colour ints as returned by Color.parseColor; null means the field was empty, missing or
     * unparsable.
     */
    public Integer foregroundColor = null;
    public Integer backgroundColor = null;
	public String note = "";
	public String counterparty;
	/**
	 * Filled by parseFields from field 14 and by fromJson, both of which append without clearing
	 * the list.
	 */
	public ArrayList<GlobalExtra> extras = new ArrayList<GlobalExtra>();

	/**
	 * Причина, по которой заказ вернулся со статусом недоступен
	 */
	public String unavailableReason = "";
	/**
	 * Defaults to empty, and setUnavailableMessage maps null to empty, in the same way as for
	 * unavailableReason.
	 */
	public String unavailableMessage = "";

	public FreeOrder() {
	}

	/**
	 * Hands the argument to the inherited fromJsonString rather than to parseFields; pipe-format
	 * lines go through the three-argument constructor.
	 */
	public FreeOrder(String line) {
		fromJsonString(line);
	}

	/**
	 * With create false the object stays empty; globalExtras is only read when field 14 is
	 * present.
	 */
	public FreeOrder(String line, boolean create, List<GlobalExtra> globalExtras) {
		if(create) {
			parseFields(line, globalExtras);
		}
	}

	/**
	 * The first character is the sign, and a term containing % is read as a percent of sum after
	 * stripping its first and last characters, so % must be last. Example: sum 500 and +10% give
	 * 10.0 / 100 = 0.1, times 500 = 50.0; -20 gives -20.
	 */
	private BigDecimal parsePercentOrValue(BigDecimal sum, String object) {
		char signSymbol = object.charAt(0);
		BigDecimal answer; 
		if (object.contains("%")) {
			Double percent = Double.valueOf(object.substring(1, object.length() - 1));
			BigDecimal factor = BigDecimal.valueOf(percent).divide(BigDecimal.valueOf(100));
			answer = sum.multiply(factor);
		} else {
			answer = new BigDecimal(object.substring(1));						
		}		
		return signSymbol == '-' ? answer.negate() : answer;
	}
	
	/**
	 * Получение итоговой суммы заказа с учетом скидки / наценки
	 *
	 * @return the sum
	 */
	public BigDecimal getTotal() {
		// Returns the value last set by computeTotal or fromJson; setAmount, setDiscount and
		// setMargin do not recompute it.
		return total;
	}

	public String getUnavailableMessage() {
		return unavailableMessage;
	}

	public boolean isAbandoned() {
		return abandoned;
	}

	/**
	 * Заказ доступен, если причина недоступности не указана
	 */
	public boolean isAvailable() {
		// Any non-empty reason, home included, makes the order unavailable.
		return StringUtils.isEmpty(unavailableReason);
	}

	public boolean isHome() {
		return "home".equals(unavailableReason);
	}

	public void parseFields(String line, List<GlobalExtra> globalExtras) {
		// Fields are positional: 0 id, 1 regionId, 2 price expression and 3 src are read without a
		// length check, while every later field is guarded by params.length.
		String[] params = line.split("\\|");
		for (int i = 0; i < params.length; i++) {
			params[i] = params[i].replace("\\u007C", "|");
			params[i] = params[i].replace("\\u003B", ";");
		}
		Logger.log("FreeOrder", "Создаем свободный заказ по строке " + line + " кол-во параметров: " + params.length + " " + Arrays.toString(params));
		id = Integer.parseInt(params[0]);
		regionId = Integer.parseInt(params[1]);
		// The expression has the form amount-discount+margin+percent, each suffix optional; the +
		// split runs first, so the - split only sees the leading part. Example: 500-20+50+10%
		// gives marginPercent 10%, margin 50, then amount 500 and discount 20.
		String marginStr = params[2];
		if (marginStr.contains("+")) {
			String[] ss = marginStr.split("\\+");
			if(ss.length > 2){
				marginPercent = ss[2];
			}
			// A percentage in the second + slot goes to marginPercent, replacing any third slot; a
			// plain number goes to margin.
			if (ss[1].contains("%")) {
				marginPercent = ss[1];
			} else {
				margin = ss[1];
			}
			marginStr = ss[0];
		}

		if(marginStr.contains("-")){
			String[] ss = marginStr.split("-");
			marginStr = ss[0];
			this.discount = ss[1];
		}

		amount = marginStr;
		// An empty amount, as when the expression is -20, keeps the raw field text as amount and
		// leaves total unset; otherwise total is computed here from amount, discount and margins.
		if(StringUtils.isEmpty(amount)){
			amount = params[2];
		} else {
			computeTotal();
		}

		src = params[3];
		dst = params.length > 4 ? params[4] : "";
		comment = params.length > 5 ? params[5] : "";
		name = params.length > 6 ? params[6] : "";
		if (params.length > 7) {
			// A bad or missing coordinate is only logged; if lon fails after lat parsed, lat keeps
			// its new value while lon stays 0.
			try {
				lat = Float.parseFloat(params[7]);
				lon = Float.parseFloat(params[8]);
			} catch (Exception e) {
				Logger.log("FreeOrder", "FreeOrderModel empty lat lon");
			}
		}
		regtime = params.length > 9 ? params[9] : "";
		service = params.length > 10 ? params[10] : "";
		// Field 11 is parsed outside any try, so a non-numeric value ends parseFields with a
		// NumberFormatException.
		extraCost = params.length > 11 ? Double.parseDouble(params[11]) : null;
		foregroundColor = null;
		if(params.length > 12 &&!StringUtils.isEmpty(params[12])){
			try {
				// Unparsable colour text is ignored, leaving the colour null.
				foregroundColor = Color.parseColor(params[12]);
			} catch (Exception e){
			}
		}
		backgroundColor = null;
		if(params.length > 13 &&!StringUtils.isEmpty(params[13])){
			try {
				backgroundColor = Color.parseColor(params[13]);
			} catch (Exception e){
			}
		}
		if(params.length > 14){
			try {
				// Field 14 lists id x count pairs joined by commas, e.g. 3x2,5x1 maps id 3 to 2
				// and id 5 to 1; empty items are skipped.
				String[] items = params[14].split(",");

				List<String> shortNames = new ArrayList<String>();
				SparseIntArray extraIds = new SparseIntArray();
				for(String item : items){
					if(item.isEmpty()){
						continue;
					}
					String[] pair = item.split("x");
					extraIds.append(Integer.parseInt(pair[0]), Integer.parseInt(pair[1]));
				}

				for(GlobalExtra extra : globalExtras){
					// Ids absent from the list read as 0 from SparseIntArray, so only listed
					// global extras are added; a count of 2 for short name B yields the label B
					// x2, and a count of 1 yields just B.
					int count = extraIds.get(((Integer) extra.getEntityId()).intValue());
					if(count > 0){
						extras.add(extra);
					}
					if(count == 1){
						shortNames.add(extra.getShortName());
					} else if(count > 1){
						shortNames.add(String.format(Locale.ENGLISH, "%s x%d", extra.getShortName(), count));
					}
				}

				// Any exception in this block is printed and parsing continues with field 15,
				// leaving comment without the labels.
				comment += String.format(" %s", StringUtils.join(shortNames, ", "));
			} catch(Exception e) {
				e.printStackTrace();
			}
		}

		if (params.length > 15) {
            counterparty = params[15];
        }
		if(params.length > 16 && !StringUtils.isEmpty(params[16])){
			// Only the exact text True sets abandoned; any other non-empty value clears it, and an
			// empty field leaves it unchanged.
			abandoned = params[16].equals("True");
		}

		if(params.length > 17 && !StringUtils.isEmpty(params[17])){
			note = params[17];
		}

		// Missing trailing fields leave both availability strings empty, so the order counts as
		// available.
		unavailableReason = params.length > 18 ? params[18] : "";
		unavailableMessage = params.length > 19 ? params[19] : "";
	}

	/**
	 * Установка признака брошенного заказа
	 *
	 * @param abandoned the abandoned to set
	 */
	public void setAbandoned(boolean abandoned) {
		this.abandoned = abandoned;
	}

	/**
	 * Установка суммы заказа
	 *
	 * @param amount the amount to set
	 */
	public void setAmount(String amount) {
		this.amount = amount;
	}

	/**
	 * Установка цвета фона строки
	 *
	 * @param backgroundColor цвет
	 */
	public void setBackgroundColor(Integer backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/**
	 * Установка комментария
	 *
	 * @param comment комментарий
	 */
	public void setComment(String comment) {
		this.comment = comment;
	}

	public void setCounterparty(String counterparty) {
		this.counterparty = counterparty;
	}

	/**
	 * Установка скидки (строкой)
	 *
	 * @param discount the discount to set
	 */
	public void setDiscount(String discount) {
		this.discount = discount;
	}

	/**
	 * Установка расстояния
	 *
	 * @param dist расстояние в метрах
	 */
	public void setDistance(float dist) {
		this.dist = dist;
	}

	/**
	 * Обновление расстояния на основании текущей позиции
	 * @param current
	 */
	public void updateDistance(Location current){
		// Skips when no location is given or both coordinates are 0, leaving the previous dist in
		// place.
		if(current == null || (this.lat == 0 && this.lon == 0)){
			return;
		}
		Location target = new Location("");
		target.setLatitude(this.lat);
		target.setLongitude(this.lon);
		// distanceTo gives metres, the unit setDistance documents.
		setDistance(current.distanceTo(target));
	}

	/**
	 * Установка адреса назначения заказа
	 *
	 * @param dst the dst to set
	 */
	public void setDst(String dst) {
		this.dst = dst;
	}

	/**
	 * Установка цвета текста строки
	 *
	 * @param foregroundColor цвет
	 */
	public void setForegroundColor(Integer foregroundColor) {
		this.foregroundColor = foregroundColor;
	}

	/**
	 * Установка номера заказа
	 *
	 * @param id the id to set
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * Установка широты
	 *
	 * @param lat широта
	 */
	public void setLat(float lat) {
		this.lat = lat;
	}

	/**
	 * Установка долготы
	 *
	 * @param lon долгота
	 */
	public void setLon(float lon) {
		this.lon = lon;
	}

	/**
	 * Установка наценки (строкой)
	 *
	 * @param margin the margin to set
	 */
	public void setMargin(String margin) {
		this.margin = margin;
	}

	@Override
	public JSONObject toJson() {
		// A null value passed to put removes the key, so null fields are simply absent; total goes
		// out as a plain string to keep its exact decimal digits.
		JSONObject json = new JSONObject();
		try {
			json.put("id", id);
			json.put("region_id", regionId);
			json.put("margin", margin);
			json.put("marginPercent", marginPercent);
			json.put("discount", discount);
			json.put("amount", amount);
			json.put("src", src);
			json.put("dst", dst);
			json.put("comment", comment);
			json.put("name", name);
			json.put("lat", lat);
			json.put("lon", lon);
			json.put("dist", dist);
			json.put("regtime", regtime);
			json.put("service", service);
			json.put("backgroundColor", backgroundColor);
			json.put("foregroundColor", foregroundColor);
			json.put("counterparty", counterparty);
			json.put("isAbandoned", abandoned);
			json.put("unavailableReason", unavailableReason);
			json.put("unavailableMessage", unavailableMessage);
			json.put("note", note);
			json.put("extraCost", extraCost);
			json.put("total", total == null ? null : total.toPlainString());
			// The raw list is put first and then replaced by an array of each extra's own JSON,
			// the shape the GlobalExtra JSON constructor reads in fromJson.
			json.put("extras", extras);
			if(extras != null) {
				JSONArray items = new JSONArray();
				for (GlobalExtra extra : extras) {
					items.put(extra.toJson());
				}
				json.put("extras", items);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Установка наценки (процент)
	 *
	 * @param marginPercent the marginPercent to set
	 */
	public void setMarginPercent(String marginPercent) {
		this.marginPercent = marginPercent;
	}

	/**
	 * Установка имени
	 *
	 * @param name the name to set
	 */
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Установка региона заказа
	 *
	 * @param regionId the regionId to set
	 */
	public void setRegionId(Integer regionId) {
		this.regionId = regionId;
	}

	@Override
	public void fromJson(JSONObject json) {
		// Each key is applied only when present and non-null, so absent keys keep current values;
		// a JSONException stops at that key but keeps fields set before it, and total is restored
		// as stored, not recomputed.
		try {
			if(json.has("id") && !json.isNull("id")) {
				setId(json.getInt("id"));
			}
			if(json.has("region_id") && !json.isNull("region_id")) {
				setRegionId(json.getInt("region_id"));
			}
			if(json.has("margin") && !json.isNull("margin")) {
				setMargin(json.getString("margin"));
			}
			if(json.has("marginPercent") && !json.isNull("marginPercent")) {
				setMarginPercent(json.getString("marginPercent"));
			}
			if(json.has("discount") && !json.isNull("discount")) {
				setDiscount(json.getString("discount"));
			}
			if(json.has("amount") && !json.isNull("amount")) {
				setAmount(json.getString("amount"));
			}
			if(json.has("src") && !json.isNull("src")) {
				setSrc(json.getString("src"));
			}
			if(json.has("dst") && !json.isNull("dst")) {
				setDst(json.getString("dst"));
			}
			if(json.has("comment") && !json.isNull("comment")) {
				setComment(json.getString("comment"));
			}
			if(json.has("name") && !json.isNull("name")) {
				setName(json.getString("name"));
			}
			if(json.has("lat") && !json.isNull("lat")) {
				setLat((float) json.getDouble("lat"));
			}
			if(json.has("lon") && !json.isNull("lon")) {
				setLon((float) json.getDouble("lon"));
			}
			if(json.has("dist") && !json.isNull("dist")) {
				setDistance((float) json.getDouble("dist"));
			}
			if(json.has("regtime") && !json.isNull("regtime")) {
				setRegtime(json.getString("regtime"));
			}
			if(json.has("service") && !json.isNull("service")) {
				setService(json.getString("service"));
			}
			if(json.has("backgroundColor") && !json.isNull("backgroundColor")) {
				setBackgroundColor(json.getInt("backgroundColor"));
			}
			if(json.has("foregroundColor") && !json.isNull("foregroundColor")) {
				setForegroundColor(json.getInt("foregroundColor"));
			}
			if(json.has("counterparty") && !json.isNull("counterparty")) {
				setCounterparty(json.getString("counterparty"));
			}
			if(json.has("isAbandoned") && !json.isNull("isAbandoned")) {
				setAbandoned(json.getBoolean("isAbandoned"));
			}
			if(json.has("unavailableReason") && !json.isNull("unavailableReason")) {
				setUnavailableReason(json.getString("unavailableReason"));
			}
			if(json.has("unavailableMessage") && !json.isNull("unavailableMessage")) {
				setUnavailableMessage(json.getString("unavailableMessage"));
			}
			if(json.has("note") && !json.isNull("note")) {
				note = json.getString("note");
			}
			if(json.has("extraCost") && !json.isNull("extraCost")) {
				extraCost = json.getDouble("extraCost");
			}
			if(json.has("total") && !json.isNull("total")) {
				total = new BigDecimal(json.getString("total"));
			}
			if(json.has("extras") && !json.isNull("extras")) {
				JSONArray extraJsonArray = json.getJSONArray("extras");
				for(int i = 0; i < extraJsonArray.length(); i++){
					extras.add(new GlobalExtra(extraJsonArray.getJSONObject(i)));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Установка время регистрации заказа
	 *
	 * @param regtime the regtime to set
	 */
	public void setRegtime(String regtime) {
		this.regtime = regtime;
	}

	/**
	 * Установка класса услуги
	 *
	 * @param service the service to set
	 */
	public void setService(String service) {
		this.service = service;
	}

	/**
	 * Установка адреса отправки заказа
	 *
	 * @param src the src to set
	 */
	public void setSrc(String src) {
		this.src = src;
	}

	public void setUnavailableMessage(String unavailableMessage) {
		// Null becomes empty, so the stored string is never null after this setter.
		this.unavailableMessage = unavailableMessage == null ? "" : unavailableMessage;
	}

	public void setUnavailableReason(String unavailableReason) {
		// Null becomes empty so isAvailable and isHome never compare against null.
		this.unavailableReason = unavailableReason == null ? "" : unavailableReason;
	}

	/**
	 * Подсчет полной стоимости заказа
	 */
	public void computeTotal() {
		new DecimalFormat("0.#");
		// An empty amount clears total; a non-numeric amount throws NumberFormatException from the
		// BigDecimal constructor.
		if(!StringUtils.isEmpty(amount)){
			total = new BigDecimal(amount);
		} else {
			total = null;
			return;
		}

		// проценты считаются от исходной суммы
		BigDecimal base = total;
		if(!StringUtils.isEmpty(discount)){
			// Discount and margins are stored unsigned, so the sign is prefixed here, and every
			// percent applies to base. Example: amount 500, discount 20, margin 50, marginPercent
			// 10% gives 500 - 20 + 50 + 50 = 580.
			total = total.add(parsePercentOrValue(base, String.format("-%s", discount)));
		}
		if(!StringUtils.isEmpty(margin)){
			total = total.add(parsePercentOrValue(base, String.format("+%s", margin)));
		}
		if(!StringUtils.isEmpty(marginPercent)){
			total = total.add(parsePercentOrValue(base, String.format("+%s", marginPercent)));
		}
	}

	public String getAmount() {
		return amount;
	}

	public Integer getBackgroundColor() {
		return backgroundColor;
	}

	public String getComment() {
		return comment;
	}

	public String getCounterparty() {
		return counterparty;
	}

	public float getDistance() {
		return dist;
	}

	public String getDst() {
		return dst;
	}

	public Integer getForegroundColor() {
		return foregroundColor;
	}

	public Integer getId() {
		return id;
	}

	public float getLat() {
		return lat;
	}

	public float getLon() {
		return lon;
	}

	public String getName() {
		return name;
	}

	public String getRegtime() {
		return regtime;
	}

	public String getService() {
		return service;
	}

	public String getSrc() {
		return src;
	}

	/**
	 * Android needs this public static CREATOR to rebuild the object from a parcel; the factory
	 * builds it for this class.
	 */
	public static final Parcelable.Creator<FreeOrder> CREATOR = new ParcelableCreatorFactory().creatorFor(FreeOrder.class);
}
