/*
 * Shows a Material alert dialog with one numeric field and reports the entered amount, a cancel,
 * an optional neutral choice and the closing to a listener. newInstance packs every setting into
 * the fragment arguments, and onCreateDialog reads them back to build the field and the buttons.
 * The listener is not part of the arguments: it is set with setListener and cleared in onDetach,
 * so each callback first checks it for null.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.math.BigDecimal;
import java.math.RoundingMode;

import app.widget.NumericInputFilter;

/**
 * Entry of one decimal amount (price, discount, quantity, hours). The tag and the extras given to
 * newInstance come back with every callback, so one listener can serve several dialogs.
 */
public class AmountDialog extends DialogFragment {

	public interface AmountDialogListener {
		void onAmountEntered(String tag, BigDecimal value, Bundle extras);

		default void onAmountCancelled(String tag, Bundle extras) {
		}

		/** The third button, for example "select the whole amount". */
		default void onDefaultAmount(String tag, Bundle extras) {
		}

		default void onAmountDismissed(String tag, Bundle extras) {
		}
	}

	private AmountDialogListener listener;
	private EditText input;

	public static AmountDialog newInstance(String title, String message, double amount, int maxIntegerDigits,
			int maxDecimals, String okText, String cancelText, String tag) {
		// The short form passes null for the neutral text, so no third button is added, and null
		// extras.
		return newInstance(title, message, amount, maxIntegerDigits, maxDecimals, okText, cancelText, null, null, tag);
	}

	/** -1 in maxIntegerDigits or maxDecimals means no limit. */
	public static AmountDialog newInstance(String title, String message, double amount, int maxIntegerDigits,
			int maxDecimals, String okText, String cancelText, String neutralText, Bundle extras, String tag) {
		// Settings are kept in the arguments rather than in fields, so they survive the fragment
		// being recreated; the keys must match those read in onCreateDialog and onDismiss.
		AmountDialog dialog = new AmountDialog();
		Bundle args = new Bundle();
		args.putString("titulo", title);
		args.putString("mensaje", message);
		args.putDouble("valor_inicial", amount);
		args.putInt("valores_limite", maxIntegerDigits);
		args.putInt("decimales_limite", maxDecimals);
		args.putString("boton_ok", okText);
		args.putString("boton_cancelar", cancelText);
		args.putString("boton_neutral", neutralText);
		args.putBundle("extras", extras);
		args.putString("tag", tag);
		dialog.setArguments(args);
		return dialog;
	}

	public void setListener(AmountDialogListener listener) {
		this.listener = listener;
	}

	@Override
	public void onDetach() {
		// After re-attachment the listener stays null until setListener is called again, and until
		// then every callback is skipped.
		listener = null;
		super.onDetach();
	}

	/** The text shown at first: the amount rounded to the decimals allowed, without trailing zeros. */
	static String initialText(double amount, int maxDecimals) {
		BigDecimal value = BigDecimal.valueOf(amount);
		// With 2 decimals, 3.456 becomes 3.46; with -1 the amount is not rounded. toPlainString
		// keeps 100 as "100" after stripping, and any zero becomes "0".
		if (maxDecimals >= 0) value = value.setScale(maxDecimals, RoundingMode.HALF_UP);
		return value.compareTo(BigDecimal.ZERO) == 0 ? "0" : value.stripTrailingZeros().toPlainString();
	}

	/** What the entry holds; an empty field is zero. */
	static BigDecimal parseAmount(String text) {
		// Surrounding spaces are ignored; text that is not a valid decimal, such as a lone ".",
		// makes the BigDecimal constructor throw NumberFormatException.
		return text == null || text.trim().isEmpty() ? BigDecimal.ZERO : new BigDecimal(text.trim());
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = requireArguments();
		String tag = args.getString("tag");
		Bundle extras = args.getBundle("extras");
		// A missing key reads as -1, no limit.
		int maxDecimals = args.getInt("decimales_limite", -1);

		input = new EditText(requireContext());
		// The decimal flag is left off only when the limit is 0, so -1 or any positive limit gives
		// a keyboard with a separator; no signed flag is set.
		input.setInputType(InputType.TYPE_CLASS_NUMBER
				| (maxDecimals != 0 ? InputType.TYPE_NUMBER_FLAG_DECIMAL : 0));
		input.setFilters(new InputFilter[]{new NumericInputFilter(false, args.getInt("valores_limite", -1), maxDecimals)});
		input.setText(initialText(args.getDouble("valor_inicial"), maxDecimals));
		// Focus selects all the text, so typing replaces the initial amount instead of adding to
		// it.
		input.setSelectAllOnFocus(true);

		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext())
				.setTitle(args.getString("titulo"))
				.setMessage(args.getString("mensaje"))
				.setView(input)
				.setPositiveButton(args.getString("boton_ok"), (d, which) -> {
					// The field is parsed only when OK is pressed, and an empty field gives zero.
					if (listener != null) listener.onAmountEntered(tag, parseAmount(input.getText().toString()), extras);
				})
				.setNegativeButton(args.getString("boton_cancelar"), (d, which) -> {
					if (listener != null) listener.onAmountCancelled(tag, extras);
				});
		// The neutral button is added only when newInstance got a text for it.
		if (args.getString("boton_neutral") != null) {
			builder.setNeutralButton(args.getString("boton_neutral"), (d, which) -> {
				if (listener != null) listener.onDefaultAmount(tag, extras);
			});
		}
		Dialog dialog = builder.create();
		// Touches outside the dialog do not close it.
		dialog.setCanceledOnTouchOutside(false);
		return dialog;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		super.onDismiss(dialog);
		Bundle args = getArguments();
		// This runs on every close, after button callbacks too, and getArguments is checked
		// because it can be null here.
		if (listener != null && args != null) listener.onAmountDismissed(args.getString("tag"), args.getBundle("extras"));
	}
}
