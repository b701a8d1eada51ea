/*
 * Lets the user pick which kind of document to create and sends the choice to the host activity.
 * onAttach captures the host as FragmentInteractionListener, onCreate loads the client named by
 * the DOC_CLIENTE argument, and onCreateView wires the five type buttons. It disables those that
 * AppSettings permissions forbid and, when forced client doc types are on, those that the loaded
 * client's type excludes. Every outgoing bundle goes through notifyListener, which tags it with
 * DOC_FRAGMENT so the host knows where it came from.
 */
package app.dalrania;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;

import app.database.LocalDatabase;
import app.prefs.AppSettings;
import es.brasalor.mobile.R;
import es.brasalor.mobile.features.clients.ui.ActCliente;
import app.clients.Client;
import app.listener.FragmentInteractionListener;

/**
 * Muestra tipos de documentos que pueden seleccionarse para un nuevo documento
 */
public class NewDocumentFragment extends Fragment {
	/**
	 * Host callback, set in onAttach and cleared in onDetach, so notifyListener drops bundles sent
	 * while detached.
	 */
	private FragmentInteractionListener listener;
	/**
	 * Client loaded in onCreate; stays null when there are no arguments or DOC_CLIENTE is 0, which
	 * skips the doc-type restriction in onCreateView.
	 */
	private Client document;

