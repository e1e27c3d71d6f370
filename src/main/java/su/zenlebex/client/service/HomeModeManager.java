/*
 * Tracks the home-mode state reported by the server and offers requests to read it, set it by
 * point or district, force it for an order, and cancel it. Each request goes through sendRequest
 * as a JSON command with a 15-second timeout. forwardResponse turns the reply into either a
 * HomeState, which is stored, broadcast and posted to the caller's HomeCallback, or an error
 * triple posted to that callback. Unsolicited HOME commands arrive through onCommand, update the
 * same state and show a notice when the mode was switched off. errorMessage converts an error
 * triple into a localized string.
 */
package su.zenlebex.client.service;

import android.content.Context;
import android.os.Bundle;
import android.os.RemoteException;

import app.support.CommandCallback;
import app.support.Logger;
import support.StringUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client.R;
import su.zenlebex.client.model.HomeState;
import su.zenlebex.client.model.SkatCommand;

/**
 * The constructor registers this class with service.commandCallbacks so that onCommand receives
 * HOME commands.
 */
public class HomeModeManager extends su.zenlebex.client.service.CommandCallback.Stub {

    private final SkatService service;
    /**
     * Holds the latest known state. It is null before the first reply and after clearState, and it
     * is read and written only under this instance's lock.
     */
    private HomeState state = null;
    private final static String TAG = "HomeModeManager";

    public HomeModeManager(SkatService service) {
        this.service = service;
        service.commandCallbacks.register(this);
    }

    /**
     * Only the assignment is locked. Logging and the SkatServiceState broadcast run outside the
     * lock, so the broadcast never holds up getState. A null state is broadcast too, which is how
     * clearState reports the reset.
     */
    private void updateState(HomeState state) {
        synchronized (this) {
            this.state = state;
        }
        Logger.info(TAG, "state: " + state);
        Bundle bdl = new Bundle();
        bdl.putParcelable("state", state);
        service.stateBroadcaster.broadcast("SkatServiceState", 14, bdl, true);
    }

