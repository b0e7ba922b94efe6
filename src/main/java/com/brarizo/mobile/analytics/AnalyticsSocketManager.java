/*
 * Keeps one TCP connection to the "host:port" held in Configuration's mars host, writes text
 * messages and heartbeat bytes to it, and turns JSON commands read back from it into messages for
 * a caller's Handler. startSocket stores that Handler and connects on a background thread; once
 * connected, a ReadThread reads chunks and passes each to parseJson. A heartbeat runnable on
 * mHandler ticks every 5 s and asks AnalyticsControl to close the socket when a send fails. The
 * socket is held through a SoftReference, so every use checks get() for null.
 */
package com.brarizo.mobile.analytics;

import android.app.Activity;
import android.os.Handler;

import com.brarizo.mobile.config.Configuration;
import com.brarizo.mobile.utils.BFDLog;
import com.brarizo.mobile.utils.BFDUtils;
import com.brarizo.mobile.utils.DeviceUtils;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.Socket;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * SOCKET 管理中心
 */
public class AnalyticsSocketManager {
	/**
	 * 单例
	 */
	private static AnalyticsSocketManager socketManager;
	/**
	 * Set by startSocket; stopSocket and parseJson use it without a null check, so startSocket
	 * must run first.
	 */
	private Handler handler;
	/** Socket */
	private SoftReference<Socket> mSocket;
	/** Handler */
	private Handler mHandler = new Handler();
	/** 向服务器发送心跳包的时间间隔5s */
	private static final long HEART_BEAT_RATE = 5 * 1000;
	/** 读取Socket流数据线程 */
	private ReadThread mReadThread;
	/**
	 * 记录上次发送数据的时间
	 */
	private long sendTime = 0L;
	/**
	 * connection时间
	 */
	private long overdueTime = 0l;

	/**
	 * The first call also builds mHandler, and the no-argument Handler constructor binds it to the
	 * calling thread's Looper, throwing if that thread has none.
	 */
	public static AnalyticsSocketManager getInstance() {
		if (socketManager == null) {
			socketManager = new AnalyticsSocketManager();
		}
		return socketManager;
	}

