/*
 * Mutable holder for one producer entry: a channel id, the Kafka topic name that produce matches
 * against, and topic size and partition count, cloneable for configuration snapshots.
 */
package com.bean;

public class kafkaProducerInfo implements  Cloneable{
	private String channelId;//采集通道id
	private String topic;//kafka topic
	private Integer topic_size;
    private Integer partition_num;//分区数
    


	public String getChannelId() {
		return channelId;
	}
	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}
	public String getTopic() {
		return topic;
	}
	public void setTopic(String topic) {
		this.topic = topic;
	}
	public Integer getTopic_size() {
		return topic_size;
	}
	public void setTopic_size(Integer topic_size) {
		this.topic_size = topic_size;
	}
	public Integer getPartition_num() {
		return partition_num;
	}
	public void setPartition_num(Integer partition_num) {
		this.partition_num = partition_num;
	}
	
	/**
	 * Shallow copy through Object.clone. All fields are Strings or Integers, which cannot change,
	 * so the copy is independent of the original. Cloneable is implemented, so the catch does not
	 * run.
	 */
	public Object clone(){
		kafkaProducerInfo kpi = null;
		try {
			kpi = (kafkaProducerInfo)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return kpi;
		
	}
  
}
