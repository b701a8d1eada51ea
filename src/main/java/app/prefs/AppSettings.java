package app.prefs;

import android.content.Context;

import es.brasalor.mobile.R;

import java.util.Calendar;

/**
 * Thin typed wrapper over a PreferenceStore. Each setting has a fixed key string that its getter
 * and setter must share, and a default that the getter returns when nothing has been stored. Some
 * numeric settings (port, channel, warehouse, data-control days, printer lines, ERP company code)
 * are kept as text and parsed on read, so the getter and setter for a key must agree on that type.
 */
@SuppressWarnings("unused")
public class AppSettings {
	
	private final PreferenceStore preferences;
	private final Context context;
	/**
	 * Process-wide single instance, built on the first call to getInstance.
	 */
	private static AppSettings instance;
	
	private AppSettings(Context context) {
		this.preferences = new PreferenceStore(context);
		this.context = context;
	}
	
	/**
	 * The first call fixes the context for the life of the process; later calls return the same
	 * instance and ignore their argument. The application context is kept rather than the
	 * caller's, so the instance holds no reference to a shorter-lived component.
	 */
	public static AppSettings getInstance(Context context) {
		if (instance == null) {
			instance = new AppSettings(context.getApplicationContext());
		}
		return instance;
	}
	
	/**
	 * Callers run it after a group of setters: the store's clear writes the settings to disk.
	 */
	public void resetPreferences() {
		preferences.clear();
	}

	public String getUserToken() {
		return preferences.getString("opc_token_usuario", "");
	}

	public String getServerIp() {
		return preferences.getString("opc_ipservidor", "");
	}

	public String getServerIpSecondary() {
		return preferences.getString("opc_ipservidor_secundaria", "");
	}

	/**
	 * The port is stored as text. The stored value must be a decimal integer, because
	 * Integer.parseInt throws NumberFormatException on anything else, including an empty string.
	 * For example, "8080" becomes 8080.
	 */
	public int getServerPort() {
		String port = preferences.getString("opc_puertoservidor", "80");
		if (port == null) {
			return 80;
		}
		return Integer.parseInt(port);
	}

	/**
	 * Written as text so that getServerPort can parse it back, e.g. 443 is stored as "443".
	 */
	public void setServerPort(int value) {
		preferences.putString("opc_puertoservidor", Integer.toString(value));
	}

	/**
	 * Returns null when no address has been stored, unlike the server IP getters, which return "".
	 */
	public String getLastValidIp() {
		return preferences.getString("conf_ultima_ip_valida", null);
	}

	public void setLastValidIp(String value) {
		preferences.putString("conf_ultima_ip_valida", value);
	}

	public String getUserCode() {
		return preferences.getString("opc_codigo_usuario", "");
	}

	public String getCompanyCode() {
		return preferences.getString("opc_cod_empresa", "");
	}

	/**
	 * Both a null and an empty stored value fall back to channel 1. Any other value must parse as
	 * an int, or parseInt throws.
	 */
	public int getDeviceChannel() {
		String canal = preferences.getString("opc_canal_dispositivo", "1");
		if (canal != null && !canal.equals("")) {
			return Integer.parseInt(canal);
		} else return 1;
	}
	
	public boolean isDocForceAddress() {
		return preferences.getBoolean("opc_documentos_forzar_domicilio", false);
	}
	
	public boolean isDocDeliveryDate() {
		return preferences.getBoolean("opc_documentos_fecha_entrega", true);
	}
	
	public String getDocInsertBehavior() {
		return preferences.getString("opc_documento_comportamiento_insertar",
				context.getString(R.string.opcion_documento_comportamiento_insertar_default));
	}
	
	public boolean isAutoLocation() {
		return preferences.getBoolean("opc_ubicacion_auto", false);
	}
	
	/**
	 * Stored as text with a default of "90", so an unset key yields 90. A stored empty string is
	 * not caught here, and parseInt throws on it.
	 */
	public int getDataControlSales() {
		String controldatos = preferences.getString("opc_controldatos_ventas", "90");
		if (controldatos != null) {
			return Integer.parseInt(controldatos);
		} else return 90;
	}
	
	/**
	 * Same text storage and default of 90 as the sales data-control value, but under a separate
	 * key.
	 */
	public int getDataControlHistory() {
		String controldatos = preferences.getString("opc_controldatos_historial", "90");
		if (controldatos != null) {
			return Integer.parseInt(controldatos);
		} else return 90;
	}
	
	public String getUserName() {
		return preferences.getString("opc_usuario_nombre", "");
	}
	
	public boolean isSyncImages() {
		return preferences.getBoolean("opc_sincronizar_imagenes", true);
	}
	
	public void setLastSyncMillis(long value) {
		preferences.putLong("pref_ultima_sincronizacion_millis", value);
	}
	
	public String getImageLocation() {
		return preferences.getString("opc_img_ubicacion", context.getString(R.string.opcion_ubicacion_archivos_default));
	}

	public void setImageLocation(String value) {
		preferences.putString("opc_img_ubicacion", value);
	}

	public boolean isCompanyLogo() {
		return preferences.getBoolean("opc_datosemp_logo", true);
	}

	public void setCompanyLogo(boolean value) {
		preferences.putBoolean("opc_datosemp_logo", value);
	}

	public boolean isShowFamily() {
		return preferences.getBoolean("opc_visualizacion_familia", true);
	}

	public void setShowFamily(boolean value) {
		preferences.putBoolean("opc_visualizacion_familia", value);
	}

	public boolean isShowBrand() {
		return preferences.getBoolean("opc_visualizacion_marca", true);
	}
	
	public String getStockDisplay() {
		return preferences.getString("opc_visualizacion_stock", context.getString(R.string.opcion_stock_articulo_default));
	}

	public void setStockDisplay(String value) {
		preferences.putString("opc_visualizacion_stock", value);
	}
	
	public void setCatalogBarcodeReaderMode(String value) {
		preferences.putString("opc_catalogo_lector_codbarras_operativo", value);
	}
	
	public String getCatalogBarcodeReaderMode() {
		return preferences.getString("opc_catalogo_lector_codbarras_operativo", "no");
	}
	
	public String getOrderLocationRequiredValue() {
		return preferences.getString("perm_ord_ubicacion_obligatoria",
				context.getString(R.string.opcion_ordenes_trabajo_ubicacion_obligatoria_default));
	}

	public void setOrderLocationRequiredValue(String value) {
		preferences.putString("perm_ord_ubicacion_obligatoria", value);
	}

	public boolean isComplexOffers() {
		return preferences.getBoolean("conf_ofertas_complejas", false);
	}
	
	public void setComplexOffers(boolean b) {
		preferences.putBoolean("conf_ofertas_complejas", b);
	}
	
	public String getPartsValued() {
		return preferences.getString("opc_partes_valorados", context.getString(R.string.opcion_ordenes_partes_valorados_default));
	}

	public void setPartsValued(String value) {
		preferences.putString("opc_partes_valorados", value);
	}
	
	public String getDeliveryNotesValued() {
		return preferences.getString("opc_albaranes_valorados", context.getString(R.string.opcion_documento_albaranes_valorados_default));
	}

	public void setDeliveryNotesValued(String value) {
		preferences.putString("opc_albaranes_valorados", value);
	}
	
	public String getPrinterType() {
		return preferences.getString("opc_impresora_tipo", context.getString(R.string.opcion_impresora_tipo_default));
	}

	public void setPrinterType(String value) {
		preferences.putString("opc_impresora_tipo", value);
	}

	/**
	 * Stored as text. The default "0" yields 0 lines when the key has never been set.
	 */
	public int getPrinterLines() {
		String lines = preferences.getString("opc_impresora_lineas", "0");
		if (lines != null) {
			return Integer.parseInt(lines);
		} else return 0;
	}

	public void setPrinterLines(int value) {
		preferences.putString("opc_impresora_lineas", Integer.toString(value));
	}
	
	public String getPrinterFinishDocument() {
		return preferences.getString("opc_impresora_finalizar_documento",
				context.getString(R.string.opcion_impresora_finalizar_documento_default));
	}

	public void setPrinterFinishDocument(String value) {
		preferences.putString("opc_impresora_finalizar_documento", value);
	}
	
	/**
	 * Unlike the port and channel, the decimal counts are stored as real ints. A setter must use
	 * putInt to stay readable through getInt.
	 */
	public int getCompanyQuantityDecimals() {
		return preferences.getInt("opc_datosemp_decimalescant", 2);
	}

	public void setCompanyQuantityDecimals(int value) {
		preferences.putInt("opc_datosemp_decimalescant", value);
	}

	public int getCompanyPriceDecimals() {
		return preferences.getInt("opc_datosemp_decimalesprecio", 2);
	}

	public void setCompanyPriceDecimals(int value) {
		preferences.putInt("opc_datosemp_decimalesprecio", value);
	}
	
	public int getDefaultFiscalYear() {
		int defaultFiscalYear = Integer.parseInt(preferences.getString("opc_valorespred_ejercicio", "0"));
		if (defaultFiscalYear == 0) {
			defaultFiscalYear = Calendar.getInstance().get(Calendar.YEAR);
			setDefaultFiscalYear(defaultFiscalYear);
			resetPreferences();
		}
		return defaultFiscalYear;
	}

	public void setDefaultFiscalYear(int value) {
		preferences.putString("opc_valorespred_ejercicio", Integer.toString(value));
	}
	
	/**
	 * Stored as text, with warehouse 1 when unset. The setter writes Integer.toString, so round
	 * trips stay parseable.
	 */
	public int getDefaultWarehouse() {
		String warehouse = preferences.getString("opc_valorespred_almacen", "1");
		if (warehouse != null) {
			return Integer.parseInt(warehouse);
		} else return 1;
	}

	public String getDefaultStockValue() {
		return preferences.getString("opc_valorespred_existencias", context.getString(R.string.opcion_existencias_mostrar_default));
	}
	
	public String getDocGroupLineDetails() {
		return preferences.getString("opc_documento_general_agrupar_detalles_linea",
				context.getString(R.string.opcion_documento_general_agrupar_detlineas_default));
	}
	
	public String getDocVatTreatment() {
		return preferences.getString("opc_documento_general_tratamiento_iva",
				context.getString(R.string.opcion_documento_general_tratamiento_iva_default));
	}
	
	public boolean isShowPrintBtMessage() {
		return preferences.getBoolean("mostrar_mensaje_imprimir_bt", true);
	}
	
	public boolean isShowTrackingMessage() {
		return preferences.getBoolean("mostrar_mensaje_tracking", true);
	}
	
	public boolean isShowFiscalYearChangeMessage() {
		return preferences.getBoolean("mostrar_mensaje_cambio_ejercicio", true);
	}
	
	public boolean isMailAuth() {
		return preferences.getBoolean("opcion_mail_auth", true);
	}
	
