/*
 * Shows a Material alert dialog with one text field and reports the typed text, a cancel, an
 * optional neutral choice and the closing to a listener. Settings go from newInstance through the
 * fragment arguments to onCreateDialog, while the listener, set with setListener and cleared in
 * onDetach, is checked for null before each callback.
 */
package app.dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

/**
 * Entry of one text (notes, signer's name, a title). The input type is "normal", "multiline" or
 * "nombre" (a person's name). The tag and extras come back with every callback.
 */
public class EditTextDialog extends DialogFragment {

	public interface TextInputListener {
		void onTextEntered(String tag, String text, Bundle extras);

		default void onTextCancelled(String tag, Bundle extras) {
		}

		default void onTextNeutral(String tag, Bundle extras) {
		}

		default void onTextDismissed(String tag, Bundle extras) {
		}
	}

	private TextInputListener listener;
	private EditText input;

	public static EditTextDialog newInstance(String title, String message, String text, String hint, String inputType,
			String okText, String cancelText, String neutralText, Bundle extras, String tag) {
		// Every value, nulls included, is stored under the keys read back in onCreateDialog; a
		// null neutralText means no third button.
		EditTextDialog dialog = new EditTextDialog();
		Bundle args = new Bundle();
		args.putString("titulo", title);
		args.putString("mensaje", message);
		args.putString("texto", text);
		args.putString("hint", hint);
		args.putString("tipo", inputType);
		args.putString("boton_ok", okText);
		args.putString("boton_cancelar", cancelText);
		args.putString("boton_neutral", neutralText);
		args.putBundle("extras", extras);
		args.putString("tag", tag);
		dialog.setArguments(args);
		return dialog;
	}

	public void setListener(TextInputListener listener) {
		this.listener = listener;
	}

	@Override
	public void onDetach() {
		// Until setListener is called again after re-attachment, every callback is skipped.
		listener = null;
		super.onDetach();
	}

	static int inputTypeOf(String type) {
		// Any other value, null included, gives plain single-line text. "multiline" also
		// capitalises sentences and "nombre" capitalises each word.
		if ("multiline".equals(type)) {
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
		} else if ("nombre".equals(type)) {
			return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS;
		}
		return InputType.TYPE_CLASS_TEXT;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = requireArguments();
		String tag = args.getString("tag");
		Bundle extras = args.getBundle("extras");

		input = new EditText(requireContext());
		input.setInputType(inputTypeOf(args.getString("tipo")));
		input.setHint(args.getString("hint"));
		// A null text leaves the field empty.
		input.setText(args.getString("texto"));

		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(requireContext())
				.setTitle(args.getString("titulo"))
				.setMessage(args.getString("mensaje"))
				.setView(input)
				.setPositiveButton(args.getString("boton_ok"), (d, which) -> {
					// The text is passed as typed, without trimming, and may be empty.
					if (listener != null) listener.onTextEntered(tag, input.getText().toString(), extras);
				})
				.setNegativeButton(args.getString("boton_cancelar"), (d, which) -> {
					if (listener != null) listener.onTextCancelled(tag, extras);
				});
		if (args.getString("boton_neutral") != null) {
			builder.setNeutralButton(args.getString("boton_neutral"), (d, which) -> {
				if (listener != null) listener.onTextNeutral(tag, extras);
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
		// This runs on every close, after button callbacks too, so a host gets onTextDismissed
		// after onTextEntered or onTextCancelled.
		if (listener != null && args != null) listener.onTextDismissed(args.getString("tag"), args.getBundle("extras"));
	}
}
