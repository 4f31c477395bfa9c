/*
 * Shows one restaurant order, fetched from the server by the "orderID" extra, and offers the
 * actions its status allows. onResume and pull-to-refresh call getInfo. getInfo stores the reply
 * in infoJson and its "list" array in mListData, then sets labels, section visibility and buttons
 * from the numeric state and the fee amounts. MyAdapter renders mListData as item rows. Button
 * handlers read infoJson, so they depend on at least one successful getInfo reply. Each server
 * action (confirm, cancel) calls getInfo again, and the screens it opens cause a refetch through
 * onResume when the user comes back.
 */
package com.dalbetix.waiterapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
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

import java.text.DecimalFormat;
import java.util.Objects;

import woyou.aidlservice.jiuiv5.ICallback;

public class OrderShow extends Activity {

    /**
     * Label views filled by getInfo. Their names match the view ids in order_show.
     */
    private TextView canzhuoTV;
    private TextView youhuiTV;
    private TextView jzTimeTV;
    private TextView dabaofeiTV;
    private TextView peisongfeiTV;
    private TextView yingshouTV;
    private TextView yifuTV;
    private TextView timeTV;
    private TextView jineTV;
    private TextView fwyTV;
    private TextView beizhuTV;
    private TextView payTimeTV;
    private TextView payTypeTV;
    private TextView payTimerTV;
    private EditText codeET;
    private TextView adrsTV;
    private TextView paystateTV;
    private TextView orderidTV;
    private TextView orderStateTV;
    private TextView isdabaoTV;
    /**
     * Item rows shown by MyAdapter. getInfo replaces this array with the reply's "list" array on
     * every successful fetch.
     */
    private JSONArray mListData;
    private LinearLayout paytypeLayout;
    private RecyclerView listView;
    /**
     * Order id from the launching intent. onCreate finishes before this is set if the extra is
     * missing or empty.
     */
    private String OrderID;
    private Double OrderJinE;
    private LinearLayout yhLayout;
    private LinearLayout payLayout;
    private LinearLayout jzLayout;
    private LinearLayout payErrLayout;
    private LinearLayout psfLayout;
    private LinearLayout bzfLayout;
    private LinearLayout mallListLayout;
    private LinearLayout payingLayout;
    private Button jiezhangBtn;
    private Button querenBtn;
    private Button quxiaoBtn;
    private Button tuicanBtn;
    private Button jiacanBtn;
    private Button printQTBtn;
    /**
     * Last parsed getorderinfo reply. It stays null until getInfo first succeeds, and click
     * handlers read "state", "czid", "czname" and "dabao" from it.
     */
    private JSONObject infoJson;
    private SwipeRefreshLayout swipeRefreshLayout;
    private MyAdapter mAdapter;
    private AlertDialog jiezhangDialog;
    private ImageLoader imageLoader;
    /**
     * Fees from the latest reply. A value of exactly 0 hides the matching section.
     */
    private double daBaoFei,peiSongFei;
    /**
     * Server order state, 1 to 5. It picks the status text, the colour and which buttons show.
     */
    private Integer OrderState;
    private Double orderYiFu;
    private Double orderYingFu;
    /**
     * Starts at 0.0 and is overwritten from "youhui" on every successful fetch.
     */
    private Double orderYouHui=0.0;
    /**
     * Result of MyUtils.setLanguage. When it is 2, the Activity switches fonts through FontManager
     * and the adapter prefers the "uy" name fields.
     */
    private int UIYY;
    /**
     * Push origin passed by the launcher. "newOrder" can trigger one automatic print, after which
     * getInfo clears it.
     */
    private String pushType;
    private ICallback.Stub callback;
    /**
     * Printer helper. It stays null if its constructor throws in onCreate.
     */
    private printUtil print;
    private mProgressDialog progressDialog;
    private DecimalFormat mFormat,moneyFormat;
    /**
     * Value of the DIANCANUI preference. "pb" picks landscape and the DianCanPad screen; any other
     * value picks portrait and DianCan.
     */
    private String uiType;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the screen on and draws the layout under a transparent status bar. On Android R
        // and later it also stops fitting system windows and hides the navigation bar.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){
            getWindow().setDecorFitsSystemWindows(false);
            Objects.requireNonNull(getWindow().getInsetsController()).hide(WindowInsets.Type.navigationBars());
        }
        // Without a non-empty orderID extra, there is nothing to load. The Activity toasts and
        // finishes before any view is inflated, so no later method runs on a missing id.
        if(getIntent().getExtras()==null||getIntent().getExtras().getString("orderID")==null||getIntent().getExtras().getString("orderID").equals("")){
            ToastUtils.showToast(getString(R.string.data_err));
            finish();
            return;
        }
        // The language must be applied before setContentView so that the inflated layout uses the
        // chosen locale.
        UIYY=MyUtils.setLanguage(this);
        SharedPreferences share = getSharedPreferences("SHARE_State",MODE_PRIVATE);
        uiType=share.getString("DIANCANUI","sj");
        // The orientation follows the saved UI type and defaults to "sj" when the preference is
        // unset. For example, "pb" locks landscape and "sj" locks portrait.
        if(uiType.equals("pb")){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }else{
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.order_show);
        if(UIYY==2){
            FontManager.changeFonts((ViewGroup) this.getWindow().getDecorView(),this);
        }

        moneyFormat=new DecimalFormat("0.00");
        OrderID=getIntent().getExtras().getString("orderID");
        pushType=getIntent().getExtras().getString("pushType");
        orderidTV=findViewById(R.id.orderidTV);
        canzhuoTV =findViewById(R.id.canzhuoTV);
        isdabaoTV=findViewById(R.id.isdabaoTV);
        payTypeTV =findViewById(R.id.payTypeTV);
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

        // Initializes the shared ImageLoader singleton each time this Activity is created. The
        // adapter uses it to show item pictures.
        ImageLoader.getInstance().init(MyConfig.setImageLoader(this));
        imageLoader = ImageLoader.getInstance();

        fwyTV=findViewById(R.id.fwyTV);
        // The remark label starts hidden. getInfo shows it only when the reply has a non-empty
        // "beizhu".
        beizhuTV.setVisibility(View.GONE);

        querenBtn=findViewById(R.id.querenBtn);
        quxiaoBtn=findViewById(R.id.closeBtn);
        printQTBtn=findViewById(R.id.printQTBtn);
        tuicanBtn=findViewById(R.id.tuicanBtn);
        jiacanBtn=findViewById(R.id.jiacanBtn);
        jiezhangBtn=findViewById(R.id.jiezhangBtn);
        orderStateTV=findViewById(R.id.orderStateTV);
        orderidTV.setText(OrderID);

        mFormat = new DecimalFormat("0.00");

        // The cancel button goes one of two ways based on the loaded state string. With "3" it
        // uses the confirm-then-goSetQuXiao_ path, which posts yuyue_quxiao. Any other state uses
        // setQuXiaoDialog, which checks permission first and then posts order_quxiao.
        quxiaoBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(infoJson.getString("state").equals("3")){
                    goSetQuXiao();
                }else{
                    setQuXiaoDialog();
                }
            }
        });

        jiezhangBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jiezhangDialog();
            }
        });

        querenBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goSetQueRen();
            }
        });
        jiacanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When MyUtils.checkQX returns true for "jiacan", the action is refused with a
                // toast.
                if(MyUtils.checkQX(OrderShow.this,"jiacan")){
                    ToastUtils.showToast(getString(R.string.not_permissions));
                    return;
                }
                // Opens the ordering screen that matches the UI type, passing the order id and the
                // table id and name from infoJson. This screen then finishes, so going back from
                // ordering does not return here.
                Intent intent;
                if(uiType.equals("pb")){
                    intent=new Intent(OrderShow.this,DianCanPad.class);
                }else{
                    intent=new Intent(OrderShow.this,DianCan.class);
                }
                intent.putExtra("orderID",OrderID);
                intent.putExtra("canzhuoID",infoJson.getString("czid"));
                intent.putExtra("canzhuoName",infoJson.getString("czname"));
                startActivity(intent);
                finish();
            }
        });

        tuicanBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Item removal is handled by OrderTuiCan. This screen stays open, and onResume
                // refetches when the user returns.
                Intent intent=new Intent(OrderShow.this,OrderTuiCan.class);
                intent.putExtra("orderID",OrderID);
                startActivity(intent);
            }
        });

        listView=findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(this));
        mListData=new JSONArray();
        mAdapter=new MyAdapter();
        listView.setAdapter(mAdapter);
        mallListLayout.setVisibility(View.GONE);


        // Reset before the first fetch, and overwritten on each successful getInfo.
        OrderJinE=0.0;
        daBaoFei=0;

        swipeRefreshLayout=findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#4DB6AC"));
        // A pull-to-refresh gesture just reloads the order. Both getInfo callbacks stop the
        // spinner.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getInfo();
            }
        });
        printQTBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goPrint();
            }
        });
        // If the printer helper cannot be created, print stays null. goPrint and onDestroy both
        // tolerate that case.
        try {
            print=new printUtil(this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Sends the currently loaded infoJson to the printer helper. Any exception, including one from
     * a null helper, is caught and only logged.
     */
    protected void goPrint(){

        try {
            print.goPrint(infoJson);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    @Override
    public void onDestroy() {
        // Unbinds the printer service connection held by the helper, but only when the helper was
        // created. A failure shows the print-test error toast and does not stop the Activity's
        // teardown.
        try {
            if(print!=null) {
                unbindService(print.connService);
            }
        }catch (Exception e){
            MyToast.makeText(OrderShow.this,getString(R.string.setting_print_testErr)).show();
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // The order is reloaded every time the screen becomes visible. This covers the first
        // display and returns from the checkout, item-removal and table-pick screens.
        super.onResume();
        getInfo();
    }

    public void goFanhui(View v){
        finish();
    }

    /**
     * Posts go=getorderinfo for OrderID and rebuilds the whole screen from the reply. All
     * visibility is reset and then set again on each call, so repeated refreshes do not pile up
     * state. Any parse or field error is caught and shown as a generic error toast.
     */
    protected void getInfo(){
        HttpUitls mUitl=new HttpUitls();
        mUitl.Post(this,"go=getorderinfo&orderid="+OrderID);
        mUitl.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String json) {
                try{
                    if(swipeRefreshLayout!=null&&swipeRefreshLayout.isRefreshing()){
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    // The cancel button is hidden first. Only the state branches below that allow
                    // cancelling make it visible again.
                    quxiaoBtn.setVisibility(View.GONE);
                    Log.e("order show","=="+json);
                    infoJson=JSON.parseObject(json);
                    // A "state" of "0" means the order no longer exists. The code toasts,
                    // broadcasts NewCZState through sendRadio, and finishes without touching the
                    // views.
                    if(infoJson.getString("state").equals("0")){
                        ToastUtils.showToast("订单不存在！");
                        sendRadio();
                        finish();
                        return;
                    }
                    /**
                     * 自动打印检测
                     */
                    SharedPreferences share = getSharedPreferences("SHARE_State",MODE_PRIVATE);
                    String autoPrintType=share.getString("autoPrintType","off");
                    // Auto-printing happens only when the saved mode is "bap" or "b" and the
                    // screen was opened from a "newOrder" push. pushType is then set to null so
                    // that later refreshes from onResume or swipe do not print again.
                    if((autoPrintType.equals("bap")||autoPrintType.equals("b"))&&pushType!=null&&pushType.equals("newOrder")){
                        goPrint();
                        pushType=null;
                    }

                    // "dabao" equal to "2" shows the isdabaoTV marker. Every other value hides it.
                    if(infoJson.getString("dabao").equals("2")){
                        isdabaoTV.setVisibility(View.VISIBLE);
                    }else{
                        isdabaoTV.setVisibility(View.GONE);
                    }

                    // getDouble and getInteger return boxed values. The comparisons with 0 and the
                    // state checks below unbox them, so a missing key ends in the catch block.
                    OrderJinE=infoJson.getDouble("jine");
                    daBaoFei=infoJson.getDouble("dabaofei");
                    peiSongFei=infoJson.getDouble("psf");
                    OrderState=infoJson.getInteger("state");
                    orderYingFu=infoJson.getDouble("yingfu");
                    orderYiFu=infoJson.getDouble("yifu");
                    orderYouHui=infoJson.getDouble("youhui");

                    // Shows the order id followed by its "bianhao" in full-width brackets. For
                    // example, id 1024 with bianhao 7 becomes "1024（#7）".
                    orderidTV.setText(""+OrderID+"（#"+infoJson.getString("bianhao")+"）");
                    fwyTV.setText(""+infoJson.getString("yname"));
                    jineTV.setText("￥"+moneyFormat.format(infoJson.getDoubleValue("jine")));
                    // Each fee section is visible only for a non-zero amount. For example,
                    // dabaofei 0 hides bzfLayout, and psf 3.5 shows psfLayout.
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

                    // Orders whose "czid" is "fk" show a fixed label instead of a table name, and
                    // the item list is hidden. All other orders show "czname" and the list.
                    if(infoJson.getString("czid").equals("fk")){
                        canzhuoTV.setText(getString(R.string.order_state_kjpay));
                        mallListLayout.setVisibility(View.GONE);
                    }else{
                        mallListLayout.setVisibility(View.VISIBLE);
                        canzhuoTV.setText(infoJson.getString("czname"));
                    }
                    if(infoJson.getString("beizhu")!=null&&!infoJson.getString("beizhu").equals("")){
                        beizhuTV.setText(infoJson.getString("beizhu"));
                        beizhuTV.setVisibility(View.VISIBLE);
                    }

                    youhuiTV.setText("￥"+moneyFormat.format(orderYouHui));
                    yingshouTV.setText("￥"+moneyFormat.format(orderYingFu));
                    yifuTV.setText("￥"+moneyFormat.format(orderYiFu));
                    timeTV.setText(""+infoJson.getString("addtime"));
                    dabaofeiTV.setText("￥"+moneyFormat.format(daBaoFei));
                    // These placeholders and hidden sections are the default. The state branch and
                    // the paid-amount check below may replace them.
                    payTypeTV.setText("....");
                    jzTimeTV.setText("....");
                    String payType=infoJson.getString("paytype");
                    jzLayout.setVisibility(View.GONE);
                    paytypeLayout.setVisibility(View.GONE);
                    payLayout.setVisibility(View.GONE);

                    // State 1 shows confirm and cancel, and hides checkout.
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

                    // The payment method and time are shown only when something has been paid. The
                    // codes "zxA", "zxW", "xj" and "qt" map to strings, and any other code leaves
                    // the "...." placeholder.
                    if(orderYiFu>0){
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
                    // The item list is replaced last, after every field above has been read
                    // without error.
                    mListData=infoJson.getJSONArray("list");
                    mAdapter.notifyDataSetChanged();
                }catch (Exception e){
                    Toast.makeText(OrderShow.this,getString(R.string.error),Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }
            @Override
            public void error(String err)
            {
                if(swipeRefreshLayout!=null&&swipeRefreshLayout.isRefreshing()){
                    swipeRefreshLayout.setRefreshing(false);
                }
                // A "permissions" error builds an mAlert whose confirmation closes this screen.
                // Any other error text is shown as a toast.
                if(err.equals("permissions")){
                    String tishi=getString(R.string.not_permissions);
                    mAlert mDialog=new mAlert(OrderShow.this,tishi,false) {
                        @Override
                        public void onYes() {
                            finish();
                        }
                    };
                    return;
                }
                Toast.makeText(OrderShow.this,err,Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Result of the table picker that goSetQueRen starts with request code 39. After the user
        // confirms, the order is confirmed against the chosen "canzhuoID".
        if (requestCode == 39 && resultCode == RESULT_OK)
        {
            Bundle bundle = data.getExtras();
            final String canzhuoID=bundle.getString("canzhuoID");
            String canzhuoName=bundle.getString("canzhuoName");
            final mAlert mDialog=new mAlert(OrderShow.this,getString(R.string.order_queren_canzhuo_tishi),true) {
                @Override
                public void onYes() {
                    goSetQueRen_(canzhuoID);
                }
            };
        }
    }


    /**
     * Binds each element of mListData to an order_show_list_item row. It reads the "gname",
     * "name", "num", "newnum", "jine", "heji" and "pic" keys.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(OrderShow.this).inflate(R.layout.order_show_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            JSONObject map = mListData.getJSONObject(position);
            String gname=map.getString("gname");
            String name=map.getString("name");
            // With UIYY equal to 2, "uygname" and "uyname" are used unless they are empty strings,
            // in which case the plain names are used. The row fonts are also switched.
            if(UIYY==2){
                gname=map.getString("uygname").equals("")?map.getString("gname"):map.getString("uygname");
                name=map.getString("uyname").equals("")?map.getString("name"):map.getString("uyname");
                FontManager.changeFonts((ViewGroup) holder.itemView,OrderShow.this);
            }
            holder.gname.setText(gname);
            holder.name.setText(name);


            String newNumStr="";
            // The colour is reset on every bind because holders are recycled. Without this, a row
            // that once had new items would stay red.
            holder.num.setTextColor(0xff333333);
            // Items with a positive "newnum" get a red suffix built from the double value. For
            // example, num "3" with newnum 2 displays "x3（+ x2.0）".
            if(map.getDoubleValue("newnum")>0){
                newNumStr="（+ x"+map.getDoubleValue("newnum")+"）";
                holder.num.setTextColor(Color.RED);
            }
            // The heji view shows the raw "jine" string. The stateTV view shows "heji" formatted
            // to two decimals, so 12.5 appears as "￥12.50".
            holder.heji.setText("￥"+map.getString("jine"));
            holder.num.setText("x"+map.getString("num")+newNumStr);
            holder.stateTV.setText("￥"+moneyFormat.format(map.getDoubleValue("heji")));
            String pic=map.getString("pic");
            imageLoader.displayImage(""+pic, holder.image,MyConfig.MyDisplayImageOptions(10));
        }
        @Override
        public int getItemCount() {
            // Returns 0 for a null or empty list, so the RecyclerView shows no rows before the
            // first fetch.
            if(mListData!=null&&mListData.size()>0){
                return mListData.size();
            }
            return 0;
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView name,num,gname,heji,stateTV;
            public ImageView image;
            public MyViewHolder(View v) {
                super(v);
                image=v.findViewById(R.id.picIMG);
                name=v.findViewById(R.id.nameTV);
                gname=v.findViewById(R.id.gnameTV);
                num=v.findViewById(R.id.numTV);
                stateTV=v.findViewById(R.id.stateTV);
                heji=v.findViewById(R.id.hejiTV);
            }
        }
    }

    /**
     * Opens OrderJieZhang with the order id and the paid and payable amounts from the last fetch.
     * This screen stays open, so onResume reloads the order afterwards.
     */
    private void jiezhangDialog(){
        Log.d("OrderShow",  "结账"+orderYiFu+"=="+orderYingFu+",check="+(orderYiFu == orderYingFu));
        Intent intent=new Intent(OrderShow.this,OrderJieZhang.class);
        intent.putExtra("orderID",OrderID);
        intent.putExtra("orderYiFu",orderYiFu);
        intent.putExtra("orderYingFu",orderYingFu);
        startActivity(intent);
    }
    /**
     * Sends the "NewCZState" broadcast. getInfo calls it when the order turns out not to exist.
     */
    private void sendRadio(){
        Intent intent=new Intent();
        intent.setAction("NewCZState");
        sendBroadcast(intent);
    }

    /**
     * Checks the "quxiao" permission, where a true result from MyUtils.checkQX means refuse. It
     * then asks for confirmation before goQuXiao.
     */
    private void setQuXiaoDialog(){
        if(MyUtils.checkQX(OrderShow.this,"quxiao")){
            ToastUtils.showToast(getString(R.string.not_permissions));
            return;
        }
        mAlert mDialog=new mAlert(OrderShow.this,getString(R.string.order_quxiao_tishi),true) {
            @Override
            public void onYes() {
                goQuXiao();
            }
        };
    }
    /**
     * Posts order_quxiao with the order and table ids behind a progress dialog. The dialog is
     * dismissed in both callbacks and in the catch block. A reply "state" of 2 counts as success:
     * the code toasts, broadcasts ORDERPOSTOK and reloads. Any other state shows the server's
     * "text".
     */
    private void goQuXiao()
    {
        progressDialog= mProgressDialog.show(OrderShow.this, getString(R.string.loading_text),getString(R.string.chuli_ing));
        try
        {
            HttpUitls mPost=new HttpUitls();
            mPost.Post(OrderShow.this,"go=order_quxiao&orderid="+OrderID+"&czid="+infoJson.getString("czid"));
            mPost.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String json)
                {
                    if(progressDialog!=null)progressDialog.dismiss();
                    Log.d("OrderShow","json="+json);
                    try {
                        JSONObject pJSON= JSON.parseObject(json);
                        if(pJSON.getInteger("state")==2){
                            ToastUtils.showToast(getString(R.string.order_quxiao_ok));
                            Intent intent=new Intent();
                            intent.setAction("ORDERPOSTOK");
                            OrderShow.this.sendBroadcast(intent);
                            getInfo();
                        }else{
                            ToastUtils.showToast(pJSON.getString("text"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void error(String err) {
                    if(progressDialog!=null)progressDialog.dismiss();
                    if(err.equals("permissions")){
                        String tishi=getString(R.string.not_permissions);
                        mAlert mDialog=new mAlert(OrderShow.this,tishi,false) {
                            @Override
                            public void onYes() {
                                finish();
                            }
                        };
                        return;
                    }
                    ToastUtils.showToast(""+err);
                }
            });

        } catch (Exception e)
        {
            if(progressDialog!=null){
                progressDialog.dismiss();
            }
            ToastUtils.showToast(getString(R.string.error));
        }
    }

    /**
     * Confirms the order after a "queren" permission check. When "czid" is "yy" and "dabao" is
     * "1", a table must be picked first in CanZhuoList, and onActivityResult continues the flow.
     * Otherwise the user confirms and newid "0" is sent.
     */
    private void goSetQueRen(){
        if(MyUtils.checkQX(OrderShow.this,"queren")){
            ToastUtils.showToast(getString(R.string.not_permissions));
            return;
        }
        String tishi=getString(R.string.order_queren_mall_tishi);

        if(infoJson.getString("czid").equals("yy")&&infoJson.getString("dabao").equals("1")){
            Intent intent=new Intent(this,CanZhuoList.class);
            startActivityForResult(intent,39);
            return;
        }

        mAlert mDialog=new mAlert(this,tishi,true) {
            @Override
            public void onYes() {
                goSetQueRen_("0");
            }
        };
    }
    /**
     * Asks for confirmation before goSetQuXiao_. The cancel button uses this path only when the
     * loaded state is "3".
     */
    private void goSetQuXiao(){
        mAlert mDialog=new mAlert(this,getString(R.string.order_quxiao_mall_tishi),true) {
            @Override
            public void onYes() {
                goSetQuXiao_();
            }
        };
    }
    /**
     * Posts orderQueRen with type yuyue and the given table id, which is "0" when no table was
     * picked. A "state" of 2 shows the success toast, and anything else shows the server's "text".
     * The order is reloaded in both cases.
     */
    private void goSetQueRen_(final String newid){
        HttpUitls mUitl=new HttpUitls();
        final String data="go=orderQueRen&addType=android&orderid="+OrderID+"&type=yuyue&newid="+newid;
        mUitl.Post(OrderShow.this,data);
        mUitl.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String json) {
                Log.e("Main",data+"=="+json);
                try{
                    JSONObject mJSON=JSON.parseObject(json);
                    if(mJSON.getIntValue("state")==2){
                        ToastUtils.showToast(getString(R.string.order_queren_mall_ok));
                    }else{
                        ToastUtils.showToast(mJSON.getString("text"));
                    }
                    mAdapter.notifyDataSetChanged();
                    getInfo();
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            @Override
            public void error(String err)
            {
                if(err.equals("permissions")){
                    String tishi=getString(R.string.not_permissions);
                    mAlert mDialog=new mAlert(OrderShow.this,tishi,false) {
                        @Override
                        public void onYes() {
                            finish();
                        }
                    };
                    return;
                }
                ToastUtils.showToast(err);
            }
        });
    }
    /**
     * Posts yuyue_quxiao for this order. A "state" of 2 shows the cancel-success toast, and
     * anything else shows the server's "text". getInfo then reloads the screen.
     */
    private void goSetQuXiao_(){
        HttpUitls mUitl=new HttpUitls();
        final String data="go=yuyue_quxiao&addType=android&orderid="+OrderID;
        mUitl.Post(OrderShow.this,data);
        mUitl.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String json) {
                Log.e("Main",data+"=="+json);
                JSONObject mJSON=JSON.parseObject(json);
                if(mJSON.getIntValue("state")==2){
                    ToastUtils.showToast(getString(R.string.order_quxiao_ok));
                }else{
                    ToastUtils.showToast(mJSON.getString("text"));
                }
                getInfo();
                mAdapter.notifyDataSetChanged();
            }
            @Override
            public void error(String err)
            {
                if(err.equals("permissions")){
                    String tishi=getString(R.string.not_permissions);
                    mAlert mDialog=new mAlert(OrderShow.this,tishi,false) {
                        @Override
                        public void onYes() {
                            finish();
                        }
                    };
                    return;
                }
                ToastUtils.showToast(err);
            }
        });
    }
}
