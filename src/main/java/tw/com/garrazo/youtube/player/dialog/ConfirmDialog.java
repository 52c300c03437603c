/*
 * Builds a two-button confirmation dialog from a custom layout. The nested Builder collects a
 * title, either a message or a custom content view, and the two button labels with their
 * listeners. create then inflates the layout and fills it from these fields. It wires each button
 * to call its listener with the dialog and then dismiss it. Every setter must be called before
 * create, since create reads the fields only once.
 */
package tw.com.garrazo.youtube.player.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import tw.com.garrazo.youtube.player.R;

public class ConfirmDialog extends Dialog {

	public ConfirmDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		private Context context;
		private String title;
		private String msg;
		private String positiveBtn;
		private String negativeBtn;
		private View contentView;

		/**
		 * These listeners are called from the button click handlers that create installs.
		 */
		DialogInterface.OnClickListener positiveOnClickListener;
		DialogInterface.OnClickListener negativeOnClickListener;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		public Builder setMessage(String msg) {
			this.msg = msg;
			return this;
		}

		public Builder setContentView(View view) {
			this.contentView = view;
			return this;
		}

		public Builder setPositiveButton(String positiveBtn,
				DialogInterface.OnClickListener onClickListener) {
			this.positiveBtn = positiveBtn;
			this.positiveOnClickListener = onClickListener;
			return this;
		}

		public Builder setNegativeButton(String negativeBtn,
				DialogInterface.OnClickListener onClickListener) {
			this.negativeBtn = negativeBtn;
			this.negativeOnClickListener = onClickListener;
			return this;
		}

		/**
		 * The transparent style is shared with ListDialog and LoadingDialog. The inflated view has
		 * no parent until setContentView attaches it.
		 */
		public ConfirmDialog create() {

			final ConfirmDialog dialog = new ConfirmDialog(context,
					R.style.TransparentProgressDialog);

			View confirm = LayoutInflater.from(context).inflate(
					R.layout.dialog_confirm, null);

			TextView tvTitle = (TextView) confirm.findViewById(R.id.tvTitle);
			tvTitle.setText(title);

			FrameLayout layoutContent = (FrameLayout) confirm
					.findViewById(R.id.layoutContent);

			TextView tvMsg = (TextView) confirm.findViewById(R.id.tvMessage);

			// A content view takes the place of the message: it is added to the frame and the
			// message text is hidden. Without a content view, a null or empty message hides the
			// whole content frame, so only the title and the buttons remain.
			if (contentView != null) {
				layoutContent.addView(contentView);
				tvMsg.setVisibility(View.GONE);
			} else {
				if (msg != null && !msg.equals("")) {
					tvMsg.setText(msg);
				} else {
					layoutContent.setVisibility(View.GONE);
				}
			}

			TextView tvNegative = (TextView) confirm
					.findViewById(R.id.tvNegative);

			tvNegative.setText(negativeBtn);
			tvNegative.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The listener runs before dismiss, and it receives 0 as the which argument no
					// matter which button was pressed.
					negativeOnClickListener.onClick(dialog, 0);
					dialog.dismiss();
				}
			});

			TextView tvPositive = (TextView) confirm
					.findViewById(R.id.tvPositive);
			tvPositive.setText(positiveBtn);
			tvPositive.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					positiveOnClickListener.onClick(dialog, 0);
					dialog.dismiss();
				}
			});

			// The dialog is returned without being shown, and the caller must call show.
			dialog.setContentView(confirm);
			return dialog;
		}
	}
}
