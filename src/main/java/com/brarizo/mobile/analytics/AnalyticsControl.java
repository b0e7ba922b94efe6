/*
 * Lets a connected visual tool see the app's screen and its clickable views, and reports clicks on
 * views picked by configuration. startMars starts a background HandlerThread whose handler steps
 * through a session: it starts shake detection, opens the socket on a shake, and on an accepted
 * connection stops shaking and starts a three-second refresh timer. The main-thread handler
 * mHandler re-walks the decor view tree into list on every message, wraps each listed view's
 * accessibility delegate, and can post a screenshot plus view list back to the background handler.
 * The background handler uploads the screenshot only when its MD5 changed, and otherwise sends a
 * heartbeat. Clicks caught by the delegate are matched by element id against currentConfigViews
 * and then sent over the socket or logged as an event. startMars or startMarsConfig must run
 * first, because mHandler ignores messages while isStartMars is false.
 */
package com.brarizo.mobile.analytics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.View;
import android.view.View.AccessibilityDelegate;
import android.view.ViewGroup;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.view.accessibility.AccessibilityEvent;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TabWidget;

import com.brarizo.mobile.BfdAgent;
import com.brarizo.mobile.config.Configuration;
import com.brarizo.mobile.datatype.ClickViewType;
import com.brarizo.mobile.datatype.ConfigView;
import com.brarizo.mobile.datatype.UploadType;
import com.brarizo.mobile.utils.BFDLog;
import com.brarizo.mobile.utils.MarsJsonUtil;
import com.brarizo.mobile.utils.ScreemShotUtils;
import com.brarizo.mobile.utils.ShakeListenerUtils;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 界面元素的获取与点击事件的绑定
 * 
 */

@SuppressLint("NewApi")
public class AnalyticsControl implements OnScrollListener, OnGlobalLayoutListener {

	/**
	 * Message codes used as msg.what by both handlers. Layout and scroll-idle messages carry what
	 * 0, which matches none of them, so they only rescan and rebind without queuing a send.
	 */
	public static final int NORMAL = 1000;
	/**
	 * Handled on the background handler; ShakeListenerUtils is built with that handler in
	 * startShake.
	 */
	public static final int SHAKE_SUCCESS = 0X000A;
	public static final int SEND_MESSAGE = 0X0014;
	public static final int START_THREAD = 0X001E;
	public static final int ACCEPT_CONNECTION = 0X0028;
	public static final int DENY_CONNECTION = 0X0032;
	public static final int LOOP_LISTENER = 0X003C;
	public static final int LOOP_START_SCREEN = 0X0046;
	public static final int FIRST_SEND = 0X0050;
	public static final int GET_CONFIGURATION = 0X0064;
	public static final int CLOSE_SOCKET = 0X006E;

	public Activity activity;
	private Context context;
	private ShakeListenerUtils shakeUtils;
	private SensorManager mSensorManager;
	/**
	 * MD5 of the last uploaded screenshot string. It is reset to empty before a first send and on
	 * every timer tick, so the capture that follows is uploaded even if unchanged.
	 */
	private String lastMd5 = "";
	/**
	 * isConnect becomes true on ACCEPT_CONNECTION. isCloseSocket gates SHAKE_SUCCESS so repeated
	 * shakes do not open a second socket.
	 */
	public boolean isConnect;
	public boolean isCloseSocket = true;

	private int statusBarHeight;
	/**
	 * Orientation snapshot taken at the start of each mHandler message; getSendDataType captures
	 * nothing if it no longer matches.
	 */
	private boolean isPortrait;
	private boolean isStartMars;

	// 子线程中的handler， 用于处理子线程事件
	Handler handler;

