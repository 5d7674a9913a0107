// Stand-in for the host SDK (not the host's code): a plain implementation that lets the project's scripts run and be tested.
package com.brivazo.algo.taichi.sdk.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One request: who asks (uid or did), paging, the user's areas, the scene (code) and free params.
 */
public class TaichiParam {
    private final String code;
    private final String uid;
    private final String did;
    private final String sessionClientId;
    private final int offset;
    private final List<Long> userLoc = new ArrayList<>();
    private final Map<String, Object> params = new HashMap<>();
    private final boolean debug;
    private int rows;
    private String uq;

    /**
     * Reads a request JSON such as {"uid":"u1","did":"d1","rows":10,"offset":0,"sessionClientId":"s1",
     * "userLoc":[1],"debug":false,"params":{...}} for the given scene.
     */
    public TaichiParam(String code, JSONObject request) {
        this.code = code;
        this.uid = request.getString("uid");
        this.did = request.getString("did");
        this.sessionClientId = request.getString("sessionClientId");
        this.rows = request.getIntValue("rows");
        this.offset = request.getIntValue("offset");
        this.debug = request.getBooleanValue("debug");
        this.uq = request.getString("uq");
        JSONArray loc = request.getJSONArray("userLoc");
        if (loc != null) {
            for (int i = 0; i < loc.size(); i++) {
                userLoc.add(loc.getLong(i));
            }
        }
        JSONObject requestParams = request.getJSONObject("params");
        if (requestParams != null) {
            params.putAll(requestParams);
        }
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public int getRows() {
        return rows;
    }

    public void setRows(int rows) {
        this.rows = rows;
    }

    public int getOffset() {
        return offset;
    }

    public String getCode() {
        return code;
    }

    public String getSessionClientId() {
        return sessionClientId;
    }

    public String uidOrDid() {
        return hasUid() ? uid : did;
    }

    public boolean hasUid() {
        return uid != null && !uid.isEmpty();
    }

    public boolean hasDid() {
        return did != null && !did.isEmpty();
    }

    public boolean hasIdentity() {
        return hasUid() || hasDid();
    }

    public String getUid() {
        return uid;
    }

    public String getDid() {
        return did;
    }

    public String getUq() {
        return uq;
    }

    public void setUq(String uq) {
        this.uq = uq;
    }

    public List<Long> getUserLoc() {
        return userLoc;
    }

    public boolean isDebug() {
        return debug;
    }
}
