/*
 * Shows a privacy page by inflating a layout and loading a fixed web address into its WebView.
 */
package app.ui3;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

/**
 * Política de la Privacidad
 */
public class PrivacyFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(es.brasalor.mobile.R.layout.fragment_acercade_privacidad, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Because loading happens in onViewCreated, the page is requested again each time the view
        // is recreated.
        WebView wb = view.findViewById(es.brasalor.mobile.R.id.wbAcercaPrivacidad);
        wb.loadUrl("https://vendor.example/app/mobile/privacidad.html");
    }

}
