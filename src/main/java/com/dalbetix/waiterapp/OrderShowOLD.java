/*
 * Shows one restaurant order loaded from the server by the ID passed in the starting Intent, and
 * lets staff confirm, cancel, add or return dishes, print a receipt and settle the bill. onResume
 * and the pull-to-refresh both call getInfo, which posts "go=getorderinfo", stores the reply in
 * infoJson and sets fields, rows and button visibility from the order state. Settling starts in
 * jiezhangDialog. Typed amounts go through goJieZhang, and scanned codes go through goSaoMaPay. A
 * pending scan result starts timerStatr, whose handler calls getCheckPay; after three failed
 * checks getClosePay is sent. Each successful payment broadcasts "NewCZState", reloads the order,
 * plays a sound and may auto-print, and the requests share progressDialog and the countdown
 * fields.
 */
package com.dalbetix.waiterapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalbetix.Inc.FontManager;
import com.dalbetix.Inc.HttpUitls;
import com.dalbetix.Inc.MyConfig;
import com.dalbetix.Inc.MyToast;
import com.dalbetix.Inc.MyUtils;
import com.dalbetix.Inc.ToastUtils;
import com.dalbetix.Inc.mAlert;
import com.dalbetix.Inc.mProgressDialog;
import com.dalbetix.Inc.printUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import woyou.aidlservice.jiuiv5.ICallback;

import zxing.activity.CaptureActivity;

/**
 * Most click handlers read infoJson, orderYingFu and orderYiFu, which hold whatever the most
 * recent successful getInfo stored, so their results depend on the order having loaded at least
 * once.
 */
