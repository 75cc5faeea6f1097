/*
 * Round-trips NamedVersion and PendingAction through android.os.Parcel and checks what comes back.
 * written turns an object into a parcel rewound to its start, which the class's CREATOR then
 * reads. NamedVersion is also checked for equality, hashing and toString, and it is read from a
 * parcel built directly with SafeParcelWriter. PendingAction's rebuilt parcel is decoded by
 * fields, which walks the SafeParcel field headers, so the check never relies on PendingAction's
 * own equals.
 */
package pure.developer.jamau.bible;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import app.parcelable.NamedVersion;
import app.parcelable.PendingAction;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

@RunWith(RobolectricTestRunner.class)
public class ParcelableTest {

    private static Parcel written(Parcelable parcelable) {
        Parcel parcel = Parcel.obtain();
        parcelable.writeToParcel(parcel, 0);
        // Without the rewind, the reader would start at the end of the written data.
        parcel.setDataPosition(0);
        return parcel;
    }

    @Test
    public void namedVersionSurvivesItsParcelAndFallsBackToTheOldVersion() {
        NamedVersion current = new NamedVersion("books", 12);
        NamedVersion rebuilt = NamedVersion.CREATOR.createFromParcel(written(current));
        assertEquals(current, rebuilt);
        assertEquals("books", rebuilt.getName());
        assertEquals(12, rebuilt.getVersion());

        // The three-argument form falls back to its second argument when the third is -1, so this
        // instance has version 5. The check below with (null, 3, 5) shows the third argument
        // winning when it is not -1.
        NamedVersion old = new NamedVersion("books", 5, -1);
        assertEquals(5, old.getVersion());
        assertEquals(new NamedVersion("books", 5), old);
        assertEquals(new NamedVersion("books", 5).hashCode(), old.hashCode());
        assertEquals(old, NamedVersion.CREATOR.createFromParcel(written(old)));
        assertEquals("NamedVersion{name=books, version=5}", old.toString());
        assertNotEquals(new NamedVersion("verses", 5), old);
        assertNotEquals(new NamedVersion("books", 6), old);
        // A null name is accepted: it differs from "books" here and equals another null-named
        // version below.
        assertNotEquals(new NamedVersion(null, 5), old);
        assertEquals(new NamedVersion(null, 5), new NamedVersion(null, 3, 5));

        // A parcel from a writer that knows only fields 1 and 2 takes the version from field 2.
        Parcel parcel = Parcel.obtain();
        // beginObjectHeader reserves the header and returns its position. finishObjectHeader then
        // goes back and writes the length, so the reader knows where the object ends.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        SafeParcelWriter.writeString(parcel, 1, "prayers", false);
        SafeParcelWriter.writeInt(parcel, 2, 9);
        // Field 7 is extra, yet the reader still builds the object from fields 1 and 2, and the
        // result equals ("prayers", 9).
        SafeParcelWriter.writeBoolean(parcel, 7, true);
        SafeParcelWriter.finishObjectHeader(parcel, start);
        parcel.setDataPosition(0);
        assertEquals(new NamedVersion("prayers", 9), NamedVersion.CREATOR.createFromParcel(parcel));
    }

    @Test
    public void pendingActionSurvivesItsParcel() {
        PendingIntent intent = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 3,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class), PendingIntent.FLAG_IMMUTABLE);
        PendingAction action = new PendingAction(4, 17, intent, "Open");
        Parcel original = written(action);
        PendingAction rebuilt = PendingAction.CREATOR.createFromParcel(original);
        // The reader consumed the parcel exactly to its end, so no written field was left unread.
        assertEquals(original.dataSize(), original.dataPosition());
        // Writing the rebuilt object and decoding it gives back every field, including the
        // PendingIntent.
        assertEquals(List.of(4, 17, intent, "Open"), fields(written(rebuilt)));
        // Absent intent and text stay absent.
        assertEquals(Arrays.asList(-2, 0, null, null), fields(written(PendingAction.CREATOR.createFromParcel(written(new PendingAction(-2, 0, null, null))))));
    }

    /** The fields of a PendingAction's parcel as a reader sees them, by field id 1 to 4; a missing one reads null. */
    private static List<Object> fields(Parcel parcel) {
        Object[] fields = new Object[4];
        // validateObjectHeader returns the position where this object's fields end, and the loop
        // reads headers until it reaches that position.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        while (parcel.dataPosition() < end) {
            int header = SafeParcelReader.readHeader(parcel);
            int id = SafeParcelReader.getFieldId(header);
            // Ids 1 and 2 are ints, 3 is the PendingIntent and 4 is the text, each stored at id
            // minus 1. An id outside 1 to 4 throws, so any other field written by PendingAction
            // fails the test.
            fields[id - 1] = id < 3 ? (Object) SafeParcelReader.readInt(parcel, header) : id == 3
                    ? SafeParcelReader.createParcelable(parcel, header, PendingIntent.CREATOR) : SafeParcelReader.createString(parcel, header);
        }
        return Arrays.asList(fields);
    }
}
