/*
 * Loads and shows the orders for the id passed in as canzhuoID, and lets the user combine them,
 * open one for payment, cancel or view one, or go on to add dishes. getMallList posts the list
 * request and fills the shared mListData array, which MyAdapter reads directly on every call; page
 * decides whether a result replaces the rows or is appended to them. Reloads come from
 * swipe-to-refresh, a successful orderHeBing, and the NewCZState or CZStateReloadData broadcasts,
 * whose receiver is registered in onCreate and unregistered in onDestroy. The isHeBing flag
 * carries over from the orderHeBing request to the next list load, which then opens payment for
 * the first row. Cancelling posts a request for one order, removes its row, and closes the screen
 * once no rows remain.
 */
package com.dalbetix.waiterapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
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

public class CanZhuoOrder extends Activity {
    private Button jiaBtn;
    /**
     * Shows the "jine" total from each list response, formatted with two decimals.
     */
    private TextView hejiTV;

    private EditText codeET;
    /**
     * A value of 0 makes the next list load replace the rows; a nonzero value appends to them when
     * rows already exist.
     */
    private int page;
    /**
     * Shared by the adapter, the load, pay and cancel paths; getMallList may swap in a new array
     * object, so readers must go through the field, not a saved reference.
     */
    private JSONArray mListData;
    private RecyclerView mRecyclerView;
    private MyAdapter mAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Sent as the state parameter of the list request; onCreate sets it to an empty string.
     */
    private String getType;
    /**
     * Set by the confirm action of the orderHeBing prompt and read once by the next successful
     * list load.
     */
    private boolean isHeBing;

    private LinearLayout notDataView;
    private LinearLayout payingLayout, payErrLayout;
    private AlertDialog jiezhangDialog;

