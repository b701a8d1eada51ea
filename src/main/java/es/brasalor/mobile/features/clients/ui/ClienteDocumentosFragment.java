/*
 * Lists one client's documents in a grid and lets the user change the sort field and direction,
 * open a document, start a new one, or duplicate or credit an existing one from a long-press menu.
 * onCreate copies the filter values from the saved state or the arguments into the filtros bundle.
 * onViewCreated then builds the views, gets the activity-scoped DocumentosViewModel, observes its
 * list and registers the launcher that starts ActDocumento. The view model queries the database on
 * a new thread and posts the result to LiveData, whose observer fills the adapter and hides the
 * progress bar. A return from ActDocumento, a sort change, or a confirmed duplicate or credit
 * reloads the list with the filters the view model holds.
 */
package es.brasalor.mobile.features.clients.ui;

import app.database.DatabaseFacade;
import app.dialog.MenuDialogFragment;
import app.dialog.MessageDialog;
import app.dialog.MessageDialogFragment;
import app.dialog.OptionListDialog;
import app.dialog.RadioSelectionDialog;
import app.document.Document;
import app.listener.FragmentInteractionListener;
import app.prefs.AppSettings;
import types.DocumentTypeProvider;
import app.util.ScreenTools;
import adapter.MenuDialogOption;
import app.clients.Client;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import es.brasalor.mobile.features.docs.ui.ActDocumento;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The host activity must implement FragmentInteractionListener. The arguments carry the client id
 * under CLIENTE and the list filters under the FILTRAR_* keys.
 */
public class ClienteDocumentosFragment extends Fragment
{
	/**
	 * Assigned only in cargarDocumentos, so it is null until the view has been set up; every
	 * reload path depends on it.
	 */
	private DocumentosViewModel viewModel;
	/**
	 * Replaced by a new, empty adapter on each cargarDocumentos call; its rows come only from the
	 * LiveData observer.
	 */
	private ClientDocumentAdapter adapter;
	private FragmentInteractionListener listener;
	/**
	 * Loaded in onCreate and used only as the client for new documents; it stays null when neither
	 * saved state nor arguments exist.
	 */
	private Client cliente;
	private RecyclerView lstDocumentos;
	private TextView tvSinElementos, tvOrdenarPor;
	private ProgressBar pbCargando;
	private AppSettings sesion;
	private DatabaseFacade baseDatos;
	/**
	 * Current filter values under the FILTRAR_* keys; never null after onCreate unless
	 * aplicarFiltros is given null.
	 */
	private Bundle filtros;
	/**
	 * Registered at the end of configurarVista; every ActDocumento launch goes through it so that
	 * returning reloads the list.
	 */
	private ActivityResultLauncher<Intent> launcher;