	public String getMailServer() {
		return preferences.getString("opcion_mail_server", "");
	}
	
	public String getMailUser() {
		return preferences.getString("opcion_mail_usuario", "");
	}
	
	public String getMailOrigin() {
		return preferences.getString("opcion_mail_origen", "");
	}
	
	public String getMailPassword() {
		return preferences.getString("opcion_mail_clave", "");
	}
	
	public int getMailPort() {
		return preferences.getInt("opcion_mail_puerto", 587);
	}
	
	public String getMailDest() {
		return preferences.getString("opc_mail_destino", "");
	}
	
	public String getMailSubject() {
		return preferences.getString("opc_mail_asunto", "");
	}
	
	public String getMailBody() {
		return preferences.getString("opc_mail_cuerpo", "");
	}
	
	public String getMailCopyType() {
		return preferences.getString("opcion_mail_copia_tipo", context.getString(R.string.opcion_envios_copia_default));
	}
	
	public String getMailCopy() {
		return preferences.getString("opc_mail_copia", "");
	}
	
	public String getMailDestType() {
		return preferences.getString("opcion_mail_destino_tipo", context.getString(R.string.opcion_envios_destino_default));
	}
	
	public String getLanguage() {
		return preferences.getString("idioma", "system");
	}
	
	public int getDefaultOrderPriority() {
		return preferences.getInt("pref_orden_prioridad_defecto", 0);
	}
	
	public String getServicePassword() {
		return preferences.getString("opc_servicio_password", "");
	}

	public void setServicePassword(String value) {
		preferences.putString("opc_servicio_password", value);
	}
	
	public String getServiceUser() {
		return preferences.getString("opc_servicio_usuario", "");
	}

	public void setServiceUser(String value) {
		preferences.putString("opc_servicio_usuario", value);
	}
	
	public int getSyncInterval() {
		return preferences.getInt("opc_sincronizacion_intervalo", 15);
	}
	
	public void setKeyboardType(String keyboardType) {
		preferences.putString("opc_visualizacion_teclado", keyboardType);
	}
	
	public String getKeyboardType() {
		return preferences.getString("opc_visualizacion_teclado", context.getString(R.string.opcion_tipo_teclado_default));
	}
	
	public void setServerIp(String value) {
		preferences.putString("opc_ipservidor", value);
	}
	
	public void setServerIpSecondary(String value) {
		preferences.putString("opc_ipservidor_secundaria", value);
	}
	
	public void setUserCode(String value) {
		preferences.putString("opc_codigo_usuario", value);
	}
	
	public void setUserPassword(String value) {
		preferences.putString("opc_clave_usuario", value);
	}
	
	public void setUserToken(String value) {
		preferences.putString("opc_token_usuario", value);
	}
	
	public void setCompanyCode(String value) {
		preferences.putString("opc_cod_empresa", value);
	}
	
	public void setDeviceChannel(int value) {
		preferences.putString("opc_canal_dispositivo", Integer.toString(value));
	}
	
	/**
	 * Three outcomes are possible. An unset key yields 1 from its "1" default. A stored empty
	 * string yields 0. A non-numeric value logs the exception and also yields 1. For example, "3"
	 * gives 3, "" gives 0 and "x" gives 1.
	 */
	public int getErpCompanyCode() {
		String erpCode = preferences.getString("opc_cod_empresa_erp", "1");
		if (erpCode != null && !erpCode.equals("")) {
			try {
				return Integer.parseInt(erpCode);
			} catch (NumberFormatException e) {
				e.printStackTrace();
			}
			return 1;
		}
		return 0;
	}
	
	public void setErpCompanyCode(int value) {
		preferences.putString("opc_cod_empresa_erp", Integer.toString(value));
	}
	
	public void setLanguage(String value) {
		preferences.putString("idioma", value);
	}
	
	public void setDataControlSalesEnabled(boolean enabled) {
		preferences.putBoolean("opc_controldatos_ventas_enabled", enabled);
	}
	
	public boolean isDataControlSalesEnabled() {
		return preferences.getBoolean("opc_controldatos_ventas_enabled", true);
	}
	
	public void setDataControlSales(int value) {
		preferences.putString("opc_controldatos_ventas", Integer.toString(value));
	}

	public void setDataControlHistory(int value) {
		preferences.putString("opc_controldatos_historial", Integer.toString(value));
	}
	
	public void setSyncImages(boolean value) {
		preferences.putBoolean("opc_sincronizar_imagenes", value);
	}
	
	public void setDocForceAddress(boolean enabled) {
		preferences.putBoolean("opc_documentos_forzar_domicilio", enabled);
	}
	
	public void setDocDeliveryDate(boolean enabled) {
		preferences.putBoolean("opc_documentos_fecha_entrega", enabled);
	}
	
	public boolean isAskedGpsFunction() {
		return preferences.getBoolean("preguntado_funcion_gps", false);
	}
	
	public void setAskedGpsFunction(boolean b) {
		preferences.putBoolean("preguntado_funcion_gps", b);
	}
	
	public void setDocumentLocked(boolean b) {
		preferences.putBoolean("documento_bloqueado", b);
	}
	
	public boolean isDocumentLocked() {
		return preferences.getBoolean("documento_bloqueado", true);
	}
	
	public void setDocInsertBehavior(String value) {
		preferences.putString("opc_documento_comportamiento_insertar", value);
	}
	
	public void setAutoLocation(boolean enabled) {
		preferences.putBoolean("opc_ubicacion_auto", enabled);
	}

	public void setImport(boolean b) {
		preferences.putBoolean("importar", b);
	}
	
	public boolean isImport() {
		return preferences.getBoolean("importar", false);
	}

	public void setAutoSync(boolean isAuto) {
		preferences.putBoolean("opc_sincronizacion_auto", isAuto);
	}
	
	public boolean isAutoSync() {
		return preferences.getBoolean("opc_sincronizacion_auto", false);
	}

	public void setSyncInterval(int interval) {
		preferences.putInt("opc_sincronizacion_intervalo", interval);
	}

	public int getAppVersion() {
		return preferences.getInt("version_app", 0);
	}

	public void setAppVersion(int value) {
		preferences.putInt("version_app", value);
	}
	
	public void setUserName(String value) {
		preferences.putString("opc_usuario_nombre", value);
	}
	
	public void setTrackingServiceAllowed(boolean allowed) {
		preferences.putBoolean("permite_servicio_tracking", allowed);
	}
	
	public boolean isTrackingServiceAllowed() {
		return preferences.getBoolean("permite_servicio_tracking", false);
	}
	
	public void setCompanyObservations(String value) {
		preferences.putString("opc_datosemp_osbervaciones", value);
	}
	
	/**
	 * The double is stored as its 64-bit pattern in a long, so the value round-trips exactly. For
	 * example, 40.4168 comes back as 40.4168, with no float rounding.
	 */
	public void setCompanyLatitude(double value) {
		preferences.putLong("opc_datosemp_latitud", Double.doubleToRawLongBits(value));
	}
	
	/**
	 * The default is the bit pattern of 0.0, which is 0L, so an unset latitude reads as 0.0.
	 */
	public double getCompanyLatitude() {
		return Double.longBitsToDouble(preferences.getLong("opc_datosemp_latitud", Double.doubleToLongBits(0.0)));
	}

	public void setCompanyLongitude(double value) {
		preferences.putLong("opc_datosemp_longitud", Double.doubleToRawLongBits(value));
	}

	/**
	 * The 0L default is the same bit pattern as 0.0, so an unset longitude reads as 0.0, matching
	 * the latitude getter.
	 */
	public double getCompanyLongitude() {
		return Double.longBitsToDouble(preferences.getLong("opc_datosemp_longitud", 0L));
	}
	
	public void setCompanyCountry(String value) {
		preferences.putString("opc_datosemp_pais", value);
	}
	
	public void setCompanyProvince(String value) {
		preferences.putString("opc_datosemp_provincia", value);
	}
	
	public void setScannerType(String value) {
		preferences.putString("opc_tipo_escaner", value);
	}
	
	public String getScannerType() {
		return preferences.getString("opc_tipo_escaner", "desconocido");
	}
	
	public void setFunctionError(String value) {
		preferences.putString("funcion_error", value);
	}
	
	public String getFunctionError() {
		return preferences.getString("funcion_error", null);
	}
	
	public void setFunctionErrorQuery(String value) {
		preferences.putString("funcion_error_consulta", value);
	}
	
	public String getFunctionErrorQuery() {
		return preferences.getString("funcion_error_consulta", null);
	}
	
	/**
	 * A null calendar is stored as 0. getErrorLogDate treats 0 as "no date".
	 */
	public void setErrorLogDate(Calendar cal) {
		preferences.putLong("fecha_error_log", cal != null ? cal.getTimeInMillis() :0);
	}
	
	/**
	 * The reverse of setErrorLogDate: a stored 0 (unset or cleared) gives null, and any other
	 * value gives a new Calendar at that instant in the default time zone. A date set to exactly
	 * the epoch instant therefore also reads back as null.
	 */
	public Calendar getErrorLogDate() {
		long millis = preferences.getLong("fecha_error_log", 0);
		Calendar cal = null;
		if (millis != 0) {
			cal = Calendar.getInstance();
			cal.setTimeInMillis(millis);
		}
		return cal;
	}
	
	public void setFirstRun(boolean firstRun) {
		preferences.putBoolean("primer_arranque", firstRun);
	}
	
	public boolean isFirstRun() {
		return preferences.getBoolean("primer_arranque", true);
	}

	public void setRestored(boolean value) {
		preferences.putBoolean("flag_restablecido", value);
	}

	public boolean isRestored() {
		return preferences.getBoolean("flag_restablecido", false);
	}
	
	public void setShowFiscalYearChangeMessage(boolean show) {
		preferences.putBoolean("mostrar_mensaje_cambio_ejercicio", show);
	}
	
	public void setShowPrintBtMessage(boolean show) {
		preferences.putBoolean("mostrar_mensaje_imprimir_bt", show);
	}
	
	public void setShowTrackingMessage(boolean show) {
		preferences.putBoolean("mostrar_mensaje_tracking", show);
	}
	
	public void setScroll(int scroll) {
		preferences.putInt("scroll", scroll);
	}
	
	public int getScroll() {
		return preferences.getInt("scroll", 0);
	}
	
	public void setCatalogScroll(int scroll) {
		preferences.putInt("scroll_catalogo", scroll);
	}
	
	public int getCatalogScroll() {
		return preferences.getInt("scroll_catalogo", 0);
	}
	
	public void setDocumentsScroll(int scroll) {
		preferences.putInt("scroll_documentos", scroll);
	}
	
	public int getDocumentsScroll() {
		return preferences.getInt("scroll_documentos", 0);
	}
	
