/*
 * Holds a media item's fields and serializes them into a Parcel as numbered fields 2 through 18,
 * in a fixed order inside one object frame. Primitive fields get a header with their field number
 * and byte size, followed by the raw value. Strings, arrays and nested parcelables go through
 * ParcelWriter helpers. CREATOR supplies the reading side.
 */
package app.bridge;

import android.graphics.Point;
import android.os.Parcel;
import android.os.Parcelable;
import parcel.ParcelableBase;

public final class MediaDescriptor extends ParcelableBase
{

    public static final Parcelable.Creator<MediaDescriptor> CREATOR = new BackgroundTasks(10);
    public Chapter chapter;
    public Thumbnail thumbnail;
    public String title;
    public Point corners[];
    public Owner owner;
    public Cue cue;
    public String subtitle;
    public boolean enabled;
    public Extras extras;
    public ResultPayload source;
    public int type;
    public Encryption encryption;
    public Artwork artwork;
    public int version;
    public byte payload[];
    public double ratio;
    public Rating rating;

    @Override
    public final void writeToParcel(Parcel parcel, int flags)
    {
        // The handle returned here must be passed to finishObject at the end so the frame can be
        // completed.
        int j = ParcelWriter.beginObject(parcel, 20293);
        ParcelWriter.writeHeader(parcel, 2, 4);
        parcel.writeInt(version);
        ParcelWriter.writeString(parcel, 3, title);
        ParcelWriter.writeString(parcel, 4, subtitle);
        ParcelWriter.writeHeader(parcel, 5, 4);
        parcel.writeInt(type);
        ParcelWriter.writeTypedArray(parcel, 6, corners, flags);
        ParcelWriter.writeParcelable(parcel, 7, artwork, flags);
        ParcelWriter.writeParcelable(parcel, 8, chapter, flags);
        ParcelWriter.writeParcelable(parcel, 9, thumbnail, flags);
        ParcelWriter.writeParcelable(parcel, 10, source, flags);
        ParcelWriter.writeParcelable(parcel, 11, extras, flags);
        ParcelWriter.writeParcelable(parcel, 12, cue, flags);
        ParcelWriter.writeParcelable(parcel, 13, rating, flags);
        ParcelWriter.writeParcelable(parcel, 14, owner, flags);
        ParcelWriter.writeParcelable(parcel, 15, encryption, flags);
        ParcelWriter.writeByteArray(parcel, 16, payload);
        ParcelWriter.writeHeader(parcel, 17, 4);
        // The boolean travels as an int: 1 for true, 0 for false.
        parcel.writeInt(enabled ? 1 : 0);
        // Size 8 matches the double written next, unlike the 4-byte int fields.
        ParcelWriter.writeHeader(parcel, 18, 8);
        parcel.writeDouble(ratio);
        ParcelWriter.finishObject(parcel, j);
    }
}
