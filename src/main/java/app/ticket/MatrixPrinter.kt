/*
 * Builds plain-text pages for a matrix printer from stored sales data: a paginated document
 * ticket, a sales report, a collection receipt and a daily sales summary. Each public method
 * creates a fresh private inner builder and returns the string that builder produces. Every
 * builder opens the DatabaseFacade at the start, queries it while appending fields through pad
 * with explicit widths, and closes it before returning. The report builders count emitted newlines
 * and insert break lines at 64, while the ticket builder breaks sheets on a per-sheet row count
 * and reprints its headers. Ticket, report and receipt text end with an NFD pass that strips
 * non-ASCII characters.
 */
package app.ticket

import android.content.Context
import android.os.Bundle
import app.document.DocumentLine
import app.document.Document
import app.document.model.TaxBreakdownLine
import app.document.model.PaymentMethod
import app.database.DatabaseFacade
import app.incidence.Incidence
import app.log.LogReporter
import app.prefs.AppSettings
import app.printer2.CompletedCollection
import app.util.DateUtils
import app.util.NumberFormatter
import es.brasalor.mobile.R
import app.clients.Client
import route.RouteVisitClient
import java.math.BigDecimal
import java.text.Normalizer
import java.util.Calendar
import java.util.Locale

/**
 * Each public call below builds a new inner builder, so buffers, line counters and pageLength
 * start fresh every time and nothing is kept between printouts.
 */
class MatrixPrinter : MatricialPrinter() {

    companion object

    /**
     * Uppercases with the default locale, swaps the five acute-accented capital vowels for plain
     * ones, then deletes every run of characters that is not a space, ASCII letter or digit.
     * Example: "Café, Ñoño" becomes "CAFÉ, ÑOÑO", then "CAFE, ÑOÑO", and the regex leaves "CAFE
     * OO" because the comma and both Ñ are removed. The daily summary relies on it, since that
     * builder does not run the NFD pass the others use.
     */
    private fun stripAccentsUpper(s: String): String {
        var out = s.uppercase(Locale.getDefault())
        out = out.replace('Á', 'A')
            .replace('É', 'E')
            .replace('Í', 'I')
            .replace('Ó', 'O')
            .replace('Ú', 'U')
        // Allow letters, numbers and spaces only
        return Regex("[^ a-zA-Z0-9]+").replace(out, "")
    }

    /**
     * Renders one document. lines are the tax breakdown rows shown in the footer's VAT table, and
     * deal is the starting switch for printing amounts, which render may narrow further for type
     * 'A' documents.
     */
    fun buildTicket(context: Context, document: Document, lines: List<TaxBreakdownLine>, deal: Boolean): String {
        val builder = TicketBuilder(context, document, lines, deal)
        return builder.render()
    }

    /**
     * Sales report between from and to, listing history entries for the configured representative.
     */
    fun buildSalesReport(context: Context, from: Calendar, to: Calendar): String {
        val builder = SalesReportBuilder(context, from, to)
        return builder.build()
    }

    /**
     * Receipt text for one completed collection.
     */
    fun buildReceipt(context: Context, charge: CompletedCollection): String {
        val builder = ReceiptBuilder(context, charge)
        return builder.build()
    }

    /**
     * Daily summary. type is forwarded as the filter character for document lists and collection
     * sums; the period figures cover from to to, while the accumulated ones cover to's month up to
     * to's date.
     */
    fun buildDailySummary(context: Context, from: Calendar, to: Calendar, type: Char): String {
        val builder = DailySummaryBuilder(context, from, to, type)
        return builder.build()
    }

