/*
 * Takes a dish order for one table. It loads the category and remark lists, then the dish rows of
 * the chosen category, and lets the user set quantities through row buttons, a weight dialog, a
 * number dialog with remarks, or a multi-guige dialog. Each edit writes num into the row and its
 * guige entry, passes the count to goAddCart so cartList keeps one line per gid, and calls getHeJi
 * to redraw the total. onResume runs getfenlei, which runs getData, which merges cart counts into
 * the fresh rows and then calls getHeJi. Submitting sends cartList as JSON to DianCanBuy, and an
 * ORDERPOSTOK broadcast closes the activity.
 */
package com.dalbetix.waiterapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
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

import androidx.recyclerview.widget.GridLayoutManager;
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
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.DecimalFormat;
import java.util.Objects;

/*
  点餐
 */
public class DianCan extends Activity {
    /**
     * listView shows mListData through MyAdapter, and fenleiList shows flListData through
     * fenleiAdapter.
     */
    private RecyclerView listView,fenleiList;
    /**
     * flIndex records the position last picked in setFenLei. UIYY comes from MyUtils.setLanguage,
     * and a value of 2 makes every view show the uyname fields and run FontManager.changeFonts.
     */
    private int flIndex,UIYY;
    /**
     * Read from the orderID extra, which may be absent, and passed both in each dish request and
     * on to DianCanBuy.
     */
    private String orderID;//ID
    private DecimalFormat moneyFormat;//格式化类
    private MyAdapter mAdapter;
    private MyHandler myHandler = new MyHandler();
    private ImageLoader imageLoader;
    /**
     * Each mListData row carries id, fid, name, uyname, pic, info, dbf, num, ynum, isjizhong and a
     * guige array whose entries carry gid, jiage, num, name, uyname and ylnum. A row's num is the
     * sum of its guige nums. mallBZList is the remark list from getfenlei, and its entries gain a
     * ck flag for the remark dialog.
     */
    private JSONArray mListData,mallBZList; //菜品数据，备注主数据
    private TextView titleTV,hejiTV,allNumTV; //表头
    private LinearLayout notDataView;  //空视图
    /**
     * Sent as the page parameter of each dish request. Refresh and category changes reset it to 0,
     * which also lets a null reply clear the rows.
     */
    private int page; //第几页
    private Button postBtn; //提交按钮
    /**
     * fenleiID is the category id sent with each dish request and stays empty until a category is
     * picked. The empty-state view appears only while it is empty.
     */
    private String fenleiID,canzhuoName,canzhuoID; //查看的是哪个分类
    /**
     * Total from the last getHeJi run. It is null until that method first runs, and the submit
     * button refuses a null or non-positive value.
     */
    private Double orderHeJi;//数据总价
    private SwipeRefreshLayout swipeRefreshLayout;//刷新
    private fenleiAdapter flAdapter; //分类adapter
    private JSONArray flListData; //分类数据
    /**
     * False until the first getHeJi run adds the loaded rows' counts to the category badges. After
     * that, goAddCart keeps the badges current, so later getHeJi runs leave them alone.
     */
    private boolean flDataIsInt; //分类数据是否初始化
    /**
     * One line per gid, holding gid, sid, name, gname, jiage, num, dabaofei, pic and a bz remark
     * array. It survives reloads and category switches, unlike mListData, and it is what
     * getPostData sends.
     */
    private JSONArray cartList; //购物车数据
    /**
     * cartListPosition is the cart line the remark dialog edits, or -1 when there is none.
     * guigeListPosition is the guige entry selected in the guige dialog, and that dialog's buttons
     * change it.
     */
    private int cartListPosition,guigeListPosition;
    /**
     * Kept as fields because MyGuiGeAdapter updates these dialog views when a guige entry is
     * selected or rebound.
     */
    private TextView guigeListNumTV,guigeListJiageTV; //规格显示
    private Button guigeListNewjiaBtn; //规格加入按钮
    private LinearLayout guigeListJiajianLayout; //规格加减按钮
    /**
     * Checks permission and the canzhuoID extra before any layout is set. Either failure shows a
     * toast and finishes the activity, so no view or receiver is set up for that instance.
     */
    protected void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the screen stays on for the whole order.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onCreate(savedInstanceState);
        // Lets the layout draw under the status bar, which is then made transparent.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // From API 30 on, the window stops fitting the system bars and the navigation bar is
        // hidden. Older versions keep it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            Objects.requireNonNull(getWindow().getInsetsController()).hide(WindowInsets.Type.navigationBars());
        }
        //检查权限
        if (MyUtils.checkQX(this,"diancan")) {
            // A true result from checkQX is treated as missing permission.
            ToastUtils.showToast(getString(R.string.not_permissions));
            finish();
            return ;
        }
        //外部参数判断
        if (getIntent().getExtras() == null || getIntent().getExtras().getString("canzhuoID") == null || getIntent().getExtras().getString("canzhuoID").equals("")) {
            // canzhuoID must be present and non-empty, because it keys every dish request and the
            // submitted order.
            ToastUtils.showToast(getString(R.string.data_err));
            finish();
            return ;
        }

        //格式化类初始化
        moneyFormat = new DecimalFormat("0.00");
        //语言
        UIYY = MyUtils.setLanguage(this);
        //载入界面
        setContentView(R.layout.diancan);


        //语言
        if (UIYY == 2) {
            //更改字体
            FontManager.changeFonts((ViewGroup) getWindow().getDecorView(), this);
        }


        //数据初始化
        flIndex = 0;
        // Starts false so the first getHeJi fills the category badges. cartList starts empty for
        // each new activity.
        flDataIsInt = false;
        cartList = new JSONArray();
        //订单ID
        orderID = getIntent().getExtras().getString("orderID");
        //注册广播
        IntentFilter filter = new IntentFilter();
        filter.addAction("ORDERPOSTOK");//点餐结束，finish
        // API 33 and later require an export flag when registering a receiver. RECEIVER_EXPORTED
        // lets broadcasts from outside the app reach it as well.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(mRefreshBroadcastReceiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(mRefreshBroadcastReceiver, filter);
        }
        //当前正在查看的分类设为空
        fenleiID = "";
        //餐桌ID
        canzhuoID = getIntent().getExtras().getString("canzhuoID");
        // canzhuoName becomes the title and is passed in the order JSON and to DianCanBuy.
        canzhuoName = getIntent().getExtras().getString("canzhuoName");


        //加载imageload类
        ImageLoader.getInstance().init(MyConfig.setImageLoader(this));
        // The shared ImageLoader is configured first, since displayImage in MyAdapter needs an
        // initialised instance.
        imageLoader = ImageLoader.getInstance();
        //数据绑定控件
        listView = findViewById(R.id.listView);
        fenleiList = findViewById(R.id.fenleiList);
        titleTV = findViewById(R.id.titleTV);
        allNumTV = findViewById(R.id.allNumTV);
        hejiTV = findViewById(R.id.hejiTV);
        postBtn = findViewById(R.id.postBtn);
        notDataView = findViewById(R.id.notDataLayout);
        //绑定菜单
        listView.setLayoutManager(new LinearLayoutManager(this));
        // The adapters keep no copies: they read mListData and flListData on each bind, so a
        // replaced or changed array shows after a notify call.
        mListData = new JSONArray();
        mAdapter = new MyAdapter();
        listView.setAdapter(mAdapter);
        //分类菜单
        fenleiList.setLayoutManager(new LinearLayoutManager(this));
        flListData = new JSONArray();
        flAdapter = new fenleiAdapter();
        fenleiList.setAdapter(flAdapter);
        //第几页设为0
        page = 0;
        //下拉刷新
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#4DB6AC"));
        // Reloads the current category from page 0. cartList is kept, so getData puts the counts
        // back into the new rows.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mListData.clear();
                mAdapter.notifyDataSetChanged();
                page = 0;
                getData();

            }
        });
        //标题点击事件
        titleTV.setOnClickListener(new View.OnClickListener() {
            // Only rebinds the dish rows from mListData, and no request is made.
            @Override
            public void onClick(View view) {
                mAdapter.notifyDataSetChanged();
            }
        });
        //提交按钮点击事件
        postBtn.setOnClickListener(new View.OnClickListener() {
            // getPostData runs before the total check. The check uses orderHeJi from the last
            // getHeJi, not the heji inside postData.
            @Override
            public void onClick(View view) {
                //提交数据
                String postData = getPostData();
                //1.如果没有数据不允许提交
                if (orderHeJi == null || orderHeJi <= 0) {
                    ToastUtils.showToast(getString(R.string.pay_post_not));
                    return ;
                }

                Log.e("order data","=="+postData);
                //进入提交页面，提交订单
                Intent intent = new Intent(DianCan.this, DianCanBuy.class);
                // This activity stays open behind DianCanBuy. It closes on the ORDERPOSTOK
                // broadcast, and otherwise it is resumed and reloaded when the user comes back.
                intent.putExtra("orderData", postData);
                intent.putExtra("orderID", orderID);
                intent.putExtra("canzhuoName", canzhuoName);
                startActivity(intent);
            }
        });
        titleTV.setText(getIntent().getExtras().getString("canzhuoName"));

    }
    //获取最终提交的数据
    private String getPostData() {
        // Builds the order from cartList alone. heji adds jiage × num per line, while dabaofei
        // adds each line's dabaofei once, whatever its num. Lines with jiage 12, num 2, dabaofei 1
        // and jiage 5, num 1, dabaofei 1 give heji 29 and dabaofei 2. The list is the live
        // cartList with its bz arrays, and any exception returns null.
        try {
            JSONObject newOrder = new JSONObject();
            Double heji = 0d,dabaofei =0d;
            for (int i=0;i<cartList.size();i++) {
                JSONObject cartItem = cartList.getJSONObject(i);
                Double kcnum = cartItem.getDoubleValue("num");
                Double price = cartItem.getDouble("jiage");
                dabaofei += cartItem.getDouble("dabaofei");
                heji += price * kcnum;
            }
            //总打包费
            newOrder.put("dabaofei", dabaofei);
            //桌台信息
            newOrder.put("canzhuoID", canzhuoID);
            newOrder.put("canzhuoName", canzhuoName);
            //合计
            newOrder.put("heji", heji);
            newOrder.put("list", cartList);


            return JSON.toJSONString(newOrder);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    //生命周期onResume
    protected void onResume() {
        // Because every resume reloads, coming back from DianCanBuy without submitting redraws
        // rows whose counts getData takes back from cartList.
        super.onResume();
        // Categories (kept once loaded), then dishes, reload on every resume. The spinner is posted
        // so it is set once the layout is attached, and the getData callbacks clear it.
        swipeRefreshLayout.post(new Runnable()
        {
            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });

        //获取分类数据
        getfenlei();
    }
    //注销广播
    public void onDestroy() {
        // unregisterReceiver throws when nothing is registered, which is the case when onCreate
        // finished early, so the call is wrapped.
        Log.e("Main", "==点餐页面被注销");
        try {
            unregisterReceiver(mRefreshBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }
    //广播事件
    private final BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            Log.e("Main", "==点餐页面收到广播" +action);
            if (action != null && action.equals("ORDERPOSTOK")) {
                //如果订单提交成功了，finshi
                finish();
            }
        }
    };
    //返回
    public void goFanhui(View view) {
        // Closes without submitting. cartList lives only in this activity, so unsent selections
        // are dropped.
        finish();
    }
    //获取菜品数据
    private void getData() {
        // Requests one page of dishes for the table, category and order, then rebuilds mListData
        // from the reply. The reply falls into three cases: text shorter than two characters is an
        // error, the text null means no dishes, and anything else is parsed as a JSON array. Each
        // exit stops the refresh spinner.
        notDataView.setVisibility(View.GONE);

        //清空菜品数据
        mListData.clear();


        HttpUitls uitls = new HttpUitls();
        uitls.Post(this, "go=diancan&canzhuoid="+canzhuoID+"&page="+page+"&fenlei="+fenleiID+"&orderid="+orderID);
        uitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String result) {

                //如果请求失败
                if (result == null || result.length() < 2) {
                    ToastUtils.showToast(getString(R.string.error));
                    mAdapter.notifyDataSetChanged();
                    // The spinner check is needed because getData also runs without a pull, for
                    // example from setFenLei.
                    if (swipeRefreshLayout!=null && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    return;
                }
                //如果返回为空
                if (result.equals("null")) {
                    // mListData was already cleared when the request started, and this only
                    // repeats it for page 0. getHeJi is not called on this path, so the totals
                    // keep their last values.
                    if (page == 0) {
                        mListData.clear();
                    }
                    mAdapter.notifyDataSetChanged();
                    if (swipeRefreshLayout!=null && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    //未选择分类时显示空视图
                    if (fenleiID.equals("")) {
                        // With a category chosen, the list is just left empty; the empty view is
                        // only for the unfiltered load.
                        notDataView.setVisibility(View.VISIBLE);
                    }
                    ToastUtils.showToast(getString(R.string.not_data));
                    return ;
                }
                //如果以上都不是，就解析数据
                try {
                    // A parse failure ends in the catch below, which redraws whatever rows were
                    // added before it and shows an error.
                    JSONArray ja = JSON.parseArray(result );
                    // The reply replaces the rows, so a second load still under way is not added
                    // twice.
                    mListData.clear();
                    for (int i=0;i<ja.size();i++) {
                        //获取对象
                        JSONObject bean = (JSONObject) ja.get(i);
                        // Carries cart quantities into the fresh rows by spec gid, so selections
                        // survive reloads and category switches. A dish's own num adds up its
                        // specs: specs in the cart with 2 and 3 give the dish 5.
                        if (cartList.size() > 0) {

                            //如果有已点中的数据,数据展示
                            JSONArray guiges = bean.getJSONArray("guige");
                            for (int j=0;j<guiges.size();j++) {
                                JSONObject newgitem = (JSONObject) guiges.get(j);
                                for (int k=0;k<cartList.size();k++) {
                                    JSONObject cartItem = (JSONObject) cartList.get(k);
                                    // gid is compared as an int on both sides. A matching guige
                                    // entry takes the cart num, and the row num grows from the
                                    // value in the reply.
                                    if (cartItem.getIntValue("gid") == newgitem.getIntValue("gid")) {
                                        newgitem.fluentPut("num", cartItem.getDoubleValue("num"));
                                        bean.fluentPut("num", bean.getDoubleValue("num") + cartItem.getDoubleValue("num"));
                                    }
                                }
                            }
                        }
                        mListData.add(bean);
                    }
                    mAdapter.notifyDataSetChanged();
                    if (swipeRefreshLayout!=null && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }

                    // Totals are recalculated only after a successful parse, so the error exits
                    // keep the old totals.
                    getHeJi();
                } catch (Exception e) {
                    if (swipeRefreshLayout!=null && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    mAdapter.notifyDataSetChanged();
                    ToastUtils.showToast(getString(R.string.error));
                    e.printStackTrace();
                }
            }

            @Override
            public void error(String msg) {
                // Failures stop the spinner. The message permissions brings up a blocking alert
                // that finishes the activity on confirm, and any other message is shown as a
                // toast.
                if (swipeRefreshLayout!=null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }


                if (msg.equals("permissions")) {
                    new mAlert(DianCan.this, getString(R.string.not_permissions), false) {

                        @Override
                        public void onYes() {
                            finish();
                        }
                    };
                    return ;
                }
                ToastUtils.showToast(msg);
            }
        });

    }
    //更新合计
    private void getHeJi() {
        // Recomputes the total and the line count from the loaded rows, plus the cart lines of
        // dishes not loaded (other categories). heji adds num × jiage for
        // each spec. allNum counts specs with a positive num, not units: 3 of one spec and 0.5 of
        // another give allNum 2. Exceptions are swallowed, and the previous values stay on screen.
        try {
            // shown collects every gid in the loaded rows, so the cart loop below counts only
            // lines whose rows are not loaded and nothing is counted twice.
            Double heji = 0d;
            int allNum=0;
            java.util.Set<Integer> shown = new java.util.HashSet<>();
            //数据汇总Datas，重新获得合计
            for (int i=0;i<mListData.size();i++) {

                JSONObject ditem = mListData.getJSONObject(i);
                JSONArray gitem = ditem.getJSONArray("guige");
                // sortNum is this row's count, added to its category badge on the first run only.
                // A row with fid 3 and guige nums 2 and 1 adds 3 to the badge of category id 3.
                int sortNum = 0;
                String fid = ditem.getString("fid");
                //数据
                for (int i2 = 0; i2 < gitem.size(); i2++) {
                    JSONObject ginItem = gitem.getJSONObject(i2);
                    Double kcnum = ginItem.getDoubleValue("num");
                    Double price = ginItem.getDouble("jiage");
                    shown.add(ginItem.getIntValue("gid"));

                    //加合计
                    heji += kcnum * price;
                    //分类数量
                    sortNum += kcnum;
                    if (kcnum > 0) {
                        allNum++;
                    }
                }
                //数量展示给分类
                if (!flDataIsInt) {
                    // Ids are compared as text, so the category id and the row fid must render the
                    // same string.
                    for (int j=0;j<flListData.size();j++) {
                        JSONObject fJs = flListData.getJSONObject(j);
                        if (fJs.getString("id").equals(fid)) {
                            Double num = fJs.getDoubleValue("num");
                            flListData.getJSONObject(j).put("num", num + sortNum);
                        }
                    }
                }

            }
            // Cart lines of other categories still count, using the jiage stored in the cart line.
            for (int c=0;c<cartList.size();c++) {
                JSONObject cartItem = cartList.getJSONObject(c);
                if (!shown.contains(cartItem.getIntValue("gid"))) {
                    heji += cartItem.getDoubleValue("num") * cartItem.getDoubleValue("jiage");
                    allNum++;
                }
            }
            hejiTV.setText("￥"+moneyFormat.format(heji));
            allNumTV.setText(""+allNum);
            // This is the value the submit button checks.
            orderHeJi = heji;

            if (allNum == 0) {
                allNumTV.setVisibility(View.GONE);
            } else {
                allNumTV.setVisibility(View.VISIBLE);
            }

            if (!flDataIsInt) {
                flAdapter.notifyDataSetChanged();
            }
            flDataIsInt = true;

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    //加入菜单
    private void goAddCart(String caipinID, String guigeID, String newFenleiID, Double num) {
        // Writes one spec's quantity into the cart and refreshes the badge of its category. The
        // caipinID is matched against a dish "id", guigeID against a spec "gid", and
        // newFenleiID against a dish "fid". A num of 0 or less removes the line. Any other num
        // replaces the old line for that gid with a new one at the end of the cart, keeping its
        // remarks.
        try {
            // NFSortNum adds up the row nums of newFenleiID as the loop goes. The badge is
            // rewritten for every row, so after the last row it holds the full sum over the loaded
            // rows. Callers set the row num before calling, so the sum already includes the
            // change.
            Double NFSortNum = 0d;
            //这里需要循环所有的菜品
            for (int i=0;i<mListData.size();i++) {
                JSONObject jobj = mListData.getJSONObject(i);
                String fid = jobj.getString("fid");
                //当前分类的数量，可能有修改，因此循环统计
                if (fid.equals(newFenleiID)) {
                    NFSortNum += jobj.getDoubleValue("num");
                }
                //重新赋值当前分类的数量
                for (int k=0;k<flListData.size();k++) {
                    if (flListData.getJSONObject(k).getString("id").equals(newFenleiID)) {
                        flListData.getJSONObject(k).put("num", NFSortNum);
                    }
                }
                flAdapter.notifyDataSetChanged();


                JSONArray grr = jobj.getJSONArray("guige");
                for (int i2=0;i2<grr.size();i2++) {
                    // Only the guige entry whose row id and gid both match is written. A row that
                    // is not in mListData cannot reach the cart through this method.
                    JSONObject ginItem = grr.getJSONObject(i2);
                    //需要修改的菜品
                    if (jobj.getString("id").equals(caipinID) && ginItem.getString("gid").equals(guigeID)) {
                        //临时变量
                        JSONArray bzList = null;
                        //1.更新购物车数据
                        for (int i3=0;i3<cartList.size();i3++) {
                            // getString turns a stored int gid into its digits, so it matches
                            // guigeID given as text.
                            JSONObject cartItem = cartList.getJSONObject(i3);
                            //购物车中已有数据，先删除后加入最新数据
                            if (cartItem.getString("gid").equals(guigeID)) {
                                // The old line's bz array is carried into the new line, so remarks
                                // survive count changes. The loop stops at the first line with
                                // that gid.
                                bzList = cartItem.getJSONArray("bz");
                                //移除
                                cartList.remove(i3);
                                break;
                            }
                        }
                        //不为零加入数据
                        if (num > 0) {
                            // A new line starts with an empty remark list.
                            if (bzList == null) {
                                bzList = new JSONArray();
                            }
                            JSONObject newCart = new JSONObject();
                            newCart.put("gid", ginItem.getIntValue("gid"));
                            // sid holds the row id. jiage and dabaofei, the latter taken from the
                            // row's dbf, are copied now, so getPostData uses these copies even
                            // after the row is reloaded.
                            newCart.put("sid", jobj.getIntValue("id"));
                            newCart.put("bz", bzList);

                            String dname = jobj.getString("name");
                            String gname = ginItem.getString("name");
                            // When UIYY is 2, the uyname text replaces each name unless that text
                            // is empty.
                            if (UIYY == 2) {
                                if (!jobj.getString("uyname").equals("")) {
                                    dname = jobj.getString("uyname");
                                }
                                if (!ginItem.getString("uyname").equals("")) {
                                    gname = ginItem.getString("uyname");
                                }
                            }
                            newCart.put("name", dname);
                            newCart.put("gname", gname);
                            newCart.put("jiage", ginItem.getDouble("jiage"));
                            newCart.put("num", num);
                            newCart.put("dabaofei", jobj.getDouble("dbf"));
                            newCart.put("pic", jobj.getString("pic"));

                            // The line is appended at the end, so a changed line moves to the end
                            // of the submitted list.
                            cartList.add(newCart);
                        }

                    }
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    //按照重量
    private void showChengzhong(final int position) {

        // Weight dialog for the row at position, using only its first guige entry. Confirming
        // writes the value into both the row and the entry, then calls goAddCart and getHeJi.
        // Closing leaves everything unchanged.
        View view = LayoutInflater.from(this).inflate(R.layout.diancai_chengzhong_dialog, null, false);

        final AlertDialog mDialog = new AlertDialog.Builder(this).create();
        //语言
        if (UIYY == 2) {
            //更改字体
            FontManager.changeFonts((ViewGroup)view, this);
        }

        // A one-element array lets the listeners change the value while the captured variable
        // stays effectively final.
        final double[] kgNum = {0d};


        final JSONObject bean = mListData.getJSONObject(position);
        //弹窗
        mDialog.setView(view, 0,0,0,0);
        Button okBtn = view.findViewById(R.id.okBtn);
        Button closeBtn = view.findViewById(R.id.closeBtn);
        TextView danjiaTV = view.findViewById(R.id.danjiaTV);
        TextView nameTV = view.findViewById(R.id.nameTV);
        TextView kgTV = view.findViewById(R.id.kgTV);
        final EditText keshuET = view.findViewById(R.id.keshuET);
        final JSONArray guige = bean.getJSONArray("guige");
        // The unit price comes from the first guige entry only.
        final Double jg = guige.getJSONObject(0).getDouble("jiage");
        danjiaTV.setText(""+jg);
        if (UIYY == 2) {
            nameTV.setText(bean.getString("uyname"));
        } else {
            nameTV.setText(bean.getString("name"));
        }
        mDialog.setCancelable(false);
        mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // kgNum stays 0 if no valid number was typed, so confirming then removes the cart
                // line.
                bean.fluentPut("num", kgNum[0]);
                bean.getJSONArray("guige").getJSONObject(0).fluentPut("num", kgNum[0]);

                mAdapter.notifyItemChanged(position);
                goAddCart(bean.getString("id"),guige.getJSONObject(0).getString("gid"),bean.getString("fid"),kgNum[0]);
                getHeJi();
                mDialog.dismiss();
            }
        });

        keshuET.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable arg0)
            {
                try {
                    // The typed number is divided by 1000 to give the stored num, which the row
                    // shows as Kg. Typing 500 with jiage 40 sets kgNum to 0.5 and shows a price of
                    // 20.00. Text that does not parse keeps the previous kgNum, because the
                    // assignment sits inside the format call.
                    double keshu = Double.parseDouble(arg0.toString());
                    double price = jg*keshu/1000;

                    kgTV.setText(String.format(getString(R.string.diancan_chengzhong_text), moneyFormat.format(kgNum[0] = keshu/1000), moneyFormat.format(price)));
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
            {

            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
            {

            }
        });

        mDialog.show();
    }
    //输入数量
    private void showInputNum(final int position) {

        // Number dialog for a row's first guige entry, paired with a remark grid. The grid edits
        // the cart line at once, while the count goes to goAddCart only when confirmed.
        final View view = LayoutInflater.from(this).inflate(R.layout.diancai_numinput_dialog, null, false);

        final AlertDialog mDialog = new AlertDialog.Builder(this).create();
        //语言
        if (UIYY == 2) {
            //更改字体
            FontManager.changeFonts((ViewGroup)view, this);
        }

        final double[] mNum = {0d};

        final JSONObject bean = mListData.getJSONObject(position);
        //弹窗
        mDialog.setView(view, 0,0,0,0);
        Button okBtn = view.findViewById(R.id.okBtn);
        Button closeBtn = view.findViewById(R.id.closeBtn);
        TextView nameTV = view.findViewById(R.id.nameTV);
        final EditText numET = view.findViewById(R.id.numET);
        final JSONArray guige = bean.getJSONArray("guige");
        final JSONObject fgBean = guige.getJSONObject(0);
        if (UIYY == 2) {
            nameTV.setText(bean.getString("uyname"));
        } else {
            nameTV.setText(bean.getString("name"));
        }
        //当前菜品数量
        mNum[0] = fgBean.getIntValue("num");


        //备注列表
        RecyclerView listView = view.findViewById(R.id.listView);
        listView.setLayoutManager(new GridLayoutManager(this,3));
        JSONArray bzlist = null;
        // Finds this spec's cart line. cartListPosition is -1 when the spec is not in the cart.
        cartListPosition = -1;
        for (int ci=0;ci<cartList.size();ci++) {
            // Cart lines before the match get ck 0. The loop stops at the match, so later lines
            // keep their ck.
            JSONObject cartItem = cartList.getJSONObject(ci);
            //查找购物车中对应规格的备注
            if (cartItem.getIntValue("gid") == fgBean.getIntValue("gid")) {
                bzlist = cartItem.getJSONArray("bz");
                cartListPosition = ci;
                break;
            } else {
                //没查到的全部置位false
                cartItem .fluentPut("ck", 0);
            }
        }
        //主菜单备注置位false
        if (mallBZList != null) {
            // All remark flags are cleared and then set again from this cart line's bz ids,
            // because every dialog shares mallBZList.
            for (int bi = 0; bi < mallBZList.size(); bi++) {
                mallBZList.getJSONObject(bi).fluentPut("ck", 0);
            }
        }
        //查到的备注置位true
        if (bzlist == null) {
            bzlist = new JSONArray();
        }
        // Only ids found in mallBZList are marked. Other ids stay in the cart line's bz but show
        // nowhere in the grid.
        for (int bzi=0;bzi<bzlist.size();bzi++) {
            JSONObject bzitem = bzlist.getJSONObject(bzi);
            //循环主菜单中的备注,如果当前备注有就置位true
            for (int bi=0;bi<mallBZList.size();bi++) {
                if (mallBZList.getJSONObject(bi).getIntValue("id") == bzitem.getIntValue("id")) {
                    mallBZList.getJSONObject(bi).fluentPut("ck",1);
                    break;
                }
            }
        }
        // The adapter edits mallBZList's flags and the cart line's bz directly.
        MyBeiZhuAdapter bzAdapter = new MyBeiZhuAdapter(mallBZList);
        listView.setAdapter(bzAdapter);


        // The box starts from the entry num read as an int, the same value as mNum, so a num of
        // 1.5 starts as 1.
        numET.setText(""+fgBean.getIntValue("num"));
        mDialog.setCancelable(false);
        mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Negative input becomes 0, which makes goAddCart remove the line.
                if (mNum[0]<0) {
                    mNum[0] = 0d;
                }

                bean.fluentPut("num", mNum[0]);
                bean.getJSONArray("guige").getJSONObject(0).fluentPut("num",mNum[0]);

                mAdapter.notifyItemChanged(position);
                goAddCart(bean.getString("id"),guige.getJSONObject(0).getString("gid"),bean.getString("fid"),mNum[0]);
                getHeJi();
                mDialog.dismiss();
            }
        });

        numET.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable arg0)
            {
                try {
                    // Empty text counts as 0, and text that does not parse keeps the last value.
                    if (arg0.toString().equals("")) {
                        mNum[0] = 0d;
                    } else {
                        mNum[0] = Double.parseDouble(arg0.toString());
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }


            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
            {

            }

            @Override
            public void onTextChanged(CharSequence arg0, int arg1, int arg2, int arg3)
            {

            }
        });

        mDialog.show();
    }
    //显示规格
    private void showGuiGe(final int position) {
        // Dialog for rows with several guige entries, with the first entry selected at the start.
        // The add, plus and minus buttons act on guigeListPosition: they write the entry num, set
        // the row num to the sum of all entries, and pass the entry's new count to goAddCart.
        // Closing needs no confirm because each tap is applied at once.
        View view = LayoutInflater.from(this).inflate(R.layout.diancai_guige_dialog, null, false);
        final AlertDialog mDialog = new AlertDialog.Builder(this).create();
        //语言
        if (UIYY == 2) {
            //更改字体
            FontManager.changeFonts((ViewGroup) view, this);
        }

        mDialog.setView(view, 0, 0, 0, 0);
        RecyclerView listView = view.findViewById(R.id.listView);
        guigeListNumTV = view.findViewById(R.id.numTV);
        TextView nameTV = view.findViewById(R.id.nameTV);

        guigeListJiageTV = view.findViewById(R.id.jiageTV);
        Button jianBtn = view.findViewById(R.id.jianBtn);
        Button jiaBtn = view.findViewById(R.id.jiaBtn);
        guigeListNewjiaBtn = view.findViewById(R.id.newjiaBtn);
        guigeListJiajianLayout = view.findViewById(R.id.jiajianLayout);
        Button closeBtn = view.findViewById(R.id.button21);
        mDialog.setCancelable(false);
        mDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        listView.setLayoutManager(new GridLayoutManager(this, 2));


        final JSONObject bean = mListData.getJSONObject(position);
        if (UIYY == 2) {
            nameTV.setText(bean.getString("uyname"));
        } else {
            nameTV.setText(bean.getString("name"));
        }

        //规格数据
        final JSONArray guige = bean.getJSONArray("guige");
        // Price and count start from the first entry. numText is compared as text with 0 to choose
        // between the add button and the plus/minus layout.
        String jiageText = guige.getJSONObject(0).getString("jiage");
        String numText = guige.getJSONObject(0).getString("num");
        // ck 1 marks the selected entry for MyGuiGeAdapter's border, and guigeListPosition must
        // point at the same entry.
        for (int i=0;i<guige.size();i++) {
            if (i == 0) {
                guige.getJSONObject(i).fluentPut("ck", 1);
            } else {
                guige.getJSONObject(i).fluentPut("ck", 0);
            }
        }
        guigeListPosition = 0;
        guigeListJiageTV.setText(String.format(getString(R.string.dc_guige_jiage), jiageText));
        guigeListNumTV.setText(""+numText);
        final MyGuiGeAdapter myGuiGeAdapter = new MyGuiGeAdapter(guige);
        listView.setAdapter(myGuiGeAdapter);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mDialog.dismiss();
            }
        });
        if (numText.equals("0")) {
            guigeListNewjiaBtn.setVisibility(View.VISIBLE);
            guigeListJiajianLayout.setVisibility(View.GONE);
        } else {
            guigeListNewjiaBtn.setVisibility(View.GONE);
            guigeListJiajianLayout.setVisibility(View.VISIBLE);
        }

        jianBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //数量减
                Double num = bean.getJSONArray("guige").getJSONObject(guigeListPosition).getDoubleValue("num");
                // Nothing happens at 0, so the count does not go below 0 here.
                if (num <= 0) return ;
                num = num - 1;
                //修改数据
                bean.getJSONArray("guige").getJSONObject(guigeListPosition).fluentPut("num", num);
                // getHeJi reads the loaded rows first and this gid is in a loaded row, so calling
                // it before goAddCart still gives the new total.
                guigeListNumTV.setText(""+num);


                //重新计算数量
                bean.fluentPut("num", getGuiGeAllNum(position));

                //计算合计
                getHeJi();
                //加入购物车
                goAddCart(bean.getString("id"),bean.getJSONArray("guige").getJSONObject(guigeListPosition).getString("gid"),bean.getString("fid"),num);

                // Rebinding the selected entry in MyGuiGeAdapter swaps the add button and the
                // plus/minus layout when the count reaches 0.
                mAdapter.notifyDataSetChanged();
                myGuiGeAdapter.notifyDataSetChanged();

            }
        });
        guigeListNewjiaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Used when the selected entry is at 0, and it sets the count to 1 directly.
                Double num = 1d;
                //修改数据
                bean.getJSONArray("guige").getJSONObject(guigeListPosition).fluentPut("num", num);
                //重新计算数量
                bean.fluentPut("num", getGuiGeAllNum(position));

                guigeListNumTV.setText("" + num);


                getHeJi();
                mAdapter.notifyDataSetChanged();
                myGuiGeAdapter.notifyDataSetChanged();
                //加入购物车
                goAddCart(bean.getString("id"),bean.getJSONArray("guige").getJSONObject(guigeListPosition).getString("gid"),bean.getString("fid"),num);

            }
        });
        jiaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //数量加
                Double num = bean.getJSONArray("guige").getJSONObject(guigeListPosition).getDoubleValue("num")+1;
                //修改数据
                bean.getJSONArray("guige").getJSONObject(guigeListPosition).fluentPut("num", num);
                //重新计算数量
                bean.fluentPut("num", getGuiGeAllNum(position));

                guigeListNumTV.setText(""+num);


                getHeJi();
                mAdapter.notifyDataSetChanged();
                myGuiGeAdapter.notifyDataSetChanged();

                //加入购物车
                goAddCart(bean.getString("id"),bean.getJSONArray("guige").getJSONObject(guigeListPosition).getString("gid"),bean.getString("fid"),num);
            }
        });


        mDialog.show();
    }
    //获取多规格总数量
    private Object getGuiGeAllNum(int position) {
        // Adds the guige nums of the row at position into an int and returns it boxed, ready to be
        // stored as the row num. Nums 2 and 3 give 5.
        JSONArray gj = mListData.getJSONObject(position).getJSONArray("guige");
        int num = 0;
        for (int i=0;i<gj.size();i++) {
            num += gj.getJSONObject(i).getDoubleValue("num");
        }
        return num;
    }

    //设置分类
    public void setFenLei(int position) {
        // Marks only the picked category with ck true, remembers it and loads its first page.
        // cartList is untouched, so counts from other categories still enter getHeJi.
        for (int i=0;i<flListData.size();i++) {
            flListData.getJSONObject(i).fluentPut("ck", false);
        }
        JSONObject fl = flListData.getJSONObject(position);
        flListData.getJSONObject(position).fluentPut("ck", true);
        flAdapter.notifyDataSetChanged();

        // The integer id is turned into text for the request and for the empty-view check in
        // getData.
        fenleiID = ""+fl.getInteger("id");
        flIndex = position;
        page = 0;
        getData();
    }
    //获取分类数据
    public void getfenlei() {
        // Loads the categories (the first time) and the master remark list, then always loads
        // dishes, even when parsing fails.
        HttpUitls uitls = new HttpUitls();
        uitls.Post(this, "go=getfenlei&type=1&laizi=pad");
        uitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String result) {

                try {
                    // The reply is parsed as an object holding fenlei and bzmall arrays.
                    JSONObject json = JSON.parseObject(result);
                    //分类数据
                    // Taken once: on a later resume, fresh categories would drop the badge counts
                    // and the selected category while flDataIsInt stays true.
                    if (flListData == null || flListData.isEmpty()) {
                        flListData = json.getJSONArray("fenlei");
                    }
                    //备注主数据
                    mallBZList = json.getJSONArray("bzmall") == null ? new JSONArray() : json.getJSONArray("bzmall") ;
                    // mallBZList is replaced on each call, and a missing bzmall becomes an empty
                    // array, so flags set by an earlier dialog are dropped.
                    flAdapter.notifyDataSetChanged();
                    getData();
                } catch (Exception e) {
                    // Dishes are still requested after a parse failure.
                    getData();
                    e.printStackTrace();
                    ToastUtils.showToast(getString(R.string.error));
                }
            }

            @Override
            public void error(String msg) {

                if (msg.equals("permissions")) {
                    new mAlert(DianCan.this, getString(R.string.not_permissions), false) {

                        @Override
                        public void onYes() {
                            finish();
                        }
                    };
                    return ;
                }
                ToastUtils.showToast(msg);
            }
        });

    }
    //分类 adapter
    class fenleiAdapter extends RecyclerView.Adapter<fenleiAdapter.fenleiViewHolder> {

        /**
         * Rows come from flListData, read on every call, so the array may be replaced as long as a
         * notify call follows.
         */
        @Override
        public int getItemCount() {
            //如果数据为空时显示为0
            if (flListData == null) {
                return 0;
            }
            return flListData.size();
        }

        @Override
        public fenleiViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new fenleiViewHolder(LayoutInflater.from(DianCan.this).inflate(R.layout.diancan_fenlei_item, parent, false));
        }

        @Override
        public void onBindViewHolder(final fenleiViewHolder holder, final int position) {
            JSONObject fl = flListData.getJSONObject(position);
            //语言
            if (UIYY == 2) {
                //更改字体
                FontManager.changeFonts((ViewGroup) holder.itemView, DianCan.this);
                holder.nameTV.setText(fl.getString("uyname"));
            } else {
                holder.nameTV.setText(fl.getString("name"));
            }
            // The badge is hidden at 0 and otherwise shows the double, for example 3.0.
            Double num = fl.getDoubleValue("num");
            if (num == 0) {
                holder.numTV.setVisibility(View.GONE);
            } else {
                holder.numTV.setText(""+num);
                holder.numTV.setVisibility(View.VISIBLE);
            }

            // ck is read as a Boolean, the type that setFenLei writes.
            if (fl.getBoolean("ck")) {
                holder.mLayout.setBackgroundResource(R.color.crop__button_bar);
                holder.nameTV.setTextColor(0xFF333333);
            } else {
                holder.mLayout.setBackgroundColor(Color.WHITE);
                holder.nameTV.setTextColor(0xFF666666);
            }



            holder.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The click uses the bound position, so it picks the flListData entry at that
                    // index when tapped.
                    setFenLei(position);
                }
            });
        }

        class fenleiViewHolder extends RecyclerView.ViewHolder {
            public TextView nameTV,numTV;
            public LinearLayout mLayout;

            public fenleiViewHolder(View itemView) {
                super(itemView);

                nameTV = itemView.findViewById(R.id.nameTV);
                numTV = itemView.findViewById(R.id.numTV);
                mLayout = itemView.findViewById(R.id.mLayout);
            }
        }
    }
    //多规格 adapter
    class MyGuiGeAdapter extends RecyclerView.Adapter<MyGuiGeAdapter.MyViewHolder> {

        /**
         * gList is the row's own guige array, so the num and ck values written here and by
         * showGuiGe change mListData directly.
         */
        private JSONArray gList;
        public MyGuiGeAdapter(JSONArray guige)
        {
            gList = guige;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(DianCan.this).inflate(R.layout.diancan_item_guige_item, parent, false));
        }

        public void onBindViewHolder(MyViewHolder holder, final int position) {
            final JSONObject bean = gList.getJSONObject(position);
            if (UIYY == 2) {
                FontManager.changeFonts((ViewGroup)holder.itemView, DianCan.this);
            }

            // A non-zero count is added in brackets after the name.
            if (bean.getDoubleValue("num") == 0) {
                if (UIYY == 2) {
                    holder.nameTV.setText(bean.getString("uyname"));
                } else {
                    holder.nameTV.setText(bean.getString("name"));
                }
            } else {
                if (UIYY == 2) {
                    holder.nameTV.setText(bean.getString("uyname") + "（"+bean.getDoubleValue("num")+"）");
                } else {
                    holder.nameTV.setText(bean.getString("name") + "（"+bean.getDoubleValue("num")+"）");
                }
            }
            //原来记录
            if (bean.getDoubleValue("ylnum") > 0) {
                // ylnum is an earlier count. With a new count, the format gets ylnum and the sum,
                // for example 2 and 3.0 for ylnum 2 and num 1.
                holder.yuanlaiTV.setVisibility(View.VISIBLE);
                if (bean.getDoubleValue("num") > 0) {
                    holder.yuanlaiTV.setText(String.format(getString(R.string.dc_yixuan_text2), bean.getString("ylnum"), bean.getDoubleValue("ylnum")+bean.getDoubleValue("num")));
                } else {
                    holder.yuanlaiTV.setText(String.format(getString(R.string.dc_yixuan_text), bean.getString("ylnum")));
                }
            } else {
                holder.yuanlaiTV.setVisibility(View.GONE);
            }
            if (bean.getDoubleValue("ck") == 1) {
                holder.mLayout.setBackgroundResource(R.drawable.guige_border_shape);
            } else {
                holder.mLayout.setBackgroundResource(R.drawable.border_shape);
            }

            // Only the selected entry's bind touches the dialog buttons, so they follow its num
            // after each notify call.
            if (position == guigeListPosition) {
                if (bean.getDoubleValue("num") == 0) {
                    guigeListNewjiaBtn.setVisibility(View.VISIBLE);
                    guigeListJiajianLayout.setVisibility(View.GONE);
                } else {
                    guigeListNewjiaBtn.setVisibility(View.GONE);
                    guigeListJiajianLayout.setVisibility(View.VISIBLE);
                }

            }
            holder.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Selecting clears ck on all entries, marks this one, and points the dialog's
                    // price, count and buttons at it through guigeListPosition.
                    for (int i = 0; i < gList.size(); i++) {
                        gList.getJSONObject(i).fluentPut("ck", 0);
                    }
                    gList.getJSONObject(position).fluentPut("ck", 1);

                    guigeListJiageTV.setText(String.format(getString(R.string.dc_jiage), bean.getString("jiage")));
                    guigeListJiageTV.setTag(bean.getString("jiage"));
                    guigeListNumTV.setText(""+bean.getDoubleValue("num"));

                    guigeListPosition = position;
                    MyGuiGeAdapter.this.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return gList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView yuanlaiTV,nameTV;
            public LinearLayout mLayout;
            public MyViewHolder(View itemView) {
                super(itemView);
                yuanlaiTV = itemView.findViewById(R.id.yuanlaiTV);
                nameTV = itemView.findViewById(R.id.nameTV);
                mLayout = itemView.findViewById(R.id.mLayout);
            }
        }
    }
    //备注 adapter
    class MyBeiZhuAdapter extends RecyclerView.Adapter<MyBeiZhuAdapter.MyViewHolder> {

        /**
         * bList is mallBZList, and its ck flags are the dialog's selection state.
         */
        private JSONArray bList;
        public MyBeiZhuAdapter(JSONArray bzlist)
        {
            bList = bzlist;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(DianCan.this).inflate(R.layout.diancan_item_guige_item, parent, false));
        }

        public void onBindViewHolder(MyViewHolder holder, final int position) {
            final JSONObject bz = bList.getJSONObject(position);
            if (UIYY == 2) {
                FontManager.changeFonts((ViewGroup)holder.itemView, DianCan.this);
                holder.nameTV.setText(bz.getString("uyname"));
            } else {
                holder.nameTV.setText(bz.getString("name"));
            }

            //没有原来记录
            holder.yuanlaiTV.setVisibility(View.GONE);

            //根据选择的条件判断当前背景
            if (bz.getIntValue("ck") == 1) {
                holder.mLayout.setBackgroundResource(R.drawable.guige_border_shape);
            } else {
                holder.mLayout.setBackgroundResource(R.drawable.border_shape);
            }


            holder.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // Edits the cart line that showInputNum located. Its remark list is changed in
                    // place. A dish not in the cart has no line to take remarks yet.
                    if (cartListPosition < 0) {
                        return ;
                    }
                    // The cart line's bz array is edited in place, and fluentPut below stores the
                    // same array back.
                    JSONObject cartItem = cartList.getJSONObject(cartListPosition);
                    JSONArray bzJsonArray = cartItem.getJSONArray("bz");
                    //这里进行逻辑，如果当前备注是选中的，在备注列表中，点击后需要变成不选中状态，反之变成选中

                    //最多选两个
                    int bznum = bzJsonArray.size();

                    //选中判断， 变未选中
                    if (bList.getJSONObject(position).getIntValue("ck") == 1) {
                        bList.getJSONObject(position).fluentPut("ck", 0);
                        //删除备注列表中的数据
                        JSONObject delItem = new JSONObject();
                        // JSONObject equality compares the key-value maps, so removing by a new
                        // object holding only the id removes the matching entry.
                        delItem.put("id", bList.getJSONObject(position).getIntValue("id"));
                        bzJsonArray.remove(delItem);
                    } else {
                        //如果满两个就拒绝
                        if (bznum >= 2) {
                            // Each line takes at most two remarks. A third is refused with a
                            // toast, and removing one has no limit.
                            ToastUtils.showToast(getString(R.string.order_beizhu_duole));
                            return ;
                        }
                        bList.getJSONObject(position).fluentPut("ck", 1);
                        //加入备注列表中的数据
                        JSONObject addItem = new JSONObject();
                        addItem.put("id", bList.getJSONObject(position).getIntValue("id"));
                        bzJsonArray.add(addItem);
                    }
                    //需要填充新的数据
                    cartItem.fluentPut("bz", bzJsonArray);
                    //刷新adapter
                    MyBeiZhuAdapter.this.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return bList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            public TextView yuanlaiTV,nameTV;
            public LinearLayout mLayout;
            public MyViewHolder(View itemView) {
                super(itemView);
                yuanlaiTV = itemView.findViewById(R.id.yuanlaiTV);
                nameTV = itemView.findViewById(R.id.nameTV);
                mLayout = itemView.findViewById(R.id.mLayout);
            }
        }
    }
    //主类 adapter
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {


        /**
         * Binds dish rows from mListData. TYPE_FOOT is returned for positions at or past
         * mListData.size(), and those positions use the load_more layout.
         */
        private static final int TYPE_NORMAL = 0;
        private static final int TYPE_FOOT = 1;
        @Override
        public int getItemViewType(int position) {
            if(position >= mListData.size()){
                return TYPE_FOOT;
            }
            return TYPE_NORMAL;
        }
        @Override
        public int getItemCount() {
            //如果数据为空时显示为0
            if (mListData == null || mListData.size() <= 0) {
                return 0;
            }
            return mListData.size() ;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType==TYPE_FOOT){
                return new MyViewHolder(LayoutInflater.from(DianCan.this).inflate(R.layout.load_more, parent, false));
            }
            return new MyViewHolder(LayoutInflater.from(DianCan.this).inflate(R.layout.diancan_item, parent, false));
        }

        // 绑定View，这里是根据返回的这个position的类型，从而进行绑定的，
        // holder 就是 ViewHolder.
        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            //语言
            if (UIYY == 2) {
                FontManager.changeFonts((ViewGroup)holder.itemView, DianCan.this);
            }
            // Only normal rows are bound, and a foot holder keeps its layout as inflated.
            if (holder.getItemViewType() == TYPE_NORMAL) {
                final JSONObject bean = mListData.getJSONObject(position);

                if (UIYY == 2) {
                    holder.nameTV.setText(bean.getString("uyname"));
                } else {
                    holder.nameTV.setText(bean.getString("name"));
                }

                // num is captured at bind time. Every button handler calls notifyItemChanged, so
                // the row rebinds with the new value before the next tap reads it.
                final Double num = bean.getDoubleValue("num");
                int isjizhong = bean.getIntValue("isjizhong");
                //赋值多规格
                final JSONArray guige = bean.getJSONArray("guige");

                holder.numTV.setText(""+num);
                holder.jiageTV.setText("￥"+guige.getJSONObject(0).getString("jiage"));
                if (bean.getString("info").equals("")) {
                    holder.infoTV.setVisibility(View.GONE);
                } else {
                    holder.infoTV.setText(bean.getString("info"));
                    holder.infoTV.setVisibility(View.VISIBLE);
                }
                // ynum is an earlier count, shown alone or together with num + ynum when there is
                // a new count.
                if (bean.getDoubleValue("ynum") == 0) {
                    holder.yuanlaiTV.setVisibility(View.GONE);
                } else {
                    if (num > 0) {
                        holder.yuanlaiTV.setText(String.format(getString(R.string.dc_yixuan_text2), bean.getString("ynum"), num+bean.getDoubleValue("ynum")));
                    } else {
                        holder.yuanlaiTV.setText(String.format(getString(R.string.dc_yixuan_text), bean.getString("ynum")));
                    }
                    holder.yuanlaiTV.setVisibility(View.VISIBLE);
                }

                //判断用哪个按钮
                if (guige.size() == 1) {
                    // With one guige entry, the add button shows at 0 and the plus/minus layout
                    // otherwise. With several, only the guige button shows, coral at 0 and green
                    // with the count otherwise.
                    if (num == 0) {
                        holder.newJiaBtn.setVisibility(View.VISIBLE);
                        holder.btnlayout.setVisibility(View.GONE);
                    } else {
                        holder.newJiaBtn.setVisibility(View.GONE);
                        holder.btnlayout.setVisibility(View.VISIBLE);
                    }
                    holder.guigeBtn.setVisibility(View.GONE);

                } else if (guige.size() > 1) {
                    holder.newJiaBtn.setVisibility(View.GONE);
                    holder.btnlayout.setVisibility(View.GONE);
                    holder.guigeBtn.setVisibility(View.VISIBLE);
                    if (num == 0) {
                        holder.guigeBtn.setText(getString(R.string.dc_guige));
                        holder.guigeBtn.setBackgroundResource(R.color.coral);
                    } else {
                        holder.guigeBtn.setText(String.format(getString(R.string.dc_guige_num), ""+num));
                        holder.guigeBtn.setBackgroundResource(R.color.green);
                    }
                }
                //如果是称重的菜品，数量表示公斤数
                if (isjizhong == 1) {
                    // isjizhong 1 overrides the choice above: only the weight button shows, with
                    // num in Kg once it is set.
                    if (num == 0) {
                        holder.chengzhongBtn.setText(getString(R.string.dc_chengzhong));
                    } else {
                        holder.chengzhongBtn.setText(num+"Kg");
                    }
                    //其余所有的按钮都隐藏
                    holder.newJiaBtn.setVisibility(View.GONE);
                    holder.btnlayout.setVisibility(View.GONE);
                    holder.guigeBtn.setVisibility(View.GONE);
                    holder.chengzhongBtn.setVisibility(View.VISIBLE);
                } else {
                    holder.chengzhongBtn.setVisibility(View.GONE);
                }


                 //三个点击事件 点击数量-------------------------------------------------------------
                holder.chengzhongBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showChengzhong(position);
                    }
                });

                // Tapping the count opens the number dialog for this row.
                holder.numTV.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showInputNum(position);
                    }
                });
                holder.guigeBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showGuiGe(position);
                    }
                });
                //----------------------------------------------------------------------------

                holder.jiaBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The row num and the first entry's num move together by one. goAddCart
                        // gets the new count, and getHeJi runs after it.
                        bean.fluentPut("num", num + 1);
                        JSONObject temp = bean.getJSONArray("guige").getJSONObject(0);
                        bean.getJSONArray("guige").getJSONObject(0).fluentPut("num",num + 1);

                        mAdapter.notifyItemChanged(position);
                        goAddCart(bean.getString("id"),temp.getString("gid"),bean.getString("fid"),num+1);
                        getHeJi();
                    }
                });
                holder.newJiaBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Sets 1 directly, for a row whose count is 0.
                        bean.fluentPut("num", 1);
                        JSONObject temp = bean.getJSONArray("guige").getJSONObject(0);
                        bean.getJSONArray("guige").getJSONObject(0).fluentPut("num",1);

                        mAdapter.notifyItemChanged(position);
                        goAddCart(bean.getString("id"),temp.getString("gid"),bean.getString("fid"),1d);
                        getHeJi();
                    }
                });
                holder.jianBtn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // At 0 nothing happens. Going from 1 to 0 makes goAddCart drop the line.
                        if (num > 0) {
                            bean.fluentPut("num", num - 1);
                            JSONObject temp = bean.getJSONArray("guige").getJSONObject(0);
                            bean.getJSONArray("guige").getJSONObject(0).fluentPut("num", num - 1);

                            mAdapter.notifyItemChanged(position);
                            goAddCart(bean.getString("id"),temp.getString("gid"),bean.getString("fid"),num-1);
                            getHeJi();
                        }
                    }
                });

                //加载图片
                imageLoader.displayImage(bean.getString("pic"), holder.image, MyConfig.MyDisplayImageOptions(10));
            }
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            public ImageView image;
            public TextView nameTV,numTV,jiageTV,infoTV,yuanlaiTV;
            public Button newJiaBtn,jiaBtn,guigeBtn,chengzhongBtn,jianBtn;
            private LinearLayout btnlayout;

            public MyViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.picIMG);
                nameTV = itemView.findViewById(R.id.nameTV);
                numTV = itemView.findViewById(R.id.numTV);
                newJiaBtn = itemView.findViewById(R.id.newJiaBtn);
                jiaBtn = itemView.findViewById(R.id.jiaBtn);
                guigeBtn = itemView.findViewById(R.id.guigeBtn);
                chengzhongBtn = itemView.findViewById(R.id.chengzhongBtn);
                jianBtn = itemView.findViewById(R.id.jianBtn);
                jiageTV = itemView.findViewById(R.id.jiageTV);
                infoTV = itemView.findViewById(R.id.infoTV);
                yuanlaiTV = itemView.findViewById(R.id.yuanlaiTV);
                btnlayout = itemView.findViewById(R.id.jiajianLayout);
            }
        }
    }
    /**
     * Created with the activity on its thread. A message with what 0 rebinds the dish list, and
     * other values are ignored.
     */
    private class MyHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 0) {
                mAdapter.notifyDataSetChanged();
            }

        }
    }
}
