/*
 * Shows one of four company information screens picked by the "text_type" extra: the legal notice,
 * privacy policy or decree as plain text, or the full company data card with a map. onCreate reads
 * the type (from saved state when the activity is being recreated) and calls showTextContent. Only
 * the "datos" path goes on to bindCompanyData and initMap, which creates the MapView. The map
 * position is resolved on a worker thread and handed back through a TaskCompletionSource. Because
 * mapView stays null on the three text screens, every lifecycle override null-checks it before
 * forwarding to the map.
 */
package es.brasalor.mobile.settings.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.Bundle;
import android.util.Pair;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import app.location.LocationTrackerManager;
import app.prefs.AppSettings;
import app.util.LocaleUtils;
import app.util.TextValidator;

import es.brasalor.mobile.R;

import java.util.List;
import java.util.Locale;

public class EmpresaInfoActivity extends androidx.appcompat.app.AppCompatActivity
{
	/**
	 * Settings singleton that supplies every company value shown here; it is read again at each
	 * use, so listeners see the current values.
	 */
	private AppSettings 	empresa;
	/**
	 * Null unless the "datos" screen was built; the lifecycle forwarding depends on that.
	 */
	private MapView			mapView;
	/**
	 * Set only once the map is ready; showMapLocation relies on that and is only called from that
	 * callback.
	 */
	private GoogleMap 		googleMap;
	/**
	 * One of "legal", "privacidad", "decreto" or "datos"; it chooses the title and which views are
	 * visible.
	 */
	private String       	textType;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(es.brasalor.mobile.R.layout.activity_empresa_info);

		empresa = AppSettings.getInstance(this);

		// Saved state takes priority so a recreated activity keeps the screen it showed, even if
		// the intent extra would say otherwise.
		if (savedInstanceState != null)
			textType = savedInstanceState.getString("text_type");
		else
			textType = getIntent().getStringExtra("text_type");

