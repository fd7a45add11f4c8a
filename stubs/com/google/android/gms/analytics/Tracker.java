// Stand-in for Google Analytics (an analytics service that can't be had here): the type of a field never assigned.
package com.google.android.gms.analytics;

public class Tracker {
}
