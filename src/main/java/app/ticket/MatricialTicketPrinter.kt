/*
 * Builds plain-text tickets for a matrix printer: a paged invoice or document ticket, a collection
 * receipt and a sales summary. Each public method creates a private inner builder and returns what
 * its build() makes, and every builder joins padded fields and newlines into one String. The
 * invoice and receipt builders open DatabaseFacade, read the document, customer or collection data
 * through it, and close it before returning; both then turn accented letters into plain ASCII. The
 * invoice builder splits the article rows into pages of 18, repeats the header blocks after each
 * full page, and prints the totals area and the last footer once, after the last page.
 */
package app.ticket

import android.content.Context
import app.database.DatabaseFacade
import app.document.DocumentLine
import app.document.Document
import app.document.model.ArticleLine
import app.document.model.TaxBreakdownLine
import app.document.model.PaymentMethod
import app.prefs.AppSettings
import app.printer2.CompletedCollection
import app.util.DateUtils
import app.util.NumberFormatter
import es.brasalor.mobile.R
import app.clients.Client
import java.math.BigDecimal
import java.text.Normalizer
import java.util.Calendar
import java.util.Locale
import kotlin.math.ceil

/**
 * Adds the three ticket builders below to what MatricialPrinter provides; the pad helper used
 * throughout is the one it exposes as MatricialPrinter.pad.
 */
class MatricialTicketPrinter : MatricialPrinter() {
    companion object

    /**
     * detailed is the starting point for showing prices and totals, and impuestoLineas supplies
     * the rows of the totals area when VAT is set per article.
     */
    fun printInvoice(context: Context, documento: Document, impuestoLineas: List<TaxBreakdownLine>, detailed: Boolean): String {
        return InvoiceTicketBuilder(context, documento, impuestoLineas, detailed).build()
    }

    /**
     * Produces the receipt text for one completed collection, including the linked receipt data
     * and the collection form when the database has them.
     */
    fun printCharge(context: Context, cobroRealizado: CompletedCollection): String {
        return PaymentReceiptBuilder(context, cobroRealizado).build()
    }

    /**
     * The counts and amounts come in already computed, so this summary reads only settings and
     * string resources and never touches the database.
     */
    fun printSalesSummary(context: Context, fechaDesde: Calendar, fechaHasta: Calendar, cliente: Client?, salesCount: Int, sales: Double, credit: Double, cash: Double, totalCobradoCredito: BigDecimal, totalCobrado: BigDecimal): String {
        return SalesSummaryBuilder(context, fechaDesde, fechaHasta, cliente, salesCount, sales, credit, cash, totalCobradoCredito, totalCobrado).build()
    }

