/*
 * Defines the Binder channel through which the service reports its state to a status listener:
 * connection loss, messages, balance and payment events, order offers and updates, start and stop.
 * Each of the fifteen methods owns a transaction code equal to its place in the declaration, 1 to
 * 15. Proxy flattens the arguments into a parcel and sends it under that code. Stub.onTransact
 * reads them back in the same order and calls the implementing subclass. Booleans travel as ints,
 * 1 or 0, and Order objects pass through ParcelHelper on both sides, with Order.CREATOR used on
 * the read.
 */
package su.zenlebex.client.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import su.zenlebex.client.model.Order;

/**
 * Service state pushed to the status panel: connection, session, order offers, balance.
 * Transaction codes follow the declaration order, from 1.
 */
public interface StatusCallback extends IInterface {

    /**
     * Codes run in declaration order from here, so inserting a method shifts every code after it,
     * and both ends must then be rebuilt together.
     */
    void onDisconnected() throws RemoteException;

    void onMessage(String message) throws RemoteException;

    void onEvent(String name, int id) throws RemoteException;

    void onBalanceChanged(String name, double balance) throws RemoteException;

    void onTransactionDone(String name, double amount, String date) throws RemoteException;

    void onProgressChanged(int progress) throws RemoteException;

    /**
     * Sent as the Order, then type as an int, then timeout as a long; the Stub reads them in
     * exactly this order.
     */
    void onOrderAccepted(Order order, int type, long timeout) throws RemoteException;

    void onStatusChanged(int status) throws RemoteException;

    void onOrderUpdated(Order order, long timeout) throws RemoteException;

    /**
     * enabled crosses as 1 or 0, and any nonzero int read back counts as true.
     */
    void onStateFlags(boolean enabled, int used, int visible) throws RemoteException;

    void onCodeReceived(int code) throws RemoteException;

    /**
     * Four values in this order: two ints, gpsFactor as an int flag, then the carPlate string,
     * which writeString allows to be null.
     */
    void onDetailsReceived(int bonusesDdl,
            int prepaidDdl,
            boolean gpsFactor,
            String carPlate) throws RemoteException;

    void onStarted() throws RemoteException;

    void onStopped() throws RemoteException;

    void onPriceChanged(String name, double price, int duration) throws RemoteException;