    /**
     * Lays a document out on sheets of fixed height: document header, client block, column header,
     * pageLength + 1 detail lines and a 12-line footer. render drives the rows one by one, and
     * paginate closes a full sheet and opens the next.
     */
    private inner class TicketBuilder(
        private val context: Context,
        document: Document,
        lines: List<TaxBreakdownLine>,
        showDeal: Boolean
    ) {
        private val document: Document
        private val lines: List<TaxBreakdownLine>
        private val showDeal: Boolean
        private val databaseHelper: DatabaseFacade
        private val settings: AppSettings
        /**
         * Rows allowed on a sheet before paginate breaks. appendClientBlock sets 38, or 36 when a
         * delivery address adds two lines, so the sheet height stays the same.
         */
        private var pageLength: Int
        /**
         * The totals block pads itself to footerLength + 2 = 12 line breaks whatever it prints.
         */
        private val footerLength = 10
        /**
         * paginate writes padding + 1 = 5 newlines between sheets; render ends the last sheet with
         * padding = 4 newline-space pairs.
         */
        private val padding = 4
        /**
         * Column widths for code, name, boxes and amount: 6 + 26 + 3 + 10 plus three single spaces
         * make 48.
         */
        private val codeLength = 6
        private val nameLength = 26
        private val boxLength = 3
        private val priceLength = 10
        /**
         * Widths inside the units-by-price row; the price field uses unitLength - 2 = 6.
         */
        private val unitPriceLength = 6
        private val unitLength = 8

        init {
            this.document = document
            this.lines = lines
            this.showDeal = showDeal
            // Starting value only; appendClientBlock overwrites it before any row is counted.
            pageLength = 38
            databaseHelper = DatabaseFacade.getInstance(context)
            settings = AppSettings.getInstance(context)
        }

        /**
         * Builds the client lines for the top of each sheet and, as a side effect, sets pageLength
         * for that sheet. Without a delivery session the block is 7 lines (name, brand, address,
         * town, phones, NIF, blank); with one it gains the two ENTREGA lines and pageLength drops
         * from 38 to 36, so 7 + 38 and 9 + 36 both give 45.
         */
        private fun appendClientBlock(
            customer: Client,
            showNif: Boolean,
            warehouseId: Int
        ): String {
            var builderC = ""
            // The first line spans 48 columns; each following line starts with a 9-wide blank
            // field and leaves 39 for its text.
            builderC += pad(
                context.getString(R.string.ticket_label_cliente) + ": " + customer.code + " " + customer.name,
                1,
                48
            ) + "\n"
            builderC += pad("", 1, 9)
            builderC += pad(customer.brand ?: "", 1, 39) + "\n"
            builderC += pad("", 1, 9)
            builderC += pad(customer.address ?: "", 1, 39) + "\n"
            builderC += pad("", 1, 9)
            // Prints town when it is non-null, otherwise the province in parentheses.
            builderC += pad(
                customer.town ?: (" (" + customer.province + ")"),
                1,
                39
            ) + "\n"
            // A bare newline when both phones are empty keeps the phone line in place, so the
            // block height never depends on phone data. With both set the line reads "Telf:
            // <phone1> / <phone2>".
            if (customer.phone1.isEmpty() && customer.phone2.isEmpty()) builderC += "\n"
            else {
                if (customer.phone1.isNotEmpty()) {
                    builderC += pad("", 1, 9) + "Telf: " + customer.phone1
                    if (customer.phone2.isEmpty()) builderC += "\n" else builderC += " / "
                }
                if (customer.phone2.isNotEmpty()) {
                    if (customer.phone1.isEmpty()) builderC += "Telf: "
                    builderC += customer.phone2 + "\n"
                }
            }
            // Callers pass document.type != 'X'. When false only the NIF text is left out; the
            // newline after it is still written, so the line count is unchanged.
            if (showNif) {
                builderC += pad("", 1, 9)
                builderC += pad(
                    context.getString(R.string.ticket_label_nif) + ": " + customer.nif,
                    1,
                    39
                )
            }
            builderC += "\n"
            // Domicilio entrega
            val databaseHelper1 = DatabaseFacade.getInstance(context)
            // Looks up the delivery session for this customer and warehouse through the facade
            // instance, with its own open and close around findSession.
            databaseHelper1.open()
            val session = databaseHelper1.findSession(context, customer.id, warehouseId)
            databaseHelper1.close()
            // A session whose description is empty counts as no delivery address.
            if (session != null && !session.description.isEmpty()) {
                builderC += pad("ENTREGA: " + session.description, 1, 48) + "\n"
                // The nine leading spaces line the address up under the text after "ENTREGA: ",
                // which is nine characters long.
                builderC += pad(
                    "         " + session.address + " - Telf: " + session.phone,
                    1,
                    48
                )
                builderC += "\n"
                pageLength = 36
            } else pageLength = 38
            // Blank line that separates the client block from the column header.
            builderC += "\n"
            return builderC
        }

        /**
         * Two lines: column titles, then dash rules of exactly codeLength, nameLength, boxLength
         * and priceLength characters, matching the field widths of each detail row.
         */
        private fun buildColumnHeader(): String {
            val builderH = StringBuilder()
            builderH.append(pad("CÓDIGO", 0, codeLength))
            builderH.append(" ")
            builderH.append(pad("DENOMINACIÓN", 0, nameLength))
            builderH.append(" ")
            builderH.append(pad("CAJ", 0, boxLength))
            builderH.append(" ")
            builderH.append(pad("IMPORTE", 0, priceLength))
            builderH.append("\n")
            for (i in 0 until codeLength) builderH.append("-")
            builderH.append(" ")
            for (i in 0 until nameLength) builderH.append("-")
            builderH.append(" ")
            for (i in 0 until boxLength) builderH.append("-")
            builderH.append(" ")
            for (i in 0 until priceLength) builderH.append("-")
            builderH.append("\n")
            return builderH.toString()
        }

        /**
         * One line made of two 24-wide halves: the uppercased type label with the number, then the
         * date.
         */
        private fun buildDocumentHeader(document: Document): String {
            // customNumber is shown when it is non-null and non-empty; otherwise formattedCode is
            // used.
            val documentId = if (document.customNumber != null && !document.customNumber!!
                    .isEmpty()
            ) document.customNumber else document.formattedCode
            var block = ""
            block += pad(
                document.getTypeLabel(context).uppercase(Locale.getDefault()) + ": " + documentId,
                1,
                24
            )
            block += pad(
                context.getString(R.string.ticket_label_fecha) + ": " + DateUtils.formatNumericDate(
                    document.date,
                    false,
                    true,
                    true
                ), 2, 24
            ) + "\n"
            return block
        }

        /**
         * Footer for one sheet. Figures appear only when showDeal is true and count equals
         * contPaginas, meaning the last sheet; other sheets get blank lines in their place.
         * extraLines tracks the line breaks written, so the block always totals 12: it is padded
         * to 8 before the payment or page line and then topped up by 3.
         */
        private fun buildTotalsBlock(
            vat: Boolean,
            priceDecimals: Int,
            lines: List<TaxBreakdownLine>,
            document: Document,
            count: Int,
            contPaginas: Int,
            paymentType: PaymentMethod,
            showDeal: Boolean
        ): String {
            var block = ""
            var extraLines = 0
            // First footer line: discount and taxable base on the last sheet when amounts are
            // shown, otherwise an empty line.
            if (showDeal && count == contPaginas) {
                if (document.discountAmount != 0.0 && count == contPaginas) {
                    // "DTO:" 5 + space + percent 5 + "% " + amount 8 + three spaces = 24, the same
                    // width as the blank 24 in the else branch, so BASE IMPONIBLE always starts at
                    // column 24.
                    block += pad("DTO:", 1, 5) + " "
                    block += pad(
                        NumberFormatter.formatDecimal(
                            NumberFormatter.floatToBigDecimal(document.discountPercent),
                            priceDecimals,
                            false
                        ),
                        2,
                        5
                    )
                    block += "% "
                    block += pad(
                        NumberFormatter.formatDecimal(
                            NumberFormatter.doubleToBigDecimal(document.discountAmount),
                            priceDecimals,
                            false
                        ),
                        2,
                        8
                    )
                    block += "   "
                } else block += pad(" ", 1, 24)
                // 15 + 1 + 8 = 24, completing the 48-column line.
                block += pad("BASE IMPONIBLE:", 1, 15) + " "
                block += pad(
                    NumberFormatter.formatDecimal(
                        NumberFormatter.doubleToBigDecimal(document.netBase),
                        priceDecimals,
                        false
                    ),
                    2,
                    8
                )
                block += "\n"
            } else block += "\n"
            extraLines++
            block += "\n"
            extraLines++
            if (showDeal && count == contPaginas) {
                // VAT table headers and rules take 8+1+5+1+8+1+5+1+8+1+9 = 48 columns and add two
                // lines before the rows.
                block += pad("BASE IMP", 1, 8) + " "
                block += pad("IVA%", 1, 5) + " "
                block += pad("IMP.IVA", 1, 8) + " "
                block += pad("REC%", 1, 5) + " "
                block += pad("IMP.REC.", 1, 8) + " "
                block += pad("TOTAL", 0, 9)
                block += "\n"
                extraLines++
                block += pad("--------", 1, 8) + " "
                block += pad("-----", 1, 5) + " "
                block += pad("--------", 1, 8) + " "
                block += pad("-----", 1, 5) + " "
                block += pad("--------", 1, 8) + " "
                block += pad("---------", 0, 9)
                block += "\n"
                extraLines++
                if (vat) {
                    // At most three grade rows are printed and further TaxBreakdownLine are ignored.
                    // The document total goes only on the first row; other rows end after the REC
                    // column.
                    for (i in 0 until Math.min(lines.size, 3)) {
                        // Columns in header order: average under BASE IMP, weight under IVA%,
                        // points under IMP.IVA, threshold under REC% and bonus under IMP.REC.;
                        // percentages use 2 decimals and amounts use priceDecimals.
                        val gradeLine = lines[i]
                        block += pad(
                            NumberFormatter.formatDecimal(
                                gradeLine.average,
                                priceDecimals,
                                false
                            ), 2, 8
                        ) + " "
                        block += pad(
                            NumberFormatter.formatDecimal(
                                NumberFormatter.floatToBigDecimal(gradeLine.weight),
                                2,
                                true
                            ), 2, 5
                        ) + " "
                        block += pad(
                            NumberFormatter.formatDecimal(
                                gradeLine.points,
                                priceDecimals,
                                false
                            ), 2, 8
                        ) + " "
                        block += pad(
                            NumberFormatter.formatDecimal(
                                NumberFormatter.floatToBigDecimal(gradeLine.threshold),
                                2,
                                true
                            ), 2, 5
                        ) + " "
                        block += pad(
                            NumberFormatter.formatDecimal(
                                gradeLine.bonus,
                                priceDecimals,
                                false
                            ), 2, 8
                        ) + " "
                        if (i == 0) {
                            block += pad(
                                NumberFormatter.formatDoubleDecimal(
                                    document.totalAmount,
                                    priceDecimals,
                                    false
                                ), 2, 9
                            )
                            block += "\n"
                        } else block += "\n"
                        extraLines++
                    }
                } else {
                    // Without per-article VAT a single row is built from the document-level base,
                    // VAT, surcharge and total.
                    block += pad(
                        NumberFormatter.formatDecimal(
                            NumberFormatter.doubleToBigDecimal(document.netBase),
                            priceDecimals,
                            false
                        ), 2, 8
                    ) + " "
                    block += pad(
                        NumberFormatter.formatDecimal(
                            NumberFormatter.floatToBigDecimal(document.ivaPercent),
                            2,
                            true
                        ), 2, 5
                    ) + " "
                    block += pad(
                        NumberFormatter.formatDecimal(
                            NumberFormatter.doubleToBigDecimal(document.ivaAmount),
                            priceDecimals,
                            false
                        ), 2, 8
                    ) + " "
                    block += pad(
                        NumberFormatter.formatDecimal(
                            NumberFormatter.floatToBigDecimal(document.recargoPercent),
                            2,
                            true
                        ), 2, 5
                    ) + " "
                    block += pad(
                        NumberFormatter.formatDecimal(
                            NumberFormatter.doubleToBigDecimal(document.reAmount),
                            priceDecimals,
                            false
                        ), 2, 8
                    ) + " "
                    block += pad(
                        NumberFormatter.formatDecimal(
                            NumberFormatter.doubleToBigDecimal(document.totalAmount),
                            priceDecimals,
                            false
                        ), 2, 9
                    )
                    block += "\n"
                    extraLines++
                }
            } else {
                // Three blanks take the place of the header, the rule and one row, so the footer
                // height matches the priced case.
                block += "\n\n\n"
                extraLines += 3
            }
            // Pads to footerLength - 2 = 8 line breaks. Example: per-article VAT with 2 rows
            // reaches 6, so 2 blanks are added; with 3 rows it reaches 7 and 1 is added.
            for (i in extraLines until footerLength - 2) {
                block += "\n"
                extraLines++
            }
            // Last sheet: payment label and page number, 14 + 1 + 20 + 1 + 12 = 48; other sheets
            // show only the PAG counter in a 48-wide field.
            if (count == contPaginas) {
                block += pad("FORMA DE PAGO:", 1, 14)
                block += " "
                block += pad(paymentType.label, 1, 20)
                block += " "
                block += pad("PAG:" + count + "/" + contPaginas, 2, 12)
                block += '\n'
            } else {
                block += pad("PAG:" + count + "/" + contPaginas, 2, 48)
                block += '\n'
            }
            // extraLines is 8 here, so the range 9..11 adds 3 more breaks; with the payment or
            // page line that makes 12.
            for (i in (extraLines + 1)..(footerLength + 1)) {
                block += "\n"
                extraLines++
            }
            return block
        }

        /**
         * Checks whether the current sheet is full after a row was appended. If it holds at least
         * pageLength rows and more rows remain, it fills the detail area, appends a footer for
         * this sheet, advances the sheet number and writes the gap, document header, client block
         * and column header of the next sheet. Results go back in a Bundle under "ticket",
         * "contHojas" and "contDetallesHoja", which render reads after every call.
         */
        private fun paginate(
            base: String,
            total: Int,
            current: Int,
            sheets: Int,
            details: Int,
            paymentType: PaymentMethod,
            contPaginas: Int,
            priceDecimals: Int,
            document: Document,
            client: Client,
            lines: List<TaxBreakdownLine>,
            showDeal: Boolean
        ): Bundle {
            val settings = AppSettings.getInstance(context)
            var output = base
            var contDetalles = details
            var contHojas = sheets
            // total - current > 0 means a row is still to come. Example: with 20 lines a final
            // call with current 20 gives 0, so no break happens and render writes the last footer
            // itself.
            if (contDetalles >= pageLength && (total - current) > 0) {
                val innerBuilder = StringBuilder(output)
                // Inclusive range: with contDetalles equal to pageLength this adds one newline, so
                // each sheet's detail area is pageLength + 1 lines, the same as render's final
                // fill.
                for (i in contDetalles..pageLength) {
                    innerBuilder.append("\n");
                }
                val resultado0 = innerBuilder.toString();

                output = resultado0
                // contHojas is passed before it is increased, so the footer shows this sheet's own
                // number.
                val block = buildTotalsBlock(
                    settings.isVatPerArticle,
                    priceDecimals,
                    lines,
                    document,
                    contHojas,
                    contPaginas,
                    paymentType,
                    showDeal
                )
                output += block
                contHojas++
                val builder2 = StringBuilder(output)
                // 0..padding is inclusive, giving 5 newlines between sheets.
                for (i in 0..padding) {
                    builder2.append("\n");
                }
                val resultado1 = builder2.toString();

                output = resultado1
                val headerBuilder = StringBuilder(output)
                headerBuilder.append(buildDocumentHeader(document))
                output = headerBuilder.toString()
                // Called again for the new sheet, which also recomputes pageLength for it.
                val clientBlock = appendClientBlock(client, document.type != 'X', document.warehouseId)
                output += clientBlock
                output += buildColumnHeader()
                // No rows are on the new sheet yet; render counts the row it writes next.
                contDetalles = 0
            }
            val bundle = Bundle()
            bundle.putString("ticket", output)
            bundle.putInt("contHojas", contHojas)
            bundle.putInt("contDetallesHoja", contDetalles)
            return bundle
        }

        /**
         * Builds the whole ticket: decides which amounts to show, writes the first sheet's
         * headers, then writes up to three rows per document line, calling paginate after each.
         * The final sheet is filled and closed with its footer, then the text is reduced to ASCII.
         * With header 1 + client 7 + column header 2 + 39 detail lines + footer 12 a sheet comes
         * to 61 lines, and 1 + 9 + 2 + 37 + 12 gives the same with a delivery address.
         */
        fun render(): String {
            databaseHelper.open()
            val priceDecimals = document.getPaymentType(databaseHelper)

            val client = document.getStoredDocument(databaseHelper)
            var resultBuilder = StringBuilder()
            // showDeal controls the amount on each line's first row; showTotals, passed to
            // paginate and the footer, controls the totals block.
            var showDeal = this.showDeal
            var showTotals = showDeal
            // Only type 'A' documents with amounts on consult deliveryNotesValued: "precios" keeps
            // line amounts but hides totals, "no" hides both, and "cliente" hides both when the
            // client's valorarPrecios is 0 and only totals when it is 1. A null or other value
            // leaves both as passed in.
            if (showDeal && document.type == 'A') {
                val mostrarImportes = settings.deliveryNotesValued
                if (mostrarImportes != null) {
                    when (mostrarImportes) {
                        "precios" -> showTotals = false
                        "no" -> {
                            showDeal = false
                            showTotals = false
                        }
                        "cliente" -> if (client.valorarPrecios == 0) {
                            showDeal = false
                            showTotals = false
                        } else if (client.valorarPrecios == 1) showTotals = false
                    }
                }
            }
            resultBuilder.append(buildDocumentHeader(document))
            // Must run before contPaginas is computed, because it sets pageLength for the first
            // sheet.
            resultBuilder.append(appendClientBlock(client, document.type != 'X', document.warehouseId))

            // Detalle
            val lines = document.getLines(databaseHelper, false)
            // contDetalles counts rows on the current sheet; contLineas estimates rows for the
            // whole document at two per line plus one when a lot name is present.
            var contDetalles = 0
            var contLineas = 0
            for (line in lines) {
                contLineas += 2
                if (line.courseName != null && !line.courseName.isEmpty()) contLineas++
            }
            // Example: 20 lines, 5 of them with a lot, give 45 rows, and 45 / 38 rounds up to 2
            // sheets. With no lines contPaginas is 0, so the closing footer takes the non-last
            // branch and prints PAG:1/0 with no totals.
            val contPaginas = Math.ceil((contLineas.toFloat() / pageLength).toDouble()).toInt()
            var contHojas = 1
            resultBuilder.append(buildColumnHeader())
            for (i in lines.indices) {
                val line = lines[i]
                // Counts the line's first row: note in the code column, gradeCode in the name
                // column, firstTerm as boxes with companyQuantityDecimals, then the amount from
                // weight only when showDeal is true. type, looked up next, is the payment method
                // paginate hands to the footer.
                contDetalles++
                val type = databaseHelper.findSchedule(document.paymentTermId)

                // Código, denominación, cajas e importe
                resultBuilder.append(pad(line.note ?: "", 1, codeLength))
                resultBuilder.append(" ")
                resultBuilder.append(
                    pad(
                        line.gradeCode ?: "", 1, nameLength
                    )
                )
                resultBuilder.append(" ")
                resultBuilder.append(
                    pad(
                        NumberFormatter.formatDecimal(
                            NumberFormatter.floatToBigDecimal(line.firstTerm),
                            settings.companyQuantityDecimals,
                            true
                        ), 2, boxLength
                    )
                )
                resultBuilder.append(" ")
                if (showDeal) {
                    resultBuilder.append(
                        pad(
                            NumberFormatter.formatDecimal(
                                NumberFormatter.doubleToBigDecimal(line.weight),
                                priceDecimals,
                                false
                            ), 2, priceLength
                        )
                    )
                    // The newline is written in both branches, so hidden amounts never change the
                    // row count.
                    resultBuilder.append("\n")
                } else resultBuilder.append("\n")

                var ticket = resultBuilder.toString()
                // Passing i as current allows a break after the first row even on the last line,
                // because its second row is still pending.
                var bundle = paginate(
                    ticket,
                    lines.size,
                    i,
                    contHojas,
                    contDetalles,
                    type,
                    contPaginas,
                    priceDecimals,
                    document,
                    client,
                    this.lines,
                    showTotals
                )

                resultBuilder = StringBuilder(bundle.getString("ticket", ""))
                contHojas = bundle.getInt("contHojas", 0)
                // The + 1 counts the units-by-price row appended next.
                contDetalles = bundle.getInt("contDetallesHoja") + 1

                // Unidades x precio
                resultBuilder.append(pad("", 1, codeLength + 1))
                // Second row: 7 blank columns, thirdTerm as units in 6, "U. x ", unitPrice with 3
                // decimals in 6, then " E.", 27 characters in all.
                resultBuilder.append(
                    pad(
                        NumberFormatter.formatDecimal(
                            NumberFormatter.floatToBigDecimal(line.thirdTerm), settings.companyQuantityDecimals, true
                        ), 2, unitPriceLength
                    )
                )

                resultBuilder.append("U. x ")
                resultBuilder.append(
                    pad(
                        NumberFormatter.formatDecimal(
                            NumberFormatter.floatToBigDecimal(line.unitPrice), 3, false
                        ), 2, unitLength - 2
                    )
                )
                resultBuilder.append(" E.")
                resultBuilder.append("\n")

                ticket = resultBuilder.toString()
                // With a lot row still to print, current stays i so a break may still occur;
                // otherwise it is i + 1, which on the last line equals lines.size and blocks the
                // break, leaving the closing footer to render.
                bundle = paginate(
                    ticket,
                    lines.size,
                    if (line.courseName != null && !line.courseName.isEmpty()) i else i + 1,
                    contHojas,
                    contDetalles,
                    type,
                    contPaginas,
                    priceDecimals,
                    document,
                    client,
                    this.lines,
                    showTotals
                )

                resultBuilder = StringBuilder(bundle.getString("ticket", ""))
                contHojas = bundle.getInt("contHojas", 0)
                // No + 1 here; the lot branch passes contDetalles + 1 to paginate, and the next
                // line's first row is counted at the top of the loop.
                contDetalles = bundle.getInt("contDetallesHoja")

                // Lote y caducidad
                if (line.courseName != null && !line.courseName.isEmpty()) {
                    // Third row only when courseName is non-null and non-empty, matching the extra
                    // row counted in contLineas.
                    var expirationDate = ""
                    // A null date3 prints the info_no_valor string in place of a date.
                    if (line.date3 != null) expirationDate = DateUtils.formatNumericDate(
                        line.date3, false, true, true
                    )
                    else expirationDate = context.getString(R.string.info_no_valor)
                    val lotString = context.getString(R.string.tvDocLoteLabel) + ": " + line.courseName + " - Cad: " + expirationDate

                    resultBuilder.append(pad("", 1, codeLength + 1))
                    // Width 48 - 6 - 1 = 41 after the 7-column indent.
                    resultBuilder.append(
                        pad(
                            lotString, 1, 48 - codeLength - 1
                        )
                    )
                    resultBuilder.append("\n")

                    ticket = resultBuilder.toString()
                    // current is i + 1 because this is the line's last row, and the count passed
                    // includes the lot row just appended.
                    bundle = paginate(
                        ticket,
                        lines.size,
                        i + 1,
                        contHojas,
                        contDetalles + 1,
                        type,
                        contPaginas,
                        priceDecimals,
                        document,
                        client,
                        this.lines,
                        showTotals
                    )

                    resultBuilder = StringBuilder(bundle.getString("ticket", ""))
                    contHojas = bundle.getInt("contHojas", 0)
                    contDetalles = bundle.getInt("contDetallesHoja")
                }
            }

            // Llenamos con líneas vacías hasta completar la hoja
            for (i in contDetalles..pageLength) {
                // This loop adds pageLength - contDetalles + 1 newlines. Example: 30 rows with
                // pageLength 38 adds 9, giving the same 39-line detail area every sheet has.
                resultBuilder.append("\n");
            }

            val type = databaseHelper.findSchedule(document.paymentTermId)
            val vat = settings.isVatPerArticle
            // Closing footer for the final sheet; it prints totals and the payment label only if
            // contHojas equals the estimated contPaginas.
            resultBuilder.append(
                buildTotalsBlock(
                    vat, priceDecimals, this.lines, document, contHojas, contPaginas, type, showTotals
                )
            )
            // Four newline-space pairs end the ticket.
            for (i in 0 until padding) {
                resultBuilder.append("\n ")
            }
            // NFD splits accented letters into a base letter and a combining mark; the regex then
            // removes all non-ASCII characters, so "DENOMINACIÓN" prints as "DENOMINACION" and Ñ
            // becomes N, while symbols with no ASCII base letter disappear.
            val resultado = Normalizer.normalize(resultBuilder.toString(), Normalizer.Form.NFD)

            resultBuilder = StringBuilder(
                Regex("[^\\p{ASCII}]").replace(
                    resultado, ""
                )
            )

            // Closed only after every query, including those made inside paginate.
            databaseHelper.close()
            return resultBuilder.toString()
        }
    }

