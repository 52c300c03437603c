/*
 * Binds videos to the rows of the list shown on the player screen, with title, uploader, view
 * count, like rating, duration and thumbnail. The row whose position equals the nowIndex of the
 * hosting PlayerActivity is marked as playing, but only when the adapter was built with
 * MODE_PLAYING; in MODE_RELATE every row looks the same. The context must therefore be a
 * PlayerActivity. onClick handles the related, add-to and share buttons by view id and reads the
 * video from the clicked view's tag.
 */
package tw.com.garrazo.youtube.player.adapter;

import android.content.Context;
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
import tw.com.garrazo.youtube.player.manager.SysManager;
import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

public class PlayerVideoListAdapter extends BaseAdapter implements View.OnClickListener
{
	/** 播放模式 **/
	public static final int	MODE_PLAYING	= 101;
	/** 相關模式 **/
	public static final int	MODE_RELATE		= 102;
	private Context			context;
	private List<VideoItem>	videos;
	private ImageLoader		imageLoader;
	/**
	 * The initial MODE_RELATE is always replaced by the constructor's argument.
	 */
	private int				mode			= MODE_RELATE;

	public PlayerVideoListAdapter(Context context, int mode)
	{
		this.context = context;
		this.videos = new ArrayList<VideoItem>();
		this.imageLoader = ImageLoader.getInstance(context);
		this.mode = mode;
	}

	/**
	 * Items are appended and the list is not refreshed, so notifyDataSetChanged must follow.
	 */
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
			v = LayoutInflater.from(context).inflate(R.layout.adapter_item_player_video, null);
			holder = new ViewHolder();
			holder.tvName = (TextView) v.findViewById(R.id.tvName);
			holder.tvUploader = (TextView) v.findViewById(R.id.tvUploader);
			holder.tvViewCount = (TextView) v.findViewById(R.id.tvViewCount);
			holder.tvDuration = (TextView) v.findViewById(R.id.tvDuration);
			holder.tvLike = (TextView) v.findViewById(R.id.tvLike);
			holder.ivPreview = (ImageView) v.findViewById(R.id.ivPreview);
			holder.ivPlaying = (ImageView) v.findViewById(R.id.ivPlaying);

			v.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) v.getTag();
		}
		final VideoItem video = videos.get(pos);
		holder.tvName.setText(video.getTitle());
		holder.tvUploader.setText(video.getUploader());
		// The view count is shown as the number followed by the player_view_count string, with no
		// separator added here.
		holder.tvViewCount.setText(video.getViewCount() + context.getResources().getString(R.string.player_view_count));
		// The like rating is shown as a whole number followed by "%".
		holder.tvLike.setText(video.getLikeRating() + "%");
		holder.tvDuration.setText(video.getDurationText());
		final String url = video.getThumbnail().getLowDefault();
		imageLoader.DisplayImage(url, holder.ivPreview);
		
		// The cast fails with a ClassCastException unless the context is a PlayerActivity, and
		// nowIndex is read on every bind, so a change to it shows only after the list redraws.
		if (((PlayerActivity) context).nowIndex == pos)
		{
			// Even the current row shows its duration instead of the playing icon in MODE_RELATE.
			if (mode == MODE_PLAYING)
			{
				holder.ivPlaying.setVisibility(View.VISIBLE);
				holder.tvDuration.setVisibility(View.GONE);
			}
			else
			{
				holder.ivPlaying.setVisibility(View.GONE);
				holder.tvDuration.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			// Every other row resets both views, because a recycled view may still carry the
			// playing icon from the row it showed before.
			holder.ivPlaying.setVisibility(View.GONE);
			holder.tvDuration.setVisibility(View.VISIBLE);
		}
		v.setTag(holder);
		return v;
	}

	@Override
	public void onClick(View v)
	{
		// Each handled button must carry its VideoItem as its tag, and clicks on other ids are
		// ignored.
		switch (v.getId())
		{
			case R.id.btnRelated:
			{
				VideoItem video = (VideoItem) v.getTag();
				LogUtil.d("click related vid >> " + video.getId());
				SysManager.gotoRelateVideoActivity(context, video);
				break;
			}
			case R.id.btnAddto:
			{
				VideoItem video = (VideoItem) v.getTag();
				LogUtil.d("click add to vid >> " + video.getId());
				break;
			}
			case R.id.btnShare:
			{
				VideoItem video = (VideoItem) v.getTag();
				LogUtil.d("click share vid >> " + video.getId());
				SysManager.shareVideo(context, video);
				break;
			}
		}
	}

	class ViewHolder
	{
		public TextView		tvName;
		public TextView		tvUploader;
		public TextView		tvViewCount;
		public TextView		tvLike;
		public TextView		tvDuration;
		public ImageView	ivPreview;
		public ImageView	ivPlaying;
	}
}
