package es.brasalor.mobile.features.work.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.document.model.AttachmentBase;
import app.jobs.ServiceAttachment;

import com.squareup.picasso.Picasso;

import es.brasalor.mobile.R;

import java.util.List;

/**
 * Adaptador para el grid de adjuntos de los servicios
 */
public class AttachmentAdapter extends RecyclerView.Adapter<AttachmentAdapter.AttachmentViewHolder> {

    private Context context;
    private List<ServiceAttachment> attachments;
    private OnAttachmentClickListener clickListener;
    private OnAttachmentLongClickListener longClickListener;

    /**
     * Constructor de la clase adaptador
     */
    public AttachmentAdapter(List<ServiceAttachment> lista) {
        // The caller's list is kept by reference, not copied.
        this.attachments = lista;
    }

    /**
     * Getter para obtener un adjunto
     * @param id Posición del adjunto en la lista
     * @return Objeto adjunto
     */
    public ServiceAttachment getItem(int id){
        // There is no bounds check: an out-of-range position, including -1, throws
        // IndexOutOfBoundsException.
        return attachments.get(id);
    }

    @Override
    public void onBindViewHolder(AttachmentViewHolder holder, int position) {

        //Recuperar el archivo adjunto correspondiente
        AttachmentBase fileLocal = attachments.get(position);
        ContentResolver cr = context.getContentResolver();
        Uri uri;

        if(fileLocal != null){

            //Mostrar el nombre del archivo
            holder.fileNameText.setText(fileLocal.getName());
            // Reset to normal weight, because recycled holders may still be bold from an add tile
            // or an unsent file.
            holder.fileNameText.setTypeface(null, Typeface.NORMAL);

            //Formato de la uri
            if(fileLocal.getLocalPath() != null){
                uri = Uri.parse(fileLocal.getLocalPath());
            }else{
                uri = null;
            }

            //Si se es un item de añadir documento
            if(fileLocal.getFileMime() != null && fileLocal.getFileMime().equals("insertar")){

                //Añadir imagen de añadir archivo
                Picasso.get()
                        .load(R.drawable.img_filetype_new)
                        .into(holder.thumbnail);

                //Poner el nombre resaltado
                holder.fileNameText.setText(context.getString(R.string.boton_anyadir));
                holder.fileNameText.setTypeface(null, Typeface.BOLD);

                //Si se ha eliminado el fichero externamente
            }else if (fileLocal.getState() != 1 && uri == null){

                //Imagen de fichero eliminado
                Picasso.get()
                        .load(R.drawable.ic_not_found)
                        .into(holder.thumbnail);

                //Si no se ha enviado el fichero, mostrar el icono de nube
            }else if (fileLocal.getState() == 0) {

                Picasso.get()
                        .load(R.drawable.ic_cloud_off)
                        .into(holder.thumbnail);

                //Poner el nombre resaltado
                holder.fileNameText.setText(fileLocal.getName());
                holder.fileNameText.setTypeface(null, Typeface.BOLD);

                //Comprobar el tipo de imagen
            }else if (uri != null) {

                //Recuperar el tipo de archivo
                String type = cr.getType(uri);

                if (type != null) {
                    //Si es una imagen
                    if (type.contains("image")) {
                        Picasso.get()
                                .load(uri)
                                .placeholder(R.drawable.img_photo_loading)
                                .error(R.drawable.img_photo_error)
                                .centerCrop()
                                .resize(80,80)
                                .into(holder.thumbnail);

                        //Si es un vídeo
                    } else if (type.contains("video")) {
                        Picasso.get()
                                .load(R.drawable.img_filetype_video)
                                .placeholder(R.drawable.img_photo_loading)
                                .error(R.drawable.img_photo_error)
                                .into(holder.thumbnail);

                        //Si es un audio
                    } else if (type.contains("audio")) {
                        Picasso.get()
                                .load(R.drawable.img_filetype_audio)
                                .placeholder(R.drawable.img_photo_loading)
                                .error(R.drawable.img_photo_error)
                                .into(holder.thumbnail);

                        //Si es un documento genérico
                    } else if (type.contains("text")) {
                        Picasso.get()
                                .load(R.drawable.img_filetype_document)
                                .placeholder(R.drawable.img_photo_loading)
                                .error(R.drawable.img_photo_error)
                                .into(holder.thumbnail);

                        //Formato específico
                    } else {
                        switch (type) {
                            case "application/pdf":
                                Picasso.get()
                                        .load(R.drawable.img_filetype_pdf)
                                        .placeholder(R.drawable.img_photo_loading)
                                        .error(R.drawable.img_photo_error)
                                        .into(holder.thumbnail);
                                break;

                            case "application/msword":
                            case "application/vnd.ms-excel":
                            case "application/mspowerpoint":
                            case "application/vnd.ms-powerpoint":
                                Picasso.get()
                                        .load(R.drawable.img_filetype_document)
                                        .placeholder(R.drawable.img_photo_loading)
                                        .error(R.drawable.img_photo_error)
                                        .into(holder.thumbnail);
                                break;

                            default:
                                Picasso.get()
                                        .load(R.drawable.img_filetype_other)
                                        .placeholder(R.drawable.img_photo_loading)
                                        .error(R.drawable.img_photo_error)
                                        .into(holder.thumbnail);
                                break;
                        }
                    }
                } else {
                    //Sin formato
                    Picasso.get()
                            .load(uri)
                            .placeholder(R.drawable.img_filetype_other)
                            .into(holder.thumbnail);
                }

                    //Si ha habido algún fallo mostrar el icono de error
            } else {
                Picasso.get()
                        .load(R.drawable.img_photo_error)
                        .into(holder.thumbnail);
            }

            //Mostrar los items de la celda
            holder.container.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public AttachmentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view;
        view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.griditem_adjunto, parent, false);
        // The context is taken from the parent here. onBindViewHolder relies on it, which holds
        // because a holder is always created before it is bound.
        context = parent.getContext();

        return new AttachmentViewHolder(view);
    }

