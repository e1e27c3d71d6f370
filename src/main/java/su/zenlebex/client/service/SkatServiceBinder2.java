/*
 * Defines the Binder contract between a client and a service. SkatServiceStub is extended by the
 * service and turns each incoming transaction code into one call of an abstract method.
 * SkatServiceProxy is used by callers in another process: it encodes each method call into a
 * Parcel, runs one blocking transact on the service's binder and decodes the reply. asInterface
 * chooses between them, returning the stub itself when it lives in the caller's process and a
 * proxy otherwise. For each call, both sides must agree on the interface token written first, the
 * transaction code, and the exact order and encoding of arguments and results. ParcelHelper holds
 * the null-flag encoding shared by both sides, and the default methods at the end forward to
 * existing operations without adding codes.
 */
package su.zenlebex.client.service;

import android.location.Location;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.os.ResultReceiver;

import java.util.List;

import su.zenlebex.client.model.Article;
import su.zenlebex.client.model.ChatChannel;
import su.zenlebex.client.model.ChatMessage;
import su.zenlebex.client.model.GlobalExtra;
import su.zenlebex.client.model.HomeState;
import su.zenlebex.client.model.Order;
import su.zenlebex.client.model.OrderExtra;
import su.zenlebex.client.model.PendingOrder;
import su.zenlebex.client.model.Profile;
import su.zenlebex.client.model.Rate;
import su.zenlebex.client.model.Region;
import su.zenlebex.client.model.RegionPolygon;
import su.zenlebex.client.model.Server;

public interface SkatServiceBinder2 extends IInterface {

    /**
     * Static helpers shared by stub and proxy. A nullable Parcelable travels as an int flag, 1 for
     * present and 0 for null, followed by the object's own fields. A list travels as its size, or
     * -1 for null, followed by one flagged element per entry. This is the layout
     * Parcel.createTypedArrayList reads on the other side, so both forms must stay unchanged or
     * every call that uses them misreads its parcel.
     */
    abstract class ParcelHelper {

        /**
         * Callback proxies: a data parcel that already carries the interface token.
         */
        static Parcel obtain(String descriptor) {
            Parcel data = Parcel.obtain();
            // The token goes first because the stub's enforceInterface reads it before any
            // argument; anything written ahead of it would be checked in its place.
            data.writeInterfaceToken(descriptor);
            return data;
        }

        /**
         * Callback proxies: one synchronous call, then both parcels are recycled.
         */
        static void call(IBinder remote, int code, Parcel data) throws RemoteException {
            Parcel reply = Parcel.obtain();
            try {
                // Flags 0 make this a two-way call: the thread blocks until the service's
                // onTransact has filled reply. call reads no result afterwards, so only operations
                // with a void return can use it.
                remote.transact(code, data, reply, 0);
                // Rethrows an exception the service recorded in the reply, so a failure on the
                // service side reaches the caller of unsubscribe, shutdown or selectGroup as an
                // exception rather than a silent return.
                reply.readException();
            } finally {
                // Both parcels are released even when transact or readException throws. From the
                // moment it is passed in, the data parcel belongs to this method, and the caller
                // must neither reuse nor recycle it.
                reply.recycle();
                data.recycle();
            }
        }

        /**
         * Entry point for decoding one nullable Parcelable. It returns Object so that a single
         * helper serves every creator, and each caller casts the result to the type its creator
         * builds.
         */
        static Object readParcelable(Parcel parcel, Parcelable.Creator<?> creator) {
            return readParcelableValue(parcel, creator);
        }

        /**
         * The cast is unchecked. A list holding a non-Parcelable element fails with
         * ClassCastException only when that element is reached, after the size and the earlier
         * elements are already in the parcel.
         */
        static void writeParcelableList(Parcel parcel, List<?> values, int flags) {
            writeParcelableListItems(parcel, (List<? extends Parcelable>) values, flags);
        }

        /**
         * Flags are passed unchanged to writeToParcel: proxy methods pass 0 for arguments, and
         * stub cases pass PARCELABLE_WRITE_RETURN_VALUE for results.
         */
        static void writeParcelable(Parcel parcel, Parcelable value, int flags) {
            writeParcelableValue(parcel, value, flags);
        }

        private static Object readParcelableValue(Parcel parcel, Parcelable.Creator<?> creator) {
            Object value = null;
            // Any nonzero flag counts as present. The creator must then consume exactly the bytes
            // the matching writeToParcel produced, or every later read from the same parcel is
            // misaligned.
            if (parcel.readInt() != 0) {
                value = creator.createFromParcel(parcel);
            }
            return value;
        }

        private static void writeParcelableListItems(Parcel parcel, List<? extends Parcelable> values, int flags) {
            // Null is written as -1 so that it stays distinct from an empty list, which is written
            // as size 0; createTypedArrayList turns -1 back into null. Example: null gives the
            // single int -1, an empty list gives 0, and a list of two elements gives 2, then 1 and
            // the first element's fields, then 1 and the second's.
            if (values == null) {
                parcel.writeInt(-1);
            } else {
                // The size is taken once and the loop indexes by position. If the list shrinks
                // while it is being written, get throws IndexOutOfBoundsException and leaves a
                // partly written parcel.
                int size = values.size();
                parcel.writeInt(size);
                for (int i = 0; i < size; i++) {
                    // Each element carries its own flag, so a null entry is written as 0 and comes
                    // back as a null entry instead of shortening the list.
                    writeParcelableValue(parcel, values.get(i), flags);
                }
            }
        }

        private static void writeParcelableValue(Parcel parcel, Parcelable value, int flags) {
            // The flag comes before the object's fields, so the reader can tell absent from
            // present before it calls any creator.
            if (value != null) {
                parcel.writeInt(1);
                value.writeToParcel(parcel, flags);
            } else {
                parcel.writeInt(0);
            }
        }

    }

    /**
     * Service-side base class: a subclass supplies the interface methods, and onTransact maps each
     * incoming code to one of them. Because the class also implements the interface, a caller in
     * the same process gets this object back from asInterface and calls the subclass directly.
     */
    abstract class SkatServiceStub extends Binder implements SkatServiceBinder2 {

        /**
         * Token that every proxy call writes and enforceInterface checks. Most proxy methods spell
         * the same text as a literal, while the ParcelHelper-based ones use this constant, so all
         * of them must carry identical text or the stub rejects the call.
         */
        static final String DECLARATOR = "su.zenlebex.client.service.ISkatServiceBinder";

        public SkatServiceStub() {
            // Registers this object under the descriptor, so that queryLocalInterface on this
            // binder within the same process returns it instead of null.
            attachInterface(this, DECLARATOR);
        }

        public static SkatServiceBinder2 asInterface(IBinder binder) {
            // A null binder yields null rather than a proxy, so callers must check the result
            // before using it.
            if (binder == null) {
                return null;
            } else {
                // queryLocalInterface returns the registered object only for a local stub, and the
                // calls then run as plain Java calls on the caller's thread, with no parceling.
                // For a binder from another process it returns null, and each call of asInterface
                // wraps that binder in a new proxy.
                IInterface i = binder.queryLocalInterface(DECLARATOR);
                return i != null && i instanceof SkatServiceBinder2 ? (SkatServiceBinder2) i : new SkatServiceProxy(binder);
            }
        }

        @Override
        public IBinder asBinder() {
            // Returning the stub itself means that writing this interface into a Parcel hands
            // other processes a reference to this binder.
            return this;
        }