	public void setRoutesScroll(int scroll) {
		preferences.putInt("scroll_rutas", scroll);
	}
	
	public int getRoutesScroll() {
		return preferences.getInt("scroll_rutas", 0);
	}
	
	public void setNewDocumentsCount(int count) {
		preferences.putInt("contador_doc_nuevos", count);
	}
	
	public int getNewDocumentsCount() {
		return preferences.getInt("contador_doc_nuevos", 0);
	}
	
	public void setNewOrdersCount(int count) {
		preferences.putInt("contador_ord_nuevos", count);
	}
	
	public int getNewOrdersCount() {
		return preferences.getInt("contador_ord_nuevos", 0);
	}
	
	public void setNewPaymentsCount(int count) {
		preferences.putInt("contador_cobr_nuevos", count);
	}
	
	public int getNewPaymentsCount() {
		return preferences.getInt("contador_cobr_nuevos", 0);
	}
	
	/**
	 * Clears all three badge counters together, using the same keys as their individual setters.
	 */
	public void resetNewCounters() {
		preferences.putInt("contador_doc_nuevos", 0);
		preferences.putInt("contador_ord_nuevos", 0);
		preferences.putInt("contador_cobr_nuevos", 0);
	}

	public void setNotifyPayments(boolean value) {
		preferences.putBoolean("notificar_cobros", value);
	}

	public boolean isNotifyPayments() {
		return preferences.getBoolean("notificar_cobros", false);
	}

	public void setNotifyDocuments(boolean value) {
		preferences.putBoolean("notificar_documentos", value);
	}

	public boolean isNotifyDocuments() {
		return preferences.getBoolean("notificar_documentos", true);
	}

	public void setNotifyOrders(boolean value) {
		preferences.putBoolean("notificar_ordenes", value);
	}

	public boolean isNotifyOrders() {
		return preferences.getBoolean("notificar_ordenes", true);
	}
	
	public void setDefaultStock(String value) {
		preferences.putString("opc_valorespred_existencias", value);
	}
	
	public void setDocGroupLineDetails(String value) {
		preferences.putString("opc_documento_general_agrupar_detalles_linea", value);
	}
	
	public void setDocDefaultQuantities(String value) {
		preferences.putString("opc_documento_iniciar_cantidades", value);
	}

	public String getDocDefaultQuantities() {
		return preferences.getString("opc_documento_iniciar_cantidades",
				context.getString(R.string.opcion_documento_cajas_cantidad_inicializar_default));
	}
	
	public void setDocVatTreatment(String value) {
		preferences.putString("opc_documento_general_tratamiento_iva", value);
	}
	
	public void setDocZeroDiscount(boolean value) {
		preferences.putBoolean("opc_documento_general_dto_cero", value);
	}
	
	public boolean isDocZeroDiscount() {
		return preferences.getBoolean("opc_documento_general_dto_cero", false);
	}
	
	public void setDocAttachImagesEmail(boolean value) {
		preferences.putBoolean("opc_documento_general_adjuntar_imagenes_email", value);
	}
	
	public boolean isDocAttachImagesEmail() {
		return preferences.getBoolean("opc_documento_general_adjuntar_imagenes_email", false);
	}
	
	public void setDocShowImages(boolean value) {
		preferences.putBoolean("opc_documento_general_mostrar_imagenes", value);
	}
	
	public boolean isDocShowImages() {
		return preferences.getBoolean("opc_documento_general_mostrar_imagenes", false);
	}
	
	public void setPrintValued(String value) {
		preferences.putString("opc_valorar_imprimir", value);
	}
	
	public String getPrintValued() {
		return preferences.getString("opc_valorar_imprimir", context.getString(R.string.opcion_documento_imprimir_valorado_default));
	}

	public void setAutoAddJob(boolean b) {
		preferences.putBoolean("conf_anyadir_trabajo_automatico", b);
	}

	public boolean isAutoAddJob() {
		return preferences.getBoolean("conf_anyadir_trabajo_automatico", true);
	}
	
	public void setJobPriority(int value) {
		preferences.putInt("pref_trabajo_prioridad", value);
	}
	
	public int getJobPriority() {
		try {
			return preferences.getInt("pref_trabajo_prioridad", 0);
		}  catch (Exception e) {
			e.printStackTrace();
			setJobPriority(0);
			resetPreferences();
			return 0;
		}
	}

	public void setJobParts(String value) {
		preferences.putString("pref_trabajo_partes", value);
	}
	
	public String getJobParts() {
		return preferences.getString("pref_trabajo_partes", null);
	}

	public void setJobComputeTime(boolean b) {
		preferences.putBoolean("conf_trabajo_computar_tiempo", b);
	}

	public boolean isJobComputeTime() {
		return preferences.getBoolean("conf_trabajo_computar_tiempo", true);
	}

	public void setJobStatus(String value) {
		preferences.putString("pref_trabajo_estado", value);
	}

	public String getJobStatus() {
		return preferences.getString("pref_trabajo_estado", null);
	}

	public void setJobFormatType(String value) {
		preferences.putString("opc_trabajo_tipo_formato", value);
	}

	public String getJobFormatType() {
		return preferences.getString("opc_trabajo_tipo_formato", "general");
	}

	public void setJobFormatId(int value) {
		preferences.putInt("opc_trabajo_tipo_formato_id", value);
	}

	public int getJobFormatId() {
		return preferences.getInt("opc_trabajo_tipo_formato_id", 0);
	}

	public void setJobFromDate(long value) {
		preferences.putLong("pref_trabajo_fecha_desde", value);
	}

	public long getJobFromDate() {
		return preferences.getLong("pref_trabajo_fecha_desde", 0);
	}

	public void setJobToDate(long value) {
		preferences.putLong("pref_trabajo_fecha_hasta", value);
	}

	public long getJobToDate() {
		return preferences.getLong("pref_trabajo_fecha_hasta", 0);
	}

	public void setJobDateType(String value) {
		preferences.putString("pref_trabajo_fecha_tipo", value);
	}

	public String getJobDateType() {
		return preferences.getString("pref_trabajo_fecha_tipo", null);
	}

	public void setPdfFormat(String value) {
		preferences.putString("pref_pdf_formato", value);
	}

	public String getRatePriceOption() {
		return preferences.getString("opc_obtener_precio_tarifa", context.getString(R.string.opcion_documento_historico_obtener_precio_default));
	}

	public void setRatePriceOption(String value) {
		preferences.putString("opc_obtener_precio_tarifa", value);
	}

	public void setCompanyName(String value) {
		preferences.putString("opc_datosemp_nombre", value);
	}

	public String getCompanyName() {
		return preferences.getString("opc_datosemp_nombre", "");
	}

	public void setCompanyTaxId(String value) {
		preferences.putString("opc_datosemp_cif", value);
	}

	public String getCompanyTaxId() {
		return preferences.getString("opc_datosemp_cif", "");
	}
	
	public void setCompanyLegalNotice(String value) {
		preferences.putString("opc_datosemp_avisolegal", value);
	}

	public String getCompanyLegalNotice() {
		return preferences.getString("opc_datosemp_avisolegal", "");
	}

	public void setCompanyDecree(String value) {
		preferences.putString("opc_datosemp_decreto", value);
	}

	public String getCompanyDecree() {
		return preferences.getString("opc_datosemp_decreto", "");
	}

	public void setCompanyAddress(String value) {
		preferences.putString("opc_datosemp_direccion", value);
	}

	public String getCompanyAddress() {
		return preferences.getString("opc_datosemp_direccion", "");
	}

	public void setCompanyPrefix(String value) {
		preferences.putString("opc_datosemp_prefijo", value);
	}
	
	public String getCompanyPrefix() {
		return preferences.getString("opc_datosemp_prefijo", "");
	}

	public void setCompanyPostalCode(String value) {
		preferences.putString("opc_datosemp_codpostal", value);
	}
	
	public String getCompanyPostalCode() {
		return preferences.getString("opc_datosemp_codpostal", "");
	}

	public void setCompanyTown(String value) {
		preferences.putString("opc_datosemp_poblacion", value);
	}
	
	public String getCompanyTown() {
		return preferences.getString("opc_datosemp_poblacion", "");
	}

	public void setCompanyPhone1(String value) {
		preferences.putString("opc_datosemp_telefono1", value);
	}
	
	public String getCompanyPhone1() {
		return preferences.getString("opc_datosemp_telefono1", "");
	}

	public void setCompanyPhone2(String value) {
		preferences.putString("opc_datosemp_telefono2", value);
	}
	
	public String getCompanyPhone2() {
		return preferences.getString("opc_datosemp_telefono2", "");
	}

	public void setCompanyFax(String value) {
		preferences.putString("opc_datosemp_fax", value);
	}
	
	public String getCompanyFax() {
		return preferences.getString("opc_datosemp_fax", "");
	}

	public void setCompanyEmail(String value) {
		preferences.putString("opc_datosemp_email", value);
	}
	
	public String getCompanyEmail() {
		return preferences.getString("opc_datosemp_email", "");
	}

	public void setCompanyWeb(String value) {
		preferences.putString("opc_datosemp_web", value);
	}
	
	public String getCompanyWeb() {
		return preferences.getString("opc_datosemp_web", "");
	}

	public void setCompanyPrivacy(String value) {
		preferences.putString("opc_datosemp_privacidad", value);
	}
	
	public String getCompanyPrivacy() {
		return preferences.getString("opc_datosemp_privacidad", "");
	}
	
	public void setCompanyClientPrivacy(String value) {
		preferences.putString("opc_datosemp_privacidad_clientes", value);
	}
	
	public void setCompanySum(String value) {
		preferences.putString("opc_datosemp_suma", value);
	}

	public void setCompanyRegistry(String value) {
		preferences.putString("opc_datosemp_registro", value);
	}

	public String getCompanyCountry() {
		return preferences.getString("opc_datosemp_pais", "");
	}
	
	public void setCompanyCountryCode(String value) {
		preferences.putString("opc_datosemp_pais_codigo", value);
	}
	
	public String getCompanyCountryCode() {
		return preferences.getString("opc_datosemp_pais_codigo", "");
	}

	public String getCompanyProvince() {
		return preferences.getString("opc_datosemp_provincia", "");
	}

	public void setCompanyBrand(String value) {
		preferences.putString("opc_datosemp_marca", value);
	}

	public String getCompanyBrand() {
		return preferences.getString("opc_datosemp_marca", "");
	}

	public void setCompanyFamilyDesc(String value) {
		preferences.putString("opc_datosemp_descfamilia", value);
	}

