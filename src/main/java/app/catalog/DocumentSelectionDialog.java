package app.catalog;

import android.app.Dialog;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.List;

import app.database.DatabaseFacade;
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.docs.ui.DocumentAdapter;

/**
 * Lets the user pick one of the open documents (ESTADO 0) that accept the article's brand and
 * season, the same set ArticleDetailFragment counts before it shows this dialog.
 */
public class DocumentSelectionDialog extends DialogFragment {

    public interface OnDocumentSelectedListener {
        void onDocumentSelected(DocumentAdapter.Document document);
    }

    private OnDocumentSelectedListener listener;

    public static DocumentSelectionDialog newInstance(String brand, String season) {
        DocumentSelectionDialog dialog = new DocumentSelectionDialog();
        Bundle args = new Bundle();
        args.putString("marca", brand);
        args.putString("temporada", season);
        dialog.setArguments(args);
        return dialog;
    }

    public void setListener(OnDocumentSelectedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        DatabaseFacade database = DatabaseFacade.getInstance(requireContext());
        database.open();
        final List<DocumentAdapter.Document> documents = database.queryDocuments("fecha", "DESC", '*', null, null, '*',
                null, null, 0, 0, requireArguments().getString("marca"), requireArguments().getString("temporada"), false);
        database.close();

        DocumentAdapter adapter = new DocumentAdapter(requireContext(), documents, true);
        adapter.setOnItemClickListener((view, position) -> {
            if (listener != null && position >= 0) {
                listener.onDocumentSelected(documents.get(position));
            }
            dismiss();
        });
        RecyclerView list = new RecyclerView(requireContext());
        list.setLayoutManager(new LinearLayoutManager(requireContext()));
        list.setAdapter(adapter);

        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.title_seleccionar_documento)
                .setView(list)
                .setNegativeButton(R.string.boton_cancelar, null)
                .create();
    }
}