	/**
	 * Opens ActDocumento to create a document of the given type for the client. For types F and X
	 * it first checks whether the last document of that type has no lines; if so, a dialog lets
	 * the user create anyway, cancel, or open that last document instead.
	 */
	private void abrirDocumentoNuevo(char tipo, int clienteId)
	{
		// Si no aplica: se crea directamente
		boolean puedeCrear = true;

		// Restricción “documento anterior sin líneas” solo aplica a F/X
		if (tipo == 'F' || tipo == 'X')
		{
			// The default fiscal year and the device channel from settings pick the series in
			// which the last document is looked up.
			final int ejercicio = sesion.getDefaultFiscalYear();
			final int canal = sesion.getDeviceChannel();
			final char tipoDoc = tipo;

			// Se comprueba si el último documento de tipo F o X quedó sin líneas
			baseDatos.open();
			Bundle doc = baseDatos.getLastDocumentInfo(ejercicio, canal, tipoDoc);
			baseDatos.close();

			// Creation is deferred to the dialog only when the lookup flags the last document as
			// having no lines; a missing flag reads as false and creation goes ahead directly.
			if (doc.getBoolean("sin_lineas", false))
			{
				int docNumero = doc.getInt("doc_numero", 0);

				baseDatos.open();
				Document ultimoDocumento = baseDatos.getDocument(ejercicio, docNumero, canal, tipoDoc);
				baseDatos.close();

				// Title and message are filled with the type label and the formatted code of that
				// last document, re-read by its number.
				String titulo = String.format(getString(es.brasalor.mobile.R.string.dialog_documento_sinlineas_titulo),
						ultimoDocumento.getTypeLabel(getContext()));
				String mensaje = String.format(getString(es.brasalor.mobile.R.string.dialog_documento_sinlineas_mensaje), ultimoDocumento.getFormattedCode());

				// The lookup bundle is passed as the dialog's data, so the neutral handler reads
				// doc_ejercicio, doc_canal, doc_tipo and doc_numero back from it. The buttons map
				// to create (positive), cancel (negative) and show (neutral).
				MessageDialog mensajeDialog = MessageDialog.newInstance(titulo, mensaje,
						getString(es.brasalor.mobile.R.string.boton_crear),
						getString(es.brasalor.mobile.R.string.boton_cancelar),
						getString(es.brasalor.mobile.R.string.boton_mostrar), doc, "dialog_documento_anterior_sinlineas");

				mensajeDialog.setListener(new MessageDialog.ButtonListener()
				{
					// MOSTRAR ÚLTIMO DOCUMENTO
					@Override
					public void onNeutral(String tag, Bundle data)
					{
						// Without data there is no document key, so nothing is opened.
						if (data == null) return;
						int infoEjercicio = data.getInt("doc_ejercicio");
						int infoCanal = data.getInt("doc_canal");
						char infoTipo = data.getChar("doc_tipo");
						int infoNumero = data.getInt("doc_numero");
						Intent intent = new Intent(getActivity(), ActDocumento.class);
						intent.putExtra("DOC_ACCION", "modificar");
						intent.putExtra("DOC_EJERCICIO", infoEjercicio);
						intent.putExtra("DOC_NUMERO", infoNumero);
						intent.putExtra("DOC_CANAL", infoCanal);
						intent.putExtra("DOC_TIPO", infoTipo);
						launcher.launch(intent);
						getActivity().overridePendingTransition(
								es.brasalor.mobile.R.anim.slide_from_right, es.brasalor.mobile.R.anim.slide_to_left);
					}

					// CREAR NUEVO DOCUMENTO
					@Override
					public void onPositive(String tag, Bundle data)
					{
						// Same extras as the direct creation path below, so both routes open
						// ActDocumento identically.
						Intent intent = new Intent(getActivity(), ActDocumento.class);
						intent.putExtra("DOC_TIPO", tipo);
						intent.putExtra("cliente", clienteId);
						intent.putExtra("DOC_ACCION", "nuevo");
						intent.putExtra("desde", ActCliente.class.toString());
						launcher.launch(intent);
						getActivity().overridePendingTransition(
								es.brasalor.mobile.R.anim.slide_from_right, es.brasalor.mobile.R.anim.slide_to_left);
					}

					@Override
					public void onNegative(String s, Bundle bundle)
					{
						// Cancelar: no hace nada
					}
				});

				mensajeDialog.show(getActivity().getSupportFragmentManager(), "dialog_documento_anterior_sinlineas");
				// Skips the direct creation below; in this branch a document is created only from
				// the dialog's positive button.
				puedeCrear = false;
			}
		}

		if (puedeCrear)
		{
			Intent intent = new Intent(getActivity(), ActDocumento.class);
			intent.putExtra("DOC_TIPO", tipo);
			intent.putExtra("cliente", clienteId);
			intent.putExtra("DOC_ACCION", "nuevo");
			intent.putExtra("desde", ActCliente.class.toString()); // De donde vamos al documento
			launcher.launch(intent);
			getActivity().overridePendingTransition(es.brasalor.mobile.R.anim.slide_from_right, es.brasalor.mobile.R.anim.slide_to_left);
		}
	}

