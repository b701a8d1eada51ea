/*
 * Binds a list of Document objects to RecyclerView rows. The row layout and whether a status
 * background drawable is applied are fixed at construction; the two-argument constructor uses the
 * client document layout with backgrounds on. onBindViewHolder opens and closes the shared
 * DatabaseFacade around each query it makes: the payment type, and, for documents whose rectify
 * type is "AB", the rectified document. It then sets the type label, short date, euro amount, type
 * icon, status tint, icon toast text, and the delivery and origin markers. Taps and long presses
 * on a row are passed to the optional listeners along with the adapter position.
 */
package es.brasalor.mobile.features.clients.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseFacade;
import app.document.Document;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.DateUtils;
import app.util.NumberFormatter;

import es.brasalor.mobile.R;

import java.util.List;

/**
 * Adaptador para items de Documento.
 */
public class ClientDocumentAdapter extends RecyclerView.Adapter<ClientDocumentAdapter.ClientDocumentViewHolder> {

    /**
     * Used on every bind for strings, drawables, colours, toasts and log entries.
     */
    private final Context context;
    /**
     * May be null, in which case getItemCount reports 0 and getItem returns null; it is not final
     * because setDocuments replaces it.
     */
    private List<Document> documents;

    /**
     * Shared instance; onBindViewHolder brackets each query with open() and close().
     */
    private final DatabaseFacade dbManager;
    /**
     * Read on every bind to decide whether the amount is hidden.
     */
    private final AppSettings preferences;

    /**
     * Inflated for every row by onCreateViewHolder.
     */
    private final int layoutId;
    /**
     * Controls only the container's background drawable; the backgroundImage tint is applied
     * whether or not this is set.
     */
    private final boolean showStateBackground;

    /**
     * Both listeners are optional; while null, taps are ignored, but long presses are still
     * consumed.
     */
    private OnDocumentClickListener clickListener;
    private OnDocumentLongClickListener longClickListener;

    /**
     * Constructor.
     */
    public ClientDocumentAdapter(Context context, List<Document> items, int layoutId, boolean showStateBackground) {
        this.context = context;
        this.documents = items;

        dbManager = DatabaseFacade.getInstance(context);
        preferences = AppSettings.getInstance(context);

        this.layoutId = layoutId;
        this.showStateBackground = showStateBackground;
    }

    /**
     * Constructor.
     */
    public ClientDocumentAdapter(Context context, List<Document> items) {
        // Defaults to the client document row layout with status backgrounds enabled.
        this(context, items, R.layout.listitem_cliente_documento, true);
    }

    // INTERFACE
    // -----------------------------------------------------------------------------------------------------------------

    public interface OnDocumentClickListener {
        void onItemClick(View v, int position);
    }

    public interface OnDocumentLongClickListener {
        void onItemLongClick(View v, int position);
    }

    public void setOnItemClickListener(OnDocumentClickListener listener) {
        clickListener = listener;
    }

    public void setOnItemLongClickListener(OnDocumentLongClickListener listener) {
        longClickListener = listener;
    }

    /**
     * Returns null only when the list itself is null; an out-of-range position still throws from
     * List.get, unlike in onBindViewHolder, which catches it.
     */
    public Document getItem(int position) {
        Document result = null;

        if (documents != null) {
            result = documents.get(position);
        }
        return result;
    }

    // VIEW HOLDER
    // -----------------------------------------------------------------------------------------------------------------

    public class ClientDocumentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        final View documentContainer;
        final TextView typeText;
        final TextView idText;
        final TextView dateText;
        final TextView amountText;
        final ImageView iconImage;
        final ImageView deliveredImage;
        final ImageView originImage;
        final ImageView backgroundImage;

        ClientDocumentViewHolder(View view) {
            super(view);
            documentContainer = view.findViewById(R.id.documento_contenedor);
            typeText = view.findViewById(R.id.tvDocumentoTipo);
            idText = view.findViewById(R.id.tvDocumentoId);
            dateText = view.findViewById(R.id.tvDocumentoFecha);
            amountText = view.findViewById(R.id.tvDocumentoImporte);
            iconImage = view.findViewById(R.id.imgDocumentoIcono);
            deliveredImage = view.findViewById(R.id.imgDocumentoEntregado);
            originImage = view.findViewById(R.id.imgDocumentoOrigen);
            backgroundImage = view.findViewById(R.id.imgDocumentoFondo);
            // The whole row view receives both gestures, so any tap inside it reaches this holder.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the holder is
                // being removed or rebound, and that value is passed to the listener unchanged.
                clickListener.onItemClick(view, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View view) {
            if (longClickListener != null) {
                longClickListener.onItemLongClick(view, getAdapterPosition());
            }
            // Returning true consumes the long press even when no listener is set, so it never
            // also fires as a normal click.
            return true;
        }
    }

