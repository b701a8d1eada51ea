/*
 * Builds the rows of a service report's material table inside an activity, either on screen or in
 * a PDF layout, and then lines up the header columns with the first data row. `execute` shows the
 * loader and starts a background coroutine. `doInBackground` adds a hidden header row and reads
 * the service lines from the local database. It then hands each line back to the main thread,
 * where `addRow` picks one of four renderers (`addLineaRow`, `addLineaCompacta`,
 * `addLineaConDetalles`, `addLineaDetallada`) from the grouping setting and the client.
 * `finishLoad` posts `alignColumns`, which copies column widths, hides the loader and tells the
 * optional handler that loading ended. All renderers share `db`, `ajustes`, `decimales` and the
 * `rowCount` stripe counter, and they expect `addRow` to have opened `db` before they run.
 */
package app.work.task

import android.os.Build
import android.os.Handler
import android.text.Html
import android.util.TypedValue
import android.view.View
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import app.database.LocalDatabase
import app.jobs.ServiceReport
import app.jobs.ServiceMaterial
import app.prefs.AppSettings
import app.util.DateUtils
import app.util.LocaleUtils
import app.util.NumberFormatter
import es.brasalor.mobile.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.math.BigDecimal
import java.util.Locale
import app.clients.Client

/**
 * Tarea que carga las tablas de materiales para mostrar partes de trabajo.
 */