	/**
	 * Normalises the label to a capital first letter followed by lowercase, e.g. "FAMILIA" becomes
	 * "Familia". The null and empty check guards substring(0, 1), which would throw on "". Case
	 * conversion uses the default locale.
	 */
	public String getCompanyFamilyDesc() {
		String desc = preferences.getString("opc_datosemp_descfamilia", context.getString(R.string.label_familia));
		if (desc != null && !desc.isEmpty()) {
			desc = desc.toLowerCase();
			desc = desc.substring(0, 1).toUpperCase() + desc.substring(1);
		}
		return desc;
	}

	public void setCompanyBrandDesc(String value) {
		preferences.putString("opc_datosemp_descmarca", value);
	}

	/**
	 * Same normalisation as getCompanyFamilyDesc, applied to the brand label.
	 */
	public String getCompanyBrandDesc() {
		String desc = preferences.getString("opc_datosemp_descmarca", context.getString(R.string.label_marca));
		if (desc != null && !desc.isEmpty()) {
			desc = desc.toLowerCase();
			desc = desc.substring(0, 1).toUpperCase() + desc.substring(1);
		}
		return desc;
	}

	public void setCompanySizeDesc(String value) {
		preferences.putString("opc_datosemp_desctalla", value);
	}

	/**
	 * Same normalisation as getCompanyFamilyDesc, applied to the size label.
	 */
	public String getCompanySizeDesc() {
		String desc = preferences.getString("opc_datosemp_desctalla", context.getString(R.string.label_talla));
		if (desc != null && !desc.isEmpty()) {
			desc = desc.toLowerCase();
			desc = desc.substring(0, 1).toUpperCase() + desc.substring(1);
		}
		return desc;
	}

	public void setCompanyColorDesc(String value) {
		preferences.putString("opc_datosemp_desccolor", value);
	}

	/**
	 * Same normalisation as getCompanyFamilyDesc, applied to the colour label.
	 */
	public String getCompanyColorDesc() {
		String desc = preferences.getString("opc_datosemp_desccolor", context.getString(R.string.label_color));
		if (desc != null && !desc.isEmpty()) {
			desc = desc.toLowerCase();
			desc = desc.substring(0, 1).toUpperCase() + desc.substring(1);
		}
		return desc;
	}

	public void setPrinterMac(String value) {
		preferences.putString("opc_impresora_mac", value);
	}

	public String getPrinterMac() {
		return preferences.getString("opc_impresora_mac", "");
	}

	public String getTopSalesOrder() {
		return preferences.getString("topventas_orden", "cantidad");
	}

	public void setTopSalesOrder(String value) {
		preferences.putString("topventas_orden", value);
	}

	public long getLastSyncMillis() {
		return preferences.getLong("pref_ultima_sincronizacion_millis", 0);
	}

	public boolean isPdfFormatPdfDocument() {
		return preferences.getBoolean("opcion_pdf_formato_pdfdocument", false);
	}

	public void setDefaultWarehouse(int value) {
		preferences.putString("opc_valorespred_almacen", Integer.toString(value));
	}

	public boolean isFilterRemember() {
		return preferences.getBoolean("opc_filtrado_recordar", true);
	}

	public void setFilterRemember(boolean value) {
		preferences.putBoolean("opc_filtrado_recordar", value);
	}

	public void setFilterSeason(String seasonId) {
		preferences.putString("opc_filtrado_temporada", seasonId);
	}

	public String getFilterSeason() {
		return preferences.getString("opc_filtrado_temporada", context.getString(R.string.opcion_forzar_temporada_default));
	}

	public void setFilterBrand(boolean brandId) {
		preferences.putBoolean("opc_filtrado_marca", brandId);
	}

	public boolean isFilterBrand() {
		return preferences.getBoolean("opc_filtrado_marca", false);
	}

	public void setWorkOrderOrder(String order) {
		preferences.putString("pref_orden_trabajo_orden", order);
	}

	public String getWorkOrderOrder() {
		return preferences.getString("pref_orden_trabajo_orden", "prioridad");
	}

	public void setWorkOrderSort(String sort) {
		preferences.putString("pref_orden_trabajo_sentido", sort);
	}

	public String getWorkOrderSort() {
		return preferences.getString("pref_orden_trabajo_sentido", "ASC");
	}

	public void setMainOrder(String order) {
		preferences.putString("pref_main_orden", order);
	}

	public String getMainOrder() {
		return preferences.getString("pref_main_orden", context.getString(R.string.opciones_main_orden_valores_default));
	}

	public void setMainStyle(String style) {
		preferences.putString("pref_MAIN_estilo", style);
	}

	public String getMainStyle() {
		return preferences.getString("pref_MAIN_estilo", context.getString(R.string.opciones_main_estilo_valores_default));
	}

	public void setDeliveryNoteNumber(int number) {
		preferences.putInt("numero_albaran", number);
	}

	public int getDeliveryNoteNumber() {
		return preferences.getInt("numero_albaran", 0);
	}

	public void setInvoiceNumber(int number) {
		preferences.putInt("numero_factura", number);
	}

	public int getInvoiceNumber() {
		return preferences.getInt("numero_factura", 0);
	}

	public int getGenericClient() {
		return preferences.getInt("conf_cliente_generico", 0);
	}

	public void setGenericClient(int value) {
		preferences.putInt("conf_cliente_generico", value);
	}

	public boolean isHistoryLastSale() {
		return preferences.getBoolean("pref_historico_ultima_venta", false);
	}

	public void setHistoryLastSale(boolean value) {
		preferences.putBoolean("pref_historico_ultima_venta", value);
	}

	public int getQuoteNumber() {
		return preferences.getInt("numero_presupuesto", 0);
	}

	public void setQuoteNumber(int value) {
		preferences.putInt("numero_presupuesto", value);
	}

	public int getOrderNumber() {
		return preferences.getInt("numero_pedido", 0);
	}

	public void setOrderNumber(int value) {
		preferences.putInt("numero_pedido", value);
	}

	public int getNoteNumber() {
		return preferences.getInt("numero_nota", 0);
	}

	public void setNoteNumber(int value) {
		preferences.putInt("numero_nota", value);
	}

	public int getServiceNumber() {
		return preferences.getInt("numero_servicio", 0);
	}

	public void setServiceNumber(int value) {
		preferences.putInt("numero_servicio", value);
	}

	public int getServerMovementNumber() {
		return preferences.getInt("numero_movimiento_servidor", 0);
	}

	public void setServerMovementNumber(int value) {
		preferences.putInt("numero_movimiento_servidor", value);
	}

	public long getServerMovementDate() {
		return preferences.getLong("fecha_movimiento_servidor", 0);
	}

	public void setServerMovementDate(long value) {
		preferences.putLong("fecha_movimiento_servidor", value);
	}

	public int getReportIdDeliveryNote() {
		return preferences.getInt("id_informe_albaran", 0);
	}


	public void setReportIdDeliveryNote(int value) {
		preferences.putInt("id_informe_albaran", value);
	}

	public int getReportIdInvoice() {
		return preferences.getInt("id_informe_factura", 0);
	}

	public void setReportIdInvoice(int value) {
		preferences.putInt("id_informe_factura", value);
	}

	public int getReportIdOrder() {
		return preferences.getInt("id_informe_pedido", 0);
	}

	public void setReportIdOrder(int value) {
		preferences.putInt("id_informe_pedido", value);
	}

	public int getReportIdQuote() {
		return preferences.getInt("id_informe_presupuesto", 0);
	}

	public void setReportIdQuote(int value) {
		preferences.putInt("id_informe_presupuesto", value);
	}

	public int getReportIdNote() {
		return preferences.getInt("id_informe_nota", 0);
	}

	public void setReportIdNote(int value) {
		preferences.putInt("id_informe_nota", value);
	}

	public int getReportIdParts() {
		return preferences.getInt("id_informe_partes", 0);
	}

	public void setReportIdParts(int value) {
		preferences.putInt("id_informe_partes", value);
	}

	public void setPaymentMethodExempt(int intValue) {
		preferences.putInt("opc_formapago_exento", intValue);
	}

	public int getPaymentMethodExempt() {
		return preferences.getInt("opc_formapago_exento", 0);
	}

	// region permisos

	public void setPermCreateClient(boolean b) {
		preferences.putBoolean("perm_crear_cli", b);
	}

	public boolean isPermCreateClient() {
		return preferences.getBoolean("perm_crear_cli", false);
	}

	public void setPermModClient(boolean b) {
		preferences.putBoolean("perm_mod_cli", b);
	}

	public boolean isPermModClient() {
		return preferences.getBoolean("perm_mod_cli", false);
	}

	public void setPermAssignRepClient(boolean b) {
		preferences.putBoolean("perm_asig_rep_cli", b);
	}

	public boolean isPermAssignRepClient() {
		return preferences.getBoolean("perm_asig_rep_cli", false);
	}

	public void setPermBlockPaymentMethod(boolean b) {
		preferences.putBoolean("perm_bloq_fpago_r", b);
	}

	public boolean isPermBlockPaymentMethod() {
		return preferences.getBoolean("perm_bloq_fpago_r", false);
	}

	public void setPermAccessSales(boolean b) {
		preferences.putBoolean("perm_acceder_cventa", b);
	}

	public boolean isPermAccessSales() {
		return preferences.getBoolean("perm_acceder_cventa", true);
	}

	public void setPermAccessCargas(boolean b) {
		preferences.putBoolean("perm_acceder_cargas", b);
	}

	public boolean isPermAccessCargas() {
		return preferences.getBoolean("perm_acceder_cargas", true);
	}

	public void setPermAccessCatalog(boolean b) {
		preferences.putBoolean("perm_acceder_catalogo", b);
	}

	public boolean isPermAccessCatalog() {
		return preferences.getBoolean("perm_acceder_catalogo", true);
	}

	public void setPermAccessClients(boolean b) {
		preferences.putBoolean("perm_acceder_clientes", b);
	}

	public boolean isPermAccessClients() {
		return preferences.getBoolean("perm_acceder_clientes", true);
	}

	public void setPermAccessPayments(boolean b) {
		preferences.putBoolean("perm_acceder_cobros", b);
	}

	public boolean isPermAccessPayments() {
		return preferences.getBoolean("perm_acceder_cobros", true);
	}

	public void setPermAccessDocuments(boolean b) {
		preferences.putBoolean("perm_acceder_documentos", b);
	}

	public boolean isPermAccessDocuments() {
		return preferences.getBoolean("perm_acceder_documentos", true);
	}

	public void setPermAccessStatistics(boolean b) {
		preferences.putBoolean("perm_acceder_estadisticas", b);
	}

	public boolean isPermAccessStatistics() {
		return preferences.getBoolean("perm_acceder_estadisticas", true);
	}

	public void setPermAccessTimeClock(boolean b) {
		preferences.putBoolean("perm_acceder_fichaje", b);
	}

	public boolean isPermAccessTimeClock() {
		return preferences.getBoolean("perm_acceder_fichaje", false);
	}

