/*
 * Shows the user's orders, fetched over HTTP, in a RecyclerView and opens the order detail screen
 * when a row is tapped. getMallList posts a request built from getType and page. Its callback
 * either replaces mListData or appends to it, then tells the adapter to redraw. The adapter reads
 * mListData directly, so that field is the state shared between the network callback and the list.
 * Pull-to-refresh and the two registered broadcast actions both set page to 0 and request again;
 * the receiver is registered in onCreate and unregistered in onDestroy.
 */
package com.dalbetix.waiterapp;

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
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.dalbetix.Inc.FontManager;
import com.dalbetix.Inc.HttpUitls;
import com.dalbetix.Inc.MyUtils;

import java.text.DecimalFormat;
import java.util.Objects;

public class OrderList extends Activity {
    private DecimalFormat moneyFormat;
    private LinearLayout notDataView;
    private JSONArray mListData;
    private RecyclerView mRecyclerView;
    private MyAdapter mAdapter;
    /**
     * Page index sent with each request; 0 makes the response replace the list instead of
     * appending to it.
     */
    private int page;
    /**
     * Sent as the "state" request parameter.
     */
    private String getType;
    private SwipeRefreshLayout swipeRefreshLayout;
    private int language;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // -------- Full Screen----------
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            // requireNonNull throws a NullPointerException here if the window has no insets
            // controller.
            Objects.requireNonNull(getWindow().getInsetsController()).hide(WindowInsets.Type.navigationBars());
        }
        // --------------------------
        // 订阅消息
        IntentFilter filter = new IntentFilter();
        filter.addAction("NewCZState");
        filter.addAction("CZStateReloadData");
        // From API 33 registerReceiver needs an export flag; RECEIVER_EXPORTED also accepts these
        // actions from other apps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mRefreshBroadcastReceiver,filter,RECEIVER_EXPORTED);
        }else {
            registerReceiver(mRefreshBroadcastReceiver,filter);
        }

        // Kept in a field because onBindViewHolder also checks it for value 2.
        language=MyUtils.setLanguage(this);  //语言

        moneyFormat = new DecimalFormat("0.00");
        setContentView(R.layout.order_list);
        // Done after setContentView so the inflated views are already under the decor view.
        if(language==2)
            FontManager.changeFonts((ViewGroup) this.getWindow().getDecorView(), this); //字体

        mRecyclerView = findViewById(R.id.listView); // 表格对象
        notDataView = findViewById(R.id.notDataLayout);// 没有数据的时候显示内容对象
        notDataView.setVisibility(View.GONE);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this)); // 纵向列表样式
        // Must exist before the adapter is attached, because getItemViewType reads
        // mListData.size() with no null check.
        mListData = new JSONArray();
        mAdapter = new MyAdapter();
        mRecyclerView.setAdapter(mAdapter);
        page = 0;
        getType = ""; // 全部
        // SwipeRefreshLayout
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#4DB6AC"));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Clearing first empties the screen at once, and page 0 makes the callback replace
                // the array anyway.
                if (mListData != null) mListData.clear();
                if (mAdapter != null) mAdapter.notifyDataSetChanged();
                page = 0;
                getMallList();
            }
        });
        getMallList();
    }

    public void onDestroy() {
        //注销接收广播
        try{
            // unregisterReceiver throws if the receiver is not registered; the exception is
            // ignored so super.onDestroy still runs.
            unregisterReceiver(mRefreshBroadcastReceiver);
        }catch (Exception ex){}
        super.onDestroy();
    }

    // 获取全部订单
    private void getMallList() {
        HttpUitls getData = new HttpUitls();
        // With getType "" and page 0 this gives "go=myOrderList&state=&page=0".
        String data = "go=myOrderList&state="+getType+"&page="+page;
        getData.Post(this, data);
        getData.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String json) {
                Log.e("Main", data + "==" + json);
                // A null or one-character response counts as an error; the literal text "null"
                // means there are no orders.
                if (json!=null && json.length()>=2) {
                    if (json.equals("null")) {
                        // Old rows are dropped only on page 0; on later pages they stay even
                        // though the empty view is shown.
                        if (page == 0)
                            mListData.clear();
                        mAdapter.notifyDataSetChanged();
                        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing())
                            swipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(OrderList.this, getString(R.string.not_data), Toast.LENGTH_SHORT).show();
                        notDataView.setVisibility(View.VISIBLE);
                        return;
                    }
                    try {
                        DecimalFormat moneyFormat = new DecimalFormat("0.00");
                        // A parse failure jumps to the catch below, which stops the spinner, shows
                        // the error toast and keeps the rows already shown.
                        JSONArray ary = JSONArray.parseArray(json);
                        notDataView.setVisibility(View.GONE);
                        // Example: page 0 returning 5 orders makes mListData that same 5-item
                        // array; page 1 returning 3 while 5 are shown appends them, giving 8 rows.
                        if (mListData == null || mListData.size() == 0 || page==0) {
                            mListData = ary;
                            mAdapter.notifyDataSetChanged();
                        } else {
                            for (int i = 0; i < ary.size(); i++) {
                                // Each element must be a JSON object; any other element throws a
                                // ClassCastException, which the catch handles.
                                JSONObject item = (JSONObject) ary.get(i);
                                mListData.add(item);
                            }
                            mAdapter.notifyDataSetChanged();
                        }
                        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing())
                            swipeRefreshLayout.setRefreshing(false);
                    } catch (Exception ex) {
                        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing())
                            swipeRefreshLayout.setRefreshing(false);
                        mAdapter.notifyDataSetChanged();
                        Toast.makeText(OrderList.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        ex.printStackTrace();
                    }
                } else {
                    Toast.makeText(OrderList.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    mAdapter.notifyDataSetChanged();
                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing())
                        swipeRefreshLayout.setRefreshing(false);
                }
            }
            @Override
            public void error(String error) {
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }
                Toast.makeText(OrderList.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }


    /**
     * Reads mListData when each row is bound, so after the field is replaced the new array is used
     * once notifyDataSetChanged runs.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        private static final int TYPE_FOOT = 1;
        private static final int TYPE_NORMAL = 0;

        @Override
        public int getItemViewType(int position) {
            if (position >= mListData.size()){
                return TYPE_FOOT;
            }
            return TYPE_NORMAL;
        }

        @Override
        public int getItemCount() {
            // Null or empty data gives zero rows, so the list stays blank until the first
            // response.
            if (mListData == null || mListData.size() <= 0) {
                return  0;
            }
            return mListData.size();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType ==  TYPE_FOOT){
                return new MyViewHolder(LayoutInflater.from(OrderList.this).inflate(R.layout.load_more, parent, false));
            }
            return new MyViewHolder(LayoutInflater.from(OrderList.this).inflate(R.layout.order_list_item, parent, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Runs on every bind because rows are inflated after onCreate's font pass over the
            // decor view.
            if(language==2)
                FontManager.changeFonts((ViewGroup) holder.itemView, OrderList.this); //字体
            // Only normal rows are filled in; a footer holder keeps its inflated content.
            if (holder.getItemViewType() == TYPE_NORMAL) {
                final JSONObject bean = mListData.getJSONObject(position);
                // fastjson's getString returns null for a missing key, so a missing bianhao shows
                // "#null"; bianhao 12 shows "#12".
                holder.bianhaoTV.setText("#" + bean.getString("bianhao"));
                holder.state.setText(bean.getString("state"));
                // yingfu is shown as the server's text, with no number formatting.
                holder.yingfuTV.setText("" + bean.getString("yingfu"));
                holder.czNameTV.setText("" + bean.getString("czname"));
                holder.timeTV.setText(bean.getString("time"));

                // Each bind sets a new listener over the old one, so a recycled row opens the
                // order it now shows.
                holder.mlayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //  页面跳转到订单详情
                        Intent intent = new Intent(OrderList.this, OrderShow.class);
                        // The detail screen gets the order id under the extra key "orderID".
                        intent.putExtra("orderID",bean.getString("orderid"));
                        startActivity(intent);
                    }
                });
            }
        }

        /**
         * One holder class serves both layouts; findViewById returns null for any id the inflated
         * layout lacks.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView bianhaoTV;
            public TextView state;
            public TextView yingfuTV;
            public TextView czNameTV;
            public TextView timeTV;
            private LinearLayout mlayout;

            public MyViewHolder(View itemView) {
                super(itemView);
                bianhaoTV = itemView.findViewById(R.id.bianhaoTV);
                state = itemView.findViewById(R.id.stateTV);
                yingfuTV = itemView.findViewById(R.id.jineTV);
                timeTV = itemView.findViewById(R.id.timeTV);
                czNameTV = itemView.findViewById(R.id.czNameTV);
                mlayout = itemView.findViewById(R.id.mlayout);
            }
        }
    }

    // 返回
    public void goFanhui(View view) {
        // Takes a View so it fits a click-handler signature; it closes this screen.
        finish();
    }

    //广播刷新
    private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("main", "---" + action);
            if (action.equals("NewCZState") || action.equals("CZStateReloadData")) {
                Log.e("main", "---" + action);
                // Unlike pull-to-refresh, the current rows stay visible until the page-0 response
                // replaces them.
                page = 0;
                getMallList(); //全部订单
            }
        }
    };
}
