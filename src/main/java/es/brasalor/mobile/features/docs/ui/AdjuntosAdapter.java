package es.brasalor.mobile.features.docs.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.document.DocumentSection;
import app.document.model.AttachmentBase;

import com.squareup.picasso.Picasso;

import es.brasalor.mobile.R;

import java.util.List;

/* RecyclerView Adapter que muestra los archivos adjuntos de un elemento en un grid*/
public class AdjuntosAdapter extends RecyclerView.Adapter<AdjuntosAdapter.AdjuntoViewHolder> {

    // ViewHolder con los elementos del layout sistema
    public class AdjuntoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        // Parámetros de la clase
        final View layoutNombre;
        /**
         * The image view is reused across bindings. Every branch of onBindViewHolder loads into
         * it, so a recycled cell never keeps a previous picture.
         */
        final ImageView imagen;
        final TextView nombre;

        /**
         * Infla e inicializa lo elementos de la vista
         *
         * @param itemView View con la plantilla del layout
         */
        public AdjuntoViewHolder(View itemView) {
            super(itemView);
            // Obtiene las referencias a los elementos del layout
            this.layoutNombre = itemView.findViewById(R.id.lytAdjuntoNombreArchivo);
            this.imagen = itemView.findViewById(R.id.imgAdjuntoMinuatura);
            // The list must not be null, because getItemCount and onBindViewHolder use it
            // directly.
            this.nombre = itemView.findViewById(R.id.tvAdjuntoNombreArchivo);

            // Viculación de los listeners como elementos que pueden ser clicables o pulsables de forma larga
            if (itemClickListener != null)
                itemView.setOnClickListener(this);
            // Listeners are checked once, when the holder is built. Set them before the grid first
            // lays out, or existing cells never register that gesture.
            if (itemLongClickListener != null)
                itemView.setOnLongClickListener(this);
        }

        /**
         * Enlaza el evento onCLick del layout padre con el implementado en la clase
         *
         * @param view vista interna que se ha clicado
         */
        @Override
        public void onClick(View view) {
            // The position is read at click time, not at bind time, so it follows items that have
            // moved.
            if (itemClickListener != null)
                itemClickListener.onItemClick(view, getBindingAdapterPosition());
        }

