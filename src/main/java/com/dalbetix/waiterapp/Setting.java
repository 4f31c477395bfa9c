/*
 * Settings screen for the app. It reads stored choices from SharedPreferences, shows them on a
 * layout, and lets the user change each one through a single-choice dialog that writes the choice
 * straight back. onCreate builds the localized option arrays and the image loader, then calls In,
 * which inflates either a network-error layout or the settings layout and maps each stored code to
 * a dialog index such as SCheckID or TCheckID. The Go* methods are click handlers that share those
 * index fields and AdrsDialog with In. Language changes, logout and the update check also post to
 * the server through HttpUitls and act on its callback.
 */
package com.dalbetix.waiterapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalbetix.Inc.FontManager;
import com.dalbetix.Inc.HttpUitls;
import com.dalbetix.Inc.MyConfig;
import com.dalbetix.Inc.MyServer;
import com.dalbetix.Inc.MyToast;
import com.dalbetix.Inc.ToastUtils;
import com.dalbetix.Inc.mAlert;
import com.dalbetix.Inc.mProgressDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLEncoder;
import java.util.Arrays;
import java.util.Locale;
import java.util.Objects;

public class Setting extends Activity {
	private TextView numText,PrintText,yy_View,SMSText,UIText,bb_info_Text;
	/**
	 * Holds whichever single-choice dialog was shown last, so that dialog's item listener can
	 * dismiss it; each new dialog replaces the reference.
	 */
	private AlertDialog AdrsDialog;

/**
 * Display labels for the print modes, indexed by PrintheckID; In maps the stored codes "wh", "h"
 * and "w" to 0 to 2 and anything else to 3.
 */
private String[] PrintType;
private int PrintheckID;
    private String[] STypes;
    private String[] Picypes;
    private String[] UITypes;
private int SCheckID=0;
private    int UICheckID=0;
private     int NumCheckID=0;
    private int TCheckID;
    /**
     * These are both the grid choices and the stored MallRowNum values; a pick stores the label
     * text itself, so In can find it again with indexOf.
     */
    private String[] NumTypes = new String[]{"2", "3","4","5","6","7","8","9","10"};
/**
 * Stored codes for the SMS option, parallel by index with STypes, so which = 1 stores "sy".
 */
private    String[] STypes2 = new String[]{"zd", "sy","zs"};
    /**
     * Stored language label from SHARE_yy; it is passed to MyToast with each message and replaced
     * when the user picks a new language.
     */
    private String sv_YY;
private String arrayPR;
private   mProgressDialog proDialog;
private ImageLoader imageLoader;
/**
 * Main-thread handler keyed on msg.what; every case closes the progress dialog, if one is open,
 * before showing its toast.
 */
private Handler myHandler=new Handler(){

	@Override
	public void handleMessage(Message msg) {
		// 在这里接收消息 更新界面
		super.handleMessage(msg);
		switch (msg.what)
		{
			case 2:
			{
				if(proDialog!=null)
				{
					proDialog.dismiss();
				}

				// The first ten digits of the millisecond clock are whole seconds, so
				// 1234567890123 becomes "1234567890", stored under FCUPTIME in SHARE_User.
				String fcuptime =String.valueOf(System.currentTimeMillis()).substring(0,10);
				SharedPreferences   sharedPreferences = Setting.this.getSharedPreferences("SHARE_User", Context.MODE_PRIVATE);
				sharedPreferences.edit().putString("FCUPTIME", fcuptime).commit();

				MyToast.makeText(Setting.this, Setting.this.getString(R.string.setting_gccd_ok),  sv_YY).show();
				break;
			}
			case 4:
			{
				if(proDialog!=null)
				{
					proDialog.dismiss();
				}

				MyToast.makeText(Setting.this,Setting.this.getString(R.string.toast_networkErr),  sv_YY).show();
				break;
			}
			case 5:
			{
				if(proDialog!=null)
				{
					proDialog.dismiss();
				}

				MyToast.makeText(Setting.this,Setting.this.getString(R.string.toast_null),  sv_YY).show();
				break;
			}
			case 6:
			{
				if(proDialog!=null)
				{
					proDialog.dismiss();
				}

				MyToast.makeText(Setting.this, Setting.this.getString(R.string.mtkerr),  sv_YY).show();
				// Besides the toast, this case opens UserLogin on top of this screen.
				Setting.this.startActivity(new Intent(Setting.this, UserLogin.class));
				break;
			}
			case 7:
			{
				if(proDialog!=null)
				{
					proDialog.dismiss();
				}

				MyToast.makeText(Setting.this,Setting.this.getString(R.string.not_fg),  sv_YY).show();
				break;
			}

		}
	}
};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lays the content out behind a transparent status bar; on API 30 and above the window
		// also stops fitting system windows and the navigation bar is hidden.
		this.getWindow().getDecorView()
				.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		this.getWindow().setStatusBarColor(Color.TRANSPARENT);
		// 检查 Android 版本
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// 设置窗口可延伸进系统窗口区域（即全面屏时允许窗口侵占状态栏和导航栏的空间）
			this.getWindow().setDecorFitsSystemWindows(false);
			// 隐藏导航栏
			Objects.requireNonNull(this.getWindow().getInsetsController()).hide(WindowInsets.Type.navigationBars());
		}

		// Empty when no language has been stored; In then matches none of the language branches,
		// and TCheckID keeps its previous value.
		sv_YY = this.getSharedPreferences("SHARE_State", Context.MODE_PRIVATE).getString("SHARE_yy", "");
		PrintType=new String[] { this.getString(R.string.setting_print_wh),  this.getString(R.string.setting_print_h),
				this.getString(R.string.setting_print_w),this.getString(R.string.setting_print_off) };

		STypes = new String[] { this.getString(R.string.setting_sms_zd), this.getString(R.string.setting_sms_sy),this.getString(R.string.setting_sms_zs) };

		UITypes = new String[] {this.getString(R.string.setting_ui_sj), this.getString(R.string.setting_ui_pb)};

		Picypes = new String[] {this.getString(R.string.sv_setting_pic_on), this.getString(R.string.sv_setting_pic_off)};

		// The loader is set up before In because In uses imageLoader to show the avatar.
		ImageLoader.getInstance().init(MyConfig.setImageLoader(this));
		imageLoader = ImageLoader.getInstance();

		// Called last because In reads PrintType and the other arrays built above.
		In(sv_YY);
	}

