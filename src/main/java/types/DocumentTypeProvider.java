/*
 * Builds the document kinds offered for a client as menu options, one for each kind the stored
 * settings permit creating. Each option has an icon, a localized label, a one-letter code and the
 * same colour resource. A new list is built on each call, in the fixed order S, P, A, F, X.
 */
package types;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import adapter.MenuDialogOption;
import app.clients.Client;
import app.prefs.AppSettings;
import es.brasalor.mobile.R;

/**
 * The document types (S, P, A, F, X) that the user may create for a client, as menu options:
 * icon, label, one-letter code and colour, in the order of the sales flow.
 */
public class DocumentTypeProvider {

    public static List<MenuDialogOption> getDocumentTypes(Context context, Client client) {
        AppSettings settings = AppSettings.getInstance(context);
        List<MenuDialogOption> types = new ArrayList<>();
        // With no client the empty list comes back before any permission is read, so the caller
        // gets no options rather than null.
        if (client == null) {
            return types;
        }
        // Each permission is checked on its own; settings that allow only orders and invoices give
        // two options, P then F.
        if (settings.isPermCreatePreSale()) {
            types.add(new MenuDialogOption(R.drawable.img_doc_presupuesto, context.getString(R.string.valor_documento_presupuesto), "S", R.color.colorPrimaryDark));
        }
        if (settings.isPermCreateSalesOrder()) {
            types.add(new MenuDialogOption(R.drawable.img_doc_pedido, context.getString(R.string.valor_documento_pedido), "P", R.color.colorPrimaryDark));
        }
        if (settings.isPermCreateDeliveryNote()) {
            types.add(new MenuDialogOption(R.drawable.img_doc_albaran, context.getString(R.string.valor_documento_albaran), "A", R.color.colorPrimaryDark));
        }
        if (settings.isPermCreateInvoice()) {
            types.add(new MenuDialogOption(R.drawable.img_doc_factura, context.getString(R.string.valor_documento_factura), "F", R.color.colorPrimaryDark));
        }
        if (settings.isPermCreateNotification()) {
            types.add(new MenuDialogOption(R.drawable.img_doc_nota, context.getString(R.string.valor_documento_nota), "X", R.color.colorPrimaryDark));
        }
        return types;
    }
}
