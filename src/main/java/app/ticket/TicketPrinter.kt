/*
 * Turns sales documents, work orders, payments and a daily sales summary into fixed-width
 * plain-text tickets, mostly 40 columns wide, and sends such text to a Bluetooth printer through
 * an installed print service. Each public build method creates a one-shot builder. The builder
 * opens the database facade, reads settings and records, appends rows padded by TextPadder.pad,
 * closes the facade and returns the string. BluetoothPrintTask takes such text, can first check
 * that the print service is installed and current, then connects on an IO coroutine and prints.
 * Every helper reports its outcome to the activity as a Bundle-carrying Message sent to its
 * Handler.
 */
package app.ticket

import android.app.ProgressDialog
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.pm.PackageInfoCompat
import app.database.DatabaseFacade
import app.document.model.Article
import app.document.DocumentLine
import app.document.Document
import app.document.model.TaxBreakdownLine
import app.http.HttpConnection
import app.incidence.Incidence
import app.jobs.ServiceReport
import app.log.LogReporter
import app.printer2.CompletedCollection as CollectedPayment
import app.prefs.AppSettings
import route.RouteVisitClient
import app.util.DateUtils
import app.util.FileTools
import app.util.NumberFormatter
import imaging.ImageBaseException
import imaging.ImageDevice
import imaging.ImageEvent
import imaging.ImageException
import es.brasalor.mobile.R
import app.dialog.MessageDialog
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.math.BigDecimal
import java.nio.charset.Charset
import java.util.Calendar
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Holds no state of its own. Each build method constructs a fresh builder and returns its text, so
 * calls are independent and can be repeated. The inner builders are created through this instance,
 * which is how DailySalesReport reaches stripControlChars.
 */
class TicketPrinter {

    /**
     * With showValued false no price column or totals block is printed. With true, documents of
     * type 'A' can still be narrowed by the deliveryNotesValued setting, as traced in
     * DocumentTicket.build. taxLines is read only when the per-article VAT setting is on.
     */
    fun buildDocumentTicket(context: Context, doc: Document, taxLines: List<TaxBreakdownLine>, showValued: Boolean): String {
        return DocumentTicket(context, doc, taxLines, showValued).build()
    }

    /**
     * workOrder is typed nullable, but WorkOrderTicket.build dereferences it with !!, so passing
     * null ends in a NullPointerException rather than an empty ticket.
     */
    fun buildWorkOrderTicket(context: Context, workOrder: ServiceReport?): String {
        return WorkOrderTicket(context, workOrder).build()
    }

    fun buildPaymentTicket(context: Context, payment: CollectedPayment): String {
        return PaymentTicket(context, payment).build()
    }

    /**
     * docType and representativeId filter the documents that are summed and counted. The report
     * header, though, names settings.representative1. The month-to-date column is derived from
     * endDate alone.
     */
    fun buildDailySalesReport(context: Context, startDate: Calendar, endDate: Calendar, docType: Char, representativeId: Int): String {
        return DailySalesReport(context, startDate, endDate, docType, representativeId).build()
    }

    /**
     * Deletes every character that is not a newline, carriage return, tab or in the regex class
     * \p{Print}. For example, a name containing a form feed or a NUL keeps its visible characters
     * and loses those. The pattern is compiled again on each call.
     */
    private fun stripControlChars(text: String): String {
        val regex = Regex("[^\\n\\r\\t\\p{Print}]")
        return regex.replace(text, "")
    }

