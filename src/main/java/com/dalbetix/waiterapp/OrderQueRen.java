/*
 * Shows a list of orders loaded page by page from the server, using a pull-to-refresh list in
 * which each order row holds a nested list of its goods. Every fetch goes through getMallList,
 * which sends the shared page value and then either replaces or appends to mListData, the array
 * both the list and the refresh paths read and write. The fetch is started by onResume, by
 * pull-to-refresh and by three broadcast actions, and all of these first set page to 0. Tapping a
 * row opens OrderShow with that order's id. goQuXiao cancels an order on the server, removes its
 * row and closes the page when no rows remain.
 */
package com.dalbetix.waiterapp;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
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
import com.dalbetix.Inc.MyUtils;
import com.dalbetix.Inc.ToastUtils;
import com.dalbetix.Inc.mAlert;
import com.dalbetix.Inc.mProgressDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.Objects;

public class OrderQueRen extends Activity {
    /**
     * Language code returned by MyUtils.setLanguage; when it is 2, FontManager.changeFonts is
     * applied to the root view and again to every bound row of both adapters.
     */
    private int UIYY;
    private ImageLoader imageLoader;
    private RecyclerView mRecyclerView;
    private LinearLayout notDataView;
    /**
     * Sent as the page parameter of each list request; when it is 0 the response replaces
     * mListData, otherwise it is appended.
     */
    private int page;
    /**
     * Replaced by reference when page 0 loads, so the adapters read this field on every call
     * instead of keeping their own copy.
     */
    private JSONArray mListData;
    private MyAdapter mAdapter;
    private SwipeRefreshLayout swipeRefreshLayout;
    /**
     * Pattern "0.00" always gives two decimals, for example 12.5 becomes "12.50" and 3 becomes
     * "3.00".
     */
    private DecimalFormat moneyFormat;

