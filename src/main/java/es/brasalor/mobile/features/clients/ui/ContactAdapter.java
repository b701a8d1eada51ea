/*
 * Binds client contacts to RecyclerView rows, colors each row by the contact's position, and
 * narrows the shown list by free text. items is what rows, getItem and the filter read; allItems
 * keeps the last list given through the constructor or setItems. sectionLetters holds the distinct
 * positions of that list and is rebuilt only in the constructor and setItems, so a position keeps
 * its color while filtering. Searches run ContactFilter, whose publishResults replaces items and
 * redraws; taps report positions in items to the listener.
 */
package es.brasalor.mobile.features.clients.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.clients.Contact;
import app.database.LocalDatabase;
import app.log.LogReporter;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows Contact contacts and filters them by text. items is the list shown and may be a
 * filtered subset; allItems is the full list that restoreAllItems brings back.
 */
public class ContactAdapter extends RecyclerView.Adapter<ContactAdapter.ContactViewHolder> implements Filterable {

    private List<Contact> items;
    private List<Contact> allItems;  // Lista de todos los elementos
    /**
     * Distinct non-empty positions in first-appearance order; an entry's index picks the row's
     * color.
     */
    private List<String> sectionLetters;
    private final LocalDatabase database;
    private ContactItemClickListener clickListener;
    private final Context context;
    private ContactFilter filter;

    public ContactAdapter(Context context, List<Contact> items) {
        this.items = items;
        this.allItems = items;
        // Called before database and context are assigned; it reads only items.
        this.sectionLetters = buildSectionLetters();
        database = LocalDatabase.getInstance(context);
        this.context = context;
    }

    /**
     * Scans items and appends each non-empty position not yet present, comparing case-sensitively
     * with equals: positions Gerente, Ventas, Gerente, ventas give [Gerente, Ventas, ventas].
     */
    private List<String> buildSectionLetters() {
        List<String> sectionLetters = new ArrayList<>();
        for (int i = 0; i < this.items.size(); i++) {
            Contact contacto = this.items.get(i);
            if (contacto.getPosition() != null && !contacto.getPosition().isEmpty()) {
                boolean exists = false;
                for (int j = 0; j < sectionLetters.size(); j++) {
                    if (sectionLetters.get(j).equals(contacto.getPosition())) {
                        exists = true;
                        break;
                    }
                }
                if (!exists) {
                    sectionLetters.add(contacto.getPosition());
                }
            }
        }
        return sectionLetters;
    }

    /**
     * Holds the row's views and forwards taps, reading the adapter's listener and the row position
     * at tap time.
     */
    public class ContactViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        final TextView nameView;
        final TextView emailView;
        final TextView phoneView;
        final TextView cargoView;
        final TextView avatarLetterView;
        final ImageView cargoImageView;

