/*
 * Binds a list of document headers to RecyclerView rows and lets the user narrow that list by
 * text. The adapter keeps two list references: allDocuments, the complete list from the
 * constructor or setDocuments, and documents, the list actually shown. The DocumentFilter reads
 * the first list, replaces the second and asks for a full redraw. onCreateViewHolder inflates a
 * row whose DocumentViewHolder caches its views, and onBindViewHolder fills them from a Document,
 * choosing texts, icons and colours from its type letter, status code and flags. Row taps go out
 * through the two optional listener interfaces with the holder's adapter position.
 */
package es.brasalor.mobile.features.docs.ui;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.database.DatabaseFacade;
import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.DateUtils;
import app.util.LocaleUtils;
import app.util.NumberFormatter;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Adaptador para la lista de cabeceras de documentos.
 * Gestiona la visualización de cada elemento en el RecyclerView y el filtrado por nombre/ref.
 */
public class DocumentAdapter extends RecyclerView.Adapter<DocumentAdapter.DocumentViewHolder> implements Filterable {

    /**
     * Used while binding for strings, colours, drawables and toasts, and for log entries when
     * binding fails.
     */
    private final Context context;
    /**
     * Shared database helper obtained in the constructor; the filter opens it before scanning and
     * closes it afterwards.
     */
    private final DatabaseFacade dbHelper;
    /**
     * Read on every bind to decide whether the amount view is hidden.
     */
    private final AppSettings settings;
    /**
     * Also passed to each holder, which hides the client, brand and location views when this is
     * false; the bind step applies it again to the location view.
     */
    private final boolean showClientInfo;

    /**
     * Full list the filter searches. The constructor and setDocuments set it together with
     * documents, so both start as the same list object.
     */
    private List<Document> allDocuments;
    /**
     * List the rows are drawn from; getItemCount, getItem and onBindViewHolder all read it, and
     * the filter or restoreDocuments replace it.
     */
    private List<Document> documents;
    /**
     * Created on the first call to getFilter and reused afterwards.
     */
    private DocumentFilter filter;

    /**
     * Optional; while it is null, row taps do nothing.
     */
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    /**
     * Interfaz para el clic simple.
     */
    public interface OnItemClickListener {
        /**
         * The position is the holder's adapter position, an index into the currently shown list,
         * so getItem(position) returns the tapped document.
         */
        void onItemClick(View view, int position);
    }

    /**
     * Interfaz para el clic largo.
     */
    public interface OnItemLongClickListener {
        /**
         * Receives the same kind of position as the click callback; the holder consumes the long
         * press whether or not a listener is set.
         */
        void onItemLongClick(View view, int position);
    }

