/*
 * Shows the restaurant's tables as a four-column grid of cards, with two badges above it for the
 * takeaway count and the to-confirm order count, all filled from one "mycanzhuo" POST in getData.
 * onResume turns on the refresh spinner, registers the broadcast receiver and calls getData and
 * getHomeInfo. onPause unregisters the receiver, so broadcasts only trigger a refetch while the
 * screen is in front. The adapter reads the shared mListData field on every call, so getData can
 * replace or extend that array and then call notifyDataSetChanged. Tapping a card opens
 * CanZhuoOrder when its state is 2 and DianCan otherwise.
 */
package com.dalbetix.waiterapp;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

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

import java.net.URLEncoder;
import java.util.Objects;

public class CanTing extends Activity {

    private boolean isShowInfoView;
    private TextView dqrNumTV,dbNumTV;
    private Bitmap canzhuoNoIBitmap, canzhuoYesIBitmap;
    private int UIYY;

    public void goSetting(View view) {

        startActivity(new Intent(CanTing.this, Setting.class));

    }

    public void goShopMall(View view) {


    }

    /**
     * Reuses the table order screen for takeaway by passing the fixed id "db" in place of a server
     * table id, with the localized takeaway label as the name.
     */
    public void goDabaoDianCan(View view) {
        Intent intent = new Intent(CanTing.this, CanZhuoOrder.class);
        intent.putExtra("canzhuoID", "db");
        intent.putExtra("canzhuoName",getString(R.string.dabao_daizou));
        startActivity(intent);
    }
    public void goDaiQueRen(View view) {
        startActivity(new Intent(CanTing.this,OrderQueRen.class));
    }
    public void goKuaiJieSHouKuan(View view) {
        startActivity(new Intent(CanTing.this,ShouKuan.class));
    }

    private RecyclerView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout notDataView;

    private JSONArray mListData;
    private MyAdapter mAdapter;
    private int page;

