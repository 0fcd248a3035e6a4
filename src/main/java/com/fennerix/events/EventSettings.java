/*
 * Holds four upload switches: backend events, frontend events, error log entries and other log
 * entries. The field initializers default each switch to true, but the only constructor overwrites
 * all four from its arguments.
 */
package com.fennerix.events;

public class EventSettings {

	private boolean uploadBackendEvent=true;
	private boolean uploadFrontendEvent=true;
	private boolean uploadLogError=true;
	private boolean uploadLogOther=true;
	
	/**
	 * Arguments map in order to backend, frontend, log error and log other.
	 */
	public EventSettings(boolean be, boolean fe, boolean le, boolean lo) {
		uploadBackendEvent=be;
		uploadFrontendEvent=fe;
		uploadLogError=le;
		uploadLogOther=lo;
	}
	
	public boolean shouldUploadBackendEvent() {
		return uploadBackendEvent;
	}

	public void setUploadBackendEvent(boolean uploadBackendEvent) {
		this.uploadBackendEvent = uploadBackendEvent;
	}

	public boolean shouldUploadFrontendEvent() {
		return uploadFrontendEvent;
	}

	public void setUploadFrontendEvent(boolean uploadFrontendEvent) {
		this.uploadFrontendEvent = uploadFrontendEvent;
	}

	public boolean shouldUploadLogError() {
		return uploadLogError;
	}

	public void setUploadLogError(boolean uploadLogError) {
		this.uploadLogError = uploadLogError;
	}

	public boolean shouldUploadLogOther() {
		return uploadLogOther;
	}

	public void setUploadLogOther(boolean uploadLogOther) {
		this.uploadLogOther = uploadLogOther;
	}
	
}