    /**
     * A null callback is ignored. The call is posted to service.handler, so it runs later on that
     * handler's thread rather than on the caller's. A RemoteException is logged and dropped.
     */
    private void postError(final HomeCallback callback, final String type, final String code, final String message) {
        if (callback == null) {
            return;
        }

        service.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onHomeMessage(type, code, message);
                } catch (RemoteException re) {
                    Logger.exception(TAG, re);
                }
            }
        });
    }

    /**
     * Follows the same delivery rules as postError, but for a successful state.
     */
    private void postState(final HomeCallback callback, final HomeState state) {
        if (callback == null) {
            return;
        }

        service.handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    callback.onHomeState(state);
                } catch (RemoteException re) {
                    Logger.exception(TAG, re);
                }
            }
        });
    }

    /**
     * The message argument is parsed as JSON for the radius, limit and order cases. Text that is
     * empty or not valid JSON falls back to that case's generic string. A null type maps to the
     * unknown-error string, and the code argument is not read.
     */
    public static String errorMessage(Context ctx, String type, String code, String message) {
        JSONObject json = parseJson(message);
        int maxRadius;
        int radiusStep;
        long resetsAt;

        switch (type == null ? "" : type) {
            case "homeerr:disabled":
                return ctx.getString(R.string.home_error_disabled);

            case "homeerr:type":
                return ctx.getString(R.string.home_error_type);

            case "homeerr:region":
                return ctx.getString(R.string.home_error_region);

            case "homeerr:params":
                return ctx.getString(R.string.home_error_params);

            case "homeerr:nogeom":
                return ctx.getString(R.string.home_error_nogeom);

            // Both values must be positive. Example: max_radius 5000 and radius_step 500 format as
            // (500, 5000, 500). A step of 8000 with the same maximum is clamped, giving (5000,
            // 5000, 5000).
            case "homeerr:radius":
                maxRadius = json != null ? json.optInt("max_radius", 0) : 0;
                radiusStep = json != null ? json.optInt("radius_step", 0) : 0;
                if (maxRadius > 0 && radiusStep > 0) {
                    return ctx.getString(R.string.home_error_radius_range, Math.min(radiusStep, maxRadius), maxRadius, Math.min(radiusStep, maxRadius));
                }
                return ctx.getString(R.string.home_error_radius);

            case "homeerr:onorder":
                return ctx.getString(R.string.home_error_onorder);

            case "homeerr:active":
                return ctx.getString(R.string.home_error_active);

            // resets_at is treated as seconds since the epoch. It is multiplied by 1000 and shown
            // as HH:mm in the default locale and time zone.
            case "homeerr:limit":
                resetsAt = json != null ? json.optLong("resets_at", 0) : 0;
                if (resetsAt > 0) {
                    SimpleDateFormat fmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
                    return ctx.getString(R.string.home_error_limit_until, fmt.format(new Date(resetsAt * 1000)));
                }
                return ctx.getString(R.string.home_error_limit);

            // A non-empty message from the server is shown as is. Otherwise the generic refusal
            // text is used.
            case "homeerr:order":
                String realMessage = json != null ? json.optString("message", "") : "";
                return !StringUtils.isEmpty(realMessage) ? realMessage : ctx.getString(R.string.home_take_order_refused);

            // SendException is what sendRequest posts when there is no session or when sending
            // throws.
            case "CancelledException":
            case "SendException":
                return ctx.getString(R.string.home_error_no_connection);

            case "TimeoutException":
                return ctx.getString(R.string.home_error_timeout);

            case "prferr:noactiveprofile":
                return ctx.getString(R.string.home_error_no_profile);

            default:
                return ctx.getString(R.string.home_error_unknown);
        }
    }

    /**
     * Returns null for an empty string or invalid JSON instead of throwing, so callers need only a
     * null check.
     */
    private static JSONObject parseJson(String jsonString) {
        if (StringUtils.isEmpty(jsonString))
            return null;
        try {
            return new JSONObject(jsonString);
        } catch (JSONException ex) {
            return null;
        }
    }

    /**
     * Without a session the callback gets SendException at once and nothing is sent. Null params
     * become an empty object. The reply, or the timeout after 15000 ms, goes to forwardResponse
     * together with the command name, which is used for logging. An exception while sending is
     * reported as SendException with the exception's message in the code slot.
     */
    private void sendRequest(final String command, JSONObject params, final HomeCallback callback) {
        if (service.session == null) {
            postError(callback, "SendException", null, null);
            return;
        }

        if (params == null) {
            params = new JSONObject();
        }

        try {
            final CommandCallback cmdCallback = new CommandCallback() {
                @Override
                public void onResult(String result, String error, List errorParams) {
                    forwardResponse(command, result, error, errorParams, callback);
                }
            };

            service.session.sendJsonWithTimeout(command, params, 15000L, cmdCallback);
        } catch (Exception e) {
            Logger.exception(TAG, e);
            postError(callback, "SendException", e.getMessage(), null);
        }
    }

    /**
     * On error, the first two errorParams become code and message, each null when absent. A result
     * that fails to parse is posted as ParseException with the raw result as the code. On success,
     * updateState runs before postState, so getState already returns the new state when the posted
     * callback runs.
     */
    private void forwardResponse(String command, String result, String error, List errorParams, HomeCallback callback) {
        if (error != null) {
            String code = errorParams != null && errorParams.size() > 0 ? (String) errorParams.get(0) : null;
            String message = errorParams != null && errorParams.size() > 1 ? (String) errorParams.get(1) : null;
            Logger.warn(TAG, String.format("%s failed: %s %s %s", command, error, code, message));
            postError(callback, error, code, message);
            return;
        }

        HomeState state;
        try {
            JSONObject json = new JSONObject(result);
            state = new HomeState(json);
        } catch (Exception e) {
            Logger.error(TAG, "Unable to parse " + command + " response: " + result);
            postError(callback, "ParseException", result, null);
            return;
        }
        updateState(state);
        postState(callback, state);
    }

    public synchronized HomeState getState() {
        return state;
    }

    public void requestHome(HomeCallback callback) {
        sendRequest("home_get", null, callback);
    }

    public void setPointHome(double lat, double lon, int radius, HomeCallback callback) {
        JSONObject objSetPoint = new JSONObject();
        try {
            objSetPoint.put("type", "point");
            objSetPoint.put("lat", lat);
            objSetPoint.put("lon", lon);
            objSetPoint.put("radius", radius);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        sendRequest("home_set", objSetPoint, callback);
    }

    public void setDistrictHome(int regionId, HomeCallback callback) {
        JSONObject objSetDistrict = new JSONObject();
        try {
            objSetDistrict.put("type", "district");
            objSetDistrict.put("region_id", regionId);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        sendRequest("home_set", objSetDistrict, callback);
    }

    /**
     * The caller's callback is wrapped so that a homeerr:order error first goes through
     * handleOrderError and is then forwarded unchanged. Because the wrapper is never null, errors
     * and states are always posted, even when callback is null.
     */
    public void forceHomeForOrder(int orderId, final HomeCallback callback) {
        JSONObject objHomeForOrder = new JSONObject();
        try {
            objHomeForOrder.put("order_id", orderId);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }
        sendRequest("home_ford", objHomeForOrder, new HomeCallback.Stub() {
            @Override
            public void onHomeMessage(String type, String code, String message) throws RemoteException {
                if ("homeerr:order".equals(type)) {
                    HomeModeManager.this.handleOrderError(message);
                }
                if (callback != null) {
                    callback.onHomeMessage(type, code, message);
                }
            }

            @Override
            public void onHomeState(HomeState state) throws RemoteException {
                if (callback != null) {
                    callback.onHomeState(state);
                }
            }
        });
    }

    /**
     * A ban is applied only when the JSON has reason banned and a bans object. In that case
     * service.banned is set, and the message and bans go to applyExtraParams. Anything else,
     * including text that cannot be parsed, is reported through notifyError with code 100 and
     * either the server message or the generic refusal text.
     */
    private void handleOrderError(String result) {
        JSONObject json = parseJson(result);
        String message = null;
        JSONObject params = null;

        if (json != null) {
            message = json.optString("message", "");
        }
        if (StringUtils.isEmpty(message)) {
            message = service.getString(R.string.home_take_order_refused);
        }
        if (json != null) {
            params = json.optJSONObject("bans");
        }

        boolean banned = "banned".equals(json != null ? json.optString("reason") : null) && params != null;
        if (banned) {
            service.banned = true;
            service.applyExtraParams(message, params);
        } else {
            service.notifyError(100, message);
        }
    }

    public void cancelHome(HomeCallback callback) {
        sendRequest("home_cancel", null, callback);
    }

    /**
     * A null callback means the result only updates and broadcasts the state.
     */
    public void refreshHome() {
        requestHome(null);
    }

    public void refreshHomeIfNeeded(boolean needsRefresh) {
        if (needsRefresh) {
            requestHome(null);
        }
    }

    /**
     * Returns without broadcasting when the state is already null, so a second call after a reset
     * broadcasts nothing.
     */
    public void clearState() {
        synchronized (this) {
            if (state == null)
                return;
        }
        updateState(null);
    }

    /**
     * Only HOME commands without a request id are handled here. An empty argument list is ignored,
     * and a payload that is not valid JSON is logged and leaves the state unchanged.
     */
    @Override
    public void onCommand(SkatCommand command) {
        if (command.isCommand("HOME")) {
            if (command.getRequestId() == null) {
                List args = command.getArgs();
                if (args != null && !args.isEmpty()) {
                    HomeState state;
                    try {
                        JSONObject json = new JSONObject((String) args.get(0));
                        state = new HomeState(json);
                    } catch (JSONException ex) {
                        Logger.error(TAG, "Unable to parse $HOME: " + (String) args.get(0));
                        return;
                    }
                    updateState(state);
                    showModeOffNotice(state);
                }
            }
        }
    }

    /**
     * A notice is raised only for an inactive state whose reason is settings, order_completed or
     * order_override, through notifyError with code 102. Other reasons produce no notice.
     */
    private void showModeOffNotice(HomeState state) {
        if (state.isActive()) {
            return;
        }
        String reason = state.getReason();
        if (reason == null) {
            return;
        }
        int opn = 0;
        switch (reason) {
            case "settings":
                opn = R.string.home_mode_off_settings;
                break;
            case "order_completed":
                opn = R.string.home_mode_off_order_completed;
                break;
            case "order_override":
                opn = R.string.home_mode_off_order_override;
                break;
        }
        if (opn != 0) {
            service.notifyError(102, service.getString(opn));
        }
    }

    /**
     * Reads the service subscription named home.override.
     */
    public boolean hasHomeOverride() {
        return service.isSubscribed("home.override");
    }
}
