/*
 * Receives Firebase push messages and routes them by the "type" data field to article, chat and
 * order-reservation notifications, saving articles and chat messages into the DataStore first.
 * Messages without a type, or with an unknown one, go to the generic PushNotifications display. It
 * also keeps the push server informed of the device token: onNewToken or a direct refreshPushToken
 * call fetches the current token and queues postPushToken on a single-thread executor.
 * postPushToken builds a JSON payload from the default preferences and skips it if it equals the
 * last accepted payload stored under "broadcastDataSent". Otherwise it posts the payload as
 * multipart form fields and records it only when the server answers with status "ok".
 */
package su.zenlebex.client.push;

import data.DataStore;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.google.android.gms.tasks.RuntimeExecutionException;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.support.Logger;
import support.StringUtils;

import java.util.Objects;

import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

import su.zenlebex.client.App;
import su.zenlebex.client.model.ChatChannel;
import su.zenlebex.client.model.ChatMember;
import su.zenlebex.client.model.ChatMessage;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.User;

import records.ArticleRecord;
import records.ChatChannelRecord;
import records.ChatMessageRecord;

import notifications.ArticleNotifications;
import chat.ChatNotifier;
import notifications.PushNotifications;

public class FCMessagingService extends FirebaseMessagingService {
  private static final String TAG = "FCMessagingService";

  /**
   * One shared worker thread runs token posts in submission order, so two sends never overlap and
   * each duplicate check sees what the previous send committed.
   */
  private static final ExecutorService executor = Executors.newSingleThreadExecutor();

  SharedPreferences preferences;

  /**
   * Token fetching is asynchronous. If the fetch failed, getResult throws
   * RuntimeExecutionException in the listener, which is logged and ends the refresh without a
   * send. The outer catch swallows the same exception type if it is raised while the request is
   * being set up.
   */
  public static void refreshPushToken() {
    try {
      FirebaseMessaging.getInstance().getToken()
        .addOnCompleteListener(task -> {
          try {
            String token = task.getResult();
            Logger.debug(TAG, "Refreshed push token (sendRegistrationToServer): " + token );
            // The static callback has no context of its own, so the application context is taken
            // from App.
            sendPushTokenAsync(App.getAppContext(), token);
          } catch (RuntimeExecutionException e) {
            Logger.warn(TAG, e.toString());
          }
        });
    } catch (RuntimeExecutionException e) {}
  }

  /**
   * Queues the post and returns at once. RuntimeExceptions from building the request, such as an
   * unparsable push_url, are logged instead of escaping the task.
   */
  public static void sendPushTokenAsync(Context context, String token) {
    executor.execute(() ->
      {
        try {
          postPushToken(context.getApplicationContext(), token);
        } catch (RuntimeException e) {
          Logger.warn(TAG, "Fail to prepare push token request: " + e.toString());
        }
      }
    );
  }

  /**
   * Builds the device payload, sends it as form fields and records it once the server accepts
   * it. An identical payload is not sent again.
   */
  private static void postPushToken(Context context, String token) {
      Logger.debug(TAG, "Run send push token");
      SharedPreferences preferences = App.getDefaultPreferences();

      String server = preferences.getString("mainServer", "");
      FirebaseCrashlytics.getInstance().setCustomKey("server", server);

      String location = preferences.getString("location_address", "");
      // customer joins server and port with a colon; server "host" and port "8080" give
      // "host:8080", and with neither set it is just ":".
      String customer = preferences.getString("mainServer", "") + ":" + preferences.getString("mainPort", "");
      String userData = preferences.getString("user", null);
      // The "user" preference holds serialized User data; when it is absent or empty, user stays
      // null and no user fields are added.
      User user = StringUtils.isEmpty(userData) ? null : new User(userData);

      // "no" is what gets sent as app_version when the package lookup fails.
      String appVersion = "no";
      try {
        appVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
      } catch (PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }

      JSONObject data = new JSONObject();
      try {
        data.put("app", "terminal");
        data.put("os", "android");
        data.put("app_version", appVersion);
        data.put("customer", customer);
        data.put("token", token);

        if (!StringUtils.isEmpty(location))
          data.put("address", location);

        if (user != null) {
          data.put("user", user.getName());

          // Each id is included only when it is set, and is passed through StringUtils.parseId
          // first.
          if (user.getCityId() != null)
            data.put("cityId", StringUtils.parseId(user.getCityId()));

          if (user.getServiceId() != null)
            data.put("serviceId", StringUtils.parseId(user.getServiceId()));

          if (user.getQueueId() != null)
            data.put("queueId", StringUtils.parseId(user.getQueueId()));
        }
      } catch (JSONException e) {
        Logger.info(TAG, "Do not send push token: json error\n" + e.getMessage());
        return;
      }
      String dataJson = data.toString();

      // The whole JSON text is compared, so a change in any single field, such as a new token,
      // address or user, causes a resend.
      String sentData = preferences.getString("broadcastDataSent", null);
      if (StringUtils.areEqual(dataJson, sentData)) {
        Logger.info(TAG, "Do not send push token: equals data was sent");
        return;
      }

      MultipartBody.Builder headersBuilder = new MultipartBody.Builder()
        .setType(MultipartBody.FORM);

      // Every payload field becomes a form field. If any field cannot be read, the whole send is
      // abandoned.
      Iterator<String> keyIterator = data.keys();
      while (keyIterator.hasNext()) {
        String key = keyIterator.next();
        try {
          String value = data.getString(key);
          headersBuilder.addFormDataPart(key, value);
        } catch (JSONException e) {
          Logger.warn(TAG, "Do not send push token: json error\n" + e.getMessage());
          return;
        }
      }

      Logger.debug(TAG, "Sending push token to push.dispatch.example");

      OkHttpClient client = new OkHttpClient.Builder().build();
      Request request = new Request
        .Builder()
        .url(preferences.getString("push_url", "https://push.dispatch.example/devices/add"))
        .post(headersBuilder.build())
        .build();

      // execute blocks, which is acceptable because this runs on the executor thread.
      // try-with-resources closes the response on every return path.
      try(Response response = client.newCall(request).execute()) {
        if (!response.isSuccessful()) {
          Logger.debug(TAG, "Push token not sent: " + response.toString());
          return;
        }

        String status;
        // A missing body returns silently. An unparsable body or a missing "status" is logged as
        // not sent. In both cases nothing is recorded, so the same payload will be tried again
        // next time.
        try {
          ResponseBody body = response.body();
          if (body == null) return;
          JSONObject answer = new JSONObject(body.string());
          status = answer.getString("status");
        } catch (Exception e) {
          Logger.debug(TAG, "Push token not sent: invalid server response");
          return;
        }

        // Only status "ok" records the payload and clears "fcm_needSend". commit writes
        // synchronously, so the next queued send already sees the new "broadcastDataSent".
        if (status.equals("ok")) {
          SharedPreferences.Editor editor = preferences.edit();
          editor.remove("fcm_needSend");
          editor.putString("broadcastDataSent", dataJson);
          editor.commit();

          Logger.debug(TAG, "Push token sent");
        } else {
          Logger.debug(TAG, "Push token not sent: incorrect status " + status);
        }
      } catch (IOException e) {
        Logger.debug(TAG, "Fail to send push token to server: " + e.toString());
      }
  }

