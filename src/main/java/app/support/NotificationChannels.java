/*
 * On API 26 and later, deletes the channels whose IDs are listed in NoticeKeys.types and then
 * creates the app's fixed set of notification channels through NotificationChannelFactory. For a
 * channel with a sound, its ID is looked up in channelSounds to get a sound key.
 * SoundPlayer.resolveSoundUri turns that key into a URI string, which is then parsed. The method
 * returns true on every API level and never reads fragmentManager.
 */
package app.support;

import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.os.Build;

import androidx.fragment.app.FragmentManager;

import java.util.HashMap;
import java.util.Map;

import app.orders.NoticeKeys;
import sound.SoundPlayer;
import su.zenlebex.client.R;

public abstract class NotificationChannels {

    public static boolean createChannels(Context context, FragmentManager fragmentManager) {
        // Create the NotificationChannel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            // getSystemService(Class) needs API 23, so calling it inside the API 26 check keeps it
            // safe to reach.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // delete the notification channels of the notice types
            for (String type : NoticeKeys.types) {
                // The deletions run before any creation, so an ID that is both in NoticeKeys.types
                // and created below ends up existing.
                notificationManager.deleteNotificationChannel(type);
            }

            // SKAT and ALERT are created without a sound URI, SKAT at minimum importance and ALERT
            // at default importance.
            NotificationChannelFactory.create(context, "SKAT", context.getString(R.string.channel_skat_name), context.getString(R.string.channel_skat_description), NotificationManager.IMPORTANCE_MIN);
            NotificationChannelFactory.create(context, "ALERT", context.getString(R.string.channel_notice), context.getString(R.string.channel_notice_description), NotificationManager.IMPORTANCE_DEFAULT);

            //ADS  Статьи (рекламные сообщения)
            Uri soundUri = Uri.parse(SoundPlayer.resolveSoundUri(context, (String) channelSounds.get("ADS")));
            // The cast to String is needed because channelSounds is a raw Map. A missing key would
            // pass null to resolveSoundUri.
            NotificationChannelFactory.createWithSound(context, "ADS", context.getString(R.string.channel_ads_name), context.getString(R.string.channel_ads_description), NotificationManager.IMPORTANCE_DEFAULT, soundUri);

            //IMPORTANT.POWER_SAVE Энергосбережение
            soundUri = Uri.parse(SoundPlayer.resolveSoundUri(context, (String) channelSounds.get("IMPORTANT.POWER_SAVE")));
            NotificationChannelFactory.createWithSound(context, "IMPORTANT.POWER_SAVE", context.getString(R.string.channel_power_save), context.getString(R.string.channel_power_save_description), NotificationManager.IMPORTANCE_HIGH, soundUri);

            //IMPORTANT.CHAT_ORDER Сообщения из чата
            soundUri = Uri.parse(SoundPlayer.resolveSoundUri(context, (String) channelSounds.get("IMPORTANT.CHAT_ORDER")));
            // This is the only channel created through createWithSoundAndFlag, with the extra
            // argument set to true.
            NotificationChannelFactory.createWithSoundAndFlag(context, "IMPORTANT.CHAT_ORDER", context.getString(R.string.channel_chat_order_name), context.getString(R.string.channel_chat_order_description), NotificationManager.IMPORTANCE_HIGH, soundUri, true);

            //PUSH Новости основные
            soundUri = Uri.parse(SoundPlayer.resolveSoundUri(context, (String) channelSounds.get("PUSH")));
            NotificationChannelFactory.createWithSound(context, "PUSH", context.getString(R.string.channel_push), context.getString(R.string.channel_push_description), NotificationManager.IMPORTANCE_HIGH, soundUri);

            //IMPORTANT.PRE_ORDER Предварительные заказы
            soundUri = Uri.parse(SoundPlayer.resolveSoundUri(context, (String) channelSounds.get("IMPORTANT.PRE_ORDER")));
            NotificationChannelFactory.createWithSound(context, "IMPORTANT.PRE_ORDER", context.getString(R.string.channel_pre_order), context.getString(R.string.channel_pre_order_description), NotificationManager.IMPORTANCE_HIGH, soundUri);

            // INCOMING_ORDERS Заказы
            NotificationChannelFactory.create(context, "INCOMING_ORDERS", context.getString(R.string.channel_orders), context.getString(R.string.channel_orders_description), NotificationManager.IMPORTANCE_HIGH);

        }
        // It also returns true below API 26, where no channels are touched.
        return true;
    }

    /**
     * Maps a channel ID to a sound key for SoundPlayer, built with double-brace initialization as
     * an anonymous HashMap subclass. The INCOMING_ORDERS entry is never read here, because that
     * channel is created without a sound.
     */
    public static Map channelSounds = new HashMap() {{
        put("ADS", "sound:channel:articles");
        put("IMPORTANT.CHAT_ORDER", "sound:channel:chat:order");
        put("PUSH", "sound:channel:push");
        put("IMPORTANT.PRE_ORDER", "sound:channel:preorder");
        put("IMPORTANT.POWER_SAVE", "sound:channel:power_save");
        put("INCOMING_ORDERS", "sound:channel:incoming_order");
    }};

}
