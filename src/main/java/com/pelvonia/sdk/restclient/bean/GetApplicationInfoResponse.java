/*
 * Carries an application's id, name and chat settings in a nested App object, and exposes the chat
 * flag and chat URL at top level by delegating to that App.
 */
package com.pelvonia.sdk.restclient.bean;

public class GetApplicationInfoResponse {
	
	
	private App app;


	/**
	 * Non-static inner class, so each App instance belongs to an enclosing
	 * GetApplicationInfoResponse.
	 */
	public class App {
		private String id;
		private String name;
		private boolean chatEnabled;
		private String chatUniverseUrl;
		
		public String getId() {
			return id;
		}
		public void setId(String id) {
			this.id = id;
		}
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public boolean isChatEnabled() {
			return chatEnabled;
		}
		public void setChatEnabled(boolean chatEnabled) {
			this.chatEnabled = chatEnabled;
		}
		public String getChatUniverseUrl() {
			return chatUniverseUrl;
		}
		public void setChatUniverseUrl(String chatUniverseUrl) {
			this.chatUniverseUrl = chatUniverseUrl;
		}
		
	}


	public App getApp() {
		return app;
	}
	public void setApp(App app) {
		this.app = app;
	}
	
	/**
	 * Reads through app, so app must be set before this or getChatUniverseUrl is called.
	 */
	public boolean isChatEnabled() {
		return this.app.isChatEnabled();
	}
	
	public String getChatUniverseUrl() {
		return this.app.getChatUniverseUrl();
	}
	
}
