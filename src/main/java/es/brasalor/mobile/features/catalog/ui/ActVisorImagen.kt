/*
 * Shows one photo full screen. It loads the local file named in the intent with Picasso. If the
 * intent asks for a download, the device is online and no sync is pending, it starts
 * ImageDownloadTask and shows the downloaded file once the task posts its path to a main-looper
 * Handler. Both the back key and the close button return RESULT_CANCELED with a fade.
 */
package es.brasalor.mobile.features.catalog.ui

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import app.http.NetworkUtils
import app.catalog.task.ImageDownloadTask
import app.prefs.AppSettings
import app.util.AppFlags
import app.util.LocaleUtils
import com.squareup.picasso.Picasso
import es.brasalor.mobile.R
import java.io.File

class ActVisorImagen : AppCompatActivity() {

    companion object

    private fun closeViewer() {
        setResult(Activity.RESULT_CANCELED, Intent())
        finish()
        // Called after finish so the fade animates this activity's exit.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
    }

    override fun onBackPressed() {
        closeViewer()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before setContentView so the inflated layout uses the chosen locale.
        LocaleUtils.applyLocale(this, AppSettings.getInstance(applicationContext))

        setContentView(R.layout.activity_visor_imagen)

        val imagen = findViewById<ImageView>(R.id.imgDisplay)
        val btn_cerrar = findViewById<Button>(R.id.btnCerrar)

        btn_cerrar?.setOnClickListener { closeViewer() }

        val ruta_archivo = intent.getStringExtra("ruta_foto")
        val btn_download = intent.getBooleanExtra("cargar_foto", false)

        // With no path, the view stays empty unless the download below delivers one.
        if(ruta_archivo!=null){ val file = File(ruta_archivo)
            Picasso.get().load(file).placeholder(R.drawable.img_photo_loading).error(R.drawable.img_photo_error).into(imagen)
        }

        // If any of the three checks fails, only the local file is shown.
        if(btn_download && NetworkUtils.isConnected(this) && !AppFlags.syncPending){
            // The value is 0 when the extra is absent.
            val articulo_qlink = intent.getIntExtra("articulo_qlink",0)
            val articulo_color = intent.getStringExtra("articulo_color")

            // Shows the downloaded photo once the task reports its local path
            val handler = Handler.Callback { msg ->
                val data = msg.data
                val ruta = data.getString("ruta")
                if(ruta!=null){

                    val file = File(ruta)
                    Picasso.get().load(file).placeholder(R.drawable.img_photo_loading).error(R.drawable.img_photo_error).into(imagen)
                }
                false
            }

            // Bound to the main looper so Picasso's into() call runs on the UI thread.
            val mHandler = Handler(Looper.getMainLooper(), handler)

            ImageDownloadTask(mHandler, this,
                articulo_qlink,
                articulo_color,
                false
            ).execute()
        }
    }
}
