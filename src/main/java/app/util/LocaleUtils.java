package app.util;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.print.PrintHelper;

import app.prefs.AppSettings;
import es.brasalor.mobile.R;

import java.util.Locale;

/**
 * Screen helpers shared by the activities and fragments: the app language chosen in the settings
 * ("system", "es", "en"), the soft keyboard, text and spinner colours, the progress dialog and a
 * few device checks. Several callers name the same helper differently; those names delegate here.
 */
public class LocaleUtils {

	/** The locale that numbers and dates are formatted with: the one last applied by applyLocale. */
	public static Locale getLocale() {
		return Locale.getDefault();
	}

	public static Locale locale() {
		return getLocale();
	}

	public static Locale getDefaultLocale() {
		return getLocale();
	}

	public static Locale getLocalePattern() {
		return getLocale();
	}

	/**
	 * Applies the language stored in the settings to the context's resources: "system" follows
	 * the device, any other value is a language code such as "es" or "en".
	 */
	public static void applyLocale(Context context, AppSettings settings) {
		setLocale(context, settings.getLanguage());
	}

	public static void applyLocale(Context context) {
		applyLocale(context, AppSettings.getInstance(context));
	}

	public static void setLocale(Context context, String language) {
		Locale locale = language == null || language.equals("system")
				? Resources.getSystem().getConfiguration().locale
				: new Locale(language);
		Locale.setDefault(locale);
		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		configuration.locale = locale;
		resources.updateConfiguration(configuration, resources.getDisplayMetrics());
	}

	public static void setLocale(Context context, AppSettings settings) {
		applyLocale(context, settings);
	}

	public static void applyLanguage(Context context, AppSettings settings) {
		applyLocale(context, settings);
	}

	public static void applySettings(Context context, AppSettings settings) {
		applyLocale(context, settings);
	}

	public static void applyConfiguration(Context context, AppSettings settings) {
		applyLocale(context, settings);
	}

	public static void apply(Context context, AppSettings settings) {
		applyLocale(context, settings);
	}

	public static void update(Context context) {
		applyLocale(context);
	}

	/** Hides the soft keyboard that the activity's focused view holds open. */
	public static void hideKeyboard(Activity activity) {
		if (activity == null) return;
		View view = activity.getCurrentFocus();
		if (view == null) view = activity.getWindow().getDecorView();
		hideKeyboard(view, activity);
	}

	public static void hideKeyboard(View view, Context context) {
		if (view == null || context == null) return;
		InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
	}

	public static void showKeyboard(View view) {
		view.requestFocus();
		InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm != null) imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
	}

	public static void setTextColorRes(TextView view, int colorRes) {
		view.setTextColor(ContextCompat.getColor(view.getContext(), colorRes));
	}

	public static void tintTextView(TextView view, int colorRes) {
		setTextColorRes(view, colorRes);
	}

	/** Colours the spinner's arrow and the text of the item it shows. */
	public static void setSpinnerColor(Spinner spinner, int color) {
		ViewCompat.setBackgroundTintList(spinner, ColorStateList.valueOf(color));
		View selected = spinner.getSelectedView();
		if (selected instanceof TextView) ((TextView) selected).setTextColor(color);
	}

	public static void setSpinnerTextColor(Spinner spinner, int color) {
		setSpinnerColor(spinner, color);
	}

	public static ProgressDialog createProgressDialog(Context context, String title, String message,
			boolean indeterminate, boolean persistent, boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		if (title != null) dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.setCanceledOnTouchOutside(!persistent && cancelable);
		return dialog;
	}

	public static boolean hasSystemFeature(Context context, String feature) {
		return context.getPackageManager().hasSystemFeature(feature);
	}

	public static boolean isAppInstalled(String packageName, Context context) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** Whether this device can print, which the print, PDF and share options need. */
	public static boolean isAvailable() {
		return PrintHelper.systemSupportsPrint();
	}

	/** Tells the user that the last entry could not be saved. */
	public static void notifyError(Context context) {
		Toast.makeText(context, R.string.info_error_generico, Toast.LENGTH_SHORT).show();
	}
}
