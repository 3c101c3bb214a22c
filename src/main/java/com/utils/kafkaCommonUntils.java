/*
 * Fetches Kafka client settings from a remote configuration service and turns them into Properties
 * for Kafka clients. accessPrivilege signs the channel ID with md5Encrypt, sends it over a plain
 * socket, and copies the JSON reply into the caller's kafkaServerInfo, producer list, consumer
 * list and kafkaChannelInfo. producerProperties and consummerProperties read a filled
 * kafkaServerInfo, so accessPrivilege has to run first. Both build on newProperties, whose put
 * drops null values.
 */
package com.utils;

import com.bean.kafkaChannelInfo;
import com.bean.kafkaConsumerInfo;
import com.bean.kafkaProducerInfo;
import com.bean.kafkaServerInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.sf.json.JSONObject;

public class kafkaCommonUntils {
	// 配置服务没有给出的配置项(null)不设置，由kafka取默认值
	private static Properties newProperties() {
		// Properties extends Hashtable, which rejects null values; setProperty calls put, so this
		// override makes a null getter result add no entry and return null, leaving any earlier
		// value for that key in place.
		return new Properties() {
			@Override
			public synchronized Object put(Object key, Object value) {
				return value == null ? null : super.put(key, value);
			}
		};
	}
	// 每行配置，生产者
	public static Properties producerProperties(kafkaServerInfo kafkaServer) {
		// Each key takes its value from kafkaServer fields filled by accessPrivilege, and a null
		// field leaves the key absent. Setting a key that is already present replaces its value.
		Properties prop = newProperties();
		prop.setProperty("zookeeper.connect", kafkaServer.getZookeeper_connect());
		prop.setProperty("zookeeper.connectiontimeout.ms", kafkaServer.getZookeeper_conntimeout_ms());
		prop.setProperty("consumer.timeout.ms", kafkaServer.getConsume_timeout_ms());
		prop.setProperty("zookeeper.session.timeout.ms", kafkaServer.getZookeeper_session_timeout_ms());
		prop.setProperty("zookeeper.sync.time.ms", kafkaServer.getZookeeper_sync_time_ms());
		prop.setProperty("auto.commit.interval.ms", kafkaServer.getAuto_commit_interval_ms());
		prop.setProperty("auto.offset.reset", kafkaServer.getAuto_offset_reset());
		prop.setProperty("metadata.broker.list", kafkaServer.getMetadata_broker_list());
		prop.setProperty("producer.type", kafkaServer.getProducer_type());
		prop.setProperty("compression.codec", kafkaServer.getCompression_codec());
		prop.setProperty("serializer.class", kafkaServer.getSerializer_class());
		prop.setProperty("zk.connectiontimeout.ms", kafkaServer.getZk_connectiontimeout_ms());
		prop.setProperty("client.id", kafkaServer.getClient_id());
		prop.setProperty("metadata.broker.list", kafkaServer.getMetadata_broker_list());
		prop.setProperty("producer.type", kafkaServer.getProducer_type());
		prop.setProperty("compression.codec", kafkaServer.getCompression_codec());
		prop.setProperty("serializer.class", kafkaServer.getSerializer_class());
		return prop;
	}
	// 每行配置，消费者
	public static Properties consummerProperties(kafkaServerInfo kafkaServer,String groupId) {
		Properties prop = newProperties();
		prop.setProperty("zookeeper.connect", kafkaServer.getZookeeper_connect());
		prop.setProperty("zookeeper.connectiontimeout.ms", kafkaServer.getZookeeper_conntimeout_ms());
		prop.setProperty("consumer.timeout.ms", kafkaServer.getConsume_timeout_ms());
		prop.setProperty("zookeeper.session.timeout.ms", kafkaServer.getZookeeper_session_timeout_ms());
		prop.setProperty("zookeeper.sync.time.ms", kafkaServer.getZookeeper_sync_time_ms());
		// A null auto_commit_enable means "true" here, while accessPrivilege stores "false" when
		// the service omits it, so this default only applies to objects not filled there.
		prop.setProperty("auto.commit.enable", kafkaServer.getAuto_commit_enable()==null?"true":kafkaServer.getAuto_commit_enable().toString());
		prop.setProperty("auto.commit.interval.ms", kafkaServer.getAuto_commit_interval_ms());
		prop.setProperty("auto.offset.reset", kafkaServer.getAuto_offset_reset());
		prop.setProperty("metadata.broker.list", kafkaServer.getMetadata_broker_list());
		// bootstrap.servers reuses the broker list, and both deserializers are fixed to string
		// ones regardless of the server settings.
		prop.put("bootstrap.servers", kafkaServer.getMetadata_broker_list());
		prop.put("key.deserializer",  "org.apache.kafka.common.serialization.StringDeserializer");
		prop.put("value.deserializer",  "org.apache.kafka.common.serialization.StringDeserializer");
		// The group comes from the caller, not from kafkaServer's group_id; a null groupId is
		// dropped by the put override.
		prop.setProperty("group.id", groupId);
		prop.setProperty("producer.type", kafkaServer.getProducer_type());
		prop.setProperty("compression.codec", kafkaServer.getCompression_codec());
		prop.setProperty("serializer.class", kafkaServer.getSerializer_class());
		prop.setProperty("zk.connectiontimeout.ms", kafkaServer.getZk_connectiontimeout_ms());
		prop.setProperty("client.id", kafkaServer.getClient_id());	
		return prop;
	}
	/***
	 * 通过访问socket获取配置信息
	 * @param channelId 合作厂商ID
	 * @param sp_key  商家key
	 * @param ip
	 * @param port
	 */
	public static Map accessPrivilege(String channelId,String sp_key,String ip,Integer port,kafkaServerInfo kafkaServer,List<kafkaProducerInfo> kafkaProducerList,List<kafkaConsumerInfo> kafkaConsumerList,kafkaChannelInfo kafkaChannel)throws Exception {
		// The map holds "code" ("101" on success, "102" on failure) and, on failure, "msg"; the
		// configuration itself comes back through the four out parameters.
		Map resultMap=new HashMap();
		// "".equals(null) is false, so a null channelId reaches the second test and is rejected
		// too, before any network use.
		if ("".equals(channelId)||channelId==null) {
			resultMap.put("code", "102");
			resultMap.put("msg", "channelId不能为空！");
			return resultMap;
		}
		JSONObject jsonObject=null;
		// The sign is the MD5 hex of channelId followed by sp_key, sent together with the channel
		// ID as a single JSON object.
		String request=kafkaCommonUntils.md5Encrypt(channelId, sp_key);
		request="{\"channelId\":\"" + channelId + "\"," + "\"sign\":\"" + request + "\"}";
		try (Socket socket = new Socket(ip, port)) {
			PrintStream ps = new PrintStream(socket.getOutputStream());
			ps.print(request);
			ps.flush();
			// 关闭输出端
			socket.shutdownOutput();
			String response="";
			BufferedReader br = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			char [] bytes=new char[1024];
			int number=-1;
			StringBuffer bf=new StringBuffer();
			// Reads up to 1024 chars at a time until end of stream; for example, a 2500-char reply
			// arrives as chunks of 1024, 1024 and 452.
			while ((number=br.read(bytes))>0) {
				response=String.valueOf(bytes,0,number);
				bf.append(response);
			}
			if (!br.toString().equals("")) {
				try {
					jsonObject=JSONObject.fromObject(bf.toString());
					// If flag is missing, null is unboxed and throws, which lands in the
					// parse-failure branch below.
					boolean configFlag=(boolean) jsonObject.get("flag");
					if (configFlag) {
						Map kafkaServerMap= (Map) jsonObject.get("kafka_server");
						List<Map> kafkaProducerLists=(List<Map>)jsonObject.get("kafka_producer");
						List<Map> kafkaConsumerLists=(List<Map>)jsonObject.get("kafka_consummer");
						Map kafkaChannelMap=(Map)jsonObject.get("kafka_channel");
						//kafkaServer
						kafkaServer.setAuto_commit_enable(kafkaServerMap.get("auto_commit_enable")!=null?kafkaServerMap.get("auto_commit_enable").toString():"false");
						kafkaServer.setAuto_commit_interval_ms(kafkaServerMap.get("auto_commit_interval_ms")==null?null:kafkaServerMap.get("auto_commit_interval_ms").toString());
						kafkaServer.setAuto_offset_reset(kafkaServerMap.get("auto_offset_reset")==null?null:kafkaServerMap.get("auto_offset_reset").toString());
						kafkaServer.setClient_id(kafkaServerMap.get("client_id")==null?null:kafkaServerMap.get("client_id").toString());
						kafkaServer.setCompression_codec(kafkaServerMap.get("compression_codec")!=null?kafkaServerMap.get("compression_codec").toString():null);
						kafkaServer.setConsume_timeout_ms(kafkaServerMap.get("consume_timeout_ms")==null?null:kafkaServerMap.get("consume_timeout_ms").toString());
						kafkaServer.setGroup_id(kafkaServerMap.get("group_id")==null?null:kafkaServerMap.get("group_id").toString());
						kafkaServer.setMetadata_broker_list(kafkaServerMap.get("metadata_broker_list")==null?null:kafkaServerMap.get("metadata_broker_list").toString());
						kafkaServer.setProducer_type(kafkaServerMap.get("producer_type")==null?null:kafkaServerMap.get("producer_type").toString());
						kafkaServer.setSerializer_class(kafkaServerMap.get("serializer_class")==null?null:kafkaServerMap.get("serializer_class").toString());
						kafkaServer.setZk_connectiontimeout_ms(kafkaServerMap.get("zk_connectiontimeout_ms")==null?null:kafkaServerMap.get("zk_connectiontimeout_ms").toString());
						kafkaServer.setZookeeper_connect(kafkaServerMap.get("zookeeper_connect")==null?null:kafkaServerMap.get("zookeeper_connect").toString());
						kafkaServer.setZookeeper_conntimeout_ms(kafkaServerMap.get("zookeeper_conntimeout_ms")==null?null:kafkaServerMap.get("zookeeper_conntimeout_ms").toString());
						kafkaServer.setZookeeper_session_timeout_ms(kafkaServerMap.get("zookeeper_session_timeout_ms")==null?null:kafkaServerMap.get("zookeeper_session_timeout_ms").toString());
						kafkaServer.setZookeeper_sync_time_ms(kafkaServerMap.get("zookeeper_sync_time_ms")==null?null:kafkaServerMap.get("zookeeper_sync_time_ms").toString());
						//kafkaProducerList
						for (Map map : kafkaProducerLists) {
							kafkaProducerInfo kafkaProducer=new kafkaProducerInfo();
							kafkaProducer.setChannelId(channelId);
							kafkaProducer.setPartition_num(map.get("partition_num")==null?null:Integer.parseInt(map.get("partition_num").toString()));
							kafkaProducer.setTopic(map.get("topic")==null?null:map.get("topic").toString());
							kafkaProducer.setTopic_size(map.get("topic_size")==null?null:Integer.parseInt(map.get("topic_size").toString()));
							kafkaProducerList.add(kafkaProducer);
						}
						//kafkaConsumerList
						for (Map map : kafkaConsumerLists) {
							kafkaConsumerInfo kafkaConsumer=new kafkaConsumerInfo();
							kafkaConsumer.setChannelId(channelId);
							// 架设获取的是多个分组名称，传递过来的数据用","分隔
							kafkaConsumer.setGroup_names(map.get("group_name")==null?null:Arrays.asList(map.get("group_name").toString().split(",")));
							kafkaConsumer.setTopic(map.get("topic")==null?null:map.get("topic").toString());
							kafkaConsumerList.add(kafkaConsumer);
						}
						//kafkaChannel
						kafkaChannel.setChannelId(channelId);
						kafkaChannel.setLimit_count(kafkaChannelMap.get("limit_count")==null?null:Integer.parseInt(kafkaChannelMap.get("limit_count").toString()));
						kafkaChannel.setLimit_unit(kafkaChannelMap.get("limit_unit")==null?null:kafkaChannelMap.get("limit_unit").toString());
						kafkaChannel.setNames(kafkaChannelMap.get("names")==null?null:kafkaChannelMap.get("names").toString());
						kafkaChannel.setSp_key(kafkaChannelMap.get("sp_key")==null?null:kafkaChannelMap.get("sp_key").toString());
						// Success is reported only after the server fields, both lists and the
						// channel have all been copied.
						resultMap.put("code", "101");
					}else { 
						resultMap.put("code", "102");
						resultMap.put("msg", jsonObject.get("msg")==null?"":jsonObject.get("msg").toString());
					}
				} catch (Exception e) {
					e.printStackTrace();
					resultMap.put("code", "102");
					resultMap.put("msg", "配置信息解析失败！");
				}
				// Once a reply is read, the method returns here; socket failures skip to the
				// catches below and reach the final return instead.
				return resultMap;
			}
		} catch (SocketTimeoutException e) {
			// 读取超时
			e.printStackTrace();
			// Timeouts, other socket errors and any other failure all give code 102 with the
			// exception's own message.
			resultMap.put("code", "102");
			resultMap.put("msg", e.getMessage());
		} catch (SocketException e) {
			e.printStackTrace();
			resultMap.put("code", "102");
			resultMap.put("msg", e.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			resultMap.put("code", "102");
			resultMap.put("msg", e.getMessage());
		}
		return resultMap;
	}
	

	
	/***
	 * MD5加码 生成32位md5码
	 * */
	public static String md5Encrypt(String channelId, String sp_key) {
		 // The digest of channelId+sp_key in UTF-8 is 16 bytes, giving 32 lowercase hex
		 // characters. A null sp_key is joined as the text "null". If getting the digest throws,
		 // nothing is appended and an empty string is returned.
		 StringBuffer resultSb = new StringBuffer();
		try {
			// 创建一个提供信息摘要算法的对象，初始化为md5算法对象
			MessageDigest md = MessageDigest.getInstance("MD5");
			// 计算后获得字节数组,这就是那128位了 
			byte[] bytes = md.digest((channelId+sp_key).getBytes("utf-8"));
			// 把数组每一字节换成16进制连成md5字符串 
			for (int i = 0; i < bytes.length; i++) {
				resultSb.append(byteToHexString(bytes[i]));
			}
		} catch (Exception e) {
			e.printStackTrace();
			e.getMessage();
		}
		return resultSb.toString();
	}

	private static String byteToHexString(byte b) {
		// Java bytes are signed, so adding 256 maps -128..-1 onto 128..255. For example, -1
		// becomes 255, which gives digits 15 and 15, so "ff"; the byte 10 gives "0a".
		int n = b;
		if (n < 0)
			n += 256;
		int d1 = n / 16;
		int d2 = n % 16;
		return hexDigits[d1] + hexDigits[d2];
	}
	/**
	 * Indexed by a value from 0 to 15 that byteToHexString computes, giving lowercase hex output.
	 */
	private static final String[] hexDigits = { "0", "1", "2", "3", "4", "5",
		"6", "7", "8", "9", "a", "b", "c", "d", "e", "f" };
	
	
	

}
