/*
 * Renders a one-page A4 PDF receipt for a completed collection and reports the written file
 * through an Android Handler. launchGeneration starts generatePdf on an IO coroutine. generatePdf
 * loads the database and settings singletons, builds the table paint and stores the charge. It
 * then calls drawHeader, which draws the logo, company block and title box and ends by calling
 * drawClientInfo, and after that drawPaymentDetails. All drawing goes onto the single page opened
 * in init, and the shared cursorY field carries the next baseline from one section to the next, so
 * the sections must run in this order. The finished document is written to the given path and
 * closed, and the outcome is posted as a Message whose Bundle holds the request code, the path and
 * a result code.
 */
package app.pdf2

import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.util.Log
import androidx.core.content.ContextCompat
import app.database.LocalDatabase
import app.prefs.AppSettings
import app.printer2.CompletedCollection
import app.util.DateUtils
import app.util.FileTools
import app.util.NumberFormatter
import es.brasalor.mobile.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.Locale

/**
 * Each instance holds one PdfDocument, which generatePdf closes at the end and never recreates, so
 * an instance produces a single file.
 */
class ChargePdfGenerator {

    companion object

    /**
     * Passed as the number of the first page (0) in init and set to 1 by generatePdf, which draws
     * a footer number only when this exceeds 1.
     */
    private var pageCount = 0
    /**
     * Baseline y, in points from the top of the page, where the next row is drawn; drawHeader
     * resets it to 30 and every drawing method advances it.
     */
    private var cursorY = 0f

    private val document = PdfDocument()
    private val bodyPaint = Paint()
    private val labelPaint = Paint()
    /**
     * Right-aligned, so the x given to drawText is where the text ends; drawPaymentDetails passes
     * 567 to keep values inside the right border at 570.
     */
    private val valuePaint = Paint()
    /**
     * Bold, 10 pt and centred; used for the title inside the header box and for the page number.
     */
    private val footerPaint = Paint()
    private var currentPage: PdfDocument.Page
    /**
     * Canvas of the first page, captured once in init; every draw call goes through it, so all
     * content lands on that one page.
     */
    private val canvas: Canvas
    /**
     * generatePdf assigns these four lateinit fields before any drawing method runs; calling a
     * drawing method earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var tablePaint: Paint
    private lateinit var database: LocalDatabase
    private lateinit var preferences: AppSettings
    private lateinit var charge: CompletedCollection

    init
    {
        // Define los estilos de texto para body, label y value
        bodyPaint.typeface = Typeface.MONOSPACE
        // Body, label and value text share an 8 pt monospace face so that rows line up; only the
        // weight and alignment differ.
        bodyPaint.textSize = 8.toFloat()
        labelPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        labelPaint.textSize = 8.toFloat()
        valuePaint.typeface = Typeface.MONOSPACE
        valuePaint.textAlign = Paint.Align.RIGHT
        valuePaint.textSize = 8.toFloat()
        footerPaint.typeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
        footerPaint.textAlign = Paint.Align.CENTER
        footerPaint.textSize = 10.toFloat()
        //        Inicializar el PdfDocument con la primera página
        currentPage = this.document.startPage(PdfDocument.PageInfo.Builder(595, 842, this.pageCount).create())
        // 595 x 842 points is A4 portrait; the page is started in the constructor so canvas exists
        // before generatePdf draws anything.
        this.canvas = this.currentPage.canvas
    }


    /**
     * Draws the payment box from the current cursorY down to y = 812, 30 points above the page
     * bottom, and fills it with label/value rows.
     */
    private fun drawPaymentDetails(context: Context)
    {
        val startX = 25f
        val endX = 570f
        // Dibuja la estructura de la tabla, que llega hasta el pie de la página
        var lineY = cursorY
        // The first pass draws the top edge at cursorY, then lineY is set to 812 so that the
        // second pass draws the bottom edge there.
        for(i in 0..1)
        {
            this.canvas.drawLine(startX, lineY, endX, lineY, tablePaint)
            lineY = 812f
        }
        var xPos = startX
        for(i in 0..1)
        {
            this.canvas.drawLine(xPos, cursorY, xPos, lineY, this.tablePaint)
            // The step equals the table width, so the two passes draw the left edge at x = 25 and
            // the right edge at x = 570.
            xPos += (endX - startX)
        }
        // Cabecera de la tabla
        cursorY += 12f
        this.canvas.drawText(context.getString(R.string.label_cobro), startX + 3f, cursorY, labelPaint)
        cursorY += 14f


        // Obtener datos
        val data: MutableList<String> =
            mutableListOf()
        // The database is opened only around each query and closed right after; when
        // createPrintJob returns null, the issue and due dates are left out.
        this.database.open()
        val pendingPayment = this.charge.createPrintJob(database)
        this.database.close()

        if(pendingPayment != null)
        {
            data.add(context.getString(R.string.tvCobroFechaEmisionLabel))
            data.add(DateUtils.formatNumericDate(pendingPayment.startDate, false, true, true))
            data.add(context.getString(R.string.tvCobroFechaVencimientoLabel))
            data.add(DateUtils.formatNumericDate(pendingPayment.endDate, false, true, true))
        }
        data.add(context.getString(R.string.tvCobroFechaCobradoLabel))
        data.add(DateUtils.formatNumericDate(charge.date, false, true, true))

        // The amount comes from charge.offset, rounded to the company's configured price decimals
        // and inserted into the format_importe_euros_sep string.
        val paidAmount = String.format(
            context.getString(R.string.format_importe_euros_sep),
            NumberFormatter.formatDoubleDecimal(this.charge.offset, this.preferences.companyPriceDecimals, true))

        data.add(context.getString(R.string.importe_realizado))
        data.add(paidAmount)

        this.database.open()
        // When findFormat returns null, no payment-method row is added.
        val paymentTypes = charge.findFormat(database)
        this.database.close()

        if(paymentTypes != null)
        {
            data.add(context.getString(R.string.tvCobroFormaCobroLabel))
            data.add(paymentTypes.pattern)
        }

        // Añadir datos
        for(index in 0 until data.size)
        {
            // data holds alternating labels and values, so even indices are labels at the left
            // margin and odd ones are values right-aligned at 567; cursorY moves 12 only after
            // each value. With all five pairs present the rows take 60 points.
            if(index % 2 == 0)
            {
                this.canvas.drawText(data[index], 25f + 3f, cursorY, bodyPaint)
            }
            else
            {
                this.canvas.drawText(data[index], 570f - 3f, cursorY, valuePaint)
                cursorY += 12f
            }
        }
    }

