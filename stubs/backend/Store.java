// Part of the back end stand-in (see Backend): its state in memory, seeded from seed.json.
package backend;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Store {
    public String storeId;
    public JSONArray staff, tables, categories, dishes, remarks, orders;
    private int nextOrderId = 1000;

    public static Store seeded() throws IOException {
        try (InputStream in = Store.class.getResourceAsStream("/backend/seed.json")) {
            JSONObject seed = JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            Store s = new Store();
            s.storeId = seed.getString("storeid");
            s.staff = seed.getJSONArray("staff");
            s.tables = seed.getJSONArray("tables");
            s.categories = seed.getJSONArray("categories");
            s.dishes = seed.getJSONArray("dishes");
            s.remarks = seed.getJSONArray("remarks");
            s.orders = seed.getJSONArray("orders");
            for (int i = 0; i < s.orders.size(); i++) {
                JSONObject o = s.orders.getJSONObject(i);
                o.put("addtime", o.getString("addtime").replace("TODAY", today()));
                Orders.recompute(o);
            }
            return s;
        }
    }

    /** Permission lists are "all" or names joined by "|". */
    public static boolean allows(JSONObject staff, String permission) {
        String qx = staff.getString("qx");
        return qx.equals("all") || ("|" + qx + "|").contains("|" + permission + "|");
    }

    public String newOrderId() {
        return String.valueOf(++nextOrderId);
    }

    public static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public static JSONObject find(JSONArray list, String key, String value) {
        for (int i = 0; i < list.size(); i++) {
            JSONObject o = list.getJSONObject(i);
            if (value.equals(o.getString(key))) return o;
        }
        return null;
    }
}