    /**
     * Registered in onCreate and unregistered in onDestroy, so reloads only reach this page while
     * it exists.
     */
    private final BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("main", "---" + action);
            // NewQueRen (a customer's new order), NewCZState (an order confirmed, cancelled or
            // paid) and the refresh action CZStateReloadData reload the list from page 0.
            if (action.equals("NewQueRen") || action.equals("NewCZState") || action.equals("CZStateReloadData")) {
                Log.e("main", "---" + action);
                page = 0;
                getMallList();
            }
        }
    };

    /**
     * No list request is made here; the first one comes from onResume, which runs after onCreate.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //布局延伸到状态栏下
        final View decorView = getWindow().getDecorView();
        // Together with the transparent status bar colour, these flags let the content draw under
        // the status bar.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        //将状态栏更改为透明。
        getWindow().setStatusBarColor(Color.TRANSPARENT);

        //注册广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("NewCZState");
        filter.addAction("CZStateReloadData");//刷新
        filter.addAction("NewQueRen");
        // From Android 13 the registration takes an export flag; RECEIVER_EXPORTED lets broadcasts
        // sent by other apps reach the receiver as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mRefreshBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mRefreshBroadcastReceiver, filter);
        }
        // On Android 11 and above the window also draws behind the system bars and the navigation
        // bar is hidden; requireNonNull throws at once if the window has no insets controller.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            Objects.requireNonNull(getWindow().getInsetsController()).hide(WindowInsets.Type.navigationBars());
        }

        //设置语言，为2时需更换字体
        UIYY = MyUtils.setLanguage(this);

        moneyFormat = new DecimalFormat("0.00");//保留两位小数
        setContentView(R.layout.order_queren_list);
        // Must come after setContentView, because changeFonts walks the view tree that
        // setContentView inflated.
        if (UIYY == 2) {
            FontManager.changeFonts((ViewGroup) getWindow().getDecorView(), this);
        }

        //图片加载
        ImageLoader.getInstance().init(MyConfig.setImageLoader(this));
        // Caches the loader singleton, which mallListAdapter uses to load each item picture.
        imageLoader = ImageLoader.getInstance();

        mRecyclerView = findViewById(R.id.listView);
        notDataView = findViewById(R.id.notDataLayout);
        // Stays hidden until a request returns the literal body "null".
        notDataView.setVisibility(View.GONE);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mListData = new JSONArray();
        mAdapter = new MyAdapter();
        mRecyclerView.setAdapter(mAdapter);

        page = 0;

        //自定义下拉刷新控件
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#4DB6AC"));//设置指示器的颜色，可以设置多种
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {//下拉刷新
                // Clearing and notifying before the request blanks the list right away, so it
                // stays empty until a response arrives or the request fails.
                if (mListData != null) mListData.clear();
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                page = 0;
                getMallList();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posting the call runs it after the view is laid out, so the spinner shows during the
        // request below; each branch of the response callbacks turns it off again.
        swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });
        // Runs on every resume, including a return from OrderShow, so the list is refetched with
        // the current page value.
        getMallList();
    }

    @Override
    public void onDestroy() {
        // unregisterReceiver throws if the receiver is not registered; that exception is swallowed
        // so super.onDestroy still runs.
        try {
            unregisterReceiver(mRefreshBroadcastReceiver);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * The body is handled in three ways. A body shorter than 2 characters is an error, the literal
     * "null" means no data, and anything else is parsed as a JSON array of orders. The listener is
     * attached after Post is called.
     */
    private void getMallList() {
        //获取订单列表
        HttpUitls http = new HttpUitls();
        final String data = "go=yudingList" + "&page=" + page;
        http.Post(this, data);
        http.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            public void success(String str) {

                Log.e("Main", data + "==" + str);
                // Covers a null or one-character body. "[]" has two characters, so it passes here
                // and parses to an empty array; on page 0 that leaves an empty list with the
                // no-data view hidden.
                if (str == null || str.length() < 2) {
                    Toast.makeText(OrderQueRen.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    mAdapter.notifyDataSetChanged();
                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    return;
                }

                //处理无数据
                if (str.equals("null")) {
                    // Only page 0 clears the rows; on a later page the rows already loaded stay
                    // under the no-data view.
                    if (page == 0) {
                        mListData.clear();
                    }
                    mAdapter.notifyDataSetChanged();
                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    Toast.makeText(OrderQueRen.this, getString(R.string.not_data), Toast.LENGTH_SHORT).show();
                    notDataView.setVisibility(View.VISIBLE);
                    return;
                }

                try {
                    JSONArray json = JSONArray.parseArray(str);
                    notDataView.setVisibility(View.GONE);
                    // For example, with 5 rows shown and page 0, a 3-element response leaves
                    // exactly those 3 rows. With rows shown and page 2 it would give 5 + 3 = 8.
                    if (mListData == null || mListData.size() == 0 || page == 0) {
                        mListData = json;
                        mAdapter.notifyDataSetChanged();
                    } else {
                        for (int i = 0; i < json.size(); i++) {
                            // The cast expects every element to be an object. Any other element
                            // throws, the catch below handles it, and the rows added before that
                            // element are kept.
                            JSONObject o = (JSONObject) json.get(i);
                            mListData.add(o);
                        }
                        mAdapter.notifyDataSetChanged();
                    }
                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                } catch (Exception e) {
                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    mAdapter.notifyDataSetChanged();
                    Toast.makeText(OrderQueRen.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    e.printStackTrace();
                }
            }

            public void error(String err) {
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                // The error text is shown exactly as HttpUitls passes it.
                Toast.makeText(OrderQueRen.this, err, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void sendRadio() {
        //发送广播
        Intent intent = new Intent();
        // This page's own receiver also listens for this action, so while it is registered it
        // reloads the list as well.
        intent.setAction("NewCZState");
        sendBroadcast(intent);
    }

    /**
     * Sends the cancel request with the order and the czId. A response with state 2 means success,
     * and the row at position is then removed. position is the index captured when the row was
     * bound, so it must still match mListData when the response arrives.
     */
    private void goQuXiao(String orderId, String czId, final int position) {
        //取消订单
        final mProgressDialog progressDialog = mProgressDialog.show(this, getString(R.string.loading_text), getString(R.string.chuli_ing));
        try {
            HttpUitls http = new HttpUitls();
            http.Post(this, "go=order_quxiao&orderid=" + orderId + "&czid=" + czId);
            http.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                public void success(String str) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    try {
                        JSONObject json = JSON.parseObject(str);
                        // If "state" is missing, unboxing the null Integer throws, and the catch
                        // below only prints it, so the user just sees the dialog close.
                        if (json.getInteger("state") == 2) {
                            ToastUtils.showToast(getString(R.string.order_quxiao_ok));
                            // JSONArray is a List, so this removes by index; the rows after it
                            // shift up by one.
                            mListData.remove(position);
                            Intent intent = new Intent();
                            intent.setAction("ORDERPOSTOK");
                            sendBroadcast(intent);
                            //列表已空则关闭页面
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
                        e.printStackTrace();
                    }
                }

                public void error(String err) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // A "permissions" error shows an alert whose confirm button closes the page;
                    // any other error is shown as a toast.
                    if (err.equals("permissions")) {
                        String msg = getString(R.string.not_permissions);
                        new mAlert(OrderQueRen.this, msg, false) {
                            @Override
                            public void onYes() {
                                finish();
                            }
                        };
                        return;
                    }
                    ToastUtils.showToast("" + err);
                }
            });
        } catch (Exception e) {
            // Covers only the setup of the request; failures inside the callbacks are handled
            // there.
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            ToastUtils.showToast(getString(R.string.error));
        }
    }

    /**
     * Closes the page; the public (View) signature is the form a layout onClick attribute needs.
     */
    public void goFanhui(View v) {
        finish();
    }

    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        private static final int TYPE_FOOT = 1;
        private static final int TYPE_NORMAL = 0;

        @Override
        public int getItemViewType(int position) {
            // Positions past the last order get the footer type, which inflates load_more.
            if (position >= mListData.size()) {
                return TYPE_FOOT;
            }
            return TYPE_NORMAL;
        }

        public int getItemCount() {
            // Gives the order count, or 0 when mListData is null or empty.
            if (mListData != null && mListData.size() > 0) {
                return mListData.size();
            } else {
                return 0;
            }
        }

        public MyViewHolder onCreateViewHolder(ViewGroup parent, int type) {
            if (type == TYPE_FOOT) {
                return new MyViewHolder(LayoutInflater.from(OrderQueRen.this).inflate(R.layout.load_more, parent, false));
            } else {
                return new MyViewHolder(LayoutInflater.from(OrderQueRen.this).inflate(R.layout.order_queren_list_item, parent, false));
            }
        }

        public void onBindViewHolder(final MyViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            // Applied on every bind, so views reused from earlier rows also get the font.
            if (UIYY == 2) {
                FontManager.changeFonts((ViewGroup) holder.itemView, OrderQueRen.this);
            }
            if (holder.getItemViewType() == TYPE_NORMAL) {
                final JSONObject bean = mListData.getJSONObject(position);
                holder.bianhaoTV.setText("#" + bean.getString("bianhao"));
                holder.state.setText(bean.getString("type"));

                // Each bind gives the row a new layout manager and a new goods adapter built from
                // the order's "mall" array, with the row position as thisIndex.
                holder.mallList.setLayoutManager(new LinearLayoutManager(OrderQueRen.this));
                holder.mallList.setAdapter(new mallListAdapter(bean.getJSONArray("mall"), position));
                holder.yingfuTV.setText("" + bean.getString("yingfu"));
                holder.yifuTV.setText("" + bean.getString("yifu"));

                holder.timeTV.setText(bean.getString("addtime"));

                // The click handler captures this bind's bean; rebinding a reused view replaces
                // it, so a tap always opens the order shown now.
                holder.mlayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(OrderQueRen.this, OrderShow.class);
                        intent.putExtra("orderID", bean.getString("orderid"));
                        startActivity(intent);
                    }
                });

            }
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            public RecyclerView mallList;
            public TextView bianhaoTV;
            public TextView state;
            public TextView yingfuTV;
            public TextView yifuTV;
            public TextView timeTV;
            private LinearLayout mlayout;

            public MyViewHolder(View itemView) {
                super(itemView);
                mallList = itemView.findViewById(R.id.mallList);
                bianhaoTV = itemView.findViewById(R.id.bianhaoTV);
                state = itemView.findViewById(R.id.stateTV);
                // The amount due ("yingfu") is shown in the view with id jineTV.
                yingfuTV = itemView.findViewById(R.id.jineTV);
                timeTV = itemView.findViewById(R.id.timeTV);
                yifuTV = itemView.findViewById(R.id.yifuTV);
                mlayout = itemView.findViewById(R.id.mlayout);
            }
        }
    }

    /**
     * Lists the goods of a single order: picture, names, unit amount, quantity and a formatted
     * total.
     */
    class mallListAdapter extends RecyclerView.Adapter<mallListAdapter.MyViewHolder> {
        private final JSONArray dataList;
        private final int thisIndex;

        public mallListAdapter(JSONArray dataList, int thisIndex) {
            this.dataList = dataList;
            this.thisIndex = thisIndex;
        }

        public int getItemCount() {
            // A null array, for example from an order without a "mall" key, gives no rows instead
            // of throwing.
            if (dataList == null) {
                return 0;
            }
            return dataList.size();
        }

        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new MyViewHolder(LayoutInflater.from(OrderQueRen.this).inflate(R.layout.order_show_list_item, viewGroup, false));
        }

        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            if (UIYY == 2) {
                FontManager.changeFonts((ViewGroup) holder.itemView, OrderQueRen.this);
            }
            final JSONObject json = dataList.getJSONObject(position);

            holder.gname.setText(json.getString("gname"));
            holder.name.setText(json.getString("name"));
            // The hejiTV view shows the raw "jine" string, while the stateTV view below shows the
            // formatted "heji" value.
            holder.heji.setText("￥" + json.getString("jine"));
            holder.num.setText("x" + json.getString("num"));
            // getDoubleValue gives 0 for a missing key, so the text becomes "￥0.00"; a value of 25
            // becomes "￥25.00".
            holder.stateTV.setText("￥" + moneyFormat.format(json.getDoubleValue("heji")));
            final String pic = json.getString("pic");

            // The picture is loaded into holder.image asynchronously, and each bind requests the
            // image again for the reused view.
            imageLoader.displayImage(pic, holder.image, MyConfig.MyDisplayImageOptions(10));

        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            public ImageView image;
            public TextView name;
            public TextView gname;
            public TextView num;
            public TextView stateTV;
            public TextView heji;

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
}
