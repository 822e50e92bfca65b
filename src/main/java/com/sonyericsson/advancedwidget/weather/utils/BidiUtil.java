/*
 * Looks up the platform APIs for layout direction and start/end padding by reflection, once, when
 * the class loads. On API 17 and later it uses the start/end members; on older releases it uses
 * left/right members and an internal resource. The static block sets the two alignment constants,
 * caches the Method handles and resource id, and records in two flags whether each lookup group
 * succeeded. The padding getters and isRtlAlphabet read only these cached values, so no setup call
 * is needed. Each falls back to 0 or false when its flag is unset or the reflective call throws,
 * and logs the exception.
 */
package com.sonyericsson.advancedwidget.weather.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;
import android.view.View;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utility class that handles Right-to-Left (RTL) calls in a generic way.
 */
public class BidiUtil {

    /**
     * RelativeLayout rule constants read by reflection: ALIGN_PARENT_START/END on API 17+,
     * ALIGN_PARENT_LEFT/RIGHT below. A constant stays 0 if its lookup fails.
     */
    public static final int LAYOUT_ALIGN_PARENT_START;
    public static final int LAYOUT_ALIGN_PARENT_END;

    /**
     * True only when both padding Method handles were found; it gates viewGetPaddingStart and
     * viewGetPaddingEnd.
     */
    private static boolean sViewReflectionOk;
    private static Method sViewGetPaddingStart;
    private static Method sViewGetPaddingEnd;

    /**
     * True only when every direction lookup for the running API level succeeded; it gates
     * isRtlAlphabet.
     */
    private static boolean sDirectionReflectionOk;
    // Pre API 17 support
    private static int sRtlAlphabetField;
    // API 17+
    private static Method sGetLayoutDirectionMethod;
    /**
     * Value of View.LAYOUT_DIRECTION_RTL, compared with the result of
     * Configuration.getLayoutDirection.
     */
    private static int sLayoutDirectionRtl;

    private static final String TAG = BidiUtil.class.getSimpleName();

