/*
 * Drives a landscape tablet screen that shows a grid of tables loaded from the server and also
 * takes scan-code payments. On resume it registers a broadcast receiver and requests home data,
 * and both outcomes of that request then load the table list through getData. Broadcasts and the
 * swipe gesture reload the list again, and tapping a table opens a screen that depends on the
 * table's state. A payment starts from the code field's Enter key or a camera scan and posts the
 * code with the amount. On a pending reply it keeps the returned order id in OrderID and starts a
 * one-second Timer whose ticks reach the UI thread through handler; each countdown ends in a
 * re-check, counted in payReCKNum. payEnd resets the shared payment fields once the payment ends.
 */
package com.dalbetix.waiterapp;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalbetix.Inc.BackService;
import com.dalbetix.Inc.FontManager;
import com.dalbetix.Inc.HttpUitls;
import com.dalbetix.Inc.MyUtils;
import com.dalbetix.Inc.ToastUtils;
import com.dalbetix.Inc.mAlert;
import com.dalbetix.Inc.mProgressDialog;

import java.net.URLEncoder;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

import zxing.activity.CaptureActivity;

////餐厅平板主界面
public class CanTingPad extends Activity {

    /**
     * codeET holds the payment code and jineET the amount; payEnd clears both after every finished
     * payment.
     */
    private EditText codeET,jineET;
    private RecyclerView listView;
    /**
     * Page number sent with each list request; it is set to 0 on create and on every swipe
     * refresh.
     */
    private int page;
    private TextView dbNumTV,dqrNumTV;
    private mProgressDialog progressDialog;
    /**
     * Rows shown by the grid; getData either replaces this reference or appends to it, and
     * MyAdapter reads the field on every call, so a replaced array is picked up after
     * notifyDataSetChanged.
     */
    private JSONArray mListData;
    private MyAdapter mAdapter;
    private AlertDialog orderListDialog;
    private Bitmap canzhuoYesIBitmap,canzhuoNoIBitmap;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout notDataView;
    public static boolean isStart = false;
    private boolean isShowInfoView;
    /**
     * Language code from MyUtils.setLanguage; 2 switches fonts and makes requests send yuyan=UG,
     * and any other value sends CN.
     */
    private int UIYY;
    private LinearLayout payErrLayout;
    private TextView payTimerTV,paystateTV;
    /**
     * Order id from a pending payment reply; getCheckPay and getClosePay send it, and payEnd sets
     * it back to null.
     */
    private String OrderID;
    private Timer timer;
    /**
     * Seconds left in the payment countdown; the timer lowers it once per tick, and goSaoMaPay and
     * getCheckPay set the starting value before each countdown.
     */
    private int payReCKTime=10;
    /**
     * Number of pending replies to the re-check query for the current payment; goSaoMaPay resets
     * it to 0, and a value of 3 stops further countdowns.
     */
    private int payReCKNum=0;

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // The layout draws behind the system bars and the status bar is made transparent, so the
        // content fills the whole screen.
        getWindow().getDecorView().setSystemUiVisibility( View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        //改变屏幕方向
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        //隐藏导航栏
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // From Android 11 the navigation bar is also hidden through the insets controller;
            // requireNonNull throws if the window has no controller.
            getWindow().setDecorFitsSystemWindows(false);
            Objects.requireNonNull(getWindow().getInsetsController()).hide(WindowInsets.Type.navigationBars());
        }
        //---------------读取语言设置------------------//
        UIYY = MyUtils.setLanguage(this);
        //------------------------------------------//
        //加载页面
        setContentView(R.layout.canting_land);
        // The font change runs after setContentView, because it walks the views that the layout
        // has just created.
        if(UIYY==2){
            FontManager.changeFonts((ViewGroup) this.getWindow().getDecorView(),this);
        }
        listView=findViewById(R.id.listView);
        codeET=findViewById(R.id.codeET);
        jineET=findViewById(R.id.jineET);
        payErrLayout=findViewById(R.id.errLayout);
        payTimerTV=findViewById(R.id.timerTV);
        paystateTV=findViewById(R.id.paystateTV);