    /**
     * Receiving side: a listener subclasses this and implements all fifteen methods. The
     * constructor registers it under DESCRIPTOR so that asInterface returns it directly within one
     * process.
     */
    abstract class Stub extends Binder implements StatusCallback {
        static final String DESCRIPTOR = "su.zenlebex.client.service.ISkatStatusCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static StatusCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // The cast is taken only when queryLocalInterface finds the object attached in the
            // constructor, which happens only within the same process.
            return local instanceof StatusCallback ? (StatusCallback) local : new Proxy(binder);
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
            // Codes 1..15 are handled below. INTERFACE_TRANSACTION is answered above, and any
            // other code goes to Binder's default.
            if (code < 1 || code > 15) {
                return super.onTransact(code, data, reply, flags);
            }
            // Rejects a parcel whose header descriptor differs, with SecurityException, before
            // anything is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1:
                    onDisconnected();
                    break;
                case 2:
                    onMessage(data.readString());
                    break;
                case 3:
                    onEvent(data.readString(), data.readInt());
                    break;
                case 4:
                    onBalanceChanged(data.readString(), data.readDouble());
                    break;
                case 5:
                    onTransactionDone(data.readString(), data.readDouble(), data.readString());
                    break;
                case 6:
                    onProgressChanged(data.readInt());
                    break;
                case 7:
                    // The Order comes first in the parcel, so it must be read before type and
                    // timeout. Left-to-right argument evaluation keeps these reads aligned with
                    // the writes in the Proxy's onOrderAccepted.
                    onOrderAccepted((Order) SkatServiceBinder2.ParcelHelper.readParcelable(data,
                            Order.CREATOR),
                            data.readInt(),
                            data.readLong());
                    break;
                case 8:
                    onStatusChanged(data.readInt());
                    break;
                case 9:
                    onOrderUpdated((Order) SkatServiceBinder2.ParcelHelper.readParcelable(data,
                            Order.CREATOR),
                            data.readLong());
                    break;
                case 10:
                    // Three ints; the first becomes enabled when nonzero, so 1 gives true and 0
                    // gives false.
                    onStateFlags(data.readInt() != 0, data.readInt(), data.readInt());
                    break;
                case 11:
                    onCodeReceived(data.readInt());
                    break;
                case 12:
                    // Reads int, int, int flag, string, matching the Proxy's onDetailsReceived;
                    // the third value becomes gpsFactor.
                    onDetailsReceived(data.readInt(), data.readInt(), data.readInt() != 0, data.readString());
                    break;
                case 13:
                    onStarted();
                    break;
                case 14:
                    onStopped();
                    break;
                case 15:
                    onPriceChanged(data.readString(), data.readDouble(), data.readInt());
                    break;
            }
            // No result travels back, only the no-exception header.
            reply.writeNoException();
            return true;
        }

        /**
         * Sending side, used for a listener binder in another process. Every method obtains a
         * parcel for DESCRIPTOR, appends its arguments and passes the parcel with the method's
         * code to ParcelHelper.call.
         */
        private static class Proxy implements StatusCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onDisconnected() throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                SkatServiceBinder2.ParcelHelper.call(remote, 1, data);
            }

            @Override
            public void onMessage(String message) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                data.writeString(message);
                SkatServiceBinder2.ParcelHelper.call(remote, 2, data);
            }

            @Override
            public void onEvent(String name, int id) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                data.writeString(name);
                data.writeInt(id);
                SkatServiceBinder2.ParcelHelper.call(remote, 3, data);
            }

            @Override
            public void onBalanceChanged(String name, double balance) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                data.writeString(name);
                data.writeDouble(balance);
                SkatServiceBinder2.ParcelHelper.call(remote, 4, data);
            }

            @Override
            public void onTransactionDone(String name, double amount, String date) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                data.writeString(name);
                data.writeDouble(amount);
                data.writeString(date);
                SkatServiceBinder2.ParcelHelper.call(remote, 5, data);
            }

            @Override
            public void onProgressChanged(int progress) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                data.writeInt(progress);
                SkatServiceBinder2.ParcelHelper.call(remote, 6, data);
            }

            @Override
            public void onOrderAccepted(Order order, int type, long timeout) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                // The Order is written first through ParcelHelper.writeParcelable; the Stub reads
                // it with Order.CREATOR before type and timeout.
                SkatServiceBinder2.ParcelHelper.writeParcelable(data, order, 0);
                data.writeInt(type);
                data.writeLong(timeout);
                SkatServiceBinder2.ParcelHelper.call(remote, 7, data);
            }

            @Override
            public void onStatusChanged(int status) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                data.writeInt(status);
                SkatServiceBinder2.ParcelHelper.call(remote, 8, data);
            }

            @Override
            public void onOrderUpdated(Order order, long timeout) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                SkatServiceBinder2.ParcelHelper.writeParcelable(data, order, 0);
                data.writeLong(timeout);
                SkatServiceBinder2.ParcelHelper.call(remote, 9, data);
            }

            @Override
            public void onStateFlags(boolean enabled, int used, int visible) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                // The flag is sent as 1 or 0, and the Stub turns it back with != 0.
                data.writeInt(enabled ? 1 : 0);
                data.writeInt(used);
                data.writeInt(visible);
                SkatServiceBinder2.ParcelHelper.call(remote, 10, data);
            }

            @Override
            public void onCodeReceived(int code) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                data.writeInt(code);
                SkatServiceBinder2.ParcelHelper.call(remote, 11, data);
            }

            @Override
            public void onDetailsReceived(int bonusesDdl,
                    int prepaidDdl,
                    boolean gpsFactor,
                    String carPlate) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                data.writeInt(bonusesDdl);
                data.writeInt(prepaidDdl);
                // gpsFactor is sent as 1 or 0, as the third of the four values.
                data.writeInt(gpsFactor ? 1 : 0);
                data.writeString(carPlate);
                SkatServiceBinder2.ParcelHelper.call(remote, 12, data);
            }

            @Override
            public void onStarted() throws RemoteException {
                // No arguments: the parcel holds only what obtain puts in, and the code alone
                // selects onStarted on the receiver.
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                SkatServiceBinder2.ParcelHelper.call(remote, 13, data);
            }

            @Override
            public void onStopped() throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                SkatServiceBinder2.ParcelHelper.call(remote, 14, data);
            }

            @Override
            public void onPriceChanged(String name, double price, int duration) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                // name, price and duration are written in that order, and the Stub's case 15 reads
                // them as string, double, int.
                data.writeString(name);
                data.writeDouble(price);
                data.writeInt(duration);
                SkatServiceBinder2.ParcelHelper.call(remote, 15, data);
            }
        }
    }
}