    /**
     * Builds the client's text lines first, then sizes and draws a box around them starting at the
     * current cursorY.
     */
    private fun drawClientInfo(context: Context)
    {
        val lineHeight = 12
        val initialY = cursorY
        var linesCounter = 0
        val clientLines: MutableList<CharSequence> =
            mutableListOf()

        clientLines.add(context.getString(R.string.tvCobroClienteTitulo))

        this.database.open()
        val client = charge.resolveProfile(database)
        this.database.close()

        // Datos de cliente
        var name = client.label
        var address = client.address
        // Name, trade name, tax id and address each get a line only when non-empty, in that order
        // after the title.
        if(name.isNotEmpty()) clientLines.add(name)
        val searchTerm = client.tradeName
        if(searchTerm.isNotEmpty()) clientLines.add(searchTerm)
        val nif = client.taxId
        if(nif.isNotEmpty()) clientLines.add(nif)
        if(address.isNotEmpty()) clientLines.add(address)

        var cp = ""
        // Postal code, town and province form one row. The town gets a leading ", " only when
        // there is no postal code, and the province is wrapped in parentheses only when there is
        // no town text. Example: 28001, Madrid, Madrid give the arguments "28001", "Madrid" and "
        // Madrid".
        if(client.postalCode != null)
        {
            cp = if(client.postalCode?.isNotEmpty()!!) client.postalCode.toString() else ""
        }

        var poblacion = ""
        if(client.town != null)
        {
            poblacion = if(client.town?.isNotEmpty()!!)
            {
                if(cp.isNotEmpty()) client.town.toString() else ", " + client.town
            }
            else ""
        }

        var provincia = ""
        if(client.province != null)
        {
            provincia = if(client.province?.isNotEmpty()!!)
            {
                if(poblacion.isNotEmpty()) " " + client.province else " (" + client.province + ")"
            }
            else ""
        }

        // The row is added when any of the three parts is non-empty; the format string receives
        // all three, with missing ones as empty strings.
        if(cp.isNotEmpty() || poblacion.isNotEmpty() || provincia.isNotEmpty())
        {
            val localRow = String.format(
                context.getString(R.string.format_documento_cliente_poblacion), cp, poblacion, provincia)

            clientLines.add(localRow)
        }

        val fax = client.fax
        // With a fax, the line combines phone1 and fax; without one, only a non-empty phone1 is
        // printed. Spaces are stripped from both numbers.
        if(fax.isNotEmpty())
        {
            val faxAndPhone = String.format(
                context.getString(R.string.tvDocTelefonoFax),
                client.phone1.replace(" ", ""),
                fax.replace(" ", ""))

            clientLines.add(faxAndPhone)
        }
        else
        {
            val phone = client.phone1
            if(phone.isNotEmpty())
            {
                val clientPhone = String.format(
                    context.getString(R.string.tvDocTelefono), phone.replace(" ", ""))
                clientLines.add(clientPhone)
            }
        }

        // One extra line of height is reserved beyond the text lines as padding. Example: a title
        // plus four data lines gives 6 x 12 = 72 points.
        linesCounter += clientLines.size + 1
        val lineHeightFinal = linesCounter * lineHeight
        val tableHeight = lineHeightFinal.toFloat()
        val startX = 25f
        val endX = 570f
        // Dibuja la estructura de la tabla
        var lineY = initialY
        // Draws the top edge at initialY and the bottom edge at initialY + tableHeight.
        for(i in 0..1)
        {
            this.canvas.drawLine(startX, lineY, endX, lineY, tablePaint) // Las líneas están con grosor 3f
            lineY += tableHeight
        }
        var xPos = startX
        for(i in 0..1)
        {
            // After the loop, lineY is initialY + 2 x tableHeight, so subtracting lineHeightFinal
            // gives the bottom edge; cursorY still equals initialY here, so the sides span the
            // whole box.
            this.canvas.drawLine(xPos, cursorY, xPos, lineY - lineHeightFinal, tablePaint)
            xPos += (endX - startX)
        }
        // The first baseline sits 14 points below the top edge, and each following line adds 12.
        cursorY += (lineHeight + 2).toFloat()

        // Añadir las líneas del cuerpo
        for(index in clientLines.indices)
        {
            // The title at index 0 is bold; the other lines use the regular body paint.
            if(index == 0) this.canvas.drawText(clientLines[index].toString(), 25f + 3f, cursorY, labelPaint)
            else this.canvas.drawText(clientLines[index].toString(), 25f + 3f, cursorY, bodyPaint)

            cursorY += lineHeight
        }
        // Example: five lines end at initialY + 14 + 60 + 5 = initialY + 79, seven points below
        // the box's bottom edge at +72; the payment box starts there.
        cursorY += 5
    }


