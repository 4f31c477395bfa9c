/*
 * Lets the user pick a table from a four-column grid and hands the choice back to the activity
 * that started this one. onResume turns on the spinner and calls getData, which posts "mycanzhuo"
 * and fills the shared mListData that the adapter reads. Tapping a table icon puts its id and name
 * into a result Intent with RESULT_OK and closes the screen. Unlike CanTing, this screen registers
 * no broadcast receiver, shows no badges and does not keep the screen awake.
 */
package com.dalbetix.waiterapp;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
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
import com.dalbetix.Inc.FontManager;
import com.dalbetix.Inc.HttpUitls;
import com.dalbetix.Inc.MyUtils;

import java.util.Objects;

public class CanZhuoList extends Activity {

    private boolean isShowInfoView;
    private int UIYY;

    private RecyclerView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private LinearLayout notDataView;

    private JSONArray mListData;
    private MyAdapter mAdapter;
    private int page;

    /**
     * Like the CanTing adapter, it reads the activity's mListData field on each call, so replacing
     * the array in getData takes effect after notifyDataSetChanged.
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
            // Returns zero for a null or empty list, which leaves the grid blank until data
            // arrives.
            if (mListData != null && mListData.size() > 0) {
                return mListData.size();
            }
            return 0;
        }

        @Override
        public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == TYPE_FOOT) {
                return new MyViewHolder(LayoutInflater.from(CanZhuoList.this).inflate(R.layout.load_more, parent, false));
            }
            return new MyViewHolder(LayoutInflater.from(CanZhuoList.this).inflate(R.layout.canzhuo_item, parent, false));
        }

        @Override
        public void onBindViewHolder(MyViewHolder holder, int position) {
            if (holder.getItemViewType() == TYPE_NORMAL) {
                final JSONObject bean = mListData.getJSONObject(position);
                holder.name.setText(bean.getString("name"));
                // Shows the guibin marker only when jiage is 1, and hides it otherwise so recycled
                // cards do not keep it from an earlier row.
                if (bean.getInteger("jiage")==1) {
                    holder.guibin.setVisibility(View.VISIBLE);
                } else {
                    holder.guibin.setVisibility(View.GONE);
                }
                double state = bean.getDoubleValue("state");
                // State 2 uses the canzhuo_tubiao_yes icon and every other value uses
                // canzhuo_tubiao. In this screen state only changes the icon, not the tap
                // behaviour.
                if (state == 2) {
                    holder.image.setImageResource(R.mipmap.canzhuo_tubiao_yes);
                } else {
                    holder.image.setImageResource(R.mipmap.canzhuo_tubiao);
                }
                // Only the icon is clickable here, not the whole card. Every table can be picked
                // whatever its state.
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The result Intent has no component; it only carries extras back to the
                        // caller.
                        Intent intent = new Intent();
                        intent.putExtra("canzhuoID", bean.getString("id"));
                        intent.putExtra("canzhuoName", bean.getString("name"));
                        // The caller reads the canzhuoID and canzhuoName extras.
                        setResult(RESULT_OK,intent);
                        finish();
                    }
                });

            }
        }

        class MyViewHolder extends RecyclerView.ViewHolder {
            public ImageView image;
            public TextView name, guibin;
            public LinearLayout mLayout;

            public MyViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.picIMG);
                name = itemView.findViewById(R.id.nameTV);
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


        // Sets the same edge-to-edge window as CanTing but adds no keep-screen-on flag, as this is
        // a short picker screen.
        super.onCreate(savedInstanceState);
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        //判断版本号，因为调用API30需要判断android版本
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            getWindow().setDecorFitsSystemWindows(false);

            Objects.requireNonNull(getWindow().getInsetsController()).hide(WindowInsets.Type.navigationBars());
        }
        UIYY = MyUtils.setLanguage(this);
        setContentView(R.layout.canzhuo_list);
        if (UIYY==2) {
            FontManager.changeFonts((ViewGroup) getWindow().getDecorView(),this);
        }
        listView = findViewById(R.id.listView);
        notDataView = findViewById(R.id.notDataLayout);
        notDataView.setVisibility(View.GONE);

        // Four columns match the table grid in CanTing.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 4);
        listView.setLayoutManager(layoutManager);


        mListData = new JSONArray();
        mAdapter = new MyAdapter();
        listView.setAdapter(mAdapter);
        page = 0;

        swipeRefreshLayout = findViewById(R.id.swipe_refresh_layout);
        swipeRefreshLayout.setColorSchemeColors(Color.parseColor("#4DB6AC"));
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {

                // Empties the grid and resets to page 0 before fetching, so the response replaces
                // the list.
                mListData.clear();
                mAdapter.notifyDataSetChanged();
                page = 0;
                getData();

            }
        });


    }

    @Override
    protected void onResume() {
        super.onResume();


        // The spinner is turned on after layout through the view's queue, and getData's callbacks
        // turn it off.
        swipeRefreshLayout.post(new Runnable() {

            @Override
            public void run() {
                swipeRefreshLayout.setRefreshing(true);
            }
        });

        // Refetches on every resume, so returning to this screen shows current table states.
        getData();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    public void goFanHui(View view) {
        finish();
    }


    private void getData() {

        HttpUitls httpUitls = new HttpUitls();
        // Unlike CanTing, the request omits laizi=pad, and the response is parsed as a bare JSON
        // array of tables without badge counts.
        httpUitls.Post(this, "go=" + "mycanzhuo" + "&page=" + page + "&yuyan="+(UIYY==2?"UG":"CN"));
        httpUitls.setOnHttpGetListener(new HttpUitls.HttpGetListener() {
            @Override
            public void success(String result) {


                // A null result or one shorter than 2 characters is treated as a failed request:
                // error toast, list left as it was.
                if (result == null || result.length() < 2) {
                    Toast.makeText(CanZhuoList.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                    mAdapter.notifyDataSetChanged();
                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    return;
                }

                // The literal "null" body means no tables. The list is cleared on page 0 and the
                // empty view appears.
                if (result.equals("null")) {
                    if (page == 0) mListData.clear();
                    mAdapter.notifyDataSetChanged();
                    if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    notDataView.setVisibility(View.VISIBLE);
                    Toast.makeText(CanZhuoList.this, getString(R.string.not_data), Toast.LENGTH_SHORT).show();
                } else {
                    notDataView.setVisibility(View.GONE);
                    try {

                        // The whole response must be a JSON array; an object or malformed text
                        // throws and ends in the catch block.
                        JSONArray data = JSON.parseArray(result);


                        // An empty list or page 0 adopts the parsed array as mListData. Otherwise
                        // each element is cast to JSONObject and appended to the existing list.
                        if (mListData.size() == 0 || page == 0) {
                            mListData = data;
                            mAdapter.notifyDataSetChanged();
                        } else {
                            for (int i = 0; i < data.size(); i++) {
                                mListData.add((JSONObject) data.get(i));
                            }
                            mAdapter.notifyDataSetChanged();
                        }

                        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }

                    } catch (Exception e) {
                        // Parse failures stop the spinner, show the generic error toast and keep
                        // the previous list on screen.
                        if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                            swipeRefreshLayout.setRefreshing(false);
                        }
                        mAdapter.notifyDataSetChanged();

                        Toast.makeText(CanZhuoList.this, getString(R.string.error), Toast.LENGTH_SHORT).show();
                        e.printStackTrace();
                    }


                }


            }

            @Override
            public void error(String error) {
                // Network errors stop the spinner and show the HttpUitls message without touching
                // the list.
                if (swipeRefreshLayout != null && swipeRefreshLayout.isRefreshing()) {
                    swipeRefreshLayout.setRefreshing(false);
                }

                Toast.makeText(CanZhuoList.this, error, Toast.LENGTH_SHORT).show();
            }
        });
    }
}
