/*
 * Produces a Parcelable.Creator for a ParcelableJsonObject subclass. On reading, it creates a new
 * instance through reflection and sets the next string from the Parcel on it as JSON. The class
 * needs an accessible no-argument constructor. If it has none, the exception is printed and
 * createFromParcel returns null.
 */
package app.support;

import android.os.Parcel;
import android.os.Parcelable;

import java.lang.reflect.Array;

import su.zenlebex.client.model.ParcelableJsonObject;

public class ParcelableCreatorFactory {

    public Parcelable.Creator creatorFor(Class clazz) {
        final Class clz = clazz;
        return new Parcelable.Creator() {
            @Override
            public ParcelableJsonObject createFromParcel(Parcel p) {
                ParcelableJsonObject item = null;
                try {
                    item = (ParcelableJsonObject) clz.newInstance();
                    String str = p.readString();
                    item.setJson(str);
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InstantiationException e) {
                    e.printStackTrace();
                }
                return item;
            }

            @Override
            public ParcelableJsonObject[] newArray(int size) {
                // Array.newInstance makes an array of the concrete class, and array covariance
                // lets it be cast to ParcelableJsonObject[]. A class outside that hierarchy fails
                // this cast.
                return (ParcelableJsonObject[]) Array.newInstance(clz, size);
            }
        };
    }
}
