package adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.SectionIndexer;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import app.log.LogReporter;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.clients.ClientAddress;

/**
 * Adaptador de datos para dirección de entrega, con índice de secciones
 * por la inicial del nombre.
 */

public class DomicilioSelectAdapter extends ArrayAdapter<ClientAddress> implements SectionIndexer {
    /**
     * items is the list the adapter shows and filters, and allItems is the full list that
     * restoreItems goes back to. Both start as the same reference as the constructor list.
     */
    private final Context context;
    private final int itemLayoutId;
    /* Referencia a la lista de objetos domicilio de entrega */
    private List<ClientAddress> items;
    /* Referencia a la lista completa de objetos domicilio de entrega */
    private List<ClientAddress> allItems;
    /* Mapa para localizar rápidamente secciones por carácter */
    private final HashMap<String, Integer> sectionIndex;
    /* Secciones del índice */
    private String[] sections;
    /* Listas de letras utilizadas en el índice y secciones */
    private final ArrayList<String> sectionLetters;
    /* Referencia al filtro de búsqueda del adaptador */
    private DomicilioFilter cachedFilter;

    /**
     * Constructor de la clase.
     *
     * @param context  Contexto de la aplicación.
     * @param layoutId Identificador del recurso de diseño.
     * @param data     Lista de objetos domicilio de entrega.
     */
    public DomicilioSelectAdapter(Context context, int layoutId, List<ClientAddress> data) {
        // The superclass gets the same list, but getItem and getCount are overridden to read
        // items, so rows always come from items.
        super(context, layoutId, data);
        this.context = context;
        this.itemLayoutId = layoutId;
        this.items = data;
        this.allItems = data;

        // Preparamos datos para el índice
        this.sectionIndex = new HashMap<>();
        sectionLetters = new ArrayList<>();

        // The section index is built here and rebuilt by updateItems. Filtering leaves
        // sectionIndex, sectionLetters and sections as they were.
        int count = data.size();
        String name;
        String letra;
        for (int x = 0; x < count; x++) {
            name = data.get(x).getName();
            // Se asume que tenemos los nombres ordenados alfabéticamente
            if (name != null && name.length() > 0) {
                // Only the first character, upper-cased, is the section key, so "avenida" and
                // "Almacén" both fall under "A". Null or empty names get no section.
                letra = name.substring(0, 1).toUpperCase();
                // Only the first position of each letter is stored. For ["Ana", "Alba", "Bruno"]
                // this gives A→0 and B→2. If the names are not sorted, a letter that shows up
                // again later still points at its first position.
                if (!sectionIndex.containsKey(letra)) {
                    sectionIndex.put(letra, x);
                    sectionLetters.add(letra);
                }
            }
        }

        // Array de secciones
        this.sections = new String[sectionLetters.size()];
        // Sections keep the order in which each letter first appears in the list, not alphabetical
        // order.
        sectionLetters.toArray(sections);
    }

    /**
     * Obtiene el elemento situado en una posición concreta de la lista.
     *
     * @param position Posición del registro en la lista
     * @return El objeto existente en la posición solicitada.
     */
    @Override
    public ClientAddress getItem(int position) {
        return items.get(position);
    }

    /**
     * Restaura la lista completa de elementos.
     */
    public void restoreItems() {
        // No change is notified here, so the caller must refresh the view.
        items = allItems;
    }

    /**
     * Both lists are replaced by the same reference. The section index is rebuilt and the
     * change is notified.
     */
    public void updateItems(List<ClientAddress> nItems) {
        items = nItems;
        allItems = nItems;
        sectionIndex.clear();
        sectionLetters.clear();
        for (int x = 0; x < nItems.size(); x++) {
            String name = nItems.get(x).getName();
            if (name != null && name.length() > 0) {
                String letra = name.substring(0, 1).toUpperCase();
                if (!sectionIndex.containsKey(letra)) {
                    sectionIndex.put(letra, x);
                    sectionLetters.add(letra);
                }
            }
        }
        sections = sectionLetters.toArray(new String[0]);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Filter getFilter() {
        // The filter is created on first use and then reused.
        if (cachedFilter == null) {
            cachedFilter = new DomicilioFilter();
        }
        return cachedFilter;
    }

    private class DomicilioFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults fResult = new FilterResults();
            // A null or empty search returns the current items unchanged, not allItems.
            if (constraint != null && constraint.length() != 0) {
                List<ClientAddress> fItems = new ArrayList<>();

                // The match is a case-insensitive substring test on name, address, city, province
                // and country. Null fields are skipped.
                constraint = constraint.toString().toLowerCase();

                // This runs over items, which after an earlier search already holds that search's
                // results. A new search therefore narrows the last result; restoreItems goes back
                // to the full list.
                for (ClientAddress dom : items) {
                    // Resolución por criterios de búsqueda
                    if ((dom.getName() != null && dom.getName().toLowerCase().contains(constraint))
                            || (dom.getAddress() != null && dom.getAddress().toLowerCase().contains(constraint))
                            || (dom.getCity() != null && dom.getCity().toLowerCase().contains(constraint))
                            || (dom.getProvince() != null && dom.getProvince().toLowerCase().contains(constraint))
                            || (dom.getCountryName() != null && dom.getCountryName().toLowerCase().contains(constraint))) {
                        fItems.add(dom);
                    }
                }
                fResult.values = fItems;
                fResult.count = fItems.size();
            } else {
                // El filtro se dejó sin efecto
                fResult.values = items;
                fResult.count = items.size();
            }

            return fResult;
        }

