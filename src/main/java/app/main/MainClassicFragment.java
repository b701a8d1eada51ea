/*
 * Shows the classic home screen: six section buttons, each enabled or disabled by an AppSettings
 * permission, plus an optional company logo. onAttach requires the host to implement
 * FragmentInteractionListener, onCreate loads settings, and onCreateView builds the view and wires
 * the buttons, so settings must exist before the view is made. Every handled click is sent to the
 * host as a Bundle holding the clicked view's id and "fragment" set to "main_classic".
 */
package app.main;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.listener.FragmentInteractionListener;

import app.prefs.AppSettings;

import app.util.FileTools;

import com.squareup.picasso.Picasso;

import es.brasalor.mobile.R;

import java.io.File;

public class MainClassicFragment extends Fragment implements View.OnClickListener {

    /**
     * Loaded in onCreate and read by setupButtons, which runs later from onCreateView.
     */
    private AppSettings settings;
    /**
     * The host activity, set in onAttach and cleared in onDetach.
     */
    private FragmentInteractionListener listener;


    public MainClassicFragment() { }

    private void setupButtons(View view) {

        ImageButton btnClientes = view.findViewById(R.id.btnMainClientes);
        ImageButton btnCatalogo = view.findViewById(R.id.btnMainCatalogo);
        ImageButton btnDocumentos = view.findViewById(R.id.btnMainDocumentos);
        ImageButton btnIncidencias = view.findViewById(R.id.btnMainIncidencias);
        ImageButton btnCobros = view.findViewById(R.id.btnMainCobros);
        ImageButton btnRutas = view.findViewById(R.id.btnMainRutas);
        ImageView ivLogo = view.findViewById(R.id.imgLogo);
        ImageView ivPoweredBy = view.findViewById(R.id.imgPoweredby);

        // The powered-by image is always clickable, whatever the permissions say.
        ivPoweredBy.setOnClickListener(this);

        // Without the permission a button is disabled and gets no listener, so it can never send
        // an event to the host.
        if (settings.isPermAccessClients()) {
            btnClientes.setOnClickListener(MainClassicFragment.this);
            btnClientes.setEnabled(true);
        } else {
            btnClientes.setEnabled(false);
        }

        if (settings.isPermAccessCatalog()) {
            btnCatalogo.setOnClickListener(MainClassicFragment.this);
            btnCatalogo.setEnabled(true);
        } else {
            btnCatalogo.setEnabled(false);
        }

        if (settings.isPermAccessDocuments()) {
            btnDocumentos.setOnClickListener(MainClassicFragment.this);
            btnDocumentos.setEnabled(true);
        } else {
            btnDocumentos.setEnabled(false);
        }

        if (settings.isPermAccessPayments()) {
            btnCobros.setOnClickListener(MainClassicFragment.this);
            btnCobros.setEnabled(true);
        } else {
            btnCobros.setEnabled(false);
        }

        if (settings.isPermAccessIncidents()) {
            btnIncidencias.setOnClickListener(MainClassicFragment.this);
            btnIncidencias.setEnabled(true);
        } else {
            btnIncidencias.setEnabled(false);
        }

        if (settings.isPermAccessRoutes()) {
            btnRutas.setOnClickListener(MainClassicFragment.this);
            btnRutas.setEnabled(true);
        } else {
            btnRutas.setEnabled(false);
        }

        // The normal logo path is tried first, then the bigger variant, and the first file that
        // exists is loaded; the powered-by image is shown only when one of them was loaded.
        if (settings.isCompanyLogo()) {

            String pathLogoPdf = FileTools.getLogoPath(requireContext(), false);
            String pathLogoBiggerPdf = FileTools.getLogoPath(requireContext(), true);

            File fileLogo = new File(pathLogoPdf);
            File fileLogoBigger = new File(pathLogoBiggerPdf);

            if (fileLogo.exists()) {

                Picasso.get().load(fileLogo).into(ivLogo);
                ivPoweredBy.setVisibility(View.VISIBLE);

            } else if (fileLogoBigger.exists()) {

                Picasso.get().load(fileLogoBigger).into(ivLogo);
                ivPoweredBy.setVisibility(View.VISIBLE);

            } else {
                // Si no hay ningún problema mostramos el logo que teníamos

                ivPoweredBy.setVisibility(View.GONE);

            }



        } else {
            Picasso.get().load(R.drawable.img_app_logo);
            ivPoweredBy.setVisibility(View.GONE);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host cannot receive events, rather than failing silently on
        // the first click.
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireActivity cannot fail here because onCreate runs after onAttach.
        settings = AppSettings.getInstance(requireActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_main_classic, container, false);
        setupButtons(view);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that notifyListener does nothing once the fragment is detached.
        listener = null;
    }


    // Interaction
    
    public void notifyListener(Bundle bundle){

        // Writes into the caller's bundle, so the host can tell which fragment sent the event.
        bundle.putString("fragment", "main_classic");

        if (listener != null) {
            listener.onFragmentInteraction(bundle);
        }

    }
    
    
    
    // Events
    
    @Override
    public void onClick(View view) {

        Bundle bundle = new Bundle();
        // The host tells the buttons apart only by view id, for example R.id.btnMainClientes or
        // R.id.imgPoweredby.
        bundle.putInt("id", view.getId());

        notifyListener(bundle);

    }
}
