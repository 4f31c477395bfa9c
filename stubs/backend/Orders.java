// Part of the back end stand-in (see Backend): the orders of its Store and the sums they carry.
//
// An order is a JSONObject with: orderid, bianhao (the day's number), czid and czname (its table;
// "db" for takeaway, "yy" for a reservation without a table yet, "fk" for a quick collect), state
// (1 waiting for confirmation, 2 open, 3 waiting for confirmation and paid ahead, as OrderShow reads
// it, which this stand-in does not make, 4 paid, 5 cancelled), yname (staff or customer who ordered),
// userid, dabao ("2" when packed), renshu, beizhu, dabaofei, psf, youhui, yifu, paytype,
// addtime, paytime, jztime, and list: its lines, each with id (line number), gid (dish), name,
// uyname, gname and uygname (spec), price, num, isjizhong (1 for a weighed dish, num in kg),
// beizhu. jine (the lines' sum), heji of each line and yingfu (jine + dabaofei + psf - youhui)
// are worked out by recompute.
package backend;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class Orders {

    public static JSONObject find(Store s, String orderid) {
        return Store.find(s.orders, "orderid", orderid);
    }

    /** The open orders of a table (neither paid nor cancelled nor waiting for confirmation). */
    public static List<JSONObject> open(Store s, String czid) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < s.orders.size(); i++) {
            JSONObject o = s.orders.getJSONObject(i);
            int state = o.getIntValue("state");
            if (o.getString("czid").equals(czid) && state == 2) list.add(o);
        }
        return list;
    }

    public static boolean busy(Store s, String czid) {
        return !open(s, czid).isEmpty();
    }

    public static double round(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /** Works out each line's heji, the order's jine and its yingfu. */
    public static JSONObject recompute(JSONObject o) {
        double jine = 0;
        JSONArray list = o.getJSONArray("list");
        for (int i = 0; i < list.size(); i++) {
            JSONObject line = list.getJSONObject(i);
            double heji = round(line.getDoubleValue("price") * line.getDoubleValue("num"));
            line.put("heji", heji);
            line.put("jine", line.getDoubleValue("price"));
            jine += heji;
        }
        o.put("jine", round(jine));
        o.put("yingfu", round(jine + o.getDoubleValue("dabaofei") + o.getDoubleValue("psf") - o.getDoubleValue("youhui")));
        return o;
    }

    /** A new order of today, with no lines yet: its number is the count of today's orders plus one. */
    public static JSONObject create(Store s, String id, String czid, String czname, int state, String yname, String userid) {
        int bianhao = 1;
        for (int i = 0; i < s.orders.size(); i++) {
            if (s.orders.getJSONObject(i).getString("addtime").startsWith(Store.today())) bianhao++;
        }
        JSONObject o = new JSONObject(true);
        o.put("orderid", id);
        o.put("bianhao", String.valueOf(bianhao));
        o.put("czid", czid);
        o.put("czname", czname);
        o.put("state", state);
        o.put("yname", yname);
        o.put("userid", userid);
        o.put("dabao", "1");
        o.put("renshu", 0);
        o.put("beizhu", "");
        for (String k : new String[]{"dabaofei", "psf", "youhui", "yifu"}) o.put(k, 0);
        o.put("paytype", "");
        o.put("addtime", Store.now());
        o.put("paytime", "");
        o.put("jztime", "");
        o.put("list", new JSONArray());
        return o;
    }
}
