/*
 * Stand-in for an Elasticsearch 6.8 cluster, as the module's REST clients talk to it. It listens
 * on 127.0.0.1 (an ephemeral port), keeps indices, mappings, settings, aliases and documents in
 * memory, and serves only what the module sends: GET/HEAD /, index create/exists/delete, mappings,
 * settings, _bulk updates with upsert, _search (from/size, _source includes, sort, search_after,
 * highlight, size 0 counts), _update_by_query with "ctx._source.x = params.x" scripts,
 * _delete_by_query, _refresh and aliases. Queries: bool, term, terms, range, exists, prefix,
 * wildcard, match, query_string (field:value), nested, match_all, constant_score, type.
 * start() sets the settings es.hr.ip / es.hr.port that point the module's client at it.
 */
package kd.bos.example;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class EsStandInServer {

    private static HttpServer server;

    /** Index name to index. */
    private static final Map<String, Index> INDICES = new LinkedHashMap<>();

    private static final Pattern ASSIGN = Pattern.compile("ctx\\._source\\.([\\w.]+)\\s*=\\s*params\\.([\\w.]+)");

    private static class Index {
        final Map<String, Object> settings = new LinkedHashMap<>();
        final JSONObject mapping = new JSONObject(true);
        final Map<String, JSONObject> aliases = new LinkedHashMap<>();
        final Map<String, JSONObject> docs = new LinkedHashMap<>();
    }

    /** Starts the server once, empties it, and points region "hr" at it. */
    public static synchronized void start() {
        INDICES.clear();
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            server.createContext("/", EsStandInServer::handle);
            server.start();
        }
        System.setProperty("es.hr.ip", "127.0.0.1");
        System.setProperty("es.hr.port", String.valueOf(server.getAddress().getPort()));
    }

    private static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> params = params(ex.getRequestURI().getRawQuery());
        String body = read(ex.getRequestBody());
        Object[] res;
        synchronized (EsStandInServer.class) {
            try {
                res = route(method, path, params, body);
            } catch (RuntimeException e) {
                res = error(400, "parsing_exception", String.valueOf(e.getMessage()), null);
            }
        }
        int status = (Integer) res[0];
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=UTF-8");
        if ("HEAD".equals(method) || res[1] == null) {
            ex.sendResponseHeaders(status, -1);
        } else {
            byte[] bytes = JSON.toJSONString(res[1]).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(status, bytes.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(bytes);
            }
        }
        ex.close();
    }

    private static Object[] route(String method, String path, Map<String, String> params, String body) {
        List<String> parts = new ArrayList<>();
        for (String p : path.split("/")) {
            if (!p.isEmpty()) {
                parts.add(p);
            }
        }
        if (parts.isEmpty()) {
            return ok("HEAD".equals(method) ? null : info());
        }
        String first = parts.get(0);
        String last = parts.get(parts.size() - 1);
        if ("_bulk".equals(first)) {
            return ok(bulk(body));
        }
        if ("_aliases".equals(first)) {
            return updateAliases(JSON.parseObject(body));
        }
        if ("_alias".equals(first)) {
            return getAliases(null, parts.size() > 1 ? parts.get(1) : null, method);
        }
        List<String> names = resolve(first);
        if (parts.size() == 1) {
            switch (method) {
                case "HEAD":
                    return new Object[]{names.isEmpty() ? 404 : 200, null};
                case "PUT":
                    return createIndex(first, body);
                case "DELETE":
                    return deleteIndex(first, params);
                default:
                    return getIndex(names);
            }
        }
        if (names.isEmpty()) {
            return notFound(first);
        }
        switch (parts.get(1)) {
            case "_mapping":
                return "GET".equals(method) ? getMapping(names) : putMapping(names, body);
            case "_settings":
                return "GET".equals(method) ? getSettings(names) : putSettings(names, body);
            case "_alias":
                return getAliases(names, parts.size() > 2 ? parts.get(2) : null, method);
            case "_refresh":
                return ok(JSON.parseObject("{\"_shards\":{\"total\":1,\"successful\":1,\"failed\":0}}"));
            default:
                break;
        }
        JSONObject req = body.isEmpty() ? new JSONObject() : JSON.parseObject(body);
        switch (last) {
            case "_search":
                return ok(search(names, req));
            case "_update_by_query":
                return ok(byQuery(names, req, false));
            case "_delete_by_query":
                return ok(byQuery(names, req, true));
            default:
                return error(400, "illegal_argument_exception", "unsupported request " + method + " " + path, null);
        }
    }

    private static JSONObject info() {
        JSONObject version = new JSONObject(true);
        version.put("number", "6.8.23");
        version.put("build_flavor", "default");
        version.put("build_type", "tar");
        version.put("build_hash", "standin");
        version.put("build_date", "2022-01-01T00:00:00.000Z");
        version.put("build_snapshot", false);
        version.put("lucene_version", "7.7.3");
        version.put("minimum_wire_compatibility_version", "5.6.0");
        version.put("minimum_index_compatibility_version", "5.0.0");
        JSONObject info = new JSONObject(true);
        info.put("name", "standin");
        info.put("cluster_name", "standin");
        info.put("cluster_uuid", "standin");
        info.put("version", version);
        info.put("tagline", "You Know, for Search");
        return info;
    }

    // ---------------------------------------------------------------- indices

    /** Index names for a name, alias or comma list; "_all" and "*" mean all. */
    private static List<String> resolve(String expr) {
        List<String> names = new ArrayList<>();
        for (String name : expr.split(",")) {
            for (Map.Entry<String, Index> e : INDICES.entrySet()) {
                boolean hit = name.equals(e.getKey()) || "_all".equals(name) || "*".equals(name)
                        || e.getValue().aliases.containsKey(name);
                if (hit && !names.contains(e.getKey())) {
                    names.add(e.getKey());
                }
            }
        }
        return names;
    }

    private static Object[] createIndex(String name, String body) {
        if (INDICES.containsKey(name)) {
            return error(400, "resource_already_exists_exception", "index [" + name + "] already exists", name);
        }
        Index index = new Index();
        JSONObject req = body.isEmpty() ? new JSONObject() : JSON.parseObject(body);
        JSONObject settings = req.getJSONObject("settings");
        if (settings != null) {
            flatten("index", settings.containsKey("index") ? settings.getJSONObject("index") : settings, index.settings);
        }
        JSONObject mappings = req.getJSONObject("mappings");
        if (mappings != null) {
            mergeMapping(index, mappings.containsKey("properties") ? mappings : firstObject(mappings));
        }
        INDICES.put(name, index);
        JSONObject res = new JSONObject(true);
        res.put("acknowledged", true);
        res.put("shards_acknowledged", true);
        res.put("index", name);
        return ok(res);
    }

    private static Object[] deleteIndex(String expr, Map<String, String> params) {
        List<String> names = resolve(expr);
        if (names.isEmpty() && !"true".equals(params.get("ignore_unavailable"))) {
            return notFound(expr);
        }
        for (String name : names) {
            INDICES.remove(name);
        }
        return acknowledged();
    }

    private static Object[] getIndex(List<String> names) {
        JSONObject res = new JSONObject(true);
        for (String name : names) {
            Index index = INDICES.get(name);
            JSONObject one = new JSONObject(true);
            one.put("aliases", new JSONObject(new LinkedHashMap<>(index.aliases)));
            one.put("mappings", index.mapping);
            one.put("settings", settingsJson(index));
            res.put(name, one);
        }
        return ok(res);
    }

    private static Object[] putMapping(List<String> names, String body) {
        JSONObject req = JSON.parseObject(body);
        for (String name : names) {
            mergeMapping(INDICES.get(name), req.containsKey("properties") ? req : firstObject(req));
        }
        return acknowledged();
    }

    private static void mergeMapping(Index index, JSONObject mapping) {
        for (Map.Entry<String, Object> e : mapping.entrySet()) {
            if ("properties".equals(e.getKey()) && index.mapping.containsKey("properties")) {
                index.mapping.getJSONObject("properties").putAll((JSONObject) e.getValue());
            } else {
                index.mapping.put(e.getKey(), e.getValue());
            }
        }
    }

    private static Object[] getMapping(List<String> names) {
        JSONObject res = new JSONObject(true);
        for (String name : names) {
            JSONObject one = new JSONObject();
            one.put("mappings", INDICES.get(name).mapping);
            res.put(name, one);
        }
        return ok(res);
    }

    private static Object[] getSettings(List<String> names) {
        JSONObject res = new JSONObject(true);
        for (String name : names) {
            JSONObject one = new JSONObject();
            one.put("settings", settingsJson(INDICES.get(name)));
            res.put(name, one);
        }
        return ok(res);
    }

    private static JSONObject settingsJson(Index index) {
        JSONObject flat = new JSONObject(true);
        for (Map.Entry<String, Object> e : index.settings.entrySet()) {
            flat.put(e.getKey(), String.valueOf(e.getValue()));
        }
        return flat;
    }

    private static Object[] putSettings(List<String> names, String body) {
        JSONObject req = JSON.parseObject(body);
        for (String name : names) {
            flatten("index", req.containsKey("index") ? req.getJSONObject("index") : req, INDICES.get(name).settings);
        }
        return acknowledged();
    }

    private static void flatten(String prefix, JSONObject obj, Map<String, Object> out) {
        for (Map.Entry<String, Object> e : obj.entrySet()) {
            String key = e.getKey().startsWith("index.") ? e.getKey() : prefix + "." + e.getKey();
            if (e.getValue() instanceof JSONObject) {
                flatten(key, (JSONObject) e.getValue(), out);
            } else {
                out.put(key, e.getValue());
            }
        }
    }

    // ---------------------------------------------------------------- aliases

    private static Object[] updateAliases(JSONObject req) {
        for (Object o : req.getJSONArray("actions")) {
            JSONObject action = (JSONObject) o;
            String type = action.keySet().iterator().next();
            JSONObject spec = action.getJSONObject(type);
            List<String> indexNames = new ArrayList<>();
            if (spec.containsKey("index")) {
                indexNames.add(spec.getString("index"));
            }
            if (spec.containsKey("indices")) {
                indexNames.addAll(spec.getJSONArray("indices").toJavaList(String.class));
            }
            List<String> aliasNames = new ArrayList<>();
            if (spec.containsKey("alias")) {
                aliasNames.add(spec.getString("alias"));
            }
            if (spec.containsKey("aliases")) {
                aliasNames.addAll(spec.getJSONArray("aliases").toJavaList(String.class));
            }
            for (String indexName : indexNames) {
                Index index = INDICES.get(indexName);
                if (index == null) {
                    return notFound(indexName);
                }
                for (String alias : aliasNames) {
                    if ("remove".equals(type)) {
                        index.aliases.remove(alias);
                    } else {
                        JSONObject meta = new JSONObject(true);
                        if (spec.getString("routing") != null) {
                            meta.put("index_routing", spec.getString("routing"));
                            meta.put("search_routing", spec.getString("routing"));
                        }
                        if (spec.getBoolean("is_write_index") != null) {
                            meta.put("is_write_index", spec.getBoolean("is_write_index"));
                        }
                        index.aliases.put(alias, meta);
                    }
                }
            }
        }
        return acknowledged();
    }

    private static Object[] getAliases(List<String> names, String alias, String method) {
        JSONObject res = new JSONObject(true);
        for (Map.Entry<String, Index> e : INDICES.entrySet()) {
            if (names != null && !names.contains(e.getKey())) {
                continue;
            }
            JSONObject aliases = new JSONObject(true);
            for (Map.Entry<String, JSONObject> a : e.getValue().aliases.entrySet()) {
                if (alias == null || alias.equals(a.getKey())) {
                    aliases.put(a.getKey(), a.getValue());
                }
            }
            if (alias == null || !aliases.isEmpty()) {
                JSONObject one = new JSONObject();
                one.put("aliases", aliases);
                res.put(e.getKey(), one);
            }
        }
        if (alias != null && res.isEmpty()) {
            JSONObject missing = new JSONObject(true);
            missing.put("error", "alias [" + alias + "] missing");
            missing.put("status", 404);
            return new Object[]{404, "HEAD".equals(method) ? null : missing};
        }
        return ok(res);
    }

    // ---------------------------------------------------------------- documents

    private static JSONObject bulk(String body) {
        JSONArray items = new JSONArray();
        boolean errors = false;
        String[] lines = body.split("\n");
        for (int i = 0; i < lines.length; i++) {
            if (lines[i].trim().isEmpty()) {
                continue;
            }
            JSONObject action = JSON.parseObject(lines[i]);
            String op = action.keySet().iterator().next();
            JSONObject meta = action.getJSONObject(op);
            JSONObject source = "delete".equals(op) ? null : JSON.parseObject(lines[++i]);
            String indexName = meta.getString("_index");
            String id = meta.getString("_id");
            List<String> names = resolve(indexName);
            Index index = names.isEmpty() ? null : INDICES.get(names.get(0));
            if (index == null) {
                index = new Index();
                INDICES.put(indexName, index);
            } else {
                indexName = names.get(0);
            }
            JSONObject item = new JSONObject(true);
            item.put("_index", indexName);
            item.put("_type", meta.getString("_type") == null ? "_doc" : meta.getString("_type"));
            item.put("_id", id);
            JSONObject doc = "update".equals(op) ? source.getJSONObject("doc") : source;
            String failure = doc == null ? null : checkTypes(index, "", doc);
            if (failure != null) {
                errors = true;
                item.put("status", 400);
                JSONObject error = new JSONObject(true);
                error.put("type", "mapper_parsing_exception");
                error.put("reason", failure);
                item.put("error", error);
            } else {
                boolean existed = index.docs.containsKey(id);
                if ("delete".equals(op)) {
                    index.docs.remove(id);
                } else if ("update".equals(op) && existed) {
                    index.docs.get(id).putAll(doc);
                } else if ("update".equals(op)) {
                    JSONObject upsert = source.getJSONObject("upsert");
                    index.docs.put(id, new JSONObject(upsert == null ? doc : upsert));
                } else {
                    index.docs.put(id, doc);
                }
                item.put("_version", 1);
                item.put("result", "delete".equals(op) ? (existed ? "deleted" : "not_found") : (existed ? "updated" : "created"));
                item.put("_shards", JSON.parseObject("{\"total\":1,\"successful\":1,\"failed\":0}"));
                item.put("_seq_no", 0);
                item.put("_primary_term", 1);
                item.put("status", existed || "delete".equals(op) ? 200 : 201);
            }
            JSONObject wrapped = new JSONObject();
            wrapped.put(op, item);
            items.add(wrapped);
        }
        JSONObject res = new JSONObject(true);
        res.put("took", 1);
        res.put("errors", errors);
        res.put("items", items);
        return res;
    }

    /** A value that its mapped numeric, boolean or date field cannot take, as ES reports it. */
    private static String checkTypes(Index index, String prefix, JSONObject doc) {
        JSONObject props = index.mapping.getJSONObject("properties");
        for (Map.Entry<String, Object> e : doc.entrySet()) {
            JSONObject field = props == null ? null : fieldMapping(props, prefix + e.getKey());
            if (field == null || e.getValue() == null) {
                continue;
            }
            String type = field.getString("type");
            Object value = e.getValue();
            boolean bad = false;
            if ("long".equals(type) || "integer".equals(type) || "double".equals(type) || "float".equals(type)) {
                bad = toNumber(value) == null;
            } else if ("boolean".equals(type)) {
                bad = !(value instanceof Boolean) && !"true".equals(value) && !"false".equals(value);
            }
            if (bad) {
                return "failed to parse field [" + prefix + e.getKey() + "] of type [" + type + "]";
            }
        }
        return null;
    }

    private static JSONObject fieldMapping(JSONObject props, String path) {
        String[] names = path.split("\\.");
        JSONObject current = props;
        JSONObject field = null;
        for (String name : names) {
            field = current == null ? null : current.getJSONObject(name);
            current = field == null ? null : field.getJSONObject("properties");
        }
        return field;
    }

    private static JSONObject byQuery(List<String> names, JSONObject req, boolean delete) {
        JSONObject query = req.getJSONObject("query");
        int count = 0;
        for (String name : names) {
            Index index = INDICES.get(name);
            List<String> hits = new ArrayList<>();
            for (Map.Entry<String, JSONObject> e : index.docs.entrySet()) {
                if (query == null || matches(query, withId(e.getKey(), e.getValue()), null)) {
                    hits.add(e.getKey());
                }
            }
            for (String id : hits) {
                if (delete) {
                    index.docs.remove(id);
                } else {
                    JSONObject script = req.getJSONObject("script");
                    JSONObject scriptParams = script.getJSONObject("params");
                    Matcher m = ASSIGN.matcher(script.getString("source"));
                    while (m.find()) {
                        index.docs.get(id).put(m.group(1), scriptParams.get(m.group(2)));
                    }
                }
            }
            count += hits.size();
        }
        JSONObject res = new JSONObject(true);
        res.put("took", 1);
        res.put("timed_out", false);
        res.put("total", count);
        res.put("updated", delete ? 0 : count);
        res.put("created", 0);
        res.put("deleted", delete ? count : 0);
        res.put("batches", 1);
        res.put("version_conflicts", 0);
        res.put("noops", 0);
        res.put("retries", JSON.parseObject("{\"bulk\":0,\"search\":0}"));
        res.put("throttled_millis", 0);
        res.put("requests_per_second", -1.0);
        res.put("throttled_until_millis", 0);
        res.put("failures", new JSONArray());
        return res;
    }

    // ---------------------------------------------------------------- search

    private static JSONObject search(List<String> names, JSONObject req) {
        JSONObject query = req.getJSONObject("query");
        List<Object[]> hits = new ArrayList<>();
        for (String name : names) {
            for (Map.Entry<String, JSONObject> e : INDICES.get(name).docs.entrySet()) {
                Map<String, List<String>> matched = new LinkedHashMap<>();
                if (query == null || matches(query, withId(e.getKey(), e.getValue()), matched)) {
                    hits.add(new Object[]{name, e.getKey(), e.getValue(), matched, null});
                }
            }
        }
        JSONArray sort = req.getJSONArray("sort");
        if (sort != null) {
            for (Object[] hit : hits) {
                List<Object> values = new ArrayList<>();
                for (Object s : sort) {
                    values.add(sortValue((JSONObject) s, (JSONObject) hit[2]));
                }
                hit[4] = values;
            }
            hits.sort((a, b) -> compareSort(sort, (List<?>) a[4], (List<?>) b[4]));
            JSONArray after = req.getJSONArray("search_after");
            if (after != null) {
                List<Object[]> rest = new ArrayList<>();
                for (Object[] hit : hits) {
                    if (compareSort(sort, (List<?>) hit[4], after) > 0) {
                        rest.add(hit);
                    }
                }
                hits = rest;
            }
        }
        int total = hits.size();
        int from = req.getIntValue("from");
        int size = req.containsKey("size") ? req.getIntValue("size") : 10;
        List<Object[]> page = hits.subList(Math.min(from, total), Math.min(from + size, total));
        JSONArray out = new JSONArray();
        for (Object[] hit : page) {
            JSONObject h = new JSONObject(true);
            h.put("_index", hit[0]);
            h.put("_type", "t_data");
            h.put("_id", hit[1]);
            h.put("_score", 1.0);
            h.put("_source", source((JSONObject) hit[2], req.get("_source")));
            if (hit[4] != null) {
                h.put("sort", hit[4]);
            }
            JSONObject highlight = req.getJSONObject("highlight");
            if (highlight != null) {
                h.put("highlight", highlight(highlight, (JSONObject) hit[2], (Map<String, List<String>>) hit[3]));
            }
            out.add(h);
        }
        JSONObject hitsJson = new JSONObject(true);
        hitsJson.put("total", total);
        hitsJson.put("max_score", 1.0);
        hitsJson.put("hits", out);
        JSONObject res = new JSONObject(true);
        res.put("took", 1);
        res.put("timed_out", false);
        res.put("_shards", JSON.parseObject("{\"total\":1,\"successful\":1,\"skipped\":0,\"failed\":0}"));
        res.put("hits", hitsJson);
        return res;
    }

    private static Object source(JSONObject doc, Object spec) {
        List<String> includes = null;
        if (spec instanceof JSONObject && ((JSONObject) spec).getJSONArray("includes") != null) {
            includes = ((JSONObject) spec).getJSONArray("includes").toJavaList(String.class);
        } else if (spec instanceof JSONArray) {
            includes = ((JSONArray) spec).toJavaList(String.class);
        }
        if (includes == null || includes.isEmpty()) {
            return doc;
        }
        JSONObject out = new JSONObject(true);
        for (Map.Entry<String, Object> e : doc.entrySet()) {
            for (String inc : includes) {
                if (inc.equals(e.getKey()) || inc.startsWith(e.getKey() + ".")
                        || inc.endsWith("*") && e.getKey().startsWith(inc.substring(0, inc.length() - 1))) {
                    out.put(e.getKey(), e.getValue());
                    break;
                }
            }
        }
        return out;
    }

    /** Fragments of the matched text fields (numbers and dates are not highlighted). */
    private static JSONObject highlight(JSONObject spec, JSONObject doc, Map<String, List<String>> matched) {
        String pre = spec.getJSONArray("pre_tags") == null ? "<em>" : spec.getJSONArray("pre_tags").getString(0);
        String post = spec.getJSONArray("post_tags") == null ? "</em>" : spec.getJSONArray("post_tags").getString(0);
        JSONObject fields = spec.getJSONObject("fields");
        JSONObject out = new JSONObject(true);
        for (Map.Entry<String, List<String>> e : matched.entrySet()) {
            String field = e.getKey();
            if (fields != null && !fields.containsKey("*") && !fields.containsKey(field)) {
                continue;
            }
            JSONArray fragments = new JSONArray();
            for (Object value : values(doc, field)) {
                if (!(value instanceof String)) {
                    continue;
                }
                String text = (String) value;
                String marked = text;
                for (String term : e.getValue()) {
                    marked = Pattern.compile(Pattern.quote(term), Pattern.CASE_INSENSITIVE).matcher(marked)
                            .replaceAll(Matcher.quoteReplacement(pre) + "$0" + Matcher.quoteReplacement(post));
                }
                if (!marked.equals(text)) {
                    fragments.add(marked);
                }
            }
            if (!fragments.isEmpty()) {
                out.put(field, fragments);
            }
        }
        return out;
    }

    private static Object sortValue(JSONObject sort, JSONObject doc) {
        String field = sort.keySet().iterator().next();
        Object spec = sort.get(field);
        boolean asc = !(spec instanceof JSONObject) || !"desc".equals(((JSONObject) spec).getString("order"));
        Object best = null;
        for (Object v : values(doc, field)) {
            if (best == null || compare(v, best) < 0 == asc) {
                best = v;
            }
        }
        return best;
    }

    private static int compareSort(JSONArray sort, List<?> a, List<?> b) {
        for (int i = 0; i < sort.size(); i++) {
            JSONObject s = sort.getJSONObject(i);
            Object spec = s.get(s.keySet().iterator().next());
            boolean desc = spec instanceof JSONObject && "desc".equals(((JSONObject) spec).getString("order"));
            String missing = spec instanceof JSONObject ? ((JSONObject) spec).getString("missing") : null;
            Object x = a.get(i);
            Object y = b.get(i);
            int c;
            if (x == null || y == null) {
                c = x == y ? 0 : (x == null ? -1 : 1) * ("_first".equals(missing) ? 1 : -1) * (desc ? -1 : 1);
            } else {
                c = compare(x, y);
            }
            if (c != 0) {
                return desc ? -c : c;
            }
        }
        return 0;
    }

    // ---------------------------------------------------------------- query evaluation

    /** The document as queries see it, with its "_id". */
    private static JSONObject withId(String id, JSONObject doc) {
        JSONObject view = new JSONObject(new LinkedHashMap<>(doc));
        view.put("_id", id);
        return view;
    }

    /** Whether doc matches query; matched (when not null) collects field to matched text for highlights. */
    private static boolean matches(JSONObject query, JSONObject doc, Map<String, List<String>> matched) {
        String type = query.keySet().iterator().next();
        JSONObject q = query.getJSONObject(type);
        switch (type) {
            case "match_all":
                return true;
            case "constant_score":
                return matches(q.getJSONObject("filter"), doc, matched);
            case "type":
                return true;
            case "bool":
                return bool(q, doc, matched);
            case "nested":
                return nested(q, doc, matched);
            case "exists":
                return !values(doc, q.getString("field")).isEmpty();
            case "terms": {
                for (Map.Entry<String, Object> e : q.entrySet()) {
                    if (e.getValue() instanceof JSONArray) {
                        for (Object term : (JSONArray) e.getValue()) {
                            if (anyEquals(doc, e.getKey(), term, matched)) {
                                return true;
                            }
                        }
                        return false;
                    }
                }
                return false;
            }
            case "query_string": {
                String text = q.getString("query");
                int colon = text.indexOf(':');
                String field = text.substring(0, colon);
                String value = text.substring(colon + 1);
                return value.contains("*") ? wildcard(doc, field, value, matched) : match(doc, field, value, matched);
            }
            default:
                break;
        }
        String field = q.keySet().iterator().next();
        Object spec = q.get(field);
        JSONObject s = spec instanceof JSONObject ? (JSONObject) spec : null;
        switch (type) {
            case "term":
                return anyEquals(doc, field, s == null ? spec : s.get("value"), matched);
            case "match":
                return match(doc, field, String.valueOf(s == null ? spec : s.get("query")), matched);
            case "prefix":
                return wildcard(doc, field, (s == null ? spec : s.get("value")) + "*", matched);
            case "wildcard":
                return wildcard(doc, field, String.valueOf(s == null ? spec : s.get("wildcard")), matched);
            case "range":
                return range(doc, field, s);
            default:
                throw new IllegalArgumentException("no [query] registered for [" + type + "]");
        }
    }

    private static boolean bool(JSONObject q, JSONObject doc, Map<String, List<String>> matched) {
        for (String clause : new String[]{"must", "filter"}) {
            for (JSONObject sub : clauses(q.get(clause))) {
                if (!matches(sub, doc, matched)) {
                    return false;
                }
            }
        }
        for (JSONObject sub : clauses(q.get("must_not"))) {
            if (matches(sub, doc, null)) {
                return false;
            }
        }
        List<JSONObject> should = clauses(q.get("should"));
        if (should.isEmpty()) {
            return true;
        }
        int hits = 0;
        for (JSONObject sub : should) {
            if (matches(sub, doc, matched)) {
                hits++;
            }
        }
        boolean scoring = !clauses(q.get("must")).isEmpty() || !clauses(q.get("filter")).isEmpty();
        Object min = q.get("minimum_should_match");
        int need = min == null ? (scoring ? 0 : 1) : Integer.parseInt(String.valueOf(min));
        return hits >= need;
    }

    private static List<JSONObject> clauses(Object value) {
        List<JSONObject> out = new ArrayList<>();
        if (value instanceof JSONArray) {
            for (Object o : (JSONArray) value) {
                out.add((JSONObject) o);
            }
        } else if (value instanceof JSONObject) {
            out.add((JSONObject) value);
        }
        return out;
    }

    /** Each object under path is tried alone in place of the whole array. */
    private static boolean nested(JSONObject q, JSONObject doc, Map<String, List<String>> matched) {
        String path = q.getString("path");
        Object children = doc.get(path);
        Collection<?> list = children instanceof Collection ? (Collection<?>) children
                : children == null ? Collections.emptyList() : Collections.singletonList(children);
        boolean any = false;
        for (Object child : list) {
            JSONObject one = new JSONObject(new LinkedHashMap<>(doc));
            one.put(path, child);
            if (matches(q.getJSONObject("query"), one, matched)) {
                any = true;
            }
        }
        return any;
    }

    private static boolean anyEquals(JSONObject doc, String field, Object term, Map<String, List<String>> matched) {
        for (Object v : values(doc, field)) {
            if (compare(v, term) == 0) {
                note(matched, field, String.valueOf(v));
                return true;
            }
        }
        return false;
    }

    private static boolean match(JSONObject doc, String field, String text, Map<String, List<String>> matched) {
        List<String> wanted = tokens(text);
        boolean any = false;
        for (Object v : values(doc, field)) {
            for (String token : tokens(String.valueOf(v))) {
                if (wanted.contains(token)) {
                    note(matched, field, token);
                    any = true;
                }
            }
        }
        return any;
    }

    private static boolean wildcard(JSONObject doc, String field, String pattern, Map<String, List<String>> matched) {
        StringBuilder regex = new StringBuilder();
        for (char c : pattern.toCharArray()) {
            regex.append(c == '*' ? ".*" : c == '?' ? "." : Pattern.quote(String.valueOf(c)));
        }
        Pattern p = Pattern.compile(regex.toString(), Pattern.DOTALL);
        for (Object v : values(doc, field)) {
            if (p.matcher(String.valueOf(v)).matches()) {
                for (String part : pattern.split("[*?]")) {
                    if (!part.isEmpty()) {
                        note(matched, field, part);
                    }
                }
                return true;
            }
        }
        return false;
    }

    private static boolean range(JSONObject doc, String field, JSONObject s) {
        Object gt = s.containsKey("gt") ? s.get("gt") : s.get("from");
        Object lt = s.containsKey("lt") ? s.get("lt") : s.get("to");
        boolean incLower = s.containsKey("gte") || !s.containsKey("gt") && s.getBooleanValue("include_lower");
        boolean incUpper = s.containsKey("lte") || !s.containsKey("lt") && s.getBooleanValue("include_upper");
        if (s.containsKey("gte")) {
            gt = s.get("gte");
        }
        if (s.containsKey("lte")) {
            lt = s.get("lte");
        }
        for (Object v : values(doc, field)) {
            boolean low = gt == null || (incLower ? compare(v, gt) >= 0 : compare(v, gt) > 0);
            boolean high = lt == null || (incUpper ? compare(v, lt) <= 0 : compare(v, lt) < 0);
            if (low && high) {
                return true;
            }
        }
        return false;
    }

    private static void note(Map<String, List<String>> matched, String field, String text) {
        if (matched != null) {
            matched.computeIfAbsent(field, k -> new ArrayList<>()).add(text);
        }
    }

    /** Lower-cased words; each CJK character is a word of its own, as the standard analyzer does. */
    private static List<String> tokens(String text) {
        List<String> out = new ArrayList<>();
        StringBuilder word = new StringBuilder();
        for (char c : text.toLowerCase(Locale.ROOT).toCharArray()) {
            boolean cjk = Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN;
            if (Character.isLetterOrDigit(c) && !cjk) {
                word.append(c);
                continue;
            }
            if (word.length() > 0) {
                out.add(word.toString());
                word.setLength(0);
            }
            if (cjk) {
                out.add(String.valueOf(c));
            }
        }
        if (word.length() > 0) {
            out.add(word.toString());
        }
        return out;
    }

    /** The values of a dotted field path; arrays are flattened, "x.keyword" reads x. */
    private static List<Object> values(Object node, String field) {
        List<Object> out = new ArrayList<>();
        collect(node, field, out);
        return out;
    }

    private static void collect(Object node, String field, List<Object> out) {
        if (node instanceof Collection) {
            for (Object o : (Collection<?>) node) {
                collect(o, field, out);
            }
            return;
        }
        if (field.isEmpty() || "keyword".equals(field) && !(node instanceof Map)) {
            if (node != null) {
                out.add(node);
            }
            return;
        }
        if (!(node instanceof Map)) {
            return;
        }
        Map<?, ?> map = (Map<?, ?>) node;
        if (map.containsKey(field)) {
            collect(map.get(field), "", out);
            return;
        }
        int dot = field.indexOf('.');
        while (dot > 0) {
            String head = field.substring(0, dot);
            if (map.containsKey(head)) {
                collect(map.get(head), field.substring(dot + 1), out);
                return;
            }
            dot = field.indexOf('.', dot + 1);
        }
    }

    private static BigDecimal toNumber(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        try {
            return value == null ? null : new BigDecimal(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static int compare(Object a, Object b) {
        BigDecimal x = toNumber(a);
        BigDecimal y = toNumber(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return String.valueOf(a).compareTo(String.valueOf(b));
    }

    // ---------------------------------------------------------------- responses

    private static Object[] ok(Object body) {
        return new Object[]{200, body};
    }

    private static Object[] acknowledged() {
        return ok(JSON.parseObject("{\"acknowledged\":true}"));
    }

    private static Object[] notFound(String index) {
        return error(404, "index_not_found_exception", "no such index", index);
    }

    private static Object[] error(int status, String type, String reason, String index) {
        JSONObject cause = new JSONObject(true);
        cause.put("type", type);
        cause.put("reason", reason);
        if (index != null) {
            cause.put("index", index);
        }
        JSONObject error = new JSONObject(true);
        error.putAll(cause);
        error.put("root_cause", Collections.singletonList(cause));
        JSONObject res = new JSONObject(true);
        res.put("error", error);
        res.put("status", status);
        return new Object[]{status, res};
    }

    private static JSONObject firstObject(JSONObject obj) {
        for (Object v : obj.values()) {
            if (v instanceof JSONObject) {
                return (JSONObject) v;
            }
        }
        return new JSONObject();
    }

    private static Map<String, String> params(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            try {
                out.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            } catch (IOException e) {
                throw new IllegalArgumentException(e);
            }
        }
        return out;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) {
            buf.write(chunk, 0, n);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
