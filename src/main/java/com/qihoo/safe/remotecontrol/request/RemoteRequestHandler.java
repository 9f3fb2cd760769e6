/*
 * Sends protobuf crash-report bodies by HTTP POST on a background pool and hands the response
 * bytes to a callback. sendRequest serializes a Body and queues a RequestTask on a shared
 * two-thread executor; the task calls postSync, which wraps the bytes with VxProto, posts them,
 * reads the reply through readResponse and unwraps it with the same VxProto object before
 * releasing it. The callback gets null when packing or the connection fails, and it runs on the
 * pool thread.
 */
package com.qihoo.safe.remotecontrol.request;

import android.util.Log;

import com.qihoo.safe.remotecontrol.util.LogUtil;
import com.qihoo.vxproto.VxProto;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.util.ByteArrayBuffer;

import proto.crash.CrashProto.Body;

public class RemoteRequestHandler {

	private static RemoteRequestHandler instance = null;
	/**
	 * Static but created in the private constructor, so it exists only after getInstance has run
	 * once.
	 */
	private static ExecutorService executor = null;

	private static byte[] emptyBody = {};
	private static final byte[] cipherIv = "".getBytes();
	private static final byte[] cipherKey = {};
	private static String url = System.getProperty("crash.report.url", "");

	public static RemoteRequestHandler getInstance() {
		if (instance == null) {
			instance = new RemoteRequestHandler();
		}
		return instance;
	}

	private RemoteRequestHandler() {
		LogUtil.logDebug("RemoteControl.RemoteRequestHandler", "NetworkQueryHandler is created");
		// With two worker threads at most two requests are in flight; further tasks wait in the
		// executor's queue.
		executor = Executors.newFixedThreadPool(2);
	}

	public void sendRequest(Body body, ResponseCallback callback) {
		byte[] data = body.toByteArray();
		LogUtil.logVerbose("RemoteControl.RemoteRequestHandler", "Request: " + body.toString());
		postAsync(url, data, cipherKey, cipherIv, callback);
	}

	public void postAsync(String url, byte[] data, byte[] cipherKey, byte[] cipherIv, ResponseCallback callback) {
		executor.execute(new RequestTask(url, data, cipherKey, cipherIv, callback));
	}

	private byte[] postSync(String url, byte[] data, byte[] cipherKey, byte[] cipherIv) {
		byte[] responseData;
		HttpURLConnection httpURLConnection = null;
		DataOutputStream out = null;
		// One-element array so VxProto can report an error code back through pack and unpack; it
		// starts at 0.
		int[] errorCode = new int[] { 0 };
		VxProto vx = new VxProto();
		vx.setVersion("1");
		vx.setCipher(0, cipherKey, cipherIv);
		byte[] payload = vx.pack(data, errorCode);
		if (payload != null) {
			try {
				httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
				httpURLConnection.setRequestMethod("POST");
				httpURLConnection.setRequestProperty("Accept-Encoding", "UTF-8");
				httpURLConnection.setRequestProperty("Content-Type", "application/octet-stream");
				// Content-Length is the packed payload length, not the length of the original
				// data.
				httpURLConnection.setRequestProperty("Content-Length", Integer.toString(payload.length));

				// A connect timeout reaches the IOException branch below and yields null; a read
				// timeout is caught inside readResponse instead.
				httpURLConnection.setConnectTimeout(10000);
				httpURLConnection.setReadTimeout(10000);
				httpURLConnection.setUseCaches(false);
				httpURLConnection.setDoInput(true);
				httpURLConnection.setDoOutput(true);

				out = new DataOutputStream(httpURLConnection.getOutputStream());
				out.write(payload);
				out.flush();
				// Closed here on success; the finally block closes again to cover an exception
				// thrown before this line.
				out.close();

				responseData = readResponse(httpURLConnection);
			} catch (MalformedURLException e) {
				LogUtil.logError("RemoteControl.RemoteRequestHandler",
						"MalformedURLException, " + Log.getStackTraceString(e));
				responseData = null;
			} catch (IOException e) {
				LogUtil.logError("RemoteControl.RemoteRequestHandler", "IOException, " + Log.getStackTraceString(e));
				responseData = null;
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						LogUtil.logError("RemoteControl.RemoteRequestHandler",
								"IOException when close DataOutputStream, " + Log.getStackTraceString(e));
					}
				}
				if (httpURLConnection != null) {
					httpURLConnection.disconnect();
				}
			}

			// readResponse never returns null, so an empty array from a failed read still reaches
			// unpack; null here comes only from the two catch blocks.
			if (responseData != null) {
				responseData = vx.unpack(responseData, errorCode);
			} else {
				LogUtil.logError("RemoteControl.RemoteRequestHandler", "no response from http post");
			}
		} else {
			LogUtil.logError("RemoteControl.RemoteRequestHandler", "build request fail, error code=" + errorCode[0]);
			responseData = null;
		}
		// Released on every path, and only after unpack, since pack and unpack share this
		// instance.
		vx.release();
		LogUtil.logDebug("RemoteControl.RemoteRequestHandler",
				"response length: " + (responseData == null ? "null" : String.valueOf(responseData.length)));
		return responseData;
	}

	/**
	 * Reads the body in 5 KB chunks into a growing buffer. An IOException, such as getInputStream
	 * throwing on an error status, is only logged: before the buffer exists the result is an empty
	 * array, after that whatever bytes were read so far.
	 */
	private byte[] readResponse(HttpURLConnection httpURLConnection) {
		int respCode = 0;
		ByteArrayBuffer bytes = null;
		InputStream is = null;
		try {
			respCode = httpURLConnection.getResponseCode();
			LogUtil.logDebug("RemoteControl.RemoteRequestHandler", "getHttpResponse respCode = " + respCode);
			is = httpURLConnection.getInputStream();
			BufferedInputStream bis = new BufferedInputStream(is);
			int len = 0;
			bytes = new ByteArrayBuffer(1024 * 5);
			byte[] buff = new byte[1024 * 5];
			while ((len = bis.read(buff)) > 0) {
				bytes.append(buff, 0, len);
			}

		} catch (IOException e) {
			LogUtil.logError("RemoteControl.RemoteRequestHandler",
					"getHttpResponse IOException (" + respCode + "), " + e);
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
					LogUtil.logError("RemoteControl.RemoteRequestHandler",
							"getHttpResponse IOException when close input, " + e);
				}
			}
		}
		if (bytes == null) {
			return new byte[0];
		}

		return bytes.toByteArray();
	}

	private class RequestTask implements Runnable {

		private String url;
		private byte[] data;
		private ResponseCallback callback;
		private byte[] cipherKey;
		private byte[] cipherIv;

		public RequestTask(String url, byte[] data, byte[] cipherKey, byte[] cipherIv, ResponseCallback callback) {
			this.url = url;
			this.data = data;
			this.cipherKey = cipherKey;
			this.cipherIv = cipherIv;
			this.callback = callback;
		}

		@Override
		public void run() {
			// Runs on a pool thread; the callback is optional and receives null on failure.
			byte[] response = postSync(url, data, cipherKey, cipherIv);
			if (callback != null) {
				callback.onResponse(response);
			}
		}
	}

	public interface ResponseCallback {
		abstract void onResponse(byte[] response);
	}
}
