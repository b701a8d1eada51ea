/*
 * Shows an amount to charge in a dialog-style activity and hands card payment to an external app
 * through an action intent. Started with extra_importe_cobrado, it displays that amount; the card
 * button launches the payment app with the amount rounded to two decimals and finishes at once
 * with RESULT_OK. When started carrying SmartPay_Payment_Result, it stores OK or KO as the payment
 * status in AppSettings and closes. Cancel, back and up return result code 5, and sync stays
 * locked from onResume until onPause.
 */
package es.brasalor.mobile.features.charges.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.log.LogReporter;
import app.prefs.AppSettings;
import app.util.LocaleUtils;
import app.util.NumberFormatter;

import es.brasalor.mobile.R;
import es.brasalor.mobile.service.sync.SyncFunctions;

@SuppressWarnings("deprecation")
public class ActPasarelaPago extends AppCompatActivity {

	/**
	 * Kept across recreation through onSaveInstanceState; defaults to 0.0 when the extra is
	 * absent.
	 */
	private double amount;

	private void bindButtons() {
		ImageView payCard = (ImageView) findViewById(R.id.btCobrarTarjeta);
		payCard.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				launchSmartPay();
			}
		});

		ImageView cancelPayment = (ImageView) findViewById(R.id.btCancelarPago);
		cancelPayment.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finishWithResult(5);
			}
		});

	}

	private void launchSmartPay() {

		// When the payment app is not installed, only a toast is shown and the dialog stays open.
		if (LocaleUtils.isAppInstalled("com.bbva.bbvasmartpay", this)) {
			Intent intentPago = new Intent("com.bbva.bbvasmartpay.MAKE_PAYMENT");

			// The amount is rounded to two decimals with the shared rounding mode before being
			// sent as a double.
			intentPago.putExtra("Amount", NumberFormatter.doubleToBigDecimal(amount).setScale(2, NumberFormatter.roundingMode).doubleValue());
			intentPago.putExtra("Info_Pay", "pagoTarjeta");
			intentPago.putExtra("Callback_Package", "es.brasalor.mobile.features.charges.ui.ActPasarelaPago");

			startActivity(intentPago);

			// The result is returned as soon as the payment intent is started, so the caller
			// learns nothing about the payment outcome from this result.
			setResult(RESULT_OK, getIntent());
			finish();
		}
		else {
			Toast.makeText(this, getString(R.string.smartpay_no_instalada_mensaje), Toast.LENGTH_SHORT).show();
		}
	}

	private void finishWithResult(int resultCode){
		Intent finishIntent = new Intent();
        setResult(resultCode, finishIntent);
        finish();
		overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
	}


	@Override
	public void onBackPressed() {
		finishWithResult(5);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_pasarela_pago);
		setFinishOnTouchOutside(false);

		bindButtons();

		final AppSettings appSetting = AppSettings.getInstance(getApplicationContext());
		
		if (savedInstanceState != null) {
			// On recreation the saved amount is restored and the intent is not read again, so a
			// payment result extra is handled only on a fresh start.
			amount = savedInstanceState.getDouble("save_importe_cobrado");
			TextView importeCobrar = (TextView) findViewById(R.id.tvImporteCobrar);
			importeCobrar.setText(String.format(this.getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(amount), 2, false)));
		}
		else {
			// Añadimos importe a cobrar al TextView de la activity
			Intent intent = getIntent();
			if (intent != null) {
				final String payOK = "OK";
				final String payKO = "KO";

				// Any value other than OK or KO is logged and closes the dialog without changing
				// the stored status.
				String result = intent.getStringExtra("SmartPay_Payment_Result");

				if (result != null) {
					LogReporter.logInfo("pagoBBVA", "El resultado del pago es: " + result);

					// Resultado de pago TPV
					if ( result.equals(payKO) ) {
						appSetting.setPaymentStatus(payKO);
						appSetting.resetPreferences();
					} else if ( result.equals(payOK) ) {
						appSetting.setPaymentStatus(payOK);
						appSetting.resetPreferences();
					}

					finish();
					overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
				} else {
					// Only this branch shows the amount; the display uses two fixed decimals.
					amount = intent.getDoubleExtra("extra_importe_cobrado", 0.0);
					TextView importeCobrar = (TextView) findViewById(R.id.tvImporteCobrar);
					importeCobrar.setText(String.format(this.getString(R.string.format_importe_euros_sep), NumberFormatter.formatDecimal(NumberFormatter.doubleToBigDecimal(amount), 2, false)));
				}
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Atrás
			
			onBackPressed();
			
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		// Desbloqueamos la sincronización
		SyncFunctions.unlockSync();
		
		// Reseteamos la orientación
        this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		// Bloqueamos la sincronización
		SyncFunctions.lockSync("ActPasarelaPago");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		
		// The key matches the one read back in onCreate.
		outState.putDouble("save_importe_cobrado", amount);
	}
}