	/**
	 * Returns true for portrait and undefined orientations and false for landscape. Without an
	 * activity it returns the negation of isPortrait, so the equality checks in getSendDataType
	 * fail and nothing is captured.
	 */
	protected boolean getOrientation() {
		if (activity == null || activity.getResources() == null) {
			return !isPortrait;
		}
		if (activity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
			return true;
		} else if (activity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * 初始化界面信息
	 * 
	 * @param context
	 */
	public void startMarsConfig(Context context) {
		// No background thread is created here, so handler stays null and mHandler rescans and
		// binds clicks but returns before queuing any send.
		isStartMars = true;
		this.context = context;
		// Only this entry point loads the overflow button class; without it
		// isActionOverflowMenuButton always returns false.
		initActionOverflowMenuButton();
		// 检测所有界面
		ListenerControl.getInstance().bindHandler(mHandler);
	}

	/**
	 * 创建子线程用于处理其他子线程事件和传递主线程消息
	 * 
	 * @param context
	 */
	public void startMars(Context context) {
		isStartMars = true;
		this.context = context;
		mHandlerThread = new HandlerThread("listener_thread");
		mHandlerThread.start();
		// Runs on listener_thread, so uploads, socket and sensor work stay off the main thread.
		handler = new Handler(mHandlerThread.getLooper()) {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				UploadType uploadType = null;
				if (msg.obj != null) {
					// Only messages built by mHandler carry an UploadType. FIRST_SEND dereferences
					// it, so that code must always arrive with a payload, as mHandler's FIRST_SEND
					// case provides.
					uploadType = (UploadType) msg.obj;
				}
				switch (msg.what) {
				case LOOP_START_SCREEN:
					updateScreenShot(uploadType, false);
					break;
				case START_THREAD:
					startShake();
					break;
				case SHAKE_SUCCESS:
					if (!isConnect && isCloseSocket) {
						// Inside the anonymous Handler, this is the background handler, which the
						// socket manager receives.
						AnalyticsSocketManager.getInstance().startSocket(this);
						isCloseSocket = false;
						// 在主线程中发送消息，处理ui
						mHandler.sendEmptyMessage(FIRST_SEND);
					}
					break;
				case FIRST_SEND:
					lastMd5 = "";
					// A first send without a screenshot (background, locked screen or rotation)
					// reopens the SHAKE_SUCCESS gate so another shake can retry.
					if(uploadType.bitmap == null){
						isCloseSocket = true;
					}
					updateScreenShot(uploadType, true);

					break;
				case SEND_MESSAGE:
					updateScreenShot(uploadType, false);

					break;
				case ACCEPT_CONNECTION:
					// Vibrates before stopShake, because stopShake nulls shakeUtils.
					shakeUtils.startVibrator();
					isConnect = true;
					stopShake();
					startScreenShot();
					break;
				case DENY_CONNECTION:
					closeSocket();
					break;
				case GET_CONFIGURATION:
					MarsConfig.getMarsConfig(context);
					break;
				case CLOSE_SOCKET:
					closeSocket();
					break;
				default:
					break;
				}
			};
		};
		// Starts shake detection on the background thread.
		handler.sendEmptyMessage(START_THREAD);
	}

	/**
	 * 关闭连接，停止循环刷新
	 */
	public void closeSocket() {
		// The timer is cancelled before the socket stops, so no refresh is queued against a closed
		// socket. Both fields are nulled so startScreenShot can run again.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
		if (timerTask != null) {
			timerTask.cancel();
			timerTask = null;
		}
		AnalyticsSocketManager.getInstance().stopSocket();
	}

	/**
	 * Configs whose class name equals the current activity's simple name; rebuilt in bindClick and
	 * read by the click delegate.
	 */
	List<ConfigView> currentConfigViews = new ArrayList<>();
	
	// 主线程中的handler，处理ui
	Handler mHandler = new Handler() {
		@SuppressLint("HandlerLeak")
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (!isStartMars) {
				return;
			}
			// Orientation is captured before scanning, so a rotation during the scan is detected
			// in getSendDataType.
			isPortrait = getOrientation();
			// 获取所有点击控件集合
			getAllChildViews();
			bindClick();
			if (handler == null) {
				return;
			}
			android.os.Message message = null;
			// 主线程中，处理界面布局调整和绑定点击事件等
			switch (msg.what) {
			case NORMAL:
				// NORMAL and LOOP_LISTENER both end in updateScreenShot with isFirstSendData
				// false; only FIRST_SEND requests a first-send capture.
				message = handler.obtainMessage(SEND_MESSAGE, getSendDataType(false, true));
				break;
			// 定时刷新，触发线程发送刷新消息
			case LOOP_LISTENER:
				message = handler.obtainMessage(LOOP_START_SCREEN, getSendDataType(false, true));
				break;
			// 首次连接发送刷新
			case FIRST_SEND:
				message = handler.obtainMessage(FIRST_SEND, getSendDataType(true, true));
				break;
			default:
				break;
			}
			// 子线程发送消息
			if (message != null) {
				handler.sendMessage(message);
			}
		};

		// 获取要上传的控件列表和截图，屏幕方向发生变化时不采集
		private UploadType getSendDataType(boolean isFirstSend, boolean isGetBitmap) {
			// Every caller passes isGetBitmap true, so capture happens when connected or on a
			// first send. Example: a timer tick while connected and still portrait copies list and
			// takes a screenshot; the same tick in the background returns the empty object.
			UploadType uploadType = new UploadType();
			// 应用在后台或锁屏时不采集
			if (ScreemShotUtils.isBackground(context) || ScreemShotUtils.isLockScreen(context)) {
				return uploadType;
			}
			if ((isConnect && isGetBitmap) || (isFirstSend && isGetBitmap)) {
				if (isPortrait == getOrientation()) {
					// A copy is sent because updateScreenShot clears uploadType.list afterwards
					// and list is replaced on the next scan.
					uploadType.list.addAll(list);
				}
				if (isPortrait == getOrientation()) {
					uploadType.bitmap = ScreemShotUtils.takeScreenShot(activity);
				}
			}
			return uploadType;
		}
	};

