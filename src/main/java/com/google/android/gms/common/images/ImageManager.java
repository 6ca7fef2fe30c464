/*
 * Holds only state: an Android context, handler, executor and maps per instance, plus a static set
 * and lock shared by every instance.
 */
package com.google.android.gms.common.images;

import android.content.Context;
import android.os.Handler;

import com.google.android.gms.internal.od;

import java.util.HashSet;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public final class ImageManager {
	/**
	 * Nothing here assigns the instance fields, so each starts as null.
	 */
	Context context;
	Handler handler;
	ExecutorService executor;
	b memoryCache;
	od diskCache;
	Map lastLoadTimes;
	Map imageViews;
	/**
	 * Static and created eagerly, so one set serves every instance.
	 */
	static HashSet pendingUris = new HashSet<>();
	Map pendingRequests;
	static final Object lock = new Object();
}
