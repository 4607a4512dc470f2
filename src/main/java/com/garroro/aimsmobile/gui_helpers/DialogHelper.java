/*
 * Builds and shows this app's custom dialogs: plain alerts, Yes/No and three-button confirmations,
 * text-input prompts (optionally pre-filled) and a card-entry dialog that also drives a hardware
 * card reader. Each public show method checks that the context is an Activity that is neither
 * destroyed nor finishing, then creates the dialog through the matching get factory and shows it.
 * The get factories only construct the dialog and never show it. Every dialog lays out its views
 * and wires its buttons in onCreate, and each button runs its optional callback before dismissing.
 * The card dialog also receives reader status messages through processMessage and closes itself
 * after a swipe or a manual entry is handed to its callback.
 */
package com.garroro.aimsmobile.gui_helpers;

import android.Manifest;
import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.garroro.aimsmobile.AIMSMobile;
import com.garroro.aimsmobile.R;
import com.garroro.aimsmobile.data.CreditCard;
import com.garroro.aimsmobile.hardware.card_readers.CardReader;
import com.garroro.aimsmobile.hardware.card_readers.CardReaderGui;
import com.garroro.aimsmobile.hardware.card_readers.CardReaderHandler;
import com.garroro.aimsmobile.util.InputFilters;
import com.garroro.aimsmobile.util.Misc;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DialogHelper {

	/**
	 * Selects the button set in EDCAlertDialog.onCreate: one_button hides the cancel button and
	 * labels the other OK, while two_button shows Yes and No.
	 */
	public enum AlertType {
		one_button, two_button
	}

	/**
	 * Does nothing when the context is not a live Activity, so an error raised after a screen
	 * closes is dropped rather than shown on a dead window.
	 */
	public static void showErrorDialog(Context context, String title, String content) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (!activity.isDestroyed() && !activity.isFinishing()) {
				getAlertDialog(context, title, content).show();
			}
		}
	}

	/**
	 * Builds a one-button OK alert with no callback; since neither button text is set, the dialog
	 * cannot be cancelled by back or an outside touch.
	 */
	public static EDCAlertDialog getAlertDialog(Context context, String title, String content) {
		return new EDCAlertDialog(context, title, content);
	}

	/**
	 * When the context is not a live Activity, no dialog appears and accept_click runs at once, as
	 * if the user had confirmed, so accept_click must not be null.
	 */
	public static void showConfirmDialog(Context context, String title, String content, DialogButtonClick accept_click) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (!activity.isDestroyed() && !activity.isFinishing()) {
				getConfirmDialog(context, title, content, accept_click).show();
				return;
			}
		}
		accept_click.onClick();
	}

	/**
	 * Same fallback as above: an unusable context skips the dialog and runs accept_click directly.
	 */
	public static void showConfirmDialog(Context context, String title, String content, DialogButtonClick accept_click,
			AlertType alert_type) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (!activity.isDestroyed() && !activity.isFinishing()) {
				getConfirmDialog(context, title, content, accept_click, alert_type).show();
				return;
			}
		}
		accept_click.onClick();
	}

	/**
	 * Unlike the other overloads, an unusable context runs cancel_click, so the caller's "No" path
	 * is taken when no dialog can be shown; cancel_click must not be null.
	 */
	public static void showConfirmDialog(Context context, String title, String content, DialogButtonClick accept_click,
			DialogButtonClick cancel_click) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (!activity.isDestroyed() && !activity.isFinishing()) {
				getConfirmDialog(context, title, content, accept_click, cancel_click).show();
				return;
			}
		}
		cancel_click.onClick();
	}

	/**
	 * Shows a two-button dialog whose accept label is replaced by accept_text; the second button
	 * has no callback and only dismisses.
	 */
	public static void showConfirmDialog(Context context, String title, String content, String accept_text,
			DialogButtonClick accept_click) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (!activity.isDestroyed() && !activity.isFinishing()) {
				getConfirmDialog(context, title, content, accept_text, accept_click).show();
				return;
			}
		}
		accept_click.onClick();
	}

	/**
	 * Three-button variant; when the context is unusable it runs change_click, neither accept nor
	 * cancel, so change_click must not be null.
	 */
	public static void showConfirmDialog(Context context, String title, String content, String accept_text,
	                                     String change_text,
	                                     DialogButtonClick accept_click, DialogButtonClick change_click,
	                                     DialogButtonClick cancel_click
	) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (!activity.isDestroyed() && !activity.isFinishing()) {
				getConfirmDialog(context, title, content, accept_text, change_text, accept_click, change_click, cancel_click)
						.show();
				return;
			}
		}
		change_click.onClick();
	}

	/**
	 * With only a callback, the dialog stays in one_button mode and is non-cancelable, so the user
	 * must press OK to dismiss it.
	 */
	public static EDCAlertDialog getConfirmDialog(Context context, String title, String content,
			DialogButtonClick accept_click) {
		return new EDCAlertDialog(context, title, content, accept_click);
	}

	public static EDCAlertDialog getConfirmDialog(Context context, String title, String content,
			DialogButtonClick accept_click, AlertType alert_type) {
		return new EDCAlertDialog(context, title, content, accept_click, alert_type);
	}

	public static EDCAlertDialog getConfirmDialog(Context context, String title, String content, String accept_text,
			DialogButtonClick accept_click) {
		return new EDCAlertDialog(context, title, content, accept_text, accept_click);
	}

	public static EDCAlertDialog getConfirmDialog(Context context, String title, String content, String accept_text,
			String change_text,
			DialogButtonClick accept_click,
			DialogButtonClick change_click,
			DialogButtonClick cancel_click) {
		return new EDCAlertDialog(context,
				title,
				content,
				accept_text,
				change_text,
				accept_click,
				change_click,
				cancel_click);
	}

	/**
	 * Yes runs accept_click and No runs cancel_click; with no custom texts the dialog is
	 * non-cancelable, so one of the two always runs.
	 */
	public static EDCAlertDialog getConfirmDialog(Context context, String title, String content,
			DialogButtonClick accept_click, DialogButtonClick cancel_click) {
		return new EDCAlertDialog(context, title, content, accept_click, cancel_click);
	}

	/**
	 * Like all the show input methods, silently does nothing when the context is not a live
	 * Activity; no callback runs in that case.
	 */
	public static void showInputDialog(Context context, String title, DialogButtonInputClick positive_button,
			InputFilter[] inputFilters) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (!activity.isDestroyed() && !activity.isFinishing()) {
				getInputDialog(context, title, positive_button, inputFilters).show();
			}
		}
	}

	public static void showInputDialog(Context context, String title, String content,
			DialogButtonInputClick positive_button) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (!activity.isDestroyed() && !activity.isFinishing()) {
				getInputDialog(context, title, content, positive_button, null).show();
			}
		}
	}

	public static void showInputDialog(Context context, String title, String content,
			DialogButtonInputClick positive_button, InputFilter[] inputFilters) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (!activity.isDestroyed() && !activity.isFinishing()) {
				getInputDialog(context, title, content, positive_button, inputFilters).show();
			}
		}
	}

	public static void showInputDialog(Context context, String title, String content,
			DialogButtonInputClick positive_button, DialogButtonInputClick negative_button) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (!activity.isDestroyed() && !activity.isFinishing()) {
				getInputDialog(context, title, content, positive_button, negative_button, null).show();
			}
		}
	}

	public static void showInputDialog(Context context, String title, String content,
			DialogButtonInputClick positive_button, DialogButtonInputClick negative_button,
			InputFilter[] inputFilters) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (!activity.isDestroyed() && !activity.isFinishing()) {
				getInputDialog(context, title, content, positive_button, negative_button, inputFilters).show();
			}
		}
	}

	/**
	 * Without content the dialog's message is the empty string, which hides the message view in
	 * onCreate.
	 */
	public static EDCInputDialog getInputDialog(Context context, String title,
			DialogButtonInputClick positive_button, InputFilter[] inputFilters) {
		return new EDCInputDialog(context, title, positive_button, inputFilters);
	}

	public static EDCInputDialog getInputDialog(Context context, String title, String content,
			DialogButtonInputClick positive_button, InputFilter[] inputFilters) {
		return new EDCInputDialog(context, title, content, positive_button, inputFilters);
	}

	public static EDCInputDialog getInputDialog(Context context, String title, String content,
			DialogButtonInputClick positive_button, DialogButtonInputClick negative_button,
			InputFilter[] inputFilters) {
		return new EDCInputDialog(context, title, content, positive_button, negative_button, inputFilters);
	}

	/**
	 * Same as the input dialogs, but the edit field starts filled with default_value; the
	 * callbacks get whatever text is in the field when a button is pressed.
	 */
	public static void showDefaultValueInputDialog(Context context, String title, String default_value,
			DialogButtonInputClick positive_button, InputFilter[] inputFilters) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (!activity.isDestroyed() && !activity.isFinishing()) {
				getDefaultValueInputDialog(context, title, default_value, positive_button, inputFilters).show();
			}
		}
	}

	public static void showDefaultValueInputDialog(Context context, String title, String content, String default_value,
			DialogButtonInputClick positive_button) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (!activity.isDestroyed() && !activity.isFinishing()) {
				getDefaultValueInputDialog(context, title, content, default_value, positive_button, null).show();
			}
		}
	}

	public static void showDefaultValueInputDialog(Context context, String title, String content, String default_value,
			DialogButtonInputClick positive_button, InputFilter[] inputFilters) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (!activity.isDestroyed() && !activity.isFinishing()) {
				getDefaultValueInputDialog(context, title, content, default_value, positive_button, inputFilters).show();
			}
		}
	}

	public static void showDefaultValueInputDialog(Context context, String title, String content, String default_value,
			DialogButtonInputClick positive_button, DialogButtonInputClick negative_button) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (!activity.isDestroyed() && !activity.isFinishing()) {
				getDefaultValueInputDialog(context, title, content, default_value, positive_button, negative_button, null)
						.show();
			}
		}
	}

	public static void showDefaultValueInputDialog(Context context, String title, String content, String default_value,
			DialogButtonInputClick positive_button, DialogButtonInputClick negative_button,
			InputFilter[] inputFilters) {
		if (context instanceof Activity) {
			Activity activity = (Activity) context;
			if (!activity.isDestroyed() && !activity.isFinishing()) {
				getDefaultValueInputDialog(context,
						title,
						content,
						default_value,
						positive_button,
						negative_button,
						inputFilters).show();
			}
		}
	}

	/**
	 * Factory only; the caller must show the returned dialog.
	 */
	public static EDCDefaultValueInputDialog getDefaultValueInputDialog(Context context, String title,
			String default_value,
			DialogButtonInputClick positive_button,
			InputFilter[] inputFilters) {
		return new EDCDefaultValueInputDialog(context, title, default_value, positive_button, inputFilters);
	}

	public static EDCDefaultValueInputDialog getDefaultValueInputDialog(Context context, String title, String content,
			String default_value,
			DialogButtonInputClick positive_button, InputFilter[] inputFilters) {
		return new EDCDefaultValueInputDialog(context, title, content, default_value, positive_button, inputFilters);
	}

	public static EDCDefaultValueInputDialog getDefaultValueInputDialog(Context context, String title, String content,
			String default_value,
			DialogButtonInputClick positive_button,
			DialogButtonInputClick negative_button,
			InputFilter[] inputFilters) {
		return new EDCDefaultValueInputDialog(context,
				title,
				content,
				default_value,
				positive_button,
				negative_button,
				inputFilters);
	}

	/**
	 * Returns the card dialog unshown; isLandscape chooses the full-screen landscape layout and
	 * permitCost is passed on to the reader.
	 */
	public static EDCCardReaderDialog getCreditCardDialog(Context context,
			DialogButtonCardReaderClick accept_click,
			boolean isLandscape,
			BigDecimal permitCost) {
		return new EDCCardReaderDialog(context, accept_click, isLandscape, permitCost);
	}

	/**
	 * Alert and confirm dialog. Which constructor is used fixes alert_type and which callbacks and
	 * labels exist; onCreate turns those fields into views.
	 */
	private static class EDCAlertDialog extends Dialog {

		String title;
		String message;
		String first_button_text;
		String second_button_text;
		AlertType alert_type;
		DialogButtonClick first_button;
		DialogButtonClick second_button;
		DialogButtonClick dismiss_button;

		/**
		 * One-button alert with no callback; OK just dismisses.
		 */
		public EDCAlertDialog(Context context, String title, String message) {
			this(context, title, message, null);
		}

		/**
		 * Base constructor for one_button mode; a null first_button means OK only dismisses.
		 */
		public EDCAlertDialog(Context context, String title, String message, DialogButtonClick first_button) {
			super(context, R.style.default_dialog);
			this.title = title;
			this.message = message;
			this.first_button = first_button;
			this.alert_type = AlertType.one_button;
		}

		public EDCAlertDialog(Context context, String title, String message,
				DialogButtonClick first_button, AlertType alert_type) {
			this(context, title, message, first_button);
			this.alert_type = alert_type;
		}

		/**
		 * Two-button mode with a custom accept label; second_button stays null, so the other
		 * button only dismisses.
		 */
		public EDCAlertDialog(Context context, String title, String message, String first_button_text,
				DialogButtonClick first_button) {
			super(context, R.style.default_dialog);
			this.first_button_text = first_button_text;
			second_button_text = second_button_text;
			this.title = title;
			this.message = message;
			this.first_button = first_button;
			this.alert_type = AlertType.two_button;
		}

		/**
		 * Only this constructor sets both button texts, which triggers the stacked three-button
		 * layout in onCreate; dismiss_button runs from the extra Cancel button.
		 */
		public EDCAlertDialog(Context context, String title, String message, String first_button_text,
				String second_button_text, DialogButtonClick first_button, DialogButtonClick second_button,
				DialogButtonClick dismiss_button) {
			super(context, R.style.default_dialog);
			this.first_button_text = first_button_text;
			this.second_button_text = second_button_text;
			this.title = title;
			this.message = message;
			this.first_button = first_button;
			this.second_button = second_button;
			this.dismiss_button = dismiss_button;
			this.alert_type = AlertType.two_button;
		}

		/**
		 * Yes/No mode with a callback for each button and no custom labels.
		 */
		public EDCAlertDialog(Context context, String title, String message, DialogButtonClick first_button,
				DialogButtonClick second_button) {
			super(context, R.style.default_dialog);
			this.title = title;
			this.message = message;
			this.first_button = first_button;
			this.second_button = second_button;
			this.alert_type = AlertType.two_button;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			// A window feature has to be requested before content is added, so this comes ahead of
			// setContentView.
			requestWindowFeature(Window.FEATURE_LEFT_ICON);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_helper_alert_dialog);
			// Dialogs without custom labels can only be closed through their buttons; the labelled
			// variants stay cancelable by back or an outside touch, and then no callback runs.
			if (first_button_text == null && second_button_text == null) {
				setCanceledOnTouchOutside(false);
				setCancelable(false);
			}
			setTitle(title);
			TextView content = (TextView) findViewById(R.id.dialog_helper_alert_dialog_content_text);
			content.setText(message);
			Button accept_click = (Button) findViewById(R.id.dialog_helper_alert_dialog_button_accept);
			Button cancel_click = (Button) findViewById(R.id.dialog_helper_alert_dialog_button_cancel);
			// Default labels and icon are set here, and custom texts below overwrite the labels.
			if (alert_type == AlertType.one_button) {
				cancel_click.setVisibility(View.GONE);
				accept_click.setText("OK");
				setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_alert);
			} else {
				cancel_click.setText("No");
				accept_click.setText("Yes");
				setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
			}
			// Only the three-button form reaches here: the row is turned vertical, the hidden
			// dismiss button is shown as Cancel, and the stack order is then flipped.
			if (first_button_text != null && second_button_text != null) {
				LinearLayout button_lay = (LinearLayout) findViewById(R.id.dialog_helper_alert_dialog_button_layout);
				button_lay.setOrientation(LinearLayout.VERTICAL);
				Button dismiss = (Button) findViewById(R.id.dialog_helper_alert_dialog_button_dismiss);
				dismiss.setVisibility(View.VISIBLE);
				dismiss.setText("Cancel");
				// Runs the optional dismiss callback, then closes the dialog.
				dismiss.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (dismiss_button != null) {
							dismiss_button.onClick();
						}
						dismiss();
					}
				});

				// Reverse the order of the buttons in the stacked layout
				List<View> views = new ArrayList<>();

				// Children are copied out before removeAllViews, then re-added from last to first;
				// for example children A, B, C become C, B, A.
				for (int i = 0; i < button_lay.getChildCount(); i++) {
					views.add(button_lay.getChildAt(i));
				}

				button_lay.removeAllViews();

				for (int i = views.size() - 1; i >= 0; i--) {
					button_lay.addView(views.get(i));
				}
			}
			// Custom labels are applied last so they win over the Yes/No/OK defaults set above.
			if (first_button_text != null) {
				accept_click.setText(first_button_text);
			}
			if (second_button_text != null) {
				cancel_click.setText(second_button_text);
			}
			// Each button calls its callback before dismiss, so the callback runs while the dialog
			// is still showing.
			accept_click.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (first_button != null) {
						first_button.onClick();
					}
					dismiss();
				}
			});
			cancel_click.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (second_button != null) {
						second_button.onClick();
					}
					dismiss();
				}
			});
		}
	}

	/**
	 * Single-line text prompt. Filters and callbacks are fixed at construction; the EditText
	 * exists only after onCreate.
	 */
	private static class EDCInputDialog extends Dialog {

		final String title;
		final String message;
		final DialogButtonInputClick first_button;
		final DialogButtonInputClick second_button;
		final InputFilter[] inputFilters;
		EditText input;
		Button button_accept;
		Button button_cancel;

		/**
		 * Without content the message is the empty string, which hides the message view.
		 */
		protected EDCInputDialog(Context context, String title,
				DialogButtonInputClick positive_button, InputFilter[] inputFilters) {
			super(context, R.style.default_dialog);
			this.title = title;
			message = "";
			first_button = positive_button;
			second_button = null;
			this.inputFilters = inputFilters;
		}

		/**
		 * content must not be null, because onCreate calls message.equals on it.
		 */
		protected EDCInputDialog(Context context, String title, String content,
				DialogButtonInputClick positive_button, InputFilter[] inputFilters) {
			super(context, R.style.default_dialog);
			this.title = title;
			message = content;
			first_button = positive_button;
			second_button = null;
			this.inputFilters = inputFilters;
		}

		protected EDCInputDialog(Context context, String title, String content,
				DialogButtonInputClick positive_button, DialogButtonInputClick negative_button,
				InputFilter[] inputFilters) {
			super(context, R.style.default_dialog);
			this.title = title;
			message = content;
			first_button = positive_button;
			second_button = negative_button;
			this.inputFilters = inputFilters;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			requestWindowFeature(Window.FEATURE_LEFT_ICON);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_helper_input_dialog);
			// An empty message hides the message text view, leaving only the title and the field.
			if (message.equals("")) {
				findViewById(R.id.dialog_helper_input_dialog_content_text).setVisibility(View.GONE);
			}
			// The prompt cannot be cancelled by back or an outside touch, so it only closes
			// through Accept or Cancel.
			setCanceledOnTouchOutside(false);
			setCancelable(false);
			setTitle(title);
			TextView content = (TextView) findViewById(R.id.dialog_helper_input_dialog_content_text);
			content.setText(message);
			input = (EditText) findViewById(R.id.dialog_helper_input_dialog_content_input);
			// When filters are given, the keyboard is also switched to upper-case text with no
			// suggestions; without filters the layout's own input type stays.
			if (inputFilters != null) {
				input.setFilters(inputFilters);
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
						| InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
						| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
			button_accept = (Button) findViewById(R.id.dialog_helper_input_dialog_button_accept);
			button_cancel = (Button) findViewById(R.id.dialog_helper_input_dialog_button_cancel);
			button_cancel.setText("Cancel");
			button_accept.setText("Accept");
			setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
			button_accept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (first_button != null) {
						first_button.onClick(getInput());
					}
					dismiss();
				}
			});
			button_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (second_button != null) {
						second_button.onClick(getInput());
					}
					dismiss();
				}
			});
			// Pressing the keyboard's Done action acts exactly like Accept, callback and dismiss
			// included; other actions fall through to default handling.
			input.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						button_accept.performClick();
						return true;
					}
					return false;
				}
			});
		}

		/**
		 * Returns the empty string when called before onCreate has found the EditText or when the
		 * field has no text.
		 */
		public String getInput() {
			return input != null && input.getText() != null ? input.getText().toString() : new String();
		}
	}

	/**
	 * Same as EDCInputDialog but uses its own layout and pre-fills the field with value.
	 */
	private static class EDCDefaultValueInputDialog extends Dialog {

		final String title;
		final String message;
		final String value;
		final DialogButtonInputClick first_button;
		final DialogButtonInputClick second_button;
		final InputFilter[] inputFilters;
		EditText input;
		Button button_accept;
		Button button_cancel;

		/**
		 * Without content the message is the empty string, so the message view is hidden.
		 */
		protected EDCDefaultValueInputDialog(Context context, String title, String value,
				DialogButtonInputClick positive_button, InputFilter[] inputFilters) {
			super(context, R.style.default_dialog);
			this.title = title;
			message = "";
			this.value = value;
			first_button = positive_button;
			second_button = null;
			this.inputFilters = inputFilters;
		}

		protected EDCDefaultValueInputDialog(Context context, String title, String content, String value,
				DialogButtonInputClick positive_button, InputFilter[] inputFilters) {
			super(context, R.style.default_dialog);
			this.title = title;
			message = content;
			this.value = value;
			first_button = positive_button;
			second_button = null;
			this.inputFilters = inputFilters;
		}

		protected EDCDefaultValueInputDialog(Context context, String title, String content, String value,
				DialogButtonInputClick positive_button, DialogButtonInputClick negative_button,
				InputFilter[] inputFilters) {
			super(context, R.style.default_dialog);
			this.title = title;
			message = content;
			this.value = value;
			first_button = positive_button;
			second_button = negative_button;
			this.inputFilters = inputFilters;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			requestWindowFeature(Window.FEATURE_LEFT_ICON);
			super.onCreate(savedInstanceState);
			setContentView(R.layout.dialog_helper_default_value_input_dialog);
			if (message.equals("")) {
				findViewById(R.id.dialog_helper_default_value_input_dialog_content_text).setVisibility(View.GONE);
			}
			input = (EditText) findViewById(R.id.dialog_helper_default_value_input_dialog_content_input);
			// The starting text is set before filters are attached below, so value is not checked
			// against inputFilters.
			input.setText(value);
			setCanceledOnTouchOutside(false);
			setCancelable(false);
			setTitle(title);
			TextView content = (TextView) findViewById(R.id.dialog_helper_default_value_input_dialog_content_text);
			content.setText(message);
			// input still refers to the same field; filters and input type are then applied as in
			// EDCInputDialog.
			input = (EditText) findViewById(R.id.dialog_helper_default_value_input_dialog_content_input);
			if (inputFilters != null) {
				input.setFilters(inputFilters);
				input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
						| InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS
						| InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
			}
			button_accept = (Button) findViewById(R.id.dialog_helper_default_value_input_dialog_button_accept);
			button_cancel = (Button) findViewById(R.id.dialog_helper_default_value_input_dialog_button_cancel);
			button_cancel.setText("Cancel");
			button_accept.setText("Accept");
			setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);
			button_accept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (first_button != null) {
						first_button.onClick(getInput());
					}
					dismiss();
				}
			});
			button_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (second_button != null) {
						second_button.onClick(getInput());
					}
					dismiss();
				}
			});
			// Done on the keyboard triggers Accept, sending the current text to the first
			// callback.
			input.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE) {
						button_accept.performClick();
						return true;
					}
					return false;
				}
			});
		}

		/**
		 * Falls back to the empty string before onCreate or when the field has no text.
		 */
		public String getInput() {
			return input != null && input.getText() != null ? input.getText().toString() : new String();
		}
	}

	/**
	 * Card payment dialog that accepts either a reader swipe or manually keyed card fields.
	 * onCreate builds the fields and starts the reader, processMessage reacts to reader events,
	 * and both paths end by handing a CreditCard to accept_click and dismissing. Dismissal
	 * triggers onStop, which stops the reader.
	 */
	public static class EDCCardReaderDialog extends Dialog implements CardReaderGui {

		/**
		 * Guards the manual Accept and the Cancel buttons so only the first press starts a manual
		 * sale or closes the dialog.
		 */
		boolean processing = false;
		/**
		 * Ensures a successful-swipe message is handled only once, even if the reader reports more
		 * than one.
		 */
		boolean processing_message = false;
		/**
		 * Filter for the expiration field, created in onCreate with the pattern month 01 to 12, a
		 * slash, then two digits.
		 */
		InputFilter inputFilter;
		DialogButtonCardReaderClick accept_click = null;
		Button button_accept;
		Button button_cancel;
		EditText card_number;
		EditText expiration;
		EditText validation;
		EditText zipcode;
		CardReader reader;
		Handler handler;
		Context context;
		final boolean landscape;
		BigDecimal permitCost;

		/**
		 * The handler wraps this dialog so reader events can reach processMessage; the reader
		 * itself is created only when onCreate calls initializeReader.
		 */
		public EDCCardReaderDialog(Context context, DialogButtonCardReaderClick accept_click, boolean landscape,
				BigDecimal permitCost) {
			super(context, R.style.default_dialog);
			this.context = context;
			handler = new CardReaderHandler(this);
			this.landscape = landscape;
			this.accept_click = accept_click;
			this.permitCost = permitCost;
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			requestWindowFeature(Window.FEATURE_LEFT_ICON);
			super.onCreate(savedInstanceState);
			CardReader.writeLog(CardReader.LogLevels.DEBUG, "onCreate called in EDCCardReaderDialog");
			// Landscape uses its own layout and stretches the window to fill the screen; portrait
			// keeps the dialog's default size.
			if (landscape) {
				setContentView(R.layout.dialog_helper_card_reader_dialog_landscape);
				getWindow().setLayout(ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT);
			} else {
				setContentView(R.layout.dialog_helper_card_reader_dialog);
			}
			// Back and outside touches are disabled, so the dialog ends only through Cancel, a
			// completed sale or a reader cancel message.
			setCanceledOnTouchOutside(false);
			setCancelable(false);
			// The configured reader name appears in the title as "Card Reader (name)", or "Not
			// Set" when the preference is null or empty; it also chooses the keyed-sale path
			// below.
			String card_reader_name = AIMSMobile.preferences.getString(R.string.setting_card_reader_type, "");
			if (card_reader_name == null || card_reader_name.isEmpty()) {
				card_reader_name = "Not Set";
			}
			setTitle("Card Reader (" + card_reader_name + ")");
			setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, android.R.drawable.ic_dialog_info);

			inputFilter = new InputFilters.PartialRegexInputFilter("([0][1-9]|[1][0-2])/(\\d{2})");

			card_number = (EditText) findViewById(R.id.dialog_helper_card_reader_dialog_content_card_number);
			// Keyed card numbers are checked against the pattern of 16 to 24 digits.
			card_number.setFilters(new InputFilter[] { new InputFilters.PartialRegexInputFilter("\\d{16,24}") });
			expiration = (EditText) findViewById(R.id.dialog_helper_card_reader_dialog_content_expiration);
			expiration.setFilters(new InputFilter[] { inputFilter });
			// Records the length before each edit and, if the text grew, appends a slash; the
			// appended slash still passes through the expiration filter, which decides whether it
			// is kept.
			expiration.addTextChangedListener(new TextWatcher() {
				// Field length captured in beforeTextChanged, so afterTextChanged can tell whether
				// the edit added characters.
				int len = 0;

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
					String str = expiration.getText().toString();
					len = str.length();
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					String str = expiration.getText().toString();
					// Deletions shrink the text and add nothing, so the user can backspace over
					// the slash.
					if (len < str.length()) {
						expiration.append("/");
					}
				}
			});
			validation = (EditText) findViewById(R.id.dialog_helper_card_reader_dialog_content_validation_code);
			validation.setFilters(new InputFilter[] { new InputFilters.PartialRegexInputFilter("\\d{3,4}") });
			zipcode = (EditText) findViewById(R.id.dialog_helper_card_reader_dialog_content_zip_code);
			// The zip code accepts six letters or digits, and the AllCaps filter uppercases
			// letters as they are typed.
			zipcode.setInputType(InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
			zipcode.setFilters(new InputFilter[] { new InputFilters.PartialRegexInputFilter("[A-Za-z0-9]{6}"),
					new InputFilter.AllCaps() });
			button_accept = (Button) findViewById(R.id.dialog_helper_card_reader_dialog_button_accept);
			button_cancel = (Button) findViewById(R.id.dialog_helper_card_reader_dialog_button_cancel);
			button_cancel.setText("Cancel");
			button_accept.setText("Accept");
			// A final copy lets the click listener below read the reader name.
			final String card_reader_name_final = card_reader_name;
			button_accept.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The name must match "WisePad3" exactly. With a live reader, the raw field
					// text and permitCost go straight to doKeyedSale with both buttons, and the
					// local validation and accept_click path is skipped.
					if (card_reader_name_final.equals("WisePad3")) {
						// The WisePad3 reader processes keyed entries itself
						if (reader != null) {
							reader.doKeyedSale(card_number.getText().toString(),
									validation.getText().toString(),
									expiration.getText().toString(),
									permitCost,
									(Button) findViewById(R.id.dialog_helper_card_reader_dialog_button_accept),
									(Button) findViewById(R.id.dialog_helper_card_reader_dialog_button_cancel));
							return;
						}
					}
					// processing is set before validation so repeated taps cannot start two sales;
					// a failed validation clears it so the user can correct the fields and try
					// again.
					if (!processing) {
						processing = true;
						if (validateManualCreditCard()) {
							// The reader is stopped before the manual card is passed on, so a late
							// swipe cannot also complete.
							stopReader();
							// accept_click runs on a new thread, so it can block without freezing
							// the UI. Dialog.dismiss may be called off the UI thread because
							// Dialog then posts the dismissal to its own handler.
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										if (accept_click != null) {
											accept_click.onClick(generateManualCreditCard());
										}
									} finally {
										// dismiss runs in finally, so the dialog closes even when
										// accept_click throws.
										dismiss();
									}
								}
							}).start();
						} else {
							processing = false;
						}
					}
				}
			});
			// Done on the zip code field, the last field, submits like Accept unless a sale is
			// already in progress.
			zipcode.setOnEditorActionListener(new EditText.OnEditorActionListener() {
				@Override
				public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
					if (actionId == EditorInfo.IME_ACTION_DONE && !processing) {
						button_accept.performClick();
						return true;
					}
					return false;
				}
			});
			// The first Cancel press closes the dialog, and the reader is then stopped through
			// onStop; once processing is set, later presses, including those from a cancel
			// message, do nothing.
			button_cancel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (!processing) {
						processing = true;
						dismiss();
					}
				}
			});
			// The reader starts last, after every view it might update through processMessage
			// exists.
			initializeReader();
		}

		/**
		 * Dialog calls onStop when it is dismissed, so every way of closing the dialog ends by
		 * stopping and releasing the reader.
		 */
		@Override
		public void onStop() {
			CardReader.writeLog(CardReader.LogLevels.DEBUG, "onStop called in EDCCardReaderDialog");
			stopReader();
		}

		/**
		 * Writes reader status text into the status line of the layout.
		 */
		private void updateGui(String message) {
			TextView content = (TextView) findViewById(R.id.dialog_helper_card_reader_dialog_status);
			content.setText(message);
		}

		/**
		 * getCardReader may return null, in which case no reader starts and only manual entry is
		 * possible. permitCost is copied onto the reader before it starts.
		 */
		private void initializeReader() {
			reader = CardReader.getCardReader(context, handler);
			if (reader != null) {
				reader.permitCost = permitCost;
				// The thread keeps its own reference, so a stopReader that clears reader meanwhile
				// does not change which reader startCardReader runs on.
				final CardReader started_reader = reader;
				new Thread(new Runnable() {
					@Override
					public void run() {
						started_reader.startCardReader();
					}
				}).start();
			}
		}

		/**
		 * Clearing reader after stopping makes later calls harmless and makes a late
		 * successful-swipe message be ignored.
		 */
		private void stopReader() {
			if (reader != null) {
				reader.stopCardReader();
				reader = null;
			}
		}

		/**
		 * Like stopReader, but asks the reader to cancel its current transaction instead of
		 * stopping it; reader is cleared the same way.
		 */
		private void cancelReader() {
			if (reader != null) {
				reader.cancelTransaction();
				reader = null;
			}
		}

		@Override
		public void processMessage(Message message) {
			if (message.what == CardReader.card_reader_initializing) {
				updateGui("Connecting...");
				return;
			} else if (message.what == CardReader.card_reader_error_initializing) {
				// Reader could not be initialized; check for the Bluetooth permission first
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && ActivityCompat.checkSelfPermission(this.context, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
					// On Android 12 and later, a missing BLUETOOTH_CONNECT permission gets an
					// explanatory one-button dialog whose OK stops the reader. If the context is
					// no longer a live Activity, showConfirmDialog runs that callback at once.
					DialogHelper.showConfirmDialog(this.context, "Unable to Connect", "The 'Nearby Devices' permission is required to connect to a card reader. Please enable this permission in the Android settings menu to proceed", new DialogButtonClick() {
						@Override
						public void onClick() {
							stopReader();
						}
					});
				}else {
					updateGui("Error initializing reader!");
					stopReader();
				}
				return;
			} else if (message.what == CardReader.card_reader_initialized) {
				updateGui("Swipe Card Now");
				return;
			} else if (message.what == CardReader.card_reader_send_message) {
				// Only String payloads are shown; other payload types are ignored.
				if (message.obj instanceof String) {
					Toast.makeText(this.context, (String) message.obj, Toast.LENGTH_LONG).show();
				}
				return;
			} else if (message.what == CardReader.card_reader_error_communicating) {
				updateGui("Error Communicating With Card Reader");
				String error_message = "";
				if (message.obj instanceof String) {
					error_message = (String) message.obj;
				}
				stopReader();
				return;
			} else if (message.what == CardReader.card_reader_successful_swipe) {
				// Card read by the reader
				if (reader == null) {
					return;
				}
				if (!processing_message) {
					processing_message = true;
					updateGui("Processing...");
					// The CreditCard passed on is created here with no fields set from this
					// dialog.
					CreditCard credit_card = new CreditCard();
					try {
						if (accept_click != null) {
							accept_click.onClick(credit_card);
						}
					} finally {
						// Logging, the optional pause and dismiss all sit in finally, so the
						// dialog closes even if accept_click throws.
						CardReader.writeLog(CardReader.LogLevels.NOTICE, "Sale Completed");
						String card_reader_name = AIMSMobile.preferences.getString(R.string.setting_card_reader_type,
								"");
						// For the WisePad3 reader, the dialog pauses for
						// Misc.getWisePadSleepTime() milliseconds before closing; this blocks the
						// thread running processMessage, and an interrupted pause just closes
						// sooner.
						if (card_reader_name.equalsIgnoreCase("WISEPAD3")) {
							try {
								Thread.sleep(Misc.getWisePadSleepTime().intValue());
							} catch (Exception ex) {

							}
						}

						dismiss();
					}
				}
				return;
			} else if (message.what == CardReader.card_reader_timeout) {
				// A timeout only stops the reader and logs it; the dialog stays open so the card
				// can still be keyed manually.
				stopReader();
				CardReader.writeLog(CardReader.LogLevels.WARNING, "Card Reader Timed Out");
				return;
			} else if (message.what == CardReader.card_reader_cancel) {
				// Goes through the Cancel button's listener, so the processing guard and the
				// normal dismiss path apply.
				button_cancel.callOnClick();
				CardReader.writeLog(CardReader.LogLevels.INFO, "Card Reader Cancelled");
				return;
			} else if (message.what == CardReader.card_reader_declined) {
				// Re-enable the buttons after a keyed sale attempt
				button_accept.setEnabled(true);
				button_cancel.setEnabled(true);
				if (message.obj instanceof String) {
					Toast.makeText(this.context, (String) message.obj, Toast.LENGTH_LONG).show();
				}
			}
		}

		/**
		 * Checks the keyed fields in order: all four non-empty, then the card number checksum,
		 * then the expiry. The first failure shows an error dialog and returns false.
		 */
		private boolean validateManualCreditCard() {
			if (card_number.getText().toString().isEmpty() ||
					expiration.getText().toString().isEmpty() ||
					validation.getText().toString().isEmpty() ||
					zipcode.getText().toString().isEmpty()) {
				DialogHelper.showErrorDialog(this.context,
						"Missing fields",
						"All fields must be filled out with valid data");
				return false;
			}

			String num = card_number.getText().toString();

			// Check the Luhn algorithm
			{
				// Walks digits from right to left, doubling every second one. A doubled value over
				// 9 loses 9, for example 8 gives 16 then 7. For 4111111111111111 the sum is 30,
				// which is divisible by 10 and so passes.
				int checkDigit = 0;
				boolean odd = false;
				for (int i = num.length() - 1; i >= 0; i--) {
					// Each character is parsed as a single digit, so this relies on the number
					// field holding only digits.
					int digit = Integer.parseInt(num.substring(i, i + 1));
					if (odd) {
						digit = 2 * digit;
						if (digit > 9) {
							digit = digit - 9;
						}
					}
					odd = !odd;
					checkDigit += digit;
				}
				if (checkDigit % 10 != 0) {
					DialogHelper.showErrorDialog(this.context,
							"Invalid field",
							"Invalid Card Number");
					return false;
				}
			}

			try {
				// MM/yy parses to midnight on the first day of that month in the default time
				// zone.
				SimpleDateFormat formatter = new SimpleDateFormat("MM/yy", Locale.getDefault());
				Date expiration_date = formatter.parse(expiration.getText().toString());
				Date today = new Date();
				// Because the parsed date is the first of the month, a card whose expiry is the
				// current month is already earlier than now and is rejected.
				if (expiration_date.compareTo(today) < 0) {
					DialogHelper.showErrorDialog(this.context,
							"Invalid field",
							"Invalid Expiration Date");
					return false;
				}
			} catch (Exception ex) {
				DialogHelper.showErrorDialog(this.context,
						"Invalid field",
						"Invalid Expiration Date");
				return false;
			}
			return true;
		}

		/**
		 * Copies the field text into a new CreditCard; it runs only after validateManualCreditCard
		 * succeeds, on the sale thread.
		 */
		private CreditCard generateManualCreditCard() {
			CreditCard credit_card = new CreditCard();
			credit_card.CardNumber = card_number.getText().toString();
			SimpleDateFormat formatter = new SimpleDateFormat("MM/yy", Locale.getDefault());
			try {
				Date expiration_date = formatter.parse(expiration.getText().toString());
				credit_card.CardExpDate = expiration_date;
			} catch (ParseException e) {
				// If the expiry cannot be parsed, the card gets the epoch date (Date(0)) instead
				// of failing the sale.
				credit_card.CardExpDate = new Date(0);
			}
			credit_card.CVV2 = validation.getText().toString();
			credit_card.BillingZipCode = zipcode.getText().toString();
			return credit_card;
		}
	}

	/**
	 * Callback for alert and confirm buttons; it runs before the dialog is dismissed.
	 */
	public static abstract class DialogButtonClick {

		public abstract void onClick();
	}

	/**
	 * Callback for input dialog buttons; it receives the field text, or the empty string when the
	 * field is empty.
	 */
	public static abstract class DialogButtonInputClick {

		public abstract void onClick(String input);
	}

	/**
	 * Receives the card from the dialog. For a manual entry it runs on a background thread, and
	 * for a swipe it runs inside processMessage.
	 */
	public static abstract class DialogButtonCardReaderClick {

		public abstract void onClick(CreditCard credit_card);
	}
}
