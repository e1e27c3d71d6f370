/*
 * Defines a Binder callback that carries a single SkatCommand from one process to another.
 * Stub.asInterface returns the local Stub in the same process, or a CommandCallbackProxy
 * otherwise. The proxy writes the descriptor token and the command under code 1, waits for the
 * reply and rethrows any reported exception. Stub.onTransact checks the token, rebuilds the
 * command with SkatCommand.CREATOR and calls the subclass's onCommand.
 */
package su.zenlebex.client.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import su.zenlebex.client.model.SkatCommand;

public interface CommandCallback extends IInterface {
    public static abstract class Stub extends Binder implements CommandCallback {
        private static class CommandCallbackProxy implements CommandCallback {
            private IBinder remote;

            CommandCallbackProxy(IBinder binder) {
                this.remote = binder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onCommand(SkatCommand command) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // The token precedes the command so the stub can check it before reading; the
                // parcels are recycled in finally, so they are released even if transact or
                // readException throws.
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatCommandCallback");
                    CommandParcelHelper.writeParcelable(data, (Parcelable) command, 0);
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        static abstract class CommandParcelHelper {
            /**
             * Null is sent as 0; otherwise 1 is followed by the command's fields, which
             * readParcelable below reads back.
             */
            public static void writeParcelable(Parcel world, Parcelable value, int parcelableWriteFlags) {
                if (value != null) {
                    world.writeInt(1);
                    value.writeToParcel(world, parcelableWriteFlags);
                    return;
                }
                world.writeInt(0);
            }

            static Object readParcelable(Parcel world, Parcelable.Creator<?> creator) {
                // Any non-zero marker means a command follows; 0 gives null without calling the
                // creator.
                if (world.readInt() != 0) {
                    return creator.createFromParcel(world);
                }
                return null;
            }
        }

        /**
         * A null binder gives null. A binder registered in this process under this descriptor
         * gives the Stub; any other binder gets a new proxy.
         */
        public static CommandCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("su.zenlebex.client.service.ISkatCommandCallback");
            if (localInterface == null || !(localInterface instanceof CommandCallback)) {
                return new CommandCallbackProxy(binder);
            }
            return (CommandCallback) localInterface;
        }

        public Stub() {
            // Registers this stub under the descriptor that asInterface looks up and
            // enforceInterface checks.
            attachInterface(this, "su.zenlebex.client.service.ISkatCommandCallback");
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The token is checked for codes 1 to 16777215 before dispatch, so a caller with the
            // wrong token is rejected even for codes this stub then passes on. Code 1598968902 is
            // outside that range and only gets the descriptor string written back.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("su.zenlebex.client.service.ISkatCommandCallback");
            }
            if (code == 1598968902) {
                reply.writeString("su.zenlebex.client.service.ISkatCommandCallback");
                return true;
            } else if (code != 1) {
                return super.onTransact(code, data, reply, flags);
            } else {
                // onCommand receives null when the sender passed null; the empty reply marks
                // success for the proxy's readException.
                onCommand((SkatCommand) CommandParcelHelper.readParcelable(data, SkatCommand.CREATOR));
                reply.writeNoException();
                return true;
            }
        }

        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Implemented by the receiving side; the command may be null.
     */
    void onCommand(SkatCommand skatCommand) throws RemoteException;
}
