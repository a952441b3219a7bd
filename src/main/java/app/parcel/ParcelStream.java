/*
 * Writes and reads length-prefixed sections in an Android Parcel, so a reader can jump to a
 * section by its integer mark and skip the others. A writer calls beginSection for each mark and
 * then writes values; closeSection later fills in the length. A reader calls seekToSection, which
 * walks section headers forward from scanPos up to endPos.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseIntArray;

public class ParcelStream extends ParcelSection {

    public final Parcel parcel;
    public final int startPos;
    public final int endPos;
    public final String indent;
    public final SparseIntArray markPositions = new SparseIntArray();

    public int pendingMark = -1; // id of mark who's length is not set yet
    public int scanPos = 0;

    public ParcelStream(Parcel parcel) {
        this(parcel, parcel.dataPosition(), parcel.dataSize(),"");
    }

    public ParcelStream(Parcel parcel, int startPos, int endPos, String indent) {
        this.parcel = parcel;
        this.startPos = startPos;
        this.endPos = endPos;
        this.scanPos = startPos;
        this.indent = indent;
    }

    @Override public void beginSection(int mark) {
        closeSection();
        pendingMark = mark;
        // The recorded position is where the length int goes, so the stored length includes the
        // 8-byte header. For example, a section begun at 100 with 12 bytes of data closes at 120
        // and stores 20.
        markPositions.put(mark, parcel.dataPosition());
        writeInt(0); // This will be set later
        writeInt(mark);
    }

    @Override public void closeSection() {
        if (pendingMark >= 0) {
            int endPos = parcel.dataPosition();
            int markPos = markPositions.get(pendingMark);
            // The code jumps back to overwrite the placeholder and then returns to endPos, so
            // later writes still append after the section.
            parcel.setDataPosition(markPos);
            parcel.writeInt(endPos - markPos);
            parcel.setDataPosition(endPos); // Restore current position
        }
    }

    @Override public ParcelSection nested() {
        // If no scan has run yet, scanPos still equals startPos and the child gets the parent's
        // full end. Otherwise the child ends at scanPos, the end of the last section found.
        int nestedEndPos = scanPos;
        return new ParcelStream(parcel, parcel.dataPosition(),
                nestedEndPos == startPos ? endPos : nestedEndPos, indent + "  ");
    }

    @Override public boolean seekToSection(int mark) {
        int pos = findSection(mark);
        if (pos == -1) return false;
        parcel.setDataPosition(pos);
        return true;
    }

    public final int findSection(int mark) {
        // Each header's length is added to scanPos, so the search resumes after the last section
        // found and never rewinds. A mark that lies behind scanPos returns -1.
        while (scanPos < endPos) {
            parcel.setDataPosition(scanPos);
            int chunkLen = parcel.readInt();
            int chunkMark = parcel.readInt();
            scanPos += chunkLen;
            if (chunkMark == mark) {
                // Returns the position just past the two header ints, where the section's values
                // begin.
                return parcel.dataPosition();
            }
        }
        return -1;
    }

    @Override public void writeInt(int val) {
        parcel.writeInt(val);
    }
    @Override public int readInt() {
        return parcel.readInt();
    }
    @Override public void writeBytes(byte[] data) {
        if (data != null) {
            parcel.writeInt(data.length);
            parcel.writeByteArray(data);
        } else {
            // A length of -1 stands for null, and readBytes turns it back into null. The explicit
            // length lets readBytes size the array before readByteArray fills it.
            parcel.writeInt(-1);
        }
    }

    @Override public byte[] readBytes() {
        int size = parcel.readInt();
        if (size < 0) return null;
        byte[] data = new byte[size];
        parcel.readByteArray(data);
        return data;
    }

    @Override public void writeString(String str) {
        parcel.writeString(str);
    }

    @Override public String readString() {
        return parcel.readString();
    }

    @Override public void writeParcelable(Parcelable p) {
        parcel.writeParcelable(p, 0);
    }

    @Override public <T extends Parcelable> T readParcelable() {
        return parcel.readParcelable(ParcelStream.class.getClassLoader());
    }
}
