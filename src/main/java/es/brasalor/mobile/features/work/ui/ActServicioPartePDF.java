/*
 * An activity that loads one work report and its service from the database, lays them out as a
 * printable page, and then either writes that page to a PDF file or hands the job to
 * ActGenerarPartePDF. onCreate loads both records, then bindViews fills the header, client, totals
 * and signature, and setupAndRender starts the table-filling tasks. When the last task reports
 * back, generation starts after 100 ms. PdfPageWriter measures how many screen-heights the detail
 * table needs and draws lytPDF once per page, scrolling the table between pages and waiting 500 ms
 * before each step. It saves the file in the worker directory and posts the outcome to
 * generatePdf's handler, which sets the activity result and finishes. The database is opened and
 * closed around each group of queries rather than held open.
 */
package es.brasalor.mobile.features.work.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.pdf.PdfDocument;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.print.PrintAttributes;
import android.print.pdf.PrintedPdfDocument;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.squareup.picasso.Picasso;

import es.brasalor.mobile.R;
import es.brasalor.mobile.ui.widget.LockableScrollView;

import app.document.model.TaxRate;
import app.database.DatabaseFacade;
import app.prefs.AppSettings;
import app.jobs.CostCenter;
import app.jobs.MaintenanceContract;
import app.jobs.Order;
import app.jobs.Employee;
import app.jobs.ServiceReport;
import app.jobs.Service;
import app.util.DateUtils;
import app.util.FileTools;
import app.util.NumberFormatter;
import app.util.ScreenTools;
import app.pdf.PdfDibujo;
import app.log.LogReporter;
import app.work.task.TablaDesgloseTask;
import app.work.task.TablaLineasTask;
import app.work.task.TablaServiciosTask;
import app.printer2.CollectionType;
import app.clients.Client;
import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.util.List;

public class ActServicioPartePDF extends AppCompatActivity 
{
	/**
	 * When false, the totals block is made INVISIBLE in bindViews and again on the last page, and
	 * the flag is passed to every table task. It defaults to true when the intent lacks the extra.
	 */
	private boolean valorado = true;

	private DatabaseFacade database;
	private AppSettings session;

	/**
	 * Both parte and servicio are looked up with the same intent extra, and nothing is bound or
	 * rendered unless both lookups return non-null.
	 */
	private ServiceReport parte;
	private Service servicio;

	private TextView tvCentroCoste;
	private TextView tvGarantia;
	private TextView tvRevision;
	private TextView tvNumeroOrden;

	private ImageView imgFirma;
	private TextView tvInfoFirma;

	private TextView tvIvaLabel;
	private TextView tvIva;

	/**
	 * Root of the printable layout; each PDF page is created with this view's current width and
	 * height and drawn from it.
	 */
	private View lytPDF;

	private View lytTotales;
	private TableLayout tblDetalles;

	/**
	 * Written by the first-layout listener in bindViews and overwritten from the layout params in
	 * setupAndRender.
	 */
	private int originalWidth;
	private int originalHeight;
	/**
	 * Set once from the detail table's height on the first layout after all tasks finish, and
	 * logged.
	 */
	private int originalTableHeight = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		this.database = DatabaseFacade.getInstance(this);
		this.session = AppSettings.getInstance(this);

