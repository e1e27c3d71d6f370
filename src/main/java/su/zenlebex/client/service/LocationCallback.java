/*
 * Sends location fixes, GPS status and satellite lists between processes as a Binder callback.
 * Stub decodes each of three transaction codes into its method and Proxy encodes the same
 * arguments, both using SkatServiceBinder2.ParcelHelper for the call and for the satellite list.
 * Neither side keeps state, and correctness rests on both sides writing and reading the same types
 * in the same order.
 */
package su.zenlebex.client.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client.model.GpsSatellite;

/**
 * Location and satellite updates.
 * Transaction codes follow the declaration order, from 1.
 */
public interface LocationCallback extends IInterface {

    void onLocationChanged(double latitude,
            double longitude,
            float bearing,
            float speed,
            float accuracy) throws RemoteException;

    void onGpsStatus(boolean enabled, int used, int visible) throws RemoteException;

    /**
     * The raw List is decoded as GpsSatellite elements on the receiving side, so callers must pass
     * those.
     */
    void onSatellitesUpdated(List satellites) throws RemoteException;

    abstract class Stub extends Binder implements LocationCallback {
        /**
         * Must match on both ends; enforceInterface rejects a parcel carrying another token.
         */
        static final String DESCRIPTOR = "su.zenlebex.client.service.ISkatLocationCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the Stub itself within one process, and a Proxy
         * otherwise.
         */
        public static LocationCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof LocationCallback ? (LocationCallback) local : new Proxy(binder);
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
            // Any code other than 1, 2 or 3 goes to Binder's default handling.
            if (code < 1 || code > 3) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1:
                    // Two doubles then three floats, in the order written; bearing, speed and
                    // accuracy share a type, so swapping their order would swap values without any
                    // error.
                    onLocationChanged(data.readDouble(),
                            data.readDouble(),
                            data.readFloat(),
                            data.readFloat(),
                            data.readFloat());
                    break;
                case 2:
                    // Booleans travel as ints and any nonzero reads as true; onGpsStatus(true, 7,
                    // 12) is sent as 1, 7, 12.
                    onGpsStatus(data.readInt() != 0, data.readInt(), data.readInt());
                    break;
                case 3:
                    // createTypedArrayList builds a new ArrayList using GpsSatellite.CREATOR, so
                    // Proxy's writeParcelableList has to produce the typed-list layout it reads.
                    onSatellitesUpdated(data.createTypedArrayList(GpsSatellite.CREATOR));
                    break;
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements LocationCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onLocationChanged(double latitude,
                    double longitude,
                    float bearing,
                    float speed,
                    float accuracy) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                data.writeDouble(latitude);
                data.writeDouble(longitude);
                data.writeFloat(bearing);
                data.writeFloat(speed);
                data.writeFloat(accuracy);
                SkatServiceBinder2.ParcelHelper.call(remote, 1, data);
            }

            @Override
            public void onGpsStatus(boolean enabled, int used, int visible) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                // Written as 1 or 0 to match the readInt() != 0 test on the receiving side.
                data.writeInt(enabled ? 1 : 0);
                data.writeInt(used);
                data.writeInt(visible);
                SkatServiceBinder2.ParcelHelper.call(remote, 2, data);
            }

            @Override
            public void onSatellitesUpdated(List satellites) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                SkatServiceBinder2.ParcelHelper.writeParcelableList(data, satellites, 0);
                SkatServiceBinder2.ParcelHelper.call(remote, 3, data);
            }
        }
    }
}
