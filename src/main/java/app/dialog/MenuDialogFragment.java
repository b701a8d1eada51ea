/*
 * Shows a titled list of menu options in a dialog, built from fragment arguments. newInstance
 * packs the options, a string resource id for the title and an optional extra bundle into the
 * arguments. onCreateDialog unpacks them into a MenuAdapter inside a vertical RecyclerView with
 * dividers. A tap dismisses the dialog and passes the option and the extra to the listener. The
 * listener must be set before the dialog is created, because the row click handler is wired only
 * if a listener is present at that moment.
 */
package app.dialog;

import adapter.MenuDialogOption;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import es.brasalor.mobile.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a titled list of MenuDialogOption options and reports the chosen one, plus any extra bundle
 * given at creation, to OnOptionSelectedListener.
 */
public class MenuDialogFragment extends androidx.fragment.app.DialogFragment {
    private OnOptionSelectedListener optionListener;

    /**
     * With a null list nothing is passed to setArguments. An empty extra is not stored, so
     * getBundle("bundle") later gives null instead of an empty bundle.
     */
    private static MenuDialogFragment newInstanceWithBundle(List<MenuDialogOption> listaOpciones, int titulo, Bundle extra) {
        MenuDialogFragment dialog = new MenuDialogFragment();
        if (listaOpciones != null) {
            Bundle bundle = new Bundle();
            // The raw cast requires the caller's list to be an ArrayList at run time, or it throws
            // ClassCastException. Its elements must also be Parcelable for putParcelableArrayList.
            bundle.putParcelableArrayList("list", (ArrayList) listaOpciones);
            bundle.putInt("titulo", titulo);
            if (extra != null && !extra.isEmpty()) {
                bundle.putBundle("bundle", extra);
            }
            dialog.setArguments(bundle);
        }
        return dialog;
    }

    private void onItemSelected(final MenuAdapter adapter, Bundle bundle, View view, int position) {
        // The dialog is dismissed before the lookup, so it closes even when getItem returns null
        // and nothing is reported.
        dismiss();
        MenuDialogOption serviceFilter = adapter.getItem(position);
        if (serviceFilter != null) {

            //Si el objeto Bundle contiene el campo "bundle", le añadimos ese bundle como extra
            Bundle extra = bundle.getBundle("bundle");
            this.optionListener.onOptionSelected(serviceFilter, extra);
        }
    }

    public static MenuDialogFragment newInstance(List<MenuDialogOption> listaOpciones, int titulo) {
        return newInstanceWithBundle(listaOpciones, titulo, null);
    }

    public void setOnOptionSelectedListener(OnOptionSelectedListener listener) {
        optionListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext());

        View dialogView = getLayoutInflater().inflate(R.layout.dialog_menu_opciones_list, null);

        final Bundle bundle = getArguments();
        // With no arguments, as when newInstance received a null list, the dialog gets no view and
        // is created empty.
        if (bundle != null) {
            builder.setView(dialogView);

            TextView tv = (TextView) dialogView.findViewById(R.id.tvOpcionesMenuList);
            // The stored title is a string resource id, so it must be a valid id or getString
            // throws Resources.NotFoundException.
            String titulo = getString(getArguments().getInt("titulo"));
            tv.setText(titulo);

            //Construir el adapter
            final MenuAdapter adapter = new MenuAdapter(requireContext(), getArguments().getParcelableArrayList("list"));
            RecyclerView rvMenuLayout = (RecyclerView) dialogView.findViewById(R.id.rvMenuOpcTest);
            LinearLayoutManager llmMenuLayout = new LinearLayoutManager(requireActivity(), LinearLayoutManager.VERTICAL, false);
            DividerItemDecoration dividerMenuLayout = new DividerItemDecoration(rvMenuLayout.getContext(), llmMenuLayout.getOrientation());
            rvMenuLayout.setLayoutManager(llmMenuLayout);
            rvMenuLayout.addItemDecoration(dividerMenuLayout);
            rvMenuLayout.setAdapter(adapter);

            if (this.optionListener != null) {
                // The lambda captures the argument bundle, so the extra is read from it at click
                // time.
                adapter.setOnItemClickListener((view, position) -> MenuDialogFragment.this.onItemSelected(adapter, bundle, view, position));
            }
        }

        return builder.create();
    }

    public interface OnOptionSelectedListener {
        void onOptionSelected(MenuDialogOption item, Bundle extra);
    }
}
