package com.dalbetix.waiterapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.dalbetix.Inc.mProgressDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Objects;

public class DianCanPad extends Activity {
    private JSONArray beizhuList;
    private TextView beizhuTV;
    private AlertDialog bzDialog;
    private cartAdapter cAdapter;
    private String canzhuoID;
    private String canzhuoName;
    private JSONArray cartList;
    private RecyclerView cartListView;
    private CheckBox dabaoCK;
    private TextView dabaofeiTV;
    private String fenleiID;
    private RecyclerView fenleiList;
    private fenleiAdapter flAdapter;
    private int flIndex;
    private JSONArray flListData;
    private TextView guigeListJiageTV;
    private LinearLayout guigeListJiajianLayout;
    private Button guigeListNewjiaBtn;
    private TextView guigeListNumTV;
    private TextView hejiTV;
    private ImageLoader imageLoader;
    private RecyclerView listView;
    private MyAdapter mAdapter;
    private JSONArray mListData;
    private LinearLayout notDataView;
    private Double orderDBF = 0.0d;
    private Double orderHeJi = 0.0d;
    private String orderID;
    private int page;
    private Button postBtn;
    private Button postBtn2;
    private EditText renshuET;
    private EditText soET;
    private SwipeRefreshLayout swipeRefreshLayout;
    private JSONArray mallBZList = null;
    private boolean flDataIsInt = false;
    private DecimalFormat moneyFormat = null;
    private int guigeListPosition = 0;
    private int cartListPosition = 0;
    private int bzID = 0;
    private MyHandler myHandler = new MyHandler();
    private int UIYY = 0;
    /**
     * Closes this screen on any ORDERPOSTOK broadcast, including the one goSave_ sends after a
     * successful save.
     */
    private BroadcastReceiver mRefreshBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("ORDERPOSTOK")) {
                DianCanPad.this.finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 3 is SOFT_INPUT_STATE_ALWAYS_HIDDEN, so the keyboard stays closed when the screen opens.
        getWindow().setSoftInputMode(3);
        // 1280 is LAYOUT_STABLE (256) plus LAYOUT_FULLSCREEN (1024), so content draws under the
        // transparent status bar set next.
        getWindow().getDecorView().setSystemUiVisibility(1280);
        getWindow().setStatusBarColor(0);
        // From API 30 the window also stops fitting system windows and hides the navigation bar.
        if (Build.VERSION.SDK_INT >= 30) {
            getWindow().setDecorFitsSystemWindows(false);
            Objects.requireNonNull(getWindow().getInsetsController()).hide(WindowInsets.Type.navigationBars());
        }
        // 0 is SCREEN_ORIENTATION_LANDSCAPE, which locks the screen to landscape.
        setRequestedOrientation(0);
        // A true result from checkQX ends the screen. A finish() inside onCreate skips onStart and
        // onResume, so their view access never runs on the unbuilt activity.
        if (MyUtils.checkQX(this, "diancan")) {
            ToastUtils.showToast(getString(R.string.not_permissions));
            finish();
        } else if (getIntent().getExtras() == null || getIntent().getExtras().getString("canzhuoID") == null || getIntent().getExtras().getString("canzhuoID").equals("")) {
            ToastUtils.showToast(getString(R.string.data_err));
            finish();
        } else {
            // Every money text uses two fixed decimals, so 39 becomes "39.00".
            this.moneyFormat = new DecimalFormat("0.00");
            this.UIYY = MyUtils.setLanguage(this);
            setContentView(R.layout.diancan_land);
            // A UIYY of 2 switches texts to the uyname fields and applies FontManager fonts. The
            // same check recurs in every adapter and dialog.
            if (this.UIYY == 2) {
                FontManager.changeFonts((ViewGroup) getWindow().getDecorView(), this);
            }
            this.flIndex = 0;
            this.flDataIsInt = false;
            this.cartList = new JSONArray();
            this.orderID = getIntent().getExtras().getString("orderID");
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("ORDERPOSTOK");
            // On API 33 and up the three-argument form takes an export flag, and 2 is
            // Context.RECEIVER_EXPORTED.
            if (Build.VERSION.SDK_INT >= 33) {
                registerReceiver(this.mRefreshBroadcastReceiver, intentFilter, 2);
            } else {
                registerReceiver(this.mRefreshBroadcastReceiver, intentFilter);
            }
            this.fenleiID = "";
            this.canzhuoID = getIntent().getExtras().getString("canzhuoID");
            this.canzhuoName = getIntent().getExtras().getString("canzhuoName");
            ImageLoader.getInstance().init(MyConfig.setImageLoader(this));
            this.imageLoader = ImageLoader.getInstance();
            this.listView = (RecyclerView) findViewById(R.id.listView);
            this.cartListView = (RecyclerView) findViewById(R.id.cartList);
            this.fenleiList = (RecyclerView) findViewById(R.id.fenleiList);
            TextView textView = (TextView) findViewById(R.id.canzhuoNameTV);
            this.dabaofeiTV = (TextView) findViewById(R.id.dabaofeiTV);
            this.dabaoCK = (CheckBox) findViewById(R.id.isDaBaoBox);
            this.beizhuTV = (TextView) findViewById(R.id.beizhuTV);
            this.soET = (EditText) findViewById(R.id.soET);
            this.hejiTV = (TextView) findViewById(R.id.hejiTV);
            this.postBtn = (Button) findViewById(R.id.postBtn);
            this.postBtn2 = (Button) findViewById(R.id.postBtn2);
            this.renshuET = (EditText) findViewById(R.id.renshuET);
            this.notDataView = (LinearLayout) findViewById(R.id.notDataLayout);
            // The grid column count comes from the stored MallRowNum text, with a default of "3".
            // A non-numeric value makes parseInt throw here.
            String string = getSharedPreferences("SHARE_State", 0).getString("MallRowNum", "3");
            this.listView.setLayoutManager(new GridLayoutManager(this, Integer.parseInt(string)));
            this.mListData = new JSONArray();
            this.mAdapter = new MyAdapter();
            this.listView.setAdapter(this.mAdapter);
            this.flAdapter = new fenleiAdapter();
            // 0 is HORIZONTAL, so categories scroll sideways.
            this.fenleiList.setLayoutManager(new LinearLayoutManager(this, 0, false));
            this.flListData = new JSONArray();
            this.fenleiList.setAdapter(this.flAdapter);
            this.cartListView.setLayoutManager(new LinearLayoutManager(this));
            // The table id "db" starts with the packing box checked.
            if (this.canzhuoID.equals("db")) {
                this.dabaoCK.setChecked(true);
            }
            this.cAdapter = new cartAdapter();
            this.cartListView.setAdapter(this.cAdapter);
            this.page = 0;
            textView.setText(this.canzhuoName);
            this.swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_refresh_layout);
            this.swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#4DB6AC"));
            this.swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    // Pull-to-refresh restarts from page 0 with the current category and search
                    // text.
                    DianCanPad.this.mListData.clear();
                    DianCanPad.this.mAdapter.notifyDataSetChanged();
                    DianCanPad.this.page = 0;
                    DianCanPad.this.getData();
                }
            });
            this.beizhuTV.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DianCanPad.this.showBeiZhuDialog();
                }
            });
            this.postBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The payload is built before the confirm dialog, and onYes sends that
                    // snapshot.
                    final String data = DianCanPad.this.getPostData();
                    Log.e("DianCan", data);
                    // Saving needs a positive total, as last computed by getHeJi.
                    if (DianCanPad.this.orderHeJi <= 0.0d) {
                        ToastUtils.showToast(DianCanPad.this.getString(R.string.pay_post_not));
                        return;
                    }
                    new mAlert(DianCanPad.this, DianCanPad.this.getString(R.string.order_post_ts), true) {
                        @Override
                        public void onYes() {
                            DianCanPad.this.goSave_(data, false);
                        }
                    };
                }
            });
            // Same flow as postBtn, except that a successful save opens OrderJieZhang.
            this.postBtn2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    final String data = DianCanPad.this.getPostData();
                    if (DianCanPad.this.orderHeJi <= 0.0d) {
                        ToastUtils.showToast(DianCanPad.this.getString(R.string.pay_post_not));
                        return;
                    }
                    new mAlert(DianCanPad.this, DianCanPad.this.getString(R.string.order_post_ts), true) {
                        @Override
                        public void onYes() {
                            DianCanPad.this.goSave_(data, true);
                        }
                    };
                }
            });
            this.dabaoCK.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    // When checked, the fee shows orderDBF and is added to the displayed total.
                    // When unchecked, the fee shows zero and the total is shown alone.
                    if (isChecked) {
                        DianCanPad.this.dabaofeiTV.setText("￥" + DianCanPad.this.orderDBF);
                        DianCanPad.this.hejiTV.setText("" + DianCanPad.this.moneyFormat.format(DianCanPad.this.orderHeJi.doubleValue() + DianCanPad.this.orderDBF.doubleValue()));
                        return;
                    }
                    DianCanPad.this.dabaofeiTV.setText("￥0.00");
                    DianCanPad.this.hejiTV.setText("" + DianCanPad.this.moneyFormat.format(DianCanPad.this.orderHeJi));
                }
            });
            this.soET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView2, int actionId, KeyEvent keyEvent) {
                    // 3 is IME_ACTION_SEARCH, and other editor actions pass through untouched.
                    // Returning false after a search also leaves the default handling in place.
                    if (actionId != 3) {
                        return false;
                    }
                    DianCanPad.this.mListData.clear();
                    DianCanPad.this.mAdapter.notifyDataSetChanged();
                    DianCanPad.this.page = 0;
                    DianCanPad.this.getData();
                    return false;
                }
            });
        }
    }

    private class MyHandler extends Handler {
        private MyHandler() {
        }

        @Override
        public void handleMessage(Message message) {
            // A message with what 0 redraws the product grid. Other values are ignored.
            if (message.what == 0) {
                DianCanPad.this.mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Serialises the cart for saveOrder as one object per line with gid, sid, num, bz and jiage.
     * It returns null if any line cannot be read.
     */
    private String getPostData() {
        try {
            JSONArray jSONArray = new JSONArray();
            for (int i = 0; i < this.cartList.size(); i++) {
                JSONObject jSONObject = this.cartList.getJSONObject(i);
                JSONArray jSONArray2 = jSONObject.getJSONArray("bz");
                String str = "";
                // Remark ids are joined with single spaces. A bz of [{id:3},{id:7}] becomes "3 7",
                // and an empty list becomes "".
                for (int i2 = 0; i2 < jSONArray2.size(); i2++) {
                    str = str + jSONArray2.getJSONObject(i2).getString("id") + " ";
                }
                JSONObject jSONObject2 = new JSONObject();
                jSONObject2.put("gid", jSONObject.getString("gid"));
                jSONObject2.put("sid", jSONObject.getString("sid"));
                // Quantities are stored as Double, so num goes out as text such as "2.0" or
                // "0.35".
                jSONObject2.put("num", jSONObject.getString("num"));
                jSONObject2.put("bz", str.trim());
                jSONObject2.put("jiage", jSONObject.getString("jiage"));
                jSONArray.add(jSONObject2);
            }
            return JSON.toJSONString(jSONArray);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the cart as saveOrder. isJieZhang decides whether a successful save opens
     * OrderJieZhang or OrderShow.
     */
    private void goSave_(String str, boolean isJieZhang) {
        // isdabao is 2 when the packing box is checked and 1 otherwise.
        int i = this.dabaoCK.isChecked() ? 2 : 1;
        // type is 2 only when orderID has more than 10 characters. A null or shorter id gives 1.
        int i2 = (this.orderID == null || this.orderID.length() <= 10) ? 1 : 2;
        String obj = this.renshuET.getText().toString();
        // bzid is the order-level remark picked in showBeiZhuDialog, or 0 if none was picked.
        // yishou is always sent as 0 from here.
        String str3 = "go=saveOrder&orderid=" + this.orderID + "&ren=" + URLEncoder.encode(obj) + "&isdabao=" + i + "&bzid=" + this.bzID + "&czid=" + this.canzhuoID + "&yishou=0&type=" + i2 + "&list=" + str;
        final mProgressDialog progressDialog = mProgressDialog.show(this, getString(R.string.loading_text), getString(R.string.crop__saving));
        try {
            HttpUitls httpUitls = new HttpUitls();
            httpUitls.Post(this, str3);
            httpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
                @Override
                public void success(String str4) {
                    Intent intent;
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    try {
                        // A body that is not JSON or has no state shows the error toast. The
                        // progress dialog is already closed by then.
                        JSONObject parseObject = JSON.parseObject(str4);
                        // Only state 2 counts as saved. Any other state shows the server's text
                        // field as a toast.
                        if (parseObject.getInteger("state").intValue() == 2) {
                            if (isJieZhang) {
                                intent = new Intent(DianCanPad.this, OrderJieZhang.class);
                                intent.putExtra("orderYiFu", 0.0d);
                                intent.putExtra("orderYingFu", 0.0d);
                            } else {
                                intent = new Intent(DianCanPad.this, OrderShow.class);
                            }
                            intent.putExtra("orderID", parseObject.getString("orderid"));
                            intent.putExtra("pushType", "newOrder");
                            DianCanPad.this.startActivity(intent);
                            // ORDERPOSTOK reaches every running DianCanPad, not only this one, and
                            // each of them finishes.
                            Intent intent2 = new Intent();
                            intent2.setAction("ORDERPOSTOK");
                            DianCanPad.this.sendBroadcast(intent2);
                            DianCanPad.this.finish();
                            return;
                        }
                        ToastUtils.showToast(parseObject.getString("text"));
                    } catch (Exception unused) {
                        ToastUtils.showToast(DianCanPad.this.getString(R.string.error));
                    }
                }

                @Override
                public void error(String str4) {
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                    }
                    // The "permissions" error shows an alert whose confirm closes this screen.
                    if (str4.equals("permissions")) {
                        new mAlert(DianCanPad.this, DianCanPad.this.getString(R.string.not_permissions), false) {
                            @Override
                            public void onYes() {
                                DianCanPad.this.finish();
                            }
                        };
                        return;
                    }
                    ToastUtils.showToast("" + str4);
                }
            });
        } catch (Exception e) {
            // Only exceptions thrown while starting the request land here. Failures reported later
            // arrive through error().
            if (progressDialog != null) {
                progressDialog.dismiss();
            }
            ToastUtils.showToast(getString(R.string.error));
        }
    }

    /**
     * Copies the clicked view's tag into the headcount field, so the view must carry a tag.
     */
    public void setRenShu(View view) {
        this.renshuET.setText(view.getTag().toString());
    }

    /**
     * Picker for the order-level remark, backed by beizhuList from getfenlei. It is separate from
     * the per-line remarks in mallBZList.
     */
    private void showBeiZhuDialog() {
        if (this.beizhuList == null || this.beizhuList.size() == 0) {
            ToastUtils.showToast(getString(R.string.not_beizhu));
            return;
        }
        final String[] strArr = new String[this.beizhuList.size()];
        int i = 0;
        for (int i2 = 0; i2 < this.beizhuList.size(); i2++) {
            JSONObject jSONObject = this.beizhuList.getJSONObject(i2);
            if (this.UIYY == 2) {
                strArr[i2] = jSONObject.getString("uyname");
            } else {
                strArr[i2] = jSONObject.getString("name");
            }
            // i ends at the last index, so the last remark shows as preselected. With four
            // remarks, index 3 is preselected.
            i = i2;
        }
        this.bzDialog = new AlertDialog.Builder(this).setTitle(R.string.beizhu_name).setSingleChoiceItems(strArr, i, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i3) {
                DianCanPad.this.beizhuTV.setText(strArr[i3]);
                // bzID takes the chosen remark's id and is sent with the order as bzid.
                DianCanPad.this.bzID = DianCanPad.this.beizhuList.getJSONObject(i3).getIntValue("id");
                DianCanPad.this.bzDialog.dismiss();
            }
        }).show();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Posted so the spinner is set after the view is attached. Setting it directly during
        // onResume may not show it.
        this.swipeRefreshLayout.post(new Runnable() {
            @Override
            public void run() {
                DianCanPad.this.swipeRefreshLayout.setRefreshing(true);
            }
        });
        // Every resume reloads remarks (and categories until some are loaded), and getfenlei then
        // reloads the products.
        getfenlei();
    }

    @Override
    public void onDestroy() {
        // The receiver is registered only when onCreate passes its checks. Otherwise
        // unregisterReceiver throws IllegalArgumentException, which this catch absorbs.
        try {
            if (this.mRefreshBroadcastReceiver != null) {
                unregisterReceiver(this.mRefreshBroadcastReceiver);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    public void goFanhui(View view) {
        finish();
    }

    /**
     * Loads one page of products and replaces mListData. The request uses the current category
     * (fenleiID "" for all), the search text and the order.
     */
    private void getData() {
        String obj = this.soET.getText().toString();
        // 8 is View.GONE. The empty view comes back only for an empty result with no category
        // selected.
        this.notDataView.setVisibility(8);
        this.mListData.clear();
        HttpUitls httpUitls = new HttpUitls();
        httpUitls.Post(this, "go=diancan&canzhuoid=" + this.canzhuoID + "&page=" + this.page + "&fenlei=" + this.fenleiID + "&orderid=" + this.orderID + "&soso=" + obj);
        httpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void error(String str) {
                if (DianCanPad.this.swipeRefreshLayout != null && DianCanPad.this.swipeRefreshLayout.isRefreshing()) {
                    DianCanPad.this.swipeRefreshLayout.setRefreshing(false);
                }
                if (str.equals("permissions")) {
                    new mAlert(DianCanPad.this, DianCanPad.this.getString(R.string.not_permissions), false) {
                        @Override
                        public void onYes() {
                            DianCanPad.this.finish();
                        }
                    };
                    return;
                }
                ToastUtils.showToast(str);
            }

            @Override
            public void success(String str) {
                // A body under two characters counts as an error. The literal text "null" means
                // there are no products.
                if (str == null || str.length() < 2) {
                    ToastUtils.showToast(DianCanPad.this.getString(R.string.error));
                    DianCanPad.this.mAdapter.notifyDataSetChanged();
                    if (DianCanPad.this.swipeRefreshLayout != null && DianCanPad.this.swipeRefreshLayout.isRefreshing()) {
                        DianCanPad.this.swipeRefreshLayout.setRefreshing(false);
                    }
                } else if (str.equals("null")) {
                    if (DianCanPad.this.page == 0) {
                        DianCanPad.this.mListData.clear();
                    }
                    DianCanPad.this.mAdapter.notifyDataSetChanged();
                    if (DianCanPad.this.swipeRefreshLayout != null && DianCanPad.this.swipeRefreshLayout.isRefreshing()) {
                        DianCanPad.this.swipeRefreshLayout.setRefreshing(false);
                    }
                    // With a category selected, an empty result only shows the toast, not the
                    // empty-state view.
                    if (DianCanPad.this.fenleiID.equals("")) {
                        DianCanPad.this.notDataView.setVisibility(0);
                    }
                    ToastUtils.showToast(DianCanPad.this.getString(R.string.not_data));
                } else {
                    try {
                        JSONArray parseArray = JSON.parseArray(str);
                        // The reply replaces the list, so a second load still under way is not
                        // added twice.
                        DianCanPad.this.mListData.clear();
                        for (int i = 0; i < parseArray.size(); i++) {
                            JSONObject jSONObject = (JSONObject) parseArray.get(i);
                            if (DianCanPad.this.cartList.size() > 0) {
                                // carry quantities already in the cart over to the freshly loaded items
                                JSONArray jSONArray = jSONObject.getJSONArray("guige");
                                for (int i2 = 0; i2 < jSONArray.size(); i2++) {
                                    JSONObject jSONObject2 = (JSONObject) jSONArray.get(i2);
                                    for (int i3 = 0; i3 < DianCanPad.this.cartList.size(); i3++) {
                                        JSONObject jSONObject3 = (JSONObject) DianCanPad.this.cartList.get(i3);
                                        // Cart lines match on the int value of gid only. The
                                        // product-level num adds up its specs in the cart.
                                        if (jSONObject3.getIntValue("gid") == jSONObject2.getIntValue("gid")) {
                                            jSONObject2.fluentPut("num", jSONObject3.getDoubleValue("num"));
                                            jSONObject.fluentPut("num", jSONObject.getDoubleValue("num") + jSONObject3.getDoubleValue("num"));
                                        }
                                    }
                                }
                            }
                            DianCanPad.this.mListData.add(jSONObject);
                        }
                        DianCanPad.this.mAdapter.notifyDataSetChanged();
                        if (DianCanPad.this.swipeRefreshLayout != null && DianCanPad.this.swipeRefreshLayout.isRefreshing()) {
                            DianCanPad.this.swipeRefreshLayout.setRefreshing(false);
                        }
                        // Recomputes the totals, which on the first load also fills the category
                        // counts from the cart.
                        DianCanPad.this.getHeJi();
                    } catch (Exception e) {
                        if (DianCanPad.this.swipeRefreshLayout != null && DianCanPad.this.swipeRefreshLayout.isRefreshing()) {
                            DianCanPad.this.swipeRefreshLayout.setRefreshing(false);
                        }
                        DianCanPad.this.mAdapter.notifyDataSetChanged();
                        ToastUtils.showToast(DianCanPad.this.getString(R.string.error));
                        e.printStackTrace();
                        return;
                    }
                }
            }
        });
    }

    private void getHeJi() {
        try {
            Double valueOf = Double.valueOf(0.0d);
            Double valueOf2 = Double.valueOf(0.0d);
            for (int i = 0; i < this.cartList.size(); i++) {
                JSONObject jSONObject = this.cartList.getJSONObject(i);
                String string = jSONObject.getString("fid");
                Double valueOf3 = Double.valueOf(jSONObject.getDoubleValue("num"));
                Double valueOf4 = Double.valueOf(jSONObject.getDouble("jiage").doubleValue());
                Double valueOf5 = Double.valueOf(jSONObject.getDouble("dabaofei").doubleValue());
                // The order total is the sum of num × jiage over the cart. For example, 2 × 12.50
                // plus 0.35 × 40.00 gives 39.00.
                valueOf = Double.valueOf(valueOf.doubleValue() + (valueOf3.doubleValue() * valueOf4.doubleValue()));
                // The packing fee is charged per started unit: ceil(num) times the line's
                // dabaofei. So 0.35 kg with a fee of 1.00 adds 1.00, and 2 portions with a fee of
                // 0.50 add 1.00.
                valueOf2 = Double.valueOf(valueOf2.doubleValue() + (Math.ceil(valueOf3.doubleValue()) * valueOf5.doubleValue()));
                // Category badges only get the whole-number part: 0.35 kg adds 0 and 1.5 adds 1.
                int i2 = (int) (0.0d + valueOf3.doubleValue());
                // Cart quantities are added to the category counts only on the first pass. After
                // that flDataIsInt stays true, and goAddCart writes the counts from then on.
                if (!this.flDataIsInt) {
                    for (int i3 = 0; i3 < this.flListData.size(); i3++) {
                        JSONObject jSONObject2 = this.flListData.getJSONObject(i3);
                        if (jSONObject2.getString("id").equals(string)) {
                            this.flListData.getJSONObject(i3).put("num", Double.valueOf(jSONObject2.getDoubleValue("num") + i2));
                        }
                    }
                }
            }
            // hejiTV shows the total without the packing fee here. The dabaoCK listener adds
            // orderDBF on top when the box is toggled.
            this.hejiTV.setText("" + this.moneyFormat.format(valueOf));
            this.orderHeJi = valueOf;
            this.orderDBF = valueOf2;
            if (!this.flDataIsInt) {
                this.flAdapter.notifyDataSetChanged();
            }
            this.flDataIsInt = true;
            if (this.dabaoCK.isChecked()) {
                this.dabaofeiTV.setText("￥" + this.moneyFormat.format(valueOf2));
                return;
            }
            this.dabaofeiTV.setText("￥0.00");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // A non-negative setNum sets the quantity directly; otherwise the quantity goes up or down by one.
    private void goAddCart(String sid, String gid, String fid, boolean isJia, double setNum) {
        // i is the cart index for the gid, or -1 if it is not there. doubleValue is that line's
        // current quantity and jSONArray its remarks. The cart search below sets all three.
        int i;
        double doubleValue;
        JSONArray jSONArray;
        try {
            Double valueOf = Double.valueOf(0.0d);
            // This scans every loaded product. The cart changes only for the product whose id
            // equals sid and the spec whose gid equals gid. If that product is not in mListData
            // (another category or search), the cart is left as it is.
            for (int i2 = 0; i2 < this.mListData.size(); i2++) {
                JSONObject jSONObject = this.mListData.getJSONObject(i2);
                JSONArray jSONArray2 = jSONObject.getJSONArray("guige");
                for (int i4 = 0; i4 < jSONArray2.size(); i4++) {
                    JSONObject jSONObject3 = jSONArray2.getJSONObject(i4);
                    // Product id and spec gid are compared as strings, not as numbers.
                    if (jSONObject.getString("id").equals(sid) && jSONObject3.getString("gid").equals(gid)) {
                        int i5 = 0;
                        // Cart lines are keyed by gid alone. The first line with that gid supplies
                        // the old quantity and its remarks. If there is none, i is -1 and the old
                        // quantity is 0.
                        while (true) {
                            if (i5 >= this.cartList.size()) {
                                jSONArray = null;
                                i = -1;
                                doubleValue = 0.0d;
                                break;
                            }
                            JSONObject jSONObject4 = this.cartList.getJSONObject(i5);
                            if (jSONObject4.getString("gid").equals(gid)) {
                                doubleValue = jSONObject4.getDouble("num").doubleValue();
                                jSONArray = jSONObject4.getJSONArray("bz");
                                i = i5;
                                break;
                            }
                            i5++;
                        }
                        JSONObject jSONObject5 = new JSONObject();
                        jSONObject5.put("gid", Integer.valueOf(jSONObject3.getIntValue("gid")));
                        jSONObject5.put("sid", Integer.valueOf(jSONObject.getIntValue("id")));
                        String string = jSONObject.getString("name");
                        String string2 = jSONObject3.getString("name");
                        // When UIYY is 2 the uyname forms are used if non-empty, with name as the
                        // fallback.
                        if (this.UIYY == 2) {
                            if (!jSONObject.getString("uyname").equals("")) {
                                string = jSONObject.getString("uyname");
                            }
                            if (!jSONObject3.getString("uyname").equals("")) {
                                string2 = jSONObject3.getString("uyname");
                            }
                        }
                        // The remarks of an existing line move into the replacement object, so
                        // changing a quantity keeps them.
                        if (jSONArray == null) {
                            jSONArray = new JSONArray();
                        }
                        jSONObject5.put("name", string);
                        jSONObject5.put("gname", string2);
                        jSONObject5.put("jiage", jSONObject3.getDouble("jiage"));
                        jSONObject5.put("fid", jSONObject.getString("fid"));
                        jSONObject5.put("bz", jSONArray);
                        jSONObject5.put("isjizhong", Integer.valueOf(jSONObject.getIntValue("isjizhong")));
                        // For example, an old quantity of 2 becomes 3 on add and 1 on remove. A
                        // setNum of 0.35 replaces that result whatever isJia is.
                        double doubleValue2 = isJia ? doubleValue + 1.0d : doubleValue - 1.0d;
                        if (setNum >= 0.0d) {
                            doubleValue2 = setNum;
                        }
                        // The spec's num in mListData is updated before the cart, so the grid and
                        // the spec dialog show the new count. The product-level num, which the grid
                        // and the category badge read, changes by as much.
                        jSONObject.fluentPut("num", jSONObject.getDoubleValue("num") + doubleValue2 - jSONObject3.getDoubleValue("num"));
                        jSONObject3.fluentPut("num", doubleValue2);
                        // A quantity of zero or below drops the cart line instead of storing it.
                        if (doubleValue2 <= 0.0d) {
                            this.cartList.remove(i);
                            this.cAdapter.notifyDataSetChanged();
                        } else {
                            jSONObject5.put("num", Double.valueOf(doubleValue2));
                            jSONObject5.put("dabaofei", jSONObject.getDouble("dbf"));
                            jSONObject5.put("pic", jSONObject.getString("pic"));
                            // Replacing in place keeps the line's position in the cart. A gid not
                            // yet in the cart is appended at the end.
                            if (i >= 0) {
                                this.cartList.fluentSet(i, jSONObject5);
                            } else {
                                this.cartList.add(jSONObject5);
                            }
                        }
                    }
                }
                // This is a running sum of product-level num, read after this product's change,
                // over loaded products with this fid. After the loop the category badge holds the
                // full sum, and products outside the current list are not counted; a category with
                // none of its products loaded keeps its badge.
                if (jSONObject.getString("fid").equals(fid)) {
                    valueOf = Double.valueOf(valueOf.doubleValue() + jSONObject.getDoubleValue("num"));
                }
                for (int i3 = 0; i3 < this.flListData.size(); i3++) {
                    JSONObject jSONObject2 = this.flListData.getJSONObject(i3);
                    if (jSONObject2.getString("id").equals(fid) && jSONObject.getString("fid").equals(fid)) {
                        this.flListData.getJSONObject(i3).put("num", valueOf);
                    }
                }
            }
            // The grid and the category strip show the new counts.
            this.mAdapter.notifyDataSetChanged();
            this.flAdapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This is the weighing dialog. str is the display name, str2 the sid, str3 the gid, str4 the
     * fid, and str5 the price per kilogram as text.
     */
    private void showChengzhong(final String str, final String str2, final String str3, final String str4, final String str5) {
        View inflate = LayoutInflater.from(this).inflate(R.layout.diancai_chengzhong_dialog, (ViewGroup) null, false);
        final AlertDialog create = new AlertDialog.Builder(this).create();
        if (this.UIYY == 2) {
            FontManager.changeFonts((ViewGroup) inflate, this);
        }
        // Holds the weight in kilograms from the last input that parsed. It stays 0 if nothing
        // valid is typed.
        final double[] dArr = {0.0d};
        create.setView(inflate, 0, 0, 0, 0);
        Button button = (Button) inflate.findViewById(R.id.okBtn);
        Button button2 = (Button) inflate.findViewById(R.id.closeBtn);
        TextView textView = (TextView) inflate.findViewById(R.id.danjiaTV);
        TextView textView2 = (TextView) inflate.findViewById(R.id.nameTV);
        final TextView textView3 = (TextView) inflate.findViewById(R.id.kgTV);
        final EditText editText = (EditText) inflate.findViewById(R.id.keshuET);
        textView.setText(str5);
        textView2.setText(str);
        create.setCancelable(false);
        create.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                create.dismiss();
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The weight goes in as setNum, so it replaces any earlier weight for this gid. A
                // weight of 0 removes the line.
                DianCanPad.this.goAddCart(str2, str3, str4, true, dArr[0]);
                DianCanPad.this.getHeJi();
                DianCanPad.this.cAdapter.notifyDataSetChanged();
                create.dismiss();
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // input is in grams; price and quantity are per kilogram
                    double doubleValue = Double.valueOf(editable.toString()).doubleValue();
                    // For example, 350 g at 40.00 per kg gives 0.35 kg and 14.00.
                    double doubleValue2 = (Double.valueOf(str5).doubleValue() * doubleValue) / 1000.0d;
                    double d = doubleValue / 1000.0d;
                    dArr[0] = d;
                    textView3.setText(String.format(DianCanPad.this.getString(R.string.diancan_chengzhong_text), DianCanPad.this.moneyFormat.format(d), DianCanPad.this.moneyFormat.format(doubleValue2)));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        create.show();
    }

    /**
     * Edits cart line i: its quantity and its per-line remarks from mallBZList.
     */
    private void showInputNum(int i) {
        View inflate = LayoutInflater.from(this).inflate(R.layout.diancai_numinput_dialog, (ViewGroup) null, false);
        final AlertDialog create = new AlertDialog.Builder(this).create();
        if (this.UIYY == 2) {
            FontManager.changeFonts((ViewGroup) inflate, this);
        }
        // MyBeiZhuAdapter edits the cart line at cartListPosition, so this must be set before that
        // adapter is used.
        this.cartListPosition = i;
        final JSONObject jSONObject = this.cartList.getJSONObject(i);
        create.setView(inflate, 0, 0, 0, 0);
        Button button = (Button) inflate.findViewById(R.id.okBtn);
        Button button2 = (Button) inflate.findViewById(R.id.closeBtn);
        TextView textView = (TextView) inflate.findViewById(R.id.nameTV);
        final EditText editText = (EditText) inflate.findViewById(R.id.numET);
        final RecyclerView recyclerView = (RecyclerView) inflate.findViewById(R.id.listView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 3));
        JSONArray jSONArray = jSONObject.getJSONArray("bz");
        // Clears the ck flags left by the previously opened line before marking this line's
        // remarks.
        if (this.mallBZList != null) {
            for (int i2 = 0; i2 < this.mallBZList.size(); i2++) {
                this.mallBZList.getJSONObject(i2).fluentPut("ck", 0);
            }
        }
        // mark the remarks already attached to this cart item
        for (int i3 = 0; i3 < jSONArray.size(); i3++) {
            JSONObject jSONObject2 = jSONArray.getJSONObject(i3);
            for (int i4 = 0; i4 < this.mallBZList.size(); i4++) {
                JSONObject jSONObject3 = this.mallBZList.getJSONObject(i4);
                if (jSONObject3.getIntValue("id") == jSONObject2.getIntValue("id")) {
                    this.mallBZList.getJSONObject(i4).fluentPut("ck", 1);
                    break;
                }
            }
        }
        // The adapter works on mallBZList itself, so ck flags persist there until the next call
        // resets them.
        recyclerView.setAdapter(new MyBeiZhuAdapter(this.mallBZList));
        textView.setText(jSONObject.getString("name"));
        // Starts from the whole-number part of the quantity, so 2.0 shows as "2".
        final double[] dArr = {jSONObject.getIntValue("num")};
        editText.setText("" + jSONObject.getIntValue("num"));
        create.setCancelable(false);
        create.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing drops the typed quantity, but remark taps have already changed the cart
                // line.
                create.dismiss();
            }
        });
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Negative input is clamped to 0, which goAddCart treats as removing the line.
                if (dArr[0] < 0.0d) {
                    dArr[0] = 0.0d;
                }
                jSONObject.fluentPut("num", dArr[0]);
                DianCanPad.this.goAddCart(jSONObject.getString("sid"), jSONObject.getString("gid"), jSONObject.getString("fid"), true, dArr[0]);
                DianCanPad.this.getHeJi();
                DianCanPad.this.cAdapter.notifyItemChanged(i);
                create.dismiss();
            }
        });
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i5, int i6, int i7) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i5, int i6, int i7) {
            }

            @Override
            public void afterTextChanged(Editable editable) {
                try {
                    // An empty field counts as 0. Text that does not parse keeps the last value.
                    if (editable.toString().equals("")) {
                        dArr[0] = 0.0d;
                    } else {
                        dArr[0] = Double.valueOf(editable.toString()).doubleValue();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        create.show();
    }

    /**
     * Spec picker for product i. The first spec always starts selected.
     */
    private void showGuiGe(int i) {
        View inflate = LayoutInflater.from(this).inflate(R.layout.diancai_guige_dialog, (ViewGroup) null, false);
        final AlertDialog create = new AlertDialog.Builder(this).create();
        if (this.UIYY == 2) {
            FontManager.changeFonts((ViewGroup) inflate, this);
        }
        create.setView(inflate, 0, 0, 0, 0);
        RecyclerView recyclerView = (RecyclerView) inflate.findViewById(R.id.listView);
        recyclerView.setLayoutManager(new GridLayoutManager(this, 2));
        // These views live in fields because MyGuiGeAdapter updates them, so only the most
        // recently opened dialog is reachable.
        this.guigeListNumTV = (TextView) inflate.findViewById(R.id.numTV);
        TextView textView = (TextView) inflate.findViewById(R.id.nameTV);
        this.guigeListJiageTV = (TextView) inflate.findViewById(R.id.jiageTV);
        Button button = (Button) inflate.findViewById(R.id.jianBtn);
        Button button2 = (Button) inflate.findViewById(R.id.jiaBtn);
        this.guigeListNewjiaBtn = (Button) inflate.findViewById(R.id.newjiaBtn);
        this.guigeListJiajianLayout = (LinearLayout) inflate.findViewById(R.id.jiajianLayout);
        Button button3 = (Button) inflate.findViewById(R.id.button21);
        create.setCancelable(false);
        create.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        final JSONObject jSONObject = this.mListData.getJSONObject(i);
        if (this.UIYY == 2) {
            textView.setText(jSONObject.getString("uyname"));
        } else {
            textView.setText(jSONObject.getString("name"));
        }
        JSONArray jSONArray = jSONObject.getJSONArray("guige");
        String string = jSONArray.getJSONObject(0).getString("jiage");
        String string2 = jSONArray.getJSONObject(0).getString("num");
        for (int i2 = 0; i2 < jSONArray.size(); i2++) {
            if (i2 == 0) {
                jSONArray.getJSONObject(i2).fluentPut("ck", 1);
            } else {
                jSONArray.getJSONObject(i2).fluentPut("ck", 0);
            }
        }
        this.guigeListPosition = 0;
        this.guigeListJiageTV.setText(String.format(getString(R.string.dc_guige_jiage), string));
        this.guigeListNumTV.setText("" + string2);
        final MyGuiGeAdapter myGuiGeAdapter = new MyGuiGeAdapter(jSONArray);
        recyclerView.setAdapter(myGuiGeAdapter);
        button3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                create.dismiss();
            }
        });
        // Shows a single add button while the first spec's num text is "0", and the plus and minus
        // controls otherwise. MyGuiGeAdapter re-checks this for the selected row using a numeric
        // test.
        if (string2.equals("0")) {
            this.guigeListNewjiaBtn.setVisibility(0);
            this.guigeListJiajianLayout.setVisibility(8);
        } else {
            this.guigeListNewjiaBtn.setVisibility(8);
            this.guigeListJiajianLayout.setVisibility(0);
        }
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int intValue = jSONObject.getJSONArray("guige").getJSONObject(DianCanPad.this.guigeListPosition).getIntValue("num");
                // There is nothing to remove at zero.
                if (intValue <= 0) {
                    return;
                }
                DianCanPad.this.guigeListNumTV.setText("" + (intValue - 1));
                DianCanPad.this.goAddCart(jSONObject.getString("id"), jSONObject.getJSONArray("guige").getJSONObject(DianCanPad.this.guigeListPosition).getString("gid"), jSONObject.getString("fid"), false, -1.0d);
                DianCanPad.this.getHeJi();
                DianCanPad.this.cAdapter.notifyDataSetChanged();
                myGuiGeAdapter.notifyDataSetChanged();
            }
        });
        this.guigeListNewjiaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // First add from zero, so the label is set to 1 before the cart update.
                DianCanPad.this.guigeListNumTV.setText("1");
                DianCanPad.this.goAddCart(jSONObject.getString("id"), jSONObject.getJSONArray("guige").getJSONObject(DianCanPad.this.guigeListPosition).getString("gid"), jSONObject.getString("fid"), true, -1.0d);
                DianCanPad.this.cAdapter.notifyDataSetChanged();
                myGuiGeAdapter.notifyDataSetChanged();
                DianCanPad.this.getHeJi();
            }
        });
        button2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int intValue = jSONObject.getJSONArray("guige").getJSONObject(DianCanPad.this.guigeListPosition).getIntValue("num") + 1;
                DianCanPad.this.guigeListNumTV.setText("" + intValue);
                DianCanPad.this.cAdapter.notifyDataSetChanged();
                myGuiGeAdapter.notifyDataSetChanged();
                DianCanPad.this.goAddCart(jSONObject.getString("id"), jSONObject.getJSONArray("guige").getJSONObject(DianCanPad.this.guigeListPosition).getString("gid"), jSONObject.getString("fid"), true, -1.0d);
                DianCanPad.this.getHeJi();
            }
        });
        create.show();
    }

    /**
     * Sums the spec quantities, truncating after each addition. For example, 1.5 and 1.5 give
     * (int)1.5 = 1, then (int)2.5 = 2.
     */
    private Object getGuiGeAllNum(int i) {
        JSONArray jSONArray = this.mListData.getJSONObject(i).getJSONArray("guige");
        int i2 = 0;
        for (int i3 = 0; i3 < jSONArray.size(); i3++) {
            i2 = (int) (i2 + jSONArray.getJSONObject(i3).getDoubleValue("num"));
        }
        return Integer.valueOf(i2);
    }

    public void getfenlei() {
        HttpUitls httpUitls = new HttpUitls();
        httpUitls.Post(this, "go=getfenlei&type=1&laizi=pad");
        httpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void error(String str) {
                if (str.equals("permissions")) {
                    new mAlert(DianCanPad.this, DianCanPad.this.getString(R.string.not_permissions), false) {
                        @Override
                        public void onYes() {
                            DianCanPad.this.finish();
                        }
                    };
                    return;
                }
                ToastUtils.showToast(str);
            }

            @Override
            public void success(String str) {
                try {
                    JSONObject parseObject = JSON.parseObject(str);
                    // The categories are taken once: on a later resume, fresh ones would drop the
                    // badge counts and the selected category.
                    if (DianCanPad.this.flListData == null || DianCanPad.this.flListData.isEmpty()) {
                        DianCanPad.this.flListData = parseObject.getJSONArray("fenlei");
                    }
                    DianCanPad.this.beizhuList = parseObject.getJSONArray("beizhu");
                    // A response without bzmall leaves an empty list rather than null, so the
                    // remark adapter can still be built.
                    DianCanPad.this.mallBZList = parseObject.getJSONArray("bzmall") == null ? new JSONArray() : parseObject.getJSONArray("bzmall");
                    DianCanPad.this.flAdapter.notifyDataSetChanged();
                    // Products are loaded only after the categories, and also when the category
                    // response fails to parse.
                    DianCanPad.this.getData();
                } catch (Exception e) {
                    DianCanPad.this.getData();
                    e.printStackTrace();
                    ToastUtils.showToast(DianCanPad.this.getString(R.string.error));
                }
            }
        });
    }

    /**
     * Selects category i alone through ck, then reloads products from page 0 for it.
     */
    public void setFenLei(int i) {
        for (int i2 = 0; i2 < this.flListData.size(); i2++) {
            this.flListData.getJSONObject(i2).fluentPut("ck", false);
        }
        JSONObject jSONObject = this.flListData.getJSONObject(i);
        this.flListData.getJSONObject(i).fluentPut("ck", true);
        this.flAdapter.notifyDataSetChanged();
        this.fenleiID = "" + jSONObject.getInteger("id");
        this.flIndex = i;
        this.page = 0;
        getData();
    }

    /**
     * Product grid over mListData.
     */
    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder> {
        private static final int TYPE_FOOT = 1;
        private static final int TYPE_NORMAL = 0;

        MyAdapter() {
        }

        @Override
        public int getItemViewType(int i) {
            return i >= DianCanPad.this.mListData.size() ? 1 : 0;
        }

        @Override
        public int getItemCount() {
            if (DianCanPad.this.mListData == null || DianCanPad.this.mListData.size() <= 0) {
                return 0;
            }
            return DianCanPad.this.mListData.size();
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            if (i == 1) {
                return new MyViewHolder(LayoutInflater.from(DianCanPad.this).inflate(R.layout.load_more, viewGroup, false));
            }
            return new MyViewHolder(LayoutInflater.from(DianCanPad.this).inflate(R.layout.diancan_pad_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder myViewHolder, final int i) {
            if (DianCanPad.this.UIYY == 2) {
                FontManager.changeFonts((ViewGroup) myViewHolder.itemView, DianCanPad.this);
            }
            if (myViewHolder.getItemViewType() != 0) {
                return;
            }
            final JSONObject jSONObject = DianCanPad.this.mListData.getJSONObject(i);
            final String string = DianCanPad.this.UIYY == 2 ? jSONObject.getString("uyname") : jSONObject.getString("name");
            myViewHolder.nameTV.setText(string);
            final Double valueOf = Double.valueOf(jSONObject.getDoubleValue("num"));
            final int intValue = jSONObject.getIntValue("isjizhong");
            final JSONArray jSONArray = jSONObject.getJSONArray("guige");
            // num is a Double, so counts show as "1.0".
            myViewHolder.numTV.setText("" + valueOf);
            myViewHolder.jiageTV.setText("￥" + jSONArray.getJSONObject(0).getString("jiage"));
            if (jSONObject.getString("info").equals("")) {
                myViewHolder.infoTV.setVisibility(8);
            } else {
                myViewHolder.infoTV.setText(jSONObject.getString("info"));
                myViewHolder.infoTV.setVisibility(0);
            }
            // A non-zero ynum adds an extra line. When something is also selected, it shows ynum
            // and ynum + num, for example 2 and 3.0 when num is 1.
            if (jSONObject.getDoubleValue("ynum") == 0.0d) {
                myViewHolder.yuanlaiTV.setVisibility(8);
            } else {
                if (valueOf.doubleValue() > 0.0d) {
                    myViewHolder.yuanlaiTV.setText(String.format(DianCanPad.this.getString(R.string.dc_yixuan_text2), jSONObject.getString("ynum"), Double.valueOf(valueOf.doubleValue() + jSONObject.getDoubleValue("ynum"))));
                } else {
                    myViewHolder.yuanlaiTV.setText(String.format(DianCanPad.this.getString(R.string.dc_yixuan_text), jSONObject.getString("ynum")));
                }
                myViewHolder.yuanlaiTV.setVisibility(0);
            }
            myViewHolder.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    JSONObject jSONObject2 = jSONArray.getJSONObject(0);
                    // On tap, weighed products (isjizhong 1) open the weighing dialog for their
                    // first spec. Single-spec products add one unit directly, and the rest open
                    // the spec picker.
                    if (intValue == 1) {
                        DianCanPad.this.showChengzhong(string, jSONObject.getString("id"), jSONObject2.getString("gid"), jSONObject.getString("fid"), jSONObject2.getString("jiage"));
                    } else if (jSONArray.size() == 1) {
                        DianCanPad.this.goAddCart(jSONObject.getString("id"), jSONObject2.getString("gid"), jSONObject.getString("fid"), true, -1.0d);
                        DianCanPad.this.getHeJi();
                    } else {
                        DianCanPad.this.showGuiGe(i);
                    }
                    DianCanPad.this.cAdapter.notifyDataSetChanged();
                }
            });
            DianCanPad.this.imageLoader.displayImage(jSONObject.getString("pic"), myViewHolder.image);
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            private LinearLayout mLayout;
            public TextView yuanlaiTV;
            public ImageView image = null;
            public TextView nameTV = null;
            public TextView numTV = null;
            public TextView jiageTV = null;
            public TextView infoTV = null;

            public MyViewHolder(View view) {
                super(view);
                this.image = (ImageView) view.findViewById(R.id.picIMG);
                this.nameTV = (TextView) view.findViewById(R.id.nameTV);
                this.numTV = (TextView) view.findViewById(R.id.numTV);
                this.jiageTV = (TextView) view.findViewById(R.id.jiageTV);
                this.infoTV = (TextView) view.findViewById(R.id.infoTV);
                this.yuanlaiTV = (TextView) view.findViewById(R.id.yuanlaiTV);
                this.mLayout = (LinearLayout) view.findViewById(R.id.mLayout);
            }
        }
    }

    /**
     * Category strip over flListData. The badge is hidden at 0, and the selected category (ck) is
     * drawn white with dark text.
     */
    class fenleiAdapter extends RecyclerView.Adapter<fenleiAdapter.fenleiViewHolder> {
        fenleiAdapter() {
        }

        @Override
        public int getItemCount() {
            if (DianCanPad.this.flListData == null) {
                return 0;
            }
            return DianCanPad.this.flListData.size();
        }

        @Override
        public fenleiViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new fenleiViewHolder(LayoutInflater.from(DianCanPad.this).inflate(R.layout.diancan_pad_fenlei_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(fenleiViewHolder fenleiviewholder, final int i) {
            JSONObject jSONObject = DianCanPad.this.flListData.getJSONObject(i);
            if (DianCanPad.this.UIYY == 2) {
                FontManager.changeFonts((ViewGroup) fenleiviewholder.itemView, DianCanPad.this);
                fenleiviewholder.nameTV.setText(jSONObject.getString("uyname"));
            } else {
                fenleiviewholder.nameTV.setText(jSONObject.getString("name"));
            }
            Double valueOf = Double.valueOf(jSONObject.getDoubleValue("num"));
            if (valueOf.doubleValue() == 0.0d) {
                fenleiviewholder.numTV.setVisibility(8);
            } else {
                fenleiviewholder.numTV.setText("" + valueOf);
                fenleiviewholder.numTV.setVisibility(0);
            }
            if (jSONObject.getBoolean("ck")) {
                fenleiviewholder.mLayout.setBackgroundColor(-1);
                fenleiviewholder.nameTV.setTextColor(-13421773);
            } else {
                fenleiviewholder.mLayout.setBackgroundColor(-16734101);
                fenleiviewholder.nameTV.setTextColor(-1);
            }
            fenleiviewholder.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DianCanPad.this.setFenLei(i);
                }
            });
        }

        class fenleiViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout mLayout;
            public TextView nameTV;
            public TextView numTV;

            public fenleiViewHolder(View view) {
                super(view);
                this.nameTV = (TextView) view.findViewById(R.id.nameTV);
                this.numTV = (TextView) view.findViewById(R.id.numTV);
                this.mLayout = (LinearLayout) view.findViewById(R.id.mLayout);
            }
        }
    }

    /**
     * Cart lines over cartList. The click handlers keep the position from bind time.
     */
    class cartAdapter extends RecyclerView.Adapter<cartAdapter.cartViewHolder> {
        cartAdapter() {
        }

        @Override
        public int getItemCount() {
            if (DianCanPad.this.cartList == null) {
                return 0;
            }
            return DianCanPad.this.cartList.size();
        }

        @Override
        public cartViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new cartViewHolder(LayoutInflater.from(DianCanPad.this).inflate(R.layout.diancan_pad_cart_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(cartViewHolder cartviewholder, final int i) {
            final JSONObject jSONObject = DianCanPad.this.cartList.getJSONObject(i);
            if (DianCanPad.this.UIYY == 2) {
                FontManager.changeFonts((ViewGroup) cartviewholder.itemView, DianCanPad.this);
            }
            cartviewholder.nameTV.setText(jSONObject.getString("name"));
            cartviewholder.gnameTV.setText(jSONObject.getString("gname"));
            final int intValue = jSONObject.getIntValue("isjizhong");
            // The count shows whole units only. Weighed lines show kilograms with two decimals
            // instead of the plus and minus buttons.
            cartviewholder.numTV.setText("" + jSONObject.getIntValue("num"));
            cartviewholder.jiageTV.setText("￥" + jSONObject.getString("jiage"));
            if (intValue == 1) {
                Double valueOf = Double.valueOf(jSONObject.getDoubleValue("num"));
                cartviewholder.btnlayout.setVisibility(8);
                cartviewholder.kgTV.setVisibility(0);
                cartviewholder.kgTV.setText(DianCanPad.this.moneyFormat.format(valueOf) + "Kg");
            } else {
                cartviewholder.btnlayout.setVisibility(0);
                cartviewholder.kgTV.setVisibility(8);
            }
            cartviewholder.jianBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DianCanPad.this.goAddCart(jSONObject.getString("sid"), jSONObject.getString("gid"), jSONObject.getString("fid"), false, -1.0d);
                    DianCanPad.this.getHeJi();
                    DianCanPad.this.cAdapter.notifyItemChanged(i);
                }
            });
            cartviewholder.jiaBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    DianCanPad.this.goAddCart(jSONObject.getString("sid"), jSONObject.getString("gid"), jSONObject.getString("fid"), true, -1.0d);
                    DianCanPad.this.getHeJi();
                    DianCanPad.this.cAdapter.notifyItemChanged(i);
                }
            });
            cartviewholder.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Weighed lines reopen the weighing dialog with the line's jiage as the per-kg
                    // price. Other lines open the quantity editor.
                    if (intValue == 1) {
                        DianCanPad.this.showChengzhong(jSONObject.getString("name"), jSONObject.getString("sid"), jSONObject.getString("gid"), jSONObject.getString("fid"), jSONObject.getString("jiage"));
                    } else {
                        DianCanPad.this.showInputNum(i);
                    }
                }
            });
        }

        class cartViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout btnlayout;
            public Button jiaBtn;
            public TextView jiageTV;
            public Button jianBtn;
            public TextView kgTV;
            public LinearLayout mLayout;
            public TextView nameTV = null;
            public TextView gnameTV = null;
            public TextView numTV = null;
            public Button newJiaBtn = null;

            public cartViewHolder(View view) {
                super(view);
                this.nameTV = (TextView) view.findViewById(R.id.nameTV);
                this.gnameTV = (TextView) view.findViewById(R.id.gnameTV);
                this.numTV = (TextView) view.findViewById(R.id.numTV);
                this.kgTV = (TextView) view.findViewById(R.id.kgTV);
                this.jiageTV = (TextView) view.findViewById(R.id.jiageTV);
                this.jiaBtn = (Button) view.findViewById(R.id.jiaBtn);
                this.jianBtn = (Button) view.findViewById(R.id.jianBtn);
                this.btnlayout = (LinearLayout) view.findViewById(R.id.jiajianLayout);
                this.mLayout = (LinearLayout) view.findViewById(R.id.mLayout);
            }
        }
    }

    /**
     * Specs of one product. gList is that product's guige array in mListData, so num and ck
     * changes also reach the grid.
     */
    class MyGuiGeAdapter extends RecyclerView.Adapter<MyGuiGeAdapter.MyViewHolder> {
        private JSONArray gList;

        public MyGuiGeAdapter(JSONArray jSONArray) {
            this.gList = jSONArray;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new MyViewHolder(LayoutInflater.from(DianCanPad.this).inflate(R.layout.diancan_item_guige_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder myViewHolder, final int i) {
            final JSONObject jSONObject = this.gList.getJSONObject(i);
            if (DianCanPad.this.UIYY == 2) {
                FontManager.changeFonts((ViewGroup) myViewHolder.itemView, DianCanPad.this);
            }
            // A non-zero quantity is appended in full-width brackets, for example "name（2.0）".
            if (jSONObject.getDoubleValue("num") == 0.0d) {
                if (DianCanPad.this.UIYY == 2) {
                    myViewHolder.nameTV.setText(jSONObject.getString("uyname"));
                } else {
                    myViewHolder.nameTV.setText(jSONObject.getString("name"));
                }
            } else if (DianCanPad.this.UIYY == 2) {
                myViewHolder.nameTV.setText(jSONObject.getString("uyname") + "（" + jSONObject.getDoubleValue("num") + "）");
            } else {
                myViewHolder.nameTV.setText(jSONObject.getString("name") + "（" + jSONObject.getDoubleValue("num") + "）");
            }
            if (jSONObject.getDoubleValue("ylnum") > 0.0d) {
                myViewHolder.yuanlaiTV.setVisibility(0);
                if (jSONObject.getDoubleValue("num") > 0.0d) {
                    myViewHolder.yuanlaiTV.setText(String.format(DianCanPad.this.getString(R.string.dc_yixuan_text2), jSONObject.getString("ylnum"), Double.valueOf(jSONObject.getDoubleValue("ylnum") + jSONObject.getDoubleValue("num"))));
                } else {
                    myViewHolder.yuanlaiTV.setText(String.format(DianCanPad.this.getString(R.string.dc_yixuan_text), jSONObject.getString("ylnum")));
                }
            } else {
                myViewHolder.yuanlaiTV.setVisibility(8);
            }
            if (jSONObject.getDoubleValue("ck") == 1.0d) {
                myViewHolder.mLayout.setBackgroundResource(R.drawable.guige_border_shape);
            } else {
                myViewHolder.mLayout.setBackgroundResource(R.drawable.border_shape);
            }
            // Only the selected row decides whether the dialog shows the add button or the plus
            // and minus controls.
            if (i == DianCanPad.this.guigeListPosition) {
                if (jSONObject.getDoubleValue("num") == 0.0d) {
                    DianCanPad.this.guigeListNewjiaBtn.setVisibility(0);
                    DianCanPad.this.guigeListJiajianLayout.setVisibility(8);
                } else {
                    DianCanPad.this.guigeListNewjiaBtn.setVisibility(8);
                    DianCanPad.this.guigeListJiajianLayout.setVisibility(0);
                }
            }
            myViewHolder.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Selecting a spec clears every ck, marks this row, updates the shared price
                    // and count labels, and moves guigeListPosition.
                    for (int i2 = 0; i2 < MyGuiGeAdapter.this.gList.size(); i2++) {
                        MyGuiGeAdapter.this.gList.getJSONObject(i2).fluentPut("ck", 0);
                    }
                    MyGuiGeAdapter.this.gList.getJSONObject(i).fluentPut("ck", 1);
                    DianCanPad.this.guigeListJiageTV.setText(String.format(DianCanPad.this.getString(R.string.dc_jiage), jSONObject.getString("jiage")));
                    DianCanPad.this.guigeListJiageTV.setTag(jSONObject.getString("jiage"));
                    DianCanPad.this.guigeListNumTV.setText("" + jSONObject.getDoubleValue("num"));
                    DianCanPad.this.guigeListPosition = i;
                    MyGuiGeAdapter.this.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return this.gList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout mLayout;
            public TextView nameTV;
            public TextView yuanlaiTV;

            public MyViewHolder(View view) {
                super(view);
                this.yuanlaiTV = (TextView) view.findViewById(R.id.yuanlaiTV);
                this.nameTV = (TextView) view.findViewById(R.id.nameTV);
                this.mLayout = (LinearLayout) view.findViewById(R.id.mLayout);
            }
        }
    }

    /**
     * Per-line remark chips over mallBZList. A ck of 1 means the remark is attached to the cart
     * line at cartListPosition.
     */
    class MyBeiZhuAdapter extends RecyclerView.Adapter<MyBeiZhuAdapter.MyViewHolder> {
        private JSONArray bList;

        public MyBeiZhuAdapter(JSONArray jSONArray) {
            this.bList = jSONArray;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new MyViewHolder(LayoutInflater.from(DianCanPad.this).inflate(R.layout.diancan_item_guige_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder myViewHolder, final int i) {
            final JSONObject jSONObject = this.bList.getJSONObject(i);
            if (DianCanPad.this.UIYY == 2) {
                FontManager.changeFonts((ViewGroup) myViewHolder.itemView, DianCanPad.this);
            }
            if (DianCanPad.this.UIYY == 2) {
                myViewHolder.nameTV.setText(jSONObject.getString("uyname"));
            } else {
                myViewHolder.nameTV.setText(jSONObject.getString("name"));
            }
            myViewHolder.yuanlaiTV.setVisibility(8);
            if (jSONObject.getIntValue("ck") == 1) {
                myViewHolder.mLayout.setBackgroundResource(R.drawable.guige_border_shape);
            } else {
                myViewHolder.mLayout.setBackgroundResource(R.drawable.border_shape);
            }
            myViewHolder.mLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Changes the bz array of that cart line in place, without waiting for the
                    // dialog's OK.
                    JSONObject jSONObject2 = DianCanPad.this.cartList.getJSONObject(DianCanPad.this.cartListPosition);
                    JSONArray jSONArray = jSONObject2.getJSONArray("bz");
                    int size = jSONArray.size();
                    if (MyBeiZhuAdapter.this.bList.getJSONObject(i).getIntValue("ck") != 1) {
                        // at most two remarks per cart item
                        if (size >= 2) {
                            ToastUtils.showToast(DianCanPad.this.getString(R.string.order_beizhu_duole));
                            return;
                        }
                        MyBeiZhuAdapter.this.bList.getJSONObject(i).fluentPut("ck", 1);
                        JSONObject jSONObject3 = new JSONObject();
                        jSONObject3.put("id", Integer.valueOf(MyBeiZhuAdapter.this.bList.getJSONObject(i).getIntValue("id")));
                        jSONArray.add(jSONObject3);
                    } else {
                        MyBeiZhuAdapter.this.bList.getJSONObject(i).fluentPut("ck", 0);
                        // Removal matches by map equality, so it relies on entries stored as {id:
                        // Integer} by the add branch above.
                        JSONObject jSONObject4 = new JSONObject();
                        jSONObject4.put("id", Integer.valueOf(MyBeiZhuAdapter.this.bList.getJSONObject(i).getIntValue("id")));
                        jSONArray.remove(jSONObject4);
                    }
                    jSONObject2.fluentPut("bz", jSONArray);
                    MyBeiZhuAdapter.this.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int getItemCount() {
            return this.bList.size();
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            public LinearLayout mLayout;
            public TextView nameTV;
            public TextView yuanlaiTV;

            public MyViewHolder(View view) {
                super(view);
                this.yuanlaiTV = (TextView) view.findViewById(R.id.yuanlaiTV);
                this.nameTV = (TextView) view.findViewById(R.id.nameTV);
                this.mLayout = (LinearLayout) view.findViewById(R.id.mLayout);
            }
        }
    }
}
