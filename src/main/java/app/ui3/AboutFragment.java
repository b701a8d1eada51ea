/*
 * Shows an about screen with a version text, a button that opens a web address taken from a string
 * resource, and a privacy link that is handed to the hosting activity. The host must implement
 * FragmentInteractionListener. onAttach checks this and onDetach clears it, so taps after
 * detaching send nothing. The privacy tap becomes a Bundle that names this screen and the action,
 * passed through onFragmentInteraction.
 */
package app.ui3;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.listener.FragmentInteractionListener;

/**
 *Acerca de
 */
public class AboutFragment extends Fragment {

    private FragmentInteractionListener listener;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A host without the listener interface fails here at attach time with a RuntimeException,
        // not later on the first tap.
        if (context instanceof FragmentInteractionListener) {
            listener = (FragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(es.brasalor.mobile.R.layout.fragment_acercade_info, container, false);

    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        TextView tvVersion = view.findViewById(es.brasalor.mobile.R.id.tvAcercaDeVersion);
        // String.format fills the resource's pattern with a fixed version text.
        tvVersion.setText(String.format(getString(es.brasalor.mobile.R.string.format_acercade_version), "1.5.3521"));

        Button btnWeb = view.findViewById(es.brasalor.mobile.R.id.btnVisitarWeb);
        btnWeb.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // ACTION_VIEW with the parsed URI lets whatever app handles it open the page.
                // startActivity throws ActivityNotFoundException when no app does.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(es.brasalor.mobile.R.string.url_query)));
                startActivity(intent);
            }
        });

        TextView tvPrivacidad = view.findViewById(es.brasalor.mobile.R.id.tvAcercaPrivacidad);
        tvPrivacidad.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                sendAction("privacidad", null);
            }
        });
    }

    /**
     * Does nothing while detached. A Bundle that is passed in is written to directly, and null
     * gets a new one. The keys "fragment" and "accion" tell the host which screen sent which
     * action.
     */
    private void sendAction(String action, Bundle args) {
        if (listener != null) {
            if (args == null) {
                args = new Bundle();
            }
            args.putString("fragment", "AcercaDeInfoFragment");
            args.putString("accion", action);
            listener.onFragmentInteraction(args);
        }
    }

}