    /**
     * Construye el informe de ventas
     */
    private inner class SalesReportBuilder(
        context: Context, from: Calendar,
        to: Calendar
    ) {
        /**
         * Lists history entries for the configured representative between fromD and toD, one row
         * each under price-list headings, on 64-line pages. The range is kept in fields so
         * appendText can reprint the header after a page break.
         */
        private val fromD: Calendar
        private val toD: Calendar
        /**
         * Accumulated output; build clears it first, so each build starts empty.
         */
        private var buffer: String
        private val databaseHelper: DatabaseFacade
        private val settings: AppSettings
        private val contMaxLength = 50
        /**
         * After a break the counter restarts at breakLength = 6; a break writes doubleBreakLength
         * + breakLength = 8 newlines.
         */
        private val breakLength = 6
        private val doubleBreakLength = 2
        /**
         * Row widths: code 6, name 22, units 5, boxes 3 and amount 8, plus four spaces, make 48.
         */
        private val nameLength = 22
        private val unitsLength = 5
        private val codeLength = 6
        private val boxLength = 3
        private val totalLength = 8
        /**
         * Counts only newlines that pass through appendText; a page is full at 64.
         */
        private var contLines = 0

        init {
            fromD = from
            toD = to
            buffer = ""
            databaseHelper = DatabaseFacade.getInstance(context)
            settings = AppSettings.getInstance(context)
        }

        /**
         * Writes the header through appendText, so its lines are counted: company, title,
         * representative, date range and a blank line, then column titles and dashes. A
         * representative that is not found prints only the code.
         */
        private fun appendHeader(from: Calendar, to: Calendar) {
            val fromDate = DateUtils.formatNumericDate(from, false, true, true)
            val toDate = DateUtils.formatNumericDate(to, false, true, true)
            this.appendText(
                pad(
                    settings.companyName, 1, 48
                ) + "\n"
            )
            this.appendText(pad("INFORME DE VENTAS", 0, 48) + "\n")
            val representative = databaseHelper.getDetailById(
                settings.representative1
            )
            this.appendText(
                pad(
                    "REPRESENTANTE: " + settings.representative1 + " " + (if (representative != null) representative.name else ""),
                    1,
                    48
                ) + "\n"
            )
            this.appendText(
                pad(
                    "DESDE: $fromDate   HASTA: $toDate", 0, 48
                ) + "\n" + "\n"
            )
            this.appendText(pad("CÓDIGO", 0, codeLength) + " ")
            this.appendText(pad("DENOMINACIÓN", 0, nameLength) + " ")
            this.appendText(pad(" UND ", 0, unitsLength) + " ")
            this.appendText(pad("CAJ", 0, boxLength) + " ")
            this.appendText(pad("IMPORTE", 0, totalLength) + "\n")

            this.appendText(pad("------", 0, codeLength) + " ")
            this.appendText(pad("-----------------------", 0, nameLength) + " ")
            this.appendText(pad("-----", 0, unitsLength) + " ")
            this.appendText(pad("---", 0, boxLength) + " ")
            this.appendText(pad("--------", 0, totalLength) + "\n")
        }

        /**
         * Añadimos la cadena indicada como parámetro al buffer controlando el salto de línea.
         * Al cambiar de hoja se repite la cabecera del informe.
         *
         * @param text Cadena a añadir por partes
         */
        private fun appendText(text: String) {
            // If a page filled since the last call, break before appending; this path does not
            // reprint the header, unlike the check inside the loop below.
            if (contLines >= 64) {
                for (i in 0 until doubleBreakLength) {
                    buffer += "\n";
                }
                for (i in 0 until breakLength) {
                    buffer += "\n";
                }
                contLines = breakLength
            }
            // Text without a newline adds nothing to the count; a lone "\n" counts one.
            if (text == "\n" || !text.contains("\n")) {
                if (text == "\n") contLines++
                buffer += text
            } else {
                // Kotlin's Regex.split keeps leading and trailing empty pieces. Each empty piece
                // becomes one counted newline and each non-empty piece is appended as is, so
                // "ABC\n\n" splits into "ABC", "", "" and prints ABC plus two counted newlines.
                val linea = Regex("\\n").split(text, 0).toTypedArray()

                for ( subTexto in linea) {

                    if (subTexto.isEmpty()) {
                        buffer += "\n";
                        contLines++
                    } else buffer += subTexto

                    // Checked after every piece. The break writes 8 newlines, sets the counter to
                    // 6 and reprints the header, which itself goes through appendText and adds to
                    // the count.
                    if (contLines >= 64) {
                        for (i in 0 until doubleBreakLength) {
                            buffer += "\n";
                        }
                        for (i in 0 until breakLength) {
                            buffer += "\n";
                        }
                        contLines = breakLength
                        appendHeader(fromD, toD)
                    }
                    LogReporter.logInfo("PrintMatricialM2Tools", "Cont: $contLines")
                }
            }
        }

        /**
         * Resets the buffer and counter, opens the database, prints the header and one row per
         * history entry, then the print time and a fill to the page end. The counter starts at 6,
         * the same value a page break leaves.
         */
        fun build(): String {

            buffer = ""
            contLines = breakLength
            databaseHelper.open()

            // Entries are printed in the order listHistory returns them.
            val documents = databaseHelper.listHistory(
                fromD, toD, settings.representative1
            )

            appendHeader(fromD, toD)

            var tariffId = 0

            for ( document in documents) {

                // tariffId starts at 0, so a heading appears before the first entry unless its
                // priceListId is 0, and again whenever the id differs from the previous entry's.
                if (tariffId != document.priceListId) {
                    val priceList = databaseHelper.getPriceList(document.priceListId)
                    appendText(
                        pad(
                            "> TARIFA: " + priceList.label + " " + priceList.id,
                            1,
                            48
                        ) + "\n"
                    )
                    tariffId = document.priceListId
                }
                // A missing article prints "???" as its description.
                val iArticle = databaseHelper.getArticle(document.articuloAutonum)
                appendText(
                    pad(
                        document.code, 1, codeLength
                    ) + " "
                )
                appendText(
                    pad(
                        (if (iArticle != null) iArticle.description else "???"),
                        1,
                        nameLength
                    ) + " "
                )
                appendText(
                    pad(
                        NumberFormatter.formatDecimal(
                            NumberFormatter.floatToBigDecimal(document.units), settings.companyQuantityDecimals, true
                        ), 2, unitsLength
                    ) + " "
                )
                appendText(
                    pad(
                        NumberFormatter.formatDecimal(
                            NumberFormatter.floatToBigDecimal(document.boxes), settings.companyQuantityDecimals, true
                        ), 2, boxLength
                    ) + " "
                )

                // Net amount, less discountPercent when it is non-zero: gross 100, discount 10 and
                // 1.5 % give 88.65, while 0 leaves 90.
                var totalAmount = (document.grossAmount - document.discountAmount).toDouble()
                if (document.discountPercent != 0.0f) totalAmount *= 1 - document.discountPercent / 100.0
                // Formatted with companyPriceDecimals - 2 decimals; with 4 configured the amount
                // shows 2.
                appendText(
                    pad(
                        NumberFormatter.formatDecimal(
                            NumberFormatter.doubleToBigDecimal(totalAmount), settings.companyPriceDecimals - 2, false
                        ), 2, totalLength
                    ) + "\n"
                )
            }
            appendText(
                pad(
                    "\nImpreso: " + DateUtils.formatNumericDate(
                        Calendar.getInstance(), true, true, true
                    ), 1, 48
                ) + "\n"
            )
            if (contLines < 64) {
                for (i in contLines until 64) {
                    buffer += "\n";
                }
                for (i in 0..breakLength) {
                    buffer += "\n";
                }
            }
            // A trailing space ends the output before the same NFD and ASCII reduction the ticket
            // uses.
            buffer += " "
            buffer = Normalizer.normalize(buffer, Normalizer.Form.NFD)
            buffer = Regex("[^\\p{ASCII}]").replace(buffer, "")
            databaseHelper.close()
            return buffer
        }
    }