	// 定时器
	Timer timer = null;
	TimerTask timerTask = null;
	List<ClickViewType> list = new ArrayList<>();
	private HandlerThread mHandlerThread;
	View rootView;

	/**
	 * 循环刷新
	 */
	private void startScreenShot() {
		// Prevents a second timer; closeSocket nulls both fields so a later connection can start
		// one again.
		if (timer != null || timerTask != null) {
			return;
		}
		timer = new Timer();
		timerTask = new TimerTask() {
			@Override
			public void run() {
				lastMd5 = "";
				// TimerTask runs on the Timer's thread, so UI work is passed to mHandler. The
				// schedule below has no delay and repeats every 3000 ms.
				mHandler.sendEmptyMessage(LOOP_LISTENER);
			}
		};
		timer.schedule(timerTask, 0, 3 * 1000);
	}

	/**
	 * 更新图片
	 * 
	 * @param uploadType
	 * @param isFirstSendData
	 */
	public void updateScreenShot(final UploadType uploadType, final boolean isFirstSendData) {
		// 在子线程中处理上传
		handler.post(new Runnable() {
			@Override
			public void run() {
					// Screenshots are sent on a first send or while connected; anything else sends
					// a heartbeat. A changed MD5 uploads via upLoad and records the new hash only
					// on success. If the upload fails, for example with an empty view list, or the
					// hash is unchanged, a heartbeat is sent.
					if ((isFirstSendData && uploadType.bitmap != null)) {
						// 首次连接
						String strBase64 = ScreemShotUtils.bitmaptoString(uploadType.bitmap);
						// 计算base64字符串的MD5值
						String picMd5 = ScreemShotUtils.stringToMD5(strBase64);
						// 如果本次md5 与上次md5值不一致则上传图片，更改上一次图片的md5值
						if ((!lastMd5.equals(picMd5))) {
							if (upLoad(strBase64, isFirstSendData, uploadType.list)) {
								lastMd5 = picMd5;
								if(Configuration.getInstance().getDebugMode()){
									BFDLog.e(picMd5);
								}
							} else {
								// 上传心跳数据
								AnalyticsSocketManager.getInstance().sendMsg(
										MarsJsonUtil.getHeartString("heart_beat"), activity);
							}
						} else {
							// 上传心跳数据
							AnalyticsSocketManager.getInstance().sendMsg(
									MarsJsonUtil.getHeartString("heart_beat"), activity);
						}
					} else if (isConnect && uploadType.bitmap != null) {
						String strBase64 = ScreemShotUtils.bitmaptoString(uploadType.bitmap);
						// 计算base64字符串的MD5值
						String picMd5 = ScreemShotUtils.stringToMD5(strBase64);
						// 如果本次md5 与上次md5值不一致则上传图片，更改上一次图片的md5值
						if ((!lastMd5.equals(picMd5))) {
							if (upLoad(strBase64, isFirstSendData, uploadType.list)) {
								lastMd5 = picMd5;
								if(Configuration.getInstance().getDebugMode()){
									BFDLog.e(picMd5);
								}
							} else {
								// 上传心跳数据
								AnalyticsSocketManager.getInstance().sendMsg(
										MarsJsonUtil.getHeartString("heart_beat"), activity);
							}
						} else {
							// 上传心跳数据
							AnalyticsSocketManager.getInstance().sendMsg(
									MarsJsonUtil.getHeartString("heart_beat"), activity);
						}
					} else {
						// 上传心跳数据
						AnalyticsSocketManager.getInstance().sendMsg(
								MarsJsonUtil.getHeartString("heart_beat"), activity);
					}
					// 释放bitmap，防止内存泄漏
					uploadType.list.clear();
					// The bitmap is recycled here, so the same UploadType must not be passed in
					// again.
					if (uploadType.bitmap != null) {
						uploadType.bitmap.recycle();
						System.gc();
					}
			}
		});
	}

