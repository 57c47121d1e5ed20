/*
 * Holds the current Activity for its subclasses in a static WeakReference, so this class does not
 * keep the Activity alive. getActivity returns null once it is collected. getCurrentActivity is
 * the reflective fallback: it reads the activity thread's record map and returns the first
 * activity not marked paused.
 */
package com.zaltavik.unity;

import android.app.Activity;

import com.zaltavik.analysis.strings.StringConstants;
import com.zaltavik.analysis.utils.LogUtil;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.util.Map;

/**
 *
 *         DESCRIPTION: 上下文的弱引用
 */
public class UnityActivityHolder {

    /**
     * Prefix used in the subclass's log messages.
     */
    protected static final String TAG = "UPProxy ===>";

    private static WeakReference<Activity> activityRef;

    /**
     * A null argument is ignored, so a failed lookup never erases a stored activity. The old
     * reference is cleared before it is replaced.
     */
    protected static void setActivity(Activity activity) {
        if (activity == null) {
            return;
        }
        if (activityRef != null) {
            activityRef.clear();
        }
        activityRef = new WeakReference<Activity>(activity);
    }

    /**
     * Returns null both when nothing was ever stored and when the referenced activity has been
     * collected.
     */
    protected static Activity getActivity() {
        if (activityRef == null) {
            return null;
        }
        return activityRef.get();
    }

    protected static void logMessage(String tag, String msg) {
        LogUtil.logInfo(tag + msg);
    }

    /**
     * Obtains the thread object from the static no-argument method named CURRENT_METHOD_NAME, then
     * reads its activities map field. It returns the activity of the first record whose "paused"
     * flag is false. Any reflection failure, or no unpaused record, gives null.
     */
    public static Activity getCurrentActivity() {

        try {
            Class<?> activityThreadClass = Class.forName(StringConstants.ACTIVITY_THREAD_CLASS);
            Object activityThread = activityThreadClass.getMethod(StringConstants.CURRENT_METHOD_NAME).invoke(null);
            Field activitiesField = activityThreadClass.getDeclaredField(StringConstants.ACTIVITIES_FIELD_NAME);
            activitiesField.setAccessible(true);
            @SuppressWarnings("unchecked")
            Map<Object, Object> activities = (Map<Object, Object>) activitiesField.get(activityThread);
            // Map iteration order decides which activity is chosen when several are unpaused. A
            // null map throws here and is caught below.
            for (Object activityRecord : activities.values()) {
                Class<?> activityRecordClass = activityRecord.getClass();
                // A record without a "paused" field throws NoSuchFieldException, which ends the
                // whole search rather than skipping that record.
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);
                if (!pausedField.getBoolean(activityRecord)) {
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    return (Activity) activityField.get(activityRecord);
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }
}
