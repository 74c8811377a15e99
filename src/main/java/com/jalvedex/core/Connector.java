/*
 * Abstract base for a packet connection. Subclasses implement connect, recv, send, state and
 * close, and report each transition through setState. setState forwards the old and new state to a
 * listener held by weak reference, so the connector never keeps the listener alive.
 */
package com.jalvedex.core;

import java.lang.ref.WeakReference;

public abstract class Connector {	

	public static interface ConnectionListener {
		public void onConnectionStateUpdated(int old_state, int new_state);
	}

	
	private WeakReference<ConnectionListener> listenerRef;
	protected int state = 0;
	public long startTime;
	
	//工厂方法，用来创建对象
	public static Connector getConnector(int dsn, ConnectionListener listener) {
		// Returns a new SocketConnector bound to the listener.
		return new SocketConnector(listener);
	}

	//构造方法
	public Connector(ConnectionListener listener) {
		listenerRef = new WeakReference<ConnectionListener>(listener);
	}

	//连接方法抽象方法
	public abstract void connect(String server, int port);
	
	//收包，返回byte[]，可能返回空
	public abstract byte[] recv();
	
	//发包，返回布尔值，判断是否发包成功，到缓冲区或者也没发完，都算成功
	public abstract boolean send(Object obj);
	
	//返回连接状态，判断是否连接
	public abstract int state();
	
	//关闭连接
	public abstract void close();

	public void setState(int new_state) {
		int old_state = state;
		state = new_state;
		// A null listener, or one already garbage-collected, still lets the state change; only the
		// notification is skipped.
		ConnectionListener listener = listenerRef == null ? null
				: listenerRef.get();
		if (listener != null) {
			//通知监听器状态更新
			listener.onConnectionStateUpdated(old_state, new_state);
		}
	}

	
}