class TablaLineasTask(
    private val handler: Handler?,
    private val activity: AppCompatActivity,
    private val servicioParte: ServiceReport,
    private val mostrarPrecios: Boolean,
    private val modoPdf: Boolean
) {

    /**
     * Single shared database object that is never left open. `init`, `doInBackground` and `addRow`
     * each open and close it around their own reads. The private renderers call `db.getMatch`,
     * `listMeasures` and `getTaxRate` without opening it, so they only work when reached through
     * `addRow`, which opens the database before dispatching and closes it afterwards.
     */
    private val db = LocalDatabase.getInstance(activity)
    /**
     * Settings read on every row: the sync program, the VAT treatment, the grouping mode, price
     * and quantity decimals, the size description and the zero-discount flag. None of them are
     * cached, so a settings change made during a load can take effect partway through the table.
     */
    private val ajustes = AppSettings.getInstance(activity)
    /**
     * Client of the report, loaded once in `init`. Only its `formatoDocDetlin` is read, by
     * `addRow`, when the grouping setting is "cliente": 1 selects the vertical renderer, 0 the
     * horizontal ones, and any other value falls back to `addLineaRow`.
     */
    private var cliente: Client
    /**
     * Decimal places from the report. Every total is printed with this scale, and every IVA or
     * surcharge amount is rounded to it before being added. Unit prices are printed with
     * `companyPriceDecimals` instead, so a price and its fee can show different scales.
     */
    private var decimales = 0
    /**
     * Counts `addRow` calls, including the header call, and is raised only at the end of `addRow`.
     * Every row a renderer builds in one call therefore reads the same value, so striping is per
     * service line, not per visual row. Example: the header at 0 is plain, line one at 1 is shaded
     * together with all its measure rows, and line two at 2 is plain.
     */
    private var rowCount = 0

    /**
     * Runs at construction, before any load, and opens the database just long enough to read the
     * client and the decimals. Both stay fixed for the task's life, so a report whose decimals
     * change needs a new task instance to show the new scale.
     */
    init {
        db.open()
        cliente = servicioParte.getRecord(db)
        decimales = servicioParte.getDecimals(db)
        db.close()
    }

    /**
     * Añade una linea de servicio en una sola fila.
     * @param linea Linea de servicio a mostrar.
     * @param isArticleDetailed Flag que recoge si el informe del artículo es detallado o no
     */
    private fun addLineaRow(linea: ServiceMaterial, isArticleDetailed: Boolean) {
        // The name cell is built in three steps: the description, or the no-name placeholder when
        // it is null or empty; then a "[code] " prefix when an article code exists; then the
        // colour in brackets. Example: code A10, description Tornillo, colour ROJO gives "[A10]
        // Tornillo (Rojo)".
        var nombreLinea: String
        var sinCantidad = false
        // A line with no article code and zero quantity is a text-only line. Its quantity, price
        // and total cells are blanked further down, while the discount cell is still handled. A
        // line with a code but zero quantity is not text-only and still shows its numbers.
        if (linea.articleCode == null && linea.quantity == 0f) {
            sinCantidad = true
        }
        // Every row goes into `tblParteDetalles`, the same table whose first child `finishLoad`
        // measures. The header row added by `addRow(null)` is therefore always child 0.
        val tableDetalles = activity.findViewById<TableLayout>(R.id.tblParteDetalles)

        //Apply the proper layout based on context
        var resLayout = R.layout.tablerow_linea_servicio_parte
        // The PDF layout must expose the same view ids as the screen layout, because the
        // `findViewById` casts below assume each one exists in either layout.
        if (modoPdf) resLayout = R.layout.tablerow_linea_servicio_parte_pdf

        // Inflating with the table as parent but without attaching gives the row the table's
        // layout params. The row is attached only after all its cells are filled.
        val newRow = activity.layoutInflater.inflate(resLayout, tableDetalles, false) as TableRow
        // Odd `rowCount` values shade the row, using light blue for PDF and the tertiary container
        // colour on screen. Even rows keep the layout's background.
        if (rowCount % 2 == 1) {
            if (modoPdf) newRow.setBackgroundColor(ContextCompat.getColor(activity, R.color.light_blue)) //PDF
            else newRow.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundContainerTerciary))
        }
        //Column views of the new Row
        val tvArticulo = newRow.findViewById(R.id.tvItemParteArticulo) as TextView
        val tvCantidad = newRow.findViewById(R.id.tvItemParteCantidad) as TextView
        val tvPrecio = newRow.findViewById(R.id.tvItemPartePrecio) as TextView
        val tvDto = newRow.findViewById(R.id.tvItemParteDto) as TextView
        val tvTotal = newRow.findViewById(R.id.tvItemParteTotal) as TextView
        // `getDimension` already returns pixels, so passing `COMPLEX_UNIT_PX` applies the PDF text
        // size once instead of scaling it a second time by density.
        if (modoPdf) {
            tvArticulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
            tvCantidad.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
            tvPrecio.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
            tvDto.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
            tvTotal.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
        }
        // A null or empty description falls back to the `info_sin_nombre` string, so the name cell
        // is never left empty.
        if (linea.description != null && linea.description!!.isNotEmpty()) nombreLinea = linea.description!!
        else nombreLinea = activity.getString(R.string.info_sin_nombre)
        // Lines without an article code skip the bracketed prefix entirely; no empty "[]" is
        // printed.
        if (linea.articleCode != null) nombreLinea = "[${linea.articleCode}] $nombreLinea"
        //Color detallado
        var color = ""
        val codColor = linea.color
        // The colour lookup is skipped when the sync program equals the auxiliary-server program
        // string. A colour code that is null, empty or exactly three spaces also counts as no
        // colour.
        if (ajustes.syncProgram != activity.getString(R.string.PROGRAMA_SERVER_AUXILIAR) && codColor != null) {
            if (codColor.isNotEmpty() && codColor != "   ") {
                // `getMatch` reads the database with the line's article id and colour code. It
                // depends on the database that `addRow` opened before calling this method.
                val colorArticulo = db.getMatch(linea.articleId, codColor)
                color = colorArticulo.description
                // Capitalises only the first character and lowercases the rest in the default
                // locale. Example: "ROJO" becomes "Rojo" and "azul MARINO" becomes "Azul marino".
                color = color.substring(0, 1).uppercase(Locale.getDefault()) + color.substring(1).lowercase(
                    Locale.getDefault()
                )
                nombreLinea = "$nombreLinea ($color)"
            }
        }
        // The name is parsed as HTML, so angle brackets or ampersands in a description or colour
        // are read as markup rather than shown literally.
        tvArticulo.text = Html.fromHtml(nombreLinea)
        // Numbers are filled only for lines with a quantity. Within that, the VAT treatment
        // "total" prints stored values directly, and any other treatment adds IVA and surcharge on
        // top of them.
        if (!sinCantidad) {
            //Formato con medidas detalladas
            val medidasDetalladas = linea.listMeasures(db, false)
            //Si el tipo de IVA es con IVA entonces no es necesario incluir la información de TAX_RATE
            if (ajustes.docVatTreatment == "total") {
                //Real prices
                if (isArticleDetailed && medidasDetalladas.size > 0) { //Intervalo precios medidas detalladas
                    // Scans the measure prices for the lowest and highest, with the first measure
                    // seeding both. Example: prices 8.5, 10 and 7 give 7 and 10, which are printed
                    // through `format_importe_intervalo`. If every measure costs 10, only a single
                    // 10 is printed.
                    var precioMenor = 0f
                    var precioMayor = 0f
                    for (i in medidasDetalladas.indices) {
                        val medida = medidasDetalladas[i]
                        if (i == 0) {
                            precioMenor = medida.price
                            precioMayor = precioMenor
                        } else {
                            if (medida.price < precioMenor) precioMenor = medida.price
                            if (medida.price > precioMayor) precioMayor = medida.price
                        }
                    }
                    // Compares the float bounds directly. A range is printed only when the two
                    // differ; otherwise the single price is shown.
                    if (precioMenor != precioMayor) { //Intervalo
                        tvPrecio.text = String.format(
                            LocaleUtils.locale(),
                            activity.getString(R.string.format_importe_intervalo),
                            NumberFormatter.formatFloatDecimal(
                                precioMenor,
                                ajustes.companyPriceDecimals,
                                false
                            ),
                            NumberFormatter.formatFloatDecimal(
                                precioMayor,
                                ajustes.companyPriceDecimals,
                                false
                            )
                        )
                    } else { //Mismo precio
                        tvPrecio.text = NumberFormatter.formatFloatDecimal(
                            precioMenor,
                            ajustes.companyPriceDecimals,
                            false
                        )
                    }
                } else { //Normal
                    // Without detailed measures, or when the article is not size-priced, the
                    // stored line price is shown as is.
                    tvPrecio.text = NumberFormatter.formatFloatDecimal(
                        linea.price,
                        ajustes.companyPriceDecimals,
                        false
                    )
                }
                // Quantity uses the company quantity decimals with the third formatter argument
                // set to true. Price and total calls pass false.
                tvCantidad.text = NumberFormatter.formatFloatDecimal(
                    linea.quantity,
                    ajustes.companyQuantityDecimals,
                    true
                )
                // The total is the stored `linea.total` printed with `decimales`. It is not
                // recomputed from price times quantity, so it shows whatever the stored line
                // holds.
                tvTotal.text = NumberFormatter.formatDoubleDecimal(linea.total, decimales, false)
            } else {
                //Prices with Tax Rate
                val percent = NumberFormatter.floatToBigDecimal(linea.ivaPercent)
                // The IVA and surcharge percentages are converted once per line and reused for
                // every measure, for the price and for the total in this branch.
                val surcharge = NumberFormatter.floatToBigDecimal(linea.surchargePercent)
                // In the range case `val1` ends as the lowest taxed price and `val2` as the
                // highest. `val2` is then reused for the single-price case and again for the taxed
                // total.
                var val1 = BigDecimal.ZERO
                var val2 = BigDecimal.ZERO
                // Each measure price gets its own fees before the comparison, so the printed range
                // is between taxed prices, not taxed bounds of untaxed prices.
                if (isArticleDetailed && medidasDetalladas.size > 0) { //Intervalo precios medidas detalladas
                    for (i in medidasDetalladas.indices) {
                        val medida = medidasDetalladas[i]
                        val detailPrice = NumberFormatter.floatToBigDecimal(medida.price)
                        // The tax rate is read again for every measure. Its `minGrade` and
                        // `maxGrade` decide which of the two fees apply.
                        val tax = servicioParte.getTaxRate(db)
                        var detailPriceTax = detailPrice
                        // When `minGrade` is above zero, `ivaPercent` over 100 is applied.
                        // Example: a 21 percent rate gives 0.2100000000, the quotient being held
                        // to ten decimal places with the formatter's rounding mode.
                        if (tax.minGrade > 0) { //Discount
                            val feePercent = percent.divide(
                                NumberFormatter.intToBigDecimal(100),
                                10,
                                NumberFormatter.roundingMode
                            )
                            // The fee is rounded to `decimales` before being added. Example: a
                            // price of 3.33 at 21 percent gives 0.6993, which becomes 0.70 with
                            // two decimals under half-up rounding.
                            val feeValue = detailPrice.multiply(feePercent).setScale(
                                decimales,
                                NumberFormatter.roundingMode
                            )
                            detailPriceTax = detailPriceTax.add(feeValue)
                        }
                        // The surcharge is also computed on the untaxed `detailPrice`, not on the
                        // price that already includes IVA. Example: 10 with 21 percent and 5.2
                        // percent gives 10 + 2.10 + 0.52 = 12.62.
                        if (tax.maxGrade > 0) { //Surcharge
                            val feePercent = surcharge.divide(
                                NumberFormatter.intToBigDecimal(100),
                                10,
                                NumberFormatter.roundingMode
                            )
                            val feeValue = detailPrice.multiply(feePercent).setScale(
                                decimales,
                                NumberFormatter.roundingMode
                            )
                            detailPriceTax = detailPriceTax.add(feeValue)
                        }
                        // `compareTo` ignores scale, unlike `equals`, so 12.1 and 12.10 count as
                        // the same price and do not produce a range.
                        if (i == 0) {
                            val1 = detailPriceTax
                            val2 = detailPriceTax
                        } else {
                            if (detailPriceTax.compareTo(val1) == -1) val1 = detailPriceTax
                            if (detailPriceTax.compareTo(val2) == 1) val2 = detailPriceTax
                        }
                    }
                    // A range is printed only when the lowest and highest taxed prices differ.
                    // Otherwise the single taxed price is shown.
                    if (val1.compareTo(val2) != 0) { //Intervalo
                        tvPrecio.text = String.format(
                            LocaleUtils.locale(),
                            activity.getString(R.string.format_importe_intervalo),
                            NumberFormatter.formatDecimal(
                                val1,
                                ajustes.companyPriceDecimals,
                                false
                            ),
                            NumberFormatter.formatDecimal(val2, ajustes.companyPriceDecimals, false)
                        )
                    } else { //Mismo precio
                        tvPrecio.text = NumberFormatter.formatDecimal(
                            val1,
                            ajustes.companyPriceDecimals,
                            false
                        )
                    }
                } else { //Normal
                    // `precioBase` keeps the untaxed price while `val2` accumulates, so both fees
                    // are computed on the base and never on each other.
                    val2 = NumberFormatter.floatToBigDecimal(linea.price)
                    val precioBase = val2
                    val tax = servicioParte.getTaxRate(db)
                    if (tax.minGrade > 0) { //Discount
                        val feePercent = percent.divide(
                            NumberFormatter.intToBigDecimal(100),
                            10,
                            NumberFormatter.roundingMode
                        )
                        val feeValue = precioBase.multiply(feePercent).setScale(
                            decimales,
                            NumberFormatter.roundingMode
                        )
                        val2 = val2.add(feeValue)
                    }
                    if (tax.maxGrade > 0) { //Surcharge
                        val feePercent = surcharge.divide(
                            NumberFormatter.intToBigDecimal(100),
                            10,
                            NumberFormatter.roundingMode
                        )
                        val feeValue = precioBase.multiply(feePercent).setScale(
                            decimales,
                            NumberFormatter.roundingMode
                        )
                        val2 = val2.add(feeValue)
                    }
                    tvPrecio.text = NumberFormatter.formatDecimal(
                        val2,
                        ajustes.companyPriceDecimals,
                        false
                    )
                }
                //Final price (Total)
                val2 = NumberFormatter.doubleToBigDecimal(linea.total)
                // The stored total goes through the same fee steps as the price. Example: a total
                // of 20.00 with 21 and 5.2 percent becomes 20.00 + 4.20 + 1.04 = 25.24.
                val totalBase = val2
                val tax = servicioParte.getTaxRate(db)
                if (tax.minGrade > 0) { //Discount
                    val feePercent = percent.divide(
                        NumberFormatter.intToBigDecimal(100),
                        10,
                        NumberFormatter.roundingMode
                    )
                    val feeValue = totalBase.multiply(feePercent).setScale(
                        decimales,
                        NumberFormatter.roundingMode
                    )
                    val2 = val2.add(feeValue)
                }
                if (tax.maxGrade > 0) { //Surcharge
                    val feePercent = surcharge.divide(
                        NumberFormatter.intToBigDecimal(100),
                        10,
                        NumberFormatter.roundingMode
                    )
                    val feeValue = totalBase.multiply(feePercent).setScale(
                        decimales,
                        NumberFormatter.roundingMode
                    )
                    val2 = val2.add(feeValue)
                }
                // In this branch the quantity is set after the price and total, but it uses the
                // same format as in the "total" branch.
                tvCantidad.text = NumberFormatter.formatFloatDecimal(
                    linea.quantity,
                    ajustes.companyQuantityDecimals,
                    true
                )
                // The taxed total is printed with the report's `decimales`, the same scale the
                // fees were rounded to.
                tvTotal.text = NumberFormatter.formatDecimal(val2, decimales, false)
            }
        } else {
            // Text-only lines get empty numeric cells, so they keep their column slots without any
            // values.
            tvCantidad.text = ""
            tvPrecio.text = ""
            tvTotal.text = ""
        }
        // When prices are hidden, price, discount and total are set to GONE so they take no width.
        // The discount text is then left as the layout had it.
        if (!mostrarPrecios) {
            tvPrecio.visibility = View.GONE
            tvDto.visibility = View.GONE
            tvTotal.visibility = View.GONE
        } else {
            // The condition reduces to `isDocZeroDiscount` or a non-zero discount. Example: with
            // the zero-discount flag off, a 0 percent line gets an empty cell, while 5 percent
            // prints through `valor_porcentaje`. With the flag on, 0 percent is printed too.
            if (ajustes.isDocZeroDiscount || !ajustes.isDocZeroDiscount && linea.discountPercent != 0f) { //Descuentos/Recargo
                //Descuento/recargo general
                tvDto.text = String.format(
                    LocaleUtils.locale(),
                    activity.getString(R.string.valor_porcentaje),
                    NumberFormatter.formatFloatDecimal(
                        linea.discountPercent,
                        ajustes.companyPriceDecimals,
                        true
                    )
                )
                // The discount column is forced visible whenever a value is printed, whatever the
                // layout set.
                tvDto.visibility = View.VISIBLE
            } else tvDto.text = ""
        }

        //Row settings
        tableDetalles.addView(newRow)
        // Every row is registered with the activity, so a long press on any line row opens the
        // activity's context menu.
        activity.registerForContextMenu(newRow)
    }

    /**
     * Añade una linea de servicio con sus medidas resumidas en la misma fila (pdf compactos).
     * @param linea Linea de servicio a mostrar.
     */
    private fun addLineaCompacta(linea: ServiceMaterial) {
        // Everything about the line goes into one HTML string shown in the article cell: the name,
        // the colour after " · ", the measures, the lot and the observation, each extra part
        // starting on its own line.
        var nombreLinea: String
        if (linea.description != null && linea.description!!.isNotEmpty()) nombreLinea = linea.description!!
        else nombreLinea = activity.getString(R.string.info_sin_nombre)
        if (linea.articleCode != null) nombreLinea = "[${linea.articleCode}] $nombreLinea"
        val fila = StringBuilder(nombreLinea)
        var sinCantidad = false
        // Same text-only rule as in `addLineaRow`: no code and zero quantity means blank numeric
        // cells.
        if (linea.articleCode == null && linea.quantity == 0f) {
            sinCantidad = true
        }
        //Color
        var color = ""
        val codColor = linea.color
        // The colour lookup follows the same skip rules as the other renderers. The capitalised
        // colour is appended with " · " instead of brackets.
        if (ajustes.syncProgram != activity.getString(R.string.PROGRAMA_SERVER_AUXILIAR) && codColor != null) {
            if (codColor.isNotEmpty() && codColor != "   ") {
                val colorArticulo = db.getMatch(linea.articleId, codColor)
                color = colorArticulo.description
                color = color.substring(0, 1).uppercase(Locale.getDefault()) + color.substring(1).lowercase(
                    Locale.getDefault()
                )
                fila.append(" · $color")
            }
        }
        val tableDetalles = activity.findViewById<TableLayout>(R.id.tblParteDetalles)

        //Apply the proper layout based on context
        var resLayout = R.layout.tablerow_linea_servicio_parte
        if (modoPdf) resLayout = R.layout.tablerow_linea_servicio_parte_pdf
        // Measures are read once here and summarised inside the name cell instead of getting rows
        // of their own.
        val medidasDetalladas = linea.listMeasures(db, false)
        val newRow = activity.layoutInflater.inflate(resLayout, tableDetalles, false) as TableRow
        if (rowCount % 2 == 1) {
            if (modoPdf) newRow.setBackgroundColor(ContextCompat.getColor(activity, R.color.light_blue)) //PDF
            else newRow.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundContainerTerciary))
        }
        //Column views of the new Row
        val tvArticulo = newRow.findViewById(R.id.tvItemParteArticulo) as TextView
        val tvCantidad = newRow.findViewById(R.id.tvItemParteCantidad) as TextView
        val tvPrecio = newRow.findViewById(R.id.tvItemPartePrecio) as TextView
        val tvDto = newRow.findViewById(R.id.tvItemParteDto) as TextView
        val tvTotal = newRow.findViewById(R.id.tvItemParteTotal) as TextView
        if (modoPdf) {
            tvArticulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
            tvCantidad.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
            tvPrecio.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
            tvDto.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
            tvTotal.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
        }
        //Formato con medidas detalladas
        if (medidasDetalladas.size > 0) {
            // The line break and italic opener are added only for lines with a quantity. On a
            // text-only line the measures follow the name directly.
            if (!sinCantidad) {
                //Ponemos el indicador de detalle de medidas
                fila.append("<br/>· <i>")
            }
            // Only measures with a non-zero quantity are written, each as the size description,
            // the label, a colon and the quantity. A " | " separator follows each one unless it
            // sits at the last index.
            for (i in medidasDetalladas.indices) {
                val medida = medidasDetalladas[i]
                if (medida.quantity != 0f) {
                    fila.append(ajustes.companySizeDesc).append(" ").append(medida.label).append(
                        ": ").append(
                        NumberFormatter.formatFloatDecimal(
                            medida.quantity,
                            ajustes.companyQuantityDecimals,
                            true
                        )
                    ) //Nombre y cantidad
                    // The separator test uses the index, not the next written measure, so a
                    // trailing zero-quantity measure leaves a dangling " | " that is removed
                    // below.
                    if (i < medidasDetalladas.size - 1) fila.append(" | ")
                }
            }
        }
        // Removes a trailing " | " left by skipped measures. Example: S=2, M=3, L=0 builds "S: 2 |
        // M: 3 | ". The character at length minus 2 is '|', so the last three characters are
        // dropped, leaving "S: 2 | M: 3".
        if (fila.length > 2 && fila[fila.length - 2] == '|') {
            val res = fila.substring(0, fila.length - 3) //Quitamos el último " | "
            fila.setLength(0)
            fila.append(res)
        }
        //Lote existente
        if (linea.lotCode != null && linea.lotCode!!.isNotEmpty()) {
            // A lot code, when present, is added on its own bulleted line with the lot label.
            val lote = activity.getString(R.string.tvDocLoteLabel) + ": " + linea.lotCode
            fila.append("<br/>· ").append(lote)
        }
        //Observaciones a la linea
        if (linea.observation != null && linea.observation!!.isNotEmpty()) {
            // A non-empty observation goes on its own bulleted line after the lot.
            fila.append("<br/>· ").append(linea.observation)
        }
        //Italic
        fila.append("</i>")

        //Row settings
        tvArticulo.text = Html.fromHtml(fila.toString())
        // Quantity is shown here for every line with a quantity, before the price and total are
        // chosen by VAT treatment.
        if (!sinCantidad) {
            tvCantidad.text = NumberFormatter.formatFloatDecimal(
                linea.quantity,
                ajustes.companyQuantityDecimals,
                true
            )
            //Si el tipo de IVA es con IVA entonces no es necesario incluir la información de TAX_RATE
            if (ajustes.docVatTreatment == "total") {
                // With the "total" treatment the stored price and total are shown as is, using
                // price decimals and report decimals respectively.
                tvPrecio.text = NumberFormatter.formatFloatDecimal(
                    linea.price,
                    ajustes.companyPriceDecimals,
                    false
                )
                tvTotal.text = NumberFormatter.formatDoubleDecimal(linea.total, decimales, false)
            } else {
                // Fees are applied to the price and the total in parallel, each calculated on its
                // own untaxed base held in `precioBase` or `totalBase`.
                var precio = NumberFormatter.floatToBigDecimal(linea.price)
                var total = NumberFormatter.doubleToBigDecimal(linea.total)
                val precioBase = precio
                val totalBase = total
                // A single tax rate read serves both the price and the total of this line.
                val tax = servicioParte.getTaxRate(db)
                if (tax.minGrade > 0) { //Discount
                    // The IVA percent is read only when `minGrade` is above zero.
                    val percent = NumberFormatter.floatToBigDecimal(linea.ivaPercent)
                    val feePercent = percent.divide(
                        NumberFormatter.intToBigDecimal(100),
                        10,
                        NumberFormatter.roundingMode
                    )
                    val feeValuePrecio = precioBase.multiply(feePercent).setScale(
                        decimales,
                        NumberFormatter.roundingMode
                    )
                    // The total's fee is rounded to `decimales` on its own, so it can differ from
                    // the price fee times the quantity by a rounding step.
                    val feeValueTotal = totalBase.multiply(feePercent).setScale(
                        decimales,
                        NumberFormatter.roundingMode
                    )
                    precio = precio.add(feeValuePrecio)
                    total = total.add(feeValueTotal)
                }
                if (tax.maxGrade > 0) { //Surcharge
                    // The surcharge percent is read only when `maxGrade` is above zero. Like the
                    // IVA fee, it is computed on the untaxed bases.
                    val percent = NumberFormatter.floatToBigDecimal(linea.surchargePercent)
                    val feePercent = percent.divide(
                        NumberFormatter.intToBigDecimal(100),
                        10,
                        NumberFormatter.roundingMode
                    )
                    // Example: a price of 10 with 21 and 5.2 percent becomes 12.62; a total of 30
                    // becomes 30 + 6.30 + 1.56 = 37.86.
                    val feeValuePrecio = precioBase.multiply(feePercent).setScale(
                        decimales,
                        NumberFormatter.roundingMode
                    )
                    val feeValueTotal = totalBase.multiply(feePercent).setScale(
                        decimales,
                        NumberFormatter.roundingMode
                    )
                    precio = precio.add(feeValuePrecio)
                    total = total.add(feeValueTotal)
                }
                // The taxed price uses the company price decimals.
                tvPrecio.text = NumberFormatter.formatDecimal(
                    precio,
                    ajustes.companyPriceDecimals,
                    false
                )
                // The taxed total uses the report decimals.
                tvTotal.text = NumberFormatter.formatDecimal(total, decimales, false)
            }
        } else {
            tvCantidad.text = ""
            tvPrecio.text = ""
            tvTotal.text = ""
        }
        // The double negation keeps the same rule as `addLineaRow`: print the discount when the
        // zero-discount flag is on or the discount is non-zero.
        if (!(!ajustes.isDocZeroDiscount && linea.discountPercent == 0f)) { //Descuentos/Recargo
            //Descuento/recargo general
            tvDto.text = String.format(
                LocaleUtils.locale(),
                activity.getString(R.string.valor_porcentaje),
                NumberFormatter.formatFloatDecimal(
                    linea.discountPercent, ajustes.companyPriceDecimals, true
                )
            )
            // The discount column is made visible here. The price check below can still hide it
            // again.
            tvDto.visibility = View.VISIBLE
        } else tvDto.text = ""
        // This check runs after the discount step, so hidden prices win. Moving it above the
        // discount block would let the VISIBLE call re-show the discount column.
        if (!mostrarPrecios) {
            tvPrecio.visibility = View.GONE
            tvDto.visibility = View.GONE
            tvTotal.visibility = View.GONE
        }

        // The row is attached only after all its cells are filled.
        tableDetalles.addView(newRow)

        //For context Menu
        activity.registerForContextMenu(newRow)
    }

    /**
     * Añade una linea de servicio y, debajo, una fila por cada medida detallada.
     * @param linea Linea de servicio a mostrar.
     */
    private fun addLineaConDetalles(linea: ServiceMaterial) {
        // Measures are loaded first. When there are any, one row per measure is added under a
        // name-only parent row.
        val medidasDetalladas = linea.listMeasures(db, false)
        var sinCantidad = false
        // This whole method is wrapped in the quantity check, so a text-only line adds no row at
        // all in this mode.
        if (linea.articleCode == null && linea.quantity == 0f) {
            sinCantidad = true
        }
        // The name is the description or the no-name placeholder, prefixed with the code when one
        // exists.
        var nombreLinea: String
        if (linea.description != null && linea.description!!.isNotEmpty()) nombreLinea = linea.description!!
        else nombreLinea = activity.getString(R.string.info_sin_nombre)
        if (linea.articleCode != null) nombreLinea = "[${linea.articleCode}] $nombreLinea"
        //Color
        var color = ""
        // The colour lookup uses the same skip rules as the other renderers.
        val codColor = linea.color
        if (ajustes.syncProgram != activity.getString(R.string.PROGRAMA_SERVER_AUXILIAR) && codColor != null) {
            if (codColor.isNotEmpty() && codColor != "   ") {
                val colorArticulo = db.getMatch(linea.articleId, codColor)
                color = colorArticulo.description
                color = color.substring(0, 1).uppercase(Locale.getDefault()) + color.substring(1).lowercase(
                    Locale.getDefault()
                )
                // The colour is joined with " · ", matching the compact renderer rather than the
                // bracket style of `addLineaRow`.
                nombreLinea = "$nombreLinea · $color"
            }
        }

        //Insert parent line measure
        if (!sinCantidad) {
            // The details table is looked up only once the line is known to have a quantity.
            val tableDetalles = activity.findViewById<TableLayout>(R.id.tblParteDetalles)

            //Apply the proper layout based on context
            var resLayout = R.layout.tablerow_linea_servicio_parte
            if (modoPdf) resLayout = R.layout.tablerow_linea_servicio_parte_pdf
            // `newRow` and the cell variables are reused for each measure row below, so after the
            // loop they point at the last measure row built.
            var newRow = activity.layoutInflater.inflate(resLayout, tableDetalles, false) as TableRow
            // The parent row and all its measure rows read the same `rowCount`, so they share one
            // stripe colour.
            if (rowCount % 2 == 1) {
                if (modoPdf) newRow.setBackgroundColor(ContextCompat.getColor(activity, R.color.light_blue)) //PDF
                else newRow.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundContainerTerciary))
            }
            //Column views of the new Row
            var tvArticulo = newRow.findViewById(R.id.tvItemParteArticulo) as TextView
            var tvCantidad = newRow.findViewById(R.id.tvItemParteCantidad) as TextView
            var tvPrecio = newRow.findViewById(R.id.tvItemPartePrecio) as TextView
            var tvDto = newRow.findViewById(R.id.tvItemParteDto) as TextView
            var tvTotal = newRow.findViewById(R.id.tvItemParteTotal) as TextView
            if (modoPdf) {
                tvArticulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
                tvCantidad.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
                tvPrecio.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
                tvDto.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
                tvTotal.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
            }

            //Row settings
            tvArticulo.text = Html.fromHtml(nombreLinea)
            // The parent row is attached before its cells are finalised. The visibility changes
            // below still apply because they act on the same view objects.
            tableDetalles.addView(newRow)

            //For context Menu
            activity.registerForContextMenu(newRow)
            // Null-safe check: with no measures, the parent row shows the line's own quantity,
            // price and total.
            if (medidasDetalladas != null && medidasDetalladas.size > 0) {
                //Hide those columns
                tvCantidad.visibility = View.INVISIBLE
                tvPrecio.visibility = View.GONE
                tvDto.visibility = View.GONE
                tvTotal.visibility = View.GONE
                // Each measure gets a full row of its own with its name, quantity, price, discount
                // and total.
                for (i in medidasDetalladas.indices) {
                    val medida = medidasDetalladas[i]
                    // Measures with zero quantity produce no row.
                    if (medida.quantity != 0f) {

                        //Apply the proper layout based on context
                        var resLayout = R.layout.tablerow_linea_servicio_parte
                        if (modoPdf) resLayout = R.layout.tablerow_linea_servicio_parte_pdf
                        // A fresh row is inflated for each measure, with the same layout choice
                        // and stripe colour as the parent.
                        newRow = activity.layoutInflater.inflate(resLayout, tableDetalles, false) as TableRow
                        if (rowCount % 2 == 1) {
                            if (modoPdf) newRow.setBackgroundColor(ContextCompat.getColor(activity, R.color.light_blue)) //PDF
                            else newRow.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundContainerTerciary))
                        }
                        //Column views of the new Row
                        tvArticulo = newRow.findViewById(R.id.tvItemParteArticulo) as TextView
                        tvCantidad = newRow.findViewById(R.id.tvItemParteCantidad) as TextView
                        tvPrecio = newRow.findViewById(R.id.tvItemPartePrecio) as TextView
                        tvDto = newRow.findViewById(R.id.tvItemParteDto) as TextView
                        tvTotal = newRow.findViewById(R.id.tvItemParteTotal) as TextView
                        if (modoPdf) {
                            tvArticulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
                            tvCantidad.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
                            tvPrecio.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
                            tvDto.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
                            tvTotal.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
                        }

                        //Nombre y cantidad de la medida
                        tvArticulo.text = Html.fromHtml(
                            "· <i>" + ajustes.companySizeDesc + " " + medida.label + ": " +
                                NumberFormatter.formatFloatDecimal(
                                    medida.quantity,
                                    ajustes.companyQuantityDecimals,
                                    true
                                ) + "</i>"
                        )
                        // The measure quantity appears both inside the italic name text and in the
                        // quantity column.
                        tvCantidad.text = NumberFormatter.formatFloatDecimal(
                            medida.quantity,
                            ajustes.companyQuantityDecimals,
                            true
                        ) //Cantidad
                        //Si el tipo de IVA es con IVA entonces no es necesario incluir la información de TAX_RATE
                        if (ajustes.docVatTreatment == "total") {
                            // With the "total" treatment the measure's stored price and total are
                            // shown unchanged.
                            tvPrecio.text = NumberFormatter.formatFloatDecimal(
                                medida.price,
                                ajustes.companyPriceDecimals,
                                false
                            ) //Precio
                            tvTotal.text = NumberFormatter.formatDoubleDecimal(
                                medida.total, decimales, false
                            ) //Total
                        } else {
                            // Fees use the measure's price and total as bases but the parent
                            // line's percentages.
                            var precio = NumberFormatter.floatToBigDecimal(medida.price)
                            var total = NumberFormatter.doubleToBigDecimal(medida.total)
                            val precioBase = precio
                            val totalBase = total
                            val tax = servicioParte.getTaxRate(db)
                            if (tax.minGrade > 0) { //Discount
                                // The IVA rate comes from the parent line, since a measure carries
                                // no rate of its own here.
                                val percent = NumberFormatter.floatToBigDecimal(
                                    linea.ivaPercent
                                )
                                val feePercent = percent.divide(
                                        NumberFormatter.intToBigDecimal(100),
                                        10,
                                        NumberFormatter.roundingMode)
                                // Example: a measure priced 4.00 at 21 percent adds 0.84, shown as
                                // 4.84.
                                val feeValuePrecio = precioBase.multiply(feePercent).setScale(
                                        decimales,
                                        NumberFormatter.roundingMode
                                )
                                val feeValueTotal = totalBase.multiply(feePercent).setScale(
                                        decimales,
                                        NumberFormatter.roundingMode)
                                precio = precio.add(feeValuePrecio)
                                total = total.add(feeValueTotal)
                            }
                            if (tax.maxGrade > 0) { //Surcharge
                                val percent = NumberFormatter.floatToBigDecimal(
                                    linea.surchargePercent
                                )
                                val feePercent = percent.divide(
                                        NumberFormatter.intToBigDecimal(100),
                                        10,
                                        NumberFormatter.roundingMode)
                                // The surcharge is computed on the measure's untaxed price and
                                // total, not on the IVA-inclusive values.
                                val feeValuePrecio = precioBase.multiply(feePercent).setScale(
                                        decimales,
                                        NumberFormatter.roundingMode)
                                val feeValueTotal = totalBase.multiply(feePercent).setScale(
                                        decimales,
                                        NumberFormatter.roundingMode)
                                precio = precio.add(feeValuePrecio)
                                total = total.add(feeValueTotal)
                            }
                            // The measure's taxed price uses the company price decimals.
                            tvPrecio.text = NumberFormatter.formatDecimal(
                                precio,
                                ajustes.companyPriceDecimals,
                                false
                            ) //Precio
                            tvTotal.text = NumberFormatter.formatDecimal(
                                total,
                                decimales,
                                false
                            ) //Total
                        }
                        // The discount shown on each measure row is the parent line's discount
                        // percent.
                        if (ajustes.isDocZeroDiscount || !ajustes.isDocZeroDiscount && linea.discountPercent != 0f) { //Descuentos/Recargo
                            //Descuento/recargo general
                            tvDto.text = String.format(
                                LocaleUtils.locale(),
                                activity.getString(R.string.valor_porcentaje),
                                NumberFormatter.formatFloatDecimal(
                                    linea.discountPercent, ajustes.companyPriceDecimals, true
                                )
                            )
                            tvDto.visibility = View.VISIBLE
                        } else tvDto.text = ""
                        // Hidden prices override the discount visibility set just above.
                        if (!mostrarPrecios) {
                            tvPrecio.visibility = View.GONE
                            tvDto.visibility = View.GONE
                            tvTotal.visibility = View.GONE
                        }
                        // The measure row is attached and registered for the context menu, like
                        // the parent row.
                        tableDetalles.addView(newRow)
                        activity.registerForContextMenu(newRow)
                    }
                }
            } else {
                // Without measures, the parent row becomes a normal full line row.
                tvCantidad.text = NumberFormatter.formatFloatDecimal(
                    linea.quantity,
                    ajustes.companyQuantityDecimals,
                    true
                ) //Cantidad
                //Si el tipo de IVA es con IVA entonces no es necesario incluir la información de TAX_RATE
                if (ajustes.docVatTreatment == "total") {
                    // Stored price and total are shown as is under the "total" treatment.
                    tvPrecio.text = NumberFormatter.formatFloatDecimal(
                        linea.price,
                        ajustes.companyPriceDecimals,
                        false
                    ) //Precio
                    tvTotal.text = NumberFormatter.formatDoubleDecimal(
                        linea.total, decimales, false
                    ) //Total
                } else {
                    // Same fee steps as in the other renderers, applied to the line's price and
                    // total.
                    var precio = NumberFormatter.floatToBigDecimal(linea.price)
                    var total = NumberFormatter.doubleToBigDecimal(linea.total)
                    val precioBase = precio
                    val totalBase = total
                    val tax = servicioParte.getTaxRate(db)
                    // The IVA fee applies when `minGrade` is above zero.
                    if (tax.minGrade > 0) { //Discount
                        val percent =
                            NumberFormatter.floatToBigDecimal(linea.ivaPercent)
                        val feePercent = percent.divide(
                            NumberFormatter.intToBigDecimal(100),
                            10,
                            NumberFormatter.roundingMode
                        )
                        val feeValuePrecio = precioBase.multiply(feePercent).setScale(
                            decimales,
                            NumberFormatter.roundingMode)
                        val feeValueTotal = totalBase.multiply(feePercent).setScale(
                            decimales,
                            NumberFormatter.roundingMode)
                        precio = precio.add(feeValuePrecio)
                        total = total.add(feeValueTotal)
                    }
                    // The surcharge fee applies when `maxGrade` is above zero, on the same untaxed
                    // bases.
                    if (tax.maxGrade > 0) { //Surcharge
                        val percent =
                            NumberFormatter.floatToBigDecimal(linea.surchargePercent)
                        val feePercent = percent.divide(
                            NumberFormatter.intToBigDecimal(100),
                            10,
                            NumberFormatter.roundingMode
                        )
                        val feeValuePrecio = precioBase.multiply(feePercent).setScale(
                            decimales,
                            NumberFormatter.roundingMode)
                        val feeValueTotal = totalBase.multiply(feePercent).setScale(
                            decimales,
                            NumberFormatter.roundingMode)
                        precio = precio.add(feeValuePrecio)
                        total = total.add(feeValueTotal)
                    }
                    // Taxed values are printed with price decimals and report decimals
                    // respectively.
                    tvPrecio.text = NumberFormatter.formatDecimal(
                        precio,
                        ajustes.companyPriceDecimals,
                        false
                    ) //Precio
                    tvTotal.text = NumberFormatter.formatDecimal(
                        total,
                        decimales,
                        false
                    ) //Total
                }
                // Hidden prices remove the price, discount and total columns entirely.
                if (!mostrarPrecios) {
                    tvPrecio.visibility = View.GONE
                    tvDto.visibility = View.GONE
                    tvTotal.visibility = View.GONE
                } else {
                    // Same discount rule as in the other renderers: flag on, or a non-zero
                    // discount.
                    if (ajustes.isDocZeroDiscount || !ajustes.isDocZeroDiscount && linea.discountPercent != 0f) { //Descuentos/Recargo
                        //Descuento/recargo general
                        tvDto.text = String.format(
                            LocaleUtils.locale(),
                            activity.getString(R.string.valor_porcentaje),
                            NumberFormatter.formatFloatDecimal(
                                linea.discountPercent, ajustes.companyPriceDecimals, true
                            )
                        )
                        tvDto.visibility = View.VISIBLE
                    } else {
                        // Unlike the other renderers, an unprinted discount is made INVISIBLE
                        // here, keeping its width so the total column stays aligned.
                        tvDto.visibility = View.INVISIBLE
                        tvDto.text = ""
                    }
                }
            }
        }
    }

    /**
     * Añade una linea de servicio formada por todas las líneas pero con el nombre por filas.
     * @param linea Linea de servicio a mostrar.
     */
    private fun addLineaDetallada(linea: ServiceMaterial) {
        // Measures are loaded first. When they exist and the line has a quantity, the line becomes
        // a name row, one row per measure, and an optional lot and observation row.
        val medidasDetalladas = linea.listMeasures(db, false)
        var sinCantidad = false
        // A text-only line always takes the single-row branch at the end of this method.
        if (linea.articleCode == null && linea.quantity == 0f) {
            sinCantidad = true
        }
        // All rows of this line go into the details table in order.
        val tableDetalles = activity.findViewById<TableLayout>(R.id.tblParteDetalles)

        //Apply the proper layout based on context
        var resLayout = R.layout.tablerow_linea_servicio_parte
        if (modoPdf) resLayout = R.layout.tablerow_linea_servicio_parte_pdf
        // This first row is used either as the name-only row or as the single row when there are
        // no measures. The single-row branch inflates its own row, so this one is then not used.
        var newRow = activity.layoutInflater.inflate(resLayout, tableDetalles, false) as TableRow

        //Column views of the new Row
        var tvArticulo = newRow.findViewById(R.id.tvItemParteArticulo) as TextView
        var tvCantidad = newRow.findViewById(R.id.tvItemParteCantidad) as TextView
        var tvPrecio = newRow.findViewById(R.id.tvItemPartePrecio) as TextView
        var tvDto = newRow.findViewById(R.id.tvItemParteDto) as TextView
        var tvTotal = newRow.findViewById(R.id.tvItemParteTotal) as TextView
        // PDF text size is set for each cell in pixels.
        if (modoPdf) {
            tvArticulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
            tvCantidad.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
            tvPrecio.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
            tvDto.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
            tvTotal.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
        }
        // `nombreLinea` is rebuilt for each row type below.
        var nombreLinea = ""
        //Formato con medidas detalladas
        if (!sinCantidad && medidasDetalladas != null && medidasDetalladas.size > 0) {
            // Striping is applied inside this branch only; the single-row branch sets it on its
            // own row.
            if (rowCount % 2 == 1) {
                if (modoPdf) newRow.setBackgroundColor(ContextCompat.getColor(activity, R.color.light_blue)) //PDF
                else newRow.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundContainerTerciary))
            }
            // The name row keeps the quantity slot with INVISIBLE and removes the other numeric
            // cells with GONE.
            tvCantidad.visibility = View.INVISIBLE
            tvPrecio.visibility = View.GONE
            tvDto.visibility = View.GONE
            tvTotal.visibility = View.GONE
            // Description or placeholder, plus the code prefix, as in the other renderers.
            if (linea.description != null && linea.description!!.isNotEmpty()) nombreLinea = linea.description!!
            else nombreLinea = activity.getString(R.string.info_sin_nombre)
            if (linea.articleCode != null) nombreLinea = "[${linea.articleCode}] $nombreLinea"
            // Assigned as plain text, not through `Html.fromHtml`, so any markup in the
            // description is shown literally on this row.
            tvArticulo.text = nombreLinea

            //Row settings
            tableDetalles.addView(newRow)
            //For context Menu
            activity.registerForContextMenu(newRow)
            // A row is inflated for every measure, but only non-zero ones are attached.
            for (i in medidasDetalladas.indices) {
                val medida = medidasDetalladas[i]
                //Apply the proper layout based on context
                var resLayout = R.layout.tablerow_linea_servicio_parte
                if (modoPdf) resLayout = R.layout.tablerow_linea_servicio_parte_pdf
                // Each measure gets a fresh row from the same layout.
                newRow = activity.layoutInflater.inflate(resLayout, tableDetalles, false) as TableRow
                // Non-zero measures get full rows; zero-quantity ones take the blanking branch
                // below.
                if (medida.quantity != 0f) {
                    if (rowCount % 2 == 1) {
                        if (modoPdf) newRow.setBackgroundColor(ContextCompat.getColor(activity, R.color.light_blue)) //PDF
                        else newRow.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundContainerTerciary))
                    }
                    //Column views of the new Row
                    tvArticulo = newRow.findViewById(R.id.tvItemParteArticulo) as TextView
                    // Every cell is set VISIBLE explicitly, so these rows show all columns even
                    // though the name row hid some.
                    tvArticulo.visibility = View.VISIBLE
                    tvCantidad = newRow.findViewById(R.id.tvItemParteCantidad) as TextView
                    tvCantidad.visibility = View.VISIBLE
                    tvPrecio = newRow.findViewById(R.id.tvItemPartePrecio) as TextView
                    tvPrecio.visibility = View.VISIBLE
                    tvDto = newRow.findViewById(R.id.tvItemParteDto) as TextView
                    tvDto.visibility = View.VISIBLE
                    tvTotal = newRow.findViewById(R.id.tvItemParteTotal) as TextView
                    tvTotal.visibility = View.VISIBLE
                    if (modoPdf) {
                        tvArticulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
                        tvCantidad.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
                        tvPrecio.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
                        tvDto.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
                        tvTotal.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
                    }

                    // The measure row's name omits the description. Example: code A10, label M,
                    // colour ROJO gives "[A10-M] Rojo".
                    nombreLinea = ""
                    // With no article code, only the colour (if any) is shown.
                    if (linea.articleCode != null) nombreLinea = "[" + linea.articleCode + "-" + medida.label + "] "
                    var color = ""
                    val codColor = linea.color
                    // Same colour skip rules as elsewhere, but the colour is added with no
                    // separator after the code prefix.
                    if (ajustes.syncProgram !=
                        activity.getString(R.string.PROGRAMA_SERVER_AUXILIAR) && codColor != null) {
                        if (codColor.isNotEmpty() && codColor != "   ") {

                            //Color detallado
                            val colorArticulo = db.getMatch(linea.articleId, codColor)
                            color = colorArticulo.description
                            // First character uppercased, the rest lowercased, in the default
                            // locale.
                            color = color.substring(0, 1).uppercase(Locale.getDefault()) + color.substring(1).lowercase(
                                    Locale.getDefault())
                            nombreLinea += color
                        }
                    }
                    // The name is parsed as HTML, unlike the plain-text name row.
                    tvArticulo.text = Html.fromHtml(nombreLinea)
                    tvCantidad.text = NumberFormatter.formatFloatDecimal(
                        medida.quantity,
                        ajustes.companyQuantityDecimals,
                        true
                    ) //Cantidad
                    tvPrecio.text = NumberFormatter.formatFloatDecimal(
                        medida.price,
                        ajustes.companyPriceDecimals,
                        false
                    ) //Precio
                    tvCantidad.text = NumberFormatter.formatFloatDecimal(
                        medida.quantity,
                        ajustes.companyQuantityDecimals,
                        true
                    ) //Cantidad
                    //Si el tipo de IVA es con IVA entonces no es necesario incluir la información de TAX_RATE
                    if (ajustes.docVatTreatment == "total") {
                        // With the "total" treatment the measure's stored price and total are
                        // printed, using price decimals and report decimals.
                        tvPrecio.text = NumberFormatter.formatFloatDecimal(
                            medida.price,
                            ajustes.companyPriceDecimals,
                            false
                        ) //Precio
                        tvTotal.text = NumberFormatter.formatDoubleDecimal(
                            medida.total,
                            decimales,
                            false
                        ) //Total
                    } else {
                        // Fee bases are the measure's price and total; the percentages come from
                        // the parent line.
                        var precio = NumberFormatter.floatToBigDecimal(medida.price)
                        var total = NumberFormatter.doubleToBigDecimal(medida.total)
                        val precioBase = precio
                        val totalBase = total
                        val tax = servicioParte.getTaxRate(db)
                        if (tax.minGrade > 0) { //Discount
                            // The IVA fee applies when `minGrade` is above zero.
                            val percent = NumberFormatter.floatToBigDecimal(
                                linea.ivaPercent
                            )
                            val feePercent = percent.divide(
                                    NumberFormatter.intToBigDecimal(100),
                                    10,
                                    NumberFormatter.roundingMode)
                            // Each fee is rounded to `decimales` on its own. Example: a price of
                            // 2.50 at 21 percent adds 0.525, which becomes 0.53 under half-up
                            // rounding.
                            val feeValuePrecio = precioBase.multiply(feePercent).setScale(
                                    decimales,
                                    NumberFormatter.roundingMode)
                            val feeValueTotal = totalBase.multiply(feePercent).setScale(
                                    decimales,
                                    NumberFormatter.roundingMode)
                            precio = precio.add(feeValuePrecio)
                            total = total.add(feeValueTotal)
                        }
                        if (tax.maxGrade > 0) { //Surcharge
                            val percent = NumberFormatter.floatToBigDecimal(
                                linea.surchargePercent
                            )
                            val feePercent = percent.divide(
                                    NumberFormatter.intToBigDecimal(100),
                                    10,
                                    NumberFormatter.roundingMode)
                            // The surcharge is calculated on the same untaxed bases as the IVA
                            // fee.
                            val feeValuePrecio = precioBase.multiply(feePercent).setScale(
                                    decimales,
                                    NumberFormatter.roundingMode)
                            val feeValueTotal = totalBase.multiply(feePercent).setScale(
                                    decimales,
                                    NumberFormatter.roundingMode)
                            precio = precio.add(feeValuePrecio)
                            total = total.add(feeValueTotal)
                        }
                        // The taxed price and total are printed the same way as in the other
                        // renderers.
                        tvPrecio.text = NumberFormatter.formatDecimal(
                            precio,
                            ajustes.companyPriceDecimals,
                            false
                        ) //Precio
                        tvTotal.text = NumberFormatter.formatDecimal(
                            total,
                            decimales,
                            false
                        ) //Total
                    }
                    // Only non-zero measures are attached and registered.
                    tableDetalles.addView(newRow)
                    activity.registerForContextMenu(newRow)
                } else {
                    // A zero-quantity measure's row is blanked but never added to the table, so it
                    // does not appear.
                    tvCantidad = newRow.findViewById(R.id.tvItemParteCantidad) as TextView
                    tvPrecio = newRow.findViewById(R.id.tvItemPartePrecio) as TextView
                    tvDto = newRow.findViewById(R.id.tvItemParteDto) as TextView
                    tvTotal = newRow.findViewById(R.id.tvItemParteTotal) as TextView
                    tvCantidad.text = ""
                    tvPrecio.text = ""
                    tvTotal.text = ""
                }
                // Runs for every measure. The cell variables refer to the row inflated in this
                // iteration, whether or not that row was attached.
                if (!mostrarPrecios) {
                    tvPrecio.visibility = View.GONE
                    tvDto.visibility = View.GONE
                    tvTotal.visibility = View.GONE
                } else if (ajustes.isDocZeroDiscount || !ajustes.isDocZeroDiscount && linea.discountPercent != 0f) {
                    //Descuentos/Recargo
                    //Descuento/recargo general
                    tvDto.text = String.format(
                        LocaleUtils.locale(),
                        activity.getString(R.string.valor_porcentaje),
                        NumberFormatter.formatFloatDecimal(
                            linea.discountPercent, ajustes.companyPriceDecimals, true
                        )
                    )
                    // The discount uses the parent line's percent, forced visible when printed.
                    tvDto.visibility = View.VISIBLE
                } else tvDto.text = ""
            }

            //Linea complementaria para el lote y observaciones
            if ((linea.observation != null && linea.observation!!.isNotEmpty()) ||
                (linea.lotCode != null && !linea.lotCode!!.isEmpty())
            ) {
                //Apply the proper layout based on context
                var resLayout = R.layout.tablerow_linea_servicio_parte
                // An extra italic row is added only when the line has a lot code or an
                // observation.
                if (modoPdf) resLayout = R.layout.tablerow_linea_servicio_parte_pdf
                // Fresh row for the lot and observation text.
                newRow = activity.layoutInflater.inflate(resLayout, tableDetalles, false) as TableRow
                if (rowCount % 2 == 1) {
                    if (modoPdf) newRow.setBackgroundColor(ContextCompat.getColor(activity, R.color.light_blue)) //PDF
                    else newRow.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundContainerTerciary))
                }
                //Column views of the new Row
                tvArticulo = newRow.findViewById(R.id.tvItemParteArticulo) as TextView
                // Only the article cell stays; the other cells are GONE, so the text can use the
                // row's width.
                tvArticulo.visibility = View.VISIBLE
                tvCantidad = newRow.findViewById(R.id.tvItemParteCantidad) as TextView
                tvCantidad.visibility = View.GONE
                tvPrecio = newRow.findViewById(R.id.tvItemPartePrecio) as TextView
                tvPrecio.visibility = View.GONE
                tvDto = newRow.findViewById(R.id.tvItemParteDto) as TextView
                tvDto.visibility = View.GONE
                tvTotal = newRow.findViewById(R.id.tvItemParteTotal) as TextView
                tvTotal.visibility = View.GONE
                // PDF sizing is applied even to the hidden cells.
                if (modoPdf) {
                    tvArticulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
                    tvCantidad.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
                    tvPrecio.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
                    tvDto.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
                    tvTotal.setTextSize(
                        TypedValue.COMPLEX_UNIT_PX,
                        activity.resources.getDimension(R.dimen.textsize_pdf)
                    )
                }


                //Row settings
                nombreLinea = "<i>"
                // `lote` stays empty without a lot code. That later decides whether the
                // observation needs a line break before it.
                var lote = ""
                var fecha_caducidad = ""

                //Lote existente
                if (linea.lotCode != null && linea.lotCode!!.isNotEmpty()) {
                    // The expiry date comes from `date2` through `DateUtils.formatNumericDate`; a
                    // null date shows `info_no_valor` instead.
                    fecha_caducidad =
                        activity.getString(R.string.tvDocLoteFechaCadLabel) + ": " + if (linea.date2 != null) DateUtils.formatNumericDate(
                            linea.date2, false, true, true
                        ) else activity.getString(R.string.info_no_valor)
                    // Example: lot L-7 gives "· " then the lot label, ": L-7 - ", then the expiry
                    // label, a colon and the date.
                    lote = "· " + activity.getString(R.string.tvDocLoteLabel) + ": " + linea.lotCode + " - " + fecha_caducidad
                    nombreLinea += lote
                }
                //Observaciones a la linea
                if (linea.observation != null && linea.observation!!.isNotEmpty()) {
                    // A line break is added only when a lot line precedes the observation.
                    if (lote.isNotEmpty()) nombreLinea = "$nombreLinea<br/>" //Line break
                    nombreLinea = "$nombreLinea· ${linea.observation}"
                }
                // The italic tag opened at the start is closed here before the HTML is parsed.
                tvArticulo.text = Html.fromHtml("$nombreLinea</i>")
                tableDetalles.addView(newRow)
                activity.registerForContextMenu(newRow)
            }
        } else {
            //Apply the proper layout based on context
            var resLayout = R.layout.tablerow_linea_servicio_parte
            // Single-row form, used for text-only lines and for lines without measures.
            if (modoPdf) resLayout = R.layout.tablerow_linea_servicio_parte_pdf
            // A new row is inflated here; the one created at the top of the method is not used in
            // this branch.
            newRow = activity.layoutInflater.inflate(resLayout, tableDetalles, false) as TableRow
            // Same stripe rule as every row of this call.
            if (rowCount % 2 == 1) {
                if (modoPdf) newRow.setBackgroundColor(ContextCompat.getColor(activity, R.color.light_blue)) //PDF
                else newRow.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundContainerTerciary))
            }
            //Column views of the new Row
            tvArticulo = newRow.findViewById(R.id.tvItemParteArticulo) as TextView
            tvCantidad = newRow.findViewById(R.id.tvItemParteCantidad) as TextView
            tvPrecio = newRow.findViewById(R.id.tvItemPartePrecio) as TextView
            tvDto = newRow.findViewById(R.id.tvItemParteDto) as TextView
            tvTotal = newRow.findViewById(R.id.tvItemParteTotal) as TextView
            if (modoPdf) {
                tvArticulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
                tvCantidad.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
                tvPrecio.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
                tvDto.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
                tvTotal.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
            }
            //Info de la linea
            nombreLinea = ""
            // Description or placeholder, plus the code prefix.
            if (linea.description != null && linea.description!!.isNotEmpty()) nombreLinea = linea.description!!
            else nombreLinea = activity.getString(R.string.info_sin_nombre)
            if (linea.articleCode != null) nombreLinea = "[${linea.articleCode}] $nombreLinea"
            // The italic tag opens right after the name, so only the lot and observation lines
            // that follow are italic. It is closed when the HTML is set.
            nombreLinea += "<i>"

            //Lote existente
            if (linea.lotCode != null && linea.lotCode!!.isNotEmpty()) {
                // The lot line here has no expiry date, unlike the lot row in the measures branch.
                val lote = activity.getString(R.string.tvDocLoteLabel) + ": " + linea.lotCode
                nombreLinea = "$nombreLinea<br/>· $lote"
            }
            //Observaciones a la linea
            if (linea.observation != null && linea.observation!!.isNotEmpty()) {
                nombreLinea = "$nombreLinea<br/>· ${linea.observation}"
            }
            tvArticulo.text = Html.fromHtml("$nombreLinea</i>")
            // Numeric cells are filled only when the line has a quantity.
            if (!sinCantidad) {
                tvCantidad.text = NumberFormatter.formatFloatDecimal(
                    linea.quantity,
                    ajustes.companyQuantityDecimals,
                    true
                ) //Cantidad
                //Si el tipo de IVA es con IVA entonces no es necesario incluir la información de TAX_RATE
                if (ajustes.docVatTreatment == "total") {
                    tvPrecio.text = NumberFormatter.formatFloatDecimal(
                        linea.price,
                        ajustes.companyPriceDecimals,
                        false
                    ) //Precio
                    tvTotal.text = NumberFormatter.formatDoubleDecimal(
                        linea.total, decimales, false
                    ) //Total
                } else {
                    // The fees follow the same base-price rule as the other renderers.
                    var precio = NumberFormatter.floatToBigDecimal(linea.price)
                    var total = NumberFormatter.doubleToBigDecimal(linea.total)
                    val precioBase = precio
                    val totalBase = total
                    // One tax-rate read covers both the IVA and the surcharge decision for this
                    // line.
                    val tax = servicioParte.getTaxRate(db)
                    if (tax.minGrade > 0) { //Discount
                        val percent = NumberFormatter.floatToBigDecimal(linea.ivaPercent)
                        val feePercent = percent.divide(
                            NumberFormatter.intToBigDecimal(100),
                            10,
                            NumberFormatter.roundingMode
                        )
                        val feeValuePrecio = precioBase.multiply(feePercent).setScale(
                            decimales,
                            NumberFormatter.roundingMode)
                        val feeValueTotal = totalBase.multiply(feePercent).setScale(
                            decimales,
                            NumberFormatter.roundingMode)
                        precio = precio.add(feeValuePrecio)
                        total = total.add(feeValueTotal)
                    }
                    if (tax.maxGrade > 0) { //Surcharge
                        val percent =
                            NumberFormatter.floatToBigDecimal(linea.surchargePercent)
                        val feePercent = percent.divide(
                            NumberFormatter.intToBigDecimal(100),
                            10,
                            NumberFormatter.roundingMode
                        )
                        val feeValuePrecio = precioBase.multiply(feePercent).setScale(
                            decimales,
                            NumberFormatter.roundingMode)
                        val feeValueTotal = totalBase.multiply(feePercent).setScale(
                            decimales,
                            NumberFormatter.roundingMode)
                        precio = precio.add(feeValuePrecio)
                        total = total.add(feeValueTotal)
                    }
                    // Taxed price with price decimals, taxed total with report decimals.
                    tvPrecio.text = NumberFormatter.formatDecimal(
                        precio,
                        ajustes.companyPriceDecimals,
                        false
                    ) //Precio
                    tvTotal.text = NumberFormatter.formatDecimal(
                        total,
                        decimales,
                        false
                    ) //Total
                }
            } else {
                tvCantidad.text = ""
                tvPrecio.text = ""
                tvTotal.text = ""
            }
            // Hidden prices remove the three columns; otherwise the discount uses the usual rule.
            if (!mostrarPrecios) {
                tvPrecio.visibility = View.GONE
                tvDto.visibility = View.GONE
                tvTotal.visibility = View.GONE
            } else if (!(!ajustes.isDocZeroDiscount && linea.discountPercent == 0f)) { //Descuentos/Recargo
                //Descuento/recargo general
                tvDto.text = String.format(
                    LocaleUtils.locale(),
                    activity.getString(R.string.valor_porcentaje),
                    NumberFormatter.formatFloatDecimal(
                        linea.discountPercent, ajustes.companyPriceDecimals, true
                    )
                )
                tvDto.visibility = View.VISIBLE
            } else tvDto.text = ""
            // The single row is attached and registered once all its cells are set.
            tableDetalles.addView(newRow)
            activity.registerForContextMenu(newRow)
        }
    }

    /**
     * Ajusta el ancho de las columnas de la cabecera al de la primera fila de detalles
     * y oculta el indicador de carga.
     *
     * @param localRow Primera fila de la tabla de detalles.
     * @param tlDetailsTable Fila de cabecera cuyas columnas se ajustan.
     * @param localTableLayout Tabla principal del detalle de informes.
     * @param task Tarea que ha cargado la tabla.
     */
    private fun alignColumns(
        localRow: TableRow,
        tlDetailsTable: TableRow,
        localTableLayout: TableLayout,
        task: TablaLineasTask
    ) {
        // The loop count comes from the first parameter, the first child of the details table. The
        // second parameter, the header row, must have at least that many children.
        val childs = localRow.childCount
        for (i in 0 until childs) {
            // Each header cell's width is copied from the matching measured cell. The values only
            // take effect after the layout request below.
            tlDetailsTable.getChildAt(i).layoutParams.width = localRow.getChildAt(i).width
        }
        // The negative top padding equals the first row's height. When `addRow(null)` ran first,
        // that row is the invisible header row, so the table content moves up by its height. Left,
        // right and bottom padding are fixed at 5, 10 and 5 pixels.
        localTableLayout.setPadding(
            5, -localRow.height, 10, 5
        )
        // The layout request applies the new widths and padding.
        localTableLayout.requestLayout()
        // The loader is hidden here, after alignment, rather than in `finishLoad`.
        task.activity.findViewById<View>(R.id.lytCargando).visibility = View.GONE
    }

    /**
     * The header row is added first on the main thread so it becomes child 0. The lines are then
     * read on the caller's dispatcher, and each row is added on the main thread one at a time, so
     * rows appear in list order and `rowCount` rises in order.
     */
    suspend fun doInBackground() {
        // `addRow` touches views, so it must run on the main thread.
        withContext(Dispatchers.Main) { addRow(null) }
        // The database is opened only for the line query and closed before any rendering. `addRow`
        // reopens it for each line.
        db.open()
        val lineasServicio = servicioParte.getServiceLines(db, false)
        db.close()
        // One main-thread switch per line, so earlier rows can be drawn while later ones are still
        // being built.
        for (linea in lineasServicio) {
            withContext(Dispatchers.Main) { addRow(linea) }
        }
    }

    /**
     * Carga las lineas en segundo plano y al terminar ajusta la tabla en el hilo principal.
     */
    fun execute() {
        // Must be called from the main thread, because it changes a view's visibility before the
        // coroutine starts.
        showLoader()
        // The work runs in a new IO-dispatched scope. `finishLoad` runs on the main thread only
        // after every row has been added.
        CoroutineScope(Dispatchers.IO).launch {
            doInBackground()
            // Alignment and the handler message come after the last row.
            withContext(Dispatchers.Main) { finishLoad() }
        }
    }

    /**
     * Procedimiento que se ejecutara al final del proceso de cargado de los detalles.
     */
    fun finishLoad() {
        // `localRow` here is the activity's header row, which is passed as the second argument of
        // `alignColumns`.
        val localRow =
            activity.findViewById<TableRow>(R.id.tblParteRowCabecera)
        val tlDetailsTable =
            activity.findViewById<TableLayout>(R.id.tblParteDetalles)
        // Alignment is posted only when the details table has at least one child to measure.
        if (tlDetailsTable.childCount > 0) {
            val tlRow = tlDetailsTable.getChildAt(0) as TableRow
            // `post` delays the call until the row has been laid out. Reading widths and heights
            // immediately could return 0.
            tlRow.post { alignColumns(tlRow, localRow, tlDetailsTable, this) }
        }
        //Avisamos al handler de que los detalles están cargados.
        if (handler != null) handler!!.sendEmptyMessage(1)
    }

    /**
     * Shows the loader; `alignColumns` hides it again.
     */
    fun showLoader() {
        activity.findViewById<View>(R.id.lytCargando).visibility = View.VISIBLE
    }

    /**
     * Añade una fila con informacion de la linea en la tabla de detalles.
     * Sin linea se añade la fila de cabecera.
     * @param linea Linea de servicio a mostrar.
     */
    fun addRow(linea: ServiceMaterial?) {
        // Header and line rows share this table.
        val tableDetalles = activity.findViewById<TableLayout>(R.id.tblParteDetalles)

        //Apply the proper layout based on context
        var resLayout = R.layout.tablerow_linea_servicio_parte
        if (modoPdf) resLayout = R.layout.tablerow_linea_servicio_parte_pdf
        val newRow = activity.layoutInflater.inflate(resLayout, tableDetalles, false) as TableRow
        // The header call always sees `rowCount` at 0, so the header row is never shaded.
        if (rowCount % 2 == 1) {
            if (modoPdf) newRow.setBackgroundColor(ContextCompat.getColor(activity, R.color.light_blue)) //PDF
            else newRow.setBackgroundColor(ContextCompat.getColor(activity, R.color.colorBackgroundContainerTerciary))
        }
        //Column views of the new Row
        val tvPrecio = activity.findViewById<TextView>(R.id.tvPartePrecio)
        val tvDto = activity.findViewById<TextView>(R.id.tvParteDto)
        val tvTotal = activity.findViewById<TextView>(R.id.tvParteTotal)
        val tvArticulo = newRow.findViewById(R.id.tvItemParteArticulo) as TextView
        val tvFecha = newRow.findViewById(R.id.tvItemParteFecha) as TextView
        val tvCantidad = newRow.findViewById(R.id.tvItemParteCantidad) as TextView
        val tvPrecioParam = newRow.findViewById(R.id.tvItemPartePrecio) as TextView
        val tvDtoParam = newRow.findViewById(R.id.tvItemParteDto) as TextView
        val tvTotalParam = newRow.findViewById(R.id.tvItemParteTotal) as TextView
        // In PDF mode both the activity labels and the new row's cells get the PDF text size.
        if (modoPdf) {
            tvPrecio.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
            tvDto.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
            tvTotal.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
            tvArticulo.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
            tvFecha.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
            tvCantidad.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
            tvPrecioParam.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
            tvDtoParam.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
            tvTotalParam.setTextSize(TypedValue.COMPLEX_UNIT_PX, activity.resources.getDimension(R.dimen.textsize_pdf))
        }

        //Set the content.
        if (linea == null) {
            // From API 24 onwards the two-argument `fromHtml` with legacy mode is used; older
            // versions use the one-argument form. Both bold each column label.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                tvArticulo.text = Html.fromHtml(
                    "<b>" + activity.getString(R.string.tvDocArticuloLabel) + "</b>",
                    Html.FROM_HTML_MODE_LEGACY
                )
                tvFecha.text = Html.fromHtml(
                    "<b>" + activity.getString(R.string.label_fecha) + "</b>",
                    Html.FROM_HTML_MODE_LEGACY
                )
                tvCantidad.text = Html.fromHtml(
                    "<b>" + activity.getString(R.string.tvDocCantidadLabel) + "</b>",
                    Html.FROM_HTML_MODE_LEGACY
                )
                tvPrecioParam.text = Html.fromHtml(
                    "<b>" + activity.getString(R.string.tvDocPrecioLabel) + "</b>",
                    Html.FROM_HTML_MODE_LEGACY
                )
                tvDtoParam.text = Html.fromHtml(
                    "<b>" + activity.getString(R.string.tvDocDtoLabel) + "</b>",
                    Html.FROM_HTML_MODE_LEGACY
                )
                tvTotalParam.text = Html.fromHtml(
                    "<b>" + activity.getString(R.string.tvDocTotalLabel) + "</b>",
                    Html.FROM_HTML_MODE_LEGACY
                )
            } else {
                tvArticulo.text = Html.fromHtml("<b>" + activity.getString(R.string.tvDocArticuloLabel) + "</b>")
                tvFecha.text = Html.fromHtml("<b>" + activity.getString(R.string.label_fecha) + "</b>")
                tvCantidad.text = Html.fromHtml("<b>" + activity.getString(R.string.tvDocCantidadLabel) + "</b>")
                tvPrecioParam.text = Html.fromHtml("<b>" + activity.getString(R.string.tvDocPrecioLabel) + "</b>")
                tvDtoParam.text = Html.fromHtml("<b>" + activity.getString(R.string.tvDocDtoLabel) + "</b>")
                tvTotalParam.text = Html.fromHtml("<b>" + activity.getString(R.string.tvDocTotalLabel) + "</b>")
            }
            // When prices are hidden, both the activity labels and the header row cells are set to
            // GONE, so the columns match the line rows.
            if (!mostrarPrecios) {
                tvPrecio.visibility = View.GONE
                tvPrecioParam.visibility = View.GONE
                tvDto.visibility = View.GONE
                tvDtoParam.visibility = View.GONE
                tvTotal.visibility = View.GONE
                tvTotalParam.visibility = View.GONE
            }

            //Row settings
            newRow.visibility = View.INVISIBLE
            // The header row is INVISIBLE, so it keeps its size and its cells' widths, which
            // `alignColumns` measures as the first child.
            tableDetalles.addView(newRow)
            activity.registerForContextMenu(newRow)
        } else {
            // The database is opened on the main thread and stays open through rendering, because
            // every renderer reads from it.
            db.open()
            // Grouping: "vertical", or "cliente" with `formatoDocDetlin` 1, uses
            // `addLineaDetallada`. "horizontal", or "cliente" with 0, uses `addLineaConDetalles`
            // for size-priced articles and `addLineaCompacta` otherwise. Any other case uses
            // `addLineaRow`. A null article counts as not size-priced.
            val lineaArticulo = linea.loadArticle(db)
            //Agrupación de los detalles según ajustes: vertical, horizontal o según el cliente.
            if (ajustes.docGroupLineDetails == "vertical" || ajustes.docGroupLineDetails == "cliente" && cliente.formatoDocDetlin == 1) addLineaDetallada(linea) else if (ajustes.docGroupLineDetails == "horizontal" || ajustes.docGroupLineDetails == "cliente" && cliente.formatoDocDetlin == 0) if (lineaArticulo != null && lineaArticulo.hasSizePrices()) addLineaConDetalles(linea) else addLineaCompacta(linea) else {
                // In the default mode, size pricing on the article decides whether `addLineaRow`
                // shows a price range built from the measures.
                if (lineaArticulo != null) addLineaRow(linea, lineaArticulo.hasSizePrices())
                else addLineaRow(linea, false)
            }
            // The database is closed after rendering, so the renderers cannot be called outside
            // this open and close pair.
            db.close()
        }
        // The counter rises only after the row or rows are built, so their stripe comes from the
        // value before the increment.
        rowCount++ //Row Counter
    }
}