        ContactViewHolder(View itemView) {

            super(itemView);

            nameView = itemView.findViewById(R.id.tvContactoNombreLabel);
            emailView = itemView.findViewById(R.id.tvContactoEmailLabel);
            phoneView = itemView.findViewById(R.id.tvContactoTelefono1);
            cargoView = itemView.findViewById(R.id.tvContactoCargo);
            avatarLetterView = itemView.findViewById(R.id.tvContactoCirculoLetra);
            cargoImageView = itemView.findViewById(R.id.imgViewCargo);

            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                clickListener.onItemClick(v, getAdapterPosition());
            }
        }

    }

    public void setOnItemClickListener(ContactAdapter.ContactItemClickListener listener) {
        this.clickListener = listener;
    }

    public Contact getItem(int index) {
        return items.get(index);
    }

    @Override
    public void onBindViewHolder(ContactViewHolder holder, int index) {
        try {
            Contact contacto = items.get(index);
            if (contacto == null) {
                return;
            }
            // Position text is shown in sentence case, so VENTAS becomes Ventas; a failure here is
            // printed and the rest of the row is still bound.
            try {
                if (contacto.getPosition() != null && !contacto.getPosition().isEmpty()) {
                    String cargoTexto = contacto.getPosition().substring(0, 1).toUpperCase()
                            + contacto.getPosition().substring(1).toLowerCase();
                    holder.cargoView.setText(cargoTexto);
                } else {
                    holder.cargoView.setText("?");
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            // Only the first letter of the name is raised, so "ana maría" becomes "Ana maría", and
            // that letter fills the avatar circle.
            if (contacto.getName() != null && !contacto.getName().isEmpty()) {
                String nombreCapitalizado = contacto.getName().substring(0, 1).toUpperCase()
                        + contacto.getName().substring(1);
                holder.nameView.setText(nombreCapitalizado);
                holder.nameView.setVisibility(View.VISIBLE);
                holder.avatarLetterView.setText(String.valueOf(nombreCapitalizado.charAt(0)));
            } else {
                // Visibility is set in both branches because holders are recycled and may carry a
                // hidden or shown view from another contact.
                holder.nameView.setVisibility(View.GONE);
                holder.avatarLetterView.setText("?");
            }
            if (contacto.getEmail() != null && !contacto.getEmail().isEmpty()) {
                holder.emailView.setText(contacto.getEmail().toLowerCase());
                holder.emailView.setVisibility(View.VISIBLE);
            } else {
                holder.emailView.setVisibility(View.GONE);
            }
            // Non-empty phones are joined with a separator only when both exist: 600 and 700 give
            // "600 | 700", while only the second gives "700".
            String telefonos = "";
            if (contacto.getPhone1() != null && !contacto.getPhone1().isEmpty()) {
                telefonos += contacto.getPhone1();
            }
            if (contacto.getPhone2() != null && !contacto.getPhone2().isEmpty()) {
                if (!telefonos.isEmpty()) {
                    telefonos += " | ";
                }
                telefonos += contacto.getPhone2();
            }
            if (!telefonos.isEmpty()) {
                holder.phoneView.setText(telefonos);
                holder.phoneView.setVisibility(View.VISIBLE);
            } else {
                holder.phoneView.setVisibility(View.GONE);
            }
            if (contacto.getPosition() != null && !contacto.getPosition().isEmpty()) {
                // Color según la posición del cargo, ciclando entre 10 colores
                int cargoIndex = sectionLetters.indexOf(contacto.getPosition()) % 10;
                // The index comes from sectionLetters built on the full list, so a contact keeps
                // its color whether or not the list is filtered; with [Gerente, Ventas], Ventas
                // takes color 1, and an eleventh distinct position (index 10) wraps to color 0.
                int[] imgColors = context.getResources().getIntArray(R.array.array_cargo_cliente);
                holder.cargoImageView.setColorFilter(imgColors[cargoIndex]);
            } else {
                holder.cargoImageView.clearColorFilter();
            }
        } catch (IndexOutOfBoundsException exception) {
            // Catches an index outside items, and also an ArrayIndexOutOfBoundsException from the
            // color lookup since it is a subclass; the failure goes to the crash reporter and the
            // local log.
            exception.printStackTrace();
            LogReporter.recordCrashlyticsException(exception);
            LogReporter.writeLogEntry(
                    context,
                    "AdapContacto",
                    "ERROR",
                    "Error en adaptador de CONTACTOS: " + exception.getMessage());
        }
    }

    @Override
    public ContactViewHolder onCreateViewHolder(ViewGroup parent, int index) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_contacto, parent, false);
        return new ContactViewHolder(view);
    }

    /**
     * Undoes filtering by pointing items back at the full list; rows reflect it once the adapter
     * is notified.
     */
    public void restoreAllItems() {
        items = allItems;
    }

    /**
     * Replaces both lists with the same reference and recomputes sectionLetters, so colors are
     * reassigned from the new list's order.
     */
    public void setItems(List<Contact> items) {
        this.items = items;
        this.allItems = items;
        sectionLetters = buildSectionLetters();
    }

    @Override
    public Filter getFilter() {
        if (filter == null) {
            filter = new ContactFilter();
        }
        return filter;
    }

    // Retorna el número de elementos de la lista
    @Override
    public int getItemCount() {
        return (items != null) ? items.size() : 0;
    }

    /* Clases internas */

    private class ContactFilter extends Filter {

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // The filter reads items, not allItems: an empty constraint returns the current list
            // unchanged, and a second search runs over the result of the first, so "a" then "an"
            // narrows twice; restoreAllItems is what brings back the full list.
            if (constraint == null || constraint.length() == 0) {
                results.values = items;
                results.count = items.size();
            } else {
                List<Contact> filteredList = new ArrayList<>();
                // Case-insensitive substring match on name, email, both phones and position,
                // lowercased with the default locale.
                String searchStr = constraint.toString().toLowerCase();
                database.open();
                for (Contact contacto : items) {
                    try {
                        if ((contacto.getName() != null && contacto.getName().toLowerCase().contains(searchStr)) ||
                                (contacto.getEmail() != null && contacto.getEmail().toLowerCase().contains(searchStr)) ||
                                (contacto.getPhone1() != null && contacto.getPhone1().toLowerCase().contains(searchStr)) ||
                                (contacto.getPhone2() != null && contacto.getPhone2().toLowerCase().contains(searchStr)) ||
                                (contacto.getPosition() != null && contacto.getPosition().toLowerCase().contains(searchStr))) {
                            filteredList.add(contacto);
                        }
                    } catch (Exception exception) {
                        // A contact whose fields throw is printed and left out of the result while
                        // the loop goes on.
                        exception.printStackTrace();
                    }
                }
                database.close();
                results.values = filteredList;
                results.count = filteredList.size();
            }
            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            // Runs on the main thread after performFiltering; both branches store a List<Contact>,
            // so the unchecked cast holds.
            items = (List<Contact>) results.values;
            notifyDataSetChanged();
        }

    }

    /**
     * Receives the tapped row view and its position in the currently shown, possibly filtered,
     * list.
     */
    public interface ContactItemClickListener {
        void onItemClick(View view, int index);
    }

}