        dqrNumTV=findViewById(R.id.dqrNumTV);
        dbNumTV=findViewById(R.id.dbNumTV);
        payErrLayout.setVisibility(View.GONE);

        notDataView=findViewById(R.id.notDataLayout);
        notDataView.setVisibility(View.GONE);
        SharedPreferences sharedPreferences = getSharedPreferences("SHARE_State", Context.MODE_PRIVATE); //私有数据
        String MallNum = sharedPreferences.getString("MallRowNum", "3");
        // The grid gets three more columns than the stored MallRowNum setting: the default "3"
        // gives 6 columns and a stored "4" gives 7; a non-numeric value makes parseInt throw.
        listView.setLayoutManager(new GridLayoutManager(this, Integer.parseInt(MallNum)+3));
        mListData =new JSONArray();
        mAdapter=new MyAdapter();
        listView.setAdapter(mAdapter);
        page=0;
        swipeRefreshLayout=findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#4DB6AC"));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull-to-refresh empties the grid at once and starts again from page 0, so
                // getData replaces the data rather than appending to it.
                mListData.clear();
                mAdapter.notifyDataSetChanged();
                page=0;
                getData();
            }
        });
        //add an return event
        codeET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                // Only an Enter key event triggers payment; an editor action without a KeyEvent
                // does nothing, and every path returns false.
                if(keyEvent!=null && keyEvent.getKeyCode()==KeyEvent.KEYCODE_ENTER){
                    String ZBarCode = codeET.getText().toString();
                    // Codes shorter than 15 characters are rejected with a toast, so a
                    // 14-character entry never reaches goSaoMaPay and an 18-character one does.
                    if(ZBarCode.length()<15){
                        ToastUtils.showToast(getString(R.string.pay_code_not));
                        return false;
                    }
                     goSaoMaPay(ZBarCode);
                }
                return false;
            }
        });
        // BackService is started on every create of this screen.
        startService(new Intent(this,BackService.class));
    }

    /*
    * 页面开始
    * */
    @Override
    protected void onResume() {
        super.onResume();
        // The refresh spinner is turned on through post, so the call runs after the view has been
        // laid out; getData's handlers turn it off again.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("NewCZState");//更改就餐或订单状态
        intentFilter.addAction("CZStateReloadData");//收银台更改消息
        intentFilter.addAction("ServerNewStateData");
        intentFilter.addAction("ORDERPOSTOK");
        // On Android 13 and later a runtime-registered receiver needs an explicit export flag, so
        // RECEIVER_EXPORTED is passed there and the plain overload is used below.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mRefreshBroadcastReceiver, intentFilter,Context.RECEIVER_EXPORTED);
        }else{
            registerReceiver(mRefreshBroadcastReceiver, intentFilter);
        }
        // Registration comes before the home request, so a reload broadcast that arrives while the
        // first list is loading still triggers getData.
        getHomeInfo();
    }

    private void getHomeInfo(){
        try{
            // Device description joined with "||", for example manufacturer||model||sdk||release,
            // URL-encoded before it is appended as xh.
            String infoStr=Build.MANUFACTURER+"||"+ Build.MODEL+"||"+Build.VERSION.SDK+"||"+Build.VERSION.RELEASE;


            HttpUitls httpUitls=new HttpUitls();
            httpUitls.Post(this,"go=home_data&yuyan="+(UIYY==2?"UG":"CN")+"&ver="+MyUtils.getVersion(CanTingPad.this)+"&xh="+ URLEncoder.encode(infoStr));
            httpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String result) {
                    try{
                        JSONObject jsonObject=JSON.parseObject(result);

                        // Each of the three values is written with its own commit, so every key is
                        // saved before the next line runs. If parsing or writing throws, the
                        // exception is only printed and this handler does not request the table
                        // list.
                        SharedPreferences preferences= getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS);
                        preferences.edit().putString("UserQXList",jsonObject.getString("qx")).commit();
                        preferences.edit().putString("UserName",jsonObject.getString("uname")).commit();
                        preferences.edit().putString("UserImage",jsonObject.getString("image")).commit();
                        // The table list is requested after the home data is stored; a failed
                        // home request loads it from error().
                        getData();

                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void error(String result) {
                    // A failed home request still shows its message and then loads the table list.
                    ToastUtils.showToast(result);
                    getData();
                }
            });

        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        try {
            // unregisterReceiver throws if the receiver is not registered; the catch keeps onPause
            // from failing and still reaches super.onPause.
            unregisterReceiver(mRefreshBroadcastReceiver);
            Log.e("TAG", "--页面已暂停---");
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();
    }

    @Override
    public void onDestroy() {
        // Cancelling the payment timer here stops further ticks from posting messages after the
        // screen is destroyed.
        if(timer!=null)timer.cancel();
        super.onDestroy();
    }

    ///管理页面
    public void goAdmin(View view){
        Intent intent=new Intent(this, MyWeb.class);
        intent.putExtra("URL","https://web.shop.example/pcweb.php");
        startActivity(intent);
    }

    //打开待确认订单页面
    public void goDaiQueRen(View view){
        startActivity(new Intent(this, OrderQueRen.class));
    }
    public void goDaBao(View view){
        // The takeaway entry reuses the table order screen and passes the literal "db" as
        // canzhuoID, with the takeaway string as its name.
        Intent intent=new Intent(this, CanZhuoOrder.class);
        intent.putExtra("canzhuoID","db");
        intent.putExtra("canzhuoName",getString(R.string.dabao_daizou));
        startActivity(intent);
    }
    //返回上级菜单
    public void goFanHui(View view){ finish(); }
    //跳转到订单信息
    public void goOrderList(View view){startActivity(new Intent(this, OrderList.class)); }
    //跳转到界面设置
    public void goSetting(View view){ startActivity(new Intent(this, Setting.class));}
    //跳转到商城管理
    public void goShopMall(View view){
    }

    public void showOrderListDialog(String s, String s1){
    }

    /**
     * Without camera permission it asks for it with request code 11003, shows a toast and returns
     * without starting the scanner; with permission it opens CaptureActivity under request code
     * 11002.
     */
    public void goSaoMa(View view){

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA},11003);
            ToastUtils.showToast("请打开相机权限！");
            return;
        }
        Intent intent=new Intent(this, CaptureActivity.class);
        startActivityForResult(intent,11002);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan started by goSaoMa is handled; the result is read from the
        // "qr_scan_result" extra. Unlike the Enter key path, no 15-character minimum is applied
        // before paying.
        if (requestCode == 11002 && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            String scanResult = bundle.getString("qr_scan_result");
            codeET.setText(scanResult);
            goSaoMaPay(scanResult);
        }
    }

    /**
     * Registered in onResume and removed in onPause, so it only reloads while the screen is in the
     * foreground.
     */
    private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // getAction is dereferenced without a null check, so only broadcasts that carry one of
            // the filtered actions are expected here.
            String action = intent.getAction();
            Log.e("main", "---" + action);
            // These three registered actions reload the tables; ServerNewStateData is only logged.
            if (action.equals("CZStateReloadData") || action.equals("ORDERPOSTOK") || action.equals("NewCZState")) {
                Log.e("main", "---" + action);
                getData();
            }
        }
    };
    //---------------------获取就餐列表数据-----------------------//

    private void getData(){

        // Requests the table list for the current page. A response shorter than 2 characters, or
        // null, is treated as an error; the literal text "null" means no tables; anything else is
        // parsed for two badge counts and the list.
        HttpUitls httpUitls=new HttpUitls();
        httpUitls.Post(this,"go=mycanzhuo&laizi=pad&page="+page+"&yuyan="+(UIYY==2?"UG":"CN"));
        httpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String result) {
                if(result==null ||result.length()<2){
                    Toast.makeText(CanTingPad.this,getString(R.string.error),Toast.LENGTH_SHORT).show();
                    mAdapter.notifyDataSetChanged();
                    if (swipeRefreshLayout != null
                            && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    return;
                }
                // The "null" answer empties the grid only on page 0, so later pages keep what was
                // already loaded while the empty view and a no-data toast are shown.
                if(result.equals("null")){
                    if(page==0){
                        mListData.clear();
                    }
                    mAdapter.notifyDataSetChanged();
                    if (swipeRefreshLayout != null
                            && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    notDataView.setVisibility(View.VISIBLE);
                    Toast.makeText(CanTingPad.this,getString(R.string.not_data),Toast.LENGTH_SHORT).show();
                    return;
                }
                // Any real response hides the empty view again before parsing, so it stays hidden
                // even if parsing then fails.
                notDataView.setVisibility(View.GONE);
                try {

                    JSONObject jsonObject= JSON.parseObject(result);
                    JSONObject dabao=jsonObject.getJSONObject("dabao");
                    JSONObject queren=jsonObject.getJSONObject("queren");
                    // Each badge is hidden at 0 and shown otherwise, for example dabao.num of 3
                    // shows "3" on the takeaway badge; a missing dabao or queren object throws and
                    // ends in the catch below.
                    int dbI=dabao.getIntValue("num");
                    if(dbI>0){
                        dbNumTV.setVisibility(View.VISIBLE);
                    }else{
                        dbNumTV.setVisibility(View.GONE);
                    }
                    dbNumTV.setText(""+dbI);
                    int dqrI=queren.getIntValue("num");
                    if(dqrI>0){
                        dqrNumTV.setVisibility(View.VISIBLE);
                    }else{
                        dqrNumTV.setVisibility(View.GONE);
                    }
                    dqrNumTV.setText(""+dqrI);


                    JSONArray array=jsonObject.getJSONArray("list");
                    // Page 0 or an empty grid replaces the data with the new array, or with an
                    // empty array when "list" is missing; other pages append each element to the
                    // end.
                    if(mListData.size()==0 || page==0){

                        mListData=array!=null?array:new JSONArray();
                        mAdapter.notifyDataSetChanged();//刷新适配器数据
                    }else{
                        // Appending reads array.size(), so a response without "list" on a later
                        // page throws and ends in the catch.
                        for(int i = 0; i< array.size(); i++){
                            mListData.add((JSONObject) array.get(i));
                        }
                        mAdapter.notifyDataSetChanged();//刷新适配器数据
                    }
                    if (swipeRefreshLayout != null
                            && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }catch (Exception e){
                    if (swipeRefreshLayout != null
                            && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    mAdapter.notifyDataSetChanged();
                    Toast.makeText(CanTingPad.this,getString(R.string.error),Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }

            }

            @Override
            public void error(String result) {
                if (swipeRefreshLayout != null
                        && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                Toast.makeText(CanTingPad.this,result,Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * Binds mListData to table cells; the item count equals the data size and is 0 when the data
     * is null or empty.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder>{

        private static final int TYPE_NORMAL  = 0;//item的类型一般item
        private static final int TYPE_FOOT  = 1;//item的类型是页脚
        /*
         * 得到item类型的方法，根据item位置返回不同的类型
         */
        @Override
        public int getItemViewType(int position) {
            // Positions at or past the data size would use the footer layout, and every other
            // position a table cell.
            if(position >= mListData.size()){
                return TYPE_FOOT;
            }
            return TYPE_NORMAL;
        }
        /*
         * 返回数据集合的长度
         */
        @Override
        public int getItemCount() {
            if( mListData != null && mListData.size() > 0){
                return mListData.size();
            }else{
                return 0;
            }

        }
        /**
         *   依据不同类型加载不同的布局文件
         */
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == TYPE_FOOT){
                return new MyViewHolder(LayoutInflater.from(CanTingPad.this).inflate(R.layout.load_more,parent,false));
            }
            return new MyViewHolder(LayoutInflater.from(CanTingPad.this).inflate(R.layout.canzhuo_land_item,parent,false));
        }
        /**
         * 根据item的类型绑定数据
         */
        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            if(holder.getItemViewType() == TYPE_FOOT){ //如果是最后一项，就啥也不做

            }else if(holder.getItemViewType() == TYPE_NORMAL){//如果是普通项 插入数据
                // The item is captured at bind time, so the click listener below acts on the row
                // as it was when bound.
                JSONObject item=mListData.getJSONObject(position);

                holder.name.setText(item.getString("name"));
                // The amount is shown exactly as the server sent it, after the ￥ sign.
                holder.jine.setText("￥"+item.getString("jine"));
                // jiage equal to 1 shows the guibin marker; getInteger returns an Integer, so a
                // missing jiage fails on unboxing.
                if (item.getInteger("jiage") == 1) {
                    holder.guibin.setVisibility(View.VISIBLE);
                } else {
                    holder.guibin.setVisibility(View.GONE);
                }
                // state is read as a double, so 2 and "2" both match; these rows get the tinted
                // background and the occupied-table click behaviour below.
                if(item.getDoubleValue("state")==2){
                    holder.mLayout.setBackgroundColor(0xFFC8D9D3);
                }else{
                    holder.mLayout.setBackgroundColor(Color.WHITE);
                }
                holder.mLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // For an occupied table, num "1" opens that single order in OrderShow by
                        // orderid, and any other num opens the table's order list; a table in any
                        // other state opens DianCanPad to order for it.
                        if(item.getDoubleValue("state")==2){
                            if(item.getString("num").equals("1")){
                                Intent intent=new Intent(CanTingPad.this, OrderShow.class);
                                intent.putExtra("orderID",item.getString("orderid"));
                                startActivity(intent);
                            }else{
                                Intent intent=new Intent(CanTingPad.this, CanZhuoOrder.class);
                                intent.putExtra("canzhuoID",item.getString("id"));
                                intent.putExtra("canzhuoName",item.getString("name"));
                                startActivity(intent);
                            }
                        }else{
                            Intent intent=new Intent(CanTingPad.this, DianCanPad.class);
                            intent.putExtra("canzhuoID",item.getString("id"));
                            intent.putExtra("canzhuoName",item.getString("name"));

                            startActivity(intent);
                        }

                    }
                });
            }
        }
        class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView name,jine,guibin;
            public ImageView image;
            public LinearLayout mLayout;
            public MyViewHolder (View view){
                super(view);
                // image is looked up but not set by onBindViewHolder; every lookup in the footer
                // layout depends on its view ids.
                image=view.findViewById(R.id.picIMG);
                name=view.findViewById(R.id.nameTV);
                jine=view.findViewById(R.id.jineTV);
                guibin=view.findViewById(R.id.guibin1);
                mLayout=view.findViewById(R.id.mLayout);
            }
        }

    }

    //---------------支付结束，重置收款界面-------------------//

    private void payEnd(){

        // Ends a payment on any outcome: hides the pending panel, drops OrderID and empties the
        // code and amount fields so the next payment starts clean.
        if(payErrLayout!=null){
            payErrLayout.setVisibility(View.GONE);
        }
        OrderID=null;
        codeET.setText("");
        jineET.setText("");

    }

    private void goSaoMaPay(String code){
        // A true result from MyUtils.checkQX for kj_shoukuan stops the payment here with the
        // no-permission toast.
        if(MyUtils.checkQX(this,"kj_shoukuan")){
            ToastUtils.showToast(getString(R.string.not_permissions));
            return;
        }
        double jine=0.00;
        // An empty or non-numeric amount leaves jine at 0 and is rejected below, as is a negative
        // one; for example "12.5" passes as 12.5 and "abc" shows the amount error.
        String jineStr=jineET.getText().toString();
        try{
            jine=Double.parseDouble(jineStr);
        }catch (Exception e){
            e.printStackTrace();
        }
        if(jine<=0){
            ToastUtils.showToast(getString(R.string.shoukuan_money_err));
            return;
        }
        progressDialog=mProgressDialog.show(this,getString(R.string.loading_text),getString(R.string.pay_ing));
        try{
            HttpUitls httpUitls=new HttpUitls();
            // The amount is appended as a double, so an entry of "20" is sent as 20.0.
            httpUitls.Post(this,"go=kj_shoukuan&code="+URLEncoder.encode(code)+"&jine="+jine);
            httpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String result) {

                    if(progressDialog!=null)progressDialog.dismiss();
                    Log.e("order show ",  "=="+result);
                    try{
                        JSONObject jsonObject=JSON.parseObject(result);
                        // The reply state chooses the path: 2 means paid, 11 means pending and
                        // starts the countdown, and any other value shows the server text and
                        // resets the form.
                        int state=jsonObject.getIntValue("state");
                        if(state==2){
                            ToastUtils.showToast(getString(R.string.pay_ok));
                            payEnd();
                            return;
                        }else if(state==11){
                            if(payErrLayout!=null){
                                payErrLayout.setVisibility(View.VISIBLE);
                            }
                            if(payTimerTV!=null){
                                payTimerTV.setText(String.format(getString(R.string.saoma_pay_err_retime),"10"));
                            }
                            // The pending order id is kept so that the re-check and close requests
                            // can name the same order.
                            OrderID=jsonObject.getString("orderid");
                            if(paystateTV!=null){
                                paystateTV.setText(getString(R.string.saoma_pay_err_text));
                            }
                            // Reset before starting, because an earlier countdown may have left
                            // the value at 20 and an earlier payment its three re-checks.
                            payReCKTime=10;
                            payReCKNum=0;
                            timerStatr();
                        }else{
                            // The alert's onYes override is empty, so confirming it does nothing
                            // more; the form is reset right after it is created.
                            new mAlert(CanTingPad.this,jsonObject.getString("text"),false){
                                public void onYes() {  }
                            };
                            payEnd();
                            ToastUtils.showToast(""+jsonObject.getString("text"));
                        }
                    }catch (Exception e){
                        ToastUtils.showToast(getString(R.string.error));
                        e.printStackTrace();
                    }
                }

                @Override
                public void error(String result) {
                    if(progressDialog!=null)progressDialog.dismiss();
                    if(result!=null){
                        // A "permissions" error shows an alert whose onYes closes this screen; any
                        // other error, including null, is only shown as a toast.
                        if(result.equals("permissions")){
                            String text=getString(R.string.not_permissions);
                            new mAlert(CanTingPad.this,text,false){
                                public void onYes() {
                                    finish();
                                }
                            };
                            return;
                        }
                    }
                    ToastUtils.showToast(""+result);
                }
            });
        }catch (Exception e){
            if(progressDialog!=null){progressDialog.dismiss();}
            ToastUtils.showToast(getString(R.string.error));
        }
    }

    /**
     * ---------------开始计时创建--------------
     */
    private void timerStatr(){

        // A countdown still running (a second pending payment) is stopped before the new one.
        if(timer!=null)timer.cancel();
        // Starts a fresh countdown: the first tick comes after one second, then one tick per
        // second on the Timer's own thread, so UI work is handed to handler. Starting from 10,
        // ticks 1 to 9 post message 1 showing 9 down to 1, and tick 10 reaches 0 and posts message
        // 2.
        timer=new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Once three pending re-checks of this payment have been counted, the countdown
                // stops at its first tick with message 3 and sends no further query.
                if(payReCKNum>=3){
                    handler.sendEmptyMessage(3);
                    timer.cancel();
                    return;
                }
                // Reaching 0 stores 20 in payReCKTime and cancels the timer after posting message
                // 2, so each countdown triggers only one re-check.
                payReCKTime-=1;
                if(payReCKTime<=0){
                    payReCKTime=20;
                    handler.sendEmptyMessage(2);//计时结束
                    timer.cancel();
                    return;
                }
                handler.sendEmptyMessage(1);
            }
        },1000,1000);
    }

    /**
     * 计时器
     */
    Handler handler=new Handler(){
        // Runs on the thread that created the activity, because the no-argument Handler binds to
        // that thread's Looper; this lets the timer's messages update views. Message 1 shows the
        // seconds left, message 2 shows the re-check text and queries the payment, and message 3
        // needs no action.
        @Override
        public void handleMessage(Message msg) {
            if(msg.what==1){//timer
                payTimerTV.setText(String.format(getString(R.string.saoma_pay_err_retime),""+payReCKTime));
            }
            if( msg.what==2){
                payTimerTV.setText(getString(R.string.saoma_pay_err_retext));
                getCheckPay();
            }
            if(msg.what==3){

            }
            super.handleMessage(msg);

        }
    };

    //---------------------再次查询支付结果-----------------------//

    private void getCheckPay(){
        // Re-queries the pending order by OrderID. State 2 finishes the payment, 12 or 13 means it
        // is still pending, any other state shows the server text and resets the form, and an
        // unreadable reply restarts a 10-second countdown.
        progressDialog=mProgressDialog.show(this,getString(R.string.loading_text),getString(R.string.caxun_ing));

        try{
            HttpUitls httpUitls=new HttpUitls();
            httpUitls.Post(this,"go=saomashoukuanCheCK&orderid="+OrderID);
            httpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String result) {
                    if(progressDialog!=null)progressDialog.dismiss();
                    try{

                        JSONObject jsonObject=JSON.parseObject(result);

                        int state=jsonObject.getIntValue("state");
                        if(state==2){
                            ToastUtils.showToast(getString(R.string.pay_ok));
                            payEnd();
                            return;
                        }else if(state==12||state==13){//订单正在执行
                            // A still-pending reply sets the next countdown to 15 seconds, which
                            // the next timerStatr starts from: 14 down to 1 on screen, then the
                            // next query on the fifteenth tick.
                            payErrLayout.setVisibility(View.VISIBLE);
                            payReCKTime=15;
                            payTimerTV.setText(String.format(getString(R.string.saoma_pay_err_retime),"15"));
                            // With the reset in goSaoMaPay, the first, second and third pending
                            // re-check replies bring the count to 1, 2 and 3; at 3, no countdown
                            // is started and confirming the alert sends the close request instead.
                            payReCKNum++;
                            if(payReCKNum>=3){
                                String text=getString(R.string.pay_n_error);
                                new mAlert(CanTingPad.this,text,false){
                                    public void onYes() {
                                        getClosePay();
                                    }
                                };
                                return;
                            }
                            paystateTV.setText(getString(R.string.saoma_pay_err_text));
                            String text=jsonObject.getString("text");
                            // Below three pending replies, the next countdown only starts when the
                            // alert's onYes restarts the timer.
                            new mAlert(CanTingPad.this,text,false){
                                public void onYes() {
                                    timerStatr();
                                }
                            };
                            return;
                        }else{
                            String text=jsonObject.getString("text");
                            new mAlert(CanTingPad.this,text,false){
                                public void onYes() {
                                    if(progressDialog!=null)progressDialog.dismiss();
                                }
                            };
                        }
                        // Reached only by the non-pending, non-paid branch; the alert is created
                        // first, then the form is reset and the server text is also toasted.
                        payEnd();
                        ToastUtils.showToast(""+jsonObject.getString("text"));
                    }catch (Exception e){

                        // An unreadable reply is treated as still pending: the countdown restarts
                        // from 10 with payReCKNum unchanged.
                        payReCKTime=10;
                        timerStatr();

                        e.printStackTrace();
                    }
                }

                @Override
                public void error(String result) {
                    if(progressDialog!=null)progressDialog.dismiss();
                    // result is dereferenced without a null check here, unlike the error handler
                    // in goSaoMaPay.
                    if(result.equals("permissions")){
                        String text=getString(R.string.not_permissions);
                        new mAlert(CanTingPad.this,text,false){
                            public void onYes() {
                                finish();
                            }
                        };
                    }else{
                        ToastUtils.showToast(""+result);
                    }
                }
            });
        }catch (Exception e){
            // If building or sending the query throws, the countdown restarts from 10 and the
            // error toast is shown.
            payReCKTime=10;
            timerStatr();
            if(progressDialog!=null){progressDialog.dismiss();}
            ToastUtils.showToast(getString(R.string.error));
        }
    }

    //---------------手动关闭支付-------------------//

    private void getClosePay(){
        // Asks the server to close the pending order by OrderID; success and error both end in
        // payEnd, so the form is reset whatever the server answers.
        try{
            HttpUitls httpUitls=new HttpUitls();
            httpUitls.Post(this,"go=saomashoukuanClose&orderid="+OrderID);
            httpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String result) {
                    if(progressDialog!=null)progressDialog.dismiss();
                    Log.e("order show ",  "=="+result);
                    payEnd();
                }

                @Override
                public void error(String result) {
                    if(progressDialog!=null)progressDialog.dismiss();
                    ToastUtils.showToast(""+result);
                    payEnd();
                }
            });
        }catch (Exception e){
            if(progressDialog!=null){progressDialog.dismiss();}
            ToastUtils.showToast(getString(R.string.error));
        }
    }


}
