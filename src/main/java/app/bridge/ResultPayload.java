/*
 * Serializes a name, a description and an integer code into a Parcel as fields 2, 3 and 4 of one
 * object frame; the code gets a 4-byte header before its raw int.
 */
package app.bridge;

import android.os.Parcel;
import android.os.Parcelable;
import parcel.ParcelableBase;

public final class ResultPayload extends ParcelableBase
{

    public static final Parcelable.Creator<ResultPayload> CREATOR = new BackgroundTasks(6);
    public String name;
    public String description;
    public int code;

    @Override
    public final void writeToParcel(Parcel parcel, int flags)
    {
        int j = ParcelWriter.beginObject(parcel, 20293);
        ParcelWriter.writeString(parcel, 2, name);
        ParcelWriter.writeString(parcel, 3, description);
        ParcelWriter.writeHeader(parcel, 4, 4);
        parcel.writeInt(code);
        ParcelWriter.finishObject(parcel, j);
    }
}
