/*
 * Runs the checkout screen for one order. It loads the order's amounts from the server and lets
 * staff adjust the amount due. Payment goes either through the "xj" path, which posts an entered
 * amount, or through a payment code that is scanned or typed. The order id comes from the
 * launching intent; getInfo fills the amount fields and setInfo then sets up the views and the
 * quick-amount buttons. When the server answers a code payment with state 11, a one-second Timer
 * counts down payReCKTime and the main-thread handler calls getCheckPay, which re-arms the timer
 * until the payment succeeds or a third failed check leads to getClosePay. Every successful
 * payment sends a broadcast, may auto-print through printUtil, and closes the screen.
 */
package com.dalbetix.waiterapp;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.dalbetix.Inc.AudioPlayer;
import com.dalbetix.Inc.FontManager;
import com.dalbetix.Inc.HttpUitls;
import com.dalbetix.Inc.MyToast;
import com.dalbetix.Inc.MyUtils;
import com.dalbetix.Inc.ToastUtils;
import com.dalbetix.Inc.mAlert;
import com.dalbetix.Inc.mProgressDialog;
import com.dalbetix.Inc.printUtil;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import zxing.activity.CaptureActivity;

public class OrderJieZhang extends Activity {
    private String OrderID;
    private EditText yingfuET;
    private DecimalFormat moneyFormat;
    private OrderJieZhang mySelf;
    /**
     * Order total from the server field "yingfu", first seeded from the intent extra. The
     * remaining balance used throughout is orderYingFu minus orderYiFu.
     */
    private double orderYingFu;
    private double orderYiFu;
    /**
     * Reduction on the order. It comes from the server first and is then rewritten by getYouHui as
     * the remaining balance (orderYingFu minus orderYiFu) minus the amount typed into yingfuET.
     */
    private double orderYouHui;
    private TextView youhuiTV;
    private TextView yingfuTV;
    private TextView yifuTV;
    private mProgressDialog progressDialog;
    /**
     * Sent as "yingshou" on payment requests. It is assigned only in getYouHui, so it stays 0
     * until yingfuET's text changes; setInfo's write to yingfuET triggers that change.
     */
    private double orderYingShou;
    private JSONObject infoJson;
    private printUtil print;
    private LinearLayout zhaolingLayout2;
    private Button xjBtn;
    private Button saoma;
    private LinearLayout xianjinLayout,saomaLayout,zhaolingLayout,errLayout;
    private EditText codeET;
    /**
     * Seconds left before the next automatic payment check. The timer task lowers it by one each
     * second.
     */
    private int payReCKTime=10;
    /**
     * Counts checks that came back with state 12 or 13. A new pending payment resets it, and
     * reaching 3 ends polling.
     */
    private int payReCKNum=0;
    private Timer timer;
    private TextView userInfoTV;
    /**
     * Member id found by getUserInfo. The value 0 means no member and is sent as userid=0.
     */
    private int buyUserID;
    private Button jine1Btn;
    private Button jine2Btn;
    private EditText useridET;
    private int UIYY;

    private LinearLayout payingLayout;
    private TextView payTimerTV;
    private TextView paystateTV;

