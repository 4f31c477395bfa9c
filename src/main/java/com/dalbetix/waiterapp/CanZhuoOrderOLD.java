/*
 * Shows the orders of one dining table, loaded from the server, and handles cancelling, viewing
 * and paying them. getMallList posts the table id and fills mListData, which MyAdapter shows as
 * one row per order; each row nests a mallListAdapter for that order's items. jiezhangDialog opens
 * checkout for one row, stores its order id in payingOrderID and sends the choice on to goJieZhang
 * (typed amount) or goSaoMaPay (scanned or typed code). A scan payment answered with state 11
 * starts a countdown in timerStatr; the handler then calls getCheckPay, which retries up to three
 * times before getClosePay. Each successful payment prints when auto-print is on, broadcasts
 * NewCZState and reloads the list.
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

import zxing.activity.CaptureActivity;

/**
 * Only one checkout is tracked at a time: payingOrderID, the dialog's payment views, the countdown
 * counters and progressDialog are fields shared by the dialog, the network callbacks and the timer
 * handler, so opening a new checkout replaces all of them.
 */
public class CanZhuoOrderOLD extends Activity {
    /**
     * Orders of this table as returned under "list". MyAdapter reads this array directly, so every
     * replace, append or remove here must be followed by notifyDataSetChanged.
     */
    private JSONArray mListData;
    private MyAdapter mAdapter;
    private RecyclerView mRecyclerView;
    private ImageLoader imageLoader;
    /**
     * Sent as the page parameter of the list request; it is reset to 0 before each reload, so the
     * result replaces mListData instead of being appended.
     */
    private int page;
    private String canzhuoID, canzhuoName;
    /**
     * Two fixed decimals, e.g. 12.5 becomes "12.50" and 3 becomes "3.00".
     */
    private DecimalFormat moneyFormat;
    private TextView hejiTV;
    private LinearLayout notDataView;
    /**
     * Value returned by MyUtils.setLanguage; when it is 2, FontManager.changeFonts is applied to
     * the window, to each bound row and to the checkout dialog.
     */
    private int UIYY;
    /**
     * Set when the merge is confirmed; the next successful, non-empty list load clears it and
     * opens checkout on the first row.
     */
    private boolean isHeBing;
    private Button jiaBtn;
    /**
     * Sent as the state filter of the list request; onCreate sets it to an empty string.
     */
    private String getType;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Reloads from page 0 when either action registered in onCreate arrives, including the
     * NewCZState that sendRadio sends from this same activity.
     */
    private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.e("main", "---" + action);
            // NewCZState and CZStateReloadData, both registered in onCreate, trigger a reload.
            if (action.equals("NewCZState") || action.equals("CZStateReloadData")) {
                Log.e("main", "---" + action);
                // 获取最新加载数据
                page = 0;
                getMallList();
            }
        }
    };
    /**
     * Printer helper created in onCreate; it stays null if its constructor throws. Its connService
     * is unbound in onDestroy, and it is also used to play the pay_ok and pay_err sounds.
     */
    private printUtil print;
    private JSONObject printJson;
    /**
     * Order id of the checkout that is open; set in jiezhangDialog and read by goJieZhang,
     * goSaoMaPay, getCheckPay, getClosePay and the goPrint calls after payment.
     */
    private String payingOrderID;
    /**
     * Views inside the current checkout dialog, rebound each time jiezhangDialog runs; they are
     * null until the first dialog has been opened.
     */
    private LinearLayout payingLayout, payErrLayout;
    private TextView payTimerTV, paystateTV;
    /**
     * Seconds left before the next payment status check. The timer lowers it once per second; e.g.
     * after it is set to 10 on state 11, nine ticks update the label and the tenth reaches 0 and
     * triggers getCheckPay.
     */
    private int payReCKTime = 10;
    /**
     * Number of status checks that came back as state 12 or 13. Once it reaches 3 the timer stops
     * and getCheckPay offers to close the payment.
     */
    private int payReCKNum = 0;
    /**
     * The checkout dialog most recently built; the payment callbacks dismiss whatever this field
     * holds when they finish.
     */
    private AlertDialog jiezhangDialog;
    /**
     * Code field inside the checkout dialog, hidden until a scan fills it; it is only assigned
     * once jiezhangDialog has run.
     */
    private EditText codeET;
    /**
     * Shared loading dialog for the payment steps; each step replaces it, and each callback
     * dismisses whichever dialog the field holds at that moment.
     */
    private mProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // canzhuoID is required and must be non-empty; otherwise the activity shows an error and
        // finishes before any setup, so the receiver is never registered and the unregister in
        // onDestroy throws into its empty catch.
        if (getIntent().getExtras() == null || getIntent().getExtras().getString("canzhuoID") == null || getIntent().getExtras().getString("canzhuoID").equals("")) {
            ToastUtils.showToast(getString(R.string.data_err));
            finish();
        } else {
            canzhuoID = getIntent().getExtras().getString("canzhuoID");
            canzhuoName = getIntent().getExtras().getString("canzhuoName");

            // Lays the content out behind a transparent status bar.
            View decorView = getWindow().getDecorView();
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            getWindow().setStatusBarColor(Color.TRANSPARENT);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("NewCZState");
            intentFilter.addAction("CZStateReloadData");
            // Registered here and unregistered in onDestroy; it stays active for the whole life of
            // the activity.
            registerReceiver(mRefreshBroadcastReceiver, intentFilter);

            UIYY = MyUtils.setLanguage(this);
            moneyFormat = new DecimalFormat("0.00");
            setContentView(R.layout.canzhuo_order_list);

            if (UIYY == 2) {
                FontManager.changeFonts((ViewGroup) getWindow().getDecorView(), this);
            }
            // Initialises the shared ImageLoader singleton with this app's config before
            // mallListAdapter uses it for item pictures.
            ImageLoader.getInstance().init(MyConfig.setImageLoader(this));
            imageLoader = ImageLoader.getInstance();
            mRecyclerView = findViewById(R.id.listView);
            jiaBtn = findViewById(R.id.jiaBtn);
            hejiTV = findViewById(R.id.hejiTV);
            notDataView = findViewById(R.id.notDataLayout);
            // Stays hidden until a load reports that there is no data.
            notDataView.setVisibility(View.GONE);
            Button jiezhangBtn = findViewById(R.id.jiezhangBtn);


            LinearLayoutManager layoutManager = new LinearLayoutManager(this);
            mRecyclerView.setLayoutManager(layoutManager);

            // The adapter is attached with an empty array so getItemCount has a list before the
            // first response arrives.
            mListData = new JSONArray();
            mAdapter = new MyAdapter();
            mRecyclerView.setAdapter(mAdapter);

            page = 0;
            getType = "";
            isHeBing = false;

            swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
            swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#4DB6AC")); //颜色
            // Pull-to-refresh empties the list and redraws it at once, then reloads page 0; the
            // callbacks of getMallList stop the spinner.
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    if (mListData != null) {
                        mListData.clear();
                    }
                    if (mAdapter != null) {
                        mAdapter.notifyDataSetChanged();
                    }
                    page = 0;
                    getMallList();
                }
            });
            // After confirmation isHeBing is set before the request, so the reload that
            // orderHeBing starts on success opens checkout for the first row.
            jiezhangBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String tip = getString(R.string.order_hebing_tishi);
                    new mAlert(CanZhuoOrderOLD.this, tip, true) {
                        @Override
                        public void onYes() {
                            isHeBing = true;
                            orderHeBing();
                        }
                    };
                }
            });
            // Opens the ordering screen for the same table and finishes this one, so coming back
            // means starting this activity again.
            jiaBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(CanZhuoOrderOLD.this, DianCan.class);
                    intent.putExtra("canzhuoID", canzhuoID);
                    intent.putExtra("canzhuoName", canzhuoName);
                    startActivity(intent);
                    finish();
                }
            });
            // First load of the table's orders.
            getMallList();

            // A failure here is only logged, leaving print null; onDestroy and the scan-payment
            // success paths check for that before using it.
            try {
                print = new printUtil(CanZhuoOrderOLD.this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Takes a View so it can act as an XML onClick handler; it does the same as the jiaBtn
     * listener.
     */
    public void goDianCan(View view) {
        Intent intent = new Intent(this, DianCan.class);
        intent.putExtra("canzhuoID", canzhuoID);
        intent.putExtra("canzhuoName", canzhuoName);
        startActivity(intent);
        finish();
    }

    /**
     * Stops the countdown timer first so that no more ticks are posted to the handler, then
     * releases the receiver and the printer service; each release failure is caught so that
     * super.onDestroy still runs.
     */
    @Override
    public void onDestroy() {

        if (timer != null) {
            timer.cancel();
        }
        try {
            unregisterReceiver(mRefreshBroadcastReceiver);
        } catch (Exception ex) {
        }
        try {
            if (print != null) {
                unbindService(print.connService);
            }
        } catch (Exception e) {
            MyToast.makeText(this, getString(R.string.setting_print_testErr)).show();
            e.printStackTrace();
        }

        super.onDestroy();
    }

    /**
     * Posts the list request and handles four outcomes: a result shorter than 2 characters (e.g.
     * empty) is an error, the literal text "null" means no orders, a JSON object with state 0
     * means no orders, and anything else fills mListData from "list".
     */
    private void getMallList() {

        HttpUitls up = new HttpUitls();
        final String data = "go=canzhuoorderlist&state=" + getType + "&page=" + page + "&czid=" + canzhuoID;
        up.Post(this, data);
        up.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String result) {
                Log.e("Main", data + "==" + result);
                // A string shorter than 2 characters cannot hold a JSON object, so it is treated
                // as a failed request.
                if (result == null || result.length() < 2) {
                    Toast.makeText(CanZhuoOrderOLD.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    mAdapter.notifyDataSetChanged();
                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                } else if (result.equals("null")) {
                    // Only a first-page load clears the list; a later empty page keeps what is
                    // already shown.
                    if (page == 0) mListData.clear();
                    mAdapter.notifyDataSetChanged();
                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    Toast.makeText(CanZhuoOrderOLD.this, getString(R.string.not_data), Toast.LENGTH_SHORT).show();
                    notDataView.setVisibility(View.VISIBLE);
                } else {
                    try {
                        DecimalFormat moneyFormat = new DecimalFormat("0.00");
                        JSONObject json = JSONObject.parseObject(result);
                        // The table total under "jine" is written before the state check, so it
                        // shows even when state is 0; e.g. 35.5 is displayed as "35.50".
                        hejiTV.setText(moneyFormat.format(json.getDoubleValue("jine")));
                        JSONArray data = json.getJSONArray("list");
                        if (json.getIntValue("state") == 0) {
                            ToastUtils.showToast(getString(R.string.not_data));
                            notDataView.setVisibility(View.VISIBLE);
                        } else {
                            notDataView.setVisibility(View.GONE);
                            // A first page, or an empty current list, replaces mListData with the
                            // received array; otherwise each received order is appended in order.
                            if ((mListData == null || mListData.size() == 0) || (page == 0)) {
                                mListData = data;
                                mAdapter.notifyDataSetChanged();
                            } else {

                                for (int i = 0; i < data.size(); i++) {
                                    mListData.add((JSONObject) data.get(i));
                                }
                                mAdapter.notifyDataSetChanged();
                            }
                            // The merge flag is consumed only on this success path, and checkout
                            // opens on row 0 of the list just loaded.
                            if (isHeBing) {
                                isHeBing = false;
                                jiezhangDialog(0);
                            }
                            if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                                swipeRefreshLayout.setRefreshing(false);
                            }
                        }
                    } catch (Exception ex) {
                        // Bad JSON or a missing field lands here; the spinner is stopped and the
                        // current list is redrawn unchanged.
                        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        mAdapter.notifyDataSetChanged();
                        Toast.makeText(CanZhuoOrderOLD.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        ex.printStackTrace();
                    }
                }
            }

            @Override
            public void error(String data) {
                // Network failure: the spinner stops and the error text from HttpUitls is shown as
                // is.
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                Toast.makeText(CanZhuoOrderOLD.this, data, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Asks for camera permission, then storage read permission; each missing one is requested with
     * its own request code and the method returns, so the scanner only opens on a tap made after
     * both are granted.
     */
    private void startQrCode() {
        // 申请相机权限
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 11003);
            ToastUtils.showToast("请打开相机权限！");
            return;
        }
        // 申请文件读写权限
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 11004);
            ToastUtils.showToast("请打开相机读写权限！");
            return;
        }
        // 二维码扫码
        Intent intent = new Intent(this, CaptureActivity.class);
        // Request code 11002 is the one onActivityResult matches to read the scan.
        startActivityForResult(intent, 11002);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful scan is handled; codeET and payingOrderID were set when the checkout
        // dialog, whose button starts the scan, was built.
        if (requestCode == 11002 && resultCode == RESULT_OK) {
            // The scanner returns its text under "qr_scan_result"; it is shown in the code field
            // and sent straight to goSaoMaPay behind a loading dialog.
            String result = data.getExtras().getString("qr_scan_result");
            //将扫描出的信息显示出来
            codeET.setVisibility(View.VISIBLE);
            codeET.setText(result);
            progressDialog = mProgressDialog.show(CanZhuoOrderOLD.this,
                    getString(R.string.loading_text), getString(R.string.pay_ing));
            goSaoMaPay(result);
        }
    }

    /**
     * Asks the server to merge all orders on this table. isHeBing is set before the call, so the
     * reload that follows a success opens checkout for the first order, and clears it.
     */
    private void orderHeBing() {
        HttpUitls up = new HttpUitls();

        final String data = "go=orderhebing&czid=" + canzhuoID;
        up.Post(this, data);
        up.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String result) {
                try {
                    JSONObject json = JSON.parseObject(result);
                    Log.e("post", result + "==" + data);
                    // State "1" means the orders were merged; reloading the list then opens
                    // checkout, because isHeBing is still set.
                    if (json.getString("state").equals("1")) {

                        ToastUtils.showToast(getString(R.string.order_hebing_ok));
                        getMallList();
                    } else {
                        ToastUtils.showToast(json.getString("text"));
                    }
                } catch (Exception ex) {
                    ToastUtils.showToast(getString(R.string.error));
                    ex.printStackTrace();
                }
            }

            @Override
            public void error(String data) {
                // The error text "permissions" gets a blocking alert that closes this screen; any
                // other error is only shown as a toast.
                if (data.equals("permissions")) {
                    String msg = getString(R.string.not_permissions);
                    new mAlert(CanZhuoOrderOLD.this, msg, false) {
                        @Override
                        public void onYes() {
                            finish();
                        }
                    };
                } else {
                    ToastUtils.showToast(data);
                }
            }
        });
    }

    // Item布局
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        /**
         * Row types: an order card, or the load_more footer for any position at or beyond the list
         * size.
         */
        private static final int TYPE_NORMAL = 0;
        private static final int TYPE_FOOT = 1;

        @Override
        public int getItemViewType(int position) {
            int lastPosition = mListData.size();
            if (position >= lastPosition) {
                return TYPE_FOOT;
            }

            return TYPE_NORMAL;
        }

        @Override
        public int getItemCount() {
            if (mListData != null && mListData.size() > 0) {
                return mListData.size();
            } else {
                return 0;
            }
        }

        /**
         * Picks the layout by view type: load_more for the footer, canzhuo_order_list_item for an
         * order.
         */
        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            MyViewHolder viewHolder;
            if (viewType == TYPE_FOOT) {
                viewHolder = new MyViewHolder(LayoutInflater.from(CanZhuoOrderOLD.this).inflate(R.layout.load_more, parent, false));
            } else {
                viewHolder = new MyViewHolder(LayoutInflater.from(CanZhuoOrderOLD.this).inflate(R.layout.canzhuo_order_list_item, parent, false));
            }

            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final MyViewHolder holder, int position) {
            if (UIYY == 2) {
                FontManager.changeFonts((ViewGroup) holder.itemView, CanZhuoOrderOLD.this);
            }
            if (holder.getItemViewType() == TYPE_NORMAL) {

                final JSONObject bean = mListData.getJSONObject(position);

                int state = bean.getIntValue("state");
                holder.bianhaoTV.setText("#" + bean.getString("bianhao"));

                // The "ckallBtn" flag "0" shows the confirm-all button; any other value hides it.
                if (bean.getString("ckallBtn").equals("0")) {
                    holder.allQueRen.setVisibility(View.VISIBLE);
                } else {
                    holder.allQueRen.setVisibility(View.GONE);
                }

                // State mapping: 1 is red, 2 is blue, 4 and 5 are grey; note that state 4 uses the
                // order_state_3 text and state 5 uses order_state_4.
                if (state == 1) {
                    holder.state.setText(getString(R.string.order_state_1));
                    holder.state.setTextColor(Color.rgb(220, 20, 60));

                    holder.allQueRen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                        }
                    });

                } else if (state == 2) {
                    holder.state.setText(getString(R.string.order_state_2));
                    holder.state.setTextColor(Color.rgb(65, 105, 225));
                } else if (state == 4) {
                    holder.state.setText(getString(R.string.order_state_3));
                    holder.state.setTextColor(Color.rgb(128, 128, 128));
                } else if (state == 5) {
                    holder.state.setText(getString(R.string.order_state_4));
                    holder.state.setTextColor(Color.rgb(128, 128, 128));
                }
                // A fresh layout manager and item adapter are built for the nested list on every
                // bind, from the order's "mall" array.
                holder.mallList.setLayoutManager(new LinearLayoutManager(CanZhuoOrderOLD.this));
                final mallListAdapter adapter = new mallListAdapter(bean.getJSONArray("mall"), position);
                holder.mallList.setAdapter(adapter);
                holder.yingfuTV.setText("" + bean.getString("yingfu"));
                holder.yifuTV.setText("" + bean.getString("yifu"));
                holder.timeTV.setText(bean.getString("time"));
                // Opens the order detail screen for this order id.
                holder.showBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(CanZhuoOrderOLD.this, OrderShow.class);
                        intent.putExtra("orderID", bean.getString("orderid"));
                        startActivity(intent);
                    }
                });
                // Cancel uses the table id stored in the order itself, plus the row position so
                // the row can be removed after success.
                holder.quxiaoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        setQuXiaoDialog(bean.getString("orderid"), bean.getString("czid"), position);

                    }
                });
                // Opens checkout for this row's order.
                holder.jiezhangBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        jiezhangDialog(position);
                    }
                });
            }
        }

        /**
         * Caches the card's views once per inflated row; yingfuTV is bound to the jineTV id.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            public RecyclerView mallList;
            public TextView bianhaoTV, state, yingfuTV, timeTV, yifuTV;
            public Button allQueRen, jiezhangBtn, quxiaoBtn, showBtn;
            private LinearLayout mlayout;

            public MyViewHolder(View v) {
                super(v);
                mallList = v.findViewById(R.id.mallList);
                bianhaoTV = v.findViewById(R.id.bianhaoTV);
                state = v.findViewById(R.id.stateTV);
                yingfuTV = v.findViewById(R.id.jineTV);
                timeTV = v.findViewById(R.id.timeTV);
                yifuTV = v.findViewById(R.id.yifuTV);

                allQueRen = v.findViewById(R.id.allQueRen);
                jiezhangBtn = v.findViewById(R.id.jiezhangBtn);
                quxiaoBtn = v.findViewById(R.id.quxiaoBtn);
                showBtn = v.findViewById(R.id.showBtn);
                mlayout = v.findViewById(R.id.mlayout);
            }
        }
    }

    /**
     * Lists the items of one order inside an order card; a null item array gives 0 rows.
     */
    class mallListAdapter extends RecyclerView.Adapter<mallListAdapter.MyViewHolder> {
        private final JSONArray dataList;
        private final int thisIndex;

        // RecyclerView的构造函数
        public mallListAdapter(JSONArray dataList, final int thisIndex) {
            this.dataList = dataList;
            this.thisIndex = thisIndex;
        }

        @Override
        public int getItemCount() {
            if (dataList == null) {
                return 0;
            } else {
                return dataList.size();
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            final MyViewHolder viewHolder = new MyViewHolder(LayoutInflater.from(CanZhuoOrderOLD.this)
                    .inflate(R.layout.order_show_list_item, parent,
                            false));
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, final int position) {

            if (UIYY == 2) {
                FontManager.changeFonts((ViewGroup) holder.itemView, CanZhuoOrderOLD.this);
            }
            // The "heji" view shows the raw "jine" string, while stateTV shows "heji" formatted to
            // two decimals, e.g. 8 becomes "￥8.00".
            final JSONObject bean = dataList.getJSONObject(position);
            holder.gname.setText(bean.getString("gname"));
            holder.name.setText(bean.getString("name"));
            holder.heji.setText("￥" + bean.getString("jine"));
            holder.num.setText("x" + bean.getString("num"));
            holder.stateTV.setText("￥" + moneyFormat.format(bean.getDoubleValue("heji")));

            String imgurl = bean.getString("pic");


            // Loads the item picture from the "pic" URL into the row through the shared
            // ImageLoader.
            imageLoader.displayImage(imgurl, holder.image, MyConfig.MyDisplayImageOptions(10));
        }

        //自定义ViewHolder
        class MyViewHolder extends RecyclerView.ViewHolder {
            /**
             * Views of one item row, looked up once when it is inflated.
             */
            public ImageView image;
            public TextView gname, name, num, heji, stateTV;

            public MyViewHolder(View v) {
                super(v);

                image = v.findViewById(R.id.picIMG);
                name = v.findViewById(R.id.nameTV);
                gname = v.findViewById(R.id.gnameTV);
                num = v.findViewById(R.id.numTV);
                stateTV = v.findViewById(R.id.stateTV);
                heji = v.findViewById(R.id.hejiTV);

            }
        }
    }

    //结账弹出
    private void jiezhangDialog(int position) {


        // The row's order becomes the current checkout: payingOrderID is what every payment
        // request sends. Missing "yingfu" or "yifu" values read as 0.
        JSONObject info = mListData.getJSONObject(position);
        printJson = info;
        payingOrderID = info.getString("orderid");
        double yingfu = info.getDoubleValue("yingfu");
        double yifu = info.getDoubleValue("yifu");


        View dialogView = LayoutInflater.from(CanZhuoOrderOLD.this).inflate(
                R.layout.jiezhang_dialog, null, false);

        if (UIYY == 2) {
            FontManager.changeFonts((ViewGroup) dialogView, CanZhuoOrderOLD.this);
        }
        // A new dialog is built on every call and replaces the field, so the payment callbacks
        // only ever dismiss the latest one.
        jiezhangDialog = new AlertDialog.Builder(CanZhuoOrderOLD.this).create();

        jiezhangDialog.setView(dialogView, 0, 0, 0, 0);

        ImageView closeBtn = dialogView.findViewById(R.id.closeBtn);
        final EditText jineET = dialogView.findViewById(R.id.jineET);
        final TextView yingfuTV = dialogView
                .findViewById(R.id.yingfuTV);
        final TextView yifuTV = dialogView
                .findViewById(R.id.yifuTV);
        final TextView zhaolingTV = dialogView
                .findViewById(R.id.zhaolingTV);
        Button jiezhangBtn = dialogView.findViewById(R.id.jiezhangBtn);
        Button jine1Btn = dialogView.findViewById(R.id.jine1Btn);
        Button jine2Btn = dialogView.findViewById(R.id.jine2Btn);
        final LinearLayout xianjinLayout = dialogView.findViewById(R.id.xianjinLayout);
        final LinearLayout saomaLayout = dialogView.findViewById(R.id.saomaLayout);
        final LinearLayout zhaolingLayout = dialogView.findViewById(R.id.zhaolingLayout);
        final LinearLayout zhaolingLayout2 = dialogView.findViewById(R.id.zhaolingLayout2);
        // Stored in fields rather than locals so goSaoMaPay, getCheckPay and the handler can
        // switch and update the payment panels later.
        payErrLayout = dialogView.findViewById(R.id.errLayout);
        payingLayout = dialogView.findViewById(R.id.payingLayout);
        payTimerTV = dialogView.findViewById(R.id.timerTV);
        paystateTV = dialogView.findViewById(R.id.paystateTV);
        Button saomaBtn = dialogView.findViewById(R.id.saomaBtn);
        final Button xjBtn = dialogView.findViewById(R.id.button23);
        final Button saoma = dialogView.findViewById(R.id.button25);
        final Button qtBtn = dialogView.findViewById(R.id.button26);
        // A one-element array so the anonymous click listeners can change the selected pay type,
        // which the checkout button reads when tapped.
        final String[] pay = {"xj"};
        // The last chosen pay type is kept in "AppSettingInfo" under JieZhangPayTypeIsSaoMa; when
        // it is absent the default "zx" selects the scan layout.
        SharedPreferences shared = getSharedPreferences("AppSettingInfo", Context.MODE_PRIVATE
                + Context.MODE_MULTI_PROCESS);
        // Restores the saved choice: "qt" shows amount entry without the change rows, "xj" shows
        // amount entry with change, and any other value shows the scan layout.
        if("qt".equals(shared.getString("JieZhangPayTypeIsSaoMa","zx"))){
            qtBtn.setBackgroundResource(R.color.antiquewhite);
            saoma.setBackgroundColor(Color.WHITE);
            xjBtn.setBackgroundColor(Color.WHITE);
            pay[0] = "qt";
            zhaolingLayout.setVisibility(View.GONE);
            zhaolingLayout2.setVisibility(View.GONE);
            xianjinLayout.setVisibility(View.VISIBLE);
            saomaLayout.setVisibility(View.GONE);
        }else if("xj".equals(shared.getString("JieZhangPayTypeIsSaoMa","zx"))){
            xjBtn.setBackgroundResource(R.color.antiquewhite);
            saoma.setBackgroundColor(Color.WHITE);
            qtBtn.setBackgroundColor(Color.WHITE);
            pay[0] = "xj";
            xianjinLayout.setVisibility(View.VISIBLE);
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
            xianjinLayout.setVisibility(View.GONE);
            saomaLayout.setVisibility(View.VISIBLE);
        }


        // Each of the three type buttons highlights itself, sets pay[0], switches the panels, and
        // saves the choice so the next dialog opens on it.
        xjBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                xjBtn.setBackgroundResource(R.color.antiquewhite);
                saoma.setBackgroundColor(Color.WHITE);
                qtBtn.setBackgroundColor(Color.WHITE);
                pay[0] = "xj";
                xianjinLayout.setVisibility(View.VISIBLE);
                saomaLayout.setVisibility(View.GONE);
                zhaolingLayout.setVisibility(View.VISIBLE);
                zhaolingLayout2.setVisibility(View.VISIBLE);
                // 存储上一次操作
                SharedPreferences pre = getSharedPreferences("AppSettingInfo",
                        Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = pre.edit();
                editor.putString("JieZhangPayTypeIsSaoMa", "xj");
                // commit writes synchronously, so the saved choice is in place before the next
                // dialog reads it.
                editor.commit();
            }
        });


        saoma.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saoma.setBackgroundResource(R.color.antiquewhite);
                xjBtn.setBackgroundColor(Color.WHITE);
                qtBtn.setBackgroundColor(Color.WHITE);
                pay[0] = "zx";
                zhaolingLayout.setVisibility(View.GONE);
                zhaolingLayout2.setVisibility(View.GONE);
                xianjinLayout.setVisibility(View.GONE);
                saomaLayout.setVisibility(View.VISIBLE);
                // 存储上一次操作
                SharedPreferences pre = getSharedPreferences("AppSettingInfo",
                        Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = pre.edit();
                editor.putString("JieZhangPayTypeIsSaoMa", "zx");
                editor.commit();
            }
        });

        qtBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                qtBtn.setBackgroundResource(R.color.antiquewhite);
                saoma.setBackgroundColor(Color.WHITE);
                xjBtn.setBackgroundColor(Color.WHITE);
                pay[0] = "qt";
                zhaolingLayout.setVisibility(View.GONE);
                zhaolingLayout2.setVisibility(View.GONE);
                xianjinLayout.setVisibility(View.VISIBLE);
                saomaLayout.setVisibility(View.GONE);
                // 存储上一次操作
                SharedPreferences pre = getSharedPreferences("AppSettingInfo",
                        Context.MODE_PRIVATE + Context.MODE_MULTI_PROCESS);
                SharedPreferences.Editor editor = pre.edit();
                editor.putString("JieZhangPayTypeIsSaoMa", "qt");
                editor.commit();
            }
        });

        codeET = dialogView.findViewById(R.id.codeET);

        // 剩余应付金额
        Double shengyu = yingfu - yifu;
        jine1Btn.setVisibility(View.VISIBLE);
        jine2Btn.setVisibility(View.VISIBLE);
        codeET.setVisibility(View.GONE);
        // Picks quick-pay amounts above what is due. For 50 the second branch matches first and
        // offers 50 and 100; 120 offers 150 and 200; 180 offers 200 alone; a negative amount falls
        // into the first branch; anything above 300 hides both buttons.
        if(shengyu<=20){
            jine1Btn.setText("20");
            jine2Btn.setText("50");
        }else if(shengyu>20&&shengyu<=50){
            jine1Btn.setText("50");
            jine2Btn.setText("100");
        }else if(shengyu>=50&&shengyu<=100){
            jine1Btn.setText("100");
            jine2Btn.setVisibility(View.GONE);
        }else if(shengyu>100&&shengyu<=150){
            jine1Btn.setText("150");
            jine2Btn.setText("200");
        }else if(shengyu>150&&shengyu<=200){
            jine1Btn.setText("200");
            jine2Btn.setVisibility(View.GONE);
        }else if(shengyu>200&&shengyu<=300){
            jine1Btn.setText("250");
            jine2Btn.setText("300");
        }else {
            jine1Btn.setVisibility(View.GONE);
            jine2Btn.setVisibility(View.GONE);
        }

        // The "yingfu" label shows the amount still due, not the order total.
        yingfuTV.setText("￥" + moneyFormat.format(shengyu));
        yifuTV.setText("￥" + moneyFormat.format(yifu));

        saomaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startQrCode();
            }
        });

        // Sends the typed amount text exactly as entered, together with the pay type selected at
        // the moment of the tap.
        jiezhangBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goJieZhang(jineET.getText().toString(), pay[0],
                        jiezhangDialog);
            }
        });
        // setText on jineET already runs the watcher below; the next lines then overwrite
        // zhaolingTV with the unformatted Double, e.g. 50 − 37.5 shows ￥12.5.
        jine1Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jineET.setText(jine1Btn.getText().toString());
                Double zhaoLing = getZhaoLing(jine1Btn.getText().toString(), shengyu);
                zhaolingTV.setText("￥" + zhaoLing);
            }
        });
        jine2Btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jineET.setText(jine2Btn.getText().toString());
                Double zhaoLing = getZhaoLing(jine2Btn.getText().toString(), shengyu);
                zhaolingTV.setText("￥" + zhaoLing);
            }
        });

        // The keyboard's send action submits whatever code was typed; returning false leaves the
        // editor's default handling in place.
        codeET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    progressDialog = mProgressDialog.show(CanZhuoOrderOLD.this,
                            getString(R.string.loading_text), getString(R.string.pay_ing));
                    //请求接口一些操作
                    goSaoMaPay(v.getText().toString());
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
            public void afterTextChanged(Editable s) {
                // Change is the typed amount minus the amount still due, formatted; e.g. "100"
                // against 63.2 shows ￥36.80, "50" shows ￥-13.20, and empty or non-numeric text
                // shows ￥0.00.
                Double zhaoLing = getZhaoLing(s.toString(), shengyu);
                zhaolingTV.setText("￥" + moneyFormat.format(zhaoLing));
            }
        });
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                jiezhangDialog.dismiss();
            }
        });
        // Outside taps do not close it; it is closed only by closeBtn or by a payment callback.
        jiezhangDialog.setCanceledOnTouchOutside(false); //点击外部不关闭
        jiezhangDialog.show();
    }

    private void goJieZhang(String jine, String paytype, final AlertDialog mDialog) {

        // checkQX returning true means this user may not check out, so nothing is sent.
        if (MyUtils.checkQX(this, "jiezhang_xx")) {
            ToastUtils.showToast(getString(R.string.not_permissions));
            return;
        }
        progressDialog = mProgressDialog.show(CanZhuoOrderOLD.this,
                getString(R.string.loading_text), getString(R.string.pay_ing));
        try {
            HttpUitls up = new HttpUitls();
            // Body of the checkout request: current order id, raw amount text and pay type ("xj",
            // "qt" or "zx").
            final String data = "go=jiezhang&orderid=" + payingOrderID + "&jine=" + jine + "&paytype=" + paytype;
            up.Post(CanZhuoOrderOLD.this, data);
            up.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String result) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Log.e("order show ", "==" + result);
                    try {
                        JSONObject json = JSON.parseObject(result);
                        // Only state 1 is a failure, and it shows the server text; any other state
                        // is handled as paid.
                        if (json.getIntValue("state") == 1) {
                            ToastUtils.showToast("" + json.getString("text"));
                        } else {
                            ToastUtils.showToast(getString(R.string.pay_ok));
                            // After payment: close checkout, print if auto-print is on, broadcast
                            // NewCZState, reload the list and play the success sound.
                            mDialog.dismiss();
                            goPrint(payingOrderID);
                            sendRadio();
                            getMallList();
                            print.goPlay("pay_ok.mp3");
                        }
                        Log.e("order show ", "==" + json.toJSONString());
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void error(String data) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (data.equals("permissions")) {
                        String msg = getString(R.string.not_permissions);
                        new mAlert(CanZhuoOrderOLD.this, msg, false) {
                            @Override
                            public void onYes() {
                                finish();
                            }
                        };
                    } else {
                        ToastUtils.showToast("" + data);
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

    private void goSaoMaPay(String code) {

        // The caller has already shown a spinner, so it must be dismissed here before refusing.
        if (MyUtils.checkQX(this, "jiezhang_zx")) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            ToastUtils.showToast(getString(R.string.not_permissions));
            return;
        }

        try {
            HttpUitls up = new HttpUitls();
            // The code is URL-encoded as UTF-8 because it is placed directly in a form-encoded
            // body.
            final String data = "go=saomashoukuan&orderid=" + payingOrderID + "&code=" + URLEncoder.encode(code, "UTF-8");
            up.Post(CanZhuoOrderOLD.this, data);
            up.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String result) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Log.e("order show ", "==" + result);
                    try {
                        JSONObject json = JSON.parseObject(result);
                        Log.e("order show ", "==" + json.toJSONString());
                        int state = json.getIntValue("state");
                        // State 2 is paid and follows the same success steps as cash checkout,
                        // with a null check on print.
                        if (state == 2) {
                            ToastUtils.showToast(getString(R.string.pay_ok));
                            if(jiezhangDialog !=null) {
                                jiezhangDialog.dismiss();
                            }
                            goPrint(payingOrderID);
                            sendRadio();
                            getMallList();

                            if (print != null) {
                                print.goPlay("pay_ok.mp3");
                            }

                        } else if (state == 11) {
                            payErrLayout.setVisibility(View.VISIBLE);
                            payingLayout.setVisibility(View.GONE);
                            payTimerTV.setText(String.format(getString(R.string.saoma_pay_err_retime), "10"));
                            paystateTV.setText(getString(R.string.saoma_pay_err_text));
                            payReCKTime = 10;
                            payReCKNum = 0;
                            timerStatr();
                            if (print != null) {
                                print.goPlay("pay_err.mp3");
                            }
                        } else {
                            String msg = json.getString("text");
                            new mAlert(CanZhuoOrderOLD.this, msg, false){};
                            ToastUtils.showToast("" + json.getString("text"));
                        }
                        Log.e("order show ", "==" + json.toJSONString());
                    } catch (Exception ex) {
                        ToastUtils.showToast(getString(R.string.error));
                        ex.printStackTrace();
                    }
                }

                @Override
                public void error(String data) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (data.equals("permissions")) {
                        String msg = getString(R.string.not_permissions);
                        new mAlert(CanZhuoOrderOLD.this, msg, false) {
                            @Override
                            public void onYes() {
                                finish();
                            }
                        };
                    } else {
                        ToastUtils.showToast("" + data);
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
     * Runs on the main thread for the timer: message 1 updates the countdown label, message 2
     * shows the re-check text and calls getCheckPay, and message 3 matches neither branch, so
     * nothing further happens.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 1) {
                // 倒计时显示
                payTimerTV.setText(String.format(getString(R.string.saoma_pay_err_retime), payReCKTime));
            }
            if (msg.what == 2) {
                payTimerTV.setText(getString(R.string.saoma_pay_err_retext));
                getCheckPay();
            }
            super.handleMessage(msg);
        }

    };

    /**
     * Timer of the current countdown; replaced in timerStatr and cancelled in onDestroy.
     */
    private Timer timer;

    /**
     * Counts down once per second after a one-second delay. TimerTask runs on a background thread,
     * so it changes no views itself and posts messages to the handler instead. A new Timer is made
     * on every call, after the one that the field holds is cancelled.
     */
    private void timerStatr() {
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Three failed checks end the countdown here without another status request.
                if (payReCKNum >= 3) {
                    handler.sendEmptyMessage(3);
                    timer.cancel();
                } else {
                    payReCKTime--;
                    // On reaching 0 the count is reset to 20 and the timer stops; the check it
                    // triggers restarts a timer if another wait is needed.
                    if (payReCKTime <= 0) {
                        payReCKTime = 20;
                        handler.sendEmptyMessage(2);
                        timer.cancel();
                    } else {
                        handler.sendEmptyMessage(1);
                    }
                }

            }
        }, 1000, 1000);
    }

    /**
     * Polls the scan payment status for payingOrderID behind a new loading dialog.
     */
    private void getCheckPay() {
        progressDialog = mProgressDialog.show(CanZhuoOrderOLD.this,
                getString(R.string.loading_text), getString(R.string.caxun_ing));
        try {
            HttpUitls up = new HttpUitls();
            final String data = "go=saomashoukuanCheCK&orderid=" + payingOrderID;
            up.Post(CanZhuoOrderOLD.this, data);
            up.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String result) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Log.e("order show ", "==" + result);
                    try {
                        JSONObject json = JSON.parseObject(result);
                        Log.e("order show ", "==" + json.toJSONString());
                        int state = json.getIntValue("state");

                        // State 2 is paid and uses the same success steps as goSaoMaPay.
                        if (state == 2) {
                            ToastUtils.showToast(getString(R.string.pay_ok));
                            if ( jiezhangDialog!= null) {
                                jiezhangDialog.dismiss();
                            }
                            goPrint(payingOrderID);
                            sendRadio();
                            getMallList();

                            if (print != null) {
                                print.goPlay("pay_ok.mp3");
                            }
                        } else if ((state == 12) || (state == 13)) {

                            payErrLayout.setVisibility(View.VISIBLE);
                            payingLayout.setVisibility(View.GONE);
                            payReCKTime = 15;
                            payTimerTV.setText(String.format(getString(R.string.saoma_pay_err_retime), "10"));
                            payReCKNum++;
                            if (payReCKNum >= 3) {
                                String msg = getString(R.string.pay_n_error);
                                new mAlert(CanZhuoOrderOLD.this, msg, false) {
                                    @Override
                                    public void onYes() {
                                        if (jiezhangDialog != null) {
                                            jiezhangDialog.dismiss();
                                        }
                                        if (progressDialog != null) {
                                            progressDialog.dismiss();
                                        }
                                        // Closes the checkout and spinner first, then asks the
                                        // server to close this scan payment.
                                        getClosePay();
                                    }
                                };
                            } else {
                                paystateTV.setText(getString(R.string.saoma_pay_err_text));
                                String msg = json.getString("text");
                                new mAlert(CanZhuoOrderOLD.this, msg, false) {
                                    @Override
                                    public void onYes() {
                                        timerStatr();
                                    }
                                };
                            }

                        } else {
                            String msg = json.getString("text");
                            new mAlert(CanZhuoOrderOLD.this, msg, false) {
                                @Override
                                public void onYes() {
                                    if (progressDialog != null) {
                                        progressDialog.dismiss();
                                    }
                                }
                            };
                            if ( jiezhangDialog!= null) {
                                jiezhangDialog.dismiss();
                            }
                            ToastUtils.showToast("" + json.getString("text"));
                        }
                        Log.e("order show ", "==" + json.toJSONString());
                    } catch (Exception ex) {
                        // An unreadable response is treated like a pending one: a new 10-second
                        // countdown starts for another check.
                        payReCKTime = 10;
                        timerStatr();
                        ex.printStackTrace();
                    }
                }

                @Override
                public void error(String data) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (data.equals("permissions")) {
                        String msg = getString(R.string.not_permissions);
                        new mAlert(CanZhuoOrderOLD.this, msg, false) {
                            @Override
                            public void onYes() {
                                finish();
                            }
                        };
                    } else {
                        ToastUtils.showToast("" + data);
                    }
                }
            });
        } catch (Exception e) {
            // If the request cannot be sent, another check is scheduled in 10 seconds and the
            // spinner is cleared.
            payReCKTime = 10;
            timerStatr();
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            ToastUtils.showToast(getString(R.string.error));
        }
    }

    /**
     * Asks the server to close the scan payment of payingOrderID; the reply is only logged, apart
     * from clearing the spinner.
     */
    private void getClosePay() {

        try {
            HttpUitls up = new HttpUitls();
            final String data = "go=saomashoukuanClose&orderid=" + payingOrderID;
            up.Post(CanZhuoOrderOLD.this, data);
            up.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String result) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    Log.e("order show ", "==" + result);
                }

                @Override
                public void error(String data) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    ToastUtils.showToast("" + data);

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
     * Change owed, as paid minus due; e.g. "100" against 60.5 gives 39.5, and empty or non-numeric
     * text gives 0.0.
     */
    private Double getZhaoLing(String jineStr, Double yingfu) {
        try {
            return Double.parseDouble(jineStr) - yingfu;
        } catch (Exception ex) {

            return 0.0;
        }
    }

    /**
     * A true result from checkQX for "quxiao" blocks cancelling; otherwise the user confirms
     * before goQuXiao runs.
     */
    private void setQuXiaoDialog(final String orderid, final String czid, final int position) {

        if (MyUtils.checkQX(this, "quxiao")) {
            ToastUtils.showToast(getString(R.string.not_permissions));
            return;
        }
        new mAlert(CanZhuoOrderOLD.this, getString(R.string.order_quxiao_tishi), true) {

            @Override
            public void onYes() {
                goQuXiao(orderid, czid, position);
            }
        };
    }


    protected void goPrint(String orderid) {

        // Auto-print setting from "SHARE_State", default "off"; only the values "bap" and "p"
        // fetch the order and print it.
        SharedPreferences sharedPreferences = getSharedPreferences("SHARE_State",
                MODE_PRIVATE);
        String autoPrintType = sharedPreferences.getString("autoPrintType", "off");
        if (autoPrintType.equals("bap") || autoPrintType.equals("p")) {
            getInfo(orderid);
        }
    }

    /**
     * Loads the full order and hands it to the printer helper; state "0" means the order no longer
     * exists, which broadcasts NewCZState and closes this screen.
     */
    protected void getInfo(final String orderid) {

        HttpUitls up = new HttpUitls();
        String data = "go=getorderinfo&orderid=" + orderid;

        up.Post(this, data);
        up.setOnHttpGetListener(new HttpUitls.HttpGetListener() {

            @Override
            public void success(String result) {

                try {

                    JSONObject json = JSON.parseObject(result);

                    if (json.getString("state").equals("0")) {

                        ToastUtils.showToast("订单不存在！");
                        sendRadio();
                        finish();
                    } else {

                        print.goPrint(json);
                    }

                } catch (Exception ex) {
                    Toast.makeText(CanZhuoOrderOLD.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    ex.printStackTrace();
                }

            }

            @Override
            public void error(String data) {
                if (data.equals("permissions")) {
                    String msg = getString(R.string.not_permissions);
                    new mAlert(CanZhuoOrderOLD.this, msg, false) {
                        @Override
                        public void onYes() {
                            finish();
                        }
                    };
                } else {
                    Toast.makeText(CanZhuoOrderOLD.this, data, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * The receiver registered in onCreate also matches this action, so this activity reloads
     * itself on top of any direct getMallList call.
     */
    private void sendRadio() {
        Intent intent = new Intent();
        intent.setAction("NewCZState");
        sendBroadcast(intent);
    }

    private void goQuXiao(String orderid, String czid, final int position) {
        // A local loading dialog, separate from the field, so a cancel does not disturb the
        // spinner of a payment in progress.
        final mProgressDialog progressDialog = mProgressDialog.show(CanZhuoOrderOLD.this,
                getString(R.string.loading_text), getString(R.string.chuli_ing));
        try {
            HttpUitls up = new HttpUitls();
            final String data = "go=order_quxiao&orderid=" + orderid + "&czid=" + czid;
            up.Post(CanZhuoOrderOLD.this, data);
            up.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String result) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    try {
                        JSONObject json = JSON.parseObject(result);

                        // State 2 means cancelled: the row at the position captured at bind time
                        // is removed and ORDERPOSTOK is broadcast; an emptied list closes this
                        // screen instead of redrawing.
                        if (json.getInteger("state") == 2) {
                            ToastUtils.showToast(getString(R.string.order_quxiao_ok));
                            mListData.remove(position);
                            Intent intent = new Intent();
                            intent.setAction("ORDERPOSTOK");
                            sendBroadcast(intent);
                            if (mListData.size() == 0) {
                                ToastUtils.showToast(getString(R.string.not_data));
                                sendRadio();
                                finish();
                            } else {
                                mAdapter.notifyDataSetChanged();
                            }
                        } else {
                            ToastUtils.showToast(json.getString("text"));
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void error(String data) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if (data.equals("permissions")) {
                        String msg = getString(R.string.not_permissions);
                        new mAlert(CanZhuoOrderOLD.this, msg, false) {
                            @Override
                            public void onYes() {
                                finish();
                            }
                        };
                    } else {
                        ToastUtils.showToast("" + data);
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
     * Takes a View so it can act as an XML onClick handler; it only closes this screen.
     */
    public void goFanhui(View view) {
        finish();
    }
}