    private inner class InvoiceTicketBuilder (private val context: Context, private val document: Document, private val lines: List<TaxBreakdownLine>, private val detailed: Boolean) {

        /**
         * One page holds 18 article rows, so the page count is ceil(items / 18); for example, 19
         * items need 2 pages and 36 items need exactly 2.
         */
        private val linesPerPage = 18
        /**
         * Blank lines printed after a page footer, before the repeated header; build also uses
         * headerSpacing - 1 for the trailing lines.
         */
        private val headerSpacing = 7
        /**
         * Blank lines printed between a full page's last article row and its page footer.
         */
        private val footerSpacing = 7

        /**
         * Both branches give the same height: three header lines plus one blank line, or four
         * blank lines, so the rows below start at the same line whether or not the company header
         * is printed.
         */
        private fun headerBlock(settings: AppSettings, showHeader: Boolean): String {
            var ticket = ""

            if (showHeader) {
                ticket += MatricialPrinter.pad(settings.companyName, 1, 40)
                ticket += MatricialPrinter.pad(settings.companyPhone1, 2, 20) + "\n"
                ticket += MatricialPrinter.pad(settings.companyAddress, 1, 40)
                ticket += MatricialPrinter.pad(settings.companyPhone2, 2, 20) + "\n"
                ticket += MatricialPrinter.pad("${settings.companyPostalCode} ${settings.companyTown} (${settings.companyProvince})", 1, 40)
                ticket += MatricialPrinter.pad("NIF: ${settings.companyTaxId}", 2, 20) + "\n"
            } else {
                ticket += "\n\n\n"
            }
            ticket += "\n"
            return ticket
        }

        /**
         * Always gives four lines (name and code, address, phones, NIF) so every page keeps the
         * same layout. The phone line reads "Telf.: p1 / p2", "Telf.: p1", "<label>: p2" or is
         * left blank when both phones are empty.
         */
        private fun customerBlock(cliente: Client, showNif: Boolean, context: Context): String {
            var ticket: String = MatricialPrinter.pad(cliente.label, 1, 30)
            ticket += MatricialPrinter.pad("${context.getString(R.string.ticket_label_cliente)}: ${cliente.code}", 2, 30) + "\n"
            ticket += MatricialPrinter.pad("${cliente.address} - ${cliente.postalCode} (${cliente.town})", 1, 60) + "\n"

            if (cliente.phone1.isNotEmpty() || cliente.phone2.isNotEmpty()) {
                if (cliente.phone1.isNotEmpty()) {
                    ticket += "${"Telf.: " + cliente.phone1}"
                    ticket += if (cliente.phone2.isEmpty()) "\n" else " / "
                }
                if (cliente.phone2.isNotEmpty()) {
                    if (cliente.phone1.isEmpty()) {
                        ticket += "${context.getString(R.string.ticket_label_telefono)}: "
                    }
                    ticket += "${cliente.phone2}\n"
                }
            } else {
                ticket += "\n"
            }
            // With showNif false an empty line is kept so the block height does not change.
            ticket += if (showNif) MatricialPrinter.pad("${context.getString(R.string.ticket_label_nif)}: ${cliente.nif}", 1, 60) + "\n" else "\n"
            return ticket
        }

        /**
         * One line: the type label in upper case plus customNumber, or formattedCode when
         * customNumber is null or empty, followed by the document date in the second field.
         */
        private fun documentHeader(documento: Document, context: Context): String {
            var ticket: String = MatricialPrinter.pad("${documento.getTypeLabel(context).uppercase(Locale.getDefault())}: ${documento.customNumber?.takeIf { it.isNotEmpty() } ?: documento.formattedCode}", 1, 30)
            ticket += MatricialPrinter.pad("${context.getString(R.string.ticket_label_fecha)}: ${DateUtils.formatNumericDate(documento.date, false, true, true)}", 2, 30) + "\n"
            return ticket
        }

        /**
         * Page footer. Only when page == pages does it add the document total (if showTotal), two
         * blank lines and the payment method label; that label line has no newline of its own.
         * Other pages get the page line and three newlines.
         */
        private fun pageNumberLine(page: Int, pages: Int, decimals: Int, paymentMethod: PaymentMethod, documento: Document, showTotal: Boolean): String {
            var ticket = ""

            ticket += MatricialPrinter.pad("HOJA $page DE $pages", 1, 30)

            if (page == pages) {
                if (showTotal) {
                    ticket += MatricialPrinter.pad(NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(documento.totalAmount), decimals, false), 2, 30) + "\n\n\n"
                } else {
                    ticket += "\n\n\n"
                }
                ticket += MatricialPrinter.pad(paymentMethod.label, 2, 60)
            } else {
                ticket += "\n\n\n"
            }
            return ticket
        }