    /**
     * Created in a field initializer while the activity is built on the main thread, so it runs on
     * the main looper and can touch views on behalf of the timer thread. Message 1 refreshes the
     * countdown label, and message 2 shows the retry text and starts getCheckPay.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                payTimerTV.setText(String.format(getString(R.string.saoma_pay_err_retime),""+payReCKTime));
            }
            if (msg.what == 2) {
                payTimerTV.setText(getString(R.string.saoma_pay_err_retext));
                getCheckPay();
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden on entry, lets content draw under the status bar, and
        // makes the status bar transparent.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        buyUserID=0;
        orderYouHui=0;
        // Without a non-empty "orderID" extra nothing can be loaded. The screen therefore closes
        // before any layout is inflated, and the return keeps the rest of onCreate from touching
        // views that do not exist.
        if (getIntent().getExtras()==null || getIntent().getExtras().getString("orderID")==null || getIntent().getExtras().getString("orderID").equals("")) {
            ToastUtils.showToast(getString(R.string.data_err));
            finish();
            return;
        }
        // Only on API 30 and later is the navigation bar hidden through the insets controller;
        // older versions keep it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            //隐藏应用程序的导航栏
            getWindow().setDecorFitsSystemWindows(false);
            Objects.requireNonNull(getWindow().getInsetsController()).hide(WindowInsets.Type.navigationBars());
        }
        mySelf=this;
        moneyFormat = new DecimalFormat("0.00");
        OrderID=getIntent().getExtras().getString("orderID");
        // Bundle.getDouble gives 0.0 when an extra is missing. These values hold only until
        // getInfo's response replaces them.
        orderYiFu=getIntent().getExtras().getDouble("orderYiFu");
        orderYingFu=getIntent().getExtras().getDouble("orderYingFu");
        // The value returned by setLanguage is kept in UIYY. The value 2 runs FontManager over the
        // decor view after setContentView, so the pass reaches the inflated views.
        UIYY= MyUtils.setLanguage(mySelf);
        setContentView(R.layout.order_jiezhang);
        if (UIYY==2) {
            FontManager.changeFonts((ViewGroup) getWindow().getDecorView(), mySelf);
        }

        ImageView closeBtn = findViewById(R.id.closeBtn);
        final EditText jineET = findViewById(R.id.jineET);
        yingfuET = findViewById(R.id.yingfuET);
        yingfuTV = findViewById(R.id.yingfuTV);
        youhuiTV = findViewById(R.id.youhuiTV);
        userInfoTV = findViewById(R.id.userInfoTV);
        useridET = findViewById(R.id.useridET);

        yifuTV = findViewById(R.id.yifuTV);
        final TextView zhaolingTV = findViewById(R.id.zhaolingTV);
        Button jiezhangBtn = findViewById(R.id.jiezhangBtn);
        jine1Btn = findViewById(R.id.jine1Btn);
        jine2Btn = findViewById(R.id.jine2Btn);
        Button zheBtn = findViewById(R.id.zheBtn);
        Button getBtn = findViewById(R.id.getBtn);

        xianjinLayout=findViewById(R.id.xianjinLayout);
        saomaLayout=findViewById(R.id.saomaLayout);
        zhaolingLayout=findViewById(R.id.zhaolingLayout);
        zhaolingLayout2=findViewById(R.id.zhaolingLayout2);
        errLayout=findViewById(R.id.errLayout);
        payingLayout=findViewById(R.id.payingLayout);
        payTimerTV=findViewById(R.id.timerTV);
        paystateTV=findViewById(R.id.paystateTV);
        Button saomaBtn = findViewById(R.id.saomaBtn);
        codeET=findViewById(R.id.codeET);
        // codeET starts hidden and becomes visible when the stored DIANCANUI value is "pb" (the
        // default is "sj"), or after a camera scan in onActivityResult.
        codeET.setVisibility(View.GONE);
        SharedPreferences CZSTATE = getSharedPreferences("SHARE_State", Activity.MODE_MULTI_PROCESS);
        String DianCanUi = CZSTATE.getString("DIANCANUI", "sj");
        if (DianCanUi.equals("pb")) {
            codeET.setVisibility(View.VISIBLE);
        }


        // If the printUtil constructor throws, print stays null. goPrint and onDestroy wrap their
        // calls through it in try blocks.
        try {
            print = new printUtil(mySelf);
        } catch (Exception e) {
            e.printStackTrace();
        }
        xjBtn = findViewById(R.id.button23);
        saoma = findViewById(R.id.button25);

        zheBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                yingfuET.setVisibility(View.VISIBLE);
            }
        });

        getBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 888 marks a member-id scan; onActivityResult routes results by this
                // code.
                startQrCode(888);
            }
        });
        xjBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setPayType("xj");
            }
        });

        saoma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // If the remaining balance equals the reduction, nothing is left to collect. For
                // example, with yingfu 50, yifu 20 and youhui 30, the remaining 30 equals 30, so
                // the toast shows and the mode stays as it is. The comparison is exact, through
                // Double.equals.
                if (Double.valueOf(orderYingFu-orderYiFu).equals(orderYouHui)) {
                    Toast.makeText(mySelf, getString(R.string.order_jine_0), Toast.LENGTH_SHORT).show();
                    return;
                }
                setPayType("zx");
            }
        });

        saomaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Request code 11002 marks a payment-code scan, which is paid right after the
                // result arrives.
                startQrCode(11002);
            }
        });
        jiezhangBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sends jineET's text as "jine" without parsing or checking it.
                goJieZhang(jineET.getText().toString(),"xj");
            }
        });

        jine1Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Setting jineET already fires its TextWatcher, which computes the change as well;
                // the lines below repeat that calculation using the button text.
                jineET.setText(jine1Btn.getText().toString());

                double yingfu=orderYingFu-orderYiFu;
                // The amount due is the remaining balance orderYingFu-orderYiFu while yingfuET is
                // hidden, and the edited text once zheBtn has shown it. For example, with yingfu
                // 68 and yifu 0, pressing the "100" button shows ￥32.00.
                String yiZhiFuYF=yingfuET.getVisibility()==View.GONE ? yingfu+"" : yingfuET.getText().toString();
                double zhaoling=getZhaoLing(jine1Btn.getText().toString(),yiZhiFuYF);
                zhaolingTV.setText("￥"+ moneyFormat.format(zhaoling));
            }
        });
        jine2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jineET.setText(jine2Btn.getText().toString());

                double yingfu=orderYingFu-orderYiFu;
                String yiZhiFuYF=yingfuET.getVisibility()==View.GONE ? yingfu+"" : yingfuET.getText().toString();
                double zhaoling=getZhaoLing(jine2Btn.getText().toString(),yiZhiFuYF);
                zhaolingTV.setText("￥"+ moneyFormat.format(zhaoling));
            }
        });

        codeET.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                // Only a key event carrying ENTER triggers the payment; editor actions that arrive
                // with a null event do nothing. Returning false leaves default handling in place.
                if (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    String code=codeET.getText().toString();

                    // Codes shorter than 15 characters are rejected locally and no request is
                    // sent.
                    if (code.length()<15) {
                        ToastUtils.showToast(getString(R.string.pay_code_not));
                    } else {
                        goSaoMaPay(code);
                    }
                }
                return false;
            }
        });

        useridET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                   String userid=useridET.getText().toString();
                   // Pressing Enter in useridET runs the same member lookup that a scan with code
                   // 888 starts.
                   getUserInfo(userid);
                }
                return false;
            }
        });

        yingfuET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // getYouHui updates orderYouHui and orderYingShou as side effects. When the
                // reduction covers the whole remaining balance the mode switches to "xj",
                // otherwise to "zx". For example, with yingfu 100 and yifu 0, entering 0 gives a
                // reduction of 100, which equals 100, so the mode becomes "xj".
                double yhYF=getYouHui(editable.toString());
                youhuiTV.setText("￥"+ moneyFormat.format(yhYF));
                if (Double.valueOf(orderYingFu-orderYiFu).equals(yhYF)) {
                    setPayType("xj");
                } else {
                    setPayType("zx");
                }
            }
        });

        jineET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                double yingfu=orderYingFu-orderYiFu;
                String yiZhiFuYF=yingfuET.getVisibility()==View.GONE ? yingfu+"" : yingfuET.getText().toString();
                // The change is the tendered amount minus the amount due. An unparseable value on
                // either side gives 0, so an empty field shows ￥0.00, and the change goes negative
                // when too little is tendered.
                double zhaoling=getZhaoLing(editable.toString(),yiZhiFuYF);
                zhaolingTV.setText("￥"+ moneyFormat.format(zhaoling));
            }
        });

        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // The order is requested last, after every listener is attached, so setInfo's write to
        // yingfuET reaches its TextWatcher.
        getInfo(OrderID);
    }

    private void setInfo() {
        // Amount left to collect is total minus paid minus reduction. For example, 120 - 30 - 10 =
        // 80.
        double yingshou=orderYingFu-orderYiFu-orderYouHui;
        // Writing yingfuET fires its TextWatcher, which runs getYouHui against the remaining
        // balance and overwrites orderYouHui and orderYingShou. With 120/30/10 the text "80.0"
        // gives orderYouHui 120-30-80=10 and orderYingShou 80, and the watcher picks "zx" because
        // 90 is not 10. The setPayType call below then runs last.
        yingfuET.setText(""+yingshou);
        yingfuTV.setText("￥"+ moneyFormat.format(yingshou));
        yifuTV.setText("￥"+ moneyFormat.format(orderYiFu));

        // A zero balance selects "xj" so the order can be closed without a code payment.
        if (yingshou==0) {
            setPayType("xj");
        } else {
            setPayType("zx");
        }

        jine1Btn.setVisibility(View.VISIBLE);
        jine2Btn.setVisibility(View.VISIBLE);
        // The quick buttons offer round amounts just above the balance. For example, 35 gives 50
        // and 100, 80 gives only 100, and anything over 300 hides both. Because the else-if chain
        // is tested in order, exactly 50 lands in the 20–50 branch before the branch that also
        // accepts 50.
        if(yingshou<=20){
            jine1Btn.setText("20");
            jine2Btn.setText("50");
        } else if (yingshou>20 && yingshou<=50) {
            jine1Btn.setText("50");
            jine2Btn.setText("100");
        } else if (yingshou>=50 && yingshou<=100) {
            jine1Btn.setText("100");
            jine2Btn.setVisibility(View.GONE);
        } else if (yingshou>100 && yingshou<=150) {
            jine1Btn.setText("150");
            jine2Btn.setText("200");
        } else if (yingshou>150 && yingshou<=200) {
            jine1Btn.setText("200");
            jine2Btn.setVisibility(View.GONE);
        } else if (yingshou>200 && yingshou<=300) {
            jine1Btn.setText("250");
            jine2Btn.setText("300");
        } else {
            jine1Btn.setVisibility(View.GONE);
            jine2Btn.setVisibility(View.GONE);
        }
    }

    private void setPayType(String type) {
        // Any type other than "xj" is handled as "zx". The chosen button is highlighted, and only
        // "xj" shows the change rows and xianjinLayout.
        if (type.equals("xj")) {
            xjBtn.setBackgroundResource(R.color.antiquewhite);
            saoma.setBackgroundColor(Color.WHITE);
            xianjinLayout.setVisibility(View.VISIBLE);
            saomaLayout.setVisibility(View.GONE);
            zhaolingLayout.setVisibility(View.VISIBLE);
            zhaolingLayout2.setVisibility(View.VISIBLE);
        } else {
            saoma.setBackgroundResource(R.color.antiquewhite);
            xjBtn.setBackgroundColor(Color.WHITE);
            zhaolingLayout.setVisibility(View.GONE);
            zhaolingLayout2.setVisibility(View.GONE);
            xianjinLayout.setVisibility(View.GONE);
            saomaLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The response must carry yingfu, yifu, youhui and state. A missing field throws inside the
     * try, which shows the generic error and skips setInfo. State "0" means the order is absent,
     * so the screen broadcasts and closes.
     */
    protected void getInfo(String postID) {
        HttpUitls request = new HttpUitls();
        request.Post(mySelf, "go=getorderinfo&orderid=" + postID);
        request.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String json) {
                try {
                    infoJson = JSON.parseObject(json);

                    orderYingFu=infoJson.getDouble("yingfu");
                    orderYiFu=infoJson.getDouble("yifu");
                    orderYouHui=infoJson.getDouble("youhui");

                    String state=infoJson.getString("state");
                    if (state.equals("0")) {
                        ToastUtils.showToast("订单不存在！");
                        sendRadio();
                        finish();
                        return;
                    }

                    setInfo();
                } catch (Exception e) {
                    Toast.makeText(mySelf, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void error(String err) {
                // The error string "permissions" shows an alert whose OK closes the screen; any
                // other error is shown as a raw toast.
                if (err.equals("permissions")) {
                    String msg=getString(R.string.not_permissions);
                    mAlert mAlert = new mAlert(mySelf,msg,false) {
                        //当确定按钮点击时回调
                        @Override
                        public void onYes(){
                            finish();
                        }
                    };
                } else {
                    Toast.makeText(mySelf, err, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    private void goJieZhang(String jine,String paytype) {
        String where="jiezhang_xx";
        // When checkQX returns true, the action is refused.
        if (MyUtils.checkQX(mySelf,where)) {
            ToastUtils.showToast(getString(R.string.not_permissions));
            return;
        }

        //显示用户等待对话框
        progressDialog = mProgressDialog.show(mySelf,getString(R.string.loading_text), getString(R.string.pay_ing));
        try {
            HttpUitls request = new HttpUitls();
            // Amount, type, member id and orderYingShou are concatenated straight into the form
            // body.
            request.Post(mySelf, "go=jiezhang&orderid=" + OrderID + "&jine=" + jine + "&paytype=" + paytype + "&userid="+buyUserID + "&yingshou="+orderYingShou);
            request.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String json) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    try {
                        JSONObject dataJson = JSON.parseObject(json);
                        int stateInt = dataJson.getIntValue("state");
                        // State 1 means the server rejected the payment; its text is shown and the
                        // screen stays open. Every other state is handled as success.
                        if (stateInt==1) {
                            ToastUtils.showToast(""+dataJson.getString("text"));
                            return;
                        }

                        ToastUtils.showToast(getString(R.string.pay_ok));
                        sendRadio();
                        print.goPlay("pay_ok.mp3");
                        SharedPreferences CZSTATE=getSharedPreferences("SHARE_State", Activity.MODE_PRIVATE);
                        String autoPrintType= CZSTATE.getString("autoPrintType", "off");
                        // Auto-print runs only for "bap" or "p", before finish. The default "off",
                        // and any other value, skip printing.
                        if (autoPrintType.equals("bap") || autoPrintType.equals("p")) {
                            goPrint();
                        }
                        finish();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void error(String err) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (err.equals("permissions")) {
                        String msg=getString(R.string.not_permissions);
                        mAlert mAlert = new mAlert(mySelf,msg,false) {
                            //当确定按钮点击时回调
                            @Override
                            public void onYes(){
                                finish();
                            }
                        };
                    } else {
                        ToastUtils.showToast(""+err);
                    }
                }
            });
        } catch (Exception e) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            ToastUtils.showToast(getString(R.string.error));
        }
    }

    /**
     * Prints infoJson as getInfo last parsed it; nothing here reloads the order after the payment.
     */
    protected void goPrint() {
        try {
            print.goPrint(infoJson);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops a payment countdown that is still running and releases the printer service binding.
     * print is null when onCreate returned early or printUtil failed to build.
     */
    @Override
    public void onDestroy() {
        if (timer!=null) {
            timer.cancel();
        }
        try {
            if (print != null) {
                unbindService(print.connService);
            }
        } catch (Exception e) {
            MyToast.makeText(mySelf, getString(R.string.setting_print_testErr)).show();
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Sends the "NewCZState" action with no extras, after a successful payment or when the order
     * is reported missing.
     */
    private void sendRadio() {
        Intent broadcast = new Intent();
        broadcast.setAction("NewCZState");
        sendBroadcast(broadcast);
    }

    /*
     ****   使用扫码枪获取支付码 进行 扫码枪扫码   ********
     */
    private void goSaoMaPay(String code) {
        // Uses the permission key "jiezhang_zx", separate from the key goJieZhang checks.
        String where="jiezhang_zx";
        if (MyUtils.checkQX(mySelf,where)) {
            ToastUtils.showToast(getString(R.string.not_permissions));
            return;
        }

        progressDialog = mProgressDialog.show(mySelf,getString(R.string.loading_text), getString(R.string.pay_ing));
        try {
            HttpUitls request = new HttpUitls();
            // The code is sent URL-encoded, together with the member id and orderYingShou.
            request.Post(mySelf, "go=saomashoukuan&orderid=" + OrderID + "&code=" + URLEncoder.encode(code, "UTF-8") + "&userid="+buyUserID + "&yingshou="+orderYingShou);
            request.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String json) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Log.e("order show ", "==" + json);
                    try {
                        JSONObject dataJson = JSON.parseObject(json);
                        int stateInt = dataJson.getIntValue("state");

                        // State 2 means paid. State 11 shows errLayout and starts a 10-second
                        // countdown to an automatic check. Any other state shows the server text
                        // in an alert and a toast, and no check is scheduled.
                        if (stateInt==2) {
                            ToastUtils.showToast(getString(R.string.pay_ok));
                            sendRadio();
                            // The sound to play is named by the response's "audio" field.
                            AudioPlayer.MyPlay(mySelf,dataJson.getString("audio"));
                            SharedPreferences CZSTATE=getSharedPreferences("SHARE_State", Activity.MODE_PRIVATE);
                            String autoPrintType= CZSTATE.getString("autoPrintType", "off");
                            if (autoPrintType.equals("bap") || autoPrintType.equals("p")) {
                                goPrint();
                            }
                            finish();
                        } else if (stateInt==11) {
                            if (errLayout!=null) {
                                errLayout.setVisibility(View.VISIBLE);
                            }
                            if (payingLayout!=null) {
                                payingLayout.setVisibility(View.GONE);
                            }
                            if (payTimerTV!=null) {
                                payTimerTV.setText(String.format(getString(R.string.saoma_pay_err_retime),"10"));
                            }
                            if (paystateTV!=null) {
                                paystateTV.setText(getString(R.string.saoma_pay_err_text));
                            }
                            // Restarts the countdown from 10 and the count of checks; each
                            // timerStatr call builds a fresh Timer.
                            payReCKTime=10;
                            payReCKNum=0;
                            timerStatr();
                            AudioPlayer.MyPlay(mySelf,dataJson.getString("audio"));
                        } else {
                            mAlert mAlert = new mAlert(mySelf,dataJson.getString("text"),false) {
                                //当确定按钮点击时回调
                                @Override
                                public void onYes(){

                                }
                            };
                            ToastUtils.showToast(""+dataJson.getString("text"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void error(String err) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (err!=null && err.equals("permissions")) {
                        String msg=getString(R.string.not_permissions);
                        mAlert mAlert = new mAlert(mySelf,msg,false) {
                            //当确定按钮点击时回调
                            @Override
                            public void onYes(){
                                finish();
                            }
                        };
                    } else {
                        ToastUtils.showToast(""+err);
                    }
                }
            });
        } catch (Exception e) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            ToastUtils.showToast(getString(R.string.error));
        }
    }



    /**
     * Schedules a task every 1000 ms after a 1000 ms delay, on the Timer's own thread, so it only
     * changes counters and posts messages. When payReCKTime reaches 0, it is set to 20, message 2
     * is sent and the timer cancels, so only one check is in flight. A timer still running from an
     * earlier call is cancelled first. For example, starting from 10, nine ticks send 1 and the
     * tenth sends 2.
     */
    private void timerStatr() {
        if (timer!=null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            public void run() {
                // After three failed checks the task stops on its first tick without counting
                // down.
                if (payReCKNum>=3) {
                    handler.sendEmptyMessage(3);
                    timer.cancel();
                    return;
                }

                payReCKTime -= 1;
                if (payReCKTime<=0) {
                    payReCKTime=20;
                    handler.sendEmptyMessage(2);
                    timer.cancel();
                } else {
                    handler.sendEmptyMessage(1);
                }
            }
        }, 1000, 1000);
    }

    private void getCheckPay() {
        // The dialog is kept in progressDialog, and the alert callbacks below dismiss it again.
        progressDialog = mProgressDialog.show(mySelf,getString(R.string.loading_text), getString(R.string.caxun_ing));
        try {
            HttpUitls request = new HttpUitls();
            request.Post(mySelf, "go=saomashoukuanCheCK&orderid=" + OrderID+"&userid="+buyUserID);
            request.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String json) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    try {
                        JSONObject dataJson = JSON.parseObject(json);
                        int stateInt = dataJson.getIntValue("state");

                        // State 2 is handled as success, like in goSaoMaPay. States 12 and 13
                        // count as a failed check. Any other state shows the server text and does
                        // not restart the timer, so polling ends.
                        if (stateInt==2) {
                            ToastUtils.showToast(getString(R.string.pay_ok));
                            sendRadio();
                            AudioPlayer.MyPlay(mySelf,dataJson.getString("audio"));

                            SharedPreferences CZSTATE=getSharedPreferences("SHARE_State", Activity.MODE_PRIVATE);
                            String autoPrintType= CZSTATE.getString("autoPrintType", "off");
                            if (autoPrintType.equals("bap") || autoPrintType.equals("p")) {
                                goPrint();
                            }
                            finish();
                        } else if (stateInt==12 || stateInt==13) {
                            errLayout.setVisibility(View.VISIBLE);
                            payingLayout.setVisibility(View.GONE);
                           // The next countdown starts from 15 seconds once the alert's OK
                           // restarts the timer.
                           payReCKTime=15;
                            payTimerTV.setText(String.format(getString(R.string.saoma_pay_err_retime),"10"));
                            payReCKNum++;
                            // On the third failure an alert appears, and its OK calls getClosePay,
                            // which closes the screen once that request succeeds.
                            if (payReCKNum>=3) {
                                String msg=getString(R.string.pay_n_error);
                                mAlert mAlert = new mAlert(mySelf,msg,false) {
                                    //当确定按钮点击时回调
                                    @Override
                                    public void onYes(){
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        getClosePay();
                                    }
                                };
                            } else {
                                paystateTV.setText(getString(R.string.saoma_pay_err_text));
                                String msg=dataJson.getString("text");
                                mAlert mAlert = new mAlert(mySelf,msg,false) {
                                    //当确定按钮点击时回调
                                    @Override
                                    public void onYes(){
                                        timerStatr();
                                    }
                                };
                            }
                        } else {
                            String msg=dataJson.getString("text");
                            mAlert mAlert = new mAlert(mySelf,msg,false) {
                                //当确定按钮点击时回调
                                @Override
                                public void onYes(){
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                }
                            };
                            ToastUtils.showToast(""+dataJson.getString("text"));
                        }
                    } catch (Exception e) {
                        // An unreadable response restarts the countdown from 10, so polling
                        // continues.
                        payReCKTime=10;
                        timerStatr();
                        e.printStackTrace();
                    }
                }

                @Override
                public void error(String err) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (err.equals("permissions")) {
                        String msg=getString(R.string.not_permissions);
                        mAlert mAlert = new mAlert(mySelf,msg,false) {
                            //当确定按钮点击时回调
                            @Override
                            public void onYes(){
                                finish();
                            }
                        };
                    } else {
                        ToastUtils.showToast(""+err);
                    }
                }
            });
        } catch (Exception e) {
            // If building the request fails, polling is restarted from 10 as well.
            payReCKTime=10;
            timerStatr();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            ToastUtils.showToast(getString(R.string.error));
        }
    }

    /**
     * Asks the server to close the code payment for this order. Any success response closes the
     * screen without being read, while an error keeps the screen open and shows a toast.
     */
    private void getClosePay() {
        try {
            HttpUitls request = new HttpUitls();
            request.Post(mySelf, "go=saomashoukuanClose&orderid=" + OrderID);
            request.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String json) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Log.e("order show ", "==" + json);
                    finish();
                }

                @Override
                public void error(String err) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    ToastUtils.showToast(""+err);
                }
            });
        } catch (Exception e) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            ToastUtils.showToast(getString(R.string.error));
        }
    }

    /**
     * Returns the tendered amount minus the amount due, and 0 when either value fails to parse,
     * including empty text. For example, "100" and "68.0" give 32.0.
     */
    private double getZhaoLing(String shishou,String ysf) {
        try {
            double shishouD=Double.parseDouble(shishou);
            double yssfD=Double.parseDouble(ysf);
            return shishouD-yssfD;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * The reduction is the remaining balance (orderYingFu minus orderYiFu) minus the edited
     * amount, and orderYingShou becomes the edited amount. For example, a total of 100 with 20
     * already paid and "70" typed gives youhui 10 and yingshou 70. Text that cannot be parsed
     * gives youhui 0 and yingshou equal to the remaining balance.
     */
    private double getYouHui(String yingfu) {
        try {
            double yf=Double.parseDouble(yingfu);
            double yh=orderYingFu-orderYiFu-yf;

            orderYingShou=yf;
            if (yh<0) {
                // An amount above the remaining balance, such as "110" against 100, clears the
                // field, and the watcher re-enters with "". The inner call takes the catch path;
                // this call then still sets yingshou to the balance and the reduction to 0, so
                // both calls end at the same values.
                yingfuET.setText("");
                orderYingShou=orderYingFu-orderYiFu;
                yh=0;
            }
            orderYouHui=yh;
            return yh;
        } catch (Exception e) {
            orderYouHui=0;
            orderYingShou=orderYingFu-orderYiFu;
            return 0;
        }
    }

    private void startQrCode(int requestCode) {
        // Without camera permission, the code only requests it (code 11003) and returns, so the
        // user must tap the scan button again after granting.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 11003);
            ToastUtils.showToast("请打开相机权限！");
            return;
        }

        // 二维码扫码
        Intent intent = new Intent(mySelf, CaptureActivity.class);
        startActivityForResult(intent, requestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled scans are ignored. The scanner returns its text
        // under "qr_scan_result". A payment code is shown in codeET and paid at once, skipping the
        // 15-character check, while a member id triggers the lookup.
        if (requestCode==11002 && resultCode==Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            String code=bundle.getString("qr_scan_result");
            codeET.setVisibility(View.VISIBLE);
            codeET.setText(code);
            goSaoMaPay(code);
        } else if (requestCode==888 && resultCode==Activity.RESULT_OK) {
            Bundle bundle = data.getExtras();
            String userid=bundle.getString("qr_scan_result");
            useridET.setText(userid);
            getUserInfo(userid);
        }
    }

    /**
     * State "0" resets buyUserID to 0 so later payments carry no member. Otherwise, the returned
     * userid is stored for the payment and check requests, and the returned info text is shown.
     */
    private void getUserInfo(String uid) {
        //显示等待对话框
        progressDialog = mProgressDialog.show(mySelf,getString(R.string.loading_text), getString(R.string.caxun_ing));
        try {
            HttpUitls request = new HttpUitls();
            request.Post(mySelf, "go=getuserinfo&userid=" + uid);
            request.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                /**
                 * 成功回调
                 */
                @Override
                public void success(String json) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    try {
                        JSONObject dataJson = JSON.parseObject(json);
                        String state=dataJson.getString("state");
                        if (state.equals("0")) {
                            buyUserID=0;
                            userInfoTV.setText(getString(R.string.user_not));
                            return;
                        }
                        buyUserID=dataJson.getIntValue("userid");
                        userInfoTV.setText(dataJson.getString("info"));
                    } catch (Exception e) {
                        Toast.makeText(mySelf, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }

                /**
                 * 错误回调
                 */
                @Override
                public void error(String err) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (err.equals("permissions")) {
                        String Zqx=getString(R.string.not_permissions);
                        mAlert mAlert = new mAlert(mySelf,Zqx,false) {
                            //当确定按钮点击时回调
                            @Override
                            public void onYes(){
                                finish();
                            }
                        };
                    } else {
                        Toast.makeText(mySelf, err, Toast.LENGTH_SHORT).show();
                    }
                }
            });
        } catch (Exception e) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            Toast.makeText(mySelf, getString(R.string.error), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
    }
}
