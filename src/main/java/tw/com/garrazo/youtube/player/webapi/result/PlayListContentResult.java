/*
 * Response shape for one playlist's contents: the playlist's header fields, paging counts and
 * ordered items, each wrapping a VideoResult.
 */
package tw.com.garrazo.youtube.player.webapi.result;

import java.util.List;

public class PlayListContentResult extends BaseResult {
	public Data data;
	
	@Override
	public String toString() {
		return data.toString();
	}

	public class Data {
		public String id;
		public int startIndex;
		public int totalItems;
		public String author;
		public String title;
		public String description;
		public int itemsPerPage;
		public BaseThumbnailResult thumbnail;
		public List<Item> items;

		/**
		 * Prints only id, title and description; paging counts, thumbnail and items are left out.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("Data id > ").append(id).append("\n");
			sb.append("Data title > ").append(title).append("\n");
			sb.append("Data description > ").append(description);

			return sb.toString();
		}

		/**
		 * One playlist entry with its position in the list and the wrapped video.
		 */
		public class Item{
			public String id; // "O1e8M1eEPkbSPoOV"
			public int position;
			public String author;
			public VideoResult video;
			public BaseThumbnailResult thumbnail;

			/**
			 * Calls video.toString() directly, so a full video dump follows the id and author
			 * line.
			 */
			@Override
			public String toString() {
				StringBuilder sb = new StringBuilder();
				sb.append("Item id <").append(id).append("> author <").append(author).append(">\n");
				sb.append(video.toString());

				return sb.toString();
			}
		}
		
	}
}
