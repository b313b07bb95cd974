package com.bratanex.tele.sim;

/**
 * Mutable record of one siminfo row: ids, slot, color, name and network codes.
 */
public class SimInfo {
    public String iccId;
    public int subId;
    public int simSlot;
    public int color;
    public String displayName;
    public String mcc;
    public String mnc;
}
