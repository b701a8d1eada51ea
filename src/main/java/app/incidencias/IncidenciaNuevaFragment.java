/*
 * Shows six buttons that each start a new incidence of a different type, and reports every choice
 * to the host activity through FragmentInteractionListener. The host must implement that listener,
 * which onAttach checks. A click builds a Bundle with a one-letter INC_TIPO code, the action
 * "incidencia_crear" and any nonzero client or address id taken from the fragment arguments.
 * openIncidencia then tags the Bundle with INC_FRAGMENT and passes it to the host. When the
 * arguments' FRG_DESDE names ActCliente, a title bar with a cancel button is shown and a Bundle
 * that disables the tabhost is sent at once.
 */
package app.incidencias;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import es.brasalor.mobile.R;
import es.brasalor.mobile.features.clients.ui.ActCliente;
import app.prefs.AppSettings;
import app.util.LocaleUtils;
import app.listener.FragmentInteractionListener;

public class IncidenciaNuevaFragment extends Fragment {
	
	private View linea;

	private FragmentInteractionListener listener;

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		
		// Any other host makes attachment fail with a RuntimeException, so the fragment cannot sit
		// in an activity that does not implement the listener.
		if(context instanceof FragmentInteractionListener) {
			listener = (FragmentInteractionListener) context;
		} else throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The saved locale is applied to the activity in onCreate, which runs before onCreateView
		// inflates the layout.
		AppSettings settings = AppSettings.getInstance(requireContext());
		
		LocaleUtils.applyLocale(requireActivity(), settings);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_incidencia_nuevo, container, false);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// With the listener cleared, openIncidencia drops any Bundle sent after detach instead of
		// calling an activity that is gone.
		listener = null;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		ImageButton btnAlerta = view.findViewById(R.id.btnIncidenciaTipoIncidencia);
		ImageButton btnInforme = view.findViewById(R.id.btnIncidenciaTipoInforme);
		ImageButton btnVisita = view.findViewById(R.id.btnIncidenciaTipoVisita);
		ImageButton btnNoVisita = view.findViewById(R.id.btnIncidenciaTipoNoVisita);
		ImageButton btnAdministracion = view.findViewById(R.id.btnIncidenciaTipoAdministracion);
		ImageButton btnOtros = view.findViewById(R.id.btnIncidenciaTipoOtros);
		
		linea = view.findViewById(R.id.viewIncidenciaLinea);
		
		// One listener serves all six buttons, and the clicked view's id picks the type code. An
		// id outside this chain leaves INC_TIPO unset, but the Bundle is still sent.
		View.OnClickListener clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				int id = v.getId();
				
				if(id == R.id.btnIncidenciaTipoIncidencia) {
					bundle.putChar("INC_TIPO", 'I');
				} else if(id == R.id.btnIncidenciaTipoInforme) {
					bundle.putChar("INC_TIPO", 'C');
				} else if(id == R.id.btnIncidenciaTipoVisita) {
					bundle.putChar("INC_TIPO", 'V');
				} else if(id == R.id.btnIncidenciaTipoNoVisita) {
					bundle.putChar("INC_TIPO", 'N');
				} else if(id == R.id.btnIncidenciaTipoAdministracion) {
					bundle.putChar("INC_TIPO", 'A');
				} else if(id == R.id.btnIncidenciaTipoOtros) {
					bundle.putChar("INC_TIPO", 'O');
				}
				
				bundle.putString("INC_ACCION", "incidencia_crear");
				
				// getInt returns 0 when the key is missing, so an id is forwarded only when it is
				// present and nonzero. For example, INC_CLIENTE = 0 leaves the key out of the
				// Bundle.
				if(getArguments() != null && getArguments().getInt("INC_CLIENTE", 0) != 0) {
					bundle.putInt("INC_CLIENTE", getArguments().getInt("INC_CLIENTE", 0));
				}
				
				if(getArguments() != null && getArguments().getInt("INC_DOMICILIO", 0) != 0) {
					bundle.putInt("INC_DOMICILIO", getArguments().getInt("INC_DOMICILIO", 0));
				}
				
				openIncidencia(bundle);
			}
		};
		
		btnAlerta.setOnClickListener(clickListener);
		btnInforme.setOnClickListener(clickListener);
		btnVisita.setOnClickListener(clickListener);
		btnNoVisita.setOnClickListener(clickListener);
		btnAdministracion.setOnClickListener(clickListener);
		btnOtros.setOnClickListener(clickListener);
		
		Bundle datos = getArguments();
		boolean esNotificacion = false;
		
		RelativeLayout lytTitulo = view.findViewById(R.id.lytIncidenciaNuevoTitulo);
		
		if(datos != null) {
			String desde = datos.getString("FRG_DESDE");
			
			// This runs during onViewCreated, after onAttach has set the listener, so the
			// tabhost-disabling Bundle reaches the host right away.
			if(desde != null && desde.equals(ActCliente.class.getSimpleName())) {
				esNotificacion = true;
				ImageButton btnCancelar;
				lytTitulo.setVisibility(View.VISIBLE);
				
				btnCancelar = view.findViewById(R.id.btnCancelarEdicion);
				
				btnCancelar.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						bundle.putString("INC_ACCION", "volver_incidencias");
						openIncidencia(bundle);
					}
				});
				
				Bundle bundleDeshabilitado = new Bundle();
				bundleDeshabilitado.putString("INC_ACCION", "tabhost");
				bundleDeshabilitado.putBoolean("ENABLED", false);
				openIncidencia(bundleDeshabilitado);
			}
		}
		
		// The title bar is hidden when there are no arguments or when FRG_DESDE is missing or
		// names another screen.
		if(!esNotificacion) {
			lytTitulo.setVisibility(View.GONE);
		}
		
	}
	
	/**
	 * Every Bundle gets the same INC_FRAGMENT tag. If the listener is null, the call does nothing.
	 */
	private void openIncidencia(Bundle bundle) {
		bundle.putString("INC_FRAGMENT", "incidencias_nuevo");
		
		if(listener != null) {
			listener.onFragmentInteraction(bundle);
		}
	}
}
