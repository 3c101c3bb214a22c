/*
 * Gives callers a Kafka reader and writer for one channel, with settings fetched from a
 * configuration service instead of supplied by the caller. The constructor loads cluster settings,
 * producer and consumer topic lists and channel data into four holder fields. produce and
 * produceList build a short-lived producer on each call and send only to topics listed for
 * producers. consume opens a connector for a listed consumer topic and registers it so close can
 * shut it down by key. updateConfigurationTiming starts periodic reloads that replace the holders,
 * or put back a snapshot when a reload fails.
 */
package com.welmefen;

import com.bean.kafkaChannelInfo;
import com.bean.kafkaConsumerInfo;
import com.bean.kafkaProducerInfo;
import com.bean.kafkaServerInfo;
import com.utils.kafkaCommonUntils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import kafka.consumer.Consumer;
import kafka.consumer.ConsumerConfig;
import kafka.consumer.ConsumerTimeoutException;
import kafka.consumer.KafkaStream;
import kafka.javaapi.consumer.ConsumerConnector;
import kafka.javaapi.producer.Producer;
import kafka.producer.KeyedMessage;
import kafka.producer.ProducerConfig;

import org.apache.log4j.Logger;

/**
 * 读写服务
 */
public class kafkaClient {
	private Logger logger = Logger.getLogger(kafkaClient.class);
	/**
	 * Serializes the produce methods and consumer creation. consume scans the topic list outside
	 * this lock and takes it only around building the connector.
	 */
	private Lock lock = new ReentrantLock();
	/**
	 * channelId and sp_key are kept so each timed reload can repeat the same access request.
	 */
	private String channelId = "";//采集通道id
	private String sp_key = "";
	/**
	 * The configuration service address is fixed at localhost:9091 and is used both at
	 * construction and on every reload.
	 */
	private final String ip = "localhost";//配置服务ip
	private final Integer port = 9091;//配置服务端口
	
	
	/**
	 * Set only by updateConfigurationTiming and never reset. While false, an unknown topic gets
	 * one 10-second wait and rescan. Once true, produce returns with nothing sent and no error,
	 * and consume returns null.
	 */
	private boolean updateFlag = false; //是否开启定时更新配置
    /**
     * volatile because TimeRenewConfigThread swaps these references from another thread, so each
     * read sees a whole holder, either the old one or the new one.
     */
    private volatile kafkaServerInfo kafkaServer = new kafkaServerInfo();//调用方连接的kafka集群配置
    private volatile List<kafkaProducerInfo> kafkaProducers = new ArrayList<kafkaProducerInfo>();//kafka生产者信息列表
    private volatile List<kafkaConsumerInfo> kafkaConsumers = new ArrayList<kafkaConsumerInfo>();//kafka消费者信息列表
    private volatile kafkaChannelInfo kafkaChannel = new kafkaChannelInfo();//采集通道信息
    /**
     * Maps channelId+topic+groupId, joined with no separator (channel "c1", topic "t", group "g"
     * gives "c1tg"), to a map holding the connector, the stream and the stream map. A second
     * consume with the same three values overwrites the entry.
     */
    private Map<String,Map> shutdownConsumer = new HashMap<String, Map>();
    
    
	public kafkaClient(String channelId,String sp_key) throws Exception{
		this.channelId = channelId;
		this.sp_key = sp_key;
		Map map = kafkaCommonUntils.accessPrivilege(channelId, sp_key, ip, port, kafkaServer, kafkaProducers, kafkaConsumers,kafkaChannel);
		// On the success code the holders stay as accessPrivilege left them. Any other result
		// aborts construction with the service's msg text.
		if(map.get("code") == "101"){
			
		}else{
			throw new Exception(map.get("msg").toString());
		}
	}

	
	/**
	 * 
	 * @Title: produce
	 * @Description:往kafka集群发送消息
	 * @param msg
	 * @param topic
	 * @throws Exception
	 */
	@SuppressWarnings("resource")
	public void produce(String msg,String topic) throws Exception{
		// A new Producer is built on every call from the current kafkaServer settings, and is
		// closed and the lock released however the call ends.
		lock.lock();
		// Becomes true once any producer entry matches the topic.
		boolean flag = false;
		Producer<String, String> producer = null;
		try {
			producer = new Producer<String, String>(new ProducerConfig(kafkaCommonUntils.producerProperties(kafkaServer)));
			// Every entry whose topic equals the argument gets its own send, so two entries
			// listing topic "t" send the message twice.
			for(kafkaProducerInfo kafkaProducer: kafkaProducers){
				if(kafkaProducer.getTopic().equals(topic)){
					logger.info("往kafka集群发送消息："+msg);
					KeyedMessage<String, String> data = new KeyedMessage<String, String>(kafkaProducer.getTopic(),msg);
					producer.send(data);
					flag = true;
				}
			}
			// Without timed updates, the method waits 10000 ms while still holding the lock, which
			// blocks other produce and consume calls. It then rescans kafkaProducers, re-reading
			// the field in case a reload replaced the list, and throws if the topic is still
			// missing.
			if(!flag){
				if(updateFlag){
					
				}else{
					// 等待配置加载后重试一次
					Thread.sleep(10000);
					for(kafkaProducerInfo kafkaProducer: kafkaProducers){
						if(kafkaProducer.getTopic().equals(topic)){
							logger.info("往kafka集群发送消息："+msg);
							KeyedMessage<String, String> data = new KeyedMessage<String, String>(kafkaProducer.getTopic(),msg);
							producer.send(data);
							flag = true;
						}
					}
					if(!flag){
						throw new Exception("该topic不存在，请检查该channelId是否配置该topic！");
					}
				}
			}
		} finally {
			if(producer != null){
				producer.close();
			}
			this.lock.unlock();
		}
	}
	
	
	/**
	 * 
	* @Title: produceList
	* @Description: 往kafka集群发送消息列表
	* @param msg
	* @param topic
	* @throws Exception
	 */
	public void produceList(List<String> msg,String topic) throws Exception{
		lock.lock();
		logger.info("往kafka集群发送消息列表");
		boolean flag = false;
		Producer<String, String> producer = null;
		try {
			producer = new Producer<String, String>(new ProducerConfig(kafkaCommonUntils.producerProperties(kafkaServer)));
			// msgs is reused across matches and cleared first, so each matching entry sends
			// exactly the caller's messages once, in list order.
			List<KeyedMessage<String, String>> msgs = new ArrayList<KeyedMessage<String, String>>();
			for(kafkaProducerInfo kafkaProducer: kafkaProducers){
				if(kafkaProducer.getTopic().equals(topic)){
					msgs.clear();
					KeyedMessage<String, String> km = null;
					for(int j=0; j < msg.size(); j++ ){
						km = new KeyedMessage<String, String>(kafkaProducer.getTopic(),msg.get(j));
						msgs.add(km);
					}
					// An empty msg list still counts as a match, so flag is set and no exception
					// follows.
					producer.send(msgs);
					flag = true;
				}
			}
			// Same retry and no-retry rules as produce: with timed updates an unknown topic is
			// dropped silently, otherwise one 10-second wait with the lock held and then a throw.
			if(!flag){
				if(updateFlag){
					
				}else{
					Thread.sleep(10000);
					for(kafkaProducerInfo kafkaProducer: kafkaProducers){
						if(kafkaProducer.getTopic().equals(topic)){
							msgs.clear();
							KeyedMessage<String, String> km = null;
							for(int j=0; j < msg.size(); j++ ){
								km = new KeyedMessage<String, String>(kafkaProducer.getTopic(),msg.get(j));
								msgs.add(km);
							}
							producer.send(msgs);
							flag = true;
						}
					}
					if(!flag){
						throw new Exception("该topic不存在，请检查该channelId是否配置该topic！");
					}
				}
			}
		} finally {
			if(producer != null){
				producer.close();
			}
			this.lock.unlock();
		}
	}

