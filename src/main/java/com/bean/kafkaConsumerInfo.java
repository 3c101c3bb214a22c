/*
 * A bean holding a channel id, a topic and a list of consumer group names.
 */
package com.bean;

import java.util.List;

public class kafkaConsumerInfo implements  Cloneable{
	private String channelId;//采集通道id
	private String topic;//kafka topic
	private List<String> group_names;//消费分组名称列表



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
	public void setGroup_names(List<String> group_names) {
		this.group_names = group_names;
	}

	public Object clone(){
		kafkaConsumerInfo kci = null;
		try {
			// Object.clone copies fields shallowly, so the copy shares the same group_names list
			// object with the original.
			kci = (kafkaConsumerInfo)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return kci;
		
	}
  
}
