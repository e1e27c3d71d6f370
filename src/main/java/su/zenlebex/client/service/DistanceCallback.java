/*
 * Turns a GETDISTANCE reply into a ResultReceiver result: code 0 with the distance under "d" when
 * the JSON holds a finite, non-negative "d", otherwise code 1 with a null bundle.
 */
package su.zenlebex.client.service;

import android.os.Bundle;
import android.os.ResultReceiver;

import app.support.CommandCallback;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

class DistanceCallback extends CommandCallback {
	final ResultReceiver receiver;
	final SkatServiceBinder binder;
	
	DistanceCallback(SkatServiceBinder binder, ResultReceiver receiver) {
		super();
		this.binder = binder;
		this.receiver = receiver;
	}
	
	@Override
    public void onResult(String result, String error, List params) {
		if (error == null && result != null) {
			try {
				final JSONObject r = new JSONObject(result);
				// A missing or non-numeric "d" makes getDouble throw, and the empty catch falls
				// through to the code 1 send.
				final double d = r.getDouble("d");
				if (!Double.isNaN(d) && !Double.isInfinite(d) && d >= 0) {
					final Bundle b = new Bundle();
					b.putDouble("d", d);
					receiver.send(0, b);
					return;
				}
			} catch (JSONException ignore) {
			}
		}
		receiver.send(1, null);
	}
}
