/*
 * Carries home-mode replies between processes as a Binder callback with two transactions. Stub
 * checks the token and decodes each code into onHomeMessage or onHomeState; Proxy writes the same
 * values and sends them with ParcelHelper.call.
 */
package su.zenlebex.client.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import su.zenlebex.client.model.HomeState;

/**
 * Home mode replies: a message (type, code, text) or the new state.
 * Transaction codes follow the declaration order, from 1.
 */
public interface HomeCallback extends IInterface {

    void onHomeMessage(String type, String code, String message) throws RemoteException;

    void onHomeState(HomeState state) throws RemoteException;

    abstract class Stub extends Binder implements HomeCallback {
        /**
         * Client and service must share this exact token, since enforceInterface compares it on
         * every call.
         */
        static final String DESCRIPTOR = "su.zenlebex.client.service.ISkatHomeCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static HomeCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // queryLocalInterface finds a Stub registered in this process; otherwise a Proxy wraps
            // the remote binder, and both expose the same methods.
            return local instanceof HomeCallback ? (HomeCallback) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Only codes 1 and 2 are handled here; any other goes to Binder's default handling.
            if (code < 1 || code > 2) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1:
                    // The strings are read as type, code, message, the order Proxy writes them;
                    // since all three are strings, swapping two writes would silently swap the
                    // texts.
                    onHomeMessage(data.readString(), data.readString(), data.readString());
                    break;
                case 2:
                    // readParcelable pairs with Proxy's writeParcelable and decodes with
                    // HomeState.CREATOR, so the two helpers must stay a matching pair.
                    onHomeState((HomeState) SkatServiceBinder2.ParcelHelper.readParcelable(data,
                            HomeState.CREATOR));
                    break;
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements HomeCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onHomeMessage(String type, String code, String message) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                data.writeString(type);
                data.writeString(code);
                data.writeString(message);
                SkatServiceBinder2.ParcelHelper.call(remote, 1, data);
            }

            @Override
            public void onHomeState(HomeState state) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                SkatServiceBinder2.ParcelHelper.writeParcelable(data, state, 0);
                SkatServiceBinder2.ParcelHelper.call(remote, 2, data);
            }
        }
    }
}
