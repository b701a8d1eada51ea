package es.brasalor.mobile.service.sync;

import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import broadcast.LocalBroadcaster;
import app.connection.ServerConnector;
import app.database.DatabaseFacade;
import app.http.HttpConnection;
import app.log.LogReporter;
import app.clients.DocumentRecord;
import app.prefs.AppSettings;
import app.sync.SyncManager;
import app.util.AppFlags;

import es.brasalor.mobile.R;
import es.brasalor.mobile.home.ui.ActMain;
import java.util.List;

/**
 * Restores local data from the server as a fixed sequence of named steps. Each step records its
 * name with saveLastCode, and on import the step whose name equals getFunctionError is where a run
 * resumes.
 */
public class ServRestablecerDatos extends IntentService {
	
	private final String TAG = "ServRestablecerDatos";
	/**
	 * System notification id, used both for notify/cancel and by ServerConnector. NOTIFY_ID below
	 * is a separate value that only travels in progress broadcasts.
	 */
	private final int NOTIFICATION_ID = 846;
	
	private NotificationManager mNotifyManager;
	private NotificationCompat.Builder mBuilder;
	private HttpConnection qlinkConn;
	private DatabaseFacade db;
	private AppSettings session;
	private RestoreFunctions restore;
	
	private int resultado;
	private String mensaje;
	private boolean resumir;
	private int NOTIFY_ID = 33;


