/*
 * Holds the six parts of one pushed message; the four numbers start at 0 and Href and Content
 * start as "".
 */
package com.zentezo.g3wlan.client.beans;

/**
 * A pushed message "serviceType|payloadType|actionType|href|version|content" (GexinMsgReceiver).
 */
public class GexinMsgInfo {
	private int ServiceType;
	private int PayloadType;
	private int ActionType;
	private int Version;
	private String Href = "";
	private String Content = "";

	public int getServiceType() {
		return ServiceType;
	}

	public void setServiceType(int serviceType) {
		ServiceType = serviceType;
	}

	public int getPayloadType() {
		return PayloadType;
	}

	public void setPayloadType(int payloadType) {
		PayloadType = payloadType;
	}

	public int getActionType() {
		return ActionType;
	}

	public void setActionType(int actionType) {
		ActionType = actionType;
	}

	public int getVersion() {
		return Version;
	}

	public void setVersion(int version) {
		Version = version;
	}

	public String getHref() {
		return Href;
	}

	public void setHref(String href) {
		Href = href;
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String content) {
		// Null becomes "", so getContent never returns null, even when a message has no content
		// part.
		Content = content == null ? "" : content;
	}
}
