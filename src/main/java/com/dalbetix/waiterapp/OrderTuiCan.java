/*
 * Shows an order's items so that their quantities can be lowered, then posts the lowered
 * quantities to the server. getInfo loads the order by OrderID on every resume and on
 * pull-to-refresh, replacing mListData and both total labels. The adapter's plus and minus buttons
 * change each row's newnum inside mListData and call setJinE to recompute NewOrderJinE. goSave and
 * goSavePrint collect the rows whose newnum is below num, ask for confirmation, and pass the list
 * to goSave_, which differs only in the print flag it sends and the broadcast it sends on success.
 */
package com.dalbetix.waiterapp;

import android.app.Activity;
import android.content.Intent;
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
import com.nostra13.universalimageloader.core.ImageLoader;

import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Objects;

/**
 * The screen needs an orderID string extra and the "tuican" check from MyUtils.checkQX; otherwise
 * it finishes during onCreate.
 */
public class OrderTuiCan extends Activity {

    private ImageLoader imageLoader;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Rows from the server's "list" array. Each row is read for num, newnum, jine, heji, id,
     * isjizhong, pic and the name fields; only newnum is written locally.
     */
    private JSONArray mListData;
    private JSONObject infoJson;
    private MyAdapter mAdapter;
    /**
     * Filled by goPrintHouChu2 and read by getPrint; it starts as an empty object, so getPrint
     * finds no "list" there until a fetch has succeeded.
     */
    private JSONObject printJsonData;
    /**
     * Language code returned by MyUtils.setLanguage; the value 2 switches fonts and makes rows
     * prefer the uy-prefixed names.
     */
    private Integer OrderState;

    /**
     * Totals: OrderJinE keeps the yingfu value loaded from the server, while NewOrderJinE starts
     * from it and is then replaced by setJinE after every button press.
     */
    private String OrderID;
    private Double OrderJinE;
    private TextView yuanlaiTV, xianzaiTV;
    private Double NewOrderJinE;
    private int UIYY;
    private LinearLayout btnLayout;
    private RecyclerView listView;
    private DecimalFormat moneyFormat , mFormat;
    private Double orderYingFu;
    private Double orderYiFu;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Lays content under a transparent status bar; on API 30 and above the navigation bar is
        // also hidden further down.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

        getWindow().setStatusBarColor(Color.TRANSPARENT);

        //检查权限
        if( MyUtils.checkQX(this,"tuican") )
        {
            ToastUtils.showToast(getString(R.string.not_permissions));
            finish();
            return;
        }

