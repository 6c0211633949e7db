/*
 * Builds the app's dialog from one fixed layout. Builder collects a title, a message or a content
 * view, and up to two buttons. create then inflates the layout, fills it and returns the dialog
 * without showing it. Buttons with no text are hidden, and a message always wins over a content
 * view.
 */
package custom;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import hangzhou.kankun.R;

/**
 * The app's dialog: a title, a message or a content view, and up to two buttons.
 */
public class CustomDialog2 extends Dialog {

	public CustomDialog2(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String message;
		private String positiveButtonText;
		private String negativeButtonText;
		private View contentView;
		private DialogInterface.OnClickListener positiveButtonClickListener;
		private DialogInterface.OnClickListener negativeButtonClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setMessage(String message) {
			this.message = message;
			return this;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setContentView(View v) {
			this.contentView = v;
			return this;
		}

		public Builder setPositiveButton(String positiveButtonText, DialogInterface.OnClickListener listener) {
			this.positiveButtonText = positiveButtonText;
			this.positiveButtonClickListener = listener;
			return this;
		}

		public Builder setNegativeButton(String negativeButtonText, DialogInterface.OnClickListener listener) {
			this.negativeButtonText = negativeButtonText;
			this.negativeButtonClickListener = listener;
			return this;
		}

		public CustomDialog2 create() {
			final CustomDialog2 dialog = new CustomDialog2(context, R.style.Dialog);
			View layout = LayoutInflater.from(context).inflate(R.layout.dialog_normal_layout, null);
			dialog.addContentView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			((TextView) layout.findViewById(R.id.title)).setText(title);
			bindButton(dialog, (Button) layout.findViewById(R.id.positiveButton), positiveButtonText,
					positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
			bindButton(dialog, (Button) layout.findViewById(R.id.negativeButton), negativeButtonText,
					negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
			// The message takes precedence: when both are set, the content view is ignored. When
			// neither is set, the layout's own contentPanel2 children stay.
			if (message != null) {
				((TextView) layout.findViewById(R.id.message)).setText(message);
			} else if (contentView != null) {
				LinearLayout panel = (LinearLayout) layout.findViewById(R.id.contentPanel2);
				// Clears whatever the layout put in the panel, so the caller's view becomes its
				// only child.
				panel.removeAllViews();
				panel.addView(contentView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
			}
			dialog.setContentView(layout);
			return dialog;
		}

		/**
		 * Hides the button when its text is null. A button with text but no listener is shown but
		 * does nothing. A click never dismisses the dialog by itself; only the listener can.
		 */
		private void bindButton(final Dialog dialog, Button button, String text,
				final DialogInterface.OnClickListener listener, final int which) {
			if (text == null) {
				button.setVisibility(View.GONE);
				return;
			}
			button.setText(text);
			if (listener != null) {
				button.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// which is BUTTON_POSITIVE or BUTTON_NEGATIVE, so one listener can serve
						// both buttons.
						listener.onClick(dialog, which);
					}
				});
			}
		}
	}
}