    /**
     * Used once per build call. build widens lineColumnWidth when prices are hidden, and nothing
     * resets it, so a second build on the same instance would start from the widened value. It is
     * nested but not inner, and fetches its own settings and facade inside build.
     */
    private class DocumentTicket(
        private val context: Context,
        private val doc: Document,
        private val taxLines: List<TaxBreakdownLine>,
        private val showValued: Boolean
    ) {
        /**
         * Column widths for the item table. With single spaces between columns, 13+4+7+5+7+4 = 40
         * characters, the ticket width. When prices are hidden, build widens the article column to
         * 35, so article, space and quantity give 35+1+4 = 40.
         */
        private var lineColumnWidth = 13
        private val qtyColumnWidth = 4
        private val priceColumnWidth = 7
        private val discountColumnWidth = 5
        private val totalColumnWidth = 7

        /**
         * Returns zero, one or two rows, one for each non-zero discount percent, first discount
         * before second. Each row is a 25-wide right-aligned label carrying the percent and a
         * 15-wide right-aligned amount, 40 in all. With includeTax the amount shown is the stored
         * discount amount plus VAT and surcharge increments. Each increment is computed from the
         * untaxed amount and rounded to decimals before being added.
         */
        private fun buildDiscountLines(context: Context, doc: Document, decimals: Int, includeTax: Boolean): String {
            var result = ""
            if (doc.discountPercent != 0f) {
                // Los recargos se calculan siempre sobre el importe del descuento sin impuestos
                val baseAmount = NumberFormatter.doubleToBigDecimal(doc.discountAmount)
                var descAmount = baseAmount
                if (includeTax) {
                    val db = DatabaseFacade.getInstance(context)
                    db.open()
                    val taxType = doc.getTaxExemption(db)
                    db.close()
                    // Example with decimals 2: discountAmount 10.00 and ivaPercent 21 give 10.00 ×
                    // 0.21 = 2.10, so descAmount is 12.10. If maxGrade is also positive, with
                    // recargoPercent 5.2, the next block adds 10.00 × 0.052 = 0.52 for 12.62. The
                    // rate is divided by 100 at scale 10 first, and only the increment is rounded.
                    if (taxType.minGrade > 0f) {
                        val vatRate = NumberFormatter.floatToBigDecimal(doc.ivaPercent)
                        val increment = baseAmount.multiply(vatRate.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                            .setScale(decimals, NumberFormatter.roundingMode)
                        descAmount = baseAmount.add(increment)
                    }
                    if (taxType.maxGrade > 0f) {
                        val rePercent = NumberFormatter.floatToBigDecimal(doc.recargoPercent)
                        val increment = baseAmount.multiply(rePercent.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                            .setScale(decimals, NumberFormatter.roundingMode)
                        descAmount = descAmount.add(increment)
                    }
                }
                // The percent in the label always uses two decimals, whatever decimals is. The
                // amount column uses decimals. A label longer than 24 characters is cut, colon
                // included, to fit the 25-wide cell.
                val label = context.getString(R.string.ticket_label_dto1) + " (" +
                        NumberFormatter.formatDecimal(NumberFormatter.floatToBigDecimal(doc.discountPercent), 2, true) + "%)"
                result += TextPadder.pad("$label:", 2, 25)
                result += (TextPadder.pad(NumberFormatter.formatDecimal(descAmount, decimals, false), 2, 15) + "\n")
            }
            // The second discount repeats the same steps with discount2Amount and
            // discount2Percent. The VAT and surcharge rates are the document's own, shared by both
            // discounts, and the exemption record is read from the facade again here.
            if (doc.discount2Percent != 0f) {
                val baseAmount2 = NumberFormatter.doubleToBigDecimal(doc.discount2Amount)
                var desc2Amount = baseAmount2
                if (includeTax) {
                    val db = DatabaseFacade.getInstance(context)
                    db.open()
                    val taxType = doc.getTaxExemption(db)
                    db.close()
                    if (taxType.minGrade > 0f) {
                        val vatRate = NumberFormatter.floatToBigDecimal(doc.ivaPercent)
                        val increment = baseAmount2.multiply(vatRate.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                            .setScale(decimals, NumberFormatter.roundingMode)
                        desc2Amount = baseAmount2.add(increment)
                    }
                    if (taxType.maxGrade > 0f) {
                        val rePercent = NumberFormatter.floatToBigDecimal(doc.recargoPercent)
                        val increment = baseAmount2.multiply(rePercent.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                            .setScale(decimals, NumberFormatter.roundingMode)
                        desc2Amount = desc2Amount.add(increment)
                    }
                }
                val label = context.getString(R.string.ticket_label_dto2) + " (" +
                        NumberFormatter.formatDecimal(NumberFormatter.floatToBigDecimal(doc.discount2Percent), 2, true) + "%)"
                result += TextPadder.pad("$label:", 2, 25)
                result += (TextPadder.pad(NumberFormatter.formatDecimal(desc2Amount, decimals, false), 2, 15) + "\n")
            }
            return result
        }

        /**
         * Called only from the 'total' VAT treatment branch of build, right after the net-base
         * row. decimals receives build's paymentType value, which is used for every amount on this
         * ticket.
         */
        private fun buildTaxLines(context: Context, perArticleVat: Boolean, taxLines: List<TaxBreakdownLine>, doc: Document, decimals: Int): String {
            val sb = StringBuilder()
            // Per-article VAT prints one row per TaxBreakdownLine, and an empty list prints no tax
            // rows. Otherwise there is a single row from the document's own rate and amount.
            if (perArticleVat) {
                for (gradeTotals in taxLines) {
                    // Each per-article row puts the line's label and its average value, followed
                    // by a euro sign, in the 25-wide label cell. Its adjusted value goes
                    // right-aligned in the 15-wide amount cell. Long labels are cut at 25
                    // characters.
                    val label = gradeTotals.label + " (" +
                            NumberFormatter.formatDecimal(gradeTotals.average, decimals, false) + "\u20ac)"
                    sb.append(TextPadder.pad("$label:", 2, 25))
                    sb.append(TextPadder.pad(NumberFormatter.formatDecimal(gradeTotals.adjusted, decimals, false), 2, 15))
                    sb.append("\n")
                }
            } else {
                // The single-row form formats the document's VAT percent with two decimals and
                // doc.ivaAmount with decimals, in the same 25+15 layout.
                val label = context.getString(R.string.ticket_label_iva) + " (" +
                        NumberFormatter.formatDecimal(NumberFormatter.floatToBigDecimal(doc.ivaPercent), 2, true) + "%)"
                sb.append(TextPadder.pad("$label:", 2, 25))
                sb.append(TextPadder.pad(NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(doc.ivaAmount), decimals, false), 2, 15))
                sb.append("\n")
            }
            return sb.toString()
        }

        /**
         * Opens the facade once and reads the payment type and the stored client record. The
         * payment type is used throughout as the number of decimals for line totals and the totals
         * block. Then it appends, in order: optional company header, document and client block,
         * optional address, item table, optional totals, collected or pending banner, signature
         * box for type 'A', and trailing blank lines. showPrices controls the per-line price
         * columns and showAllPrices the totals block.
         */
        fun build(): String {
            val settings = AppSettings.getInstance(context)
            val dbHelper = DatabaseFacade.getInstance(context)
            dbHelper.open()
            val paymentType = doc.getPaymentType(dbHelper)
            val client = doc.getStoredDocument(dbHelper)
            val sb = StringBuilder()
            // Both flags start from showValued, and only valued documents of type 'A' can have
            // them narrowed. "precios" keeps line prices but drops totals, and "no" drops both.
            // "cliente" drops both when client.mode is 0, keeps only line prices when it is 1, and
            // leaves both on for any other mode. Any other setting value also leaves both on.
            var showPrices = showValued
            var showAllPrices = showValued
            if (showValued && doc.type == 'A') {
                when (settings.deliveryNotesValued) {
                    "precios" -> { showPrices = true; showAllPrices = false }
                    "no" -> { showPrices = false; showAllPrices = false }
                    "cliente" -> {
                        if (client.mode == 0) {
                            showPrices = false
                            showAllPrices = false
                        } else if (client.mode == 1) {
                            showPrices = true
                            showAllPrices = false
                        }
                    }
                }
            }
            // Documents of type 'X' print without the company header. Every other type gets five
            // centred 40-wide lines (name, tax id, address, phone, town with province) and then a
            // blank line.
            if (doc.type != 'X') {
                sb.append(TextPadder.pad(settings.companyName, 0, 40))
                sb.append("\n")
                sb.append(TextPadder.pad(settings.companyTaxId, 0, 40))
                sb.append("\n")
                sb.append(TextPadder.pad(settings.companyAddress, 0, 40))
                sb.append("\n")
                sb.append(TextPadder.pad(context.getString(R.string.ticket_label_telefono) + ": " + settings.companyPhone1, 0, 40))
                sb.append("\n")
                sb.append(TextPadder.pad(settings.companyTown + " (" + settings.companyProvince + ")", 0, 40))
                sb.append("\n\n")
            }
            val docTypeLabel = doc.getTypeLabel(context)
            val docLabel = docTypeLabel.uppercase(Locale.getDefault())
            // A non-empty customNumber replaces the formatted code, and an empty one falls back
            // exactly as null does.
            val docCode = if (doc.customNumber.isNullOrEmpty()) doc.formattedCode else doc.customNumber
            sb.append(docLabel).append(": ").append(docCode).append("\n")
            sb.append(context.getString(R.string.ticket_label_fecha)).append(": ")
                .append(DateUtils.formatNumericDate(doc.date, true, true, true)).append("\n")
            sb.append(context.getString(R.string.ticket_label_comercial)).append(": ")
                .append(settings.representative1).append("\n").append("\n")
            sb.append(context.getString(R.string.ticket_label_cliente)).append(": ").append("\n")
            // Each of these client fields prints on its own line only when non-empty, so absent
            // fields leave no blank rows.
            sb.append(client.label?.takeIf { it.isNotEmpty() }?.let { "$it\n" } ?: "")
            sb.append(client.type?.takeIf { it.isNotEmpty() }?.let { "$it\n" } ?: "")
            sb.append(client.category?.takeIf { it.isNotEmpty() }?.let { "$it\n" } ?: "")
            sb.append(client.status?.takeIf { it.isNotEmpty() }?.let { "$it\n" } ?: "")
            // note and extra share one phone row. Both present gives 'label: note / extra', only
            // note gives 'label: note', only extra gives 'label: extra', and neither prints
            // nothing. The second block adds the label only when note did not already print it.
            if (client.note != null && !client.note.isEmpty()) {
                sb.append(context.getString(R.string.ticket_label_telefono)).append(": ").append(client.note)
                if (client.extra == null || client.extra.isEmpty()) {
                    sb.append("\n")
                } else {
                    sb.append(" / ")
                }
            }
            if (client.extra != null && !client.extra.isEmpty()) {
                if (client.note == null || client.note.isEmpty()) {
                    sb.append(context.getString(R.string.ticket_label_telefono)).append(": ")
                }
                sb.append(client.extra).append("\n")
            }
            // subtype and group end up on one line, e.g. 'Town (Province)'. With both empty, the
            // newline pair below still leaves two blank lines.
            sb.append(client.subtype?.takeIf { it.isNotEmpty() } ?: "")
            sb.append(client.group?.takeIf { it.isNotEmpty() }?.let { " ($it)" } ?: "")
            sb.append("\n").append("\n")
            // The address row needs a non-zero warehouseId and a session found for this client and
            // warehouse. Otherwise nothing is printed for it.
            if (doc.warehouseId != 0) {
                val session = dbHelper.findSession(context, client.id, doc.warehouseId)
                if (session != null) {
                    sb.append(TextPadder.pad(context.getString(R.string.ticket_label_domicilio) + ": " + session.address, 1, 40))
                    sb.append("\n").append("\n")
                }
            }
            // This must run before the header row and the item loop, which both read
            // lineColumnWidth.
            if (!showPrices) {
                lineColumnWidth = 35
            }
            // Las cabeceras de columna usan el formateador de tickets
            val tp = TextPadder
            sb.append(tp.pad(context.getString(R.string.ticket_label_articulo), 0, lineColumnWidth)).append(" ")
            sb.append(tp.pad(context.getString(R.string.ticket_label_cantidad), 0, qtyColumnWidth)).append(" ")
            // With prices, the header and underline rows span all five columns separated by single
            // spaces. Without prices, the header stops after the quantity label and the underline
            // covers only article and quantity.
            if (showPrices) {
                sb.append(tp.pad(context.getString(R.string.ticket_label_precio), 0, priceColumnWidth)).append(" ")
                sb.append(tp.pad(context.getString(R.string.ticket_label_dto), 0, discountColumnWidth)).append(" ")
                sb.append(tp.pad(context.getString(R.string.ticket_label_total), 0, totalColumnWidth))
                sb.append("\n")
                for (i in 0 until lineColumnWidth) sb.append("=")
                sb.append(" ")
                for (i in 0 until qtyColumnWidth) sb.append("=")
                sb.append(" ")
                for (i in 0 until priceColumnWidth) sb.append("=")
                sb.append(" ")
                for (i in 0 until discountColumnWidth) sb.append("=")
                sb.append(" ")
                for (i in 0 until totalColumnWidth) sb.append("=")
            } else {
                sb.append("\n")
                for (i in 0 until lineColumnWidth) sb.append("=")
                sb.append(" ")
                for (i in 0 until qtyColumnWidth) sb.append("=")
            }
            sb.append("\n")
            // Each line prints a title row, then optional description and lot rows. The title is
            // gradeCode when not null, else the remarks text, left-aligned and cut to
            // lineColumnWidth.
            val lines = doc.getLines(dbHelper, false)
            for (line in lines) {
                val description = line.remarks ?: ""
                val lineTitle = line.gradeCode ?: description
                sb.append(TextPadder.pad(lineTitle, 1, lineColumnWidth)).append(" ")
                // The quantity comes from thirdTerm and is formatted with the company's quantity
                // decimals in both layouts.
                val qty = NumberFormatter.floatToBigDecimal(line.thirdTerm)
                if (showPrices) {
                    val discount = NumberFormatter.floatToBigDecimal(line.percentage)
                    var unitPrice: BigDecimal
                    var lineTotal: BigDecimal
                    // With the 'total' VAT treatment the stored unit price and the line total held
                    // in weight are printed unchanged. Any other value has tax added to them line
                    // by line below.
                    if (settings.docVatTreatment == "total") {
                        unitPrice = NumberFormatter.floatToBigDecimal(line.unitPrice)
                        lineTotal = NumberFormatter.doubleToBigDecimal(line.weight)
                    } else {
                        // Los impuestos se aplican sobre el precio y el total sin impuestos
                        val baseUnitPrice = NumberFormatter.floatToBigDecimal(line.unitPrice)
                        val baseLineTotal = NumberFormatter.doubleToBigDecimal(line.weight)
                        var tempUnitPrice = baseUnitPrice
                        var tempLineTotal = baseLineTotal
                        // The exemption record comes from the document, so every line uses the
                        // same flags. A positive minGrade adds the line's VAT and a positive
                        // maxGrade adds its surcharge.
                        val taxType = doc.getTaxExemption(dbHelper)
                        // Both increments are calculated on the base price and base total, not one
                        // on top of the other, and each is rounded to paymentType decimal places.
                        // The first uses line.ivaRate, the second line.reRate.
                        if (taxType.minGrade > 0f) {
                            // Example with paymentType 2: unit price 10.00, line total 30.00,
                            // ivaRate 21 and reRate 5.2. These give increments of 2.10 and 6.30,
                            // then 0.52 and 1.56, printing 12.62 and 37.86. The variables named
                            // discount here hold these tax increments.
                            val discountPercent = NumberFormatter.floatToBigDecimal(line.ivaRate)
                            val discountAmount = baseUnitPrice.multiply(discountPercent.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                            val discountLineTotal = baseLineTotal.multiply(discountPercent.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                            val roundedDiscount = discountAmount.setScale(paymentType, NumberFormatter.roundingMode)
                            val roundedDiscountLineTotal = discountLineTotal.setScale(paymentType, NumberFormatter.roundingMode)
                            tempUnitPrice = baseUnitPrice.add(roundedDiscount)
                            tempLineTotal = baseLineTotal.add(roundedDiscountLineTotal)
                        }
                        if (taxType.maxGrade > 0f) {
                            val discount2Percent = NumberFormatter.floatToBigDecimal(line.reRate)
                            val discount2Amount = baseUnitPrice.multiply(discount2Percent.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                            val discount2LineTotal = baseLineTotal.multiply(discount2Percent.divide(NumberFormatter.intToBigDecimal(100), 10, NumberFormatter.roundingMode))
                            val roundedDiscount2 = discount2Amount.setScale(paymentType, NumberFormatter.roundingMode)
                            val roundedDiscount2LineTotal = discount2LineTotal.setScale(paymentType, NumberFormatter.roundingMode)
                            tempUnitPrice = tempUnitPrice.add(roundedDiscount2)
                            tempLineTotal = tempLineTotal.add(roundedDiscount2LineTotal)
                        }
                        unitPrice = tempUnitPrice
                        lineTotal = tempLineTotal
                    }
                    // Values are right-aligned in widths 4, 7, 5 and 7. pad cuts a value longer
                    // than its cell from the right, so a price formatted as '12345.67' shows as
                    // '12345.6'. Unit price uses the company's price decimals, the discount
                    // (line.percentage) two decimals, and the total paymentType decimals.
                    sb.append(TextPadder.pad(NumberFormatter.formatDecimal(qty, settings.companyQuantityDecimals, true), 2, qtyColumnWidth)).append(" ")
                    sb.append(TextPadder.pad(NumberFormatter.formatDecimal(unitPrice, settings.companyPriceDecimals, false), 2, priceColumnWidth)).append(" ")
                    sb.append(TextPadder.pad(NumberFormatter.formatDecimal(discount, 2, true), 2, discountColumnWidth)).append(" ")
                    sb.append(TextPadder.pad(NumberFormatter.formatDecimal(lineTotal, paymentType, false), 2, totalColumnWidth))
                    sb.append("\n")
                } else {
                    sb.append(TextPadder.pad(NumberFormatter.formatDecimal(qty, settings.companyQuantityDecimals, true), 2, qtyColumnWidth))
                    sb.append("\n")
                }
                // The description row repeats the remarks under the title, prefixed with a middle
                // dot and cut at 40 characters. This also happens when the title itself came from
                // remarks because gradeCode was null.
                if (description.isNotEmpty()) {
                    sb.append(TextPadder.pad("\u00b7 $description", 1, 40))
                    sb.append("\n")
                }
                // courseName holds the lot code. With auto-lot on, the code and line.date3 are
                // printed directly. Otherwise the lot is looked up by code and subjectId, and the
                // found product's code and expiry are printed; a null lookup prints nothing. A
                // missing expiry date prints the info_no_valor text.
                val lotCode = line.courseName
                if (lotCode != null && lotCode.isNotEmpty()) {
                    if (settings.isCompanyAutoLot) {
                        val expiry = line.date3?.let { DateUtils.formatNumericDate(it, false, true, true) }
                            ?: context.getString(R.string.info_no_valor)
                        sb.append(TextPadder.pad("\u00b7 " + context.getString(R.string.tvDocLoteLabel) + ": " + lotCode + " " +
                                context.getString(R.string.tvDocLoteFechaCadLabel) + ": " + expiry, 1, 40))
                        sb.append("\n")
                    } else {
                        val product = dbHelper.findProduct(lotCode, line.subjectId)
                        if (product != null) {
                            val expiry = product.expiryDate?.let { DateUtils.formatNumericDate(it, false, true, true) }
                                ?: context.getString(R.string.info_no_valor)
                            sb.append(TextPadder.pad("\u00b7 " + context.getString(R.string.tvDocLoteLabel) + ": " + product.code + " " +
                                    context.getString(R.string.tvDocLoteFechaCadLabel) + ": " + expiry, 1, 40))
                            sb.append("\n")
                        }
                    }
                }
            }
            sb.append("\n")
            // Totals appear only when showAllPrices survived the delivery-note rules. The 'total'
            // treatment prints gross, untaxed discounts, net base, tax rows and total. Any other
            // treatment prints only discounts with tax folded in and the total, in line with the
            // taxed line prices above.
            if (showAllPrices) {
                if (settings.docVatTreatment == "total") {
                    sb.append(TextPadder.pad(context.getString(R.string.ticket_label_importe_bruto) + ":", 2, 25))
                    sb.append(TextPadder.pad(NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(doc.baseAmount), paymentType, false), 2, 15))
                    sb.append("\n")
                    sb.append(buildDiscountLines(context, doc, paymentType, false))
                    sb.append(TextPadder.pad(context.getString(R.string.ticket_label_base_imponible) + ":", 2, 25))
                    sb.append(TextPadder.pad(NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(doc.netBase), paymentType, false), 2, 15))
                    sb.append("\n")
                    sb.append(buildTaxLines(context, settings.isVatPerArticle, taxLines, doc, paymentType))
                    sb.append(TextPadder.pad(context.getString(R.string.ticket_label_total) + ":", 2, 25))
                    sb.append(TextPadder.pad(NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(doc.totalAmount), paymentType, false), 2, 15))
                    sb.append("\n").append("\n")
                } else {
                    sb.append(buildDiscountLines(context, doc, paymentType, true))
                    sb.append(TextPadder.pad(context.getString(R.string.ticket_label_total) + ":", 2, 25))
                    sb.append(TextPadder.pad(NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(doc.totalAmount), paymentType, false), 2, 15))
                    sb.append("\n").append("\n")
                }
            }
            // Any non-zero paymentAmount, negative ones included, prints the collected banner.
            // Exactly 0.0 prints the pending one.
            if (doc.paymentAmount != 0.0) {
                sb.append(TextPadder.pad("- " + context.getString(R.string.ticket_label_cobrado) + " -", 0, 40))
                sb.append("\n").append("\n")
            } else {
                sb.append(TextPadder.pad("- " + context.getString(R.string.ticket_label_pendiente_cobro) + " -", 0, 40))
                sb.append("\n").append("\n")
            }
            // Type 'A' gets a 40-wide dotted box: a top border carrying the signature label, four
            // empty bordered rows and a closing border.
            if (doc.type == 'A') {
                sb.append(TextPadder.pad(".......... " + context.getString(R.string.ticket_label_firma_cliente) + " ...........", 0, 40))
                sb.append("\n")
                for (i in 0 until 4) {
                    sb.append(TextPadder.pad(".                                      .", 0, 40))
                    sb.append("\n")
                }
                sb.append(TextPadder.pad("........................................", 0, 40))
                sb.append("\n")
            }
            // printerLines appends trailing blank lines to the text. Zero or a negative value
            // appends none.
            if (settings.printerLines > 0) {
                val pl = settings.printerLines
                var i = 0
                while (i < pl) {
                    sb.append("\n")
                    i++
                }
            }
            // The facade is closed only on this normal path, after all reads, including the
            // per-line exemption and product lookups.
            dbHelper.close()
            return sb.toString()
        }
    }

    /**
     * Keeps the facade, the settings and one StringBuilder as fields, and build appends to that
     * builder. Each instance therefore serves one build call; a second call would append a second
     * report after the first.
     */
    private inner class DailySalesReport(
        private val context: Context,
        private val startDate: Calendar,
        private val endDate: Calendar,
        private val docType: Char,
        private val representativeId: Int
    ) {
        /**
         * The facade and settings are fetched when the instance is created. The facade is opened
         * at the start of build and closed at its end.
         */
        private val db = DatabaseFacade.getInstance(context)
        private val session = AppSettings.getInstance(context)
        private val report = StringBuilder()

        // Ajusta el texto a la longitud indicada, completando con puntos
        private fun fixedWidth(text: String, length: Int): String {
            // Unlike pad, this never centres or aligns right; it fills with dots.
            // fixedWidth("VENTAS", 13) gives 'VENTAS' followed by seven dots. fixedWidth("VENTAS
            // REALIZADAS", 13) gives 'VENTAS REALIZ'. Text of exactly the given length comes back
            // unchanged.
            val sb = StringBuilder(text)
            if (sb.length > length) {
                sb.delete(0, sb.length)
                sb.append(text.substring(0, length))
            } else if (sb.length < length) {
                for (i in 0 until length - sb.length) {
                    sb.append(".")
                }
            }
            return sb.toString()
        }

        /**
         * Sections in order: header and period line; sales against objective; plain sales totals;
         * payments by form with pending delivery notes; visit counts; incidences by type;
         * promotion lines; stock and pending balance; print time and signature. Finally the whole
         * text is filtered and feed lines are added. Sales figures use docType and
         * representativeId, while the target and the pending balance use settings.representative1.
         */
        fun build(): String {
            db.open()
            val rep = db.getDetailById(session.representative1)
            // monthStart is 00:00:00.000 on the first day of endDate's month. monthEnd is
            // 23:59:59.999 on endDate's own day, so the month column covers the month up to and
            // including endDate. For example, endDate on day 14 gives day 1 at midnight through
            // day 14 at the last millisecond. clear() drops leftover fields before each set.
            val monthStart = Calendar.getInstance()
            monthStart.clear()
            monthStart.set(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.getActualMinimum(Calendar.DAY_OF_MONTH))
            monthStart.set(Calendar.HOUR_OF_DAY, endDate.getMinimum(Calendar.HOUR_OF_DAY))
            monthStart.set(Calendar.MINUTE, endDate.getMinimum(Calendar.MINUTE))
            monthStart.set(Calendar.SECOND, endDate.getMinimum(Calendar.SECOND))
            monthStart.set(Calendar.MILLISECOND, endDate.getMinimum(Calendar.MILLISECOND))
            val monthEnd = Calendar.getInstance()
            monthEnd.clear()
            monthEnd.set(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH))
            monthEnd.set(Calendar.HOUR_OF_DAY, endDate.getMaximum(Calendar.HOUR_OF_DAY))
            monthEnd.set(Calendar.MINUTE, endDate.getMaximum(Calendar.MINUTE))
            monthEnd.set(Calendar.SECOND, endDate.getMaximum(Calendar.SECOND))
            monthEnd.set(Calendar.MILLISECOND, endDate.getMaximum(Calendar.MILLISECOND))
            val tp = TextPadder
            report.append(tp.pad("RESUMEN DE VENTAS DIARIO", 0, 40)).append("\n").append("\n")
            report.append(tp.pad(session.companyName, 0, 40)).append("\n")
            report.append(tp.pad("REPRESENTANTE: " + session.representative1 + " " +
                    (if (rep != null) stripControlChars(rep.name) else " "), 1, 40)).append("\n")
            report.append(tp.pad("------------------------------------------------", 0, 40)).append("\n")
            // Calendar.compareTo compares instants. A single date is printed only when start and
            // end match to the millisecond; otherwise both are printed as a range.
            if (startDate.compareTo(endDate) == 0) {
                report.append(tp.pad("VENTAS DEL " + DateUtils.formatNumericDate(startDate, false, true, true), 0, 40)).append("\n")
            } else {
                report.append(tp.pad("VENTAS DEL " + DateUtils.formatNumericDate(startDate, false, true, true) + " - " +
                        DateUtils.formatNumericDate(endDate, false, true, true), 0, 40)).append("\n")
            }
            report.append(tp.pad("------------------------------------------------", 0, 40)).append("\n").append("\n")
            // Both listings use the same filters and differ only in the date window. The same call
            // further down, with true as the last argument, yields the count printed as visits
            // with sale.
            val salesPeriod = db.listDocuments("fecha", session.documentsSort, docType, null, null, '*', startDate, endDate, representativeId, -1, false)
            val salesMonth = db.listDocuments("fecha", session.documentsSort, docType, null, null, '*', monthStart, monthEnd, representativeId, -1, false)
            // From the period list, totalPeriod sums netBase and baseMonth sums totalAmount. From
            // the month list, totalMonth sums netBase and baseMonthCum sums totalAmount. The
            // netBase sums feed the objective rows and the totalAmount sums feed the plain VENTAS
            // row.
            var totalPeriod = 0.0
            var baseMonth = 0.0
            for (d in salesPeriod) {
                totalPeriod += d.netBase
                baseMonth += d.totalAmount
            }
            var totalMonth = 0.0
            var baseMonthCum = 0.0
            for (d in salesMonth) {
                totalMonth += d.netBase
                baseMonthCum += d.totalAmount
            }
            val businessDaysPeriod = DateUtils.countBusinessDaysBetween(startDate, endDate)
            val businessDaysMonth = DateUtils.countBusinessDaysInMonth(endDate)
            // The representative's target for endDate is multiplied by business days. For example,
            // a target of 200 over 5 business days gives 1000. Sales of 1100 then give (1100 −
            // 1000) × 100 / 1000 = 10, printed with no decimals as '10%'. A missing representative
            // gives zero objectives, and a zero objective leaves the deviation at 0 instead of
            // dividing by zero.
            val objectivePeriod = if (rep != null) businessDaysPeriod * rep.getTarget(endDate) else 0.0
            val objectiveMonth = if (rep != null) rep.getTarget(endDate) * businessDaysMonth else 0.0
            val desviation = if (objectivePeriod != 0.0) (totalPeriod - objectivePeriod) * 100 / objectivePeriod else 0.0
            val desviationMonth = if (objectiveMonth != 0.0) (totalMonth - objectiveMonth) * 100 / objectiveMonth else 0.0
            // The sales block uses a 14-wide label cell followed by two 13-wide right-aligned
            // numbers, 14+13+13 = 40. The first number column is the period and the second the
            // month to date.
            report.append(tp.pad("", 0, 14))
            report.append(tp.pad("PERIODO", 0, 13))
            report.append(tp.pad("ACUMULADO", 0, 13)).append("\n")
            report.append(tp.pad("", 0, 13)).append("")
            for (i in 0 until 13) report.append(tp.pad("-", 1, 1))
            for (i in 0 until 13) report.append(tp.pad("-", 1, 1))
            report.append("\n")
            // The three objective rows appear only when both objectives are above zero. The VENTAS
            // row below always prints.
            if (objectiveMonth > 0 && objectivePeriod > 0) {
                report.append(tp.pad(fixedWidth("VENTAS REALIZADAS", 13), 1, 14))
                report.append(tp.pad(NumberFormatter.formatDoubleDecimal(totalPeriod, 2, false), 2, 13))
                report.append(tp.pad(NumberFormatter.formatDoubleDecimal(totalMonth, 2, false), 2, 13)).append("\n")
                report.append(tp.pad(fixedWidth("OBJETIVO PREVISTO", 13), 1, 14))
                report.append(tp.pad(NumberFormatter.formatDoubleDecimal(objectivePeriod, 2, false), 2, 13))
                report.append(tp.pad(NumberFormatter.formatDoubleDecimal(objectiveMonth, 2, false), 2, 13)).append("\n")
                report.append(tp.pad(fixedWidth("DESVIACI\u00d3N OBJETIVO", 13), 1, 14))
                report.append(tp.pad(NumberFormatter.formatDoubleDecimal(desviation, 0, false), 2, 13) + "%")
                report.append(tp.pad(NumberFormatter.formatDoubleDecimal(desviationMonth, 0, false), 2, 13) + "%").append("\n").append("\n")
            }
            report.append(tp.pad(fixedWidth("VENTAS", 13), 1, 14))
            report.append(tp.pad(NumberFormatter.formatDoubleDecimal(baseMonth, 2, false), 2, 13))
            report.append(tp.pad(NumberFormatter.formatDoubleDecimal(baseMonthCum, 2, false), 2, 13)).append("\n").append("\n")
            // One row per entry from listPoints, queried by its startChar and labelled by its
            // pattern, dotted or cut to 10. The first column is sumTotals, the second is sumRange
            // plus sumAmounts, and the third is their sum. Example: 50.00 and 20.00 + 5.00 print
            // 50.00, 25.00 and 75.00. Four 10-wide cells make 40.
            val formats = db.listPoints()
            var totalContado = BigDecimal.ZERO
            report.append(tp.pad("* COBROS *", 0, 40)).append("\n")
            report.append(tp.pad("", 1, 10))
            report.append(tp.pad("CONTADO", 0, 10))
            report.append(tp.pad("REPOSICION", 0, 10))
            report.append(tp.pad("TOTAL", 0, 10)).append("\n")
            report.append(tp.pad("", 1, 10))
            for (i in 0 until 30) report.append(tp.pad("-", 0, 1))
            report.append("\n")
            // Running totals across the form rows: totalContado for the first column,
            // finalCountReposicion for the second and finalCountContado for the third.
            var finalCountReposicion = BigDecimal.ZERO
            var finalCountContado = BigDecimal.ZERO
            for (format in formats) {
                val d1 = db.sumTotals(startDate, endDate, format.startChar, docType, representativeId)
                val d2 = db.sumRange(startDate, endDate, format.startChar, docType, representativeId)
                val d3 = db.sumAmounts(startDate, endDate, format.startChar, docType, representativeId, 2)
                val reposicion = d2.add(d3)
                val sum = d1 + reposicion
                totalContado += d1
                finalCountReposicion += reposicion
                finalCountContado += sum
                report.append(tp.pad(fixedWidth(format.pattern, 10), 1, 10))
                report.append(tp.pad(NumberFormatter.formatDecimal(d1, 2, false), 2, 10))
                report.append(tp.pad(NumberFormatter.formatDecimal(reposicion, 2, false), 2, 10))
                report.append(tp.pad(NumberFormatter.formatDecimal(sum, 2, false), 2, 10)).append("\n")
            }
            // Pending delivery notes come from sumBetween with type 'A' over the period, with no
            // representative argument. They print with 0.00 in the second column and are added to
            // the first and third TOTAL cells but not the second. Continuing the example with
            // 30.00 pending, TOTAL prints 80.00, 25.00 and 105.00.
            val totalDeliveryNotes = db.sumBetween(startDate, endDate, 'A')
            report.append(tp.pad(fixedWidth("ALB. PEND.", 10), 1, 10))
            report.append(tp.pad(NumberFormatter.formatDoubleDecimal(totalDeliveryNotes, 2, false), 2, 10))
            report.append(tp.pad(NumberFormatter.formatDoubleDecimal(0.0, 2, false), 2, 10))
            report.append(tp.pad(NumberFormatter.formatDoubleDecimal(totalDeliveryNotes, 2, false), 2, 10)).append("\n")
            val totalCountFinal = totalContado.add(NumberFormatter.doubleToBigDecimal(totalDeliveryNotes))
            val totalCountFinalSum = finalCountContado.add(NumberFormatter.doubleToBigDecimal(totalDeliveryNotes))
            report.append(tp.pad(fixedWidth("TOTAL", 10), 1, 10))
            report.append(tp.pad(NumberFormatter.formatDecimal(totalCountFinal, 2, false), 2, 10))
            report.append(tp.pad(NumberFormatter.formatDecimal(finalCountReposicion, 2, false), 2, 10))
            report.append(tp.pad(NumberFormatter.formatDecimal(totalCountFinalSum, 2, false), 2, 10)).append("\n").append("\n")
            // Builds one Calendar per day from startDate up to endDate inclusive, storing clones
            // because add mutates cal. The comparison includes the time of day. A startDate after
            // endDate yields no days and zero scheduled visits.
            val dates = mutableListOf<Calendar>()
            val cal = startDate.clone() as Calendar
            while (cal.compareTo(endDate) <= 0) {
                dates.add(cal.clone() as Calendar)
                cal.add(Calendar.DAY_OF_MONTH, 1)
            }
            val visits = arrayListOf<RouteVisitClient>()
            for (calDay in dates) {
                visits.addAll(db.listVisitsForDay(context, calDay))
            }
            // Scheduled visits are all visits listed for those days, and completed ones are those
            // with a non-zero lastVisit. Visits with sale is the number of documents from the
            // listing called with true. Visits without sale is the number of non-normal incidences
            // in the period.
            val chainVisits = visits.size
            val completedVisits = visits.count { it.lastVisit != 0L }
            val docsWithSale = db.listDocuments("fecha", session.documentsSort, docType, null, null, '*', startDate, endDate, representativeId, -1, true)
            val visitsWithSale = docsWithSale.size
            val totalPendingVisits = db.listNotNormalIncidences(startDate, endDate, representativeId, session.deviceChannel, "fecha", "DESC").size
            val visitsWithoutSale = if (totalPendingVisits < 0) 0 else totalPendingVisits
            report.append(tp.pad("* VISITAS *", 0, 40)).append("\n")
            // Visit rows are a 20-wide dotted label and a 20-wide right-aligned count.
            report.append(tp.pad(fixedWidth("VISITAS PROGRAMADAS", 20), 1, 20))
            report.append(tp.pad("$chainVisits", 2, 20)).append("\n")
            report.append(tp.pad(fixedWidth("VISITAS REALIZADAS", 20), 1, 20))
            report.append(tp.pad("$completedVisits", 2, 20)).append("\n")
            report.append(tp.pad(fixedWidth("VISITAS CON VENTA", 20), 1, 20))
            report.append(tp.pad("$visitsWithSale", 2, 20)).append("\n")
            report.append(tp.pad(fixedWidth("VISITAS SIN VENTA", 20), 1, 20))
            report.append(tp.pad("$visitsWithoutSale", 2, 20)).append("\n").append("\n")

            // The incidence section appears only when incidence types exist and the '*' query
            // finds at least one event in the period. Each type that has events then gets a '+
            // label' row and one row per event, with the client's seq after 'COD.' in a 14-wide
            // cell.
            val type = Incidence.allTypes(context)
            if (type.isNotEmpty() && db.listEvents(null, null, '*', startDate, endDate, representativeId, session.deviceChannel).isNotEmpty()) {
                report.append(tp.pad("* INCIDENCIAS *", 0, 40)).append("\n")
                for (incidenceType in type) {
                    val incidences = db.listEvents(null, null, incidenceType.code, startDate, endDate, representativeId, session.deviceChannel)
                    if (incidences.isNotEmpty()) {
                        report.append(tp.pad("+ " + stripControlChars(incidenceType.label), 1, 40)).append("\n")
                        for (incidence in incidences) {
                            report.append(tp.pad(fixedWidth("COD." + incidence.findClient(db).seq, 14), 1, 14))
                            var text = incidence.note.replace('\n', ' ')
                            text = stripControlChars(text)
                            // A 20-character note is padded to 26, so its row is 14+26 = 40 wide.
                            // A 30-character note is padded to 66, making an 80-character row.
                            // Notes longer than 66 are cut. Newlines were already turned into
                            // spaces.
                            val textLines = if (text.length > 26) 66 else 26
                            report.append(tp.pad(text, 1, textLines)).append("\n")
                        }
                    }
                }
                report.append("\n")
            }
            // Promotions are document lines with level 'X' taken from salesPeriod, so the same
            // document filters apply. Each row shows client code, article description and quantity
            // in 10, 20 and 10 columns. '???' replaces the code when the line's format is missing,
            // its stored client is missing, or the client's seq is 0.
            val specialItems = arrayListOf<DocumentLine>()
            for (doc in salesPeriod) {
                val lines = doc.getLines(db, false)
                for (line in lines) {
                    if (line.level == 'X') specialItems.add(line)
                }
            }
            val maxLen = specialItems.size
            if (maxLen > 0) {
                report.append(tp.pad("* PROMOCIONES *", 0, 40)).append("\n")
                report.append(tp.pad("CLIENTE", 1, 10))
                report.append(tp.pad("ARTICULO", 1, 20))
                report.append(tp.pad("CANTIDAD", 1, 10))
                for (i in 0 until 10) report.append(tp.pad("-", 0, 1))
                for (i in 0 until 20) report.append(tp.pad("-", 0, 1))
                for (i in 0 until 10) report.append(tp.pad("-", 0, 1))
                report.append("\n")
                for (article in specialItems) {
                    val document = article.loadArticle(db)
                    val format = article.resolveFormat(db)
                    val client = format?.getStoredDocument(db)
                    val clientCode = client?.seq ?: 0
                    report.append(tp.pad(fixedWidth(if (clientCode != 0) "COD.$clientCode" else "???", 10), 1, 10))
                    report.append(tp.pad(stripControlChars(document.description), 1, 20))
                    report.append(tp.pad(NumberFormatter.formatFloatDecimal(article.thirdTerm, 2, true), 2, 10))
                    report.append("\n")
                }
                report.append("\n")
            }
            // STOCK ALMACEN is the inventoryValue of the default warehouse record, and PENDIENTE
            // COBRO is sumCounts for representative1. TOTAL adds the two, e.g. 1500.00 + 320.50 =
            // 1820.50.
            val warehouses = db.getInfo(session.defaultWarehouse)
            val warehouseStock = warehouses.inventoryValue
            report.append(tp.pad(fixedWidth("STOCK ALMACEN", 20), 1, 20))
            report.append(tp.pad(NumberFormatter.formatDoubleDecimal(warehouseStock, 2, false), 2, 20)).append("\n")
            val sumCounts = db.sumCounts(session.representative1)
            report.append(tp.pad(fixedWidth("PENDIENTE COBRO", 20), 1, 20))
            report.append(tp.pad(NumberFormatter.formatDoubleDecimal(sumCounts, 2, false), 2, 20)).append("\n")
            report.append(tp.pad(fixedWidth("TOTAL", 20), 1, 20))
            report.append(tp.pad(NumberFormatter.formatDoubleDecimal(warehouseStock + sumCounts, 2, false), 2, 20)).append("\n").append("\n")
            // The print time is the current clock, not either report date.
            report.append(tp.pad("Impreso: " + DateUtils.formatNumericDate(Calendar.getInstance(), true, true, true), 1, 40)).append("\n").append("\n").append("\n")
            report.append(tp.pad("", 1, 20))
            report.append(tp.pad("FIRMA: ", 1, 20)).append("\n")
            // The whole text is filtered by stripControlChars once more before the printerLines
            // blank lines are added. The facade is closed only after that, on the normal path.
            val result = StringBuilder(stripControlChars(report.toString()))
            val store = session.printerLines
            for (i in 0 until store) { result.append("\n") }
            db.close()
            return result.toString()
        }
    }

    /**
     * Inner builder for one work order. Settings and facade are fetched at construction, and the
     * facade is opened and closed inside build.
     */
    private inner class WorkOrderTicket(private val context: Context, private val workOrder: ServiceReport?) {
        private val db = DatabaseFacade.getInstance(context)
        private val settings = AppSettings.getInstance(context)

        fun build(): String {
            val sb = StringBuilder()
            db.open()
            // doc supplies the client block and may be null, in which case that block is skipped
            // entirely.
            val doc = workOrder!!.getRecord(db)
            var companyName = settings.companyName
            val companyTaxId = settings.companyTaxId
            val companyAddress = settings.companyAddress
            val company2 = settings.companyTown + " (" + settings.companyProvince + ")"
            var telefono = context.getString(R.string.ticket_label_telefono).uppercase(Locale.getDefault())
            telefono += ": " + settings.companyPhone1
            val tp = TextPadder
            sb.append(tp.pad(companyName, 0, 40)).append("\n")
            sb.append(tp.pad(companyTaxId, 0, 40)).append("\n")
            sb.append(tp.pad(companyAddress, 0, 40)).append("\n")
            sb.append(tp.pad(telefono, 0, 40)).append("\n")
            sb.append(tp.pad(company2, 0, 40)).append("\n").append("\n")
            val label = (context.getString(R.string.label_parte_trabajo).uppercase(Locale.getDefault()) + ": " + workOrder.unit)
            val fechaLabel = (context.getString(R.string.label_fecha).uppercase(Locale.getDefault()) + ": " +
                    DateUtils.formatNumericDate(workOrder.startCalendar, false, true, true))
            // partNumber is formatted into the order-number string. It is shown right-aligned
            // beside the 20-wide work-order label only when above zero, so 0 leaves just the label
            // on that row.
            var partNumber = workOrder.getValue(db)
            var numeroOrden = String.format(context.getString(R.string.format_parte_numero_orden), partNumber)
            numeroOrden = numeroOrden.uppercase(Locale.getDefault())
            var empleadoLabel = ""
            val operario = db.findEntry(settings.worker1)
            empleadoLabel = (context.getString(R.string.label_empleado).uppercase(Locale.getDefault()) + ": ")
            // The employee row shows the worker entry's description when non-empty, else its name.
            empleadoLabel += if (operario.description?.isNotEmpty() == true) operario.description else operario.name
            sb.append(tp.pad(label, 1, 20))
            if (partNumber > 0) sb.append(tp.pad(numeroOrden, 2, 20))
            sb.append("\n")
            sb.append(tp.pad(fechaLabel, 1, 40)).append("\n")
            sb.append(tp.pad(empleadoLabel, 1, 40)).append("\n").append("\n")
            // Absent client fields print placeholders: the no-name and no-brand strings for label
            // and type, and '-' for category, status and phone. Town and province print as 'Town
            // (Province)', town alone, or nothing, each followed by a blank line.
            if (doc != null) {
                val clienteLabel = "${context.getString(R.string.label_cliente).uppercase(Locale.getDefault())}: ${doc.seq}"
                sb.append(tp.pad(clienteLabel, 1, 40)).append("\n")
                var nombreCliente = doc.label?.takeIf { it.isNotEmpty() } ?: context.getString(R.string.info_sin_nombre)
                var marcaCliente = doc.type?.takeIf { it.isNotEmpty() } ?: context.getString(R.string.info_sin_marca)
                val nifCliente = doc.category?.takeIf { it.isNotEmpty() } ?: "-"
                val direccionCliente = doc.status?.takeIf { it.isNotEmpty() } ?: "-"
                var telefonoCliente = "-"
                if (doc.note != null && !doc.note.isEmpty()) telefonoCliente = doc.note
                val localidadCliente = doc.subtype?.takeIf { it.isNotEmpty() } ?: ""
                val provinciaCliente = doc.group?.takeIf { it.isNotEmpty() } ?: ""
                sb.append(tp.pad(nombreCliente, 1, 40)).append("\n")
                sb.append(tp.pad(marcaCliente, 1, 40)).append("\n")
                sb.append(tp.pad(nifCliente, 1, 40)).append("\n")
                sb.append(tp.pad(direccionCliente, 1, 40)).append("\n")
                telefonoCliente = context.getString(R.string.ticket_label_telefono).uppercase(Locale.getDefault()) + ": " + telefonoCliente
                sb.append(tp.pad(telefonoCliente, 1, 40)).append("\n")
                if (localidadCliente.isNotEmpty()) {
                    if (provinciaCliente.isNotEmpty()) sb.append(tp.pad("$localidadCliente ($provinciaCliente)", 1, 40)).append("\n").append("\n")
                    else sb.append(tp.pad(localidadCliente, 1, 40)).append("\n").append("\n")
                } else {
                    sb.append("\n").append("\n")
                }
            }
            // The quantity and concept table prints when either list has entries. Product lines
            // come first, and only those with total above zero; their concept is note, or the
            // label_mano_obra text when note is null. All service lines follow, with quantities in
            // the company's quantity decimals. Rows are 6+1+32 = 39 wide.
            val serviceLines = workOrder.getServiceLines(db, false)
            val serviceLines2 = workOrder.getProductLines(db)
            if (serviceLines2.isNotEmpty() || serviceLines.isNotEmpty()) {
                sb.append(tp.pad(context.getString(R.string.ticket_label_cantidad), 1, 8))
                sb.append(tp.pad("  " + context.getString(R.string.ticket_label_concepto), 0, 32))
                sb.append("\n")
                sb.append("====== =================================\n")
                for (producto in serviceLines2) {
                    if (producto.total > BigDecimal.ZERO.toDouble()) {
                        sb.append(tp.pad(NumberFormatter.formatFloatDecimal(producto.quantity, 2, true), 2, 6))
                        sb.append(tp.pad(" ", 0, 1))
                        sb.append(tp.pad(producto.note ?: context.getString(R.string.label_mano_obra), 1, 32))
                        sb.append("\n")
                    }
                }
                for (servicio in serviceLines) {
                    sb.append(tp.pad(NumberFormatter.formatFloatDecimal(servicio.amount, settings.companyQuantityDecimals, true), 2, 6))
                    sb.append(tp.pad(" ", 0, 1))
                    sb.append(tp.pad(servicio.description ?: "", 1, 32))
                    sb.append("\n")
                }
                sb.append("\n").append("\n")
            }
            sb.append(tp.pad(context.getString(R.string.label_trabajo_realizado).uppercase(Locale.getDefault()), 0, 40))
            sb.append("\n")
            sb.append("========================================\n").append("\n")
            // unitCode is copied character by character between two 40-character rule lines,
            // followed by one newline.
            var i = 0
            while (i < workOrder.unitCode.length) {
                sb.append(workOrder.unitCode[i])
                i++
            }
            if (i >= workOrder.unitCode.length) sb.append("\n")
            sb.append("========================================\n").append("\n")
            // Amounts print only when finalTotal is above zero. The total comes from finalTotal
            // and the collected amount from fixedAmount, both in the company's price decimals
            // inside the euro format string, in 25+15 columns.
            if (workOrder.finalTotal > BigDecimal.ZERO.toDouble()) {
                sb.append(tp.pad(context.getString(R.string.ticket_label_importe_total) + ": ", 2, 25))
                val totalText = String.format(context.getString(R.string.format_importe_euros), NumberFormatter.formatDoubleDecimal(workOrder.finalTotal, settings.companyPriceDecimals, false))
                sb.append(tp.pad(totalText, 2, 15)).append("\n")
                sb.append(tp.pad(context.getString(R.string.ticket_label_importe_cobrado) + ": ", 2, 25))
                val cobradoText = String.format(context.getString(R.string.format_importe_euros), NumberFormatter.formatDoubleDecimal(workOrder.fixedAmount, settings.companyPriceDecimals, false))
                sb.append(tp.pad(cobradoText, 2, 15)).append("\n")
            }
            // Note and legal notice are trimmed and printed at full length, not padded, each
            // preceded by a blank line. Null or empty values print nothing.
            val nota = workOrder.note
            if (nota != null && nota.isNotEmpty()) sb.append("\n").append(nota.trim()).append("\n")
            val avisoLegal = settings.ordersLegalNotice
            if (avisoLegal != null && avisoLegal.isNotEmpty()) sb.append("\n").append(avisoLegal.trim()).append("\n")
            if (settings.printerLines > 0) {
                val pl = settings.printerLines
                for (line in 0 until pl) sb.append("\n")
            }
            db.close()
            return sb.toString()
        }
    }

    private inner class PaymentTicket(
        private val context: Context,
        private val payment: CollectedPayment
    ) {
        private val db = DatabaseFacade.getInstance(context)
        private val settings = AppSettings.getInstance(context)

        fun build(): String {
            val sb = StringBuilder()
            db.open()
            // customer and receipt may each be null. The header below then picks one of three
            // cases, and the customer and receipt blocks are skipped when their record is missing.
            val customer = payment.resolveProfile(db)
            val receipt = payment.createPrintJob(db)
            val tp = TextPadder
            // A non-zero columns value is formatted into the receipt string, with model in
            // brackets when non-empty. Otherwise a found receipt supplies pageCount and label the
            // same way. With neither, the unknown-receipt string is printed. These texts are
            // upper-cased with the default locale and centred to 40.
            if (payment.columns != 0) {
                val columnsText = String.format(context.getString(R.string.format_cobro_factura_recibo), payment.columns)
                sb.append(tp.pad("- $columnsText -".uppercase(Locale.getDefault()), 0, 40)).append("\n")
                if (payment.model != null && !payment.model.isEmpty()) {
                    sb.append(tp.pad("[" + payment.model.uppercase(Locale.getDefault()) + "]", 0, 40)).append("\n").append("\n")
                } else {
                    sb.append("\n")
                }
            } else if (receipt != null) {
                val receiptText = String.format(context.getString(R.string.format_cobro_factura_recibo), receipt.pageCount)
                sb.append(tp.pad("- $receiptText -".uppercase(Locale.getDefault()), 0, 40)).append("\n")
                if (receipt.label != null && !receipt.label.isEmpty()) {
                    sb.append(tp.pad("[" + receipt.label.uppercase(Locale.getDefault()) + "]", 0, 40)).append("\n").append("\n")
                } else {
                    sb.append("\n")
                }
            } else {
                val desconocido = context.getString(R.string.format_cobro_factura_recibo_desconocido)
                sb.append(tp.pad("- $desconocido -".uppercase(Locale.getDefault()), 0, 40)).append("\n").append("\n")
            }
            // The customer block shows 'name (code text)', then type and category, with
            // placeholders for empty fields.
            if (customer != null) {
                sb.append(tp.pad(context.getString(R.string.label_cliente).uppercase(Locale.getDefault()), 1, 40)).append("\n")
                val titulo = String.format(context.getString(R.string.format_cliente_codigo), customer.seq)
                val nombre = customer.label?.takeIf { it.isNotEmpty() } ?: context.getString(R.string.info_sin_nombre)
                val marca = customer.type?.takeIf { it.isNotEmpty() } ?: context.getString(R.string.info_sin_marca)
                val nif = customer.category?.takeIf { it.isNotEmpty() } ?: "-"
                sb.append(tp.pad("$nombre ($titulo)", 1, 40)).append("\n")
                sb.append(tp.pad(marca, 1, 40)).append("\n")
                sb.append(tp.pad(nif, 1, 40)).append("\n").append("\n")
            }
            sb.append(tp.pad(context.getString(R.string.label_cobro).uppercase(Locale.getDefault()), 1, 20)).append("\n")
            // Issue date, due date and amount (weight, in price decimals) print only when a
            // receipt was found. Each row is a 20-wide label and a 20-wide right-aligned value.
            if (receipt != null) {
                sb.append(tp.pad(context.getString(R.string.tvCobroFechaEmisionLabel) + ": ", 1, 20))
                sb.append(tp.pad(DateUtils.formatNumericDate(receipt.startDate, false, true, true), 2, 20))
                sb.append("\n")
                sb.append(tp.pad(context.getString(R.string.tvCobroFechaVencimientoLabel) + ": ", 1, 20))
                sb.append(tp.pad(DateUtils.formatNumericDate(receipt.endDate, false, true, true), 2, 20))
                sb.append("\n")
                sb.append(tp.pad(context.getString(R.string.tvCobroImporteLabel) + ": ", 1, 20))
                val importeText = String.format(context.getString(R.string.format_importe_euros), NumberFormatter.formatDoubleDecimal(receipt.weight, settings.companyPriceDecimals, false))
                sb.append(tp.pad(importeText, 2, 20)).append("\n")
            }
            // The total collected comes from payment.offset and the collection date from
            // payment.date; these two rows always print.
            sb.append(tp.pad(context.getString(R.string.tvCobroTotalCobradoLabel) + ": ", 1, 20))
            val totalText = String.format(context.getString(R.string.format_importe_euros), NumberFormatter.formatDoubleDecimal(payment.offset, settings.companyPriceDecimals, false))
            sb.append(tp.pad(totalText, 2, 20)).append("\n")
            sb.append(tp.pad(context.getString(R.string.tvCobroFechaCobradoLabel) + ": ", 1, 20))
            sb.append(tp.pad(DateUtils.formatNumericDate(payment.date, false, true, true), 2, 20))
            sb.append("\n")
            // The form-of-payment row prints only when findFormat returns a record. It is the last
            // row and has no trailing newline.
            val format = payment.findFormat(db)
            if (format != null) {
                val formato = format.pattern
                sb.append(tp.pad(context.getString(R.string.tvCobroFormaCobroLabel) + ": ", 1, 20))
                sb.append(tp.pad(formato, 2, 20))
            }
            db.close()
            return sb.toString()
        }
    }

    /**
     * Comprueba el Servicio Lineprint
     */
    class PrintServiceVersionChecker(
        private val activity: AppCompatActivity,
        private val handler: Handler // Handler de la actividad. Para actualizar la IU al terminar
    ) {
        /**
         * deviceVersion and urlServer are assigned in the init block at the end of the class.
         * Reading the version calls getPackageInfo for the print service package, which throws
         * NameNotFoundException when it is absent. Construct this class only after
         * isPrintServiceInstalled has returned true, as BluetoothPrintTask does.
         */
        private val deviceVersion: Int
        private val urlServer: String
        private val connector = HttpConnection()
        private val progressDialog = ProgressDialog(activity)
        /**
         * A blocking network call, run from start on an IO coroutine. It posts device_version and
         * device_sdk, passing 10000 and 20000 to sendRequest. It returns true only when a response
         * exists and its success field reads as 1, and false for a null response or any exception
         * reading that field.
         */
        fun checkVersion(): Boolean {
            var result = false
            val post = ContentValues()
            post.put("device_version", deviceVersion)
            post.put("device_sdk", Build.VERSION.SDK_INT)
            val response = connector.sendRequest(urlServer, "POST", post, 10000, 20000, activity)

            // Leer respuesta del servidor
            if (response != null) {
                try {
                    val success = response.get("success").asInt
                    if (success == 1) result = true
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            return result
        }

        /**
         * Shows the dialog on the caller's thread, runs checkVersion on Dispatchers.IO and
         * switches to Main for notifyResult. The handler receives one message per start call even
         * when the request fails.
         */
        fun start() {
            showProgress()
            CoroutineScope(Dispatchers.IO).launch {
                val versionNueva = checkVersion()
                withContext(Dispatchers.Main) {
                    notifyResult(versionNueva)
                }
            }
        }

        /**
         * Dismisses the dialog if it is showing, then sends a message with tag
         * 'printservice_version_nueva' and boolean 'version_nueva'. The handler runs it on its own
         * looper. BluetoothPrintTask's callback reads only 'version_nueva', defaulting to false.
         */
        fun notifyResult(nuevaVersion: Boolean) {
            if (progressDialog.isShowing) {
                try {
                    progressDialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            // Notificar a la actividad que se ha terminado el trabajo
            val messageBundle = Bundle()
            messageBundle.putString("tag", "printservice_version_nueva")
            messageBundle.putBoolean("version_nueva", nuevaVersion)
            val msg = Message()
            msg.data = messageBundle
            handler.sendMessage(msg)
        }

        // Interfaz de usuario en modo cargando
        fun showProgress() {
            // An indeterminate spinner. If show() throws, the error is logged and the check still
            // runs.
            progressDialog.isIndeterminate = true
            progressDialog.setMessage(activity.getString(R.string.info_comprobando))
            try {
                progressDialog.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        companion object {}

        /**
         * Runs after connector and progressDialog have been created. The long version code is
         * narrowed to Int. urlServer is the server base string resource followed by the check path
         * resource.
         */
        init {
            deviceVersion = PackageInfoCompat.getLongVersionCode(
                activity.packageManager.getPackageInfo("com.intermec.print.service", PackageManager.GET_ACTIVITIES)
            ).toInt()
            urlServer = activity.getString(R.string.RUTA_SERVIDOR) + activity.getString(R.string.RUTA_SERVER_LINEPRINT_CHECK)
        }
    }

    /**
     * Obtiene del servidor la URL de descarga del servicio Lineprint
     */
    class PrintServiceDownloader(
        private val activity: AppCompatActivity,
        private val handler: Handler // Handler de la actividad. Para actualizar la IU al terminar
    ) {
        /**
         * Follows the checker's pattern: startDownload shows the dialog, getDownloadUrl runs on
         * Dispatchers.IO and notifyDownloaded posts the result on Main.
         */
        private val progressDialog: ProgressDialog = ProgressDialog(activity)
        private val connector = HttpConnection()

        /**
         * Returns null unless a response exists, success reads as 1, and url is present and not
         * JSON null. The returned address is the server base, then the base path resource, then
         * the returned url value. Only device_sdk is posted.
         */
        fun getDownloadUrl(): String? {
            var result: String? = null
            val urlServidor = activity.getString(R.string.RUTA_SERVIDOR) + activity.getString(R.string.RUTA_SERVER_LINEPRINT_GETURL)
            val formPost = ContentValues()
            formPost.put("device_sdk", Build.VERSION.SDK_INT)
            val response = connector.sendRequest(urlServidor, "POST", formPost, 10000, 20000, activity)

            // Si se ha concluido con exito
            if (response != null && response.get("success").asInt == 1 && response.get("url") != null && !response.get("url").isJsonNull) {
                val lineprintUrl = response.get("url").asString
                result = activity.getString(R.string.RUTA_SERVIDOR) + activity.getString(R.string.RUTA_SERVER_LINEPRINT_BASE) + lineprintUrl
            }
            return result
        }

        fun startDownload() {
            showProgress()
            CoroutineScope(Dispatchers.IO).launch {
                val url = getDownloadUrl()
                withContext(Dispatchers.Main) {
                    notifyDownloaded(url)
                }
            }
        }

        /**
         * Sends tag 'printservice_descarga' with the url. The url is null when the lookup did not
         * succeed, so receivers must handle that case.
         */
        fun notifyDownloaded(url: String?) {
            if (progressDialog.isShowing) progressDialog.dismiss()

            // Notificar a la actividad que se ha terminado el trabajo
            val messageBundle = Bundle()
            messageBundle.putString("tag", "printservice_descarga")
            messageBundle.putString("url", url)
            val msg = Message()
            msg.data = messageBundle
            handler.sendMessage(msg)
        }

        // Interfaz de usuario en modo cargando
        fun showProgress() {
            // Title and message come from string resources, and the spinner is indeterminate.
            progressDialog.setTitle(activity.getString(R.string.info_descargando))
            progressDialog.setMessage(activity.getString(R.string.info_espere))
            progressDialog.isIndeterminate = true
            progressDialog.show()
        }

        companion object
    }

    /**
     * Prepara la informacion a imprimir en la conexion Bluetooth
     */
    class BluetoothPrintTask(
        private val activity: AppCompatActivity,
        private val macBluetooth: String, // Identificación de dispositivo Bluetooth
        private val checkService: Boolean,
        textoImprimir: String, // Lista de textos a imprimir
        private val autoStart: Boolean, // Imprimir el logo antes del texto
        private val feedLines: Int, // Numero de lineas que saldra la impresora
        private val handler: Handler // Handler de la actividad. Para actualizar la IU al terminar
    ) {
        /**
         * Written in place of each '€', a character ISO-8859-1 cannot encode. Every other printed
         * character is encoded with charset.
         */
        private val euroCharBytes = byteArrayOf(0x80.toByte())
        private val charset = Charset.forName("ISO-8859-1")
        private val progressDialog: ProgressDialog = ProgressDialog(activity)
        /**
         * The text is split on the literal '<FIL>' marker, which is removed. Segments are printed
         * back to back, so the marker only adds a point where cancellation is checked.
         */
        private val segments: Array<String> = textoImprimir.split("<FIL>").toTypedArray()
        /**
         * Set by start and read by runPrintJob and the Cancel button. Cancelling it does not stop
         * the work directly; it makes isActive false, which runPrintJob polls.
         */
        private var job: Job? = null

        // Resultado final de la tarea. Error (Si_No)
        private var failed = false

        // Mensaje final de la tarea. Optimo, fallado...
        private var errorMessage: String? = null
        /**
         * Holds the exception text that status 60 shows. Because reportStatus copies every status
         * message into errorMessage, a failure leaves errorMessage equal to this text.
         */
        private var lastMessage = ""
        /**
         * The entry point for callers. With checkService false the version check is skipped, but
         * the installed check still runs.
         */
        fun printWithServiceCheck() {
            checkPrintService(checkService)
        }

        /**
         * If the service is missing, a download dialog is shown and nothing is printed. The
         * activity must implement MessageDialog.ButtonListener, or the cast fails.
         */
        private fun checkPrintService(haveToCheckVersion: Boolean) {
            // The application context is used only for the installed-package lookup; the dialogs
            // are shown through the activity's fragment manager.
            val context = activity.applicationContext

            // El servicio de impresion no está instalado
            if (!TextPadder.isPrintServiceInstalled(context)) {
                val printServiceDialog = MessageDialog.newInstance(
                    activity.getString(R.string.dialog_print_service_requerido_titulo),
                    activity.getString(R.string.dialog_print_service_requerido_mensaje),
                    activity.getString(R.string.boton_descargar_instalar),
                    activity.getString(R.string.boton_no),
                    null,
                    null,
                    "dialog_descargar_lineprint"
                )
                printServiceDialog.setListener(activity as MessageDialog.ButtonListener)
                printServiceDialog.show(activity.getSupportFragmentManager(), "dialog_descargar_lineprint")
            } else if (haveToCheckVersion) {
                // The version result comes back through a Handler bound to the calling thread's
                // looper, so this path needs a thread with a looper, as looper!! shows. The
                // callback either shows the update dialog or calls start. While the update dialog
                // is shown, printing is not started here.
                val looper = Looper.myLooper()
                val callback =
                    Handler.Callback { msg: Message ->
                        val newVersionAvailable = msg.data.getBoolean("version_nueva", false)

                        // Preguntar al usuario si descargar la nueva version
                        if (newVersionAvailable) {
                            val updateDialog = MessageDialog.newInstance(
                                activity.getString(R.string.dialog_print_service_version_titulo),
                                activity.getString(R.string.dialog_print_service_version_mensaje),
                                activity.getString(R.string.dialog_boton_descargar_actualizar),
                                activity.getString(R.string.boton_no),
                                null,
                                null,
                                "dialog_actualizacion_lineprint"
                            )
                            updateDialog.setListener(activity as MessageDialog.ButtonListener)
                            try {
                                updateDialog.show(activity.getSupportFragmentManager(), "dialog_actualizacion_lineprint")
                            } catch (e: Exception) {
                                e.printStackTrace()

                                // En caso de no poder mostrarse el dialogo continuar imprimiendo
                                start()
                            }
                        }
                        // Nueva version no disponible. Continuar imprimiendo
                        else {
                            start()
                        }
                        // Returning false lets the Handler also run its own handleMessage, which
                        // does nothing for a plain Handler.
                        false
                    }
                val checker = PrintServiceVersionChecker(activity, Handler(looper!!, callback))
                checker.start()
            } else {
                // No version check was requested and the service is present, so printing starts at
                // once.
                start()
            }
        }

        // Leer el archivo printer_profiles.JSON de los assets
        private fun readProfileAsString(file: File): String {
            // Only file.name is used. The content is read from the app's assets under that name,
            // not from the copy on storage. It reads in 1 KB chunks until read returns 0 or less,
            // and toString decodes the bytes with the platform default charset.
            val assets = activity.applicationContext.assets
            val inputStream = assets.open(file.name)
            val outputStream = ByteArrayOutputStream(8000)
            val buffer = ByteArray(1024)
            var len: Int
            while (inputStream.read(buffer).also { len = it } > 0) {
                outputStream.write(buffer, 0, len)
            }
            inputStream.close()
            outputStream.flush()
            outputStream.close()
            return outputStream.toString()
        }

        // Convierte una MAC sin separadores (12 caracteres) al formato XX:XX:XX:XX:XX:XX
        private fun formatBluetoothUrl(macBluetooth: String): String {
            var formatted = macBluetooth
            if (!macBluetooth.contains(":") && macBluetooth.length == 12) {
                val chars = CharArray(17)
                var j = 0
                var i = 0
                while (i < 12) {
                    val limit = i + 2
                    macBluetooth.toCharArray(chars, j, i, limit)
                    j += 2
                    if (j < 17) chars[j++] = ':'
                    i = limit
                }
                formatted = String(chars)
            }
            return "bt://$formatted"
        }

        /**
         * Runs runPrintJob on Dispatchers.IO inside NonCancellable. Cancelling job therefore
         * neither makes delay throw nor skips notifyResult, and the handler always gets one result
         * message. Cancellation takes effect only where runPrintJob checks job!!.isActive.
         */
        fun start() {
            showProgress()
            job = CoroutineScope(Dispatchers.IO).launch {
                withContext(NonCancellable) {
                    val printResult = runPrintJob()
                    withContext(Dispatchers.Main) {
                        notifyResult(printResult)
                    }
                }
            }
        }

        /**
         * Always returns an empty string. The outcome travels in failed, errorMessage and
         * lastMessage, which notifyResult reads. On success the statuses go 10, 1, 20, 50,
         * interleaved with device events. Each failed connect reports 30, giving up reports 40,
         * and an exception reports 60.
         */
        suspend fun runPrintJob(): String {
            withContext(Dispatchers.Main) {
                onStatusChanged(10)
            }
            // The profiles file is copied afresh from assets on every print. A null result stops
            // here with failed set and status 40, before any device is created.
            val context = activity.applicationContext

            // Si no se ha podido copiar el archivo printer_profiles.JSON al Almacenamiento, notificar y salir
            if (TextPadder.copyProfilesFile(context) == null) {
                failed = true
                withContext(Dispatchers.Main) {
                    onStatusChanged(40)
                }
                return ""
            }
            val profilesFile = File(FileTools.getConfigDir(activity.applicationContext), "printer_profiles.JSON")
            val dataPort = formatBluetoothUrl(macBluetooth)
            val options = ImageDevice.Options()
            options.setContext(activity.applicationContext)
            var printer: ImageDevice? = null

            try {
                // En versiones Android 10 o superiores el archivo JSON se lee como cadena
                val systemFile =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) readProfileAsString(profilesFile)
                    else profilesFile.absolutePath
                printer = ImageDevice(systemFile, "PR3", dataPort, options)
                // The device's own events reach the dialog through onPrinterStatus.
                printer.setStatusListener { event -> onPrinterStatus(event) }
                withContext(Dispatchers.Main) {
                    onStatusChanged(1)
                }

                // Intentar conectar varias veces
                var connectionEstablished = false
                // MAX_PRINT_ATTEMPTS is 2 and the loop runs while intentos <= 2, so connect is
                // tried up to three times. Each failure reports 30 and waits one second, so three
                // failures take about three seconds before status 40. A cancel seen at the top of
                // the loop stops the retries.
                var intentos = 0
                while (intentos <= MAX_PRINT_ATTEMPTS) {
                    if (!job!!.isActive) break
                    try {
                        printer.connect()
                        withContext(Dispatchers.Main) {
                            onStatusChanged(20)
                        }
                        connectionEstablished = true
                        break
                    } catch (e: ImageException) {
                        e.printStackTrace()
                        intentos++
                        withContext(Dispatchers.Main) {
                            onStatusChanged(30)
                        }
                        delay(1000)
                    }
                }
                // A connection made after the job was cancelled also takes the failure path:
                // status 40, failed set, device disconnected and closed. Errors from that cleanup
                // are only logged.
                if (connectionEstablished && job!!.isActive) {
                    withContext(Dispatchers.Main) {
                        onStatusChanged(50)
                    }
                } else {
                    withContext(Dispatchers.Main) {
                        onStatusChanged(40)
                    }
                    failed = true
                    try {
                        printer.disconnect()
                        printer.close()
                    } catch (ex: ImageBaseException) {
                        ex.printStackTrace()
                    }
                    return ""
                }
                // The logo is printed only when autoStart is set and the logo file exists. It is
                // copied under a fixed name in the config dir and drawn through the call chosen by
                // SDK level, with the same four numbers in both calls. A newline follows and the
                // copy is deleted. Any exception is logged and text printing goes on.
                if (autoStart) {
                    val logoPath = FileTools.getLogoPath(activity, true)
                    val logoFile = File(logoPath)
                    if (logoFile.exists()) {
                        val logoProcesado = FileTools.getConfigDir(activity.applicationContext) + "qmb_logo_min.png"
                        FileTools.copyFile(File(logoPath), File(logoProcesado))

                        // Comprobar version de android y si existe aun el logo procesado
                        val logoProcessedFile = File(logoProcesado)
                        if (logoProcessedFile.exists()) {
                            try {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) printer.loadImageData(FileTools.encodeFileToBase64(logoProcessedFile), 0, 10, 550, 120)
                                else printer.loadGraphicFile(logoProcessedFile.absolutePath, 0, 10, 550, 120)
                                printer.write("\n")
                                logoProcessedFile.delete()
                            } catch (ex: Exception) {
                                ex.printStackTrace()
                            }
                        }
                    }
                }
                // Convertir los segmentos de texto a byte[] y luego enviarlos a la conexion
                for (segment in segments) {
                    // Characters are sent one at a time. A '<' with a later '>' starts a tag
                    // matched against the known list, and unknown tags are dropped. '<' and '>'
                    // are never printed. Example: '<B>Total</B>' calls setFlipped(true), writes
                    // the five letters, then calls setFlipped(false).
                    if (!job!!.isActive) break
                    var n = 0
                    while (n < segment.length) {

                        // Tags.. Las etiquetas se identifican por los simbolos < y >
                        if (segment[n] == '<' && segment.indexOf('>', n) >= 0) {
                            val tagInit = n
                            // n lands on the '>', so the print check below skips it and n++ moves
                            // past the tag. A '<' with no later '>' is skipped as a single
                            // character.
                            n = segment.indexOf('>', n)
                            val tag = segment.substring(tagInit, n + 1)
                            when (tag) {
                                "<B>" -> printer.setFlipped(true)
                                "<I>" -> printer.setCompressed(true)
                                "<U>" -> printer.setEnabled(true)
                                "</B>" -> printer.setFlipped(false)
                                "</I>" -> printer.setCompressed(false)
                                "</U>" -> printer.setEnabled(false)
                                "<DH>" -> printer.setLocked(true)
                                "<DW>" -> printer.setTransparent(true)
                                "</DH>" -> printer.setLocked(false)
                                "</DW>" -> printer.setTransparent(false)
                                "<TAB>" -> {
                                    // <TAB> switches off three modes and writes six spaces. It
                                    // does not switch them back on afterwards.
                                    printer.setTransparent(false)
                                    printer.setLocked(false)
                                    printer.setFlipped(false)
                                    printer.write("      ")
                                }

                                // Si no se ha reconocido la etiqueta no hacer nada
                                else -> {}
                            }
                        }

                        // Imprimir solo los caracteres que no sean tags.. los simbolos de < y > se consideran tags
                        if (n < segment.length && segment[n] != '<' && segment[n] != '>') {
                            // Characters other than '€' go through ISO-8859-1, where a character
                            // the charset cannot map is written as '?'.
                            if (segment[n] == '€') {
                                printer.write(euroCharBytes)
                            } else {
                                printer.write(segment[n].toString().toByteArray(charset))
                            }
                        }
                        n++
                    }
                }

                // Agregar líneas extras... y prevenir cancelaciones de usuario
                for (i in 0 until feedLines) {
                    if (!job!!.isActive) break
                    printer.write("\n")
                }
                // A cancel during the segments or the feed lines still ends on this path, so
                // failed stays false and notifyResult sends success true.
                printer.disconnect()
                printer.close()
                return ""
            } catch (e: ImageException) {
                // Device exceptions and all other exceptions end the same way. lastMessage is set
                // and status 60 shows it, which through reportStatus replaces errorMessage. Then
                // the code below sets failed and releases the device if it was created.
                e.printStackTrace()
                errorMessage = "LinePrinterException: " + e.message
                lastMessage = if (e.message != null) e.message!! else ""
                withContext(Dispatchers.Main) {
                    onStatusChanged(60)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                errorMessage = if (e.message != null) "Unexpected exception: " + e.message else "Unexpected exception."
                lastMessage = if (e.message != null) e.message!! else ""
                withContext(Dispatchers.Main) {
                    onStatusChanged(60)
                }
            }
            // The device is released here only after an exception. The success and
            // connection-failure paths close it themselves and return earlier.
            failed = true
            try {
                printer?.disconnect()
                printer?.close()
            } catch (ex: ImageBaseException) {
                ex.printStackTrace()
            }
            return ""
        }

        /**
         * Called on Main once per start. The message carries id 9458, errorMessage (by now the
         * last status text), error set to failed and success set to its opposite. The result
         * argument is not read.
         */
        fun notifyResult(result: String) {
            if (progressDialog.isShowing) {
                try {
                    progressDialog.dismiss()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            val msg = Message() // Notificar a la actividad, se processará el resultado
            val data = Bundle()
            data.putInt("id", 9458)
            data.putString("message", errorMessage)
            data.putBoolean("error", failed)
            data.putBoolean("success", !failed)
            msg.data = data
            handler.sendMessage(msg)
        }

        // Interfaz de usuario en modo cargando
        fun showProgress() {
            // The dialog cannot be closed by back or an outside touch. Its only exits are the
            // Cancel button, which also cancels job, and notifyResult's dismiss. If show() throws,
            // the error is logged and printing proceeds.
            progressDialog.setTitle(activity.getString(R.string.dialog_imprimir_bluetooth_titulo))
            progressDialog.setMessage(activity.getString(R.string.dialog_imprimir_bluetooth_iniciate))
            progressDialog.isIndeterminate = false
            progressDialog.setCancelable(false)
            progressDialog.setCanceledOnTouchOutside(false)
            progressDialog.setButton(
                DialogInterface.BUTTON_NEGATIVE, activity.getString(R.string.boton_cancelar)
            ) { _, _ ->
                job?.cancel()
            }
            try {
                progressDialog.show()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        /**
         * Reportar lo que se esta haciendo en el momento en la barra de progreso
         */
        private fun reportStatus(message: String, type: Char) {
            // Updates the dialog text and logs under tag 'PrintTask': info for 'i' or 'I', warning
            // for 'w' or 'W', error otherwise. It always stores the message in errorMessage, which
            // is the text notifyResult later sends.
            try {
                progressDialog.setMessage(message)
            } catch (e: Exception) {
                e.printStackTrace()
            }

            val tag = "PrintTask"
            when (type) {
                'i', 'I' -> Log.i(tag, message)
                'w', 'W' -> Log.w(tag, message)
                else -> Log.e(tag, message)
            }
            errorMessage = message
        }

        // Known status codes are passed on as they are; any other code is reported as 0.
        private fun onPrinterStatus(event: ImageEvent) {
            // Called from the device's status listener. An event value such as 3 reaches
            // onStatusChanged as 0 and shows the none message.
            when (event.getValue()) {
                1 -> onStatusChanged(1)
                4 -> onStatusChanged(4)
                6 -> onStatusChanged(6)
                7 -> onStatusChanged(7)
                8 -> onStatusChanged(8)
                else -> onStatusChanged(0)
            }
        }

        /**
         * Obtener el estado el cual se produce el evento (o cambio de estado)
         * Se traducirá cada estado a un "mensaje/string" para la barra de progreso.. etc
         */
        fun onStatusChanged(state: Int) {
            // Codes 10 to 60 come from runPrintJob, which also sends 1 after creating the device.
            // Codes 1, 4, 6, 7, 8 and 0 come from device events. 30, 6 and unknown codes are
            // logged as warnings, 40 and 60 as errors, and the rest as info. 60 shows lastMessage
            // instead of a resource string.
            when (state) {
                1 -> reportStatus(activity.getString(R.string.dialog_imprimir_bluetooth_startdoc_msg), 'i')
                4 -> reportStatus(activity.getString(R.string.dialog_imprimir_bluetooth_enddoc_msg), 'i')
                10 -> reportStatus(activity.getString(R.string.dialog_imprimir_bluetooth_iniciate), 'i')
                20 -> reportStatus(activity.getString(R.string.dialog_imprimir_bluetooth_connected_ok), 'i')
                30 -> reportStatus(activity.getString(R.string.dialog_imprimir_bluetooth_connected_retry), 'w')
                40 -> reportStatus(activity.getString(R.string.dialog_imprimir_bluetooth_connected_fail), 'e')
                50 -> reportStatus(activity.getString(R.string.dialog_imprimir_bluetooth_printing), 'i')
                60 -> reportStatus(lastMessage, 'e')
                6 -> reportStatus(activity.getString(R.string.dialog_imprimir_bluetooth_cancel_msg), 'w')
                7 -> reportStatus(activity.getString(R.string.dialog_imprimir_bluetooth_finished_msg), 'i')
                8 -> reportStatus(activity.getString(R.string.dialog_imprimir_bluetooth_complete_msg), 'i')
                else -> reportStatus(activity.getString(R.string.dialog_imprimir_bluetooth_none_msg), 'w')
            }
        }

        companion object {
            /**
             * Read only by the connect loop in runPrintJob.
             */
            private const val MAX_PRINT_ATTEMPTS = 2
        }
    }

    /**
     * Funciones de ayuda a las impresiones en Bluetooth
     */
    companion object TextPadder {
        // justify: 0 centrado, 1 alineado a la izquierda, 2 alineado a la derecha
        fun pad(text: String?, justify: Int, length: Int): String {
            // Null text counts as empty, and text longer than length is cut from the right first.
            // Centring puts half the free space on each side and the odd space on the right, so
            // pad("AB", 0, 7) gives two spaces, 'AB', then three spaces. A justify other than 0, 1
            // or 2 returns the cut text unpadded. A negative length makes substring throw.
            var result = ""
            if (text != null) result = text
            if (result.length > length) result = result.substring(0, length)

            val remainingSpace = length - result.length
            when (justify) {
                0 -> {
                    // Example: 5 free columns give padding 2 and isOdd true. The loop wraps the
                    // text twice, then one space is appended, giving 2 on the left and 3 on the
                    // right.
                    val isOdd = remainingSpace % 2 != 0
                    val padding = remainingSpace / 2
                    var builder = StringBuilder(result)
                    var i = 0
                    while (i < padding) {
                        builder = StringBuilder(" $builder ")
                        i++
                    }
                    result = builder.toString()
                    if (isOdd) result = "$result "
                }

                1 -> {
                    val sbA = StringBuilder(result)
                    for (i in 0 until remainingSpace) {
                        sbA.append(" ")
                    }
                    result = sbA.toString()
                }

                2 -> {
                    val sbB = StringBuilder(result)
                    for (i in 0 until remainingSpace) {
                        sbB.insert(0, " ")
                    }
                    result = sbB.toString()
                }
            }
            return result
        }

        /**
         * Copiar el archivo que contiene los perfiles de impresion a
         * la carpeta Almacenamiento
         */
        fun copyProfilesFile(context: Context): File? {
            // Copies the printer_profiles.JSON asset into the config dir, creating the folder when
            // needed and overwriting any earlier copy, and returns that File. The catch closes
            // whichever streams were opened. runPrintJob treats a null result as a failed print.
            val configDir = FileTools.getConfigDir(context)
            var file: File? = null
            var inputStream: InputStream? = null
            var outputStream: FileOutputStream? = null
            // A failure while copying returns null.
            try {
                inputStream = context.assets.open("printer_profiles.JSON")
                val folder = File(configDir)
                if (!folder.exists()) folder.mkdirs()
                file = File(folder, "printer_profiles.JSON")
                outputStream = FileOutputStream(file)
                val buffer = ByteArray(1024)
                var len: Int
                while (inputStream.read(buffer).also { len = it } > 0) {
                    outputStream.write(buffer, 0, len)
                }
                inputStream.close()
                outputStream.flush()
                outputStream.close()
            } catch (e: Exception) {
                LogReporter.logInfo("PrintIntermecTools", "Error al copiar printer_profiles.JSON")
                e.printStackTrace()
                runCatching { inputStream?.close() }
                runCatching { outputStream?.close() }
                file = null
            }
            return file
        }

        /**
         * Returns true when the package manager finds the print service package, and logs its
         * version name and code on every call. Only NameNotFoundException counts as not installed;
         * any other exception from the lookup propagates to the caller.
         */
        fun isPrintServiceInstalled(context: Context): Boolean {
            var excepcion = false
            val manager = context.packageManager
            try {
                val info = manager.getPackageInfo("com.intermec.print.service", PackageManager.GET_ACTIVITIES)
                val versionNombre = info.versionName
                val versionCodigo = PackageInfoCompat.getLongVersionCode(info).toInt()
                LogReporter.logInfo("PrintIntermecTools", "LinePrint VERSION_NAME: $versionNombre")
                LogReporter.logInfo("PrintIntermecTools", "LinePrint VERSION_CODE: $versionCodigo")
            } catch (e: PackageManager.NameNotFoundException) {
                excepcion = true
                e.printStackTrace()
            }
            return !excepcion
        }
    }
}