    /**
     * Filtro personalizado para buscar por código o nombre de cliente.
     */
    private class DocumentFilter extends Filter {
        /**
         * Runs off the UI thread under Android's Filter contract. A non-empty constraint is
         * lowercased and a document is kept when the constraint occurs in its display id or client
         * name, e.g. "lug" keeps a client named "Lugo". A null client name throws inside the try
         * unless the id already matched, so that document is left out. An empty or null constraint
         * returns the full list object itself.
         */
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults filterResults = new FilterResults();
            if (constraint != null && constraint.length() != 0) {
                List<Document> tempList = new ArrayList<>();
                String searchText = constraint.toString().toLowerCase();

                dbHelper.open();
                for (Document document : allDocuments) {
                    String docId = document.getDisplayId();
                    try {
                        if (docId.toLowerCase().contains(searchText) || document.getClientName().toLowerCase().contains(searchText)) {
                            tempList.add(document);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                dbHelper.close();

                filterResults.values = tempList;
                filterResults.count = tempList.size();
            } else {
                filterResults.values = allDocuments;
                // Guards against a null full list so the count stays 0.
                filterResults.count = allDocuments != null ? allDocuments.size() : 0;
            }
            return filterResults;
        }

        /**
         * Called on the UI thread with the values from performFiltering, which only stores
         * List<Document> values, so the cast holds. The shown list becomes the filtered or full
         * list and the whole RecyclerView redraws, since any row may have moved.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults filterResults) {
            documents = (List<Document>) filterResults.values;
            notifyDataSetChanged();
        }
    }

    /**
     * Constructor del adaptador.
     *
     * @param context Contexto de la aplicación.
     * @param data Lista de documentos iniciales.
     * @param showClientInfo true si se debe mostrar la información del cliente.
     */
    public DocumentAdapter(Context context, List<Document> data, boolean showClientInfo) {
        // data becomes both the full and the shown list by plain assignment, so later changes to
        // the caller's list appear in both.
        this.context = context;
        this.documents = data;
        this.allDocuments = data;
        this.dbHelper = DatabaseFacade.getInstance(context);
        this.settings = AppSettings.getInstance(context);
        this.showClientInfo = showClientInfo;
    }

    /**
     * Establece el listener para el clic simple.
     */
    public void setOnItemClickListener(OnItemClickListener listener) {
        // Stored for DocumentViewHolder.onClick, which reads it at tap time, so it can be set
        // after rows already exist.
        this.itemClickListener = listener;
    }

    /**
     * Establece el listener para el clic largo.
     */
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    /**
     * Obtiene el objeto documento en una posición específica.
     *
     * @param position Índice.
     * @return Objeto Document o null.
     */
    public Document getItem(int position) {
        // Returns null only when no list is set; an index outside the shown list throws from
        // List.get.
        return documents != null ? documents.get(position) : null;
    }

    /**
     * Fills one recycled row from documents at position. Visibility is set on each side of most
     * conditions because the recycled holder may still show an earlier document's state. An
     * IndexOutOfBoundsException from a stale position is caught, reported and logged, leaving the
     * row as it was.
     */
    @Override
    public void onBindViewHolder(@NonNull DocumentViewHolder holder, int position) {
        try {
            Document currentDoc = documents.get(position);
            if (currentDoc != null) {
                // Both sides give the label when it is non-empty, since getDisplayId also prefers
                // the label; otherwise the id is built from type, year, series and number.
                String documentId = currentDoc.getLabel() != null && !currentDoc.getLabel().isEmpty() ? currentDoc.getLabel() : currentDoc.getDisplayId();
                holder.idText.setText(documentId);
                holder.typeText.setText(currentDoc.getTypeName(context));

                // Type 'A' rows get a delivered or undelivered subtitle in an OK or alert colour;
                // credit rows of other types show their reference through a format string; every
                // other row hides the subtitle.
                if (currentDoc.getType() == 'A') {
                    if (currentDoc.isDelivered()) {
                        holder.typeSubtitleText.setText(context.getString(R.string.info_documento_albaran_entregado));
                        holder.typeSubtitleText.setTextColor(ContextCompat.getColor(context, R.color.text_info_ok));
                    } else {
                        holder.typeSubtitleText.setText(context.getString(R.string.info_documento_albaran_sin_entregar));
                        holder.typeSubtitleText.setTextColor(ContextCompat.getColor(context, R.color.text_info_alert));
                    }
                    holder.typeSubtitleText.setVisibility(View.VISIBLE);
                } else if (currentDoc.isCredit()) {
                    holder.typeSubtitleText.setText(String.format(context.getString(R.string.format_documento_abono), currentDoc.getReference()));
                    holder.typeSubtitleText.setTextColor(ContextCompat.getColor(context, R.color.black_text_color));
                    holder.typeSubtitleText.setVisibility(View.VISIBLE);
                } else {
                    holder.typeSubtitleText.setVisibility(View.GONE);
                }

                if (currentDoc.getClientName() != null && !currentDoc.getClientName().isEmpty()) {
                    holder.clientText.setText(currentDoc.getClientName());
                } else {
                    holder.clientText.setText(context.getString(R.string.info_sin_nombre));
                }

                // A null or empty brand falls back to a placeholder string.
                String brand = currentDoc.getBrand() != null && !currentDoc.getBrand().isEmpty() ? currentDoc.getBrand() : context.getString(R.string.info_sin_marca);
                holder.brandText.setText(brand);

                // Entered when any of the four address fields is non-null, even if empty. The
                // heading line is the fiscal name when present, else a fiscal-address label when
                // the zip code is 0 or -1, else a fixed placeholder.
                if (currentDoc.getAddress() != null || currentDoc.getTown() != null || currentDoc.getRegion() != null || currentDoc.getProvince() != null) {
                    String label;
                    if (currentDoc.getFiscalName() != null && !currentDoc.getFiscalName().isEmpty()) {
                        label = currentDoc.getFiscalName();
                    } else if (currentDoc.getZipCode() == 0 || currentDoc.getZipCode() == -1) {
                        label = context.getString(R.string.label_domicilio_fiscal);
                    } else {
                        label = "???";
                    }

                    // First two lines of the text: the heading, then the address or a no-address
                    // string.
                    String address = currentDoc.getAddress() != null && !currentDoc.getAddress().isEmpty()
                            ? label + "\n" + currentDoc.getAddress()
                            : label + "\n" + context.getString(R.string.info_sin_direccion);

                    // The third line joins town, province and region in that order, with the
                    // region in parentheses, e.g. "Vigo", "Pontevedra", "Galicia" gives "Vigo
                    // Pontevedra (Galicia)". A missing part is skipped, and when all three are
                    // empty a no-town string is used instead.
                    String location;
                    if ((currentDoc.getTown() != null && !currentDoc.getTown().isEmpty()) ||
                            (currentDoc.getRegion() != null && !currentDoc.getRegion().isEmpty()) ||
                            (currentDoc.getProvince() != null && !currentDoc.getProvince().isEmpty())) {
                        location = address + "\n";
                        if (currentDoc.getTown() != null && !currentDoc.getTown().isEmpty()) {
                            location += currentDoc.getTown() + " ";
                        }
                        if (currentDoc.getProvince() != null && !currentDoc.getProvince().isEmpty()) {
                            location += currentDoc.getProvince() + " ";
                        }
                        if (currentDoc.getRegion() != null && !currentDoc.getRegion().isEmpty()) {
                            location += "(" + currentDoc.getRegion() + ")";
                        }
                    } else {
                        location = address + "\n" + context.getString(R.string.info_sin_poblacion);
                    }
                    holder.populationText.setText(location);
                    // Visibility follows showClientInfo again here because the last branch below
                    // may have hidden this view for an earlier document.
                    holder.populationText.setVisibility(showClientInfo ? View.VISIBLE : View.GONE);
                } else if (currentDoc.getFiscalName() != null) {
                    holder.populationText.setText(currentDoc.getFiscalName());
                    holder.populationText.setVisibility(showClientInfo ? View.VISIBLE : View.GONE);
                } else {
                    holder.populationText.setVisibility(View.GONE);
                }

                // getDate returns null for a zero timestamp. When no string comes back, the date
                // view is cleared.
                String dateStr = DateUtils.formatShortDate(context, currentDoc.getDate(), false);
                if (dateStr != null) {
                    holder.dateText.setText(dateStr);
                } else {
                    holder.dateText.setText("");
                }

                // The amount is formatted with the document's own decimal count and placed inside
                // the amount format string.
                holder.amountText.setText(String.format(context.getString(R.string.format_importe_euros), NumberFormatter.formatDoubleDecimal(currentDoc.getAmount(), currentDoc.getDecimals(), false)));
                // Hides the amount but keeps its space when the settings report workers and no
                // representatives.
                if (!settings.hasRepresentatives() && settings.hasWorkers()) {
                    holder.amountText.setVisibility(View.INVISIBLE);
                }

                // Picks the row icon from the type letter; a letter outside these five cases sets
                // no drawable.
                switch (currentDoc.getType()) {
                    case 'A':
                        holder.iconImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_doc_albaran));
                        break;
                    case 'F':
                        holder.iconImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_doc_factura));
                        break;
                    case 'P':
                        holder.iconImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_doc_pedido));
                        break;
                    case 'S':
                        holder.iconImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_doc_presupuesto));
                        break;
                    case 'X':
                        holder.iconImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.img_doc_nota));
                        break;
                }

                // Each status code from 0 to 4 sets the row background selector, the tint of the
                // background image and a status word for the icon toast; codes 1 and 4 share the
                // finished look. Any other code changes none of these, and the toast then shows
                // the type alone.
                String statusState = "";
                switch (currentDoc.getStatus()) {
                    case 0:
                        holder.container.setBackgroundResource(R.drawable.selector_list_elemento_no_enviado);
                        holder.backgroundImage.setColorFilter(ContextCompat.getColor(context, R.color.colorAccent));
                        statusState = " " + context.getString(R.string.doc_estado_sin_enviar);
                        break;
                    case 1:
                        holder.container.setBackgroundResource(R.drawable.selector_list_elemento_finalizado);
                        holder.backgroundImage.setColorFilter(ContextCompat.getColor(context, R.color.documento_finalizado));
                        statusState = " " + context.getString(R.string.doc_estado_finalizado);
                        break;
                    case 2:
                        holder.container.setBackgroundResource(R.drawable.selector_list_elemento_enviado);
                        holder.backgroundImage.setColorFilter(ContextCompat.getColor(context, R.color.documento_enviado));
                        statusState = " " + context.getString(R.string.doc_estado_enviado);
                        break;
                    case 3:
                        holder.container.setBackgroundResource(R.drawable.selector_list_elemento_enviado_modificado);
                        holder.backgroundImage.setColorFilter(ContextCompat.getColor(context, R.color.documento_enviado_modificado_toolbar));
                        statusState = " " + context.getString(R.string.doc_estado_modificado);
                        break;
                    case 4:
                        holder.container.setBackgroundResource(R.drawable.selector_list_elemento_finalizado);
                        holder.backgroundImage.setColorFilter(ContextCompat.getColor(context, R.color.documento_finalizado));
                        statusState = " " + context.getString(R.string.doc_estado_modificado);
                        break;
                    default:
                        break;
                }

                // Runs after the status switch so that credit documents end with the default text
                // colour tint, whatever their status.
                if (currentDoc.isCredit()) {
                    holder.backgroundImage.setColorFilter(ContextCompat.getColor(context, R.color.default_text_color));
                }

                // Copied into a final local because statusState is reassigned in the switch, and
                // an anonymous class may only capture effectively final variables.
                final String greetingStatus = statusState;
                holder.iconImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Capitalises the first letter of the type name, e.g. "factura" becomes
                        // "Factura", then appends the status word.
                        String type = "" + currentDoc.getTypeName(context);
                        type = type.substring(0, 1).toUpperCase() + type.substring(1);
                        String msg = type + greetingStatus;

                        // The toast is anchored at the icon's on-screen top-left corner, shifted 5
                        // pixels to the right.
                        int[] xy = new int[2];
                        holder.iconImage.getLocationOnScreen(xy);

                        Toast toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
                        toast.setGravity(Gravity.START | Gravity.TOP, xy[0] + 5, xy[1]);
                        toast.show();
                    }
                });

                // The delivery icon appears only for type 'A', matching the subtitle chosen above.
                if (currentDoc.getType() == 'A') {
                    holder.deliveredImage.setVisibility(View.VISIBLE);
                    if (currentDoc.isDelivered()) {
                        holder.deliveredImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_info_albaran_entregado));
                    } else {
                        holder.deliveredImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.ic_info_albaran_sinentregar));
                    }
                } else {
                    holder.deliveredImage.setVisibility(View.GONE);
                }

                // Origin letter 'E' shows the origin icon; any other letter hides it.
                if (currentDoc.getOrigin() == 'E') {
                    holder.originImage.setVisibility(View.VISIBLE);
                } else {
                    holder.originImage.setVisibility(View.GONE);
                }
            }
        } catch (IndexOutOfBoundsException e) {
            // Besides the stack trace, the error goes to crash reporting and to the app log under
            // the adapter's tag.
            e.printStackTrace();
            LogReporter.recordCrashlyticsException(e);
            LogReporter.writeLogEntry(context, "AdapDocumento", "ERROR", "Error en adaptador de DOCUMENTOS: " + e.getMessage());
        }
    }

    /**
     * Inflates with the parent for layout params but attachToRoot false, since RecyclerView
     * attaches the row itself; the holder applies showClientInfo once at creation.
     */
    @NonNull
    @Override
    public DocumentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listitem_documento, parent, false);
        return new DocumentViewHolder(view, showClientInfo);
    }

    /**
     * Restaura la lista mostrada con todos los documentos originales.
     */
    public void restoreDocuments() {
        // Only swaps the reference back to the full list; no change notification is sent from
        // here.
        this.documents = allDocuments;
    }

    /**
     * Establece la lista de documentos y guarda la copia original.
     */
    public void setDocuments(List<Document> bills) {
        // Points both lists at the same object, discarding any active filter result; no change
        // notification is sent from here.
        this.documents = bills;
        this.allDocuments = bills;
    }

    /**
     * Obtiene el objeto Filter asociado al adaptador.
     */
    @Override
    public Filter getFilter() {
        // Because the filter is created lazily and kept, all callers share one filter instance.
        if (filter == null) {
            filter = new DocumentFilter();
        }
        return filter;
    }

    /**
     * Devuelve la cantidad de documentos en el adaptador.
     */
    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView draws no rows.
        return documents != null ? documents.size() : 0;
    }

    /**
     * ViewHolder que representa una fila de documento.
     */
    public class DocumentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        /**
         * Looked up once per inflated row, so binding avoids repeated findViewById calls.
         */
        final TextView idText;
        final TextView typeText;
        final TextView typeSubtitleText;
        final TextView clientText;
        final TextView brandText;
        final TextView populationText;
        final TextView dateText;
        final TextView amountText;
        final ImageView iconImage;
        final ImageView deliveredImage;
        final ImageView originImage;
        final ImageView backgroundImage;
        final View container;

        /**
         * showInfo sets the starting visibility of the three client views, and the whole row view
         * receives both click and long-click handling.
         */
        DocumentViewHolder(View view, boolean showInfo) {
            super(view);
            this.container = view.findViewById(R.id.documento_contenedor);
            this.idText = view.findViewById(R.id.tvDocumentoId);
            this.typeText = view.findViewById(R.id.tvDocumentoTipo);
            this.typeSubtitleText = view.findViewById(R.id.tvDocumentoTipoSubtitle);
            this.clientText = view.findViewById(R.id.tvDocumentoCliente);
            this.brandText = view.findViewById(R.id.tvDocumentoClienteMarca);
            this.populationText = view.findViewById(R.id.tvDocumentoClientePoblacion);
            this.dateText = view.findViewById(R.id.tvDocumentoFecha);
            this.amountText = view.findViewById(R.id.tvDocumentoImporte);
            this.iconImage = view.findViewById(R.id.imgDocumentoIcono);
            this.deliveredImage = view.findViewById(R.id.imgDocumentoEntregado);
            this.originImage = view.findViewById(R.id.imgDocumentoOrigen);
            this.backgroundImage = view.findViewById(R.id.imgDocumentoFondo);

            clientText.setVisibility(showInfo ? View.VISIBLE : View.GONE);
            brandText.setVisibility(showInfo ? View.VISIBLE : View.GONE);
            populationText.setVisibility(showInfo ? View.VISIBLE : View.GONE);

            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        /**
         * getAdapterPosition can return RecyclerView.NO_POSITION while an update is pending; that
         * value is passed on unchanged.
         */
        @Override
        public void onClick(View v) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(v, getAdapterPosition());
            }
        }

        /**
         * Returning true consumes the long press, so no ordinary click follows it.
         */
        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickListener != null) {
                itemLongClickListener.onItemLongClick(v, getAdapterPosition());
            }
            return true;
        }
    }

    /**
     * Modelo de datos que encapsula la información de un documento para la lista.
     */
    public static class Document {
        /**
         * Row model that cannot change after construction: every field is final and set only by
         * the constructor.
         */
        private final int year;
        private final int status;
        private final int number;
        private final char origin;
        private final char type;
        private final int decimals;
        private final double amount;
        private final int series;
        /**
         * Epoch milliseconds; 0 means no date.
         */
        private final long dateMillis;
        private final String label;
        private final boolean credit;
        private final String reference;
        private final int sortOrder;
        private final String clientName;
        private final String brand;

        private final String town;
        private final String fiscalName;
        private final String address;
        /**
         * 0 and -1 make the bind step use the fiscal-address label when no fiscal name is given.
         */
        private final int zipCode;
        private final String province;
        private final String region;
        private final boolean delivered;

        /**
         * All values are positional and several share a type (int, char, String), so arguments
         * must follow the parameter order exactly or fields swap silently.
         */
        public Document(int year, int series, char type, int number, int status, char origin,
                        long dateMillis, double amount, int decimals, boolean delivered,
                        String label, boolean credit, String reference, int sortOrder,
                        String clientName, String brand, int zipCode, String fiscalName,
                        String address, String town, String province, String region) {

            this.year = year;
            this.series = series;
            this.type = type;
            this.number = number;
            this.status = status;
            this.origin = origin;
            this.dateMillis = dateMillis;
            this.amount = amount;
            this.decimals = decimals;
            this.delivered = delivered;
            this.label = label;
            this.credit = credit;
            this.reference = reference;
            this.sortOrder = sortOrder;
            this.clientName = clientName;
            this.brand = brand;
            this.zipCode = zipCode;
            this.fiscalName = fiscalName;
            this.address = address;
            this.town = town;
            this.province = province;
            this.region = region;
        }

        public String getReference() {
            return reference;
        }

        public int getSeries() {
            return series;
        }

        public String getBrand() {
            return brand;
        }

        public String getClientName() {
            return clientName;
        }

        public int getYear() {
            return year;
        }

        public int getStatus() {
            return status;
        }

        /**
         * Builds a new Calendar in the default time zone on each call, so callers may change it
         * freely; a zero timestamp gives null.
         */
        public Calendar getDate() {
            Calendar calendar = null;
            if (dateMillis != 0) {
                calendar = Calendar.getInstance();
                calendar.setTimeInMillis(dateMillis);
            }
            return calendar;
        }

        /**
         * With no label, the id is the type letter, the third and fourth characters of the year,
         * the series padded to 2 digits and the number padded to 5, e.g. 'F', 2023, 3, 42 gives
         * "F230300042". A year with fewer than four digits makes substring throw, which is caught,
         * and the result stays "".
         */
        public String getDisplayId() {
            String displayId = "";
            try {
                if (label != null && !label.isEmpty()) {
                    displayId = label;
                } else {
                    String shortYear = Integer.toString(year).substring(2, 4);
                    String formattedSeries = String.format(LocaleUtils.getLocale(), "%02d", series);
                    String formattedNumber = String.format(LocaleUtils.getLocale(), "%05d", number);
                    displayId = type + shortYear + formattedSeries + formattedNumber;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return displayId;
        }

        public String getLabel() {
            return label;
        }

        /**
         * Maps the five type letters to localized names; any other letter yields an empty string.
         */
        public String getTypeName(Context context) {
            switch (type) {
                case 'X':
                    return context.getString(R.string.valor_documento_nota);
                case 'S':
                    return context.getString(R.string.valor_documento_presupuesto);
                case 'P':
                    return context.getString(R.string.valor_documento_pedido);
                case 'A':
                    return context.getString(R.string.valor_documento_albaran);
                case 'F':
                    return context.getString(R.string.valor_documento_factura);
                default:
                    return "";
            }
        }

        public int getNumber() {
            return number;
        }

        public char getOrigin() {
            return origin;
        }

        public char getType() {
            return type;
        }

        public int getDecimals() {
            return decimals;
        }

        public double getAmount() {
            return amount;
        }

        public String getTown() {
            return town;
        }

        public String getFiscalName() {
            return fiscalName;
        }

        public String getAddress() {
            return address;
        }

        public int getZipCode() {
            return zipCode;
        }

        public String getProvince() {
            return province;
        }

        public String getRegion() {
            return region;
        }

        public boolean isCredit() {
            return credit;
        }

        public boolean isDelivered() {
            return delivered;
        }
    }
}
