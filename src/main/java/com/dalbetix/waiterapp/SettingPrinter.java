/*
 * Settings screen for receipt printing. It loads saved choices from the "SHARE_State" preferences
 * into its widgets and writes each change back at once with commit. In builds the layout, turns
 * the stored codes into dialog indexes and binds to an AIDL printer service, which connService
 * stores in woyouService; goPrint needs that binding to have finished. Toggling the checkbox asks
 * for confirmation, then clears stored cookies and user data and posts a logout request, going to
 * the login screen on success. A test print draws text into a bitmap on a pool thread and sends it
 * to the service.
 */
package com.dalbetix.waiterapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.dalbetix.Inc.FontManager;
import com.dalbetix.Inc.HttpUitls;
import com.dalbetix.Inc.MyServer;
import com.dalbetix.Inc.MyToast;
import com.dalbetix.Inc.ThreadPoolManager;
import com.dalbetix.Inc.ToastUtils;
import com.dalbetix.Inc.mAlert;

import woyou.aidlservice.jiuiv5.ICallback;
import woyou.aidlservice.jiuiv5.IWoyouService;

public class SettingPrinter extends Activity {

	/**
	 * Saved language value, read once in onCreate and passed to the language switch and to
	 * MyToast.
	 */
	private String sv_YY;
	private TextView PrintText,autoPrintTV;
	private RadioButton size58,size80;
	private CheckBox zongjiBox;
	private AlertDialog AdrsDialog;
	private String[] PrintType;
	private String[] autoPrintType;
	/**
	 * Index into PrintType for the stored PrintType code: wh=0, h=1, w=2, and anything else, "off"
	 * included, is 3. goSetPrint uses it as the preselected item.
	 */
	private int PrintheckID;
	/**
	 * Index into autoPrintType for the stored autoPrintType code: bap=0, b=1, p=2, and anything
	 * else is 3.
	 */
	private int autoPrintheckID;
	private String arrayPR;
	private String autoArrayPR;
	/**
	 * Null until onServiceConnected runs and set back to null on disconnect; goPrint checks it
	 * before printing.
	 */
	private IWoyouService woyouService;

	/**
	 * Shared by every print call in goPrint. Its methods run on a binder thread, not the UI
	 * thread.
	 */
	private ICallback.Stub callback = new ICallback.Stub() {
		@Override
		public void onRunResult(boolean isSuccess) throws RemoteException {
		}
		@Override
		public void onReturnString(String result) throws RemoteException {
			Log.i("TAG","printlength:"+result+"\n");
		}
		@Override
		public void onRaiseException(int code, String msg) throws RemoteException {
			Log.i("TAG","onRaiseException: "+msg);
			// View work from this binder-thread callback must go through runOnUiThread. The posted
			// runnable is empty, so only the log line above has an effect.
			SettingPrinter.this.runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
		}
	};
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Lets the layout draw under the status bar, which the next line makes transparent.
		getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
		getWindow().setStatusBarColor(Color.TRANSPARENT);

		SharedPreferences share = getSharedPreferences("SHARE_State",Context.MODE_PRIVATE);
		sv_YY = share.getString("SHARE_yy", "");
		// The order of these labels must match the index mapping in In and in goSetPrint; the same
		// holds for autoPrintType below.
		PrintType = new String[]{getString(R.string.setting_print_wh),
				getString(R.string.setting_print_h),getString(R.string.setting_print_w),getString(R.string.setting_print_off)};
		autoPrintType = new String[]{getString(R.string.setting_auto_print_bap),
				getString(R.string.setting_auto_print_b),getString(R.string.setting_auto_print_p),
				getString(R.string.setting_print_off)};

