/*
 * Binds the main video list, where each row has video details and a sliding drawer holding
 * Related, Add to and Share buttons, plus an edit mode with a checkbox on each row for picking
 * several videos. The selection lives in mapVideo, keyed by list position. After changing it,
 * every path except setEdit and clearCheck tells the callback through btnEnable whether anything
 * is selected; those two always pass false because they have just emptied it. setEdit,
 * setSelectAll, clearCheck and setItemCheck refresh the list themselves, but addVideos and
 * clearVideos do not. On Honeycomb and later, curSlidePos records the one row whose drawer is
 * open, so binding closes the others and recycled views do not show a drawer open on the wrong
 * row.
 */
package tw.com.garrazo.youtube.player.adapter;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import tw.com.garrazo.youtube.player.Global;
import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.dialog.DialogManager;
import tw.com.garrazo.youtube.player.imageloader.ImageLoader;
import tw.com.garrazo.youtube.player.interfaces.OnCheckCallback;
import tw.com.garrazo.youtube.player.manager.SysManager;
import tw.com.garrazo.youtube.player.util.LogUtil;
import tw.com.garrazo.youtube.player.webapi.item.VideoItem;

public class VideoListAdapter extends BaseAdapter implements View.OnClickListener
{
	private Context					context;
	private List<VideoItem>			videos;
	private ImageLoader				imageLoader;
	/**
	 * Selected videos keyed by their position in videos, so a position can never appear twice; the
	 * keys are only valid for the current list contents.
	 */
	private HashMap<Integer, VideoItem> mapVideo;
	private boolean					isEdit		= false;
	/**
	 * Set by setSelectAll and cleared as soon as any single row is unchecked.
	 */
	private boolean 				isSelectAll = false;
	private OnCheckCallback			onCheckCallback;
	/**
	 * 16:9 height for a preview as wide as the screen. The division runs first in integers: a
	 * width of 1080 gives 1080 / 16 = 67, then 67 * 9 = 603 pixels.
	 */
	private int 					imageHeight;
	
	private int 					SDK=Build.VERSION.SDK_INT;
	/**
	 * Position whose drawer is open, or -1 when none is.
	 */
	private int 					curSlidePos=-1;
	

	public VideoListAdapter(Context context, OnCheckCallback onCheckCallback)
	{
		this.context = context;
		this.videos = new ArrayList<VideoItem>();
		this.imageLoader = ImageLoader.getInstance(context);
		// Empties the image loader's cache each time this adapter is built.
		this.imageLoader.clearCache();
		this.mapVideo = new HashMap<Integer, VideoItem>();
		this.onCheckCallback = onCheckCallback;
		this.imageHeight = Global.getInstance().screenWidth / 16 * 9;
	}

	/**
	 * Switching in either direction drops the current selection and the select-all flag, and the
	 * callback is told that nothing is checked.
	 */
	public void setEdit(boolean isEdit)
	{
		this.isEdit = isEdit;
		isSelectAll = false;
		mapVideo.clear();
		onCheckCallback.btnEnable(false);
		notifyDataSetChanged();
	}

	public boolean isSelectedAll()
	{
		// Also true when every position has been checked one by one. An empty list only counts as
		// all selected through the flag: with 0 videos the size comparison is ignored.
		return isSelectAll || mapVideo.size() == videos.size() && videos.size() != 0;
	}

	public void setSelectAll()
	{
		// Toggles the flag: on fills the map with every position from 0 to size minus 1, and off
		// empties it.
		isSelectAll = !isSelectAll;
		if (isSelectAll)
		{
			mapVideo.clear();
			for (int j = 0; j < videos.size(); j++)
			{
				mapVideo.put(j, videos.get(j));
			}
		}
		else
			mapVideo.clear();

		if (mapVideo.size() != 0)
			onCheckCallback.btnEnable(true);
		else 
			onCheckCallback.btnEnable(false);
		notifyDataSetChanged();
	}
	
	public void clearCheck(){
		isSelectAll = false;
		mapVideo.clear();
		
		// The map was just cleared, so this always passes false to the callback.
		if (mapVideo.size() != 0)
			onCheckCallback.btnEnable(true);
		else 
			onCheckCallback.btnEnable(false);
		notifyDataSetChanged();
	}