    /***
     * Método que genera el documento.
     *
     * @param context  contexto
     * @param charge  cobro a imprimir
     * @param filePath  ruta de acceso
     * @param handler  manejador
     * @param bundle  variables de intercambio
     */
    private fun generatePdf(
        context: Context,
        charge: CompletedCollection,
        filePath: String,
        handler: Handler,
        bundle: Bundle)
    {
        this.pageCount = 1

        // Settings, database and table paint must be assigned before drawHeader, because every
        // drawing method reads them.
        this.database = LocalDatabase.getInstance(context)
        this.preferences = AppSettings.getInstance(context)
        this.tablePaint = Paint()
        // All table borders share this paint: light blue, 3 points wide, with round caps.
        this.tablePaint.color = ContextCompat.getColor(context, R.color.light_blue)
        this.tablePaint.strokeCap = Paint.Cap.ROUND
        this.tablePaint.strokeWidth = 3f

        this.charge = charge

        //  Se ubica la cabecera
        this.drawHeader(context)
        // Runs after drawHeader, which leaves cursorY below the client box, so the payment box
        // starts there.
        this.drawPaymentDetails(context)

        // Se dibuja el número de página
        if(this.pageCount > 1)
        {
            canvas.drawText("" + this.pageCount, 297f, 842f - 15f, this.footerPaint)
        }
        //  Se finaliza la página en curso
        this.document.finishPage(this.currentPage)

        //  Devolvemos el fichero
        val jobFile = File(filePath)
        Log.d("PDF Ubicado en: ", filePath)
        //  Definimos las variables de intercambio
        bundle.putInt("requestCode", bundle.getInt("requestCode", 0))
        // The receiver gets the path under FILEPATH together with the resultCode set below.
        bundle.putString("FILEPATH", filePath)
        val msg = Message()
        // Guardamos el pdf
        try
        {
            // The charges directory given by FileTools is created if it is missing before the file
            // is opened for writing.
            val jobsDir = File(FileTools.getChargesDir(context))
            if(jobsDir.exists().not()) jobsDir.mkdirs()
            // use closes the stream even if writeTo throws; an IOException sets RESULT_CANCELED
            // instead of RESULT_OK.
            FileOutputStream(jobFile).use { document.writeTo(it) }
            bundle.putInt("resultCode", Activity.RESULT_OK)
        }
        catch(e: IOException)
        {
            e.printStackTrace()
            bundle.putInt("resultCode", Activity.RESULT_CANCELED)
        }
        // cerrar documento
        this.document.close()
        // Enviar mensaje pasando requestCode y filePath
        msg.data = bundle
        // sendMessage queues the message to the handler's own looper thread, so the receiver runs
        // there and not on the IO thread. The document was closed just before, so this generator
        // cannot write another file.
        handler.sendMessage(msg)
    }