    @NonNull
    @Override
    public ClientDocumentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; the parent only
        // provides layout params.
        View v = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        return new ClientDocumentViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ClientDocumentViewHolder holder, int position) {
        try {
            // A null entry skips all binding for the row.
            final Document document = documents.get(position);

            if (document != null) {
                // The custom number is used only when it is non-null and non-empty; an empty
                // string falls back to the formatted code.
                String id = document.getCustomNumber() != null && !document.getCustomNumber().isEmpty() ?
                        document.getCustomNumber() : document.getFormattedCode();

                holder.idText.setText(id);

                // Obtiene el tipo de pago, usado al formatear el importe
                dbManager.open();
                // The payment type is later passed to NumberFormatter so the total is formatted
                // for that payment type.
                int payType = document.getPaymentType(dbManager);
                dbManager.close();

                // The rectify type "AB" selects the credit-note label, which names the rectified
                // document rather than this document's own type.
                if (document.getRectifyType() != null && document.getRectifyType().equals("AB")) {
                    dbManager.open();
                    // Integer.parseInt needs getRectifiedNumber to be a decimal integer string. A
                    // null or non-numeric value throws NumberFormatException, and the raw rectified
                    // number is then shown instead. The lookup uses this document's own year,
                    // series and type.
                    Document rectifiedDoc = null;
                    try {
                        rectifiedDoc = dbManager.getFor(
                                document.getYear(),
                                Integer.parseInt(document.getRectifiedNumber()),
                                document.getSeries(), document.getType());
                    } catch (NumberFormatException e) {
                        rectifiedDoc = null;
                    }
                    dbManager.close();

                    // If the rectified document is found, its formatted code fills the label;
                    // otherwise the stored rectified number is used as is.
                    if (rectifiedDoc != null) {
                        String code = rectifiedDoc.getFormattedCode();

                        holder.typeText.setText(
                                String.format(context.getString(R.string.format_documento_abono), code));
                    } else {
                        holder.typeText.setText(
                                String.format(context.getString(R.string.format_documento_abono), document.getRectifiedNumber()));
                    }

                } else {
                    holder.typeText.setText(document.getTypeLabel(context));
                }

                // Si hay fecha válida la mostramos en un formato más corto
                String dateString = DateUtils.formatShortDate(context, document.getDate(), false);
                // A null date clears the text so a recycled row does not keep the previous
                // document's date.
                if (dateString != null) {
                    holder.dateText.setText(dateString);
                } else {
                    holder.dateText.setText("");
                }

                // The amount is formatted with the payType read earlier, so that lookup must run
                // first.
                holder.amountText.setText(String.format(context.getString(R.string.format_importe_euros), NumberFormatter.formatDoubleDecimal(document.getTotalAmount(), payType, false)));

                // Según la configuración del usuario no se muestra el importe del documento
                if (!preferences.hasRepresentatives() && preferences.hasWorkers()) {
                    // The amount is hidden only when there are no representatives but there are
                    // workers; INVISIBLE keeps its space so the row layout does not shift.
                    holder.amountText.setVisibility(View.INVISIBLE);
                }

                // Muestra la imagen correspondiente al icono del documento
                switch (document.getType()) {
                    // Types other than P, A, F, S and X leave the icon unchanged.
                    case 'P':
                        holder.iconImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_doc_pedido));
                        break;
                    case 'A':
                        holder.iconImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_doc_albaran));
                        break;
                    case 'F':
                        holder.iconImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_doc_factura));
                        break;
                    case 'S':
                        holder.iconImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_doc_presupuesto));
                        break;
                    case 'X':
                        holder.iconImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_doc_nota));
                        break;
                }

                String info = "";

                // Color de fondo y descripción según el estado del documento
                switch (document.getStatus()) {
                    // Statuses 0 to 4 each set a background, a tint and a status text. Status 4
                    // uses the finalized colours with the modified text. Any other status leaves
                    // info empty, so the toast shows only the type label.
                    case 0:
                        if (showStateBackground) {
                            holder.documentContainer.setBackgroundResource(R.drawable.selector_list_elemento_no_enviado);
                        }
                        holder.backgroundImage.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));
                        info = " " + context.getString(R.string.doc_estado_sin_enviar);
                        break;
                    case 2:
                        if (showStateBackground) {
                            holder.documentContainer.setBackgroundResource(R.drawable.selector_list_elemento_enviado);
                        }
                        holder.backgroundImage.setColorFilter(ContextCompat.getColor(context, R.color.documento_enviado));
                        info = " " + context.getString(R.string.doc_estado_enviado);
                        break;
                    case 3:
                        if (showStateBackground) {
                            holder.documentContainer.setBackgroundResource(R.drawable.selector_list_elemento_enviado_modificado);
                        }
                        holder.backgroundImage.setColorFilter(ContextCompat.getColor(context, R.color.documento_enviado_modificado_toolbar));
                        info = " " + context.getString(R.string.doc_estado_modificado);
                        break;
                    case 1:
                        if (showStateBackground) {
                            holder.documentContainer.setBackgroundResource(R.drawable.selector_list_elemento_finalizado);
                        }
                        holder.backgroundImage.setColorFilter(ContextCompat.getColor(context, R.color.documento_finalizado));
                        info = " " + context.getString(R.string.doc_estado_finalizado);
                        break;
                    case 4:
                        if (showStateBackground) {
                            holder.documentContainer.setBackgroundResource(R.drawable.selector_list_elemento_finalizado);
                        }
                        holder.backgroundImage.setColorFilter(ContextCompat.getColor(context, R.color.documento_finalizado));
                        info = " " + context.getString(R.string.doc_estado_modificado);
                        break;
                }

                // Las abonos se muestra con el color de fondo general por defecto, sin importar su estado
                if (document.getRectifyType() != null && document.getRectifyType().equals("AB")) {
                    // This runs after the status switch so that it overrides any status tint for
                    // "AB" documents.
                    holder.backgroundImage.setColorFilter(ContextCompat.getColor(context, R.color.default_text_color));
                }

                // Establece una descripción breve del documento en función del tipo y su estado actual...
                final String info2 = info;

                // Al pulsar sobre el icono de tipo de documento, mostrara una notificación en pantalla con información
                holder.iconImage.setOnClickListener(new View.OnClickListener() {
                    // The icon listener is replaced on each bind, so it always refers to the
                    // document now bound. info2 is a final copy because info is reassigned and
                    // cannot be captured by the anonymous class.
                    @Override
                    public void onClick(View view) {
                        String typeLabel = "" + document.getTypeLabel(context);
                        // Upper-cases only the first character, so "abc" becomes "Abc", and the
                        // status text (which starts with a space) is then appended.
                        typeLabel = typeLabel.substring(0, 1).toUpperCase() + typeLabel.substring(1);
                        String label = typeLabel + info2;

                        int[] pos = new int[2];
                        // getLocationOnScreen fills pos with the icon's on-screen x and y; the
                        // toast is anchored top-start, 5 px right of the icon's left edge and
                        // level with its top.
                        holder.iconImage.getLocationOnScreen(pos);
                        Toast toast = Toast.makeText(context, label, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.TOP | Gravity.START, pos[0] + 5, pos[1]);
                        toast.show();
                    }
                });

                // Si el documento es un albarán, es necesario mostrar un icono que indique si éste está o no entregado
                if (document.getType() == 'A') {
                    // The delivered icon is shown only for type 'A'. isExported chooses between
                    // the delivered and undelivered drawables, and visibility is set in both
                    // branches so recycled rows are reset.
                    holder.deliveredImage.setVisibility(View.VISIBLE);

                    if (document.isExported()) {
                        holder.deliveredImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_info_albaran_entregado));
                    } else {
                        holder.deliveredImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_info_albaran_sinentregar));
                    }
                } else {
                    holder.deliveredImage.setVisibility(View.GONE);
                }

                // Los documentos con origen 'E' se señalizan con un pequeño icono de indicación
                if (document.getOrigin() == 'E') {
                    // Visibility is set in both branches so a recycled row cannot keep the
                    // previous document's origin marker.
                    holder.originImage.setVisibility(View.VISIBLE);
                } else {
                    holder.originImage.setVisibility(View.GONE);
                }
            }

        } catch (IndexOutOfBoundsException e) {
            // An out-of-range position is printed, reported to Crashlytics and written to the app
            // log, and the row is left as it was.
            e.printStackTrace();
            LogReporter.recordCrashlyticsException(e);
            LogReporter.writeLogEntry(context, "AdapClienteDocumento", "ERROR", "Error en adaptador de DOCUMENTOS: " + e.getMessage());
        }
    }

    public void setDocuments(List<Document> documents) {
        // Does not notify the adapter, so the caller must call a notify method for the list to
        // redraw.
        this.documents = documents;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        int result = 0;

        if (documents != null) {
            result = documents.size();
        }
        return result;
    }
}
