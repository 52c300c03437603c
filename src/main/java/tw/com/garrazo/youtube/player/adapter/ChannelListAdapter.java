/*
 * Feeds a list widget with channel rows. Callers fill or empty an internal list through
 * addChannels and clearChannels, and getView binds each row's title, video count, subscriber
 * count, thumbnail and button from that list. Row views are recycled through a ViewHolder kept as
 * the view's tag. The adapter also handles button clicks by reading the channel stored on the
 * clicked button's tag.
 */
package tw.com.garrazo.youtube.player.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.imageloader.ImageLoader;
import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.webapi.item.ChannelItem;

public class ChannelListAdapter extends BaseAdapter implements View.OnClickListener {

	private Context context;
	private List<ChannelItem> channels;
	private ImageLoader imageLoader;

	public ChannelListAdapter(Context context) {
		this.context = context;
		channels = new ArrayList<ChannelItem>();
		imageLoader = ImageLoader.getInstance(context);
	}

	/**
	 * Appends after the existing channels and keeps duplicates; neither this method nor
	 * clearChannels notifies the adapter's observers.
	 */
	public void addChannels(List<ChannelItem> newChannels) {
		channels.addAll(newChannels);
	}

	public void clearChannels() {
		channels.clear();
	}

	@Override
	public int getCount() {
		return channels.size();
	}

	@Override
	public Object getItem(int position) {
		return channels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so after clearChannels and addChannels the same id can
		// belong to a different channel.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		// Inflation, view lookups and listener registration happen only for new rows; recycled
		// rows reuse the holder from their tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.adapter_item_channel, null);

			viewHolder = new ViewHolder();
			viewHolder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			viewHolder.tvCount = (TextView) convertView.findViewById(R.id.tvCount);
			viewHolder.tvSubsciption = (TextView) convertView.findViewById(R.id.tvSubsciption);
			viewHolder.ivCover = (ImageView) convertView.findViewById(R.id.ivCover);
			viewHolder.btnSubscript = (Button) convertView.findViewById(R.id.btnSubscript);
			viewHolder.btnSubscript.setOnClickListener(this);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		ChannelItem channel = channels.get(position);
		viewHolder.tvName.setText(channel.getTitle());
		viewHolder.tvCount.setText(context.getString(R.string.video_count, channel.getCount()));

		String subscriberCount = channel.getSubscriberCount();
		// A null or empty count hides the text with INVISIBLE, which keeps its space so rows keep
		// the same height.
		if (subscriberCount == null || subscriberCount.equals("")) {
			viewHolder.tvSubsciption.setVisibility(View.INVISIBLE);
		} else {
			viewHolder.tvSubsciption.setVisibility(View.VISIBLE);
			viewHolder.tvSubsciption.setText(context.getString(R.string.subsciption_count, channel.getSubscriberCount()));
		}

		// get thumbnails
		String url = channel.getThumbnailUrl();
		imageLoader.DisplayImage(url, viewHolder.ivCover);

		// set subscription button
		viewHolder.btnSubscript.setTag(channel);

		// set view tag.
		convertView.setTag(viewHolder);

		return convertView;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSubscript:
			// getView resets this tag on every bind, so a button in a recycled row reports the
			// channel it currently shows.
			ChannelItem channel = (ChannelItem) v.getTag();
			LogUtil.d("click Subscript cid >> " + channel.getId());
			break;
		}
	}

	class ViewHolder {
		public TextView tvName;
		public TextView tvCount;
		public TextView tvSubsciption;
		public ImageView ivCover;
		public Button btnSubscript;
	}

}