	/**
	 * With importarDatos false, all local data is deleted and every step runs from the start. With
	 * importarDatos true, steps are skipped until the one named by getFunctionError, and the run
	 * continues from there.
	 */
	private void restoreAll(boolean importarDatos) {
		try {
			LogReporter.writeLogEntry(getApplicationContext(), TAG, "WARNING", "Iniciar restablecer datos...");
			// Logging failures are swallowed so they can never stop the restore.
			LogReporter.uploadLogFile(getApplicationContext(), false);
		} catch (Exception e) { e.printStackTrace(); }

		// Comprobar la conexion con el servidor
		ServerConnector connector = new ServerConnector(getApplicationContext(), NOTIFICATION_ID);
		// Only 1001 starts the restore. 1002, 1004 and 10021 map to 203 with a message. Any other
		// code leaves resultado as connect() returned it. finishRestore runs in every case.
		resultado = connector.connect();
		switch (resultado) {
		case 1001:
			// Sync stays disabled and locked for the whole run. finishRestore clears syncPending
			// and unlocks on both the completed and the cancelled path.
			SyncManager.disableSync(getApplicationContext());
			AppFlags.syncPending = true;
			SyncFunctions.lockSync("ServRestablecerDatos"); // bloquear sincronizacion
			session.setRestored(false);
			// isImport is read by every step and by finishRestore as "not cancelled". Once it
			// turns false, no later step runs and the run ends as a cancellation.
			session.setImport(true);
			session.setCatalogRecreate(true);
			session.setCatalogRateFlag(0);
			session.setCatalogWarehouseFlag(0);
			session.setLastSyncMillis(0);
			session.resetPreferences();
			restore.setCancelled(false);
			
			// continuar is inverted: false means "run the next step". After each step it becomes
			// false only when the step returned 1 and the import is still active. A failure or
			// cancellation leaves it true, and the following steps are skipped.
			boolean continuar = false;
			if (importarDatos) {
				if (session.getFunctionError() != null)
					continuar = true;
			}
			else
				db.deleteAllData();
			
			// The value picked here, 33 or 25, is passed as the second argument of every progress
			// broadcast.
			if (session.getQlinkVersionCode() >= 47 && session.hasWorkers())
				NOTIFY_ID = 33;
			else
				NOTIFY_ID = 25;
				
			int result = 0;
			//-01-> Inicializar el titulo y contenido de la notificacion del estado de descarga
			if ((importarDatos && session.getFunctionError().equals("Preferencias")) || !continuar) {
				// Actualizar barra de progreso indeterminate o no
				updateNotificationProgress(1, 0, getString(R.string.dialog_restablecer_datos_preferencias_mensaje), true);
				sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), NOTIFY_ID, 1, 
						getString(R.string.label_restablecer_preferencias), 1, 0);
				
				//-03-> Restaurar datos de la empresa
				result = restore.restoreCompanyData(getApplicationContext(), db);
				saveLastCode("Preferencias");
					
				//-04-> Restaurar parametros
				if (result == 1)
					result = restore.restoreByCode("G", getApplicationContext());
				if (result == 1)
					SyncFunctions.downloadCompanyLogo(getApplicationContext(), false);
				// result is 1 only if both the company data and the "G" code restore succeeded.
				// The logo is downloaded only on that path.
				continuar = ((result == 1 && session.isImport()) ? false : true);
				// Actualizar barra de progreso indeterminate o no
				updateNotificationProgress(1, 1, getString(R.string.dialog_restablecer_datos_preferencias_mensaje), true);
				sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), NOTIFY_ID, 1, 
						getString(R.string.label_restablecer_preferencias), 1, 1);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Colores")) || !continuar) {
				result = restoreColors();
				saveLastCode("Colores");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Familias")) || !continuar) {
				result = restoreFamilies();
				saveLastCode("Familias");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Marcas")) || !continuar) {
				result = restablecerMarcas();
				saveLastCode("Marcas");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Temporadas")) || !continuar) {
				result = restoreSeasons();
				saveLastCode("Temporadas");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Series")) || !continuar) {
				result = syncSeries();
				saveLastCode("Series");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Surtidos")) || !continuar) {
				result = restoreSurtidos();
				saveLastCode("Surtidos");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Almacenes")) || !continuar) {
				result = restoreWarehouses();
				saveLastCode("Almacenes");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Representantes")) || !continuar) {
				result = syncRepresentatives();
				saveLastCode("Representantes");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Formas de pago")) || !continuar) {
				result = restorePaymentMethods();
				saveLastCode("Formas de pago");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Tipos de incidencias")) || !continuar) {
				result = restablecerTiposIncidencias();
				saveLastCode("Tipos de incidencias");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Tarifas")) || !continuar) {
				result = restoreTarifas();
				saveLastCode("Tarifas");

				// Below server version 37 the step's result is ignored, and only cancellation
				// stops the sequence. The same rule applies to Ofertas, Cobros and Rutas.
				if (session.getQlinkVersionCode() >= 37)
					continuar = ((result == 1 && session.isImport()) ? false : true);
				else
					continuar = ((!session.isImport()) ? true : false);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Paises")) || !continuar) {
				// Countries are fetched only from server version 72. Below that, the step counts
				// as a success so the sequence carries on.
				if (session.getQlinkVersionCode() >= 72) {
					result = restoreCountries();
					saveLastCode("Paises");
				}
				else
					result = 1;
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Clientes")) || !continuar) {
				sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), NOTIFY_ID, 14,
						getString(R.string.label_restablecer_clientes), 0, 0);
				// Unlike the other steps, the name is saved before the restore call, so it is
				// already recorded if restoreCustomers does not return.
				saveLastCode("Clientes");
				result = restoreCustomers();
				
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Articulos")) || !continuar) {
				result = restoreArticles();
				saveLastCode("Articulos");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Lotes")) || !continuar) {
				result = restablecerLotes();
				saveLastCode("Lotes");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Existencias Lotes")) || !continuar) {
				// Lot stock is a separate step only below server version 37. From 37 on it is
				// treated as done.
				if (session.getQlinkVersionCode() < 37) {
					result = restablecerLotesExistencias();
					saveLastCode("Existencias Lotes");
				}
				else
					result = 1;
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}

			if ((importarDatos && session.getFunctionError().equals("Ofertas")) || !continuar) {
				result = restablecerOfertas();
				saveLastCode("Ofertas");
				
				if (session.getQlinkVersionCode() >= 37)
					continuar = ((result == 1 && session.isImport()) ? false : true);
				else
					continuar = ((!session.isImport()) ? true : false);
			}

			if ((importarDatos && session.getFunctionError().equals("Cobros")) || !continuar) {
				// Actualizar barra de progreso indeterminate o no
				updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_cobros_mensaje), true);
				sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), NOTIFY_ID, 19,
						getString(R.string.label_restablecer_cobros), 0, 0);
				result = restoreChargeTypesEntry();
				saveLastCode("Cobros");
				if (session.getQlinkVersionCode() >= 37)
					continuar = ((result == 1 && session.isImport()) ? false : true);
				else
					continuar = ((!session.isImport()) ? true : false);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Histórico")) || !continuar) {
				result = restablecerHistorialClientes();
				saveLastCode("Histórico");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Rutas")) || !continuar) {
				result = syncVisitRoutes();
				saveLastCode("Rutas");
				if (session.getQlinkVersionCode() >= 37)
					continuar = ((result == 1 && session.isImport()) ? false : true);
				else
					continuar = ((!session.isImport()) ? true : false);
			}

			if ((importarDatos && session.getFunctionError().equals("Documentos")) || !continuar) {
				// Actualizar barra de progreso indeterminate o no
				updateNotificationProgress(1, 0, getString(R.string.dialog_restablecer_datos_documentos_mensaje), true);
				// Document types are restored in this order. A resumed import starts at the type
				// matching the first character of the first "¤"-separated field of the error
				// query; earlier types are skipped.
				char[] TIPOS_ARRAY = {'P', 'S', 'A', 'X', 'F'};
				int inicio = 0;
				try {
					if (importarDatos) {
						String query = session.getFunctionErrorQuery();
						String[] gestion = query.split("¤");
						String gestionDocumento = gestion[0];
						char tipoDocumento = gestionDocumento.charAt(0);
						// If no type matches, inicio stays 0 and all types are restored.
						for (int i = 0; i < TIPOS_ARRAY.length; i++) {
							if (TIPOS_ARRAY[i] == tipoDocumento) {
								inicio = i;
								break;
							}
						}
					} else
						inicio = 0;
				} catch (Exception e) {
					e.printStackTrace();
					// A null or empty query, or any other parse error, restarts from the first
					// type.
					inicio = 0;
				}

				saveLastCode("Documentos");

				// Each iteration overwrites result, so continuar depends on the result of the last
				// type restored.
				for (int i = inicio; i < TIPOS_ARRAY.length; i++)
					result = restoreDocuments(TIPOS_ARRAY[i]);
				
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}

			if ((importarDatos && session.getFunctionError().equals("Cargas")) || !continuar) {
				// Actualizar barra de progreso indeterminate o no
				updateNotificationProgress(1, 0, getString(R.string.dialog_restablecer_datos_documentos_mensaje), true);
				// Same resume rule as Documentos, applied to the load types C, D and T.
				char[] TIPOS_ARRAY = {'C', 'D', 'T'};
				int inicio = 0;
				try {
					if (importarDatos) {
						String query = session.getFunctionErrorQuery();
						String[] gestion = query.split("¤");
						String gestionDocumento = gestion[0];
						char tipoCarga = gestionDocumento.charAt(0);
						for (int i = 0; i < TIPOS_ARRAY.length; i++) {
							if (TIPOS_ARRAY[i] == tipoCarga) {
								inicio = i;
								break;
							}
						}
					} else
						inicio = 0;
				} catch (Exception e) { e.printStackTrace(); inicio = 0; }

				saveLastCode("Cargas");
				
				for (int i = inicio; i < TIPOS_ARRAY.length; i++) 
					result = restoreLoads(TIPOS_ARRAY[i]);
				
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			if ((importarDatos && session.getFunctionError().equals("Tipos de gastos")) || !continuar) {
				result = restablecerTiposGastos();
				saveLastCode("Tipos de gastos");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}

			if ((importarDatos && session.getFunctionError().equals("Gastos")) || !continuar) {
				result = restablecerGastos();
				saveLastCode("Gastos");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}

			if ((importarDatos && session.getFunctionError().equals("Estadísticas")) || !continuar) {
				// When top-sales history sync is off, this step neither runs nor changes
				// continuar.
				if (session.isSyncHistoryTopSales()) {
					if (session.getQlinkVersionCode() >= 37) {
						result = restoreTopSales();
						saveLastCode("Estadísticas");
					} else
						result = 1;
					continuar = ((result == 1 && session.isImport()) ? false : true);
				}
			}

			// This block runs only from server version 75 below...
			if (session.getQlinkVersionCode() >= 47 && (session.getWorker1() != 0 || session.getWorker2() != 0)) {
				if ((importarDatos && session.getFunctionError().equals("Centros Coste")) || !continuar) {
					LogReporter.logInfo(TAG, "Restableciendo Centros Coste por cliente...");
					List<DocumentRecord> clientList = db.listByPathAndContext(null, null, getApplicationContext());
					updateNotificationProgress(0, 0, getString(R.string.dialog_restablecer_datos_centros_coste), true);
					sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), NOTIFY_ID, 26,
							getString(R.string.label_restablecer_centros_coste), 0, 0);
					// size is taken once for the progress total. For example, with 40 clients the
					// progress goes 1/40 … 40/40.
					int size = clientList.size();
					int i = 0;
					// The loop also stops early on cancellation or on the first client whose
					// restore does not return 1. With an empty list, result keeps the previous
					// step's value.
					while (i < clientList.size() && session.isImport()) {
						DocumentRecord record = clientList.get(i);
						result = restore.restoreClientOrders(record.getClientCode(),
								record.getSeries(), getApplicationContext(), db);

						i++;
						updateNotificationProgress(size, i,
								String.format(getString(R.string.dialog_restablecer_datos_centros_coste), session.getCostCenterDesc()), false);
						sendProgressBroadcast(getString(R.string.dialog_restablecer_datos_titulo), NOTIFY_ID, 26,
								session.getCostCenterDesc(), size, i);

						if (result != 1) break;
					}
					saveLastCode("Centros Coste");
					continuar = ((result == 1 && session.isImport()) ? false : true);
				}

				if ((importarDatos && session.getFunctionError().equals("Estados")) || !continuar) {
					result = restoreStates();
					saveLastCode("Estados");
					continuar = ((result == 1 && session.isImport()) ? false : true);
				}

				if ((importarDatos && session.getFunctionError().equals("Prioridades")) || !continuar) {
					result = restorePriorities();
					saveLastCode("Prioridades");
					continuar = ((result == 1 && session.isImport()) ? false : true);
				}

				if ((importarDatos && session.getFunctionError().equals("Secciones")) || !continuar) {
					result = syncSections();
					saveLastCode("Secciones");
					continuar = ((result == 1 && session.isImport()) ? false : true);
				}

				if ((importarDatos && session.getFunctionError().equals("Tipos Contrato Mant")) || !continuar) {
					result = restoreTiposContratoMant();
					saveLastCode("Tipos Contrato Mant");
					continuar = ((result == 1 && session.isImport()) ? false : true);
				}

				if ((importarDatos && session.getFunctionError().equals("Contratos Mant")) || !continuar) {
					result = restoreMaintenanceContracts();
					saveLastCode("Contratos Mant");
					continuar = ((result == 1 && session.isImport()) ? false : true);
				}

				if ((importarDatos && session.getFunctionError().equals("Empleados")) || !continuar) {
					result = restoreEmployees();
					saveLastCode("Empleados");
					continuar = ((result == 1 && session.isImport()) ? false : true);
				}

				if ((importarDatos && session.getFunctionError().equals("Ordenes Trabajo")) || !continuar) {
					result = restoreOrders();
					saveLastCode("Ordenes Trabajo");
					continuar = ((result == 1 && session.isImport()) ? false : true);
				}
				
				if ((importarDatos && session.getFunctionError().equals("tipos de informe")) || !continuar) {
					result = restore.restoreReportFormats(getApplicationContext());
					restore.loadReportTypes('P', session.getReportIdOrder(), 
							getApplicationContext(), db);
					restore.loadReportTypes('S', session.getReportIdQuote(), 
							getApplicationContext(), db);
					restore.loadReportTypes('A', session.getReportIdDeliveryNote(), 
							getApplicationContext(), db);
					restore.loadReportTypes('F', session.getReportIdInvoice(), 
							getApplicationContext(), db);
					restore.loadReportTypes('X', session.getReportIdNote(), 
							getApplicationContext(), db);
					restore.loadReportTypes('W', session.getReportIdParts(),
							getApplicationContext(), db);
					
					saveLastCode("Tipos de informe");
					continuar = ((result == 1 && session.isImport()) ? false : true);
				}
			}
			
			if ((importarDatos && session.getFunctionError().equals("Contador de movimientos")) || !continuar) {
				result = restoreServerCounter();
				saveLastCode("Contador de movimientos");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}

			if ((importarDatos && session.getFunctionError().equals("Contador de documentos")) || !continuar) {
				result = restore.restoreContadoresDocumentos(getApplicationContext());
				saveLastCode("Contador de documentos");
				continuar = ((result == 1 && session.isImport()) ? false : true);
			}
			
			// Success means every step that ran returned 1 without cancellation. The saved step
			// name is cleared so the next import starts from the beginning.
			if (!continuar) {
				// Marcar la BBDD local como cargada completamente
				db.markLoaded();
				resultado = 201;
				saveLastCode(null);
				mensaje = "Sin errores";
			} else {
				// A result of 0 maps to 202, any other non-1 value to 203. Both messages name the
				// step held in getFunctionError.
				if (result == 0) {
					resultado = 202;
					mensaje = String.format(getString(R.string.format_estado_restablecer_fail_funcion), session.getFunctionError());
				} else {
					resultado = 203;
					mensaje = String.format(getString(R.string.format_estado_restablecer_fail_noresponde_funcion), session.getFunctionError());
				}
			}
			
			LogReporter.logInfo(TAG, "RESULTADO: " + result);
			
			break;
		case 1002:
			resultado = 203;
			mensaje = getString(R.string.estado_restablecer_fail_conexion);
			break;
		case 1004:
			resultado = 203;
			mensaje = getString(R.string.estado_restablecer_fail_sinconexion);
			break;
		case 10021:
			resultado = 203;
			mensaje = getString(R.string.estado_restablecer_fail_conexion_parametros);
			break;
		}
		finishRestore();
	}

	private void finishRestore() {
		LogReporter.logInfo(TAG, "onPostExecute");
		// Notificar estado de la actualizacion
		if (session.isImport()) {
			if (resultado == 201) {
				mBuilder.j(getString(R.string.estado_restablecer_ok))
				// Quitar barra de progreso
				.setProgress(0, 0, false);
				// The browsing filters for catalogs and documents are reset, since they may point
				// at records that the restore replaced.
				session.setRestored(true);
				// Limpiar state de los catalogos
				session.setCatalogFamily(null);
				session.setCatalogBrand(null);
				session.setCatalogSeason(null);
				session.setCatalogStockOnly(false);
				// Limpiar state de los documentos
				session.setDocumentsType('*');
				session.setDocumentsStatus(null);
				session.setDocumentsSeries(null);
				session.setDocumentsDate(0L);
				session.setDocumentsSearch(null);
				session.setDocumentsClient(0);
				
				LogReporter.writeLogEntry(getApplicationContext(), TAG, "INFO", "Restablecer datos: Completado");
				// Habilitar el enganche
				SyncManager.enableSync(getApplicationContext());
			} else {
				mBuilder.j(getString(R.string.estado_restablecer_fail))
				// Quitar barra de progreso
				.setProgress(0, 0, false);
				if (resultado != 2003)
					session.setRestored(false);
				
				LogReporter.writeLogEntry(getApplicationContext(), TAG, "ERROR", "Restablecer datos: Error cargando datos del server");
			}
			Intent notificationIntent = new Intent(this, ActMain.class);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			PendingIntent contentIntent;
			// FLAG_IMMUTABLE exists only from API 23. Newer Android versions require a mutability
			// flag on PendingIntents.
			if (Build.VERSION.SDK_INT >= 23) {
				contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
			} else {
				contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
			}
			mBuilder.i(contentIntent);
			mBuilder.f(true);
			mBuilder.s(false);
			// Notificar el estado final
			mNotifyManager.notify(NOTIFICATION_ID, mBuilder.b());
		}
		else {
			// Fuerzo la cancelación
			restore.setCancelled(true);
			// Cerrar transaccion
			try {
				db.endTransaction();
			} catch (Exception e) {
				e.printStackTrace();
			}
			resultado = 205;
			mBuilder.j(getString(R.string.estado_restablecer_fail_cancelado))
			// Quitar barra de progreso
			.setProgress(0, 0, false);
			mBuilder.f(true);
			mBuilder.s(false);
			mNotifyManager.cancel(NOTIFICATION_ID);
			session.setRestored(false);
			mensaje = getString(R.string.estado_restablecer_fail_cancelado);
			
			LogReporter.writeLogEntry(getApplicationContext(), TAG, "WARNING", "Restablecer datos: Cancelado por el usuario");
		}
		
		// This cleanup runs on every path: preferences reset, database closed and sync unlocked,
		// so a failed or cancelled restore never leaves sync blocked.
		session.resetPreferences();
		// Cerrar BBDD
		db.close();
		//-02-> Desbloquear sincronizacion
		AppFlags.syncPending = false;
		SyncFunctions.unlockSync();

		try { LogReporter.uploadLogFile(getApplicationContext(), false); } catch (Exception e) { e.printStackTrace(); }

		//-03-> Difundir el resultado
		Intent broadcastIntent = new Intent();
        // Receivers pick the outcome from "tratar_datos_resultado": 201 ok, 202 or 203 failure,
        // 205 cancelled, or a raw connection code.
        broadcastIntent.setAction("es.brasalor.mobile.service.restablecer.resultado");
        broadcastIntent.putExtra("tratar_datos_resultado", resultado);
        broadcastIntent.putExtra("tratar_datos_mensaje", getSessionId());
        LocalBroadcaster.getInstance(this).sendBroadcast(broadcastIntent);
	}

}