		In(sv_YY);
		MyServer.switchLanguage(sv_YY, this);
		// The font change happens after In has inflated the layout, so it reaches all the views,
		// and it runs only for this one stored language value.
		if (sv_YY.equals("ئۇيغۇرچە")) {
			FontManager.changeFonts((ViewGroup) getWindow().getDecorView(), this);
		}
	}

	@Override
	protected void onDestroy() {
		// Pairs with the bindService call in In.
		unbindService(connService);
		super.onDestroy();
	}

	protected void In(String yy) {
		MyServer.switchLanguage(yy, this);
		final SharedPreferences share = getSharedPreferences("SHARE_State",Context.MODE_PRIVATE);
		final boolean zongJi = share.getBoolean("isZongJi",false);

		// A missing key gives "off", which maps to index 3.
		arrayPR = share.getString("PrintType", "off");
		autoArrayPR = share.getString("autoPrintType", "off");
		setContentView(R.layout.setprint);
		PrintText = this.findViewById(R.id.TextView02);
		autoPrintTV = this.findViewById(R.id.autoPrintTV);

		RadioGroup mrg=findViewById(R.id.radioG);
		size58 = findViewById(R.id.size58);
		size80 = findViewById(R.id.size80);

		zongjiBox = findViewById(R.id.checkBox);
		// Defaults to 58. Any stored value other than 80 checks the 58mm button.
		int size = share.getInt("PrinterSize", 58);
		if (size == 80){
			size80.setChecked(true);
		}else {
			size58.setChecked(true);
		}
		// The listener is added after the initial setChecked, so loading the saved size does not
		// write it back. Any id other than size58 stores 80.
		mrg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup radioGroup, int id) {
				if (id == R.id.size58){
					//58mm
					share.edit().putInt("PrinterSize",58).commit();
				}else {
					//80mm
					share.edit().putInt("PrinterSize",80).commit();
				}
			}
		});

		zongjiBox.setChecked(zongJi);
		// The click has already toggled the box by the time showZongJiDialog runs, so the dialog
		// acts on the new state.
		zongjiBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				showZongJiDialog();
			}
		});

		// For example, a stored "h" gives PrintheckID 1, and the label shown is PrintType[1].
		if (arrayPR.equals("wh")) {
			PrintheckID = 0;
		} else if (arrayPR.equals("h")) {
			PrintheckID = 1;
		} else if (arrayPR.equals("w")) {
			PrintheckID = 2;
		} else{
			PrintheckID = 3;
		}
		PrintText.setText(PrintType[PrintheckID]);

		if (autoArrayPR.equals("bap")) {
			autoPrintheckID = 0;
		} else if (autoArrayPR.equals("b")) {
			autoPrintheckID = 1;
		} else if (autoArrayPR.equals("p")) {
			autoPrintheckID = 2;
		} else{
			autoPrintheckID = 3;
		}
		autoPrintTV.setText(autoPrintType[autoPrintheckID]);

		// startService runs the printer service on its own, and bindService then connects to it.
		// If either call throws, a toast is shown and woyouService stays null.
		try {
			Intent intent = new Intent();
			intent.setPackage("woyou.aidlservice.jiuiv5");
			intent.setAction("woyou.aidlservice.jiuiv5.IWoyouService");
			startService(intent);
			bindService(intent, connService, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			MyToast.makeText(this,getString(R.string.setting_print_testErr),sv_YY).show();
			e.printStackTrace();
		}
	}

	/**
	 * On yes, the toggled state is saved, the session data is cleared and the user is logged out.
	 * On no, the box is toggled back so it matches the stored value again.
	 */
	private void showZongJiDialog() {
		new mAlert(this, getString(R.string.set_zongji_tishi),true) {
			@Override
			public void onYes() {
				final SharedPreferences share = getSharedPreferences("SHARE_State",Context.MODE_PRIVATE);
				share.edit().putBoolean("isZongJi",zongjiBox.isChecked()).commit();
				// Empty strings overwrite the stored cookie and user fields, so the next login
				// starts with no saved session.
				final SharedPreferences cookies = getSharedPreferences("APPCOOKIES", Context.MODE_MULTI_PROCESS);
				cookies.edit().putString("COOKIES", "").commit();
				final SharedPreferences share_d = getSharedPreferences("UserInfo",Context.MODE_PRIVATE);
				share_d.edit().putString("UserID","").commit();
				share_d.edit().putString("UPIC","").commit();
				share_d.edit().putString("UuserSig","").commit();
				goExit();
			}

			@Override
			public void onNo() {
				zongjiBox.setChecked(!zongjiBox.isChecked());
			}
		};
	}

	/**
	 * Sends the "go=out" request. Only a success response leads to the login screen; an error just
	 * shows its message, and the data cleared in onYes stays cleared.
	 */
	private void goExit() {
		HttpUitls httpUitls = new HttpUitls();
		httpUitls.Post(this,"go=out");
		httpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
			@Override
			public void success(String result) {
				try {
					Intent intent = new Intent(SettingPrinter.this, UserLogin.class);
					// With these flags and finishAffinity, the login screen replaces this task, so
					// Back cannot return to the settings.
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
					finishAffinity();
				}catch (Exception e){
					e.printStackTrace();
					ToastUtils.showToast(getString(R.string.error));
				}
			}

			@Override
			public void error(String mess) {
				ToastUtils.showToast(mess);
			}
		});
	}

	private ServiceConnection connService = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			woyouService = null;
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			woyouService = IWoyouService.Stub.asInterface(service);
		}
	};

	/**
	 * Draws a 360x150 white bitmap with two lines of text in the asset font at size 44: the first
	 * at x=50 with baseline 45, the second at x=90 with baseline 95. Returns a bitmap over the
	 * full area, or null if anything throws, for example when the font asset is missing.
	 */
	private Bitmap GetBmpWH() {

		try {
			//定义bmp大小，如果字符多改大点
			Bitmap bmp = Bitmap.createBitmap(360, 150, Bitmap.Config.ARGB_8888);
			Typeface tf = Typeface.createFromAsset(getAssets(),"fonts/UKIJTuT.ttf");
			Typeface.defaultFromStyle(Typeface.BOLD);

			Canvas canvasTemp = new Canvas(bmp);
			Paint p = new Paint();

			//画笔样式
			int margin = 50;
			p.setTextSize(44.0f);
			p.setTypeface(tf);
			p.setColor(Color.BLACK);
			canvasTemp.drawColor(Color.WHITE);

			//画笔样式
			Paint p1 = new Paint();
			p1.setTextSize(22.0f);
			p1.setTypeface(tf);
			p1.setTextAlign(Paint.Align.RIGHT);//设置绘制方向，画笔默认从左边开始绘制的，设为RIGHT从右边开始绘制
			p1.setColor(Color.BLACK);
			canvasTemp.drawColor(Color.WHITE);

			Paint p2 = new Paint();
			p2.setTextSize(22.0f);
			p2.setColor(Color.BLACK);
			canvasTemp.drawColor(Color.WHITE);

			canvasTemp.drawText("سىناق تالۇن", margin,45, p);

			canvasTemp.drawText("打印测试", margin+40,95, p);

			//创建一个bmp
			return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Closes the screen; onDestroy then unbinds the printer service.
	 */
	public void goFanhui(View v) {
		finish();
	}

	/**
	 * The binding check runs on the calling thread. The AIDL calls run on a pool thread because
	 * they are remote calls, and a null bitmap ends the task without printing.
	 */
	public void goPrint(View v) {
		if (woyouService == null) {
			ToastUtils.showToast(getString(R.string.setting_print_testErr));
			return;
		}
		ThreadPoolManager.getInstance().executeTask(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = GetBmpWH();
				if( bitmap == null) {
					return;
				}
				try {
					woyouService.setAlignment(1, callback);
					woyouService.printBitmap(bitmap, callback);
					// Printed only when set; the line wrap that follows uses no callback.
					if (mBitmap1 != null) {
						woyouService.printBitmap(mBitmap1, callback);
					}
					woyouService.lineWrap(3, null);
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}

			private Bitmap mBitmap1;
		});
	}

	/**
	 * The chosen index is shown and turned into a code (0=wh, 1=h, 2=w, 3=off) that is committed
	 * at once. The dialog is kept in AdrsDialog so the click handler can dismiss it.
	 */
	public void goSetPrint(View v) {
		AdrsDialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.sv_setting_print_title))
				.setSingleChoiceItems(PrintType, PrintheckID,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								PrintText.setText(PrintType[which]);
								PrintheckID = which;
								final SharedPreferences share = getSharedPreferences("SHARE_State",
										Context.MODE_PRIVATE);
								if (which == 0) {
									share.edit().putString("PrintType", "wh")
											.commit();
								} else if (which == 1) {
									share.edit().putString("PrintType", "h")
											.commit();
								} else if (which == 2) {
									share.edit().putString("PrintType", "w")
											.commit();
								} else if (which == 3) {
									share.edit().putString("PrintType", "off")
											.commit();
								}
								Log.e("printset", "---" + which);
								AdrsDialog.dismiss();

							}
						}).show();
	}

	/**
	 * Works like goSetPrint, with the codes 0=bap, 1=b, 2=p, 3=off saved under autoPrintType.
	 * AdrsDialog is shared with goSetPrint and holds whichever dialog opened last.
	 */
	public void goSetAutoPrint(View v) {
		AdrsDialog = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.sv_auto_setting_print_title))
				.setSingleChoiceItems(autoPrintType, autoPrintheckID,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								autoPrintTV.setText(autoPrintType[which]);
								autoPrintheckID = which;
								final SharedPreferences share = getSharedPreferences("SHARE_State",
										Context.MODE_PRIVATE);
								if (which == 0) {
									share.edit().putString("autoPrintType", "bap")
											.commit();
								} else if (which == 1) {
									share.edit().putString("autoPrintType", "b")
											.commit();
								} else if (which == 2) {
									share.edit().putString("autoPrintType", "p")
											.commit();
								} else if (which == 3) {
									share.edit().putString("autoPrintType", "off")
											.commit();
								}
								Log.e("printset", "---" + which);
								AdrsDialog.dismiss();

							}
						}).show();
	}
}
