/*
 * Binds videos to the thumbnails of a strip on the player screen, each showing a low-resolution
 * preview and a duration. Two positions are marked independently: the row equal to the nowIndex of
 * the hosting PlayerActivity shows the playing icon instead of the duration, and the row equal to
 * curSelection gets a white background. The context must be a PlayerActivity for that lookup.
 * Neither setCurSelection nor addVideos or clearVideos refreshes the strip, so the caller must
 * call notifyDataSetChanged afterwards.
 */
package tw.com.garrazo.youtube.player.adapter;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.activity.PlayerActivity;
import tw.com.garrazo.youtube.player.imageloader.ImageLoader;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

public class VideosGalleryAdapter extends BaseAdapter
{
	private Context			context;
	private List<VideoItem>	videos;
	private ImageLoader		imageLoader;
	private int 			SDK = Build.VERSION.SDK_INT;
	/**
	 * Starts at 0, so the first item shows as selected until setCurSelection is called.
	 */
	private int 			curSelection;

	public void setCurSelection(int curSelection)
	{
		this.curSelection = curSelection;
	}

	public VideosGalleryAdapter(Context context)
	{
		this.context = context;
		this.videos = new ArrayList<VideoItem>();
		this.imageLoader = ImageLoader.getInstance(context);
	}

	public void addVideos(List<VideoItem> videos)
	{
		this.videos.addAll(videos);
	}

	public void clearVideos()
	{
		videos.clear();
	}

	@Override
	public int getCount()
	{
		return videos.size();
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
		ViewHolder holder;
		if (v == null)
		{
			v = LayoutInflater.from(context).inflate(R.layout.adapter_item_gallery_video, null);
			holder = new ViewHolder();
			holder.tvDuration = (TextView) v.findViewById(R.id.tvDuration);
			holder.ivPreview = (ImageView) v.findViewById(R.id.ivPreview);
			holder.ivPlaying = (ImageView) v.findViewById(R.id.ivPlaying);
			v.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) v.getTag();
		}
		final VideoItem video = videos.get(pos);
		holder.tvDuration.setText(video.getDurationText());
		final String url = video.getThumbnail().getLowDefault();

		imageLoader.DisplayImage(url, holder.ivPreview);

		// The cast fails unless the context is a PlayerActivity; nowIndex is read on every bind.
		if (((PlayerActivity) context).nowIndex == pos)
		{
			holder.ivPlaying.setVisibility(View.VISIBLE);
			holder.tvDuration.setVisibility(View.GONE);
		}
		else
		{
			// Every other position resets both views, because a recycled view may still carry the
			// playing icon.
			holder.ivPlaying.setVisibility(View.GONE);
			holder.tvDuration.setVisibility(View.VISIBLE);
		}
		
		// Both branches set a colour, so a recycled view never keeps a white background from a
		// position it showed before.
		if (curSelection == pos)
		{
			v.setBackgroundColor(Color.WHITE);
		}
		else
		{
			v.setBackgroundColor(Color.TRANSPARENT);
		}

		v.setTag(holder);
		return v;
	}

	class ViewHolder
	{
		public TextView		tvDuration;
		public ImageView	ivPreview;
		public ImageView	ivPlaying;
	}
}
