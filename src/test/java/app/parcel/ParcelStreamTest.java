/*
 * Round-trips values through a ParcelStream on one Parcel. It writes sections 1 to 3, with section
 * 2 holding a nested stream of sections 20 and 21, then rewinds the Parcel and reads the sections
 * back by mark.
 */
package app.parcel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ParcelStreamTest {

    @Test
    public void sectionsAreFoundByMarkNestedAndReadBack() {
        Parcel parcel = Parcel.obtain();
        ParcelStream out = new ParcelStream(parcel);
        // Section 1 holds a string and then bytes, and they are read back in that order.
        out.beginSection(1);
        out.writeString("stamp");
        out.writeBytes(new byte[]{1, 2, 3});
        out.beginSection(2);
        ParcelSection nested = out.nested();
        nested.beginSection(20);
        nested.writeInt(7);
        nested.beginSection(21);
        nested.writeParcelable(new Intent("coupon"));
        nested.closeSection();
        out.closeSection();
        out.beginSection(3);
        // Null bytes are written here and must come back as null, not as an empty array.
        out.writeBytes(null);
        out.closeSection();

        // Rewinds the Parcel so the reading stream starts at the first section.
        parcel.setDataPosition(0);
        ParcelStream in = new ParcelStream(parcel);
        assertTrue(in.seekToSection(1));
        assertEquals("stamp", in.readString());
        assertArrayEquals(new byte[]{1, 2, 3}, in.readBytes());

        assertTrue(in.seekToSection(2));
        ParcelSection inner = in.nested();
        assertTrue(inner.seekToSection(20));
        assertEquals(7, inner.readInt());
        assertTrue(inner.seekToSection(21));
        assertEquals("coupon", ((Intent) inner.readParcelable()).getAction());

        // After the nested sections have been read, the outer stream can still seek to section 3.
        assertTrue(in.seekToSection(3));
        assertNull(in.readBytes());
        // Mark 4 was never written, so the seek reports false.
        assertFalse(in.seekToSection(4));
        parcel.recycle();
    }
}
