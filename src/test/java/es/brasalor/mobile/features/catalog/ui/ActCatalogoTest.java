package es.brasalor.mobile.features.catalog.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Method;
import java.util.ArrayList;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import com.squareup.picasso.PicassoProvider;

import auth.AuthFunctions;
import es.brasalor.mobile.R;
import es.brasalor.mobile.StartApp;
import es.brasalor.mobile.features.charges.ui.ActCobroTest;
import es.brasalor.mobile.features.docs.ui.ActDocumentoLineaTest;
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import es.brasalor.mobile.service.sync.ServRestablecerDatos;
import stubs.server.StubServer;

/** The catalogue from the main screen's tile, on data restored from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ActCatalogoTest {
    /**
     * Application context for the static helpers; it supplies the server URL resource and the
     * settings' option keys.
     */
    static final Context CONTEXT = RuntimeEnvironment.getApplication();
    /**
     * Set only by mainScreen(). Every test reaches mainScreen, directly or through fromTheTile,
     * before stopServer calls stop on it.
     */
    private StubServer server;

    /**
     * Registers Picasso's content provider before each test, because the catalogue's rows and
     * details load their pictures through Picasso.
     */
    @Before
    public void picasso() {
        Robolectric.setupContentProvider(PicassoProvider.class);
    }

    /**
     * Screens are closed first, while the server still runs, so that their background loads settle
     * before the server goes away. Forgetting the install last leaves the next test a fresh start
     * for follow.
     */
    @After
    public void stopServer() throws Exception {
        ActCobroTest.closeOpened();
        server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    @Test
    public void theTileOpensTheCatalogueListingTheArticles() throws Exception {
        ActCatalogo catalogo = fromTheTile();
        assertEquals(4, listed(catalogo));
    }

    @Test
    public void theOnlyStockFilterLeavesOutTheArticleWithoutStock() throws Exception {
        ActCatalogo catalogo = fromTheTile();
        listed(catalogo);
        NavigationView filters = catalogo.findViewById(R.id.nvCatalogoFiltro);
        ((SwitchCompat) filters.getMenu().findItem(R.id.menu_catalogo_filtro_stock).getActionView()).setChecked(true);
        RecyclerView list = catalogo.findViewById(R.id.grdArticulos);
        // Polls at most 500 times with 20 ms sleeps, about 10 s, until the reloaded list holds
        // three articles.
        for (int i = 0; i < 500 && list.getAdapter().getItemCount() != 3; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void anArticleOpensItsDetailWithPriceAndStock() throws Exception {
        ActCatalogo catalogo = fromTheTile();
        listed(catalogo);
        RecyclerView list = catalogo.findViewById(R.id.grdArticulos);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        // A plain tap in the tile's catalogue opens the article as a fragment tagged
        // catalogo_articulo, not as a new screen.
        View detail = catalogo.getSupportFragmentManager().findFragmentByTag("catalogo_articulo").requireView();
        assertEquals("AGU15", ((TextView) detail.findViewById(R.id.tvArtCodigo)).getText().toString());
        // The price uses a decimal comma and the euro sign after the amount.
        assertEquals("3,20 €", ((TextView) detail.findViewById(R.id.tvArtImporte)).getText().toString());
        // the stock of every warehouse, as the stand-in company shows it
        assertEquals("75", ((TextView) detail.findViewById(R.id.tvArtStockDisponible)).getText().toString());
    }

    @Test
    public void anArticleIsMarkedFavouriteFromItsMenuUnmarkedFromItsStarAndMarkedFromItsDetail() throws Exception {
        ActCatalogo catalogo = fromTheTile();
        listed(catalogo);
        RecyclerView list = catalogo.findViewById(R.id.grdArticulos);
        // A long press opens a dialog with a list of actions, and its first row marks the article
        // as favourite.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ShadowLooper.idleMainLooper();
        es.brasalor.mobile.features.docs.ui.ActDocumentoResumenTest.tapRow(ActCobroTest.dialog().getListView(), 0);
        ShadowLooper.idleMainLooper();
        // Marking writes one row to ARTICULOS_FAVORITOS, which the test counts directly in the
        // database.
        assertEquals(1, ActIncidenciasTest.count("ARTICULOS_FAVORITOS"));
        // the row now shows its star, whose tap unmarks it
        View star = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnArtFavorito);
        assertEquals(View.VISIBLE, star.getVisibility());
        star.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, ActIncidenciasTest.count("ARTICULOS_FAVORITOS"));
        // Opens the article's detail fragment, whose own star marks the favourite again.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        catalogo.getSupportFragmentManager().findFragmentByTag("catalogo_articulo").requireView().findViewById(R.id.btnArtFavorito).performClick();
        assertEquals(1, ActIncidenciasTest.count("ARTICULOS_FAVORITOS"));
    }

    @Test
    public void anArticleWithColoursAndSizesOpensItsFullDetailNamingItsFamily() throws Exception {
        ActCatalogo catalogo = fromTheTile();
        listed(catalogo);
        RecyclerView list = catalogo.findViewById(R.id.grdArticulos);
        // Measures and lays the list out at 1080 by 4000 so that rows past the first are bound.
        // Otherwise findViewsWithText could not reach the shirt, which need not be the first row.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 4000);
        // the work shirt's row, its detail's colours and sizes, and the full detail that they open
        ArrayList<View> shirt = new ArrayList<>();
        list.findViewsWithText(shirt, "Camiseta de trabajo", View.FIND_VIEWS_WITH_TEXT);
        // findContainingItemView climbs from the matched text to its row, and tapping the row
        // opens the article's detail.
        list.findContainingItemView(shirt.get(0)).performClick();
        ShadowLooper.idleMainLooper();
        // The colour and size selector opens a second fragment, tagged catalogo_articulo_detalles.
        catalogo.getSupportFragmentManager().findFragmentByTag("catalogo_articulo").requireView().findViewById(R.id.lytArtSelCombinacion).performClick();
        ShadowLooper.idleMainLooper();
        View detail = catalogo.getSupportFragmentManager().findFragmentByTag("catalogo_articulo_detalles").requireView();
        // The family and the brand are joined by a spaced dash.
        assertEquals("Maquinaria - Brasalor", ((TextView) detail.findViewById(R.id.tvArtFamiliaMarca)).getText().toString());
    }

    @Test
    public void fromADocumentAnArticleOpensANewLineOfThatDocument() throws Exception {
        // a new order for the list's first client, whose lines tab's empty search opens the catalogue
        es.brasalor.mobile.features.docs.ui.ActDocumento editor = ActDocumentoLineaTest.orderFromMain(mainScreen(), 0);
        // Tab 1 of the document editor holds the lines, and its search button with no text starts
        // the catalogue.
        ActDocumentoLineaTest.tab(editor, 1).findViewById(R.id.btnBuscarArticulo).performClick();
        // The catalogue intent carries the document's number as DOC_NUMERO.
        Intent intent = shadowOf(editor).getNextStartedActivity();
        ActCatalogo catalogo = (ActCatalogo) ActCobroTest.open(intent);
        listed(catalogo);
        RecyclerView list = catalogo.findViewById(R.id.grdArticulos);
        // Opened from a document, a tap on an article starts a line screen instead of showing the
        // detail fragment.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        Intent line = shadowOf(catalogo).getNextStartedActivity();
        assertEquals("es.brasalor.mobile.features.docs.ui.ActDocumentoLinea", line.getComponent().getClassName());
        assertEquals("documento_nueva_linea", line.getStringExtra("accion"));
        assertEquals(2, line.getIntExtra("articulo_autonum", 0));
        // The defaults differ (-1 and 0), so if both extras were missing the assertion would still
        // fail.
        assertEquals(intent.getIntExtra("DOC_NUMERO", -1), line.getIntExtra("documento_numero", 0));
    }

    @Test
    public void withoutFamilyAssignmentsTheFamilyFilterOffersEveryFamily() throws Exception {
        // Empties the rows of RESTABLECER_FAMILIAS_REPRESENTANTE so that the restore brings no
        // families assigned to the representative.
        ActCatalogo catalogo = fromTheTile(data -> data.getAsJsonObject("RESTABLECER_FAMILIAS_REPRESENTANTE").add("filas", new JsonArray()));
        listed(catalogo);
        NavigationView filters = catalogo.findViewById(R.id.nvCatalogoFiltro);
        // The family item's action view opens a dialog that lists the choices.
        filters.getMenu().findItem(R.id.menu_catalogo_filtro_familia).getActionView().performClick();
        ShadowLooper.idleMainLooper();
        ListView options = ActCobroTest.dialog().getListView();
        ArrayList<String> shown = new ArrayList<>();
        for (int i = 0; i < options.getAdapter().getCount(); i++) shown.add(String.valueOf(options.getAdapter().getItem(i)));
        // Todas comes first, then every family of the restored data.
        assertEquals("[Todas, Bebidas, Maquinaria]", shown.toString());
    }

    /** The stand-in server on the settings' port, and the main screen reached from a fresh install (StartApp.follow). */
    private Activity mainScreen() throws Exception {
        server = StubServer.start(Uri.parse(CONTEXT.getString(R.string.RUTA_SERVIDOR)).getPort());
        // follow splits the login into company BRA, user ana and password vidal2026, then returns
        // the main screen after the first restore.
        return StartApp.follow("BRA/ana/vidal2026");
    }

    /** The main screen reached as mainScreen() does, with the stand-in serving its downloads (its data's operaciones) as the given edit changes them. */
    private Activity mainScreen(java.util.function.Consumer<JsonObject> edit) throws Exception {
        JsonObject data = JsonParser.parseString(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/data/server.json")), java.nio.charset.StandardCharsets.UTF_8)).getAsJsonObject();
        edit.accept(data.getAsJsonObject("operaciones"));
        // The edited data goes to a new temporary file, so the default file stays unchanged for
        // the other tests.
        java.nio.file.Path file = java.nio.file.Files.createTempFile("server", ".json");
        java.nio.file.Files.write(file, data.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
        // The property is set before mainScreen() starts the server and is cleared in finally,
        // even when follow fails, so later tests start on the default data.
        System.setProperty("stub.server.data", file.toString());
        try {
            return mainScreen();
        } finally {
            System.clearProperty("stub.server.data");
        }
    }

    /** The catalogue, from the main screen's tile. */
    private ActCatalogo fromTheTile() throws Exception {
        // An edit that changes nothing, so this path still serves the data from a temporary copy.
        return fromTheTile(data -> { });
    }

    /** The catalogue, from the main screen's tile, on the stand-in's downloads as the given edit changes them. */
    private ActCatalogo fromTheTile(java.util.function.Consumer<JsonObject> edit) throws Exception {
        Activity main = mainScreen(edit);
        main.findViewById(R.id.btnMainCatalogo).performClick();
        // The tile starts the catalogue by an intent, and ActCobroTest.open builds it and keeps it
        // for closing after the test.
        return (ActCatalogo) ActCobroTest.open(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void fromTheStartTopSalesListsTheBestSellerWithItsFamilyAndBrand() throws Exception {
        // a company counting whole units, whose best seller's amount has cents
        Activity main = mainScreen(data -> {
            // Zero quantity decimals makes the company count in whole units.
            data.getAsJsonObject("RESTABLECER_PREFERENCIAS_EMPRESA").getAsJsonArray("filas").get(0).getAsJsonObject().addProperty("DECIMALES_CANTIDADES", 0);
            // Gives the best seller an amount with cents: 1500.75 should show as 1.500,75.
            data.getAsJsonObject("RESTABLECER_ARTICULOS_TOPVENTAS").getAsJsonArray("filas").get(0).getAsJsonObject().addProperty("IMPORTE", 1500.75);
        });
        shadowOf(main).clickMenuItem(R.id.act_main_top_ventas);
        Activity top = ActCobroTest.open(shadowOf(main).getNextStartedActivity());
        RecyclerView list = top.findViewById(R.id.lstArticulosTopVentas);
        // Polls at most 500 times with 20 ms sleeps until the loader delivers any row.
        for (int i = 0; i < 500 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, list.getAdapter().getItemCount());
        // Lays the list out so that the holder at position 0 exists.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        // the coffee, of the family Bebidas and the brand Brasalor
        assertEquals("Bebidas - Brasalor", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvTopVentasFamiliaMarca)).getText().toString());
        // the amount keeps the company's price decimals, not its quantity decimals
        assertEquals("Importe: 1.500,75", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tvTopVentasImporte)).getText().toString());
    }

    @Test
    public void fromTheStartTheImportedImagesShowOnTheArticleAndOpenInTheViewer() throws Exception {
        Activity main = mainScreen();
        // the images import, from the settings' sync page
        shadowOf(main).clickMenuItem(R.id.act_main_configuracion);
        Activity settings = ActCobroTest.open(shadowOf(main).getNextStartedActivity());
        PreferenceFragmentCompat page = (PreferenceFragmentCompat) ((FragmentActivity) settings).getSupportFragmentManager().findFragmentById(R.id.settings);
        // The sync header replaces the page held in R.id.settings, so the page is looked up again
        // afterwards.
        page.findPreference("pref_header_sincronizacion").performClick();
        ActIncidenciasTest.settle();
        page = (PreferenceFragmentCompat) ((FragmentActivity) settings).getSupportFragmentManager().findFragmentById(R.id.settings);
        page.findPreference(CONTEXT.getString(R.string.OPCION_SINC_IMPORTAR_IMAGENES)).performClick();
        ActIncidenciasTest.settle();
        // Confirms the import's prompt; the settings then start a screen, and that screen starts
        // the service.
        ActCobroTest.dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ActIncidenciasTest.settle();
        ActCobroTest.open(shadowOf(settings).getNextStartedActivity());
        // Runs the started service inline, as StartApp does, so the images are imported before the
        // catalogue opens.
        StartApp.runStartedServices();
        ActIncidenciasTest.settle();

        // the water's detail in the catalogue shows its picture, and a tap on it opens the viewer
        main.findViewById(R.id.btnMainCatalogo).performClick();
        ActCatalogo catalogo = (ActCatalogo) ActCobroTest.open(shadowOf(main).getNextStartedActivity());
        listed(catalogo);
        RecyclerView list = catalogo.findViewById(R.id.grdArticulos);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ActIncidenciasTest.settle();
        View detail = catalogo.getSupportFragmentManager().findFragmentByTag("catalogo_articulo").requireView();
        ImageView picture = detail.findViewById(R.id.imgArtMiniatura);
        assertEquals(8, pictureWidth(picture));
        picture.performClick();
        ActVisorImagen viewer = (ActVisorImagen) ActCobroTest.open(shadowOf(catalogo).getNextStartedActivity());
        assertEquals(8, pictureWidth(viewer.findViewById(R.id.imgDisplay)));
    }

    /**
     * The width of the picture an ImageView shows: the stand-in's pictures are 8 pixels wide, the loading and error
     * art 48. Picasso hands its results over after a delay, so the clock has to move.
     */
    static int pictureWidth(ImageView image) throws InterruptedException {
        // At most 50 rounds, each sleeping 50 ms and advancing the main looper by 300 ms, until
        // the drawable is 8 pixels wide.
        for (int i = 0; i < 50 && (image.getDrawable() == null || image.getDrawable().getIntrinsicWidth() != 8); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(300, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        // Gives 0 when no drawable was set; otherwise it gives the last width seen, which may be
        // 48.
        return image.getDrawable() == null ? 0 : image.getDrawable().getIntrinsicWidth();
    }

    /** The articles the list shows once its loader, which reads on a background thread, has delivered. */
    static int listed(ActCatalogo catalogo) throws InterruptedException {
        RecyclerView list = catalogo.findViewById(R.id.grdArticulos);
        // The adapter stays null until the loader first delivers, so both cases keep polling, at
        // most 500 times 20 ms.
        for (int i = 0; i < 500 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return list.getAdapter().getItemCount();
    }
}