    /**
     * Reads the outer mListData field on each call instead of holding its own copy, so the new
     * array is shown after getData swaps the reference and calls notifyDataSetChanged.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        private static final int TYPE_NORMAL = 0;
        private static final int TYPE_FOOT = 1;

        @Override
        public int getItemViewType(int position) {

            // Positions at or past the list size get the footer type, which inflates load_more;
            // positions inside the list get a table card.
            if (position >= mListData.size()) {
                return TYPE_FOOT;
            }
            return TYPE_NORMAL;
        }

        @Override
        public int getItemCount() {
            // A null or empty list reports zero items, so the grid shows nothing until a
            // successful getData fills the list.
            if (mListData != null && mListData.size() > 0) {
                return mListData.size();
            }
            return 0;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_FOOT) {
                return new MyViewHolder(LayoutInflater.from(CanTing.this).inflate(R.layout.load_more, parent, false));
            }
            return new MyViewHolder(LayoutInflater.from(CanTing.this).inflate(R.layout.canzhuo_item, parent, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            // Only table cards are bound; a footer holder keeps its inflated layout unchanged.
            if (holder.getItemViewType() == TYPE_NORMAL) {
                final JSONObject bean = mListData.getJSONObject(position);
                // A jiage of 1 shows the guibin marker on the card; any other value hides it, so a
                // recycled holder does not keep the marker from an earlier row.
                if (bean.getInteger("jiage")==1) {
                    holder.guibin.setVisibility(View.VISIBLE);
                } else {
                    holder.guibin.setVisibility(View.GONE);
                }
                // State is read as a double and compared with 2. For example, state 2 tints the
                // card 0xFFC8D9D3, while 0, 1 or a missing key (which reads as 0) gives a white
                // card.
                double state = bean.getDoubleValue("state");
                if (state == 2) {
                    holder.mLayout.setBackgroundColor(0xFFC8D9D3);
                } else {
                    holder.mLayout.setBackgroundColor(Color.WHITE);
                }
                String name =bean.getString("name");
                Log.e("ssss",name+"==:"+name.length());
                holder.name.setText(name);
                holder.jine.setText("￥"+bean.getString("jine"));
                holder.mLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The branch reads the state of the bean captured when this card was
                        // bound, so it matches the tint shown until the next refresh rebinds the
                        // card.
                        if (bean.getDoubleValue("state")==2) {
                            Intent intent = new Intent(CanTing.this, CanZhuoOrder.class);
                            intent.putExtra("canzhuoID", bean.getString("id"));
                            intent.putExtra("canzhuoName", bean.getString("name"));
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(CanTing.this, DianCan.class);
                            intent.putExtra("canzhuoID", bean.getString("id"));
                            intent.putExtra("canzhuoName", bean.getString("name"));
                            startActivity(intent);
                        }
                    }
                });

            }
        }

        /**
         * Both view types use this holder. The lookups target ids from canzhuo_item, and only
         * name, jine, guibin and mLayout are used when binding.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            public ImageView image;
            public TextView name, guibin,jine;
            public LinearLayout mLayout;

            public MyViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.picIMG);
                name = itemView.findViewById(R.id.nameTV);
                jine = itemView.findViewById(R.id.jineTV);

                guibin = itemView.findViewById(R.id.guibin1);
                mLayout = itemView.findViewById(R.id.mLayout);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();


    }

    public static boolean isStart = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        //防止锁屏
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        // The keep-screen-on flag is added before super.onCreate, so the window has it from the
        // start and the screen stays awake while this activity is shown.
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();
        // Lets the layout extend under the status bar, which is made transparent; on API 30 and
        // higher the navigation bar is also hidden through the insets controller.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        //判断版本号，因为调用API30需要判断android版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);

           Objects.requireNonNull(getWindow().getInsetsController()).hide(WindowInsets.Type.navigationBars());
        }
        // UIYY holds the language code returned by MyUtils.setLanguage. It is set before
        // setContentView, and a value of 2 later swaps fonts across the view tree and sends
        // yuyan=UG instead of CN in getData.
        UIYY = MyUtils.setLanguage(this);
        setContentView(R.layout.canting);
        if (UIYY==2) {
            FontManager.changeFonts((ViewGroup) getWindow().getDecorView(),this);
        }
        listView = findViewById(R.id.listView);
        notDataView = findViewById(R.id.notDataLayout);
        notDataView.setVisibility(View.GONE);

        dqrNumTV = findViewById(R.id.dqrNumTV);
        dbNumTV = findViewById(R.id.dbNumTV);
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        listView.setLayoutManager(layoutManager);


        // The empty list is created before the adapter is attached because getItemViewType reads
        // mListData.size() without a null check.
        mListData = new JSONArray();
        mAdapter = new MyAdapter();
        listView.setAdapter(mAdapter);
        page = 0;


        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#4DB6AC"));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // A pull clears the grid at once, then resets to page 0 so getData replaces the
                // list instead of appending to it.
                if (mListData != null) {
                    mListData.clear();
                }
                if(mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
                page = 0;

                getData();

            }
        });

        // Starts BackService on every creation of this activity; starting a service that is
        // already running delivers another start command to it.
        startService(new Intent(this, BackService.class));


    }

    @Override
    protected void onResume() {
        super.onResume();

        // Returns before the spinner, receiver and fetch are set up. onPause still calls
        // unregister in that case, and its try/catch absorbs the failure.
        if (mListData == null) return;

        // Posting to the layout's queue delays setRefreshing until the view is attached and laid
        // out. Each getData callback path turns the spinner off again.
        swipeRefreshLayout.post(new Runnable() {

            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });

        // Three of the registered actions trigger a refetch in mRefreshBroadcastReceiver.
        // ServerNewStateData matches none of its branches.
        IntentFilter filter = new IntentFilter();
        filter.addAction("NewCZState");
        filter.addAction("CZStateReloadData");
        filter.addAction("ServerNewStateData");
        filter.addAction("ORDERPOSTOK");
        // From API 33 (TIRAMISU) on, registerReceiver needs an explicit exported flag; older
        // versions use the two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mRefreshBroadcastReceiver, filter,RECEIVER_EXPORTED);
        } else {
            registerReceiver(mRefreshBroadcastReceiver, filter);
        }

        // Runs on every resume, so coming back from the ordering screens reloads table states and
        // badge counts.
        getData();
        getHomeInfo();
    }

    /**
     * Reports the app version and a device string to the server through go=home_data. It stores
     * the returned permission list, user name and image in the UserInfo preferences for other
     * screens to read.
     */
    private void getHomeInfo() {
        try {
            // Joins manufacturer, model, SDK level and release with "||", for example
            // "Maker||Tab||30||11". URLEncoder.encode turns the separators into %7C%7C so they
            // survive in the form body.
            String build = Build.MANUFACTURER + "||" + Build.MODEL + "||" + Build.VERSION.SDK + "||" + Build.VERSION.RELEASE;
            HttpUitls httpUitls = new HttpUitls();
            httpUitls.Post(this, "go=home_data&ver=" + MyUtils.getVersion(this) + "&xh=" + URLEncoder.encode(build));
            httpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String result) {
                    try {
                        JSONObject json = JSON.parseObject(result);
                        // Each key is written with its own edit and commit. commit writes
                        // synchronously, and a missing JSON key stores null for that key.
                        SharedPreferences sharedPreferences = getSharedPreferences("UserInfo", Context.MODE_MULTI_PROCESS);
                        sharedPreferences.edit().putString("UserQXList", json.getString("qx")).commit();
                        sharedPreferences.edit().putString("UserName", json.getString("uname")).commit();
                        sharedPreferences.edit().putString("UserImage", json.getString("image")).commit();

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void error(String error) {
                    ToastUtils.showToast(error);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {

        // Wrapped in try/catch because unregisterReceiver throws when the receiver was not
        // registered, for example after onResume returned early.
        try {
            unregisterReceiver(mRefreshBroadcastReceiver);
            Log.e("TAG", "--页面已暂停---");
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onPause();

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Each handled action refetches the grid. The refresh spinner is not turned on for these
     * reloads.
     */
    private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.e("main", "餐厅页面收到广播---" + action);
            if (action.equals("CZStateReloadData")) {
                Log.e("main", "---" + action);
                getData();
            } else if (action.equals("ORDERPOSTOK")) {
                Log.e("main", "---" + action);
                getData();
            }else if (action.equals("NewCZState")) {
                Log.e("main", "---" + action);
                getData();
            }

        }
    };


    public void goFanHui(View view) {
        finish();
    }

    public void goOrderList(View view) {
        startActivity(new Intent(CanTing.this, OrderList.class));
    }

    /**
     * Requests one page of tables together with the badge counts. Every success and error path
     * stops the spinner when it is running and calls notifyDataSetChanged where the list may have
     * changed.
     */
    private void getData() {

        HttpUitls httpUitls = new HttpUitls();
        // laizi=pad is sent only from this screen; CanZhuoList sends the same go and page
        // parameters without it and expects a different response shape.
        httpUitls.Post(this, "go=" + "mycanzhuo" + "&page=" + page + "&laizi=pad&yuyan="+(UIYY==2?"UG":"CN"));
        httpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String result) {


                // A null result or one shorter than 2 characters counts as a failure: the list is
                // left unchanged and an error toast is shown.
                if (result == null || result.length() < 2) {
                    Toast.makeText(CanTing.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    mAdapter.notifyDataSetChanged();
                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    return;
                }

                // The literal body "null" means no tables. The list is emptied only on page 0 and
                // the empty-data view is shown.
                if (result.equals("null")) {
                    if (page == 0) mListData.clear();
                    mAdapter.notifyDataSetChanged();
                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    notDataView.setVisibility(View.VISIBLE);
                    Toast.makeText(CanTing.this, getString(R.string.not_data), Toast.LENGTH_SHORT).show();
                } else {
                    notDataView.setVisibility(View.GONE);
                    try {

                        // The response is an object with dabao.num, queren.num and a list array. A
                        // missing dabao or queren object throws on getIntValue and ends in the
                        // catch block below.
                        JSONObject json = JSON.parseObject(result);

                        JSONObject dabao = json.getJSONObject("dabao");
                        JSONObject queren = json.getJSONObject("queren");
                        JSONArray data = json.getJSONArray("list");
                        // A badge is shown only for a positive count. For example, num 3 shows
                        // "3", while 0 hides the badge but still sets its text to "0".
                        int dabaonum = dabao.getIntValue("num");
                        if(dabaonum>0){
                            dbNumTV.setVisibility(View.VISIBLE);
                        }else {
                            dbNumTV.setVisibility(View.GONE);
                        }
                        dbNumTV.setText("" + dabaonum);

                        int dqrnum = queren.getIntValue("num");
                        if(dqrnum>0){
                            dqrNumTV.setVisibility(View.VISIBLE);
                        }else {
                            dqrNumTV.setVisibility(View.GONE);
                        }
                        dqrNumTV.setText("" + dqrnum);

                        // The replace path adopts the server array itself. A missing "list" gives
                        // an empty list, so mListData never becomes null.
                        if (mListData.size() == 0 || page == 0) {
                            mListData = data != null ? data : new JSONArray();
                            mAdapter.notifyDataSetChanged();
                        } else {
                            // The append path casts each element to JSONObject, so a list
                            // containing a non-object element throws a ClassCastException and is
                            // handled by the catch block.
                            for (int i = 0; i < data.size(); i++) {
                                mListData.add((JSONObject) data.get(i));
                            }
                            mAdapter.notifyDataSetChanged();
                        }

                        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                    } catch (Exception e) {
                        // Parsing or cast failures stop the spinner and show the generic error
                        // toast. Whatever the list held before the failure stays on screen.
                        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        mAdapter.notifyDataSetChanged();

                        Toast.makeText(CanTing.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }


                }


            }

            @Override
            public void error(String error) {
                // Transport errors show the message supplied by HttpUitls and leave the list and
                // badges as they were.
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                Toast.makeText(CanTing.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
