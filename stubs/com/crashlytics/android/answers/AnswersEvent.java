package com.crashlytics.android.answers;

import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for an Answers analytics event: its name and the attributes put on it. */
public abstract class AnswersEvent<T extends AnswersEvent<T>> {
	final String name;
	final Map<String, String> attributes = new LinkedHashMap<>();

	AnswersEvent(String name) {
		this.name = name;
	}

	@SuppressWarnings("unchecked")
	T put(String key, String value) {
		attributes.put(key, value);
		return (T) this;
	}

	@Override
	public String toString() {
		return name + " " + attributes;
	}
}
