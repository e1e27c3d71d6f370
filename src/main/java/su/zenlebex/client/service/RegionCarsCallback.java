/*
 * Carries one call across a Binder boundary: a region id plus a list of car strings, sent to a
 * listener. A sender gets a Proxy from asInterface and calls onRegionCars, which writes the id and
 * then the string list under transaction 1. On the receiving side, Stub.onTransact checks the
 * descriptor, reads the two values back in the same order and calls the subclass's onRegionCars.
 */
package su.zenlebex.client.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

/**
 * The cars standing in one region.
 * Transaction codes follow the declaration order, from 1.
 */
public interface RegionCarsCallback extends IInterface {

    /**
     * The list goes out with writeStringList and comes back from createStringArrayList, so the
     * receiver gets a new list of String elements.
     */
    void onRegionCars(int regionId, List cars) throws RemoteException;

    abstract class Stub extends Binder implements RegionCarsCallback {
        static final String DESCRIPTOR = "su.zenlebex.client.service.ISkatRegionCarsCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static RegionCarsCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // Inside one process the Stub itself is returned, so calls skip parceling; otherwise a
            // Proxy wraps the binder.
            return local instanceof RegionCarsCallback ? (RegionCarsCallback) local : new Proxy(binder);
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
            // Only code 1 is dispatched below; every other code falls to Binder's own handling.
            if (code < 1 || code > 1) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1:
                    onRegionCars(data.readInt(), data.createStringArrayList());
                    break;
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements RegionCarsCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onRegionCars(int regionId, List cars) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                data.writeInt(regionId);
                data.writeStringList(cars);
                SkatServiceBinder2.ParcelHelper.call(remote, 1, data);
            }
        }
    }
}
