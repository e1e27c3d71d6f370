/*
 * Defines a Binder callback through which one process hands articles to another, either one at a
 * time or as a list. A caller gets an ArticlesCallback from Stub.asInterface. In the same process
 * that is the Stub object itself; otherwise it is an ArticlesCallbackProxy that writes each call
 * into a Parcel and transacts it. On the receiving side, Stub.onTransact checks the descriptor
 * token, reads the arguments back and calls the abstract onArticle or onArticles that a subclass
 * implements. Both sides must agree on the descriptor string and on the codes: 1 for a list, 2 for
 * one article.
 */
package su.zenlebex.client.service;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

import java.util.List;

import su.zenlebex.client.model.Article;

public interface ArticlesCallback extends IInterface {
    public static abstract class Stub extends Binder implements ArticlesCallback {
        private static class ArticlesCallbackProxy implements ArticlesCallback {
            private IBinder remote;

            ArticlesCallbackProxy(IBinder binder) {
                this.remote = binder;
            }

            public IBinder asBinder() {
                return this.remote;
            }

            public void onArticle(Article article) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                // The descriptor token goes first, then the argument, so the stub's
                // enforceInterface can check the token before anything is read. Flags 0 make
                // transact wait for the reply, and readException rethrows any exception the remote
                // side reported.
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatArticlesCallback");
                    ArticleParcelHelper.writeParcelable(data, (Parcelable) article, 0);
                    this.remote.transact(2, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }

            public void onArticles(List articles) throws RemoteException {
                Parcel data = Parcel.obtain();
                Parcel reply = Parcel.obtain();
                try {
                    data.writeInterfaceToken("su.zenlebex.client.service.ISkatArticlesCallback");
                    // Code 1 carries the whole list in one transaction; the stub reads it back
                    // with Parcel.createTypedArrayList, which expects this size-then-elements
                    // layout.
                    ArticleParcelHelper.writeTypedList(data, articles, 0);
                    this.remote.transact(1, data, reply, 0);
                    reply.readException();
                } finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }

        /**
         * Wire helpers shared by proxy and stub; each write here has a matching read, either
         * readParcelable below or Parcel's typed list reader.
         */
        static abstract class ArticleParcelHelper {
            /**
             * Encodes a nullable Parcelable as an int marker: 1 followed by the object's own
             * fields, or a lone 0 for null, so the reader knows whether to call the creator.
             */
            public static void writeParcelable(Parcel world, Parcelable value, int parcelableWriteFlags) {
                if (value != null) {
                    world.writeInt(1);
                    value.writeToParcel(world, parcelableWriteFlags);
                    return;
                }
                world.writeInt(0);
            }

            // A null list is written as size -1, each element with its own null marker
            static void writeTypedList(Parcel world, List list, int parcelableWriteFlags) {
                if (list == null) {
                    world.writeInt(-1);
                    return;
                }
                int size = list.size();
                world.writeInt(size);
                // Example: the list [a, null] is written as 2, then 1 and a's fields, then 0.
                for (int index = 0; index < size; index++) {
                    writeParcelable(world, (Parcelable) list.get(index), parcelableWriteFlags);
                }
            }

            static Object readParcelable(Parcel world, Parcelable.Creator<?> creator) {
                // Any non-zero marker means an object follows; a 0 yields null without touching
                // the creator.
                if (world.readInt() != 0) {
                    return creator.createFromParcel(world);
                }
                return null;
            }
        }

        /**
         * Returns null for a null binder. A binder registered in this process under the same
         * descriptor gives back the Stub, so calls run directly without marshalling; any other
         * binder is wrapped in a new proxy.
         */
        public static ArticlesCallback asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface localInterface = binder.queryLocalInterface("su.zenlebex.client.service.ISkatArticlesCallback");
            if (localInterface == null || !(localInterface instanceof ArticlesCallback)) {
                return new ArticlesCallbackProxy(binder);
            }
            return (ArticlesCallback) localInterface;
        }

        public Stub() {
            // Registers this object under the descriptor, so asInterface in the same process finds
            // it and callers' tokens can be checked against it.
            attachInterface(this, "su.zenlebex.client.service.ISkatArticlesCallback");
        }

        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // For codes 1 to 16777215 the descriptor token is checked first, and enforceInterface
            // throws if the caller wrote another one. Code 1598968902 lies outside that range and
            // only gets the descriptor string written to the reply.
            if (code >= 1 && code <= 16777215) {
                data.enforceInterface("su.zenlebex.client.service.ISkatArticlesCallback");
            }
            if (code != 1598968902) {
                switch (code) {
                    case 1:
                        // Code 1 rebuilds the list with Article.CREATOR; onArticles gets null when
                        // the sender wrote size -1. The empty reply header tells the proxy's
                        // readException that the call succeeded.
                        onArticles(data.createTypedArrayList(Article.CREATOR));
                        reply.writeNoException();
                        return true;
                    case 2:
                        // Code 2: a 0 marker delivers null to onArticle.
                        onArticle((Article) ArticleParcelHelper.readParcelable(data, Article.CREATOR));
                        reply.writeNoException();
                        return true;
                    default:
                        // Other codes are left to Binder's default handling.
                        return super.onTransact(code, data, reply, flags);
                }
            }
            reply.writeString("su.zenlebex.client.service.ISkatArticlesCallback");
            return true;
        }

        /**
         * The stub is its own binder, so handing it to another process passes this object.
         */
        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Receives a single article, or null if the sender passed null.
     */
    void onArticle(Article article) throws RemoteException;

    /**
     * Receives a batch of articles in one call; the list may be null.
     */
    void onArticles(List list) throws RemoteException;
}
