/*
 * Drives two entry dialogs inside a Robolectric-hosted FragmentActivity and checks what reaches
 * their listeners. For the boxes-and-price dialog, each test shows it through a shared helper,
 * edits its fields by id and taps the accept button. The listener's values are then read from a
 * field, while an empty price must open the message dialog instead. For the amount dialog, a
 * helper shows it and finds its first text field by walking the view tree. The test checks the
 * positive button's typed value and the neutral button's default, taken from the extras. Each show
 * and click is followed by idling the main looper, so queued fragment work and callbacks have run
 * before asserting.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import androidx.fragment.app.FragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.math.BigDecimal;

import es.brasalor.mobile.R;

/** The quantity and price entry of a document line, and the decimal amount entry. */
@RunWith(RobolectricTestRunner.class)
public class CajasPrecioDialogTest {

    private FragmentActivity activity;
    /**
     * Stays null until onAceptar fires. JUnit builds a new instance for each test, so a test that
     * never accepts sees null, which the empty-price test relies on.
     */
    private float[] accepted;

    @Before
    public void host() {
        ActivityController<FragmentActivity> controller = Robolectric.buildActivity(FragmentActivity.class);
        // The theme is set before setup() so the AppCompat dialogs inflate against an AppCompat
        // theme once the activity creates its views.
        controller.get().setTheme(R.style.AppTheme);
        activity = controller.setup().get();
    }

    private CajasPrecioDialog showBoxesAndPrice() {
        // 12 units a box, 2 decimals for quantities and prices, price editable, Aceptar/Cancelar mode.
        CajasPrecioDialog dialog = CajasPrecioDialog.newInstanceFull("Línea", 1, 12, 12f, -1, 2,
                3.5f, 4f, -1, 2, true, "cajas", 7, false, false, false);
        // Only the accept callback records anything; the next and previous callbacks are left
        // empty.
        dialog.setListener(new CajasPrecioDialog.CajasPrecioListener() {
            public void onAceptar(double cajas, float cantidad, float precio, int position) {
                // All four arguments are packed as floats, so the position 7 comes back as 7f.
                accepted = new float[]{(float) cajas, cantidad, precio, position};
            }
            public void onSiguiente(double cajas, float cantidad, float precio, int position) { }
            public void onAnterior(double cajas, float cantidad, float precio, int position) { }
        });
        dialog.show(activity.getSupportFragmentManager(), "cajas");
        // Runs the pending fragment transaction so getDialog() returns the shown dialog and its
        // views can be looked up by id.
        ShadowLooper.idleMainLooper();
        return dialog;
    }

    private EditText field(CajasPrecioDialog dialog, int id) {
        return dialog.getDialog().findViewById(id);
    }

    @Test
    public void boxesAndPriceReachTheCaller() {
        CajasPrecioDialog dialog = showBoxesAndPrice();
        field(dialog, R.id.etDialogCajas).setText("2.5");
        field(dialog, R.id.etDialogPrecio).setText("4.25");
        // A third decimal is refused as it is typed, so the price keeps two.
        field(dialog, R.id.etDialogPrecio).append("9");
        assertEquals("4.25", field(dialog, R.id.etDialogPrecio).getText().toString());

        dialog.getDialog().findViewById(R.id.btnDialogAceptar).performClick();
        ShadowLooper.idleMainLooper();

        // The boxes field has the focus, so the quantity is boxes times units a box.
        assertNotNull(accepted);
        assertEquals(2.5f, accepted[0], 0f);
        // 2.5 boxes × 12 units a box = 30 units, compared with a small tolerance for float
        // rounding.
        assertEquals(30f, accepted[1], 0.001f);
        assertEquals(4.25f, accepted[2], 0f);
        assertEquals(7f, accepted[3], 0f);
    }

    @Test
    public void anEmptyPriceShowsTheFormatErrorInsteadOfSaving() {
        CajasPrecioDialog dialog = showBoxesAndPrice();
        field(dialog, R.id.etDialogPrecio).setText("");
        dialog.getDialog().findViewById(R.id.btnDialogAceptar).performClick();
        ShadowLooper.idleMainLooper();

        assertNull(accepted);
        // The error shows as a fragment tagged "mensaje_dialog" in the activity's fragment
        // manager, and the listener is never called.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("mensaje_dialog"));
    }

    @Test
    public void amountDialogHandsTheTypedAmountOrTheDefaultToItsCaller() {
        // Slot 0 receives the typed amount and slot 1 the default read from the extras. An array
        // lets the anonymous listener write results the test can read.
        final Object[] got = new Object[2];
        Bundle extras = new Bundle();
        extras.putDouble("importe", 80);
        AmountDialog.AmountDialogListener listener = new AmountDialog.AmountDialogListener() {
            public void onAmountEntered(String tag, BigDecimal value, Bundle e) {
                got[0] = value;
            }
            public void onDefaultAmount(String tag, Bundle e) {
                got[1] = e.getDouble("importe");
            }
        };
        AlertDialog shown = showAmount(12.345, extras, listener, "importe1");
        EditText entry = findEditText(shown.getWindow().getDecorView());
        // The amount opens rounded to the two decimals allowed.
        assertEquals("12.35", entry.getText().toString());
        entry.setText("7.5");
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // BigDecimal.equals also compares scale, so the value must come back exactly as "7.5".
        assertEquals(new BigDecimal("7.5"), got[0]);

        // The neutral button takes the default path: onDefaultAmount reads "importe" from the
        // extras, which is 80, not the 0 the dialog opened with. A second tag keeps this dialog
        // apart from the first one.
        showAmount(0, extras, listener, "importe2").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(80.0, got[1]);
    }

    private AlertDialog showAmount(double amount, Bundle extras, AmountDialog.AmountDialogListener listener, String tag) {
        AmountDialog dialog = AmountDialog.newInstance("Importe", null, amount, -1, 2, "Aceptar", "Cancelar",
                "Total", extras, tag);
        dialog.setListener(listener);
        dialog.show(activity.getSupportFragmentManager(), tag);
        ShadowLooper.idleMainLooper();
        return (AlertDialog) dialog.getDialog();
    }

    /**
     * Searches the view tree depth-first and returns the first EditText it meets, or null if the
     * tree has none.
     */
    private static EditText findEditText(android.view.View v) {
        if (v instanceof EditText) return (EditText) v;
        if (v instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                EditText e = findEditText(g.getChildAt(i));
                if (e != null) return e;
            }
        }
        return null;
    }
}
