/*
 * Reports the stages of a promised payment between processes as a Binder callback with four
 * transactions. Stub checks the token and decodes each code into a method; Proxy writes the same
 * arguments and sends them through ParcelHelper.call. The first method has seven mixed arguments
 * whose order must stay identical on both sides, and the last has none.
 */
package su.zenlebex.client.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Promised payment: terms offered, refusal, failure or success.
 * Transaction codes follow the declaration order, from 1.
 */
public interface PromisedPaymentsCallback extends IInterface {

    /**
     * Parameters travel in declaration order, doubles as doubles and booleans as ints 1 or 0.
     */
    void onPromisedPaymentAllowed(double limit,
            double balance,
            boolean hasBalance,
            boolean negative,
            double amount,
            boolean unpaid,
            boolean allowed) throws RemoteException;

    void onPromisedPaymentDenied(String message) throws RemoteException;

    void onPromisedPaymentFailed(String reason) throws RemoteException;

    void onPromisedPaymentSucceeded() throws RemoteException;

    abstract class Stub extends Binder implements PromisedPaymentsCallback {
        /**
         * enforceInterface compares this token on each call, so client and service must share it.
         */
        static final String DESCRIPTOR = "su.zenlebex.client.service.ISkatPromisedPaymentsCallback";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static PromisedPaymentsCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            // Inside one process this returns the Stub itself, so calls run directly without a
            // Parcel.
            return local instanceof PromisedPaymentsCallback ? (PromisedPaymentsCallback) local : new Proxy(binder);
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
            // Codes other than 1 to 4 go to Binder's default handling.
            if (code < 1 || code > 4) {
                return super.onTransact(code, data, reply, flags);
            }
            data.enforceInterface(DESCRIPTOR);
            switch (code) {
                case 1:
                    // Reads double, double, int, int, double, int, int, mirroring Proxy; limit
                    // 500, balance -20, hasBalance true, negative true, amount 300, unpaid false,
                    // allowed true arrive as 500.0, -20.0, 1, 1, 300.0, 0, 1. Reordering the
                    // booleans would pass every check and swap the flags silently.
                    onPromisedPaymentAllowed(data.readDouble(),
                            data.readDouble(),
                            data.readInt() != 0,
                            data.readInt() != 0,
                            data.readDouble(),
                            data.readInt() != 0,
                            data.readInt() != 0);
                    break;
                case 2:
                    onPromisedPaymentDenied(data.readString());
                    break;
                case 3:
                    onPromisedPaymentFailed(data.readString());
                    break;
                case 4:
                    // Code 4 carries no arguments, so nothing is read after the token check.
                    onPromisedPaymentSucceeded();
                    break;
            }
            reply.writeNoException();
            return true;
        }

        private static class Proxy implements PromisedPaymentsCallback {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public void onPromisedPaymentAllowed(double limit,
                    double balance,
                    boolean hasBalance,
                    boolean negative,
                    double amount,
                    boolean unpaid,
                    boolean allowed) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                data.writeDouble(limit);
                data.writeDouble(balance);
                // Each boolean becomes 1 or 0, and the Stub turns any nonzero back into true.
                data.writeInt(hasBalance ? 1 : 0);
                data.writeInt(negative ? 1 : 0);
                data.writeDouble(amount);
                data.writeInt(unpaid ? 1 : 0);
                data.writeInt(allowed ? 1 : 0);
                SkatServiceBinder2.ParcelHelper.call(remote, 1, data);
            }

            @Override
            public void onPromisedPaymentDenied(String message) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                data.writeString(message);
                SkatServiceBinder2.ParcelHelper.call(remote, 2, data);
            }

            @Override
            public void onPromisedPaymentFailed(String reason) throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                data.writeString(reason);
                SkatServiceBinder2.ParcelHelper.call(remote, 3, data);
            }

            @Override
            public void onPromisedPaymentSucceeded() throws RemoteException {
                Parcel data = SkatServiceBinder2.ParcelHelper.obtain(DESCRIPTOR);
                // This method writes no arguments into the parcel before sending it.
                SkatServiceBinder2.ParcelHelper.call(remote, 4, data);
            }
        }
    }
}
