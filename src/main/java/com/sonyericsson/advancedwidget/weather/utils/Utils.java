package com.sonyericsson.advancedwidget.weather.utils;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.format.DateFormat;
import android.util.Log;

import com.sonyericsson.advancedwidget.weather.R;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.Particle;
import com.velnenor.weatherservice.utils.Constants;
import com.velnenor.weatherservice.utils.LocalTime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashSet;

/**
 * A class with general helper methods.
 */
public class Utils {
    /**
     * Constant to change log level
     */
    private static final boolean DEBUG = false;

    /**
     * Smaller snapshots go into the Bundle directly. Larger ones are PNG-compressed, and if still
     * at or over this limit they are written to a temp file.
     */
    private static final int MAX_DATA_SIZE_BYTES = 500000;
    private static final String KEY_TRANSFER_SNAPSHOT = "TransferSnapshot";
    private static final String KEY_TRANSFER_SNAPSHOT_COMPRESSED = "TransferSnapshotCompressed";
    private static final String KEY_TRANSFER_SNAPSHOT_FILE_PATH = "TransferSnapshotFilePath";

    /**
     * Constant for logging
     */
    public static final String TAG = Utils.class.getSimpleName();

    private static final String TIME_24HOURFORMAT = "HH:mm";
    private static final String TIME_12HOURFORMAT = "h:mm aa";
    /**
     * Seeded from uptime, so the sequence differs between runs. The seed is never 0 in practice,
     * and a 0 seed would make xorshift output 0 forever.
     */
    private static long sRnd = SystemClock.uptimeMillis();

    /**
     * Helper that dynamically re-size text to fit into given width.
     * @param text The text.
     * @param textSizeMax Max text size
     * @param textSizeMin Min text size
     * @param maxWidth Max width of text
     * @return The text size to use
     */
    public static float getTextSizeToFit(String text, float textSizeMax, float textSizeMin, float maxWidth) {

        if (text != null) {
            Paint paint = new Paint();
            float size;

            //depending on the width of the string scale text size
            for (size = textSizeMax; size > textSizeMin; size--) {
                paint.setTextSize(size);
                float measuredTextWidth = paint.measureText(text);
                if (measuredTextWidth <= maxWidth) {
                    return size;
                }
            }
            textSizeMax = textSizeMin;

        }

        // With null text, textSizeMax is returned unchanged.
        return textSizeMax;
    }

    /**
     * Returns a String with formatted degrees.
     * @param degree The degree value.
     * @return The formatted result.
     */
    public static String getDegreeString(int degree) {
        return degree + getDegreeSign();
    }

    /**
     * Returns a String with centered formatted degrees.
     * @param degree The degree value.
     * @return The formatted result.
     */
    public static String getCenteredDegreeString(int degree) {
        // The leading spaces offset the trailing degree sign so the number looks centered.
        return ("  " + degree + getDegreeSign());
    }

    /**
     * Get a degree sign.
     * @return Degree sign string.
     */
    public static String getDegreeSign() {
        return Character.toString('\u00B0');
    }

    /**
     * Simple random number generator (float).
     * @return A float between 0.0f and 1.0f.
     */
    public static final float rnd() {
        // Xorshift with shifts 21, 35 and 4. It is not thread safe, since it updates shared static
        // state without synchronization.
        sRnd ^= (sRnd << 21);
        sRnd ^= (sRnd >>> 35);
        sRnd ^= (sRnd << 4);
        // Masking clears the sign bit, giving a value from 0 to Long.MAX_VALUE that is scaled into
        // 0.0 to 1.0.
        return (sRnd & Long.MAX_VALUE) * (1.0f / Long.MAX_VALUE);
    }

    /**
     * Simple linear interpolation.
     * @param start Start value.
     * @param end End value.
     * @param t 0.0f to 1.0f.
     * @return The interpolated value.
     */
    public static final float lerp(float start, float end, float t) {
        return start + (t * (end - start));
    }

    /**
     * Force a value between a min and max value.
     * @param value The value.
     * @param min Min value.
     * @param max Max value.
     * @return The forced value.
     */
    public static final float clamp(float value, float min, float max) {
        float result = value;
        if (value < min) {
            result = min;
        } else if (value > max) {
            result = max;
        }
        return result;
    }

    public static CharSequence getTimeText(Context context, Calendar calendar) {
        String result = "";
        if (context != null) {
            if (calendar == null) {
                calendar = Calendar.getInstance();
            }
            // Get time based on 12 or 24 hour format
            String timeFormat;
            boolean is24HourFormat = DateFormat.is24HourFormat(context);
            if (is24HourFormat) {
                timeFormat = TIME_24HOURFORMAT;
            } else {
                timeFormat = TIME_12HOURFORMAT;
            }
            result = getWeekday(context.getResources(), calendar) + " "
                    + DateFormat.format(timeFormat, calendar).toString();
        }
        return result;
    }

