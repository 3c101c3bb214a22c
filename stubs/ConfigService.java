/**
 * 配置服务的替身(stand-in)：真实的配置服务无法获得，此程序在 127.0.0.1:9091 上代替它，
 * 只供本地运行示例和测试。通道数据每次请求时从 stubs/channels.json 重新读取。
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

import net.sf.json.JSONObject;

public class ConfigService {
	public static void main(String[] args) throws Exception {
		ServerSocket server = new ServerSocket(9091, 50, InetAddress.getByName("127.0.0.1"));
		while (true) {
			try (Socket socket = server.accept()) {
				String text = new String(readAll(socket.getInputStream()), StandardCharsets.UTF_8);
				if (text.isEmpty()) {
					continue;// 端口探测，不是请求
				}
				JSONObject request = JSONObject.fromObject(text);
				String answer = answer(request.optString("channelId"), request.optString("sign")).toString();
				// 非ASCII字符以\\u转义，应答与客户端的默认字符集无关
				StringBuilder ascii = new StringBuilder();
				for (char c : answer.toCharArray()) {
					ascii.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
				}
				OutputStream out = socket.getOutputStream();
				out.write(ascii.toString().getBytes(StandardCharsets.US_ASCII));
				out.flush();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	// 校验签名 md5(channelId+sp_key)，通过则返回该通道的配置
	static JSONObject answer(String channelId, String sign) throws Exception {
		JSONObject channels = JSONObject.fromObject(new String(Files.readAllBytes(Paths.get("stubs/channels.json")), StandardCharsets.UTF_8));
		JSONObject result = new JSONObject();
		if (!channels.has(channelId)) {
			result.put("flag", false);
			result.put("msg", "channelId不存在！");
			return result;
		}
		JSONObject channel = channels.getJSONObject(channelId);
		if (!md5Hex(channelId + channel.getJSONObject("kafka_channel").getString("sp_key")).equals(sign)) {
			result.put("flag", false);
			result.put("msg", "签名校验失败！");
			return result;
		}
		result.put("flag", true);
		result.putAll(channel);
		return result;
	}

	static String md5Hex(String text) throws Exception {
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
			hex.append(String.format("%02x", b & 0xff));
		}
		return hex.toString();
	}

	static byte[] readAll(InputStream in) throws Exception {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[1024];
		int n;
		while ((n = in.read(chunk)) > 0) {
			buffer.write(chunk, 0, n);
		}
		return buffer.toByteArray();
	}
}