	/**
	 * 封装上传上传数据到后台
	 * 
	 * @param strBase64
	 * @param isFirstSendData
	 * @return
	 */
	public boolean upLoad(String strBase64, boolean isFirstSendData, List<ClickViewType> send_list) {
		// Returns false when neither a first send nor connected, or when no views were found;
		// otherwise returns the socket manager's send result.
		if (!isFirstSendData && !isConnect) {
			return false;
		}
		if(send_list.size() == 0){
			return false;
		}
		if (Configuration.getInstance().getDebugMode()) {
			BFDLog.e("上传数据----->" + System.currentTimeMillis());
		}

		return AnalyticsSocketManager.getInstance().sendMsg(
				MarsJsonUtil.getJsonString(activity, send_list, "phone_connection", strBase64, isFirstSendData), activity);
	}

	/**
	 * 获取需要上传的控件信息 （入口）
	 */
	public void getAllChildViews() {
		// The listener is removed from the previous root before it is added again at the end, so
		// each scan leaves exactly one registration.
		if (rootView != null) {
			removeOnGlobalLayoutListener(rootView);
		}
		// list is cleared and then replaced by a new list; copies already queued for upload are
		// unaffected.
		list.clear();
		if (activity == null || activity.getWindow() == null) {
			return;
		}
		rootView = activity.getWindow().getDecorView().getRootView();
		// Subtracted from every element_y so coordinates start below the status bar.
		statusBarHeight = ScreemShotUtils.getStatusBar(activity);
		// 递归遍历所有控件
		list = getAllChildViews(rootView, new ArrayList<String>(), new ArrayList<Integer>(), 0, rootView.getHeight());
		// 注册监听用于在界面布局变化时重新调用此方法获取所有界面元素
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
	}

