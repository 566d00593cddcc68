/*
 * Hosts a Cordova web app loaded from the bundled asset page and connects it to native features. A
 * full-screen dialog with a progress bar is shown while pages load and hidden when they finish,
 * driven by the web view client built in init. On start it asks a server for share credentials.
 * The JSON reply sets status, which later decides whether a page's androidShare call opens the
 * Umeng share panel or a plain system send chooser. File chooser requests from the page open an
 * image picker and are answered in onActivityResult; the activity also starts the push
 * notification service.
 */
package com.misavan.brand;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.umeng.socialize.PlatformConfig;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.misavan.http.MyHttp;
import com.misavan.utils.Constants;

import java.io.File;

import org.apache.cordova.CordovaChromeClient;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.DroidGap;
import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends DroidGap{
	/**
	 * Five minutes in milliseconds (1000*60*5 = 300000), passed both as the time query parameter
	 * and as the second argument of loadUrl.
	 */
	private int TIME = 1000*60*5;
	/**
	 * Shop query parameter, appended to the start page URL and the share-info URL, and copied into
	 * Constants.BUSINESS_NAME for the notification service's user-id request.
	 */
	private String PARAM = "shopsid=3";
	private ProgressBar progressBar;
	/**
	 * Filled by shareInfo from the page's JSON and read by formerShare and myShare; they keep
	 * their last values until the next share call.
	 */
	private String title,content,url;
	private UMImage image;
	/**
	 * Created on the main thread; androidShare posts through it because JavaScript interface calls
	 * arrive on another thread.
	 */
	private Handler handler = new Handler();
	
	private Dialog loadDialog;			// 创建对话框
    private UMShareAPI mShareAPI;  		
    /**
     * Receives the outcome of the share panel and shows a toast naming the platform for success,
     * failure or cancel.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onResult(SHARE_MEDIA platform) {
        	Toast.makeText(MainActivity.this, platform + "分享成功了", Toast.LENGTH_LONG).show();
        }
        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
        	Toast.makeText(MainActivity.this, platform + "分享失败了", Toast.LENGTH_LONG).show();
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
        	Toast.makeText(MainActivity.this, platform + "取消分享了", Toast.LENGTH_LONG).show();
        }
    };
    /**
     * Stays error until a share-info reply arrives; after that it holds whatever status string the
     * reply had, and any value other than error selects the Umeng panel.
     */
    private String status= "error";
    
    /**
     * Pending callback for the older openFileChooser overloads, held until onActivityResult
     * answers it for request code FILECHOOSER_RESULTCODE.
     */
    public static ValueCallback<Uri> mUploadMessage;  
	/**
	 * Pending callback from onShowFileChooser, answered for request code
	 * FILECHOOSER_RESULTCODE_FOR_ANDROID_5.
	 */
	public ValueCallback<Uri[]> mUploadMessageForAndroid5;  
	private final static int FILECHOOSER_RESULTCODE = 1;  
	private final static int FILECHOOSER_RESULTCODE_FOR_ANDROID_5 = 2;
	
    /**
     * Parses the share-info reply; only when status is success does it read shareConfig and
     * register the keys with PlatformConfig, so shares use server-supplied credentials.
     */
    private AsyncHttpResponseHandler authorizationResponseHandler = new AsyncHttpResponseHandler() {
		@Override
		public void onSuccess(int statusCode, Header[] headers, byte[] data) {
			String data_str = new String(data);
			try {
				JSONObject jsonObject = new JSONObject(data_str);
				
				status = jsonObject.optString("status");
				if(status.equals("success")){
					JSONObject jo = jsonObject.optJSONObject("shareConfig");
					String wbAppkey = jo.optString("wbAppkey");
					String wbAppsecret = jo.optString("wbAppsecret");
					String wxAppid = jo.optString("wxAppid");
					String wxAppsecret = jo.optString("wxAppsecret");
					PlatformConfig.setWeixin(wxAppid, wxAppsecret);
					PlatformConfig.setSinaWeibo(wbAppkey, wbAppsecret);
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onFailure(int statusCode, Header[] headers, byte[] data,
				Throwable arg3) {

		}
	};
    
	@SuppressLint("JavascriptInterface")
	@Override  
	public void onCreate(Bundle savedInstanceState) {  
		super.onCreate(savedInstanceState);  
	    // Must run before any content view is attached, which is why it precedes init.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);//去除标题栏
	    
	    super.setIntegerProperty("splashscreen",R.drawable.welcome);//设置启动图片
	    
        // Builds the web view through the overridden init below, whose page start and finish
        // callbacks show and hide loadDialog.
        init();//加载默认的进度条
	   
	    Constants.BUSINESS_NAME = PARAM;//将商家参数保存在全局变量中
	    
		//第三方友盟
		{
			{
				//易信
				PlatformConfig.setYixin("YOUR_YIXIN_APP_ID");
			}
			{
				//qq分享 
				PlatformConfig.setQQZone("YOUR_QQ_APP_ID", "YOUR_QQ_APP_KEY");
			}
			//支付宝
			PlatformConfig.setAlipay("YOUR_ALIPAY_APP_ID");
			
			mShareAPI = UMShareAPI.get(this);
		}
		
		// Full-screen loading dialog that cannot be cancelled by the user; its layout holds the
		// progress bar updated by onProgressChanged and onPageFinished.
		loadDialog = new Dialog(this, R.style.dialog);
		loadDialog.setCancelable(false);
        loadDialog.setContentView(R.layout.main);
        // 此处可以设置dialog显示的位置
        Window win = loadDialog.getWindow();
        win.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = win.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.MATCH_PARENT;
        win.setAttributes(lp);
        
        //进度条
        progressBar = loadDialog.findViewById(R.id.progressBar5);
	    
		super.loadUrl("file:///android_asset/WebApp/index.html?"+PARAM+"&time="+TIME, TIME);//加载首页
		
		// Replaces the chrome client: every file chooser variant stores its callback and opens a
		// picker limited to images, and page progress drives the dialog's bar.
		appView.setWebChromeClient(new CordovaChromeClient(this) {  
	        
	        @Override
	        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {  
	            mUploadMessage = uploadMsg;  
	            Intent i = new Intent(Intent.ACTION_GET_CONTENT);    
	            i.addCategory(Intent.CATEGORY_OPENABLE);    
	            i.setType("image/*");  
	            MainActivity.this.startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE);  
	        }  
	          
	  
	        @Override
	        public void openFileChooser(ValueCallback<Uri> uploadMsg) {  
	            mUploadMessage = uploadMsg;  
	            Intent i = new Intent(Intent.ACTION_GET_CONTENT);    
	            i.addCategory(Intent.CATEGORY_OPENABLE);    
	            i.setType("image/*");  
	            MainActivity.this.startActivityForResult(Intent.createChooser(i,"File Chooser"), FILECHOOSER_RESULTCODE);  
	        }  
	  
	        @Override
	        public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture){  
	            mUploadMessage = uploadMsg;   
	            Intent i = new Intent(Intent.ACTION_GET_CONTENT);   
	            i.addCategory(Intent.CATEGORY_OPENABLE);   
	            i.setType("image/*");   
	            MainActivity.this.startActivityForResult( Intent.createChooser( i, "File Chooser" ), FILECHOOSER_RESULTCODE );  
	  
	        }  
	        
	        /**
	         * Android 5.0及以上的文件选择
	         */
	        @Override
	        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
	            // Returning true tells WebView the request is handled, so the callback must later
	            // receive a value, which onActivityResult supplies, null on cancel.
	            mUploadMessageForAndroid5 = filePathCallback;
	            Intent i = new Intent(Intent.ACTION_GET_CONTENT);
	            i.addCategory(Intent.CATEGORY_OPENABLE);
	            i.setType("image/*");
	            MainActivity.this.startActivityForResult(Intent.createChooser(i, "File Chooser"), FILECHOOSER_RESULTCODE_FOR_ANDROID_5);
	            return true;
	        }
	        
	        /**
	         * 实现进度条
	         */
	        @Override
	        public void onProgressChanged(WebView view, int newProgress) {
	            super.onProgressChanged(view, newProgress);
	            progressBar.setProgress(newProgress);
	        }
	        
	    });  
		
		//请求分享信息接口
		requestShareAuthorizationInfo();
		
		//开启推送消息服务
		Intent intent = new Intent(MainActivity.this, MyNotificationService.class);
		startService(intent);
		
		System.out.println("=========MainActivity============onCreate=======");
		// Exposes JsInterface to page scripts as injs, e.g. injs.androidShare(json) and
		// injs.sysExit().
		appView.addJavascriptInterface(new JsInterface(this), "injs");//js与Java交互
	}
	
	/**
	 * 请求分享接口信息
	 */
	private void requestShareAuthorizationInfo(){
		// The shop parameter is appended directly to GET_SHARE_INFO_URL, e.g. GET_SHARE_INFO_URL +
		// shopsid=3.
		String info_url = Constants.GET_SHARE_INFO_URL+PARAM;

		MyHttp.get(info_url, null,authorizationResponseHandler);
	}
	
	/**
	 * 分享接口
	 */
	private class JsInterface {
		
        private Context mContext;
        public JsInterface(Context c) {
        	mContext = c;
        }

        /**
         * Parses the JSON, chooses the share UI by status, then calls the page's getFromAndroid
         * function, all on the main thread.
         */
        @JavascriptInterface  
        public void androidShare(final String shareJson) {
        	handler.post(new Runnable() {
				@Override
				public void run() {
					//解析分享信息
					shareInfo(shareJson);
					if(status.equals("error")){
						formerShare();
					}else{
						myShare();
					}
					// Runs right after the share UI is opened, not after the share finishes.
					appView.loadUrl("javascript:getFromAndroid()");
				}
			});
        }
        
        @JavascriptInterface
        public void sysExit(){
        	// Lets page script close the activity.
        	MainActivity.this.finish();
        }
    }
	
	/**
	 * 解析分享的信息
	 * @param shareJson
	 */
	private void shareInfo(String shareJson){
		// Missing keys become empty strings through optString; malformed JSON throws before any
		// field is set, leaving the previous values.
		try {
			JSONObject jsonObject = new JSONObject(shareJson);
			
			//分享的话题标题
			title = jsonObject.optString("title");
			//分享的图片
			String logo = jsonObject.optString("logo");
			// The logo value is passed unchanged to UMImage.
			image = new UMImage(this, logo);
			//分享的话题内容
			content = jsonObject.optString("content");
			//分享的话题链接
			url = jsonObject.optString("url");
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * 老的分享方式
	 */
	private void formerShare(){
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, "分享");
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// E.g. title Shop, content Hi and url u give 来自(Shop)分享, then Hi and u on separate lines.
		intent.putExtra(Intent.EXTRA_TEXT, "来自("+title+")分享\n"+content+"\n"+url);
		startActivity(Intent.createChooser(intent, "分享到"));
	}
	
	/**
	 * 友盟分享方式
	 */
	private void myShare(){
		
		// Platforms offered in the share panel, in this order.
		SHARE_MEDIA[] displaylist = new SHARE_MEDIA[]{
				SHARE_MEDIA.SINA,SHARE_MEDIA.QQ,SHARE_MEDIA.QZONE,SHARE_MEDIA.WEIXIN,
				SHARE_MEDIA.WEIXIN_CIRCLE,SHARE_MEDIA.ALIPAY,SHARE_MEDIA.EMAIL,
				SHARE_MEDIA.SMS,SHARE_MEDIA.RENREN,SHARE_MEDIA.DOUBAN,
				SHARE_MEDIA.YIXIN,SHARE_MEDIA.YIXIN_CIRCLE
				};
		
		new ShareAction(this).setDisplayList(displaylist)
		.withTitle(title)
		.withText(content)
		.withMedia(image)
		.withTargetUrl(url)
		.setListenerList(umShareListener)
		.open();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
	      // Forwarded first so the share SDK handles its own results; file chooser results are
	      // then matched by request code.
	      mShareAPI.onActivityResult(requestCode, resultCode, intent);
	      if (requestCode == FILECHOOSER_RESULTCODE) {    
	            if (null == mUploadMessage) return;  
	            // A cancelled pick or a missing intent hands null to the page.
	            Uri result = intent == null || resultCode != RESULT_OK ? null: intent.getData();  
	            mUploadMessage.onReceiveValue(result);  
	            // Cleared so a later result cannot reach an old callback.
	            mUploadMessage = null;  
	        } else if (requestCode == FILECHOOSER_RESULTCODE_FOR_ANDROID_5) {
	            if (null == mUploadMessageForAndroid5) return;
	            Uri result = intent == null || resultCode != RESULT_OK ? null: intent.getData();
	            // The array form gets null rather than an empty array when nothing was picked.
	            mUploadMessageForAndroid5.onReceiveValue(result == null ? null : new Uri[]{result});
	            mUploadMessageForAndroid5 = null;
	        }
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.clear:
			// Empties the cache directory, then closes the activity.
			clearCache(getCacheDir());
			Toast.makeText(this, "已成功为您清空缓存", Toast.LENGTH_LONG).show();
			finish();
			break;
		case R.id.exit:
			AlertDialog.Builder dialog = new AlertDialog.Builder(this);
			dialog.setTitle("您确定要退出吗？");
			dialog.setPositiveButton("退出", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						MainActivity.this.finish();
					}
			});
			dialog.setNegativeButton("取消", null);
			dialog.show();
			break;

		default:
			break;
		}
		return true;
	}
	
	private void clearCache(File file){
		// Files and empty directories are deleted directly; for a non-empty directory each child
		// is cleared and then deleted while the directory itself is kept, so a full cache dir is
		// emptied but an already empty one is removed.
		if(file.isFile() || file.list().length == 0){
			file.delete();
		}else{
			for(File childFile:file.listFiles()){
				clearCache(childFile);
				childFile.delete();
			}
		}
	}
	
	@Override
	public void init(){//加载进度条
		// Replaces DroidGap's default clients: page start (except about:blank) shows loadDialog,
		// and page finish sets the bar to 100 and hides it; this chrome client only calls super
		// and is replaced in onCreate.
		final CordovaWebView webview = new CordovaWebView(this);
		init(webview, new CordovaWebViewClient(this, webview) {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				progressBar.setProgress(100);
				endLoad();
			}
			
			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				
		        // about:blank loads are skipped so they never bring up the dialog.
		        if (!url.equals("about:blank")) {
		        	startLoad();
		        }

			}

		}, new CordovaChromeClient(this, webview) {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);

			}
		});
	}
	
	/**
	 * 启动对话框
	 */
	private void startLoad(){
        // Guarded so repeated page starts, e.g. redirects, don't show it twice.
        if(!loadDialog.isShowing()){
            loadDialog.show();
        }
	}
	
	/**
	 * 取消对话框
	 */
	private void endLoad(){
        if(loadDialog.isShowing()){
        	loadDialog.cancel();
        	loadDialog.dismiss();
        }
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		appView.clearHistory();
		System.out.println("======MainAcyivity==========onDestroy=================");
	}
	
}
