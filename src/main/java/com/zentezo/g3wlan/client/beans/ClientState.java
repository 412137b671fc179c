/*
 * Tracks which page the client is on and how far an update check has got. They start at unKnown
 * and notCheck and are changed only through the setters.
 */
package com.zentezo.g3wlan.client.beans;

public class ClientState {
	private Page page = Page.unKnown;
	private UpdateState updateState = UpdateState.notCheck;

	public Page getPage() {
		return page;
	}

	public void setPage(Page page) {
		this.page = page;
	}

	public UpdateState getUpdateState() {
		return updateState;
	}

	public void setUpdateState(UpdateState updateState) {
		this.updateState = updateState;
	}

	public enum Page {
		welcomePage, loginPage, connStatePage, connAutoStatePage, unKnown
	}

	public enum UpdateState {
		notCheck, checking, needDownload, downloading, downloadFailed, needInstall, ignoreUpdate, NoNeedUpdate
	}
}