	/**
	 * 
	* @Title: consume
	* @Description: 从kafka集群获取消息
	* @param topic
	* @param groupId
	* @return KafkaStream<byte[],byte[]>
	* @throws Exception
	 */
	public KafkaStream<byte[],byte[]> consume(String topic,String groupId) throws Exception{
		// Asking for one stream per topic means the stream list holds a single element, which is
		// taken with get(0).
		Map<String,Integer> topickMap =new HashMap<String, Integer>();   
		// Each path that finds the topic returns from inside its loop, so reaching the check below
		// means no consumer entry matched.
		boolean flag = false;
		ConsumerConnector consumerAutoCommit = null;
		KafkaStream<byte[],byte[]>  stream = null;
		// The first consumer entry with a matching topic wins, and its channelId goes into the
		// registry key.
		for(kafkaConsumerInfo kafkaConsumer: kafkaConsumers){
			if(kafkaConsumer.getTopic().equals(topic)){
				logger.info("开始从kafka集群读取消息");
				this.lock.lock();
				try {
					String channelId = kafkaConsumer.getChannelId();
					consumerAutoCommit = Consumer.createJavaConsumerConnector(new ConsumerConfig(kafkaCommonUntils.consummerProperties(kafkaServer,groupId)));
					topickMap.put(topic, 1); 
					Map<String, List<KafkaStream<byte[], byte[]>>> streamMap = consumerAutoCommit.createMessageStreams(topickMap);
					stream = streamMap.get(topic).get(0);
					Map map = new HashMap();
					map.put("ConsumerConnector",consumerAutoCommit);
					map.put("KafkaStream", stream);
					map.put("streamMap", streamMap);
					// Registered under the lock so close can later find the connector by the same
					// concatenated key.
					this.shutdownConsumer.put(channelId+topic+groupId, map);
					// The finally block releases the lock before the stream reaches the caller.
					return stream;
				} finally {
					this.lock.unlock();
				}
			}
		}
		if(!flag){
			if(updateFlag){
				// With timed updates on, callers get null for an unknown topic and must check for
				// it.
				return null;
			}else{
				// Unlike the produce methods, this wait holds no lock, because the lock is taken
				// only after a match.
				Thread.sleep(10000);
				for(kafkaConsumerInfo kafkaConsumer: kafkaConsumers){
					if(kafkaConsumer.getTopic().equals(topic)){
						logger.info("开始从kafka集群读取消息");
						this.lock.lock();
						try {
							String channelId = kafkaConsumer.getChannelId();
							consumerAutoCommit = Consumer.createJavaConsumerConnector(new ConsumerConfig(kafkaCommonUntils.consummerProperties(kafkaServer,groupId)));
							topickMap.put(topic, 1); 
							Map<String, List<KafkaStream<byte[], byte[]>>> streamMap = consumerAutoCommit.createMessageStreams(topickMap);
							stream = streamMap.get(topic).get(0);
							Map map = new HashMap();
							map.put("ConsumerConnector",consumerAutoCommit);
							map.put("KafkaStream", stream);
							map.put("streamMap", streamMap);
							this.shutdownConsumer.put(channelId+topic+groupId, map);
							return stream;
						} finally {
							this.lock.unlock();
						}
					}
				}
				if(!flag){
					throw new Exception("该topic不存在，请检查该channelId是否配置该topic！");
				}
			}
		}
		return null;
	}
	
	
	
