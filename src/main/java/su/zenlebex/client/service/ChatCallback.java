/*
 * Defines a Binder callback for chat events: a channel, a structured chat message, or a plain text
 * message with a sender and a body. Stub.asInterface gives callers the local Stub when it lives in
 * the same process, and a ChatCallbackProxy otherwise. The proxy writes the descriptor and the
 * arguments into a Parcel and sends them under codes 1, 2 and 3. Stub.onTransact reads them back
 * in the same order before calling the subclass's handler. Each proxy call waits for the reply, so
 * a handler that blocks also blocks its caller.
 */
package su.zenlebex.client.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import su.zenlebex.client.model.ChatChannel;
import su.zenlebex.client.model.ChatMessage;

public interface ChatCallback extends IInterface {
    public static abstract class Stub extends Binder implements ChatCallback {
        private static class ChatCallbackProxy implements ChatCallback {
            private IBinder remote;

            ChatCallbackProxy(IBinder binder) {
                this.remote = binder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onChannel(ChatChannel channel) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // The descriptor token goes before the channel so the stub can check it first; a
                // null channel is sent as a lone 0 marker. readException rethrows whatever the
                // remote side reported.
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatChatCallback");
                    ChatParcelHelper.writeParcelable(data, (Parcelable) channel, 0);
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onChatMessage(ChatMessage message) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatChatCallback");
                    ChatParcelHelper.writeParcelable(data, (Parcelable) message, 0);
                    // Code 2 uses the same null-marker layout as onChannel under code 1.
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onTextMessage(String from, String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatChatCallback");
                    // The stub reads the two strings back in this same order, from then text;
                    // swapping them here would swap them on the receiving side.
                    data.writeString(from);
                    data.writeString(text);
                    this.remote.transact(3, data, reply, 0);
                    reply.readException();
                } finally {
                    // Both parcels return to the pool whether or not the transaction throws.
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        static abstract class ChatParcelHelper {
            /**
             * Writes 1 and the object's fields, or a lone 0 for null; the stub decodes these with
             * SkatServiceBinder2.ParcelHelper.readParcelable, so both must keep the same layout.
             */
            public static void writeParcelable(Parcel world, Parcelable value, int parcelableWriteFlags) {
                if (value != null) {
                    world.writeInt(1);
                    value.writeToParcel(world, parcelableWriteFlags);
                    return;
                }
                world.writeInt(0);
            }
        }

        /**
         * A null binder yields null. A binder registered in this process under the descriptor
         * yields the Stub itself, which skips marshalling; any other binder is wrapped in a new
         * proxy.
         */
        public static ChatCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("su.zenlebex.client.service.ISkatChatCallback");
            if (localInterface == null || !(localInterface instanceof ChatCallback)) {
                return new ChatCallbackProxy(binder);
            }
            return (ChatCallback) localInterface;
        }

        public Stub() {
            // Registers this stub under the descriptor that asInterface looks up and
            // enforceInterface checks.
            attachInterface(this, "su.zenlebex.client.service.ISkatChatCallback");
        }

        public IBinder asBinder() {
            return this;
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The descriptor query is answered before any check, since it carries no token.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString("su.zenlebex.client.service.ISkatChatCallback");
                return true;
            }
            // Codes outside 1 to 3 never reach enforceInterface here and go to Binder's default
            // handling.
            if (code < 1 || code > 3) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws if the caller wrote a different descriptor token, before any argument is
            // read.
            data.enforceInterface("su.zenlebex.client.service.ISkatChatCallback");
            if (code == 1) {
                onChannel((ChatChannel) SkatServiceBinder2.ParcelHelper.readParcelable(data, ChatChannel.CREATOR));
            } else if (code == 2) {
                onChatMessage((ChatMessage) SkatServiceBinder2.ParcelHelper.readParcelable(data, ChatMessage.CREATOR));
            } else {
                // Java evaluates arguments left to right, so the first string read becomes from
                // and the second becomes text, matching the proxy's write order.
                onTextMessage(data.readString(), data.readString());
            }
            // Reached only after the handler returns; the empty reply tells the proxy's
            // readException that the call succeeded.
            reply.writeNoException();
            return true;
        }
    }

    /**
     * Handlers receive null for a channel or message that the sender passed as null.
     */
    void onChannel(ChatChannel chatChannel) throws RemoteException;

    void onChatMessage(ChatMessage chatMessage) throws RemoteException;

    void onTextMessage(String from, String text) throws RemoteException;
}