    /***
     *  Este método salva la generación de líneas.
     */
    private fun buildCompanyLines(context: Context): MutableList<String>
    {
        // Returns an address entry, a contact line and an optional representative line, read from
        // AppSettings and the database.
        val lines: MutableList<String> =
            mutableListOf()
        val companyAddresLine = StringBuilder()
        // Address and locality go into a single entry joined by "\n", so they are one element of
        // the returned list.
        companyAddresLine.append(preferences.companyAddress).append('\n')
        companyAddresLine.append(preferences.companyPostalCode).append(' ')
        companyAddresLine.append(preferences.companyTown).append(" (")
        companyAddresLine.append(preferences.companyProvince).append(')')
        lines.add(companyAddresLine.toString())

        // Add formatted phone numbers
        val phone = preferences.companyPhone1
        val fax = preferences.companyFax
        val email = preferences.companyEmail

        // The branches pick the fullest format available: phone, fax and email; then phone and
        // email; then phone and fax; otherwise phone alone. The last branch also runs when phone
        // is empty, formatting an empty number.
        if(phone.isNotEmpty() && fax.isNotEmpty() && email.isNotEmpty())
        {
            val phoneFaxEmailLine = String.format(
                context.getString(R.string.tvDocTelefonoFaxEmail),
                phone.replace(" ", ""),
                fax.replace(" ", ""),
                email.replace(" ", ""))
            lines.add(phoneFaxEmailLine)
        }
        else if(phone.isNotEmpty() && email.isNotEmpty())
        {
            val phoneEmailLine = String.format(
                context.getString(R.string.tvDocTelefonoEmail),
                phone.replace(" ", ""),
                email.replace(" ", ""))
            lines.add(phoneEmailLine)
        }
        else if(phone.isNotEmpty() && fax.isNotEmpty())
        {
            val phoneFaxLine = String.format(
                context.getString(R.string.tvDocTelefonoFax),
                phone.replace(" ", ""),
                fax.replace(" ", ""))
            lines.add(phoneFaxLine)
        }
        else
        {
            val phoneLine = String.format(
                context.getString(R.string.tvDocTelefono),
                phone.replace(" ", ""))
            lines.add(phoneLine)
        }

        this.database.open()
        // The representative is looked up by the id stored in representative1 and printed with its
        // code and name only when it is found and its name is non-empty.
        val representative = this.database.getDetailById(this.preferences.representative1)
        this.database.close()
        if(representative != null && representative.name.isNotEmpty())
        {
            val line =
                String.format(context.getString(R.string.format_tvDocRepresentante), representative.code, representative.name)
            lines.add(line)
        }
        return lines
    }

