/*
 * Response shape for a paged watch-later list: playlist-like header fields plus entries that each
 * wrap a VideoResult.
 */
package tw.com.garrazo.youtube.player.webapi.result;

import java.util.List;

public class WatchLaterVideoResult extends BaseResult {
	public Data data;

	@Override
	public String toString() {
		return data.toString();
	}

	public class Data {
		public String id;
		public String updated; // (ISO 8601 format)
		public int totalItems;
		public int startIndex;
		public long itemsPerPage; // 10
		public String author; // developer123
		public String title; // Chinese video
		public String description; // Video description in Chinese
		public BaseThumbnailResult thumbnail; // Video Thumbnail OutPut.thumbnail.sqDefault
		public List<WatchLaterResult> items;

		/**
		 * Prints only the update time and paging counts; id, author, title, description, thumbnail
		 * and items are left out.
		 */
		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("updated > ").append(updated).append("\n");
			sb.append(" totalItems > ").append(totalItems).append("\n");
			sb.append(" startIndex > ").append(startIndex).append("\n");
			sb.append(" itemsPerPage > ").append(itemsPerPage);
			return sb.toString();
		}

		/**
		 * One watch-later entry: its entry id, its position in the list, who added it, and the
		 * wrapped video.
		 */
		public class WatchLaterResult {
			public String id; // "O285eIYB-aip7ABska-w604"
			public int position;
			public String author;
			public VideoResult video;
		}
	}
}
