/*
 * Defines the Binder channel through which the service pushes the region list and per-region queue
 * updates to a listener. Each method has a fixed transaction code, 1 to 7 in declaration order.
 * Proxy writes the arguments into a parcel and sends it under that code. Stub.onTransact checks
 * the descriptor, reads the arguments back in the same order and calls the matching method on the
 * implementing subclass. asInterface chooses between the local Stub and a Proxy, so callers use
 * the same interface whether the listener is in their process or not.
 */
package su.zenlebex.client.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client.model.Region;

/**
 * District (region) list and per-region queue state.
 * Transaction codes follow the declaration order, from 1.
 */
public interface RegionsCallback extends IInterface {

    /**
     * The receiver rebuilds each element with Region.CREATOR, so the elements must be Region
     * objects for the reads to line up.
     */
    void onRegions(List regions) throws RemoteException;

    void onRegionUpdated(int regionId, int cars, int freeOrders) throws RemoteException;

    void onCarCountChanged(int regionId, int carCount) throws RemoteException;

    void onProgress(int regionId, int progress) throws RemoteException;

    void onRegionSelected(int regionId) throws RemoteException;

    void onStateChanged(int regionId, int state) throws RemoteException;

    void onRegionsCleared() throws RemoteException;

    /**
     * Receiving side: a listener extends this, implements the seven methods and hands out
     * asBinder(). attachInterface registers it under DESCRIPTOR so that queryLocalInterface finds
     * it within the same process.
     */
    abstract class Stub extends Binder implements RegionsCallback {
        static final String DESCRIPTOR = "su.zenlebex.client.service.ISkatRegionsCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static RegionsCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof RegionsCallback ? (RegionsCallback) local : new Proxy(binder);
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
            // Codes outside 1..7 are left to Binder, which answers its standard transactions. A
            // new method must take the next free code here, in the switch and in the Proxy.
            if (code < 1 || code > 7) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException, before any argument is read, when the parcel was not
            // written for this descriptor.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1:
                    onRegions(data.createTypedArrayList(Region.CREATOR));
                    break;
                case 2:
                    // Java evaluates arguments left to right, so the three ints are read in the
                    // order the Proxy wrote them: regionId, cars, freeOrders.
                    onRegionUpdated(data.readInt(), data.readInt(), data.readInt());
                    break;
                case 3:
                    onCarCountChanged(data.readInt(), data.readInt());
                    break;
                case 4:
                    onProgress(data.readInt(), data.readInt());
                    break;
                case 5:
                    onRegionSelected(data.readInt());
                    break;
                case 6:
                    onStateChanged(data.readInt(), data.readInt());
                    break;
                case 7:
                    onRegionsCleared();
                    break;
            }
            // The reply carries no value, only the no-exception header.
            reply.writeNoException();
            return true;
        }

        /**
         * Sending side: each method builds a parcel, writes its arguments in the order the Stub
         * reads them and sends the parcel under the method's code.
         */
        private static class Proxy implements RegionsCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onRegions(List regions) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                SkatServiceBinder2.ParcelHelper.writeParcelableList(data, regions, 0);
                SkatServiceBinder2.ParcelHelper.call(remote, 1, data);
            }

            @Override
            public void onRegionUpdated(int regionId, int cars, int freeOrders) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                data.writeInt(regionId);
                data.writeInt(cars);
                data.writeInt(freeOrders);
                SkatServiceBinder2.ParcelHelper.call(remote, 2, data);
            }

            @Override
            public void onCarCountChanged(int regionId, int carCount) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                data.writeInt(regionId);
                data.writeInt(carCount);
                SkatServiceBinder2.ParcelHelper.call(remote, 3, data);
            }

            @Override
            public void onProgress(int regionId, int progress) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                data.writeInt(regionId);
                data.writeInt(progress);
                SkatServiceBinder2.ParcelHelper.call(remote, 4, data);
            }

            @Override
            public void onRegionSelected(int regionId) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                data.writeInt(regionId);
                SkatServiceBinder2.ParcelHelper.call(remote, 5, data);
            }

            @Override
            public void onStateChanged(int regionId, int state) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                data.writeInt(regionId);
                data.writeInt(state);
                SkatServiceBinder2.ParcelHelper.call(remote, 6, data);
            }

            @Override
            public void onRegionsCleared() throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                SkatServiceBinder2.ParcelHelper.call(remote, 7, data);
            }
        }
    }
}
