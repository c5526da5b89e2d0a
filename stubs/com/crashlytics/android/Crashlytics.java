package com.crashlytics.android;

/** Stand-in for the Crashlytics crash-report kit: it reports nothing. */
public class Crashlytics {
}