	public void setPermAccessExpenses(boolean b) {
		preferences.putBoolean("perm_acceder_gastos", b);
	}

	public boolean isPermAccessExpenses() {
		return preferences.getBoolean("perm_acceder_gastos", true);
	}

	public void setPermAccessIncidents(boolean b) {
		preferences.putBoolean("perm_acceder_incidencias", b);
	}

	public boolean isPermAccessIncidents() {
		return preferences.getBoolean("perm_acceder_incidencias", true);
	}

	public void setPermAccessOrders(boolean b) {
		preferences.putBoolean("perm_acceder_ordenes", b);
	}

	public boolean isPermAccessOrders() {
		return preferences.getBoolean("perm_acceder_ordenes", false);
	}

	public void setPermAccessRoutes(boolean b) {
		preferences.putBoolean("perm_acceder_rutas", b);
	}

	public boolean isPermAccessRoutes() {
		return preferences.getBoolean("perm_acceder_rutas", true);
	}

	public void setPermCreateSalesOrder(boolean b) {
		preferences.putBoolean("perm_crear_ped", b);
	}

	public boolean isPermCreateSalesOrder() {
		return preferences.getBoolean("perm_crear_ped", false);
	}

	public void setPermCreateExpenses(boolean b) {
		preferences.putBoolean("perm_crear_gastos", b);
	}

	public boolean isPermCreateExpenses() {
		return preferences.getBoolean("perm_crear_gastos", false);
	}

	public void setPermCreateInvoice(boolean b) {
		preferences.putBoolean("perm_crear_fac", b);
	}

	public boolean isPermCreateInvoice() {
		return preferences.getBoolean("perm_crear_fac", false);
	}

	public void setPermCreateDeliveryNote(boolean b) {
		preferences.putBoolean("perm_crear_alb", b);
	}

	public boolean isPermCreateDeliveryNote() {
		return preferences.getBoolean("perm_crear_alb", false);
	}

	public void setPermCreatePayment(boolean b) {
		preferences.putBoolean("perm_crear_cob", b);
	}

	public boolean isPermCreatePayment() {
		return preferences.getBoolean("perm_crear_cob", false);
	}

	public void setPermCreateOrders(boolean b) {
		preferences.putBoolean("perm_crear_ordenes", b);
	}

	public boolean isPermCreateOrders() {
		return preferences.getBoolean("perm_crear_ordenes", false);
	}

	public void setPermCreateNotification(boolean b) {
		preferences.putBoolean("perm_crear_not", b);
	}

	public boolean isPermCreateNotification() {
		return preferences.getBoolean("perm_crear_not", false);
	}

	public void setPermCreateIncident(boolean b) {
		preferences.putBoolean("perm_crear_inc", b);
	}

	public boolean isPermCreateIncident() {
		return preferences.getBoolean("perm_crear_inc", false);
	}

	public void setPermCreateCargas(boolean b) {
		preferences.putBoolean("perm_crear_cargas", b);
	}

	public boolean isPermCreateCargas() {
		return preferences.getBoolean("perm_crear_cargas", false);
	}

	public void setPermCreatePreSale(boolean b) {
		preferences.putBoolean("perm_crear_pre", b);
	}

	public boolean isPermCreatePreSale() {
		return preferences.getBoolean("perm_crear_pre", false);
	}

	/**
	 * True if any one of these five document-creation permissions is granted. Payment, order,
	 * expense, incident and cargas creation do not count here.
	 */
	public boolean hasCreatePermissions() {
		return (isPermCreateSalesOrder() || isPermCreateDeliveryNote() || isPermCreateInvoice() ||
				isPermCreatePreSale() || isPermCreateNotification());
	}

	public void setPermOrderMultipleEmployee(boolean b) {
		preferences.putBoolean("perm_ord_mult_empleado", b);
	}

	public boolean isPermOrderMultipleEmployee() {
		return preferences.getBoolean("perm_ord_mult_empleado", false);
	}

	public void setPermModDescription(boolean b) {
		preferences.putBoolean("perm_mod_desc", b);
	}

	public boolean isPermModDescription() {
		return preferences.getBoolean("perm_mod_desc", false);
	}

	public void setPermModDiscount(boolean b) {
		preferences.putBoolean("perm_mod_dto", b);
	}

	public boolean isPermModDiscount() {
		return preferences.getBoolean("perm_mod_dto", false);
	}

	public void setPermModPrice(boolean b) {
		preferences.putBoolean("perm_mod_precio", b);
	}

	public boolean isPermModPrice() {
		return preferences.getBoolean("perm_mod_precio", false);
	}

	public void setPermModDoc(boolean b) {
		preferences.putBoolean("perm_mod_doc", b);
	}

	public boolean isPermModDoc() {
		return preferences.getBoolean("perm_mod_doc", false);
	}

	public void setPermModDocCond(boolean b) {
		preferences.putBoolean("perm_mod_doc_cond", b);
	}

	public boolean isPermModDocCond() {
		return preferences.getBoolean("perm_mod_doc_cond", true);
	}

	public void setPermSyncNewDoc(boolean b) {
		preferences.putBoolean("perm_sincro_nuevodoc", b);
	}

	public boolean isPermSyncNewDoc() {
		return preferences.getBoolean("perm_sincro_nuevodoc", false);
	}

	public void setPermModErpLines(boolean b) {
		preferences.putBoolean("perm_mod_doc_erp_lineas", b);
	}

	public boolean isPermModErpLines() {
		return preferences.getBoolean("perm_mod_doc_erp_lineas", false);
	}

	public void setPermDocModFinished(boolean b) {
		preferences.putBoolean("perm_doc_mod_finalizado", b);
	}

	public boolean isPermDocModFinished() {
		return preferences.getBoolean("perm_doc_mod_finalizado", true);
	}

	//endregion permisos

	public void setMaxRate(int parseInt) {
		preferences.putInt("conf_tarifa_maxima", parseInt);
	}

	public int getMaxRate() {
		return preferences.getInt("conf_tarifa_maxima", 3);
	}

	public void setOrdersLegalNotice(String value) {
		preferences.putString("conf_aviso_legal_ordenes", value);
	}

	public String getOrdersLegalNotice() {
		return preferences.getString("conf_aviso_legal_ordenes", null);
	}

	public void setShowBrand(boolean isShowBrand) {
		preferences.putBoolean("opc_visualizacion_marca", isShowBrand);
	}

	public boolean isRateSelection() {
		return preferences.getBoolean("conf_tarifa_seleccion", true);
	}

	public void setRateSelection(boolean value) {
		preferences.putBoolean("conf_tarifa_seleccion", value);
	}

	public String getSyncProgram() {
		return preferences.getString("opc_programa_sinc", "");
	}

	public void setSyncProgram(String value) {
		preferences.putString("opc_programa_sinc", value);
	}

	public void setQlinkVersionCode(int value) {
		preferences.putInt("conf_qlink_version_code", value);
	}

	public void setQlinkVersionName(String value) {
		preferences.putString("conf_qlink_version_name", value);
	}

	public int getQlinkVersionCode() {
		return preferences.getInt("conf_qlink_version_code", 0);
	}

	public String getQlinkVersionName() {
		return preferences.getString("conf_qlink_version_name", null);
	}

	public void setQlinkHttps(boolean value) {
		preferences.putBoolean("conf_qlink_https", value);
	}

	/**
	 * Only the first character of the stored text is used, e.g. "AB" gives 'A'. A stored empty
	 * string is not guarded and charAt(0) throws on it; the setter always writes exactly one
	 * character.
	 */
	public char getDefaultErpOrderStatus() {
		String value = preferences.getString("pref_orden_estado_erp_defecto", "*");
		if (value != null) {
			return value.charAt(0);
		} else return '*';
	}
	
	/**
	 * The char is stored as a one-character string so that the getter can take charAt(0).
	 */
	public void setDefaultErpOrderStatus(char value) {
		preferences.putString("pref_orden_estado_erp_defecto", value + "");
	}
	
	public void setDefaultSeason(String value) {
		preferences.putString("opc_valorespred_temporada", value);
	}
	
	public String getDefaultSeason() {
		return preferences.getString("opc_valorespred_temporada", "");
	}
	
	public void setPaymentTerminalType(char value) {
		preferences.putString("conf_cobro_tipo_datafono", value + "");
	}
	
	/**
	 * Unlike the other char getters, an empty stored string also falls back to '*' instead of
	 * reaching charAt(0).
	 */
	public char getPaymentTerminalType() {
		String value = preferences.getString("conf_cobro_tipo_datafono", "*");
		if (value != null && !value.isEmpty()) {
			return value.charAt(0);
		} else return '*';
	}

	public String getExternalPath() {
		return preferences.getString("conf_ruta_ext", null);
	}

	public String getSdPath() {
		return preferences.getString("conf_ruta_sd", null);
	}
	
	//region catalogo
	public void setCatalogStockOnly(boolean value) {
		preferences.putBoolean("pref_catalogo_solostock", value);
	}

	public boolean isCatalogStockOnly() {
		return preferences.getBoolean("pref_catalogo_solostock", false);
	}
	
	public void setCatalogFavorite(boolean value) {
		preferences.putBoolean("pref_catalogo_favorito", value);
	}
	
	public boolean isCatalogFavorite() {
		return preferences.getBoolean("pref_catalogo_favorito", false);
	}
	
	public void setCatalogLayout(String value) {
		preferences.putString("pref_catalogo_layout", value);
	}
	
	public String getCatalogLayout() {
		return preferences.getString("pref_catalogo_layout", "grid4");
	}
	
	public void setCatalogOrder(String value) {
		preferences.putString("pref_catalogo_orden", value);
	}
	
	public String getCatalogOrder() {
		return preferences.getString("pref_catalogo_orden", "fecha");
	}

	public void setCatalogSort(String value) {
		preferences.putString("catalogos_sentido", value);
	}

	public String getCatalogSort() {
		return preferences.getString("catalogos_sentido", "ASC");
	}
	
	public void setCatalogSeason(String value) {
		preferences.putString("pref_catalogo_temporada", value);
	}
	
	public String getCatalogSeason() {
		return preferences.getString("pref_catalogo_temporada", null);
	}
	
	public void setCatalogFamily(String value) {
		preferences.putString("pref_catalogo_familia", value);
	}
	
	public String getCatalogFamily() {
		return preferences.getString("pref_catalogo_familia", null);
	}
	
	public void setCatalogWarehouseFlag(int value) {
		preferences.putInt("flag_catalogo_almacen", value);
	}
	
	public int getCatalogWarehouseFlag() {
		return preferences.getInt("flag_catalogo_almacen", 0);
	}
	
	public void setCatalogRateFlag(int value) {
		preferences.putInt("flag_catalogo_tarifa", value);
	}
	
	public int getCatalogRateFlag() {
		return preferences.getInt("flag_catalogo_tarifa", 0);
	}
	
