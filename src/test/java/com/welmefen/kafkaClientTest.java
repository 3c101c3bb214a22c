/*
 * Tests kafkaClient end to end against running services. Each test builds a client for channel1
 * and writes random UUID messages, so messages left on topic1 by earlier runs cannot match. Reads
 * use a fresh group id, so no earlier group's committed offsets apply. Helpers drain streams until
 * the consumer timeout and swap the channel file so a client can be built from one changed
 * setting. They also run a call on another thread with a time bound and count the process's open
 * file descriptors.
 */
package com.welmefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import kafka.consumer.ConsumerIterator;
import kafka.consumer.ConsumerTimeoutException;
import kafka.consumer.KafkaStream;

import org.junit.Test;

import com.sun.management.UnixOperatingSystemMXBean;

/**
 * 需要 stubs/start 启动的 ZooKeeper、Kafka 和配置服务替身（数据见 stubs/channels.json）
 */
public class kafkaClientTest {
	private static final String CHANNEL = "channel1";
	private static final String KEY = "key1";
	private static final String TOPIC = "topic1";
	private static final Path CHANNELS = Paths.get("stubs/channels.json");

	// 读取流，直到consumer.timeout.ms内没有新消息
	private static List<String> readAll(KafkaStream<byte[], byte[]> stream) {
		// hasNext blocks until a message arrives or the timeout passes, and the timeout exception
		// is the normal end. The result is UTF-8 text in stream order, or an empty list if nothing
		// came.
		ConsumerIterator<byte[], byte[]> it = stream.iterator();
		List<String> msgs = new ArrayList<String>();
		try {
			while (it.hasNext()) {
				msgs.add(new String(it.next().message(), StandardCharsets.UTF_8));
			}
		} catch (ConsumerTimeoutException e) {
		}
		return msgs;
	}

	// 先写到target/再改名，替身不会读到写了一半的文件
	private static void writeChannels(String json) throws Exception {
		Path changed = Paths.get("target/channels.json");
		// The target directory must already exist, or Files.write throws and the channel file is
		// left untouched.
		Files.write(changed, json.getBytes(StandardCharsets.UTF_8));
		Files.move(changed, CHANNELS, StandardCopyOption.REPLACE_EXISTING);
	}

	private static String unique() {
		return UUID.randomUUID().toString();
	}

	// 以改过一项的通道配置创建客户端，随后恢复配置
	private static kafkaClient clientWith(String setting, String changed) throws Exception {
		// replace swaps every occurrence of setting. If the text is absent, the client simply gets
		// the unchanged configuration. The finally restores the file even when construction
		// throws.
		String original = new String(Files.readAllBytes(CHANNELS), StandardCharsets.UTF_8);
		writeChannels(original.replace(setting, changed));
		try {
			return new kafkaClient(CHANNEL, KEY);
		} finally {
			writeChannels(original);
		}
	}

	// 在另一个线程里调用；锁没有释放时它会一直等下去
	private static void inAnotherThread(Callable<?> call) throws Exception {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		try {
			// A call stuck on a held lock makes get throw TimeoutException, which fails the test
			// instead of hanging it. shutdownNow interrupts the worker either way.
			executor.submit(call).get(2, TimeUnit.MINUTES);
		} finally {
			executor.shutdownNow();
		}
	}

