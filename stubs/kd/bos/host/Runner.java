// Stand-in for the host platform: the host's start; runs a scenario JSON (context, SQL, data, steps) and prints what came back. Written from this project's calls.
package kd.bos.host;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.action.Action;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * Scenario keys: {@code context} {userId, orgId, now "yyyy-MM-dd[ HH:mm:ss]", params {}}, {@code sql} [statements],
 * {@code data} {entity: [bills]}, {@code cache} {region: {key: value}}, {@code steps} [{action: ..., ...}], {@code show} [entities],
 * {@code showCache} [regions], {@code showSql} [selects].
 */
public final class Runner {
    private Runner() {}

    public static void main(String[] args) throws Exception {
        if (args.length < 1) {
            System.err.println("usage: Runner <scenario.json>");
            System.exit(2);
        }
        JSONObject scenario = JSON.parseObject(Files.readString(Path.of(args[0]), StandardCharsets.UTF_8), Feature.OrderedField);
        for (String line : run(scenario)) System.out.println(line);
    }

    /** Runs the scenario from a clean host and returns the printed lines. */
    public static List<String> run(JSONObject scenario) {
        Store.reset();
        EntityMetadataCache.clear();
        Journal.clear();
        HostContext.reset();
        SqlDb.reset();
        kd.bos.cache.CacheFactory.getCommonCacheFactory().clearAll();
        context(scenario.getJSONObject("context"));
        try (Statement st = SqlDb.conn().createStatement()) {
            for (Object sql : list(scenario.getJSONArray("sql"))) st.execute(sql.toString());
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
        if (scenario.getJSONObject("data") != null) Store.load(scenario.getJSONObject("data"));
        JSONObject cache = scenario.getJSONObject("cache"); // {region: {key: value}}: what the shared cache holds at the start
        if (cache != null) cache.forEach((region, keys) -> ((JSONObject) keys).forEach((k, v) ->
                kd.bos.cache.CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region).put(k, String.valueOf(v))));
        int started = kd.bos.threads.ThreadPools.pooledCount();
        for (Object step : list(scenario.getJSONArray("steps"))) {
            try {
                step((JSONObject) step);
                kd.bos.threads.ThreadPools.awaitPooled(started, 120_000L); // workers a step started on pools finish first
            } catch (Exception e) {
                Journal.add("exception", e.toString());
                e.printStackTrace();
                break;
            }
        }
        List<String> out = new ArrayList<>(Journal.lines());
        for (Object entity : list(scenario.getJSONArray("show"))) {
            out.add("== " + entity);
            for (DynamicObject bill : Store.all(entity.toString())) {
                out.add(JSON.toJSONString(toJson(bill), SerializerFeature.WriteDateUseDateFormat));
            }
        }
        for (Object region : list(scenario.getJSONArray("showCache"))) {
            out.add("== cache " + region);
            kd.bos.cache.CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(region.toString()).entries()
                    .forEach((k, v) -> out.add(k + " = " + v));
        }
        for (Object select : list(scenario.getJSONArray("showSql"))) {
            out.add("== " + select);
            out.addAll(rows(select.toString()));
        }
        return out;
    }

    private static List<Object> list(JSONArray array) { return array == null ? List.of() : array; }

    private static void context(JSONObject c) {
        if (c == null) return;
        if (c.containsKey("userId")) HostContext.userId = c.getLongValue("userId");
        if (c.containsKey("orgId")) HostContext.orgId = c.getLongValue("orgId");
        String now = c.getString("now");
        if (now != null) {
            try {
                HostContext.now = new SimpleDateFormat(now.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(now);
            } catch (ParseException e) {
                throw new IllegalArgumentException("context.now: " + now, e);
            }
        }
        if (c.getJSONObject("params") != null) HostContext.params.putAll(c.getJSONObject("params"));
    }

    /** The action class of a step key, or null. */
    private static Class<?> actionClass(String key) {
        try {
            return Class.forName("kd.bos.host.action." + Character.toUpperCase(key.charAt(0)) + key.substring(1) + "Action");
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * The action is the step's first key that is {@code operate} (run here) or names a class
     * kd.bos.host.action.<Key>Action (so a step parsed without key order still finds it).
     */
    private static void step(JSONObject step) throws Exception {
        Journal.add("step", step.toJSONString());
        kd.bos.cache.ThreadCache.clear(); // each step is a request of its own
        for (String key : step.keySet()) {
            if ("operate".equals(key)) {
                operate(step);
                return;
            }
            Class<?> c = actionClass(key);
            if (c != null) {
                ((Action) c.getDeclaredConstructor().newInstance()).run(step);
                return;
            }
        }
        throw new IllegalArgumentException("no action in step " + step);
    }

    /**
     * {"operate": opKey, "entity": ..., "ids": [...], "bills": [new bills, not stored], "option": {name: value}};
     * Operations journals the result.
     */
    private static void operate(JSONObject step) {
        OperateOption option = OperateOption.create();
        JSONObject o = step.getJSONObject("option");
        if (o != null) o.forEach((k, v) -> option.setVariableValue(k, String.valueOf(v)));
        List<Object> ids = new ArrayList<>();
        for (Object id : list(step.getJSONArray("ids"))) ids.add(id instanceof Number n ? (Object) n.longValue() : id);
        for (Object bill : list(step.getJSONArray("bills"))) ids.add(Store.fromJson(step.getString("entity"), (JSONObject) bill));
        OperationServiceHelper.executeOperate(step.getString("operate"), step.getString("entity"), ids.toArray(), option);
    }

    /** A bill as JSON: references as their id (and number), entries as arrays of rows. */
    public static Object toJson(Object v) {
        if (v instanceof DynamicObjectCollection rows) {
            JSONArray a = new JSONArray();
            for (DynamicObject row : rows) a.add(toJson(row));
            return a;
        }
        if (v instanceof DynamicObject d) {
            JSONObject o = new JSONObject(true);
            for (Map.Entry<String, Object> e : d.valueMap().entrySet()) {
                Object x = e.getValue();
                if (x instanceof DynamicObject ref) {
                    JSONObject r = new JSONObject(true);
                    r.put("id", ref.getPkValue());
                    if (ref.valueMap().get("number") != null) r.put("number", ref.getString("number"));
                    o.put(e.getKey(), r);
                } else {
                    o.put(e.getKey(), toJson(x));
                }
            }
            return o;
        }
        if (v instanceof ILocaleString l) return l.getLocaleValue();
        if (v instanceof BigDecimal b) return new BigDecimal(b.stripTrailingZeros().toPlainString());
        if (v instanceof Date d) return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
        return v;
    }

    private static List<String> rows(String select) {
        List<String> out = new ArrayList<>();
        try (Statement st = SqlDb.conn().createStatement(); ResultSet rs = st.executeQuery(select)) {
            ResultSetMetaData md = rs.getMetaData();
            List<String> cells = new ArrayList<>();
            for (int i = 1; i <= md.getColumnCount(); i++) cells.add(md.getColumnLabel(i));
            out.add(String.join(" | ", cells));
            while (rs.next()) {
                cells.clear();
                for (int i = 1; i <= md.getColumnCount(); i++) cells.add(String.valueOf(toJson(rs.getObject(i))));
                out.add(String.join(" | ", cells));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("showSql " + select, e);
        }
        return out;
    }
}
