/*
 * Robolectric tests of load lines. One saves a load and a line through the database facade in the
 * steps the line screen takes, then reads the line list back and checks the edited fields. The
 * other writes a line with one size detail into a Parcel and rebuilds it through CREATOR, checking
 * that the detail survives.
 */
package app.cargo;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import app.database.DatabaseFacade;

/** A load line as the load screens keep it: created, saved, listed and carried across a rotation. */
@RunWith(RobolectricTestRunner.class)
public class CarLoadTest {

    @Test
    public void newLineIsSavedAndListedWithItsQuantityAndObservation() {
        Context context = RuntimeEnvironment.getApplication();
        DatabaseFacade db = DatabaseFacade.getInstance(context);
        CargoRecord load = new CargoRecord(2026, 9, 'C', 0);
        db.open();
        // The sequence from insertLoad is stored on the record before saveToDatabase creates a
        // line for it.
        load.setSequence(db.insertLoad(load));
        db.close();

        // As the line screen does: a temporal line first, then the edited line saved and made final.
        CargoLine line = load.saveToDatabase(context, true);
        // These edits happen after the temporal line is created, so they reach the database only
        // through saveCargoLine below.
        line.setSubjectId(5);
        line.setComment("ART-5");
        line.setThirdTerm(3);
        line.setRemarks("Fragil");
        db.open();
        db.saveCargoLine(line, true);
        db.updateLineStatus(line.getNumber(), line.getChannel(), line.getType(), line.getOrigin(), line.getResult(), false);
        List<CargoLine> lines = load.findRecords(db, false);
        db.close();

        assertEquals(1, lines.size());
        // Compared with a delta of 0, so the stored value must come back exactly as 3.
        assertEquals(3f, lines.get(0).getThirdTerm(), 0f);
        assertEquals("ART-5", lines.get(0).getComment());
        assertEquals("Fragil", lines.get(0).getRemarks());
    }

    @Test
    public void parcelKeepsTheSizeDetails() {
        CargoLine line = new CargoLine(2026, 9, 'C', 4, 1);
        List<CargoLineSize> items = new ArrayList<>();
        items.add(new CargoLineSize(2026, 9, 'C', 4, 1, 40, "40", 6f, 2.5f, 15, 1, 6));
        line.setItems(items);
        Parcel parcel = Parcel.obtain();
        line.writeToParcel(parcel, 0);
        // Rewinds to the start, since writing leaves the position at the end and reading from
        // there would find no data.
        parcel.setDataPosition(0);
        CargoLine restored = CargoLine.CREATOR.createFromParcel(parcel);

        assertEquals(1, restored.getItems().size());
        assertEquals("40", restored.getItems().get(0).getDescription());
        assertEquals(6f, restored.getItems().get(0).getQuantity(), 0f);
        assertEquals(40, restored.getItems().get(0).getSize());
    }
}
