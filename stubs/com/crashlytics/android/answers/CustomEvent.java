package com.crashlytics.android.answers;

/** Stand-in for an Answers custom event, named by the app. */
public class CustomEvent extends AnswersEvent<CustomEvent> {
	public CustomEvent(String name) {
		super(name);
	}

	public CustomEvent putCustomAttribute(String key, String value) {
		return put(key, value);
	}
}
