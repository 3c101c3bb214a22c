/*
 * A command-line driver for kafkaClient in which one client both writes and reads. The stream is
 * read until no message arrives within the consumer timeout, and only then does close release it,
 * keyed by channelId+topic+groupId.
 */
import com.welmefen.kafkaClient;

import java.util.Arrays;

import kafka.consumer.ConsumerIterator;
import kafka.consumer.ConsumerTimeoutException;
import kafka.consumer.KafkaStream;

/**
 * 示例：用法 Example channelId sp_key topic groupId 消息1 [消息2 ...]
 * 第一条消息用produce发送，其余的用produceList发送，再以groupId读取topic并打印读到的消息。
 */
public class Example {
	public static void main(String[] args) {
		String channelId = args[0], sp_key = args[1], topic = args[2], groupId = args[3];
		try {
			kafkaClient client = new kafkaClient(channelId, sp_key);
			client.produce(args[4], topic);
			if (args.length > 5) {
				client.produceList(Arrays.asList(args).subList(5, args.length), topic);
			}
			KafkaStream<byte[], byte[]> stream = client.consume(topic, groupId);
			ConsumerIterator<byte[], byte[]> it = stream.iterator();
			try {
				while (it.hasNext()) {
					System.out.println(new String(it.next().message(), "UTF-8"));
				}
			} catch (ConsumerTimeoutException e) {
				// consumer.timeout.ms内没有新消息，读完了
			}
			// The key is the plain concatenation with no separator, for example "c1"+"t"+"g" gives
			// "c1tg", the same form the tests pass for the same triple.
			client.close(channelId + topic + groupId);
		} catch (Exception e) {
			// Any failure inside the try prints only its message and ends the process with status
			// 1.
			System.out.println(e.getMessage());
			System.exit(1);
		}
	}
}
