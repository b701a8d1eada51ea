/*
 * Shows one client address on a Google map and lets the user save tapped map points back to that
 * client or address. onCreate loads the client and address from DatabaseFacade using ids from the
 * saved state or the arguments, and builds the list of location choices. initViews wires the
 * buttons and starts the asynchronous map load, and onMapReady then centers the map through
 * locateAddress. Taps on the map or on a marker open a coordinates menu whose choices
 * reverse-geocode the point into the address, store it as GPS, or hand it to a map app. The
 * hosting activity must implement FragmentInteractionListener, which receives bundles keyed by
 * CLI_ACCION for tab control and navigation.
 */
package es.brasalor.mobile.features.clients.ui;

import androidx.activity.result.contract.ActivityResultContracts;
import app.clients.ClientAddress;
import androidx.activity.result.contract.ActivityResultContracts;
import app.clients.Country;
import androidx.activity.result.contract.ActivityResultContracts;
import app.clients.Client;
import androidx.activity.result.contract.ActivityResultContracts;
import app.database.DatabaseFacade;
import androidx.activity.result.contract.ActivityResultContracts;
import app.dialog.OptionListDialog;
import androidx.activity.result.contract.ActivityResultContracts;
import app.dialog.RadioSelectionDialog;
import androidx.activity.result.contract.ActivityResultContracts;
import app.listener.FragmentInteractionListener;
import androidx.activity.result.contract.ActivityResultContracts;
import app.log.LogReporter;
import androidx.activity.result.contract.ActivityResultContracts;
import app.util.PermissionHelper;

import androidx.activity.result.contract.ActivityResultContracts;
import android.Manifest;
import androidx.activity.result.contract.ActivityResultContracts;
import android.content.Context;
import androidx.activity.result.contract.ActivityResultContracts;
import android.content.Intent;
import androidx.activity.result.contract.ActivityResultContracts;
import android.content.pm.PackageManager;
import androidx.activity.result.contract.ActivityResultContracts;
import android.location.Address;
import androidx.activity.result.contract.ActivityResultContracts;
import android.location.Geocoder;
import androidx.activity.result.contract.ActivityResultContracts;
import android.net.Uri;
import androidx.activity.result.contract.ActivityResultContracts;
import android.os.Bundle;
import androidx.activity.result.contract.ActivityResultContracts;
import android.view.LayoutInflater;
import androidx.activity.result.contract.ActivityResultContracts;
import android.view.View;
import androidx.activity.result.contract.ActivityResultContracts;
import android.view.ViewGroup;
import androidx.activity.result.contract.ActivityResultContracts;
import android.widget.Button;
import androidx.activity.result.contract.ActivityResultContracts;
import android.widget.ImageButton;
import androidx.activity.result.contract.ActivityResultContracts;
import android.widget.RelativeLayout;
import androidx.activity.result.contract.ActivityResultContracts;
import android.widget.TextView;
import androidx.activity.result.contract.ActivityResultContracts;
import android.widget.Toast;

import androidx.activity.result.contract.ActivityResultContracts;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.fragment.app.Fragment;

import androidx.activity.result.contract.ActivityResultContracts;
import com.google.android.gms.maps.MapView;
import androidx.activity.result.contract.ActivityResultContracts;
import com.google.android.gms.maps.OnMapReadyCallback;
import androidx.activity.result.contract.ActivityResultContracts;
import com.google.android.gms.maps.GoogleMap;
import androidx.activity.result.contract.ActivityResultContracts;
import com.google.android.gms.maps.CameraUpdateFactory;
import androidx.activity.result.contract.ActivityResultContracts;
import com.google.android.gms.maps.MapsInitializer;
import androidx.activity.result.contract.ActivityResultContracts;
import com.google.android.gms.maps.model.Marker;
import androidx.activity.result.contract.ActivityResultContracts;
import com.google.android.gms.maps.model.MarkerOptions;
import androidx.activity.result.contract.ActivityResultContracts;
import com.google.android.gms.maps.model.LatLng;
import androidx.activity.result.contract.ActivityResultContracts;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import androidx.activity.result.contract.ActivityResultContracts;
import es.brasalor.mobile.R;

