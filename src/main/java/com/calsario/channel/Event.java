/*
 * Holds one event table row in memory, filled column by column by the ChannelSQL query methods and
 * used by its update methods to target a row by id.
 */
package com.calsario.channel;

class Event {

    /**
     * 事件Id
     */
    private int mId;
    /**
     * mDate is the event's base time and mTime the delay added to it to decide when the row is
     * due.
     */
    private long mDate;
    private long mTime;
    private String mKey;
    private String mValue;
    private int mType;
    /**
     * mNet is the send threshold copied from the net column, while mEventNet is the network saved
     * when the row was inserted.
     */
    private int mNet;
    private int mEventNet;

    
    public int getId() {
        return mId;
    }

    
    public void setId(int id) {
        mId = id;
    }

    
    public long getDate() {
        return mDate;
    }

    
    public void setDate(long date) {
        mDate = date;
    }

    
    public String getKey() {
        return mKey;
    }
    
    public void setKey(String key) {
        mKey = key;
    }

    
    public String getValue() {
        return mValue;
    }

    
    public void setValue(String value) {
        mValue = value;
    }

    
    public long getTime() {
        return mTime;
    }

    
    public void setTime(long time) {
        mTime = time;
    }

    
    public int getType() {
        return mType;
    }

    
    public void setType(int type) {
        mType = type;
    }

    
    public int getNet() {
        return mNet;
    }

    
    public void setNet(int net) {
        mNet = net;
    }


	public int getEventNet() {
		return mEventNet;
	}


	public void setEventNet(int eventNet) {
		this.mEventNet = eventNet;
	}
}
