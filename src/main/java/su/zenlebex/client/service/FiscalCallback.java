/*
 * Defines a Binder callback for fiscal-check events on an order, with the code that carries it
 * between processes. Stub receives incoming transactions, checks the interface token and
 * dispatches each code to the matching method; Proxy does the reverse, writing the arguments into
 * a Parcel and sending it through SkatServiceBinder2.ParcelHelper.call. asInterface chooses
 * between them: the Stub itself when it is registered in this process, otherwise a new Proxy. Each
 * method's code and argument order must agree on both sides.
 */
package su.zenlebex.client.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Fiscal check of an order: request started, check registered or failed, receipt printed or not.
 * Transaction codes follow the declaration order, from 1.
 */
public interface FiscalCallback extends IInterface {

    void onFiscalStatus(int orderId) throws RemoteException;

    void onCheckRegistered(int orderId, String template, String url) throws RemoteException;

    void onCheckFailed(int orderId, String error, String url) throws RemoteException;

    void onReceiptPrinted(int orderId, String result, String content) throws RemoteException;

    void onReceiptError(int orderId, String error, String content) throws RemoteException;

    abstract class Stub extends Binder implements FiscalCallback {
        /**
         * This token, not the Java name, identifies the interface on the wire, and both ends must
         * use the same string.
         */
        static final String DESCRIPTOR = "su.zenlebex.client.service.ISkatFiscalCallback";

        public Stub() {
            // Registering this lets queryLocalInterface find the Stub, so callers in the same
            // process call it directly without parceling.
            attachInterface(this, DESCRIPTOR);
        }

        public static FiscalCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof FiscalCallback ? (FiscalCallback) local : new Proxy(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // INTERFACE_TRANSACTION asks for the descriptor and carries no interface token, so it
            // is answered before enforceInterface.
            if (code == INTERFACE_TRANSACTION) {
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Codes outside 1 to 5 go to Binder's own handling, which covers its built-in codes
            // and returns false for the rest.
            if (code < 1 || code > 5) {
                return super.onTransact(code, data, reply, flags);
            }
            // Throws SecurityException when the parcel's token is not DESCRIPTOR, before any
            // argument is read.
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1:
                    onFiscalStatus(data.readInt());
                    break;
                case 2:
                    // Reads the int and then the two strings in the order Proxy writes them, so
                    // onCheckRegistered(42, "t", "u") arrives as 42, "t", "u".
                    onCheckRegistered(data.readInt(), data.readString(), data.readString());
                    break;
                case 3:
                    onCheckFailed(data.readInt(), data.readString(), data.readString());
                    break;
                case 4:
                    onReceiptPrinted(data.readInt(), data.readString(), data.readString());
                    break;
                case 5:
                    onReceiptError(data.readInt(), data.readString(), data.readString());
                    break;
            }
            // Only the no-exception header is written back; none of these methods return data.
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements FiscalCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onFiscalStatus(int orderId) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                data.writeInt(orderId);
                // The code here must equal its case in onTransact; sending 2 instead would make
                // the Stub decode these bytes as onCheckRegistered.
                SkatServiceBinder2.ParcelHelper.call(remote, 1, data);
            }

            @Override
            public void onCheckRegistered(int orderId, String template, String url) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                data.writeInt(orderId);
                data.writeString(template);
                data.writeString(url);
                SkatServiceBinder2.ParcelHelper.call(remote, 2, data);
            }

            @Override
            public void onCheckFailed(int orderId, String error, String url) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                data.writeInt(orderId);
                data.writeString(error);
                data.writeString(url);
                SkatServiceBinder2.ParcelHelper.call(remote, 3, data);
            }

            @Override
            public void onReceiptPrinted(int orderId, String result, String content) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                data.writeInt(orderId);
                data.writeString(result);
                data.writeString(content);
                SkatServiceBinder2.ParcelHelper.call(remote, 4, data);
            }

            @Override
            public void onReceiptError(int orderId, String error, String content) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                data.writeInt(orderId);
                data.writeString(error);
                data.writeString(content);
                SkatServiceBinder2.ParcelHelper.call(remote, 5, data);
            }
        }
    }
}
