/*
 * Carries one request to a bound service and delivers its reply to a StatusCallback. Callers build
 * a Message with create and the setters, then enqueue it. The singleton Processor queues it and
 * binds the service if no channel is connected; once onServiceConnected supplies a Channel, it
 * drains the queue, running each sendRequestTo on a cached thread pool. If no service can be
 * bound, every queued message is failed with status -1. The queue, channel and bound flag are
 * shared by all callers and the service connection, so queue work runs under the processor's lock.
 */
package com.htc.viveport.internal;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.htc.viveport.Api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * Message for IPC
 */
class Message {

	private static final String LOG_TAG = "Message";
	private int mId;
	private String mContent;
	private Api.StatusCallback mStatusCallback;

	private Message() {
	}

	Message setId(int id) {
		mId = id;
		return this;
	}

	private int getId() {
		return mId;
	}

	public Message setContent(String content) {
		mContent = content;
		return this;
	}

	public String getContent() {
		return mContent;
	}

	Message setStatusCallback(Api.StatusCallback statusCallback) {
		mStatusCallback = statusCallback;
		return this;
	}

	private Api.StatusCallback getStatusCallback() {
		return mStatusCallback;
	}

	/**
	 * Sends this message over the channel and reports the parsed result.
	 * Runs on an executor thread.
	 *
	 * @param channel
	 *            channel
	 */
	private void sendRequestTo(Channel channel) {
		// When the channel returns an empty string, the defaults apply: status 0 and an empty
		// result. Any exception from send or from parsing sets status -1 and leaves the result
		// empty. The callback runs on the executor thread, not the caller's.
		String result = "";
		int statusCode = 0;
		String jsonString = "";
		try {
			jsonString = channel.send(getId(), getContent());
			if (!TextUtils.isEmpty(jsonString)) {
				final JSONObject object = new JSONObject(jsonString);
				result = object.optString("result");
				statusCode = object.optInt("statusCode");
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "can not parse channel result");
			statusCode = -1;
		}

		Api.StatusCallback statusCallback = getStatusCallback();
		if (statusCallback != null) {
			statusCallback.onResult(statusCode, result);
		}
	}

	void enqueue(Context context) {
		Processor.getInstance(context).enqueue(this);
	}

	static Message create() {
		return new Message();
	}

	/**
	 * Message processor
	 */
	private static class Processor {

		private static final String LOG_TAG = "Message.Processor";

		static int STATUS_CODE_BIND_SERVICE_ERROR = -1;

		/**
		 * Created once by getInstance with double-checked locking; volatile so other threads see
		 * the fully built instance.
		 */
		private static volatile Processor sInstance = null;

		/**
		 * Holds the first non-null context passed in, and is used for every bind; applyContext
		 * ignores later contexts.
		 */
		private Context mContext;
		private ExecutorService mExecutor;
		private Queue<Message> mMessageQueue = new LinkedList<>();

		/**
		 * Set and cleared by the service connection. A message is sent only while both are set;
		 * otherwise processMessages tries to bind.
		 */
		private volatile Channel mChannel;
		private volatile boolean mBound = false;

		private ServiceConnection mServiceConnection = new ServiceConnection() {

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				Log.d(LOG_TAG, "onServiceConnected:" + name);
				Log.d(LOG_TAG, "connRef:" + this);
				// Now that a channel exists, sends whatever was queued while binding.
				mChannel = Channel.Stub.asInterface(service);
				mBound = true;

				processMessages();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				Log.d(LOG_TAG, "onServiceDisconnected:" + name);
				mChannel = null;
				mBound = false;
			}
		};

		static Processor getInstance(Context context) {
			if (sInstance == null) {
				synchronized (Processor.class) {
					if (sInstance == null) {
						sInstance = new Processor();
					}
				}
			}
			return sInstance.applyContext(context);
		}

		/**
		 * The thread pool is made lazily on the first enqueue, before any processing can need it.
		 */
		synchronized void enqueue(Message message) {
			if (mExecutor == null) {
				mExecutor = Executors.newCachedThreadPool();
			}
			if (mMessageQueue != null) {
				mMessageQueue.offer(message);
			}
			processMessages();
		}

		Processor applyContext(Context context) {
			if (mContext == null) {
				if (context != null) {
					mContext = context;
				}
			}
			return this;
		}

