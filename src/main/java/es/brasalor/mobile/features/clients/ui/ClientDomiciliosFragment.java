/*
 * Shows the addresses of one client, which is looked up in onCreate from the id in saved state or
 * arguments. A view model scoped to the activity queries the database on a background thread and
 * posts the result to LiveData, and an observer fills the adapter and toggles the empty message
 * and progress bar. Tapping an address sends the client id and address id to the host listener in
 * a bundle tagged with this tab's key. refreshDomicilios starts a new load with the stored client
 * id.
 */
package es.brasalor.mobile.features.clients.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.clients.ClientAddress;
import app.clients.Client;
import app.database.DatabaseFacade;
import es.brasalor.mobile.R;
import app.listener.FragmentInteractionListener;
import app.util.ScreenTools;

import java.util.ArrayList;
import java.util.List;

public class ClientDomiciliosFragment extends Fragment
		implements AddressAdapter.AddressItemClickListener {

	/**
	 * Held by the activity, so the list and client id outlive the fragment's view; getDomicilios
	 * uses its arguments only on the first call.
	 */
	public static class ClientDomiciliosViewModel extends ViewModel {

		private MutableLiveData<List<ClientAddress>> domiciliosLiveData;
		private int clienteId;

		/**
		 * Threads are not tracked, so each overlapping load posts its list and the one that
		 * finishes last is shown.
		 */
		private void startLoading(Context context) {
			Thread worker = new Thread(() -> loadFromDatabase(context));
			worker.start();
		}

		private LiveData<List<ClientAddress>> getDomicilios(Context context, int clienteId) {
			if (domiciliosLiveData == null) {
				domiciliosLiveData = new MutableLiveData<>();
				initLoad(context, clienteId);
			}
			return domiciliosLiveData;
		}

		private void loadFromDatabase(Context context) {
			DatabaseFacade dbFacade = DatabaseFacade.getInstance(context);
			dbFacade.open();
			List<ClientAddress> items = dbFacade.listDomicilios(context, clienteId, false);
			dbFacade.close();
			// listDomicilios must not return null, because the observer calls items.size().
			domiciliosLiveData.postValue(items);
		}

		/**
		 * clienteId is set before the thread starts, so the worker reads the new value.
		 */
		private void initLoad(Context context, int clienteId) {
			this.clienteId = clienteId;
			startLoading(context);
		}

	}

	private FragmentInteractionListener fragmentListener;

	private ClientDomiciliosViewModel domiciliosViewModel;
	private AddressAdapter domiciliosAdapter;
	private TextView emptyText;
	private ProgressBar progressBar;
	/**
	 * Loaded in onCreate only for a nonzero id; setupViews and onItemClick read its id.
	 */
	private Client cliente;

	@Override
	public void onAttach(Context context) {
		
		super.onAttach(context);

		if (context instanceof FragmentInteractionListener) {
			fragmentListener = (FragmentInteractionListener) context;
		} else {
			throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
		}
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		DatabaseFacade dbFacade = DatabaseFacade.getInstance(getContext());
		int clienteId = 0;

		if (savedInstanceState != null) {
			clienteId = savedInstanceState.getInt("cliente_autonum", 0);
		} else if (getArguments() != null) {
			clienteId = getArguments().getInt("cliente_autonum", 0);
		}

		// Id 0 means no client was passed, so the query is skipped and cliente stays null.
		if (clienteId != 0) {
			dbFacade.open();
			cliente = dbFacade.findAccount(clienteId);
			dbFacade.close();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_cliente_tabdomicilios_lista, container,
				false);
		setupViews(view);
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		fragmentListener = null;
	}

	/**
	 * Stores the loaded client's id, or 0 if there is none, under the key that onCreate reads
	 * back.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {

		super.onSaveInstanceState(outState);

		// Guardar parámetros
		outState.putInt("cliente_autonum", (cliente != null ? cliente.getId() : 0));

	}

	@Override
	public void onItemClick(View view, int pos) {

		ClientAddress domicilio = domiciliosAdapter.getItem(pos);
		// A position with no item sends address id 0.
		int id = (domicilio != null ? domicilio.getId() : 0);

		Bundle bundle = new Bundle();
		bundle.putInt("CLIENTE", cliente.getId());
		bundle.putInt("DOMICILIO", id);
		bundle.putString("CLI_ACCION", "editar_domicilio");

		notifyTabResult(bundle);

	}

	//////////////////////////////////////////////////
	// Private helpers
	//////////////////////////////////////////////////

	private void notifyTabResult(Bundle bundle) {

		bundle.putString("TAB", "tab_domicilios_container");

		if (fragmentListener != null) {
			fragmentListener.onFragmentInteraction(bundle);
		}

	}

	private void setupViews(View view) {

		notifyTabEnabled(true);

		RecyclerView domiciliosList = (RecyclerView) view.findViewById(R.id.lstDomicilios);
		emptyText = (TextView) view.findViewById(R.id.tvListSinElementos);
		progressBar = view.findViewById(R.id.pbCargando);

		// Inicializar progressbar
		progressBar.setVisibility(View.VISIBLE);

		// Two columns only when ScreenTools reports both codes, one column otherwise.
		if (ScreenTools.getScreenSizeClass(getActivity()) == 22 &&
				ScreenTools.getCurrentOrientationCode(getActivity()) == 12) {
			domiciliosList.setLayoutManager(new GridLayoutManager(getActivity(), 2));
		} else {
			domiciliosList.setLayoutManager(new GridLayoutManager(getActivity(), 1));
		}

		domiciliosViewModel = new ViewModelProvider(requireActivity()).get(ClientDomiciliosViewModel.class);

		domiciliosAdapter = new AddressAdapter(getActivity(), R.layout.listitem_domicilio, new ArrayList<>());
		domiciliosAdapter.setOnItemClickListener(this);
		domiciliosList.setAdapter(domiciliosAdapter);

		// The observer is bound to the view lifecycle, so a recreated view receives the last
		// posted list without reloading.
		domiciliosViewModel.getDomicilios(getContext(), cliente.getId())
			.observe(ClientDomiciliosFragment.this.getViewLifecycleOwner(), (items) -> {
				domiciliosAdapter.setItems(items);
				domiciliosAdapter.notifyDataSetChanged();
				progressBar.setVisibility(View.GONE);
				if (items.size() == 0) {
					emptyText.setVisibility(View.VISIBLE);
				} else {
					emptyText.setVisibility(View.GONE);
				}
			});

	}

	private void notifyTabEnabled(boolean enabled) {

		Bundle bundle = new Bundle();
		bundle.putString("CLI_ACCION", "tabhost");
		bundle.putBoolean("ENABLED", enabled);

		notifyTabResult(bundle);

	}

	//////////////////////////////////////////////////
	// Protected helpers
	//////////////////////////////////////////////////

	protected void refreshDomicilios() {
		// Reloads with the client id stored in the view model by the first getDomicilios call.
		progressBar.setVisibility(View.VISIBLE);
		domiciliosViewModel.startLoading(getContext());
	}

}