	/**
	 * 
	 * @param interval
	 * @Title: updateConfigurationTiming
	 * @Description:定时更新配置信息  interval为定时间隔时间，单位ms
	 */
	public void updateConfigurationTiming(Integer interval){
		// Each call starts a further endless timer thread. interval is in milliseconds and is
		// slept before the first reload.
		this.updateFlag = true;
		new Thread(){
			public void run() {
				while(true){
					try {
						Thread.sleep(interval);
						// Starts a new reload thread without waiting for it, so reloads overlap if
						// one takes longer than interval. An exception is printed and the loop
						// carries on.
						new TimeRenewConfigThread().start();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	 /**
  	 * 定时更新配置信息线程，更新失败时恢复原配置
  	 */
      private class TimeRenewConfigThread extends Thread{
    	  kafkaServerInfo  kafkaServerTemp = new kafkaServerInfo();
    	  List<kafkaProducerInfo> kafkaProducersTemp = new ArrayList<kafkaProducerInfo>();
    	  List<kafkaConsumerInfo> kafkaConsumersTemp = new ArrayList<kafkaConsumerInfo>();
    	  kafkaChannelInfo kafkaChannelTemp = new kafkaChannelInfo();
    	  public TimeRenewConfigThread(){
              // Runs on the timer thread before start, so the snapshot is taken before
              // the reload.
              this.kafkaServerTemp = (kafkaServerInfo)kafkaServer.clone();
              // The lists are copied element by element so the snapshot shares no list object with
              // the live configuration.
              this.kafkaProducersTemp = new ArrayList<kafkaProducerInfo>();
              for(kafkaProducerInfo kpi: kafkaProducers)  
           	  {  
              	kafkaProducerInfo kp = (kafkaProducerInfo)kpi.clone(); 
              	kafkaProducersTemp.add(kp);
           	  }
              this.kafkaConsumersTemp = new ArrayList<kafkaConsumerInfo>();
              for(kafkaConsumerInfo kci: kafkaConsumers)  
           	  {  
              	kafkaConsumerInfo kc = (kafkaConsumerInfo)kci.clone(); 
              	kafkaConsumersTemp.add(kc);
           	  }
              this.kafkaChannelTemp = (kafkaChannelInfo) kafkaChannel.clone();
    	  }
          public void run() {
          	try {
                  // Fills new holders that replace the live ones on success, so each entry is
                  // listed once and no caller sees a half-loaded setting. The copies are kept only
                  // for restoring.
                  kafkaServerInfo kafkaServerNew = new kafkaServerInfo();
                  List<kafkaProducerInfo> kafkaProducersNew = new ArrayList<kafkaProducerInfo>();
                  List<kafkaConsumerInfo> kafkaConsumersNew = new ArrayList<kafkaConsumerInfo>();
                  kafkaChannelInfo kafkaChannelNew = new kafkaChannelInfo();
                  Map map = kafkaCommonUntils.accessPrivilege(channelId, sp_key, ip, port, kafkaServerNew, kafkaProducersNew, kafkaConsumersNew,kafkaChannelNew);
                  // The four fields are published one after another, and each write is visible at
                  // once because the fields are volatile.
                  if(map.get("code")=="101"){
                  	kafkaServer = kafkaServerNew;
                  	kafkaProducers = kafkaProducersNew;
                  	kafkaConsumers = kafkaConsumersNew;
                  	kafkaChannel = kafkaChannelNew;
      			  }else{
      				// Puts back the copies made when this thread was built, that is, the
      				// configuration that was live when the timer created it.
      				kafkaServer =  this.kafkaServerTemp;
      				kafkaProducers = this.kafkaProducersTemp;
      				kafkaConsumers = this.kafkaConsumersTemp;
      				kafkaChannel = this.kafkaChannelTemp;
      				// The exception is caught just below and only printed, so a failed reload
      				// leaves no trace apart from the stack trace. Its message is the code, not
      				// msg.
      				throw new Exception(map.get("code").toString());
      			  } 
          	} catch (Exception e) {
          		e.printStackTrace();
          		e.getMessage();
          	}
          }
      }
      
      /**
       * key must be built as consume builds it, channelId+topic+groupId. An unknown key does
       * nothing. Any failure while waiting or shutting down is rethrown as a plain Exception that
       * carries only the message.
       */
      public void close(String key) throws Exception{
    	  if(shutdownConsumer.containsKey(key)){
    		  logger.info("关闭consumer"+key);
    		  try {
    			  Map map = shutdownConsumer.get(key);
    			  ConsumerConnector conn = (ConsumerConnector) map.get("ConsumerConnector");
    			  KafkaStream stream = (KafkaStream) map.get("KafkaStream");
    			  // 等待流中的消息处理完
    			  try {
    				  // Polls every 100 ms. A ConsumerTimeoutException ends the wait instead of
    				  // failing the close.
    				  while(!stream.isEmpty()){
    					  Thread.sleep(100);
    				  }
    			  } catch (ConsumerTimeoutException e) {
    				  // consumer.timeout.ms内没有新消息，流中的消息已处理完
    			  }
    			  // Reached once the stream is empty, or once no message arrives within
    			  // consumer.timeout.ms.
    			  logger.info("准备关闭consumer:"+key);
    			  // The registry entry is left in place after shutdown.
    			  conn.shutdown();
			} catch (Exception e) {
				e.printStackTrace();
				throw new Exception(e.getMessage());
			}
    	  }
      }
      
}