        // The extra is checked three ways (no extras, missing key, empty string) so that OrderID,
        // read later without checks, is never null or empty when it is put into request strings.
        if( getIntent().getExtras() == null || getIntent().getExtras().getString("orderID") == null || getIntent().getExtras().getString("orderID").equals("") )
        {
            ToastUtils.showToast(getString(R.string.data_err));
            finish();
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);
            Objects.requireNonNull(getWindow().getInsetsController()).hide(WindowInsets.Type.navigationBars());
        }

        //获取当前语言
        UIYY = MyUtils.setLanguage(this);

        // The language is read before the layout is inflated, and the fonts are changed
        // afterwards, because changeFonts walks the decor view's children, which exist only after
        // setContentView.
        setContentView(R.layout.order_tuican);

        if(UIYY== 2)
            FontManager.changeFonts((ViewGroup) getWindow().getDecorView(),this);

        OrderID = getIntent().getExtras().getString("orderID");
        btnLayout = findViewById(R.id.btnLayout);
        moneyFormat = new DecimalFormat("0.00");

        // The image loader must be initialised before the adapter can bind a row, since
        // onBindViewHolder calls displayImage on this instance.
        ImageLoader.getInstance().init( MyConfig.setImageLoader(this) );
        imageLoader = ImageLoader.getInstance();

        mFormat  = new DecimalFormat("0.00");

        listView = findViewById(R.id.listView);
        listView.setLayoutManager(new LinearLayoutManager(this));
        mListData = new JSONArray();
        printJsonData = new JSONObject();
        mAdapter = new MyAdapter();
        listView.setAdapter(mAdapter);

        yuanlaiTV = findViewById(R.id.yuanlaiTV);
        xianzaiTV = findViewById(R.id.xianzaiTV);

        // Zero until getInfo succeeds; while it is still zero, goSave and goSavePrint stop with
        // the all-items message.
        NewOrderJinE = 0.00;
        OrderJinE = 0.00;


        //-----下拉刷新支持------------------------------------------
        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#4DB6AC"));
        // A pull reloads the whole order, which replaces mListData, so any plus or minus changes
        // not yet saved are lost.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener(){
            @Override
            public void onRefresh(){
                getInfo();
            }
        });


    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Reloading here, and not in onCreate, also refreshes the order each time the user comes
        // back to this screen.
        getInfo();
    }

    public void goFanhui(View view)
    {
        finish();
    }


    //获取订单相关信息
    protected void getInfo()
    {

        HttpUitls order = new HttpUitls();
        // Posts the request; the listener is attached after Post, so HttpUitls must deliver the
        // result asynchronously for success or error to be called.
        order.Post(this,"go=getorderinfo&type=tuican&orderid="+OrderID);
        order.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String result) {

                try {

                    // Stops the spinner whether the load came from a pull or from onResume.
                    if( swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()  )
                    {
                        swipeRefreshLayout.setRefreshing(false);
                    }


                    Log.e("order show",  "=="+result);
                    infoJson = JSON.parseObject(result);

                    // A state of "0" means the order could not be shown: the main screen is told
                    // through sendRadio to refresh table states, and this screen closes. A missing
                    // state makes getString return null, and the NullPointerException from equals
                    // falls into the catch below, which shows the generic error toast.
                    if( infoJson.getString("state").equals("0") )
                    {
                        ToastUtils.showToast(getString(R.string.not_data));
                        sendRadio();
                        finish();
                        return;
                    }



                    // Both totals start equal to yingfu, so the current label matches the original
                    // until a quantity is changed.
                    OrderJinE = infoJson.getDouble("yingfu");
                    NewOrderJinE = infoJson.getDouble("yingfu");
                    OrderState = infoJson.getInteger("state");
                    orderYingFu = infoJson.getDouble("yingfu");
                    orderYiFu = infoJson.getDouble("yifu");


                    yuanlaiTV.setText(moneyFormat.format(OrderJinE));
                    xianzaiTV.setText(moneyFormat.format(OrderJinE));

                    // The list is replaced as a whole, and notifyDataSetChanged rebinds every row
                    // so each one reads its newnum from the fresh data.
                    mListData = infoJson.getJSONArray("list");
                    mAdapter.notifyDataSetChanged();

                } catch (Exception e) {
                    ToastUtils.showToast(getString(R.string.error));
                    e.printStackTrace();
                }
            }

            @Override
            public void error(String err) {

                //隐藏正在刷新的进度条
                if( swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()  )
                {
                    swipeRefreshLayout.setRefreshing(false);
                }

                // A "permissions" error opens a one-button alert whose confirm closes the screen;
                // other errors only show a toast and the screen stays open.
                if(err.equals("permissions") )
                {
                    String msg = getString(R.string.not_permissions);
                    new mAlert(OrderTuiCan.this,msg,false) {
                        @Override
                        public void onYes() {
                            finish();
                        }
                    };

                    return;
                }

                Toast.makeText(OrderTuiCan.this, err, Toast.LENGTH_SHORT).show();
            }
        });
    }

    //发送广播更新主界面餐桌状态
    private void sendRadio()
    {
        // Broadcast with the action "NewCZState" and no extras; it goes to any registered
        // receiver.
        Intent intent =new Intent();
        intent.setAction("NewCZState");
        sendBroadcast(intent);
    }

    public void goSavePrint(View view)
    {
        // A recomputed total of zero, for example when every row's newnum has been reduced to 0,
        // blocks the save with the all-items message.
        if( NewOrderJinE == 0 )
        {
            ToastUtils.showToast(getString(R.string.order_tuican_all_tishi));
            return;
        }

        SharedPreferences sp = this.getSharedPreferences("APPInfo", MODE_MULTI_PROCESS);
        // Defaults to true when the key is missing. When it is false a warning toast is shown, but
        // the method does not return, so the save still goes ahead.
        boolean PrintServerState = sp.getBoolean("PrintServerState",true);
        if( !PrintServerState )
        {
            ToastUtils.showToast(getString(R.string.setting_print_testErr));
        }

        JSONArray list = new JSONArray();
        // Only rows whose newnum is now below num are sent, each as an id plus its new quantity.
        // Example: rows {id 5, num 3, newnum 1} and {id 6, num 2, newnum 2} produce
        // [{id:5,num:1.0}].
        for (int i = 0; i < mListData.size(); i++) {

            JSONObject jsonObject = mListData.getJSONObject(i);
            int id = jsonObject.getIntValue("id");
            Double num = jsonObject.getDoubleValue("num");
            Double newnum = jsonObject.getDoubleValue("newnum");

            //退菜数量更改了才有效
            if( num > newnum )
            {
                JSONObject item = new JSONObject();
                item.put("id",id);
                item.put("num",newnum);
                list.add(item);
            }
        }



        // With nothing reduced there is no request to send, so the unchanged message is shown and
        // no confirmation dialog appears.
        if( list.size() == 0 )
        {
            ToastUtils.showToast(getString(R.string.order_tuican_meibian));
            return;
        }

        // The request is sent only when the user confirms; true asks the server to print and sends
        // ORDERPOSTOK on success.
        new mAlert(this, getString(R.string.order_tuican_save_tishi), true) {
            @Override
            public void onYes() {
                goSave_(list,true);
            }
        };



    }


    public void goSave(View view)
    {

        // Same checks and list building as goSavePrint, but without the print server check, and
        // the request is sent with print=0.
        if( NewOrderJinE == 0 )
        {
            ToastUtils.showToast(getString(R.string.order_tuican_all_tishi));
            return;
        }

        JSONArray list = new JSONArray();
        for (int i = 0; i < mListData.size(); i++) {

            JSONObject jsonObject = mListData.getJSONObject(i);
            int id = jsonObject.getIntValue("id");
            Double num = jsonObject.getDoubleValue("num");
            Double newnum = jsonObject.getDoubleValue("newnum");

            //退菜数量更改了才有效
            if( num > newnum )
            {
                JSONObject item = new JSONObject();
                item.put("id",id);
                item.put("num",newnum);
                list.add(item);
            }
        }



        if( list.size() == 0 )
        {
            ToastUtils.showToast(getString(R.string.order_tuican_meibian));
            return;
        }


        new mAlert(this, getString(R.string.order_tuican_save_tishi), true) {
            @Override
            public void onYes() {
                goSave_(list,false);
            }
        };

    }


    private void goSave_(JSONArray list,boolean isprint)
    {
        HttpUitls order = new HttpUitls();
        // The list is sent as URL-encoded JSON text inside a form-style body; the print flag is
        // sent as "1" or "0".
        String data = "go=orderTuiCai&orderid="+OrderID+ "&list="+ URLEncoder.encode(list.toJSONString()) + "&print="+ (isprint?"1":"0");
        order.Post(this,data);
        order.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String result) {

                Log.e("Main",  data+"=="+result);

                JSONObject json = null;
                try {
                    json = JSON.parseObject(result);
                    int state = json.getIntValue("state");

                    // Only state 2 counts as success. In that case the screen closes, and for a
                    // print save it first sends the ORDERPOSTOK broadcast. For any other state the
                    // server's "text" is toasted and the screen stays open so the user can retry.
                    if( state == 2 )
                    {

                        if(isprint)
                        {

                            Intent intent =new Intent();
                            intent.setAction("ORDERPOSTOK");
                            OrderTuiCan.this.sendBroadcast(intent);

                        }

                        ToastUtils.showToast(getString(R.string.save_ok));

                        finish();
                    }else {
                        ToastUtils.showToast(json.getString("text"));
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void error(String err) {

                if(err.equals("permissions") )
                {
                    String msg = getString(R.string.not_permissions);
                    new mAlert(OrderTuiCan.this,msg,false) {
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


    //获取退菜后的打印数据
    private void goPrintHouChu2()
    {

        HttpUitls order = new HttpUitls();
        // Fetches the order's print data with type houtang and stores the parsed object in
        // printJsonData for getPrint.
        order.Post(OrderTuiCan.this,"go=getorderprintinfo&orderid="+OrderID+"&type=houtang");
        order.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String result) {
                try {
                    JSONObject json = JSON.parseObject(result);
                    Log.d("OrderShow","PrintHouChu="+json);
                    printJsonData = json;
                } catch (Exception e) {
                }
            }

            @Override
            public void error(String err) {
                ToastUtils.showToast(err);
            }
        });
    }

    //按退菜列表生成打印数据
    private void getPrint(JSONArray sub)
    {
        try {

            //原始订单信息
            JSONArray yList = printJsonData.getJSONArray("list");

           //现在订单信息
            JSONArray newList = new JSONArray();

            for (int i = 0; i < yList.size(); i++) {
                JSONObject jsonObject = yList.getJSONObject(i);

                //原始id
                int yid = jsonObject.getIntValue("id");

                for (int j = 0; j < sub.size(); j++) {
                    JSONObject xjsonObject = sub.getJSONObject(j);

                    if( yid == xjsonObject.getIntValue("id") )
                    {
                        JSONObject newobj = new JSONObject();

                        //老订单数量
                        Double yynum = jsonObject.getDoubleValue("num");

                        // getDoubleValue returns 0 for a missing num, so jian equals the original
                        // quantity when sub gives no number.
                        Double jianshu = yynum - xjsonObject.getDoubleValue("num");

                        newobj.put("id",yid);

                        //本次数量
                        newobj.put("num",xjsonObject.getString("num"));

                        //原始数量
                        newobj.put("ynum",jsonObject.getString("num"));

                        newobj.put("name",jsonObject.getString("name"));
                        newobj.put("uyname",jsonObject.getString("uyname"));

                        newobj.put("gname",jsonObject.getString("gname"));
                        newobj.put("uygname",jsonObject.getString("uygname"));

                        //减少的数量
                        newobj.put("jian",jianshu);

                        newobj.put("adrs",jsonObject.getString("adrs"));

                        newobj.put("ptype",jsonObject.getString("ptype"));
                        newobj.put("ztype",jsonObject.getString("ztype"));

                        newList.add(newobj);
                        break;
                    }
                }
            }


            JSONObject newobj = new JSONObject();
            newobj.fluentPut("bianhao",printJsonData.getString("bianhao"));
            newobj.fluentPut("czname",printJsonData.getString("czname"));
            newobj.fluentPut("fwyname",printJsonData.getString("fwyname"));
            newobj.fluentPut("addtime",printJsonData.getString("addtime"));
            newobj.fluentPut("orderid",printJsonData.getString("orderid"));
            // Concatenating with an empty string turns a missing isdabao into the text "null"
            // rather than null.
            newobj.fluentPut("dabao",""+printJsonData.getString("isdabao"));
            newobj.fluentPut("list",newList);

            Log.d("OrderTuiCan","PrintHouChu="+newList);
            Log.d("OrderTuiCan","newobj="+newobj);

        }catch (Exception e)
        {

        }


    }


    /**
     * Recomputes the current total as the sum of each row's jine times its newnum. Example: jine
     * 12.5 × newnum 2 plus jine 8 × newnum 0 gives 25.00. The loop does not use the server's heji
     * field.
     */
    private void setJinE()
    {
        Double jine = 0.00;
        for (int i = 0; i < mListData.size(); i++) {

            final JSONObject jsonObject = mListData.getJSONObject(i);
            Double danjia = jsonObject.getDoubleValue("jine");

            Double newnum = jsonObject.getDoubleValue("newnum");
            jine = jine + ( danjia* newnum );

        }

        NewOrderJinE = jine;
        xianzaiTV.setText(moneyFormat.format(jine));

    }

    class MyAdapter extends RecyclerView.Adapter<MyAdapter.MyViewHolder>
    {

        @Override
        public int getItemCount() {
            // Returns 0 for an empty list, as getInfo may replace mListData with whatever the
            // server's "list" key holds.
            if( mListData != null &&  mListData.size() > 0  )
            {
                return mListData.size();
            }else {
                return 0;
            }
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new MyViewHolder(LayoutInflater.from(OrderTuiCan.this).inflate(R.layout.order_tuican_list_item, parent, false));
        }


        @Override
        public void onBindViewHolder(final MyViewHolder holder, final int position) {
            final JSONObject bean = mListData.getJSONObject(position);
            final Double num = bean.getDoubleValue("num");
            // A one-element array gives the click listeners below a value they can change; it is a
            // copy taken at bind time, so each change is also written back to mListData to survive
            // the rebind caused by notifyItemChanged.
            final Double[] newnum = {1.00};
            newnum[0] = bean.getDoubleValue("newnum");

            String gname = bean.getString("gname");
            String name = bean.getString("name");

            if(UIYY== 2)
            {
                // In language 2 the uy-prefixed names are shown unless they are empty strings, in
                // which case the default names are used.
                gname = bean.getString("uygname").equals("") ? bean.getString("gname") : bean.getString("uygname");
                name = bean.getString("uyname").equals("") ? bean.getString("name") : bean.getString("uyname");
                FontManager.changeFonts((ViewGroup) holder.itemView,OrderTuiCan.this);
            }



            holder.gname.setText(gname);
            holder.name.setText(name);
            holder.num.setText("x" + bean.getString("num") );
            holder.newnumTV.setText(bean.getString("newnum"));
            // heji is shown exactly as the server sent it and is not recomputed when newnum
            // changes; only the current total label follows the buttons.
            holder.heji.setText( "￥"+bean.getString("heji") );


            //加数量
            holder.jiaBtn.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v) {

                    // newnum can never rise above the ordered num: for example, with num 3 and
                    // newnum 3 the press is refused with a toast.
                    if( newnum[0] >= num )
                    {
                        ToastUtils.showToast(getString(R.string.order_tuican_dayu));
                        return;
                    }

                    //计重商品直接恢复为原数量
                    if( bean.getIntValue("isjizhong")==1 )
                    {
                        newnum[0] = num;
                    }else {
                        newnum[0] += 1.00;
                    }

                    // The new value is written into the row stored in mListData, because setJinE
                    // and both save methods read newnum from there, not from the view.
                    mListData.getJSONObject(position).fluentPut("newnum",newnum[0]);

                    //-------更新品项价格显示----------
                    notifyItemChanged(position);
                    setJinE();

                }
            });


            //减数量
            holder.jianBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    //计重商品直接减为0
                    if( bean.getIntValue("isjizhong")==1 )
                    {
                        newnum[0] = 0.00;
                        mListData.getJSONObject(position).fluentPut("newnum",newnum[0]);
                        notifyItemChanged(position);
                        setJinE();
                        return;
                    }

                    // Other rows stop at zero: with newnum 0 a press does nothing.
                    if( newnum[0] <= 0 )
                    {
                        return;
                    }

                    newnum[0] -= 1.00;

                    mListData.getJSONObject(position).fluentPut("newnum",newnum[0]);

                    //-------更新品项价格显示----------
                    notifyItemChanged(position);
                    setJinE();

                }
            });

            //加载商品图片

            String picUrl = bean.getString("pic");
            // The empty-string concatenation hands the loader a string even when pic is missing,
            // in which case the string is "null".
            imageLoader.displayImage(""+picUrl,holder.image,MyConfig.MyDisplayImageOptions(10));


        }

        /**
         * Holds the row's views, looked up once when the holder is created and reused on each
         * rebind.
         */
        class MyViewHolder extends RecyclerView.ViewHolder {
            public ImageView image;
            public TextView name,gname,num,newnumTV,heji;
            private Button jiaBtn,jianBtn;
            private LinearLayout btnlayout;

            public MyViewHolder(View view) {
                super(view);
                image = view.findViewById(R.id.picIMG);
                name = view.findViewById(R.id.nameTV);
                gname = view.findViewById(R.id.gnameTV);
                num = view.findViewById(R.id.numTV);
                newnumTV = view.findViewById(R.id.newnumTV);
                heji = view.findViewById(R.id.hejiTV);
                jiaBtn = view.findViewById(R.id.jiaBtn);
                jianBtn = view.findViewById(R.id.jianBtn);
                btnlayout = view.findViewById(R.id.btnLayout);

            }
        }
    }

}
