/*
 * Mutable holder for Kafka cluster connection settings in two groups. The consumer group holds the
 * ZooKeeper address and timeouts, the consumer group id, auto-commit and offset reset. The
 * producer group holds the broker list, send mode, compression, serializer, ZooKeeper client
 * timeout and client id. kafkaClient keeps one live instance, passes it to the property builders
 * used by each producer and consumer, and clones it so a failed reload can put the previous
 * settings back.
 */
package com.bean;

/**
 * kafka集群信息
 */
public class kafkaServerInfo implements Cloneable {
	/**
	 * Every setting is kept as a String, including timeouts and on/off flags, and nothing in this
	 * class checks that a value parses as a number or boolean.
	 */
	private String zookeeper_connect;//kafka集群的zk
	private String zookeeper_conntimeout_ms;//连接zk的超时时间
	private String group_id;//消费端所在的组
	private String consume_timeout_ms;//消费端超时时间
    private String zookeeper_session_timeout_ms;//维护zk的时间
    private String zookeeper_sync_time_ms;//同步zk的超时时间
    private String auto_commit_enable;//自动提交消费
    private String auto_commit_interval_ms;//自动提交的时间
    private String auto_offset_reset;//offset
    /**
     * Used by the producer side. The zookeeper and auto-commit fields above belong to the consumer
     * side.
     */
    private String metadata_broker_list;//生产端的broker
    private String producer_type;//同步或异步
    private String compression_codec;//压缩方式
    private String serializer_class;//序列化方式
    /**
     * Separate from zookeeper_conntimeout_ms above. This one sits with the producer-side settings,
     * so setting one does not change the other.
     */
    private String zk_connectiontimeout_ms;//使用zk连接创建客户端的超时时间
    private String client_id;//producer的clientid

	/**
	 * Getters and setters do no checking: null and empty strings are stored and returned as given.
	 */
	public String getZookeeper_connect() {
		return zookeeper_connect;
	}
	public void setZookeeper_connect(String zookeeper_connect) {
		this.zookeeper_connect = zookeeper_connect;
	}
	public String getZookeeper_conntimeout_ms() {
		return zookeeper_conntimeout_ms;
	}
	public void setZookeeper_conntimeout_ms(String zookeeper_conntimeout_ms) {
		this.zookeeper_conntimeout_ms = zookeeper_conntimeout_ms;
	}
	public String getGroup_id() {
		return group_id;
	}
	public void setGroup_id(String group_id) {
		this.group_id = group_id;
	}
	public String getConsume_timeout_ms() {
		return consume_timeout_ms;
	}
	public void setConsume_timeout_ms(String consume_timeout_ms) {
		this.consume_timeout_ms = consume_timeout_ms;
	}
	public String getZookeeper_session_timeout_ms() {
		return zookeeper_session_timeout_ms;
	}
	public void setZookeeper_session_timeout_ms(
			String zookeeper_session_timeout_ms) {
		this.zookeeper_session_timeout_ms = zookeeper_session_timeout_ms;
	}
	public String getZookeeper_sync_time_ms() {
		return zookeeper_sync_time_ms;
	}
	public void setZookeeper_sync_time_ms(String zookeeper_sync_time_ms) {
		this.zookeeper_sync_time_ms = zookeeper_sync_time_ms;
	}
	public String getAuto_commit_enable() {
		return auto_commit_enable;
	}
	public void setAuto_commit_enable(String auto_commit_enable) {
		this.auto_commit_enable = auto_commit_enable;
	}
	public String getAuto_commit_interval_ms() {
		return auto_commit_interval_ms;
	}
	public void setAuto_commit_interval_ms(String auto_commit_interval_ms) {
		this.auto_commit_interval_ms = auto_commit_interval_ms;
	}
	public String getAuto_offset_reset() {
		return auto_offset_reset;
	}
	public void setAuto_offset_reset(String auto_offset_reset) {
		this.auto_offset_reset = auto_offset_reset;
	}
	public String getMetadata_broker_list() {
		return metadata_broker_list;
	}
	public void setMetadata_broker_list(String metadata_broker_list) {
		this.metadata_broker_list = metadata_broker_list;
	}
	public String getProducer_type() {
		return producer_type;
	}
	public void setProducer_type(String producer_type) {
		this.producer_type = producer_type;
	}
	public String getCompression_codec() {
		return compression_codec;
	}
	public void setCompression_codec(String compression_codec) {
		this.compression_codec = compression_codec;
	}
	public String getSerializer_class() {
		return serializer_class;
	}
	public void setSerializer_class(String serializer_class) {
		this.serializer_class = serializer_class;
	}
	public String getZk_connectiontimeout_ms() {
		return zk_connectiontimeout_ms;
	}
	public void setZk_connectiontimeout_ms(String zk_connectiontimeout_ms) {
		this.zk_connectiontimeout_ms = zk_connectiontimeout_ms;
	}

	public String getClient_id() {
		return client_id;
	}
	public void setClient_id(String client_id) {
		this.client_id = client_id;
	}
	
	/**
	 * Shallow copy through Object.clone. Every field is a String, which cannot change, so later
	 * setter calls on either object do not affect the other. The class implements Cloneable, so
	 * the catch does not run and a copy is returned.
	 */
	public Object clone(){
		kafkaServerInfo ksi = null;
		try {
			ksi = (kafkaServerInfo)super.clone();
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
		return ksi;
		
	}

    
}