public class OrderShowOLD extends Activity {
    /**
     * Formats every amount shown on screen with two decimals, so 12.5 becomes "12.50" and 3
     * becomes "3.00".
     */
    private DecimalFormat moneyFormat;
    private DecimalFormat mFormat;
    private printUtil print;
    private String OrderID;
    /**
     * Read from the "SHARE_State" preference "DIANCANUI", default "sj"; only the value "pb"
     * selects landscape here and DianCanPad when adding dishes.
     */
    private String uiType;
    /**
     * An extra that may be null; when it equals "newOrder", one auto-print can happen in getInfo,
     * which then clears it so later reloads do not print again.
     */
    private String pushType;
    private Integer OrderState;
    /**
     * Returned by MyUtils.setLanguage; the value 2 switches fonts and makes list rows prefer the
     * "uy" prefixed names.
     */
    private int UIYY;
    private LinearLayout payLayout;
    private LinearLayout paytypeLayout;
    private LinearLayout jzLayout;
    private LinearLayout psfLayout;
    private LinearLayout yhLayout;
    private LinearLayout bzfLayout;
    private LinearLayout mallListLayout;
    /**
     * orderYingFu and orderYiFu come from "yingfu" and "yifu" in the order reply; the settle
     * dialog charges their difference.
     */
    private Double orderYingFu;
    private Double orderYiFu;
    private Double orderYouHui = 0.00;
    private TextView orderidTV,canzhuoTV,isdabaoTV,payTypeTV,jzTimeTV,payTimeTV,yingshouTV,youhuiTV,yifuTV,dabaofeiTV,peisongfeiTV,beizhuTV,jineTV,timeTV,fwyTV;
    private ImageLoader imageLoader;
    private Button jiezhangBtn,quxiaoBtn,querenBtn,printQTBtn,tuicanBtn,jiacanBtn;
    private RecyclerView listView;
    private TextView orderStateTV;
    /**
     * Item rows taken from the reply's "list" array; the adapter reads this field directly, so
     * replacing it and then notifying is enough to redraw.
     */
    private JSONArray mListData;
    /**
     * Null until the first successful getInfo, and replaced on every reload; the cancel, add-dish,
     * confirm and print actions all read from it.
     */
    private JSONObject infoJson;
    private double daBaoFei;
    private Double OrderJinE;
    private double peiSongFei;
    private MyAdapter mAdapter;
    /**
     * Built anew each time the settle form opens; the scan and check callbacks dismiss it when
     * payment finishes.
     */
    private AlertDialog jiezhangDialog;
    /**
     * Belongs to the latest settle form, so it is null until jiezhangDialog has built one;
     * onActivityResult writes scan results into it.
     */
    private EditText codeET;
    /**
     * One reference shared by every request; each new request overwrites it, and callbacks dismiss
     * whichever dialog it points to at that moment.
     */
    private mProgressDialog progressDialog;
    private SwipeRefreshLayout swipeRefreshLayout;
    private ICallback.Stub callback;
    /**
     * payReCKTime is the seconds left before the next payment check, and payReCKNum counts checks
     * that came back still unpaid; three ends the retries.
     */
    private int payReCKTime=10;
    private int payReCKNum=0;
    private Timer timer;
    /**
     * Rebound from each new settle form so the countdown and handler update the dialog that is
     * currently open.
     */
    private LinearLayout payErrLayout,payingLayout;
    private TextView payTimerTV,paystateTV;
    /**
     * Rejects a missing or empty "orderID" extra before any layout work, then picks orientation
     * and fonts, binds views, wires the buttons and creates the printer helper; loading the order
     * itself is left to onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lets the layout draw under a transparent status bar.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);//设置颜色

        //接收上一个Activity传递过来的订单ID，如果没有订单id直接关闭界面
        if(getIntent().getExtras()==null||getIntent().getExtras().getString("orderID")==null||getIntent().getExtras().getString("orderID").equals("")){
            ToastUtils.showToast(getString(R.string.data_err));
            finish();
            return;
        }

        // The language is set before setContentView so the inflated layout uses it.
        UIYY= MyUtils.setLanguage(this);
        SharedPreferences settings = getSharedPreferences("SHARE_State", Context.MODE_PRIVATE);
        // The orientation is requested before the layout is set, from the same preference that
        // later picks the pad or phone ordering screen.
        uiType=settings.getString("DIANCANUI","sj");
        if(uiType.equals("pb")){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.order_show);
        if(UIYY==2){
            FontManager.changeFonts((ViewGroup) getWindow().getDecorView(),this);
        }

        moneyFormat = new DecimalFormat("0.00");
        // Reading the extra again here is fine because the check above already returned for a null
        // or empty value.
        OrderID=getIntent().getExtras().getString("orderID");
        pushType=getIntent().getExtras().getString("pushType");
        orderidTV=findViewById(R.id.orderidTV);
        canzhuoTV=findViewById(R.id.canzhuoTV);
        isdabaoTV=findViewById(R.id.isdabaoTV);
        payTypeTV=findViewById(R.id.payTypeTV);
        jzTimeTV=findViewById(R.id.jzTimeTV);
        payTimeTV=findViewById(R.id.payTimeTV);
        yingshouTV=findViewById(R.id.yingshouTV);
        youhuiTV=findViewById(R.id.youhuiTV);
        yifuTV=findViewById(R.id.yifuTV);
        dabaofeiTV=findViewById(R.id.dabaofeiTV);
        peisongfeiTV=findViewById(R.id.peisongfeiTV);
        beizhuTV=findViewById(R.id.beizhuTV);
        jineTV=findViewById(R.id.jineTV);
        timeTV=findViewById(R.id.timeTV);
        payLayout=findViewById(R.id.payLayout);
        paytypeLayout=findViewById(R.id.paytypeLayout);
        jzLayout=findViewById(R.id.jzLayout);
        psfLayout=findViewById(R.id.psfLayout);
        yhLayout=findViewById(R.id.yhLayout);
        bzfLayout=findViewById(R.id.bzfLayout);
        mallListLayout=findViewById(R.id.mallListLayout);
        // Configures the shared ImageLoader singleton on every creation of this screen before the
        // list adapter uses it.
        ImageLoader.getInstance().init(MyConfig.setImageLoader(this));
        imageLoader = ImageLoader.getInstance();
        fwyTV=findViewById(R.id.fwyTV);
        // The note line starts hidden; getInfo only ever makes it visible, when the reply has a
        // non-empty "beizhu".
        beizhuTV.setVisibility(View.GONE);

        //button
        querenBtn=findViewById(R.id.querenBtn);
        quxiaoBtn=findViewById(R.id.closeBtn);
        printQTBtn=findViewById(R.id.printQTBtn);
        tuicanBtn=findViewById(R.id.tuicanBtn);
        jiacanBtn=findViewById(R.id.jiacanBtn);
        jiezhangBtn=findViewById(R.id.jiezhangBtn);

        orderStateTV=findViewById(R.id.orderStateTV);
        orderidTV.setText(OrderID);
        mFormat = new DecimalFormat("0.00");

        quxiaoBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // State is compared as the string "3": that state gets the goSetQuXiao path, which
                // posts "yuyue_quxiao", and every other state gets the confirm dialog that posts
                // "order_quxiao".
                if(infoJson.getString("state").equals("3")){
                    goSetQuXiao();
                }else{
                    //订单取消
                    setQuXiaoDialog();
                }
            }
        });
        jiezhangBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                jiezhangDialog();
            }
        });

        //订单确认
        querenBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                goSetQueRen();
            }
        });

        //加餐
        jiacanBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                //跳转到点菜界面
                if(MyUtils.checkQX(OrderShowOLD.this,"jiacan")){
                    ToastUtils.showToast(getString(R.string.not_permissions));
                    return;
                }
                Intent intent;
                // The same uiType value that set the orientation chooses the target screen; the
                // order ID and its table ID and name from infoJson go along, and this screen
                // finishes.
                if(uiType.equals("pb")){
                    intent=new Intent(OrderShowOLD.this,DianCanPad.class);
                }else{
                    intent = new Intent(OrderShowOLD.this, DianCan.class);
                }
                intent.putExtra("orderID",OrderID);
                intent.putExtra("canzhuoID",infoJson.getString("czid"));
                intent.putExtra("canzhuoName",infoJson.getString("czname"));
                startActivity(intent);
                finish();
            }
        });

        //退餐
        tuicanBtn.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // This screen stays open, so onResume reloads the order when the return screen
                // closes.
                Intent intent = new Intent(OrderShowOLD.this, OrderTuiCan.class);
                intent.putExtra("orderID",OrderID);
                startActivity(intent);
            }
        });

        listView=findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(this));
        mListData=new JSONArray();
        mAdapter=new MyAdapter();
        listView.setAdapter(mAdapter);
        // The item list stays hidden until getInfo shows it for any table ID other than "fk".
        mallListLayout.setVisibility(View.GONE);
        OrderJinE=0.00;
        daBaoFei=0.00;

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#4DB6AC"));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull re-fetches the order; both getInfo callbacks stop the spinner.
                getInfo();
            }
        });

        printQTBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goPrint();
            }
        });

        try {
            // If the constructor throws, the exception is only logged and print stays null.
            print = new printUtil(OrderShowOLD.this);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 打印订单
     */
    protected void goPrint() {
        // Hands the whole latest order reply to the printer helper; any exception, including a
        // null helper or order, is only logged.
        try{
            print.goPrint(infoJson);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        // Stops a payment countdown that is still running.
        if(timer!=null){
            timer.cancel();
        }
        //断开服务
        try{
            if(print!=null){
                // Unbinds the printer service connection held by printUtil; a failure shows the
                // print test error toast rather than stopping teardown.
                unbindService(print.connService);
            }
        }catch (Exception e){
            MyToast.makeText(this,getString(R.string.setting_print_testErr)).show();
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Runs on first start and again after returning from the return, scan or table-pick screens,
     * so the order is always fetched fresh when the screen comes back into view.
     */
    @Override
    protected  void onResume(){
        super.onResume();
        getInfo();
    }

    /**
     * Has the public void (View) form that a layout onClick attribute needs; it just closes the
     * screen.
     */
    public void goFanhui(View view) {
        finish();
    }

    /**
     * Binds one row per element of mListData, showing its names, count, amounts and picture.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder>{
        @Override
        public int getItemCount() {
            // A null or empty list gives zero rows.
            if(mListData!=null&&mListData.size()>0){
                return mListData.size();
            }
            return 0;
        }
        @Override//创建ViewHolder
        public MyAdapter.MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new MyViewHolder(LayoutInflater.from(OrderShowOLD.this).inflate(R.layout.order_show_list_item, viewGroup, false));
        }
        @Override//绑定ViewHolder
        public void onBindViewHolder(MyAdapter.MyViewHolder vh, int position) {
            JSONObject item = mListData.getJSONObject(position);

            String name=item.getString("gname");
            String gname=item.getString("name");

            // With language 2, the "uy" prefixed names are used unless they are empty strings, in
            // which case the plain names fill in.
            if(UIYY==2){
                name=item.getString("uygname").equals("")?item.getString("gname"):item.getString("uygname");
                gname=item.getString("uyname").equals("")?item.getString("name"):item.getString("uyname");
                FontManager.changeFonts((ViewGroup) vh.itemView,OrderShowOLD.this);
            }

            vh.gname.setText(name);
            vh.name.setText(gname);
            // The count colour is reset first because holders are reused and a recycled row may
            // still be red.
            vh.num.setTextColor(0xff333333);

            String xuType="";
            // Rows with a positive "newnum" get a suffix and red text; num "3" with newnum 2 shows
            // "x3（+ x2.0）", because the double is joined as text.
            if(item.getDoubleValue("newnum")>0){
                //新加的数量显示为红色
                xuType="（+ x"+item.getDoubleValue("newnum")+"）";
                vh.num.setTextColor(Color.RED);
            }
            // The heji view gets the raw "jine" string, while stateTV gets "heji" through
            // moneyFormat, so heji 12.5 shows "￥12.50".
            vh.heji.setText("￥"+item.getString("jine"));

            //商品数量
            vh.num.setText("x"+item.getString("num")+xuType);

            //小计
            vh.stateTV.setText("￥"+moneyFormat.format(item.getDoubleValue("heji")));

            String pic=item.getString("pic");
            // Each bind requests the row picture with rounded display options of 10.
            imageLoader.displayImage(""+pic, vh.image, MyConfig.MyDisplayImageOptions(10));
        }

        class MyViewHolder extends RecyclerView.ViewHolder{
            public ImageView image;
            public TextView name,gname,num,stateTV,heji;
            public MyViewHolder(View v) {
                super(v);
                image= v.findViewById(R.id.picIMG);
                name= v.findViewById(R.id.nameTV);
                gname= v.findViewById(R.id.gnameTV);
                num= v.findViewById(R.id.numTV);
                stateTV= v.findViewById(R.id.stateTV);
                heji= v.findViewById(R.id.hejiTV);
            }
        }
    }

    /**
     * Each call builds its own HttpUitls and posts the order ID; the success callback rebuilds the
     * whole screen from the reply and every reply replaces infoJson.
     */
    protected void getInfo(){
        HttpUitls mHttpUitls = new HttpUitls();
        mHttpUitls.Post(this,"go=getorderinfo"+"&orderid="+OrderID);
        mHttpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String json) {
                try {
                    if(swipeRefreshLayout!=null&&swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    // The cancel button is hidden first and only the state 1, 2 and 3 branches
                    // below show it again.
                    quxiaoBtn.setVisibility(View.GONE);
                    Log.e("order show","=="+json);

                    infoJson = JSON.parseObject(json);
                    // A "state" of "0" ends the screen after a toast, and the table-state
                    // broadcast lets other screens refresh.
                    if(infoJson.getString("state").equals("0")){
                        //订单不存在
                        ToastUtils.showToast("订单不存在！");
                        sendRadio();
                        finish();
                        return;
                    }

                    //判断是否自动打印，如果是自动打印那么就马上进行打印
                    SharedPreferences settings = getSharedPreferences("SHARE_State", Context.MODE_PRIVATE);
                    String autoPrintType=settings.getString("autoPrintType","off");
                    // Auto-print on load needs the "autoPrintType" setting to be "bap" or "b" and
                    // a "newOrder" push; pushType is cleared so onResume, refresh and post-payment
                    // reloads do not print again.
                    if(autoPrintType.equals("bap") || autoPrintType.equals("b")){
                        if(pushType!=null && pushType.equals("newOrder")){
                            //判断是否有参数开启小票打印
                            goPrint();
                            pushType=null;
                        }
                    }

                    // The marker view shows only when "dabao" is "2".
                    if(infoJson.getString("dabao").equals("2")){
                        isdabaoTV.setVisibility(View.VISIBLE);
                    }else{
                        isdabaoTV.setVisibility(View.GONE);
                    }

                    // These numbers are kept in fields because the settle dialog and its change
                    // calculation read them later.
                    OrderJinE=infoJson.getDouble("jine");
                    daBaoFei=infoJson.getDouble("dabaofei");
                    peiSongFei=infoJson.getDouble("psf");
                    OrderState=infoJson.getInteger("state");
                    orderYingFu=infoJson.getDouble("yingfu");
                    orderYiFu=infoJson.getDouble("yifu");
                    orderYouHui=infoJson.getDouble("youhui");
                    // The header joins the ID with the order number, so ID "A1" with "bianhao" "7"
                    // reads "A1（#7）".
                    orderidTV.setText(OrderID+"（#"+infoJson.getString("bianhao")+"）");
                    fwyTV.setText(""+infoJson.getString("yname"));
                    jineTV.setText("￥"+moneyFormat.format(infoJson.getDoubleValue("jine")));
                    // Each fee row (packing, discount, delivery) is shown only when its amount is
                    // non-zero, so a zero discount hides yhLayout.
                    if(daBaoFei==0){
                        bzfLayout.setVisibility(View.GONE);
                    }else{
                        bzfLayout.setVisibility(View.VISIBLE);
                    }

                    if(orderYouHui==0){
                        yhLayout.setVisibility(View.GONE);
                    }else{
                        yhLayout.setVisibility(View.VISIBLE);
                    }

                    if(peiSongFei==0){
                        psfLayout.setVisibility(View.GONE);
                    }else{
                        psfLayout.setVisibility(View.VISIBLE);
                    }

                    // Table ID "fk" shows the order_state_kjpay text in place of a table name and
                    // hides the item list.
                    if(infoJson.getString("czid").equals("fk")){
                        canzhuoTV.setText(getString(R.string.order_state_kjpay));
                        mallListLayout.setVisibility(View.GONE);
                    }else{
                        mallListLayout.setVisibility(View.VISIBLE);
                        canzhuoTV.setText(infoJson.getString("czname"));
                    }

                    if(infoJson.getString("beizhu")!=null && !infoJson.getString("beizhu").equals("")){
                        beizhuTV.setText(infoJson.getString("beizhu"));
                        beizhuTV.setVisibility(View.VISIBLE);
                    }

                    youhuiTV.setText("￥"+moneyFormat.format(orderYouHui));
                    yingshouTV.setText("￥"+moneyFormat.format(orderYingFu));
                    yifuTV.setText("￥"+moneyFormat.format(orderYiFu));
                    timeTV.setText(""+infoJson.getString("addtime"));
                    dabaofeiTV.setText("￥"+moneyFormat.format(daBaoFei));
                    // Pay type and settle time are reset to "...." and their layouts hidden before
                    // the state checks, so values from an earlier reload do not remain when the
                    // new state does not fill them.
                    payTypeTV.setText("....");
                    jzTimeTV.setText("....");
                    String payType=infoJson.getString("paytype");
                    jzLayout.setVisibility(View.GONE);
                    paytypeLayout.setVisibility(View.GONE);
                    payLayout.setVisibility(View.GONE);
                    // The state decides the buttons: 1 shows confirm and cancel; 2 shows settle,
                    // return, add and cancel; 3 shows confirm, cancel and the pay block; 4 shows
                    // the settle times and hides them all; 5 hides them all. Buttons a branch does
                    // not touch keep their earlier visibility.
                    if(OrderState==1){
                        orderStateTV.setText(getString(R.string.order_state_1));
                        orderStateTV.setTextColor(Color.rgb(220,20,60));
                        jiezhangBtn.setVisibility(View.GONE);
                        querenBtn.setVisibility(View.VISIBLE);
                        quxiaoBtn.setVisibility(View.VISIBLE);
                    }else if(OrderState==2){

                        querenBtn.setVisibility(View.GONE);
                        jiezhangBtn.setVisibility(View.VISIBLE);

                        orderStateTV.setText(getString(R.string.order_state_2));
                        orderStateTV.setTextColor(Color.rgb(65,105,225));
                        tuicanBtn.setVisibility(View.VISIBLE);
                        jiacanBtn.setVisibility(View.VISIBLE);
                        quxiaoBtn.setVisibility(View.VISIBLE);
                    }else if(OrderState==3){

                        querenBtn.setVisibility(View.VISIBLE);
                        jiezhangBtn.setVisibility(View.GONE);

                        // State 3 reuses the order_state_1 label text but in blue, with the pay
                        // block visible.
                        orderStateTV.setText(getString(R.string.order_state_1));
                        orderStateTV.setTextColor(Color.rgb(65,105,225));
                        tuicanBtn.setVisibility(View.GONE);
                        jiacanBtn.setVisibility(View.GONE);
                        quxiaoBtn.setVisibility(View.VISIBLE);
                        payLayout.setVisibility(View.VISIBLE);
                    }else if(OrderState==4){

                        querenBtn.setVisibility(View.GONE);
                        jiezhangBtn.setVisibility(View.GONE);

                        orderStateTV.setText(getString(R.string.order_state_3));
                        orderStateTV.setTextColor(Color.rgb(128,128,128));
                        jzTimeTV.setText(""+infoJson.getString("jztime"));
                        payTimeTV.setText(""+infoJson.getString("paytime"));
                        jzLayout.setVisibility(View.VISIBLE);
                        tuicanBtn.setVisibility(View.GONE);
                        jiacanBtn.setVisibility(View.GONE);
                        quxiaoBtn.setVisibility(View.GONE);
                    }else if(OrderState==5){
                        querenBtn.setVisibility(View.GONE);
                        jiezhangBtn.setVisibility(View.GONE);
                        tuicanBtn.setVisibility(View.GONE);
                        jiacanBtn.setVisibility(View.GONE);
                        quxiaoBtn.setVisibility(View.GONE);
                        orderStateTV.setText(getString(R.string.order_state_4));
                        orderStateTV.setTextColor(Color.rgb(128,128,128));
                    }

                    // Any amount already paid shows the pay block and time whatever the state; a
                    // pay type outside the four codes leaves the label as "....".
                    if(orderYiFu>0) {
                        if(payType.equals("zxA")){
                            payTypeTV.setText(getString(R.string.pay_type_zxA));
                        }else if(payType.equals("zxW")){
                            payTypeTV.setText(getString(R.string.pay_type_zxW));
                        }else if(payType.equals("xj")){
                            payTypeTV.setText(getString(R.string.pay_type_xj));
                        }else if(payType.equals("qt")){
                            payTypeTV.setText(getString(R.string.pay_type_qt));
                        }

                        payTimeTV.setText(""+infoJson.getString("paytime"));
                        payLayout.setVisibility(View.VISIBLE);
                        paytypeLayout.setVisibility(View.VISIBLE);
                    }

                    // The adapter is told to redraw only after mListData points at the new array.
                    mListData=infoJson.getJSONArray("list");
                    mAdapter.notifyDataSetChanged();
                } catch (Exception e) {
                    // Any exception while reading the reply, such as a missing key, ends with a
                    // generic error toast and a logged stack trace.
                    Toast.makeText(OrderShowOLD.this,""+getString(R.string.error),Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            @Override
            public void error(String error) {
                // The spinner is stopped on failure too, so a pull never stays spinning.
                if(swipeRefreshLayout!=null&&swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                // A "permissions" error shows a one-button alert that closes the screen; any other
                // error text is shown as a toast.
                if(error.equals("permissions")){
                    new mAlert(OrderShowOLD.this,getString(R.string.not_permissions),false){
                        @Override
                        public void onYes() {
                            finish();
                        }
                    };
                }else{
                    Toast.makeText(OrderShowOLD.this, "" + error, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Camera permission is asked for first, then storage, each with its own request code; only
     * when both are already granted does the scanner open with code 11002, so after granting the
     * staff press scan again.
     */
    private void startQrCode() {
        //动态申请权限
        if(ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED){
            //申请CAMERA权限
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.CAMERA},11003);
            ToastUtils.showToast("请打开相机权限！");
        }else if(ActivityCompat.checkSelfPermission(this,Manifest.permission.READ_EXTERNAL_STORAGE)!= PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},11004);
            ToastUtils.showToast("请打开相机读写权限！");
        }else{
            //true: 已获取权限
            Intent intent = new Intent(this, CaptureActivity.class);
            startActivityForResult(intent, 11002);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //处理扫描结果（在界面上显示）
        if (requestCode == 11002 && resultCode == RESULT_OK) {
            //相机拍摄处理程序
            Bundle bundle = data.getExtras();
            String code=bundle.getString("qr_scan_result");
            codeET.setVisibility(View.VISIBLE);
            codeET.setText(code);
            goSaoMaPay(code);
        }

        // Code 39 comes back from the table picker opened by goSetQueRen; after a yes on the
        // prompt the order is confirmed against the chosen table ID.
        if(requestCode == 39 && resultCode == RESULT_OK){
            Bundle bundle = data.getExtras();
            String canzhuoID=bundle.getString("canzhuoID");
            String canzhuoName=bundle.getString("canzhuoName");
            new mAlert(this,getString(R.string.order_queren_canzhuo_tishi),true){
                @Override
                public void onYes() {
                    goSetQueRen_(canzhuoID);
                }
            };
        }
    }

    /**
     * Opens the settle flow; when nothing is left to pay it only confirms, otherwise it builds a
     * form for a typed amount, the other method or a scanned code.
     */
    private void jiezhangDialog() {
        Log.d("OrderShow","结账"+orderYiFu+"=="+orderYingFu+",check="+(orderYiFu==orderYingFu));
        // Double.equals compares the values, so 30.0 paid against 30.0 due takes this path and
        // settles with amount "0", type "xj" and no dialog to close.
        if(orderYiFu.equals(orderYingFu)){
            //说明客户已经付款，只要进行结账就可以
            new mAlert(this,getString(R.string.order_jiezhang_payyes_tishi),true) {
                @Override
                public void onYes() {
                    goJieZhang("0","xj",null);
                }
            };
        }else {
            // A new form is inflated on every open, and the pay status fields are rebound to it so
            // the countdown updates this form.
            View formView = LayoutInflater.from(this).inflate(R.layout.jiezhang_dialog, null, false);
            if (UIYY == 2) {
                FontManager.changeFonts((ViewGroup) formView, this);
            }
            jiezhangDialog = new AlertDialog.Builder(this).create();
            jiezhangDialog.setView(formView, 0, 0, 0, 0);

            ImageView closeBtn = formView.findViewById(R.id.closeBtn);

            EditText jineET=formView.findViewById(R.id.jineET);
            TextView yingfuTV=formView.findViewById(R.id.yingfuTV);
            TextView yifuTV=formView.findViewById(R.id.yifuTV);
            TextView zhaolingTV=formView.findViewById(R.id.zhaolingTV);
            Button jiezhangBtn=formView.findViewById(R.id.jiezhangBtn);
            Button jine1Btn=formView.findViewById(R.id.jine1Btn);
            Button jine2Btn=formView.findViewById(R.id.jine2Btn);
            LinearLayout xianjinLayout=formView.findViewById(R.id.xianjinLayout);
            LinearLayout saomaLayout=formView.findViewById(R.id.saomaLayout);
            LinearLayout zhaolingLayout=formView.findViewById(R.id.zhaolingLayout);
            LinearLayout zhaolingLayout2=formView.findViewById(R.id.zhaolingLayout2);

            payErrLayout=formView.findViewById(R.id.errLayout);
            payingLayout=formView.findViewById(R.id.payingLayout);
            payTimerTV=formView.findViewById(R.id.timerTV);
            paystateTV=formView.findViewById(R.id.paystateTV);

            //结账方式
            Button saomaBtn=formView.findViewById(R.id.saomaBtn);
            Button xjBtn=formView.findViewById(R.id.button23);
            Button saoma=formView.findViewById(R.id.button25);
            Button qtBtn=formView.findViewById(R.id.button26);

            // A one-element array lets the anonymous listeners below change the chosen method,
            // since lambdas and inner classes can only capture effectively final locals.
            String[] pay={"xj"};
            // The last chosen method is kept under "JieZhangPayTypeIsSaoMa" with default "zx"; any
            // value other than "qt" or "xj" opens the scan section.
            SharedPreferences settings = getSharedPreferences("AppSettingInfo", Context.MODE_MULTI_PROCESS);
            String uip = settings.getString("JieZhangPayTypeIsSaoMa", "zx");
            // "qt" shows the amount section without the change rows, "xj" shows it with change,
            // and the fallback shows only the scan section.
            if("qt".equals(uip)){
                qtBtn.setBackgroundResource(R.color.antiquewhite);
                saoma.setBackgroundColor(Color.WHITE);
                xjBtn.setBackgroundColor(Color.WHITE);

                pay[0]="qt";
                zhaolingLayout.setVisibility(View.GONE);
                zhaolingLayout2.setVisibility(View.GONE);
                xianjinLayout.setVisibility(View.VISIBLE);
                saomaLayout.setVisibility(View.GONE);
            }else if("xj".equals(uip)){
                xjBtn.setBackgroundResource(R.color.antiquewhite);
                saoma.setBackgroundColor(Color.WHITE);
                qtBtn.setBackgroundColor(Color.WHITE);

                pay[0]="xj";
                xianjinLayout.setVisibility(View.VISIBLE);
                saomaLayout.setVisibility(View.GONE);
                zhaolingLayout.setVisibility(View.VISIBLE);
                zhaolingLayout2.setVisibility(View.VISIBLE);
            }else{
                saoma.setBackgroundResource(R.color.antiquewhite);
                xjBtn.setBackgroundColor(Color.WHITE);
                qtBtn.setBackgroundColor(Color.WHITE);

                pay[0]="zx";
                zhaolingLayout.setVisibility(View.GONE);
                zhaolingLayout2.setVisibility(View.GONE);
                xianjinLayout.setVisibility(View.GONE);
                saomaLayout.setVisibility(View.VISIBLE);
            }

            // Each method button repeats the layout switch above and saves its choice with commit,
            // which writes before returning, so the next open starts on it.
            xjBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    xjBtn.setBackgroundResource(R.color.antiquewhite);
                    saoma.setBackgroundColor(Color.WHITE);
                    qtBtn.setBackgroundColor(Color.WHITE);

                    pay[0]="xj";
                    xianjinLayout.setVisibility(View.VISIBLE);
                    saomaLayout.setVisibility(View.GONE);
                    zhaolingLayout.setVisibility(View.VISIBLE);
                    zhaolingLayout2.setVisibility(View.VISIBLE);

                    SharedPreferences settings = getSharedPreferences("AppSettingInfo", Context.MODE_MULTI_PROCESS);
                    settings.edit().putString("JieZhangPayTypeIsSaoMa", "xj").commit();
                }
            });

            saoma.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    saoma.setBackgroundResource(R.color.antiquewhite);
                    xjBtn.setBackgroundColor(Color.WHITE);
                    qtBtn.setBackgroundColor(Color.WHITE);

                    pay[0]="zx";
                    zhaolingLayout.setVisibility(View.GONE);
                    zhaolingLayout2.setVisibility(View.GONE);
                    xianjinLayout.setVisibility(View.GONE);
                    saomaLayout.setVisibility(View.VISIBLE);

                    SharedPreferences settings = getSharedPreferences("AppSettingInfo", Context.MODE_MULTI_PROCESS);
                    settings.edit().putString("JieZhangPayTypeIsSaoMa", "zx").commit();
                }
            });

            qtBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    qtBtn.setBackgroundResource(R.color.antiquewhite);
                    saoma.setBackgroundColor(Color.WHITE);
                    xjBtn.setBackgroundColor(Color.WHITE);

                    pay[0]="qt";
                    zhaolingLayout.setVisibility(View.GONE);
                    zhaolingLayout2.setVisibility(View.GONE);
                    xianjinLayout.setVisibility(View.VISIBLE);
                    saomaLayout.setVisibility(View.GONE);

                    SharedPreferences settings = getSharedPreferences("AppSettingInfo", Context.MODE_MULTI_PROCESS);
                    settings.edit().putString("JieZhangPayTypeIsSaoMa", "qt").commit();
                }
            });

            codeET=formView.findViewById(R.id.codeET);
            // The amount still due, for example 86.5 due with 20 paid gives 66.5; it is fixed for
            // the life of this form.
            Double yingfu=orderYingFu-orderYiFu;

            jine1Btn.setVisibility(View.VISIBLE);
            jine2Btn.setVisibility(View.VISIBLE);
            codeET.setVisibility(View.GONE);
            // Quick amounts follow the due range: up to 20 gives 20 and 50, up to 50 gives 50 and
            // 100, up to 100 gives 100 alone, up to 150 gives 150 and 200, up to 200 gives 200
            // alone, up to 300 gives 250 and 300, and above 300 shows neither; 66.5 therefore
            // offers "100".
            if(yingfu<=20){
                jine1Btn.setText("20");
                jine2Btn.setText("50");
            }else if(yingfu>20&&yingfu<=50){
                jine1Btn.setText("50");
                jine2Btn.setText("100");
            }else if(yingfu>=50&&yingfu<=100){
                jine1Btn.setText("100");
                jine2Btn.setVisibility(View.GONE);
            }else if(yingfu>100&&yingfu<=150){
                jine1Btn.setText("150");
                jine2Btn.setText("200");
            }else if(yingfu>150&&yingfu<=200){
                jine1Btn.setText("200");
                jine2Btn.setVisibility(View.GONE);
            }else if(yingfu>200&&yingfu<=300){
                jine1Btn.setText("250");
                jine2Btn.setText("300");
            }else{
                jine1Btn.setVisibility(View.GONE);
                jine2Btn.setVisibility(View.GONE);
            }

            yingfuTV.setText("￥"+moneyFormat.format(yingfu));
            yifuTV.setText("￥"+moneyFormat.format(orderYiFu));

            //扫码功能
            saomaBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    startQrCode();
                }
            });

            //现金结账功能
            jiezhangBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    // The typed amount is posted as-is with the chosen paytype, "xj" or "qt": both
                    // methods show this cash section and use this same button.
                    goJieZhang(jineET.getText().toString(),pay[0],jiezhangDialog);
                }
            });

            // Setting the field text also triggers the watcher below; with 66.5 due, pressing
            // "100" shows change "￥33.50".
            jine1Btn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    jineET.setText(jine1Btn.getText().toString());
                    Double ZL=getZhaoLing(jine1Btn.getText().toString(),yingfu);
                    zhaolingTV.setText("￥"+moneyFormat.format(ZL));
                }
            });

            jine2Btn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    jineET.setText(jine2Btn.getText().toString());
                    Double ZL=getZhaoLing(jine2Btn.getText().toString(),yingfu);
                    zhaolingTV.setText("￥"+moneyFormat.format(ZL));
                }
            });

            // A typed code shorter than 15 characters is refused with a toast; returning false
            // lets the keyboard's own send handling run as well.
            codeET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    if(actionId== EditorInfo.IME_ACTION_SEND){
                        String code=codeET.getText().toString();
                        if(code.length()<15){
                            ToastUtils.showToast(getString(R.string.pay_code_not));
                        }else {
                            goSaoMaPay(code);
                        }
                    }

                    return false;
                }
            });


            //结账金额改变
            jineET.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Empty or non-numeric input shows "￥0.00"; an amount below the due shows
                    // negative change, so 50 against 66.5 shows "￥-16.50".
                    Double ZL=getZhaoLing(s.toString(),yingfu);
                    zhaolingTV.setText("￥"+moneyFormat.format(ZL));
                }
            });

            closeBtn.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View view) {
                    jiezhangDialog.dismiss();
                }
            });
            // Touches outside do not close the form; only the close button or a finished payment
            // dismisses it.
            jiezhangDialog.setCanceledOnTouchOutside(false);//使除了dialog以外的地方不能被点击
            jiezhangDialog.show();
        }

    }

    //订单结账
    private void goJieZhang(String money,String paytype,AlertDialog mDialog) {
        //判断权限
        if(MyUtils.checkQX(this,"jiezhang_xx")){
            ToastUtils.showToast(getString(R.string.not_permissions));
            return;
        }
        // The typed amount is sent as-is, with no parsing or encoding here. A reply state of 1
        // shows the server's text and keeps the dialog open, and any other state counts as paid.
        progressDialog=mProgressDialog.show(this, getString(R.string.loading_text), getString(R.string.pay_ing));
        try {
            HttpUitls mHttpUitls = new HttpUitls();
            mHttpUitls.Post(this,"go=jiezhang"+"&orderid="+OrderID+"&jine="+money+"&paytype="+paytype);
            mHttpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String json) {
                    if(progressDialog!=null){
                        progressDialog.dismiss();
                    }
                    try {
                        JSONObject dataJson = JSON.parseObject(json);
                        if(dataJson.getIntValue("state")==1){
                            ToastUtils.showToast(""+dataJson.getString("text"));
                        }else{
                            // On success the given dialog closes, the broadcast goes out before
                            // the reload, and printing here needs "autoPrintType" "bap" or "p", a
                            // different pair than the load-time "bap" or "b".
                            ToastUtils.showToast(getString(R.string.pay_ok));
                            if(mDialog!=null){
                                mDialog.dismiss();
                            }
                            sendRadio();
                            getInfo();
                            print.goPlay("pay_ok.mp3");

                            //判断是否自动打印，如果是自动打印那么就马上进行打印
                            SharedPreferences settings = getSharedPreferences("SHARE_State", Context.MODE_PRIVATE);
                            String autoPrintType=settings.getString("autoPrintType","off");
                            if(autoPrintType.equals("bap")||autoPrintType.equals("p")){
                                //判断是否有参数开启小票打印
                                goPrint();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void error(String error) {
                    if(progressDialog!=null){
                        progressDialog.dismiss();
                    }
                    if(error.equals("permissions")){
                        new mAlert(OrderShowOLD.this,getString(R.string.not_permissions),false){
                            @Override
                            public void onYes() {
                                finish();
                            }
                        };
                    }else{
                        ToastUtils.showToast(""+error);
                    }
                }
            });
        } catch (Exception e) {
            // Reached if posting itself throws; the progress dialog is closed so the screen is not
            // left blocked.
            if(progressDialog!=null){
                progressDialog.dismiss();
            }
            ToastUtils.showToast(getString(R.string.error));
        }
    }

    //发送桌台状态变更广播
    private void sendRadio(){
        // Sends the "NewCZState" action with no extras, for screens that watch table state.
        Intent intent = new Intent();
        intent.setAction("NewCZState");
        sendBroadcast(intent);
    }

    //扫码支付
    private void goSaoMaPay(String code) {
        //判断权限
        if(MyUtils.checkQX(this,"jiezhang_zx")){
            ToastUtils.showToast(getString(R.string.not_permissions));
            return;
        }
        // Only the scanned code is URL-encoded as UTF-8 before posting; encode can throw a checked
        // exception, and the outer catch handles it.
        progressDialog=mProgressDialog.show(this, getString(R.string.loading_text), getString(R.string.pay_ing));
        try {
            HttpUitls mHttpUitls = new HttpUitls();
            mHttpUitls.Post(this,"go=saomashoukuan"+"&orderid="+OrderID+"&code="+URLEncoder.encode(code,"UTF-8"));
            mHttpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String json) {
                    if(progressDialog!=null){
                        progressDialog.dismiss();
                    }
                    Log.e("order show ","=="+json);
                    try {
                        JSONObject dataJson = JSON.parseObject(json);
                        int state=dataJson.getIntValue("state");
                        // Reply state 2 is paid and gets the same finish as a typed payment, 11 is
                        // pending, and any other state shows the server's text as both an alert
                        // and a toast.
                        if(state==2){
                            ToastUtils.showToast(getString(R.string.pay_ok));
                            if(jiezhangDialog!=null){
                                jiezhangDialog.dismiss();
                            }
                            sendRadio();
                            getInfo();
                            print.goPlay("pay_ok.mp3");

                            //判断是否自动打印，如果是自动打印那么就马上进行打印
                            SharedPreferences settings = getSharedPreferences("SHARE_State", Context.MODE_PRIVATE);
                            String autoPrintType=settings.getString("autoPrintType","off");

                            if(autoPrintType.equals("bap")||autoPrintType.equals("p")){
                                //判断是否有参数开启小票打印
                                goPrint();
                            }
                        }else if(state==11){
                            //开启定时器稍后查询支付结果
                            if(payErrLayout!=null){
                                // These fields stay null until a settle form has been built, hence
                                // the checks. State 11 means the payment is still pending, and a
                                // 10 s countdown to a status check starts, with a new count of
                                // checks.
                                payErrLayout.setVisibility(View.VISIBLE);
                            }
                            if(payingLayout!=null){
                                payingLayout.setVisibility(View.GONE);
                            }
                            if(payTimerTV!=null){
                                payTimerTV.setText(String.format(getString(R.string.saoma_pay_err_retime),"10"));
                            }
                            if(paystateTV!=null){
                                paystateTV.setText(getString(R.string.saoma_pay_err_text));
                            }
                            // Each new pending result resets the countdown to 10 seconds and
                            // clears the failed-check count before the timer starts.
                            payReCKTime=10;
                            payReCKNum=0;
                            timerStatr();
                            print.goPlay("pay_err.mp3");
                        }else{
                            new mAlert(OrderShowOLD.this,dataJson.getString("text"),false){
                                @Override
                                public void onYes() {
                                }
                            };
                            ToastUtils.showToast(""+dataJson.getString("text"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void error(String error) {
                    if(progressDialog!=null){
                        progressDialog.dismiss();
                    }
                    if(error!=null&&error.equals("permissions")){
                        new mAlert(OrderShowOLD.this,getString(R.string.not_permissions),false){
                            @Override
                            public void onYes() {
                                finish();
                            }
                        };
                    }else{
                        ToastUtils.showToast(""+error);
                    }
                }
            });
        } catch (Exception e) {
            if(progressDialog!=null){
                progressDialog.dismiss();
            }
            ToastUtils.showToast(getString(R.string.error));
        }
    }

    //定时器
    private void timerStatr(){
        // Each call makes a new Timer, cancelling one still running from an earlier call. It first
        // fires after 1 s and then every 1 s on the timer's own thread, so all view changes go
        // through handler.
        if(timer!=null){
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Each tick first stops once three checks have failed, then counts down: from 10,
                // ticks show 9 to 1, and the tenth tick reaches 0, sends message 2 and cancels the
                // timer so only one check runs.
                if(payReCKNum>=3){
                    handler.sendEmptyMessage(3);
                    timer.cancel();
                    return;
                }
                payReCKTime--;
                if(payReCKTime<=0){
                    // The 20 written here is replaced before the next countdown starts, by
                    // getCheckPay with 15 or by its error paths with 10.
                    payReCKTime=20;
                    handler.sendEmptyMessage(2);
                    timer.cancel();
                }else{
                    handler.sendEmptyMessage(1);
                }
            }
        }, 1000, 1000);// 这里millis延时调用1000毫秒
    }
    /**
     * Created while the activity is built on the main thread, so messages from the timer thread
     * are handled on the main thread, where the views can be changed.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1){
                // Message 1 writes the seconds left into the open form, e.g. "9" one second after
                // a 10 second start.
                payTimerTV.setText(String.format(getString(R.string.saoma_pay_err_retime),(payReCKTime)+""));
            }

            if(msg.what==2){
                payTimerTV.setText(getString(R.string.saoma_pay_err_retext));
                getCheckPay();
            }
            super.handleMessage(msg);
        }
    };

    //订单查询
    private void getCheckPay() {
        // Asks the server whether the pending scanned payment finished; state 2 ends like other
        // payments, 12 or 13 count one failed check and may retry, and other states close the form
        // with the server's text.
        progressDialog=mProgressDialog.show(this, getString(R.string.loading_text), getString(R.string.caxun_ing));
        try {
            HttpUitls mHttpUitls = new HttpUitls();
            mHttpUitls.Post(this,"go=saomashoukuanCheCK"+"&orderid="+OrderID);
            mHttpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String json) {
                    if(progressDialog!=null){
                        progressDialog.dismiss();
                    }
                    try {
                        JSONObject dataJson = JSON.parseObject(json);
                        int state=dataJson.getIntValue("state");
                        if(state==2){
                            ToastUtils.showToast(getString(R.string.pay_ok));
                            if(jiezhangDialog!=null){
                                jiezhangDialog.dismiss();
                            }
                            sendRadio();
                            getInfo();
                            print.goPlay("pay_ok.mp3");

                            //判断是否自动打印，如果是自动打印那么就马上进行打印
                            SharedPreferences settings = getSharedPreferences("SHARE_State", Context.MODE_PRIVATE);
                            String autoPrintType=settings.getString("autoPrintType","off");

                            if(autoPrintType.equals("bap")||autoPrintType.equals("p")){
                                //判断是否有参数开启小票打印
                                goPrint();
                            }
                        }else if(state==12||state==13){
                            //开启定时器减少次数再次请求
                            payErrLayout.setVisibility(View.VISIBLE);
                            payingLayout.setVisibility(View.GONE);
                            // The next countdown runs from 15 only after the alert below is
                            // confirmed; until the first tick the label shows "10".
                            payReCKTime=15;
                            payTimerTV.setText(String.format(getString(R.string.saoma_pay_err_retime),"10"));
                            payReCKNum++;
                            // Counts 1 and 2 lead to another wait, while the third failed check
                            // shows the failure alert, and confirming it closes both dialogs and
                            // asks the server to close the payment.
                            if(payReCKNum>=3){
                                new mAlert(OrderShowOLD.this,getString(R.string.pay_n_error),false){
                                    @Override
                                    public void onYes() {
                                        if(jiezhangDialog!=null) {
                                            jiezhangDialog.dismiss();
                                        }
                                        if(progressDialog!=null){
                                            progressDialog.dismiss();
                                        }
                                        getClosePay();
                                    }
                                };
                                return;
                            }
                            paystateTV.setText(getString(R.string.saoma_pay_err_text));
                            // The timer restarts only when the staff confirm this alert, so the
                            // wait does not begin while it is open.
                            new mAlert(OrderShowOLD.this,dataJson.getString("text"),false){
                                @Override
                                public void onYes() {
                                    timerStatr();
                                }
                            };

                        }else{
                            // Any other state is final: the server text shows as an alert and a
                            // toast, and the settle form closes without a retry.
                            new mAlert(OrderShowOLD.this,dataJson.getString("text"),false){
                                @Override
                                public void onYes() {
                                    if(progressDialog!=null){
                                        progressDialog.dismiss();
                                    }
                                }
                            };

                            if(jiezhangDialog!=null) {
                                jiezhangDialog.dismiss();
                            }
                            ToastUtils.showToast(""+dataJson.getString("text"));
                        }
                    } catch (Exception e) {
                        // An unreadable reply is not counted as a failed check; a new 10 second
                        // wait starts.
                        payReCKTime=10;
                        timerStatr();
                        e.printStackTrace();
                    }

                }

                @Override
                public void error(String error) {
                    if(progressDialog!=null){
                        progressDialog.dismiss();
                    }
                    if(error.equals("permissions")){
                        new mAlert(OrderShowOLD.this,getString(R.string.not_permissions),false){
                            @Override
                            public void onYes() {
                                finish();
                            }
                        };
                    }else{
                        ToastUtils.showToast(""+error);
                    }
                }
            });
        } catch (Exception e) {
            // A failure to post is also retried after 10 seconds without raising the failed-check
            // count.
            payReCKTime=10;
            timerStatr();
            if(progressDialog!=null){
                progressDialog.dismiss();
            }
            ToastUtils.showToast(getString(R.string.error));
        }
    }

    //扫码支付官方关闭
    private void getClosePay() {
        // Posts the close request for the pending scanned payment; success only logs the reply and
        // closes any progress dialog still shown.
        try {
            HttpUitls mHttpUitls = new HttpUitls();
            mHttpUitls.Post(this,"go=saomashoukuanClose"+"&orderid="+OrderID);
            mHttpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String json) {
                    if(progressDialog!=null){
                        progressDialog.dismiss();
                    }
                    Log.e("order show ","=="+json);
                }

                @Override
                public void error(String error) {
                    if(progressDialog!=null){
                        progressDialog.dismiss();
                    }
                    ToastUtils.showToast(""+error);
                }
            });
        } catch (Exception e) {
            if(progressDialog!=null){
                progressDialog.dismiss();
            }
            ToastUtils.showToast(getString(R.string.error));
        }
    }

    //算零
    private Double getZhaoLing(String jine,Double yingfu) {
        // Change is the typed amount minus the due: "100" with 66.5 gives 33.5, and an empty, null
        // or non-numeric string is caught and gives 0.
        Double zhaoling;
        try{
            zhaoling=Double.parseDouble(jine)-yingfu;
        }catch (Exception e){
            zhaoling=0.00;
        }
        return zhaoling;
    }

    /***
     * 设置取消对话框
     */
    private void setQuXiaoDialog() {
        //提示框
        if(MyUtils.checkQX(this,"quxiao")){
            ToastUtils.showToast(getString(R.string.not_permissions));
            return;
        }
        // Needs the "quxiao" permission check to pass and a yes on the prompt before goQuXiao
        // posts the cancel.
        new mAlert(this,getString(R.string.order_quxiao_tishi),true){
            @Override
            public void onYes() {
                goQuXiao();
            }
        };
    }

    /***
     * 订单取消
     */
    private void goQuXiao() {
        // Sends the table ID from the latest order reply with the cancel request; state 2
        // broadcasts "ORDERPOSTOK" and reloads the order, and any other state shows the server's
        // text.
        progressDialog=mProgressDialog.show(this, getString(R.string.loading_text), getString(R.string.chuli_ing));
        try {
            HttpUitls mHttpUitls = new HttpUitls();
            mHttpUitls.Post(this,"go=order_quxiao"+"&orderid="+OrderID+"&czid="+infoJson.getString("czid"));
            mHttpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String json) {
                    if(progressDialog!=null){
                        progressDialog.dismiss();
                    }
                    Log.d("OrderShow","json="+json);
                    try {
                        JSONObject dataJson = JSON.parseObject(json);
                        if(dataJson.getInteger("state")==2){
                            ToastUtils.showToast(getString(R.string.order_quxiao_ok));
                            Intent intent = new Intent();
                            intent.setAction("ORDERPOSTOK");
                            sendBroadcast(intent);
                            getInfo();
                        }else{
                            ToastUtils.showToast(dataJson.getString("text"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                @Override
                public void error(String error) {
                    if(progressDialog!=null){
                        progressDialog.dismiss();
                    }
                    if(error.equals("permissions")){
                        new mAlert(OrderShowOLD.this,getString(R.string.not_permissions),false){
                            @Override
                            public void onYes() {
                                finish();
                            }
                        };
                    }else{
                        ToastUtils.showToast(""+error);
                    }
                }
            });
        } catch (Exception e) {
            if(progressDialog!=null){
                progressDialog.dismiss();
            }
            ToastUtils.showToast(getString(R.string.error));
        }
    }

    /**
     * Needs the "queren" permission. When the table ID is "yy" and "dabao" is "1", a table must
     * first be picked through CanZhuoList with request code 39; otherwise a prompt confirms with
     * table ID "0".
     */
    private void goSetQueRen() {
        //提示框
        if(MyUtils.checkQX(this,"queren")){
            ToastUtils.showToast(getString(R.string.not_permissions));
            return;
        }
        String strMsg=getString(R.string.order_queren_mall_tishi);
        if(infoJson.getString("czid").equals("yy")&&infoJson.getString("dabao").equals("1")){
            Intent intent = new Intent(OrderShowOLD.this, CanZhuoList.class);
            startActivityForResult(intent,39);
            return;
        }
        new mAlert(this,strMsg,true){
            @Override
            public void onYes() {
                goSetQueRen_("0");
            }
        };
    }
    /**
     * Used for state "3" orders: after a yes on the prompt, goSetQuXiao_ posts the "yuyue_quxiao"
     * request.
     */
    private void goSetQuXiao() {
        //提示框
        new mAlert(this,getString(R.string.order_quxiao_mall_tishi),true){
            @Override
            public void onYes() {
                goSetQuXiao_();
            }
        };
    }
    /**
     * Posts the confirm with type "yuyue" and the given table ID, with no progress dialog; a
     * success toast or the server's text is shown, then the list is redrawn and the order
     * reloaded.
     */
    private void goSetQueRen_(String canzhuoID) {
        HttpUitls mHttpUitls = new HttpUitls();
        String url="go=orderQueRen&addType=android&orderid="+OrderID+"&type="+"yuyue&newid="+canzhuoID;
        mHttpUitls.Post(this,url);
        mHttpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String json) {
                Log.e("Main",url+"=="+json);
                try {
                    JSONObject data=JSON.parseObject(json);
                    if(data.getIntValue("state")==2){
                        ToastUtils.showToast(getString(R.string.order_queren_mall_ok));
                    }else{
                        ToastUtils.showToast(data.getString("text"));
                    }
                    mAdapter.notifyDataSetChanged();
                    getInfo();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            @Override
            public void error(String error) {
                if(error.equals("permissions")){
                    new mAlert(OrderShowOLD.this,getString(R.string.not_permissions),false){
                        @Override
                        public void onYes() {
                            finish();
                        }
                    };
                    return;
                }

                ToastUtils.showToast(error);
            }
        });
    }
    /**
     * Posts the state-3 cancel; whatever the reply state, the order is reloaded afterwards so the
     * buttons follow the server's new state.
     */
    private void goSetQuXiao_() {
        HttpUitls mHttpUitls = new HttpUitls();
        String url="go=yuyue_quxiao&addType=android&orderid="+OrderID;
        mHttpUitls.Post(this,url);
        mHttpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String json) {
                Log.e("Main",url+"=="+json);
                JSONObject data=JSON.parseObject(json);
                if(data.getIntValue("state")==2){
                    ToastUtils.showToast(getString(R.string.order_quxiao_ok));
                }else{
                    ToastUtils.showToast(data.getString("text"));
                }
                getInfo();
                mAdapter.notifyDataSetChanged();
            }
            @Override
            public void error(String error) {
                // A "permissions" error offers only closing the screen; other errors are shown and
                // the order stays as it was.
                if(error.equals("permissions")){
                    new mAlert(OrderShowOLD.this,getString(R.string.not_permissions),false){
                        @Override
                        public void onYes() {
                            finish();
                        }
                    };
                    return;
                }
                ToastUtils.showToast(error);
            }
        });
    }
}