		showTextContent(savedInstanceState);
	}
	@Override protected void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saved under the same key that onCreate reads back. The map view writes its own state
		// into the same bundle below.
		outState.putString("text_type", textType);

		if (mapView != null)
			mapView.onSaveInstanceState(outState);
	}

	// ===================== CONTENIDO SEGÚN TIPO =====================
	private void showTextContent(Bundle savedInstanceState)
	{
		TextView 	textView 			= findViewById(R.id.tvEmpresaInfo);
		Toolbar 	toolbar 			= findViewById(R.id.toolbar);

		// Each text case shows the stored text if it is non-empty, or else a formatted "no info"
		// message built from the company name and the section title. A value outside the four
		// cases leaves the title and the view visibility as the layout defines them.
		switch (textType)
		{
			case "legal":

				toolbar.setTitle(getString(es.brasalor.mobile.R.string.pref_empresa_legal_titulo));

				if (empresa.getCompanyLegalNotice() != null && !empresa.getCompanyLegalNotice().isEmpty())
					textView.setText(empresa.getCompanyLegalNotice());
				else
					textView.setText(String.format(getString(es.brasalor.mobile.R.string.format_legal_noinfo),
							empresa.getCompanyName(), getString(es.brasalor.mobile.R.string.pref_empresa_legal_titulo)));

				textView.setVisibility(View.VISIBLE);
				findViewById(R.id.lytEmpresaDatos).setVisibility(View.GONE);

				break;

			case "privacidad":

				toolbar.setTitle(getString(es.brasalor.mobile.R.string.pref_empresa_privacidad_titulo));

				if (empresa.getCompanyPrivacy() != null && !empresa.getCompanyPrivacy().isEmpty())
					textView.setText(empresa.getCompanyPrivacy());
				else
					textView.setText(String.format(getString(es.brasalor.mobile.R.string.format_legal_noinfo),
							empresa.getCompanyName(), getString(es.brasalor.mobile.R.string.pref_empresa_privacidad_titulo)));

				textView.setVisibility(View.VISIBLE);
				findViewById(R.id.lytEmpresaDatos).setVisibility(View.GONE);

				break;

			case "decreto":

				toolbar.setTitle(getString(es.brasalor.mobile.R.string.pref_empresa_decreto_titulo));

				if (empresa.getCompanyDecree() != null && !empresa.getCompanyDecree().isEmpty())
					textView.setText(empresa.getCompanyDecree());
				else
					textView.setText(String.format(getString(es.brasalor.mobile.R.string.format_legal_noinfo),
							empresa.getCompanyName(), getString(es.brasalor.mobile.R.string.pref_empresa_decreto_titulo)));

				textView.setVisibility(View.VISIBLE);
				findViewById(R.id.lytEmpresaDatos).setVisibility(View.GONE);

				break;

			case "datos":

				toolbar.setTitle(getString(es.brasalor.mobile.R.string.pref_empresa_datos_titulo));
				// Fields are bound before the data layout is made visible; this call also creates
				// the map.
				bindCompanyData(savedInstanceState);
				textView.setVisibility(View.GONE);
				findViewById(R.id.lytEmpresaDatos).setVisibility(View.VISIBLE);

				break;
		}

		// The toolbar is installed after its title is set. The up arrow it shows is handled in
		// onOptionsItemSelected.
		setSupportActionBar(toolbar);

		androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();

		if (actionBar != null)
		{
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override public void onResume()
	{
		super.onResume();

		if (mapView != null)
			mapView.onResume();
	}
	@Override public void onPause()
	{
		super.onPause();

		if (mapView != null)
			mapView.onPause();
	}
	@Override public void onDestroy()
	{
		super.onDestroy();

		if (mapView != null)
			mapView.onDestroy();
	}
	@Override public void onLowMemory()
	{
		super.onLowMemory();

		if (mapView != null)
			mapView.onLowMemory();
	}

	@Override public boolean onOptionsItemSelected(MenuItem item)
	{
		// The toolbar up arrow behaves like the back button rather than going to a parent
		// activity.
		if (item.getItemId() == android.R.id.home)
		{
			onBackPressed();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	private void initMap(Bundle savedInstanceState)
	{
		mapView = findViewById(R.id.mapEmpresa);
		// MapView needs onCreate, given the same saved bundle, before getMapAsync. After that the
		// lifecycle overrides keep forwarding resume, pause, destroy and low-memory calls.
		mapView.onCreate(savedInstanceState);
		mapView.getMapAsync(new OnMapReadyCallback()
		{
			@Override public void onMapReady(GoogleMap googleMap)
			{
				EmpresaInfoActivity.this.googleMap = googleMap;
				EmpresaInfoActivity.this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				EmpresaInfoActivity.this.googleMap.getUiSettings().setZoomControlsEnabled(true);
				EmpresaInfoActivity.this.googleMap.getUiSettings().setMapToolbarEnabled(false);
				// The map is a fixed preview: the zoom buttons work, but panning and other
				// gestures are off, and the toolbar that opens the maps app is hidden.
				EmpresaInfoActivity.this.googleMap.getUiSettings().setAllGesturesEnabled(false);

				// Mi ubicacion solo con permisos de localizacion y GPS activo
				boolean isTrackerEnabled = ContextCompat.checkSelfPermission(EmpresaInfoActivity.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				                         ContextCompat.checkSelfPermission(EmpresaInfoActivity.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				                         LocationTrackerManager.isGpsEnabled(EmpresaInfoActivity.this);

				// Enabling the my-location layer without the location permissions raises a
				// SecurityException, so it is enabled only when both permissions are granted and
				// GPS is on.
				googleMap.setMyLocationEnabled(isTrackerEnabled);

                 try
                 {
	                 MapsInitializer.initialize(EmpresaInfoActivity.this);

					 try
					 {
						 // If positioning fails here, a "no map" label is shown in place of a
						 // location.
						 showMapLocation();
					 }
					 catch (Exception ee)
					 {
						 //----- Mostramos la informacion de que no hay mapa
						 findViewById(R.id.tvEmpresaSinMapa).setVisibility(View.VISIBLE);
					 }

                 }
                 catch (Exception ex)
                 {
	                 ex.printStackTrace();
                 }
			}
		});
	}
	/**
	 * Clears any earlier markers, then resolves the position off the main thread, because Geocoder
	 * lookups can block. The result comes back as a pair of position and a flag that says whether
	 * it is an exact pin.
	 */
	private void showMapLocation()
	{
		googleMap.clear();

		TaskCompletionSource<Pair<LatLng, Boolean>> source = new TaskCompletionSource<>();

		new Thread(() -> resolveLocation(source)).start();

		// A Task listener added without an executor runs on the main thread, so it can touch the
		// map and views directly.
		source.getTask().addOnCompleteListener(new OnCompleteListener<Pair<LatLng, Boolean>>()
		{
			@Override public void onComplete(Task<Pair<LatLng, Boolean>> task)
			{
				Pair<LatLng, Boolean> result = task.getResult();
				LatLng 	position 	= result.first;
				boolean 	realPin 	= result.second;

				if (position != null)
				{
					// A marker is drawn only for exact coordinates or a full-address match. A
					// fallback match (town, province and so on) just centres the camera at zoom 15
					// with no pin.
					if (realPin)
						googleMap.addMarker(new MarkerOptions().position(position));

					googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(position, 15f));
				}
				else
				{
					findViewById(R.id.tvEmpresaSinMapa).setVisibility(View.VISIBLE);
				}
			}
		});
	}
	/**
	 * Runs on a worker thread and always finishes by setting a result on the source. Stored
	 * coordinates are used as they are, unless either value is 0. In that case the code geocodes
	 * the full address and, if nothing is found, tries broader queries in turn. position stays
	 * null if every lookup is empty or an exception is thrown before a match.
	 */
	private void resolveLocation(TaskCompletionSource<Pair<LatLng, Boolean>> source)
	{
        LatLng  position;
        Geocoder geocoder;
        boolean  realPin;

		// A value of exactly 0 in either coordinate counts as "not configured", so geocoding is
		// used in its place.
		if (empresa.getCompanyLatitude() == 0 || empresa.getCompanyLongitude() == 0)
		{
			// Used twice: as the maximum result count passed to Geocoder (1), and as a stop flag
			// that drops to 0 once a fallback query has matched.
			int resultado = 1;
			realPin 	  = true;
			position 	  = null;
			geocoder 	  = new Geocoder(this, Locale.ENGLISH);

			try
			{
				List<Address> list = geocoder.getFromLocationName(
						empresa.getCompanyName() + ", " +
								empresa.getCompanyAddress() + ", " +
								empresa.getCompanyTown() + ", " +
								empresa.getCompanyProvince() + ", " +
								empresa.getCompanyPostalCode() + ", " +
								empresa.getCompanyCountry(), resultado);

				if (list.size() > 0)
				{
					Address location = list.get(0);
					position = new LatLng(location.getLatitude(), location.getLongitude() );
				}
				else
				{
					// Example: the full address finds nothing, but the query for town, province
					// and country matches at i=0. resultado becomes 0, so at i=1 the loop breaks,
					// and the town centre is returned with realPin false.
					for (int i = 0; i < 4; i++)
					{
						if (resultado == 0)
							break;

						// Sino encontramos localizacion exacta, buscamos por:  1-Poblacion, 2-Provincia, 3-Codigo postal, 4-Pais
						realPin = false;

						switch (i)
						{
							case 0:
								// Poblacion
								list = geocoder.getFromLocationName(empresa.getCompanyTown() + ", " + empresa.getCompanyProvince() + ", " + empresa.getCompanyCountry(), resultado);
								break;

							case 1:
								// Provincia
								list = geocoder.getFromLocationName(empresa.getCompanyProvince() + ", " + empresa.getCompanyCountry(), resultado);
								break;

							case 2:
								// Codigo postal
								list = geocoder.getFromLocationName(empresa.getCompanyPostalCode() + ", " + empresa.getCompanyCountry(), resultado);
								break;

							case 3:
								// Pais
								list = geocoder.getFromLocationName(empresa.getCompanyCountry(), resultado);
								break;
						}

						if (list.size() > 0)
						{
							resultado = 0;
							position  = new LatLng(list.get(0).getLatitude(), list.get(0).getLongitude());
						}
					}
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
				// Any lookup failure downgrades the pin. position keeps whatever a query set
				// before the failure, which may still be null.
				realPin = false;
			}
		}
		else
		{
			realPin  = true;
			position = new LatLng(empresa.getCompanyLatitude(), empresa.getCompanyLongitude() );
		}

		source.setResult( Pair.create(position, realPin) );
	}
	/**
	 * Fills each text field only when its value is non-empty, so empty values keep the layout's
	 * default text. Action buttons are revealed next to filled phone, fax and email fields. The
	 * map is initialised last.
	 */
	private void bindCompanyData(Bundle savedInstanceState)
	{
		if (empresa.getCompanyName() != null && !empresa.getCompanyName().isEmpty())
			((TextView) findViewById(R.id.tvEmpresaNombre)).setText(empresa.getCompanyName());

		if (empresa.getCompanyBrand() != null && !empresa.getCompanyBrand().isEmpty())
			((TextView) findViewById(R.id.tvEmpresaMarca)).setText(empresa.getCompanyBrand());

		if (empresa.getCompanyTaxId() != null && !empresa.getCompanyTaxId().isEmpty())
			((TextView) findViewById(R.id.tvEmpresaCIF)).setText(empresa.getCompanyTaxId());

		if (empresa.getCompanyPrefix() != null && !empresa.getCompanyPrefix().isEmpty())
			((TextView) findViewById(R.id.tvEmpresaContactoPrefijo)).setText(empresa.getCompanyPrefix());

		if (empresa.getCompanyPhone1() != null && !empresa.getCompanyPhone1().isEmpty())
		{
			((TextView) findViewById(R.id.tvEmpresaContactoTelefono1)).setText(empresa.getCompanyPhone1());

			// Dial buttons appear only on devices with telephony. ACTION_DIAL opens the dialer
			// with the number filled in and does not place the call.
			if (LocaleUtils.hasSystemFeature(this, PackageManager.FEATURE_TELEPHONY))
			{
				ImageButton boton = findViewById(R.id.btnEmpresaContactoTelefono1);
				boton.setVisibility(View.VISIBLE);
				boton.setOnClickListener(new View.OnClickListener()
				{
					@Override public void onClick(View v)
					{
						try
						{
							Intent callIntent = new Intent(Intent.ACTION_DIAL);
							// The URI joins prefix and number with a space. For example, prefix
							// "+34" and phone "600111222" give "tel:+34 600111222".
							callIntent.setData(Uri.parse("tel:" + empresa.getCompanyPrefix() + " " + empresa.getCompanyPhone1()));
							startActivity(callIntent);
						}
						catch (ActivityNotFoundException activityException)
						{
							activityException.printStackTrace();
						}
					}
				});
			}
		}

		if (empresa.getCompanyPhone2() != null && !empresa.getCompanyPhone2().isEmpty())
		{
			((TextView) findViewById(R.id.tvEmpresaContactoTelefono2)).setText(empresa.getCompanyPhone2());

			if (LocaleUtils.hasSystemFeature(this, PackageManager.FEATURE_TELEPHONY))
			{
				ImageButton boton = findViewById(R.id.btnEmpresaContactoTelefono2);
				boton.setVisibility(View.VISIBLE);
				boton.setOnClickListener(new View.OnClickListener()
				{
					@Override public void onClick(View v)
					{
						try
						{
							Intent callIntent = new Intent(Intent.ACTION_DIAL);
							callIntent.setData(Uri.parse("tel:" + empresa.getCompanyPrefix() + " " + empresa.getCompanyPhone2()));
							startActivity(callIntent);
						}
						catch (ActivityNotFoundException activityException)
						{
							activityException.printStackTrace();
						}
					}
				});
			}
		}

		if (empresa.getCompanyFax() != null && !empresa.getCompanyFax().isEmpty())
		{
			((TextView) findViewById(R.id.tvEmpresaContactoFax)).setText(empresa.getCompanyFax());

			if (LocaleUtils.hasSystemFeature(this, PackageManager.FEATURE_TELEPHONY))
			{
				ImageButton boton = findViewById(R.id.btnEmpresaContactoFax);
				boton.setVisibility(View.VISIBLE);
				boton.setOnClickListener(new View.OnClickListener()
				{
					@Override public void onClick(View v)
					{
						try
						{
							Intent callIntent = new Intent(Intent.ACTION_DIAL);
							callIntent.setData(Uri.parse("tel:" + empresa.getCompanyPrefix() + " " + empresa.getCompanyFax()));
							startActivity(callIntent);
						}
						catch (ActivityNotFoundException activityException)
						{
							activityException.printStackTrace();
						}
					}
				});
			}
		}

		if (empresa.getCompanyEmail() != null && !empresa.getCompanyEmail().isEmpty())
		{
			((TextView) findViewById(R.id.tvEmpresaContactoEmail)).setText(empresa.getCompanyEmail());

			ImageButton boton = findViewById(R.id.btnEmpresaContactoEmail);
			boton.setVisibility(View.VISIBLE);
			boton.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					try
					{
						// The chooser opens only for an address that passes validation. For any
						// other value the tap does nothing.
						if (TextValidator.isValidEmail(empresa.getCompanyEmail()))
						{
							Intent emailIntent = new Intent(Intent.ACTION_SEND);
							emailIntent.setType("text/html");
							emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { empresa.getCompanyEmail() } );
							startActivity(Intent.createChooser(emailIntent, "Enviar correo electr\u00f3nico"));
						}
					}
					catch (android.content.ActivityNotFoundException activityException)
					{
						activityException.printStackTrace();
					}
				}
			});
		}

		if (empresa.getCompanyAddress() != null && !empresa.getCompanyAddress().isEmpty())
			((TextView) findViewById(R.id.tvEmpresaDireccionCalle)).setText(empresa.getCompanyAddress());

		if (empresa.getCompanyTown() != null && !empresa.getCompanyTown().isEmpty())
			((TextView) findViewById(R.id.tvEmpresaDireccionPoblacion)).setText(empresa.getCompanyTown());

		if (empresa.getCompanyProvince() != null && !empresa.getCompanyProvince().isEmpty())
			((TextView) findViewById(R.id.tvEmpresaDireccionProvincia)).setText(empresa.getCompanyProvince());

		if (empresa.getCompanyPostalCode() != null && !empresa.getCompanyPostalCode().isEmpty())
			((TextView) findViewById(R.id.tvEmpresaDireccionCodpostal)).setText(empresa.getCompanyPostalCode());

		if (empresa.getCompanyCountry() != null && !empresa.getCompanyCountry().isEmpty())
			((TextView) findViewById(R.id.tvEmpresaDireccionPais)).setText(empresa.getCompanyCountry());

		// Coordinates equal to 0 are treated as unset, in line with resolveLocation, and keep the
		// layout text.
		if (empresa.getCompanyLatitude() != 0)
			((TextView) findViewById(R.id.tvEmpresaUbicacionLatitudLabel)).setText(String.valueOf(empresa.getCompanyLatitude()));

		if (empresa.getCompanyLongitude() != 0)
			((TextView) findViewById(R.id.tvEmpresaUbicacionLongitudLabel)).setText(String.valueOf(empresa.getCompanyLongitude()));

		// Sets the listeners on all three dial buttons again, this time without checking whether
		// the numbers are filled. setOnClickListener replaces any earlier listener. Visibility is
		// not changed here, so buttons for empty fields keep their layout visibility.
		if (LocaleUtils.hasSystemFeature(this, PackageManager.FEATURE_TELEPHONY))
		{
			ImageButton botonTelefono1 = findViewById(R.id.btnEmpresaContactoTelefono1);
			ImageButton botonTelefono2 = findViewById(R.id.btnEmpresaContactoTelefono2);
			ImageButton botonFax 	   = findViewById(R.id.btnEmpresaContactoFax);

			botonTelefono1.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					try
					{
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						callIntent.setData(Uri.parse("tel:" + empresa.getCompanyPrefix() + " " + empresa.getCompanyPhone1()));
						startActivity(callIntent);
					}
					catch (ActivityNotFoundException activityException)
					{
						activityException.printStackTrace();
					}
				}
			});
			botonTelefono2.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					try
					{
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						callIntent.setData(Uri.parse("tel:" + empresa.getCompanyPrefix() + " " + empresa.getCompanyPhone2()));
						startActivity(callIntent);
					}
					catch (ActivityNotFoundException activityException)
					{
						activityException.printStackTrace();
					}
				}
			});
			botonFax.setOnClickListener(new View.OnClickListener()
			{
				@Override public void onClick(View v)
				{
					try
					{
						Intent callIntent = new Intent(Intent.ACTION_DIAL);
						callIntent.setData(Uri.parse("tel:" + empresa.getCompanyPrefix() + " " + empresa.getCompanyFax()));
						startActivity(callIntent);
					}
					catch (ActivityNotFoundException activityException)
					{
						activityException.printStackTrace();
					}
				}
			});
		}

		// Must come after the views are bound. The map's position is resolved from the same
		// settings values shown above.
		initMap(savedInstanceState);
	}
}
