/*
 * Delivers order lists between processes: assigned orders, closed orders and free orders. Stub
 * decodes each of three codes into a typed ArrayList and calls the matching method; Proxy writes
 * the given list with ParcelHelper.writeParcelableList under the same code. The element type is
 * fixed only on the receiving side.
 */
package su.zenlebex.client.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client.model.FreeOrder;
import su.zenlebex.client.model.Order;

/**
 * Order lists: assigned orders, closed orders and free orders.
 * Transaction codes follow the declaration order, from 1.
 */
public interface OrdersCallback extends IInterface {

    /**
     * Raw List: the element type comes from the creator the Stub uses, Order for the first two
     * methods and FreeOrder for the third.
     */
    void onOrdersUpdated(List orders) throws RemoteException;

    void onOrdersClosed(List orders) throws RemoteException;

    void onFreeOrdersUpdated(List orders) throws RemoteException;

    abstract class Stub extends Binder implements OrdersCallback {
        /**
         * Both ends must carry this exact token.
         */
        static final String DESCRIPTOR = "su.zenlebex.client.service.ISkatOrdersCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static OrdersCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // queryLocalInterface succeeds only for a Stub attached in this process.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof OrdersCallback ? (OrdersCallback) local : new Proxy(binder);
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
            // Codes below 1 or above 3 are passed to Binder's default handling.
            if (code < 1 || code > 3) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1:
                    // Codes 1 and 2 share Order.CREATOR and differ only in which method receives
                    // the list.
                    onOrdersUpdated(data.createTypedArrayList(Order.CREATOR));
                    break;
                case 2:
                    onOrdersClosed(data.createTypedArrayList(Order.CREATOR));
                    break;
                case 3:
                    // Code 3 decodes with FreeOrder.CREATOR, so a list sent through
                    // onFreeOrdersUpdated must hold what that creator reads.
                    onFreeOrdersUpdated(data.createTypedArrayList(FreeOrder.CREATOR));
                    break;
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements OrdersCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onOrdersUpdated(List orders) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                // Writing is the same for all three methods; only the code tells the receiver
                // which list it is and which creator to use.
                SkatServiceBinder2.ParcelHelper.writeParcelableList(data, orders, 0);
                SkatServiceBinder2.ParcelHelper.call(remote, 1, data);
            }

            @Override
            public void onOrdersClosed(List orders) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                SkatServiceBinder2.ParcelHelper.writeParcelableList(data, orders, 0);
                SkatServiceBinder2.ParcelHelper.call(remote, 2, data);
            }

            @Override
            public void onFreeOrdersUpdated(List orders) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                SkatServiceBinder2.ParcelHelper.writeParcelableList(data, orders, 0);
                SkatServiceBinder2.ParcelHelper.call(remote, 3, data);
            }
        }
    }
}
