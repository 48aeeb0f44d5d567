/*
 * Dispatches messages to a receiver held only weakly, so queued messages do not keep it alive, and
 * once it is collected, incoming messages are silently dropped.
 */
package com.quariren.lib;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Class to avoid memory leak in the handler thread
 */
public class WeakRefHandler extends Handler {

	private final WeakReference<IOnHandlerMessage> handler;

	public WeakRefHandler(IOnHandlerMessage handler) {

		this.handler = new WeakReference<IOnHandlerMessage>(handler);
	}

	@Override
	public void handleMessage(Message msg) {

		super.handleMessage(msg);

		// The reference is read once into a local, so the receiver cannot be cleared between the
		// null check and the call.
		IOnHandlerMessage liveHandler = handler.get();
		if(liveHandler == null) return;
		else liveHandler.handleMessage(msg);
	}

	public interface IOnHandlerMessage {

		public void handleMessage(Message msg);
	}
}
