/*
 * Records one call's line type, remote number, direction, state and timing. The constructor stamps
 * startTime and derives typeName and callKey from the SIP id: id 2 with number 100 gives
 * "SIP2:100", and id 0 gives "PSTN:100". Status 1 at creation marks the call incoming, which
 * toString shows as "In"; any other status marks it outgoing. setState stamps connectedTime on
 * state 3 and computes durationMs on state 0.
 */
package com.bratanex.tele;

public class CallRecord {
    public String callKey;
    public boolean connected;
    public int direction;
    public int durationMs;
    public long startTime;
    /**
     * Private so changes go through setState, which keeps the timing fields in step.
     */
    private int state;
    public String typeName;
    public String remoteNumber;
    public String extra;
    public int sipId;
    public long connectedTime;

    CallRecord(int id, String number, int status) {
        this.sipId = id;
        this.startTime = System.currentTimeMillis();
        this.typeName = id == 0 ? "PSTN" : "SIP" + id;
        this.direction = status == 1 ? 1 : 2;
        this.state = status;
        this.connected = false;
        this.remoteNumber = number;
        this.callKey = this.typeName + ":" + this.remoteNumber;
    }

    public int getState() {
        return state;
    }

    /**
     * A repeated state is ignored, so connectedTime is not reset. On 0, time is counted from start
     * if the previous state was 1, otherwise from connection, or from start if never connected.
     * The int cast overflows past about 24.8 days.
     */
    public void setState(int status) {
        if (status != this.state) {
            int previous = this.state;
            this.state = status;
            if (status == 3) {
                this.connectedTime = System.currentTimeMillis();
            } else if (status == 0) {
                if (previous == 1) {
                    this.durationMs = (int) (System.currentTimeMillis() - this.startTime);
                } else {
                    this.durationMs = (int) (System.currentTimeMillis()
                            - (this.connectedTime != 0 ? this.connectedTime : this.startTime));
                }
            }
        }
    }

    @Override
    public String toString() {
        StringBuffer info = new StringBuffer();
        info.append(this.typeName);
        info.append('/');
        info.append(this.sipId);
        info.append(": ");
        info.append(this.remoteNumber);
        info.append(',');
        info.append(this.direction == 1 ? "In" : "Out");
        info.append(',');
        info.append(this.extra);
        info.append(", ");
        info.append("status=");
        info.append(this.state);
        return info.toString();
    }
}