/**
 * Rebuilds the whole screen from stored state; GoYuYan and Go_Jiazai call it again, so every view
 * reference and check index is re-read each time. The defaults are UI "sj", SMS "zs", grid "3" and
 * print "off".
 */
protected void In(String YY)
{
	MyServer.switchLanguage(YY,Setting.this);
	SharedPreferences sharedPrefs = this.getSharedPreferences("SHARE_State", Context.MODE_PRIVATE);
	String uiType=sharedPrefs.getString("DIANCANUI", "sj");
	String STS=sharedPrefs.getString("NEWSMSTS", "zs");
	String NumGrid=sharedPrefs.getString("MallRowNum", "3");
	Boolean ShowPicti=sharedPrefs.getBoolean("ShowPic", true);
	 arrayPR = sharedPrefs.getString("PrintType", "off");



	// Without a network only the error layout is shown, and none of the view fields below are
	// bound in this branch.
	if(!MyServer.isNetworkAvailable(this)) {
		setContentView(R.layout.networkerr);
		// 应用字体
		if(YY.equals("\u0626\u06c7\u064a\u063a\u06c7\u0631\u0686\u06d5"))
		{
			FontManager.changeFonts((ViewGroup) Setting.this.getWindow().getDecorView(), Setting.this);
		}
	}else {
		SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", MODE_MULTI_PROCESS);
		setContentView(R.layout.setting);
		yy_View = findViewById(R.id.TextView06);
		PrintText = findViewById(R.id.TextView02);
		numText = findViewById(R.id.TextView12);
		SMSText = findViewById(R.id.TextView07);
		bb_info_Text = findViewById(R.id.textView1);

		ImageView uImage = findViewById(R.id.uImage);
		TextView unameTV = findViewById(R.id.unameTV);
		TextView uidTV = findViewById(R.id.uidTV);
		unameTV.setText(sharedPreferences.getString("UserName", ""));
		uidTV.setText("ID: " + sharedPreferences.getString("UserID", ""));

		// 加载头像
		final String userImage = sharedPreferences.getString("UserImage", "");
		// An empty stored image URL skips loading and leaves the layout's own image; any loader
		// exception is only logged.
		if (userImage != null && !userImage.isEmpty()) {
			try {
				imageLoader.displayImage(userImage, uImage, MyConfig.MyDisplayImageOptions(10));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		UIText = findViewById(R.id.TextView09);


		bb_info_Text.setText(String.format(getString(R.string.setting_info), getVersionS()));

		yy_View.setText(YY);
		numText.setText(NumGrid);
		// indexOf gives -1 for a value outside NumTypes, and a checked index of -1 opens the grid
		// dialog with nothing selected; the default "3" gives 1.
		NumCheckID = Arrays.asList(NumTypes).indexOf(NumGrid);

		// 获取语言索引
		if (YY.equals("\u7b80\u4f53\u4e2d\u6587")) {
			TCheckID = 0;
		} else if (YY.equals("English")) {
			TCheckID = 1;
		} else if (YY.equals("\u0626\u06c7\u064a\u063a\u06c7\u0631\u0686\u06d5")) {
			TCheckID = 2;
			FontManager.changeFonts((ViewGroup) getWindow().getDecorView(), this);
		}

		// 打印选项显示
		if (arrayPR.equals("wh")) {
			PrintheckID = 0;
		} else if (arrayPR.equals("h")) {
			PrintheckID = 1;
		} else if (arrayPR.equals("w")) {
			PrintheckID = 2;
		} else {
			PrintheckID = 3;
		}
		PrintText.setText(PrintType[PrintheckID]);

		// 短信提示显示
		if (STS.equals("zd")) {
			SCheckID = 0;
			SMSText.setText(getString(R.string.setting_sms_zd));
		} else if (STS.equals("sy")) {
			SCheckID = 1;
			SMSText.setText(getString(R.string.setting_sms_sy));
		} else if (STS.equals("zs")) {
			SCheckID = 2;
			SMSText.setText(getString(R.string.setting_sms_zs));
		}

		// 页面模式显示
		if (uiType.equals("sj")) {
			UICheckID = 0;
			UIText.setText(getString(R.string.setting_ui_sj));
		} else if (uiType.equals("pb")) {
			UICheckID = 1;
			UIText.setText(getString(R.string.setting_ui_pb));
		}
	}
}
	/**
	 * Opens the fixed web address in whatever app handles ACTION_VIEW.
	 */
	public void GoBeiAn(View v){
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW");
		Uri content_url = Uri.parse("https://beian.miit.gov.cn");
		intent.setData(content_url);
		startActivity(intent);
	}

	/**
	 * GoYinSi and GoAdmin both open MyWeb and pass the page to load in the "URL" extra.
	 */
	public void GoYinSi(View v){
		Intent it=new Intent(Setting.this, MyWeb.class);
		it.putExtra("URL", "http://www.appsite.example/app.php?go=app_yinsi");
		startActivity(it);
	}
	public void GoAdmin(View v){
		Intent it=new Intent(Setting.this, MyWeb.class);
		it.putExtra("URL", "http://www.appsite.example/app.php?go=admin");
		startActivity(it);
	}

public void goFanhui(View v){
	finish();
}
	/**
	 * Printer options are set in SettingPrinter; PrintText here is refreshed only when In runs.
	 */
	public void GoPrint(View v){
		Intent i=new Intent(Setting.this, SettingPrinter.class);
		Setting.this.startActivity(i);
	}


	public void GoSMS(View v){
		// The dialog opens on SCheckID; a pick updates the label, the index and the stored code in
		// that order, then closes the dialog through AdrsDialog.
		AdrsDialog = new AlertDialog.Builder(Setting.this).setTitle(getString(R.string.setting_sms_title))
				.setSingleChoiceItems(STypes, SCheckID,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences sharedPrefs = Setting.this.getSharedPreferences("SHARE_State", Context.MODE_PRIVATE);
								SMSText.setText(STypes[which]);
								SCheckID=which;
								sharedPrefs.edit().putString("NEWSMSTS", STypes2[which]).commit();
								AdrsDialog.dismiss();
							}
						}).show();
	}

	/**
	 * NumCheckID is read back from MallRowNum in In and changes when the user picks here.
	 */
	public void GoGridNum(View v) {
		AdrsDialog = new AlertDialog.Builder(Setting.this).setTitle(getString(R.string.setting_num_title))
				.setSingleChoiceItems(NumTypes, NumCheckID,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences sharedPrefs = Setting.this.getSharedPreferences("SHARE_State", Context.MODE_PRIVATE);
								// The label text is stored as it is, so which = 0 stores "2".
								numText.setText(NumTypes[which]);
								NumCheckID = which;
								sharedPrefs.edit().putString("MallRowNum", NumTypes[which]).commit();
								AdrsDialog.dismiss();
							}
						}).show();
	}

	public void GoModel(View v) {

		AdrsDialog = new AlertDialog.Builder(Setting.this).setTitle(getString(R.string.setting_ui_title))
				.setSingleChoiceItems(UITypes, UICheckID, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								SharedPreferences sharedPrefs = Setting.this.getSharedPreferences("SHARE_State", Context.MODE_PRIVATE);
								UIText.setText(UITypes[which]);
								UICheckID = which;
								// Index 0 stores "sj" and any other index stores "pb", matching
								// the two entries of UITypes.
								sharedPrefs.edit().putString("DIANCANUI",which == 0 ? "sj" : "pb").commit();
								AdrsDialog.dismiss();   }}).show();

	}


	public void GoYuYan(View v) {
		// This order sets TCheckID and the index passed to switchLanguage, so it has to match the
		// label mapping in In.
		final String[] arrayDW = {"\u7b80\u4f53\u4e2d\u6587", "English","\u0626\u06c7\u064a\u063a\u06c7\u0631\u0686\u06d5"};
		AdrsDialog = new AlertDialog.Builder(Setting.this).setTitle(R.string.yy_name)
				.setSingleChoiceItems(arrayDW, TCheckID, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// Stays Locale.CHINA if no branch below matches.
								Locale locale=Locale.CHINA;

								SharedPreferences sharedPrefs = Setting.this.getSharedPreferences("SHARE_State", Context.MODE_PRIVATE);
								if (arrayDW[which].equals("English")) {
									TCheckID = 1;
									locale = Locale.ENGLISH;
								} else if (arrayDW[which].equals("\u7b80\u4f53\u4e2d\u6587")) {
									TCheckID = 0;
									locale = Locale.CHINA;
								} else if(arrayDW[which].equals("\u0626\u06c7\u064a\u063a\u06c7\u0631\u0686\u06d5")) {
									TCheckID = 2;
									FontManager.changeFonts((ViewGroup) getWindow().getDecorView(), Setting.this);
									locale = new Locale("ug");
								}
								yy_View.setText(arrayDW[which]);

								// The index goes to AppSettingInfo and the label to SHARE_State,
								// two separate stores.
								Setting.this.getSharedPreferences("AppSettingInfo", Context.MODE_PRIVATE).edit().putInt("XITONGYUYAN", which).commit();
								sharedPrefs.edit().putString("SHARE_yy", yy_View.getText().toString()).commit();
								// sv_YY is updated before In runs, so the rebuilt screen and the
								// toast use the new language.
								sv_YY = arrayDW[which];
								// The locale itself changes only in the success callback of this
								// server request.
								switchLanguage(locale,which);
								In(arrayDW[which]);
								MyToast.makeText(Setting.this, Setting.this.getString(R.string.setting_cq_tishi),  sv_YY).show();
								AdrsDialog.dismiss();
							}
						}).show();
	}

	/**
	 * The alert is never referenced after it is built; its onYes runs the logout.
	 */
	public void GoLoinOut(View v){
		@SuppressWarnings("unused")
		mAlert	alert=new mAlert(Setting.this, Setting.this.getString(R.string.user_exit_tishi),true) {
			@Override
			public void onYes() {
				//破坏掉cookies
				Setting.this.getSharedPreferences("APPCOOKIES",Context.MODE_MULTI_PROCESS).edit().putString("COOKIES","").commit();
				SharedPreferences userInfo=Setting.this.getSharedPreferences("UserInfo", Activity.MODE_PRIVATE);
				userInfo.edit().putString("UserID","").commit();
				userInfo.edit().putString("UPIC","").commit();
				userInfo.edit().putString("UuserSig","").commit();

				goExit();

			}
		};
	}

	/**
	 * Posts go=out. On success it opens UserLogin as a new task root and finishAffinity closes the
	 * activities of this task; on error it only shows a toast and the user stays here.
	 */
	private void goExit() {
		HttpUitls httpUitls=new HttpUitls();
		httpUitls.Post(this, "go=out");
		httpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
			@Override
			public void success(String result) {
				try{
					Intent intent=new Intent(Setting.this, UserLogin.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(intent);
					finishAffinity();	// 关闭所有活动
				}catch (Exception e){
					e.printStackTrace();
					ToastUtils.showToast(getString(R.string.error));
				}
			}
			@Override
			public void error(String e) {
				ToastUtils.showToast(e);
			}
		});
	}


	/**
	 * The check starts 500 ms later on the main looper, after the progress dialog is up; each
	 * reply and exception path in GoGengxin() closes that dialog.
	 */
	public void GoGengxin(View v){
		String msg= Setting.this.getString(R.string.alert_loading);
		proDialog=mProgressDialog.show(Setting.this, null, msg);
		new Handler().postDelayed(new Runnable() {
			public void run() {

				GoGengxin();
			}
		}, 500);


	}

	public void Go_Jiazai(View v){
		String msg= Setting.this.getString(R.string.alert_loading);
		proDialog=mProgressDialog.show(Setting.this, null, msg);
		new Handler().postDelayed(new Runnable() {
			public void run() {

				// In runs synchronously on the main thread, so the dialog is dismissed only after
				// the screen is rebuilt. It rebuilds with sv_YY, the stored language.
				Setting.this.In(sv_YY);
				proDialog.dismiss();
			}
		}, 500);


	}



    /**
     * Opens the system Settings screen.
     */
    public void Go_Wanglou(View v){
		startActivity(new Intent(android.provider.Settings.ACTION_SETTINGS));
    }

	/**
	 * Only id 2 sends "UG", while ids 0 and 1 both send "CN". On success the Configuration of this
	 * activity's Resources gets the new locale; on error a toast shows the message and nothing
	 * changes.
	 */
	public void switchLanguage(final Locale locale,int id) {
        String yuyan="CN";
        if(id==2)
        {
            yuyan="UG";

        }


		HttpUitls uitls=new HttpUitls();
		String pam= "go=setYuYan&yuyan="+yuyan;
		uitls.Post(this,pam);
		uitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
			@Override
			public void success(String result) {
				Configuration config =Setting.this.getResources().getConfiguration();// 获得设置对象
				Resources resources = Setting.this.getResources();// 获得res资源对象
				DisplayMetrics dm = resources.getDisplayMetrics();
				config.locale = locale;

				resources.updateConfiguration(config, dm);
			}
			@Override
			public void error(String e) {
				ToastUtils.showToast(e);
			}
		});


	}

    /**
     * Returns the version name, or "" if the package lookup fails; In shows it in bb_info_Text.
     */
    public   String getVersionS(){
		try {
			PackageManager pm = this.getPackageManager();
			PackageInfo info = pm.getPackageInfo(this.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

    /**
     * Returns the version code, or 0 on failure, which makes any positive server version count as
     * newer.
     */
    public   int getVersion(){
		try {
			PackageManager pm = this.getPackageManager();
			PackageInfo info = pm.getPackageInfo(this.getPackageName(), 0);
			return info.versionCode;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	public void GoGengxin() {
		try {
			//硬件信息
			String XH=Build.MANUFACTURER+  "||"+    Build.MODEL+ "||"+   Build.VERSION.SDK+ "||"+   Build.VERSION.RELEASE;
			HttpUitls httpUitls=new HttpUitls();
			String me = "me=canyin_az_fwy&state="+getVersion()+"&xh="+ URLEncoder.encode(XH);
			// Sent through CK_Post rather than the Post used by the other requests here.
			httpUitls.CK_Post(this, me);
			httpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
				@Override
				public void error(String e) {
					if (proDialog != null) proDialog.dismiss();
					Toast.makeText(Setting.this, "发生错误：" + e, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void success(String s) {
					try {
						if (proDialog != null) {
							proDialog.dismiss();
						}
						// The reply is JSON with "xbb", the latest version code, and "downurl"; a
						// missing or non-numeric xbb makes parseInt throw, which lands in the
						// catch below.
						JSONObject json = JSON.parseObject(s);
						String xbb = json.getString("xbb");
						final String DownApkUrl = json.getString("downurl");
						// A local code of 12 with xbb "15" offers the update, while an equal or
						// higher local code shows the up-to-date message. The positive button
						// opens downurl with ACTION_VIEW; cancel only closes the dialog.
						if (getVersion() < Integer.parseInt(xbb)) {
							new AlertDialog.Builder(Setting.this).setMessage(R.string.alert_UPYes).setTitle(R.string.alert_SysInfo)
									.setPositiveButton(R.string.alert_UPGO, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											Uri uri = Uri.parse(DownApkUrl);
											Intent intent = new Intent(Intent.ACTION_VIEW, uri);
											startActivity(intent);
										}
									}).setNegativeButton(R.string.alert_QX, new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
										}
									})

									.show();
						} else {


							if (proDialog != null) {
								proDialog.dismiss();
							}
							new AlertDialog.Builder(Setting.this).setTitle(R.string.alert_SysInfo)
									.setMessage(R.string.alert_UPNO).setPositiveButton(R.string.alert_OK, null)
									.show();

						}
					} catch (Exception e) {
						if (proDialog != null) {
							proDialog.dismiss();
						}
						Log.e("index", "checkstate");
						Toast.makeText(Setting.this, "发生错误：" + e.getLocalizedMessage(), Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}
				}
			});
		} catch (Exception ex) {
			if (proDialog != null) {
				proDialog.dismiss();
			}
			ex.printStackTrace();
		}
	}



	
}