        /**
         * Enlaza el evento OnLongClick del item con el implementado en la clase
         *
         * @param view View the pulsado
         */
        @Override
        public boolean onLongClick(View view) {
            if (itemLongClickListener != null)
                itemLongClickListener.onItemLongClick(view, getBindingAdapterPosition());
            // The long press is consumed even when no listener reacts, so a click never follows
            // it.
            return true;        // Evita que se ejecute el onClick después
        }
    }

    // Interface para el evento clic
    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    // Interface para el evento largo clic
    public interface OnItemLongClickListener {
        void onItemLongClick(View view, int position);
    }

    // Parámetros de la clase
    private List<DocumentSection> items;
    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    /**
     * Set in onCreateViewHolder, which RecyclerView always calls before binding a new holder.
     * onBindViewHolder depends on that order.
     */
    private Context context;

    /**
     * Constructor de la clase
     * @param items Lista de adjuntos DocumentSection
     */
    public AdjuntosAdapter(List<DocumentSection> items) {
        // The list is kept by reference, so later changes to it show only after the adapter is
        // notified.
        this.items = items;
    }

    /**
     * Obtiene un items de la lista
     *
     * @param position Posición del item en el array
     * @return DocumentSection
     */
    public DocumentSection getItem(int position) {
        return items.get(position);
    }

    /**
     * Enlaza el adapter con el layout y la lista de adjuntos a través del ViewHolder
     *
     * @param viewHolder ViewHolder con las vistas creadas en AdjuntoViewHolder
     * @param position   entero posición en la que se encuentra el adjunto a mostrar
     */
    @Override
    public void onBindViewHolder(@NonNull AdjuntosAdapter.AdjuntoViewHolder viewHolder, final int position) {
        // Obtiene el adjunto actual
        AttachmentBase adjunto = items.get(position);

        // Obtiene el contentResolver del contexto
        ContentResolver cr=context.getContentResolver();

        // Si El adjunto existe se rellena el layout
        if (adjunto != null) {
            // Cambia el nombre del item
            viewHolder.nombre.setText(adjunto.getName());
            // The bold style from the add cell or an offline cell is reset here, because recycled
            // holders keep their previous typeface.
            viewHolder.nombre.setTypeface(null, Typeface.NORMAL);
            // Obtiene la uri del adjunto
            Uri uri=null;
            // Check order: the "insertar" cell first, then not found, then offline, then by type.
            // Example: status 0 with no uri shows not found, while status 0 with a uri shows the
            // offline cloud.
            if(adjunto.getLocalPath()!=null) uri = Uri.parse(adjunto.getLocalPath());
            // Si El item es el icono del "+" lo identifica y pone un icono
            if(adjunto.getFileMime() != null && adjunto.getFileMime().equals("insertar")){
                // Rellena la imagen usando Picasso con un recurso
                Picasso.get().load(R.drawable.img_filetype_new)
                        .into(viewHolder.imagen);
                // Cambia el nombre del item
                viewHolder.nombre.setText(context.getString(R.string.boton_anyadir));
                // The add cell ignores status and uri, so it never shows as missing.
                viewHolder.nombre.setTypeface(null, Typeface.BOLD);
            }else if(adjunto.getStatus() != 1 && uri == null){
                // Se rellena la imagen con un icono de "no encontrada" usando Picasso
                Picasso.get().load(R.drawable.ic_not_found)
                        .into(viewHolder.imagen);
            }else{
                // Con estado 0 muestra el icono de nube desconectada
                if(adjunto.getStatus()==0){
                    // Reached with status 0 only when the uri is present. Status 1 with no uri
                    // falls to the error image further down.
                    Picasso.get()
                            .load(R.drawable.ic_cloud_off)
                            .into(viewHolder.imagen);
                    // Cambia el nombre y estilo del item
                    viewHolder.nombre.setText(adjunto.getName());
                    viewHolder.nombre.setTypeface(null, Typeface.BOLD);
                }else{
                    // Si tiene uri obtiene el tipo MIME y cambia el icono en función del tipo
                    if( uri != null){
                        // Obtiene el tipo de datos
                        String tipoArchivo= cr.getType(uri);

                        // En función del tipo se coloca un icono u otro
                        if(tipoArchivo != null) {
                            // Evalua el tipo de archivo
                            if(tipoArchivo.contains("image")){
                                // Coloca una imagen embebida usando Picasso
                                Picasso.get().load(uri)
                                        .placeholder(R.drawable.img_photo_loading)
                                        .error(R.drawable.img_photo_error)
                                        .centerCrop()
                                        .resize(80, 80)
                                        .into(viewHolder.imagen);
                            }else if(tipoArchivo.contains("video")){
                                // Coloca un icono de video usando Picasso
                                Picasso.get()
                                        .load(R.drawable.img_filetype_video)
                                        .placeholder(R.drawable.img_photo_loading)
                                        .error(R.drawable.img_photo_error)
                                        .into(viewHolder.imagen);
                            }else if(tipoArchivo.contains("audio")){
                                // Coloca un icono de audio usando Picasso
                                Picasso.get()
                                        .load(R.drawable.img_filetype_audio)
                                        .placeholder(R.drawable.img_photo_loading)
                                        .error(R.drawable.img_photo_error)
                                        .into(viewHolder.imagen);
                            }else if(tipoArchivo.contains("text")){
                                // Coloca un icono de documento usando Picasso
                                Picasso.get()
                                        .load(R.drawable.img_filetype_document)
                                        .placeholder(R.drawable.img_photo_loading)
                                        .error(R.drawable.img_photo_error)
                                        .into(viewHolder.imagen);
                            }else{
                                // Types are matched by substring first, so "image/png" or
                                // "text/plain" never reach this switch. Only exact application
                                // types are listed here.
                                switch (tipoArchivo){
                                    case "application/pdf":
                                        // Coloca un icono pdf usando Picasso
                                        Picasso.get()
                                                .load(R.drawable.img_filetype_pdf)
                                                .placeholder(R.drawable.img_photo_loading)
                                                .error(R.drawable.img_photo_error)
                                                .into(viewHolder.imagen);
                                        break;
                                    // These exact types share the generic document icon with text
                                    // types.
                                    case "application/vnd.ms-excel":
                                    case "application/msword":
                                    case "application/mspowerpoint":
                                    case "application/vnd.ms-powerpoint":
                                        // Coloca un icono de documento usando Picasso
                                        Picasso.get()
                                                .load(R.drawable.img_filetype_document)
                                                .placeholder(R.drawable.img_photo_loading)
                                                .error(R.drawable.img_photo_error)
                                                .into(viewHolder.imagen);
                                        break;
                                    // Any other application type, known or not, gets the generic
                                    // icon.
                                    default:
                                        // Coloca un icono de otro tipo de datos usando Picasso
                                        Picasso.get()
                                                .load(R.drawable.img_filetype_other)
                                                .placeholder(R.drawable.img_photo_loading)
                                                .error(R.drawable.img_photo_error)
                                                .into(viewHolder.imagen);
                                }
                            }
                        }else{
                            // coloca la imagen cargada usando Picasso
                            Picasso.get().load(uri).placeholder(R.drawable.img_filetype_other).into(viewHolder.imagen);
                        }
                    }
                    else {
                        // Si no hay uri muestra una imagen de error
                        Picasso.get()
                                .load(R.drawable.img_photo_error)
                                .into(viewHolder.imagen);
                    }
                }
            }

            // Muestra el nombre en el layout
            viewHolder.layoutNombre.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Infla el layout de cada celda
     *
     * @param parent   ViewGroup padre en el que se enlaza el ViewHolder
     * @param viewType entero con el tipo de celda
     * @return AdjuntoViewHolder inflado
     */
    @NonNull
    @Override
    public AdjuntoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Inflate del layout
        View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.griditem_adjunto, parent, false);
        // Taken from the parent on every call, so bindings use the context of the grid that holds
        // the cell.
        context = parent.getContext();
        // Lo devuelve
        return new AdjuntoViewHolder(itemView);
    }

    /**
     * Vincula el evento OnCLick a la clase
     *
     * @param clickListener listener con el evento onclick
     */
    public void setOnItemClickListener(OnItemClickListener clickListener) {
        // Call this before the first holders are created. Holders built earlier keep no click
        // listener.
        this.itemClickListener = clickListener;
    }

    /**
     * Vincula el evento OnLongClick a la clase
     *
     * @param longClickListener listener con el evento onlongclick
     */
    public void setOnItemLongClickListener(OnItemLongClickListener longClickListener) {
        // Call this before the first holders are created. Holders built earlier keep no long
        // click listener.
        this.itemLongClickListener = longClickListener;
    }


    /**
     * Actualiza la lista de datos
     * @param newItems Lista nueva de datos
     */
    public void setItems(List<DocumentSection> newItems) {
        // This only swaps the reference, so the caller must notify the adapter for the grid to
        // redraw.
        this.items = newItems;
    }

    /**
     * Obtiene el número de elementos de la lista
     *
     * @return int con el número de elementos a mostrar
     */
    @Override
    public int getItemCount() {
        // The add cell, when present, is one of the items and counts toward this size.
        return items.size();
    }
}
