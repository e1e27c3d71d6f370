/*
 * Turns a GETDISTANCES reply into one distance per requested destination. The reply's "d" array
 * must be exactly as long as the requested path; each finite, non-negative entry is kept and every
 * other entry becomes -1.0. The filled array goes to the receiver under "d" with code 0. A
 * reported error, a null result, bad JSON or a length mismatch sends code 1 with no bundle.
 */
package su.zenlebex.client.service;

import android.os.Bundle;
import android.os.ResultReceiver;

import app.support.CommandCallback;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class DistancesCallback extends CommandCallback {
	final ResultReceiver receiver;
	final SkatServiceBinder binder;
	final JSONArray requested;
	
	DistancesCallback(SkatServiceBinder binder, JSONArray requested, ResultReceiver receiver) {
		super();
		this.binder = binder;
		this.requested = requested;
		this.receiver = receiver;
	}
	
	@Override
    public void onResult(String result, String error, List params) {
		if (error == null && result != null) {
			try {
				final JSONObject r = new JSONObject(result);
				final JSONArray r_d = r.getJSONArray("d");
				// Example: three requested points with only two distances returned gives code 1,
				// not a partial array.
				if (r_d.length() == requested.length()) {
					final int resultLength = r_d.length();
					final double[] d = new double[resultLength];
					for (int i = 0, s = resultLength; i < s; i++) {
						final double item = r_d.optDouble(i, -1.0);
						// Invalid or missing distances are reported as -1.0
						if (!Double.isNaN(item) && !Double.isInfinite(item) && item >= 0) {
							d[i] = item;
						} else {
							d[i] = -1.0;
						}
					}
					final Bundle b = new Bundle();
					b.putDoubleArray("d", d);
					receiver.send(0, b);
					return;
				}
			} catch (JSONException e) {
			}
		}
		receiver.send(1, null);
	}
}