    /***
     *  Se imprime cabecera del pdf de cobro.
     */
    private fun drawHeader(context: Context)
    {
        // Se carga el logo y se escala
        val img = FileTools.getLogoPath(context, false)
        // decodeFile returns null for a missing or undecodable file, in which case no logo is
        // drawn.
        val bitmap = BitmapFactory.decodeFile(img)
        if(bitmap != null)
        {
            // Obtener ratios
            val width = bitmap.width
            val height = bitmap.height
            // These are the scale factors that fit the logo into a 200 x 60 box; dividing both
            // sides by the larger one keeps the aspect ratio. Example: 400 x 100 gives hei 1.67
            // and wid 2, so the logo is drawn 200 x 50. Smaller logos are enlarged the same way.
            val hei = (height.toFloat() / 60).toDouble()
            val wid = (width.toFloat() / 200).toDouble()
            var alto = 0
            var ancho = 0
            if(hei < wid)
            {
                ancho = (width.toFloat() / (wid.toFloat())).toInt()
                alto = (height.toFloat() / (wid.toFloat())).toInt()
            }
            else
            {
                ancho = (width.toFloat() / (hei.toFloat())).toInt()
                alto = (height.toFloat() / (hei.toFloat())).toInt()
            }
            Log.d("VALORES", "Alto = $alto Ancho = $ancho")
            //  Se carga el fichero en canvas
            val stream = ByteArrayOutputStream()
            // The round trip through PNG keeps the alpha channel. The drawn size comes from dest, not
            // from this bitmap.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream)
            val scaledB = BitmapFactory.decodeStream(ByteArrayInputStream(stream.toByteArray()))
            // definir origen y destino de la imagen
            val src = Rect(
                0,
                0,
                scaledB.width,
                scaledB.height)
            // The destination is right-aligned so that the logo ends at x = 570, with its top at y
            // = 30, the company name's baseline.
            val dest = Rect(
                570 - ancho,
                30,
                570,
                30 + alto)
            this.canvas.drawBitmap(scaledB, src, dest, null)
        }
        //  Ruta del canvas actualizamos cursorY
        this.cursorY = 30f

        // Imprimir Nombre de la empresa
        this.canvas.drawText(
            this.preferences.companyName.uppercase(Locale.getDefault()),
            25f,
            cursorY,
            labelPaint)
        //  Ruta del canvas actualizamos cursorY
        cursorY += 24f

        // Imprimir Texto de cabecera
        val headerLines = buildCompanyLines(context)
        // Each company line is drawn at x = 25 and cursorY advances 14 after it. With three lines
        // cursorY goes from 54 to 96, then to 108 after the extra 12.
        for(index in headerLines.indices)
        {
            this.canvas.drawText(headerLines[index], 25f, cursorY, this.bodyPaint)
            if(headerLines.size != index) cursorY += 14f
        }
        cursorY += 12f
        var initialY = cursorY
        // Title box: two horizontal edges 17 points apart, starting at cursorY.
        for(i in 0..1)
        {
            this.canvas.drawLine(25f, initialY, 570f, initialY, tablePaint) // Las líneas están con grosor 3f
            initialY += 17f
        }
        var xPos = 25f
        for(i in 0..1)
        {
            // initialY is cursorY + 34 after the loop, so initialY - 17 is the bottom edge.
            this.canvas.drawLine(xPos, cursorY, xPos, initialY - 17, tablePaint)
            xPos += (570f - 25f)
        }

        //  Texto de la cabecera
        this.canvas.drawText(
            String.format(context.getString(R.string.format_cobro_factura_recibo), charge.columns),
            297f,
            cursorY + 12,
            footerPaint)
        //  Ruta del canvas actualizamos cursorY
        cursorY += 24f

        // Sección cliente
        this.drawClientInfo(context)
    }

    /**
     * Returns at once; the PDF is built in a new IO-dispatcher scope that is not kept, so the
     * caller cannot cancel it, and the result arrives only through handler.
     */
    fun launchGeneration(
        context: Context,
        charge: CompletedCollection,
        path: String,
        handler: Handler,
        bundle: Bundle)
    {
        CoroutineScope(Dispatchers.IO).launch { generatePdf(context, charge, path, handler, bundle) }
    }
}
