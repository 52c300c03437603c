/*
 * Keeps the comment list that backs a ListView. addComments appends pages of comments and
 * clearComments empties the list; neither redraws, so the caller must call notifyDataSetChanged
 * afterwards. getView reuses row views and finds their text fields through a ViewHolder kept in
 * the row's tag.
 */
package tw.com.garrazo.youtube.player.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import tw.com.garrazo.youtube.player.R;
import tw.com.garrazo.youtube.player.webapi.item.CommentItem;

/**
 * Comments of the playing video: author name, time and content.
 */
public class VideoCommentAdapter extends BaseAdapter
{
	private Context				context;
	private List<CommentItem>	comments;

	public VideoCommentAdapter(Context context)
	{
		this.context = context;
		this.comments = new ArrayList<CommentItem>();
	}

	public void addComments(List<CommentItem> comments)
	{
		// Appends to the end, so repeated loads build one long list; duplicates are not removed.
		this.comments.addAll(comments);
	}

	public void clearComments()
	{
		comments.clear();
	}

	@Override
	public int getCount()
	{
		return comments.size();
	}

	@Override
	public Object getItem(int position)
	{
		return comments.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the row position, so ids change when the list is cleared.
		return position;
	}

	@Override
	public View getView(int pos, View v, ViewGroup parent)
	{
		ViewHolder holder;
		// A new row stores its holder in the tag; a recycled row gets it back, so findViewById
		// runs only once per row view.
		if (v == null)
		{
			// Inflated without a parent, so the row's own layout params are not applied.
			v = LayoutInflater.from(context).inflate(R.layout.adapter_item_comment, null);
			holder = new ViewHolder();
			holder.tvName = (TextView) v.findViewById(R.id.tvName);
			holder.tvTime = (TextView) v.findViewById(R.id.tvTime);
			holder.tvContent = (TextView) v.findViewById(R.id.tvContent);
			v.setTag(holder);
		}
		else
		{
			holder = (ViewHolder) v.getTag();
		}
		CommentItem comment = comments.get(pos);
		holder.tvName.setText(comment.getName());
		holder.tvTime.setText(comment.getFormatedTime());
		holder.tvContent.setText(comment.getContent());
		return v;
	}

	class ViewHolder
	{
		public TextView	tvName;
		public TextView	tvTime;
		public TextView	tvContent;
	}
}
