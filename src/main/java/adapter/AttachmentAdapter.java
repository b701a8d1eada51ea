/*
 * Feeds a RecyclerView with one card per client attachment and tracks which positions the user has
 * selected. onCreateViewHolder inflates the card and keeps the parent's Context, which
 * onBindViewHolder uses to resolve MIME types and read strings, so binding needs a holder to have
 * been created first. onBindViewHolder picks a thumbnail from the item's status, local path and
 * MIME type, then fills in the name, date and size, and colours the card by its selection state.
 * Selection lives in a SparseBooleanArray keyed by adapter position. The toggle and clear methods
 * change it and ask the RecyclerView to rebind the affected rows.
 */
package adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.document.model.AttachmentBase;
import app.log.LogReporter;
import app.util.DateUtils;

import com.squareup.picasso.Picasso;

import es.brasalor.mobile.R;

import java.util.Calendar;
import java.util.List;

import app.clients.ClientAttachment;

public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {

    /**
     * Null until the first holder is created.
     */
    private Context context;
    private List<ClientAttachment> items;
    private List<ClientAttachment> previousItems;
    /**
     * Holds only selected positions, as true entries; deselected ones are removed, so size() is
     * the selection count. Keys are positions, not items, so each key refers to whatever sits at
     * that index in items.
     */
    private SparseBooleanArray selectedPositions;
    private OnAttachmentClickListener itemClickListener;
    private OnAttachmentLongClickListener itemLongClickListener;

    /**
     * Starts with no selection and keeps the given list by reference.
     */
    public AttachmentAdapter(List<ClientAttachment> items) {
        this.items = items;
        this.previousItems = items;
        this.selectedPositions = new SparseBooleanArray();
    }

    /**
     * Swaps the list without notifying the RecyclerView and without clearing the selection, so the
     * caller must trigger a notify for rows to redraw.
     */
    public void updateItems(List<ClientAttachment> items) {
        this.previousItems = this.items;
        this.items = items;
    }

    /**
     * Stored for holders to read when they are built and on each tap.
     */
    public void setOnItemClickListener(OnAttachmentClickListener listener) {
        this.itemClickListener = listener;
    }

    public void setOnItemLongClickListener(OnAttachmentLongClickListener listener) {
        this.itemLongClickListener = listener;
    }

    /**
     * Removing the key instead of storing false keeps getSelectedCount equal to the number of
     * selected rows. notifyItemChanged rebinds only this row, which repaints its background.
     */
    private void setSelected(int position, boolean value) {
        LogReporter.logInfo("AdapClienteAdjunto", "selectView: " + position + " - " + value);
        if (value) {
            selectedPositions.put(position, true);
        } else {
            selectedPositions.delete(position);
        }
        this.notifyItemChanged(position);
    }

    public void clearSelection() {
        LogReporter.logInfo("AdapClienteAdjunto", "removeSelection");
        // Replaces the array instead of clearing it, so a reference obtained earlier from
        // getSelectedPositions keeps the old selection. notifyDataSetChanged repaints every row.
        selectedPositions = new SparseBooleanArray();
        this.notifyDataSetChanged();
    }

    public void toggleSelection(int position) {
        LogReporter.logInfo("AdapClienteAdjunto", "toggleSelection: " + position);
        // get returns false for an absent key, so an unselected position becomes selected.
        // Example: toggling 3 twice first adds key 3 and then deletes it.
        boolean value = selectedPositions.get(position);
        setSelected(position, !value);
    }

    public ClientAttachment getItem(int position) {
        return items.get(position);
    }

    public int getSelectedCount() {
        LogReporter.logInfo("AdapClienteAdjunto", "getSelectedCount");
        return selectedPositions.size();
    }

    /**
     * Returns the live array, so later setSelected calls show through it until clearSelection
     * swaps in a new one.
     */
    public SparseBooleanArray getSelectedPositions() {
        LogReporter.logInfo("AdapClienteAdjunto", "getSelectedIds");
        return selectedPositions;
    }

    @Override
    public void onBindViewHolder(AttachmentAdapter.AttachmentViewHolder holder, int position) {
        AttachmentBase item = items.get(position);
        ContentResolver contentResolver = context.getContentResolver();
        if (item != null) {

            Uri uri = null;
            if (item.getLocalPath() != null) {
                uri = Uri.parse(item.getLocalPath());
            }

            // Status is checked before the MIME type. A status other than 1 gives ic_not_found
            // when a local path exists and ic_cloud_off when it does not; status 1 with no path
            // gives img_photo_error.
            if ((item.getStatus() != 1) && (uri != null)) {
                Picasso.get().load(R.drawable.ic_not_found).into(holder.thumbnail);
            } else if (item.getStatus() != 1) {
                Picasso.get().load(R.drawable.ic_cloud_off).into(holder.thumbnail);
            } else if (uri != null) {
                // getType can return null for a URI the resolver cannot type; in that case the URI
                // itself is loaded with a generic placeholder.
                String mimeType = contentResolver.getType(uri);
                if (mimeType != null) {
                    // Substring tests run before the exact switch. So image/png matches here and
                    // is decoded and center-cropped to 80 by 80, while application/pdf contains
                    // none of the four words and falls through to the switch.
                    if (mimeType.contains("image")) {
                        Picasso.get().load(uri).placeholder(R.drawable.img_photo_loading).error(R.drawable.img_photo_error).centerCrop().resize(80, 80).into(holder.thumbnail);
                    } else if (mimeType.contains("video")) {
                        Picasso.get().load(R.drawable.img_filetype_video).placeholder(R.drawable.img_photo_loading).error(R.drawable.img_photo_error).into(holder.thumbnail);
                    } else if (mimeType.contains("audio")) {
                        Picasso.get().load(R.drawable.img_filetype_audio).placeholder(R.drawable.img_photo_loading).error(R.drawable.img_photo_error).into(holder.thumbnail);
                    } else if (mimeType.contains("text")) {
                        Picasso.get().load(R.drawable.img_filetype_document).placeholder(R.drawable.img_photo_loading).error(R.drawable.img_photo_error).into(holder.thumbnail);
                    } else {
                        // Types not listed, such as application/zip, get the generic file icon.
                        switch (mimeType) {
                            case "application/pdf":
                                Picasso.get().load(R.drawable.img_filetype_pdf).placeholder(R.drawable.img_photo_loading).error(R.drawable.img_photo_error).into(holder.thumbnail);
                                break;
                            case "application/msword":
                            case "application/mspowerpoint":
                            case "application/vnd.ms-powerpoint":
                            case "application/vnd.ms-excel":
                                Picasso.get().load(R.drawable.img_filetype_document).placeholder(R.drawable.img_photo_loading).error(R.drawable.img_photo_error).into(holder.thumbnail);
                                break;
                            default:
                                Picasso.get().load(R.drawable.img_filetype_other).placeholder(R.drawable.img_photo_loading).error(R.drawable.img_photo_error).into(holder.thumbnail);
                        }
                    }
                } else {
                    Picasso.get().load(uri).placeholder(R.drawable.img_filetype_other).into(holder.thumbnail);
                }
            } else {
                Picasso.get().load(R.drawable.img_photo_error).into(holder.thumbnail);
            }

            String name;
            // The title wins; the file name is shown only when the title is null.
            if (item.getTitle() != null) {
                name = item.getTitle();
            } else {
                name = item.getFileName();
            }
            holder.nameView.setText(name);

            // A timestamp of 0 means no date, and the label string is shown instead.
            if (item.getTimestamp() != 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeInMillis(item.getTimestamp());
                holder.dateView.setText(DateUtils.formatNumericDate(calendar, false, true, false));
            } else {
                holder.dateView.setText(context.getString(R.string.label_fecha));
            }

            // A size of 0 shows a placeholder string; otherwise the size is divided by 1024 and
            // suffixed with KB.
            if (item.getSize() != 0) {
                float value = (float) ((item.getSize()) / 1024);
                String size = value + "KB";
                holder.sizeView.setText(size);
            } else {
                holder.sizeView.setText(context.getString(R.string.adjunto_size));
            }

            // Every bind sets the background explicitly, so a recycled card never keeps the
            // previous row's selection colour.
            if (selectedPositions.get(position, false)) {
                holder.cardView.setBackgroundResource(R.color.listitem_selected);
            } else {
                holder.cardView.setBackgroundResource(R.drawable.selector_list_standard);
            }

        }

    }

    @Override
    public AttachmentAdapter.AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_tab_adjuntos, parent, false);
        context = parent.getContext();

        return new AttachmentViewHolder(itemView);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Declared as an inner class, not a static one, so it can read the adapter's listener fields.
     */
    public class AttachmentViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        final View cardView;
        final ImageView thumbnail;
        final TextView nameView;
        final TextView dateView;
        final TextView sizeView;

        public AttachmentViewHolder(View itemView) {
            super(itemView);

            this.cardView = itemView.findViewById(R.id.cvClienteAdjunto);
            this.thumbnail = itemView.findViewById(R.id.ivClienteAdjunto);
            this.nameView = itemView.findViewById(R.id.tvAdjuntoNombre);
            this.dateView = itemView.findViewById(R.id.tvAdjuntoFecha);
            this.sizeView = itemView.findViewById(R.id.tvAdjuntoPeso);

            // Handlers are attached only when the listener is already set at this point, so a
            // listener set later reaches only holders built after it.
            if (itemClickListener != null) {
                itemView.setOnClickListener(this);
            }
            if (itemLongClickListener != null) {
                itemView.setOnLongClickListener(this);
            }
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition can be RecyclerView.NO_POSITION while a layout is pending, and it
            // is passed on unchanged.
            itemClickListener.onItemClick(v, getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            if (itemLongClickListener != null) {
                itemLongClickListener.onItemLongClick(v, getAdapterPosition());
            }
            // Returning true consumes the long press, so a click is not also delivered.
            return true;
        }
    }


    public interface OnAttachmentClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnAttachmentLongClickListener {
        void onItemLongClick(View view, int position);
    }

}
