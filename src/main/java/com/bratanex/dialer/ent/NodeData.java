package com.bratanex.dialer.ent;

/**
 * One node's data: id, texts, icon address, tag, position offsets and weight. PospalApi fills one
 * per recharge-log row (see queryAllRechargeLogs) and hands the list to an EntryListener.
 */
public class NodeData {
    public String nodeId;
    public String title;
    public String detail;
    public String iconUrl;
    public String tag;
    public float offsetX;
    public float offsetY;
    public float weight;
}
