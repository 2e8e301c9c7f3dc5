/*
 * Hosts a single WebView screen whose content depends on a remote JSON config fetched at startup.
 * A true isNormalApp flag shows a four-tab bottom menu and a local page; any other outcome loads a
 * remote test page without the menu. The chrome client turns page alerts into native dialogs. It
 * routes page file-upload requests through a chooser dialog that starts a gallery pick or a camera
 * capture, and onActivityResult hands the result to whichever pending callback is set, then clears
 * both. A JavaScript bridge lets pages store a mobile value in shared preferences, which the
 * remote tabs append to their queries, and lets pages toggle the bottom menu.
 */
package app.lorsaro;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.io.File;

import org.json.JSONObject;
import org.lzh.framework.updatepluginlib.UpdateBuilder;

public class MainActivity extends AppCompatActivity {

    //定义标记
    private static final int SelectPicCode= 100;
    /**
     * Request codes that onActivityResult switches on, so the two values must stay distinct.
     */
    private static final int CameraPicCode= 200;

    //系统相机拍照后自动保存图片到手机sd的全路径
    private String systemCameraPicPath = "/sdcard/tempCameraPic.jpg";
    //web页打开相机或选择图片
    private ValueCallback<Uri>mUploadMessage;
    /**
     * Pending upload callbacks: the single-Uri one is set by the legacy openFileChooser overloads,
     * the array one by onShowFileChooser. Every path that ends a chooser request hands a value
     * (null on cancel) to whichever is set and then nulls both fields.
     */
    private ValueCallback<Uri[]>uploadMessage;
    //显示页面
    private WebView webView;
    //是否正式上线的app
    private boolean isNormalApp = true;

    //上次按返回按钮的时间戳
    private long lastClickTime=0;
    //底部菜单
    private LinearLayout linearLayoutMenu;
    //webView 的外层布局
    private LinearLayout linearLayoutWebview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before any findViewById below, or those lookups return null.
        setContentView(R.layout.activity_main);

        //相机图片在手机sd缓存的全路径
        systemCameraPicPath = Environment.getExternalStorageDirectory().getAbsolutePath() +
                File.separator + "/tempCameraPic.jpg";