import androidx.activity.result.contract.ActivityResultContracts;
import java.io.IOException;
import androidx.activity.result.contract.ActivityResultContracts;
import java.util.ArrayList;
import androidx.activity.result.contract.ActivityResultContracts;
import java.util.Calendar;
import androidx.activity.result.contract.ActivityResultContracts;
import java.util.List;
import androidx.activity.result.contract.ActivityResultContracts;
import java.util.Locale;
import androidx.activity.result.contract.ActivityResultContracts;
import java.util.Map;

/**
 * Acts as its own map-ready, marker-click and map-click callback, and as an OptionListDialog
 * listener, although the dialogs it opens from map taps are given separate listeners that route to
 * onCoordinatesMenuSelected.
 */
public class ClienteMapaFragment extends Fragment implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener, GoogleMap.OnMapClickListener, OptionListDialog.OptionListener
{
	/**
	 * Set in initViews; onPause, onResume and onLowMemory forward to it without a null check,
	 * unlike onDestroy.
	 */
	private MapView mapView;
	/**
	 * Null until onMapReady; the map-type button and locateAddress do nothing while it is null.
	 */
	private GoogleMap googleMap;
	private TextView addressLabel;

	/**
	 * Name of the tab that opened the map; it picks the back action in navigateBackFromMap, is
	 * sent as TAB by setTabsEnabled and is passed to the coordinates dialogs.
	 */
	private String fromTab;
	private DatabaseFacade repository;
	/**
	 * Stays null when no client id was given in the arguments or saved state.
	 */
	private Client cliente;
	/**
	 * Address shown on the map; the save paths treat an address id of 0 as the client's own
	 * address and any other id as a separate address.
	 */
	private ClientAddress address;

	/**
	 * Index 0 is the text address and index 1, present only when the address has a non-zero
	 * coordinate, is the stored GPS point; selectedOption and locateAddress use these indexes.
	 */
	private List<String> addressOptions;
	/**
	 * Cycles through 1 to 4 on the change-map button. It starts at 1 to match the setMapType call in
	 * onMapReady().
	 */
	private int mapType = 1;
	/**
	 * Last tapped point or marker position; the menu handlers read it, so it is set before a
	 * coordinates dialog opens.
	 */
	private LatLng selectedLatLng;
	/**
	 * Index into addressOptions; 0 geocodes the address text, any other value uses the stored
	 * coordinates.
	 */
	private int selectedOption;

