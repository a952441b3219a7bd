/*
 * Abstract storage in marked sections. Writers open a section with beginSection, write typed
 * values and close it. Readers call seekToSection with the same mark, which reports whether the
 * mark was found, and then read the values in the order they were written. nested() gives the
 * sections held inside the current one.
 */
package app.parcel;

import android.os.Parcelable;

/**
 * Sectioned data: each section starts at a mark and can be found again by it.
 */
public abstract class ParcelSection {
    public abstract void beginSection(int mark);

    public abstract void closeSection();

    public abstract ParcelSection nested();

    public abstract boolean seekToSection(int mark);

    public abstract void writeInt(int val);

    public abstract int readInt();

    public abstract void writeBytes(byte[] data);

    public abstract byte[] readBytes();

    public abstract void writeString(String str);

    public abstract String readString();

    public abstract void writeParcelable(Parcelable p);

    public abstract <T extends Parcelable> T readParcelable();
}
