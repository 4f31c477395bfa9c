/*
 * Lists the orders the server returns for the canzhuoID passed in the intent, and lets the user
 * pay, merge or cancel them. getMallList posts go=canzhuoorderlist and fills mListData, which
 * MyAdapter renders as one card per order, each with a nested mallListAdapter for that order's
 * "mall" array. Swipe refresh, NewCZState or CZStateReloadData broadcasts, a merge and each pay_ok
 * path all call getMallList again. jiezhangDialog builds the payment dialog for one row and stores
 * its order id in payingOrderID, which every payment request reads. A scanned-code payment that
 * comes back pending is rechecked by timerStatr, whose background ticks reach the UI through
 * handler.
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
import com.dalbetix.Inc.MyUtils;
import com.dalbetix.Inc.ToastUtils;
import com.dalbetix.Inc.mAlert;
import com.dalbetix.Inc.mProgressDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Timer;
import java.util.TimerTask;

import zxing.activity.CaptureActivity;

/**
 * Expects a non-empty "canzhuoID" extra and an optional "canzhuoName" extra; without the first it
 * finishes at once. The shared fields below are filled in stages: the list fields in onCreate, and
 * the payment fields each time jiezhangDialog opens.
 */
public class CanZhuoOrderDialogOLD extends Activity {
    /**
     * canzhuoID and canzhuoName come from the intent and are passed on to DianCan unchanged.
     * payingOrderID is set by jiezhangDialog and read by goJieZhang, goSaoMaPay, getCheckPay and
     * getClosePay. getType is sent as the state parameter and is set only to "" in this class.
     */
    private String canzhuoID,canzhuoName,payingOrderID,getType;
    /**
     * page is sent as the page parameter and is only ever set to 0 here. UIYY holds what
     * MyUtils.setLanguage returns; a value of 2 makes every inflated view go through
     * FontManager.changeFonts.
     */
    private int page,UIYY;
    /**
     * Shared by goJieZhang, goSaoMaPay, getCheckPay and getClosePay; each of them dismisses
     * whatever dialog this field holds at that moment, so a newer show replaces the one an older
     * callback would close. goQuXiao uses its own local dialog instead.
     */
    private mProgressDialog progressDialog;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * hejiTV belongs to the activity layout; paystateTV and payTimerTV, like payingLayout and
     * payErrLayout, are looked up in the payment dialog that jiezhangDialog built last, so the
     * scan-payment callbacks depend on that dialog having been opened first.
     */
    private TextView hejiTV,paystateTV,payTimerTV;
    private LinearLayout notDataView,payingLayout,payErrLayout;
    private RecyclerView mRecyclerView;
    private MyAdapter mAdapter;
    /**
     * Holds the order objects that MyAdapter reads on each bind; a page-0 load replaces the whole
     * array with the server's "list", and goQuXiao removes single entries from it.
     */
    private JSONArray mListData;
    private Button jiaBtn;
    private DecimalFormat moneyFormat;
    private ImageLoader imageLoader;
    /**
     * The dialog most recently built by the jiezhangDialog method (the field and the method share
     * a name); the scan-payment paths dismiss it by this reference, not through a parameter.
     */
    private AlertDialog jiezhangDialog;
    /**
     * Set before a merge request and read by the next successful list load, which clears it.
     */
    private boolean isHeBing;
    /**
     * Scanned or typed payment code field of the current payment dialog; onActivityResult writes
     * into it, so it is only valid after jiezhangDialog has run.
     */
    private EditText codeET;
    /**
     * Seconds left before the next payment check; timerStatr lowers it by one per tick, and
     * goSaoMaPay, getCheckPay and the timer itself reset it to 10, 15 or 20.
     */
    private int payReCKTime = 10;
    /**
     * Only one countdown runs at a time: timerStatr cancels the Timer held here before replacing
     * it, and onDestroy cancels it as well.
     */
    private Timer timer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The extras are checked before anything else is set up; when they fail, finish() is
        // called but onCreate still returns normally, leaving every view field null and the
        // receiver unregistered.
        if (getIntent().getExtras()==null || getIntent().getExtras().getString("canzhuoID")==null || getIntent().getExtras().getString("canzhuoID").equals("")){
            ToastUtils.showToast(getString(R.string.data_err));
            finish();
        }else {
            canzhuoID = getIntent().getExtras().getString("canzhuoID");
            canzhuoName = getIntent().getExtras().getString("canzhuoName");
            // Lets the layout extend under a transparent status bar while keeping the stable
            // layout insets.
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);//其实就是Color中的0

            // NewCZState and CZStateReloadData both cause a reload in onReceive.
            IntentFilter filter = new IntentFilter();
            filter.addAction("NewCZState");
            filter.addAction("CZStateReloadData");
            // Registered before any view exists, so a broadcast can arrive only after onCreate
            // returns on the main thread; onDestroy pairs this with unregisterReceiver.
            registerReceiver(mRefreshBroadcastReceiver, filter);
            UIYY = MyUtils.setLanguage(this);
            // Two-decimal formatter reused for amounts; for example 8 is shown as "8.00" and
            // 31.456 as "31.46".
            moneyFormat = new DecimalFormat("0.00");
            setContentView(R.layout.canzhuo_order_list);
            // FontManager.changeFonts is applied once to the whole window here, and again to each
            // row and dialog view that is inflated later, since those are not part of this tree
            // yet.
            if (UIYY == 2){
                FontManager.changeFonts((ViewGroup) this.getWindow().getDecorView(), this);
            }
            // Configures the ImageLoader singleton with MyConfig.setImageLoader on every creation
            // of this activity before the row adapters use it.
            ImageLoader.getInstance().init(MyConfig.setImageLoader(this));
            imageLoader = ImageLoader.getInstance();
            mRecyclerView = findViewById(R.id.listView);
            jiaBtn = findViewById(R.id.jiaBtn);
            hejiTV = findViewById(R.id.hejiTV);
            notDataView = findViewById(R.id.notDataLayout);
            // Hidden until a load reports no data; a successful load with state other than 0 hides
            // it again.
            notDataView.setVisibility(View.GONE);
            Button jiezhangBtn = findViewById(R.id.jiezhangBtn);

            mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
            mListData = new JSONArray();
            mAdapter = new MyAdapter();
            mRecyclerView.setAdapter(mAdapter);
            // Initial request state: first page, empty state filter and no merge pending.
            page = 0;
            getType = "";
            isHeBing = false;
            //刷新时，指示器旋转后变化的颜色
            swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
            swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#4DB6AC"));
            //设置手动刷新监听
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // The list is emptied and redrawn before the request goes out, so old rows do
                    // not stay on screen while the reload runs.
                    if (mListData!=null){
                        mListData.clear();
                    }
                    if (mAdapter!=null){
                        mAdapter.notifyDataSetChanged();
                    }
                    page = 0;
                    getMallList();
                }
            });

            // This bottom button does not open a payment dialog directly: after the confirm it
            // merges the orders and lets the reload open the dialog for the first row.
            jiezhangBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String hebingTip = getString(R.string.order_hebing_tishi);
                    new mAlert(CanZhuoOrderDialogOLD.this,hebingTip,true){
                        @Override
                        public void onYes() {
                            // The list load after the merge opens the payment dialog for the
                            // first order and sets isHeBing back to false.
                            isHeBing = true;
                            orderHeBing();
                        }
                    };
                }
            });

            // Opens DianCan with the same two extras and finishes this activity, so this list is
            // not left in the back stack behind it.
            jiaBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent gotoDianCan = new Intent(CanZhuoOrderDialogOLD.this, DianCan.class);
                    gotoDianCan.putExtra("canzhuoID",canzhuoID);
                    gotoDianCan.putExtra("canzhuoName",canzhuoName);
                    startActivity(gotoDianCan);
                    finish();
                }
            });
            getMallList();
        }
    }

    /**
     * Same navigation as jiaBtn, exposed as a public method taking a View so a layout onClick
     * attribute can call it.
     */
    public void goDianCan(View v) {
        Intent gotoDianCan = new Intent(CanZhuoOrderDialogOLD.this, DianCan.class);
        gotoDianCan.putExtra("canzhuoID",canzhuoID);
        gotoDianCan.putExtra("canzhuoName",canzhuoName);
        startActivity(gotoDianCan);
        finish();
    }

    @Override
    public void onDestroy() {
        // Stops the countdown first so no more ticks post messages to handler once the activity is
        // gone.
        if (timer!=null)timer.cancel();
        // 撤销广播接收器
        try {
            unregisterReceiver(mRefreshBroadcastReceiver);
        }catch (Exception ignored){}
        super.onDestroy();
    }

    //接收广播重新刷新列表
    private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent intent) {
            String action = intent.getAction();
            Log.e("main", "---"+action);
            if(action.equals("NewCZState") || action.equals("CZStateReloadData")){
                Log.e("main", "---"+action);
                // Reload from the first page whenever a NewCZState or CZStateReloadData broadcast
                // arrives, including those this activity sends itself through sendRadio.
                page = 0;
                getMallList();
            }
        }
    };

    /**
     * Requests the orders for canzhuoID and applies the reply on the listener callbacks. Values
     * are concatenated without URL encoding; with getType "", page 0 and canzhuoID "7" the body is
     * "go=canzhuoorderlist&state=&page=0&czid=7".
     */
    private void getMallList() {
        HttpUitls HttpPost = new HttpUitls();
        String data = "go=canzhuoorderlist&state=" + getType + "&page=" + page + "&czid=" + canzhuoID;
        HttpPost.Post(CanZhuoOrderDialogOLD.this, data);
        HttpPost.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String rText) {
                Log.e("Main", data+"=="+rText);
                // A null reply or one shorter than two characters counts as an error; the literal
                // text "null" means no orders, which clears the list on page 0 and shows the empty
                // view.
                if (rText!=null && rText.length()>=2){
                    if (rText.equals("null")){
                        if (page==0) mListData.clear();
                        mAdapter.notifyDataSetChanged();
                        if (swipeRefreshLayout!=null && swipeRefreshLayout.isRefreshing()){
                            swipeRefreshLayout.setRefreshing(false);//刷新成功，取消刷新动画。
                        }
                        Toast.makeText(CanZhuoOrderDialogOLD.this,getString(R.string.not_data),Toast.LENGTH_SHORT).show();
                        notDataView.setVisibility(View.VISIBLE);
                    }else {
                        try {
                            // The order total comes from "jine" and is written before the state is
                            // checked, so hejiTV updates even when the reply reports no data; a
                            // reply of 12.5 shows as "12.50".
                            DecimalFormat JineDF = new DecimalFormat("0.00");
                            JSONObject textOBJ = JSONObject.parseObject(rText);
                            hejiTV.setText(JineDF.format(textOBJ.getDoubleValue("jine")));
                            JSONArray dataList = textOBJ.getJSONArray("list");
                            // A state of 0 shows not_data and the empty view but leaves mListData
                            // as it was.
                            if (textOBJ.getIntValue("state")==0){
                                ToastUtils.showToast(getString(R.string.not_data));
                                notDataView.setVisibility(View.VISIBLE);
                            }else {
                                notDataView.setVisibility(View.GONE);
                                // Page 0 or an empty list replaces mListData with the server array
                                // itself; otherwise each element is cast to JSONObject and
                                // appended. Because page is never raised above 0 here, the replace
                                // branch is the one taken.
                                if (mListData==null || mListData.size()==0 || page==0){
                                    mListData = dataList;
                                    mAdapter.notifyDataSetChanged();
                                }else {
                                    for (int i=0;i<dataList.size();i++){
                                        mListData.add((JSONObject)dataList.get(i));
                                    }
                                    mAdapter.notifyDataSetChanged();
                                }
                                // The flag is cleared before the dialog opens, so a later reload
                                // from a broadcast or refresh does not open a second payment
                                // dialog.
                                if (isHeBing){
                                    isHeBing = false;
                                    jiezhangDialog(0);
                                }
                                if (swipeRefreshLayout!=null && swipeRefreshLayout.isRefreshing()){
                                    swipeRefreshLayout.setRefreshing(false);//刷新成功，取消刷新动画。
                                }
                            }
                        }catch (Exception e){
                            if (swipeRefreshLayout!=null && swipeRefreshLayout.isRefreshing()){
                                swipeRefreshLayout.setRefreshing(false);//刷新失败，取消刷新动画。
                            }
                            mAdapter.notifyDataSetChanged();
                            Toast.makeText(CanZhuoOrderDialogOLD.this,getString(R.string.error),Toast.LENGTH_SHORT).show();
                            e.printStackTrace();
                        }
                    }
                }else {
                    Toast.makeText(CanZhuoOrderDialogOLD.this,getString(R.string.error),Toast.LENGTH_SHORT).show();
                    mAdapter.notifyDataSetChanged();
                    if (swipeRefreshLayout!=null && swipeRefreshLayout.isRefreshing()){
                        swipeRefreshLayout.setRefreshing(false);//刷新失败，取消刷新动画。
                    }
                }
            }

            @Override
            public void error(String ex) {
                if (swipeRefreshLayout!=null && swipeRefreshLayout.isRefreshing()){
                    swipeRefreshLayout.setRefreshing(false);//刷新失败，取消刷新动画。
                }
                Toast.makeText(CanZhuoOrderDialogOLD.this,ex,Toast.LENGTH_SHORT).show();
            }
        });

    }

    /**
     * One card per order in mListData; each card hosts its own nested list of lines and the show,
     * cancel and pay buttons for that order.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        private static final int TYPE_NORMAL = 0;
        private static final int TYPE_FOOT = 1;

        @Override
        public int getItemViewType(int position) {
            if (position >= mListData.size()) {
                return TYPE_FOOT;
            }
            return TYPE_NORMAL;
        }

        @Override
        public int getItemCount() {
            // Returns 0 for a null or empty list, so the adapter can be attached in onCreate
            // before the first load arrives.
            if (mListData != null && mListData.size() > 0){
                return mListData.size();
            }else {
                return 0;
            }

        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_FOOT) {
                return new MyViewHolder(LayoutInflater.from(CanZhuoOrderDialogOLD.this).inflate(R.layout.load_more, parent, false));
            }
            return new MyViewHolder(LayoutInflater.from(CanZhuoOrderDialogOLD.this).inflate(R.layout.canzhuo_order_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {
            // Fonts are changed on every bind, not only on creation, since bound views can come
            // from a recycled holder.
            if (UIYY==2){
                FontManager.changeFonts((ViewGroup) holder.itemView, CanZhuoOrderDialogOLD.this);
            }
            if (holder.getItemViewType() == TYPE_NORMAL) {
                // position indexes mListData directly, so the list must not change between
                // notifyDataSetChanged and the bind.
                JSONObject mData = mListData.getJSONObject(position);
                int orderState = mData.getIntValue("state");//订单状态
                holder.bianhaoTV.setText("#"+mData.getString("bianhao"));
                // An order whose "ckallBtn" is "0" shows the allQueRen button; any other value
                // hides it.
                if (mData.getString("ckallBtn").equals("0")){
                    holder.allQueRen.setVisibility(View.VISIBLE);
                }else{
                    holder.allQueRen.setVisibility(View.GONE);
                }
                // Order state picks the label and colour: 1 is order_state_1 in red, 2 is
                // order_state_2 in blue, 4 is order_state_3 in grey and 5 is order_state_4 in
                // grey; no other value changes the label here.
                if (orderState==1){
                    holder.state.setText(getString(R.string.order_state_1));
                    holder.state.setTextColor(Color.rgb(220,20,60));
                    holder.allQueRen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                        }
                    });
                }else if (orderState==2){
                    holder.state.setText(getString(R.string.order_state_2));
                    holder.state.setTextColor(Color.rgb(65,105,225));
                }else if (orderState==4){
                    holder.state.setText(getString(R.string.order_state_3));
                    holder.state.setTextColor(Color.rgb(128,128,128));
                }else if (orderState==5){
                    holder.state.setText(getString(R.string.order_state_4));
                    holder.state.setTextColor(Color.rgb(128,128,128));
                }
                // Each bind creates a fresh layout manager and a fresh mallListAdapter over this
                // order's "mall" array, passing the card's position along.
                holder.mallList.setLayoutManager(new LinearLayoutManager(CanZhuoOrderDialogOLD.this));
                holder.mallList.setAdapter(new mallListAdapter(mData.getJSONArray("mall"),position));
                // Amounts due and paid are shown as the server's strings, without the two-decimal
                // formatting used for hejiTV.
                holder.yingfuTV.setText(""+mData.getString("yingfu"));
                holder.yifuTV.setText(""+mData.getString("yifu"));
                holder.timeTV.setText(mData.getString("time"));
                // The listeners capture mData and position of this bind; after any change to
                // mListData a notifyDataSetChanged rebinds them, keeping them in step with the
                // current list.
                holder.showBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(CanZhuoOrderDialogOLD.this, OrderShow.class);
                        intent.putExtra("orderID",mData.getString("orderid"));
                        startActivity(intent);
                    }
                });
                holder.quxiaoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row position travels with the order and czid ids so goQuXiao can
                        // remove exactly this entry from mListData after the server accepts the
                        // cancel.
                        setQuXiaoDialog(mData.getString("orderid"),mData.getString("czid"),position);
                    }
                });
                holder.jiezhangBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens the payment dialog for this row; the dialog reads the order again
                        // from mListData by the same position.
                        jiezhangDialog(position);
                    }
                });
            }
        }

        /**
         * Looks up the card's views once per holder so binding only sets text, visibility and
         * listeners.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            public Button showBtn,quxiaoBtn,jiezhangBtn,allQueRen;
            public RecyclerView mallList;
            public TextView state,yingfuTV,yifuTV,timeTV,bianhaoTV;
            private LinearLayout mlayout;

            public MyViewHolder(View V) {
                super(V);
                mallList = V.findViewById(R.id.mallList);
                bianhaoTV = V.findViewById(R.id.bianhaoTV);
                state = V.findViewById(R.id.stateTV);
                yingfuTV = V.findViewById(R.id.jineTV);
                timeTV = V.findViewById(R.id.timeTV);
                yifuTV = V.findViewById(R.id.yifuTV);
                allQueRen = V.findViewById(R.id.allQueRen);
                jiezhangBtn = V.findViewById(R.id.jiezhangBtn);
                quxiaoBtn = V.findViewById(R.id.quxiaoBtn);
                showBtn = V.findViewById(R.id.showBtn);
                mlayout = V.findViewById(R.id.mlayout);
            }
        }
    }

    /**
     * Lists the lines of one order; dataList is that order's "mall" array and a null array gives
     * zero rows.
     */
    class mallListAdapter extends RecyclerView.Adapter<mallListAdapter.MyViewHolder>{
        private final JSONArray dataList;
        private final int thisIndex;
        public mallListAdapter(JSONArray dataList, int thisIndex){
            this.dataList = dataList;
            this.thisIndex = thisIndex;
        }

        @Override
        public int getItemCount() {
            if (dataList==null){
                return 0;
            }else {
                return dataList.size();
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(CanZhuoOrderDialogOLD.this).inflate(R.layout.order_show_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            if (UIYY==2){
                FontManager.changeFonts((ViewGroup) holder.itemView, CanZhuoOrderDialogOLD.this);
            }
            // Each line shows gname and name, "jine" as a raw string after ￥, num after an x, and
            // "heji" formatted to two decimals; a heji of 8 becomes "￥8.00". Note heji receives
            // "jine" and stateTV receives "heji".
            JSONObject mData = dataList.getJSONObject(position);
            holder.gname.setText(mData.getString("gname"));
            holder.name.setText(mData.getString("name"));
            holder.heji.setText("￥"+mData.getString("jine"));
            holder.num.setText("x"+mData.getString("num"));
            holder.stateTV.setText("￥"+moneyFormat.format(mData.getDoubleValue("heji")));

            // The "pic" URL is loaded through the shared ImageLoader with the options
            // MyConfig.MyDisplayImageOptions(10) builds.
            String ImgUrl = mData.getString("pic");
            imageLoader.displayImage(ImgUrl, holder.image, MyConfig.MyDisplayImageOptions(10));
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            public ImageView image;
            public TextView stateTV,heji,name,num,gname;
            public MyViewHolder(View V) {
                super(V);
                image = V.findViewById(R.id.picIMG);
                name = V.findViewById(R.id.nameTV);
                gname = V.findViewById(R.id.gnameTV);
                num = V.findViewById(R.id.numTV);
                stateTV = V.findViewById(R.id.stateTV);
                heji = V.findViewById(R.id.hejiTV);
            }
        }
    }

    /**
     * 打开相机扫码
     */
    private void startQrCode() {
        // 申请相机权限
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // Camera permission is checked first and storage second; when either is missing it is
            // requested with its own code (11003 or 11004) and the method returns without starting
            // the scan, so the scan button has to be pressed again.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 11003);
            ToastUtils.showToast("请打开相机权限！");
            return;
        }
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 11004);
            ToastUtils.showToast("请打开相机读写权限！");
            return;
        }

        // 二维码扫码
        Intent intent = new Intent(this, CaptureActivity.class);
        // Request code 11002 is the one onActivityResult matches to read the scan result.
        startActivityForResult(intent, 11002);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        //扫码回调
        if (requestCode == 11002 && resultCode == RESULT_OK){
            String codeStr = data.getExtras().getString("qr_scan_result");
            codeET.setVisibility(View.VISIBLE);
            codeET.setText(codeStr);
            progressDialog = mProgressDialog.show(this, getString(R.string.loading_text), getString(R.string.pay_ing));
            goSaoMaPay(codeStr);
        }
    }

    /**
     * Asks the server to merge the orders for canzhuoID. A state of "1" shows order_hebing_ok and
     * reloads the list, and that reload opens the payment dialog because isHeBing is set; any
     * other state shows the server's "text".
     */
    private void orderHeBing() {
        HttpUitls HttpPost = new HttpUitls();
        String data = "go=orderhebing&czid="+canzhuoID;
        HttpPost.Post(CanZhuoOrderDialogOLD.this,data);
        HttpPost.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String rText) {
                try{
                    JSONObject postOBJ = JSON.parseObject(rText);
                    Log.e("post",rText+"=="+data);
                    if (postOBJ.getString("state").equals("1")){
                        ToastUtils.showToast(getString(R.string.order_hebing_ok));
                        getMallList();
                    }else {
                        ToastUtils.showToast(postOBJ.getString("text"));
                    }
                }catch (Exception e){
                    ToastUtils.showToast(getString(R.string.error));
                    e.printStackTrace();
                }
            }

            @Override
            public void error(String ex) {
                // An error text of exactly "permissions" gets a not_permissions alert whose onYes
                // finishes the activity; any other error is shown as a toast. The other requests
                // here follow the same pattern.
                if (ex.equals("permissions")){
                    String dialogText = getString(R.string.not_permissions);
                    new mAlert(CanZhuoOrderDialogOLD.this,dialogText,false){
                        @Override
                        public void onYes() {
                            finish();
                        }
                    };
                }else {
                    ToastUtils.showToast(ex);
                }

            }
        });



    }


    /**
     * Builds the payment dialog for one row. The order id goes into payingOrderID for the later
     * requests, and the amount still due is the row's "yingfu" minus "yifu".
     */
    private void jiezhangDialog(int position) {
        JSONObject pData = mListData.getJSONObject(position);
        payingOrderID = pData.getString("orderid");
        double ckYingFu = pData.getDoubleValue("yingfu");
        double ckYiFu = pData.getDoubleValue("yifu");
        // Inflated without a parent because the view becomes the dialog's content; the zero
        // spacing passed to setView removes the dialog's default padding.
        View jiezhangV = LayoutInflater.from(CanZhuoOrderDialogOLD.this).inflate(R.layout.jiezhang_dialog,null,false);
        if (UIYY==2){
            FontManager.changeFonts((ViewGroup) jiezhangV, CanZhuoOrderDialogOLD.this);
        }
        jiezhangDialog = new AlertDialog.Builder(this).create();
        jiezhangDialog.setView(jiezhangV,0,0,0,0);

        ImageView closeBtn = jiezhangV.findViewById(R.id.closeBtn);
        EditText jineET = jiezhangV.findViewById(R.id.jineET);
        TextView yingfuTV = jiezhangV.findViewById(R.id.yingfuTV);
        TextView yifuTV = jiezhangV.findViewById(R.id.yifuTV);
        TextView zhaolingTV = jiezhangV.findViewById(R.id.zhaolingTV);
        Button jiezhangBtn = jiezhangV.findViewById(R.id.jiezhangBtn);
        Button jine1Btn = jiezhangV.findViewById(R.id.jine1Btn);
        Button jine2Btn = jiezhangV.findViewById(R.id.jine2Btn);
        LinearLayout xianJinLayout = jiezhangV.findViewById(R.id.xianjinLayout);
        LinearLayout saomaLayout = jiezhangV.findViewById(R.id.saomaLayout);
        LinearLayout zhaolingLayout = jiezhangV.findViewById(R.id.zhaolingLayout);
        LinearLayout zhaolingLayout2 = jiezhangV.findViewById(R.id.zhaolingLayout2);
        // These four views are stored in fields, not locals, because the scan-payment callbacks
        // and handler update them after this method has returned.
        payErrLayout= jiezhangV.findViewById(R.id.errLayout);
        payingLayout = jiezhangV.findViewById(R.id.payingLayout);
        payTimerTV= jiezhangV.findViewById(R.id.timerTV);
        paystateTV= jiezhangV.findViewById(R.id.paystateTV);


        //扫码按钮
        Button saomaBtn = jiezhangV.findViewById(R.id.saomaBtn);

        Button xjBtn = jiezhangV.findViewById(R.id.button23);
        Button saoma= jiezhangV.findViewById(R.id.button25);
        Button qtBtn= jiezhangV.findViewById(R.id.button26);
        // A one-element array so the anonymous listeners below can change the selected method
        // while the reference itself stays effectively final.
        String[] pay = {"xj"};
        //获取设置参数
        SharedPreferences SPF = getSharedPreferences("AppSettingInfo", MODE_MULTI_PROCESS);
        if ("qt".equals(SPF.getString("JieZhangPayTypeIsSaoMa","zx"))){
            qtBtn.setBackgroundResource(R.color.antiquewhite);
            saoma.setBackgroundColor(Color.WHITE);
            xjBtn.setBackgroundColor(Color.WHITE);
            pay[0] = "qt";
            zhaolingLayout.setVisibility(View.GONE);
            zhaolingLayout2.setVisibility(View.GONE);
            xianJinLayout.setVisibility(View.VISIBLE);
            saomaLayout.setVisibility(View.GONE);
        }else if ("xj".equals(SPF.getString("JieZhangPayTypeIsSaoMa","zx"))){
            xjBtn.setBackgroundResource(R.color.antiquewhite);
            saoma.setBackgroundColor(Color.WHITE);
            qtBtn.setBackgroundColor(Color.WHITE);
            pay[0] = "xj";
            xianJinLayout.setVisibility(View.VISIBLE);
            saomaLayout.setVisibility(View.GONE);
            zhaolingLayout.setVisibility(View.VISIBLE);
            zhaolingLayout2.setVisibility(View.VISIBLE);
        }else{
            saoma.setBackgroundResource(R.color.antiquewhite);
            xjBtn.setBackgroundColor(Color.WHITE);
            qtBtn.setBackgroundColor(Color.WHITE);
            pay[0] = "zx";
            zhaolingLayout.setVisibility(View.GONE);
            zhaolingLayout2.setVisibility(View.GONE);
            xianJinLayout.setVisibility(View.GONE);
            saomaLayout.setVisibility(View.VISIBLE);
        }
        // Each of the three buttons highlights itself, whitens the other two, sets pay[0] and the
        // same layouts as the restore above, then commits its choice so the next dialog opens on
        // it.
        xjBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                xjBtn.setBackgroundResource(R.color.antiquewhite);
                saoma.setBackgroundColor(Color.WHITE);
                qtBtn.setBackgroundColor(Color.WHITE);
                pay[0] = "xj";
                xianJinLayout.setVisibility(View.VISIBLE);
                saomaLayout.setVisibility(View.GONE);
                zhaolingLayout.setVisibility(View.VISIBLE);
                zhaolingLayout2.setVisibility(View.VISIBLE);
                //保存参数
                getSharedPreferences("AppSettingInfo",MODE_MULTI_PROCESS).edit().putString("JieZhangPayTypeIsSaoMa","xj").commit();
            }
        });
        saoma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saoma.setBackgroundResource(R.color.antiquewhite);
                xjBtn.setBackgroundColor(Color.WHITE);
                qtBtn.setBackgroundColor(Color.WHITE);
                pay[0] = "zx";
                zhaolingLayout.setVisibility(View.GONE);
                zhaolingLayout2.setVisibility(View.GONE);
                xianJinLayout.setVisibility(View.GONE);
                saomaLayout.setVisibility(View.VISIBLE);
                //保存参数
                getSharedPreferences("AppSettingInfo",MODE_MULTI_PROCESS).edit().putString("JieZhangPayTypeIsSaoMa","zx").commit();
            }
        });
        qtBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                qtBtn.setBackgroundResource(R.color.antiquewhite);
                saoma.setBackgroundColor(Color.WHITE);
                xjBtn.setBackgroundColor(Color.WHITE);
                pay[0] = "qt";
                zhaolingLayout.setVisibility(View.GONE);
                zhaolingLayout2.setVisibility(View.GONE);
                xianJinLayout.setVisibility(View.VISIBLE);
                saomaLayout.setVisibility(View.GONE);
                //保存参数
                getSharedPreferences("AppSettingInfo",MODE_MULTI_PROCESS).edit().putString("JieZhangPayTypeIsSaoMa","qt").commit();
            }
        });

        codeET = jiezhangV.findViewById(R.id.codeET);
        // Amount still due; for instance yingfu 68 with yifu 20 gives 48, which falls in the
        // second band below and offers 50 and 100.
        Double yingfu = ckYingFu - ckYiFu;
        jine1Btn.setVisibility(View.VISIBLE);
        jine2Btn.setVisibility(View.VISIBLE);
        codeET.setVisibility(View.GONE);
        // Quick-cash buttons by amount due: up to 20 gives 20 and 50, up to 50 gives 50 and 100,
        // up to 100 gives 100 alone, up to 150 gives 150 and 200, up to 200 gives 200 alone, up to
        // 300 gives 250 and 300, and above 300 none. An amount of exactly 50 stops at the second
        // band, and a negative amount falls in the first.
        if (yingfu<=20){
            jine1Btn.setText("20");
            jine2Btn.setText("50");
        }else if (yingfu>20 && yingfu<=50){
            jine1Btn.setText("50");
            jine2Btn.setText("100");
        }else if (yingfu>=50 && yingfu<=100){
            jine1Btn.setText("100");
            jine2Btn.setVisibility(View.GONE);
        }else if (yingfu>100 && yingfu<=150){
            jine1Btn.setText("150");
            jine2Btn.setText("200");
        }else if (yingfu>150 && yingfu<=200){
            jine1Btn.setText("200");
            jine2Btn.setVisibility(View.GONE);
        }else if (yingfu>200 && yingfu<=300){
            jine1Btn.setText("250");
            jine2Btn.setText("300");
        }else {
            jine1Btn.setVisibility(View.GONE);
            jine2Btn.setVisibility(View.GONE);
        }
        // The "due" label shows the remaining amount, not the order's original "yingfu".
        yingfuTV.setText("￥"+ moneyFormat.format(yingfu));
        yifuTV.setText("￥"+ moneyFormat.format(ckYiFu));

        saomaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startQrCode();
            }
        });

        // Sends whatever text jineET holds together with the currently selected method and this
        // dialog, so goJieZhang can close it on success.
        jiezhangBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goJieZhang(jineET.getText().toString(), pay[0], jiezhangDialog);
            }
        });
        // setText fires the jineET watcher first, which writes the formatted change, and then this
        // line replaces it with the plain Double; with 48 due, pressing 50 ends with "￥2.0".
        jine1Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jineET.setText(jine1Btn.getText().toString());
                Double zhaoLing = getZhaoLing(jine1Btn.getText().toString(), yingfu);
                zhaolingTV.setText("￥"+zhaoLing);
            }
        });
        jine2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jineET.setText(jine2Btn.getText().toString());
                Double zhaoLing = getZhaoLing(jine2Btn.getText().toString(), yingfu);
                zhaolingTV.setText("￥"+zhaoLing);
            }
        });


        // The IME send action submits the typed code the same way a scan does; returning false
        // leaves the action unconsumed, so the default handling still runs.
        codeET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    progressDialog = mProgressDialog.show(CanZhuoOrderDialogOLD.this, getString(R.string.loading_text), getString(R.string.pay_ing));
                    goSaoMaPay(textView.getText().toString());
                }
                return false;
            }
        });
        jineET.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Recomputes the change on every edit; an empty or non-numeric entry yields 0 and
                // shows "￥0.00", and 100 entered against 68.5 due shows "￥31.50".
                Double zhaoLing = getZhaoLing(editable.toString(), yingfu);
                zhaolingTV.setText("￥"+moneyFormat.format(zhaoLing));
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jiezhangDialog.dismiss();
            }
        });
        // Touches outside the dialog do not close it; the close button dismisses it, and the back
        // key is not affected by this setting.
        jiezhangDialog.setCanceledOnTouchOutside(false);
        jiezhangDialog.show();
    }

    //结帐（现金或QT方式结帐）
    private void goJieZhang(String jine, String payType, AlertDialog mDialog) {
        if (MyUtils.checkQX(CanZhuoOrderDialogOLD.this,"jiezhang_xx")){
            ToastUtils.showToast(getString(R.string.not_permissions));
        }else {
            progressDialog = mProgressDialog.show(CanZhuoOrderDialogOLD.this, getString(R.string.loading_text), getString(R.string.pay_ing));
            try {
                HttpUitls HttpPost = new HttpUitls();
                String data = "go=jiezhang&orderid="+payingOrderID+"&jine="+jine+"&paytype="+payType;
                HttpPost.Post(CanZhuoOrderDialogOLD.this,data);
                HttpPost.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                    @Override
                    public void success(String rText) {
                        if (progressDialog!=null)progressDialog.dismiss();
                        Log.e("order show ", "=="+rText);
                        try {
                            JSONObject postOBJ = JSON.parseObject(rText);
                            // A state of 1 shows the server's "text" and keeps the dialog open;
                            // any other state takes the pay_ok path, closing the dialog,
                            // broadcasting NewCZState and reloading the list.
                            if (postOBJ.getIntValue("state")==1){
                                ToastUtils.showToast(""+postOBJ.getString("text"));
                            }else {
                                ToastUtils.showToast(getString(R.string.pay_ok));
                                mDialog.dismiss();
                                // This activity's own receiver also handles NewCZState, so besides
                                // the direct getMallList below a second reload follows.
                                sendRadio();
                                getMallList();
                            }
                            Log.e("order show ", "=="+postOBJ.toJSONString());
                        } catch (Exception e) {
                            // A reply that cannot be parsed is only printed; the progress dialog
                            // was already dismissed at the top of the callback.
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void error(String ex) {
                        if (progressDialog!=null)progressDialog.dismiss();
                        if (ex.equals("permissions")){
                            String dialogText = getString(R.string.not_permissions);
                            new mAlert(CanZhuoOrderDialogOLD.this,dialogText,false){
                                @Override
                                public void onYes() {
                                    finish();
                                }
                            };
                        }else {
                            ToastUtils.showToast(""+ex);
                        }

                    }
                });
            }catch (Exception e){
                if (progressDialog!=null)progressDialog.dismiss();
                ToastUtils.showToast(getString(R.string.error));
            }
        }
    }

    //扫码收款结帐
    private void goSaoMaPay(String code) {
        if (MyUtils.checkQX(CanZhuoOrderDialogOLD.this,"jiezhang_zx")){
            if (progressDialog!=null)progressDialog.dismiss();
            ToastUtils.showToast(getString(R.string.not_permissions));
        }else {
            try {
                HttpUitls HttpPost = new HttpUitls();
                // Only the code is URL-encoded as UTF-8, since scanned text can contain characters
                // that would break the form body; encode's checked exception is handled by the
                // catch below.
                String data = "go=saomashoukuan&orderid="+payingOrderID+"&code="+URLEncoder.encode(code,"UTF-8");
                HttpPost.Post(CanZhuoOrderDialogOLD.this,data);
                HttpPost.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                    @Override
                    public void success(String rText) {
                        if (progressDialog!=null)progressDialog.dismiss();
                        Log.e("order show ", "=="+rText);
                        try {
                            JSONObject postOBJ = JSON.parseObject(rText);
                            Log.e("order show ", "=="+postOBJ.toJSONString());
                            int payReState = postOBJ.getIntValue("state");
                            // State 2 takes the pay_ok path; 11 switches the dialog to the error
                            // layout and starts a ten-second countdown before the first check; any
                            // other state shows the server's "text" both as an alert and as a
                            // toast.
                            if (payReState==2){
                                ToastUtils.showToast(getString(R.string.pay_ok));
                                if (jiezhangDialog!=null)jiezhangDialog.dismiss();
                                sendRadio();
                                getMallList();
                            }else if (payReState == 11){
                                payErrLayout.setVisibility(View.VISIBLE);
                                payingLayout.setVisibility(View.GONE);
                                payTimerTV.setText(String.format(getString(R.string.saoma_pay_err_retime),"10"));
                                paystateTV.setText(getString(R.string.saoma_pay_err_text));
                                // Resets the countdown to 10 so it matches the "10" just written into
                                // payTimerTV, and the checks counted for an earlier payment to 0.
                                payReCKTime = 10;
                                payReCKNum = 0;
                                timerStatr();
                            }else {
                                new mAlert(CanZhuoOrderDialogOLD.this,postOBJ.getString("text"),false){};
                                ToastUtils.showToast(""+postOBJ.getString("text"));
                            }
                            Log.e("order show ", "=="+postOBJ.toJSONString());
                        }catch (Exception e){
                            ToastUtils.showToast(getString(R.string.error));
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void error(String ex) {
                        if (progressDialog!=null)progressDialog.dismiss();
                        if (ex.equals("permissions")){
                            String dialogText = getString(R.string.not_permissions);
                            new mAlert(CanZhuoOrderDialogOLD.this,dialogText,false){
                                @Override
                                public void onYes() {
                                    finish();
                                }
                            };
                        }else {
                            ToastUtils.showToast(""+ex);
                        }
                    }
                });
            }catch (Exception e){
                if (progressDialog!=null)progressDialog.dismiss();
                ToastUtils.showToast(getString(R.string.error));
            }
        }
    }

    /**
     * Counts failed payment checks (states 12 or 13) for the current scan payment; goSaoMaPay's
     * state-11 branch resets it, and once it reaches 3 the timer stops counting and getCheckPay
     * asks to close the payment.
     */
    private int payReCKNum = 0;
    /**
     * Created on the main thread with the activity, so the Timer's background ticks update views
     * through this handler. What 1 rewrites the countdown text with payReCKTime, and what 2 shows
     * the retry text and runs a payment check.
     */
    Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.what == 1){
                payTimerTV.setText(String.format(getString(R.string.saoma_pay_err_retime),payReCKTime));
            }
            if (msg.what == 2){
                payTimerTV.setText(getString(R.string.saoma_pay_err_retext));
                getCheckPay();
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Each call cancels the Timer that the field holds and makes a new one that ticks once a
     * second after a one-second delay. Each tick lowers payReCKTime by one. When it reaches 0 the
     * count is reset to 20, a payment check is requested and this timer is cancelled. Starting
     * from 10, the check runs after about ten seconds.
     */
    private void timerStatr(){
        if (timer!=null)timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // After three failed checks each tick sends what 3 and cancels the timer without
                // counting down.
                if (payReCKNum>=3){
                    handler.sendEmptyMessage(3);
                    timer.cancel();
                }else {
                    // payReCKTime is lowered on the Timer's thread and read on the main thread
                    // when handler formats the countdown.
                    payReCKTime--;
                    if (payReCKTime<=0){
                        payReCKTime = 20;
                        handler.sendEmptyMessage(2);
                        timer.cancel();
                    }else {
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        },1000,1000);
    }

    //检查支付是否成功
    private void getCheckPay() {
        progressDialog = mProgressDialog.show(CanZhuoOrderDialogOLD.this, getString(R.string.loading_text), getString(R.string.caxun_ing));
        try {
            HttpUitls HttpPost = new HttpUitls();
            String data = "go=saomashoukuanCheCK&orderid="+payingOrderID;
            HttpPost.Post(CanZhuoOrderDialogOLD.this,data);
            HttpPost.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String rText) {
                    if (progressDialog!=null)progressDialog.dismiss();
                    Log.e("order show ", "=="+rText);
                    try {
                        JSONObject postOBJ = JSON.parseObject(rText);
                        Log.e("order show ", "=="+postOBJ.toJSONString());
                        int payReState = postOBJ.getIntValue("state");
                        // State 2 takes the same pay_ok path as goSaoMaPay: close the dialog,
                        // broadcast NewCZState and reload.
                        if (payReState==2){
                            ToastUtils.showToast(getString(R.string.pay_ok));
                            if (jiezhangDialog!=null)jiezhangDialog.dismiss();
                            sendRadio();
                            getMallList();
                        }else if ( payReState == 12 || payReState == 13){
                            payErrLayout.setVisibility(View.VISIBLE);
                            payingLayout.setVisibility(View.GONE);
                            payReCKTime = 15;
                            payTimerTV.setText(String.format(getString(R.string.saoma_pay_err_retime),"10"));
                            payReCKNum++;
                            // The third failure shows pay_n_error; its onYes closes both dialogs
                            // and posts the close request, and the return skips the final log
                            // line.
                            if (payReCKNum>=3){
                                String dialogText = getString(R.string.pay_n_error);
                                new mAlert(CanZhuoOrderDialogOLD.this,dialogText,false){
                                    @Override
                                    public void onYes() {
                                        //关闭支付
                                        if (jiezhangDialog!=null)jiezhangDialog.dismiss();
                                        if (progressDialog!=null)progressDialog.dismiss();
                                        getClosePay();
                                    }
                                };
                                return;
                            }else {
                                paystateTV.setText(getString(R.string.saoma_pay_err_text));
                                // Before the third failure the server's "text" is shown and the
                                // countdown restarts only from that alert's onYes.
                                new mAlert(CanZhuoOrderDialogOLD.this,postOBJ.getString("text"),false){
                                    @Override
                                    public void onYes() {
                                        timerStatr();
                                    }
                                };
                            }
                        }else {
                            // Any other state ends the flow: the payment dialog is closed and the
                            // server's "text" is shown both as an alert and as a toast.
                            String dialogText = postOBJ.getString("text");
                            new mAlert(CanZhuoOrderDialogOLD.this,dialogText,false){
                                @Override
                                public void onYes() {
                                    if (progressDialog!=null)progressDialog.dismiss();
                                }
                            };
                            if (jiezhangDialog!=null)jiezhangDialog.dismiss();
                            ToastUtils.showToast(""+postOBJ.getString("text"));
                        }
                        Log.e("order show ", "=="+postOBJ.toJSONString());
                    }catch (Exception e){
                        // A reply that cannot be parsed does not count as a failed check; the
                        // countdown simply restarts from 10.
                        payReCKTime = 10;
                        timerStatr();
                        e.printStackTrace();
                    }
                }
                @Override
                public void error(String ex) {
                    if (progressDialog!=null)progressDialog.dismiss();
                    if (ex.equals("permissions")){
                        String dialogText = getString(R.string.not_permissions);
                        new mAlert(CanZhuoOrderDialogOLD.this,dialogText,false){
                            @Override
                            public void onYes() {
                                finish();
                            }
                        };
                    }else {
                        ToastUtils.showToast(""+ex);
                    }
                }
            });
        }catch (Exception e){
            // Failures while building or posting the request also restart the countdown from 10
            // before showing the generic error.
            payReCKTime = 10;
            timerStatr();
            if (progressDialog!=null)progressDialog.dismiss();
            ToastUtils.showToast(getString(R.string.error));
        }
    }

    /**
     * Posts go=saomashoukuanClose for payingOrderID; a success reply is only logged, and both
     * outcomes dismiss the shared progress dialog.
     */
    private void getClosePay() {
        try {
            HttpUitls HttpPost = new HttpUitls();
            String data = "go=saomashoukuanClose&orderid="+payingOrderID;
            HttpPost.Post(CanZhuoOrderDialogOLD.this,data);
            HttpPost.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String rText) {
                    if (progressDialog!=null)progressDialog.dismiss();
                    Log.e("order show ", "=="+rText);

                }
                @Override
                public void error(String ex) {
                    if (progressDialog!=null)progressDialog.dismiss();
                    ToastUtils.showToast(""+ex);
                }
            });
        }catch (Exception e){
            if (progressDialog!=null)progressDialog.dismiss();
            ToastUtils.showToast(getString(R.string.error));
        }
    }

    /**
     * Change is the entered amount minus the amount due, so "100" against 68.5 gives 31.5 and "20"
     * against 48 gives -28.0; text that does not parse, including an empty field, gives 0.
     */
    private Double getZhaoLing(String jineStr, Double yingfu) {
        try {
            return Double.parseDouble(jineStr) - yingfu;
        }catch (Exception e){
            return 0.00;
        }
    }

    /**
     * Public and taking a View so a layout onClick attribute can call it; it only closes this
     * activity.
     */
    public void goFanhui(View view) {
        finish();
    }

    /**
     * MyUtils.checkQX returning true for "quxiao" blocks the cancel with not_permissions;
     * otherwise a confirm alert is shown and its onYes calls goQuXiao with the same ids and row
     * position.
     */
    private void setQuXiaoDialog(final String orderid, final String czid, final int position) {
        if (MyUtils.checkQX(CanZhuoOrderDialogOLD.this,"quxiao")){
            ToastUtils.showToast(getString(R.string.not_permissions));
        }else {
            String dialogText = getString(R.string.order_quxiao_tishi);
            new mAlert(CanZhuoOrderDialogOLD.this,dialogText,true){
                @Override
                public void onYes() {
                    goQuXiao(orderid,czid,position);
                }
            };
        }
    }

    /**
     * Broadcasts NewCZState, which this activity's own receiver also handles by reloading from
     * page 0.
     */
    private void sendRadio() {
        Intent radioINT = new Intent();
        radioINT.setAction("NewCZState");
        sendBroadcast(radioINT);
    }

    private void goQuXiao(String orderid, String czid, final int position) {
        // A local final progress dialog is used so these callbacks dismiss the one shown here, not
        // whatever the shared progressDialog field holds.
        final mProgressDialog progressDialog = mProgressDialog.show(CanZhuoOrderDialogOLD.this, getString(R.string.loading_text), getString(R.string.chuli_ing));
        try {
            HttpUitls HttpPost = new HttpUitls();
            String data = "go=order_quxiao&orderid=" + orderid + "&czid="+ czid;
            HttpPost.Post(CanZhuoOrderDialogOLD.this,data);
            HttpPost.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String rText) {
                    if (progressDialog != null) progressDialog.dismiss();
                    try {
                        JSONObject postOBJ = JSON.parseObject(rText);
                        // getInteger returns an Integer that is unboxed for the comparison; a
                        // reply without "state" therefore throws inside the try and is only
                        // printed.
                        if (postOBJ.getInteger("state")==2){
                            ToastUtils.showToast(getString(R.string.order_quxiao_ok));
                            // The captured position removes the cancelled order locally instead of
                            // reloading; the following notifyDataSetChanged rebinds the remaining
                            // rows, so with three orders and index 1 cancelled the old index 2 is
                            // bound again as 1.
                            mListData.remove(position);
                            Intent radioInt = new Intent();
                            // ORDERPOSTOK is not one of the actions this activity registers for,
                            // so only receivers elsewhere react to it.
                            radioInt.setAction("ORDERPOSTOK");
                            sendBroadcast(radioInt);
                            // Cancelling the last order shows not_data, broadcasts NewCZState and
                            // closes the activity instead of showing an empty list.
                            if (mListData.size()==0){
                                ToastUtils.showToast(getString(R.string.not_data));
                                sendRadio();
                                finish();
                            }else {
                                mAdapter.notifyDataSetChanged();
                            }
                        }else {
                            ToastUtils.showToast(postOBJ.getString("text"));
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                @Override
                public void error(String ex) {
                    if (progressDialog != null) progressDialog.dismiss();
                    // As in the other requests, a "permissions" error offers an alert whose onYes
                    // finishes the activity, and any other error becomes a toast.
                    if (ex.equals("permissions")) {
                        String dialogText = getString(R.string.not_permissions);
                        new mAlert(CanZhuoOrderDialogOLD.this, dialogText, false) {
                            @Override
                            public void onYes() {
                                finish();
                            }
                        };
                    } else {
                        ToastUtils.showToast("" + ex);
                    }
                }
            });
        }catch (Exception e){
            if (progressDialog != null) progressDialog.dismiss();
            ToastUtils.showToast(getString(R.string.error));
        }

    }
}
