package com.crashlytics.android.answers;

/** Stand-in for the Answers content view event. */
public class ContentViewEvent extends AnswersEvent<ContentViewEvent> {
	public ContentViewEvent() {
		super("ContentView");
	}

	public ContentViewEvent putContentType(String contentType) {
		return put("contentType", contentType);
	}
}