	private FragmentInteractionListener listener;
	private ActivityResultLauncher<String[]> permissionLauncher;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated with attachToRoot false because the fragment manager adds the view to the
		// container itself.
		return inflater.inflate(R.layout.fragment_cliente_tabmapa, container, false);
	}

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Fails fast when the host cannot receive the interaction bundles this fragment sends.
		if (context instanceof FragmentInteractionListener)
			listener = (FragmentInteractionListener) context;
		else
			throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Kept for later saves; each use opens the facade and closes it again around its queries.
		repository = DatabaseFacade.getInstance(getContext());

		int clienteId = 0;
		int domicilioId = 0;

		// Recuperar información de los argumentos
		if (savedInstanceState != null)
		{
			// Saved state takes precedence over the arguments, so a recreated fragment reloads the
			// same client and address; only saved state restores the selected option, which
			// otherwise starts at 0.
			fromTab = savedInstanceState.getString("fromtab", null);
			clienteId = savedInstanceState.getInt("cliente_autonum", 0);
			domicilioId = savedInstanceState.getInt("cliente_domicilio", 0);
			selectedOption = savedInstanceState.getInt("save_ubicacion_position", 0);
		}
		else if (getArguments() != null)
		{
			fromTab = getArguments().getString("fromtab", null);
			clienteId = getArguments().getInt("cliente_autonum", 0);
			domicilioId = getArguments().getInt("cliente_domicilio", 0);
		}

		// With no client id nothing is loaded, and cliente, address and addressOptions stay null.
		if (clienteId != 0)
		{
			repository.open();
			cliente = repository.findAccount(clienteId);
			// A non-zero address id reads that address; otherwise the main address is built in
			// memory from the client's own street, town, phones and coordinates under the
			// DireccionPrincipal label.
			if (domicilioId != 0)
				address = repository.findSession(getContext(), clienteId, domicilioId);
			else
				address = new ClientAddress(clienteId, 0, 0, false, getString(R.string.DireccionPrincipal),
						cliente.getStreet(), cliente.getStreet2(), cliente.getPostalCode(), cliente.getTown(), cliente.getProvinceCode(),
						cliente.getProvince(), cliente.getCountryCode(), cliente.getCountryName(), cliente.getPhonePrefix(),
						cliente.getPhone(), cliente.getPhone2(), cliente.getFax(),
						cliente.getContact(), cliente.getLatitude(), cliente.getLongitude(), 0);

			// Must run after address is set, since the option texts are built from it.
			addressOptions = buildAddressOptions();
			repository.close();
		}

		// mapView.getMapAsync(this) is called again, as in initViews, only when every requested permission
		// is granted. A single denial leaves the map as it was set up without location.
		permissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), permissions ->
		{
			boolean allGranted = true;
			// Revisar todos los permisos solicitados.
			for (Map.Entry<String, Boolean> permission : permissions.entrySet())
				if (!permission.getValue())
				{
					allGranted = false;
					break;
				}
			if (allGranted)
				mapView.getMapAsync(this);
		});
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// initViews needs the inflated view, so map setup waits until here.
		initViews(view, savedInstanceState);
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// MapView needs the host's lifecycle calls forwarded to it, as does onLowMemory below.
		mapView.onPause();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// mapView is only set once initViews runs, so it is still null if the view was never
		// created.
		if (mapView != null)
			mapView.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putString("fromtab", fromTab);
		// 0 stands for "not loaded", the same default onCreate reads back.
		outState.putInt("cliente_autonum", cliente != null ? cliente.getId() : 0);
		outState.putInt("cliente_domicilio", address != null ? address.getAddressId() : 0);
		outState.putInt("save_ubicacion_position", selectedOption);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		listener = null;
	}

	@Override
	public void onResume()
	{
		mapView.onResume();
		super.onResume();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
		mapView.onLowMemory();
	}

	private void setTabsEnabled(boolean enabled)
	{
		// Asks the host to enable or disable its tabs; TAB carries fromTab, unlike
		// sendTabNavigation, which sends this fragment's own tab name.
		Bundle bundle = new Bundle();
		bundle.putString("CLI_ACCION", "tabhost");
		bundle.putBoolean("ENABLED", enabled);
		bundle.putString("TAB", fromTab);
		// After onDetach the listener is null and the message is dropped.
		if (listener != null)
			listener.onFragmentInteraction(bundle);
	}

	/**
	 * Runs from onViewCreated; the map is requested last, after addressLabel, which onMapReady
	 * writes to, has been found.
	 */
	private void initViews(View view, Bundle savedInstanceState)
	{
		// Desactivar Tabs
		setTabsEnabled(false);
		RelativeLayout layout = view.findViewById(R.id.lytMapaTituloLayout);
		// The tag on the title layout decides whether btnVolver is looked up as a Button or as an
		// ImageButton, so each layout must set a tag that matches its button type; both branches
		// call navigateBackFromMap.
		String tag = (String) layout.getTag();
		// Crearemos un listener diferente según el tipo de pantalla
		if (tag.equals(getString(R.string.TAG_PANTALLA_GRA)))
		{
			Button volver = view.findViewById(R.id.btnVolver);
			volver.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					navigateBackFromMap();
				}
			});
		}
		else
		{
			ImageButton volver = view.findViewById(R.id.btnVolver);
			volver.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					navigateBackFromMap();
				}
			});
		}

		addressLabel = view.findViewById(R.id.tvSelectorUbicacion);
		addressLabel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Builds parallel label and value lists from addressOptions and preselects the
				// current option; the choice comes back under the tag dialog_datos_mapa_ubicacion.
				int count = 0;
				ArrayList<String> labels = new ArrayList<>();
				ArrayList<String> values = new ArrayList<>();
				for (String option : addressOptions)
				{
					labels.add(option);
					// Values are the list positions as strings, e.g. "0", "1". onSelected
					// parses them back to an index.
					values.add(String.valueOf(count));
					count++;
				}
				RadioSelectionDialog radio = RadioSelectionDialog.newInstance(null, null, null,
						"dialog_datos_mapa_ubicacion", labels, values, Integer.toString(selectedOption), null);
				radio.show(getParentFragmentManager(), "dialog_datos_mapa_ubicacion");
			}
		});
		// Skipped when no client was loaded, leaving the label's layout text.
		if (addressOptions != null)
			addressLabel.setText(addressOptions.get(selectedOption));

		FloatingActionButton changeMap = view.findViewById(R.id.btnMapaCambiarTipo);
		changeMap.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// Order is 1, 2, 3, 4, then back to 1. Nothing happens until onMapReady has stored
				// googleMap.
				if (googleMap != null)
				{
					// Pasar al siguiente tipo de mapa, volviendo al primero tras el cuarto
					if (mapType == 4)
						mapType = 1;
					else
						mapType += 1;

					switch (mapType)
					{
						case 1:
							googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
							break;
						case 2:
							googleMap.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
							break;
						case 3:
							googleMap.setMapType(GoogleMap.MAP_TYPE_TERRAIN);
							break;
						case 4:
							googleMap.setMapType(GoogleMap.MAP_TYPE_HYBRID);
							break;
						default:
							googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
							break;
					}
				}
			}
		});

		mapView = view.findViewById(R.id.mapMapa);
		// mapView.onCreate receives the saved state before getMapAsync, which later calls
		// onMapReady on the main thread.
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(this);
	}

	/**
	 * Sends the client and address ids back to the tab that opened the map; a null or unrecognized
	 * fromTab sends nothing and the user stays on the map. cliente and address must be loaded.
	 */
	private void navigateBackFromMap()
	{
		Bundle bundle = new Bundle();
		bundle.putInt("CLIENTE", cliente.getId());
		bundle.putInt("DOMICILIO", address.getAddressId());
		if (fromTab != null)
		{
			switch (fromTab)
			{
				case "tab_datos_container":
					bundle.putString("CLI_ACCION", "volver_datos_mapa");
					sendTabNavigation(bundle);
					break;
				case "tab_domicilios_container":
					bundle.putString("CLI_ACCION", "volver_domicilios_mapa");
					sendTabNavigation(bundle);
					break;
			}
		}
	}

	@Override
	public void onMapReady(GoogleMap googleMap)
	{
		// Stored first so the map-type button and locateAddress can use it.
		this.googleMap = googleMap;
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		googleMap.getUiSettings().setZoomControlsEnabled(true);

		// Location is requested only when both fine and coarse permissions are missing; either one
		// alone turns on the my-location layer and button.
		if (androidx.core.content.ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
				!= PackageManager.PERMISSION_GRANTED && androidx.core.content.ContextCompat.checkSelfPermission(getContext(),
				Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)
		{
			this.googleMap.setMyLocationEnabled(false);
			googleMap.getUiSettings().setMyLocationButtonEnabled(false);
			// If every requested permission is granted, the launcher calls getMapAsync again, so
			// this method runs a second time, takes the else branch and locates the address again.
			PermissionHelper.requestLocationPermission(getActivity(), permissionLauncher);
		}
		else
		{
			this.googleMap.setMyLocationEnabled(true);
			googleMap.getUiSettings().setMyLocationButtonEnabled(true);
		}

		googleMap.setOnMapClickListener(this);
		googleMap.setOnMarkerClickListener(this);
		try
		{
			// A failure here is only printed; map setup continues.
			MapsInitializer.initialize(getContext());
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		// This relies on a client having been loaded in onCreate, since addressOptions and address are
		// used here without a null check.
		locateAddress(selectedOption);
		addressLabel.setText(addressOptions.get(selectedOption));
	}

	/**
	 * Centers the map on one addressOptions index. Index 0 geocodes the address text and falls
	 * back to coarser parts; any other index marks the stored latitude and longitude.
	 */
	private void locateAddress(int options)
	{
		// Stored even when googleMap is still null, so the later onMapReady call locates the same option.
		selectedOption = options;
		if (googleMap != null)
		{
			double lat = 0, longi = 0;
			boolean locationFound = true;
			String type = null;
			if (options == 0)
			{
				// Buscar en función de la dirección, país, ...
				Geocoder coder = new Geocoder(getActivity(), Locale.ENGLISH);
				List<Address> list = new ArrayList<>();
				try
				{
					// Primero intentamos buscar con todos los campos
					if ((address.getStreet() != null && !address.getStreet().isEmpty()) || (address.getTown() != null && !address.getTown().isEmpty())
							|| (address.getProvince() != null && !address.getProvince().isEmpty()) || (address.getPostalCode() != null
							&& !address.getPostalCode().isEmpty()))
					{
						try
						{
							// Joins street, town, province, postal code and country with commas;
							// this runs when any of the first four is non-empty. Errors are only
							// printed and leave list empty, which sends control to the fallback.
							list = coder.getFromLocationName(address.getStreet() + ", " + address.getTown() + ", " +
									address.getProvince() + ", " + address.getPostalCode() + ", " + address.getCountryName(), 1);
						}
						catch (IllegalArgumentException | IOException e)
						{
							e.printStackTrace();
						}
					}
					// First match wins; locationFound stays true, so a marker is placed at zoom
					// 15.
					if (list != null && list.size() > 0)
					{
						lat = list.get(0).getLatitude();
						longi = list.get(0).getLongitude();
					}
					else
					{
						// Segundo intentamos buscar hasta el nivel de Población
						if ((address.getTown() != null && !address.getTown().isEmpty()) || (address.getProvince() != null && !address.getProvince().isEmpty())
								|| (address.getPostalCode() != null && !address.getPostalCode().isEmpty()) || (address.getCountryName() != null && !address.getCountryName().isEmpty()))
						{
							// Tries town with province and country, then province with country,
							// then postal code with country, then country alone, stopping at the
							// first match; type records which one hit and later sets the zoom.
							// Example: empty town and a province that geocodes gives type
							// provincia and zoom 10.
							boolean searching = true;
							for (int i = 0; i < 4; i++)
							{
								if (!searching)
									break;
								switch (i)
								{
									case 0: // POBLACION
										if (address.getTown() != null && !address.getTown().isEmpty())
										{
											list = coder.getFromLocationName(address.getTown() + ", " + address.getProvince() + ", " + address.getCountryName(), 1);
											if (list != null && list.size() > 0)
											{
												lat = list.get(0).getLatitude();
												longi = list.get(0).getLongitude();
												type = "poblacion";
												searching = false;
											}
										}
										break;
									case 1: // PROVINCIA
										if (address.getProvince() != null && !address.getProvince().isEmpty())
										{
											list = coder.getFromLocationName(address.getProvince() + ", " + address.getCountryName(), 1);
											if (list != null && list.size() > 0)
											{
												lat = list.get(0).getLatitude();
												longi = list.get(0).getLongitude();
												type = "provincia";
												searching = false;
											}
										}
										break;
									case 2: // CODIGO POSTAL
										if (address.getPostalCode() != null && !address.getPostalCode().isEmpty())
										{
											list = coder.getFromLocationName(address.getPostalCode() + ", " + address.getCountryName(), 1);
											if (list != null && list.size() > 0)
											{
												lat = list.get(0).getLatitude();
												longi = list.get(0).getLongitude();
												type = "codpostal";
												searching = false;
											}
										}
										break;
									case 3: // PAIS
										if (address.getCountryName() != null && !address.getCountryName().isEmpty())
										{
											list = coder.getFromLocationName(address.getCountryName(), 1);
											if (list != null && list.size() > 0)
											{
												lat = list.get(0).getLatitude();
												longi = list.get(0).getLongitude();
												type = "pais";
												searching = false;
											}
										}
										break;
									default:
										break;
								}
							}
						}
						else
						{
							// Nothing to search: the map centers on 0,0 at zoom 5.
							lat = 0;
							longi = 0;
						}
						// Sin la dirección exacta se centra el mapa sin marcador
						Toast.makeText(getActivity(), getString(R.string.info_direccion_desconocida),
								Toast.LENGTH_LONG).show();
						// Set for every fallback outcome, a match included, so the fallback never
						// places a marker and the toast appears whenever the full query finds
						// nothing.
						locationFound = false;
					}
				}
				catch (IOException e)
				{
					e.printStackTrace();
					// An IOException from a fallback query lands here, skipping the toast;
					// locationFound is still true, so the stored coordinates get a marker at zoom
					// 15.
					lat = address.getLatitude();
					longi = address.getLongitude();
				}
			}
			else
			{
				// Index 1 and above show the stored coordinates.
				lat = address.getLatitude();
				longi = address.getLongitude();
				locationFound = true;
			}

			// Clear all markers
			LatLng latLng = new LatLng(lat, longi);
			// Removes the previous marker, so only the current location is marked.
			googleMap.clear();

			if (locationFound)
			{
				googleMap.addMarker(new MarkerOptions()
						.position(latLng)
						.title(address.getName()));
				googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
			}
			else
			{
				// type is null when the fallback found nothing or never ran; lat and long are then
				// 0 and the zoom is 5.
				if (type != null)
				{
					switch (type)
					{
						case "poblacion":
							googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 15));
							break;
						case "codpostal":
						case "provincia":
							googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 10));
							break;
						case "pais":
							googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 5));
							break;
						default:
							break;
					}
				}
				else
					googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 5));
			}
		}
	}

	/**
	 * Needs address set. A null street or town is dropped together with its comma and a null
	 * province becomes empty; for example, street null, town T and province P give "T, P". The GPS
	 * option is added only when at least one coordinate is non-zero, so the list has one or two
	 * entries.
	 */
	private List<String> buildAddressOptions()
	{
		String direccion = address.getStreet() == null ? "" : address.getStreet() + ", ";
		String poblacion = address.getTown() == null ? "" : address.getTown() + ", ";
		String provincia = address.getProvince() == null ? "" : address.getProvince();

		List<String> options = new ArrayList<>();
		options.add(direccion + poblacion + provincia);
		if (address.getLatitude() != 0 || address.getLongitude() != 0)
			options.add(String.format(getString(R.string.format_gps_latlong), address.getLatitude(), address.getLongitude()));

		return options;
	}

	@Override
	public boolean onMarkerClick(Marker marker)
	{
		// Keeps the marker position for the menu handlers before the dialog opens.
		selectedLatLng = marker.getPosition();

		OptionListDialog dialog = OptionListDialog.newInstance("Lat. " + selectedLatLng.latitude +
						" / Long. " + selectedLatLng.longitude, "dialog_menu_coordenadas",
				getResources().getStringArray(R.array.opciones_mapa), fromTab);
		// Choices here use the onCoordinatesMenuSelected numbering, not the numbering of this
		// fragment's own onOptionSelected.
		dialog.setListener(new OptionListDialog.OptionListener()
		{
			@Override
			public void onOptionSelected(String tag, int position, String id, String value, String aux)
			{
				onCoordinatesMenuSelected(tag, position, value, aux);
			}
		});
		dialog.show(getActivity().getSupportFragmentManager(), "dialog_menu_coordenadas");
		// Returning false lets the map also run its default marker behavior, centering the camera
		// and opening the info window.
		return false;
	}

	@Override
	public void onOptionSelected(String tag, int position, String id, String value, String aux)
	{
		// Positions here are 0 save GPS and 1 route. The dialogs opened in onMarkerClick and onMapClick are wired to
		// onCoordinatesMenuSelected instead, where 0 captures the address and the rest shift by
		// one.
		if (tag.equals("dialog_menu_coordenadas"))
		{
			switch (position)
			{
				case 0: // GUARDAR COMO GPS DEL CLIENTE/DOMICILIO
					repository.open();
					// An address id of 0 stores the point on the client record; otherwise it goes
					// to the address through updateAmounts. Each save also records a note with the
					// client id and either the client code or the address id.
					if (address.getAddressId() == 0)
					{
						repository.setClientLocation(cliente.getId(), selectedLatLng.latitude, selectedLatLng.longitude);
						repository.insertNotes(Calendar.getInstance(), "GPS_CLIENTE",
								Calendar.getInstance(), "G", Integer.toString(cliente.getId()),
								Integer.toString(cliente.getCode()));
					}
					else
					{
						repository.updateAmounts(cliente.getId(), address.getAddressId(), selectedLatLng.latitude, selectedLatLng.longitude);
						repository.insertNotes(Calendar.getInstance(), "GPS_DOMICILIO",
								Calendar.getInstance(), "G", Integer.toString(cliente.getId()),
								Integer.toString(address.getAddressId()));
					}
					repository.close();
					break;
				case 1: // PLANIFICAR RUTA
					// Create a Uri from an intent string. Use the result to create an Intent.
					Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + selectedLatLng.latitude + "," + selectedLatLng.longitude
							+ " (" + cliente.getName() + ")");

					// Create an Intent from gmmIntentUri. Set the action to ACTION_VIEW
					Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);

					// Attempt to start an activity that can handle the Intent
					startActivity(mapIntent);
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Acts on selectedLatLng, which the map and marker taps set before opening the menu; only tag
	 * and position are read.
	 */
	public void onCoordinatesMenuSelected(String tag, int position, String id, String value)
	{
		if (tag.equals("dialog_menu_coordenadas"))
		{
			switch (position)
			{
				case 0: // CAPTURAR DIRECCION
					Geocoder geocoder = new Geocoder(getActivity(), Locale.ENGLISH);
					try
					{
						// Reverse-geocodes to one result; with no result or an IOException nothing
						// is changed or saved.
						List<Address> list = geocoder.getFromLocation(selectedLatLng.latitude, selectedLatLng.longitude, 1);
						if (list != null && list.size() > 0)
						{
							// The street is the thoroughfare plus its number when both exist; a
							// missing thoroughfare gives an empty street and drops the number.
							String direccion = list.get(0).getThoroughfare();
							if (direccion == null)
								direccion = "";
							else
							{
								String subThoroughfare = list.get(0).getSubThoroughfare();
								if (subThoroughfare != null)
									direccion = direccion + " " + subThoroughfare;
							}
							String poblacion = list.get(0).getLocality();
							String provincia = list.get(0).getSubAdminArea();
							String codPostal = list.get(0).getPostalCode();
							String pais = list.get(0).getCountryName();

							// The address object is changed in memory first; the country is
							// replaced only when findCountryByName matches the geocoded country
							// name, and otherwise the old country stays.
							address.setStreet(direccion);
							address.setTown(poblacion);
							address.setProvince(provincia);
							address.setPostalCode(codPostal);

							repository.open();
							Country country = repository.findCountryByName(pais);
							if (country != null)
							{
								address.setCountryCode(country.getCode());
								address.setCountryName(country.getName());
							}
							address.setLatitude(selectedLatLng.latitude);
							address.setLongitude(selectedLatLng.longitude);

							if (address.getAddressId() == 0)
							{
								// Main address: the client record is updated, a CLIENTES note is
								// logged and the host is asked to refresh the client.
								repository.updateClientAddress(cliente.getId(), address.getStreet(), address.getStreet2(),
										address.getTown(), null, address.getProvince(), address.getPostalCode(),
										address.getCountryCode(), address.getCountryName(), address.getLatitude(),
										address.getLongitude());
								repository.insertNotes(Calendar.getInstance(), "CLIENTES",
										Calendar.getInstance(), "G", Integer.toString(cliente.getId()),
										Integer.toString(cliente.getCode()));

								Bundle bundleNav = new Bundle();
								bundleNav.putInt("CLIENTE", cliente.getId());
								bundleNav.putString("CLI_ACCION", "cliente_actualizar");
								sendTabNavigation(bundleNav);
							}
							else
							{
								// A separate address is passed to removeEntry and logged under
								// DOMICILIOS.
								repository.removeEntry(address);
								repository.insertNotes(Calendar.getInstance(), "DOMICILIOS",
										Calendar.getInstance(), "G", Integer.toString(cliente.getId()),
										Integer.toString(address.getAddressId()));
							}
							repository.close();

							// The label shows the rebuilt text option, but selectedOption and the
							// map are left as they were.
							addressOptions = buildAddressOptions();
							addressLabel.setText(addressOptions.get(0));
						}
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					break;
				case 1: // GUARDAR COMO GPS DEL CLIENTE/DOMICILIO
					// Same save as choice 0 in onOptionSelected, followed here by updating the
					// in-memory address and the label.
					repository.open();
					if (address.getAddressId() == 0)
					{
						repository.setClientLocation(cliente.getId(), selectedLatLng.latitude, selectedLatLng.longitude);
						repository.insertNotes(Calendar.getInstance(), "GPS_CLIENTE",
								Calendar.getInstance(), "G", Integer.toString(cliente.getId()),
								Integer.toString(cliente.getCode()));
					}
					else
					{
						repository.updateAmounts(cliente.getId(), address.getAddressId(), selectedLatLng.latitude, selectedLatLng.longitude);
						repository.insertNotes(Calendar.getInstance(), "GPS_DOMICILIO",
								Calendar.getInstance(), "G", Integer.toString(cliente.getId()),
								Integer.toString(address.getAddressId()));
					}
					repository.close();
					// Copied into address after the save so that buildAddressOptions adds or
					// refreshes the GPS option; a point at exactly 0,0 gives no second option, and
					// the label keeps its text.
					address.setLatitude(selectedLatLng.latitude);
					address.setLongitude(selectedLatLng.longitude);

					addressOptions = buildAddressOptions();
					if (addressOptions.size() > 1)
						addressLabel.setText(addressOptions.get(1));
					LogReporter.logInfo("FrgClienteMapa", "Actualizar adaptador mapa");
					break;
				case 2: // PLANIFICAR RUTA
					// A failure to start the activity here is caught and shown as a generic error
					// toast.
					try
					{
						// Create a Uri from an intent string. Use the result to create an Intent.
						Uri gmmIntentUri = Uri.parse("geo:0,0?q=" + selectedLatLng.latitude + "," + selectedLatLng.longitude
								+ " (" + cliente.getName() + ")");
						Intent mapIntent = new Intent(Intent.ACTION_VIEW, gmmIntentUri);
						startActivity(mapIntent);
					}
					catch (Exception e)
					{
						e.printStackTrace();
						Toast.makeText(getActivity(), getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Abrir diálogo con la información la latitud y longitud donde se a pulsado el mapa
	 *
	 * @param latLng Localización GPS donde se a pulsado
	 */
	@Override
	public void onMapClick(LatLng latLng)
	{
		// Stored first, since the dialog's handlers read selectedLatLng.
		selectedLatLng = latLng;
		String title = "Lat. " + latLng.latitude + " / Long. " + latLng.longitude;

		// Intentar convertir las coordenadas en una dirección
		Geocoder geocoder = new Geocoder(getActivity(), Locale.ENGLISH);
		try
		{
			// The title becomes street, town and province from one reverse-geocoded match, with
			// missing parts as empty text; with no match or an IOException it stays as the raw
			// coordinates.
			List<Address> list = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
			if (list != null && list.size() > 0)
			{
				String direccion = list.get(0).getThoroughfare();
				if (direccion == null)
					direccion = "";
				else
				{
					String num = list.get(0).getSubThoroughfare();
					if (num != null)
						direccion = direccion + " " + num;
				}
				String poblacion = list.get(0).getLocality();
				if (poblacion == null)
					poblacion = "";
				String provincia = list.get(0).getSubAdminArea();
				if (provincia == null)
					provincia = "";
				title = direccion + ", " + poblacion + ", " + provincia;
			}
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}

		OptionListDialog dialog = OptionListDialog.newInstance(title, "dialog_menu_coordenadas",
				getResources().getStringArray(R.array.opciones_mapa), fromTab);
		dialog.setListener(new OptionListDialog.OptionListener()
		{
			@Override
			public void onOptionSelected(String tag, int position, String id, String value, String aux)
			{
				onCoordinatesMenuSelected(tag, position, value, aux);
			}
		});
		dialog.show(getActivity().getSupportFragmentManager(), "dialog_menu_coordenadas");
	}

	/**
	 * Handles the location choice from the address label dialog: the label is updated and the map
	 * re-centered for the chosen index.
	 */
	public void onSelected(String tag, String id, String value)
	{
		if (tag.equals("dialog_datos_mapa_ubicacion"))
		{
			int position = Integer.parseInt(id);
			if (addressOptions != null && addressOptions.size() > 0)
				addressLabel.setText(addressOptions.get(position));
			// locateAddress also stores the index, so it survives a map reload and is written to
			// the saved state.
			locateAddress(position);
		}
	}

	private void sendTabNavigation(Bundle bundle)
	{
		// Overwrites any TAB value with this fragment's own tab name before handing the bundle to
		// the host; after onDetach the bundle is dropped.
		bundle.putString("TAB", "tab_cliente_mapa");
		if (listener != null)
			listener.onFragmentInteraction(bundle);
	}
}
