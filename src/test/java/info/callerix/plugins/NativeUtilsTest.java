/*
 * Robolectric tests of the NativeUtils plugin's actions. Before each test, startApp builds a fresh
 * MainActivity and fetches the web view and plugin instance that Cordova created. execute passes a
 * callback whose sendPluginResult stores the reply in result. success and assertError therefore
 * read whatever the latest execute produced, so they must follow an execute call. Checks cover
 * both the boolean that execute returns and the status and text of the captured result.
 */
package info.callerix.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.DisplayMetrics;
import android.view.View;

import au.com.alnefen.connectTheDots.MainActivity;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * Starts the app at MainActivity, takes the NativeUtils that Cordova created from config.xml
 * and calls its actions as Cordova's bridge does.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeUtilsTest {

    private MainActivity activity;
    private CordovaWebView appView;
    private NativeUtils plugin;
    /**
     * Overwritten by each reply; keeps the previous value if a call sends none.
     */
    private PluginResult result;

    @Before
    public void startApp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // appView is a protected CordovaActivity field, so this test, which is outside that
        // package and not a subclass, reaches it by reflection.
        Field field = CordovaActivity.class.getDeclaredField("appView");
        field.setAccessible(true);
        appView = (CordovaWebView) field.get(activity);
        // Looked up by service name; the cast fails if that name maps to another class.
        plugin = (NativeUtils) appView.getPluginManager().getPlugin("NativeUtils");
    }

    private boolean execute(String action, String rawArgs) throws JSONException {
        // Capturing the result here, instead of sending it to the web view, lets the test read it
        // directly after execute returns.
        return plugin.execute(action, rawArgs, new CallbackContext("NativeUtils1", appView) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result = pluginResult;
            }
        });
    }

    private String success(String action, String rawArgs) throws JSONException {
        assertTrue(execute(action, rawArgs));
        // getStatus returns an int, so the expected enum is compared through its ordinal.
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return result.getStrMessage();
    }

    private void assertError(String message) {
        assertEquals(PluginResult.Status.ERROR.ordinal(), result.getStatus());
        assertEquals(message, result.getStrMessage());
    }

    @Test
    public void echo() throws Exception {
        assertEquals("hello", success("echo", "[\"hello\"]"));
        // An empty string is still a known action, so execute returns true and the rejection
        // arrives as an error result.
        assertTrue(execute("echo", "[\"\"]"));
        assertError("Expected one non-empty string argument.");
    }

    @Test
    public void getDisplayMetrics() throws Exception {
        assertTrue(execute("getDisplayMetrics", "[]"));
        JSONObject json = new JSONObject(result.getMessage());
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        assertEquals(String.valueOf(metrics.density), json.getString("density"));
        assertEquals(String.valueOf(metrics.densityDpi), json.getString("densityDpi"));
        assertEquals(String.valueOf(metrics.heightPixels), json.getString("heightPixels"));
        assertEquals(String.valueOf(metrics.scaledDensity), json.getString("scaledDensity"));
        assertEquals(String.valueOf(metrics.widthPixels), json.getString("widthPixels"));
        assertEquals(String.valueOf(metrics.xdpi), json.getString("xdpi"));
        assertEquals(String.valueOf(metrics.ydpi), json.getString("ydpi"));
        // 160 is the baseline density that DisplayMetrics.DENSITY_DEFAULT defines.
        assertEquals("160", json.getString("DENSITY_DEFAULT"));
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void getDPI() throws Exception {
        // The xhdpi qualifier gives the emulated display a densityDpi of 320.
        assertEquals("320", success("getDPI", "[]"));
    }

    @Test
    public void getTime() throws Exception {
        // The formatted time has whole-second precision, so the start is truncated. For example,
        // 12:00:05.700 becomes 12:00:05.000, which lets a shown 12:00:05 pass.
        long before = System.currentTimeMillis() / 1000 * 1000;
        String time = success("getTime", "[]");
        long shown = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").parse(time).getTime();
        assertTrue(time, shown >= before && shown <= System.currentTimeMillis());
    }

    @Test
    public void playAudio() throws Exception {
        // Every data source reports a 1250 ms duration with no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(1250, 0));
        // Repeated plays must each report the duration again.
        for (int play = 0; play < 4; play++) {
            assertEquals("1250", success("playAudio", "[\"beep.wav\"]"));
        }
        assertTrue(execute("playAudio", "[\"missing.wav\"]"));
        assertError("Unable to play audio file: missing.wav");
    }

    @Test
    public void setFullScreen() throws Exception {
        assertTrue(execute("setFullScreen", "[]"));
        View decorView = activity.getWindow().getDecorView();
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, decorView.getSystemUiVisibility());

        // Simulates the system bars reappearing, as after a user touch.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        decorView.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_VISIBLE);
        // 2999 ms is one short of the restore delay, so the bars stay visible.
        ShadowLooper.idleMainLooper(2999, TimeUnit.MILLISECONDS);
        assertEquals(View.SYSTEM_UI_FLAG_VISIBLE, decorView.getSystemUiVisibility());
        // The last millisecond reaches 3000 ms, and the pending task reapplies low profile.
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(View.SYSTEM_UI_FLAG_LOW_PROFILE, decorView.getSystemUiVisibility());
    }

    @Test
    public void unknownAction() throws Exception {
        // An unknown action returns false, which Cordova reports as an invalid action, and no
        // result is sent.
        assertFalse(execute("vibrate", "[]"));
    }
}
