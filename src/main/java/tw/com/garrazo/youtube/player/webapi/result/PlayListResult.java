/*
 * Plain holder for one playlist's fields as returned by the web API, along with a converter to the
 * app's PlayListItem.
 */
package tw.com.garrazo.youtube.player.webapi.result;

import tw.com.garrazo.youtube.player.webapi.item.PlayListItem;

public class PlayListResult {
	public String id;
	public String updated;// "2009-04-09T10:02:27.000Z"
	public String created;// "2009-04-09T10:02:27.000Z"
	public String title;
	public String description;
	public String author;
	public int size;
	public BaseThumbnailResult thumbnail;// Video Thumbnail OutPut.thumbnail.sqDefault
	
	/**
	 * Shows only id and author.
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("Item id <").append(id).append("> author <").append(author).append(">");

		return sb.toString();
	}
	
	/**
	 * Builds a new PlayListItem by setting each of the eight fields above from the matching field
	 * of result. The thumbnail object is passed as is to setThumbnail.
	 */
	public static PlayListItem result2PlayListItem(PlayListResult result) {
		PlayListItem playList = new PlayListItem();
		playList.setId(result.id);
		playList.setUpdated(result.updated);
		playList.setCreated(result.created);
		playList.setTitle(result.title);
		playList.setAuthor(result.author);
		playList.setDescription(result.description);
		playList.setSize(result.size);
		playList.setThumbnail(result.thumbnail);
		
		return playList;
	}
}