        linearLayoutMenu = (LinearLayout)findViewById(R.id.linearLayoutMenu);
        linearLayoutWebview = (LinearLayout)findViewById(R.id.linearLayoutWebview);
        webView = (WebView) findViewById(R.id.wvPage);
        // Needed both for the JavaScript bridge and for the javascript: URL that onBackPressed
        // loads in test mode.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // Returning the default (false) keeps navigation inside this WebView instead of
                // handing links to another app.
                return super.shouldOverrideUrlLoading(view, request);
            }
        });
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setBuiltInZoomControls(true);

        //处理alert消息
        webView.setWebChromeClient(new WebChromeClient(){
            // Returning true tells the WebView the alert was handled natively. Calling confirm
            // right away lets the page's alert() return without waiting for the OK button, which
            // has an empty handler.
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                //构建一个Builder
                AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                //设置对话框标题
                builder.setTitle("提示信息");
                builder.setMessage(message);

                //setPositiveButton:设置一个肯定按钮，点击后执行onClick()方法里面的内容，通常是点击后关闭对话框
                builder.setPositiveButton("ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                });
                //创建对话框
                builder.show();
                result.confirm();
                return true;
            }
            //扩展浏览器上传文件
            protected void openFileChooser(ValueCallback uploadMsg, String acceptType) {
                // Older WebView versions call these overloads by signature rather than through an
                // override, so all three only store the single-Uri callback and open the same
                // chooser.
                mUploadMessage = uploadMsg;
                showPicSelectAndCameraDialog();
            }
            protected void openFileChooser(ValueCallback<Uri> uploadMsg) {
                mUploadMessage = uploadMsg;
                showPicSelectAndCameraDialog();
            }
            public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
                mUploadMessage = uploadMsg;
                showPicSelectAndCameraDialog();
            }

            //android5.0以上的系统，点击web页面的上传按钮，上传文件。
            @TargetApi(Build.VERSION_CODES.LOLLIPOP)
            @Override
            public boolean onShowFileChooser(WebView mWebView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // Returning true takes ownership of the callback, so it must later receive exactly
                // one value from the dialog, its cancel listener or onActivityResult.
                uploadMessage = filePathCallback;
                showPicSelectAndCameraDialog();
                return true;
            }

        });

        //添加和js交互的类
        webView.addJavascriptInterface(new JsObject(), "AndroidOrAppleInterface");

        // DOM storage lets the pages use localStorage; the viewport settings scale wide pages to
        // the screen width.
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);


        //请求远程服务端获取系统配置，是否上线正式的包
        Toast.makeText(this, "生成页面中...", Toast.LENGTH_SHORT).show();
        // Volley calls both listeners on the main thread, so the load methods they call can change
        // views directly.
        StringRequest mStrReq = new StringRequest(Request.Method.GET,
                "http://www.app-config.example/config.json",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        System.out.println("==================>response:"+response);
                        try{
                            JSONObject jsonObject = new JSONObject(response);
                            // Only a parsed object whose isNormalApp reads as true picks the
                            // normal branch. For example, {"isNormalApp":false} or an object
                            // without the key goes to the test branch, and a body that fails to
                            // parse throws into the catch, which also loads the test branch. The
                            // null check cannot fail after the constructor succeeds.
                            if(jsonObject!=null && jsonObject.has("isNormalApp") && jsonObject.getBoolean("isNormalApp")){
                                //加载网页页面
                                loadAppNormalContent();
                            }else{
                                //初始化测试页面
                                loadAppTestContent();
                            }
                        }catch (Exception e){
                            //初始化测试页面
                            loadAppTestContent();
                        }
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError error){
                        // Any network or HTTP failure falls back to the test content, so the
                        // screen is never left blank.
                        System.out.println("==================>error:"+error.getMessage());
                        //初始化测试页面
                        loadAppTestContent();
                    }
                });
        // Builds a new request queue for this one request.
        Volley.newRequestQueue(this).add(mStrReq);

    }

    //初始化app测试内容
    private void loadAppTestContent(){
        // False here makes each back press also call the page's backToPrevUI.
        isNormalApp = false;
        //不显示底部菜单
        linearLayoutMenu.setVisibility(View.GONE);
        // The cast relies on the WebView wrapper's parent being a ConstraintLayout. A zero bottom
        // margin lets the WebView take the space the hidden menu would have used.
        ConstraintLayout.LayoutParams linearParams =(ConstraintLayout.LayoutParams) linearLayoutWebview.getLayoutParams();
        linearParams.bottomMargin = 0;
        linearLayoutWebview.setLayoutParams(linearParams);

        webView.loadUrl("http://www.app-config.example/index.html#/index");
    }

    //初始化app正式版本内容
    private void loadAppNormalContent(){
        // Only this branch shows the menu, runs the update check and wires the tab listeners. The
        // listeners are set once per call, and the initial local page is loaded at the end.
        isNormalApp = true;
        //显示底部菜单
        linearLayoutMenu.setVisibility(View.VISIBLE);
        //检测更新
        UpdateBuilder.create().check();

        //获取上面的4大按钮
        LinearLayout linearLayoutJieshao = (LinearLayout)findViewById(R.id.jieshao);
        LinearLayout linearLayoutGoods = (LinearLayout)findViewById(R.id.goods);
        LinearLayout linearLayoutMycard = (LinearLayout)findViewById(R.id.mycard);
        LinearLayout linearLayoutInfo = (LinearLayout)findViewById(R.id.info);

        //绑定点击事件
        linearLayoutJieshao.setOnClickListener(new View.OnClickListener() {
            // Each of the four tab handlers marks its own tab as selected, with the "1" icon
            // variant and red text, and resets the other three to the plain icon and black text,
            // then loads that tab's page.
            @Override
            public void onClick(View v) {
                //获取图标
                ImageView ivJieshao = (ImageView)findViewById(R.id.ivJieshao);
                ImageView ivGoods = (ImageView)findViewById(R.id.ivGoods);
                ImageView ivMycard = (ImageView)findViewById(R.id.ivMycard);
                ImageView ivInfo = (ImageView)findViewById(R.id.ivInfo);
                //更换图片
                ivJieshao.setImageResource(R.mipmap.splb1);
                ivGoods.setImageResource(R.mipmap.spfb);
                ivMycard.setImageResource(R.mipmap.ddlb);
                ivInfo.setImageResource(R.mipmap.jbxx);
                //更改文本颜色

                TextView tvJieshao = (TextView)findViewById(R.id.tvJieshao);
                TextView tvGoods = (TextView)findViewById(R.id.tvGoods);
                TextView tvMycard = (TextView)findViewById(R.id.tvMycard);
                TextView tvInfo = (TextView)findViewById(R.id.tvInfo);

                tvJieshao.setTextColor(Color.parseColor("#FF0000"));
                tvGoods.setTextColor(Color.parseColor("#000000"));
                tvMycard.setTextColor(Color.parseColor("#000000"));
                tvInfo.setTextColor(Color.parseColor("#000000"));
                //打开本地页面
                webView.loadUrl("file:///android_asset/index.html");
            }
        });
        // The remote tabs read the mobile value that the bridge's setRegister stored. Before any
        // registration the default "" makes the query end in "mobile=" with no value.
        linearLayoutGoods.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取图标
                ImageView ivJieshao = (ImageView)findViewById(R.id.ivJieshao);
                ImageView ivGoods = (ImageView)findViewById(R.id.ivGoods);
                ImageView ivMycard = (ImageView)findViewById(R.id.ivMycard);
                ImageView ivInfo = (ImageView)findViewById(R.id.ivInfo);
                //更换图片
                ivJieshao.setImageResource(R.mipmap.splb);
                ivGoods.setImageResource(R.mipmap.spfb1);
                ivMycard.setImageResource(R.mipmap.ddlb);
                ivInfo.setImageResource(R.mipmap.jbxx);
                //更改文本颜色

                TextView tvJieshao = (TextView)findViewById(R.id.tvJieshao);
                TextView tvGoods = (TextView)findViewById(R.id.tvGoods);
                TextView tvMycard = (TextView)findViewById(R.id.tvMycard);
                TextView tvInfo = (TextView)findViewById(R.id.tvInfo);

                tvJieshao.setTextColor(Color.parseColor("#000000"));
                tvGoods.setTextColor(Color.parseColor("#FF0000"));
                tvMycard.setTextColor(Color.parseColor("#000000"));
                tvInfo.setTextColor(Color.parseColor("#000000"));
                //打开远程页面
                SharedPreferences sp = getSharedPreferences("register",MODE_PRIVATE);
                String mobile = sp.getString("mobile","");
                webView.loadUrl("http://www.card-portal.example/goods?mobile="+mobile);
            }
        });
        linearLayoutMycard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取图标
                ImageView ivJieshao = (ImageView)findViewById(R.id.ivJieshao);
                ImageView ivGoods = (ImageView)findViewById(R.id.ivGoods);
                ImageView ivMycard = (ImageView)findViewById(R.id.ivMycard);
                ImageView ivInfo = (ImageView)findViewById(R.id.ivInfo);
                //更换图片
                ivJieshao.setImageResource(R.mipmap.splb);
                ivGoods.setImageResource(R.mipmap.spfb);
                ivMycard.setImageResource(R.mipmap.ddlb1);
                ivInfo.setImageResource(R.mipmap.jbxx);
                //更改文本颜色

                TextView tvJieshao = (TextView)findViewById(R.id.tvJieshao);
                TextView tvGoods = (TextView)findViewById(R.id.tvGoods);
                TextView tvMycard = (TextView)findViewById(R.id.tvMycard);
                TextView tvInfo = (TextView)findViewById(R.id.tvInfo);

                tvJieshao.setTextColor(Color.parseColor("#000000"));
                tvGoods.setTextColor(Color.parseColor("#000000"));
                tvMycard.setTextColor(Color.parseColor("#FF0000"));
                tvInfo.setTextColor(Color.parseColor("#000000"));
                //打开远程页面
                SharedPreferences sp = getSharedPreferences("register",MODE_PRIVATE);
                String mobile = sp.getString("mobile","");
                // Logs the stored value before building the card page URL.
                System.out.println("**********************************");
                System.out.println("mobile==="+mobile);
                System.out.println("**********************************");
                webView.loadUrl("http://www.card-portal.example/mycard?mobile="+mobile);
            }
        });
        linearLayoutInfo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //获取图标
                ImageView ivJieshao = (ImageView)findViewById(R.id.ivJieshao);
                ImageView ivGoods = (ImageView)findViewById(R.id.ivGoods);
                ImageView ivMycard = (ImageView)findViewById(R.id.ivMycard);
                ImageView ivInfo = (ImageView)findViewById(R.id.ivInfo);
                //更换图片
                ivJieshao.setImageResource(R.mipmap.splb);
                ivGoods.setImageResource(R.mipmap.spfb);
                ivMycard.setImageResource(R.mipmap.ddlb);
                ivInfo.setImageResource(R.mipmap.jbxx1);
                //更改文本颜色

                TextView tvJieshao = (TextView)findViewById(R.id.tvJieshao);
                TextView tvGoods = (TextView)findViewById(R.id.tvGoods);
                TextView tvMycard = (TextView)findViewById(R.id.tvMycard);
                TextView tvInfo = (TextView)findViewById(R.id.tvInfo);

                tvJieshao.setTextColor(Color.parseColor("#000000"));
                tvGoods.setTextColor(Color.parseColor("#000000"));
                tvMycard.setTextColor(Color.parseColor("#000000"));
                tvInfo.setTextColor(Color.parseColor("#FF0000"));
                //打开远程页面
                SharedPreferences sp = getSharedPreferences("register",MODE_PRIVATE);
                String mobile = sp.getString("mobile","");
                // The info tab uses the same preference read as the other remote tabs; only the
                // path differs.
                webView.loadUrl("http://www.card-portal.example/info?mobile="+mobile);
            }
        });


        //加载本地文件
        webView.loadUrl("file:///android_asset/index.html");
    }

    //显示从相机或者从相册选择图片
    private  void showPicSelectAndCameraDialog(){

        // Item indexes map to the switch below: 0 picks from the gallery, 1 starts the camera, and
        // 2 (cancel) falls to default.
        AlertDialog dialog = new AlertDialog.Builder(MainActivity.this)
                .setTitle("请选择方式:")
                .setIcon(R.drawable.logo)
                .setItems(new String[]{"选择图片","拍摄照片","取消"},new DialogInterface.OnClickListener(){
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which){
                            case 0:
                                //选择图片
                                Intent i = new Intent(Intent.ACTION_PICK, null);
                                i.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
                                // The picked image comes back through onActivityResult under
                                // SelectPicCode.
                                startActivityForResult(i, SelectPicCode);
                                //选择图片返回的数据回调 onActivityResult 方法
                                break;
                            case 1:
                                //调用系统相机拍照

                                //如果存在，先删除原来的相机缓存图片
                                if (!TextUtils.isEmpty(systemCameraPicPath)){
                                    File cameraPic = new File(systemCameraPicPath);
                                    if(cameraPic.exists()) {
                                        cameraPic.delete();
                                    }
                                }
                                Intent intent = new Intent();
                                intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // With EXTRA_OUTPUT set, the camera writes to this file rather
                                // than returning the image in the result intent, which is why
                                // onActivityResult rebuilds the Uri from the path.
                                intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(systemCameraPicPath)));
                                startActivityForResult(intent, CameraPicCode);
                                break;
                            // Cancel answers the pending callback with null, so the page's request
                            // ends instead of staying open.
                            default:
                                //释放资源
                                if (mUploadMessage != null) mUploadMessage.onReceiveValue(null);
                                if (uploadMessage != null) uploadMessage.onReceiveValue(null);
                                mUploadMessage = null;
                                uploadMessage = null;
                                break;
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Fires on back press or outside tap. Picking a list item dismisses the dialog
                    // without cancelling it, so each item path handles the callbacks itself.
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        //返回键或点击外部关闭对话框，同样释放资源
                        if (mUploadMessage != null) mUploadMessage.onReceiveValue(null);
                        if (uploadMessage != null) uploadMessage.onReceiveValue(null);
                        mUploadMessage = null;
                        uploadMessage = null;
                    }
                })
                .create();
        dialog.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode,resultCode,intent);
        switch (requestCode){
            // The Uri is kept only when the result is OK and an intent came back. Otherwise null
            // is still delivered, which ends the page's request.
            case SelectPicCode: //选择图片返回数据

                Uri selectPic = null;
                if (intent != null && resultCode == RESULT_OK) {
                    selectPic = intent.getData(); // This is the image
                }
                if (mUploadMessage != null) mUploadMessage.onReceiveValue(selectPic);
                // The newer callback takes an array, so one Uri is wrapped; null stays null rather
                // than becoming an empty array.
                if (uploadMessage != null) uploadMessage.onReceiveValue(selectPic == null ? null : new Uri[]{selectPic});

                mUploadMessage = null;
                uploadMessage = null;

                break;
            case CameraPicCode: //拍照成功返回数据
                // Trusts the fixed path whenever the capture reports OK. A cancelled capture
                // yields null, which clears the request in the same way as a cancelled pick.
                Uri pic = resultCode == RESULT_OK ? Uri.fromFile(new File(systemCameraPicPath)) : null;
                if (mUploadMessage != null) mUploadMessage.onReceiveValue(pic);
                if (uploadMessage != null) uploadMessage.onReceiveValue(pic == null ? null : new Uri[]{pic});

                mUploadMessage = null;
                uploadMessage = null;

                break;
        }
    }

    //监听返回按钮点击事件,1秒内按2次才退出程序
    @Override
    public void onBackPressed(){
        // Trace: a first press at t=5000 ms finds 0, shows the toast and stores 5000. A press at
        // 5800 gives 800 ≤ 1000 and finishes. A press at 6500 instead gives 1500 > 1000, shows the
        // toast again and stores 6500, so the one-second window restarts from there.
        if(lastClickTime<=0){
            System.out.println("==================>11");
            Toast.makeText(this, "再快速按一次后退键退出应用", Toast.LENGTH_SHORT).show();
            lastClickTime = System.currentTimeMillis();
            // In test mode every non-exiting press also asks the page to step back by calling its
            // global backToPrevUI function.
            if(!isNormalApp) webView.loadUrl("javascript:backToPrevUI()");
            return;
        }else{
            long currentClickTime = System.currentTimeMillis();
            // The boundary is inclusive: exactly 1000 ms apart still exits.
            if(currentClickTime-lastClickTime<=1000){
                finish();
            }else {
                System.out.println("==================>22");
                Toast.makeText(this, "再快速按一次后退键退出应用", Toast.LENGTH_SHORT).show();
                lastClickTime = currentClickTime;
                if(!isNormalApp) webView.loadUrl("javascript:backToPrevUI()");
            }
        }
    }

    //和js交互的类，记录设备的mobile到设备本地
    public class JsObject {
        @JavascriptInterface
        public void setRegister(String mobile) {
            System.out.println("**********android 端开始注册******************");
            System.out.println("mobile==="+mobile);

            SharedPreferences sp = getSharedPreferences("register",MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("mobile",mobile);
            editor.commit();
            System.out.println("***********android 端注册成功****************");
        }

        @JavascriptInterface
        //是否显示或隐藏  底部菜单
        public void ShowOrHide(final String cmd) {
            // Bridge methods are called on a WebView background thread, so view changes are posted
            // to the UI thread.
            MainActivity.this.runOnUiThread(new Runnable() {
                //dp转px
                public int dip2px(Context con, float dpValue){
                    // Converts dp to pixels with rounding. For example, 52 dp at density 3.0 gives
                    // 156.5 and then 156; at density 1.5 it gives 78.5 and then 78.
                    float scale=con.getResources().getDisplayMetrics().density;
                    return (int)(dpValue * scale+0.5f);
                }
                public void run() {
                    // Only the exact strings "hidden" and "show" act; any other command is
                    // ignored.
                    if (cmd.equals("hidden")) {
                        // INVISIBLE keeps the menu's place in the layout, unlike the GONE used in
                        // test mode. The zero margin then lets the WebView extend over that area.
                        MainActivity.this.linearLayoutMenu.setVisibility(View.INVISIBLE);
                        ConstraintLayout.LayoutParams linearParams =(ConstraintLayout.LayoutParams) linearLayoutWebview.getLayoutParams();
                        linearParams.bottomMargin = 0;
                        MainActivity.this.linearLayoutWebview.setLayoutParams(linearParams);
                    }else if (cmd.equals("show")){
                        MainActivity.this.linearLayoutMenu.setVisibility(View.VISIBLE);
                        ConstraintLayout.LayoutParams linearParams =(ConstraintLayout.LayoutParams) linearLayoutWebview.getLayoutParams();
                        // Restores a 52 dp bottom margin so the WebView ends above the visible
                        // menu again.
                        linearParams.bottomMargin = dip2px(linearLayoutWebview.getContext(),52);
                        MainActivity.this.linearLayoutWebview.setLayoutParams(linearParams);
                    }

                }
            });
        }
    }

}