  @Override
  public void onCreate() {
    super.onCreate();

    preferences = App.getDefaultPreferences();
  }

  @Override
  public void onMessageReceived(RemoteMessage message) {
    Logger.debug(TAG, "From: " + message.getFrom());

    // A message with no data, or with data but no "type", is shown as a plain notification.
    String type = message.getData().size() == 0
      ? null
      : message.getData().get("type");

    if (type == null) {
      PushNotifications.show(this, message);
      return;
    }

    Map<String, String> payload = message.getData();
    Logger.debug(TAG, "Message data payload: " + payload);

    DataStore store = DataStore.getInstance(getApplicationContext());

    switch (type) {
      case "1":
        // article
        String idValue = payload.get("id");
        // The id must be present and numeric, otherwise requireNonNull or valueOf throws.
        Objects.requireNonNull(idValue);
        Integer id = Integer.valueOf(idValue);

        // An existing article record is updated in place; a new record gets only the id before the
        // push fields are applied.
        ArticleRecord article = (ArticleRecord) store.articles.findById(id);

        if (article == null) {
          article = new ArticleRecord();
          article.id = id;
        }

        article.title = payload.get("title");
        // Only the title arrives in the push, so any stored text is cleared.
        article.text = null;
        article.messageId = message.getMessageId();

        store.articles.save(article);

        ArticleNotifications.show(getApplicationContext(), article);

        break;

      case "2":
        // chat message
        ChatChannel channel = new ChatChannel(payload.get("channel"));
        ChatMember sender = new ChatMember(payload.get("sender"));
        ChatMessage chatMessage = new ChatMessage(payload.get("message"));
        chatMessage.setChannelId((String) channel.getId());
        chatMessage.setSender(sender);

        // A message missing from the store gives no current message.
        ChatMessageRecord storedMessage = store.messages.findRecord(chatMessage.getId());
        ChatMessage currentMessage = storedMessage == null ? null : new ChatMessage(storedMessage.data);

        // Saves and notifies only for a new message or one that isSame reports as different, so a
        // repeated delivery of the same message stays silent.
        if (currentMessage == null || !currentMessage.isSame(chatMessage)) {
          // Save message to store
          store.messages.save(chatMessage);

          // Show notification
          ChatChannelRecord channelRecord = (ChatChannelRecord) store.chats.findRecord(channel.getId());

          // A stored channel record takes precedence over the channel sent in the payload.
          if (channelRecord != null)
            channel = new ChatChannel(channelRecord.data);

          // The channel's order id must parse as an int. An order missing from the store leaves
          // orderDesc null.
          Order order = store.orders.findOrder(Integer.parseInt(channel.getOrderId()));

          String orderDesc = order == null
            ? null
            : order.describe(this);

          // The notification receives all stored messages for the channel, including the one just
          // saved.
          ChatNotifier.show(getApplicationContext(), channel, store.messages.getMessages(channel), orderDesc);
        }

        break;

      case "3":
        // order reservation time
        try {
          // A missing "order" field, unparsable JSON or missing keys are caught here and reported
          // to Crashlytics with the raw payload attached; no notification is shown in that case.
          String orderData = payload.get("order");
          Objects.requireNonNull(orderData);
          JSONObject orderJSON = new JSONObject(orderData);

          Integer orderId = orderJSON.getInt("id");
          String date = orderJSON.getJSONObject("time").getString("reservation_human");

          PushNotifications.show(getApplicationContext(), orderId, date);
        } catch (NullPointerException | JSONException e) {
          FirebaseCrashlytics.getInstance().setCustomKey("notification.data", payload.toString());
          FirebaseCrashlytics.getInstance().recordException(e);
        }

        break;
      default:
        // Unrecognized types fall back to the generic notification.
        PushNotifications.show(this, message);
    }
  }

  @Override
  public void onNewToken(String token) {
    Logger.debug(TAG, "Refreshed push token (onNewToken): " + token );
    // The given token is only logged; refreshPushToken fetches the token again and sends that one.
    refreshPushToken();
  }
}
