package es.brasalor.mobile.features.work.ui;

import static es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest.settle;
import static es.brasalor.mobile.features.work.ui.ActOrdenTest.number;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.charges.ui.ActCobroTest;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;

/** A material line of an article picked in the catalogue from a new service on order 500: its quantity raised by one and a 10 % discount typed, stored with the tariff and its price, the total being quantity times the discounted price, and the material screen and the service's row showing the family and brand, and the row the percent. */
@RunWith(RobolectricTestRunner.class)
public class ActServicioTrabajoMaterialTest {

    @After
    public void stopServer() throws Exception {
        es.brasalor.mobile.features.charges.ui.ActCobroTest.closeOpened();
        ActOrdenTest.server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    @Test
    public void articleLineIsStoredWithItsQuantityTariffPriceAndTotal() throws Exception {
        ActServicio opened = ActServicioTrabajoTest.newServiceFromTheStart();
        int service = number("SELECT AUTONUM FROM SERVICIOS WHERE ID_ORDEN=" + number("SELECT AUTONUM FROM ORDENES_TRABAJO WHERE SERVER_AUTONUM=500"));
        // the materials' catalogue button, and the coffee's row in the catalogue
        opened.findViewById(R.id.btnServMaterialesNuevo).performClick();
        Activity catalogue = ActCobroTest.open(Shadows.shadowOf(opened).getNextStartedActivity());
        RecyclerView list = catalogue.findViewById(R.id.grdArticulos);
        for (int i = 0; i < 500 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            settle();
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        ArrayList<View> coffee = new ArrayList<>();
        list.findViewsWithText(coffee, "Café en grano 1 kg", View.FIND_VIEWS_WITH_TEXT);
        list.findContainingItemView(coffee.get(0)).performClick();
        settle();
        ActServicioTrabajoMaterial screen = (ActServicioTrabajoMaterial) ActCobroTest.open(Shadows.shadowOf(catalogue).getNextStartedActivity());
        screen.findViewById(R.id.btnServLineaCantidadMas).performClick();
        screen.findViewById(R.id.etServLineaDto).performClick();
        settle();
        ActServicioParteTest.answer(screen, "dialog_introducir_numero", "10");
        settle();
        screen.findViewById(R.id.btnServLineaInsertar).performClick();
        settle();
        assertTrue(screen.isFinishing());
        String line = " FROM SERVICIOS_MATERIALES WHERE ARTICULO_AUTONUM=1 AND TARIFA=1 AND AUTONUM=" + service;
        assertEquals(200, number("SELECT CANTIDAD * 100" + line));
        // The article counts in boxes and units: the units the line starts with leave the tariff's price in place.
        assertEquals(number("SELECT PVP * 100 FROM PRECIOSVENTA WHERE AUTONUM=1 AND TARIFA=1"), number("SELECT PRECIO * 100" + line));
        assertEquals(number("SELECT CANTIDAD * PRECIO * (100 - DTO_PORCENTAJE)" + line), number("SELECT TOTAL * 100" + line));
        // the material screen and, handed back through the catalogue, the service's material row name the coffee's family and brand
        assertEquals("Bebidas - Brasalor", ((TextView) screen.findViewById(R.id.tvServLineaFamiliaMarca)).getText().toString());
        Shadows.shadowOf(catalogue).receiveResult(screen.getIntent(), Shadows.shadowOf(screen).getResultCode(), Shadows.shadowOf(screen).getResultIntent());
        Shadows.shadowOf(opened).receiveResult(catalogue.getIntent(), Shadows.shadowOf(catalogue).getResultCode(), Shadows.shadowOf(catalogue).getResultIntent());
        RecyclerView materials = opened.findViewById(R.id.lstServMateriales);
        for (int i = 0; i < 500 && materials.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            settle();
        }
        materials.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        materials.layout(0, 0, 1080, 1920);
        View row = materials.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Bebidas - Brasalor", ((TextView) row.findViewById(R.id.tvMaterialFamiliaMarca)).getText().toString());
        // the row shows the 10 % typed (a whole percent without decimals, as the document lines show it), not the 1,25 it takes off each unit
        assertEquals("Dto. 10 %", ((TextView) row.findViewById(R.id.tvMaterialDto)).getText().toString());
    }

    /** The promotion marked from the material screen's menu and unmarked again: the line is stored without the promotion's 100 % discount. */
    @Test
    public void aPromotionUnmarkedAgainLeavesTheLineAtItsPrice() throws Exception {
        ActServicio opened = ActServicioTrabajoTest.newServiceFromTheStart();
        int service = number("SELECT AUTONUM FROM SERVICIOS WHERE ID_ORDEN=" + number("SELECT AUTONUM FROM ORDENES_TRABAJO WHERE SERVER_AUTONUM=500"));
        opened.findViewById(R.id.btnServMaterialesNuevo).performClick();
        Activity catalogue = ActCobroTest.open(Shadows.shadowOf(opened).getNextStartedActivity());
        RecyclerView list = catalogue.findViewById(R.id.grdArticulos);
        for (int i = 0; i < 500 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            settle();
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        ArrayList<View> coffee = new ArrayList<>();
        list.findViewsWithText(coffee, "Café en grano 1 kg", View.FIND_VIEWS_WITH_TEXT);
        list.findContainingItemView(coffee.get(0)).performClick();
        settle();
        ActServicioTrabajoMaterial screen = (ActServicioTrabajoMaterial) ActCobroTest.open(Shadows.shadowOf(catalogue).getNextStartedActivity());
        Shadows.shadowOf(screen).clickMenuItem(R.id.opc_trabajo_promocion);
        settle();
        Shadows.shadowOf(screen).clickMenuItem(R.id.opc_trabajo_promocion);
        settle();
        screen.findViewById(R.id.btnServLineaInsertar).performClick();
        settle();
        assertTrue(screen.isFinishing());
        String line = " FROM SERVICIOS_MATERIALES WHERE ARTICULO_AUTONUM=1 AND AUTONUM=" + service;
        assertEquals(0, number("SELECT DTO_PORCENTAJE" + line));
        assertEquals(number("SELECT CANTIDAD * PRECIO * 100" + line), number("SELECT TOTAL * 100" + line));
    }

    /** With the documents page's brand filter ticked, a new service's catalogue, which has no document to take a brand from, opens on its articles. */
    @Test
    public void aServicesCatalogueOpensWithTheBrandFilterTicked() throws Exception {
        ActOrden order = ActOrdenTest.openOrder();
        // back from the application page that openOrder left to the settings' headers, and their documents page
        androidx.fragment.app.FragmentActivity settings = ActOrdenTest.applicationPage.requireActivity();
        settings.onBackPressed();
        settle();
        ((androidx.preference.PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings)).findPreference("pref_header_documentos").performClick();
        settle();
        androidx.preference.PreferenceFragmentCompat page = (androidx.preference.PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        page.findPreference(page.getString(R.string.OPCION_DOCS_GENERAL_FORZARMARCA)).performClick();
        settle();
        assertTrue(app.prefs.AppSettings.getInstance(settings).isFilterBrand());
        order.findViewById(R.id.fbOrdenNuevoServicio).performClick();
        settle();
        ActServicio opened = (ActServicio) ActCobroTest.open(Shadows.shadowOf(order).getNextStartedActivity());
        opened.findViewById(R.id.btnServMaterialesNuevo).performClick();
        Activity catalogue = ActCobroTest.open(Shadows.shadowOf(opened).getNextStartedActivity());
        RecyclerView list = catalogue.findViewById(R.id.grdArticulos);
        for (int i = 0; i < 500 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            settle();
        }
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        ArrayList<View> coffee = new ArrayList<>();
        list.findViewsWithText(coffee, "Café en grano 1 kg", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, coffee.size());
    }
}
