/*
 * Binds playlist videos to rows that show a title, a duration and a low-resolution thumbnail, with
 * an optional loading row after the last video. getCount and getView share one rule: when hasMore
 * is set and the list is not empty, one extra position equal to videos.size() exists, and getView
 * draws it as a running loading animation instead of a video. The caller fills the list with
 * addVideos or clearVideos and sets setHasMore; none of these refresh the list, so
 * notifyDataSetChanged must follow. Each row also swaps its duration for a cover image while
 * pressed.
 */
package tw.com.garrazo.youtube.player.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.com.garrazo.youtube.player.PrefConst;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.imageloader.ImageLoader;
import tw.com.garrazo.youtube.player.manager.PrefManager;
import tw.com.garrazo.youtube.player.util.TimeUtil;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

public class PlayListVideoAdapter extends BaseAdapter
{
	private Context		context;
	/**
	 * Backing list, owned by the adapter and only ever appended to or cleared; the caller's lists
	 * are copied in by addAll.
	 */
	private List<VideoItem>	videos;
	private ImageLoader	imageLoader;
	/**
	 * When true, getCount reserves one trailing position for the loading row.
	 */
	private boolean hasMore;
	/**
	 * Read once from preferences in the constructor, so a later change to the preference is not
	 * seen by this adapter.
	 */
	private boolean highQuality;
	
	public PlayListVideoAdapter(Context context)
	{
		this.context = context;
		this.videos = new ArrayList<VideoItem>();
		this.imageLoader = ImageLoader.getInstance(context);
		highQuality=PrefManager.getInstance(context).getBoolean(PrefConst.PREVIEW_QUALITY, false);
	}
	public void addVideos(List<VideoItem> videos)
	{
		this.videos.addAll(videos);
	}
	public void clearVideos(){
		videos.clear();
	}
	@Override
	public int getCount()
	{
		// An empty list gives 0 even when hasMore is set, so no lone loading row shows. Example: 3
		// videos with hasMore gives 4 positions, and position 3 is the loading row; without
		// hasMore it gives 3.
		return videos.isEmpty() ? 0 : hasMore ? videos.size() + 1 : videos.size();
	}

	@Override
	public Object getItem(int position)
	{
		return videos.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(final int pos, View v, ViewGroup parent)
	{
		if (v == null)
		{
			v = LayoutInflater.from(context).inflate(R.layout.adapter_item_playlsit_subitem, null);
			ViewHolder holder = new ViewHolder();
			holder.tvName = (TextView) v.findViewById(R.id.tvName);
			holder.tvDuration = (TextView) v.findViewById(R.id.tvDuration);
			holder.ivPreview = (ImageView) v.findViewById(R.id.ivPreview);
			holder.ivCover = (ImageView) v.findViewById(R.id.ivCover);
			holder.ivLoading=(ImageView) v.findViewById(R.id.ivLoading);
			v.setTag(holder);
			// Set only when a view is inflated, so a recycled view keeps the same listener, which
			// finds its views through the tag of the touched view.
			v.setOnTouchListener(new View.OnTouchListener()
			{	
				@Override
				public boolean onTouch(View view, MotionEvent event)
				{
					ViewHolder holder = (ViewHolder) view.getTag();
					// The cover shows while the row is pressed. The row takes the press so that the
					// rest of the gesture comes to it too; the strip reads its taps and scrolls before
					// its rows do.
					if (event.getAction() == MotionEvent.ACTION_DOWN)
					{
						holder.ivCover.setVisibility(View.VISIBLE);
						holder.tvDuration.setVisibility(View.GONE);
					}
					else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
					{
						holder.ivCover.setVisibility(View.GONE);
						holder.tvDuration.setVisibility(View.VISIBLE);
					}
					return true;
				}
			});
		}
		ViewHolder holder = (ViewHolder) v.getTag();
		// Only the extra position from getCount can equal videos.size(), because real videos sit
		// at 0 to size minus 1.
		if (pos == videos.size())
		{
			holder.tvName.setVisibility(View.GONE);
			holder.tvDuration.setVisibility(View.GONE);
			holder.ivPreview.setVisibility(View.GONE);
			holder.ivLoading.setVisibility(View.VISIBLE);
			// The cast needs the ivLoading drawable to be an AnimationDrawable.
			final AnimationDrawable animationDrawable = (AnimationDrawable) holder.ivLoading.getDrawable();
			// Starting through post puts the call on the view's message queue, so it runs after
			// the current binding and layout pass instead of while the row is still being built.
			holder.ivLoading.post(new Runnable()
			{
				@Override
				public void run()
				{
					animationDrawable.start();
				}
			});
		}
		else
		{
			// A recycled view may last have been the loading row, so every part is made visible
			// again and the spinner is hidden.
			holder.tvName.setVisibility(View.VISIBLE);
			holder.tvDuration.setVisibility(View.VISIBLE);
			holder.ivPreview.setVisibility(View.VISIBLE);
			holder.ivLoading.setVisibility(View.GONE);
			VideoItem vitem = videos.get(pos);
			holder.tvName.setText(vitem.getTitle());
			holder.tvDuration.setText(TimeUtil.secondsToTime(vitem.getDuration()));
			// Any exception from reading the thumbnail or starting the load is only printed, and
			// the row still gets its colours below.
			try
			{
				imageLoader.DisplayImage(vitem.getThumbnail().getLowDefault(), holder.ivPreview);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			int color;
			// Rows alternate colours by position: even positions (0, 2, ...) use
			// playlist_subvideo1 and odd ones use playlist_subvideo2. The same colour fills the
			// preview background and the title text.
			color=pos % 2 == 0 ? context.getResources().getColor(R.color.playlist_subvideo1) : context.getResources().getColor(R.color.playlist_subvideo2);
			holder.ivPreview.setBackgroundColor(color);
			holder.tvName.setTextColor(color);
		}
		return v;
	}

	class ViewHolder
	{
		public TextView		tvName;
		public TextView		tvDuration;
		public ImageView	ivPreview;
		public ImageView	ivCover;
		public ImageView	ivLoading;
	}
	public boolean isHasMore() {
		return hasMore;
	}
	public void setHasMore(boolean hasMore) {
		this.hasMore = hasMore;
	}
}
