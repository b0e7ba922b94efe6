/*
 * Singleton holding the latest ConfigView list and a bound Handler. setList replaces the list and,
 * if it is non-empty, sends an empty message so the handler can react; bindHandler must therefore
 * run before a non-empty setList.
 */
package com.brarizo.mobile.analytics;

import android.os.Handler;
import android.os.Message;

import com.brarizo.mobile.datatype.ConfigView;

import java.util.ArrayList;
import java.util.List;

public class ListenerControl {

	private Handler handler = null;
	private static ListenerControl listenerControl;

	public static ListenerControl getInstance() {
		if (listenerControl == null) {
			listenerControl = new ListenerControl();
		}

		return listenerControl;
	}

	public void bindHandler(Handler handler) {
		this.handler = handler;
	}

	private List<ConfigView> list = new ArrayList<ConfigView>();

	public List<ConfigView> getList() {
		return list;
	}

	public void setList(List<ConfigView> list) {
		this.list = list;
		// An empty list sends nothing; the list is stored by reference, not copied.
		if (this.list.size() != 0) {
			Message message = handler.obtainMessage();
			handler.sendMessage(message);
		}
	}

}
