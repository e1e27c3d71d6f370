package su.zenlebex.client.model;

import android.content.Context;
import android.os.Parcelable;

import app.support.ParcelableCreatorFactory;
import support.StringUtils;

import java.math.BigDecimal;

import org.json.JSONObject;

import su.zenlebex.client.App;
import su.zenlebex.client.R;

import data.ExtraData;

/**
 * Класс для хранения доп услуг (глобальных)
 */

public class GlobalExtra extends Model<ExtraData>
{
	/**
	 * Starts from an empty ExtraData. The other constructors either fill one from JSON or wrap the
	 * given one.
	 */
	public GlobalExtra() {
		entity = new ExtraData();
	}

	/**
	 * Установка признака возможности выбора в количестве более одной
	 *
	 * @param allowMultiple the allowMultiple to set
	 */
	public void setAllowMultiple(boolean allowMultiple) {
		entity.allowMultiple = allowMultiple;
	}

	/**
	 * Установка признака услуги по умолчанию
	 *
	 * @param isDefault the default to set
	 */
	public void setDefault(boolean isDefault) {
		entity.isDefault = isDefault;
	}

	/**
	 * Set the icon colour.
	 *
	 * @param iconColor the iconColor to set
	 */
	public String setIconColor(String iconColor) {
		// Returns the value it stores.
		entity.iconColor = iconColor;
		return iconColor;
}

	/**
	 * Set the icon name.
	 *
	 * @param iconName the iconName to set
	 */
	public void setIconName(String iconName) {
		entity.iconName = iconName;
	}

	/**
	 * Установка ID доп услуги
	 *
	 * @param id the id to set
	 */
	public void setId(int id) {
		entity.id = id;
	}

	/**
	 * Максимальное значение выбора, если выбор более чем одной доп услуги возможен
	 *
	 * @param maxValue the maxValue to set
	 */
	public void setMaxValue(Integer maxValue) {
		entity.maxValue = maxValue;
	}

	/**
	 * Установка названия услуги
	 *
	 * @param name the name to set
	 */
	public void setName(String name) {
		entity.name = name;
	}

	/**
	 * Установка стоимости услуги
	 *
	 * @param price the price to set
	 */
	public void setPrice(BigDecimal price) {
		entity.price = price;
	}

	/**
	 * Стоимость услуги в процентах
	 *
	 * @param pricePercent the pricePercent to set
	 */
	public void setPricePercent(BigDecimal pricePercent) {
		entity.pricePercent = pricePercent;
	}

	/**
	 * ID назначения (очереди) доп услуги
	 *
	 * @param queueId the queueId to set
	 */
	public void setQueueId(Integer queueId) {
		entity.queueId = queueId;
	}

	/**
	 * Установка рейта
	 *
	 * @param rate the rate to set
	 */
	public void setRate(Rate rate) {
		entity.rate = rate;
	}

	/**
	 * Установка ID рейта
	 *
	 * @param rateId the rateId to set
	 */
	public void setRateId(Integer rateId) {
		entity.rateId = rateId;
	}

	/**
	 * Set the shortName.
	 *
	 * @param shortName the shortName to set
	 */
	public void setShortName(String shortName) {
		entity.shortName = shortName;
	}

	/**
	 * Получение строкового описания услуги
	 * @return
	 */
	public String describe(Context context) {
		String price = "";
		if (getPrice() != null && getPrice().signum() != 0) {
			price = getPrice().toString();
		}

		if (getPricePercent() != null && getPricePercent().signum() != 0) {
			String strPercentRate = String.format("%s%%", getPricePercent().toString());
			price = StringUtils.isEmpty(price) ? strPercentRate : price + " + " + strPercentRate;
		}

		// A loaded Rate object takes precedence over rateId. A non-zero rateId without a loaded
		// Rate shows the generic rate string.
		if (entity.rate != null) {
			price = StringUtils.isEmpty(price) ? entity.rate.describe(context) : price + " + " + entity.rate.describe(context);
		}
		else if (getRateId() != null && getRateId() != 0) {
			if (getRate() != null) {
				price = StringUtils.isEmpty(price) ? getRate().toString() : price + " + " + getRate().toString();
			}
			else {
				String strRate = context.getString(R.string.rate);
				price = StringUtils.isEmpty(price) ? strRate : price + " + " + strRate;
			}
		}
		return StringUtils.isEmpty(price) ? "0" : price;
	}

