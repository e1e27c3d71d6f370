/*
 * Keeps the device's Firebase Cloud Messaging token registered with a broadcast server. When
 * Firebase reports a new token, onTokenRefresh marks the token as unsent in the default shared
 * preferences, forces a send, and refreshes the CloudService subscriptions, including the "news"
 * topic. sendTokenToServer posts the token as an asynchronous multipart form with the app version,
 * server, user and address. Only a JSON reply whose status is "ok" clears the "fcm_needSend" flag,
 * so later unforced calls keep retrying until one succeeds.
 */
package su.zenlebex.client.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONObject;

public class FCInstanceIDService extends FirebaseInstanceIdService {
    /**
     * Set in onCreate, so onTokenRefresh relies on onCreate having run first.
     */
    SharedPreferences preferences;

    @Override
    public void onCreate() {
        super.onCreate();
        preferences = PreferenceManager.getDefaultSharedPreferences(this);
    }

    @Override
    public void onTokenRefresh() {
        // Get updated InstanceID token.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("FCInstanceIDService", "Refreshed token: " + (refreshedToken != null ? "received" : "null"));

        SharedPreferences.Editor editor = preferences.edit();
        // The flag is set before the forced send, so if that send fails, later unforced calls
        // still send the new token.
        editor.putBoolean("fcm_needSend", true);
        editor.apply();
        sendTokenToServer(getApplicationContext(), true);

        CloudService.updateSubscriptions(getApplicationContext());
        CloudService.subscribeToTopic(getApplicationContext(), "news");
    }

    /**
     * Registers the current FCM token at the broadcast server. Unless forced, the token is
     * sent only while the "fcm_needSend" flag is set; the flag is cleared on success.
     */
    public static void sendTokenToServer(final Context context, boolean forcedSend) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // The flag defaults to true, so an install that never stored it sends anyway.
        if (!forcedSend && !preferences.getBoolean("fcm_needSend", true)) return;
        // This runs before the token null check, so the server subscription is attempted even when
        // no token exists yet.
        CloudService.subscribeToServer(context, preferences.getString("mainServer", ""));

        String token = FirebaseInstanceId.getInstance().getToken();
        // Without a token nothing is posted and the flag is left unchanged, so a later call can
        // retry.
        if (token == null) return;
        String address = preferences.getString("location_address", "");
        // Prefers "user_code", then "login", then an empty string.
        String user = preferences.getString("user_code", preferences.getString("login", ""));
        // For example, mainServer "host" and mainPort "8080" give "host:8080"; if both are missing
        // the value is just ":".
        String server = preferences.getString("mainServer", "") + ":" + preferences.getString("mainPort", "");
        // "no" is what gets sent when the package lookup below fails.
        String app_version = "no";
        try {
            app_version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        Log.d("FCInstanceIDService","Отправка токена в компанию Вега, user '"+user+"' server '"+server+"'");
        OkHttpClient client = new OkHttpClient.Builder().build();
        MultipartBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("app", "terminal")
                .addFormDataPart("app_version", app_version)
                .addFormDataPart("os", "android")
                .addFormDataPart("customer", server)
                .addFormDataPart("user", user)
                .addFormDataPart("token", token)
                .addFormDataPart("address", address)
                .build();
        Request request = new Request.Builder()
                .url("https://broadcast.example/devices/add")
                .post(requestBody)
                .build();
        // enqueue returns at once and the callback runs later on an OkHttp worker thread, so the
        // caller never sees the outcome.
        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    Log.d("FCInstanceIDService","Ошибка отправки запроса на сервер: "+response.toString());
                    return;
                }
                String status;
                try {
                    // A body that isn't JSON or has no "status" key throws here and ends the
                    // callback with the flag still set.
                    JSONObject jsonObject = new JSONObject(response.body().string());
                    status = jsonObject.getString("status");
                } catch (Exception e) {
                    Log.d("FCInstanceIDService","Неверный формат ответа");
                    return;
                }
                if (status == null) {
                    Log.d("FCInstanceIDService","Неожиданный ответ сервера");
                    return;
                }
                if (status.equals("ok")) {
                    // The captured context is used because the callback may run after the caller
                    // has returned.
                    SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(context).edit();
                    editor.putBoolean("fcm_needSend", false);
                    editor.apply();
                    Log.d("FCInstanceIDService","Успешно");
                    return;
                }
                // Any status other than "ok" leaves "fcm_needSend" true, so the token is sent
                // again on the next unforced call.
                Log.d("FCInstanceIDService","Ошибочный статус "+status);
            }

            @Override
            public void onFailure(Call call, IOException e) {
                // On a network failure the flag also stays set, so the send is retried later.
                Log.d("FCInstanceIDService","Ошибка отправки запроса на сервер");
            }
        });
    }
}
