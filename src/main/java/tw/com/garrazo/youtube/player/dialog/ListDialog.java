/*
 * Shows a titled list of strings in a custom dialog layout. The nested Builder stores the title,
 * the listener and an ArrayAdapter over the given strings. create then inflates the layout,
 * attaches the adapter and sets up row taps. A tap reports its position to the listener and then
 * dismisses the dialog.
 */
package tw.com.garrazo.youtube.player.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import tw.com.garrazo.youtube.player.R;

public class ListDialog extends Dialog {

	public ListDialog(Context context, int theme) {
		super(context, theme);
	}

	public static class Builder {
		DialogInterface.OnClickListener onClickListener;
		private Context context;
		private String title;
		private ListAdapter adapter;

		public Builder(Context context) {
			this.context = context;
		}

		public Builder setTitle(String title) {
			this.title = title;
			return this;
		}

		/**
		 * The adapter is built here with the context given to the constructor, so setAdapter must
		 * be called before create. Each string fills the text1 view of the row layout.
		 */
		public Builder setAdapter(String[] items,
				DialogInterface.OnClickListener listener) {
			this.onClickListener = listener;
			this.adapter = new ArrayAdapter<String>(context,
					R.layout.adapter_item_addtolist, android.R.id.text1, items);
			return this;
		}

		public ListDialog create() {

			final ListDialog dialog = new ListDialog(context,
					R.style.TransparentProgressDialog);

			View confirm = LayoutInflater.from(context).inflate(
					R.layout.dialog_list, null);

			TextView tvTitle = (TextView) confirm.findViewById(R.id.tvTitle);
			tvTitle.setText(title);

			ListView listView = (ListView) confirm.findViewById(R.id.lvItem);
			listView.setAdapter(adapter);
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The position is passed as the which argument, so the listener can index the
					// same array it gave to setAdapter; for example, tapping the third row gives
					// 2.
					onClickListener.onClick(dialog, position);
					dialog.dismiss();
				}
			});

			// The dialog is returned without being shown.
			dialog.setContentView(confirm);
			return dialog;
		}
	}
}
