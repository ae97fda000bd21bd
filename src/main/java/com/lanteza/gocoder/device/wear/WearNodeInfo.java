/*
 * Holds a wearable node's display name and id, copied from a platform node or from another
 * instance, and converts to and from JSON with Gson, using the field names mNodeName and mNodeId
 * as keys.
 */
package com.lanteza.gocoder.device.wear;

import com.google.android.gms.wearable.Node;
import com.google.gson.Gson;

public class WearNodeInfo {
    private String mNodeName = null;
    private String mNodeId = null;

    public WearNodeInfo() {
    }

    public WearNodeInfo(Node node) {
        this.mNodeName = node.getDisplayName();
        this.mNodeId = node.getId();
    }

    public WearNodeInfo(WearNodeInfo info) {
        this.mNodeName = info.getNodeName();
        this.mNodeId = info.getNodeId();
    }

    public String getNodeName() {
        return this.mNodeName;
    }

    public void setNodeName(String nodeName) {
        this.mNodeName = nodeName;
    }

    public String getNodeId() {
        return this.mNodeId;
    }

    public void setNodeId(String nodeId) {
        this.mNodeId = nodeId;
    }

    public static WearNodeInfo fromJSON(String json) {
        return new Gson().fromJson(json, WearNodeInfo.class);
    }

    /**
     * The adapter's sendObject finds this method by reflection, so instances are sent as this
     * JSON.
     */
    public String toJSON() {
        return new Gson().toJson(this);
    }
}