    static {
        // The locals default to 0 so the final constants are assigned exactly once at the end of
        // the block, even when reflection throws.
        int disableStartConst = 0;
        int disableEndConst = 0;
        // SDK_INT greater than JELLY_BEAN means API 17 or later.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            // Start/End
            try {
                disableEndConst = Class.forName("android.widget.RelativeLayout")
                        .getDeclaredField("ALIGN_PARENT_END").getInt(null);
                // If the END lookup throws, this START lookup is skipped, so both constants stay
                // 0.
                disableStartConst = Class.forName("android.widget.RelativeLayout")
                        .getDeclaredField("ALIGN_PARENT_START").getInt(null);
            } catch (NoSuchFieldException e) {
                // Do nothing
            } catch (IllegalArgumentException e) {
                // Do nothing
            } catch (IllegalAccessException e) {
                // Do nothing
            } catch (ClassNotFoundException e) {
                // Do nothing
            }

            try {
                sViewGetPaddingStart = View.class.getMethod("getPaddingStart");
                sViewGetPaddingEnd = View.class.getMethod("getPaddingEnd");
                sViewReflectionOk = true;
            } catch (IllegalArgumentException e) {
                sViewReflectionOk = false;
            } catch (NoSuchMethodException e) {
                sViewReflectionOk = false;
            }
            try {
                // The flag becomes true only after both the method and the field resolve; a
                // failure in either leaves it false.
                sGetLayoutDirectionMethod = Configuration.class.getMethod("getLayoutDirection");
                sLayoutDirectionRtl = Class.forName("android.view.View")
                        .getDeclaredField("LAYOUT_DIRECTION_RTL").getInt(null);
                sDirectionReflectionOk = true;
            } catch (IllegalArgumentException e) {
                sDirectionReflectionOk = false;
            } catch (NoSuchMethodException e) {
                sDirectionReflectionOk = false;
            } catch (NoSuchFieldException e) {
                sDirectionReflectionOk = false;
            } catch (IllegalAccessException e) {
                sDirectionReflectionOk = false;
            } catch (ClassNotFoundException e) {
                sDirectionReflectionOk = false;
            }
        } else { // Left/Right and alphabet (API < 17)
            // Below API 17 the code maps start to left and end to right, whatever the text
            // direction.
            try {
                disableEndConst = Class.forName("android.widget.RelativeLayout")
                        .getDeclaredField("ALIGN_PARENT_RIGHT").getInt(null);
                disableStartConst = Class.forName("android.widget.RelativeLayout")
                        .getDeclaredField("ALIGN_PARENT_LEFT").getInt(null);
            } catch (NoSuchFieldException e) {
                // Do nothing
            } catch (IllegalArgumentException e) {
                // Do nothing
            } catch (IllegalAccessException e) {
                // Do nothing
            } catch (ClassNotFoundException e) {
                // Do nothing
            }
            try {
                sViewGetPaddingStart = View.class.getMethod("getPaddingLeft");
                sViewGetPaddingEnd = View.class.getMethod("getPaddingRight");
                sViewReflectionOk = true;
            } catch (IllegalArgumentException e) {
                sViewReflectionOk = false;
            } catch (NoSuchMethodException e) {
                sViewReflectionOk = false;
            }
            try {
                // Only the id of the internal boolean resource is stored here; isRtlAlphabet
                // resolves its value through the caller's Resources.
                sRtlAlphabetField = Class.forName("com.android.internal.R$bool")
                        .getField("alphabet_isRtl").getInt(null);
                sDirectionReflectionOk = true;
            } catch (NoSuchFieldException e) {
                sDirectionReflectionOk = false;
            } catch (IllegalArgumentException e) {
                sDirectionReflectionOk = false;
            } catch (IllegalAccessException e) {
                sDirectionReflectionOk = false;
            } catch (ClassNotFoundException e) {
                sDirectionReflectionOk = false;
            }
        }
        // These are the single assignments that the final fields require.
        LAYOUT_ALIGN_PARENT_END = disableEndConst;
        LAYOUT_ALIGN_PARENT_START = disableStartConst;
    }

    /**
     * Get the padding end of a view. Below API 17 it calls View.getPaddingRight, otherwise it
     * calls View.getPaddingEnd, both via reflection.
     * @param view View to get the padding from.
     * @return padding attribute used in the view.
     */
    public static final int viewGetPaddingEnd(View view) {
        // Stays 0 when reflection is unavailable or the invocation fails.
        int padding = 0;
        if (sViewReflectionOk) {
            try {
                padding = (Integer)sViewGetPaddingEnd.invoke(view);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Failed to invoke sTextViewGetPadding Start/End method", e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Failed to invoke sTextViewGetPadding Start/End method", e);
            } catch (InvocationTargetException e) {
                Log.e(TAG, "Failed to invoke sTextViewGetPadding Start/End method", e);
            }
        }
        return padding;
    }

    /**
     * Get the padding start of a view. Below API 17 it calls View.getPaddingLeft, otherwise it
     * calls View.getPaddingStart, both via reflection.
     * @param view View to get the padding from.
     * @return padding attribute used in the view.
     */
    public static final int viewGetPaddingStart(View view) {
        // Same fallback as viewGetPaddingEnd: 0 when the flag is unset or the call throws.
        int padding = 0;
        if (sViewReflectionOk) {
            try {
                padding = (Integer)sViewGetPaddingStart.invoke(view);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "Failed to invoke sTextViewGetPadding Start/End method", e);
            } catch (IllegalAccessException e) {
                Log.e(TAG, "Failed to invoke sTextViewGetPadding Start/End method", e);
            } catch (InvocationTargetException e) {
                Log.e(TAG, "Failed to invoke sTextViewGetPadding Start/End method", e);
            }
        }
        return padding;
    }

    /**
     * Gets whether or not the current locale is either right to left (RTL) or left to right (LTR).
     * @param context Context to get the configuration from.
     * @return true if RTL, otherwise false.
     */
    public static final boolean isRtlAlphabet(Context context) {
        boolean result = false;
        // This repeats the static block's API check, so the flag always refers to the lookups made
        // for this branch.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
            if (sDirectionReflectionOk) {
                try {
                    // The direction is read from the context's current configuration at each call,
                    // so a configuration change is seen. The result is true only when the returned
                    // int equals the cached RTL constant.
                    result = ((Integer)sGetLayoutDirectionMethod.invoke(
                                    context.getResources().getConfiguration())).
                                            intValue() == sLayoutDirectionRtl;
                } catch (IllegalArgumentException e) {
                    Log.e(TAG, "Failed to invoke sGetLayoutDirectionMethod", e);
                } catch (IllegalAccessException e) {
                    Log.e(TAG, "Failed to invoke sGetLayoutDirectionMethod", e);
                } catch (InvocationTargetException e) {
                    Log.e(TAG, "Failed to invoke sGetLayoutDirectionMethod", e);
                }
            }
        } else {
            if (sDirectionReflectionOk) {
                try {
                    // Reads the internal boolean through the stored id; a missing resource is
                    // logged and leaves the result false.
                    result = context.getResources().getBoolean(sRtlAlphabetField);
                } catch (Resources.NotFoundException e) {
                    Log.e(TAG, "Failed to get RtlAlphabetField", e);
                }
            }
        }
        return result;
    }
}
