/*
 * Shows the stock of one catalogue article, filtered by a warehouse picked from a spinner whose
 * first entry, id 0, stands for all warehouses. onCreate reads the article id, warehouse and box
 * mode from saved state or the launching intent, looks up the category, and then builds the
 * spinner, which triggers the first stock load. Articles whose category has colours or sizes get a
 * per-size table built by the nested TableBuilder. That builder reads the database on an IO
 * coroutine and adds rows on the main thread. Other articles get four single totals filled in
 * directly. Changing the warehouse or toggling box mode reruns the same load for the current
 * almacenId.
 */
package es.brasalor.mobile.features.catalog.ui

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.AdapterView
import android.widget.TableLayout
import android.widget.TableRow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import catalog.WarehouseAdapter
import app.database.DatabaseFacade
import es.brasalor.mobile.databinding.ActArticuloStockBinding
import app.document.model.ArticleColor
import app.document.model.Warehouse
import app.prefs.AppSettings
import app.util.LocaleUtils
import app.util.NumberFormatter
import app.util.ScreenTools
import es.brasalor.mobile.R
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.Calendar
import kotlin.math.roundToInt

class ActArticuloStock : AppCompatActivity() {

    private lateinit var database: DatabaseFacade
    private lateinit var binding: ActArticuloStockBinding

    /**
     * The article id 0 is treated as missing, and onCreate finishes at once. For almacenId, 0
     * selects the "all warehouses" entry added by setupAlmacenSpinner.
     */
    private var articuloId = 0
    private var almacenId = 0
    /**
     * Set from the category's hasColors and hasSizes; when either is true, stock is shown as a
     * table instead of the four single values.
     */
    private var tieneCajas = false
    private var tieneUnidades = false
    private var modoCaja = false
    /**
     * Set only by a real touch on the spinner, so selection events caused by setSelection in code
     * do not reload the stock.
     */
    private var touched = false

    /**
     * With colours or sizes, TableBuilder is started, and it returns before the loading finishes.
     * Otherwise a single group is read with colour code "   " and size id 0. Available stock is
     * derived as current minus reserved plus pending; for example, 10 - 3 + 5 gives 12.00.
     */
    private fun bindStockValues(almacen: Int) {
        if (tieneCajas || tieneUnidades) {
            TableBuilder(this, binding, articuloId, almacen, modoCaja).execute()
            return
        }
        database.open()
        val grupo = database.findGroup(articuloId, "   ", 0, almacen)
        database.close()
        // No matching group, so all four fields show "N/A" and no number is formatted.
        if (grupo == null) {
            binding.content.stockActual.text = "N/A"
            binding.content.stockReservado.text = "N/A"
            binding.content.stockPendiente.text = "N/A"
            binding.content.stockDisponible.text = "N/A"
            return
        }
        binding.content.stockActual.text = String.format(LocaleUtils.getLocale(), "%,.2f", grupo.stockActual)
        binding.content.stockReservado.text = String.format(LocaleUtils.getLocale(), "%,.2f", grupo.reservados)
        binding.content.stockPendiente.text = String.format(LocaleUtils.getLocale(), "%,.2f", grupo.pedidos)
        binding.content.stockDisponible.text = String.format(
            LocaleUtils.getLocale(), "%,.2f",
            grupo.stockActual - grupo.reservados + grupo.pedidos
        )
    }

