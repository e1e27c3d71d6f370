/*
 * Wraps a ClientData entity for an order's client and maps its name, phone and counterparty to and
 * from flat JSON. fromJson merges into the entity, so a later object that carries only a phone
 * updates the phone without wiping the name.
 */
package su.zenlebex.client.model;

import android.os.Parcelable;

import app.support.ParcelableCreatorFactory;
import support.StringUtils;

import entities.ClientData;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The order's client: name, phone and the counterparty (company) that pays, if any.
 */
public class Client extends Model<ClientData> {
    public static final Parcelable.Creator<Client> CREATOR = new ParcelableCreatorFactory().creatorFor(Client.class);

    public Client() {
        entity = new ClientData();
    }

    public Client(ClientData data) {
        entity = data;
    }

    public String getName() {
        return entity.name;
    }

    public String getPhone() {
        return entity.phone;
    }

    public void setPhone(String phone) {
        entity.phone = phone;
    }

    public boolean hasCounterParty() {
        // The emptiness test is left to StringUtils.isEmpty; getCounterPartyName returns the field
        // as it is even when this gives false.
        return !StringUtils.isEmpty(entity.counterparty);
    }

    public String getCounterPartyName() {
        return entity.counterparty;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // org.json drops keys put with null, so an unset field is absent from the JSON, and a
            // later fromJson of that JSON keeps the current value.
            json.put("name", entity.name);
            json.put("phone", entity.phone);
            json.put("counterparty", entity.counterparty);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public void fromJson(JSONObject json) {
        // isNull is true for an absent key and for JSON null, so neither clears a field; only a
        // present, non-null value replaces one.
        entity.name = json.isNull("name") ? entity.name : json.optString("name");
        entity.phone = json.isNull("phone") ? entity.phone : json.optString("phone");
        entity.counterparty = json.isNull("counterparty") ? entity.counterparty : json.optString("counterparty");
    }
}
