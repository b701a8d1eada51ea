/*
 * Shows a payment result dialog with no title bar. It uses the success layout only when result
 * equals "pago_procesado" and the error layout otherwise. Its accept button sets the host
 * activity's result to RESULT_OK or RESULT_CANCELED and then dismisses. For any other result
 * string the button sets no result and leaves the dialog open. result must be non-null, because
 * both the switch and equals throw on null.
 */
package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import es.brasalor.mobile.R;

public class PaymentResultDialog extends Dialog implements android.view.View.OnClickListener {

    public final Activity activity;
    private final String result;

    public PaymentResultDialog(Activity activity, String result) {
        super(activity);
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void onClick(View v) {
        switch (result) {
            case "pago_procesado":
                activity.setResult(Activity.RESULT_OK, new Intent());
                dismiss();
                break;
            case "error_procesar_pago":
                activity.setResult(Activity.RESULT_CANCELED, new Intent());
                dismiss();
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to be called before setContentView, otherwise the framework
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (result.equals("pago_procesado")) {
            setContentView(R.layout.dialog_pasarela_pago_correcto);
            ((Button) findViewById(R.id.btPasarelaPagoAceptar)).setOnClickListener(this);
        } else {
            setContentView(R.layout.dialog_pasarela_pago_error);
            ((Button) findViewById(R.id.btPasarelaPagoAceptar)).setOnClickListener(this);
        }

    }
}