    private static String getWeekday(Resources res, Calendar calendar) {
        StringBuilder result = new StringBuilder();
        String todayString = "";
        if (calendar != null) {

            int weekday = calendar.get(Calendar.DAY_OF_WEEK);

            // Any day not matched above, including Sunday, falls through to the Sunday string.
            if (weekday == Calendar.MONDAY) {
                result.append(res.getString(R.string.weekdays_mon));
            } else if (weekday == Calendar.TUESDAY) {
                result.append(res.getString(R.string.weekdays_tue));
            } else if (weekday == Calendar.WEDNESDAY) {
                result.append(res.getString(R.string.weekdays_wed));
            } else if (weekday == Calendar.THURSDAY) {
                result.append(res.getString(R.string.weekdays_thu));
            } else if (weekday == Calendar.FRIDAY) {
                result.append(res.getString(R.string.weekdays_fri));
            } else if (weekday == Calendar.SATURDAY) {
                result.append(res.getString(R.string.weekdays_sat));
            } else {
                result.append(res.getString(R.string.weekdays_sun));
            }
            todayString = result.toString();
        }
        return todayString;
    }

    public static String getLastUpdatedText(Context context, long lastUpdatedMillis, float timeZoneOffset) {
        long currentTimeMillis = System.currentTimeMillis();
        int hoursDiff = LocalTime.getHourDiff(lastUpdatedMillis, currentTimeMillis);
        String text = "";
        if (hoursDiff == -1 || timeZoneOffset == Constants.NOT_SET) {
            return text;
        }

        // Updates within 6 hours, or on the same local date, are shown in hours; older ones are
        // shown in days.
        if (hoursDiff <= 6 || LocalTime.isSameDate(lastUpdatedMillis, currentTimeMillis, timeZoneOffset)) {
            // 0 is shown as 1 so the text never reads zero hours.
            if (hoursDiff == 0) {
                hoursDiff = 1;
            }
            Resources res = context.getResources();
            text = res.getQuantityString(R.plurals.last_updated_hours, hoursDiff, hoursDiff);
        } else {
            int daysDiff = LocalTime.getDayDiff(lastUpdatedMillis, currentTimeMillis, timeZoneOffset);
            if (daysDiff != -1) {
                Resources res = context.getResources();
                text = res.getQuantityString(R.plurals.last_updated_days, daysDiff, daysDiff);
            }
        }
        return text;
    }

    /**
     * Get default temperature unit format based in sim card
     * @param res The Resources instance.
     * @return Default temp format
     */
    public static String getDefaultTempUnitFormat(Resources res) {
        String tempFormat;
        // An mcc of 0 means no mobile country code is known, which is treated as having no SIM.
        if (res.getConfiguration().mcc != 0) {
            tempFormat = res.getString(R.string.default_temp_unit);
        } else {
            tempFormat = res.getString(R.string.default_temp_unit_no_sim);
        }
        return tempFormat;
    }

    public static int getNumberOfRows(Resources res, int height) {
        float defaultCellSize = res.getDimension(R.dimen.home_default_cell_height) * 0.95f;
        // The cell height is reduced by 5% so a height slightly below a whole number of cells
        // still counts as that many rows. The result is truncated.
        return (int) ((height) / (defaultCellSize));
    }

    public static int getBitmapMemoryUsage(Component component) {
        return getBitmapMemoryUsage(component, false, new HashSet<Bitmap>());
    }

    /**
     * Debug method that will loop through any child component recursively and calculate the memory
     * usage of the bitmaps attached to the components.
     * @param component The component that will be used to traverse the tree.
     * @param printUsers Not used.
     * @return The memory usage of bitmaps in bytes.
     */
    public static int getBitmapMemoryUsage(Component component, boolean printUsers) {
        return getBitmapMemoryUsage(component, printUsers, new HashSet<Bitmap>());
    }

    public static int getBitmapMemoryUsage(Component component, boolean printUsers,
            HashSet<Bitmap> measured) {
        int memoryUsage = 0;
        if (component != null) {
            Bitmap bitmap = null;

            if (component instanceof Image) {
                bitmap = ((Image) component).getBitmap();
                // The set makes sure a bitmap shared by several components is counted only once.
                if (bitmap != null && measured.add(bitmap)) {
                    memoryUsage += bitmap.getHeight() * bitmap.getRowBytes();
                }
            } else if (component instanceof Particle) {
                bitmap = ((Particle) component).getBitmap();
                if (bitmap != null && measured.add(bitmap)) {
                    memoryUsage += bitmap.getHeight() * bitmap.getRowBytes();
                }
            }
            int nbrChildren = component.getNbrChildren();
            for (int i = 0; i < nbrChildren; i++) {
                memoryUsage += getBitmapMemoryUsage(component.getChild(i), printUsers, measured);
            }
        }
        return memoryUsage;
    }