	/**
	 * Envía el bundle al listener y agrega información del fragmento
	 */
	private void notifyListener(Bundle bundle) {
		bundle.putString("DOC_FRAGMENT", "documentos_nuevo");
		if (listener != null) {
			listener.onFragmentInteraction(bundle);
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof FragmentInteractionListener) {
			listener = (FragmentInteractionListener) context;
		} else {
			// Failing on attach exposes a host that cannot receive the bundles, instead of
			// silently dropping them later.
			throw new RuntimeException(context
					+ " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			// 0 is both the default and the "no client" marker, so a missing key and an explicit 0
			// behave the same.
			int accountId = bundle.getInt("DOC_CLIENTE", 0);
			if (accountId != 0) {
				LocalDatabase dbDocumentos = LocalDatabase
						.getInstance(getContext());
				// The database is opened only for this lookup and closed right after it.
				dbDocumentos.open();
				document = dbDocumentos.findAccount(accountId);
				dbDocumentos.close();
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(
				R.layout.fragment_documentos_nuevo, container, false);
		ImageButton btnAlbaran = rootView
				.findViewById(R.id.btnAlbaran);
		ImageButton btnFactura = rootView
				.findViewById(R.id.btnFactura);
		ImageButton btnNotificacion = rootView
				.findViewById(R.id.btnNota);
		ImageButton btnPedido = rootView
				.findViewById(R.id.btnPedido);
		ImageButton btnPresupuesto = rootView
				.findViewById(R.id.btnPresupuesto);

		View lytTitulo = rootView
				.findViewById(R.id.lytDocumentosNuevoTitulo);

		// One listener serves all five buttons and branches on the clicked view id to choose the
		// DOC_TIPO code.
		View.OnClickListener onClickListener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putString("DOC_ACCION", "crear");
				int id = v.getId();
				if (id == (R.id.btnAlbaran)) {
					// The codes are A, F, X, P and S for the albaran, factura, nota, pedido and
					// presupuesto buttons; a click from any other view sends no DOC_TIPO.
					bundle.putChar("DOC_TIPO", 'A');
				} else if (id == (R.id.btnFactura)) {
					bundle.putChar("DOC_TIPO", 'F');
				} else if (id == (R.id.btnNota)) {
					bundle.putChar("DOC_TIPO", 'X');
				} else if (id == (R.id.btnPedido)) {
					bundle.putChar("DOC_TIPO", 'P');
				} else if (id == (R.id.btnPresupuesto)) {
					bundle.putChar("DOC_TIPO", 'S');
				}
				// Arguments are re-read at click time and copied only when set, so the host gets
				// client, address and ORDEN_DESDE only if the caller supplied them; a 0 id counts
				// as unset.
				Bundle args = getArguments();
				if (args != null) {
					if (args.getInt("DOC_CLIENTE", 0) != 0) {
						bundle.putInt("DOC_CLIENTE",
								args.getInt("DOC_CLIENTE", 0));
					}
					if (args.getInt("DOC_DOMICILIO", 0) != 0) {
						bundle.putInt("DOC_DOMICILIO",
								args.getInt("DOC_DOMICILIO", 0));
					}
					if (args.getString("ORDEN_DESDE") != null) {
						bundle.putString("ORDEN_DESDE",
								args.getString("ORDEN_DESDE"));
					}
				}
				notifyListener(bundle);
			}
		};

		AppSettings mAppSettings = AppSettings
				.getInstance(getContext());
		// A forbidden button is disabled and gets no listener; an allowed one keeps the enabled
		// state from the layout.
		if (!mAppSettings.isPermCreateDeliveryNote()) {
			btnAlbaran.setEnabled(false);
		} else {
			btnAlbaran.setOnClickListener(onClickListener);
		}
		if (!mAppSettings.isPermCreateInvoice()) {
			btnFactura.setEnabled(false);
		} else {
			btnFactura.setOnClickListener(onClickListener);
		}
		if (!mAppSettings.isPermCreateNotification()) {
			btnNotificacion.setEnabled(false);
		} else {
			btnNotificacion.setOnClickListener(onClickListener);
		}
		if (!mAppSettings.isPermCreateSalesOrder()) {
			btnPedido.setEnabled(false);
		} else {
			btnPedido.setOnClickListener(onClickListener);
		}
		if (!mAppSettings.isPermCreatePreSale()) {
			btnPresupuesto.setEnabled(false);
		} else {
			btnPresupuesto.setOnClickListener(onClickListener);
		}
		
		// With forced doc types, the client's type disables other buttons only if that type is
		// itself permitted, so the client's own button is not disabled along with the others. '*'
		// or any unmatched code skips this. Example: a client of type 'F' with invoice permission
		// keeps factura enabled and disables albaran and nota, while pedido and presupuesto keep
		// their permission state.
		if( mAppSettings.isForceClientDocType() && document != null) {
			char docType = document.getDocType();
			if(docType != '*') {
				switch(docType) {
				case 'A':
					if(mAppSettings.isPermCreateDeliveryNote()) {
						btnFactura.setEnabled(false);
						btnNotificacion.setEnabled(false);
					}
					break;
				case 'F':
					if(mAppSettings.isPermCreateInvoice()) {
						btnAlbaran.setEnabled(false);
						btnNotificacion.setEnabled(false);
					}
					break;
				case 'P':
					if(mAppSettings.isPermCreateSalesOrder()) {
						btnAlbaran.setEnabled(false);
						btnFactura.setEnabled(false);
						btnNotificacion.setEnabled(false);
					}
					break;
				case 'S':
					if(mAppSettings.isPermCreatePreSale()) {
						btnAlbaran.setEnabled(false);
						btnFactura.setEnabled(false);
						btnNotificacion.setEnabled(false);
					}
					break;
				case 'X':
					if(mAppSettings.isPermCreateNotification()) {
						btnAlbaran.setEnabled(false);
						btnFactura.setEnabled(false);
					}
					break;
				}
			}
		}

		// Only when opened from ActCliente does the fragment show its title bar with a cancel
		// button and ask the host to disable its tab host; any other or missing FRG_DESDE hides
		// the title bar.
		Bundle bundle = getArguments();
		if (bundle != null) {
			String desde = bundle.getString("FRG_DESDE");
			if (desde != null && desde.equals(ActCliente.class.getSimpleName())) {
				Bundle bTabHost = new Bundle();
				bTabHost.putString("DOC_ACCION", "tabhost");
				bTabHost.putBoolean("ENABLED", false);
				notifyListener(bTabHost);
				lytTitulo.setVisibility(View.VISIBLE);
				ImageButton btnCancelar = rootView
						.findViewById(R.id.btnDocumentosNuevoCancelar);
				btnCancelar.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Bundle bundle = new Bundle();
						// Cancel only notifies the host with documento_volver; this fragment does
						// not re-enable the tab host itself.
						bundle.putString("DOC_ACCION", "documento_volver");
						notifyListener(bundle);
					}
				});
			} else {
				lytTitulo.setVisibility(View.GONE);
			}
		} else {
			lytTitulo.setVisibility(View.GONE);
		}

		return rootView;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		listener = null;
	}
}
