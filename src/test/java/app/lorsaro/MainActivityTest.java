/*
 * Starts the app under Robolectric with ConfigServer answering from a fresh temporary folder that
 * holds the given config.json, then drives the resulting activity the way a user or page would.
 * Tests press tabs and the back key, call the page bridge and the WebChromeClient directly, then
 * check the loaded URLs, toasts, dialogs, icons and layout margins. start() sets the shared server
 * and activity fields, so every helper needs it to run first. @After stops whatever server is left
 * running.
 */
package app.lorsaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import configserver.ConfigServer;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.lorsaro")
public class MainActivityTest {

    /**
     * Page loaded whenever the config does not mark a normal app: explicit false, an unparseable
     * body, or no config.json at all.
     */
    private static final String TEST_PAGE = "http://www.app-config.example/index.html#/index";
    /**
     * Bundled asset page loaded in normal mode and by the first tab.
     */
    private static final String OWN_PAGE = "file:///android_asset/index.html";

    /**
     * Each start() call takes a new folder from this rule, so a later start in the same test never
     * sees an earlier config.json.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ConfigServer server;
    private Activity activity;

    @After
    public void stopServer() {
        // The null check covers a test that fails before start(), and the loop below, which stops
        // and clears its own server. ConfigServer sets JVM-wide proxy properties, so a running
        // server would leak into later tests.
        if (server != null) server.stop();
    }

    // starts the app with the config server stand-in answering config.json with the given body (null: none)
    private void start(String config) throws Exception {
        File root = folder.newFolder();
        // With a null config no file is written, so the server answers the config request with
        // 404.
        if (config != null) Files.write(new File(root, "config.json").toPath(), config.getBytes("UTF-8"));
        server = new ConfigServer(root.getPath());
        activity = Launch.start();
    }

    private WebView webView() {
        return activity.findViewById(R.id.wvPage);
    }

    private String page() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    private View menu() {
        return activity.findViewById(R.id.linearLayoutMenu);
    }

    private int webBottomMargin() {
        // Bottom margin of the web view's container; it is zero while the menu is hidden and 52dp
        // while shown.
        return ((ConstraintLayout.LayoutParams) activity.findViewById(R.id.linearLayoutWebview).getLayoutParams()).bottomMargin;
    }

    private MainActivity.JsObject bridge() {
        // The object the activity registered for page JavaScript under this name, cast so tests
        // can call its methods as the page would.
        return (MainActivity.JsObject) shadowOf(webView()).getJavascriptInterface("AndroidOrAppleInterface");
    }

    private WebChromeClient chrome() {
        return shadowOf(webView()).getWebChromeClient();
    }

    private void pressBack() {
        // Both down and up are sent, matching a real key press, so whichever event the activity
        // handles is delivered.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void normalConfigShowsMenuAndOwnPage() throws Exception {
        start("{\"isNormalApp\": true}");
        assertEquals("生成页面中...", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, menu().getVisibility());
        assertEquals(OWN_PAGE, page());
        assertNotNull(activity.getAssets().open("index.html"));
    }

    @Test
    public void otherConfigsGiveTestContent() throws Exception {
        // Three non-normal cases: false, a body that is not JSON, and no config file (404).
        String[] configs = {"{\"isNormalApp\": false}", "not json", null};
        for (String config : configs) {
            start(config);
            // The config string serves as the assertion message to name the failing case; for the
            // missing file it is null.
            assertEquals(config, View.GONE, menu().getVisibility());
            assertEquals(config, 0, webBottomMargin());
            assertEquals(config, TEST_PAGE, page());
            // Stopped before the next start so only one server holds the proxy properties; nulling
            // it stops @After from stopping it twice.
            server.stop();
            server = null;
        }
    }

    @Test
    public void tabsHighlightAndOpenTheirPages() throws Exception {
        start("{\"isNormalApp\": true}");
        activity.findViewById(R.id.mycard).performClick();
        // No mobile has been registered yet, so the tab URL ends with an empty mobile= value.
        assertEquals("http://www.card-portal.example/mycard?mobile=", page());

        // The registered number is appended to every later portal tab URL.
        bridge().setRegister("13800000000");
        int[] tabs = {R.id.jieshao, R.id.goods, R.id.mycard, R.id.info};
        int[] icons = {R.id.ivJieshao, R.id.ivGoods, R.id.ivMycard, R.id.ivInfo};
        int[] texts = {R.id.tvJieshao, R.id.tvGoods, R.id.tvMycard, R.id.tvInfo};
        int[] plain = {R.mipmap.splb, R.mipmap.spfb, R.mipmap.ddlb, R.mipmap.jbxx};
        // Arrays are indexed like tabs: the clicked tab shows its "1" icon and red text, the
        // others their plain icon and black text. For example, clicking goods (tab 1) expects
        // spfb1 at index 1 but splb at index 0.
        int[] selected = {R.mipmap.splb1, R.mipmap.spfb1, R.mipmap.ddlb1, R.mipmap.jbxx1};
        // The first tab goes back to the bundled page and carries no mobile.
        String[] pages = {OWN_PAGE,
                "http://www.card-portal.example/goods?mobile=13800000000",
                "http://www.card-portal.example/mycard?mobile=13800000000",
                "http://www.card-portal.example/info?mobile=13800000000"};
        for (int tab = 0; tab < 4; tab++) {
            activity.findViewById(tabs[tab]).performClick();
            assertEquals(pages[tab], page());
            for (int i = 0; i < 4; i++) {
                ImageView icon = activity.findViewById(icons[i]);
                TextView text = activity.findViewById(texts[i]);
                assertEquals(i == tab ? selected[i] : plain[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
                assertEquals(i == tab ? Color.RED : Color.BLACK, text.getCurrentTextColor());
            }
        }
    }

    @Test
    public void setRegisterStoresTheMobile() throws Exception {
        start("{\"isNormalApp\": true}");
        bridge().setRegister("13900000000");
        // The bridge saves the number in the private "register" preferences under the key
        // "mobile".
        assertEquals("13900000000", activity.getSharedPreferences("register", Activity.MODE_PRIVATE).getString("mobile", null));
    }

    @Test
    public void showOrHideMovesTheMenu() throws Exception {
        start("{\"isNormalApp\": true}");
        bridge().ShowOrHide("hidden");
        assertFalse(menu().isShown());
        assertEquals(0, webBottomMargin());

        // Any value other than "show" or "hidden" leaves the menu as it was: hidden here, and
        // visible again below.
        bridge().ShowOrHide("other");
        assertFalse(menu().isShown());
        assertEquals(0, webBottomMargin());

        bridge().ShowOrHide("show");
        assertEquals(View.VISIBLE, menu().getVisibility());
        // 52dp converted to pixels, e.g. 52 at density 1.0 or 104 at density 2.0.
        assertEquals(Math.round(52 * activity.getResources().getDisplayMetrics().density), webBottomMargin());

        bridge().ShowOrHide("other");
        assertEquals(View.VISIBLE, menu().getVisibility());
    }

    @Test
    public void pageAlertShowsNativeDialog() throws Exception {
        start("{\"isNormalApp\": true}");
        // A one-element array lets the anonymous receiver write a result the test can read.
        final boolean[] confirmed = {false};
        JsResult result = new JsResult(new JsResult.ResultReceiver() {
            @Override
            public void onJsResultComplete(JsResult r) {
                confirmed[0] = r.getResult();
            }
        });
        // True means the app handles the alert itself instead of the WebView's default.
        assertTrue(chrome().onJsAlert(webView(), OWN_PAGE, "hello", result));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("提示信息", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("hello", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("ok", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The result is already confirmed without tapping ok.
        assertTrue(confirmed[0]);
    }

    // the upload dialog's item at position, chosen as the user taps it
    private void choose(int position) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("请选择方式:", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("选择图片", dialog.getListView().getAdapter().getItem(0));
        assertEquals("拍摄照片", dialog.getListView().getAdapter().getItem(1));
        assertEquals("取消", dialog.getListView().getAdapter().getItem(2));
        // The position doubles as the row id, as a real tap on that row would pass.
        dialog.getListView().performItemClick(null, position, position);
    }

    @Test
    public void pictureUploadHandsThePictureToThePage() throws Exception {
        start("{\"isNormalApp\": true}");
        ShadowActivity shadow = shadowOf(activity);
        // Holds whatever either callback last received; Object fits both the Uri[] and Uri
        // variants.
        final Object[] got = new Object[1];

        ValueCallback<Uri[]> multiple = new ValueCallback<Uri[]>() {
            @Override
            public void onReceiveValue(Uri[] value) {
                got[0] = value;
            }
        };
        // The Uri[] chooser path; the params argument is not needed by the code under test, so
        // null is passed.
        chrome().onShowFileChooser(webView(), multiple, null);
        choose(0);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/1");
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture));
        // The picked image's data Uri reaches the page as a one-element array.
        assertEquals(picture, ((Uri[]) got[0])[0]);

        // the user leaves the picker, or the dialog with the back key: the page gets null
        chrome().onShowFileChooser(webView(), multiple, null);
        choose(0);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertNull(got[0]);
        // A non-null value, so the null checked below shows that leaving the dialog with back
        // delivered null.
        got[0] = "waiting";
        chrome().onShowFileChooser(webView(), multiple, null);
        ShadowDialog.getLatestDialog().onBackPressed();
        // Running the main looper lets the dialog's cancel handling, posted on back, reach the
        // callback.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(got[0]);

        ValueCallback<Uri> single = new ValueCallback<Uri>() {
            @Override
            public void onReceiveValue(Uri value) {
                got[0] = value;
            }
        };
        // The older single-Uri chooser path, with its accept type and capture arguments.
        chrome().openFileChooser(single, "image/*", "camera");
        choose(1);
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera is told to write to a file named tempCameraPic.jpg.
        assertTrue(output.getPath().endsWith("tempCameraPic.jpg"));
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);
        // RESULT_OK with no data still delivers the output file's Uri to the page.
        assertEquals(output, got[0]);

        chrome().openFileChooser(single, "image/*", "");
        choose(2);
        assertNull(got[0]);
        // Choosing cancel hands null to the page and starts no picker or camera.
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void backKeyWarnsThenClosesWithinOneSecond() throws Exception {
        start("{\"isNormalApp\": true}");
        pressBack();
        assertEquals("再快速按一次后退键退出应用", ShadowToast.getTextOfLatestToast());
        // The first press only warns; the page is not navigated.
        assertEquals(OWN_PAGE, page());

        // 1.5 s after the first press the one-second window has passed, so this press warns again
        // rather than closing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        ShadowToast.reset();
        pressBack();
        assertEquals("再快速按一次后退键退出应用", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());

        // Only 0.5 s after the previous press, inside the window, so this press finishes the
        // activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        pressBack();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backKeyInTestContentRunsThePagesBack() throws Exception {
        start("{\"isNormalApp\": false}");
        pressBack();
        // In test content the back key is passed to the page by loading a javascript: URL that
        // calls its backToPrevUI function.
        assertEquals("javascript:backToPrevUI()", page());
    }
}