    /**
     * Has to run after tieneCajas and tieneUnidades are set, because it hides rows and loads
     * values based on them.
     */
    private fun setupAlmacenSpinner() {
        database.open()
        val almacenes = database.listSummaries2()
        database.close()
        // The synthetic "all" entry is inserted at position 0 with id 0, matching the almacenId
        // used for the total stock default.
        val todos = Warehouse(0, getString(R.string.Todos), 0.0, 0.0, Calendar.getInstance().timeInMillis)
        almacenes.add(0, todos)
        val adapter = WarehouseAdapter(almacenes, this)
        binding.content.almacenSpinner.adapter = adapter
        binding.content.almacenSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Reacts only after a touch, then clears the flag, so the next programmatic
                // selection is again ignored.
                if (touched) {
                    val item = parent.getItemAtPosition(position) as Warehouse
                    almacenId = item.id
                    bindStockValues(almacenId)
                    touched = false
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) { /* nada seleccionado: sin acción */ }
        }
        // The listener returns true and consumes every event. ACTION_UP calls performClick, so the
        // dropdown still opens while ACTION_DOWN marks the touch.
        binding.content.almacenSpinner.setOnTouchListener { view, motionEvent ->
            when (motionEvent.action) {
                MotionEvent.ACTION_DOWN -> { touched = true }
                MotionEvent.ACTION_UP -> { view.performClick() }
            }
            true
        }
        LocaleUtils.setSpinnerTextColor(
            binding.content.almacenSpinner,
            ContextCompat.getColor(this, R.color.primary_actionbar_text)
        )
        // Selects the spinner entry whose id equals almacenId. If none matches, i runs to max and
        // the spinner keeps its default position.
        var i = 0
        val max = almacenes.size
        while (i < max) {
            if (almacenes[i].id != almacenId) { i++; continue }
            binding.content.almacenSpinner.setSelection(i)
            break
        }
        // Without colours or sizes, only the total row is shown, and the box and unit rows are
        // hidden.
        if (!tieneCajas && !tieneUnidades) {
            binding.content.rowCajas.visibility = View.GONE
            binding.content.rowUnidades.visibility = View.GONE
            binding.content.rowTotal.visibility = View.VISIBLE
        }
        // Loads explicitly, because the setSelection above does not reach bindStockValues while
        // touched is false.
        bindStockValues(almacenId)
    }

    /**
     * The result is always RESULT_CANCELED with an empty intent. The slide animation is set after
     * finish so that it applies to this closing transition.
     */
    private fun finishWithResult() {
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
        overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right)
    }

    /**
     * Back and the toolbar up button both go through finishWithResult, so they close with the same
     * animation.
     */
    override fun onBackPressed() { finishWithResult() }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val preferences = AppSettings.getInstance(applicationContext)
        LocaleUtils.applyLocale(this@ActArticuloStock, preferences)
        // Locks to sensor portrait only when the screen size class code is 21.
        if (ScreenTools.getScreenSizeClass(this@ActArticuloStock) == 21) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
        }
        binding = ActArticuloStockBinding.inflate(layoutInflater)
        setContentView(binding.root)
        database = DatabaseFacade.getInstance(applicationContext)
        // Saved state takes priority over the intent, so a recreated activity keeps the warehouse
        // and box mode chosen by the user.
        if (savedInstanceState != null) {
            articuloId = savedInstanceState.getInt("articulo", 0)
            almacenId = savedInstanceState.getInt("almacen", 0)
            modoCaja = savedInstanceState.getBoolean("unidades_caja")
        } else if (intent != null) {
            articuloId = intent.getIntExtra("catalogo_articulo", 0)
            modoCaja = intent.getBooleanExtra("modo_unidades_caja", false)
            // If the "total" preference is set, the warehouse is forced to 0 (all) and any
            // filtro_almacen extra is ignored. Otherwise the default warehouse is used when the
            // extra is absent.
            almacenId = if (preferences.defaultStockValue == "total") 0
            else intent.getIntExtra("filtro_almacen", preferences.defaultWarehouse)
        }
        if (articuloId == 0) {
            Toast.makeText(applicationContext, getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        database.open()
        // A category is required. When it is missing the activity ends with a generic error toast
        // before any view is populated.
        val categoria = database.findCategory(articuloId)
        database.close()
        if (categoria == null) {
            Toast.makeText(applicationContext, getString(R.string.info_error_generico), Toast.LENGTH_SHORT).show()
            finish()
            return
        }
        tieneCajas = categoria.hasColors()
        tieneUnidades = categoria.hasSizes()
        setupAlmacenSpinner()
        binding.toolbar.title = getString(R.string.title_activity_act_articulo_stock) + categoria.name
        setSupportActionBar(binding.toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_articulo_stock, menu)
        // Visibility of the mode toggle is read from the launching intent, not from modoCaja, so
        // it does not change after a toggle or after restoring state.
        menu.findItem(R.id.opc_articulo_stock_modo).setVisible(intent.getBooleanExtra("modo_unidades_caja", false))
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finishWithResult()
            R.id.opc_articulo_stock_modo -> {
                // Flips between plain quantities and the box/units text, then rebuilds for the
                // current warehouse.
                modoCaja = !modoCaja
                bindStockValues(almacenId)
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putInt("articulo", articuloId)
        outState.putInt("almacen", almacenId)
        outState.putBoolean("unidades_caja", modoCaja)
    }

    /**
     * A new instance is made for each load. All instances share the job in the companion object,
     * so a new execute cancels the previous load and waits for it before touching the table.
     */
    class TableBuilder(
        private val activity: AppCompatActivity,
        private val binding: ActArticuloStockBinding,
        private val articuloId: Int,
        private val almacenId: Int,
        private val unidadesCaja: Boolean
    ) {
        private val database: DatabaseFacade = DatabaseFacade.getInstance(activity)
        private val preferences: AppSettings = AppSettings.getInstance(activity)
        /**
         * In the mode where the screen class is 22 and the orientation code is 12, the header row
         * is kept here instead of joining the table. longestRow is the table row with the longest
         * colour text, and its cell widths are later copied to the header.
         */
        private var headerRow: TableRow? = null
        private var longestRow: TableRow? = null
        private var longestLength = -1

        /**
         * Emits four blocks, for tipo 0 to 3 (current, reserved, pending, available). Each block
         * has one row per colour, or one row without a colour, followed by a blank spacer row. The
         * database stays open across all the inserts and is closed at the end.
         */
        suspend fun loadRows() {
            val prefs = AppSettings.getInstance(activity)
            database.open()
            val categoria = database.findCategory(articuloId)
            // En este modo de pantalla la cabecera se guarda aparte y se inserta al final
            val modo22_12 = ScreenTools.getScreenSizeClass(activity) == 22 &&
                    ScreenTools.getCurrentOrientationCode(activity) == 12
            if (!modo22_12) {
                insertHeaderRow()
                insertDataRow(null, -1, 0, unidadesCaja)
            }
            for (tipo in 0..3) {
                if (categoria.hasColors()) {
                    val colores = database.listMatches(categoria.id, false, prefs.defaultWarehouse, false)
                    for (color in colores) {
                        insertDataRow(color, almacenId, tipo, unidadesCaja)
                    }
                } else {
                    insertDataRow(null, almacenId, tipo, unidadesCaja)
                }
                insertDataRow(null, -1, tipo, unidadesCaja)
            }
            // In that mode the header is built last and is stored in headerRow by addRow instead
            // of being placed in the table.
            if (ScreenTools.getScreenSizeClass(activity) == 22 &&
                ScreenTools.getCurrentOrientationCode(activity) == 12
            ) insertHeaderRow()
            database.close()
        }

        /**
         * Size column names come from the first colour's sizes, or from colour code "   " when
         * that entry is null.
         */
        private suspend fun insertHeaderRow() {
            val colores = database.listMatches(articuloId, false, preferences.defaultWarehouse, false)
            val descripcionColor = if (colores[0] != null) colores[0]!!.code else "   "
            val listaTallas = database.listByKeyAndName(articuloId, descripcionColor)
            val nombresTallas = listaTallas.map { it.description }
            val fila = RowData("COLOR", nombresTallas, true, -1)
            // Views may only be created on the main thread. This switch is also a suspension point
            // where a cancelled job stops.
            withContext(Dispatchers.Main) { addRow(fila) }
        }

        private suspend fun insertDataRow(color: ArticleColor?, almacen: Int, tipo: Int, unidadesCaja: Boolean) {
            val fila: RowData
            // An almacen value of -1 marks a spacer: one " " cell per size, keeping the tipo so
            // that the column count matches the data rows.
            if (almacen == -1) {
                val descripcionColor = if (color == null) "   " else color.code
                val listaTallas = database.listByKeyAndName(articuloId, descripcionColor)
                val filaTallas = ArrayList<String>()
                for (ignored in listaTallas) filaTallas.add(" ")
                fila = RowData(" ", filaTallas, false, tipo)
            } else {
                val descripcionColor = if (color == null) "   " else color.code
                val listaTallas = database.listByKeyAndName(articuloId, descripcionColor)
                val filaTallas = ArrayList<String>()
                for (t in listaTallas) {
                    // A null size entry is looked up with size id 0. A size with no group shows
                    // "N/A".
                    val grupo = database.findGroup(articuloId, descripcionColor, if (t != null) t.id else 0, almacen)
                    val textoTalla: String
                    if (grupo != null) {
                        val cantidad: Float = when (tipo) {
                            0 -> grupo.stockActual
                            1 -> grupo.reservados
                            2 -> grupo.pedidos
                            3 -> grupo.stockActual - grupo.reservados + grupo.pedidos
                            else -> 0f
                        }
                        if (unidadesCaja) {
                            // Example with unitsPerBox 12: cantidad 25 gives cajas 2.08, truncated
                            // to 2, remainder 1, shown as "2C / 1P". 24 gives "2C", because the
                            // units part is left out when it rounds to 0.
                            val cajas = cantidad / t!!.unitsPerBox
                            val unidades = cantidad % t!!.unitsPerBox
                            val cajasEnteras = cajas.toInt()
                            val unidadesEnteras = unidades.roundToInt()
                            textoTalla = if (unidadesEnteras == 0) {
                                "${cajasEnteras}C"
                            } else {
                                "${cajasEnteras}C / ${unidadesEnteras}P"
                            }
                        } else {
                            // Whole values drop the decimals, so 5.0 becomes "5", while 2.5 is
                            // kept as "2.5".
                            textoTalla = if (NumberFormatter.fractionalPartFloat(cantidad) == 0f) {
                                cantidad.roundToInt().toString()
                            } else {
                                cantidad.toString()
                            }
                        }
                    } else {
                        textoTalla = "N/A"
                    }
                    filaTallas.add(textoTalla)
                }
                val nombreColor = if (color == null) "" else color.description
                fila = RowData(nombreColor, filaTallas, false, tipo)
            }
            withContext(Dispatchers.Main) { addRow(fila) }
        }

        /**
         * Gives each header cell the measured width of the same column in longestRow, then
         * attaches the header above the table.
         */
        private fun alignColumns() {
            for (columnIndex in 0..<longestRow!!.childCount) {
                val parametrosCabecera = headerRow!!.getChildAt(columnIndex).layoutParams
                val anchoColumna = longestRow!!.getChildAt(columnIndex).width
                parametrosCabecera.width = anchoColumna
            }
            binding.content.headerContainer.addView(headerRow)
        }

        fun showResults() {
            binding.content.loadingLayout.visibility = View.GONE
            binding.content.resultsLayout.visibility = View.VISIBLE
            // Alignment is posted to longestRow so that it runs after layout, when the column
            // widths have been measured. It is skipped when no header was held back.
            if (headerRow != null) longestRow?.post { alignColumns() }
        }

        fun showLoading() {
            binding.content.resultsLayout.visibility = View.GONE
            binding.content.loadingLayout.visibility = View.VISIBLE
            // Clears the previous header and rows so that repeated loads do not stack tables.
            if (ScreenTools.getScreenSizeClass(activity) == 22 &&
                ScreenTools.getCurrentOrientationCode(activity) == 12) {
                binding.content.headerContainer.removeAllViews()
            }
            binding.content.tableContainer.removeAllViews()
        }

        /**
         * Must run on the main thread. The first cell holds the colour name in bold; in the header
         * it is invisible but still takes up its width, so the size columns line up.
         */
        fun addRow(filaTabla: RowData) {
            val row = TableRow(activity)
            val c0 = TextView(activity)
            c0.setTextColor(ContextCompat.getColor(activity, R.color.default_text_color))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                c0.text = Html.fromHtml("<b>" + filaTabla.color + "</b>", Html.FROM_HTML_MODE_LEGACY)
            } else {
                @Suppress("DEPRECATION")
                c0.text = Html.fromHtml("<b>" + filaTabla.color + "</b>")
            }
            if (filaTabla.header) c0.visibility = View.INVISIBLE
            row.addView(c0)
            // Header rows use tipo -1 and keep the default text colour. Rows 0 to 3 get the colour
            // for their stock kind.
            var colorResId = ContextCompat.getColor(activity, R.color.default_text_color)
            when (filaTabla.tipo) {
                0 -> colorResId = ContextCompat.getColor(activity, R.color.stock_actual)
                1 -> colorResId = ContextCompat.getColor(activity, R.color.stock_reservado)
                2 -> colorResId = ContextCompat.getColor(activity, R.color.stock_pendiente)
                3 -> colorResId = ContextCompat.getColor(activity, R.color.stock_disponible)
            }
            for (i in 0..<filaTabla.tallasList.size) {
                val texto = filaTabla.tallasList[i]
                val dato = TextView(activity)
                dato.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                if (filaTabla.header) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        dato.text = Html.fromHtml("<b>$texto</b>", Html.FROM_HTML_MODE_LEGACY)
                    } else {
                        @Suppress("DEPRECATION")
                        dato.text = Html.fromHtml("<b>$texto</b>")
                    }
                } else {
                    dato.text = texto
                }
                dato.setTextColor(colorResId)
                val params = TableRow.LayoutParams(TableRow.LayoutParams.MATCH_PARENT, TableRow.LayoutParams.WRAP_CONTENT)
                params.setMargins(10, 0, 10, 0)
                dato.layoutParams = params
                row.addView(dato)
            }
            if (ScreenTools.getScreenSizeClass(activity) == 22 &&
                ScreenTools.getCurrentOrientationCode(activity) == 12 &&
                filaTabla.header
            ) {
                headerRow = row
            } else {
                val params = TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT)
                params.setMargins(0, 10, 0, 0)
                row.layoutParams = params
                binding.content.tableContainer.addView(row, params)
                // Only rows placed in the table compete for longestRow; a tie keeps the earlier
                // row.
                if (filaTabla.color.length > longestLength) {
                    longestLength = filaTabla.color.length
                    longestRow = row
                }
            }
            // Each row, including a held-back header, is registered for the activity's context
            // menu.
            activity.registerForContextMenu(row)
        }

        /**
         * Cancelling first and then joining the previous job means two loads never run their
         * database calls at the same time. Cancellation takes effect at the next suspension point,
         * and the database is then closed before the exception is rethrown.
         */
        fun execute() {
            job?.cancel()
            showLoading()
            val previous = job
            job = CoroutineScope(Dispatchers.IO).launch {
                previous?.join()
                try {
                    loadRows()
                } catch (e: CancellationException) {
                    database.close()
                    throw e
                }
                // Results are shown only when loadRows completes; a cancelled job skips this step.
                withContext(Dispatchers.Main) { showResults() }
            }
        }

        /**
         * One table row: colour label, one text per size, a header flag, and the stock kind from
         * -1 to 3.
         */
        class RowData(val color: String, val tallasList: List<String>, var header: Boolean, val tipo: Int)

        private companion object {
            /**
             * Shared by every TableBuilder, so only the most recently started load is left
             * running.
             */
            var job: Job? = null
        }
    }

    companion object

}
