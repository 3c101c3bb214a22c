/*
 * Mutable holder for a collection channel's id, key, name and rate limit, with a clone so
 * kafkaClient can snapshot it before a reload and put it back if the reload fails.
 */
package com.bean;

public class kafkaChannelInfo implements Cloneable {
	private String channelId;//采集通道
	private String sp_key;
	private String names;//采集通道的名称
	private Integer limit_count;//限流数量
    private String limit_unit;//限流单位 
    
    
	public String getChannelId() {
		return channelId;
	}
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}
	public String getSp_key() {
		return sp_key;
	}
	public void setSp_key(String sp_key) {
		this.sp_key = sp_key;
	}

	public String getNames() {
		return names;
	}
	public void setNames(String names) {
		this.names = names;
	}
	public Integer getLimit_count() {
		return limit_count;
	}
	public void setLimit_count(Integer limit_count) {
		this.limit_count = limit_count;
	}
	public String getLimit_unit() {
		return limit_unit;
	}
	public void setLimit_unit(String limit_unit) {
		this.limit_unit = limit_unit;
	}


	/**
	 * Shallow copy through Object.clone. Every field is a String or Integer, which cannot change,
	 * so the copy shares no changeable state with the original. The class implements Cloneable, so
	 * the catch does not run and a copy is returned.
	 */
	public Object clone(){
		kafkaChannelInfo kci = null;
		try {
			kci = (kafkaChannelInfo)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return kci;
		
	}
	
}