	public void setCatalogRecreate(boolean value) {
		preferences.putBoolean("flag_catalogo_recrear", value);
	}
	
	public boolean isCatalogRecreate() {
		return preferences.getBoolean("flag_catalogo_recrear", true);
	}
	
	public void setCatalogBrand(String value) {
		preferences.putString("pref_catalogo_marca", value);
	}
	
	public String getCatalogBrand() {
		return preferences.getString("pref_catalogo_marca", null);
	}
	//endregion catalogo
	
	//region clientes
	public void setClientsOrder(String value) {
		preferences.putString("pref_clientes_orden", value);
	}
	
	public String getClientsOrder() {
		return preferences.getString("pref_clientes_orden", "nombre");
	}
	
	public void setClientsSort(String value) {
		preferences.putString("pref_clientes_sentido", value);
	}
	
	public String getClientsSort() {
		return preferences.getString("pref_clientes_sentido", "ASC");
	}
	// region contactos
	public void setClientContactsSort(String value) {
		preferences.putString("pref_cliente_contactos_sentido", value);
	}
	
	public String getClientContactsSort() {
		return preferences.getString("pref_cliente_contactos_sentido", "ASC");
	}
	
	public void setContactsOrder(String value) {
		preferences.putString("pref_contactos_orden", value);
	}
	
	public String getContactsOrder() {
		return preferences.getString("pref_contactos_orden", "cargo");
	}
	
	//endregion contactos
	//endregion clientes
	
	//region documentos
	public void setDocumentsClient(int value) {
		preferences.putInt("pref_documentos_cliente", value);
	}
	
	public int getDocumentsClient() {
		return preferences.getInt("pref_documentos_cliente", 0);
	}
	
	public void setDocumentsOrigin(char value) {
		preferences.putString("pref_documentos_origen", value + "");
	}
	
	/**
	 * Only the first character is used. An empty stored string makes charAt(0) throw, but
	 * setDocumentsOrigin always writes one character.
	 */
	public char getDocumentsOrigin() {
		String value = preferences.getString("pref_documentos_origen", "*");
		if (value != null) {
			return value.charAt(0);
		} else return '*';
	}
	
	public void setDocumentsType(char value) {
		preferences.putString("pref_documentos_tipo", value + "");
	}
	
	/**
	 * Same one-character rule as getDocumentsOrigin: null gives '*', and an empty value is not
	 * guarded.
	 */
	public char getDocumentsType() {
		String value = preferences.getString("pref_documentos_tipo", "*");
		if (value != null) {
			return value.charAt(0);
		} else return '*';
	}
	
	public void setDocumentsStatus(String value) {
		preferences.putString("pref_documentos_estado", value);
	}
	
	public String getDocumentsStatus() {
		return preferences.getString("pref_documentos_estado", null);
	}
	
	public void setDocumentsDelivered(String value) {
		preferences.putString("pref_documentos_entregado", value);
	}
	
	public String getDocumentsDelivered() {
		return preferences.getString("pref_documentos_entregado", null);
	}
	
	public void setDocumentsDate(long millis) {
		preferences.putLong("pref_documentos_fecha", millis);
	}

	public void setDocumentsSeries(String value) {
		preferences.putString("pref_documentos_serie", value);
	}

	public void setDocumentsSearch(String value) {
		preferences.putString("pref_documentos_busqueda", value);
	}
	
	public void setDocumentsDateType(String value) {
		preferences.putString("pref_documentos_fecha_tipo", value);
	}
	
	public String getDocumentsDateType() {
		return preferences.getString("pref_documentos_fecha_tipo", "1anyo");
	}
	
	public void setDocumentsFromDate(long value) {
		preferences.putLong("pref_documentos_fecha_desde", value);
	}
	
	public long getDocumentsFromDate() {
		return preferences.getLong("pref_documentos_fecha_desde", 0);
	}
	
	public void setDocumentsToDate(long value) {
		preferences.putLong("pref_documentos_fecha_hasta", value);
	}
	
	public long getDocumentsToDate() {
		return preferences.getLong("pref_documentos_fecha_hasta", 0);
	}
	
	public void setDocumentsOrder(String value) {
		preferences.putString("pref_documentos_orden", value);
	}
	
	public String getDocumentsOrder() {
		return preferences.getString("pref_documentos_orden", "fecha");
	}
	
	public void setDocumentsSort(String value) {
		preferences.putString("pref_documentos_sentido", value);
	}
	
	public String getDocumentsSort() {
		return preferences.getString("pref_documentos_sentido", "DESC");
	}

	public void setDeliveryDateLock(long value) {
		preferences.putLong("conf_bloq_fecha_entrega", value);
	}

	public long getDeliveryDateLock() {
		return preferences.getLong("conf_bloq_fecha_entrega", 0);
	}

	public void setVatPerArticle(boolean value) {
		preferences.putBoolean("opc_iva_por_articulo", value);
	}

	public boolean isVatPerArticle() {
		return preferences.getBoolean("opc_iva_por_articulo", false);
	}
	
	//endregion documentos
	
	//region incidencias
	public void setIncidentsClient(int value) {
		preferences.putInt("pref_incidencias_cliente", value);
	}
	
	public int getIncidentsClient() {
		return preferences.getInt("pref_incidencias_cliente", 0);
	}
	
	public void setIncidentsType(char value) {
		preferences.putString("pref_incidencias_tipo", value + "");
	}
	
	/**
	 * Same one-character rule as getDocumentsOrigin, with '*' when unset.
	 */
	public char getIncidentsType() {
		String value = preferences.getString("pref_incidencias_tipo", "*");
		if (value != null) {
			return value.charAt(0);
		} else return '*';
	}
	
	public void setIncidentsDateType(String value) {
		preferences.putString("pref_incidencias_fecha_tipo", value);
	}
	
	public String getIncidentsDateType() {
		return preferences.getString("pref_incidencias_fecha_tipo", "1anyo");
	}
	
	public void setIncidentsFromDate(long value) {
		preferences.putLong("pref_incidencias_fecha_desde", value);
	}
	
	public long getIncidentsFromDate() {
		return preferences.getLong("pref_incidencias_fecha_desde", 0);
	}
	
	public void setIncidentsToDate(long value) {
		preferences.putLong("pref_incidencias_fecha_hasta", value);
	}
	
	public long getIncidentsToDate() {
		return preferences.getLong("pref_incidencias_fecha_hasta", 0);
	}
	
	public void setIncidentsOrder(String value) {
		preferences.putString("pref_incidencias_orden", value);
	}
	
	public String getIncidentsOrder() {
		return preferences.getString("pref_incidencias_orden", "fecha");
	}
	
	public void setIncidentsSort(String value) {
		preferences.putString("pref_incidencias_sentido", value);
	}
	
	public String getIncidentsSort() {
		return preferences.getString("pref_incidencias_sentido", "ASC");
	}
	
	//endregion incidencias
	
	//region servicio empleado
	
	public void setServiceEmployeeOrder(String value) {
		preferences.putString("pref_servicio_empleado_orden", value);
	}
	
	public String getServiceEmployeeOrder() {
		return preferences.getString("pref_servicio_empleado_orden", "finalizado");
	}
	
	public void setServiceEmployeeSort(String value) {
		preferences.putString("pref_servicio_empleado_sentido", value);
	}
	
	public String getServiceEmployeeSort() {
		return preferences.getString("pref_servicio_empleado_sentido", "ASC");
	}
	//endregion servicio empleado
	
	//region estadisticas
	public long getExpensesFromDate() {
		return preferences.getLong("pref_gastos_fecha_desde", 0);
	}
	
	public void setExpensesFromDate(long fromMillis) {
		preferences.putLong("pref_gastos_fecha_desde", fromMillis);
	}
	
	public long getExpensesToDate() {
		return preferences.getLong("pref_gastos_fecha_hasta", 0);
	}
	
	public void setExpensesToDate(long toMillis) {
		preferences.putLong("pref_gastos_fecha_hasta", toMillis);
	}
	
	public void setExpensesType(String value) {
		preferences.putString("pref_gastos_tipo", value);
	}
	
	public String getExpensesType() {
		return preferences.getString("pref_gastos_tipo", null);
	}
	
	public void setExpensesDateType(String value) {
		preferences.putString("pref_gastos_fecha_tipo", value);
	}
	
	public String getExpensesDateType() {
		return preferences.getString("pref_gastos_fecha_tipo", null);
	}
	
	public void setExpensesOrder(String value) {
		preferences.putString("pref_gastos_orden", value);
	}
	
	public String getExpensesOrder() {
		return preferences.getString("pref_gastos_orden", "fecha");
	}
	
	public void setExpensesSort(String value) {
		preferences.putString("pref_gastos_sentido", value);
	}
	
	public String getExpensesSort() {
		return preferences.getString("pref_gastos_sentido", "ASC");
	}

	public void setPeriodChannel(int value) {
		preferences.putInt("pref_periodo_canal", value);
	}

	public int getPeriodChannel() {
		return preferences.getInt("pref_periodo_canal", 0);
	}

	public void setPeriodFiscalYear(int value) {
		preferences.putInt("pref_periodo_ejercicio", value);
	}

	public int getPeriodFiscalYear() {
		return preferences.getInt("pref_periodo_ejercicio", 0);
	}

	public void setPeriodNumber(int value) {
		preferences.putInt("pref_periodo_numero", value);
	}

	public int getPeriodNumber() {
		return preferences.getInt("pref_periodo_numero", 0);
	}
	//endregion estadisticas
	
	//region cargas
	public void setCargasDateType(String value) {
		preferences.putString("pref_cargas_fecha_tipo", value);
	}
	
	public String getCargasDateType() {
		return preferences.getString("pref_cargas_fecha_tipo", "1anyo");
	}
	
	public void setCargasFromDate(long value) {
		preferences.putLong("pref_cargas_fecha_desde", value);
	}
	
	public long getCargasFromDate() {
		return preferences.getLong("pref_cargas_fecha_desde", 0);
	}
	
	public void setCargasToDate(long value) {
		preferences.putLong("pref_cargas_fecha_hasta", value);
	}
	
	public long getCargasToDate() {
		return preferences.getLong("pref_cargas_fecha_hasta", 0);
	}
	
	public void setCargasOrder(String value) {
		preferences.putString("cargas_orden", value);
	}
	
	public String getCargasOrder() {
		return preferences.getString("cargas_orden", "fecha");
	}
	
	public void setCargasSort(String value) {
		preferences.putString("pref_cargas_sentido", value);
	}
	
	public String getCargasSort() {
		return preferences.getString("pref_cargas_sentido", "ASC");
	}
	//endregion cargas
	
	//region pagos
	public void setPaymentsFilterClient(int value) {
		preferences.putInt("pref_cobros_filtro_cliente", value);
	}
	