	/**
	 * 移除Globallayoutlistener监听
	 */
	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	private void removeOnGlobalLayoutListener(View view) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		} else {
			view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		}
	}

	/**
	 * 监听布局改变，重新获取界面元素
	 */
	@Override
	public void onGlobalLayout() {
		if (Configuration.getInstance().getDebugMode()) {
			BFDLog.e("view has changed ");
		}
		android.os.Message message = mHandler.obtainMessage();
		mHandler.sendMessage(message);
	}
	
	/**
	 * 获取顶层RooView下的所有子view
	 */
	public List<ClickViewType> getAllChildViews(View view, List<String> path, List<Integer> indexList, int vp_y,
			int vp_height) {
		// Walks shown children in pre-order and returns a flat list. Each child records its
		// position, size, a path of simple class names and a chain of child indexes. Its height is
		// clipped to the parent's vertical span, it is kept only if it counts as clickable, and
		// the recursion then uses its clipped y and height as the next bounds. A non-ViewGroup
		// yields an empty list.
		List<ClickViewType> views = new ArrayList<>();
		// 判断是否为ViewGroup 如果不是则直接返回 如果是则只继续递归子元素为Viewgroup的元素
		if (!(view instanceof ViewGroup)) {
			return views;
		}
		ViewGroup vp = (ViewGroup) view;
		int i = 0;
		if (vp instanceof AbsListView) {
			final AbsListView absListView = (AbsListView) vp;
			// The app's own scroll listener is read reflectively and stored once per list,
			// excluding this instance. This instance then takes its place, and onScroll and
			// onScrollStateChanged forward to the stored listener.
			OnScrollListener listener = getOnScrollListener(absListView);
			if (listener != null && !(listener instanceof AnalyticsControl)) {
				if (!listener_map.containsKey(absListView)) {
					listener_map.put(absListView, listener);
				}
			}
			absListView.setOnScrollListener(this);

		} else if (vp.getClass().getSimpleName().equals("DrawerLayout")) {
			// DrawerLayout 的最后一个子view显示时只遍历该子view
			if (vp.getChildCount() > 0 && vp.getChildAt(vp.getChildCount() - 1).isShown()) {
				// When the drawer's last child is shown, the loop starts at that child, so only
				// the open drawer is scanned.
				i = vp.getChildCount() - 1;
			}
		}
		// 循环遍历viewgroup下的子元素
		for (; i < vp.getChildCount(); i++) {
			View viewchild = vp.getChildAt(i);
			// 过滤不可见控件
			if (!viewchild.isShown()) {
				continue;
			}
			ClickViewType viewType = new ClickViewType();
			viewType.view = viewchild;
			//记录控件在父控件中的位置
			viewType.index = i;
			int[] location = new int[2];
			viewchild.getLocationOnScreen(location);
			viewType.element_x = location[0];
			viewType.element_y = location[1] - statusBarHeight;
			viewType.element_width = viewchild.getWidth();
			viewType.element_height = viewchild.getHeight();
			viewType.element_visible = viewchild.isShown();
			viewType.element_alpha = viewchild.getAlpha();

			viewType.element_path.addAll(path);
			viewType.element_index.addAll(indexList);
			viewType.element_path.add(path.size(), viewchild.getClass().getSimpleName());
			// Children of a SwipeRefreshLayout and list children get no index, so the path can be
			// longer than the index chain; getId handles trailing names without an index.
			if(!vp.getClass().getSimpleName().equals("SwipeRefreshLayout") && !(viewchild instanceof AbsListView)){
				viewType.element_index.add(indexList.size(), i);
			}
			viewType.element_id = getId(viewchild,viewType.element_path,viewType.element_index);
			// 滑动过程中拿到的坐标不是实际坐标，而是得到一个滑动中的中间值 EX：应该滑动到-200，但是在滑动的某个瞬时拿到的值为-100
			if (viewType.element_y < vp_y) {
				viewType.element_height -= Math.abs((viewType.element_y) - vp_y);
				viewType.element_y = vp_y;
			}

			if (viewType.element_y + viewType.element_height > vp_y + vp_height) {
				viewType.element_height -= Math
						.abs((viewType.element_y + viewType.element_height) - (vp_y) - (vp_height));
			}

			// List rows are kept only if the list has an item click listener. Compound buttons,
			// edit texts, every tab child and the overflow button are always kept. Any other view
			// is kept only if it has click listeners.
			if (vp instanceof AbsListView) {
				((AbsListView) vp).destroyDrawingCache();
				AbsListView.OnItemClickListener listener = ((AbsListView) vp).getOnItemClickListener();
				if (listener != null) {
					views.add(viewType);
				}
			} else if (viewchild instanceof CompoundButton || viewchild instanceof EditText) {
				views.add(viewType);
			}else if (vp instanceof TabWidget) {
				views.add(viewType);
			}else if (isActionOverflowMenuButton(viewchild)) {
				views.add(viewType);
			} else if (viewchild instanceof View) {
				if(viewchild instanceof ImageView){
					viewchild.destroyDrawingCache();
				}
				if (viewchild.hasOnClickListeners()) {
					views.add(viewType);
				}
			}
			// Recursion descends into every shown child whether or not the child itself was kept.
			views.addAll(getAllChildViews(viewchild, viewType.element_path, viewType.element_index, viewType.element_y, viewType.element_height));
		}
		return views;
	}

	/**
	 * Stays null until startMarsConfig runs; if the class is not present it stays null and the
	 * lookup is retried on the next call.
	 */
	Class<?> actionMenuClass = null;
	
	@SuppressLint("NewApi")
	private boolean isActionOverflowMenuButton(View viewchild) {
		if (actionMenuClass == null) {
			return false;
		}
		if (actionMenuClass.isInstance(viewchild)) {
			return true;
		}
		return false;
	}

	private void initActionOverflowMenuButton() {
		try {
			if (actionMenuClass == null) {
				actionMenuClass = Class.forName("android.support.v7.widget.ActionMenuPresenter$OverflowMenuButton");
			}
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}

	}

	private OnScrollListener getOnScrollListener(AbsListView vp) {
		try {
			// Reads AbsListView's private listener field; any reflection failure returns null, so
			// nothing is stored for that list.
			Field field = AbsListView.class.getDeclaredField("mOnScrollListener");
			field.setAccessible(true);
			return (OnScrollListener) field.get(vp);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * Builds view id, activity class name, view class name, then each path name followed by its
	 * index when one exists, then the content description, and returns the MD5. Example: path
	 * FrameLayout, Button with index chain 0 gives "FrameLayout0|Button|" then an extra separator.
	 * activity must be non-null here.
	 */
	private String getId(View view,List<String> pathList,List<Integer> indexList) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(view.getId()+ "|");
		//获取Activity
		buffer.append(activity.getClass().getName() + "|");
		//获取本体View
		buffer.append(view.getClass().getName() + "|");
		StringBuffer newBuffer = new StringBuffer();
		for(int i = 0 ;i < pathList.size(); i++){
			if(i<indexList.size()){
				newBuffer.append(pathList.get(i) + indexList.get(i) + "|");
			}else{
				newBuffer.append(pathList.get(i) + "|"); 
			}
		}
		buffer.append(newBuffer.toString() + "|");
		//获取控件描述
		buffer.append(view.getContentDescription() == null ? "": view.getContentDescription());
		return ScreemShotUtils.stringToMD5(buffer.toString());
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Forwarding first keeps the app's own scroll handling working. On idle, a what-0 message
		// makes mHandler rescan and rebind the list items.
		if (listener_map.get(view) != null) {
			listener_map.get(view).onScrollStateChanged(view, scrollState);
		}
		switch (scrollState) {
		case OnScrollListener.SCROLL_STATE_FLING:
			// 沿物理轨迹滚动
			break;
		case OnScrollListener.SCROLL_STATE_IDLE:
			// 停止
			if (Configuration.getInstance().getDebugMode()) {
				BFDLog.e("scroll finish");
			}
			// 已经停止需要刷新 重新获取列表中的每一项id等信息
			// 当页面有listview等可滚动控件时，在控件滑动完成后重新获取界面控件内容
			android.os.Message message = mHandler.obtainMessage();
			mHandler.sendMessage(message);
			break;
		case OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
			// 手指触动但还未滚动

			break;
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (listener_map.get(view) != null) {
			listener_map.get(view).onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
		}

	}

	/**
	 * 结束摇一摇功能,并释放传感器
	 */
	protected void stopShake() {
		// Both fields are nulled so startShake can register a new listener later.
		if (shakeUtils != null && mSensorManager != null) {
			mSensorManager.unregisterListener(shakeUtils);
			shakeUtils = null;
			mSensorManager = null;
		}
	}

	/**
	 * 开始摇一摇功能
	 */
	private void startShake() {
		// Returns early while a listener is already registered, so repeated START_THREAD messages
		// do not stack sensor listeners.
		if (shakeUtils != null && mSensorManager != null) {
			return;
		}
		shakeUtils = new ShakeListenerUtils(context, handler);
		mSensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		mSensorManager.registerListener(shakeUtils, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
				SensorManager.SENSOR_DELAY_NORMAL);
	}

	/**
	 * map keeps each view's previous delegate for forwarding; listener_map keeps each list's
	 * previous scroll listener. Both hold the views as keys.
	 */
	HashMap<View, View.AccessibilityDelegate> map = new HashMap<>();
	HashMap<AbsListView, AbsListView.OnScrollListener> listener_map = new HashMap<>();
	
	/**
	 * One delegate is shared by every bound view. If a view already carries a
	 * TriggerAccessibilityDelegate, that instance becomes the shared one.
	 */
	TriggerAccessibilityDelegate newDelegate = new TriggerAccessibilityDelegate();

	/**
	 * 为可点击控件绑定AccessibilityDelegate，用于监听点击事件
	 */	
	protected void bindClick() {
		// When nothing is configured, delegates are not installed and currentConfigViews is not
		// refreshed.
		if (ListenerControl.getInstance().getList().size() == 0) {
			// 防止界面没有要监控的控件时仍执行无用代码
			return;
		}
		int size = list.size();
		for (int i = 0; i < size; i++) {
			View view = list.get(i).view;
			AccessibilityDelegate delegate = getViewAccessibilityDelegate(view);
			if (delegate != null) {
				if (delegate instanceof TriggerAccessibilityDelegate) {
					newDelegate = (TriggerAccessibilityDelegate) delegate;
				} else {
					// The foreign delegate is saved before it is replaced, so the shared delegate
					// can still forward events to it.
					map.put(view, delegate);
				}
			}
			view.setAccessibilityDelegate(newDelegate);
		}
		getCurrentMarsView(activity, ListenerControl.getInstance().getList());
	}

	class TriggerAccessibilityDelegate extends AccessibilityDelegate {

		@Override
		public void sendAccessibilityEvent(View host, int eventType) {
			super.sendAccessibilityEvent(host, eventType);
			if (map.containsKey(host) && map.get(host) != null) {
				AccessibilityDelegate delegate = map.get(host);
				// 原始delegate不属于 com.tendcloud.tenddata 时才进行方法回调
				if (!delegate.getClass().getName().contains("com.tendcloud.tenddata")) {
					map.get(host).sendAccessibilityEvent(host, eventType);
				}
			}
			if (eventType != AccessibilityEvent.TYPE_VIEW_CLICKED) {
				return;
			}
			String id = "";
			ClickViewType viewType = null;
			for (int i = 0; i < list.size(); i++) {
				ClickViewType clickViewType = list.get(i);
				if (host == clickViewType.view) {
					id = clickViewType.element_id;
					viewType = clickViewType;
					break;
				}
			}
			if(id.equals("") || viewType == null){
				return;
			}
			for (int i = 0; i < currentConfigViews.size(); i++) {
				ConfigView configView = currentConfigViews.get(i);
				if (id.equals(configView.getId())) {
					triggerClick(host, configView, viewType);
					break;
				}
			}
		}
	}

	/**
	 * Any reflection failure leaves null, which bindClick treats as no existing delegate.
	 */
	public View.AccessibilityDelegate getViewAccessibilityDelegate(View view) {
		View.AccessibilityDelegate accessibilityDelegate = null;
		try {
			Class<? extends View> viewClass = view.getClass();
			java.lang.reflect.Method getDelegateMethod = viewClass.getMethod("getAccessibilityDelegate");
			accessibilityDelegate = (AccessibilityDelegate) getDelegateMethod.invoke(view);

		} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {

		}
		return accessibilityDelegate;
	}

	private static AnalyticsControl analyticsControl;

	/**
	 * Lazy and unsynchronized; the first caller's thread also decides mHandler's looper.
	 */
	public static AnalyticsControl getInstance() {

		if (analyticsControl == null) {
			analyticsControl = new AnalyticsControl();
		}
		return analyticsControl;
	}

	/**
	 * From Ice Cream Sandwich on, lifecycle callbacks are registered reflectively when the context
	 * is an Activity or Application; other contexts register nothing and errors are swallowed.
	 * Older versions use managerNative instead.
	 */
	public void activityListener(Context context) {

		Application application = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			try {
				if (context instanceof Activity) {
					application = ((Activity) context).getApplication();
				} else if (context instanceof Application) {
					application = (Application) context;
				}

				if (application != null) {
					Class<?> ActivityLifecycleCallbacks = Class
							.forName("android.app.Application$ActivityLifecycleCallbacks");
					Method registerMethod = application.getClass().getMethod("registerActivityLifecycleCallbacks",
							ActivityLifecycleCallbacks);
					AnalyticsActivityLifeCycle mc = new AnalyticsActivityLifeCycle();
					registerMethod.invoke(application, mc);
				}
			} catch (Throwable e) {

			}
		} else {
			try {
				managerNative();
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Replaces the IActivityManager held in ActivityManagerNative's gDefault singleton with a
	 * dynamic proxy wrapping the original, so process calls to it pass through
	 * AnalyticsManagerHandler. It throws if any of these hidden classes or fields is absent.
	 */
	public static void managerNative() throws Throwable {
		Class<?> ActivityManagerNative = Class.forName("android.app.ActivityManagerNative");
		Field gDefaultField = ActivityManagerNative.getDeclaredField("gDefault");
		gDefaultField.setAccessible(true);
		Object gDefault = gDefaultField.get(null);

		// gDefault是一个 android.util.Singleton对象; 取出这个单例里面的 mInstance 字段
		Class<?> singleton = Class.forName("android.util.Singleton");
		Field mInstanceField = singleton.getDeclaredField("mInstance");
		mInstanceField.setAccessible(true);

		// ActivityManagerNative 的gDefault对象里面原始的 IActivityManager对象
		Object rawIActivityManager = mInstanceField.get(gDefault);

		// 创建一个这个对象的代理对象, 然后替换这个字段, 让我们的代理对象帮忙干活
		Class<?> iActivityManagerInterface = Class.forName("android.app.IActivityManager");
		Object proxy = Proxy.newProxyInstance(Thread.currentThread().getContextClassLoader(),
				new Class[] { iActivityManagerInterface }, new AnalyticsManagerHandler(rawIActivityManager));
		mInstanceField.set(gDefault, proxy);
	}

	/**
	 * 获取当前界面内，出现的可点击元素列表
	 * @param configViews
	 */
	private void getCurrentMarsView(Activity activity, List<ConfigView> configViews) {
		// Matching uses the simple class name, so activities with the same simple name in
		// different packages share configs.
		if (activity == null) {
			return;
		}
		String cur_class_name = activity.getClass().getSimpleName();
		currentConfigViews.clear();
		int config_size = configViews.size();
		for (int i = 0; i < config_size; i++) {
			ConfigView configView = configViews.get(i);
			if (cur_class_name.equals(configView.getCur_class_name())) {
				currentConfigViews.add(configView);
			}
		}
	}

	/**
	 * While connected, the click is sent to the tool as a simulated click. Otherwise it is logged
	 * as an event only if the config's take_effect is set.
	 */
	public void triggerClick(View host, ConfigView configView, ClickViewType viewType) {
		if (Configuration.getInstance().getDebugMode()) {
			BFDLog.e("触发了点击事件---");
		}
		if (isConnect) {
			AnalyticsSocketManager.getInstance().sendMsg(
					MarsJsonUtil.getSimulateString(activity, configView, "simulate_click",viewType), activity);
		} else {
			if(configView.getTake_effect()){
				HashMap<String, Object> params = MarsJsonUtil.getMarsParams(activity, configView,viewType);
				BfdAgent.onEvent(activity, "MarsEvent", params);
			}
		}
	}

	/**
	 * Returns the live list, which is replaced on each scan.
	 */
	public List<ClickViewType> getCurrentClickViewList() {
		return list;
	}
}
