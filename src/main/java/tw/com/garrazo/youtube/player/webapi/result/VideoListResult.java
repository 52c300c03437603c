/*
 * Response shape for a paged list of videos, with each video as a VideoResult.
 */
package tw.com.garrazo.youtube.player.webapi.result;

import java.util.List;

public class VideoListResult extends BaseResult {
	public Data data;

	@Override
	public String toString() {
		return data.toString();
	}

	public class Data {
		public String updated; // (ISO 8601 format)
		public int totalItems;
		public int startIndex;
		public long itemsPerPage; // 10
		public List<VideoResult> items;

		/**
		 * Prints the update time and paging counts; the items list is left out.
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
	}
}