    /**
     * Construye el resumen de ventas diario
     */
    private inner class DailySummaryBuilder(
        private val context: Context,
        fechaDe: Calendar,
        fechaHasta: Calendar,
        filterChar: Char
    ) {
        /**
         * Prints the daily summary in fixed sections: headline, sales against target, collections
         * by format, visits, incidences, promotions, stock with pending collection, and a
         * signature line. It uses its own 64-line paging and never repeats a header after a break.
         */
        private val fromD: Calendar
        private val toD: Calendar
        /**
         * Set to an empty string at the start of build, before any append.
         */
        private var buffer: String? = null
        private val databaseHelper: DatabaseFacade
        private val settings: AppSettings
        /**
         * codeLength also serves as the page-break size here: a break writes breakLength +
         * codeLength = 8 newlines and the counter restarts at 6.
         */
        private val codeLength = 6
        private val breakLength = 2
        /**
         * Stays 0 and is passed as the period type to every date-range query.
         */
        private var periodType = 0
        private val filterChar: Char
        private var contLines = 0

        init {
            fromD = fechaDe
            toD = fechaHasta
            this.filterChar = filterChar
            databaseHelper = DatabaseFacade.getInstance(context)
            settings = AppSettings.getInstance(context)
        }

        /**
         * Añadimos la cadena indicada como parámetro al buffer controlando el salto de línea.
         * Cuando se reciben las cadenas cada "\n" se cuenta como línea a todos los efectos.
         *
         * @param text Cadena a añadir por partes
         */
        private fun appendText(text: String) {
            // Counts lines the same way as the sales report's appendText, with empty split pieces
            // becoming counted newlines, but a break here adds no header.
            if (contLines >= 64) {
                for (i in 0 until breakLength) {
                    buffer += "\n";
                }
                for (i in 0 until codeLength) {
                    buffer += "\n";
                }
                contLines = codeLength
            }
            if (text == "\n" || !text.contains("\n")) {
                if (text == "\n") contLines++
                buffer += text
            } else {
                val linea = Regex("\\n").split(text, 0).toTypedArray()

                for ( subTexto in linea) {

                    if (subTexto.isEmpty()) {
                        buffer += "\n";
                        contLines++
                    } else buffer += subTexto

                    if (contLines >= 64) {
                        for (i in 0 until breakLength) {
                            buffer += "\n";
                        }
                        for (i in 0 until codeLength) {
                            buffer += "\n";
                        }
                        contLines = codeLength
                    }
                    LogReporter.logInfo("PrintMatricialM2Tools", "Cont: $contLines")
                }
            }
        }

        /**
         * Sections follow in fixed order, all through appendText so the page counter sees every
         * newline; the database stays open for the whole build.
         */
        fun build(): String {

            databaseHelper.open()

            buffer = ""
            contLines = codeLength

            val representative = databaseHelper.getDetailById(settings.representative1)

            // firstDay is day 1 of toD's month at 00:00:00.000.
            val firstDay: Calendar = Calendar.getInstance()
            firstDay.clear()
            firstDay.set(toD.get(Calendar.YEAR), toD.get(Calendar.MONTH), toD.getActualMinimum(Calendar.DAY_OF_MONTH))
            firstDay.set(Calendar.HOUR_OF_DAY, toD.getMinimum(Calendar.HOUR_OF_DAY))
            firstDay.set(Calendar.MINUTE, toD.getMinimum(Calendar.MINUTE))
            firstDay.set(Calendar.SECOND, toD.getMinimum(Calendar.SECOND))
            firstDay.set(Calendar.MILLISECOND, toD.getMinimum(Calendar.MILLISECOND))

            // lastDay is toD's own date at 23:59:59.999, since getMaximum gives 23, 59, 59 and
            // 999. Example: toD on day 17 gives a month-to-date range from day 1 through the end
            // of day 17.
            val lastDay: Calendar = Calendar.getInstance()
            lastDay.clear()
            lastDay.set(toD.get(Calendar.YEAR), toD.get(Calendar.MONTH), toD.get(Calendar.DATE))
            lastDay.set(Calendar.HOUR_OF_DAY, toD.getMaximum(Calendar.HOUR_OF_DAY))
            lastDay.set(Calendar.MINUTE, toD.getMaximum(Calendar.MINUTE))
            lastDay.set(Calendar.SECOND, toD.getMaximum(Calendar.SECOND))
            lastDay.set(Calendar.MILLISECOND, toD.getMaximum(Calendar.MILLISECOND))

            // The two newlines become two empty split pieces, so a blank line follows the title
            // and the counter rises by 2.
            appendText(pad("RESUMEN DE VENTAS DIARIO", 0, 48) + "\n\n")
            appendText(pad(settings.companyName, 0, 48) + "\n")
            appendText(
                pad(
                    "REPRESENTANTE: " + settings.representative1 + " " + (if (representative != null) stripAccentsUpper(representative.name) else " "),
                    1,
                    48
                ) + "\n"
            )
            appendText(
                pad(
                    "------------------------------------------------", 0, 48
                ) + "\n"
            )
            // compareTo looks at the full instant, time included; only identical instants print a
            // single date.
            if (fromD.compareTo(toD) == 0) {
                appendText(
                    pad(
                        "VENTAS DEL " + DateUtils.formatNumericDate(
                            fromD, false, true, true
                        ), 0, 48
                    ) + "\n"
                )
            } else {
                appendText(
                    pad(
                        "VENTAS DEL " + DateUtils.formatNumericDate(
                            fromD, false, true, true
                        ) + " - " + DateUtils.formatNumericDate(toD, false, true, true),
                        0,
                        48
                    ) + "\n"
                )
            }
            appendText(
                pad(
                    "------------------------------------------------", 0, 48
                ) + "\n\n"
            )

            // Datos
            val documents = databaseHelper.listDocuments(
                "fecha", settings.documentsSort,
                filterChar, null, null,
                '*', fromD, toD, periodType, -1, false
            )

            // documents covers the chosen range and documentsMonth the month-to-date range, with
            // otherwise identical filters.
            val documentsMonth = databaseHelper.listDocuments(
                "fecha", settings.documentsSort,
                filterChar, null, null,
                '*', firstDay, lastDay, periodType, -1, false
            )

            // Ventas con y sin IVA
            var saleSum = 0.0
            // netBase sums give sales without VAT and totalAmount sums give sales with VAT, for
            // the period and for the month.
            var saleSumIva = 0.0
            for ( document in documents) {
                saleSum += document.netBase
                saleSumIva += document.totalAmount
            }
            var saleSumMonth = 0.0
            var saleSumIvaMonth = 0.0
            for ( document in documentsMonth) {
                saleSumMonth += document.netBase
                saleSumIvaMonth += document.totalAmount
            }

            // Objetivos

            val countDays = DateUtils.countBusinessDaysBetween(fromD, toD)
            // countDaysUntilToday comes from countBusinessDaysInMonth(toD), while countDays spans
            // fromD to toD.
            val countDaysUntilToday = DateUtils.countBusinessDaysInMonth(toD)

            // Both targets are representative.getTarget(toD) times a day count; with no
            // representative they stay 0.
            var objective = 0.0
            var objectiveAccumulated: Double
            if (representative != null) objective = countDays * representative.getTarget(toD)
            objectiveAccumulated = 0.0
            if (representative != null) objectiveAccumulated = representative.getTarget(toD) * countDaysUntilToday

            var objectiveDeviation = 0.0
            // Deviation as a percentage, left at 0 when the target is 0. Example: sales of 1100
            // against 1000 give 10, printed with 0 decimals as "10%".
            if (objective != 0.0) objectiveDeviation = (saleSum - objective) * 100 / objective
            var objectiveDeviationAccumulated = 0.0
            if (objectiveAccumulated != 0.0) objectiveDeviationAccumulated =
                (saleSumMonth - objectiveAccumulated) * 100 / objectiveAccumulated

            // Label column 22, a space, then two 12-wide figures with a space: 22 + 1 + 25 = 48.
            appendText(pad("", 1, 22) + " ")
            appendText(pad("   PERIODO     ACUMULADO ", 1, 25) + "\n")

            appendText(pad("", 1, 22) + " ")
            appendText(pad("------------ ------------", 1, 25) + "\n")

            appendText(
                pad(
                    "VENTAS REALIZADAS...:", 1, 22
                ) + " "
            )
            appendText(
                pad(
                    NumberFormatter.formatDoubleDecimal(
                        saleSum, 2, false
                    ), 2, 12
                ) + " "
            )
            appendText(
                pad(
                    NumberFormatter.formatDoubleDecimal(
                        saleSumMonth, 2, false
                    ), 2, 12
                ) + "\n"
            )

            appendText(
                pad(
                    "OBJETIVO PREVISTO...:", 1, 22
                ) + " "
            )
            appendText(
                pad(
                    NumberFormatter.formatDoubleDecimal(
                        objective.toDouble(), 2, false
                    ), 2, 12
                ) + " "
            )
            appendText(
                pad(
                    NumberFormatter.formatDoubleDecimal(
                        objectiveAccumulated, 2, false
                    ), 2, 12
                ) + "\n"
            )

            appendText(
                pad(
                    "DESVIACION OBJETIVO.:", 1, 22
                ) + " "
            )
            // Width 11 plus "% " keeps the same 13 columns as a 12-wide figure plus its space.
            appendText(
                pad(
                    NumberFormatter.formatDoubleDecimal(
                        objectiveDeviation, 0, false
                    ), 2, 11
                ) + "% "
            )
            appendText(
                pad(
                    NumberFormatter.formatDoubleDecimal(
                        objectiveDeviationAccumulated, 0, false
                    ), 2, 11
                ) + "%" + "\n\n"
            )

            appendText(
                pad(
                    "VENTAS CON IVA......:", 1, 22
                ) + " "
            )
            appendText(
                pad(
                    NumberFormatter.formatDoubleDecimal(
                        saleSumIva, 2, false
                    ), 2, 12
                ) + " "
            )
            appendText(
                pad(
                    NumberFormatter.formatDoubleDecimal(
                        saleSumIvaMonth, 2, false
                    ), 2, 12
                ) + "\n\n"
            )

            // Parte de cobros
            val formats = databaseHelper.listPoints()

            // For each entry from listPoints, the first column is sumTotals, the second is
            // sumRange plus sumAmounts with 2 as last argument, and the third their sum; all three
            // go into these totals. BigDecimal.add returns a new value, so starting all three from
            // the same ZERO does not link them.
            var totalFormatCollect = BigDecimal.ZERO
            var totalFormatRofe = totalFormatCollect
            var totalCollect = totalFormatCollect

            appendText(pad("* COBROS *", 0, 48) + "\n")
            appendText(
                pad(
                    " CONTADO  REPOSICIO   TOTAL  ", 2, 48
                ) + "\n"
            )
            appendText(
                pad(
                    "--------- --------- ---------", 2, 48
                ) + "\n"
            )

            // Every query here uses the same range, filter character and period type, differing
            // only by the entry's startChar.
            for ( format in formats) {
                val amountCollect = databaseHelper.sumTotals(
                    fromD, toD, format.startChar, filterChar, periodType
                )
                var amountRofe = databaseHelper.sumRange(
                    fromD, toD, format.startChar, filterChar, periodType
                )
                amountRofe = amountRofe.add(
                    databaseHelper.sumAmounts(
                        fromD, toD, format.startChar, filterChar, periodType, 2
                    )
                )
                val amountFormat = amountCollect.add(amountRofe)

                totalFormatCollect = totalFormatCollect.add(amountCollect)
                totalFormatRofe = totalFormatRofe.add(amountRofe)
                totalCollect = totalCollect.add(amountFormat)

                // The label is "COBRO " plus the stripped pattern, cut or dot-filled to 17, then
                // ":" makes 18. Example: "COBRO EFECTIVO" is 14 characters and gets 3 dots.
                var formatLabel = StringBuilder("COBRO " + stripAccentsUpper(format.pattern))
                if (formatLabel.length > 17) formatLabel = StringBuilder(
                    formatLabel.substring(
                        0, 17
                    )
                )
                else if (formatLabel.length < 17) {
                    for (i in formatLabel.length until 17) {
                        formatLabel.append(".")
                    }
                }
                formatLabel.append(":")
                appendText(pad(formatLabel.toString(), 1, 18) + " ")
                appendText(
                    pad(
                        NumberFormatter.formatDecimal(
                            amountCollect, 2, false
                        ), 2, 9
                    ) + " "
                )
                appendText(
                    pad(
                        NumberFormatter.formatDecimal(
                            amountRofe, 2, false
                        ), 2, 9
                    ) + " "
                )
                appendText(
                    pad(
                        NumberFormatter.formatDecimal(
                            amountFormat, 2, false
                        ), 2, 9
                    ) + "\n"
                )
            }

            // Sum for type 'A' over the range, printed in the first and third columns with 0.00 in
            // the second.
            val amount = databaseHelper.sumBetween(fromD, toD, 'A')

            appendText(
                pad(
                    "ALBARANES PEND...:", 1, 18
                ) + " "
            )
            appendText(
                pad(
                    NumberFormatter.formatDoubleDecimal(
                        amount, 2, false
                    ), 2, 9
                ) + " "
            )
            appendText(
                pad(
                    NumberFormatter.formatDoubleDecimal(
                        0.0, 2, false
                    ), 2, 9
                ) + " "
            )
            appendText(
                pad(
                    NumberFormatter.formatDoubleDecimal(
                        amount, 2, false
                    ), 2, 9
                ) + "\n"
            )

            // The pending amount joins the first-column and overall totals but not the second,
            // matching its printed row.
            totalFormatCollect = totalFormatCollect.add(NumberFormatter.doubleToBigDecimal(amount))
            totalCollect = totalCollect.add(NumberFormatter.doubleToBigDecimal(amount))
            appendText(pad("TOTAL............:", 1, 18) + " ")
            appendText(
                pad(
                    NumberFormatter.formatDecimal(
                        totalFormatCollect, 2, false
                    ), 2, 9
                ) + " "
            )
            appendText(
                pad(
                    NumberFormatter.formatDecimal(
                        totalFormatRofe, 2, false
                    ), 2, 9
                ) + " "
            )
            appendText(
                pad(
                    NumberFormatter.formatDecimal(
                        totalCollect, 2, false
                    ), 2, 9
                ) + "\n\n"
            )

            // Parte de visitas
            val days: MutableList<Calendar> = ArrayList<Calendar>()
            // Enumerates days from fromD, one step at a time keeping fromD's time of day, while
            // the instant is not after toD; with equal times of day both ends are included.
            val day = fromD.clone() as Calendar
            while (day.compareTo(toD) == -1 || day.compareTo(toD) == 0) {
                days.add(day.clone() as Calendar)
                day.add(Calendar.DATE, 1)
            }
            val events: MutableList<RouteVisitClient> = ArrayList<RouteVisitClient>()
            for ( dayVisit in days) {
                // Visits are gathered day by day; the planned count is the total number gathered.
                val routes = databaseHelper.listVisitsForDay(context, dayVisit)
                events.addAll(routes)
            }

            val plannedVisitsCount = events.size

            var completedVisitsCount = 0
            for ( route in events) {
                // A visit counts as completed when lastVisit is non-zero.
                if (route.lastVisit != 0L) completedVisitsCount++
            }
            var saleVisitsCount = 0

            // saleVisitsCount is the number of documents this query returns; it differs from the
            // earlier range query only in its last argument being true.
            val documentsSale = databaseHelper.listDocuments(
                "fecha", settings.documentsSort,
                filterChar, null, null,
                '*', fromD, toD, periodType, -1, true
            )

            for ( document in documentsSale) {
                saleVisitsCount++
            }

            // noSaleVisitsCount is the number of entries listNotNormalIncidences returns for the
            // range and deviceChannel.
            val documentsNoSale = databaseHelper.listNotNormalIncidences(
                fromD, toD, periodType, settings.deviceChannel, "fecha", "DESC"
            )
            val noSaleVisitsCount = documentsNoSale.size

            appendText(pad("* VISITAS *", 0, 48) + "\n")
            appendText(pad("VISITAS PROGRAMAD: ", 1, 18) + " ")
            appendText(pad(plannedVisitsCount.toString() + "", 2, 9) + "\n")

            appendText(pad("VISITAS REALIZADA: ", 1, 18) + " ")
            appendText(
                pad(
                    completedVisitsCount.toString() + "", 2, 9
                ) + "\n"
            )

            appendText(pad("VISITAS CON VENTA: ", 1, 18) + " ")
            appendText(pad(saleVisitsCount.toString() + "", 2, 9) + "\n")

            appendText(pad("VISITAS SIN VENTA: ", 1, 18) + " ")
            appendText(
                pad(
                    noSaleVisitsCount.toString() + "", 2, 9
                ) + "\n" + "\n"
            )


            // Parte de incidencias

            val incidenceTypes = Incidence.allTypes(context)

            // The section title prints only when incidence types exist and the '*' query finds at
            // least one event.
            if (incidenceTypes.size > 0) {
                val incidences = databaseHelper.listEvents(
                    null, null, '*', fromD, toD, periodType, settings.deviceChannel
                )
                if (incidences.size > 0) appendText(
                    pad(
                        "* INCIDENCIAS *", 0, 48
                    ) + "\n"
                )
            }

            // One query per type; a type with no events prints nothing, not even its heading.
            for ( incidenceType in incidenceTypes) {
                val incidences = databaseHelper.listEvents(
                    null, null, incidenceType.code, fromD, toD, periodType, settings.deviceChannel
                )
                if (incidences.size > 0) {
                    appendText(
                        pad(
                            "> " + stripAccentsUpper(incidenceType.label),
                            1,
                            48
                        ) + "\n"
                    )
                    for ( incidence in incidences) {
                        val document = incidence.findClient(databaseHelper)
                        // "COD." plus the code, cut or dot-filled to 11 and closed with ":".
                        // Example: code 123 gives "COD.123" plus 4 dots.
                        var label = StringBuilder("COD." + document.code)
                        if (label.length > 11) label = StringBuilder(label.substring(0, 11))
                        else if (label.length <= 11) for (i in label.length until 11) {
                            label.append(".")
                        }
                        label.append(":")
                        appendText(pad(label.toString(), 1, 12) + " ")
                        // The note fills the rest of the line: 12 + 1 + 35 = 48.
                        appendText(
                            pad(
                                stripAccentsUpper(incidence.note ?: ""),
                                1,
                                35
                            ) + "\n"
                        )
                    }
                }
            }
            appendText("\n")

            // Parte de promociones
            val promotionLines: MutableList<DocumentLine> = ArrayList<DocumentLine>()
            // Collects lines whose letter is 'X' from the documents of the chosen range.
            for ( document in documents) {
                val documentLines = document.getLines(databaseHelper, false)
                for ( line in documentLines) {
                    if (line.letter == 'X') promotionLines.add(line)
                }
            }
            if (promotionLines.size > 0) {
                appendText(
                    pad(
                        "* PROMOCIONES *", 0, 48
                    ) + "\n"
                )

                appendText(
                    pad(
                        "CLIENTE      ARTICULO               CANTIDAD",
                        1,
                        48
                    ) + "\n"
                )
                appendText(
                    pad(
                        "------------ ---------------------- --------",
                        1,
                        48
                    ) + "\n"
                )

                for ( line in promotionLines) {
                    val lineArticle = line.loadArticle(databaseHelper)
                    val document = line.resolveFormat(databaseHelper)
                    // customerCode stays 0 when the line has no resolvable document or customer,
                    // and the label is then "???" followed by 8 dots.
                    var customerCode = 0
                    val customer = document?.getStoredDocument(databaseHelper)
                    if (customer != null) customerCode = customer.seq
                    var label: StringBuilder = StringBuilder("???")
                    if (customerCode != 0) label = StringBuilder("COD." + customerCode)
                    if (label.length > 11) label = StringBuilder(label.substring(0, 11))
                    else if (label.length <= 11) for (i in label.length until 11) {
                        label.append(".")
                    }
                    label.append(":")
                    appendText(
                        pad(
                            label.toString(),
                            1,
                            12
                        ) + " "
                    )
                    appendText(
                        pad(
                            stripAccentsUpper(lineArticle.description),
                            1,
                            22
                        ) + " "
                    )
                    // Quantity from thirdTerm with 2 decimals; the row takes 12 + 1 + 22 + 1 + 8 =
                    // 44 columns.
                    appendText(
                        pad(
                            NumberFormatter.formatFloatDecimal(
                                line.thirdTerm, 2, true
                            ), 2, 8
                        ) + "\n"
                    )
                }
            }
            appendText("\n")


            // Parte de stock
            val stock = databaseHelper.getInfo(settings.defaultWarehouse).inventoryValue
            // Stock value of the default warehouse; together with the representative's pending
            // amount it forms the TOTAL line below.
            appendText(pad("STOCK ALMACEN......:", 1, 22) + " ")
            appendText(
                pad(
                    NumberFormatter.formatDoubleDecimal(stock, 2, false),
                    2,
                    12
                ) + "\n"
            )

            val amountCollectable = databaseHelper.sumCounts(settings.representative1)
            appendText(pad("PENDIENTE COBRO....:", 1, 22) + " ")
            appendText(
                pad(
                    NumberFormatter.formatDoubleDecimal(
                        amountCollectable, 2, false
                    ), 2, 12
                ) + "\n"
            )

            appendText(pad("TOTAL..............:", 1, 22) + " ")
            appendText(
                pad(
                    NumberFormatter.formatDoubleDecimal(
                        stock + amountCollectable, 2, false
                    ), 2, 12
                ) + "\n"
                        + "\n"
            )

            appendText(
                pad(
                    "Impreso: " + DateUtils.formatNumericDate(Calendar.getInstance(), true, true, true),
                    1,
                    48
                ) + "\n"
                        + "\n"
                        + "\n"
            )
            // "FIRMA: " in a 35-wide field is the last content before the fill.
            appendText(pad("FIRMA: ", 2, 35) + "\n")

            // Fills to 64, then adds codeLength + 1 = 7 newlines.
            if (contLines < 64) {
                for (i in contLines until 64) {
                    buffer += "\n";
                }
                for (i in 0..codeLength) {
                    buffer += "\n";
                }
            }
            // This builder skips the NFD and ASCII pass; accents are removed only where
            // stripAccentsUpper is applied.
            buffer += " "
            databaseHelper.close()
            // buffer was set to an empty string at the start of build, so it is non-null here.
            return buffer!!
        }
    }

