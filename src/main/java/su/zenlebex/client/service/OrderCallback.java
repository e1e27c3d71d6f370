/*
 * Delivers changes of a single order between processes as a Binder callback: either a full Order
 * or just an order id with a status. Stub decodes transaction codes 1 and 2 into those methods and
 * Proxy encodes them, passing the Order through ParcelHelper's parcelable helpers.
 */
package su.zenlebex.client.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import su.zenlebex.client.model.Order;

/**
 * Changes of one order.
 * Transaction codes follow the declaration order, from 1.
 */
public interface OrderCallback extends IInterface {

    void onOrderUpdate(Order order) throws RemoteException;

    void onOrderStatus(int orderId, int status) throws RemoteException;

    abstract class Stub extends Binder implements OrderCallback {
        /**
         * Shared token that enforceInterface checks on each incoming call.
         */
        static final String DESCRIPTOR = "su.zenlebex.client.service.ISkatOrderCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns null for a null binder, the local Stub when it lives in this process, otherwise
         * a Proxy over the remote binder.
         */
        public static OrderCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof OrderCallback ? (OrderCallback) local : new Proxy(binder);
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
            // Codes other than 1 and 2 go to Binder's own handling.
            if (code < 1 || code > 2) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1:
                    // Decoded with Order.CREATOR by the helper that pairs with writeParcelable in
                    // Proxy; changing one without the other breaks decoding.
                    onOrderUpdate((Order) SkatServiceBinder2.ParcelHelper.readParcelable(data,
                            Order.CREATOR));
                    break;
                case 2:
                    // Order id first, status second, matching Proxy; both are ints, so a swapped
                    // order would go unnoticed.
                    onOrderStatus(data.readInt(), data.readInt());
                    break;
            }
            // Only a no-exception marker goes back, since the callbacks return nothing.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements OrderCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onOrderUpdate(Order order) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                SkatServiceBinder2.ParcelHelper.writeParcelable(data, order, 0);
                SkatServiceBinder2.ParcelHelper.call(remote, 1, data);
            }

            @Override
            public void onOrderStatus(int orderId, int status) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                data.writeInt(orderId);
                data.writeInt(status);
                SkatServiceBinder2.ParcelHelper.call(remote, 2, data);
            }
        }
    }
}