		// Screen size class 21 locks the activity to sensor portrait; other classes keep the
		// default orientation.
		if (ScreenTools.getScreenSizeClass(this) == 21) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
		}

		setContentView(R.layout.activity_orden_parte_pdf);
		
		// Mostrar Views de “Generando PDF...” en pantalla
		View lytPdfGenerando = findViewById(R.id.lytPartePDFGenerando);
		// The "generating" overlay stays up for the life of the activity, because it finishes as
		// soon as the PDF result arrives.
		lytPdfGenerando.setVisibility(View.VISIBLE);
		
		Intent i = getIntent();
		if (i != null) 
		{
			valorado = i.getBooleanExtra("key_parte_valorado", true);

			database.open();
			// A missing extra falls back to id 0. If either lookup returns null the screen just
			// stays on the overlay until the user goes back.
			parte = database.findPlan(i.getIntExtra("key_servicio_parte_autonum", 0));
			servicio = database.getLimit(i.getIntExtra("key_servicio_parte_autonum", 0));
			database.close();
			
			if (servicio != null && parte != null)
			{
				bindViews();
				setupAndRender();
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		switch (item.getItemId()) 
		{
			// The toolbar's up arrow follows the same cancel path as the back key.
			case android.R.id.home:
				onBackPressed();
			    return true;
		}
		
	    return super.onOptionsItemSelected(item);
	}

	@Override
	public void onBackPressed()
	{	
		// Going back at any point, even mid-generation, returns RESULT_CANCELED with an empty
		// intent.
		finishWithResult(RESULT_CANCELED);
	}

	// Init UI Methods
	private void bindViews() {
		// empresas
		View lytEmpresa                  = findViewById(R.id.lytParteEmpresa);
		TextView tvNombreEmpresa         = findViewById(R.id.tvParteNombreEmpresa);
		TextView tvDireccionEmpresa      = findViewById(R.id.tvParteDireccionPostal);
		TextView tvTelefonoEmpresa       = findViewById(R.id.tvParteTelefono);

		// cabecera
		TextView tvCodigo                = findViewById(R.id.tvParteCodigo);
		TextView tvFecha                 = findViewById(R.id.tvParteFechaCabecera);

		// clientes
		TextView tvClienteCodigo         = findViewById(R.id.tvParteClienteCodigo);
		TextView tvClienteCIF            = findViewById(R.id.tvParteClienteCIF);
		TextView tvClienteCIFLabel       = findViewById(R.id.tvParteClienteCIFLabel);
		TextView tvClienteNombre         = findViewById(R.id.tvParteClienteNombre);
		TextView tvClienteDireccion      = findViewById(R.id.tvParteClienteDireccion);
		TextView tvClientePoblacion      = findViewById(R.id.tvParteClientePoblacion);

		// contacto
		TextView tvClienteTelefono       = findViewById(R.id.tvParteClienteTelefono);
		TextView tvClienteEmail          = findViewById(R.id.tvParteClienteEmail);

		// total (por defecto ocultos linea)
		TextView tvTotalBruto            = findViewById(R.id.tvParteBruto); // linea: total bruto
		TextView tvBaseImponible         = findViewById(R.id.tvParteBaseImponibleLabel); // linea: importe base
		TextView tvTotalBaseImponible    = findViewById(R.id.tvParteBaseImponible);
		TextView tvDto1Label             = findViewById(R.id.tvParteDescuento1Label); // linea: dto 1
		TextView tvDto1                  = findViewById(R.id.tvParteDescuento1);
		TextView tvDto2Label             = findViewById(R.id.tvParteDescuento2Label); // linea: dto 2
		TextView tvDto2                  = findViewById(R.id.tvParteDescuento2);

		tvIvaLabel                       = findViewById(R.id.tvParteIvaLabel);
		tvIva                            = findViewById(R.id.tvParteIva);

		// otros totales
		TextView tvTotalNeto             = findViewById(R.id.tvParteTotalNeto);
		View lytTotalCobrado             = findViewById(R.id.lytParteTotalCobrado);
		TextView tvTotalCobrado          = findViewById(R.id.tvParteTotalCobrado);
		TextView tvTrabajoRealizado      = findViewById(R.id.tvParteTrabajoRealizado);
		View lytDto1                     = findViewById(R.id.lytParteDescuento1); // linea: detalle dto 1
		View lytDto2                     = findViewById(R.id.lytParteDescuento2); // linea: detalle dto 2

		impuestosTable                   = findViewById(R.id.tblDesgloseImpuestos);

		// extra datos
		tvCentroCoste                    = findViewById(R.id.tvParteCentroCoste);
		tvGarantia                       = findViewById(R.id.tvParteGarantia);
		tvRevision                       = findViewById(R.id.tvParteRevision);
		tvNumeroOrden					 = findViewById(R.id.tvParteNumeroOrden);

		// info datos
		View lytInfoDatos                = findViewById(R.id.lytParteInfoDatos);

		// observaciones
		TextView tvObservaciones         = findViewById(R.id.tvParteObservaciones);
		TextView tvAvisoLegalObservaciones = findViewById(R.id.tvParteObservacionesAvisoLegal);

		// lineas de detalle
		detallesScroll = (LockableScrollView)findViewById(R.id.tblParteDetallesParent);
		// User scrolling is disabled; the page writer moves the table only through scrollTo, one
		// page window at a time.
		detallesScroll.setScrollingEnabled(false);

		tblDetalles = (TableLayout)findViewById(R.id.tblParteDetalles);

		lytTotales = findViewById(R.id.lytParteTotalesDatos);

		lytPDF = findViewById(R.id.lytPartePDF);
		originalWidth  = 0;
		originalHeight = 0;

		// Captures the size of the first layout pass only, then unregisters, so the later resize
		// from createPdfLayoutParams does not overwrite it.
		lytPDF.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
				originalWidth = lytPDF.getWidth();
				originalHeight = lytPDF.getHeight();
				lytPDF.removeOnLayoutChangeListener(this);
			}
		});

		// pie - firma
        imgFirma = findViewById(R.id.imgParteFirma);
		tvInfoFirma = findViewById(R.id.tvParteInfoFirmante);

		tvCodigo.setText(parte.getUnit());
		tvNombreEmpresa.setText(session.getCompanyName());

		// direccion y telefono/fax/email empresa
		String direccion = session.getCompanyTaxId() + "\n" + session.getCompanyAddress() + "\n" + session.getCompanyPostalCode() + " " + session.getCompanyTown() + " (" + session.getCompanyProvince() + ")";
		tvDireccionEmpresa.setText(direccion);
		// Picks the richest format available: phone+fax+email, then phone+email, then phone+fax.
		// Otherwise it falls back to the phone alone, even when that is empty. Spaces are stripped
		// from every value.
		if (!session.getCompanyPhone1().isEmpty() && !session.getCompanyFax().isEmpty() && !session.getCompanyEmail().isEmpty()) {
			String tlf = String.format(getString(R.string.format_servicio_parte_telefono_fax_email), session.getCompanyPhone1().replace(" ", ""), session.getCompanyFax().replace(" ", ""), session.getCompanyEmail().replace( " ", "" ) );
			tvTelefonoEmpresa.setText(tlf);
		} else if (!session.getCompanyPhone1().isEmpty() && !session.getCompanyEmail().isEmpty()) {
			String tlf = String.format(getString(R.string.format_servicio_parte_telefono_email), session.getCompanyPhone1().replace(" ", ""), session.getCompanyEmail().replace( " ", "" ) );
			tvTelefonoEmpresa.setText(tlf);
		} else if (!session.getCompanyPhone1().isEmpty() && !session.getCompanyFax().isEmpty()) {
			String tlf = String.format(getString(R.string.format_servicio_parte_telefono_fax), session.getCompanyPhone1().replace(" ", ""), session.getCompanyFax().replace(" ", "") );
			tvTelefonoEmpresa.setText(tlf);
		} else {
			tvTelefonoEmpresa.setText(String.format(getString(R.string.tvDocTelefono), session.getCompanyPhone1().replace(" ", "")));
		}

		tvFecha.setText(DateUtils.formatNumericDate(parte.getStartCalendar(), false, true, true) );

		database.open();
		Client cliente = database.findAccount(servicio.getSubtypeId());
		Order orden = servicio.loadReportOrder(this, database);

		tvClienteCodigo.setText(String.valueOf(cliente.getCode()));

		database.close();

		// A null client code shows the "not specified" text; an empty string is shown as is.
		if (orden.getClientCode() != null) {
			tvClienteCIF.setText(orden.getClientCode());
		} else {
			tvClienteCIF.setText(getString(R.string.info_sin_especificar));
		}

		if (orden.getClientName() != null && ! orden.getClientName().isEmpty()) {
			tvClienteNombre.setText(orden.getClientName());
		} else {
			tvClienteNombre.setVisibility(View.GONE);
		}

		if (orden.getAddress() != null && ! orden.getAddress().isEmpty()) {
			tvClienteDireccion.setText(orden.getAddress());
		} else {
			tvClienteDireccion.setVisibility(View.GONE);
		}

		// direccion, CP, poblacion, provincia, pais
		String cp = "";
		String poblacion = "";
		String pais = "";
		if (orden.getPostalCode() != null && ! orden.getPostalCode().isEmpty()) {
			cp = orden.getPostalCode();
		}

		if (orden.getProvince() != null && ! orden.getProvince().isEmpty()) {
			poblacion = cp.isEmpty() ?
									orden.getProvince() :
									", " + orden.getProvince();
		}

		if (orden.getCountryName() != null && ! orden.getCountryName().isEmpty()) {
			pais = poblacion.isEmpty() ?
								   " " + orden.getCountryName() :
								   " (" + orden.getCountryName() + ")";
		}

		// With a contact person, the phone/fax format receives the mobile number (empty if null)
		// and the contact person, both without spaces. Without one, the mobile alone is shown if
		// present; otherwise the line is hidden.
		if (orden.getContactPerson() != null && ! orden.getContactPerson().isEmpty() ) {
			tvClienteTelefono.setText(String.format(getString(R.string.tvDocTelefonoFax), orden.getMobilePhone() != null ? orden.getMobilePhone().replace(" ", "") : "", orden.getContactPerson().replace(" ", "")));
		} else if (orden.getMobilePhone() != null && !orden.getMobilePhone().isEmpty()) {
			tvClienteTelefono.setText(String.format(getString(R.string.tvDocTelefono), orden.getMobilePhone().replace(" ", "")));
		} else {
			tvClienteTelefono.setVisibility(View.GONE);
		}

		if (cliente.getEmail() != null && ! cliente.getEmail().isEmpty()) {
			tvClienteEmail.setText( String.format(getString(R.string.format_servicio_parte_email), cliente.getEmail()) );
		} else {
			tvClienteEmail.setVisibility(View.GONE);
		}

		// The locality line is hidden only when all three parts are empty.
		if (cp.isEmpty() && poblacion.isEmpty() && pais.isEmpty()) {
			tvClientePoblacion.setVisibility(View.GONE);
		} else {
			tvClientePoblacion.setText(String.format(getString(R.string.format_documento_cliente_poblacion), cp, poblacion, pais));
		}

		// Extra/info datos: centro de coste, garantía, revisión
		if (servicio.getCategoryId() != 0 || servicio.getPlanId() != 0 || servicio.isBillable() || servicio.isUrgent() || servicio.getServiceTypeId() != 0) {
			fillHeaderAndEmployees(servicio.getCategoryId(), servicio.getPlanId(), servicio.isBillable(), servicio.isUrgent(), orden);
		} else {
			lytInfoDatos.setVisibility(View.GONE);
		}

		// Report type 2 with the company-info setting off hides the company header and the client
		// tax id. fillHeaderAndEmployees then lists employees by id. In every other case the logo
		// is loaded.
		if (parte.getType() == 2 && !session.isOrderDpt2ShowCompanyInfo()) {
			tvNombreEmpresa.setVisibility(View.GONE);
			tvDireccionEmpresa.setVisibility(View.GONE);
			tvTelefonoEmpresa.setVisibility(View.GONE);
			lytEmpresa.setVisibility(View.GONE);
			tvClienteCIF.setVisibility(View.GONE);
			tvClienteCIFLabel.setVisibility(View.GONE);
		} else {
			loadCompanyLogos();
		}

		database.open();
		// Blank or null work-done text leaves whatever the layout already shows in that view.
		String workDone = servicio.joinTaskNotes(database);
		database.close();
		if (workDone != null && ! workDone.trim().isEmpty()) {
			tvTrabajoRealizado.setText(workDone.trim());
		}

		// strObs and strALEobservaciones stay null when their text is blank, and the null pair
		// below is what hides the whole observations block.
		String strObs = null;
		if (parte.getNote() != null && ! parte.getNote().trim().isEmpty()) {
			strObs = parte.getNote();
			tvObservaciones.setText( strObs );
		} else {
			tvObservaciones.setVisibility(View.GONE);
		}

		String strALEobservaciones = null;
		if (session.getOrdersLegalNotice() != null && ! session.getOrdersLegalNotice().trim().isEmpty()) {
			strALEobservaciones = session.getOrdersLegalNotice();
			tvAvisoLegalObservaciones.setText(strALEobservaciones);
		} else {
			tvAvisoLegalObservaciones.setVisibility(View.GONE);
		}

		if (strObs == null && strALEobservaciones == null) {
			View lytObservaciones = findViewById(R.id.lytObservacionesParte);
			if (lytObservaciones != null) {
				lytObservaciones.setVisibility(View.GONE);
			}
		}

		// total (por defecto ocultos linea)
		database.open();
		// Every amount below is formatted with this many decimals.
		int dec = parte.getDecimals(database);
		database.close();

		// Discount and surcharge rows appear only for a positive percent. The label shows the
		// percent with 2 decimals and the amount uses dec.
		if (parte.getDiscountPercent() > 0.0f) {
			lytDto1.setVisibility(View.VISIBLE);
			tvDto1Label.setText(String.format(getString(R.string.tvDocumentoDto1Label), NumberFormatter.formatFloatDecimal(parte.getDiscountPercent(), 2, true)));
			tvDto1.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(parte.getDiscountAmount()), dec, false)));
		}

		if (parte.getSurchargePercent() > 0.0f) {
			lytDto2.setVisibility(View.VISIBLE);
			tvDto2Label.setText(String.format(getString(R.string.tvDocumentoDto2Label), NumberFormatter.formatFloatDecimal(parte.getSurchargePercent(), 2, true)));
			tvDto2.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(parte.getSurchargeAmount()), dec, false)));
		}

		// total bruto
		if (parte.getDiscountPercent() > 0.0f || parte.getSurchargePercent() > 0.0f) {
			findViewById(R.id.lytParteTotalBruto).setVisibility(View.VISIBLE);
			String importeBruto = NumberFormatter.formatDecimal(NumberFormatter.stringToBigDecimal(Double.toString(parte.getGrossTotal())), dec, false);
			tvTotalBruto.setText(String.format(getString(R.string.tvParteImporteTotalBruto), importeBruto));
		} else {
			findViewById(R.id.lytParteTotalBruto).setVisibility(View.GONE);
		}
		// total Base imponible
		tvTotalBaseImponible.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(parte.getNetTotal()), dec, false)));
		// IVA / IVA a pagar
		database.open();
		TaxRate tax = parte.getTaxRate(database);
		database.close();

		// A null tax or code "EXENTO" hides both the tax rows and the taxable-base rows. Otherwise
		// the label shows the code and the min and max grades, each with 2 decimals.
		if (tax != null && ! tax.getCode().equals("EXENTO")) {
			tvIvaLabel.setText(String.format(getString(R.string.format_documento_impuesto_tipo), String.format(getString(R.string.spinner_item_impuesto), tax.getCode(), NumberFormatter.formatFloatDecimal(tax.getMinGrade(), 2, true), NumberFormatter.formatFloatDecimal(tax.getMaxGrade(), 2, true))));
		} else {
			tvIvaLabel.setVisibility(View.GONE);
			tvIva.setVisibility(View.GONE);
			tvBaseImponible.setVisibility(View.GONE);
			tvTotalBaseImponible.setVisibility(View.GONE);
		}

		// The tax amount shown is the IVA amount plus the RE amount. It is set even when the row
		// is hidden, so the view always holds a value.
		double taxAmount = parte.getIvaAmount() + parte.getReAmount();
		tvIva.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(taxAmount), dec, false)));
		// Total a cobrar
		tvTotalNeto.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(parte.getFinalTotal()), dec, false)));
		// Total cobrado
		if (parte.getFixedAmount() != 0.0D)
		{
			lytTotalCobrado.setVisibility(View.VISIBLE);
			tvTotalCobrado.setText(String.format(getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(parte.getFixedAmount()), dec, false)));

			TextView tvTotalCobradoLabel = findViewById(R.id.tvParteTotalCobradoLabel);
			database.open();
			CollectionType format = parte.getTypeInfo(database);
			database.close();
			tvTotalCobradoLabel.setText(String.format(getString(R.string.parte_format_importe_cobrado), format != null ? format.getPattern().toLowerCase() : ""));
		}

        // imagen firma
		loadSignatureImage();

		applyStatusColors();

		// Ocultar linea "Total a cobrar" y campos de totales
		if (!valorado) {
			lytTotales.setVisibility(View.INVISIBLE);
		}
	}

    // logo empresa
	private void loadCompanyLogos()
	{
		final ImageView imgLogoAncho = findViewById(R.id.imgLogoEmpresaAncho);
		final ImageView imgLogoAlto = findViewById(R.id.imgLogoEmpresaAlto);
		final String logoPath = FileTools.getLogoPath(this, true);
		final File logoFile = new File(logoPath);

		if (logoFile.exists())
		{
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						final Bitmap bitmap = Picasso.get().load(logoFile).get();

						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								if (bitmap.getWidth() > bitmap.getHeight()) {
									Picasso.get().load( new File(logoPath) ).into(imgLogoAncho);
									imgLogoAlto.setVisibility(View.INVISIBLE);
								} else {
									Picasso.get().load( new File(logoPath) ).into(imgLogoAlto);
									imgLogoAncho.setVisibility(View.INVISIBLE);
								}
							}
						});
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}).start();
		}
		else
		{
			imgLogoAncho.setVisibility(View.INVISIBLE);
			imgLogoAlto.setVisibility(View.INVISIBLE);
		}
	}

    /**
     * Only the file name of the remarks path is kept, resolved inside the worker signatures
     * directory. The image and signer text are filled only when a description exists and the file
     * is there. Every other path clears both views, except an SVG parse error, which is only
     * printed. It runs from both bindViews and setupAndRender with the same inputs.
     */
    private void loadSignatureImage()
    {
        if (parte.getRemarks() != null)
        {
			String fileName = new File(parte.getRemarks()).getName();
			String file = FileTools.getWorkerSignaturesDir(this) + fileName;
			File fileFirma = new File(file);

			if (parte.getDescription() != null && fileFirma.exists())
			{
				String ext = FileTools.getFileExtension(fileName);
				// SVG signatures are parsed, rendered to a Picture and turned into a bitmap by
				// PdfDibujo. Any other extension is decoded directly with BitmapFactory.
				if (ext.equals("svg"))
				{
					String svgTxt = FileTools.readFileText(fileFirma);

					try {
						if (svgTxt != null && !svgTxt.isEmpty()) {
							SVG svg = SVG.getFromString(svgTxt);
							android.graphics.Picture pic = svg.renderToPicture();
							Bitmap b = PdfDibujo.renderSvgToBitmap(pic);
							if (b != null) {
								imgFirma.setImageBitmap(b);

								if (parte.getDescription() != null) {
									tvInfoFirma.setText(parte.getDescription());
								}
							}
						} else {
							imgFirma.setImageBitmap(null);
							tvInfoFirma.setText("");
						}
					} catch (SVGParseException e) {
						e.printStackTrace();
					}
				}
				else
				{
					// bitmap
					BitmapFactory.Options bmOptions = new BitmapFactory.Options();
					Bitmap bitmap = BitmapFactory.decodeFile(fileFirma.getPath(), bmOptions);
					if (bitmap != null) {
						imgFirma.setImageBitmap(bitmap);
						if (parte.getDescription() != null) {
							tvInfoFirma.setText(parte.getDescription());
						}
					} else {
						imgFirma.setImageBitmap(null);
						tvInfoFirma.setText("");
					}
				}
			}
			else
			{
				imgFirma.setImageBitmap(null);
				tvInfoFirma.setText("");
			}
        }
        else
        {
			imgFirma.setImageBitmap(null);
			tvInfoFirma.setText("");
        }
    }

	// Método de renderizado de scroll
	private class PdfPageWriter {
		private PrintedPdfDocument document;
		private int pageCount;
		private int currentPage;
		private int scrollOffset = 0;

		private Handler pageHandler;
		private final Handler resultHandler;

		PdfPageWriter(Handler resultHandler) {
			this.resultHandler = resultHandler;
		}

		void start3() {
			PrintAttributes attributes = PdfDibujo.createPrintAttributes();
			this.document = new PrintedPdfDocument(ActServicioPartePDF.this, attributes);

			// The first count uses the full layout. When more than one page is needed,
			// observations, work done and footer are hidden to give the table more room, and the
			// count is redone 500 ms later after relayout. One page is added for the final page
			// that restores those blocks.
			pageCount = countPages();

			if (pageCount > 1) {
				findViewById(R.id.lytObservacionesParte).setVisibility(View.GONE);
				findViewById(R.id.lytParteTrabajoRealizado).setVisibility(View.GONE);
				findViewById(R.id.lytPartePie).setVisibility(View.GONE);

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						pageCount = countPages() + 1;

						writeAndSendPdf();
					}
				}, 500);
			} else {
				writeAndSendPdf();
			}
		}

		/**
		 * Walks the table rows and starts a new page at the first row whose bottom is not strictly
		 * below page-count × scroll height. For example, with height 1000 and row bottoms 400,
		 * 900, 1300, 1700: page 1 ends before 1300, page 2 takes the rest, giving 2 pages. The
		 * bottom padding is then 2000 − 1700 = 300, so the last window can scroll fully. An empty
		 * table counts as 1 page with padding equal to the full height.
		 */
		private int countPages() {
			boolean finished;
			boolean startNewPage = false;
			int pagecount = 0;
            int rowsHeightBeforeRendering = 0;
            int rowStart = 0;
            int pageHeight = 0;
            int rowsHeightOnNotRendering = 0;

            do {

				// scrollview height
				int svHeight = detallesScroll.getHeight();

				TableLayout tbl = (TableLayout)detallesScroll.getChildAt(0);

				int iRows = rowStart;
				for (; iRows < tbl.getChildCount(); iRows++){
					TableRow row = (TableRow)tbl.getChildAt(iRows);

					// find the first row that does not fit in the current page
					if (startNewPage == true) {
						if (row.getBottom() < (pagecount + 1) * svHeight) {
						} else {
							rowStart = iRows;
							break;
						}

						rowsHeightOnNotRendering = row.getBottom();
					} else {
						// primera pagina
						if (row.getBottom() < svHeight) {
						} else {
							rowStart = iRows;
							startNewPage = true;
							break;
						}

						rowsHeightOnNotRendering = row.getBottom();
					}
				}

				if (iRows == tbl.getChildCount()){
					rowStart = iRows;
				}

				if (pagecount == 0){
					pageHeight = svHeight;
				}

				pagecount++;

                // When the last row is placed, the leftover space on the final page becomes the
                // bottom padding applied below. The 30 px top padding is set together with it.
                if (rowStart == tbl.getChildCount()) {
                	// toda la tabla
					finished = true;

					rowsHeightBeforeRendering = pageHeight * pagecount - rowsHeightOnNotRendering;
                } else {
					finished = false;
                }
			} while (! finished);

			if (pagecount > 0 && rowsHeightBeforeRendering != 0) {
				detallesScroll.setPadding(0, 30, 0, rowsHeightBeforeRendering);
			}

			// Rendering always starts from the top of the table.
			detallesScroll.scrollTo(0, 0);

			return pagecount;
		}

		private void writeAndSendPdf() {
			findViewById(R.id.tvParteServicioTitulo).setVisibility(View.VISIBLE);

			// On multi-page reports, signature and totals are kept off every page except the last,
			// where renderPage shows them again.
			if (pageCount > 1) {
				findViewById(R.id.lytFirma).setVisibility(View.GONE);
				lytTotales.setVisibility(View.GONE);
			}

			// Render - Handler
			pageHandler = new Handler(new Handler.Callback() {
				@Override
				public boolean handleMessage(Message message) {
					currentPage++;
					if (currentPage <= pageCount) {
						// The next page's window starts one viewport below the current scroll
						// position. For example, scrollY 0 and height 1000 gives 1000, then 2000
						// on the next page. The scroll is applied only after the current page is
						// drawn.
						scrollOffset = detallesScroll.getHeight() + detallesScroll.getScrollY();
						renderPage(pageHandler);
					} else {
						// After the last page, the materials section is restored and the table
						// scrolled back before saving.
						findViewById(R.id.lytParteTrabajoMateriales).setVisibility(View.VISIBLE);
						detallesScroll.scrollTo(0, 0);

						String pdfName = parte.getPartKey();
						File partePdf = new File(FileTools.getWorkerDir(getApplicationContext()));
						if (! partePdf.exists()) {
							partePdf.mkdirs();
						}

						// The file name is the sanitized part key plus ".pdf" inside the worker
						// directory, which is created when missing.
						pdfName = FileTools.toSafeFileName(pdfName);

						String filePath = partePdf.getPath() + "/" + pdfName + ".pdf";
						final File file = new File(filePath);

						try {
							// Create the PDF file
							boolean res = file.createNewFile();

							// Write the document
							OutputStream output = new FileOutputStream(file);
							document.writeTo(output);
							output.close();

							if(res)
							{
								// log registro de trabajo generado
								LogReporter.writeLogEntry(ActServicioPartePDF.this, "ActServicioParteVista", "INFO", "PDF generado correctamente - parte: " + pdfName + " - ruta: " + filePath);
								LogReporter.logInfo("ActServicioParteVista", "PDF generado correctamente - parte: " + pdfName + " - ruta: " + filePath);
							}

							// Set the data that need to be sent as result
							Bundle data = new Bundle();
							// The result bundle carries "result" 1 with "pdf_path", or 0 with
							// "error" on IOException. The document is closed in both cases.
							data.putInt("result", 1);
							data.putString("pdf_path", file.getPath());

							Message msg = new Message();
							msg.setData(data);

							resultHandler.sendMessage(msg);

						} catch (IOException e) {

							e.printStackTrace();

							LogReporter.recordCrashlyticsException(e);

							// log error
							LogReporter.writeLogEntry(ActServicioPartePDF.this, "ActServicioParteVista", "ERROR", "Error al generar PDF: " + e.getMessage());

							// Set the data that need to be sent as result
							Bundle data = new Bundle();
							data.putInt("result", 0);
							data.putString("error", e.getMessage());

							Message msg = new Message();
							msg.setData(data);

							resultHandler.sendMessage(msg);
						} finally {
							document.close();
						}
					}
					return false;
				}
			});

			// The first page message is delayed 500 ms so the visibility changes above are laid
			// out before drawing.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					pageHandler.sendEmptyMessage(1);
				}
			}, 500);
		}

		/**
		 * Draws one page after a 500 ms delay, so the page-number text, the last-page visibility
		 * swap and the previous scroll have been laid out first. Each page uses lytPDF's current
		 * size and currentPage as its number. It then scrolls to scrollOffset and messages
		 * doneHandler, which drives the next iteration.
		 */
		private void renderPage(final Handler doneHandler)
		{
			if (pageCount > 1) {
				// The page number is shown only on multi-page reports.
				TextView tvPaginas = findViewById(R.id.tvPartePagina);
				tvPaginas.setText(String.valueOf(currentPage));
			}

			// The last page of a multi-page document swaps the detail table out for the signature,
			// totals, work done, footer and, if there is a note or legal notice, the observations.
			if (pageCount > 1 && currentPage == pageCount) {
				findViewById(R.id.lytFirma).setVisibility(View.VISIBLE);
				lytTotales.setVisibility(View.VISIBLE);

				findViewById(R.id.lytParteTrabajoMateriales).setVisibility(View.GONE);
				findViewById(R.id.lytParteTrabajoRealizado).setVisibility(View.VISIBLE);

				if ((parte.getNote() != null && ! parte.getNote().trim().isEmpty()) || (session.getOrdersLegalNotice() != null && ! session.getOrdersLegalNotice().trim().isEmpty())) {
					findViewById(R.id.lytObservacionesParte).setVisibility(View.VISIBLE);
				}

				findViewById(R.id.lytPartePie).setVisibility(View.VISIBLE);

				// Ocultar linea "Total a cobrar" y campos de totales
				if (!valorado) {
					lytTotales.setVisibility(View.INVISIBLE);
				}
			}

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					 PrintedPdfDocument.Page page = document.startPage(new PdfDocument.PageInfo.Builder(lytPDF.getWidth(), lytPDF.getHeight(), currentPage).create());

					lytPDF.draw(page.getCanvas());

					document.finishPage(page);

					detallesScroll.scrollTo(0, scrollOffset);

					doneHandler.sendEmptyMessage(1);
				}
			}, 500);
		}
	}

	// Init Screen Methods
	private void generatePdf()
	{
		Handler writeResult = new Handler(new Handler.Callback()
		{
			@Override
			public boolean handleMessage(Message message)
			{
				Intent destIntent = null;
				
				Bundle data = message.getData();
				if (data != null)
				{
					int result = data.getInt("result", 0);
					
					destIntent = new Intent();
					if (result == 1)
					{
						destIntent.putExtra("FILEPATH", data.getString("pdf_path"));
						setResult(RESULT_OK, destIntent);	
					}
					else
					{
						setResult(RESULT_CANCELED, destIntent);	
						
						Toast.makeText(getApplicationContext(), getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show();
					}
					
					finish();
				}
				
				return false;
			}
		});
		
		new PdfPageWriter(writeResult).start3();
	}

	/**
	 * zeroAmount controls the warranty label and warranty controls the revision label, matching
	 * the arguments passed from bindViews. The employee list comes from servicio.listServiceTypes.
	 */
	private void fillHeaderAndEmployees(int category, int contract, boolean zeroAmount, boolean warranty, Order orden)
	{
		database.open();
		
		CostCenter centroCoste = database.findItem(category);
		MaintenanceContract contrato = database.getLink(contract);
		List<Employee> empleados = servicio.listServiceTypes(database);

		database.close();

		// Extra/info datos: centro de coste, garantía, revisión
		String centroCosteStr = "";
		String strGarantia = "";
		String strRevision = "";

		// Example: with cost-center code "A1" and contract id 7, the line reads the format with
		// the description and "A1", then " - ", then the contract text for 7. The separator is
		// added only when a cost-center string exists and the contract id is nonzero.
		if (centroCoste != null && centroCoste.getCode() != null && !centroCoste.getCode().isEmpty())
		{
			centroCosteStr = String.format(getString(R.string.format_servicio_parte_centro_coste), session.getCostCenterDesc(), centroCoste.getCode());
		}

		if (contrato != null)
		{
			if (centroCoste != null && !centroCosteStr.trim().isEmpty() && contrato.getId() != 0)
			{
				centroCosteStr += " - ";
			}

			centroCosteStr += contrato.getId() != 0 ? String.format(getString(R.string.orden_trabajo_format_contrato_mant), contrato.getId()) : "";
		}

		if (! centroCosteStr.trim().isEmpty()) {
			tvCentroCoste.setText(centroCosteStr);
		} else {
			tvCentroCoste.setVisibility(View.GONE);
		}

		if (zeroAmount) {
			strGarantia = getString(R.string.label_en_garantia);
		}

		if (! strGarantia.trim().isEmpty()) {
			tvGarantia.setText(strGarantia);
		} else {
			tvGarantia.setVisibility(View.GONE);
		}

		if (warranty) {
			strRevision = getString(R.string.label_revision);
		}

		if (! strRevision.trim().isEmpty()) {
			tvRevision.setText(strRevision);
		} else {
			tvRevision.setVisibility(View.GONE);
		}

		// The order number line needs an order with a nonzero item id.
		if (orden != null && orden.getItemId() != 0) {
			tvNumeroOrden.setText(String.format(getString(R.string.format_parte_numero_orden), orden.getItemId()));
		} else {
			tvNumeroOrden.setVisibility(View.GONE);
		}

		TextView tvEmpleado = findViewById(R.id.tvParteEmpleado);
		// At most four employees are listed, numbered from 1. At index 4, "[Más empleados...]" is
		// appended after a newline and the loop stops; six employees give four lines plus that
		// marker. A non-empty description wins. Otherwise the id is used for type 2 reports with
		// company info hidden, and the name or else the id for all others. An empty list leaves
		// the layout's text.
		if (empleados.size() > 0) {
			StringBuilder strEmpleados = new StringBuilder();
			for (int e = 0; e < empleados.size(); e++) {
				if (e > 3) {
					strEmpleados.append("[Más empleados...]");
					break;
				}
				Employee empleado = empleados.get(e);

				if (empleado.getDescription() == null || empleado.getDescription().isEmpty()) {

					if (parte.getType() == 2 && !session.isOrderDpt2ShowCompanyInfo()) {
						String id = Integer.toString(empleado.getId());
						strEmpleados.append(String.format(getString(R.string.format_servicio_parte_empleado_cont), e + 1, id));
					} else {
						String id = empleado.getName() != null && !empleado.getName().isEmpty() ?
									empleado.getName() :
									String.valueOf(empleado.getId());
						strEmpleados.append(String.format(getString(R.string.format_servicio_parte_empleado_cont), e + 1, id));
					}
				} else {
					strEmpleados.append(String.format(getString(R.string.format_servicio_parte_empleado_cont), e + 1, empleado.getDescription()));
				}
				
				if (e < (empleados.size() - 1)) {
					strEmpleados.append("\n");
				}
			}
			
			tvEmpleado.setText(strEmpleados.toString());
		}
	}

	// Setup Screen Layout
	private LockableScrollView detallesScroll;
	private TableLayout impuestosTable;
	/**
	 * Counts table tasks whose completion message must arrive before generation. It starts at 1
	 * for the services/lines chain and rises to 2 when the tax breakdown task also runs.
	 */
	private int pendingTasks;
	/**
	 * Each completion message decrements pendingTasks, and only the one reaching zero proceeds.
	 * That one registers the one-shot table-height listener and, 100 ms later, calls generatePdf
	 * when the job format type is "general", otherwise opening ActGenerarPartePDF.
	 */
	private void setupAndRender()
	{
		/* Setup lytPartePDF */
		ViewGroup.LayoutParams viewParams = lytPDF.getLayoutParams();
		originalWidth = viewParams.width;
		originalHeight = viewParams.height;

		Handler.Callback resultCallback = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				if (--pendingTasks > 0) {
					return false;
				}

				detallesScroll.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
					@Override
					public void onLayoutChange(View view, int i, int i1, int i2, int i3, int i4, int i5, int i6, int i7) {
						originalTableHeight = tblDetalles.getHeight();
						LogReporter.logInfo("ActServicioParteVista", "ALTURA TABLA ORIGINAL: " + originalTableHeight);

						detallesScroll.removeOnLayoutChangeListener(this);
					}
				});

				// Esperar 100ms antes de generar el PDF
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						if (session.getJobFormatType().equals("general")) {
							generatePdf();
						} else {
							openGenerarPdfActivity();
						}
					}
				}, 100);

				return false;
			}
		};

		pendingTasks = 1;
		final Handler completeListener = new Handler(resultCallback);

		// LINEAS / LINEAS-SERVICIOS
		database.open();

		// The table is emptied before the tasks append their rows.
		tblDetalles.removeAllViews();

		// With hide-zero-amount on and either the product total or the task base sum not positive,
		// only the lines task runs. Otherwise the services task runs first and its handler starts
		// the lines task, so service rows precede line rows. Only the lines task reports to
		// completeListener, so the chain counts as one pending task.
		if (session.isPartHideZeroAmount() && (parte.getProductsTotal() <= BigDecimal.ZERO.doubleValue() || servicio.sumTaskBaseAmounts(database) <= 0)) {
			new TablaLineasTask(completeListener, ActServicioPartePDF.this, parte, valorado, true).execute();
		} else {
			Handler.Callback servicioCallback = new Handler.Callback() {
				@Override
				public boolean handleMessage(Message message) {
					new TablaLineasTask(completeListener, ActServicioPartePDF.this, parte, valorado, true).execute();

					return false;
				}
			};
			final Handler servicioListener = new Handler(servicioCallback);

			new TablaServiciosTask(servicioListener, ActServicioPartePDF.this, parte, valorado, true).execute();
		}

		database.close();

		// DESGLOSE IMPUESTOS
		if (session.isVatPerArticle()) {
			tvIvaLabel.setVisibility(View.GONE);
			tvIva.setVisibility(View.GONE);

			if (parte.getTaxCode() != null && ! parte.getTaxCode().equals("EXENTO")) {
				impuestosTable.setVisibility(View.VISIBLE);

				pendingTasks++;
				new TablaDesgloseTask(completeListener, impuestosTable, parte, true).execute();
			}
		}

		// FIRMA
		loadSignatureImage();

		// Resizes the printable root to the PDF dimensions from PdfDibujo, so the later layout,
		// page counting and drawing all use that size.
		lytPDF.setLayoutParams(PdfDibujo.createPdfLayoutParams(lytPDF));
	}

	/**
	 * Passes part index, service id, the valued flag and the report order's id to
	 * ActGenerarPartePDF. This activity is not finished here.
	 */
	private void openGenerarPdfActivity() {
		Intent intentGenerarPdf = new Intent(this, ActGenerarPartePDF.class);
		intentGenerarPdf.putExtra("tipo_pdf", "PARTE_TRABAJO");
		intentGenerarPdf.putExtra("servicio_parte_autonum", parte.getPartIndex());
		intentGenerarPdf.putExtra("servicio_autonum", servicio.getServiceId());
		intentGenerarPdf.putExtra("servicio_parte_valorado", valorado);

		database.open();
		intentGenerarPdf.putExtra("orden_autonum", servicio.loadReportOrder(this, database).getId());
		database.close();

		startActivity(intentGenerarPdf);
		overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
	}

	/**
	 * Returns an empty intent with the given code and plays the reverse slide animation.
	 */
	private void finishWithResult(int result) {
		Intent destIntent = new Intent();
		setResult(result, destIntent);
		finish();

		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
	}

	/**
	 * Report kind 2 gets the "enviado" colours and kind 1 the "finalizado" colours; every other
	 * kind gets the "sinenviar" colours. The window flag is required for the status and navigation
	 * bar colours to take effect.
	 */
	private void applyStatusColors() {
		Toolbar toolbar = findViewById(R.id.toolbar);

        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

        switch (parte.getKind()) {
			case 2:
				toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_enviado_toolbar));
				window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_enviado_statusbar));
				window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_enviado_statusbar));
				break;
			case 1:
				toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_finalizado_toolbar));
				window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_finalizado_statusbar));
				window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_finalizado_statusbar));
				break;
			default:
				toolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.documento_sinenviar_toolbar));
				window.setStatusBarColor(ContextCompat.getColor(this, R.color.documento_sinenviar_statusbar));
				window.setNavigationBarColor(ContextCompat.getColor(this, R.color.documento_sinenviar_statusbar));
				break;
		}

		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
    }
}
