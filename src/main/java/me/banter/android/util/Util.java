package me.banter.android.util;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.TypedValue;
import android.view.animation.Animation;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import me.banter.android.BanterApplication;
import me.banter.android.models.Message;

/**
 * Utilities for the Banter app
 */
public class Util {

	/**
	 * Empty implementation of {@link Animation.AnimationListener} so that
	 * subclasses only override the callbacks they need
	 */
	public static class BanterAnimationListener implements Animation.AnimationListener {
		@Override
		public void onAnimationStart(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {

		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}
	}

	/**
	 * Simple wrapper for {@link #createScaledBitmapFromStream(InputStream,
	 * int, int, boolean)} with retryBecauseOOM set to false. See that function
	 * description for details. This handles calling the stream-closing code
	 * automatically.
	 */
	public static Bitmap createScaledBitmapFromStream(InputStream is, int maxDesiredWidth, int maxDesiredHeight) {
		return createScaledBitmapFromStream(is, maxDesiredWidth, maxDesiredHeight, false);
	}

	/**
	 * Load a Bitmap from the provided InputStream.
	 * <p>
	 * This function is designed to handle memory allocation errors. See
	 * {@link Bitmap.Config#RGB_565} for details. Setting retryBecauseOOM to
	 * true will result in this configuration being used for the final Bitmap -
	 * all other calls to this function will first attempt to decode with the
	 * default configuration.
	 * <p>
	 * If an error occurs attempting to reset the InputStream, a RuntimeException
	 * is thrown.
	 *
	 * @param is               InputStream from which to load a Bitmap object.
	 * @param maxWidth         Maximum width of the loaded Bitmap. The final Bitmap may be smaller
	 *                         than this. A value <= 0 disables this functionality.
	 * @param maxHeight        Maximum height of the loaded Bitmap. The final Bitmap may be smaller
	 *                         than this. A value <= 0 disables this functionality.
	 * @param retryBecauseOOM  If true, a special Bitmap decode routine is used to reduce memory
	 *                         usage. This should only ever be true if the calling routine has
	 *                         just encountered a memory allocation error.
	 * @return The loaded Bitmap - note that this may differ in dimensions from what was
	 *         passed in.
	 */
	private static Bitmap createScaledBitmapFromStream(final InputStream is, int maxWidth, int maxHeight, boolean retryBecauseOOM) {
		// The 64 KB buffer has to cover the bounds-only decode, because reset() fails if the
		// decoder reads past the mark.
		BufferedInputStream bis = new BufferedInputStream(is, 64 * 1024);
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();

			if (retryBecauseOOM) {
				options.inPreferredConfig = Bitmap.Config.RGB_565;
			}

			// Only scale down when both max desired height and max desired width are positive
			if ((maxWidth > 0) && (maxHeight > 0)) {
				final BitmapFactory.Options justBoundsOpts = new BitmapFactory.Options();
				justBoundsOpts.inJustDecodeBounds = true;
				// The mark limit matches the buffer size. Reading beyond it while decoding the
				// bounds makes reset() throw, and that IOException is rethrown as a
				// RuntimeException.
				bis.mark(64 * 1024); // Mark so the stream can be reset after reading the bounds
				BitmapFactory.decodeStream(bis, null, justBoundsOpts);
				bis.reset();

				final int imageWidth = justBoundsOpts.outWidth;
				final int imageHeight = justBoundsOpts.outHeight;

				// Set the options to indicate that we're asking for a smaller image
				options.inSampleSize = Math.max(1, Math.max(imageWidth / maxWidth, imageHeight / maxHeight));
			}

			if (!retryBecauseOOM) {
				bis.mark(Integer.MAX_VALUE); // Mark so a retry after running out of memory reads the image from its start
			}
			return BitmapFactory.decodeStream(bis, null, options);
		}
		catch (OutOfMemoryError err) {
			// A second OOM while already in RGB_565 mode ends the retries, so this recursion never
			// goes deeper than one level.
			if (retryBecauseOOM) {
				// the previous call was already using the OOM-friendly options. Bail.
				throw new RuntimeException(err);
			}
			// call this function again with OOM-friendly parameters, on the stream reset to its start.
			try {
				bis.reset();
			}
			catch (IOException ex) {
				throw new RuntimeException(ex);
			}
			return createScaledBitmapFromStream(bis, maxWidth, maxHeight, true);
		}
		catch (IOException ex) {
			throw new RuntimeException(ex);
		}
		finally {
			try {
				// The finally block runs after the retry call above returns, so the retry still
				// reads from the buffered wrapper.
				bis.close();
			}
			catch (IOException ignored) {
			}
		}
	}

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Some devices report a model name that already includes the manufacturer. Checking for
		// that prefix avoids output such as "Samsung Samsung ...".
		if (model.startsWith(manufacturer)) {
			return capitalize(model);
		}
		else {
			return capitalize(manufacturer) + " " + model;
		}
	}

	private static String capitalize(String s) {
		// A null or empty string becomes "", so callers never get null back from this method.
		if (s == null || s.length() == 0) {
			return "";
		}
		char first = s.charAt(0);
		if (Character.isUpperCase(first)) {
			return s;
		}
		else {
			return Character.toUpperCase(first) + s.substring(1);
		}
	}

	public static String getAppVersionName() {
		BanterApplication app = BanterApplication.getInstance();
		String versionName;
		try {
			PackageInfo pInfo = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			versionName = pInfo.versionName;
		}
		catch (PackageManager.NameNotFoundException e) {
			// calling app isn't in the package manager, weird.
			e.printStackTrace();
			versionName = "<Unknown app version>";
		}
		return versionName;
	}

	public static String getMacString() {
		WifiManager m_wm;
		m_wm = (WifiManager) BanterApplication.getInstance().getSystemService(Context.WIFI_SERVICE);
		return m_wm.getConnectionInfo().getMacAddress();
	}

	public static void PopulateTime(final TextView tvTime, final Message m) {
		Date messageTime = new Date(m.getCreatedTime());
		Date today = new Date();
		String dateFormatted = "";

		if (sameDay(messageTime, today)) {
			final int style = DateFormat.SHORT;
			DateFormat formatter = DateFormat.getTimeInstance(style);
			dateFormatted = formatter.format(messageTime);
		}
		else {
			final int style = DateFormat.SHORT;
			DateFormat formatter = DateFormat.getDateTimeInstance(style, style);
			// Replacing the first space puts the date and the time on separate lines. This assumes
			// the locale's short format puts a space after the date.
			dateFormatted = formatter.format(messageTime).replaceFirst(" ", "\n");
		}

		tvTime.setText(dateFormatted);
	}

	private static boolean sameDay(Date date1, Date date2) {
		Calendar cal1 = Calendar.getInstance();
		Calendar cal2 = Calendar.getInstance();
		cal1.setTime(date1);
		cal2.setTime(date2);
		// Two dates count as the same day when both the year and the day of the year match in the
		// default time zone. Comparing only the day of the year would match dates a year apart.
		return cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) && cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR);
	}

	public static boolean isInTheForeground() {
		ActivityManager activityManager = (ActivityManager) BanterApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
		// Only a foreground process whose name is exactly the app package counts, so secondary
		// processes of the app are never matched.
		List<ActivityManager.RunningAppProcessInfo> runningProcInfo = activityManager.getRunningAppProcesses();

		for (int i = 0; i < runningProcInfo.size(); i++) {
			if ((runningProcInfo.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND)
					&& (runningProcInfo.get(i).processName.equals("me.banter.android"))) {
				return true;
			}
		}
		return false;
	}

	public static void insertImageIntoStringAt(final int drawableID, final int index,
                                               final SpannableStringBuilder spannable) {
		Resources resources = BanterApplication.getInstance().getResources();
		Bitmap image = BitmapFactory.decodeResource(resources, drawableID);

		// The icon is scaled to 18dp, which is converted to pixels for the screen density. For
		// example, at a density of 2.0 that is 36 px.
		int size = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 18, resources.getDisplayMetrics());
		image = Bitmap.createScaledBitmap(image, size, size, false);

		// The span covers exactly one character at index, so the builder must already hold a
		// placeholder character at that position.
		spannable.setSpan(new ImageSpan(BanterApplication.getInstance(), image), index, index + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
	}
}