    /**
     * Check if a thread has been interrupted.
     * @throws InterruptedException If the current thread has been interrupted.
     */
    public static void checkInterrupt() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    /**
     * Open up a link in an external web browser.
     * @param context The Context.
     * @param url The URL to open.
     */
    public static final void launchUrl(Context context, String url) {

        if (url != null) {
            // Only spaces are escaped before the URL is parsed.
            String nonSpacedUrl = url.replace(" ", "%20");
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(nonSpacedUrl));
                // A new task is needed because the context may not be an Activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                Log.w(TAG, "Could not find activity." + anfe);
            }
        }
    }

    /**
     * Save a snapshot to a bundle so it can be transferred with the intent.
     * For large bitmaps, compress it to a byte array, and if that is still too big, use a temp file.
     *
     * @param snapshot The snapshot to save.
     * @param bundle The bundle to save to.
     * @return The same bundle that was sent in as a parameter.
     */
    public static Bundle serializeSnapshot(Bitmap snapshot, Bundle bundle) {
        if (snapshot != null) {
            final int size = snapshot.getRowBytes() * snapshot.getHeight();
            if (size < MAX_DATA_SIZE_BYTES) {
                bundle.putParcelable(KEY_TRANSFER_SNAPSHOT, snapshot);
            } else {
                if (DEBUG) {
                    Log.v(TAG, "Snapshot is too large: " + size);
                }
                // The initial buffer guesses that PNG output is about a quarter of the raw size;
                // the stream grows if it is larger.
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream(size / 4);
                snapshot.compress(Bitmap.CompressFormat.PNG, 100, byteOut);
                byte [] bytes = byteOut.toByteArray();
                if (bytes.length < MAX_DATA_SIZE_BYTES) {
                    if (DEBUG) {
                        Log.v(TAG, "Serialized to byte array, size is "
                                + bytes.length + ", returning array");
                    }
                    bundle.putByteArray(KEY_TRANSFER_SNAPSHOT_COMPRESSED, bytes);
                } else {
                    // If writing the file fails, no key is written and the receiver gets a null
                    // snapshot.
                    File tempFile = byteArrayToTempFile(bytes);
                    if (tempFile != null) {
                        if (DEBUG) {
                            Log.v(TAG, "Serialized to file, size is "
                                    + bytes.length + ", returning file");
                        }
                        bundle.putString(KEY_TRANSFER_SNAPSHOT_FILE_PATH, tempFile.getPath());
                    }
                }
            }
        }
        return bundle;
    }

    /**
     * Retrieve a snapshot from a bundle.
     *
     * @param bundle The bundle to retrieve from.
     * @return The snapshot.
     */
    public static Bitmap deserializeSnapshot(Bundle bundle) {
        Bitmap snapshot = bundle.getParcelable(KEY_TRANSFER_SNAPSHOT);
        // The keys are removed after reading so the bundle does not keep the large data.
        bundle.remove(KEY_TRANSFER_SNAPSHOT);
        if (snapshot == null) {
            byte[] bitmapData = bundle.getByteArray(KEY_TRANSFER_SNAPSHOT_COMPRESSED);
            bundle.remove(KEY_TRANSFER_SNAPSHOT_COMPRESSED);
            if (bitmapData == null) {
                String path = bundle.getString(KEY_TRANSFER_SNAPSHOT_FILE_PATH);
                // The file is deleted after reading, so each path can be deserialized only once.
                if (path != null && !path.isEmpty()) {
                    bitmapData = tempFileToByteArray(path);
                }
            }
            if (bitmapData != null) {
                snapshot = BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length);
            }
        }
        return snapshot;
    }

    /**
     * Write a bytearray to a temp file.
     *
     * @param outbytes The bytes to write.
     * @return A File object of the temp file, caller can then delete it.
     */
    public static File byteArrayToTempFile(byte [] outbytes) {
        File tempFile = null;
        try {
            // A null suffix gives the default temp suffix. Deleting the file is left to the
            // reader.
            tempFile = File.createTempFile("weather-snapshot", null);
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(tempFile));
            bos.write(outbytes);
            bos.flush();
            bos.close();
            if (DEBUG) {
                Log.v(TAG, "Wrote snapshot temp file: " + tempFile.getPath());
            }
        } catch (IOException e) {
            Log.e(TAG, "Failed to write temp file", e);
            tempFile = null;
        }
        return tempFile;
    }

    /**
     * Reads a temp file and deletes it.
     * @param filePath Path to temp file
     * @return The bytes in the file
     */
    public static byte [] tempFileToByteArray(String filePath) {
        File file = new File(filePath);
        if (file.exists()) {
            byte [] fileBytes = new byte[(int) file.length()];
            BufferedInputStream bis;
            try {
                bis = new BufferedInputStream(new FileInputStream(file));
                // The return value of read is ignored, so a short read leaves zero bytes at the
                // end of the array.
                bis.read(fileBytes, 0, fileBytes.length);
                bis.close();
                if (!file.delete()) {
                    Log.w(TAG, "Unable to delete temp file: " + filePath);
                }
                if (DEBUG) {
                    Log.v(TAG, "Read snapshot temp file: " + filePath);
                }
                return fileBytes;
            } catch (FileNotFoundException e) {
                Log.e(TAG, "Temp file not found: " + filePath, e);
            } catch (IOException e) {
                Log.e(TAG, "Failed to read temp file: " + filePath, e);
            }
        }
        return null;
    }
}