        @Override
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Only application codes carry the token. Framework codes such as
            // INTERFACE_TRANSACTION arrive without one, so checking them would fail.
            // enforceInterface throws when the token differs, before any argument is read.
            if (code >= FIRST_CALL_TRANSACTION && code <= LAST_CALL_TRANSACTION) {
                data.enforceInterface(DECLARATOR);
            }
            switch (code) {
                // Answers the framework's descriptor query and returns at once; no no-exception
                // header is written for this code.
                case INTERFACE_TRANSACTION:
                    reply.writeString(DECLARATOR);
                    return true;
                case TRANSACTION_isConnected: {
                    // Booleans travel as ints, 1 for true and 0 for false, and the proxy reads any
                    // nonzero value as true.
                    boolean connected = isConnected();
                    reply.writeNoException();
                    reply.writeInt(connected ? 1 : 0);
                    break;
                }
                case TRANSACTION_login:
                    // Java evaluates arguments left to right, so the first readString yields the
                    // first string the proxy wrote, the username, and the second yields the
                    // password.
                    login(data.readString(), data.readString());
                    reply.writeNoException();
                    break;
                case TRANSACTION_getCredentials: {
                    // writeStringList writes -1 for a null list, which the proxy's
                    // createStringArrayList turns back into null.
                    List<String> addresses = getCredentials();
                    reply.writeNoException();
                    reply.writeStringList(addresses);
                    break;
                }
                case TRANSACTION_getServer: {
                    Server server = getServer();
                    reply.writeNoException();
                    // The result is written with PARCELABLE_WRITE_RETURN_VALUE, which is passed on
                    // to Server.writeToParcel. A null result becomes just the 0 flag, and the
                    // proxy then returns null.
                    ParcelHelper.writeParcelable(reply, server, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_isLoginValid: {
                    // The string may be null when the proxy wrote null, and the implementation
                    // receives it unchanged.
                    boolean isCorrect = isLoginValid(data.readString());
                    reply.writeNoException();
                    reply.writeInt(isCorrect ? 1 : 0);
                    break;
                }
                case TRANSACTION_isNameTaken: {
                    // Same layout as isLoginValid: one string in, one int-encoded boolean out.
                    boolean isTaken = isNameTaken(data.readString());
                    reply.writeNoException();
                    reply.writeInt(isTaken ? 1 : 0);
                    break;
                }
                case TRANSACTION_isAuthorized: {
                    boolean isAuthorized = isAuthorized();
                    reply.writeNoException();
                    reply.writeInt(isAuthorized ? 1 : 0);
                    break;
                }
                case TRANSACTION_calculateRoute: {
                    // Three flagged values are read in the proxy's order: pickup, dropoff,
                    // receiver. Any of them arrives as null when the proxy sent a 0 flag. The
                    // ResultReceiver is rebuilt by its own CREATOR, which keeps a reference back
                    // to the caller's receiver.
                    Location pickup = (Location) ParcelHelper.readParcelable(data, Location.CREATOR);
                    Location dropoff = (Location) ParcelHelper.readParcelable(data, Location.CREATOR);
                    ResultReceiver receiver = (ResultReceiver) ParcelHelper.readParcelable(data, ResultReceiver.CREATOR);
                    calculateRoute(pickup, dropoff, receiver);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_reportLocation: {
                    Location loc = (Location) ParcelHelper.readParcelable(data, Location.CREATOR);
                    // createDoubleArray reads a length followed by that many doubles, and a length
                    // of -1 gives null. The array sits between the two flagged values, so moving
                    // its read to either side breaks the receiver read.
                    double[] road = data.createDoubleArray();
                    ResultReceiver rres = (ResultReceiver) ParcelHelper.readParcelable(data, ResultReceiver.CREATOR);
                    reportLocation(loc, road, rres);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_setDebug: {
                    // Any nonzero int is taken as true, so a peer writing 2 still turns debug on.
                    boolean debug = data.readInt() != 0;
                    setDebug(debug);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_isOnline: {
                    boolean isOnline = isOnline();
                    reply.writeNoException();
                    reply.writeInt(isOnline ? 1 : 0);
                    break;
                }
                case TRANSACTION_getVersion: {
                    // The int is written unchanged after the header, and the proxy's getVersion
                    // returns it as is.
                    int version = getVersion();
                    reply.writeNoException();
                    reply.writeInt(version);
                    break;
                }
                case TRANSACTION_reconnect:
                    reconnect();
                    reply.writeNoException();
                    break;
                case TRANSACTION_refreshLocation:
                    refreshLocation();
                    reply.writeNoException();
                    break;
                case TRANSACTION_resume:
                    resume();
                    reply.writeNoException();
                    break;
                case TRANSACTION_pause:
                    pause();
                    reply.writeNoException();
                    break;
                case TRANSACTION_stopNavigation:
                    stopNavigation();
                    reply.writeNoException();
                    break;
                case TRANSACTION_start:
                    start();
                    reply.writeNoException();
                    break;
                case TRANSACTION_getOrderIds: {
                    // A null array is written with length -1 and becomes null again in the proxy's
                    // createIntArray.
                    int[] orderIds = getOrderIds();
                    reply.writeNoException();
                    reply.writeIntArray(orderIds);
                    break;
                }
                case TRANSACTION_addStatusListener: {
                    // The listener arrives as a bare binder, which is null when the proxy wrote a
                    // null interface. Turning it into a CommandCallback is left to that callback's
                    // own Stub.asInterface.
                    IBinder e = data.readStrongBinder();
                    addStatusListener(CommandCallback.Stub.asInterface(e));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_removeLocationListener: {
                    // Converted with the same CommandCallback type as addStatusListener, matching
                    // the parameter type the proxy's removeLocationListener writes.
                    IBinder e = data.readStrongBinder();
                    removeLocationListener(CommandCallback.Stub.asInterface(e));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_getFavorites: {
                    // getFavorites returns a raw List, so no element type is checked at compile
                    // time, and a non-Parcelable element only fails inside writeParcelableList.
                    List favorites = getFavorites();
                    reply.writeNoException();
                    // The proxy rebuilds every element with Region.CREATOR, so each element must be
                    // written in a layout Region.CREATOR reads. A null list goes out as -1.
                    ParcelHelper.writeParcelableList(reply, favorites, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_removeConnectionListener: {
                    IBinder e = data.readStrongBinder();
                    // The binder is rebuilt as a StatusCallback, the type both the
                    // connection-listener add and remove methods carry.
                    removeConnectionListener(StatusCallback.Stub.asInterface(e));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_addConnectionListener: {
                    IBinder e = data.readStrongBinder();
                    addConnectionListener(StatusCallback.Stub.asInterface(e));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_addMessageListener: {
                    IBinder e = data.readStrongBinder();
                    // Rebuilt as a RegionsCallback, the type the proxy's addMessageListener and
                    // removeMessageListener write.
                    addMessageListener(RegionsCallback.Stub.asInterface(e));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_removeMessageListener: {
                    IBinder e = data.readStrongBinder();
                    removeMessageListener(RegionsCallback.Stub.asInterface(e));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_addRouteListener: {
                    IBinder e = data.readStrongBinder();
                    // Rebuilt as a RegionCarsCallback, the type both route-listener methods carry
                    // on each side.
                    addRouteListener(RegionCarsCallback.Stub.asInterface(e));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_removeRouteListener: {
                    IBinder e = data.readStrongBinder();
                    removeRouteListener(RegionCarsCallback.Stub.asInterface(e));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_addMapListener: {
                    IBinder e = data.readStrongBinder();
                    // Rebuilt as a LocationCallback, the type both map-listener methods carry on
                    // each side.
                    addMapListener(LocationCallback.Stub.asInterface(e));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_removeMapListener: {
                    IBinder e = data.readStrongBinder();
                    removeMapListener(LocationCallback.Stub.asInterface(e));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_clearOrders:
                    clearOrders();
                    reply.writeNoException();
                    break;
                case TRANSACTION_removeProfileListener: {
                    IBinder e = data.readStrongBinder();
                    // Rebuilt as an OrdersCallback; the default methods addOrdersListener and
                    // removeOrdersListener also end up in this pair of cases.
                    removeProfileListener(OrdersCallback.Stub.asInterface(e));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_addProfileListener: {
                    IBinder e = data.readStrongBinder();
                    addProfileListener(OrdersCallback.Stub.asInterface(e));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_addChatListener: {
                    IBinder e = data.readStrongBinder();
                    // Rebuilt as an OrderCallback, the type both chat-listener methods carry on
                    // each side.
                    addChatListener(OrderCallback.Stub.asInterface(e));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_removeChatListener: {
                    IBinder e = data.readStrongBinder();
                    removeChatListener(OrderCallback.Stub.asInterface(e));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_addUpdateListener: {
                    IBinder e = data.readStrongBinder();
                    // Rebuilt as a TaximeterCallback, the type both update-listener methods carry
                    // on each side.
                    addUpdateListener(TaximeterCallback.Stub.asInterface(e));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_removeUpdateListener: {
                    IBinder e = data.readStrongBinder();
                    removeUpdateListener(TaximeterCallback.Stub.asInterface(e));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_removeStateListener: {
                    IBinder e = data.readStrongBinder();
                    // Rebuilt as an ArticlesCallback, the type both state-listener methods carry
                    // on each side.
                    removeStateListener(ArticlesCallback.Stub.asInterface(e));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_addStateListener: {
                    IBinder e = data.readStrongBinder();
                    addStateListener(ArticlesCallback.Stub.asInterface(e));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_removePaymentsListener: {
                    IBinder e = data.readStrongBinder();
                    // Rebuilt as a PromisedPaymentsCallback, the type both payments-listener
                    // methods carry on each side.
                    removePaymentsListener(PromisedPaymentsCallback.Stub.asInterface(e));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_addPaymentsListener: {
                    IBinder e = data.readStrongBinder();
                    addPaymentsListener(PromisedPaymentsCallback.Stub.asInterface(e));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_connect:
                    connect();
                    reply.writeNoException();
                    break;
                case TRANSACTION_addOrderListener: {
                    IBinder e = data.readStrongBinder();
                    // Rebuilt as a ChatCallback, the type the proxy's addOrderListener and
                    // removeOrderListener write.
                    addOrderListener(ChatCallback.Stub.asInterface(e));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_removeOrderListener: {
                    IBinder e = data.readStrongBinder();
                    removeOrderListener(ChatCallback.Stub.asInterface(e));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_addTrackListener: {
                    IBinder e = data.readStrongBinder();
                    // Rebuilt as a FiscalCallback, the type both track-listener methods carry on
                    // each side.
                    addTrackListener(FiscalCallback.Stub.asInterface(e));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_removeTrackListener: {
                    IBinder e = data.readStrongBinder();
                    removeTrackListener(FiscalCallback.Stub.asInterface(e));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_getOrderById: {
                    // The id is the only argument. The Order result is written in flagged form, so
                    // a missing order goes back as the 0 flag and the proxy returns null.
                    int _arg0 = data.readInt();
                    Order _result1 = getOrderById(_arg0);
                    reply.writeNoException();
                    ParcelHelper.writeParcelable(reply, _result1, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_getOrders: {
                    // The proxy rebuilds every element with Order.CREATOR, so the raw list must
                    // hold Parcelables written in a layout that creator reads.
                    List _result2 = getOrders();
                    reply.writeNoException();
                    ParcelHelper.writeParcelableList(reply, _result2, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_getTariffs: {
                    // The proxy rebuilds these elements with Rate.CREATOR, the same creator
                    // getRates uses.
                    List _result3 = getTariffs();
                    reply.writeNoException();
                    ParcelHelper.writeParcelableList(reply, _result3, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_getLastLocation: {
                    // A null location goes back as the 0 flag; otherwise Location writes its own
                    // fields after the flag.
                    Location _result4 = getLastLocation();
                    reply.writeNoException();
                    ParcelHelper.writeParcelable(reply, _result4, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_getArticle: {
                    int _arg0 = data.readInt();
                    // A missing article goes back as the 0 flag, and the proxy then returns null.
                    Article _result5 = getArticle(_arg0);
                    reply.writeNoException();
                    ParcelHelper.writeParcelable(reply, _result5, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_setTariff: {
                    int _arg0 = data.readInt();
                    setTariff(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_markAsRead: {
                    int _arg0 = data.readInt();
                    markAsRead(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_setRegionId: {
                    int _arg0 = data.readInt();
                    setRegionId(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_markOrderDone: {
                    int _arg0 = data.readInt();
                    markOrderDone(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_getOrderDistance: {
                    int _arg0 = data.readInt();
                    // The distance is written as a plain int after the header, with no unit or
                    // range applied here.
                    int _result6 = getOrderDistance(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result6);
                    break;
                }
                case TRANSACTION_getOrderState: {
                    int _arg0 = data.readInt();
                    // The state is a plain int passed through unchanged; its meaning is defined by
                    // the implementation.
                    int _result7 = getOrderState(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result7);
                    break;
                }
                case TRANSACTION_setVehicleType: {
                    int _arg0 = data.readInt();
                    setVehicleType(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_sendSms: {
                    String _arg0 = data.readString();
                    sendSms(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_updateAddresses: {
                    String _arg0 = data.readString();
                    // createStringArray returns null when the proxy wrote a null array (length
                    // -1), so the implementation must accept a null second argument.
                    String[] _arg1 = data.createStringArray();
                    updateAddresses(_arg0, _arg1);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_resolveAddress: {
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    // The two strings are read in the proxy's order. The returned string may be
                    // null, and writeString carries that through.
                    String _result8 = resolveAddress(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeString(_result8);
                    break;
                }
                case TRANSACTION_cancelOrder: {
                    int _arg0 = data.readInt();
                    cancelOrder(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_registerInRegion: {
                    int _arg0 = data.readInt();
                    registerInRegion(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_setSoundEnabled: {
                    // Any nonzero int turns sound on; the proxy writes 1 or 0.
                    boolean _arg0 = data.readInt() != 0;
                    setSoundEnabled(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_stop:
                    stop();
                    reply.writeNoException();
                    break;
                case TRANSACTION_setNavigationMode: {
                    int _arg0 = data.readInt();
                    setNavigationMode(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_setVisibility: {
                    int _arg0 = data.readInt();
                    setVisibility(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_destroy:
                    destroy();
                    reply.writeNoException();
                    break;
                case TRANSACTION_updateLocation:
                    updateLocation();
                    reply.writeNoException();
                    break;
                case TRANSACTION_resetState:
                    resetState();
                    reply.writeNoException();
                    break;
                case TRANSACTION_clearChat:
                    clearChat();
                    reply.writeNoException();
                    break;
                case TRANSACTION_selectArticle: {
                    int _arg0 = data.readInt();
                    selectArticle(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_setMinFare: {
                    int _arg0 = data.readInt();
                    setMinFare(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_getOrderCount: {
                    // The count goes back as a plain int after the header.
                    int _result9 = getOrderCount();
                    reply.writeNoException();
                    reply.writeInt(_result9);
                    break;
                }
                case TRANSACTION_startNavigation:
                    startNavigation();
                    reply.writeNoException();
                    break;
                case TRANSACTION_sync:
                    sync();
                    reply.writeNoException();
                    break;
                case TRANSACTION_startTracking:
                    startTracking();
                    reply.writeNoException();
                    break;
                case TRANSACTION_unbind:
                    unbind();
                    reply.writeNoException();
                    break;
                case TRANSACTION_getServerUrl: {
                    // A null URL is written as a null string and read back as null by the proxy.
                    String _result10 = getServerUrl();
                    reply.writeNoException();
                    reply.writeString(_result10);
                    break;
                }
                case TRANSACTION_setCredentials: {
                    String _arg0 = data.readString();
                    String _arg1 = data.readString();
                    setCredentials(_arg0, _arg1);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_getConnectionState: {
                    // The connection state goes back as a plain int after the header.
                    int _result11 = getConnectionState();
                    reply.writeNoException();
                    reply.writeInt(_result11);
                    break;
                }
                case TRANSACTION_reload:
                    reload();
                    reply.writeNoException();
                    break;
                case TRANSACTION_setAutoAccept: {
                    boolean _arg0 = data.readInt() != 0;
                    setAutoAccept(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_getCurrentOrder: {
                    // A null current order is sent as the 0 flag, and the proxy's getCurrentOrder
                    // then returns null.
                    Order _result12 = getCurrentOrder();
                    reply.writeNoException();
                    ParcelHelper.writeParcelable(reply, _result12, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_getPendingCount: {
                    int _result13 = getPendingCount();
                    reply.writeNoException();
                    reply.writeInt(_result13);
                    break;
                }
                case TRANSACTION_getOrderLimit: {
                    int _result14 = getOrderLimit();
                    reply.writeNoException();
                    reply.writeInt(_result14);
                    break;
                }
                case TRANSACTION_getSelectedOrder: {
                    Order _result15 = getSelectedOrder();
                    reply.writeNoException();
                    ParcelHelper.writeParcelable(reply, _result15, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_setOrderStatus: {
                    int _arg0 = data.readInt();
                    // Both ints are read in the proxy's order, first the id and then the status.
                    // Both are ints, so swapping them on one side would go unnoticed at the wire
                    // level.
                    int _arg1 = data.readInt();
                    setOrderStatus(_arg0, _arg1);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_clearSelection:
                    clearSelection();
                    reply.writeNoException();
                    break;
                case TRANSACTION_setCurrentOrder: {
                    // The order may be null when the proxy wrote a 0 flag; Order.CREATOR runs only
                    // for a nonzero flag.
                    Order order = (Order) ParcelHelper.readParcelable(data, Order.CREATOR);
                    setCurrentOrder(order);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_setDriverState: {
                    int state = data.readInt();
                    setDriverState(state);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_openSettings:
                    openSettings();
                    reply.writeNoException();
                    break;
                case TRANSACTION_stopLocationUpdates:
                    stopLocationUpdates();
                    reply.writeNoException();
                    break;
                case TRANSACTION_selectOrder: {
                    int id = data.readInt();
                    selectOrder(id);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_rejectOrder: {
                    int _arg0 = data.readInt();
                    rejectOrder(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_getOrderDetails: {
                    int _arg0 = data.readInt();
                    Order _result16 = getOrderDetails(_arg0);
                    reply.writeNoException();
                    ParcelHelper.writeParcelable(reply, _result16, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_getOrder: {
                    int _arg0 = data.readInt();
                    Order _result17 = getOrder(_arg0);
                    reply.writeNoException();
                    ParcelHelper.writeParcelable(reply, _result17, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_stopSearch:
                    stopSearch();
                    reply.writeNoException();
                    break;
                case TRANSACTION_isFavorite: {
                    int _arg0 = data.readInt();
                    boolean _result21 = isFavorite(_arg0);
                    reply.writeNoException();
                    reply.writeInt(_result21 ? 1 : 0);
                    break;
                }
                case TRANSACTION_getPhones: {
                    // A null list is written as -1 and comes back as null from the proxy's
                    // createStringArrayList.
                    List<String> _result22 = getPhones();
                    reply.writeNoException();
                    reply.writeStringList(_result22);
                    break;
                }
                case TRANSACTION_getRates: {
                    // Written in flagged-list form; the proxy reads it with Rate.CREATOR, the same
                    // creator getTariffs uses.
                    List<Rate> _result23 = getRates();
                    reply.writeNoException();
                    ParcelHelper.writeParcelableList(reply, _result23, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_saveState:
                    saveState();
                    reply.writeNoException();
                    break;
                case TRANSACTION_computeDistance: {
                    double _arg0 = data.readDouble();
                    // The double is read before the int-encoded flag, matching the order in which
                    // the proxy's computeDistance writes them.
                    boolean _arg1 = data.readInt() != 0;
                    double _result24 = computeDistance(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeDouble(_result24);
                    break;
                }
                case TRANSACTION_calculatePrice: {
                    // The order is the double, then the first flag, then the second. Swapping the
                    // two boolean reads would swap their meanings without any error.
                    double _arg0 = data.readDouble();
                    boolean _arg1 = data.readInt() != 0;
                    boolean _arg2 = data.readInt() != 0;
                    double _result25 = calculatePrice(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeDouble(_result25);
                    break;
                }
                case TRANSACTION_pingServer:
                    pingServer();
                    reply.writeNoException();
                    break;
                case TRANSACTION_selectRegion: {
                    int _arg0 = data.readInt();
                    selectRegion(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_getStatusText: {
                    boolean _arg0 = data.readInt() != 0;
                    // The boolean argument is decoded from an int, and the resulting string,
                    // possibly null, is written after the header.
                    String _result26 = getStatusText(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result26);
                    break;
                }
                case TRANSACTION_getUserName: {
                    String _result27 = getUserName();
                    reply.writeNoException();
                    reply.writeString(_result27);
                    break;
                }
                case TRANSACTION_getToken: {
                    String _result28 = getToken();
                    reply.writeNoException();
                    reply.writeString(_result28);
                    break;
                }
                case TRANSACTION_setOrderFlag: {
                    int _arg0 = data.readInt();
                    boolean _arg1 = data.readInt() != 0;
                    setOrderFlag(_arg0, _arg1);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_restoreState:
                    restoreState();
                    reply.writeNoException();
                    break;
                case TRANSACTION_stopTracking:
                    stopTracking();
                    reply.writeNoException();
                    break;
                case TRANSACTION_setArticle: {
                    // The article may be null when the proxy sent the 0 flag.
                    Article _arg0 = (Article) ParcelHelper.readParcelable(data, Article.CREATOR);
                    setArticle(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_switchRegion: {
                    int _arg0 = data.readInt();
                    switchRegion(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_getArticles: {
                    // The proxy rebuilds each element with Article.CREATOR.
                    List _result29 = getArticles();
                    reply.writeNoException();
                    ParcelHelper.writeParcelableList(reply, _result29, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_getArticleByCode: {
                    String _arg0 = data.readString();
                    // The article is looked up by a string code that may be null. A null result
                    // goes back as the 0 flag.
                    Article _result30 = getArticleByCode(_arg0);
                    reply.writeNoException();
                    ParcelHelper.writeParcelable(reply, _result30, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_clearFilters:
                    clearFilters();
                    reply.writeNoException();
                    break;
                case TRANSACTION_getNotifications: {
                    // The proxy rebuilds these elements with Article.CREATOR, the same creator as
                    // getArticles, so the list must hold Parcelables in that layout.
                    List _result31 = getNotifications();
                    reply.writeNoException();
                    ParcelHelper.writeParcelableList(reply, _result31, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_filterOrderExtras: {
                    // Reads the list the proxy wrote with writeParcelableList: -1 gives null, and
                    // each element with a 0 flag becomes a null entry.
                    List<OrderExtra> _arg0 = data.createTypedArrayList(OrderExtra.CREATOR);
                    List<OrderExtra> _result32 = filterOrderExtras(_arg0);
                    reply.writeNoException();
                    ParcelHelper.writeParcelableList(reply, _result32, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_getGlobalExtras: {
                    List<GlobalExtra> _result33 = getGlobalExtras();
                    reply.writeNoException();
                    ParcelHelper.writeParcelableList(reply, _result33, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_getChannelMessages: {
                    // The channel may be null. The resulting messages go back in flagged-list
                    // form, and the proxy reads them with ChatMessage.CREATOR.
                    ChatChannel _arg0 = (ChatChannel) ParcelHelper.readParcelable(data, ChatChannel.CREATOR);
                    List<ChatMessage> _result34 = getChannelMessages(_arg0);
                    reply.writeNoException();
                    ParcelHelper.writeParcelableList(reply, _result34, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_getChannel: {
                    String _arg0 = data.readString();
                    ChatChannel _result35 = getChannel(_arg0);
                    reply.writeNoException();
                    ParcelHelper.writeParcelable(reply, _result35, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_sendMessage: {
                    ChatChannel _arg0 = (ChatChannel) ParcelHelper.readParcelable(data, ChatChannel.CREATOR);
                    // Channel, message and flag are read in that order, each flagged value
                    // possibly null, and the boolean is decoded from an int.
                    ChatMessage _arg1 = (ChatMessage) ParcelHelper.readParcelable(data, ChatMessage.CREATOR);
                    boolean _arg2 = data.readInt() != 0;
                    sendMessage(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_openChannel: {
                    // The channel may be null when the proxy sent a 0 flag.
                    ChatChannel _arg0 = (ChatChannel) ParcelHelper.readParcelable(data, ChatChannel.CREATOR);
                    openChannel(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_getProfiles: {
                    // Each Profile is written in flagged form, and the proxy rebuilds the list
                    // with Profile.CREATOR.
                    List<Profile> _result36 = getProfiles();
                    reply.writeNoException();
                    ParcelHelper.writeParcelableList(reply, _result36, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_selectProfile: {
                    int _arg0 = data.readInt();
                    selectProfile(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_disconnect:
                    disconnect();
                    reply.writeNoException();
                    break;
                case TRANSACTION_hideNotifications:
                    hideNotifications();
                    reply.writeNoException();
                    break;
                case TRANSACTION_openChat:
                    openChat();
                    reply.writeNoException();
                    break;
                case TRANSACTION_setOrderSelected: {
                    int _arg0 = data.readInt();
                    setOrderSelected(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_dismiss: {
                    int _arg0 = data.readInt();
                    dismiss(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_getChannelNames: {
                    // A null list goes out as -1 and comes back as null in the proxy.
                    List<String> _result37 = getChannelNames();
                    reply.writeNoException();
                    reply.writeStringList(_result37);
                    break;
                }
                case TRANSACTION_logout:
                    logout();
                    reply.writeNoException();
                    break;
                case TRANSACTION_setLocationEnabled: {
                    boolean _arg0 = data.readInt() != 0;
                    setLocationEnabled(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_getPendingOrder: {
                    // A null pending order goes back as the 0 flag; PendingOrder.CREATOR rebuilds
                    // anything else.
                    PendingOrder _result38 = getPendingOrder();
                    reply.writeNoException();
                    ParcelHelper.writeParcelable(reply, _result38, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_hasActiveOrder: {
                    boolean _result39 = hasActiveOrder();
                    reply.writeNoException();
                    reply.writeInt(_result39 ? 1 : 0);
                    break;
                }
                case TRANSACTION_getPendingOrderById: {
                    int _arg0 = data.readInt();
                    PendingOrder _result40 = getPendingOrderById(_arg0);
                    reply.writeNoException();
                    ParcelHelper.writeParcelable(reply, _result40, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_removeOrder: {
                    int _arg0 = data.readInt();
                    removeOrder(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_acceptOrder: {
                    int _arg0 = data.readInt();
                    acceptOrder(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_dismissOrder: {
                    int _arg0 = data.readInt();
                    dismissOrder(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_registerReceiver: {
                    // Reads a string, an int and a flagged ResultReceiver in that order. The long
                    // the implementation returns follows the header, and the proxy reads it with
                    // readLong.
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    ResultReceiver _arg2 = (ResultReceiver) ParcelHelper.readParcelable(data, ResultReceiver.CREATOR);
                    long _result41 = registerReceiver(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    reply.writeLong(_result41);
                    break;
                }
                case TRANSACTION_unregisterReceiver: {
                    String _arg0 = data.readString();
                    int _arg1 = data.readInt();
                    // Reads string, int and long in the order unregisterReceiver writes them. The
                    // long is read with readLong, so the proxy must not narrow it to an int.
                    long _arg2 = data.readLong();
                    unregisterReceiver(_arg0, _arg1, _arg2);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_close:
                    close();
                    reply.writeNoException();
                    break;
                case TRANSACTION_getCityName: {
                    int _arg0 = data.readInt();
                    String _result42 = getCityName(_arg0);
                    reply.writeNoException();
                    reply.writeString(_result42);
                    break;
                }
                case TRANSACTION_setAuthToken: {
                    String _arg0 = data.readString();
                    setAuthToken(_arg0);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_getHomeState: {
                    HomeState _result43 = getHomeState();
                    reply.writeNoException();
                    ParcelHelper.writeParcelable(reply, _result43, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_requestHomeState: {
                    IBinder e = data.readStrongBinder();
                    requestHomeState(HomeCallback.Stub.asInterface(e));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_subscribe: {
                    int _arg0 = data.readInt();
                    // The int is read before the binder, matching the order in which subscribe
                    // writes them.
                    IBinder _arg1 = data.readStrongBinder();
                    subscribe(_arg0, HomeCallback.Stub.asInterface(_arg1));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_setHomePoint: {
                    // Four values in a fixed order: two doubles, an int and a binder. Only
                    // position matters on the wire, so the proxy's parameter names play no part.
                    double lat = data.readDouble();
                    double lng = data.readDouble();
                    int radius = data.readInt();
                    HomeCallback callback = HomeCallback.Stub.asInterface(data.readStrongBinder());
                    setHomePoint(lat, lng, radius, callback);
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_addResultCallback: {
                    IBinder e = data.readStrongBinder();
                    addResultCallback(HomeCallback.Stub.asInterface(e));
                    reply.writeNoException();
                    break;
                }
                case TRANSACTION_offerOrder: {
                    int _arg0 = data.readInt();
                    // The id comes first and the binder second. The boolean answer goes back as 1
                    // or 0 after the header.
                    HomeCallback _arg1 = HomeCallback.Stub.asInterface(data.readStrongBinder());
                    boolean success = offerOrder(_arg0, _arg1);
                    reply.writeNoException();
                    reply.writeInt(success ? 1 : 0);
                    break;
                }
                case TRANSACTION_getRegionPolygon: {
                    int _arg0 = data.readInt();
                    // A null polygon goes back as the 0 flag, and RegionPolygon.CREATOR rebuilds
                    // anything else.
                    RegionPolygon _result44 = getRegionPolygon(_arg0);
                    reply.writeNoException();
                    ParcelHelper.writeParcelable(reply, _result44, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    break;
                }
                case TRANSACTION_unsubscribe:
                    // The int is read inline as the argument. The proxy writes it through
                    // ParcelHelper, which puts the token first, just as the literal-token methods
                    // do.
                    unsubscribe(data.readInt());
                    reply.writeNoException();
                    break;
                case TRANSACTION_shutdown:
                    shutdown();
                    reply.writeNoException();
                    break;
                case TRANSACTION_selectGroup:
                    selectGroup(data.readInt());
                    reply.writeNoException();
                    break;
                default:
                    // Codes not listed here, including framework codes other than
                    // INTERFACE_TRANSACTION, go to Binder.onTransact, which handles the ones it
                    // knows and returns false for the rest.
                    return super.onTransact(code, data, reply, flags);
            }
            // True tells the framework that the code was handled and that reply holds the answer.
            return true;
        }

        /**
         * Client-side implementation for a binder from another process. Each method writes the
         * token and then its arguments in the order the matching stub case reads them, transacts
         * with flags 0 so the call blocks until the service answers, checks the reply for a
         * recorded exception, and then reads any result. Methods that declare no RemoteException
         * still let it escape, unchecked, through sneakyThrow.
         */
        private static class SkatServiceProxy implements SkatServiceBinder2 {

            /**
             * Binder of the service, assigned only in the constructor; every transaction in this
             * class goes through it.
             */
            private IBinder remote;

            /**
             * Built by asInterface when queryLocalInterface finds no local object for the binder.
             */
            SkatServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                // Returns the wrapped remote binder, not the proxy, so writing this interface into
                // a Parcel passes on the service's own binder.
                return remote;
            }

            /**
             * Sends only the token and reads one int, where nonzero means true. With no throws
             * clause, a caller cannot put catch (RemoteException) around this call alone, because
             * the compiler rejects catching a checked exception the try body cannot throw; one can
             * still arrive at run time through sneakyThrow.
             */
            @Override
            public boolean isConnected() {
                // The outer try also covers Parcel.obtain. RuntimeExceptions and Errors pass
                // through unchanged, and the checked RemoteException from transact escapes even
                // though the method declares none.
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_isConnected, data, reply, 0);
                        reply.readException();
                        // The result is read before the finally block recycles reply, so the value
                        // returned is already a plain boolean.
                        return reply.readInt() != 0;
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Writes username, then password, and the stub reads them in that order. Failures
             * arrive as the declared RemoteException.
             */
            @Override
            public void login(String username, String password) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeString(username);
                    data.writeString(password);
                    remote.transact(TRANSACTION_login, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Returns the list built by createStringArrayList, which is null when the service
             * wrote a null list (-1).
             */
            @Override
            public List<String> getCredentials() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    remote.transact(TRANSACTION_getCredentials, data, reply, 0);
                    reply.readException();
                    return reply.createStringArrayList();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Returns null when the service's result carried a 0 flag; otherwise Server.CREATOR
             * rebuilds it from the reply.
             */
            @Override
            public Server getServer() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    remote.transact(TRANSACTION_getServer, data, reply, 0);
                    reply.readException();
                    return (Server) ParcelHelper.readParcelable(reply, Server.CREATOR);
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * One string out, an int-encoded boolean back. The method declares no RemoteException,
             * so transport errors arrive unchecked through sneakyThrow.
             */
            @Override
            public boolean isLoginValid(String phone) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        data.writeString(phone);
                        remote.transact(TRANSACTION_isLoginValid, data, reply, 0);
                        reply.readException();
                        return reply.readInt() != 0;
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Same layout as isLoginValid, one string out and an int-encoded boolean back, but
             * here RemoteException is declared and propagates as a checked exception.
             */
            @Override
            public boolean isNameTaken(String name) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeString(name);
                    remote.transact(TRANSACTION_isNameTaken, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Sends only the token; the reply is the no-exception header followed by 1 or 0.
             */
            @Override
            public boolean isAuthorized() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    remote.transact(TRANSACTION_isAuthorized, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Writes pickup, dropoff and receiver as flagged Parcelables with flags 0, so any of
             * them may be null. The reply carries nothing beyond the exception header.
             */
            @Override
            public void calculateRoute(Location pickup, Location dropoff, ResultReceiver receiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    ParcelHelper.writeParcelable(data, pickup, 0);
                    ParcelHelper.writeParcelable(data, dropoff, 0);
                    ParcelHelper.writeParcelable(data, receiver, 0);
                    remote.transact(TRANSACTION_calculateRoute, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * The layout is a flagged location, a length-prefixed double array (null written as
             * -1), then a flagged receiver; the stub reads the same three in this order.
             */
            @Override
            public void reportLocation(Location loc, double[] road, ResultReceiver receiver) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    ParcelHelper.writeParcelable(data, loc, 0);
                    data.writeDoubleArray(road);
                    ParcelHelper.writeParcelable(data, receiver, 0);
                    remote.transact(TRANSACTION_reportLocation, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Encodes the flag as 1 or 0. Errors leave unchecked through sneakyThrow, since the
             * method declares none.
             */
            @Override
            public void setDebug(boolean debug) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        data.writeInt(debug ? 1 : 0);
                        remote.transact(TRANSACTION_setDebug, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Token only, with an int-encoded boolean back. Transport errors escape unchecked.
             */
            @Override
            public boolean isOnline() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_isOnline, data, reply, 0);
                        reply.readException();
                        return reply.readInt() != 0;
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Returns the raw int the service wrote after the header; no range is checked here.
             */
            @Override
            public int getVersion() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_getVersion, data, reply, 0);
                        reply.readException();
                        return reply.readInt();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Token only, with no result; RemoteException is declared.
             */
            @Override
            public void reconnect() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    remote.transact(TRANSACTION_reconnect, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Token only. The outer try lets the checked RemoteException from transact escape a
             * method that declares none.
             */
            @Override
            public void refreshLocation() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_refreshLocation, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Token only, with no result; failures are rethrown unchecked.
             */
            @Override
            public void resume() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_resume, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Token only, with no result; failures are rethrown unchecked.
             */
            @Override
            public void pause() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_pause, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Token only, with no result; failures are rethrown unchecked.
             */
            @Override
            public void stopNavigation() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_stopNavigation, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Token only, with no result; failures are rethrown unchecked.
             */
            @Override
            public void start() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_start, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * createIntArray returns null when the service wrote a null array, and otherwise an
             * array of the length the service wrote.
             */
            @Override
            public int[] getOrderIds() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_getOrderIds, data, reply, 0);
                        reply.readException();
                        return reply.createIntArray();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * writeStrongInterface writes the listener's binder, or a null binder for a null
             * listener. The service gets a reference back into this process, and its calls on it
             * travel in the other direction.
             */
            @Override
            public void addStatusListener(CommandCallback listener) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        data.writeStrongInterface(listener);
                        remote.transact(TRANSACTION_addStatusListener, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Sends a CommandCallback binder, the same type as addStatusListener, and the stub
             * converts it with CommandCallback.Stub.asInterface. Failures are rethrown unchecked.
             */
            @Override
            public void removeLocationListener(CommandCallback listener) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        data.writeStrongInterface(listener);
                        remote.transact(TRANSACTION_removeLocationListener, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Reads the flagged list written by the stub's writeParcelableList. Failures are
             * rethrown unchecked through the outer try.
             */
            @Override
            public List getFavorites() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_getFavorites, data, reply, 0);
                        reply.readException();
                        // The raw list holds Region objects, or is null when the service wrote -1.
                        // Entries may be null where the service wrote a 0 flag.
                        return reply.createTypedArrayList(Region.CREATOR);
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Passes the StatusCallback as a binder, and the stub rebuilds it with
             * StatusCallback.Stub.asInterface before calling the implementation. RemoteException
             * is declared.
             */
            @Override
            public void removeConnectionListener(StatusCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeStrongInterface(listener);
                    remote.transact(TRANSACTION_removeConnectionListener, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Same binder layout as removeConnectionListener, under its own code.
             */
            @Override
            public void addConnectionListener(StatusCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeStrongInterface(listener);
                    remote.transact(TRANSACTION_addConnectionListener, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Passes a RegionsCallback binder; RemoteException is declared.
             */
            @Override
            public void addMessageListener(RegionsCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeStrongInterface(listener);
                    remote.transact(TRANSACTION_addMessageListener, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Passes a RegionsCallback binder under the remove code; RemoteException is declared.
             */
            @Override
            public void removeMessageListener(RegionsCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeStrongInterface(listener);
                    remote.transact(TRANSACTION_removeMessageListener, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Passes a RegionCarsCallback binder; RemoteException is declared.
             */
            @Override
            public void addRouteListener(RegionCarsCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeStrongInterface(listener);
                    remote.transact(TRANSACTION_addRouteListener, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Passes a RegionCarsCallback binder under the remove code; RemoteException is
             * declared.
             */
            @Override
            public void removeRouteListener(RegionCarsCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeStrongInterface(listener);
                    remote.transact(TRANSACTION_removeRouteListener, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Passes a LocationCallback binder; RemoteException is declared.
             */
            @Override
            public void addMapListener(LocationCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeStrongInterface(listener);
                    remote.transact(TRANSACTION_addMapListener, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Passes a LocationCallback binder under the remove code; RemoteException is declared.
             */
            @Override
            public void removeMapListener(LocationCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeStrongInterface(listener);
                    remote.transact(TRANSACTION_removeMapListener, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Token only, with no result; RemoteException is declared.
             */
            @Override
            public void clearOrders() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    remote.transact(TRANSACTION_clearOrders, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Passes an OrdersCallback binder. removeOrdersListener reaches the service through
             * this method.
             */
            @Override
            public void removeProfileListener(OrdersCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeStrongInterface(listener);
                    remote.transact(TRANSACTION_removeProfileListener, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Passes an OrdersCallback binder. addOrdersListener reaches the service through this
             * method.
             */
            @Override
            public void addProfileListener(OrdersCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeStrongInterface(listener);
                    remote.transact(TRANSACTION_addProfileListener, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Passes an OrderCallback binder; RemoteException is declared.
             */
            @Override
            public void addChatListener(OrderCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeStrongInterface(listener);
                    remote.transact(TRANSACTION_addChatListener, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Passes an OrderCallback binder under the remove code; RemoteException is declared.
             */
            @Override
            public void removeChatListener(OrderCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeStrongInterface(listener);
                    remote.transact(TRANSACTION_removeChatListener, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Passes a TaximeterCallback binder; RemoteException is declared.
             */
            @Override
            public void addUpdateListener(TaximeterCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeStrongInterface(listener);
                    remote.transact(TRANSACTION_addUpdateListener, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Passes a TaximeterCallback binder under the remove code; RemoteException is
             * declared.
             */
            @Override
            public void removeUpdateListener(TaximeterCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeStrongInterface(listener);
                    remote.transact(TRANSACTION_removeUpdateListener, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Passes an ArticlesCallback binder under the remove code; RemoteException is
             * declared.
             */
            @Override
            public void removeStateListener(ArticlesCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeStrongInterface(listener);
                    remote.transact(TRANSACTION_removeStateListener, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Passes an ArticlesCallback binder; RemoteException is declared.
             */
            @Override
            public void addStateListener(ArticlesCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeStrongInterface(listener);
                    remote.transact(TRANSACTION_addStateListener, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Passes a PromisedPaymentsCallback binder under the remove code; RemoteException is
             * declared.
             */
            @Override
            public void removePaymentsListener(PromisedPaymentsCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeStrongInterface(listener);
                    remote.transact(TRANSACTION_removePaymentsListener, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Passes a PromisedPaymentsCallback binder; RemoteException is declared.
             */
            @Override
            public void addPaymentsListener(PromisedPaymentsCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeStrongInterface(listener);
                    remote.transact(TRANSACTION_addPaymentsListener, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Token only, with no result; RemoteException is declared.
             */
            @Override
            public void connect() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    remote.transact(TRANSACTION_connect, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * The parameter type is ChatCallback, which the stub rebuilds with
             * ChatCallback.Stub.asInterface. Unlike most neighbouring listener methods, errors
             * here leave unchecked through sneakyThrow.
             */
            @Override
            public void addOrderListener(ChatCallback listener) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        data.writeStrongInterface(listener);
                        remote.transact(TRANSACTION_addOrderListener, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Passes a ChatCallback binder under the remove code; errors are rethrown unchecked.
             */
            @Override
            public void removeOrderListener(ChatCallback listener) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        data.writeStrongInterface(listener);
                        remote.transact(TRANSACTION_removeOrderListener, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Passes a FiscalCallback binder; RemoteException is declared.
             */
            @Override
            public void addTrackListener(FiscalCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeStrongInterface(listener);
                    remote.transact(TRANSACTION_addTrackListener, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Passes a FiscalCallback binder under the remove code; RemoteException is declared.
             */
            @Override
            public void removeTrackListener(FiscalCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeStrongInterface(listener);
                    remote.transact(TRANSACTION_removeTrackListener, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Writes the id and reads back a flagged Order, which is null when the service
             * returned null.
             */
            @Override
            public Order getOrderById(int i) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(i);
                    remote.transact(TRANSACTION_getOrderById, data, reply, 0);
                    reply.readException();
                    return (Order) ParcelHelper.readParcelable(reply, Order.CREATOR);
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Every element is rebuilt with Order.CREATOR. The result is null for -1 and may
             * contain null entries. Errors leave unchecked.
             */
            @Override
            public List getOrders() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_getOrders, data, reply, 0);
                        reply.readException();
                        return reply.createTypedArrayList(Order.CREATOR);
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Rebuilds elements as Rate, the same form getRates reads, but this method hides
             * RemoteException while getRates declares it.
             */
            @Override
            public List getTariffs() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_getTariffs, data, reply, 0);
                        reply.readException();
                        return reply.createTypedArrayList(Rate.CREATOR);
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Token only; reads a flagged Location, which is null for a 0 flag.
             */
            @Override
            public Location getLastLocation() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    remote.transact(TRANSACTION_getLastLocation, data, reply, 0);
                    reply.readException();
                    return (Location) ParcelHelper.readParcelable(reply, Location.CREATOR);
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Writes the id and reads a flagged Article, which is null for a 0 flag.
             */
            @Override
            public Article getArticle(int i) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(i);
                    remote.transact(TRANSACTION_getArticle, data, reply, 0);
                    reply.readException();
                    return (Article) ParcelHelper.readParcelable(reply, Article.CREATOR);
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * One int out, nothing back; RemoteException is declared.
             */
            @Override
            public void setTariff(int i) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(i);
                    remote.transact(TRANSACTION_setTariff, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * One int out, nothing back; RemoteException is declared.
             */
            @Override
            public void markAsRead(int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(id);
                    remote.transact(TRANSACTION_markAsRead, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * One int out, nothing back. This override drops the throws clause the interface
             * declares and rethrows failures unchecked.
             */
            @Override
            public void setRegionId(int id) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        data.writeInt(id);
                        remote.transact(TRANSACTION_setRegionId, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * One int out, nothing back; RemoteException is declared.
             */
            @Override
            public void markOrderDone(int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(id);
                    remote.transact(TRANSACTION_markOrderDone, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Writes the id and returns the int the service wrote, unchanged.
             */
            @Override
            public int getOrderDistance(int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(id);
                    remote.transact(TRANSACTION_getOrderDistance, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Writes the id and returns the int state the service wrote, unchanged.
             */
            @Override
            public int getOrderState(int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(id);
                    remote.transact(TRANSACTION_getOrderState, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * One int out, nothing back; RemoteException is declared.
             */
            @Override
            public void setVehicleType(int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(id);
                    remote.transact(TRANSACTION_setVehicleType, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * One string out, possibly null, and nothing back. sendCommand also reaches the
             * service through this method.
             */
            @Override
            public void sendSms(String text) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeString(text);
                    remote.transact(TRANSACTION_sendSms, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * A string, then a string array. writeStringArray writes -1 for a null array, and the
             * stub's createStringArray reads it back as null.
             */
            @Override
            public void updateAddresses(String before, String[] after) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        data.writeString(before);
                        data.writeStringArray(after);
                        remote.transact(TRANSACTION_updateAddresses, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Two strings out and one back, and readString may return null. Only the order on the
             * wire matters: the first argument is read first on the service side.
             */
            @Override
            public String resolveAddress(String user, String password) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        data.writeString(user);
                        data.writeString(password);
                        remote.transact(TRANSACTION_resolveAddress, data, reply, 0);
                        reply.readException();
                        return reply.readString();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * One int out, nothing back; RemoteException is declared.
             */
            @Override
            public void cancelOrder(int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(id);
                    remote.transact(TRANSACTION_cancelOrder, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * One int out, nothing back; RemoteException is declared.
             */
            @Override
            public void registerInRegion(int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(id);
                    remote.transact(TRANSACTION_registerInRegion, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Encodes the flag as 1 or 0; RemoteException is declared.
             */
            @Override
            public void setSoundEnabled(boolean sound) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(sound ? 1 : 0);
                    remote.transact(TRANSACTION_setSoundEnabled, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Token only, with no result; failures are rethrown unchecked.
             */
            @Override
            public void stop() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_stop, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * One int out, nothing back; the mode value is passed through without any check.
             */
            @Override
            public void setNavigationMode(int navigationMode) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(navigationMode);
                    remote.transact(TRANSACTION_setNavigationMode, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * One int out, nothing back; RemoteException is declared.
             */
            @Override
            public void setVisibility(int i) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(i);
                    remote.transact(TRANSACTION_setVisibility, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Token only, with no result; failures are rethrown unchecked.
             */
            @Override
            public void destroy() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_destroy, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Token only, with no result; RemoteException is declared.
             */
            @Override
            public void updateLocation() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    remote.transact(TRANSACTION_updateLocation, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Token only, with no result; failures are rethrown unchecked.
             */
            @Override
            public void resetState() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_resetState, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Token only, with no result; failures are rethrown unchecked.
             */
            @Override
            public void clearChat() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_clearChat, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * One int out, nothing back; failures are rethrown unchecked.
             */
            @Override
            public void selectArticle(int id) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        data.writeInt(id);
                        remote.transact(TRANSACTION_selectArticle, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * One int out, nothing back; the value is sent without any range check.
             */
            @Override
            public void setMinFare(int fare) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        data.writeInt(fare);
                        remote.transact(TRANSACTION_setMinFare, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Token only; returns the int count the service wrote.
             */
            @Override
            public int getOrderCount() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_getOrderCount, data, reply, 0);
                        reply.readException();
                        return reply.readInt();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Token only, with no result; failures are rethrown unchecked.
             */
            @Override
            public void startNavigation() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_startNavigation, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Token only, with no result; RemoteException is declared.
             */
            @Override
            public void sync() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    remote.transact(TRANSACTION_sync, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Token only, with no result; failures are rethrown unchecked.
             */
            @Override
            public void startTracking() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_startTracking, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Token only, with no result; failures are rethrown unchecked.
             */
            @Override
            public void unbind() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_unbind, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Token only; returns the service's string, which may be null.
             */
            @Override
            public String getServerUrl() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_getServerUrl, data, reply, 0);
                        reply.readException();
                        return reply.readString();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Two strings in the order given, and the stub passes them on in the same order.
             * Failures are rethrown unchecked.
             */
            @Override
            public void setCredentials(String username, String password) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        data.writeString(username);
                        data.writeString(password);
                        remote.transact(TRANSACTION_setCredentials, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Token only; returns the raw int state.
             */
            @Override
            public int getConnectionState() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_getConnectionState, data, reply, 0);
                        reply.readException();
                        return reply.readInt();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Token only, with no result; failures are rethrown unchecked.
             */
            @Override
            public void reload() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_reload, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Encodes the flag as 1 or 0; RemoteException is declared.
             */
            @Override
            public void setAutoAccept(boolean autoAccept) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(autoAccept ? 1 : 0);
                    remote.transact(TRANSACTION_setAutoAccept, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Token only; reads a flagged Order, which is null for a 0 flag.
             */
            @Override
            public Order getCurrentOrder() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    remote.transact(TRANSACTION_getCurrentOrder, data, reply, 0);
                    reply.readException();
                    return (Order) ParcelHelper.readParcelable(reply, Order.CREATOR);
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Token only; returns the int the service wrote; RemoteException is declared.
             */
            @Override
            public int getPendingCount() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    remote.transact(TRANSACTION_getPendingCount, data, reply, 0);
                    reply.readException();
                    return reply.readInt();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Token only; returns the raw int and rethrows failures unchecked.
             */
            @Override
            public int getOrderLimit() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_getOrderLimit, data, reply, 0);
                        reply.readException();
                        return reply.readInt();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Token only; reads a flagged Order and rethrows failures unchecked.
             */
            @Override
            public Order getSelectedOrder() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_getSelectedOrder, data, reply, 0);
                        reply.readException();
                        return (Order) ParcelHelper.readParcelable(reply, Order.CREATOR);
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Writes i, then code. Both are ints, so reversing them on either side would go
             * undetected on the wire.
             */
            @Override
            public void setOrderStatus(int i, int code) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(i);
                    data.writeInt(code);
                    remote.transact(TRANSACTION_setOrderStatus, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Token only, with no result; failures are rethrown unchecked.
             */
            @Override
            public void clearSelection() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_clearSelection, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * A null order is sent as a 0 flag and arrives as null. A non-null order is written
             * with flags 0.
             */
            @Override
            public void setCurrentOrder(Order order) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        ParcelHelper.writeParcelable(data, order, 0);
                        remote.transact(TRANSACTION_setCurrentOrder, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * One int out, nothing back; failures are rethrown unchecked.
             */
            @Override
            public void setDriverState(int state) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        data.writeInt(state);
                        remote.transact(TRANSACTION_setDriverState, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Token only, with no result; failures are rethrown unchecked.
             */
            @Override
            public void openSettings() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_openSettings, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Token only, with no result; failures are rethrown unchecked.
             */
            @Override
            public void stopLocationUpdates() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_stopLocationUpdates, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * One int out, nothing back; RemoteException is declared.
             */
            @Override
            public void selectOrder(int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(id);
                    remote.transact(TRANSACTION_selectOrder, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * One int out, nothing back; RemoteException is declared.
             */
            @Override
            public void rejectOrder(int orderId) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(orderId);
                    remote.transact(TRANSACTION_rejectOrder, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Writes the id and reads a flagged Order; errors leave unchecked.
             */
            @Override
            public Order getOrderDetails(int id) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        data.writeInt(id);
                        remote.transact(TRANSACTION_getOrderDetails, data, reply, 0);
                        reply.readException();
                        return (Order) ParcelHelper.readParcelable(reply, Order.CREATOR);
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Same layout as getOrderDetails, one int out and a flagged Order back, under its own
             * code.
             */
            @Override
            public Order getOrder(int id) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        data.writeInt(id);
                        remote.transact(TRANSACTION_getOrder, data, reply, 0);
                        reply.readException();
                        return (Order) ParcelHelper.readParcelable(reply, Order.CREATOR);
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Token only, with no result; failures are rethrown unchecked.
             */
            @Override
            public void stopSearch() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_stopSearch, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Writes the id and reads an int-encoded boolean, where nonzero means true.
             */
            @Override
            public boolean isFavorite(int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(id);
                    remote.transact(TRANSACTION_isFavorite, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Token only; returns a string list, which is null when the service wrote -1.
             */
            @Override
            public List<String> getPhones() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_getPhones, data, reply, 0);
                        reply.readException();
                        return reply.createStringArrayList();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Reads the flagged list with Rate.CREATOR, the same form as getTariffs, but with
             * RemoteException declared.
             */
            @Override
            public List<Rate> getRates() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    remote.transact(TRANSACTION_getRates, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArrayList(Rate.CREATOR);
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Token only, with no result; failures are rethrown unchecked.
             */
            @Override
            public void saveState() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_saveState, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Writes the double first, then the flag as 1 or 0, and reads one double back.
             */
            @Override
            public double computeDistance(double meters, boolean citizen) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        data.writeDouble(meters);
                        data.writeInt(citizen ? 1 : 0);
                        remote.transact(TRANSACTION_computeDistance, data, reply, 0);
                        reply.readException();
                        return reply.readDouble();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Example: calculatePrice(12.5, true, false) sends 12.5, then 1, then 0. The stub
             * reads the double and the two ints in that order and writes back a single double.
             */
            @Override
            public double calculatePrice(double minutes, boolean citizen, boolean tracking) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        data.writeDouble(minutes);
                        data.writeInt(citizen ? 1 : 0);
                        data.writeInt(tracking ? 1 : 0);
                        remote.transact(TRANSACTION_calculatePrice, data, reply, 0);
                        reply.readException();
                        return reply.readDouble();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Token only, with no result; RemoteException is declared.
             */
            @Override
            public void pingServer() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    remote.transact(TRANSACTION_pingServer, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * One int out, nothing back; RemoteException is declared.
             */
            @Override
            public void selectRegion(int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(id);
                    remote.transact(TRANSACTION_selectRegion, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Encodes the boolean as 1 or 0 and returns the service's string, which may be null.
             */
            @Override
            public String getStatusText(boolean state) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        data.writeInt(state ? 1 : 0);
                        remote.transact(TRANSACTION_getStatusText, data, reply, 0);
                        reply.readException();
                        return reply.readString();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Token only; returns a string that may be null; RemoteException is declared.
             */
            @Override
            public String getUserName() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    remote.transact(TRANSACTION_getUserName, data, reply, 0);
                    reply.readException();
                    return reply.readString();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Token only; returns a string that may be null, and rethrows failures unchecked.
             */
            @Override
            public String getToken() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_getToken, data, reply, 0);
                        reply.readException();
                        return reply.readString();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Example: setOrderFlag(7, true) sends 7, then 1, and the stub decodes the second int
             * with != 0.
             */
            @Override
            public void setOrderFlag(int id, boolean state) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(id);
                    data.writeInt(state ? 1 : 0);
                    remote.transact(TRANSACTION_setOrderFlag, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Token only, with no result; RemoteException is declared.
             */
            @Override
            public void restoreState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    remote.transact(TRANSACTION_restoreState, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Token only, with no result; failures are rethrown unchecked.
             */
            @Override
            public void stopTracking() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_stopTracking, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Sends the article as a flagged Parcelable with flags 0; null is sent as the 0 flag.
             */
            @Override
            public void setArticle(Article article) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        ParcelHelper.writeParcelable(data, article, 0);
                        remote.transact(TRANSACTION_setArticle, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * One int out, nothing back; failures are rethrown unchecked.
             */
            @Override
            public void switchRegion(int id) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        data.writeInt(id);
                        remote.transact(TRANSACTION_switchRegion, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Rebuilds each element with Article.CREATOR; the list may be null or hold null
             * entries.
             */
            @Override
            public List getArticles() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_getArticles, data, reply, 0);
                        reply.readException();
                        return reply.createTypedArrayList(Article.CREATOR);
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Writes the code string and reads a flagged Article, which is null for a 0 flag.
             */
            @Override
            public Article getArticleByCode(String code) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        data.writeString(code);
                        remote.transact(TRANSACTION_getArticleByCode, data, reply, 0);
                        reply.readException();
                        return (Article) ParcelHelper.readParcelable(reply, Article.CREATOR);
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Token only, with no result; RemoteException is declared.
             */
            @Override
            public void clearFilters() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    remote.transact(TRANSACTION_clearFilters, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Rebuilds these elements with Article.CREATOR, the same creator getArticles uses, so
             * the service must write Article-compatible elements.
             */
            @Override
            public List getNotifications() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_getNotifications, data, reply, 0);
                        reply.readException();
                        return reply.createTypedArrayList(Article.CREATOR);
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Sends the list in flagged-list form with flags 0 and reads the service's list with
             * OrderExtra.CREATOR; either list may be null.
             */
            @Override
            public List<OrderExtra> filterOrderExtras(List<OrderExtra> orderExtras) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    ParcelHelper.writeParcelableList(data, orderExtras, 0);
                    remote.transact(TRANSACTION_filterOrderExtras, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArrayList(OrderExtra.CREATOR);
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Token only; reads the flagged list with GlobalExtra.CREATOR, which may give null or
             * null entries.
             */
            @Override
            public List<GlobalExtra> getGlobalExtras() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    remote.transact(TRANSACTION_getGlobalExtras, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArrayList(GlobalExtra.CREATOR);
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Sends a flagged channel and reads the message list with ChatMessage.CREATOR.
             */
            @Override
            public List<ChatMessage> getChannelMessages(ChatChannel channel) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    ParcelHelper.writeParcelable(data, channel, 0);
                    remote.transact(TRANSACTION_getChannelMessages, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArrayList(ChatMessage.CREATOR);
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Writes one string and reads a flagged ChatChannel, which is null for a 0 flag.
             */
            @Override
            public ChatChannel getChannel(String hash) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeString(hash);
                    remote.transact(TRANSACTION_getChannel, data, reply, 0);
                    reply.readException();
                    return (ChatChannel) ParcelHelper.readParcelable(reply, ChatChannel.CREATOR);
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * On the wire: the flagged channel, the flagged message, then the flag as 1 or 0. The
             * stub reads all three in that order.
             */
            @Override
            public void sendMessage(ChatChannel channel, ChatMessage message, boolean sms) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    ParcelHelper.writeParcelable(data, channel, 0);
                    ParcelHelper.writeParcelable(data, message, 0);
                    data.writeInt(sms ? 1 : 0);
                    remote.transact(TRANSACTION_sendMessage, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Sends one flagged channel, and nothing comes back.
             */
            @Override
            public void openChannel(ChatChannel channel) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    ParcelHelper.writeParcelable(data, channel, 0);
                    remote.transact(TRANSACTION_openChannel, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Token only; reads the list with Profile.CREATOR.
             */
            @Override
            public List<Profile> getProfiles() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    remote.transact(TRANSACTION_getProfiles, data, reply, 0);
                    reply.readException();
                    return reply.createTypedArrayList(Profile.CREATOR);
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * One int out, nothing back; RemoteException is declared.
             */
            @Override
            public void selectProfile(int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(id);
                    remote.transact(TRANSACTION_selectProfile, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Token only, with no result; failures are rethrown unchecked.
             */
            @Override
            public void disconnect() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_disconnect, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Token only, with no result; RemoteException is declared.
             */
            @Override
            public void hideNotifications() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    remote.transact(TRANSACTION_hideNotifications, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Token only, with no result; RemoteException is declared.
             */
            @Override
            public void openChat() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    remote.transact(TRANSACTION_openChat, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * One int out, nothing back; RemoteException is declared.
             */
            @Override
            public void setOrderSelected(int i) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(i);
                    remote.transact(TRANSACTION_setOrderSelected, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * One int out, nothing back; RemoteException is declared.
             */
            @Override
            public void dismiss(int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(id);
                    remote.transact(TRANSACTION_dismiss, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Token only; returns a string list, which is null when the service wrote -1.
             */
            @Override
            public List<String> getChannelNames() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    remote.transact(TRANSACTION_getChannelNames, data, reply, 0);
                    reply.readException();
                    return reply.createStringArrayList();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Token only, with no result; RemoteException is declared.
             */
            @Override
            public void logout() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    remote.transact(TRANSACTION_logout, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Encodes the flag as 1 or 0; RemoteException is declared.
             */
            @Override
            public void setLocationEnabled(boolean enabled) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(enabled ? 1 : 0);
                    remote.transact(TRANSACTION_setLocationEnabled, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Token only; reads a flagged PendingOrder, which is null for a 0 flag.
             */
            @Override
            public PendingOrder getPendingOrder() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    remote.transact(TRANSACTION_getPendingOrder, data, reply, 0);
                    reply.readException();
                    return (PendingOrder) ParcelHelper.readParcelable(reply, PendingOrder.CREATOR);
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Token only; returns an int-encoded boolean and rethrows failures unchecked.
             */
            @Override
            public boolean hasActiveOrder() {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        remote.transact(TRANSACTION_hasActiveOrder, data, reply, 0);
                        reply.readException();
                        return reply.readInt() != 0;
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Writes the id and reads a flagged PendingOrder, which is null for a 0 flag.
             */
            @Override
            public PendingOrder getPendingOrderById(int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(id);
                    remote.transact(TRANSACTION_getPendingOrderById, data, reply, 0);
                    reply.readException();
                    return (PendingOrder) ParcelHelper.readParcelable(reply, PendingOrder.CREATOR);
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * One int out, nothing back; RemoteException is declared.
             */
            @Override
            public void removeOrder(int i) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(i);
                    remote.transact(TRANSACTION_removeOrder, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * One int out, nothing back; RemoteException is declared.
             */
            @Override
            public void acceptOrder(int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(id);
                    remote.transact(TRANSACTION_acceptOrder, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * One int out, nothing back; RemoteException is declared.
             */
            @Override
            public void dismissOrder(int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(id);
                    remote.transact(TRANSACTION_dismissOrder, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Writes action, cmd and a flagged receiver with flags 0, then reads back the long the
             * service returns.
             */
            @Override
            public long registerReceiver(String action, int cmd, ResultReceiver result) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeString(action);
                    data.writeInt(cmd);
                    ParcelHelper.writeParcelable(data, result, 0);
                    remote.transact(TRANSACTION_registerReceiver, data, reply, 0);
                    reply.readException();
                    return reply.readLong();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * String, int and long in that order; the stub reads them with readString, readInt and
             * readLong.
             */
            @Override
            public void unregisterReceiver(String event, int flag, long value) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeString(event);
                    data.writeInt(flag);
                    data.writeLong(value);
                    remote.transact(TRANSACTION_unregisterReceiver, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Token only, with no result; RemoteException is declared.
             */
            @Override
            public void close() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    remote.transact(TRANSACTION_close, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Writes the id and returns the service's string, which may be null; failures are
             * rethrown unchecked.
             */
            @Override
            public String getCityName(int id) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        data.writeInt(id);
                        remote.transact(TRANSACTION_getCityName, data, reply, 0);
                        reply.readException();
                        return reply.readString();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * One string out, which may be null, and nothing back; failures are rethrown
             * unchecked.
             */
            @Override
            public void setAuthToken(String token) {
                try {
                    Parcel data = Parcel.obtain();
                    Parcel reply = Parcel.obtain();
                    try {
                        data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                        data.writeString(token);
                        remote.transact(TRANSACTION_setAuthToken, data, reply, 0);
                        reply.readException();
                    } finally {
                        data.recycle();
                        reply.recycle();
                    }
                } catch (Throwable thrown) {
                    throw sneakyThrow(thrown);
                }
            }

            /**
             * Token only; reads a flagged HomeState, which is null for a 0 flag.
             */
            @Override
            public HomeState getHomeState() throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    remote.transact(TRANSACTION_getHomeState, data, reply, 0);
                    reply.readException();
                    return (HomeState) ParcelHelper.readParcelable(reply, HomeState.CREATOR);
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Passes a HomeCallback binder, and the stub rebuilds it with
             * HomeCallback.Stub.asInterface.
             */
            @Override
            public void requestHomeState(HomeCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeStrongInterface(listener);
                    remote.transact(TRANSACTION_requestHomeState, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Writes the int first and the HomeCallback binder second, matching the stub's read
             * order.
             */
            @Override
            public void subscribe(int id, HomeCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(id);
                    data.writeStrongInterface(listener);
                    remote.transact(TRANSACTION_subscribe, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Example: setHomePoint(1.5, 2.5, 300, l) writes 1.5, 2.5, 300 and then l's binder.
             * The stub reads the same four values in that order.
             */
            @Override
            public void setHomePoint(double lat, double lng, int limit, HomeCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeDouble(lat);
                    data.writeDouble(lng);
                    data.writeInt(limit);
                    data.writeStrongInterface(listener);
                    remote.transact(TRANSACTION_setHomePoint, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Passes a HomeCallback binder, and nothing comes back.
             */
            @Override
            public void addResultCallback(HomeCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeStrongInterface(listener);
                    remote.transact(TRANSACTION_addResultCallback, data, reply, 0);
                    reply.readException();
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Writes the id, then the HomeCallback binder, and reads an int-encoded boolean back.
             */
            @Override
            public boolean offerOrder(int id, HomeCallback listener) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(id);
                    data.writeStrongInterface(listener);
                    remote.transact(TRANSACTION_offerOrder, data, reply, 0);
                    reply.readException();
                    return reply.readInt() != 0;
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Writes the id and reads a flagged RegionPolygon, which is null for a 0 flag.
             */
            @Override
            public RegionPolygon getRegionPolygon(int id) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatServiceBinder");
                    data.writeInt(id);
                    remote.transact(TRANSACTION_getRegionPolygon, data, reply, 0);
                    reply.readException();
                    return (RegionPolygon) ParcelHelper.readParcelable(reply, RegionPolygon.CREATOR);
                } finally {
                    data.recycle();
                    reply.recycle();
                }
            }

            /**
             * Built on ParcelHelper: obtain writes the token, the id follows, and call transacts,
             * checks for a recorded exception and recycles both parcels.
             */
            @Override
            public void unsubscribe(int orderId) throws RemoteException {
                Parcel data = ParcelHelper.obtain(DECLARATOR);
                data.writeInt(orderId);
                ParcelHelper.call(remote, TRANSACTION_unsubscribe, data);
            }

            /**
             * Token only. The newly obtained parcel is handed straight to call, which owns and
             * recycles it.
             */
            @Override
            public void shutdown() throws RemoteException {
                ParcelHelper.call(remote, TRANSACTION_shutdown, ParcelHelper.obtain(DECLARATOR));
            }

            /**
             * Same ParcelHelper pattern as unsubscribe: the token, one int, then a transact with
             * no result.
             */
            @Override
            public void selectGroup(int groupId) throws RemoteException {
                Parcel data = ParcelHelper.obtain(DECLARATOR);
                data.writeInt(groupId);
                ParcelHelper.call(remote, TRANSACTION_selectGroup, data);
            }

            // Rethrows a checked exception from methods that do not declare it.
            @SuppressWarnings("unchecked")
            private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                // The cast to the type variable is erased, so no check happens and the original
                // throwable is thrown unchanged. At each call site the compiler infers T as
                // RuntimeException, which is why callers need no throws clause. The method never
                // returns normally; its RuntimeException return type only lets callers write throw
                // sneakyThrow(...), so the compiler sees the catch block end there.
                throw (T) thrown;
            }

        }

        /**
         * Each code is FIRST_CALL_TRANSACTION plus a fixed offset, and both sides choose the
         * method by this number alone. Renumbering, reordering or reusing an offset makes a peer
         * built with the old table run a different method, reading arguments laid out for another
         * one. Offsets run from 0 to 154 with no gaps, far below LAST_CALL_TRANSACTION.
         */
        static final int TRANSACTION_isConnected = FIRST_CALL_TRANSACTION;

        static final int TRANSACTION_login = FIRST_CALL_TRANSACTION + 1;

        static final int TRANSACTION_getCredentials = FIRST_CALL_TRANSACTION + 2;

        static final int TRANSACTION_getServer = FIRST_CALL_TRANSACTION + 3;

        static final int TRANSACTION_isLoginValid = FIRST_CALL_TRANSACTION + 4;

        static final int TRANSACTION_isNameTaken = FIRST_CALL_TRANSACTION + 5;

        static final int TRANSACTION_isAuthorized = FIRST_CALL_TRANSACTION + 6;

        static final int TRANSACTION_calculateRoute = FIRST_CALL_TRANSACTION + 7;

        static final int TRANSACTION_reportLocation = FIRST_CALL_TRANSACTION + 8;

        static final int TRANSACTION_setDebug = FIRST_CALL_TRANSACTION + 9;

        static final int TRANSACTION_isOnline = FIRST_CALL_TRANSACTION + 10;

        static final int TRANSACTION_getVersion = FIRST_CALL_TRANSACTION + 11;

        static final int TRANSACTION_reconnect = FIRST_CALL_TRANSACTION + 12;

        static final int TRANSACTION_refreshLocation = FIRST_CALL_TRANSACTION + 13;

        static final int TRANSACTION_resume = FIRST_CALL_TRANSACTION + 14;

        static final int TRANSACTION_pause = FIRST_CALL_TRANSACTION + 15;

        static final int TRANSACTION_stopNavigation = FIRST_CALL_TRANSACTION + 16;

        static final int TRANSACTION_start = FIRST_CALL_TRANSACTION + 17;

        static final int TRANSACTION_getOrderIds = FIRST_CALL_TRANSACTION + 18;

        static final int TRANSACTION_addStatusListener = FIRST_CALL_TRANSACTION + 19;

        static final int TRANSACTION_removeLocationListener = FIRST_CALL_TRANSACTION + 20;

        static final int TRANSACTION_getFavorites = FIRST_CALL_TRANSACTION + 21;

        static final int TRANSACTION_removeConnectionListener = FIRST_CALL_TRANSACTION + 22;

        static final int TRANSACTION_addConnectionListener = FIRST_CALL_TRANSACTION + 23;

        static final int TRANSACTION_addMessageListener = FIRST_CALL_TRANSACTION + 24;

        static final int TRANSACTION_removeMessageListener = FIRST_CALL_TRANSACTION + 25;

        static final int TRANSACTION_addRouteListener = FIRST_CALL_TRANSACTION + 26;

        static final int TRANSACTION_removeRouteListener = FIRST_CALL_TRANSACTION + 27;

        static final int TRANSACTION_addMapListener = FIRST_CALL_TRANSACTION + 28;

        static final int TRANSACTION_removeMapListener = FIRST_CALL_TRANSACTION + 29;

        static final int TRANSACTION_clearOrders = FIRST_CALL_TRANSACTION + 30;

        static final int TRANSACTION_removeProfileListener = FIRST_CALL_TRANSACTION + 31;

        static final int TRANSACTION_addProfileListener = FIRST_CALL_TRANSACTION + 32;

        static final int TRANSACTION_addChatListener = FIRST_CALL_TRANSACTION + 33;

        static final int TRANSACTION_removeChatListener = FIRST_CALL_TRANSACTION + 34;

        static final int TRANSACTION_addUpdateListener = FIRST_CALL_TRANSACTION + 35;

        static final int TRANSACTION_removeUpdateListener = FIRST_CALL_TRANSACTION + 36;

        static final int TRANSACTION_removeStateListener = FIRST_CALL_TRANSACTION + 37;

        static final int TRANSACTION_addStateListener = FIRST_CALL_TRANSACTION + 38;

        static final int TRANSACTION_removePaymentsListener = FIRST_CALL_TRANSACTION + 39;

        static final int TRANSACTION_addPaymentsListener = FIRST_CALL_TRANSACTION + 40;

        static final int TRANSACTION_connect = FIRST_CALL_TRANSACTION + 41;

        static final int TRANSACTION_addOrderListener = FIRST_CALL_TRANSACTION + 42;

        static final int TRANSACTION_removeOrderListener = FIRST_CALL_TRANSACTION + 43;

        static final int TRANSACTION_addTrackListener = FIRST_CALL_TRANSACTION + 44;

        static final int TRANSACTION_removeTrackListener = FIRST_CALL_TRANSACTION + 45;

        static final int TRANSACTION_getOrderById = FIRST_CALL_TRANSACTION + 46;

        static final int TRANSACTION_getOrders = FIRST_CALL_TRANSACTION + 47;

        static final int TRANSACTION_getTariffs = FIRST_CALL_TRANSACTION + 48;

        static final int TRANSACTION_getLastLocation = FIRST_CALL_TRANSACTION + 49;

        static final int TRANSACTION_getArticle = FIRST_CALL_TRANSACTION + 50;

        static final int TRANSACTION_setTariff = FIRST_CALL_TRANSACTION + 51;

        static final int TRANSACTION_markAsRead = FIRST_CALL_TRANSACTION + 52;

        static final int TRANSACTION_setRegionId = FIRST_CALL_TRANSACTION + 53;

        static final int TRANSACTION_markOrderDone = FIRST_CALL_TRANSACTION + 54;

        static final int TRANSACTION_getOrderDistance = FIRST_CALL_TRANSACTION + 55;

        static final int TRANSACTION_getOrderState = FIRST_CALL_TRANSACTION + 56;

        static final int TRANSACTION_setVehicleType = FIRST_CALL_TRANSACTION + 57;

        static final int TRANSACTION_sendSms = FIRST_CALL_TRANSACTION + 58;

        static final int TRANSACTION_updateAddresses = FIRST_CALL_TRANSACTION + 59;

        static final int TRANSACTION_resolveAddress = FIRST_CALL_TRANSACTION + 60;

        static final int TRANSACTION_cancelOrder = FIRST_CALL_TRANSACTION + 61;

        static final int TRANSACTION_registerInRegion = FIRST_CALL_TRANSACTION + 62;

        static final int TRANSACTION_setSoundEnabled = FIRST_CALL_TRANSACTION + 63;

        static final int TRANSACTION_stop = FIRST_CALL_TRANSACTION + 64;

        static final int TRANSACTION_setNavigationMode = FIRST_CALL_TRANSACTION + 65;

        static final int TRANSACTION_setVisibility = FIRST_CALL_TRANSACTION + 66;

        static final int TRANSACTION_destroy = FIRST_CALL_TRANSACTION + 67;

        static final int TRANSACTION_updateLocation = FIRST_CALL_TRANSACTION + 68;

        static final int TRANSACTION_resetState = FIRST_CALL_TRANSACTION + 69;

        static final int TRANSACTION_clearChat = FIRST_CALL_TRANSACTION + 70;

        static final int TRANSACTION_selectArticle = FIRST_CALL_TRANSACTION + 71;

        static final int TRANSACTION_setMinFare = FIRST_CALL_TRANSACTION + 72;

        static final int TRANSACTION_getOrderCount = FIRST_CALL_TRANSACTION + 73;

        static final int TRANSACTION_startNavigation = FIRST_CALL_TRANSACTION + 74;

        static final int TRANSACTION_sync = FIRST_CALL_TRANSACTION + 75;

        static final int TRANSACTION_startTracking = FIRST_CALL_TRANSACTION + 76;

        static final int TRANSACTION_unbind = FIRST_CALL_TRANSACTION + 77;

        static final int TRANSACTION_getServerUrl = FIRST_CALL_TRANSACTION + 78;

        static final int TRANSACTION_setCredentials = FIRST_CALL_TRANSACTION + 79;

        static final int TRANSACTION_getConnectionState = FIRST_CALL_TRANSACTION + 80;

        static final int TRANSACTION_reload = FIRST_CALL_TRANSACTION + 81;

        static final int TRANSACTION_setAutoAccept = FIRST_CALL_TRANSACTION + 82;

        static final int TRANSACTION_getCurrentOrder = FIRST_CALL_TRANSACTION + 83;

        static final int TRANSACTION_getPendingCount = FIRST_CALL_TRANSACTION + 84;

        static final int TRANSACTION_getOrderLimit = FIRST_CALL_TRANSACTION + 85;

        static final int TRANSACTION_getSelectedOrder = FIRST_CALL_TRANSACTION + 86;

        static final int TRANSACTION_setOrderStatus = FIRST_CALL_TRANSACTION + 87;

        static final int TRANSACTION_clearSelection = FIRST_CALL_TRANSACTION + 88;

        static final int TRANSACTION_setCurrentOrder = FIRST_CALL_TRANSACTION + 89;

        static final int TRANSACTION_setDriverState = FIRST_CALL_TRANSACTION + 90;

        static final int TRANSACTION_openSettings = FIRST_CALL_TRANSACTION + 91;

        static final int TRANSACTION_stopLocationUpdates = FIRST_CALL_TRANSACTION + 92;

        static final int TRANSACTION_selectOrder = FIRST_CALL_TRANSACTION + 93;

        static final int TRANSACTION_rejectOrder = FIRST_CALL_TRANSACTION + 94;

        static final int TRANSACTION_getOrderDetails = FIRST_CALL_TRANSACTION + 95;

        static final int TRANSACTION_getOrder = FIRST_CALL_TRANSACTION + 96;

        static final int TRANSACTION_stopSearch = FIRST_CALL_TRANSACTION + 97;

        static final int TRANSACTION_isFavorite = FIRST_CALL_TRANSACTION + 98;

        static final int TRANSACTION_getPhones = FIRST_CALL_TRANSACTION + 99;

        static final int TRANSACTION_getRates = FIRST_CALL_TRANSACTION + 100;

        static final int TRANSACTION_saveState = FIRST_CALL_TRANSACTION + 101;

        static final int TRANSACTION_computeDistance = FIRST_CALL_TRANSACTION + 102;

        static final int TRANSACTION_calculatePrice = FIRST_CALL_TRANSACTION + 103;

        static final int TRANSACTION_pingServer = FIRST_CALL_TRANSACTION + 104;

        static final int TRANSACTION_selectRegion = FIRST_CALL_TRANSACTION + 105;

        static final int TRANSACTION_getStatusText = FIRST_CALL_TRANSACTION + 106;

        static final int TRANSACTION_getUserName = FIRST_CALL_TRANSACTION + 107;

        static final int TRANSACTION_getToken = FIRST_CALL_TRANSACTION + 108;

        static final int TRANSACTION_setOrderFlag = FIRST_CALL_TRANSACTION + 109;

        static final int TRANSACTION_restoreState = FIRST_CALL_TRANSACTION + 110;

        static final int TRANSACTION_stopTracking = FIRST_CALL_TRANSACTION + 111;

        static final int TRANSACTION_setArticle = FIRST_CALL_TRANSACTION + 112;

        static final int TRANSACTION_switchRegion = FIRST_CALL_TRANSACTION + 113;

        static final int TRANSACTION_getArticles = FIRST_CALL_TRANSACTION + 114;

        static final int TRANSACTION_getArticleByCode = FIRST_CALL_TRANSACTION + 115;

        static final int TRANSACTION_clearFilters = FIRST_CALL_TRANSACTION + 116;

        static final int TRANSACTION_getNotifications = FIRST_CALL_TRANSACTION + 117;

        static final int TRANSACTION_filterOrderExtras = FIRST_CALL_TRANSACTION + 118;

        static final int TRANSACTION_getGlobalExtras = FIRST_CALL_TRANSACTION + 119;

        static final int TRANSACTION_getChannelMessages = FIRST_CALL_TRANSACTION + 120;

        static final int TRANSACTION_getChannel = FIRST_CALL_TRANSACTION + 121;

        static final int TRANSACTION_sendMessage = FIRST_CALL_TRANSACTION + 122;

        static final int TRANSACTION_openChannel = FIRST_CALL_TRANSACTION + 123;

        static final int TRANSACTION_getProfiles = FIRST_CALL_TRANSACTION + 124;

        static final int TRANSACTION_selectProfile = FIRST_CALL_TRANSACTION + 125;

        static final int TRANSACTION_disconnect = FIRST_CALL_TRANSACTION + 126;

        static final int TRANSACTION_hideNotifications = FIRST_CALL_TRANSACTION + 127;

        static final int TRANSACTION_openChat = FIRST_CALL_TRANSACTION + 128;

        static final int TRANSACTION_setOrderSelected = FIRST_CALL_TRANSACTION + 129;

        static final int TRANSACTION_dismiss = FIRST_CALL_TRANSACTION + 130;

        static final int TRANSACTION_getChannelNames = FIRST_CALL_TRANSACTION + 131;

        static final int TRANSACTION_logout = FIRST_CALL_TRANSACTION + 132;

        static final int TRANSACTION_setLocationEnabled = FIRST_CALL_TRANSACTION + 133;

        static final int TRANSACTION_getPendingOrder = FIRST_CALL_TRANSACTION + 134;

        static final int TRANSACTION_hasActiveOrder = FIRST_CALL_TRANSACTION + 135;

        static final int TRANSACTION_getPendingOrderById = FIRST_CALL_TRANSACTION + 136;

        static final int TRANSACTION_removeOrder = FIRST_CALL_TRANSACTION + 137;

        static final int TRANSACTION_acceptOrder = FIRST_CALL_TRANSACTION + 138;

        static final int TRANSACTION_dismissOrder = FIRST_CALL_TRANSACTION + 139;

        static final int TRANSACTION_registerReceiver = FIRST_CALL_TRANSACTION + 140;

        static final int TRANSACTION_unregisterReceiver = FIRST_CALL_TRANSACTION + 141;

        static final int TRANSACTION_close = FIRST_CALL_TRANSACTION + 142;

        static final int TRANSACTION_getCityName = FIRST_CALL_TRANSACTION + 143;

        static final int TRANSACTION_setAuthToken = FIRST_CALL_TRANSACTION + 144;

        static final int TRANSACTION_getHomeState = FIRST_CALL_TRANSACTION + 145;

        static final int TRANSACTION_requestHomeState = FIRST_CALL_TRANSACTION + 146;

        static final int TRANSACTION_subscribe = FIRST_CALL_TRANSACTION + 147;

        static final int TRANSACTION_setHomePoint = FIRST_CALL_TRANSACTION + 148;

        static final int TRANSACTION_addResultCallback = FIRST_CALL_TRANSACTION + 149;

        static final int TRANSACTION_offerOrder = FIRST_CALL_TRANSACTION + 150;

        static final int TRANSACTION_getRegionPolygon = FIRST_CALL_TRANSACTION + 151;

        static final int TRANSACTION_unsubscribe = FIRST_CALL_TRANSACTION + 152;

        static final int TRANSACTION_shutdown = FIRST_CALL_TRANSACTION + 153;

        static final int TRANSACTION_selectGroup = FIRST_CALL_TRANSACTION + 154;

    }

    /**
     * Declared without RemoteException. Through a proxy, transport failures still escape
     * unchecked, and callers cannot catch RemoteException around this call alone.
     */
    boolean isConnected();

    void login(String username, String password) throws RemoteException;

    List<String> getCredentials() throws RemoteException;

    Server getServer() throws RemoteException;

    boolean isLoginValid(String phone);

    boolean isNameTaken(String name) throws RemoteException;

    boolean isAuthorized() throws RemoteException;

    /**
     * All three arguments may be null; through a proxy each is sent as a flagged Parcelable.
     */
    void calculateRoute(Location pickup, Location dropoff, ResultReceiver receiver) throws RemoteException;

    /**
     * The array may be null; through a proxy it is sent as length -1 and arrives as null.
     */
    void reportLocation(Location location, double[] ride, ResultReceiver receiver) throws RemoteException;

    /**
     * Declared without RemoteException; through a proxy, failures escape unchecked.
     */
    void setDebug(boolean debug);

    boolean isOnline();

    int getVersion();

    void reconnect() throws RemoteException;

    void refreshLocation();

    void resume();

    void pause();

    void stopNavigation();

    void start();

    int[] getOrderIds();

    void addStatusListener(CommandCallback callback);

    void removeLocationListener(CommandCallback callback);

    /**
     * Raw list whose elements the proxy rebuilds as Region. It may be null, and its entries may be
     * null.
     */
    List getFavorites();

    void removeConnectionListener(StatusCallback callback) throws RemoteException;

    void addConnectionListener(StatusCallback callback) throws RemoteException;

    void addMessageListener(RegionsCallback callback) throws RemoteException;

    void removeMessageListener(RegionsCallback callback) throws RemoteException;

    void addRouteListener(RegionCarsCallback callback) throws RemoteException;

    void removeRouteListener(RegionCarsCallback callback) throws RemoteException;

    void addMapListener(LocationCallback callback) throws RemoteException;

    void removeMapListener(LocationCallback callback) throws RemoteException;

    void clearOrders() throws RemoteException;

    void removeProfileListener(OrdersCallback callback) throws RemoteException;

    void addProfileListener(OrdersCallback callback) throws RemoteException;

    void addChatListener(OrderCallback callback) throws RemoteException;

    void removeChatListener(OrderCallback callback) throws RemoteException;

    void addUpdateListener(TaximeterCallback callback) throws RemoteException;

    void removeUpdateListener(TaximeterCallback callback) throws RemoteException;

    void removeStateListener(ArticlesCallback callback) throws RemoteException;

    void addStateListener(ArticlesCallback callback) throws RemoteException;

    void removePaymentsListener(PromisedPaymentsCallback callback) throws RemoteException;

    void addPaymentsListener(PromisedPaymentsCallback callback) throws RemoteException;

    void connect() throws RemoteException;

    void addOrderListener(ChatCallback callback);

    void removeOrderListener(ChatCallback callback);

    void addTrackListener(FiscalCallback callback) throws RemoteException;

    void removeTrackListener(FiscalCallback callback) throws RemoteException;

    Order getOrderById(int orderId) throws RemoteException;

    /**
     * Raw List. Through a proxy its elements are built by Order.CREATOR, and the list may be null
     * or hold null entries.
     */
    List getOrders();

    /**
     * Raw List. Through a proxy its elements are built by Rate.CREATOR, as for getRates.
     */
    List getTariffs();

    Location getLastLocation() throws RemoteException;

    Article getArticle(int id) throws RemoteException;

    void setTariff(int id) throws RemoteException;

    void markAsRead(int id) throws RemoteException;

    /**
     * Declares RemoteException here, while the proxy's override drops the clause. Code calling
     * through the interface type must still handle the checked exception.
     */
    void setRegionId(int id) throws RemoteException;

    void markOrderDone(int id) throws RemoteException;

    int getOrderDistance(int id) throws RemoteException;

    int getOrderState(int id) throws RemoteException;

    void setVehicleType(int type) throws RemoteException;

    void sendSms(String phone) throws RemoteException;

    /**
     * The array may be null; through a proxy it travels as length -1 and arrives as null.
     */
    void updateAddresses(String name, String[] myAddresses);

    String resolveAddress(String locale, String address);

    void cancelOrder(int id) throws RemoteException;

    void registerInRegion(int id) throws RemoteException;

    void setSoundEnabled(boolean enabled) throws RemoteException;

    void stop();

    void setNavigationMode(int mode) throws RemoteException;

    void setVisibility(int visibility) throws RemoteException;

    void destroy();

    void updateLocation() throws RemoteException;

    void resetState();

    void clearChat();

    void selectArticle(int id);

    void setMinFare(int price);

    int getOrderCount();

    void startNavigation();

    void sync() throws RemoteException;

    void startTracking();

    void unbind();

    String getServerUrl();

    void setCredentials(String serverUrl, String login);

    int getConnectionState();

    void reload();

    void setAutoAccept(boolean autoAccept) throws RemoteException;

    Order getCurrentOrder() throws RemoteException;

    int getPendingCount() throws RemoteException;

    int getOrderLimit();

    Order getSelectedOrder();

    void setOrderStatus(int id, int status) throws RemoteException;

    void clearSelection();

    /**
     * The order may be null; through a proxy it travels as a 0 flag.
     */
    void setCurrentOrder(Order order);

    void setDriverState(int state);

    void openSettings();

    void stopLocationUpdates();

    void selectOrder(int id) throws RemoteException;

    void rejectOrder(int orderId) throws RemoteException;

    Order getOrderDetails(int id);

    Order getOrder(int id);

    void stopSearch();

    boolean isFavorite(int id) throws RemoteException;

    List<String> getPhones();

    List<Rate> getRates() throws RemoteException;

    void saveState();

    /**
     * Declared without RemoteException; through a proxy, failures escape unchecked.
     */
    double computeDistance(double meters, boolean isCitizen);

    double calculatePrice(double minutes, boolean isCitizen, boolean tracking);

    void pingServer() throws RemoteException;

    void selectRegion(int id) throws RemoteException;

    String getStatusText(boolean state);

    String getUserName() throws RemoteException;

    String getToken();

    void setOrderFlag(int id, boolean state) throws RemoteException;

    void restoreState() throws RemoteException;

    void stopTracking();

    void setArticle(Article article);

    void switchRegion(int regionId);

    /**
     * Raw List. Through a proxy its elements are built by Article.CREATOR.
     */
    List getArticles();

    Article getArticleByCode(String code);

    void clearFilters() throws RemoteException;

    /**
     * Raw List. Through a proxy its elements are built by Article.CREATOR, as for getArticles.
     */
    List getNotifications();

    /**
     * Both the argument and the result may be null, and either may hold null entries.
     */
    List<OrderExtra> filterOrderExtras(List<OrderExtra> extras) throws RemoteException;

    List<GlobalExtra> getGlobalExtras() throws RemoteException;

    List<ChatMessage> getChannelMessages(ChatChannel channel) throws RemoteException;

    ChatChannel getChannel(String hash) throws RemoteException;

    void sendMessage(ChatChannel channel, ChatMessage message, boolean sms) throws RemoteException;

    void openChannel(ChatChannel channel) throws RemoteException;

    List<Profile> getProfiles() throws RemoteException;

    void selectProfile(int id) throws RemoteException;

    void disconnect();

    void hideNotifications() throws RemoteException;

    void openChat() throws RemoteException;

    void setOrderSelected(int id) throws RemoteException;

    void dismiss(int id) throws RemoteException;

    List<String> getChannelNames() throws RemoteException;

    void logout() throws RemoteException;

    void setLocationEnabled(boolean enabled) throws RemoteException;

    PendingOrder getPendingOrder() throws RemoteException;

    boolean hasActiveOrder();

    PendingOrder getPendingOrderById(int id) throws RemoteException;

    void removeOrder(int id) throws RemoteException;

    void acceptOrder(int id) throws RemoteException;

    void dismissOrder(int id) throws RemoteException;

    /**
     * Through a proxy, the receiver travels as a flagged Parcelable and may be null. The long
     * result is whatever the service writes.
     */
    long registerReceiver(String action, int cmd, ResultReceiver receiver) throws RemoteException;

    void unregisterReceiver(String event, int flag, long value) throws RemoteException;

    void close() throws RemoteException;

    String getCityName(int id);

    void setAuthToken(String token);

    HomeState getHomeState() throws RemoteException;

    void requestHomeState(HomeCallback callback) throws RemoteException;

    void subscribe(int id, HomeCallback callback) throws RemoteException;

    /**
     * Through a proxy, the arguments travel in declaration order: two doubles, an int, then the
     * callback's binder.
     */
    void setHomePoint(double latitude, double longitude, int radius, HomeCallback callback) throws RemoteException;

    void addResultCallback(HomeCallback callback) throws RemoteException;

    boolean offerOrder(int id, HomeCallback callback) throws RemoteException;

    RegionPolygon getRegionPolygon(int id) throws RemoteException;

    /**
     * Reserves the order ($RESORD).
     */
    void unsubscribe(int orderId) throws RemoteException;

    /**
     * Stops the service: $EXIT, GPS and alarms off.
     */
    void shutdown() throws RemoteException;

    /**
     * Opens a paid work session in the chosen group ($SESSION_INIT).
     */
    void selectGroup(int groupId) throws RemoteException;

    /**
     * Forwards to addProfileListener, so through a proxy this becomes one
     * TRANSACTION_addProfileListener call with no code of its own. An implementation that
     * overrides addProfileListener changes this method's behaviour as well.
     */
    default void addOrdersListener(OrdersCallback callback) throws RemoteException {
        addProfileListener(callback);
    }

    /**
     * Forwards to removeProfileListener, so through a proxy this becomes one
     * TRANSACTION_removeProfileListener call.
     */
    default void removeOrdersListener(OrdersCallback callback) throws RemoteException {
        removeProfileListener(callback);
    }

    /**
     * Passes the string unchanged to sendSms; through a proxy that is one TRANSACTION_sendSms call
     * carrying the string.
     */
    default void sendCommand(String command) throws RemoteException {
        sendSms(command);
    }
}