	private static long openFiles() {
		// The cast works only on JVMs whose bean is a
		// com.sun.management.UnixOperatingSystemMXBean; elsewhere it throws ClassCastException.
		return ((UnixOperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getOpenFileDescriptorCount();
	}

	@Test
	public void constructorAsksTheConfigService() throws Exception {
		new kafkaClient(CHANNEL, KEY);
		try {
			new kafkaClient(CHANNEL, "wrong");
			fail();
		} catch (Exception e) {
			assertEquals("签名校验失败！", e.getMessage());
		}
		try {
			new kafkaClient("", KEY);
			fail();
		} catch (Exception e) {
			assertEquals("channelId不能为空！", e.getMessage());
		}
	}

	@Test
	public void producedMessageIsConsumed() throws Exception {
		kafkaClient client = new kafkaClient(CHANNEL, KEY);
		String msg = unique();
		client.produce(msg, TOPIC);
		// A count of exactly 1 checks that the message arrived and was not duplicated.
		assertEquals(1, Collections.frequency(readAll(client.consume(TOPIC, unique())), msg));
	}

	@Test
	public void producedListIsConsumedInOrder() throws Exception {
		kafkaClient client = new kafkaClient(CHANNEL, KEY);
		List<String> msgs = Arrays.asList(unique(), unique(), unique());
		client.produceList(msgs, TOPIC);
		List<String> read = readAll(client.consume(TOPIC, unique()));
		// retainAll drops foreign messages but keeps the read order, so [old, a, b, c] becomes [a,
		// b, c], which must equal msgs exactly.
		read.retainAll(msgs);
		assertEquals(msgs, read);
	}

	@Test
	public void produceToUnknownTopicThrows() throws Exception {
		kafkaClient client = new kafkaClient(CHANNEL, KEY);
		try {
			client.produce(unique(), "noSuchTopic");
			fail();
		} catch (Exception e) {
			assertEquals("该topic不存在，请检查该channelId是否配置该topic！", e.getMessage());
		}
	}

	@Test
	public void callsLeaveNoConnectionsOpen() throws Exception {
		kafkaClient client = new kafkaClient(CHANNEL, KEY);
		client.produce(unique(), TOPIC);
		client.produceList(Arrays.asList(unique()), TOPIC);
		// The baseline is taken after the first sends, so connections opened once and kept are not
		// counted. Twenty rounds must then add fewer than 10 descriptors, under one per round.
		long open = openFiles();
		for (int i = 0; i < 20; i++) {
			new kafkaClient(CHANNEL, KEY);
			client.produce(unique(), TOPIC);
			client.produceList(Arrays.asList(unique()), TOPIC);
		}
		assertTrue(openFiles() - open < 10);
	}

	@Test
	public void settingsTheServiceLeavesOutKeepKafkasDefaults() throws Exception {
		// The channel configuration then lacks compression_codec, yet the message must still
		// arrive exactly once.
		kafkaClient client = clientWith("\"compression_codec\": \"none\",", "");
		String msg = unique();
		client.produce(msg, TOPIC);
		assertEquals(1, Collections.frequency(readAll(client.consume(TOPIC, unique())), msg));
	}

	@Test
	public void failedCallsReleaseTheLock() throws Exception {
		// Port 1 makes produce fail. consume on another thread must then finish within two
		// minutes, showing that the failed call let go of the lock. The same is then checked with
		// the ZooKeeper address and the calls reversed.
		final kafkaClient noBroker = clientWith("\"127.0.0.1:9092\"", "\"127.0.0.1:1\"");
		try {
			noBroker.produce(unique(), TOPIC);
			fail();
		} catch (Exception e) {
		}
		inAnotherThread(() -> noBroker.consume(TOPIC, unique()));
		final kafkaClient noZooKeeper = clientWith("\"127.0.0.1:2181\"", "\"127.0.0.1:1\"");
		try {
			noZooKeeper.consume(TOPIC, unique());
			fail();
		} catch (Exception e) {
		}
		inAnotherThread(() -> {
			noZooKeeper.produce(unique(), TOPIC);
			return null;
		});
	}

	@Test
	public void closeShutsTheReadStreamDown() throws Exception {
		kafkaClient client = new kafkaClient(CHANNEL, KEY);
		String groupId = unique();
		KafkaStream<byte[], byte[]> stream = client.consume(TOPIC, groupId);
		readAll(stream);
		client.close(CHANNEL + TOPIC + groupId);
		// The test expects false. A stream still open would instead throw ConsumerTimeoutException
		// after the timeout, and the test would error.
		assertFalse(stream.iterator().hasNext());
	}

	@Test
	public void reloadPicksUpNewTopicsAndListsEachOnce() throws Exception {
		String original = new String(Files.readAllBytes(CHANNELS), StandardCharsets.UTF_8);
		kafkaClient client = new kafkaClient(CHANNEL, KEY);
		client.updateConfigurationTiming(100);
		try {
			// 给通道加上topic2，替身从下一次请求起提供它
			writeChannels(original.replace("{\"topic\": \"topic1\"", "{\"topic\": \"topic2\"},{\"topic\": \"topic1\""));
			KafkaStream<byte[], byte[]> stream = null;
			// The loop polls every 100 ms for up to 1000 tries, about 100 seconds, and stops at
			// the first non-null stream; null means the client does not yet know topic2.
			for (int i = 0; stream == null && i < 1000; i++) {
				Thread.sleep(100);
				stream = client.consume("topic2", unique());
			}
			assertNotNull(stream);
			String msg = unique();
			client.produce(msg, TOPIC);
			// After the reload, topic1 must still deliver the message exactly once.
			assertEquals(1, Collections.frequency(readAll(client.consume(TOPIC, unique())), msg));
		} finally {
			// The original file is restored even if an assertion fails, so later tests see
			// channel1 unchanged.
			writeChannels(original);
		}
	}
}
