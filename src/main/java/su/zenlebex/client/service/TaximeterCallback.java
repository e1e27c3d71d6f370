/*
 * Defines a Binder callback in the AIDL style that reports taximeter data, rate changes, order
 * cancellation and order finish. Stub is the receiving side: onTransact unpacks each Parcel by its
 * transaction code and calls the abstract methods. The proxy is the calling side: it packs the
 * arguments and transacts. Codes 1 to 4 map to updateRate, updateTaximeter, cancelOrder and
 * finishOrder, and both sides must agree on the codes and on argument order. ParcelHelper writes a
 * 1 or 0 flag before each object so that null can cross.
 */
package su.zenlebex.client.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.Rate;
import su.zenlebex.client.model.TaximeterData;
import su.zenlebex.client.taxometr.TaxometrResult;

public interface TaximeterCallback extends IInterface {
    void updateTaximeter(int id,
                         TaximeterData taximeterData) throws RemoteException;

    void updateRate(int id,
                    Rate rate) throws RemoteException;

    void cancelOrder(Order order) throws RemoteException;

    void finishOrder(Order order,
                     TaxometrResult taxometrResult) throws RemoteException;

    abstract class Stub extends Binder implements TaximeterCallback {
        public Stub() {
            // Registering the descriptor lets queryLocalInterface return this object directly to
            // callers in the same process.
            this.attachInterface(this, "su.zenlebex.client.service.ISkatTaximeterCallback");
        }

        public static TaximeterCallback asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            } else {
                android.os.IInterface iin = obj.queryLocalInterface("su.zenlebex.client.service.ISkatTaximeterCallback");
                // In the same process, calls go straight to the Java object. Otherwise they are
                // wrapped in a proxy that marshals through transact.
                return iin != null && iin instanceof TaximeterCallback ? (TaximeterCallback) iin : new Stub.TaximeterCallbackProxy(obj);
            }
        }

        @Override
        public boolean onTransact(int code,
                                  Parcel data,
                                  Parcel reply,
                                  int flags) throws RemoteException {
            // Only call codes in the Binder user range (FIRST_CALL_TRANSACTION to
            // LAST_CALL_TRANSACTION) carry an interface token. enforceInterface reads the token
            // and throws SecurityException if the descriptor differs.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("su.zenlebex.client.service.ISkatTaximeterCallback");
            }

            // This is IBinder.INTERFACE_TRANSACTION, which asks for the descriptor and carries no
            // token.
            if (code == 1598968902) {
                reply.writeString("su.zenlebex.client.service.ISkatTaximeterCallback");
                return true;
            } else {
                switch (code) {
                    case 1:
                        // Reads in the order the proxy writes: the int id, then a flagged Rate.
                        updateRate(data.readInt(), (Rate) ParcelHelper.readParcelable(data,
                                Rate.CREATOR));
                        reply.writeNoException();
                        return true;
                    case 2:
                        updateTaximeter(data.readInt(),
                                (TaximeterData) ParcelHelper.readParcelable(data,
                                        TaximeterData.CREATOR));
                        reply.writeNoException();
                        return true;
                    case 3:
                        cancelOrder((Order) ParcelHelper.readParcelable(data,
                                Order.CREATOR));
                        reply.writeNoException();
                        return true;
                    case 4:
                        // The order comes before the result here, which mirrors the two
                        // writeParcelable calls in the proxy's finishOrder. Swapping either side
                        // would misread the Parcel.
                        finishOrder((Order) ParcelHelper.readParcelable(data,
                                        Order.CREATOR),
                                (TaxometrResult) ParcelHelper.readParcelable(data,
                                        TaxometrResult.CREATOR)
                        );
                        reply.writeNoException();
                        return true;
                    default:
                        // Unknown codes fall back to the default Binder handling.
                        return super.onTransact(code, data, reply, flags);
                }
            }

        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        private static class TaximeterCallbackProxy implements TaximeterCallback {
            private IBinder remote;

            TaximeterCallbackProxy(IBinder binder) {
                this.remote = binder;
            }

            @Override
            public IBinder asBinder() {
                return this.remote;
            }

            @Override
            public void updateRate(int id, Rate rate) throws RemoteException {
                // Parcels come from a pool and are recycled in finally, even when transact throws.
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();

                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatTaximeterCallback");
                    data.writeInt(id);
                    ParcelHelper.writeParcelable(data, rate, 0);
                    // Flags 0 make a synchronous call that waits for the reply. readException
                    // consumes the header written by writeNoException and throws if the remote
                    // side recorded an exception instead.
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            @Override
            public void updateTaximeter(int id,
                                        TaximeterData data) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("su.zenlebex.client.service.ISkatTaximeterCallback");
                    _data.writeInt(id);
                    ParcelHelper.writeParcelable(_data, data, 0);
                    remote.transact(2, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }

            @Override
            public void cancelOrder(Order order) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("su.zenlebex.client.service.ISkatTaximeterCallback");
                    ParcelHelper.writeParcelable(_data, order, 0);
                    remote.transact(3, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override
            public void finishOrder(Order order,
                                    TaxometrResult result) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();

                try {
                    _data.writeInterfaceToken("su.zenlebex.client.service.ISkatTaximeterCallback");
                    ParcelHelper.writeParcelable(_data, order, 0);
                    ParcelHelper.writeParcelable(_data, result, 0);
                    remote.transact(4, _data, _reply, 0);
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }

            }
        }
    }

    /**
     * Nested in an interface, so it is implicitly public and static.
     */
    abstract class ParcelHelper {
        static Object readParcelable(Parcel parcel, Parcelable.Creator creator) {
            return readNullable(parcel, creator);
        }

        static void writeParcelable(Parcel dest, Parcelable value, int flags) {
            writeNullable(dest, value, flags);
        }

        // ===========================================================
        // Writing/reading implementations
        // ===========================================================

        private static Object readNullable(Parcel parcel, Parcelable.Creator creator) {
            // A zero flag returns null without calling the creator. A null Rate therefore crosses
            // as a single int 0.
            boolean hasValue = parcel.readInt() != 0;
            if (hasValue) {
                return creator.createFromParcel(parcel);
            }
            return null;
        }

        private static void writeNullable(Parcel dest, Parcelable value, int flags) {
            if (value != null) {
                dest.writeInt(1);
                // The flag must come before the object's own data so that readNullable can decide
                // whether to call the creator.
                value.writeToParcel(dest, flags);
            } else {
                dest.writeInt(0);
            }
        }
    }
}