	/**
	 * 向服务端发送心跳包
	 */
	public boolean sendUrgentData() {
		// Returns false when there is no socket, the reference was cleared, the socket is closed
		// or its output is shut down, or the send throws.
		if (mSocket != null && mSocket.get() != null) {
			Socket soc = mSocket.get();
			try {
				if (soc.isClosed() || soc.isOutputShutdown()) {
					return false;
				}
				// Sends one byte of TCP urgent data, the low 8 bits of 0xFF.
				soc.sendUrgentData(0xFF);
				sendTime = System.currentTimeMillis();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * 向Socket服务器发送数据
	 */
	public boolean sendMsg(String msg, Activity activity) {
		// When the device is offline, returns false without touching the socket.
		if(!DeviceUtils.isNetworkAvailable(activity)){
			return false;
		}
		if (mSocket != null && mSocket.get() != null) {
			Socket soc = mSocket.get();
			try {
				if (soc.isClosed() || soc.isOutputShutdown()) {
					return false;
				}
				OutputStream os = soc.getOutputStream();
				// The Java literal appends a backslash and a '0' character after each message.
				String message = msg + "\\0";
				os.write(message.getBytes());
				os.flush();
				// Any successful write counts as a heartbeat, because the heartbeat only sends
				// once 5000 ms have passed since sendTime.
				sendTime = System.currentTimeMillis();
				return true;
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
		}
		return false;
	}

	/**
	 * Connecting happens off the calling thread because the Socket constructor blocks on the
	 * network.
	 */
	public void startSocket(Handler handler) {
		this.handler = handler;
		new InitSocketThread().start();
	}

	class InitSocketThread extends Thread {
		@Override
		public void run() {
			initSocket();
		}
	}

	/**
	 * 初始化Socket
	 */
	private void initSocket() {
		/** 初始化Socket */
		try {

			String marsHost = Configuration.getInstance().getMarsHost();
			// marsHost must look like "example:9000", which splits into "example" and port 9000.
			// With no colon or an empty part, the method returns before the heartbeat is posted. A
			// null marsHost throws here and falls into the catch.
			if (!marsHost.contains(":")) {
				return;
			}
			String[] strings = marsHost.split(":");
			if (BFDUtils.isEmpty(strings[0]) || BFDUtils.isEmpty(strings[1])) {
				return;
			}
			// The constructor connects and blocks; a non-numeric port throws
			// NumberFormatException, which is caught below.
			Socket so = new Socket(strings[0], Integer.parseInt(strings[1]));

			so.setKeepAlive(true);
			so.setTcpNoDelay(true);
			mSocket = new SoftReference<Socket>(so);
			// The reader starts only after mSocket is set, because ReadThread.run takes its socket
			// from mSocket.
			mReadThread = new ReadThread();
			mReadThread.start();
			overdueTime = System.currentTimeMillis();
		} catch (Exception e) {

			// After a failed connect the heartbeat is still posted; its first tick finds no socket
			// and asks AnalyticsControl to close.
			e.printStackTrace();
		}
		/** 启动心跳包 */
		mHandler.postDelayed(heartBeatRunnable, HEART_BEAT_RATE);
	}

	/**
	 * 停止心跳和读取线程
	 */

	protected void stop() {

		// Pending heartbeat ticks are cancelled. The reader is only flagged, so it exits at its
		// next loop check, which may wait on a blocking read.
		mHandler.removeCallbacks(heartBeatRunnable);

		if (mReadThread != null) {
			mReadThread.release();

		}

	}

	/**
	 * 释放Socket
	 */
	private void releaseLastSocket(SoftReference<Socket> mSocket) {
		try {

			if (null != mSocket) {

				Socket sk = mSocket.get();

				// Closing the socket also makes a read blocked in ReadThread throw, which ends
				// that thread.
				if (sk != null && !sk.isClosed()) {

					sk.close();

				}

				sk = null;

				mSocket = null;

			}

		} catch (Exception e) {
			e.printStackTrace();

		}
	}

	/**
	 * Reposts the heartbeat at once and revives or restarts the reader on the current mSocket; it
	 * does not reconnect.
	 */
	public void restart() {
		mHandler.post(heartBeatRunnable);

		if (mReadThread != null && mReadThread.isAlive()) {
			// A reader that is still alive, for example after stop() but before its read returns,
			// just has its flag cleared so it keeps looping.
			mReadThread.isStart = true;

		} else {
			mReadThread = new ReadThread();
			mReadThread.start();
		}
	}

	/**
	 * Flags AnalyticsControl first, stops the heartbeat and reader before closing the socket, then
	 * posts START_THREAD to the startSocket handler.
	 */
	public void stopSocket() {
		AnalyticsControl.getInstance().isCloseSocket = true;
		AnalyticsControl.getInstance().isConnect = false;
		stop();
		releaseLastSocket(mSocket);
		handler.sendEmptyMessage(AnalyticsControl.START_THREAD);

	}

	/**
	 * 心跳包runnable
	 */
	private Runnable heartBeatRunnable = new Runnable() {

		@Override

		public void run() {

			// Example: after a send at t=0, the tick at t=5000 sees 5000 >= 5000 and sends; if
			// sendMsg ran at t=3000, that tick sees 2000 and skips.
			if (System.currentTimeMillis() - sendTime >= HEART_BEAT_RATE) {
				boolean isSuccess = sendUrgentData();

				if (!isSuccess) {
					AnalyticsControl.getInstance().closeSocket();

				}
			}

			// Reposts itself even after a failure, so ticks continue until stop() removes the
			// callback.
			mHandler.postDelayed(this, HEART_BEAT_RATE);
		}
	};

	/**
	 * 读取Socket流数据线程
	 */
	class ReadThread extends Thread {
		/**
		 * volatile because stop() and restart() write it from other threads while the reader loop
		 * reads it.
		 */
		private volatile boolean isStart = true;

		public void release() {
			isStart = false;

		}

		@Override
		public void run() {
			try {
				// The thread binds to whichever socket mSocket holds when it starts and keeps it
				// for its whole life.
				Socket socket = mSocket.get();
				InputStream is = socket.getInputStream();
				byte[] buffer = new byte[1024 * 4];
				int length = -1;
				while (isStart && !socket.isClosed() && !socket.isInputShutdown()) {
					// read blocks until data arrives; each chunk of up to 4096 bytes is passed to
					// parseJson as one JSON text, decoded with the platform charset.
					if ((length = is.read(buffer)) != -1) {
						String result = new String(buffer, 0, length);
						if (Configuration.getInstance().getDebugMode()) {
							BFDLog.d(result);
						}
						parseJson(result);
					} else {
						// 读到流末尾，服务端已关闭连接：关闭Socket并结束读取
						AnalyticsControl.getInstance().closeSocket();
						break;
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Maps the "method" value to a handler message code, so {"method":"close"} sends CLOSE_SOCKET.
	 * An unknown method does nothing, and bad JSON or a missing "method" throws JSONException,
	 * which is printed.
	 */
	public void parseJson(String result) {
		JSONObject object;
		try {
			object = new JSONObject(result);
			String methodName = object.getString("method");
			if (methodName.equals("response")) {

				// For "response" this only requires data.code to be an int; no message is sent.
				object.getJSONObject("data").getInt("code");

			} else if (methodName.equals("accept_connection")) {
				handler.sendEmptyMessage(AnalyticsControl.ACCEPT_CONNECTION);
			} else if (methodName.equals("deny_connection")) {
				handler.sendEmptyMessage(AnalyticsControl.DENY_CONNECTION);
			} else if (methodName.equals("configuration")) {
				handler.sendEmptyMessage(AnalyticsControl.GET_CONFIGURATION);
			} else if (methodName.equals("close")) {
				handler.sendEmptyMessage(AnalyticsControl.CLOSE_SOCKET);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

	}
}