		/**
		 * Handles one message per call and recurses until the queue is empty. With a channel, each
		 * message is handed to the executor. Without one, a successful bind leaves the queue
		 * waiting for onServiceConnected. A failed bind fails the head with -1 and recurses, so
		 * each remaining message also gets a bind attempt and then fails.
		 */
		private synchronized void processMessages() {
			Log.d(LOG_TAG, "mMessageQueue size:" + mMessageQueue.size());
			if (mMessageQueue != null && mMessageQueue.size() > 0) {
				if (mChannel != null && mBound) {
					final Message message = mMessageQueue.poll();
					if (message == null) {
						return;
					}
					if (mExecutor == null) {
						return;
					}
					mExecutor.submit(new Runnable() {
						@Override
						public void run() {
							try {
								Log.d(LOG_TAG, "start sendRequestTo");
								message.sendRequestTo(mChannel);
								Log.d(LOG_TAG, "end sendRequestTo");
							} catch (Exception e) {
							    e.printStackTrace();
							}
						}
					});

					// process the rest of the queue
					processMessages();
				} else {
					final boolean bound = bind();
					if (bound) {
						// keep message in queue
						return;
					}

					final Message message = mMessageQueue.poll();
					if (message == null) {
						return;
					}
					final Api.StatusCallback statusCallback = message.getStatusCallback();
					if (statusCallback != null) {
						statusCallback.onResult(STATUS_CODE_BIND_SERVICE_ERROR, "fail to bind service");
					}

					// fail the rest of the queue
					processMessages();
				}
			}
		}

		/**
		 * Finds services answering the action from Config, sorted by display name; with none, the
		 * fixed com.htc.vpc component is tried. Otherwise an entry from package com.htc.vpc is
		 * tried first (the last one in sorted order if there are several), then the others in
		 * order. For example, sorted [A, com.htc.vpc, B] tries com.htc.vpc, then A, then B,
		 * stopping at the first bindService that returns true.
		 */
		private boolean bind() {
			Log.d(LOG_TAG, "check bind");
			if (mContext == null) {
				return false;
			}

			final PackageManager packageManager = mContext.getPackageManager();
			if (packageManager == null) {
				return false;
			}

			//check available viveport service from priority list
			final Intent implicitIntent = new Intent(Config.getSendSdkMessageActionName());
			final List<ResolveInfo> resolveInfos = packageManager.queryIntentServices(implicitIntent, PackageManager.GET_META_DATA);
			Collections.sort(resolveInfos, new ResolveInfo.DisplayNameComparator(packageManager));
			Log.d(LOG_TAG, "resolveInfos size:" + resolveInfos.size());
			List<Pair<String, String>> pkgList = new ArrayList<>();
			for (ResolveInfo info : resolveInfos) {
				if (info.serviceInfo != null && info.serviceInfo.applicationInfo != null) {
					ServiceInfo serviceInfo = info.serviceInfo;
					Log.d(LOG_TAG,"packageName:" + serviceInfo.packageName);
					Log.d(LOG_TAG,"serviceInfo .name:" + serviceInfo .name);
					pkgList.add(new Pair<String, String>(serviceInfo.packageName, serviceInfo.name));
				}
			}

			Log.d(LOG_TAG, "check bind--");
			if (pkgList.size() <= 0) {
				Pair<String, String> defaultPkg = new Pair<String, String>("com.htc.vpc", "com.htc.store.sdk.ViveportService");
				return bindPackage(defaultPkg);
			}
			Pair<String, String> appWithPriority = null;
			for( Pair<String, String> versionPkg : pkgList) {
				if ("com.htc.vpc".equals(versionPkg.first)) {
					appWithPriority = versionPkg;
				}
			}
			if (appWithPriority == null) {
				return retryBinding(pkgList);
			}
			if (bindPackage(appWithPriority)) {
				return true;
			}
			else {
				pkgList.remove(appWithPriority);
				return retryBinding(pkgList);
			}
		}

		private boolean bindPackage(Pair<String, String> versionPkg) {
			if (versionPkg == null) {
				return false;
			}
			Intent intent = new Intent();
			intent.setAction(Config.getSendSdkMessageActionName());
			intent.setComponent(new ComponentName(versionPkg.first, versionPkg.second));
			if (mContext == null) {
				return false;
			}
			final boolean result = mContext.bindService(intent, mServiceConnection, Context.BIND_AUTO_CREATE);
			Log.d(LOG_TAG, "bindPackage packagePair:" + versionPkg.first + "|" +
			versionPkg.second);
			Log.d(LOG_TAG, "bindPackage result:" + result);
			return result;
		}
		/**
		 * Removes and tries the head of the list, recursing on the rest until one bind succeeds or
		 * the list is empty; the list is consumed in the process.
		 */
		private boolean retryBinding(List<Pair<String, String>> pkgList) {
			if ( pkgList == null || pkgList.size() <= 0) {
				return false;
			}
			Pair<String, String> versionPkg = pkgList.remove(0);
			return bindPackage(versionPkg) || retryBinding(pkgList);
		}
	}
}