    /**
     * Holds the orderid of the row last handed to jiezhangDialog.
     */
    private String payingOrderID;
    private String canzhuoID,canzhuoName;
    private TextView paystateTV, payTimerTV;
    private ImageLoader imageLoader;
    /**
     * Language code returned by MyUtils.setLanguage; the value 2 triggers FontManager.changeFonts
     * on the window and on each bound row.
     */
    private int UIYY;
    /**
     * Two-decimal pattern used for row totals, e.g. 8 formats as "8.00" and 12.345 as "12.35"
     * under DecimalFormat's default half-even rounding.
     */
    private DecimalFormat moneyFormat;
    private String uiType;
    /**
     * Stays null if the printUtil constructor throws in onCreate.
     */
    private printUtil print;
    private JSONObject printJson;
    //广播接收器
    private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
        // Dynamically registered receivers run on the main thread by default, so this may reset
        // page and start a load directly.
        @Override
        public void onReceive(Context context, Intent intent) {
            // 收到广播后刷新界面
            String action = intent.getAction();
            Log.e("main", "---" + action);
            // NewCZState and the refresh action CZStateReloadData trigger a reload. Page 0 makes
            // the load replace the list.
            if (action.equals("NewCZState") || action.equals("CZStateReloadData")) {
                Log.e("main", "---" + action);
                page = 0;
                getMallList();
            }
        }
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a non-empty canzhuoID the list request has no id to send, so the screen shows an
        // error and closes before any view or receiver is set up.
        if(getIntent().getExtras() ==null || getIntent().getExtras().getString("canzhuoID") ==null || getIntent().getExtras().getString("canzhuoID").equals("")){
            ToastUtils.showToast(getString(R.string.data_err));
            finish();
            return;
        }else{
            canzhuoID = getIntent().getExtras().getString("canzhuoID");
            // canzhuoName may be null; it is only passed on to the add-dish screens.
            canzhuoName = getIntent().getExtras().getString("canzhuoName");
        }
        // Lets the layout draw under the status bar, which is then made transparent.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // From API 30 the window no longer fits system windows and the navigation bar is hidden;
        // requireNonNull throws if the window has no insets controller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            Objects.requireNonNull(getWindow().getInsetsController()).hide(WindowInsets.Type.navigationBars());
        }
        //注册广播
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("NewCZState");
        intentFilter.addAction("CZStateReloadData");
        // From Android 13 registerReceiver needs an export flag; RECEIVER_EXPORTED also admits
        // these actions when they are sent by other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mRefreshBroadcastReceiver, intentFilter, RECEIVER_EXPORTED);
        } else {
            registerReceiver(mRefreshBroadcastReceiver, intentFilter);
        }

        // goPrint reads the same "SHARE_State" file with MODE_PRIVATE. Any DIANCANUI value other
        // than "pb", including the default "sj", opens DianCan instead of DianCanPad.
        SharedPreferences sharedPreferences = getSharedPreferences("SHARE_State", Context.MODE_MULTI_PROCESS);
        uiType = sharedPreferences.getString("DIANCANUI", "sj");
        // Read before setContentView so the font change just below runs on the inflated layout.
        UIYY = MyUtils.setLanguage(CanZhuoOrder.this);
        moneyFormat = new DecimalFormat("0.00");
        setContentView(R.layout.canzhuo_order_list);
        if (UIYY == 2) {
            FontManager.changeFonts((ViewGroup) this.getWindow().getDecorView(), CanZhuoOrder.this);
        }
        //初始化IMAGE参数
        ImageLoader.getInstance().init(MyConfig.setImageLoader(this));
        //获取实例
        imageLoader = ImageLoader.getInstance();
        mRecyclerView = findViewById(R.id.listView);
        jiaBtn = findViewById(R.id.jiaBtn);
        hejiTV = findViewById(R.id.hejiTV);
        notDataView = findViewById(R.id.notDataLayout);
        notDataView.setVisibility(View.GONE);
        Button jiezhangBtn = findViewById(R.id.jiezhangBtn);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(CanZhuoOrder.this));
        // Created before the adapter is attached so getItemCount finds a non-null array on the
        // first layout pass.
        mListData = new JSONArray();
        mAdapter = new MyAdapter();
        mRecyclerView.setAdapter(mAdapter);
        page = 0;
        getType = "";
        isHeBing = false;
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        //通过下面的代码设置刷新小圆点的颜色
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#4DB6AC"));
        // Clears the rows at once so the old orders vanish while the request runs; page 0 then
        // makes the result replace the list.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //执行刷新操作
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
        // Asks for confirmation with the order_hebing_tishi text before anything is sent.
        jiezhangBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = getString(R.string.order_hebing_tishi);
                new mAlert(CanZhuoOrder.this, text, true) {
                    @Override
                    public void onYes() {
                        // Set before the merge request; the list load after the merge clears it
                        // as it opens checkout for row 0.
                        isHeBing =true;
                        orderHeBing();
                    }
                };
            }
        });

        // Opens DianCanPad when the stored DIANCANUI value is "pb" and DianCan otherwise, passing
        // both extras; finish() closes this list, so reopening it builds it again with fresh data.
        jiaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent;
                if (uiType.equals("pb")) {
                    intent = new Intent(CanZhuoOrder.this, DianCanPad.class);
                } else {
                    intent = new Intent(CanZhuoOrder.this, DianCan.class);
                }
                intent.putExtra("canzhuoID", canzhuoID);
                intent.putExtra("canzhuoName", canzhuoName);
                startActivity(intent);
                finish();
            }
        });

        //加载订单列表
        getMallList();
        // A failure here leaves print null: onDestroy then skips the unbind, and in getInfo the
        // resulting exception is caught and shown as the error toast.
        try {
            print = new printUtil(CanZhuoOrder.this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same routine as the jiaBtn listener; its public View parameter is the form an
     * android:onClick attribute in a layout needs.
     */
    public void goDianCan(View view) {
        Intent intent;
        if (uiType.equals("pb")) {
            intent = new Intent(CanZhuoOrder.this, DianCanPad.class);
        } else {
            intent = new Intent(CanZhuoOrder.this, DianCan.class);
        }
        intent.putExtra("canzhuoID", canzhuoID);
        intent.putExtra("canzhuoName", canzhuoName);
        startActivity(intent);
        finish();
    }

    @Override
    public void onDestroy() {
        try {
            unregisterReceiver(mRefreshBroadcastReceiver);//取消注册
        } catch (Exception e) {
        }
        // Unbinds the service connection held by printUtil; any failure shows the print-test error
        // toast instead of crashing the teardown.
        try {//解绑打印服务
            if (print != null) {
                unbindService(print.connService);
            }
        } catch (Exception e) {
            MyToast.makeText(this, getString(R.string.setting_print_testErr)).show();
            e.printStackTrace();
        }
        super.onDestroy();
    }

    //获取餐桌订单
    private void getMallList() {
        HttpUitls uitls = new HttpUitls();
        String data = "go=canzhuoorderlist&state="+ getType + "&page=" + page+"&czid="+canzhuoID;
        uitls.Post(this, data);
        uitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String text) {
                Log.e("Main", data + "==" + text);
                // An empty or one-character body counts as a failure; the rows are left unchanged
                // and only redrawn.
                if (text == null || text.length() < 2) {
                    Toast.makeText(CanZhuoOrder.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    mAdapter.notifyDataSetChanged();
                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    return;
                }
                // A literal "null" body means no orders: rows are cleared only on page 0, while
                // the empty view is shown either way.
                if (text.equals("null")) {//沒数据
                    if (page == 0) {
                        mListData.clear();//先清空之前的数据
                    }
                    mAdapter.notifyDataSetChanged();
                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    Toast.makeText(CanZhuoOrder.this, getString(R.string.not_data), Toast.LENGTH_SHORT).show();
                    notDataView.setVisibility(View.VISIBLE);
                    return;
                }
                try {
                    DecimalFormat df = new DecimalFormat("0.00");
                    JSONObject json = JSONObject.parseObject(text);
                    // The total is set before the state check, so a state 0 response still updates
                    // it.
                    hejiTV.setText(df.format(json.getDoubleValue("jine")));
                    JSONArray array = json.getJSONArray("list");
                    // State 0 clears every row whatever page is, unlike the "null" body case.
                    int zt = json.getIntValue("state");//state 0没有数据
                    if (zt == 0) {//没数据
                        ToastUtils.showToast(getString(R.string.not_data));
                        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        mListData.clear();//先清空之前的数据
                        mAdapter.notifyDataSetChanged();
                        notDataView.setVisibility(View.VISIBLE);
                        return;
                    } else {//有数据
                        notDataView.setVisibility(View.GONE);
                    }
                    // Appends only when rows exist and page is not 0; otherwise the parsed array
                    // itself becomes mListData. E.g. page 0 with 3 old rows and 2 new ones leaves
                    // exactly 2.
                    if (mListData != null && mListData.size() != 0 && page != 0) {
                        for (int i = 0; i < array.size(); i++) {
                            mListData.add((JSONObject) array.get(i));
                        }
                        mAdapter.notifyDataSetChanged();
                    } else {
                        mListData = array;
                        mAdapter.notifyDataSetChanged();
                    }
                    //合并后打开第一张订单的结账
                    if(isHeBing){
                        // Cleared before opening payment so a later refresh or broadcast reload
                        // does not open payment again.
                        isHeBing = false;
                        jiezhangDialog(0);
                    }
                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                } catch (Exception e) {
                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    mAdapter.notifyDataSetChanged();
                    Toast.makeText(CanZhuoOrder.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }


            @Override
            public void error(String errStr) {
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                Toast.makeText(CanZhuoOrder.this, errStr, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //合并订单
    private void orderHeBing() {
        HttpUitls uitls = new HttpUitls();
        String data = "go=orderhebing&czid="+ canzhuoID;
        uitls.Post(this, data);
        uitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String text) {
                try {
                    JSONObject json = JSON.parseObject(text);
                    Log.e("post", text+"=="+data);
                    if (json.getString("state").equals("1")) {
                        ToastUtils.showToast(getString(R.string.order_hebing_ok));
                        getMallList();
                    } else {
                        ToastUtils.showToast(json.getString("text"));
                    }
                } catch (Exception e) {
                    ToastUtils.showToast(getString(R.string.error));
                    e.printStackTrace();
                }
            }

            @Override
            public void error(String errStr) {
                // The "permissions" error shows an alert whose confirm closes the screen; every
                // other error is toasted as given.
                if(errStr.equals("permissions")){
                    String alertText = getString(R.string.not_permissions);
                    new mAlert(CanZhuoOrder.this, alertText, false) {
                        @Override
                        public void onYes() {
                            finish();
                        }
                    };
                }else {
                    ToastUtils.showToast(errStr);
                }
            }
        });
    }

    //买单
    private void jiezhangDialog(int index) {
        JSONObject json = mListData.getJSONObject(index);
        double money = json.getDoubleValue("yingfu");
        double yifu = json.getDoubleValue("yifu");
        payingOrderID = json.getString("orderid");

        Intent intent = new Intent(CanZhuoOrder.this, OrderJieZhang.class);
        intent.putExtra("orderID", payingOrderID);
        intent.putExtra("orderYiFu", yifu);
        intent.putExtra("orderYingFu",money);
        startActivity(intent);
    }

    //取消订单弹窗
    private void setQuXiaoDialog(String orderid, String czid, int index) {
        if (MyUtils.checkQX(CanZhuoOrder.this, "quxiao")) {
            ToastUtils.showToast(getString(R.string.not_permissions));
            return;
        }
        String msg = getString(R.string.order_quxiao_tishi);
        new mAlert(this, msg, true) {
            @Override
            public void onYes() {
                goQuXiao(orderid,czid,index);
            }
        };
    }

    //打印小票
    protected void goPrint(String orderID) {
        SharedPreferences sharedPreferences = this.getSharedPreferences("SHARE_State", Context.MODE_PRIVATE);//私有数据
        String printD = sharedPreferences.getString("autoPrintType", "off");
        if (printD.equals("bap") || printD.equals("p")) {
            getInfo(orderID);
        }
    }

    /**
     * Fetches one order by id and hands the parsed JSON to printUtil.goPrint.
     */
    protected void getInfo(String orderID) {
            HttpUitls uitls = new HttpUitls();
            uitls.Post(CanZhuoOrder.this, "go=getorderinfo&orderid=" + orderID);
            uitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {


                @Override
                public void success(String text) {
                    try {
                        JSONObject json = JSON.parseObject(text);
                        // A state "0" response announces the change with NewCZState and closes
                        // this screen instead of printing.
                        if (json.getString("state").equals("0")) {
                            ToastUtils.showToast("订单不存在！");
                            sendRadio();
                            finish();
                            return;
                        }
                        print.goPrint(json);
                    } catch (Exception e) {
                        Toast.makeText(CanZhuoOrder.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }
                }

                @Override
                public void error(String errStr) {
                    if(errStr.equals("permissions")){
                        String alertText = getString(R.string.not_permissions);
                        new mAlert(CanZhuoOrder.this, alertText, false) {
                            @Override
                            public void onYes() {
                                finish();
                            }
                        };
                    }else {
                        Toast.makeText(CanZhuoOrder.this, errStr, Toast.LENGTH_SHORT).show();
                    }
                }
            });
    }


    /**
     * Broadcasts NewCZState, which this activity's own receiver also handles while it is
     * registered.
     */
    private void sendRadio() {
        Intent intent = new Intent();
        intent.setAction("NewCZState");
        sendBroadcast(intent);
    }

    //取消订单
    private void goQuXiao(String orderid,String czid,int index) {
        mProgressDialog progressDialog = mProgressDialog.show(this, getString(R.string.loading_text), getString(R.string.chuli_ing));
        try {
            HttpUitls uitls = new HttpUitls();
            uitls.Post(CanZhuoOrder.this, "go=order_quxiao&orderid=" + orderid+"&czid="+czid);
            uitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String text) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    try {
                        JSONObject json = JSON.parseObject(text);
                        int state = json.getInteger("state");
                        // Only state 2 counts as a cancelled order; any other state shows the
                        // response's text and keeps the row.
                        if (state == 2) {
                            ToastUtils.showToast(getString(R.string.order_quxiao_ok));
                            // index is the row position captured when the row was bound. It must still
                            // match the list, or the wrong order is removed.
                            mListData.remove(index);

                            // Sent after each successful cancel so other registered receivers can
                            // react to the change.
                            Intent intent = new Intent();
                            intent.setAction("ORDERPOSTOK");
                            sendBroadcast(intent);

                            // Once the last row is gone, the screen broadcasts NewCZState and
                            // closes instead of redrawing an empty list.
                            if (mListData.size() == 0) {
                                ToastUtils.showToast(getString(R.string.not_data));
                                sendRadio();
                                finish();
                                return;
                            }
                            mAdapter.notifyDataSetChanged();
                        } else {
                            ToastUtils.showToast(json.getString("text"));
                        }
                    } catch (Exception e) {
                        // Parse failures here are only logged; no toast is shown.
                        e.printStackTrace();
                    }
                }

                @Override
                public void error(String errStr) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    if(errStr.equals("permissions")){
                        String alertText = getString(R.string.not_permissions);
                        new mAlert(CanZhuoOrder.this, alertText, false) {
                            @Override
                            public void onYes() {
                                finish();
                            }
                        };
                    }else {
                        ToastUtils.showToast(errStr+"");
                    }
                }
            });
        } catch (
                Exception e) {
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            ToastUtils.showToast(getString(R.string.error));
        }
    }

    /**
     * Binds the items of one order, the JSONArray under its "mall" key, into the inner list of a
     * row; a null array yields zero items.
     */
    class mallListAdapter extends RecyclerView.Adapter<mallListAdapter.MyViewHolder> {
        private final JSONArray dataList;

        private final int thisIndex;

        public mallListAdapter(JSONArray list, int thisIndex) {
            super();
            this.dataList = list;
            this.thisIndex = thisIndex;
        }

        @Override
        public int getItemCount() {
            if (dataList == null) {
                return 0;
            }
            return dataList.size();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new MyViewHolder(LayoutInflater.from(CanZhuoOrder.this).inflate(R.layout.order_show_list_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder myViewHolder, int position) {
            if (UIYY == 2) {
                FontManager.changeFonts((ViewGroup) myViewHolder.itemView, CanZhuoOrder.this);
            }
            JSONObject bean = dataList.getJSONObject(position);
            myViewHolder.gname.setText(bean.getString("gname"));
            myViewHolder.name.setText(bean.getString("name"));
            // "jine" is shown as the server sent it, while the row total below goes through
            // moneyFormat, e.g. heji 8 becomes "￥8.00".
            myViewHolder.heji.setText("￥" + bean.getString("jine"));
            myViewHolder.num.setText("x" + bean.getString("num"));
            myViewHolder.stateTV.setText("￥"+moneyFormat.format(bean.getDoubleValue("heji")));
            String pic = bean.getString("pic");
            imageLoader.displayImage(pic, myViewHolder.image, MyConfig.MyDisplayImageOptions(10));
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView num;
            public TextView stateTV;
            public TextView name;
            public TextView gname;
            public TextView heji;
            public ImageView image;

            public MyViewHolder(View view) {
                super(view);
                image = view.findViewById(R.id.picIMG);
                name = view.findViewById(R.id.nameTV);
                gname = view.findViewById(R.id.gnameTV);
                num = view.findViewById(R.id.numTV);
                stateTV = view.findViewById(R.id.stateTV);
                heji = view.findViewById(R.id.hejiTV);
            }
        }


    }

    /**
     * Reads the activity's mListData field on every call rather than a saved copy, so an array
     * swapped in by getMallList appears after notifyDataSetChanged.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        private static final int TYPE_NORMAL = 0;
        private static final int TYPE_FOOT = 1;

        @Override
        public int getItemViewType(int position) {
            // Positions at or past the row count map to TYPE_FOOT, which inflates the load_more
            // layout.
            if (position >= mListData.size()) {
                return TYPE_FOOT;
            } else {
                return TYPE_NORMAL;
            }
        }

        @Override
        public int getItemCount() {
            // A null or empty array gives zero items.
            if (mListData == null || mListData.size() <= 0) {
                return 0;
            }
            return mListData.size();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            if (viewType == TYPE_FOOT) {
                return new MyViewHolder(LayoutInflater.from(CanZhuoOrder.this).inflate(R.layout.load_more, viewGroup, false));
            } else {
                return new MyViewHolder(LayoutInflater.from(CanZhuoOrder.this).inflate(R.layout.canzhuo_order_list_item, viewGroup, false));
            }
        }

        @Override
        public void onBindViewHolder(MyViewHolder myViewHolder, int position) {
            if (UIYY == 2) {
                FontManager.changeFonts((ViewGroup) myViewHolder.itemView, CanZhuoOrder.this);
            }
            // Footer holders get no data binding; only order rows are filled in.
            if (myViewHolder.getItemViewType() == TYPE_NORMAL) {
                JSONObject bean = mListData.getJSONObject(position);
                int state = bean.getIntValue("state");
                myViewHolder.bianhaoTV.setText("#" + bean.getString("bianhao"));
                // allQueRen is shown only when ckallBtn is the string "0".
                if (bean.getString("ckallBtn").equals("0")) {
                    myViewHolder.allQueRen.setVisibility(View.VISIBLE);
                } else {
                    myViewHolder.allQueRen.setVisibility(View.GONE);
                }
                // States 1 and 2 get their own text and colour; 4 and 5 both use grey, with 4
                // showing order_state_3 and 5 showing order_state_4.
                if (state == 1) {
                    myViewHolder.state.setText(getString(R.string.order_state_1));
                    myViewHolder.state.setTextColor(Color.rgb(220, 20, 60));
                    myViewHolder.allQueRen.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                        }
                    });
                } else if (state == 2) {
                    myViewHolder.state.setText(getString(R.string.order_state_2));
                    myViewHolder.state.setTextColor(Color.rgb(65, 105, 225));
                } else if (state == 4) {
                    myViewHolder.state.setText(getString(R.string.order_state_3));
                    myViewHolder.state.setTextColor(Color.rgb(128, 128, 128));
                } else if (state == 5) {
                    myViewHolder.state.setText(getString(R.string.order_state_4));
                    myViewHolder.state.setTextColor(Color.rgb(128, 128, 128));
                }
                //实例化一个布局管理
                myViewHolder.mallList.setLayoutManager(new LinearLayoutManager(CanZhuoOrder.this));
                mallListAdapter madapter = new mallListAdapter(bean.getJSONArray("mall"),position);
                myViewHolder.mallList.setAdapter(madapter);

                myViewHolder.yingfuTV.setText("" + bean.getString("yingfu"));
                myViewHolder.yifuTV.setText("" + bean.getString("yifu"));

                myViewHolder.timeTV.setText(bean.getString("time"));

                myViewHolder.showBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(CanZhuoOrder.this, OrderShow.class);
                        intent.putExtra("orderID", bean.getString("orderid"));
                        startActivity(intent);
                    }
                });

                myViewHolder.quxiaoBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Passes this row's orderid, czid and position to the cancel prompt.
                        setQuXiaoDialog(bean.getString("orderid"),bean.getString("czid"),position);
                    }
                });

                myViewHolder.jiezhangBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens payment for the order at this row's position.
                        jiezhangDialog(position);
                    }
                });
            }
        }

        /**
         * yingfuTV is bound to R.id.jineTV, so the amount due appears in the view with that id.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            public RecyclerView mallList;
            public TextView bianhaoTV;
            public Button allQueRen;
            public Button showBtn;
            public TextView state;
            public TextView yingfuTV, yifuTV, timeTV;
            public Button jiezhangBtn, quxiaoBtn;
            private LinearLayout mlayout;

            public MyViewHolder(View view) {
                super(view);
                mallList = view.findViewById(R.id.mallList);
                bianhaoTV = view.findViewById(R.id.bianhaoTV);
                state = view.findViewById(R.id.stateTV);
                yingfuTV = view.findViewById(R.id.jineTV);
                timeTV = view.findViewById(R.id.timeTV);
                yifuTV = view.findViewById(R.id.yifuTV);
                allQueRen = view.findViewById(R.id.allQueRen);
                jiezhangBtn = view.findViewById(R.id.jiezhangBtn);
                quxiaoBtn = view.findViewById(R.id.quxiaoBtn);
                showBtn = view.findViewById(R.id.showBtn);
                mlayout = view.findViewById(R.id.mlayout);
            }
        }
    }

    //返回操作
    public void goFanhui(View view) {
        finish();
    }
}
