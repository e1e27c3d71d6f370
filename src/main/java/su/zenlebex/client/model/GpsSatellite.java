/*
 * Holds one GPS satellite reading in a SatelliteData entity and converts it to and from JSON under
 * the keys id, usedInFix and signalToNoiseRatio. It is created empty or from a platform
 * GpsSatellite, then read through the getters, and CREATOR lets it pass through Android parcels.
 */
package su.zenlebex.client.model;

import android.os.Parcelable;

import app.support.ParcelableCreatorFactory;

import org.json.JSONException;
import org.json.JSONObject;

import data.SatelliteData;

public class GpsSatellite extends Model<SatelliteData> {

    public GpsSatellite() {
     	entity = new SatelliteData();
    }
    
    public GpsSatellite(android.location.GpsSatellite satellite) {
        entity = new SatelliteData(satellite);
     }
    
    @Override
    public JSONObject toJson() {
    	// Writes the same three keys fromJson reads, so a round trip restores id, fix use and
    	// signal ratio; on a JSONException the partly filled object is still returned.
    	JSONObject json = new JSONObject();
    	try {
			json.put("id", entity.getId());
            json.put("usedInFix", entity.usedInFix);
            json.put("signalToNoiseRatio", entity.signalToNoiseRatio);
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	return json;    	
    }
    
    @Override
    public void fromJson(JSONObject json) {
    	// Absent or null keys leave the entity's current values; a JSONException stops at the
    	// failing key and keeps earlier ones.
    	try {
            if(json.has("id") && !json.isNull("id")) {
                 setId(json.getInt("id"));            
            }
            if(json.has("usedInFix") && !json.isNull("usedInFix")) {
                setUsedInFix(json.getBoolean("usedInFix"));            
           }
            if(json.has("signalToNoiseRatio") && !json.isNull("signalToNoiseRatio")) {
                // JSON numbers come back as double and are narrowed to the float field.
                setSignalToNoiseRatio((float) json.getDouble("signalToNoiseRatio"));            
           }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Get the id.
     *
     * @return the id
     */
    public Integer getSatelliteId() {
        return entity.id;
    }
    
    /**
     * Get the signalToNoiseRatio.
     *
     * @return the signalToNoiseRatio
     */
    public float getSignalToNoiseRatio() {
        return entity.signalToNoiseRatio;
    }
    
    /**
     * Get the usedInFix.
     *
     * @return the usedInFix
     */
    public boolean isUsedInFix() {
        return entity.usedInFix;
    }
    
    /**
     * Set the id.
     *
     * @param id the id to set
     */
    public void setId(int id) {
        entity.id = id;
    }
    
    /**
     * Set the signalToNoiseRatio.
     *
     * @param signalToNoiseRatio the signalToNoiseRatio to set
     */
    public void setSignalToNoiseRatio(float signalToNoiseRatio) {
        entity.signalToNoiseRatio = signalToNoiseRatio;
    }
    
    /**
     * Set the used in fix.
     *
     * @param usedInFix the usedInFix to set
     */
    public void setUsedInFix(boolean usedInFix) {
        entity.usedInFix = usedInFix;
    }

    /**
     * Public static CREATOR that Android needs to rebuild instances from a parcel.
     */
    public static final Parcelable.Creator<GpsSatellite> CREATOR = new ParcelableCreatorFactory().creatorFor(GpsSatellite.class);
}