	public int getPaymentsFilterClient() {
		return preferences.getInt("pref_cobros_filtro_cliente", 0);
	}
	
	public void setPaymentsFilterTown(String value) {
		preferences.putString("pref_cobros_filtro_poblacion", value);
	}
	
	public String getPaymentsFilterTown() {
		return preferences.getString("pref_cobros_filtro_poblacion", null);
	}
	
	public void setPaymentsFilterType(char value) {
		preferences.putString("pref_cobros_filtro_tipo", value + "");
	}
	
	/**
	 * Same one-character rule as getDocumentsOrigin, with '*' when unset.
	 */
	public char getPaymentsFilterType() {
		String value = preferences.getString("pref_cobros_filtro_tipo", "*");
		if (value != null) {
			return value.charAt(0);
		} else return '*';
	}
	
	public void setPaymentsFilterDate(String value) {
		preferences.putString("pref_cobros_filtro_fecha", value);
	}
	
	public String getPaymentsFilterDate() {
		return preferences.getString("pref_cobros_filtro_fecha", "1anyo");
	}
	
	public void setPaymentsFromDate(long value) {
		preferences.putLong("pref_cobros_fecha_desde", value);
	}
	
	public long getPaymentsFromDate() {
		return preferences.getLong("pref_cobros_fecha_desde", 0);
	}
	
	public void setPaymentsToDate(long value) {
		preferences.putLong("pref_cobros_fecha_hasta", value);
	}
	
	public long getPaymentsToDate() {
		return preferences.getLong("pref_cobros_fecha_hasta", 0);
	}
	
	public void setPaymentsOrder(String value) {
		preferences.putString("cobros_orden", value);
	}
	
	public String getPaymentsOrder() {
		return preferences.getString("cobros_orden", "fecha");
	}
	
	public void setPaymentsSort(String value) {
		preferences.putString("cobros_sentido", value);
	}
	
	public String getPaymentsSort() {
		return preferences.getString("cobros_sentido", "ASC");
	}
	
	public String getPaymentStatus() {
		return preferences.getString("pref_estado_pago", "KO");
	}
	
	public void setPaymentStatus(String value) {
		preferences.putString("pref_estado_pago", value);
	}
	
	public void setPartAmountCollected(boolean value) {
		preferences.putBoolean("conf_parte_importe_cobrado", value);
	}

	public boolean isPartAmountCollected() {
		return preferences.getBoolean("conf_parte_importe_cobrado", false);
	}
	
	public void setPartHideZeroAmount(boolean value) {
		preferences.putBoolean("conf_parte_ocultar_importe_cero", value);
	}
	
	public boolean isPartHideZeroAmount() {
		return preferences.getBoolean("conf_parte_ocultar_importe_cero", false);
	}
	//endregion pagos
	
	//region lotes
	
	public void setLineLotStock(boolean value) {
		preferences.putBoolean("pref_linea_lotes_stock", value);
	}
	
	public boolean isLineLotStock() {
		return preferences.getBoolean("pref_linea_lotes_stock", true);
	}
	
	public void setLineWeightAsQuantity(boolean value) {
		preferences.putBoolean("conf_linea_peso_como_cantidad", value);
	}
	
	public boolean isLineWeightAsQuantity() {
		return preferences.getBoolean("conf_linea_peso_como_cantidad", false);
	}
	
	public void setCompanyAutoLot(boolean value) {
		preferences.putBoolean("opc_datosemp_autolote", value);
	}
	
	public boolean isCompanyAutoLot() {
		return preferences.getBoolean("opc_datosemp_autolote", false);
	}
	
	public boolean isCompanyWarehousePerLine() {
		return preferences.getBoolean("opc_datosemp_almacen_por_linea", false);
	}
	
	public void setCompanyWarehousePerLine(boolean value) {
		preferences.putBoolean("opc_datosemp_almacen_por_linea", value);
	}
	
	public void setLotExpiryDays(int value) {
		preferences.putInt("opc_datosemp_lote_dias_caducidad", value);
	}
	
	/**
	 * Defaults to -1 when never set, so that a stored 0 stays distinguishable from "unset".
	 */
	public int getLotExpiryDays() {
		return preferences.getInt("opc_datosemp_lote_dias_caducidad", -1);
	}
	
	public void setLotCodeDays(int value) {
		preferences.putInt("opc_datosemp_lote_dias_codigo", value);
	}
	
	/**
	 * Defaults to -1 when never set, like getLotExpiryDays.
	 */
	public int getLotCodeDays() {
		return preferences.getInt("opc_datosemp_lote_dias_codigo", -1);
	}
	//endregion lotes
	
	//region articulo
	public int getArticleFixed() {
		return preferences.getInt("conf_articulo_fijo", 0);
	}
	
	public void setArticleFixed(int value) {
		preferences.putInt("conf_articulo_fijo", value);
	}
	
	public String getArticleFieldT1() {
		return preferences.getString("conf_articulo_campot1", null);
	}
	
	public void setArticleFieldT1(String value) {
		preferences.putString("conf_articulo_campot1", value);
	}
	
	public String getArticleFieldF1() {
		return preferences.getString("conf_articulo_campof1", null);
	}
	
	public void setArticleFieldF1(String value) {
		preferences.putString("conf_articulo_campof1", value);
	}
	
	public String getArticleFieldF2() {
		return preferences.getString("conf_articulo_campof2", null);
	}
	
	public void setArticleFieldF2(String value) {
		preferences.putString("conf_articulo_campof2", value);
	}
	
	//endregion articulo
	
	//region documentos sin cabecera
	public boolean isForceClientDocType() {
		return preferences.getBoolean("conf_forzar_tipodoc_cliente", false);
	}
	
	public void setForceClientDocType(boolean value) {
		preferences.putBoolean("conf_forzar_tipodoc_cliente", value);
	}
	//endregion documentos sin cabecera
	
	//region sincronizaciones
	public boolean isSyncHistorySales() {
		return preferences.getBoolean("conf_issinc_historico_ventas", true);
	}
	
	public void setSyncHistorySales(boolean value) {
		preferences.putBoolean("conf_issinc_historico_ventas", value);
	}
	
	public boolean isSyncHistoryTopSales() {
		return preferences.getBoolean("conf_issinc_historico_topventas", true);
	}
	
	public void setSyncHistoryTopSales(boolean value) {
		preferences.putBoolean("conf_issinc_historico_topventas", value);
	}
	
	public boolean isSyncHistoryPendingPayments() {
		return preferences.getBoolean("conf_issinc_historico_cobrospend", true);
	}
	
	public void setSyncHistoryPendingPayments(boolean value) {
		preferences.putBoolean("conf_issinc_historico_cobrospend", value);
	}
	
	public boolean isSyncHistoryPendingOrders() {
		return preferences.getBoolean("conf_issinc_historico_pedidospend", true);
	}
	
	public void setSyncHistoryPendingOrders(boolean value) {
		preferences.putBoolean("conf_issinc_historico_pedidospend", value);
	}
	
	public boolean isSyncHistoryServices() {
		return preferences.getBoolean("conf_issinc_historico_servicios", true);
	}
	
	public void setSyncHistoryServices(boolean value) {
		preferences.putBoolean("conf_issinc_historico_servicios", value);
	}
	//endregion sincronizaciones
	
	public boolean isOrderDpt2ShowCompanyInfo() {
		return preferences.getBoolean("pref_orden_dpt2_mostrar_infoempresa", false);
	}
	
	public void setOrderDpt2ShowCompanyInfo(boolean value) {
		preferences.putBoolean("pref_orden_dpt2_mostrar_infoempresa", value);
	}
	
	public void setDefaultOrderPriority(int value) {
		preferences.putInt("pref_orden_prioridad_defecto", value);
	}

	public void setCloseOrderAutomatic(boolean value) {
		preferences.putBoolean("conf_cerrar_orden_automatico", value);
	}

	public boolean isCloseOrderAutomatic() {
		return preferences.getBoolean("conf_cerrar_orden_automatico", false);
	}

	public void setCostCenterDesc(String value) {
		preferences.putString("pref_centro_coste_desc", value);
	}

	public String getCostCenterDesc() {
		return preferences.getString("pref_centro_coste_desc", "Centro Coste");
	}
	
	//region conex ssl
	public boolean isConnectionSsl() {
		return preferences.getBoolean("opc_conex_ssl", false);
	}
	
	public void setConnectionSsl(boolean value) {
		preferences.putBoolean("opc_conex_ssl", value);
	}
	//endregion conex ssl
	
	//region formato pdf
	public void setPdfFormatPdfDocument(boolean activate) {
		preferences.putBoolean("opcion_pdf_formato_pdfdocument", activate);
	}
	//endregion formato pdf
	
	//region mail
	public void setMailAuth(boolean mailAuth) {
		preferences.putBoolean("opcion_mail_auth", mailAuth);
	}
	
	public void setMailServer(String ip) {
		preferences.putString("opcion_mail_server", ip);
	}
	
	public void setMailPort(int port) {
		preferences.putInt("opcion_mail_puerto", port);
	}
	
	public void setMailUser(String value) {
		preferences.putString("opcion_mail_usuario", value);
	}
	
	public void setMailPassword(String value) {
		preferences.putString("opcion_mail_clave", value);
	}
	
	public void setMailOrigin(String value) {
		preferences.putString("opcion_mail_origen", value);
	}
	
	public void setMailDest(String value) {
		preferences.putString("opc_mail_destino", value);
	}
	
	public void setMailCopy(String value) {
		preferences.putString("opc_mail_copia", value);
	}
	
	public void setMailSubject(String value) {
		preferences.putString("opc_mail_asunto", value);
	}
	
	public void setMailBody(String value) {
		preferences.putString("opc_mail_cuerpo", value);
	}
	
	public void setMailDestType(String value) {
		preferences.putString("opcion_mail_destino_tipo", value);
	}
	
	public void setMailCopyType(String value) {
		preferences.putString("opcion_mail_copia_tipo", value);
	}
	
	//endregion mail
	
	//region cerrarSesionConexion
	public boolean isCloseSessionOnConnect() {
		return preferences.getBoolean("cerrar_sesion_conexion", false);
	}
	
	public void setCloseSessionOnConnect(boolean value) {
		preferences.putBoolean("cerrar_sesion_conexion", value);
	}
	//endregion cerrarSesionConexion
	
	//region documentos prioridad por referencia de cliente
	public boolean isDocPriorityByArticleCode() {
		return preferences.getBoolean("conf_documentos_prioridad_codartcli", false);
	}
	
	public void setDocPriorityByArticleCode(boolean value) {
		preferences.putBoolean("conf_documentos_prioridad_codartcli", value);
	}
	//endregion documentos prioridad por referencia de cliente

	//region rutas
	public void setRoutesMode(boolean b) {
		preferences.putBoolean("conf_modo_rutas", b);
	}
	
