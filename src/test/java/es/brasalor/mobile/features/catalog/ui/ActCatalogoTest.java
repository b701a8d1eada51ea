package es.brasalor.mobile.features.catalog.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Method;

import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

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
import es.brasalor.mobile.features.incidents.ui.ActIncidenciasTest;
import es.brasalor.mobile.service.sync.ServRestablecerDatos;
import stubs.server.StubServer;

/** The catalogue from the main screen's tile, on data restored from the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class ActCatalogoTest {
    static final Context CONTEXT = RuntimeEnvironment.getApplication();
    private StubServer server;

    /** Logs in and runs the first restore, as ActLogin and ActDatosRestablecer do. */
    @Before
    public void restore() throws Exception {
        Robolectric.setupContentProvider(PicassoProvider.class);
        server = ActIncidenciasTest.restore();
    }

    @After
    public void stopServer() throws ReflectiveOperationException {
        server.stop();
        ActIncidenciasTest.forgetInstall();
    }

    @Test
    public void theTileOpensTheCatalogueListingTheArticles() throws Exception {
        ActCatalogo catalogo = Robolectric.buildActivity(ActCatalogo.class, new Intent().setClassName(CONTEXT, ActCatalogo.class.getName())).setup().get();
        assertEquals(4, listed(catalogo));
    }

    @Test
    public void theOnlyStockFilterLeavesOutTheArticleWithoutStock() throws Exception {
        ActCatalogo catalogo = Robolectric.buildActivity(ActCatalogo.class, new Intent().setClassName(CONTEXT, ActCatalogo.class.getName())).setup().get();
        listed(catalogo);
        NavigationView filters = catalogo.findViewById(R.id.nvCatalogoFiltro);
        ((SwitchCompat) filters.getMenu().findItem(R.id.menu_catalogo_filtro_stock).getActionView()).setChecked(true);
        RecyclerView list = catalogo.findViewById(R.id.grdArticulos);
        for (int i = 0; i < 500 && list.getAdapter().getItemCount() != 3; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(3, list.getAdapter().getItemCount());
    }

    @Test
    public void anArticleOpensItsDetailWithPriceAndStock() throws Exception {
        ActCatalogo catalogo = Robolectric.buildActivity(ActCatalogo.class, new Intent().setClassName(CONTEXT, ActCatalogo.class.getName())).setup().get();
        listed(catalogo);
        RecyclerView list = catalogo.findViewById(R.id.grdArticulos);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        View detail = catalogo.getSupportFragmentManager().findFragmentByTag("catalogo_articulo").requireView();
        assertEquals("AGU15", ((TextView) detail.findViewById(R.id.tvArtCodigo)).getText().toString());
        assertEquals("3,20 €", ((TextView) detail.findViewById(R.id.tvArtImporte)).getText().toString());
        // the stock of every warehouse, as the stand-in company shows it
        assertEquals("75", ((TextView) detail.findViewById(R.id.tvArtStockDisponible)).getText().toString());
    }

    @Test
    public void fromADocumentAnArticleOpensANewLineOfThatDocument() throws Exception {
        Intent intent = new Intent(CONTEXT, ActCatalogo.class).putExtra("accion", "accion_insertar_linea_doc")
                .putExtra("DOC_EJERCICIO", 2026).putExtra("DOC_NUMERO", 40).putExtra("DOC_CANAL", 1).putExtra("DOC_TIPO", 'P');
        ActCatalogo catalogo = Robolectric.buildActivity(ActCatalogo.class, intent).setup().get();
        listed(catalogo);
        RecyclerView list = catalogo.findViewById(R.id.grdArticulos);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowLooper.idleMainLooper();
        Intent line = shadowOf(catalogo).getNextStartedActivity();
        assertEquals("es.brasalor.mobile.features.docs.ui.ActDocumentoLinea", line.getComponent().getClassName());
        assertEquals("documento_nueva_linea", line.getStringExtra("accion"));
        assertEquals(2, line.getIntExtra("articulo_autonum", 0));
        assertEquals(40, line.getIntExtra("documento_numero", 0));
    }

    @Test
    public void topSalesListsTheBestSellingArticles() throws Exception {
        ActTopVentas top = Robolectric.buildActivity(ActTopVentas.class, new Intent().setClassName(CONTEXT, ActTopVentas.class.getName())).setup().get();
        RecyclerView list = top.findViewById(R.id.lstArticulosTopVentas);
        for (int i = 0; i < 500 && list.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertEquals(1, list.getAdapter().getItemCount());
    }

    /** The articles the list shows once its loader, which reads on a background thread, has delivered. */
    static int listed(ActCatalogo catalogo) throws InterruptedException {
        RecyclerView list = catalogo.findViewById(R.id.grdArticulos);
        for (int i = 0; i < 500 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        return list.getAdapter().getItemCount();
    }
}