	/**
	 * Binds the views, chooses the column count, starts the first load and wires the sort
	 * controls. The launcher is registered last, after the list is loading.
	 */
	private void configurarVista(View rootView)
	{
		// Color de la barra de orden y filtro
		rootView.findViewById(es.brasalor.mobile.R.id.lytOrdenYFiltro).setBackgroundColor(ContextCompat.getColor(getContext(), es.brasalor.mobile.R.color.secondary_actionbar_background));

		// Se oculta el botón de filtrar
		rootView.findViewById(es.brasalor.mobile.R.id.btnFiltrar).setVisibility(View.GONE);
		lstDocumentos = rootView.findViewById(es.brasalor.mobile.R.id.lstUltimosDocumentos);
		pbCargando = rootView.findViewById(es.brasalor.mobile.R.id.pbCargando);
		tvSinElementos = rootView.findViewById(es.brasalor.mobile.R.id.tvListSinElementos);
		tvOrdenarPor = rootView.findViewById(es.brasalor.mobile.R.id.tvSpnOrdenarPor);
		// Configuramos boton para ASC/DESC
		ImageButton btnOrden = rootView.findViewById(es.brasalor.mobile.R.id.btnAscDesc);

		// The direction icon reflects the stored setting when the view is built, and is then kept
		// in step by the toggle below.
		if (sesion.getDocumentsSort().equals("ASC"))
			btnOrden.setImageDrawable(ContextCompat.getDrawable(getContext(), es.brasalor.mobile.R.drawable.ic_action_sort_by_alpha));
		else
			btnOrden.setImageDrawable(ContextCompat.getDrawable(getContext(), es.brasalor.mobile.R.drawable.ic_action_sort_by_alpha_rev));

		// Número de columnas según el tamaño y la orientación de la pantalla
		RecyclerView.LayoutManager layoutManager;
		// A two-column grid is used only when ScreenTools reports size class 22 together with
		// orientation code 12; any other combination gives one column.
		if (ScreenTools.getScreenSizeClass(getActivity()) == 22 &&
				ScreenTools.getCurrentOrientationCode(getActivity()) == 12)
			layoutManager = new GridLayoutManager(getActivity(), 2);
		else
			layoutManager = new GridLayoutManager(getActivity(), 1);

		lstDocumentos.setLayoutManager(layoutManager);

		cargarDocumentos();

		// Selección del orden
		tvOrdenarPor.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Elegir orden de los documentos
				String[] opciones = getResources().getStringArray(es.brasalor.mobile.R.array.orden_cliente_documentos);
				// The labels array and the values array are matched by index; the dialog returns
				// the chosen value, which reaches onDialogResult under this same tag.
				String[] opcionesValores = getResources().getStringArray(es.brasalor.mobile.R.array.orden_cliente_documentos_valores);
				ArrayList<String> items = new ArrayList<>(Arrays.asList(opciones));
				ArrayList<String> itemsValores = new ArrayList<>(Arrays.asList(opcionesValores));
				String selected = sesion.getDocumentsOrder();

				RadioSelectionDialog selectionDialog = RadioSelectionDialog.newInstance(
						getString(es.brasalor.mobile.R.string.label_orden_elementos),
						null, null, "dialog_orden_documentos_clientes_tab", items, itemsValores, selected, null);
				selectionDialog.show(getParentFragmentManager(), "dialog_orden_documentos_clientes_tab");
			}
		});

		// Only "fecha" and "importe" set the label; any other stored value leaves the text from
		// the layout.
		switch (sesion.getDocumentsOrder())
		{
			case "fecha":
				tvOrdenarPor.setText(getString(es.brasalor.mobile.R.string.valor_orden_fecha_creacion));
				break;
			case "importe":
				tvOrdenarPor.setText(getString(es.brasalor.mobile.R.string.valor_orden_importe));
				break;
		}

		// Configuramos ordenación ASC/DESC
		btnOrden.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				// The current direction is read from settings rather than from the icon, then
				// flipped; for example, ASC becomes DESC and shows the reversed icon.
				if (sesion.getDocumentsSort().equals("ASC"))
				{
					// Invertimos el sentido
					btnOrden.setImageDrawable(ContextCompat.getDrawable(getContext(), es.brasalor.mobile.R.drawable.ic_action_sort_by_alpha_rev));
					sesion.setDocumentsSort("DESC");
				}
				else
				{
					btnOrden.setImageDrawable(ContextCompat.getDrawable(getContext(), es.brasalor.mobile.R.drawable.ic_action_sort_by_alpha));
					sesion.setDocumentsSort("ASC");
				}
				// The new direction is saved before cambiarSentido reads it back, so the view
				// model receives the value just set.
				sesion.resetPreferences();
				cambiarSentido(sesion.getDocumentsSort());
			}
		});

		registrarResultado();
	}

	private void registrarResultado()
	{
		// The callback ignores the result code: any return from ActDocumento reloads the list with
		// the filters already held by the view model.
		launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>()
		{
			@Override
			public void onActivityResult(ActivityResult result)
			{
				if (viewModel != null) viewModel.cargarAsincrono(getContext());
			}
		});
	}

	/**
	 * Shows the progress bar, turns filtros into typed filter values, installs a fresh adapter and
	 * observes the view model's list.
	 */
	private void cargarDocumentos()
	{
		if (pbCargando != null) pbCargando.setVisibility(View.VISIBLE);

		// Defaults used when a filter is absent: '*' for type and origin, null for status and
		// delivery, 0 for client, null for both dates.
		char tipo = '*', origen = '*';
		String estado = null, entregado = null;
		Calendar fechaDesde = null, fechaHasta = null;
		int clienteId = 0;
		if (filtros != null)
		{
			tipo = filtros.getChar("FILTRAR_TIPO", '*');
			estado = filtros.getString("FILTRAR_ESTADO");
			entregado = filtros.getString("FILTRAR_ENTREGADO");
			origen = filtros.getChar("FILTRAR_ORIGEN", '*');
			clienteId = filtros.getInt("FILTRAR_CLIENTE");

			// Miramos si hay filtro de fechas
			long fechaDesdeInt, fechaHastaInt;

			// A stored 0 means no date; for example, a missing FILTRAR_FECHA_DESDE reads as 0 and
			// fechaDesde stays null. Any other value is treated as epoch milliseconds.
			fechaDesdeInt = filtros.getLong("FILTRAR_FECHA_DESDE", 0);
			fechaHastaInt = filtros.getLong("FILTRAR_FECHA_HASTA", 0);

			if (fechaDesdeInt != 0)
			{
				fechaDesde = Calendar.getInstance();
				fechaDesde.setTimeInMillis(fechaDesdeInt);
			}
			if (fechaHastaInt != 0)
			{
				fechaHasta = Calendar.getInstance();
				fechaHasta.setTimeInMillis(fechaHastaInt);
			}
		}
		adapter = new ClientDocumentAdapter(getActivity(), new ArrayList<>());

		adapter.setOnItemClickListener(new ClientDocumentAdapter.OnDocumentClickListener()
		{
			@Override
			public void onItemClick(View itemView, int documentPosition)
			{
				abrirDocumento(documentPosition);
			}
		});

		adapter.setOnItemLongClickListener(new ClientDocumentAdapter.OnDocumentLongClickListener()
		{
			@Override
			public void onItemLongClick(View view, int documentoPosition)
			{
				mostrarMenuDocumento(documentoPosition);
			}
		});
		lstDocumentos.setAdapter(adapter);

		// The view model is scoped to the host activity, so it outlives this fragment's view.
		// Because obtenerDocumentos loads only while its LiveData is still null, the filters
		// passed below take effect only on the first call for that activity; later calls return
		// the existing list with its current filters.
		viewModel = new ViewModelProvider(requireActivity()).get(DocumentosViewModel.class);
		final char tipoDoc = tipo;
		final char origenDoc = origen;
		// Observing with the view's lifecycle owner removes the observer when the view is
		// destroyed; a new observer receives the current list straight away if one is already set.
		viewModel.obtenerDocumentos(getContext(), sesion.getDocumentsOrder(), sesion.getDocumentsSort(), tipoDoc, estado, entregado, origenDoc, fechaDesde, fechaHasta, clienteId)
				.observe(getViewLifecycleOwner(), new Observer<List<Document>>()
				{
					@Override
					public void onChanged(List<Document> documentos)
					{
						// Actualizar la lista
						adapter.setDocuments(documentos);
						adapter.notifyDataSetChanged();

						// An empty list shows the empty-state text; a non-empty one hides it and
						// scrolls to the position kept in settings, which a change of sort order
						// resets to 0.
						if (documentos.size() > 0)
						{
							tvSinElementos.setVisibility(View.GONE);
							lstDocumentos.scrollToPosition(sesion.getDocumentsScroll());
						}
						else
						{
							tvSinElementos.setVisibility(View.VISIBLE);
						}
						// Each delivery hides the progress bar that every load path shows before
						// it starts.
						pbCargando.setVisibility(View.GONE);
					}
				});
	}

	/**
	 * Recibe la opción elegida en el menú de tipos y abre un documento nuevo de ese tipo
	 *
	 * @param parent Opción con el tipo de documento seleccionado
	 */
	private void onTipoSeleccionado(MenuDialogOption parent, Bundle position)
	{
		char tipoDoc;

		String dato = parent.getCode();
		// Only the first character of the option code is used as the document type.
		tipoDoc = dato.charAt(0);

		abrirDocumentoNuevo(tipoDoc, cliente.getId());
	}

	/**
	 * Opens the tapped document in ActDocumento in edit mode. The position comes from the
	 * adapter's click callback; a null item opens nothing.
	 */
	private void abrirDocumento(int position)
	{
		Document factura = adapter.getItem(position);
		if (factura != null)
		{
			Intent intent = new Intent(getContext(), ActDocumento.class);
			Bundle datos = new Bundle();
			datos.putString("DOC_ACCION", "modificar");
			// A document is identified by four values: year, number, series (sent as DOC_CANAL)
			// and type. These are the same keys the no-lines dialog uses.
			datos.putInt("DOC_EJERCICIO", factura.getYear());
			datos.putInt("DOC_NUMERO", factura.getNumber());
			datos.putInt("DOC_CANAL", factura.getSeries());
			datos.putChar("DOC_TIPO", factura.getType());
			intent.putExtras(datos);
			launcher.launch(intent);
			getActivity().overridePendingTransition(es.brasalor.mobile.R.anim.slide_from_right, es.brasalor.mobile.R.anim.slide_to_left);
		}
	}

	/**
	 * Shows the long-press menu for a document. Duplicating and crediting each ask for
	 * confirmation, re-read the document from the database and reload the list on success.
	 */
	private void mostrarMenuDocumento(int position)
	{
		Document documento = adapter.getItem(position);
		if (documento != null)
		{
			String[] lista;
			// This key bundle is passed as the data of both confirmation dialogs; their positive
			// handlers read the key back from it rather than using the captured object.
			final Bundle datos = new Bundle();
			datos.putInt("DOC_EJERCICIO", documento.getYear());
			datos.putInt("DOC_NUMERO", documento.getNumber());
			datos.putInt("DOC_CANAL", documento.getSeries());
			datos.putChar("DOC_TIPO", documento.getType());
			// Los documentos con estado "ab" no muestran el menú
			if (documento.getRectifyType() == null || !(documento.getRectifyType().equalsIgnoreCase("ab")))
			{
				// Status 2, 3 or 4 gets the opciones_documento array; any other status gets
				// opciones_documento_duplicar. In both cases index 0 and index 1 are handled
				// below.
				if (documento.getStatus() == 2 ||
						documento.getStatus() == 3 || documento.getStatus() == 4)
				{
					lista = getResources().getStringArray(es.brasalor.mobile.R.array.opciones_documento);
				}
				else
				{
					lista = getResources().getStringArray(es.brasalor.mobile.R.array.opciones_documento_duplicar);
				}
				OptionListDialog menu = OptionListDialog.newInstance(documento.getFormattedCode(), "dialog_seleccion_documento", lista, null);
				menu.setListener(new OptionListDialog.OptionListener()
				{
					@Override
					public void onOptionSelected(String tag, int position, String value, String extra, String otherExtra)
					{
						// Here position is the index of the chosen option, not the list position:
						// 0 duplicates and 1 credits. Any other index does nothing.
						switch (position)
						{
							case 0: // Duplicar el documento
								MessageDialog mensajeDialog = MessageDialog.newInstance(String.format(getString(es.brasalor.mobile.R.string.dialog_documento_duplicar_titulo), documento.getFormattedCode()),
										String.format(getString(es.brasalor.mobile.R.string.dialog_documento_duplicar_mensaje), documento.getTypeLabel(getContext()), documento.getFormattedCode()),
										getString(es.brasalor.mobile.R.string.boton_si), getString(es.brasalor.mobile.R.string.boton_no), null, datos, "dialog_documento_duplicar");
								mensajeDialog.setListener(new MessageDialog.ButtonListener()
								{
									@Override
									public void onPositive(String tag, Bundle data)
									{
										int ejercicio = data.getInt("DOC_EJERCICIO", 0);
										int numero = data.getInt("DOC_NUMERO", 0);
										int canal = data.getInt("DOC_CANAL", 0);
										char tipo = data.getChar("DOC_TIPO", '*');
										baseDatos.open();
										// The document is read again when the user confirms; if it
										// is no longer found, nothing is copied and the list is
										// not reloaded.
										Document doc = baseDatos.getDocument(ejercicio, numero, canal, tipo);
										baseDatos.close();
										if (doc != null)
										{
											// Se duplica el documento
											doc.createCopy(getContext(), false);

											// Refresh the list
											recargarLista();
										}
									}

									@Override
									public void onNeutral(String s, Bundle bundle)
									{
									}

									@Override
									public void onNegative(String s, Bundle bundle)
									{
									}
								});
								mensajeDialog.show(getActivity().getSupportFragmentManager(), "dialog_documento_duplicar");

								break;
							case 1: // Abonar factura
								MessageDialog mDialog = MessageDialog.newInstance(String.format(getString(es.brasalor.mobile.R.string.dialog_documento_abonar_titulo), documento.getFormattedCode()),
										String.format(getString(es.brasalor.mobile.R.string.dialog_documento_abonar_mensaje), documento.getTypeLabel(getContext()), documento.getFormattedCode()),
										getString(es.brasalor.mobile.R.string.boton_si), getString(es.brasalor.mobile.R.string.boton_no), null, datos, "dialog_documento_abonar");
								mDialog.setListener(new MessageDialog.ButtonListener()
								{
									@Override
									public void onPositive(String tag, Bundle data)
									{
										int ejercicio = data.getInt("DOC_EJERCICIO", 0);
										int numero = data.getInt("DOC_NUMERO", 0);
										int canal = data.getInt("DOC_CANAL", 0);
										char tipo = data.getChar("DOC_TIPO", '*');
										baseDatos.open();
										Document doc = baseDatos.getDocument(ejercicio, numero, canal, tipo);
										// The existing-credit check runs within the same
										// open/close as the read. When a credit already exists,
										// only an error dialog is shown. Otherwise createCopy is
										// called with true, whereas duplicating passes false.
										boolean duplicado = baseDatos.hasCreditNote(ejercicio, canal, tipo, numero);
										baseDatos.close();
										if (doc != null)
										{
											if (duplicado)
											{
												MessageDialogFragment.newInstance(getString(es.brasalor.mobile.R.string.dialog_error_abonar_duplicado_titulo), getString(es.brasalor.mobile.R.string.dialog_error_abonar_duplicado_mensaje), getString(es.brasalor.mobile.R.string.boton_aceptar))
														.show(getActivity().getSupportFragmentManager(), "dialog_error_abono_duplicado");

											}
											else
											{
												doc.createCopy(getContext(), true);

												// Refresh the list
												recargarLista();
											}
										}
									}

									@Override
									public void onNeutral(String s, Bundle bundle)
									{
									}

									@Override
									public void onNegative(String s, Bundle bundle)
									{
									}
								});
								mDialog.show(getActivity().getSupportFragmentManager(), "dialog_documento_abonar");
								break;
						}
					}
				});

				menu.show(getActivity().getSupportFragmentManager(), "dialog_documento_menu");
			}
		}
	}

	/**
	 * Extracts filters the same way as cargarDocumentos, but pushes them into the existing view
	 * model. Unlike obtenerDocumentos, aplicarFiltrosYCargar always overwrites the filters and
	 * reloads. It needs viewModel, so it must run after the view has been set up.
	 */
	private void recargarDocumentos()
	{
		if (pbCargando != null) pbCargando.setVisibility(View.VISIBLE);

		char tipo = '*', origen = '*';
		String estado = null, entregado = null;
		Calendar fechaDesde = null, fechaHasta = null;
		int clienteId = 0;
		if (filtros != null)
		{
			tipo = filtros.getChar("FILTRAR_TIPO", '*');
			estado = filtros.getString("FILTRAR_ESTADO");
			entregado = filtros.getString("FILTRAR_ENTREGADO");
			origen = filtros.getChar("FILTRAR_ORIGEN", '*');
			clienteId = filtros.getInt("FILTRAR_CLIENTE");

			// Miramos si hay filtro de fechas
			long fechaDesdeInt, fechaHastaInt;

			fechaDesdeInt = filtros.getLong("FILTRAR_FECHA_DESDE", 0);
			fechaHastaInt = filtros.getLong("FILTRAR_FECHA_HASTA", 0);

			if (fechaDesdeInt != 0)
			{
				fechaDesde = Calendar.getInstance();
				fechaDesde.setTimeInMillis(fechaDesdeInt);
			}
			if (fechaHastaInt != 0)
			{
				fechaHasta = Calendar.getInstance();
				fechaHasta.setTimeInMillis(fechaHastaInt);
			}
		}
		// All view model filters are replaced, including the order and direction, which are taken
		// again from settings.
		viewModel.aplicarFiltrosYCargar(getContext(), sesion.getDocumentsOrder(), sesion.getDocumentsSort(), tipo, estado, entregado, origen, fechaDesde, fechaHasta, clienteId);
	}

	/**
	 * When the provider returns exactly one document type for this client, the menu is skipped.
	 * Otherwise the user's choice goes through onTipoSeleccionado. Both paths end in
	 * abrirDocumentoNuevo with the id of the client loaded in onCreate.
	 */
	public void nuevoDocumento()
	{
		List<MenuDialogOption> opciones = DocumentTypeProvider.getDocumentTypes(getContext(), cliente);

		// Un solo tipo: se salta el menú
		if (opciones.size() == 1)
		{
			abrirDocumentoNuevo(opciones.get(0).getCode().charAt(0),
					cliente.getId());
			return;
		}

		MenuDialogFragment menu = MenuDialogFragment.newInstance(opciones, es.brasalor.mobile.R.string.selec_tipo_doc);

		menu.setOnOptionSelectedListener((opcion, datos) -> {
			onTipoSeleccionado(opcion, datos);
		});

		menu.show(getActivity().getSupportFragmentManager(), "DIALOG_MENU");
	}

	/**
	 * Changes only the sort field in the view model and keeps every other filter; the observer
	 * hides the progress bar when the new list arrives.
	 */
	public void cambiarOrden(String orden)
	{
		pbCargando.setVisibility(View.VISIBLE);
		viewModel.setOrden(getContext(), orden);
	}

	/**
	 * Same as cambiarOrden, but for the direction, "ASC" or "DESC" as stored in settings.
	 */
	public void cambiarSentido(String sentido)
	{
		pbCargando.setVisibility(View.VISIBLE);
		viewModel.setSentido(getContext(), sentido);
	}

	// Asignación de filtros
	public void aplicarFiltros(Bundle filtros, boolean reload)
	{
		// The bundle is replaced as a whole. Without a reload, the new values are still written by
		// onSaveInstanceState and read by the next load that takes filters from it.
		this.filtros = filtros;

		if (reload)
			recargarDocumentos();
	}

	/* ------------------- ## CICLO DE VIDA ## ------------------- */

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Attaching to a host that does not implement FragmentInteractionListener throws
		// immediately; onDetach clears the stored reference.
		if (context instanceof FragmentInteractionListener)
		{
			this.listener = (FragmentInteractionListener) context;
		}
		else
		{
			throw new RuntimeException(context + " must implement OnFragmentInteractionListener");
		}
	}

	/**
	 * Handles the result of the sort-field dialog opened from tvOrdenarPor, matched by its tag. It
	 * stores the chosen field, updates the label and reloads the list.
	 */
	protected void onDialogResult(String tag, String returnValue, String sourceValue)
	{
		if (tag.equals("dialog_orden_documentos_clientes_tab"))
		{
			switch (returnValue)
			{
				case "fecha":
					tvOrdenarPor.setText(getString(es.brasalor.mobile.R.string.valor_orden_fecha_creacion));
					sesion.setDocumentsOrder("fecha");
					break;
				case "importe":
					tvOrdenarPor.setText(getString(es.brasalor.mobile.R.string.valor_orden_importe));
					sesion.setDocumentsOrder("importe");
					break;
			}
			// These steps run even when the value matches neither case; the scroll resets to the
			// top and the list reloads with the unchanged order.
			sesion.setDocumentsScroll(0);
			sesion.resetPreferences();
			cambiarOrden(sesion.getDocumentsOrder());
		}
	}

	/**
	 * Saved state takes precedence over arguments. filtros is always a new bundle here, so it is
	 * never null afterwards; with neither source it stays empty and cliente stays null.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		sesion = AppSettings.getInstance(getContext());
		baseDatos = DatabaseFacade.getInstance(getContext());

		filtros = new Bundle();

		if (savedInstanceState != null)
		{
			baseDatos.open();
			// On restore, the client is re-read using FILTRAR_CLIENTE; from arguments it comes
			// from the separate CLIENTE key. The list filter uses FILTRAR_CLIENTE in both cases.
			cliente = baseDatos.getClient(savedInstanceState.getInt("FILTRAR_CLIENTE", 0));
			baseDatos.close();

			this.filtros.putChar("FILTRAR_TIPO", savedInstanceState.getChar("FILTRAR_TIPO", '*'));
			this.filtros.putString("FILTRAR_ESTADO", savedInstanceState.getString("FILTRAR_ESTADO", null));
			this.filtros.putString("FILTRAR_ENTREGADO", savedInstanceState.getString("FILTRAR_ENTREGADO", null));
			this.filtros.putChar("FILTRAR_ORIGEN", savedInstanceState.getChar("FILTRAR_ORIGEN", '*'));
			// FILTRAR_FECHA and FILTRAR_FECHA_TIPO are carried along and saved, but the loaders
			// read only the DESDE and HASTA dates.
			this.filtros.putLong("FILTRAR_FECHA", savedInstanceState.getLong("FILTRAR_FECHA", 0));
			this.filtros.putString("FILTRAR_FECHA_TIPO", savedInstanceState.getString("FILTRAR_FECHA_TIPO", null));
			this.filtros.putLong("FILTRAR_FECHA_DESDE", savedInstanceState.getLong("FILTRAR_FECHA_DESDE", 0));
			this.filtros.putLong("FILTRAR_FECHA_HASTA", savedInstanceState.getLong("FILTRAR_FECHA_HASTA", 0));
			this.filtros.putInt("FILTRAR_CLIENTE", savedInstanceState.getInt("FILTRAR_CLIENTE", 0));
		}
		else if (getArguments() != null)
		{
			baseDatos.open();
			cliente = baseDatos.getClient(getArguments().getInt("CLIENTE"));
			baseDatos.close();

			this.filtros.putChar("FILTRAR_TIPO", getArguments().getChar("FILTRAR_TIPO", '*'));
			this.filtros.putString("FILTRAR_ESTADO", getArguments().getString("FILTRAR_ESTADO", null));
			this.filtros.putString("FILTRAR_ENTREGADO", getArguments().getString("FILTRAR_ENTREGADO", null));
			this.filtros.putChar("FILTRAR_ORIGEN", getArguments().getChar("FILTRAR_ORIGEN", '*'));
			this.filtros.putLong("FILTRAR_FECHA", getArguments().getLong("FILTRAR_FECHA", 0));
			this.filtros.putString("FILTRAR_FECHA_TIPO", getArguments().getString("FILTRAR_FECHA_TIPO", null));
			this.filtros.putLong("FILTRAR_FECHA_DESDE", getArguments().getLong("FILTRAR_FECHA_DESDE", 0));
			this.filtros.putLong("FILTRAR_FECHA_HASTA", getArguments().getLong("FILTRAR_FECHA_HASTA", 0));
			this.filtros.putInt("FILTRAR_CLIENTE", getArguments().getInt("FILTRAR_CLIENTE", 0));
		}
	}

	/**
	 * Only inflates the layout; binding and loading wait for onViewCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		return inflater.inflate(es.brasalor.mobile.R.layout.fragment_cliente_tabdocumentos, container, false);
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
		listener = null;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		// The keys written here are the ones onCreate reads back on recreation, with the same '*'
		// defaults for type and origin.
		if (this.filtros != null)
		{
			outState.putChar("FILTRAR_TIPO", this.filtros.getChar("FILTRAR_TIPO", '*'));
			outState.putString("FILTRAR_ESTADO", this.filtros.getString("FILTRAR_ESTADO"));
			outState.putString("FILTRAR_ENTREGADO", this.filtros.getString("FILTRAR_ENTREGADO"));
			outState.putChar("FILTRAR_ORIGEN", this.filtros.getChar("FILTRAR_ORIGEN", '*'));
			outState.putLong("FILTRAR_FECHA", this.filtros.getLong("FILTRAR_FECHA"));
			outState.putLong("FILTRAR_FECHA_DESDE", this.filtros.getLong("FILTRAR_FECHA_DESDE"));
			outState.putLong("FILTRAR_FECHA_HASTA", this.filtros.getLong("FILTRAR_FECHA_HASTA"));
			outState.putString("FILTRAR_FECHA_TIPO", this.filtros.getString("FILTRAR_FECHA_TIPO", null));
			// The saved client id is also what onCreate uses to reload cliente after recreation.
			outState.putInt("FILTRAR_CLIENTE", this.filtros.getInt("FILTRAR_CLIENTE"));
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);

		// configurarVista needs sesion, which onCreate has already set, and it assigns viewModel,
		// pbCargando and launcher, which the other methods use.
		configurarVista(view);
	}

	/**
	 * Reloads with the filters already held by the view model. It needs viewModel and pbCargando,
	 * both set during view setup.
	 */
	public void recargarLista()
	{
		pbCargando.setVisibility(View.VISIBLE);
		viewModel.cargarAsincrono(getContext());
	}

	// ✅ Clase interna ViewModel
	public static class DocumentosViewModel extends ViewModel
	{
		/**
		 * Created lazily by the first obtenerDocumentos call. Loads started through setOrden,
		 * setSentido or cargarAsincrono post into it, so obtenerDocumentos must have run first.
		 */
		private MutableLiveData<List<Document>> documentos;

		private String orden;
		private String sentido;
		private String estado;
		private String entregado;

		private char tipo;
		private char origen;
		private int clienteId;

		private Calendar fechaDesde;
		private Calendar fechaHasta;

		/**
		 * Load counter: each request increments it, and a finished query posts its list only if no
		 * request has come in since the query thread read it.
		 */
		private final AtomicInteger generacion = new AtomicInteger();

		// Carga de datos asincrona
		private void cargarAsincrono(Context context)
		{
			// Each call starts its own thread. If loads overlap, only the query started by the
			// latest call sets the list.
			generacion.incrementAndGet();
			// Example: call A raises the counter to 1 and its thread reads 1. Call B then raises
			// it to 2. When A finishes it sees 2, not 1, and drops its result; B's thread, which
			// read 2, posts.
			new Thread(() -> consultarDocumentos(context)).start();
		}

		// consulta secundaria en segundo plano
		private void consultarDocumentos(Context context)
		{
			// The counter is read when the thread starts running, not when the load was requested.
			int gen = generacion.get();
			DatabaseFacade baseDatos = DatabaseFacade.getInstance(context);
			baseDatos.open();

			List<Document> listaObtenida = baseDatos.getDocuments(orden, sentido, tipo, estado, entregado,
					origen, fechaDesde, fechaHasta, clienteId, -1, false);
			baseDatos.close();

			// postValue hands the list to the main thread, where the fragment's observer receives
			// it.
			if (gen == generacion.get())
				documentos.postValue(listaObtenida);
		}

		/**
		 * Replaces every filter, then starts a load with the new values.
		 */
		private void aplicarFiltrosYCargar(Context context,
										   String nuevoOrden,
										   String nuevoSentido,
										   char nuevaTipo,
										   String nuevaEstado,
										   String nuevaEntregado,
										   char nuevoOrigen,
										   Calendar nuevaFechaDesde,
										   Calendar nuevaFechaHasta,
										   int nuevoCliente)
		{
			asignarFiltros(nuevoOrden, nuevoSentido, nuevaEstado, nuevaEntregado, nuevaTipo, nuevoOrigen, nuevoCliente,
					nuevaFechaDesde, nuevaFechaHasta);
			cargarAsincrono(context);
		}

		private void asignarFiltros(String nuevoOrden,
									String nuevoSentido,
									String nuevaEstado,
									String nuevaEntregado,
									char nuevaTipo,
									char nuevoOrigen,
									int nuevoCliente,
									Calendar nuevaFechaDesde,
									Calendar nuevaFechaHasta)
		{
			this.orden = nuevoOrden;
			this.sentido = nuevoSentido;
			this.estado = nuevaEstado;
			this.entregado = nuevaEntregado;
			this.tipo = nuevaTipo;
			this.origen = nuevoOrigen;
			this.clienteId = nuevoCliente;
			this.fechaDesde = nuevaFechaDesde;
			this.fechaHasta = nuevaFechaHasta;
		}

		/**
		 * Only the first call creates the LiveData and starts a load with these arguments; later
		 * calls ignore them and return the same LiveData.
		 */
		public LiveData<List<Document>> obtenerDocumentos(Context context,
														   String nuevoOrden,
														   String nuevoSentido,
														   char nuevaTipo,
														   String nuevaEstado,
														   String nuevaEntregado,
														   char nuevoOrigen,
														   Calendar nuevaFechaDesde,
														   Calendar nuevaFechaHasta,
														   int nuevoCliente)
		{

			if (documentos == null)
			{
				documentos = new MutableLiveData<>();
				aplicarFiltrosYCargar(context, nuevoOrden, nuevoSentido, nuevaTipo, nuevaEstado, nuevaEntregado, nuevoOrigen,
						nuevaFechaDesde, nuevaFechaHasta, nuevoCliente);
			}
			return documentos;
		}

		/**
		 * Changes only the sort field, keeps every other filter and reloads.
		 */
		public void setOrden(Context context, String nuevoOrden)
		{
			this.orden = nuevoOrden;
			cargarAsincrono(context);
		}

		/**
		 * Changes only the sort direction, keeps every other filter and reloads.
		 */
		public void setSentido(Context context, String nuevoSentido)
		{
			this.sentido = nuevoSentido;
			cargarAsincrono(context);
		}
	}
}