	public boolean isRoutesMode() {
		return preferences.getBoolean("conf_modo_rutas", false);
	}
	//endregion rutas
	
	//region prepedido
	public boolean isPreorderMode() {
		return preferences.getBoolean("conf_modo_prepedido", false);
	}
	
	public void setPreorderMode(boolean b) {
		preferences.putBoolean("conf_modo_prepedido", b);
	}
	//endregion prepedido
	
	public void setAskedAccountsPermission(boolean b) {
		preferences.putBoolean("preguntado_permiso_cuentas", b);
	}
	
	public boolean isAskedLocationPermission() {
		return preferences.getBoolean("preguntado_permiso_ubicacion", false);
	}
	
	public void setAskedLocationPermission(boolean b) {
		preferences.putBoolean("preguntado_permiso_ubicacion", b);
	}
	
	public void setAskedLocation2dPermission(boolean b) {
		preferences.putBoolean("preguntado_permiso_ubicacion_2plano", b);
	}
	
	public void setAskedCameraPermission(boolean b) {
		preferences.putBoolean("preguntado_permiso_camera", b);
	}

	public void setAskedWritePermission(boolean b) {
		preferences.putBoolean("preguntado_permiso_escritura", b);
	}
	
	//region representantes
	public void setRepresentative1(int representative1) {
		preferences.putInt("opc_representante_1", representative1);
	}
	
	public void setRepresentative2(int representative2) {
		preferences.putInt("opc_representante_2", representative2);
	}
	
	public int getRepresentative1() {
		return preferences.getInt("opc_representante_1", 0);
	}
	
	public int getRepresentative2() {
		return preferences.getInt("opc_representante_2", 0);
	}
	
	/**
	 * True as soon as either representative slot holds a non-zero id. 0 is the unset value for
	 * both.
	 */
	public boolean hasRepresentatives() {
		return getRepresentative1() != 0 || getRepresentative2() != 0;
	}
	
	/**
	 * The flag is stored as an int (1 or 0) rather than a boolean. Any writer of this key must use
	 * putInt.
	 */
	public void setRepAllClients(boolean value) {
		preferences.putInt("opc_rep_todos_clientes", value ? 1 : 0);
	}
	
	/**
	 * Only a stored value of exactly 1 counts as true. Any other int, including an unset key,
	 * reads as false.
	 */
	public boolean isRepAllClients() {
		return preferences.getInt("opc_rep_todos_clientes", 0) == 1;
	}
	//endregion representantes

	//region trabajadores

	public void setWorker1(int worker1) {
		preferences.putInt("opc_trabajador_1", worker1);
	}

	public void setWorker2(int worker2) {
		preferences.putInt("opc_trabajador_2", worker2);
	}

	public int getWorker1() {
		return preferences.getInt("opc_trabajador_1", 0);
	}

	public int getWorker2() {
		return preferences.getInt("opc_trabajador_2", 0);
	}

	/**
	 * True as soon as either worker slot holds a non-zero id. 0 is the unset value for both.
	 */
	public boolean hasWorkers() {
		return getWorker1() != 0 || getWorker2() != 0;
	}

	//endregion trabajadores

	//region settings read by the screens under these names
	public boolean isWarehouseSelectable() {
		return preferences.getBoolean("pref_seleccionar_almacen", false);
	}

	public void setWarehouseSelectable(boolean value) {
		preferences.putBoolean("pref_seleccionar_almacen", value);
	}

	public boolean isPdaUser() {
		return preferences.getBoolean("opc_usuario_pda", false);
	}

	public void setPdaUser(boolean value) {
		preferences.putBoolean("opc_usuario_pda", value);
	}

	public boolean isIncludeClosed() {
		return preferences.getBoolean("pref_cobros_incluir_cerrados", false);
	}

	public void setIncludeClosed(boolean value) {
		preferences.putBoolean("pref_cobros_incluir_cerrados", value);
	}

	public boolean isCompanyShowStock() {
		return preferences.getBoolean("opc_datosemp_mostrar_stock", true);
	}

	public void setCompanyShowStock(boolean value) {
		preferences.putBoolean("opc_datosemp_mostrar_stock", value);
	}

	public boolean isLineDatesEnabled() {
		return preferences.getBoolean("conf_linea_fechas", false);
	}

	public void setLineDatesEnabled(boolean value) {
		preferences.putBoolean("conf_linea_fechas", value);
	}

	public boolean isPhotoDownloadEnabled() {
		return preferences.getBoolean("opc_descargar_fotos", true);
	}

	public void setPhotoDownloadEnabled(boolean value) {
		preferences.putBoolean("opc_descargar_fotos", value);
	}

	public boolean isScanQuantityEnabled() {
		return preferences.getBoolean("opc_catalogo_lector_cantidad", false);
	}

	public void setScanQuantityEnabled(boolean value) {
		preferences.putBoolean("opc_catalogo_lector_cantidad", value);
	}

	public boolean isDocumentCreationRestricted() {
		return preferences.getBoolean("conf_documentos_crear_restringido", false);
	}

	public void setDocumentCreationRestricted(boolean value) {
		preferences.putBoolean("conf_documentos_crear_restringido", value);
	}

	public boolean isDocumentSummaryEnabled() {
		return preferences.getBoolean("conf_documentos_resumen", true);
	}

	public void setDocumentSummaryEnabled(boolean value) {
		preferences.putBoolean("conf_documentos_resumen", value);
	}

	public boolean isFirmableEnabled() {
		return preferences.getBoolean("perm_crear_firmable", true);
	}

	public void setFirmableEnabled(boolean value) {
		preferences.putBoolean("perm_crear_firmable", value);
	}

	public boolean isLocationDisabledByUser() {
		return preferences.getBoolean("pref_ubicacion_desactivada_usuario", false);
	}

	public void setLocationDisabledByUser(boolean value) {
		preferences.putBoolean("pref_ubicacion_desactivada_usuario", value);
	}

	public boolean isTripRequired() {
		return preferences.getBoolean("conf_gastos_viaje_obligatorio", false);
	}

	public void setTripRequired(boolean value) {
		preferences.putBoolean("conf_gastos_viaje_obligatorio", value);
	}

	public boolean isSyncAllowed() {
		return preferences.getBoolean("perm_sincronizar", true);
	}

	public void setSyncAllowed(boolean value) {
		preferences.putBoolean("perm_sincronizar", value);
	}

	public boolean isSoloLectura() {
		return preferences.getBoolean("conf_solo_lectura", false);
	}

	public void setSoloLectura(boolean value) {
		preferences.putBoolean("conf_solo_lectura", value);
	}

	public int getDefaultRate() {
		return preferences.getInt("opc_valorespred_tarifa", 1);
	}

	public void setDefaultRate(int value) {
		preferences.putInt("opc_valorespred_tarifa", value);
	}

	public String getDefaultCountryId() {
		return preferences.getString("opc_valorespred_pais", null);
	}

	public void setDefaultCountryId(String value) {
		preferences.putString("opc_valorespred_pais", value);
	}

	public int getDateLimit() {
		return preferences.getInt("conf_fecha_limite_dias", 0);
	}

	public void setDateLimit(int value) {
		preferences.putInt("conf_fecha_limite_dias", value);
	}

	public int getDeliveryDaysOffset() {
		return preferences.getInt("opc_dias_entrega", 0);
	}

	public void setDeliveryDaysOffset(int value) {
		preferences.putInt("opc_dias_entrega", value);
	}

	public int getServiceDaysOffset() {
		return preferences.getInt("opc_dias_servicio", 0);
	}

	public void setServiceDaysOffset(int value) {
		preferences.putInt("opc_dias_servicio", value);
	}

	public long getNextSyncTime() {
		return preferences.getLong("pref_proxima_sincronizacion_millis", 0);
	}

	public void setNextSyncTime(long value) {
		preferences.putLong("pref_proxima_sincronizacion_millis", value);
	}

	public String getDriveRootFolder() {
		return preferences.getString("conf_drive_carpeta_raiz", "");
	}

	public void setDriveRootFolder(String value) {
		preferences.putString("conf_drive_carpeta_raiz", value);
	}

	public String getDriveSubFolder() {
		return preferences.getString("conf_drive_subcarpeta", "");
	}

	public void setDriveSubFolder(String value) {
		preferences.putString("conf_drive_subcarpeta", value);
	}

	public String getReferenceLabel() {
		return preferences.getString("conf_orden_referencia_desc", "Ref.");
	}

	public void setReferenceLabel(String value) {
		preferences.putString("conf_orden_referencia_desc", value);
	}

	public String getSignatureMode() {
		return preferences.getString("opc_firma_modo", "general");
	}

	public void setSignatureMode(String value) {
		preferences.putString("opc_firma_modo", value);
	}

	public int getBookedCount() {
		return preferences.getInt("pref_reserva_cantidad", 0);
	}

	public void setBookedCount(int value) {
		preferences.putInt("pref_reserva_cantidad", value);
	}

	public int getBookedSlot() {
		return preferences.getInt("pref_reserva_hueco", 0);
	}

	public void setBookedSlot(int value) {
		preferences.putInt("pref_reserva_hueco", value);
	}

	public int getWorkSessionId() {
		return preferences.getInt("pref_jornada_id", 0);
	}

	public void setWorkSessionId(int value) {
		preferences.putInt("pref_jornada_id", value);
	}

	public int getWorkSessionCompanyId() {
		return preferences.getInt("pref_jornada_empresa", 0);
	}

	public void setWorkSessionCompanyId(int value) {
		preferences.putInt("pref_jornada_empresa", value);
	}

	public int getWorkSessionEmployeeId() {
		return preferences.getInt("pref_jornada_empleado", 0);
	}

	public void setWorkSessionEmployeeId(int value) {
		preferences.putInt("pref_jornada_empleado", value);
	}

	public int getWorkCompanyId() {
		return preferences.getInt("pref_trabajo_empresa", 0);
	}

	public void setWorkCompanyId(int value) {
		preferences.putInt("pref_trabajo_empresa", value);
	}

	public int getWorkTerminalId() {
		return preferences.getInt("pref_trabajo_terminal", 0);
	}

	public void setWorkTerminalId(int value) {
		preferences.putInt("pref_trabajo_terminal", value);
	}

	public int getWorkId() {
		return preferences.getInt("pref_trabajo_id", 0);
	}

	public void setWorkId(int value) {
		preferences.putInt("pref_trabajo_id", value);
	}

	public boolean hasDateLimit() {
		return getDateLimit() > 0;
	}

	public boolean hasBookedCountAndSlot() {
		return getBookedCount() > 0 && getBookedSlot() > 0;
	}

	/** Writes what the setters have applied to disk before it returns. */
	public void save() {
		preferences.commit();
	}
	//endregion
}