        /**
         * Actualiza la lista con los resultados del filtro.
         * @param constraint Patrón de búsqueda.
         * @param results    Resultados del filtrado.
         */
        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Replaces the visible list. getCount, getItem and getView all read from it
            // afterwards.
            items = (List<ClientAddress>) results.values;
            // Sin registros se invalida el conjunto de datos.
            if (results.count == 0) {
                // An empty result invalidates the data set instead of reporting a change.
                notifyDataSetInvalidated();
            } else {
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Obtiene una posición de la lista de ítems para una sección dada.
     *
     * @param section Sección a mostrar
     * @return Posición de comienzo de la sección
     */
    @Override
    public int getPositionForSection(int section) {
        // A negative section throws inside the try and ends in the fallback of 0.
        try {
            if (sectionIndex != null && sections != null && section < sections.length) {
                return sectionIndex.get(sections[section]);
            }
        } catch (Exception error) {
            /* ¡Silencio! */
        }
        return 0;
    }

    /**
     * Obtiene la sección para los datos de una posición concreta de la lista de ítems.
     *
     * @param position Posición para la sección requerida
     * @return Sección para los datos requeridos
     */
    @Override
    public int getSectionForPosition(int position) {
        // En este caso, dado que tenemos los nombres ordenados alfabéticamente,
        // empleamos la lista con las letras únicas para las secciones e iteramos
        // sobre ella para obtener la sección y la devolvemos sin más.
        // Comprobamos antes que no excedemos el límite de la lista,
        // especialmente para cuando se realiza una búsqueda.
        if (position >= items.size()) {
            // After a search, a position past the end of the filtered list maps to section 0.
            return 0;
        }
        // Obtenemos el nombre del elemento en esa posición
        String name = items.get(position).getName();
        // A null or empty name, or a first letter not recorded when the index was built, maps to
        // section 0.
        if (name != null && name.length() > 0) {
            String letra = name.substring(0, 1).toUpperCase();
            for (int x = 0; x < sectionLetters.size(); x++) {
                if (sectionLetters.get(x).equals(letra)) {
                    return x;
                }
            }
        }
        return 0;
    }

    /**
     * Obtiene todas las secciones que pueden mapearse a un array de ítems.
     *
     * @return Secciones que indexamos previamente.
     */
    @Override
    public Object[] getSections() {
        // The internal array is returned directly.
        return sections;
    }

    /**
     * Obtiene la vista con presentación del elemento situado en una posición
     * dada. Este método se ejecuta por cada ítem del ListView.
     *
     * @param position    Posición del elemento dentro de la lista
     * @param convertView Vista del elemento requerido
     * @param parent      Vista padre de ese elemento
     * @return Vista lista para usar con los datos rellenados
     */
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        DomicilioViewHolder itemHolder;

        // A view is inflated only when none is recycled. Its holder is kept in the tag so later
        // binds skip findViewById.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(itemLayoutId, parent, false);
            itemHolder = new DomicilioViewHolder();
            // Referencias de objetos de contenido
            itemHolder.title = (TextView) convertView.findViewById(R.id.tvDomicilioTitulo);
            itemHolder.address = (TextView) convertView.findViewById(R.id.tvDomicilioDireccion);
            itemHolder.postalCode = (TextView) convertView.findViewById(R.id.tvDomicilioCodPostal);
            itemHolder.phone = (TextView) convertView.findViewById(R.id.tvDomicilioTelefono);
            convertView.setTag(itemHolder);
        } else {
            itemHolder = (DomicilioViewHolder) convertView.getTag();
        }
        // Controlamos el color de fondo que corresponde.
        // El primer elemento lleva el color de domicilio fiscal.
        if (itemLayoutId == R.layout.listitem_domicilio_elegir) {
            if (position == 0 && items.get(0) == allItems.get(0)) {
                convertView.setBackgroundColor(ContextCompat.getColor(context, R.color.domicilio_fiscal));
            } else {
                convertView.setBackgroundResource(R.drawable.selector_list_standard);
            }
        }

        // An out-of-range position is logged and the view is returned holding whatever a recycled
        // row last showed.
        try {
            // Sustituimos valores nulos por cadenas predefinidas
            ClientAddress direccion = items.get(position);
            // A null entry leaves the recycled row's old texts in place.
            if (direccion != null) {
                String nameItem = direccion.getName() == null ?
                        context.getString(R.string.info_sin_nombre) : direccion.getName();
                String address = direccion.getAddress() == null ?
                        context.getString(R.string.info_sin_direccion) : direccion.getAddress();
                // Missing parts still leave their separating spaces. For example "28001",
                // "Madrid", "Madrid" gives "28001 Madrid (Madrid)", while a null postal code gives
                // " Madrid (Madrid)".
                String postalCode = (direccion.getPostalCode() == null ? "" : direccion.getPostalCode()) + " "
                        + (direccion.getCity() == null ? "" : direccion.getCity()) + " "
                        + (direccion.getProvince() != null ? "(" + direccion.getProvince() + ")" : "");
                String phone = direccion.getPhone();

                itemHolder.title.setText(nameItem);
                itemHolder.address.setText(address);
                itemHolder.postalCode.setText(postalCode);
                itemHolder.phone.setText(phone);
            }
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
            /* Volcado control Crashlytics */
            LogReporter.recordCrashlyticsException(e);
            /* Volcado control interno */
            LogReporter.writeLogEntry(context, "AdapDomicilioElegir", "ERROR",
                    "Error en adaptador de DOMICILIO ELEGIR: " + e.getMessage());
        }
        return convertView;
    }

    /**
     * Clase contenedora de valores de objetos para reciclado de vistas.
     * Esta clase nos permite almacenar referencias de valores de vistas de
     * un elemento para evitar tener que recargar recursos de layout cada vez
     * que se genera una vista nueva y poder usar los datos de la vista vacía.
     */
    static class DomicilioViewHolder {
        TextView title;
        TextView phone;
        TextView address;
        TextView postalCode;
    }
}
