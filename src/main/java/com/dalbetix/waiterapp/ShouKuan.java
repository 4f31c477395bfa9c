/*
 * Runs a cashier payment screen: an amount is keyed in on on-screen buttons, a payment code is
 * scanned or typed, and the activity posts a charge request under a freshly generated order id. A
 * result state of 2 shows the success panel, plays the returned audio and broadcasts the success.
 * State 11 starts a one-second Timer whose ticks reach the main thread through the Handler,
 * counting down to a status check that can repeat until three problem results, after which the
 * order is closed. OrderID, payReCKTime, payReCKNum, timer and progressDialog are shared across
 * these steps, and a local NIANFEIPAYOK broadcast also switches the screen to success.
 */
package com.dalbetix.waiterapp;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalbetix.Inc.AudioPlayer;
import com.dalbetix.Inc.FontManager;
import com.dalbetix.Inc.HttpUitls;
import com.dalbetix.Inc.MyUtils;
import com.dalbetix.Inc.ToastUtils;
import com.dalbetix.Inc.mAlert;
import com.dalbetix.Inc.mProgressDialog;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import zxing.activity.CaptureActivity;

public class ShouKuan extends Activity {
    private TextView paystateTV,payTimerTV;
    private TextView jineTV;
    private EditText codeET,jineET;
    /**
     * Empty until goSaoMaPay builds one; goClosePay resets it to "". getCheckPay and getClosePay
     * both send whatever value it holds at that moment.
     */
    private String OrderID;
    private LinearLayout payErrLayout,payOKLayout,payingLayout;
    /**
     * One dialog reference shared by all requests: each request overwrites it, and each callback
     * dismisses whichever dialog is current.
     */
    private mProgressDialog progressDialog;
    /**
     * Two fixed decimals, so checkMoney turns "12.5" into "12.50" and "7" into "7.00".
     */
    private DecimalFormat moneyFormat;
    //动态注册接收广播
    private final BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
        // The filter registered in onCreate holds only NIANFEIPAYOK, so the check below matches
        // every broadcast that reaches this receiver.
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("main","---" + action);
            if (action.equals("NIANFEIPAYOK")){
                getInfo();
            }
        }
    };
    /**
     * When checkQX returns true the screen closes before any layout is set, and the return keeps
     * the view lookups below from running on an empty window.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        if(MyUtils.checkQX(ShouKuan.this,"kj_shoukuan")){
            ToastUtils.showToast(getString(R.string.not_permissions));
            finish();
            return;
        }
        //透明状态栏
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // Called before setContentView so the layout is inflated afterwards; a return value of 2
        // triggers FontManager.changeFonts, which must run after inflation because it walks the
        // decor view.
        int lans=MyUtils.setLanguage(ShouKuan.this);
        setContentView(R.layout.shoukuan);
        if(lans==2){
            //修改字体
            FontManager.changeFonts((ViewGroup) getWindow().getDecorView(), ShouKuan.this);
        }
        payErrLayout =  findViewById(R.id.errLayout);
        payingLayout =  findViewById(R.id.payingLayout);
        payOKLayout =  findViewById(R.id.payOKLayout);
        jineTV =  findViewById(R.id.jineTV);
        payTimerTV =  findViewById(R.id.timerTV);
        paystateTV =  findViewById(R.id.paystateTV);
        jineET =  findViewById(R.id.jineET);
        codeET =  findViewById(R.id.codeET);
        moneyFormat = new DecimalFormat("0.00");
        // The amount field gets no system keyboard; its digits come only from goSetKey and
        // goKeyDel.
        disableShowSoftInput(jineET);
        OrderID = "";
        codeET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only key events with ENTER are handled; editor actions arriving with a null
                // event are ignored. Typed codes need at least 15 characters here, while
                // goSaoMaPay itself accepts 10, so scanned codes pass with fewer.
                if (event!=null) {
                    if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                        //按enter键
                        String code=codeET.getText().toString();
                        if(code.length()<15){
                            ToastUtils.showToast(getString(R.string.pay_code_not));
                        }else{
                            goSaoMaPay(code);
                        }
                    }
                }
                // Returning false leaves the default editor handling in place after the code is
                // sent.
                return false;
            }
        });
        //注册广播
        IntentFilter intentFilter = new IntentFilter();
        //通道信息
        intentFilter.addAction("NIANFEIPAYOK");
        // 适配android13
        ContextCompat.registerReceiver(this, mRefreshBroadcastReceiver, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }
    @Override
    public void onDestroy(){
        // The receiver is registered as not exported near the end of onCreate; when onCreate
        // finishes early at the permission check it is never registered and unregisterReceiver
        // throws, which this catch absorbs.
        try {
            unregisterReceiver(mRefreshBroadcastReceiver);
        }catch (Exception e){
            e.printStackTrace();
        }
        // Stops a payment countdown that is still running.
        if(timer!=null){
            timer.cancel();
        }
        super.onDestroy();
    }
    private void getInfo(){
        // Shared success view, reached from a state-2 result or from the NIANFEIPAYOK broadcast.
        payingLayout.setVisibility(View.GONE);
        payErrLayout.setVisibility(View.GONE);
        payOKLayout.setVisibility(View.VISIBLE);
    }
    public void goFanhui(View v){
        finish();
    }
    /**
     * 扫码支付
     * */
    private void goSaoMaPay(String code){
        // Permission is checked again here because this method is reached from both the Enter key
        // and the scan result.
        if(MyUtils.checkQX(ShouKuan.this, "kj_shoukuan")){
            ToastUtils.showToast(getString(R.string.not_permissions));
            return;
        }
        if(code==null||code.length()<10){
            ToastUtils.showToast(getString(R.string.shoukuan_code_err));
            return;
        }
        codeET.setText("");
        // The amount is sent as the raw field text. The scan path has already passed through
        // checkMoney, which reformats it to two decimals, but the Enter-key path has not.
        String jine=jineET.getText().toString();
        jineTV.setText("￥"+jine);
        progressDialog = mProgressDialog.show(ShouKuan.this, getString(R.string.loading_text),
                getString(R.string.pay_ing));
        try {
            // Builds "DR", the current milliseconds, then nextInt(61)+20, a number in 20..80 that
            // always has two digits; for example millis 123456789 and a draw of 25 give
            // "DR12345678945".
            OrderID="DR" + System.currentTimeMillis()+(new Random().nextInt(61)+20);
            // Only the payment code is URL-encoded; an encoding exception falls to the outer
            // catch.
            String url="go=kj_shoukuan&orderid="+OrderID+"&code="+URLEncoder.encode(code,"UTF-8")+"&jine="+jine;
            //请求收款
            HttpUitls httpUitls = new HttpUitls();
            httpUitls.Post(this,url);
            httpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener () {
                @Override
                public void success(String result) {
                    if(progressDialog!=null) {
                        progressDialog.dismiss();
                    }
                    Log.e("order show ", "==" + result);
                    JSONObject dataJson;
                    try {
                        dataJson = JSON.parseObject(result);
                        // getIntValue yields 0 when "state" is absent, which falls to the final
                        // else branch.
                        int state=dataJson.getIntValue("state");
                        if (state == 2) {
                            ToastUtils.showToast(getString(R.string.pay_ok));
                            AudioPlayer.MyPlay(ShouKuan.this,dataJson.getString("audio"));
                            sendRadio();
                            getInfo();
                        }else if(state==11){
                            //支付出现问题，十秒后再去查询支付状态
                            payErrLayout.setVisibility(View.VISIBLE);
                            // State 11 shows the error panel and starts a fresh cycle: 10 seconds
                            // until the first check, with the problem count back at zero.
                            payingLayout.setVisibility(View.GONE);
                            payTimerTV.setText(String.format(getString(R.string.saoma_pay_err_retime), 10));
                            AudioPlayer.MyPlay(ShouKuan.this,dataJson.getString("audio"));
                            paystateTV.setText(getString(R.string.saoma_pay_err_text));
                            payReCKTime = 10;//重新查询的秒数
                            payReCKNum = 0;// a new payment starts its own count of checks
                            timerStatr();
                        }else{
                            // Any other state only shows the server's text; no retry is scheduled.
                            new mAlert(ShouKuan.this, dataJson.getString("text"), false){};
                            ToastUtils.showToast(dataJson.getString("text")+"");
                        }
                    } catch (Exception e) {
                        // A parse failure is only logged, and the dialog has already been
                        // dismissed above.
                        e.printStackTrace();
                    }
                }
                @Override
                public void error(String result) {
                    if(progressDialog!=null) {
                        progressDialog.dismiss();
                    }
                    // The error string "permissions" is treated specially: confirming the alert
                    // closes the screen.
                    if(result.equals("permissions")) {
                        String msg=getString(R.string.not_permissions);
                        new mAlert(ShouKuan.this,msg, false ){
                            public void onYes() {
                                finish();
                            }
                        };
                    }else {
                        ToastUtils.showToast(result + "");
                    }
                }
            });
        }catch (Exception e){
            if(progressDialog!=null) {
                progressDialog.dismiss();
            }
            ToastUtils.showToast(getString(R.string.error));
        }
    }
    //定时器，付款失败
    private int payReCKTime = 10,payReCKNum=0;
    /**
     * Timer runs its task on a background thread, so it changes no views directly; it posts to
     * handler instead.
     */
    private Timer timer;
    /**
     * Created during field initialisation with the no-argument constructor, so it binds to the
     * main thread's looper and may update views. What 1 refreshes the countdown text and what 2
     * starts a status check.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (msg.what == 1) {//倒计时
                payTimerTV.setText(String.format(getString(R.string.saoma_pay_err_retime), payReCKTime));
            }
            if (msg.what == 2) {//重新查询
                payTimerTV.setText(getString(R.string.saoma_pay_err_retext));
                getCheckPay();
            }
            super.handleMessage(msg);
        }
    };
    //定时器
    private void timerStatr() {
        // Each call makes a new Timer. The previous timer stops only by cancelling itself at zero
        // or at the retry limit (or at onDestroy), so call this only after that has happened.
        timer = new Timer();
        // First tick after one second, then every second. Starting from 10, ticks one to nine send
        // what 1 (9 down to 1); the tenth reaches 0, sends what 2 and cancels, so the check fires
        // about ten seconds after the start.
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Once three problem results are counted, the task stops without counting down.
                if(payReCKNum>=3){
                    //停止查询
                    handler.sendEmptyMessage(3);
                    timer.cancel();
                    return;
                }
                payReCKTime--;
                if(payReCKTime<=0){
                    // This 20 only matters if nothing sets payReCKTime again, because getCheckPay
                    // sets 15 or 10 before it restarts the timer.
                    payReCKTime=20;//重置再查询一次
                    handler.sendEmptyMessage(2);
                    timer.cancel();
                }else{
                    handler.sendEmptyMessage(1);
                }
            }
        }, 1000, 1000);
    }
    /**
     * Queries the order stored in OrderID; it is reached only from the Handler's what 2 message.
     */
    private void getCheckPay() {
        progressDialog = mProgressDialog.show(ShouKuan.this, getString(R.string.loading_text),
                getString(R.string.caxun_ing));
        try {
            String url="go=saomashoukuanCheCK&orderid="+OrderID;
            //查询支付状态
            HttpUitls httpUitls = new HttpUitls();
            httpUitls.Post(this,url);
            httpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener () {
                @Override
                public void success(String result) {
                    if(progressDialog!=null) {
                        progressDialog.dismiss();
                    }
                    JSONObject dataJson;
                    try {
                        dataJson = JSON.parseObject(result);
                        Log.e("order show ", "==" + dataJson.toJSONString());
                        int state=dataJson.getIntValue("state");
                        if (state == 2) {
                            ToastUtils.showToast(getString(R.string.pay_ok));
                            AudioPlayer.MyPlay(ShouKuan.this,dataJson.getString("audio"));
                            sendRadio();
                            getInfo();
                        } else if (state == 12||state==13) {//现场支付问题
                            //支付出现问题，稍后再去查询支付状态，满3次则不查询了
                            payErrLayout.setVisibility(View.VISIBLE);
                            // States 12 and 13 each add one to payReCKNum. On the first and
                            // second, confirming the alert restarts a 15-second countdown; the
                            // third offers only the close path.
                            payingLayout.setVisibility(View.GONE);
                            payReCKTime = 15;//重新查询的秒数
                            payTimerTV.setText(String.format(getString(R.string.saoma_pay_err_retime), 10));
                            payReCKNum++;
                            if(payReCKNum>=3){
                                // getClosePay runs before goClosePay because goClosePay clears
                                // OrderID, which getClosePay places in its request.
                                new mAlert(ShouKuan.this, getString(R.string.pay_n_error), false){
                                    public void onYes() {
                                        if(progressDialog!=null) {
                                            progressDialog.dismiss();
                                        }
                                        //关闭支付操作
                                        getClosePay();
                                        //取消支付
                                        goClosePay();
                                    }
                                };
                            }else {
                                paystateTV.setText(getString(R.string.saoma_pay_err_text));
                                new mAlert(ShouKuan.this, dataJson.getString("text"), false) {
                                    public void onYes() {
                                        timerStatr();
                                    }
                                };
                            }
                        } else {
                            // Other states end the cycle: the text is shown and the timer is not
                            // restarted.
                            new mAlert(ShouKuan.this, dataJson.getString("text"), false){
                                public void onYes() {
                                    if(progressDialog!=null) {
                                        progressDialog.dismiss();
                                    }
                                }
                            };
                            ToastUtils.showToast(dataJson.getString("text")+"");
                        }
                    } catch (Exception e) {
                        // An unreadable reply schedules another check in 10 seconds without
                        // raising payReCKNum, so it does not count toward the limit of three.
                        payReCKTime=10;
                        timerStatr();
                        e.printStackTrace();
                    }
                }
                @Override
                public void error(String result) {
                    if(progressDialog!=null) {
                        progressDialog.dismiss();
                    }
                    if(result.equals("permissions")) {
                        String msg=getString(R.string.not_permissions);
                        new mAlert(ShouKuan.this,msg, false ){
                            public void onYes() {
                                finish();
                            }
                        };
                    }else {
                        ToastUtils.showToast(result + "");
                    }
                }
            });
        }catch (Exception e){
            // A failure while building the request retries on the same 10-second schedule as a
            // parse failure.
            payReCKTime=10;
            timerStatr();
            if(progressDialog!=null) {
                progressDialog.dismiss();
            }
            ToastUtils.showToast(getString(R.string.error));
        }
    }
    /**
     * A button handler that stops the countdown and resets the screen locally; unlike the
     * three-problem path, it posts no close request.
     */
    public void goClose(View view){
        //关闭查询
        if(timer!=null){
            timer.cancel();
        }
        goClosePay();
    }
    private void goClosePay(){
        // Returns the screen to input state and clears the order id.
        OrderID="";
        payingLayout.setVisibility(View.VISIBLE);
        payOKLayout.setVisibility(View.GONE);
        codeET.setText("");
        jineTV.setText("");
        jineET.setText("");
    }
    //关闭支付
    private void getClosePay(){
        // Only a toast or a log follows; the screen has already been reset by goClosePay.
        try {
            HttpUitls httpUitls = new HttpUitls();
            httpUitls.Post(this,"go=saomashoukuanClose&orderid="+OrderID);
            httpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener () {
                @Override
                public void success(String result) {
                    if(progressDialog!=null) {
                        progressDialog.dismiss();
                    }
                    Log.e("order show ", "==" + result);
                }
                @Override
                public void error(String result) {
                    if(progressDialog!=null) {
                        progressDialog.dismiss();
                    }
                    ToastUtils.showToast(result+"");
                }
            });
        }catch (Exception e){
            if(progressDialog!=null) {
                progressDialog.dismiss();
            }
            ToastUtils.showToast(getString(R.string.error));
        }
    }
    /**
     * 选择键盘操作
     * */
    public void goKeyDel(View view) {
        // Deletes the character before the cursor, so "12.5" with the cursor at index 4 becomes
        // "12."; a cursor at 0 or an empty field leaves the text unchanged.
        int index = jineET.getSelectionStart();
        Editable editable = jineET.getText();
        if (!jineET.getText().toString().equals("")) {
            if (index > 0) {
                try {
                    editable.delete(index - 1, index);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    //点击键盘
    public void goSetKey(View view) {
        // Appends the button's label at the end, whatever the cursor position, with no checks;
        // pressing "1", ".", "5" gives "1.5", and malformed text is caught later by checkMoney.
        Button bt= (Button) view;
        Log.e("shoukuan","input="+bt.getText().toString());
        jineET.append(bt.getText().toString());
    }
    //扫描付款码
    public void goSaoMa(View view){
        // checkMoney returns 0 both for "0" and for text that will not parse, such as an empty
        // field, so either case blocks scanning.
        double money=checkMoney();
        if(money==0f){
            String msg=getString(R.string.shoukuan_money_err);
            ToastUtils.showToast(msg);
            return;
        }
        startQrCode();
    }
    //启动扫描二维码页
    private void startQrCode() {
        // 申请相机权限
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Without camera permission it only asks, with request code 11003, and returns without
            // opening the scanner.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 11003);
            ToastUtils.showToast("请打开相机权限！");
            return;
        }
        // 二维码扫码
        Intent intent = new Intent(ShouKuan.this, CaptureActivity.class);
        // Request code 11002 is the one onActivityResult checks for.
        startActivityForResult(intent, 11002);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed scans are ignored; only RESULT_OK with code 11002 continues.
        if (requestCode == 11002 && resultCode == Activity.RESULT_OK) {
            //处理扫描结果（在界面上显示）
            Bundle bundle = data.getExtras();
            // The scanned text is passed straight on; goSaoMaPay rejects null or values shorter
            // than 10 characters.
            String code = bundle.getString("qr_scan_result");
            codeET.setText(code);
            goSaoMaPay(code);
        }
    }
    //获取获取金额输入
    private double checkMoney(){
        // On success the field is rewritten in two-decimal form; on a parse failure the text is
        // left unchanged and 0 is returned.
        String _jine=jineET.getText().toString();
        double jine=0f;
        try{
            jine=Double.parseDouble(_jine);
            jineET.setText(moneyFormat.format(jine));
        }catch (Exception e){
        }
        return jine;
    }
    /**
     * 禁止弹出系统的输入键盘
     *
     * @param editText
     */
    public static void disableShowSoftInput(EditText editText) {
        // Calls EditText.setShowSoftInputOnFocus(false) by reflection; any exception is ignored,
        // which leaves the default keyboard behaviour.
        try {
            Class<EditText> cls = EditText.class;
            Method method = cls.getMethod("setShowSoftInputOnFocus", boolean.class);
            method.setAccessible(true);
            method.invoke(editText, false);
        } catch (Exception ignored) {
        }
    }
    //发送到广播
    private void sendRadio(){
        // Sent after each state-2 result, with no extras, as an action-only broadcast.
        Intent intent = new Intent();
        intent.setAction("SHOUKUANYICHENGGONG");
        sendBroadcast(intent);
    }
}
