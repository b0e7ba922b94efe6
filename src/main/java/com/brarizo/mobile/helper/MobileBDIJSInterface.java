/*
 * Bridges page JavaScript to native event reporting through a WebView's prompt dialog. The
 * constructors enable JavaScript and install a wrapping chrome client. That client passes each
 * overridden callback on to a caller-supplied client, or to a plain WebChromeClient when none is
 * given. The exception is prompts carrying a non-empty message, which are turned into
 * BfdAgent.onEvent calls with the stored context.
 */
package com.brarizo.mobile.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Message;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.brarizo.mobile.BfdAgent;
import com.brarizo.mobile.utils.BFDLog;
import com.brarizo.mobile.utils.BFDUtils;

import org.json.JSONObject;

/**
 * 获得JSInterface来原生APP
 * 
 */
@SuppressLint("SetJavaScriptEnabled")
public class MobileBDIJSInterface {
	/**
	 * Kept only for onJsPrompt, which passes it to BfdAgent.onEvent.
	 */
	private Context context;

	/**
	 * With a null webView nothing is installed, but the context is still stored.
	 */
	public MobileBDIJSInterface(Context context, WebView webView) {
		this.context = context;
		if (webView != null) {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebChromeClient(new mWebChromeClient(null));
		}
	}

	public MobileBDIJSInterface(Context context, WebView webView,
			WebChromeClient client) {
		this.context = context;
		if (webView != null) {
			webView.getSettings().setJavaScriptEnabled(true);
			webView.setWebChromeClient(new mWebChromeClient(client));
		}
	}

	/**
	 * Callbacks not overridden here fall back to WebChromeClient's own defaults, not to the
	 * supplied client.
	 */
	final class mWebChromeClient extends WebChromeClient {
		/**
		 * Never null after construction, so the forwarding calls below need no null check.
		 */
		WebChromeClient webChromeClient;

		public mWebChromeClient(WebChromeClient client) {
			if (null == client) {
				webChromeClient = new WebChromeClient();
			} else {
				webChromeClient = client;
			}
		}

		@Override
		public void onCloseWindow(WebView window) {
			webChromeClient.onCloseWindow(window);
		}

		@Override
		public boolean onCreateWindow(WebView view, boolean isDialog,
				boolean isUserGesture, Message resultMsg) {
			return webChromeClient.onCreateWindow(view, isDialog, isUserGesture, resultMsg);
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message,
				JsResult result) {
			return webChromeClient.onJsAlert(view, url, message, result);
		}

		@Override
		public boolean onJsBeforeUnload(WebView view, String url, String message,
				JsResult result) {
			return webChromeClient.onJsBeforeUnload(view, url, message, result);
		}

		@Override
		public boolean onJsConfirm(WebView view, String url, String message,
				JsResult result) {
			return webChromeClient.onJsConfirm(view, url, message, result);
		}

		// a non-empty prompt message is taken as an event tag, the default value as its JSON parameters
		@Override
		public boolean onJsPrompt(WebView view, String url, String tag,
				String value, JsPromptResult result) {
			JSONObject jsonObj = null;

			// Only a null or empty message reaches the wrapped client's onJsPrompt. Any other
			// prompt is consumed here.
			if (!BFDUtils.isEmpty(tag)) {
				try {
					// Example: message "buy" with value {"params":{"id":"1"}} calls
					// onEvent(context, "buy", {"id":"1"}).
					jsonObj = new JSONObject(value);
					if (null != jsonObj) {
						// A missing "params" key or invalid JSON in value throws. The error is
						// logged and no event is sent.
						JSONObject paramsJSONObject = jsonObj
								.getJSONObject("params");
						BfdAgent.onEvent(context, tag, paramsJSONObject);
					}
				} catch (Exception e) {
					BFDLog.e("Unhandled exception %s", e.toString());
				}
				// Confirming and returning true ends the prompt without a dialog, even when
				// parsing failed.
				result.confirm();
				return true;
			}
			return webChromeClient.onJsPrompt(view, url, tag, value, result);
		}

		@Override
		public void onProgressChanged(WebView view, int newProgress) {

			webChromeClient.onProgressChanged(view, newProgress);
		}

		@Override
		public void onReceivedIcon(WebView view, Bitmap icon) {

			webChromeClient.onReceivedIcon(view, icon);
		}

		@Override
		public void onReceivedTitle(WebView view, String title) {

			webChromeClient.onReceivedTitle(view, title);
		}

		@Override
		public void onRequestFocus(WebView view) {

			webChromeClient.onRequestFocus(view);
		}

	}

}
