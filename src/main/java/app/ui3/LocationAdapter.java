/*
 * Binds LocationRecord rows to a RecyclerView list, with each row showing a short date, the
 * address, and either a note or formatted coordinates. The list is held by reference and setItems
 * swaps it without notifying, so the caller must call a notify method afterwards, as
 * LocationListFragment does.
 */
package app.ui3;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.location.LocationRecord;
import app.util.DateUtils;

import es.brasalor.mobile.R;

import java.util.List;

class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.LocationViewHolder> {

    private final Context context;
    private List<LocationRecord> items;

    static class LocationViewHolder extends RecyclerView.ViewHolder {

        private final TextView dateText;
        private final TextView line1Text;
        private final TextView line2Text;

        public LocationViewHolder(View itemView) {
            super(itemView);

            dateText = itemView.findViewById(R.id.tvItemGPSFecha);
            line1Text = itemView.findViewById(R.id.tvItemGPSLinea1);
            line2Text = itemView.findViewById(R.id.tvItemGPSLinea2);
        }

    }

    public LocationAdapter(Context context, List<LocationRecord> items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public void onBindViewHolder(final LocationViewHolder holder, int position) {
        LocationRecord item = items.get(position);
        // A null entry leaves the row's views as they were.
        if (item != null) {

            holder.dateText.setText(DateUtils.formatShortDate(context, item.getTimestamp(), true));

            // "??" stands in when the record has no address.
            holder.line1Text.setText(item.getAddress() != null ? item.getAddress() : "??");
            // The note wins when present. Otherwise latitude and longitude go through a format
            // resource.
            holder.line2Text.setText((item.getNote() != null ? item.getNote() : String.format(context.getString(R.string.format_gps_latlong), item.getLatitude(), item.getLongitude())));
        }
    }

    @Override
    public LocationViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_gps, parent, false);
        return new LocationViewHolder(view);
    }

    /**
     * Replaces the reference only. Nothing redraws until the caller notifies.
     */
    public void setItems(List<LocationRecord> items) {
        this.items = items;
    }

    @Override
    public int getItemCount() {
        // A null list counts as zero rows.
        return items != null ? items.size() : 0;
    }

}
