/*
 * Fills a RecyclerView with one card per client document and shows whether each one has been
 * signed. A document with a non-null signer shows the signer, the signing date and the
 * ic_assignment_turned_in icon. A document without a signer hides those two fields and shows
 * ic_note_alt. onCreateViewHolder keeps the parent's Context, which onBindViewHolder needs for
 * date formatting and drawables. Row taps are passed to the listener with the adapter position.
 */
package adapter;

import androidx.appcompat.content.res.AppCompatResources;
import android.content.Context;
import androidx.appcompat.content.res.AppCompatResources;
import android.view.LayoutInflater;
import androidx.appcompat.content.res.AppCompatResources;
import android.view.View;
import androidx.appcompat.content.res.AppCompatResources;
import android.view.ViewGroup;
import androidx.appcompat.content.res.AppCompatResources;
import android.widget.ImageView;
import androidx.appcompat.content.res.AppCompatResources;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import androidx.appcompat.content.res.AppCompatResources;
import app.util.DateUtils;

import androidx.appcompat.content.res.AppCompatResources;
import es.brasalor.mobile.R;

import androidx.appcompat.content.res.AppCompatResources;
import java.util.Calendar;
import androidx.appcompat.content.res.AppCompatResources;
import java.util.List;

import androidx.appcompat.content.res.AppCompatResources;
import app.clients.ClientDocument;

public class SignatureAdapter extends RecyclerView.Adapter<SignatureAdapter.SignatureViewHolder> {

    private List<ClientDocument> items;
    /**
     * Null until the first holder is created.
     */
    private Context context;
    private OnSignatureClickListener clickListener;

    public SignatureAdapter(List<ClientDocument> items) {
        this.items = items;
    }

    /**
     * Does not notify the RecyclerView, so the caller must do so for rows to redraw.
     */
    public void setItems(List<ClientDocument> items) {
        this.items = items;
    }

    /**
     * Must be set before holders are created, since each holder attaches its tap handler only if a
     * listener exists at that point.
     */
    public void setOnItemClickListener(OnSignatureClickListener listener) {
        this.clickListener = listener;
    }

    public ClientDocument getItem(int position) {
        return items.get(position);
    }


    @Override
    public SignatureViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        this.context = parent.getContext();
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_tab_firmas, parent, false);
        return new SignatureViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(SignatureViewHolder holder, int position) {
        ClientDocument item = items.get(position);
        if (item != null) {
            holder.nameView.setText(item.getName());
            if (item.getSigner() != null) {
                holder.signerView.setVisibility(View.VISIBLE);
                holder.dateView.setVisibility(View.VISIBLE);
                holder.signerView.setText(item.getSigner());
                Calendar calendar = Calendar.getInstance();
                // getSignDate is set as epoch milliseconds and formatted as a short date.
                calendar.setTimeInMillis(item.getSignDate());
                holder.dateView.setText(DateUtils.formatShortDate(context, calendar, true));
                holder.iconView.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_assignment_turned_in));
            } else {
                // INVISIBLE rather than GONE keeps the space, so signed and unsigned cards keep
                // the same layout.
                holder.signerView.setVisibility(View.INVISIBLE);
                holder.dateView.setVisibility(View.INVISIBLE);
                holder.iconView.setImageDrawable(AppCompatResources.getDrawable(context, R.drawable.ic_note_alt));
            }

        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public class SignatureViewHolder extends RecyclerView.ViewHolder {

        final View cardView;
        final TextView nameView;
        final TextView signerView;
        final TextView dateView;
        final ImageView iconView;

        public SignatureViewHolder(View itemView) {
            super(itemView);

            this.cardView = itemView.findViewById(R.id.cvArchivoFirma);
            this.nameView = itemView.findViewById(R.id.tvArchivoNombre);
            this.signerView = itemView.findViewById(R.id.tvArchivoFirmante);
            this.dateView = itemView.findViewById(R.id.tvArchivoFecha);
            this.iconView = itemView.findViewById(R.id.ivIsDocFirmado);

            if (clickListener != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes the whole row view and its current adapter position, which can be
                        // NO_POSITION while a layout is pending.
                        clickListener.onItemClick(itemView, getAdapterPosition());
                    }
                });
            }
        }

    }

    public interface OnSignatureClickListener {
        void onItemClick(View view, int position);
    }


}
