/*
 * A Cordova plugin that routes named actions from JavaScript to native Android helpers. The
 * helpers echo a string, report display metrics or density DPI, format the current local time,
 * play bundled audio assets and switch the system UI to low-profile mode. execute picks the
 * handler from the action string, and each handler except setFullScreen replies through the given
 * CallbackContext. Audio uses a static pool of three MediaPlayer slots shared by all plugin
 * instances, so up to three clips can overlap before a slot is recycled. Full-screen setup is
 * posted to the UI thread, because view calls must run there.
 */
package info.callerix.plugins;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NativeUtils extends CordovaPlugin {

    private static final String TAG = "cordova-plugin-native-utils";

    // actions
    private static final String ACTION_ECHO = "echo";
    /**
     * These strings must match the action names JavaScript passes to execute.
     */
    private static final String ACTION_GET_DISPLAY_METRICS = "getDisplayMetrics";
    private static final String ACTION_GET_DPI = "getDPI";
    private static final String ACTION_GET_TIME = "getTime";
	private static final String ACTION_PLAY_AUDIO = "playAudio"; 
	private static final String ACTION_SET_FULL_SCREEN = "setFullScreen"; 
	
	/**
	 * Index of the slot the next playAudio call uses. It advances only after a clip starts, and
	 * wraps to 0 at NUMBER_OF_MEDIA_PLAYERS.
	 */
	private static int currentMediaPlayerInstance = 0;
	private static final int NUMBER_OF_MEDIA_PLAYERS = 3;
	
	/**
	 * Slots stay null until first used, and they keep their players across calls.
	 */
	private static MediaPlayer[] theMediaPlayer = new MediaPlayer[NUMBER_OF_MEDIA_PLAYERS];

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        Log.v(TAG, "Init cordova-plugin-native-utils");
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Returning false tells Cordova the action was not recognized.
        boolean ret = true;
        Log.v(TAG, "NativeUtils received action: " + action);

        // decide what action to take
        if (ACTION_ECHO.equals(action)) {
            // getString(0) throws JSONException on an empty args array, and that exception leaves
            // execute.
            echo(args.getString(0), callbackContext);
        } else if (ACTION_GET_DISPLAY_METRICS.equals(action)) {
            getDisplayMetrics(callbackContext);
        } else if (ACTION_GET_DPI.equals(action)) {
            getDPI(callbackContext);
        } else if (ACTION_GET_TIME.equals(action)) {
            getTime(callbackContext);
        } else if (ACTION_PLAY_AUDIO.equals(action)) {
            playAudio(args.getString(0), callbackContext);
        } else if (ACTION_SET_FULL_SCREEN.equals(action)) {
            // No callback is sent for this action, so JavaScript gets neither success nor error.
            setFullScreen();
        } else {
            ret = false;
        }

        return ret;
    }

    /**
     * Echoes back a string given by Javascript.
     *
     * @param echo     a String being passed from Javascript
     * @param callback the callback for the Cordova webview
     */
    private void echo(String echo, CallbackContext callback) {
        // A null or empty string is rejected instead of echoed.
        if (echo != null && echo.length() > 0) {
            callback.success(echo);
        } else {
            callback.error("Expected one non-empty string argument.");
        }
    }

    /**
     * Get the device Display Metrics
     *
     * @return the DisplayMetrics if it is accessible, or null otherwise
     */
    private DisplayMetrics getDisplayMetrics() {
        // Any failure while querying the default display yields null rather than a half-filled
        // object.
        DisplayMetrics displayMetrics;
        try {
            displayMetrics = new DisplayMetrics();
            cordova.getActivity().getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        } catch (Exception e) {
            displayMetrics = null;
        }
        return displayMetrics;
    }

    /**
     *
     * @param callback the callback for the Cordova webview
     */
    private void getDisplayMetrics(CallbackContext callback) {
        try {
            // A null result makes the field reads below throw, and the catch turns that into the
            // error callback.
            DisplayMetrics metrics = getDisplayMetrics();
            JSONObject dm = new JSONObject();
            // Every value is sent as a string, so a density of 2.0 arrives as "2.0".
            dm.put("density", String.valueOf(metrics.density));
            dm.put("densityDpi", String.valueOf(metrics.densityDpi));
            dm.put("heightPixels", String.valueOf(metrics.heightPixels));
            dm.put("scaledDensity", String.valueOf(metrics.scaledDensity));
            dm.put("widthPixels", String.valueOf(metrics.widthPixels));
            dm.put("xdpi", String.valueOf(metrics.xdpi));
            dm.put("ydpi", String.valueOf(metrics.ydpi));
            // Sending the baseline lets the caller relate densityDpi to it; a densityDpi of 320
            // against a baseline of 160 gives a factor of 2.
            dm.put("DENSITY_DEFAULT", String.valueOf(DisplayMetrics.DENSITY_DEFAULT));
            callback.success(dm);
        } catch (Exception e) {
            callback.error("Unable to obtain Display Metrics");
        }
    }

    /**
     *
     * @param callback the callback for the Cordova webview
     */
    private void getDPI(CallbackContext callback) {
        String dpi ="";
        try {
            DisplayMetrics metrics = getDisplayMetrics();
            // A null metrics object throws here and is reported as an error.
            dpi = String.valueOf(metrics.densityDpi);
            callback.success(dpi);
        } catch (Exception e) {
            callback.error("Unable to obtain DPI");
        }
    }

    /**
     *
     * @param callback the callback for the Cordova webview
     */
    private void getTime(CallbackContext callback) {
        // Day/month/year with 24-hour time, in the device's default time zone.
        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
        Calendar cal = Calendar.getInstance();
        Date timeNow = cal.getTime();
        String formattedTimeNow = dateFormat.format(timeNow);
        callback.success(formattedTimeNow);
    }

    private void playAudio(String audioFileTitle, CallbackContext callback) {
		String AUDIO_PREFACE = "www/";
		// Paths are relative to the APK assets, so "click.mp3" opens "www/click.mp3".
		String fileToPlay = AUDIO_PREFACE.concat(audioFileTitle);
		String success;

		// The player last stored in this slot is reset and released, which stops it if it is still
		// playing, so it frees its resources before it is replaced.
		if (theMediaPlayer[currentMediaPlayerInstance] != null) {
            theMediaPlayer[currentMediaPlayerInstance].reset();
			theMediaPlayer[currentMediaPlayerInstance].release();
		}

        // The new player is stored before loading. If loading fails, the index does not advance,
        // and the next call releases this player.
        theMediaPlayer[currentMediaPlayerInstance] = new MediaPlayer();

		try {
			// openFd throws if the asset is missing, which leads to the error callback.
			AssetFileDescriptor afd = cordova.getActivity().getAssets().openFd(fileToPlay);
			theMediaPlayer[currentMediaPlayerInstance].setDataSource(
					afd.getFileDescriptor(),
					afd.getStartOffset(),
					afd.getLength());
            // prepare blocks the calling thread until the clip is ready.
            theMediaPlayer[currentMediaPlayerInstance].prepare();
            theMediaPlayer[currentMediaPlayerInstance].start();

			// The duration is in milliseconds.
			success = String.valueOf(theMediaPlayer[currentMediaPlayerInstance].getDuration());
			callback.success(success);

            // Slots rotate 0, 1, 2, 0, and so on.
            currentMediaPlayerInstance++;
			if (currentMediaPlayerInstance >= NUMBER_OF_MEDIA_PLAYERS) {
                currentMediaPlayerInstance = 0;
            }
		}
		catch(Exception e) {
			callback.error("Unable to play audio file: " + audioFileTitle);
		}
    }

	/**
	 * Kept as a field so the listener and the delayed runnable can reach the same view.
	 */
	private View decorView;
	/**
	 * Puts the system UI into low-profile mode and re-applies it after a delay
	 * whenever the system UI visibility changes.
	 */
	private void setFullScreen() {
		// On versions below API 14 the call does nothing.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			final int UI_OPTIONS = View.SYSTEM_UI_FLAG_LOW_PROFILE;
			Activity thisActivity = cordova.getActivity();
			decorView = thisActivity.getWindow().getDecorView();
			thisActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					try {
						decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
							@Override
							public void onSystemUiVisibilityChange(int visibility)
							{
								// Any visibility other than exactly low-profile schedules a
								// re-apply, for example when the system bars are shown again.
								if (visibility != UI_OPTIONS) {
									// The listener runs on the UI thread, so this Handler and its
									// delayed runnable use the UI looper.
									Handler handler = new Handler();
									// Re-apply the UI options after a delay.
									long delay = 3000;
									handler.postDelayed(new Runnable () {
										public void run() {
											decorView.setSystemUiVisibility(UI_OPTIONS);
										}
									}, delay);
								}
							}
						});
						// The flag is applied after the listener is registered, so later changes
						// are caught. Exceptions are swallowed.
						decorView.setSystemUiVisibility(UI_OPTIONS);
					} catch (Exception ignored) {
					}
				}
			});
		}
	}

}
