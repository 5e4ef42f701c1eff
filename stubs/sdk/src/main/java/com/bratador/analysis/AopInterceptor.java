/*
 * Stand-in for the analytics SDK that the plug-in's rewritten classes call: only the members that
 * the plug-in's visitors name. Events are logged while the agent is started.
 */
package com.bratador.analysis;

import android.content.Context;
import android.util.Log;
import android.view.MotionEvent;

public final class AopInterceptor {

    /**
     * Must equal the plug-in jar's Agent-Version, or the build stops.
     */
    public static final String SDK_VERSION = "1.0.0";

    private static boolean started;

    private static boolean markMode;

    private static String projectId;

    private static String urlScheme;

    /**
     * The plug-in rewrites this to return true, and the next two to return its constants.
     */
    public static boolean isStartAgent() {
        return started;
    }

    public static String getProjectId() {
        return projectId;
    }

    public static String getUrlScheme() {
        return urlScheme;
    }

    /**
     * True while touches are being marked; the rewritten dispatchTouchEvent then consumes them.
     */
    public static boolean getStartMarkStatus() {
        return markMode;
    }

    public static void agentOnResumeEvent(Context context) {
        log("resume", context);
    }

    public static void agentOnPauseEvent(Context context) {
        log("pause", context);
    }

    public static void agentDispatchTouchEvent(Context context, MotionEvent event) {
        log("touch " + event.getAction(), context);
    }

    public static void onFragmentResume(Object fragment) {
        log("fragment resume", fragment);
    }

    public static void onFragmentPause(Object fragment) {
        log("fragment pause", fragment);
    }

    public static void setFragmentUserVisibleHint(Object fragment, boolean visible) {
        log("fragment visible " + visible, fragment);
    }

    private static void log(String event, Object page) {
        if (isStartAgent()) {
            Log.i("AopInterceptor", getProjectId() + " " + event + " " + page.getClass().getName());
        }
    }
}
