package es.brasalor.mobile.home.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import es.brasalor.mobile.R;

/** A pushed message as its notification opens it: text joined from its pieces, and its action. */
@RunWith(RobolectricTestRunner.class)
public class ActMensajeTest {

    private ActMensaje open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActMensaje.class).putExtras(extras);
        return Robolectric.buildActivity(ActMensaje.class, intent).setup().get();
    }

    @Test
    public void messageShowsItsTextAndOpensTheScreenItNames() {
        ActMensaje screen = open(new Intent().putExtra("title", "Aviso").putExtra("content", "Nueva tarifa")
                .putExtra("content1", "desde el lunes").putExtra("intent", ActMensaje.class.getName()));

        assertEquals("Aviso", ((TextView) screen.findViewById(R.id.tvMensajeTitle)).getText().toString());
        assertEquals("Nueva tarifa desde el lunes", ((TextView) screen.findViewById(R.id.tvMensajeContent)).getText().toString());
        screen.findViewById(R.id.btnMensajeAction).performClick();
        assertEquals(ActMensaje.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void linkOpensTheBrowserAndPlainTextHasNoButton() {
        ActMensaje linked = open(new Intent().putExtra("content", "Catálogo").putExtra("http", "https://example.com/catalogo"));
        linked.findViewById(R.id.btnMensajeAction).performClick();
        Intent browser = shadowOf(linked).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/catalogo", browser.getDataString());

        ActMensaje plain = open(new Intent().putExtra("content", "Solo texto"));
        assertEquals(View.GONE, plain.findViewById(R.id.btnMensajeAction).getVisibility());
        assertEquals(View.INVISIBLE, plain.findViewById(R.id.tvMensajeTitle).getVisibility());
    }
}