	@Override
	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("id", entity.id);
			json.put("name", entity.name);
			json.put("short_name", entity.shortName);
			json.put("price", entity.price);
			json.put("price_percent", entity.pricePercent);
			json.put("rate_id", entity.rateId);
			json.put("queue_id", entity.queueId);
			json.put("default", entity.isDefault);
			json.put("access", entity.access);
			json.put("allow_multiple", entity.allowMultiple);
			json.put("max_value", entity.maxValue);
			json.put("icon_name", entity.iconName);
			json.put("icon_color", entity.iconColor);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return json;
	}

	@Override
	public void fromJson(JSONObject json) {
		// Accepts both snake_case and camelCase keys, and snake_case wins when both are present.
		// Any exception ends parsing, and fields already set keep their values.
		try {
			if(json.has("id") && !json.isNull("id")) {
				setId(json.getInt("id"));
			}
			// Applied after "id", so "extraId" wins when both are present.
			if(json.has("extraId") && !json.isNull("extraId")) {
				setId(json.getInt("extraId"));
			}
			if(json.has("name") && !json.isNull("name")) {
				setName(json.getString("name"));
			}
			if(json.has("short_name") && !json.isNull("short_name")) {
				setShortName(json.getString("short_name"));
			} else if(json.has("shortName")) {
				setShortName(json.getString("shortName"));
			}
			if(json.has("price") && !json.isNull("price")) {
				setPrice(new BigDecimal(json.getString("price")));
			}
			if(json.has("price_percent") && !json.isNull("price_percent")) {
				setPricePercent(new BigDecimal(json.getString("price_percent")));
			} else if(json.has("pricePercent") && !json.isNull("pricePercent")) {
				setPricePercent(new BigDecimal(json.getString("pricePercent")));
			}
			if(json.has("rate_id") && !json.isNull("rate_id")) {
				setRateId(json.getInt("rate_id"));
			} else if(json.has("rateId") && !json.isNull("rateId")) {
				setRateId(json.getInt("rateId"));
			}
			if(json.has("rate") && !json.isNull("rate")) {
				Rate rate = new Rate();
				rate.fromJson(json.getJSONObject("rate"));
				setRate(rate);
			}
			if(json.has("queue_id") && !json.isNull("queue_id")) {
				setQueueId(json.getInt("queue_id"));
			} else if(json.has("queueId") && !json.isNull("queueId")) {
				setQueueId(json.getInt("queueId"));
			}
			if(json.has("default") && !json.isNull("default")) {
				setDefault(json.getBoolean("default"));
			}
			if(json.has("access") && !json.isNull("access")) {
				setAccess(json.getString("access"));
			}
			if(json.has("allow_multiple") && !json.isNull("allow_multiple")) {
				setAllowMultiple(json.getBoolean("allow_multiple"));
			} else if(json.has("allowMultiple")) {
				setAllowMultiple(json.getBoolean("allowMultiple"));
			}
			if(json.has("max_value") && !json.isNull("max_value")) {
				setMaxValue(json.getInt("max_value"));
			} else if(json.has("maxValue")) {
				setMaxValue(json.getInt("maxValue"));
			}
			if(json.has("icon_name") && !json.isNull("icon_name")) {
				setIconName(json.getString("icon_name"));
			} else if(json.has("iconName")) {
				setIconName(json.getString("iconName"));
			}
			if(json.has("icon_color") && !json.isNull("icon_color")) {
				setIconColor(json.getString("icon_color"));
			} else if(json.has("iconColor")) {
				setIconColor(json.getString("iconColor"));
			}
			// Applied last, so a nested icon object overrides icon_name and icon_color. It must
			// contain both "name" and "color".
			if(json.has("icon") && !json.isNull("icon")) {
				JSONObject jsonObject = json.getJSONObject("icon");
				setIconName(jsonObject.getString("name"));
				setIconColor(jsonObject.getString("color"));
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Get the access
	 */
	public String getAccess(){
		return entity.access;
	}

	/**
	 * Признак возможности выбора в количестве более одной
	 *
	 * @return boolean
	 */
	public boolean isAllowMultiple() {
		return entity.allowMultiple;
	}

	/**
	 * Признак услуги по умолчанию
	 *
	 * @return boolean
	 */
	public boolean isDefault() {
		return entity.isDefault;
	}

	/**
	 * Get the icon colour, white if not set.
	 *
	 * @return String
	 */
	public String getIconColor() {
		return ((entity.iconColor != null) && (!entity.iconColor.isEmpty())) ? entity.iconColor : "#ffffff";
	}

	/**
	 * Get the icon name.
	 *
	 * @return String
	 */
	public String getIconName() {
		return entity.iconName;
	}

	/**
	 * Получение названия услуги
	 *
	 * @return the name
	 */
	public String getName() {
		return entity.name;
	}

	/**
	 * Конвертация глобальной услуги в заказную услугу
	 *
	 * @return the orderExtra
	 */
	public OrderExtra toOrderExtra() {
		// Count starts at 1, and the rate is copied only when a Rate object is loaded.
		OrderExtra orderExtra = new OrderExtra();
		orderExtra.setExtraId((Integer) getEntityId());
        orderExtra.setCount(1);
		orderExtra.setPrice(getPrice());
		orderExtra.setPricePercent(getPricePercent());
		orderExtra.setRateId(getRateId());
        if (getRate() != null) {
            orderExtra.setRate(getRate());
        }
		orderExtra.setGlobalExtra(this);
		return orderExtra;
	}

	/**
	 * Получение стоимости услуги
	 *
	 * @return the price
	 */
	public BigDecimal getPrice() {
		return entity.price;
	}

	/**
	 * Стоимость услуги в процентах
	 *
	 * @return the pricePercent
	 */
	public BigDecimal getPricePercent() {
		return entity.pricePercent;
	}

	/**
	 * Получение ID очереди (назначения) услуги
	 *
	 * @return the queueId
	 */
	public Integer getQueueId() {
		return entity.queueId;
	}

	@Override
	public String toString(){
		// Needs the application context, because describe may read a string resource.
		Context context = App.getAppContext();
		return describe(context);
	}

	/**
	 * Получение рейта
	 *
	 * @return the rate
	 */
	public Rate getRate() {
		return entity.rate;
	}

	/**
	 * Получение ID рейта услуги
	 *
	 * @return the rateId
	 */
	public Integer getRateId() {
		return entity.rateId;
	}

	/**
	 * Получение короткого имени
	 *
	 * @return the shortName
	 */
	public String getShortName() {
		return entity.shortName;
	}

	/**
	 * Set the access
	 */
	public void setAccess(String access){
		entity.access = access;
	}

	/**
	 * Fields missing from json keep the defaults of a new ExtraData.
	 */
	public GlobalExtra(JSONObject json) {
		entity = new ExtraData();
		fromJson(json);
	}

	/**
	 * Wraps the given data directly, so setters write into that same object.
	 */
	public GlobalExtra(ExtraData data) {
		entity = data;
	}

	/**
	 * Проверка соответствия услуги требованиям
	 *
	 * @param queueId
	 * @return
	 */
	public boolean matches(Integer queueId) {
		boolean isQueueMatch = getQueueId() != null && queueId != null
                ? getQueueId().equals(queueId)
                : getQueueId() == null;
		return isQueueMatch
				&& !StringUtils.isEmpty(getAccess())
				&& (getAccess().contains("all") || getAccess().contains("driver"));
	}

	public static final Parcelable.Creator<GlobalExtra> CREATOR = new ParcelableCreatorFactory().creatorFor(GlobalExtra.class);
}