    /**
     * Construye el texto a imprimir correspondiente a un cobro de un documento
     */
    private inner class ReceiptBuilder(context: Context, charge: CompletedCollection) {
        /**
         * Prints one collection: a title with the document reference, a client block when the
         * client resolves, the document's dates and amount when the document resolves, then the
         * amount collected, its date and the payment format. It uses 64-line paging like the other
         * reports but never repeats a header.
         */
        private val context: Context
        private val charge: CompletedCollection
        private val databaseHelper: DatabaseFacade
        private val settings: AppSettings
        private var buffer: String
        /**
         * As in the sales report, a break writes 8 newlines and restarts the counter at 6.
         */
        private val breakLength = 6
        private val doubleBreakLength = 2
        private var contLines = 0

        init {
            this.context = context
            this.charge = charge
            buffer = ""
            databaseHelper = DatabaseFacade.getInstance(context)
            settings = AppSettings.getInstance(context)
        }

        /**
         * Añadimos la cadena indicada como parámetro al buffer controlando el salto de línea.
         * Cuando se reciben las cadenas cada "\n" se cuenta como línea a todos los efectos.
         *
         * @param text Cadena a añadir por partes
         */
        private fun appendText(text: String) {
            // Same splitting rule as the other builders: each empty piece becomes a counted
            // newline and non-empty pieces are appended as is.
            if (contLines >= 64) {
                for (i in 0 until doubleBreakLength) {
                    buffer += "\n";
                }
                for (i in 0 until breakLength) {
                    buffer += "\n";
                }
                contLines = breakLength
            }
            if (text == "\n" || !text.contains("\n")) {
                if (text == "\n") contLines++
                buffer += text
            } else {

                val linea = Regex("\\n").split(text, 0).toTypedArray()

                for ( subTexto in linea) {
                    if (subTexto.isEmpty()) {
                        buffer += "\n";
                        contLines++
                    } else buffer += subTexto

                    if (contLines >= 64) {
                        for (i in 0 until doubleBreakLength) {
                            buffer += "\n";
                        }
                        for (i in 0 until breakLength) {
                            buffer += "\n";
                        }
                        contLines = breakLength
                    }
                    LogReporter.logInfo("PrintMatricialM2Tools", "Cont: $contLines")
                }
            }
        }

        /**
         * Runs top to bottom with the database open only while client, document and format are
         * resolved and printed, then pads the page and reduces the text to ASCII.
         */
        fun build(): String {
            contLines = breakLength
            buffer = ""
            databaseHelper.open()
            // Client and document are both resolved from the charge while the database is open.
            val client = charge.resolveProfile(databaseHelper)
            // document may be null; the title then uses the unknown-document string and the date
            // and amount lines are skipped.
            val document = charge.createPrintJob(databaseHelper)

            // Título del cobro
            appendText(
                pad(
                    ("- " + (if (document != null) String.format(
                        context.getString(R.string.format_cobro_factura_recibo),
                        document.pageCount
                    ) else context.getString(R.string.format_cobro_factura_recibo_desconocido)) +
                            " -").uppercase(Locale.getDefault()),
                    0,
                    48
                ) + "\n"
                        + "\n"
            )

            // Generar bloque de cliente
            if (client != null) {
                // Printed only when the client resolves; otherwise the receipt goes straight to
                // the collection block.
                appendText(
                    pad(
                        context.getString(R.string.label_cliente).uppercase(Locale.getDefault()),
                        1,
                        48
                    ) + "\n"
                )
                val clientCode = String.format(
                    context.getString(R.string.format_cliente_codigo),
                    client.code
                )
                // Null or empty label, brand and NIF fall back to info_sin_nombre, info_sin_marca
                // and "-".
                val clientName =
                    if (!client.label.isNullOrEmpty()) client.label else context.getString(R.string.info_sin_nombre)
                val clientBrand =
                    if (!client.brand.isNullOrEmpty()) client.brand else context.getString(R.string.info_sin_marca)
                val clientNif = if (!client.nif.isNullOrEmpty()) client.nif else "-"

                appendText(
                    pad(
                        "$clientName ($clientCode)",
                        1,
                        48
                    ) + "\n"
                )
                appendText(
                    pad(
                        clientBrand,
                        1,
                        48
                    ) + "\n"
                )
                appendText(
                    pad(
                        clientNif,
                        1,
                        48
                    ) + "\n\n"
                )
            }

            // Generar bloque de cobro

            appendText(
                pad(
                    context.getString(R.string.label_cobro).uppercase(Locale.getDefault()),
                    1,
                    24
                ) + "\n"
            )
            if (document != null) {

                // Label and value share one line as two 24-wide fields, with the newline after the
                // value.
                appendText(
                    pad(
                        context.getString(R.string.tvCobroFechaEmisionLabel) + ": ",
                        1,
                        24
                    )
                )
                appendText(
                    pad(
                        DateUtils.formatNumericDate(
                            document.getStartDate(), false, true, true
                        ), 2, 24
                    ) + "\n"
                )
                appendText(
                    pad(
                        context.getString(R.string.tvCobroFechaVencimientoLabel) + ": ",
                        1,
                        24
                    )
                )
                appendText(
                    pad(
                        DateUtils.formatNumericDate(
                            document.getEndDate(), false, true, true
                        ), 2, 24
                    ) + "\n"
                )

                appendText(
                    pad(
                        context.getString(R.string.tvCobroImporteLabel) + ": ",
                        1,
                        24
                    )
                )
                // Document amount from getWeight with companyPriceDecimals, placed into the
                // currency format string.
                appendText(
                    pad(
                        String.format(
                            context.getString(R.string.format_impresion_matrix_moneda),
                            NumberFormatter.formatDoubleDecimal(
                                document.getWeight(), settings.companyPriceDecimals, false
                            )
                        ),
                        2,
                        24
                    ) + "\n"
                )
            }

            // Imprimir importe cobrado y forma de pago
            appendText(
                pad(
                    context.getString(R.string.tvCobroTotalCobradoLabel) + ": ",
                    1,
                    24
                )
            )
            // The collected amount comes from charge.getOffset, formatted the same way.
            appendText(
                pad(
                    String.format(
                        context.getString(R.string.format_impresion_matrix_moneda),
                        NumberFormatter.formatDoubleDecimal(
                            charge.getOffset(), settings.companyPriceDecimals, false
                        )
                    ),
                    2,
                    24
                ) + "\n"
            )

            appendText(
                pad(
                    context.getString(R.string.tvCobroFechaCobradoLabel) + ": ",
                    1,
                    24
                )
            )
            appendText(
                pad(
                    DateUtils.formatNumericDate(charge.getDate(), false, true, true),
                    2,
                    24
                ) + "\n"
            )

            val format = charge.findFormat(databaseHelper)
            // The format line is written only when findFormat returns one, and its value ends
            // without a newline; the fill below starts the following line.
            if (format != null) {
                val chargeDef = format.pattern
                appendText(
                    pad(
                        context.getString(R.string.tvCobroFormaCobroLabel) + ": ",
                        1,
                        24
                    )
                )
                appendText(pad(chargeDef, 2, 24))
            }

            // Closed before padding, which needs no queries.
            databaseHelper.close()

            // Fills to 64, then adds breakLength + 1 = 7. Example: a counter at 20 gives 44 + 7 =
            // 51 newlines.
            if (contLines < 64) {
                for (i in contLines until 64) {
                    buffer += "\n";
                }
                for (i in 0..breakLength) {
                    buffer += "\n";
                }
            }
            buffer += " "
            // Same NFD and ASCII reduction as the ticket, applied after the closing space.
            buffer = Normalizer.normalize(buffer, Normalizer.Form.NFD)
            buffer = Regex("[^\\p{ASCII}]").replace(buffer, "")
            return buffer
        }
    }
}