        /**
         * Builds the totals area under the article rows and returns it padded to at least two
         * rows, so the last footer keeps its place when the area has zero or one rows. With three
         * tax lines and VAT per article the area grows to three rows.
         */
        private fun itemLines(vatPerArticle: Boolean, decimals: Int, taxLines: List<TaxBreakdownLine>, documento: Document, detailed: Boolean): String {
            var lineas = ""
            var rows = 0
            if (detailed) {
                // The value of this if expression is the number of rows written: one for each
                // TaxBreakdownLine, or 1 for the single row of document totals.
                rows += if (vatPerArticle) {
                    taxLines.forEach {
                        // The first three columns stay blank in per-article mode; only the
                        // TaxBreakdownLine values fill the later columns.
                        lineas += MatricialPrinter.pad("", 2, 9)
                        lineas += MatricialPrinter.pad("", 2, 3)
                        lineas += MatricialPrinter.pad("", 2, 9)
                        lineas += MatricialPrinter.pad(NumberFormatter.formatDecimal(it.average, decimals, false), 2, 9)
                        lineas += MatricialPrinter.pad(NumberFormatter.formatDecimal(NumberFormatter.floatToBigDecimal(it.weight), 2, true), 2, 4)
                        lineas += MatricialPrinter.pad(NumberFormatter.formatDecimal(it.points, decimals, false), 2, 8)
                        lineas += MatricialPrinter.pad(NumberFormatter.formatDecimal(NumberFormatter.floatToBigDecimal(it.threshold), 2, true), 2, 4)
                        lineas += MatricialPrinter.pad(NumberFormatter.formatDecimal(it.bonus, decimals, false), 2, 7)
                        lineas += MatricialPrinter.pad(NumberFormatter.formatDecimal(it.adjusted, decimals, false), 2, 7)
                        lineas += "\n"
                    }
                    taxLines.size
                } else {
                    // Without VAT per article, the single row takes base, net base, IVA and
                    // recargo percents and amounts, and the total from the document itself.
                    lineas += MatricialPrinter.pad(NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(documento.baseAmount), decimals, false), 2, 9)
                    lineas += MatricialPrinter.pad("", 2, 3)
                    lineas += MatricialPrinter.pad("", 2, 9)
                    lineas += MatricialPrinter.pad(NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(documento.netBase), decimals, false), 2, 9)
                    lineas += MatricialPrinter.pad(NumberFormatter.formatDecimal(NumberFormatter.floatToBigDecimal(documento.ivaPercent), 2, true), 2, 4)
                    lineas += MatricialPrinter.pad(NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(documento.ivaAmount), decimals, false), 2, 8)
                    lineas += MatricialPrinter.pad(NumberFormatter.formatDecimal(NumberFormatter.floatToBigDecimal(documento.recargoPercent), 2, true), 2, 4)
                    lineas += MatricialPrinter.pad(NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(documento.reAmount), decimals, false), 2, 7)
                    lineas += MatricialPrinter.pad(NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(documento.totalAmount), decimals, false), 2, 7)
                    lineas += "\n"
                    1
                }
            }
            // Pad the totals area to at least two rows
            while (rows < 2) {
                lineas += "\n"
                rows++
            }
            return lineas
        }

        /**
         * Order matters: the database is opened first, since decimals, the customer, the lines and
         * the payment schedule are all read from it, and it is closed only after the whole text
         * has been built and converted.
         */
        fun build(): String {
            val settings = AppSettings.getInstance(context)
            var ticket = ""

            val database = DatabaseFacade.getInstance(context)
            database.open()

            // The value from getPaymentType is used as the number of decimals for every amount on
            // this ticket.
            val decimals: Int = document.getPaymentType(database)
            val customer: Client = document.getStoredDocument(database)
            // showPrices controls the price and amount columns of each article row, and
            // showDetailedAmounts controls the totals area and the footer total.
            var showPrices = detailed
            // Delivery notes may hide prices or totals depending on the valuation setting
            val showDetailedAmounts = if (showPrices && document.type == 'A') {
                // Only applies to type 'A' with detailed on. "precios" keeps prices but hides
                // totals, "no" hides both, and "cliente" defers to the customer: valorarPrecios 0
                // hides both, 1 keeps prices only, any other value keeps both. Any other setting
                // keeps both. Example: "cliente" with valorarPrecios 1 gives showPrices true and
                // showDetailedAmounts false.
                when (settings.deliveryNotesValued) {
                    "precios" -> { showPrices = true; false }
                    "no" -> { showPrices = false; false }
                    "cliente" -> {
                        when(customer.valorarPrecios) {
                            0 -> { showPrices = false; false }
                            1 -> { showPrices = true; false }
                            else -> { showPrices }
                        }
                    }
                    else -> { showPrices }
                }
            } else {
                showPrices
            }

            // Type 'X' documents print neither the company header nor the customer NIF, but both
            // blocks keep their height.
            ticket += headerBlock(settings, document.type != 'X')
            ticket += documentHeader(document, context)
            ticket += customerBlock(customer, document.type != 'X', context)
            // Four blank lines separate the customer block from the first article row on every
            // page.
            ticket += "\n\n\n\n"

            val items: List<DocumentLine> = document.getLines(database, false)
            // Converted to float so the division is not cut down to an integer before ceil; 40
            // items give ceil(2.22) = 3 pages.
            val pagesTotal = ceil(((items.size.toFloat()) / linesPerPage).toDouble() ).toInt()
            val itemsTotal = items.size
            // itemPrinted counts the rows on the current page and is reset to 0 at each page
            // break, while pageCurrent counts the footers already printed.
            var itemPrinted = 0
            var pageCurrent = 1

            items.forEachIndexed { index, line ->
                itemPrinted++
                val item = line as ArticleLine
                // A null gradeCode prints as an empty field, so the quantity column stays aligned.
                ticket += MatricialPrinter.pad(item.gradeCode ?: "", 1, 30)
                ticket += " "
                ticket += MatricialPrinter.pad(NumberFormatter.formatDecimal(NumberFormatter.floatToBigDecimal(item.thirdTerm), settings.companyQuantityDecimals, true), 2, 4)
                ticket += " "
                // When prices are hidden the row ends right after the quantity, which keeps each
                // item on a single line.
                if (showPrices) {
                    ticket += MatricialPrinter.pad(NumberFormatter.formatDecimal(NumberFormatter.floatToBigDecimal(item.average), settings.companyPriceDecimals, false), 2, 12)
                    ticket += " "
                    ticket += MatricialPrinter.pad(NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(item.weight), decimals, false), 2, 10)
                    ticket += "\n"
                } else {
                    ticket += "\n"
                }

                // A page breaks only when it is full and items remain (itemsTotal - index - 1 is
                // the count still to print). With 36 items it breaks at index 17 (18 remain) but
                // not at index 35 (0 remain); the last page's footer is printed after the loop
                // instead.
                if (itemPrinted == linesPerPage && itemsTotal - index - 1 > 0) {
                    for (i in 0..<footerSpacing) {
                        ticket += "\n"
                    }

                    // The payment schedule is looked up again at every page break; on pages that
                    // are not the last, pageNumberLine does not print its label.
                    val paymentMethod = database.findSchedule(document.paymentTermId)
                    ticket += pageNumberLine(pageCurrent, pagesTotal, decimals, paymentMethod, document, showDetailedAmounts)
                    pageCurrent++

                    for (i in 0..<headerSpacing) {
                        ticket += "\n"
                    }
                    ticket += headerBlock(settings, document.type != 'X')
                    ticket += documentHeader(document, context)
                    ticket += customerBlock(customer, document.type != 'X', context)
                    ticket += "\n\n\n\n"
                    // Resetting here starts the row count of the next page, which the fill loop
                    // below relies on.
                    itemPrinted = 0
                }
            }

            // Writes linesPerPage - itemPrinted + 1 newlines: with 18 rows on the last page one
            // newline is written before the break, and with 5 rows the loop runs from 5 to 18 and
            // writes 14.
            while (itemPrinted <= linesPerPage) {
                ticket += "\n"
                if (itemPrinted == linesPerPage) {
                    break
                }
                itemPrinted++
            }

            ticket += "\n\n"
            // The totals area is framed by two blank lines on each side and printed only once,
            // below the last page's rows.
            ticket += itemLines(settings.isVatPerArticle, decimals, lines, document, showDetailedAmounts)
            ticket += "\n\n"

            val paymentMethod = database.findSchedule(document.paymentTermId)
            // Passing pagesTotal as the page number selects the last-page branch, so the total and
            // payment method appear here and only here.
            ticket += pageNumberLine(pagesTotal, pagesTotal, decimals, paymentMethod, document, showDetailedAmounts)

            // Trailing feed of headerSpacing - 1 lines, each newline followed by a space.
            for (ln in 0..<(headerSpacing - 1)) {
                ticket += "\n "
            }
            // Strip accents so the printer only receives ASCII
            var ticketFixedEncoding = Normalizer.normalize(ticket, Normalizer.Form.NFD)
            // NFD splits a letter such as "é" into "e" plus a combining mark, which this regex
            // removes. Non-ASCII characters with no such split, such as "€", are dropped
            // completely.
            ticketFixedEncoding = Regex("[^\\p{ASCII}]").replace(ticketFixedEncoding, "")
            // Closed only after every database read above, including the last schedule lookup.
            database.close()

            return ticketFixedEncoding
        }
    }

    /**
     * Unlike the other two builders, this one has no database access and does not remove non-ASCII
     * characters from its text.
     */
    private inner class SalesSummaryBuilder (private val context: Context, private val fechaDesde: Calendar, private val fechaHasta: Calendar, private val cliente: Client?, private val salesCount: Int, private val sales: Double, private val credit: Double, private val cash: Double, private val totalCobradoCredito: BigDecimal, private val totalCobrado: BigDecimal) {

        fun build(): String {
            val settings = AppSettings.getInstance(context)
            var ticket = ""
            // Company block: name, tax id, address, phone and town each on a line of its own,
            // followed by a blank line.
            ticket += MatricialPrinter.pad(settings.companyName, 0, 60)
            ticket += "\n"
            ticket += MatricialPrinter.pad(settings.companyTaxId, 0, 60)
            ticket += "\n"
            ticket += MatricialPrinter.pad(settings.companyAddress, 0, 60)
            ticket += "\n"
            ticket += MatricialPrinter.pad(context.getString(R.string.ticket_label_telefono) + ": " + settings.companyPhone1, 0, 60)
            ticket += "\n"
            ticket += MatricialPrinter.pad(settings.companyTown + " (" + settings.companyProvince + ")", 0, 60)
            ticket += "\n\n"
            ticket += MatricialPrinter.pad(context.getString(R.string.ticket_label_comercial), 1, 60)
            ticket += "\n"
            ticket += MatricialPrinter.pad("Nombre: " + settings.userName, 1, 60)
            ticket += "\n"
            ticket += MatricialPrinter.pad("Identificador: " + settings.representative1, 1, 60)
            ticket += "\n\n"
            ticket += MatricialPrinter.pad("----------------------------------------", 0, 60)
            ticket += "\n"

            // Calendar.compareTo compares exact instants, so two dates on the same day but at
            // different times are printed as a range rather than as one date.
            if (fechaDesde.compareTo(fechaHasta) == 0) {
                ticket += MatricialPrinter.pad("VENTAS " + DateUtils.formatNumericDate(fechaDesde, false, true, true), 0, 60)
                ticket += "\n"
            } else {
                ticket += MatricialPrinter.pad("VENTAS " + DateUtils.formatNumericDate(fechaDesde, false, true, true) + " - " + DateUtils.formatNumericDate(fechaHasta, false, true, true), 0, 60)
                ticket += "\n"
            }

            // The customer line appears only for a non-null customer with a non-empty label;
            // otherwise the summary covers all sales without naming one.
            if (cliente != null && cliente.label.isNotEmpty()) {
                ticket += MatricialPrinter.pad("Cliente: " + cliente.label, 0, 60)
                ticket += "\n"
            }

            ticket += MatricialPrinter.pad("----------------------------------------", 0, 60)
            ticket += "\n\n"
            ticket += MatricialPrinter.pad("* NUM. VENTAS:     " + salesCount, 1, 60)
            ticket += "\n"
            // Each amount is first rounded to companyPriceDecimals, then placed into the money
            // format string from resources.
            ticket += MatricialPrinter.pad("* IMPORTE VENTAS:  " + String.format(context.getString(R.string.format_impresion_matrix_moneda), NumberFormatter.formatDoubleDecimal(sales, settings.companyPriceDecimals, false)), 1, 60)
            ticket += "\n"
            ticket += MatricialPrinter.pad("* CREDITO DEL DIA: " + String.format(context.getString(R.string.format_impresion_matrix_moneda), NumberFormatter.formatDoubleDecimal(credit, settings.companyPriceDecimals, false)), 1, 60)
            ticket += "\n"
            ticket += MatricialPrinter.pad("* CONTADO DEL DIA: " + String.format(context.getString(R.string.format_impresion_matrix_moneda), NumberFormatter.formatDoubleDecimal(cash, settings.companyPriceDecimals, false)), 1, 60)
            ticket += "\n"
            ticket += MatricialPrinter.pad("* COBRADO CREDITO: " + String.format(context.getString(R.string.format_impresion_matrix_moneda), NumberFormatter.formatDecimal(totalCobradoCredito, settings.companyPriceDecimals, false)), 1, 60)
            ticket += "\n"

            // The total collected is printed only when the start and end instants are equal, the
            // same test as the single-date heading.
            if (fechaDesde.compareTo(fechaHasta) == 0) {
                ticket += MatricialPrinter.pad("* TOTAL COBRADO: " + String.format(context.getString(R.string.format_impresion_matrix_moneda), NumberFormatter.formatDecimal(totalCobrado, settings.companyPriceDecimals, false)), 1, 60)
                ticket += "\n"
            }

            // Adds printerLines extra newlines as a paper feed at the end; zero or a negative
            // value adds none.
            if (settings.printerLines > 0) {
                for (ln in 0..<settings.printerLines) {
                    ticket += "\n"
                }
            }
            return ticket
        }
    }

    /**
     * The receipt works both with and without a linked print job and customer, and prints
     * placeholders or leaves sections out when either is null.
     */
    private inner class PaymentReceiptBuilder(private val context: Context, private val cobroRealizado: CompletedCollection) {

        fun build(): String {
            var ticket = ""
            val database = DatabaseFacade.getInstance(context)
            val settings = AppSettings.getInstance(context)
            database.open()
            // Both lookups may return null and are checked below: the customer block is left out
            // without a profile, and the issue/due/amount lines are left out without a print job.
            val cliente = cobroRealizado.resolveProfile(database)
            val printJob = cobroRealizado.createPrintJob(database)

            if (printJob != null) {
                // The known-receipt heading puts printJob.pageCount into the format string and
                // pads to width 40, while the unknown-receipt heading uses a fixed string padded
                // to 60.
                ticket += MatricialPrinter.pad(("- " + String.format(context.getString(R.string.format_cobro_factura_recibo), printJob.pageCount) + " -").uppercase(Locale.getDefault()), 0, 40)
            } else {
                ticket += MatricialPrinter.pad(("- " + context.getString(R.string.format_cobro_factura_recibo_desconocido).toString() + " -").uppercase(Locale.getDefault()), 0, 60)
            }
            ticket += "\n\n"

            if (cliente != null) {
                ticket += MatricialPrinter.pad(context.getString(R.string.label_cliente).uppercase(Locale.getDefault()), 1, 60)
                ticket += "\n"
                val codigoCliente = String.format(context.getString(R.string.format_cliente_codigo), cliente.code)
                // Each customer field falls back when it is null or empty: the label and brand to
                // placeholder strings from resources, and the NIF to "-".
                val nombreCliente = if (cliente.label == null || cliente.label is String && (cliente.label as String).isEmpty()) context.getString(R.string.info_sin_nombre) else cliente.label
                val marcaCliente = if (cliente.brand == null || cliente.brand is String && (cliente.brand as String).isEmpty()) context.getString(R.string.info_sin_marca) else cliente.brand
                val nifCliente = if (cliente.nif == null || cliente.nif is String && (cliente.nif as String).isEmpty()) "-" else cliente.nif
                ticket += MatricialPrinter.pad("$nombreCliente ($codigoCliente)", 1, 60)
                ticket += "\n"
                ticket += MatricialPrinter.pad(marcaCliente, 1, 60)
                ticket += "\n"
                ticket += MatricialPrinter.pad(nifCliente, 1, 60)
                ticket += "\n\n"
            }
            ticket += MatricialPrinter.pad(context.getString(R.string.label_cobro).uppercase(Locale.getDefault()), 1, 30)
            ticket += "\n"

            // Issue date, due date and amount come from the print job, so these three lines appear
            // only when one was created.
            if (printJob != null) {
                ticket += MatricialPrinter.pad(context.getString(R.string.tvCobroFechaEmisionLabel) + ": ", 1, 30)
                ticket += MatricialPrinter.pad(DateUtils.formatNumericDate(printJob.startDate, false, true, true), 2, 30)
                ticket += "\n"
                ticket += MatricialPrinter.pad(context.getString(R.string.tvCobroFechaVencimientoLabel) + ": ", 1, 30)
                ticket += MatricialPrinter.pad(DateUtils.formatNumericDate(printJob.endDate, false, true, true), 2, 30)
                ticket += "\n"
                ticket += MatricialPrinter.pad(context.getString(R.string.tvCobroImporteLabel) + ": ", 1, 30)
                ticket += MatricialPrinter.pad(String.format(context.getString(R.string.format_impresion_matrix_moneda), NumberFormatter.formatDoubleDecimal(printJob.weight, settings.companyPriceDecimals, false)), 2, 30)
                ticket += "\n"
            }
            ticket += MatricialPrinter.pad(context.getString(R.string.tvCobroTotalCobradoLabel) + ": ", 1, 30)
            // The collected total comes from cobroRealizado.offset and uses the same money format
            // and companyPriceDecimals as the other amounts.
            ticket += MatricialPrinter.pad(String.format(context.getString(R.string.format_impresion_matrix_moneda), NumberFormatter.formatDoubleDecimal(cobroRealizado.offset, settings.companyPriceDecimals, false)), 2, 30)
            ticket += "\n"
            ticket += MatricialPrinter.pad(context.getString(R.string.tvCobroFechaCobradoLabel) + ": ", 1, 30)
            ticket += MatricialPrinter.pad(DateUtils.formatNumericDate(cobroRealizado.date, false, true, true), 2, 30)
            ticket += "\n"
            // The collection-form line is printed only when findFormat returns a value, and it has
            // no newline of its own before the feed.
            val formatoCobro = cobroRealizado.findFormat(database)

            if (formatoCobro != null) {
                val nombre = formatoCobro.pattern
                ticket += MatricialPrinter.pad(context.getString(R.string.tvCobroFormaCobroLabel) + ": ", 1, 30)
                ticket += MatricialPrinter.pad(nombre, 2, 30)
            }
            // Closed after the last lookup (findFormat) and before the feed and the encoding step,
            // which do not use the database.
            database.close()
            if (settings.printerLines > 0) {
                for (ln in 0..<settings.printerLines) {
                    ticket += "\n"
                }
            }
            // Strip accents so the printer only receives ASCII
            val ticketFixedEncoding = Normalizer.normalize(ticket, Normalizer.Form.NFD)

            // Same accent removal as for invoices: NFD decomposition, then every character outside
            // ASCII is deleted.
            return ticketFixedEncoding.replace("[^\\p{ASCII}]".toRegex(), "")
        }
    }
}
