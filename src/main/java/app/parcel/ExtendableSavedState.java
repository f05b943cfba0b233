/*
 * View saved state that carries, beside the parent state, a map of string keys to Bundles.
 * writeToParcel writes the parent state, the entry count, then all keys and all values as two
 * parallel arrays. The parcel constructor reads them back in that order and rebuilds the map,
 * pairing keys and values by index.
 */
package app.parcel;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.collection.SimpleArrayMap;
import androidx.customview.view.AbsSavedState;

public class ExtendableSavedState extends AbsSavedState{
    public final SimpleArrayMap<String, Bundle> states;

    public ExtendableSavedState(Parcelable superState) {
        super(superState);
        states = new SimpleArrayMap<>();
    }

    @Override
    public String toString() {
        return new StringBuilder()
                .append("ExtendableSavedState{").append(Integer.toHexString(System.identityHashCode(this)))
                .append(" states=")
                .append(states)
                .append("}")
                .toString();
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(getSuperState(), flags);

        // An empty map writes N as 0 and two empty arrays, which are read back as an empty map.
        final int N = states.size();
        out.writeInt(N);
        final String[] keys = new String[N];
        final Bundle[] values = new Bundle[N];
        for (int i = 0; i < N; i++) {
            keys[i] = states.keyAt(i);
            values[i] = states.valueAt(i);
        }
        out.writeStringArray(keys);
        out.writeTypedArray(values, 0);
    }

    // Reads back the keys and bundles written by writeToParcel.
    public ExtendableSavedState(final Parcel source, ClassLoader loader,
                SavedStateCreator creator) {
        // Reads the parent state that writeToParcel wrote first.
        super(source, loader);
        final int N = source.readInt();
        final String[] keys = new String[N];
        // readStringArray and readTypedArray need arrays of exactly the written length, so N is
        // read before them.
        source.readStringArray(keys);
        final Bundle[] values = new Bundle[N];
        source.readTypedArray(values, Bundle.CREATOR);

        states = new SimpleArrayMap<>(N);
        for (int i = 0; i < N; i++) {
            states.put(keys[i], values[i]);
        }
    }

public static final Parcelable.Creator<ExtendableSavedState> CREATOR = new SavedStateCreator();
}
