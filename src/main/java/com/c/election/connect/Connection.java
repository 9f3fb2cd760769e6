/*
 * Owns the single socket to the push server together with its message reader and writer. connect
 * picks a host and port, taking test overrides first and ServerSelector otherwise, and tries up to
 * five times; a server that fails is disabled and a 5 s pause follows. close sets a flag that ends
 * a running connect loop and releases the socket and streams. receiveMessage and sendMessage use
 * the streams left by the last successful connect.
 */
package com.c.election.connect;

import com.net.common.Logger;
import com.melvirex.election.connect.message.MessageInputStream;
import com.melvirex.election.connect.message.MessageOutputStream;
import com.melvirex.election.connect.message.OutMessage;
import com.melvirex.election.connect.message.ServerReply;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class Connection {

	/**
	 * ip和port
	 */
	private final ServerSelector serverList;
	/**
	 * Server of the current attempt; set to null after a failed attempt and returned by
	 * getServerInfo.
	 */
	private ServerSelector.ServerInfo currentServer;
	private Socket socket;
	private MessageInputStream reader;
	private MessageOutputStream writer;
	/**
	 * Reset by connect and set by close; the loop checks it on each turn, so a close stops further
	 * attempts.
	 */
	private boolean closed;
	/**
	 * 指定ip
	 */
	private String tempHost;
	/**
	 * 指定port
	 */
	private int tempPort;

	public Connection() {
		this.serverList = new ServerSelector();
	}

	/**
	 * 如果connect失败，每次重试等待5秒，最多尝试5次。
	 */
	public boolean connect() {
		boolean success = false;
		ServerSelector.ServerInfo serverInfo;
		// 每次重新尝试connect都从serverList重新选择ServerInfo
		Logger.debug("Connection", "start to connect to server");
		closed = false;
		// Each turn picks a server afresh, so after disableServer the selector can offer another
		// one. With only a test port (tempHost null) the selected host is kept, and with only a
		// test host (tempPort 0) the selected port is kept. A null from selectServer uses up the
		// turn without a pause.
		for (int i = 0; i < 5L && !closed; i++) {
			// 指定了ip和port，优先用指定的。
			if (tempHost != null && tempPort > 0) {
				serverInfo = new ServerSelector.ServerInfo();
				serverInfo.host = tempHost;
				serverInfo.port = Integer.toString(tempPort);
				Logger.debug("Connection", "temp host and temp port: " + serverInfo);
			} else if (tempHost == null && tempPort > 0) {
				ServerSelector.ServerInfo temp = this.serverList.selectServer();
				serverInfo = temp == null ? null : new ServerSelector.ServerInfo();
				if (serverInfo != null) {
					serverInfo.host = temp.host;
					serverInfo.port = Integer.toString(tempPort);
				}
				Logger.debug("Connection", "official host and temp port: " + serverInfo);
			} else if (tempHost != null && tempPort == 0) {
				ServerSelector.ServerInfo temp = this.serverList.selectServer();
				serverInfo = temp == null ? null : new ServerSelector.ServerInfo();
				if (serverInfo != null) {
					serverInfo.host = tempHost;
					serverInfo.port = temp.port;
				}
				Logger.debug("Connection", "temp host and official port: " + serverInfo);
			} else {
				// 选取ip和port
				serverInfo = this.serverList.selectServer();
			}
			if (serverInfo != null) {
				// 获得ip和port
				String host = serverInfo.host;
				String port = serverInfo.port;

				try {
					if (this.socket != null) {
						this.socket.close();
						this.socket = null;
					}
				} catch (Exception ex) {
					Logger.errorWithException("Connection", "close socket exception", ex);
				}
				// 备份
				this.currentServer = serverInfo;

				this.socket = new Socket();
				try {
					Logger.debug("Connection", "connect to " + host + ":" + port);
					// socket超时机制
					this.socket.setSoTimeout(3600000);
					this.socket.connect(new InetSocketAddress(host, Integer.parseInt(port)), 60000);
					// 读流
					InputStream inputStream = this.socket.getInputStream();
					this.reader = new MessageInputStream(inputStream);
					// 写流
					OutputStream outputStream = this.socket.getOutputStream();
					this.writer = new MessageOutputStream(outputStream);
					success = true;
					break;
				} catch (Exception ex) {
					Logger.errorWithException("Connection", "connect exception, serverInfo=" + this.currentServer, ex);
					// 禁用这个ServerInfo
					this.serverList.disableServer(serverInfo);
					this.currentServer = null;
					try {
						// This 5 s pause comes only after a failed socket connect.
						Thread.sleep(5 * 1000);
					} catch (Exception ex2) {
						Logger.errorWithException("Connection", "wait retry exception", ex2);
					}
				}
			} else {
				Logger.error("Connection", "no available server information");
			}
		}
		return success;
	}

	public void close() {
		Logger.debug("Connection", "close");
		// Marking closed first stops a running connect loop at its next turn.
		closed = true;
		if (this.socket != null) {
			try {
				this.socket.close();
				this.socket = null;
				if (this.reader != null) {
					this.reader.close();
					this.reader = null;
				}
				if (this.writer != null) {
					this.writer.close();
					this.writer = null;
				}
			} catch (Exception ex) {
				Logger.errorWithException("Connection", "close exception", ex);
			}
		}
	}

	/**
	 * Returns null instead of throwing when there is no socket or reader, so callers have to treat
	 * null as not connected; read errors still propagate as IOException.
	 */
	public ServerReply receiveMessage() throws IOException {
		ServerReply msg;
		if (this.socket == null) {
			Logger.error("Connection", "receiveMessage but no socket");
			msg = null;
		} else if (this.reader == null) {
			Logger.error("Connection", "receiveMessage but no InputStream");
			msg = null;
		} else {
			msg = this.reader.readMessage();
		}
		return msg;
	}

	/**
	 * false means there is no writer yet; write failures throw instead.
	 */
	public boolean sendMessage(OutMessage msg) throws IOException {
		boolean ret;
		if (this.writer == null) {
			Logger.error("Connection", "sendMessage but no OutputStream");
			ret = false;
		} else {
			this.writer.writeMessage(msg);
			ret = true;
		}
		return ret;
	}

	public ServerSelector.ServerInfo getServerInfo() {
		return this.currentServer;
	}

	public void setTestServer(String host, int port) {
		Logger.debug("Connection", "setTestServer, host=" + host + ", port=" + port);
		tempHost = host;
		tempPort = port;
	}

	public void resetServers() {
		this.serverList.onNetworkChanged();
	}
}