    /**
     * Setter para los eventos de click sobre el item
     * @param listener Listener que capturará los eventos de click
     */
    public void setClickListener(OnAttachmentClickListener listener){
        this.clickListener = listener;
    }

    public void setItems(List<ServiceAttachment> lista){
        // The list is kept by reference and nothing is notified, so the caller has to refresh the
        // view.
        this.attachments = lista;
    }

    @Override
    public int getItemCount() {
        // The list must not be null.
        return attachments.size();
    }

    /**
     * Clase ViewHolder que implementa los eventos de click sobre los items
     */
    public class AttachmentViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener{

        final View container;
        final ImageView thumbnail;
        final TextView fileNameText;

        /**
         * Constructor del viewholder
         * @param itemView View que representa al item en la lista
         */
        AttachmentViewHolder(View itemView) {
            super(itemView);
            container = itemView.findViewById(R.id.lytAdjuntoNombreArchivo);
            thumbnail = itemView.findViewById(R.id.imgAdjuntoMinuatura);
            fileNameText = itemView.findViewById(R.id.tvAdjuntoNombreArchivo);

            //Activar el listener de click si se ha configurado
            if(clickListener!= null){
                itemView.setOnClickListener(this);
            }

            //Activar el listener de click largo si se ha configurado
            if(longClickListener != null){
                itemView.setOnLongClickListener(this);
            }
        }

        /**
         * Evento de click en el item
         * @param v Vista que se ha clicado
         */
        @Override
        public void onClick(View v) {

            if(clickListener != null){
                // The position can be NO_POSITION (-1) during a pending layout.
                clickListener.onItemClick(v, getAdapterPosition());
            }
        }

        /**
         * Evento de click largo en el item
         * @param v Vista que se ha clicado
         */
        @Override
        public boolean onLongClick(View v) {

            if(longClickListener != null){
                longClickListener.onItemLongClick(v, getAdapterPosition());
            }
            // Returning true consumes the long press, so no click follows it.
            return true;
        }
    }

    /**
     * Interfaz que implementa el evento de click en el adaptador
     */
    public interface OnAttachmentClickListener{
        void onItemClick(View view, int position);
    }
    /**
     * Interfaz que implementa el evento de click largo en el adaptador
     */
    public interface OnAttachmentLongClickListener{
        void onItemLongClick(View view, int position);
    }
}
