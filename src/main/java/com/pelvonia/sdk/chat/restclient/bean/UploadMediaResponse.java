/*
 * Wraps the UploadInfo of an upload reply; UploadPositionResponse reuses it unchanged.
 */
package com.pelvonia.sdk.chat.restclient.bean;

import com.pelvonia.sdk.restclient.bean.BaseApiResponse;

/**
 * Answer to a picture or video upload. info is read from the info key and holds where the upload
 * can be fetched.
 */
public class UploadMediaResponse extends BaseApiResponse {

	private UploadInfo info;

	public UploadInfo getInfo() {
		return info;
	}

	public void setInfo(UploadInfo info) {
		this.info = info;
	}

	/**
	 * A non-static inner class, so each instance holds a reference to an enclosing
	 * UploadMediaResponse.
	 */
	public class UploadInfo {

		private String url;
		/**
		 * For a map position upload, this holds the map image.
		 */
		private String thumbnail;

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public String getThumbnail() {
			return thumbnail;
		}

		public void setThumbnail(String thumbnail) {
			this.thumbnail = thumbnail;
		}

	}

}
