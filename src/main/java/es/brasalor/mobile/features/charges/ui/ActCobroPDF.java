/*
 * Shows a completed charge as a receipt layout, renders that layout into a one-page PDF file and
 * returns the file path to the caller. onCreate loads the charge from three int intent extras.
 * populateViews fills the company header, client block, dates, amount and payment form, then waits
 * for the receipt view's first layout. That layout triggers generatePdf, whose PdfGenerator draws
 * the view after two 500 ms delays posted through main-thread handlers and writes the file. The
 * result handler then sets RESULT_OK with FILEPATH, or RESULT_CANCELED, and finishes; dao is
 * opened and closed around each single query.
 */
package es.brasalor.mobile.features.charges.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import app.clients.Client;
import app.document.model.SalesRep;
import app.database.DatabaseFacade;
import app.log.LogReporter;
import app.pdf.PdfDibujo;
import app.printer2.CompletedCollection;
import app.printer2.CollectionType;
import app.printer2.PendingCollection;
import app.prefs.AppSettings;
import app.util.FileTools;
import app.util.DateUtils;
import app.util.LocaleUtils;
import app.util.NumberFormatter;
import app.util.ScreenTools;

import es.brasalor.mobile.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ActCobroPDF extends AppCompatActivity {
	/**
	 * Shared database facade; every query in this class is wrapped in its own open()/close() pair
	 * rather than keeping the connection open for the activity's lifetime.
	 */
	private DatabaseFacade dao;
	/**
	 * Null when the lookup in onCreate finds nothing; in that case the layout listener cancels
	 * instead of generating a PDF.
	 */
	private CompletedCollection charge;
	private AppSettings companySession;

	/**
	 * Receipt layout that is drawn onto the PDF page; its pixel width and height at drawing time
	 * become the page size.
	 */
	private View pdfView;
    /**
     * Assigned only when the file is about to be written, and read back in the same callback to
     * build the success result.
     */
    private File pdfFile;

    /**
     * Runs page rendering as a message loop on writeHandler: each message increments pageCount, a
     * count within pageLimit renders a page, and the first count above it writes and closes the
     * document. start() must run first because it creates both document and writeHandler, and the
     * generator is single-use since the document is closed at the end.
     */
    private class PdfGenerator {

		/**
		 * With a limit of 1 the loop sees exactly two messages: the first raises pageCount to 1
		 * and renders the page, the second raises it to 2 and writes the file.
		 */
		private final int pageLimit = 1;
		private final Handler resultHandler;
		private PrintedPdfDocument document;
		private Handler writeHandler;
		private int pageCount;

		PdfGenerator(Handler resultHandler) {
			this.resultHandler = resultHandler;
		}

		// Renderizamos la siguiente página
		void renderPage(final Handler doneHandler) {
			// The no-argument Handler binds to the calling thread's looper, so the drawing runs on
			// the main thread 500 ms later and then messages doneHandler to continue the loop; the
			// page number passed is always 1.
			final Handler pageHandler = new Handler();
			pageHandler.postDelayed(new Runnable() {
				public void run() {
					//Render the document on the page. 
					PdfDocument.PageInfo pageInfo = new PdfDocument.PageInfo.Builder(pdfView.getWidth(), pdfView.getHeight(), 1).create();
					// startPage, draw and finishPage must run in this order, because a page has to
					// be finished before the document can be written.
					PdfDocument.Page page = document.startPage(pageInfo);
					pdfView.draw(page.getCanvas());
					document.finishPage(page);
					doneHandler.sendEmptyMessage(1);
				}
			}, 500);
		}

		// Todo comienza aquí:
		void start() {
			// Fijamos los atributos del PDF
			PrintAttributes printAttrs = PdfDibujo.buildPrintAttributes();
			document = new PrintedPdfDocument(ActCobroPDF.this, printAttrs);

			// Comenzamos...
			Handler.Callback writeCallback = new Handler.Callback() {

				@Override
				public boolean handleMessage(Message msg) {
					pageCount++;
					
					if (pageCount <= pageLimit) {
						// Aún quedan páginas...genera.
						renderPage(writeHandler);
					} else {
			            // The file name depends on whether the charge has a print job: with one
			            // whose getPageCount() is 3 the file is receipt_inv3.pdf; without one it
			            // becomes receipt_noinvoice_ plus the client code and a dash when a client
			            // resolves, then type-status.
			            PendingCollection printJob;
                        dao.open();
                        printJob = charge.createPrintJob(dao);
                        dao.close();
			            String nombreFichero = "receipt";
						if (printJob != null)
							nombreFichero += "_inv" + printJob.getPageCount();
						else {
                            Client documentRecord;
                            dao.open();
                            documentRecord = charge.resolveProfile(dao);
                            dao.close();
							nombreFichero += "_noinvoice_" + (documentRecord != null ? documentRecord.getCode() + "-" : "") + charge.getType() + "-" + charge.getStatus();
						}
						// Acabamos, escribimos en fichero y
						// Comprobamos si existe el directorio para el PDF
						File pdfFolder = new File(FileTools.getChargesDir(getApplicationContext()));
						// mkdirs is not checked; if the folder still cannot be created,
						// createNewFile below throws IOException and the error branch reports
						// failure.
						if (!pdfFolder.exists()) {
							pdfFolder.mkdirs();
						}
						// Creamos el fichero del PDF resultante
						String pdfPath = pdfFolder.getPath() + "/" + nombreFichero + ".pdf";
						pdfFile = new File(pdfPath);						
						try {
							// Si ya existe se sobrescribe
							boolean created = pdfFile.createNewFile();
							OutputStream os = new FileOutputStream(pdfFile);
							try {
								document.writeTo(os);
							} finally {
								// The stream is closed in a finally block so a failing writeTo
								// does not leave the file handle open; the exception still reaches
								// the catch below.
								os.close();
							}

							// Both branches go on to send result 1, so an overwritten existing
							// file is still reported to the caller as a success.
							if (created) {
								// Registramos el evento de generar el PDF
								LogReporter.writeLogEntry(ActCobroPDF.this, "ActCobroPDF", "INFO", "PDF generado correctamente - " + 
																				 "cobro: " + charge.getStatus() + " | " + charge.getNominalHeight() + " | " + charge.getType() + " | " + 
																				 charge.getHeight() + " - ruta: " + pdfPath);
							}
							else {
								// Registramos el evento de generación del PDF erróneo
								LogReporter.writeLogEntry(ActCobroPDF.this, "ActCobroPDF", "INFO", "PDF no generado - " +
																				 "cobro: " + charge.getStatus() + " | " + charge.getNominalHeight() + " | " + charge.getType() + " | " +
																				 charge.getHeight() + " - ruta: " + pdfPath);
							}

							// The result and pdf_path keys are the ones read by the handler built
							// in generatePdf.
							Bundle bundle = new Bundle();
							bundle.putInt("result", 1);
				            bundle.putString("pdf_path", ActCobroPDF.this.pdfFile.getPath());
				            Message message = new Message();
							message.setData(bundle);
							resultHandler.sendMessage(message);
						} catch (IOException ex) {
							// An IOException from creating, writing or closing the file sends
							// result 0, which makes the result handler cancel and show the generic
							// error toast.
							ex.printStackTrace();					
							LogReporter.recordCrashlyticsException(ex);
							// Registramos el error
							LogReporter.writeLogEntry(ActCobroPDF.this, "ActCobroPDF", "ERROR", "Error al generar PDF: " + ex.getMessage());

							Bundle bundle = new Bundle();
							bundle.putInt("result", 0);
				            bundle.putString("error", ex.getMessage());
				            Message message = new Message();
							message.setData(bundle);
							resultHandler.sendMessage(message);							
						} finally {
							// Closes the document on both the success and the error path, after
							// the result message has been queued.
							document.close();
						}
					}
					// Returning false lets the Handler fall through to its own handleMessage,
					// which does nothing further here.
					return false;
				}
			};
			// writeHandler has to exist before the delayed runnable below fires, because that
			// runnable and renderPage both send to it.
			writeHandler = new Handler(writeCallback);
			
			// Renderizamos la primera página y seguimos desde writeHandler
			Handler pageHandler = new Handler();
			// The first loop message is posted 500 ms later, so together with renderPage's own
			// delay the page is drawn roughly one second after start().
			pageHandler.postDelayed(new Runnable() {
				public void run() {
					writeHandler.sendEmptyMessage(1);
				}
			}, 500);
		}
	}  // End clase PdfGenerator

	/**
	 * Builds the handler that turns the generator's result bundle into the activity result, then
	 * starts generation; it is called only from the one-shot layout listener.
	 */
	private void generatePdf() {	
		Handler resultHandler = new Handler(new Handler.Callback() {

            @Override
            public boolean handleMessage(Message msg) {
            Bundle bundle = msg.getData();
            if (bundle != null) {
                // A missing result key defaults to 0 and is therefore treated as a failure.
                int result = bundle.getInt("result", 0);
                // The activity's own launch intent is reused as the result intent, so the caller
                // gets its original extras back along with FILEPATH.
                Intent intent = ActCobroPDF.this.getIntent();
                if (result == 1) {
                    intent.putExtra("FILEPATH", bundle.getString("pdf_path"));
                    ActCobroPDF.this.setResult(RESULT_OK, intent);
                }
                else {
                    ActCobroPDF.this.setResult(RESULT_CANCELED, intent);
					Toast.makeText(getApplicationContext(), getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
                }

                // Finishes without the slide transition that finishWithResult applies.
                finish();
            }
            return false;
            }
        });
		new PdfGenerator(resultHandler).start();                
	}
	
	/**
	 * Fills every view of the receipt from settings and the database, then arms the layout
	 * listener that starts PDF generation, so the PDF always shows the data set here.
	 */
	private void populateViews() {
        // Rellenar la información sobre la empresa
        TextView nombreEmpresa = (TextView) findViewById(R.id.tvCobroVistaEmpresaNombre);
        TextView telefonosEmpresa = (TextView) findViewById(R.id.tvCobroVistaEmpresaTelefono);
        TextView direccionEmpresa = (TextView) findViewById(R.id.tvCobroVistaEmpresaDireccion);
        TextView representanteEmpresa = (TextView) findViewById(R.id.tvCobroVistaEmpresaRepresentante);
        ImageView logoEmpresa = (ImageView) findViewById(R.id.imgCobroVistaEmpresaLogo);
        nombreEmpresa.setText(companySession.getCompanyName());
        direccionEmpresa.setText(
               String.format("%s\n%s %s (%s)", companySession.getCompanyAddress(), companySession.getCompanyPostalCode(),
                       companySession.getCompanyTown(), companySession.getCompanyProvince())
        );
        // Si hay teléfono 1 no vacío y número de Fax no vacío y hay e-mail, la existe la cabecera de 3 parámetros
        if (!companySession.getCompanyPhone1().isEmpty() && !companySession.getCompanyFax().isEmpty() && !companySession.getCompanyEmail().isEmpty()) {
        	// The header checks, in order, phone 1 with fax and e-mail, phone 1 with e-mail, and
        	// phone 1 with fax; every other combination, including an empty phone 1, uses the
        	// phone-only format. Spaces are stripped from each value.
        	telefonosEmpresa.setText(String.format(getString(R.string.tvDocTelefonoFaxEmail),
						        				   companySession.getCompanyPhone1().replace(" ", ""),
						        				   companySession.getCompanyFax().replace(" ", ""),
						        				   companySession.getCompanyEmail().replace(" ", "")));
        } else if (!companySession.getCompanyPhone1().isEmpty() && !companySession.getCompanyEmail().isEmpty()) {
        	// Si no hay Fax pero hay e-mail, la existente es la cabecera de 2 parámetros con e-mail		
        	telefonosEmpresa.setText(String.format(getString(R.string.tvDocTelefonoEmail), 
        										   companySession.getCompanyPhone1().replace(" ", ""),
        										   companySession.getCompanyEmail().replace(" ", "")));        	
        } else if (!companySession.getCompanyPhone1().isEmpty() && !companySession.getCompanyFax().isEmpty()) {
        	// Si no hay e-mail pero hay Fax, la existente es la cabecera de 2 parámetros con Fax 
        	telefonosEmpresa.setText(String.format(getString(R.string.tvDocTelefonoFax), 
        			   							   companySession.getCompanyPhone1().replace(" ", ""),
        			   							   companySession.getCompanyFax().replace(" ", "")));
        } else
        	// La cabecera existente es simplemente el teléfono de empresa
        	telefonosEmpresa.setText(String.format(getString(R.string.tvDocTelefono),
        										   companySession.getCompanyPhone1().replace(" ", "")));

        SalesRep representante;
		// Buscamos el nombre del representativo especificado en Preferencias
		dao.open();
		// The representative code comes from settings; the line is hidden when no record is found
		// or its name is empty.
		representante = dao.getSalesRep(companySession.getRepresentative1());
		dao.close();
        if (representante != null && !representante.getName().isEmpty())
        	representanteEmpresa.setText(String.format(getString(R.string.format_tvDocRepresentante), representante.getCode(), representante.getName()));
        else
        	// Si no hay representante, no mostramos ese dato
        	representanteEmpresa.setVisibility(View.GONE);
		// Colocamos el logo de la empresa
        Picasso.get().load(new File(FileTools.getLogoPath(this, true))).into(logoEmpresa);
		
		// Default title, kept when there is no charge or no resolved client.
		String tituloActionBar = getString(R.string.title_activity_act_cobro);
		if (charge != null) {						
			// Rellenamos los datos del cobro
			PendingCollection docImprimir = null;
            Client documentRecord;
            dao.open();
            // When no print job is found, the receipt shows the unknown-invoice text and the issue
            // and due date views are left untouched.
            docImprimir = charge.createPrintJob(dao);
            dao.close();

			// Factura del recibo
			TextView cobroFacturas = (TextView) findViewById(R.id.tvCobroVistaRecibo);
			if (docImprimir != null)
				cobroFacturas.setText(String.format(getString(R.string.format_cobro_factura_recibo), docImprimir.getPageCount()));
			else
				cobroFacturas.setText(getString(R.string.format_cobro_factura_recibo_desconocido));
			
			// Cliente
            dao.open();
            documentRecord = charge.resolveProfile(dao);
            dao.close();
			if (documentRecord != null) {
				TextView cobroCliente = (TextView) findViewById(R.id.tvCobroVistaClienteNombre);
				TextView cobroClienteMarca = (TextView) findViewById(R.id.tvCobroVistaClienteMarca);			
				TextView cobroClienteNIF = (TextView) findViewById(R.id.tvCobroVistaClienteNIF);
				TextView cobroDireccionCliente = (TextView) findViewById(R.id.tvCobroVistaClienteDireccion);
				TextView cobroPoblacionProvinciaCliente = (TextView) findViewById(R.id.tvCobroVistaClientePoblacion);
				TextView cobroTelefonosCliente = (TextView) findViewById(R.id.tvCobroVistaClienteTelefono);
				String nombreCliente = documentRecord.getName();
				String direccionCliente = documentRecord.getAddress();			
				
				// Nombre
				if (!nombreCliente.isEmpty())
					cobroCliente.setText(nombreCliente);
				else
					cobroCliente.setVisibility(View.GONE);
				
				// Nombre comercial
				if (!documentRecord.getBrand().isEmpty())
					cobroClienteMarca.setText(documentRecord.getBrand());
				else
					cobroClienteMarca.setVisibility(View.GONE);
				
				// NIF
				if (!documentRecord.getNif().isEmpty())
					cobroClienteNIF.setText(documentRecord.getNif());
				else
					cobroClienteNIF.setVisibility(View.GONE);
				
				// Dirección
				if (!direccionCliente.isEmpty())
					cobroDireccionCliente.setText(direccionCliente);
				else
					cobroDireccionCliente.setVisibility(View.GONE);
				
				// Población/provincia
				String poblacion = "";
				// Town, postal code and province are built as three pieces for one format string:
				// town Norte, code 12345 and province Sur give Norte, ", 12345" and " (Sur)";
				// without the town the code has no leading comma, and without a code the province
				// is only prefixed by a space.
				if (documentRecord.getTown() != null && !documentRecord.getTown().isEmpty())
					poblacion = documentRecord.getTown();
				
				String cp = "";
				if (documentRecord.getPostalCode() != null && !documentRecord.getPostalCode().isEmpty()) {
					// Si no hay población, ponemos justo el código postal
					if (poblacion.isEmpty())
						cp = documentRecord.getPostalCode();
					else
						cp = ", " + documentRecord.getPostalCode();
				}

				String provincia = "";
				if (documentRecord.getProvince() != null && !documentRecord.getProvince().isEmpty()) {
					if (cp.isEmpty())
						provincia = " " + documentRecord.getProvince();
					else
						provincia = " (" + documentRecord.getProvince() + ")";
				}				
				
				// Si hay alguna población...
				if (!poblacion.isEmpty() || !cp.isEmpty() || !provincia.isEmpty())
					cobroPoblacionProvinciaCliente.setText(String.format(getString(R.string.format_documento_cliente_poblacion),
																		 poblacion,
																		 cp,
																		 provincia));
				else
					cobroPoblacionProvinciaCliente.setVisibility(View.GONE);
				
				// Teléfonos del cliente
				if (!documentRecord.getFax().isEmpty())
					cobroTelefonosCliente.setText(String.format(getString(R.string.tvDocTelefonoFax), 
																documentRecord.getPhone().replace(" ", ""), 
																documentRecord.getFax().replace(" ", "")));
				else if (!documentRecord.getPhone().isEmpty())			
					cobroTelefonosCliente.setText(String.format(getString(R.string.tvDocTelefono), 
																documentRecord.getPhone().replace(" ", "")));
				else
					cobroTelefonosCliente.setVisibility(View.GONE);
			}
			
			TextView cobroFechaEmision = (TextView) findViewById(R.id.tvCobroVistaFechaEmision);
			TextView cobroFechaVencimiento = (TextView) findViewById(R.id.tvCobroVistaFechaVencimiento);
			TextView cobroFechaCobrado = (TextView) findViewById(R.id.tvCobroVistaFechaCobrado);
			TextView cobroImporte = (TextView) findViewById(R.id.tvCobroVistaImporteCobrado);
			TextView cobroForma = (TextView) findViewById(R.id.tvCobroVistaFormaCobro);
			// Issue and due dates come from the print job, while the paid date and amount come
			// from the charge itself, with the amount using the company's price decimals.
			if (docImprimir != null) {
				cobroFechaEmision.setText(DateUtils.formatNumericDate(docImprimir.getStartDate(), false, true, true));
				cobroFechaVencimiento.setText(DateUtils.formatNumericDate(docImprimir.getEndDate(), false, true, true));
			}

			// Ponemos los datos del cobro
			cobroImporte.setText(String.format(getString(R.string.format_importe_euros_sep), 
											   NumberFormatter.formatDoubleDecimal(charge.getOffset(), companySession.getCompanyPriceDecimals(),true)));
			cobroFechaCobrado.setText(DateUtils.formatNumericDate(charge.getDate(), false, true, true));			
			
			CollectionType labelFormat;
			dao.open();
			// When no collection type is found, the payment form view keeps whatever text the
			// layout gives it.
			labelFormat = charge.findFormat(dao);
			dao.close();
			if (labelFormat != null)
				// Ponemos la forma del cobro
				cobroForma.setText(labelFormat.getPattern());
			
			// Actualizamos el título
			tituloActionBar = documentRecord != null ? String.format(getString(R.string.format_cobro_title_actionbar), documentRecord.getName()) : getString(R.string.title_activity_act_cobro);
		}
		
		// Cambiamos la apariencia de la barra
		Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
		// Title, toolbar colour and system bar colours are set before setSupportActionBar so the
		// up button is enabled on the configured toolbar.
		toolBar.setTitle(tituloActionBar);
		toolBar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_toolbar));
		Window window = getWindow();
		// This window flag is required for the status and navigation bar colours set below to take
		// effect.
		window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
		window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_enviado_statusbar));
		window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_enviado_statusbar));
		setSupportActionBar(toolBar);
		
		if (getSupportActionBar() != null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// The listener is registered before the layout params are applied, so generation starts on
		// a layout pass at the size set from PdfDibujo rather than before the view has dimensions.
		pdfView = findViewById(R.id.lytCobroVistaPDF);
		pdfView.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {

			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft,
					int oldTop, int oldRight, int oldBottom) {
		            LogReporter.logInfo("ActCobroPDF", "onLayoutChange");
					// A charge that was not found ends the activity with RESULT_CANCELED, so the
					// caller never receives a FILEPATH.
					if (charge != null)
						generatePdf();
					else
						finishWithResult(RESULT_CANCELED);
					// Eliminamos el listener del layout para evitar duplicar la generación
					pdfView.removeOnLayoutChangeListener(this);
				}
			});
		// Applying these layout params requests a new layout of the receipt view, which fires the
		// listener above.
		pdfView.setLayoutParams(PdfDibujo.buildLayoutParams(pdfView));
	}

	/**
	 * Returns the activity's own launch intent as the result data and plays the slide-out
	 * transition; it is used by the back, up and missing-charge paths.
	 */
	private void finishWithResult(int resultado) {
        Intent intent = getIntent();
        setResult(resultado, intent);
        finish();
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
    }

	@Override
	public void onBackPressed() {
		finishWithResult(RESULT_CANCELED);
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    	// Empezamos obteniendo conexión con la BBDD
    	dao = DatabaseFacade.getInstance(this.getApplicationContext());

    	companySession = AppSettings.getInstance(this.getApplicationContext());
		
        // Establecemos el idioma y el formato regional según la configuración
    	LocaleUtils.applyLocale(this, companySession);  
        
        // Fijamos la orientación vertical según la clase de pantalla
        if (ScreenTools.getScreenSizeClass(this) == 21)
        	this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        
		// The layout is inflated only after the locale is applied, so its strings use the
		// configured language.
		this.setContentView(R.layout.activity_cobro_pdf);

		// The generating overlay is shown for the whole lifetime of the activity, since the
		// activity finishes as soon as the PDF result arrives.
		View view = findViewById(R.id.lytCobroPDFGenerando);
		view.setVisibility(View.VISIBLE);
		
		Intent intent = getIntent();
		if (intent != null) {
			// Each missing extra defaults to 0; note that the lookup takes client, document number
			// and then serial, which is not the order in which the extras are read.
			int clientCode = intent.getIntExtra("cobro_cliente", 0);
			int serialNumber = intent.getIntExtra("cobro_canal", 0);
			int docNumber = intent.getIntExtra("cobro_autonum", 0);
			dao.open();
			charge = dao.findCompletedCollection(clientCode, docNumber, serialNumber);
			dao.close();
			
			populateViews();
		}
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The toolbar up button cancels exactly like the back key.
		if (item.getItemId() == android.R.id.home) {
            // Volver atrás
			
			finishWithResult(RESULT_CANCELED);
			return true;
		}
		
		return super.onOptionsItemSelected(item);
	}

}