	public void setItemCheck(int pos)
	{
		// Toggles one position, and unchecking it also drops the select-all flag so isSelectedAll
		// stops reporting true through the flag.
		if (mapVideo.containsKey(pos))
		{
			if (isSelectAll)
				isSelectAll = false;
			mapVideo.remove(pos);
		}
		else
			mapVideo.put(pos, videos.get(pos));

		if (mapVideo.size() != 0)
			onCheckCallback.btnEnable(true);
		else 
			onCheckCallback.btnEnable(false);
		
		notifyDataSetChanged();
	}

	public List<VideoItem> getCheckItems()
	{
		List<VideoItem> checkItems = new ArrayList<VideoItem>();
		// Copies into a new list, so the caller can change it freely; the order follows the
		// HashMap and is not guaranteed to be list order.
		checkItems.addAll(mapVideo.values());
		return checkItems;
	}

	public void addVideos(List<VideoItem> videos)
	{
		this.videos.addAll(videos);
	}

	public void clearVideos()
	{
		this.videos.clear();
		// The selection is cleared with the list because its keys are positions in the old
		// contents.
		this.mapVideo.clear();
	}
	
	public List<VideoItem> getVideos(){
		// Returns the backing list itself, not a copy.
		return videos;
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
			v = LayoutInflater.from(context).inflate(R.layout.adapter_item_video, null);
			holder = new ViewHolder();
			holder.tvName = (TextView) v.findViewById(R.id.tvName);
			holder.tvUploader = (TextView) v.findViewById(R.id.tvUploader);
			holder.tvViewCount = (TextView) v.findViewById(R.id.tvViewCount);
			holder.tvUploadTime = (TextView) v.findViewById(R.id.tvUploadTime);
			holder.tvDuration = (TextView) v.findViewById(R.id.tvDuration);
			holder.tvLike = (TextView) v.findViewById(R.id.tvLike);
			holder.tvDisLike = (TextView) v.findViewById(R.id.tvDisLike);
			holder.ivPreview = (ImageView) v.findViewById(R.id.ivPreview);
			
			// On devices other than a pad, the preview height is forced to the 16:9 value. The
			// cast needs ivPreview to sit directly in a RelativeLayout.
			if(!SysManager.isPad(context)){
				RelativeLayout.LayoutParams lp=(RelativeLayout.LayoutParams) holder.ivPreview.getLayoutParams();			
				lp.height=imageHeight;
				holder.ivPreview.setLayoutParams(lp);
			}
			holder.sdMore = (SlidingDrawer) v.findViewById(R.id.sdMore);
			holder.btnMore = (ImageButton) v.findViewById(R.id.btnMore);
			holder.btnRelated = (Button) v.findViewById(R.id.btnRelated);
			holder.btnAddto = (Button) v.findViewById(R.id.btnAddto);
			holder.btnShare = (Button) v.findViewById(R.id.btnShare);
			holder.btnRelated.setOnClickListener(this);
			holder.btnAddto.setOnClickListener(this);
			holder.btnShare.setOnClickListener(this);
			
			final ViewHolder itemHolder = holder;
			// On Honeycomb and later, opening a drawer records its row from the drawer's tag and
			// redraws the list, so binding can close every other drawer.
			holder.sdMore.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener()
			{
				@Override
				public void onDrawerOpened()
				{
					itemHolder.btnMore.setSelected(true);
					if(SDK >= Build.VERSION_CODES.HONEYCOMB){
						curSlidePos=(Integer) itemHolder.sdMore.getTag();
						notifyDataSetChanged();
					}
				}
			});
			holder.sdMore.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener()
			{
				@Override
				public void onDrawerClosed()
				{
					itemHolder.btnMore.setSelected(false);
				}
			});
			// Holds the position this view was first bound to; on Honeycomb and later it is
			// updated each time the row binds.
			holder.sdMore.setTag(pos);
			
			holder.layoutEdit = (RelativeLayout) v.findViewById(R.id.layoutEdit);
			holder.checkbox = (CheckBox) v.findViewById(R.id.checkbox);
			// Reads the row position from the checkbox tag, which getView sets before it calls
			// setChecked. A check adds the position only if missing, and an uncheck removes it and
			// drops select-all.
			holder.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
			{

				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
				{
					int pos = (Integer) itemHolder.checkbox.getTag();
					if (isChecked)
					{
						if(!mapVideo.containsKey(pos))
							mapVideo.put(pos, videos.get(pos));
					}
					else
					{
						if (isSelectAll)
							isSelectAll = false;
						mapVideo.remove(pos);
					}
					
					if (mapVideo.size() != 0)
						onCheckCallback.btnEnable(true);
					else 
						onCheckCallback.btnEnable(false);
				}
			});
			v.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) v.getTag();
		}
		// The thumbnail below uses getDefault, unlike the low-resolution image the other adapters
		// load.
		final VideoItem video = videos.get(pos);
		holder.tvName.setText(video.getTitle());
		holder.tvUploader.setText(video.getUploader());
		holder.tvViewCount.setText(video.getViewCount() + context.getString(R.string.player_view_count));
		holder.tvLike.setText(video.getLikeRating() + "%");
		holder.tvDisLike.setText(video.getDislikeRating() + "%");
		holder.tvDuration.setText(video.getDurationText());
		holder.tvUploadTime.setText(video.getUploaded());
		
		final String url = video.getThumbnail().getDefault();
		imageLoader.DisplayImage(url, holder.ivPreview);

		// Edit mode hides the drawer and shows the checkbox area.
		if (isEdit)
		{
			holder.layoutEdit.setVisibility(View.VISIBLE);
			holder.sdMore.setVisibility(View.GONE);
			// The tag must be set before setChecked, because setChecked calls the change listener
			// when the state changes and that listener reads this tag to find the position.
			holder.checkbox.setTag(pos);
			
			if(!isSelectAll)
			{
				boolean isChecked=mapVideo.containsKey(pos);
				holder.checkbox.setChecked(isChecked);
			}else
				holder.checkbox.setChecked(true);
			
			v.setTag(holder);
		}
		else
		{
			holder.layoutEdit.setVisibility(View.GONE);
			holder.sdMore.setVisibility(View.VISIBLE);
			// onClick finds the video through these tags, so they are refreshed on every bind of a
			// recycled view.
			holder.btnRelated.setTag(video);
			holder.btnAddto.setTag(video);
			holder.btnShare.setTag(video);	
			
			// Rows other than curSlidePos close their drawer. The recorded row reopens only if
			// this view's drawer tag still names that position, meaning the same view holds the
			// same row; if it does not, or the tag cannot be read as an Integer, curSlidePos falls
			// back to -1. Example: opening the drawer on row 5 sets curSlidePos to 5; if row 5 is
			// then bound into a view last used for row 12, curSlidePos becomes -1 and later binds
			// close every drawer.
			if(SDK >= Build.VERSION_CODES.HONEYCOMB){
				if(curSlidePos!=pos)
					holder.sdMore.close();
				else {
					try {
						if(curSlidePos== (Integer) holder.sdMore.getTag())
							holder.sdMore.open();
						else
							curSlidePos=-1;
					} catch (Exception e) {
						curSlidePos=-1;
					}

				}
				holder.sdMore.setTag(pos);
			}
			else{
				// Before Honeycomb, open state is not tracked, so every bind closes the drawer.
				holder.sdMore.close();
			}
		}
		v.setTag(holder);
		return v;
	}

	@Override
	public void onClick(View v)
	{
		// Each button carries its VideoItem as its tag, set in getView; clicks on other ids are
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
				DialogManager.addVideoToDialog(context, video);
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
		public TextView			tvName, tvUploader, tvViewCount, tvLike, tvDisLike, tvDuration, tvUploadTime;
		public ImageView		ivPreview;
		public SlidingDrawer 	sdMore;
		public ImageButton 		btnMore;
		public Button 			btnRelated, btnAddto, btnShare;
		public RelativeLayout layoutEdit;
		public CheckBox checkbox;
	}
}
