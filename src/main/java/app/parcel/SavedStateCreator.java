/*
 * Parcelable creator that rebuilds ExtendableSavedState from a parcel, with or without a class
 * loader, and makes typed arrays of it.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class SavedStateCreator implements Parcelable.ClassLoaderCreator{
    @Override
    public Object createFromParcel(Parcel parcel, ClassLoader classLoader) {
        return new ExtendableSavedState(parcel, classLoader, null);
    }

    @Override
    public Object[] newArray(int size) {
        return new ExtendableSavedState[size];
    }

    @Override
    public Object createFromParcel(Parcel parcel) {
        // The one-argument form passes a null loader.
        return new ExtendableSavedState(parcel, null, null);
    }
};
