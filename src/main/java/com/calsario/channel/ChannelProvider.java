/*
 * A content provider that queues events and key/value settings in a local SQLite database and
 * reports them to a server from one background HandlerThread. onCreate registers the URIs, opens
 * the database, builds the handler and receiver, then posts HANDLER_INIT. That message registers
 * for connectivity changes, resets send state, schedules the advertising-id refresh and possibly
 * the install report. Each recurring task is a handler message that reposts itself through
 * sendEmptyMessageDelayedP, so at most one instance of each message code is pending. Other
 * components start work through call(), and tasks share state through ChannelSQL settings and the
 * static Constants.sTimeCycle.
 */
package com.calsario.channel;

import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.norbelor.sdk.HolaAnalysis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Channel-SDK Provider.
 * 发送数据逻辑
 *
 */
public class ChannelProvider extends ContentProvider {
	private static final String TAG = "Channel_Provider";
	/**
	 * These codes double as indexes into TABLE_NAMES, so their values must follow the array order.
	 */
	private static final int URI_EVENT = 0;
	private static final int URI_FILEDATA = 1;
	
	private static final String[] TABLE_NAMES = new String[] { 
		"EventTable", 
		"FileDataTable" 
	};
	
	/**
	 * Filled only in onCreate with the authority read at runtime; until then nothing matches, and
	 * query and insert return null while delete and update return 0.
	 */
	private static final UriMatcher URI_MATCHER;
	static {
		URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	}
	
	private DBHelper mHelper;
	/**
	 * Null until createHandler runs and again after onDestroy; sendEmptyMessageDelayedP silently
	 * drops messages while it is null.
	 */
	private Handler mHandler = null;
	/**
	 * In-process guard so sendInstall schedules the install report at most once per process; the
	 * persisted SQL_IS_SEND_INSTALL flag covers later runs.
	 */
	private boolean mIsSendInstall = false;
	private int mRefferTryCount = 0;
	/**
	 * Retry delays for the install report, indexed by the failure count after it is incremented:
	 * the first failure waits 30 s and the eighth waits 24 h. A ninth failure gives count 9, which
	 * is not below the length, so nothing more is scheduled.
	 */
	private static final Long[] CYCLE_TIME = new Long[] {
		10 * 1000L,
		30 * 1000L,
		30 * 1000L,
		2 * 60 * 1000L,
		5 * 60 * 1000L,
		20 * 60 * 1000L,
		60 * 60 * 1000L,
		6 * 60 * 60 * 1000L,
		24 * 60 * 60 * 1000L
	};
	/**
	 * Created in onCreate but registered only later, in initSDK on the handler thread.
	 */
	private BroadcastReceiver mReceiver = null;

	@Override
	public boolean onCreate() {
		LogUtil.v(TAG, "Provider onCreate.....");
		// URIs are registered only when the authority is non-empty; otherwise every CRUD call
		// fails the match.
		String authority = Util.getAuthority(getContext());
		if (!TextUtils.isEmpty(authority)) {
			URI_MATCHER.addURI(authority, "EventTable", URI_EVENT);
			URI_MATCHER.addURI(authority, "FileDataTable", URI_FILEDATA);
		}
		mHelper = new DBHelper(getContext());
		// The handler must exist before the init message is posted, or sendEmptyMessageDelayedP
		// would drop it.
		createHandler();
		createReceiver();
		
		// Remaining setup runs 50 ms later on the background thread, so onCreate returns without
		// network or database work.
		sendEmptyMessageDelayedP(Constants.HANDLER_INIT, 50);
		return true;
	}

	/**
	 * Public path to attachInfo, letting code outside the framework attach a context and provider
	 * info.
	 */
	public void channelAttachInfo(Context context, ProviderInfo info) {
		attachInfo(context, info);
	}

	@Override
	public void attachInfo(Context context, ProviderInfo info) {
		LogUtil.v(TAG, "attachInfo.....");
		super.attachInfo(context, info);
	}

	private void initSDK() {
		try {
			IntentFilter filter = new IntentFilter();
			filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
			// A failed registration is caught, so the rest of init still runs.
			getContext().registerReceiver(mReceiver, filter);
		} catch (Exception e) {
			e.printStackTrace();
		}
		ChannelSQL.updateSendToNone(getContext());
		
		// Starts the send backoff from the base cycle on every init.
		Constants.sTimeCycle = Constants.TIME_CYCLE;
		//获取ad id.
		sendEmptyMessageDelayedP(Constants.HANDLER_CODE_ADINFO, Constants.sTimeCycle);
		
		// The install report is scheduled only for promotion installs or when a non-empty referrer
		// value has been stored.
		if (ChannelS.getInstance().isApkPromotion(getContext())
				|| !TextUtils.isEmpty(ChannelSQL.getFileData(getContext(), Constants.SQL_KEY_RECEIVE_REFFER))) {
			sendInstall();
		}
	}

	/**
	 * Removing pending messages with the same code makes each call a reschedule, not an extra
	 * post. Posting code X at 100 ms and then at 5 s leaves only the 5 s message.
	 */
	private void sendEmptyMessageDelayedP(int what, long delayMillis) {
		if (mHandler != null) {
			LogUtil.d(TAG, "sendEmptyMessageDelayed:" + what + "," + delayMillis);
			mHandler.removeMessages(what);
			mHandler.sendEmptyMessageDelayed(what, delayMillis);
		}
	}
	
	private void createReceiver() {
		try {
			mReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    LogUtil.d(TAG, "mReceiver: " + intent.getAction());
                    // Runs on each connectivity broadcast: it may trigger a config refresh, then
                    // pushes the next data send out to the base cycle.
                    if (ConnectivityManager.CONNECTIVITY_ACTION.equals(intent.getAction())) {
                        try {
                            long time = System.currentTimeMillis();
                            String lastRequestConfig = ChannelSQL.getFileData(context, Constants.SQL_KEY_CONFIG_REQUEST_TIME);
                            long lastTime = Util.parseLong(lastRequestConfig);
                            // A stored request time of 0 or less skips the refresh check, so a
                            // config that was never fetched is not fetched from here.
                            if (lastTime > 0) {
                                // Clamped at 0 so a clock set backwards cannot make the elapsed
                                // time negative. With a one-day cycle and a fetch 25 h ago, one
                                // day minus 25 h is below 0, so the fetch fires in 100 ms.
                                long delaySendTime = Math.max(time - lastTime, 0);
                                if (Constants.GET_CONFIG_CYCLE - delaySendTime < 0) {
                                    sendEmptyMessageDelayedP(Constants.HANDLER_GET_CONFIG, 100);
                                }
                            }
                            //发送数据
                            sendEmptyMessageDelayedP(Constants.HANDLER_TIME, Constants.TIME_CYCLE);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            };
		} catch (Throwable e) {
			LogUtil.w("system.err", e);
			e.printStackTrace();
		}
	}
	
	private void createHandler() {
		// All tasks run one at a time on this thread. The receiver and call() only post messages
		// to it.
		HandlerThread thread = new HandlerThread("channelSDK");
		thread.start();
		mHandler = new Handler(thread.getLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Each message is caught here, so the looper survives an exception. A case that
				// throws before its own reschedule line stops repeating until something posts that
				// code again.
				try {
					LogUtil.v(TAG, "what:" + msg.what);
					final Context context = getContext();
					switch (msg.what) {
					case Constants.HANDLER_INIT:
						//初始化SDK
						initSDK();
						break;
					case Constants.HANDLER_TIME:
						//发送数据
						boolean success = sendData(context);
						if (success) {
							//reset to default
							Constants.sTimeCycle = Constants.TIME_CYCLE;
						} else {
							// Failure backoff: each failed or offline send multiplies the delay by
							// 1.2, truncated to int and capped at 30 minutes. A 60 000 ms cycle
							// becomes 72 000, then 86 400. An empty queue counts as success and
							// resets the delay.
							Constants.sTimeCycle = (int) (Constants.sTimeCycle * 1.2f);
							if (Constants.sTimeCycle > 30 * 60 * 1000) {
								Constants.sTimeCycle = 30 * 60 * 1000;
							}
						}
						sendEmptyMessageDelayedP(Constants.HANDLER_TIME, Constants.sTimeCycle);
						break;
					case Constants.HANDLER_GET_CONFIG:
						//获取接口发送配置
						String config = HttpSender.getConfig(context, ChannelS.getInstance().getProductId(context), ChannelS.getInstance().getChannelId(context));
						getKeyConfig(context, config);
						LogUtil.d(TAG, "sendEmptyMessageDelayedP:300,86400000");
						// Config is refetched every GET_CONFIG_CYCLE whatever the fetch returned.
						sendEmptyMessageDelayedP(Constants.HANDLER_GET_CONFIG, Constants.GET_CONFIG_CYCLE);
						break;
					case Constants.HANDLER_GET_USER_ID:
						//获取新增用户标志位
						getUserId(context);
						break;
					case Constants.HANDLER_CODE_APPSFLYERS:
						//发送reffer信息
						success = sendReffer(context);
						// Each failure advances mRefferTryCount and picks the next delay from
						// CYCLE_TIME; success ends the chain.
						if (!success) {
							mRefferTryCount++;
							if (mRefferTryCount < CYCLE_TIME.length) {
								sendEmptyMessageDelayedP(Constants.HANDLER_CODE_APPSFLYERS, CYCLE_TIME[mRefferTryCount]);
							}
						}
						break;
					case Constants.HANDLER_CODE_ADINFO:
						//获取ad id.
						getAdInfo(context);
						sendEmptyMessageDelayedP(Constants.HANDLER_CODE_ADINFO, 86400000L);
						break;
					case Constants.HANDLER_ACCOUNT_LOGIN:
						// Login reads the stored credentials. On success, bind follows 100 ms
						// later. On failure, login retries every minute and a failed attempt is
						// logged.
						String type = ChannelSQL.getFileData(context, Constants.SQL_KEY_ACCOUNT_TYPE);
						String account = ChannelSQL.getFileData(context, Constants.SQL_KEY_ACCOUNT_ACCOUNT);
						String mobile = ChannelSQL.getFileData(context, Constants.SQL_KEY_ACCOUNT_MOBILE);
						String openId = ChannelSQL.getFileData(context, Constants.SQL_KEY_ACCOUNT_OPEN_ID);
						String openToken = ChannelSQL.getFileData(context, Constants.SQL_KEY_ACCOUNT_OPEN_TOKEN);
						String playerId = ChannelSQL.getFileData(context, Constants.SQL_KEY_ACCOUNT_PLAYER_ID);
						String gameKey = ChannelSQL.getFileData(context, Constants.SQL_KEY_ACCOUNT_GAME_KEY);
						config = sendAccountLogin(context, type, account, mobile, openId, openToken, playerId);
						if (saveAccountLogin(context, config)) {
							sendEmptyMessageDelayedP(Constants.HANDLER_ACCOUNT_BIND, 100);
						} else {
							sendEmptyMessageDelayedP(Constants.HANDLER_ACCOUNT_LOGIN, 60 * 1000);
							// Stored type "2" is logged with method "3", and any other type with
							// "4".
							accountLoginAnalysis(context, gameKey, type.equals("2") ? "3" : "4", playerId, false);
						}
						break;
					case Constants.HANDLER_ACCOUNT_BIND:
						// Bind sends the token that saveAccountLogin stored. Failure retries every
						// minute, and both outcomes are logged.
						type = ChannelSQL.getFileData(context, Constants.SQL_KEY_ACCOUNT_TYPE);
						openId = ChannelSQL.getFileData(context, Constants.SQL_KEY_ACCOUNT_OPEN_ID);
						playerId = ChannelSQL.getFileData(context, Constants.SQL_KEY_ACCOUNT_PLAYER_ID);
						String gamePlayerId = ChannelSQL.getFileData(context, Constants.SQL_KEY_ACCOUNT_GAME_PLAYER_ID);
						gameKey = ChannelSQL.getFileData(context, Constants.SQL_KEY_ACCOUNT_GAME_KEY);
						String token = ChannelSQL.getFileData(context, Constants.SQL_KEY_ACCOUNT_TOKEN);
						config = sendAccountBind(type, gameKey, playerId, gamePlayerId, openId, token);
						if (!saveAccountBind(context, config)) {
							sendEmptyMessageDelayedP(Constants.HANDLER_ACCOUNT_BIND, 60 * 1000);
							accountLoginAnalysis(context, gameKey, type.equals("2") ? "3" : "4", playerId, false);
						} else {
							accountLoginAnalysis(context, gameKey, type.equals("2") ? "3" : "4", playerId, true);
						}
						break;
					default:
						break;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		};
	}
	
	/**
	 * Logs one analytics event named GIB with keys G, Y, M and S, where S is "1" on success and
	 * "0" on failure.
	 */
	private void accountLoginAnalysis(Context context, String gameKey, String method, String playerId, boolean success) {
		HashMap<String, String> map = new HashMap<String, String>(3);
		map.put("G", gameKey);
		map.put("Y", playerId);
		map.put("M", method);
		map.put("S", success ? "1" : "0");
		HolaAnalysis.log(context, "GIB", map);
	}

	/**
	 * Only an exact "ok" counts as success. It persists SQL_IS_SEND_INSTALL as "1", so sendInstall
	 * schedules nothing in later runs. An exception returns false, which triggers a retry.
	 */
	private boolean sendReffer(Context context) {
		boolean ret = false;
		try {
			String result = HttpSender.sendAppsflyer(context);
			LogUtil.v(TAG, "sendReffer result: " + result);
			if ("ok".equals(result)) {
				ChannelSQL.setFileData(context, Constants.SQL_IS_SEND_INSTALL, "1");
				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	/**
	 * On success, the new id is broadcast only to this app's own package and stored, and the
	 * new-user flag is set to "1" when statusCode is 200, else "0".
	 */
	private void getUserId(Context context) {
        String result;
        try {
            result = HttpSender.getUserId(context);
            if (!TextUtils.isEmpty(result)) {
                JSONObject json = new JSONObject(result);
                boolean success = json.getBoolean("success");
                if (success) {
                    String deviceId = json.getString("userId");
                    context.sendBroadcast(new Intent("com.norbelor.analysis.action.DEVICE_ID_CHANGE").setPackage(context.getPackageName()).putExtra("com.norbelor.analysis.extra.DEVICE_ID", deviceId));
                    ChannelS.getInstance().setUserId(context, deviceId);
                    ChannelSQL.setFileData(context, Constants.SQL_IS_NEW_USER, json.getInt("statusCode") == 200 ? "1" : "0");
                } else {
                    // Retries after GET_USER_CYCLE when the response is empty or has success
                    // false. A malformed body lands in the catch and is not retried.
                    sendEmptyMessageDelayedP(Constants.HANDLER_GET_USER_ID, Constants.GET_USER_CYCLE);
                }
            } else {
                sendEmptyMessageDelayedP(Constants.HANDLER_GET_USER_ID, Constants.GET_USER_CYCLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
	
	private boolean sendData(Context context) {
		boolean result = false;
		try {
			// Offline returns false, so the caller grows the backoff without touching the queue.
			if (Util.isNetworkAvailable(context)) {
				List<Event> list = new ArrayList<Event>();

				long offsetT = Util.getCorrectionTime(context);
				// curTime is the device clock shifted by the server offset that this method stores
				// after each response.
				long curTime = System.currentTimeMillis() + offsetT;
				int net = Constants.NET_STATE[Util.getNetwork(context)];
				List<Event> dueEvents = ChannelSQL.getEventListCur(context, curTime, net);
				if (dueEvents != null) {
					for (Event event : dueEvents) {
						// The limits are checked before each add, so a batch can run one event
						// past NET_MAX_LEN. Length is measured on list.toString(), not on the
						// payload built by getData. Each added event is marked SQL_STATE_SEND.
						if (list.toString().length() < Constants.NET_MAX_LEN && list.size() < Constants.NET_MAX_COUNT) {
							LogUtil.v(TAG, "list.toString().length:" + list.toString().length());
							list.add(event);
							ChannelSQL.updateSendState(context, event, Constants.SQL_STATE_SEND);
						} else {
							break;
						}
					}
				}
				
				// 到时间发送checkin
                boolean sendCheckin = false;
                String checkinTimeS = ChannelSQL.getFileData(context, Constants.SQL_KEY_CHECKIN_TIME);
                long checkinTimeL = Util.parseLong(checkinTimeS);
                // A missing checkin time reads as 0, so the first run sends a checkin. It is added
                // after the limit loop, so it is never cut from the batch.
                if (curTime - checkinTimeL > Constants.CHECKIN_TIME) {
                    String key = ChannelS.getInstance().getCheckinKey(context);
                    if (!TextUtils.isEmpty(key)) {
                        sendCheckin = true;
                        long time = System.currentTimeMillis() + offsetT;
                        Event event = new Event();
                        event.setType(Constants.EVENT_TYPE_4);
                        event.setDate(time);
                        event.setKey(key);
                        // The value is the corrected time encrypted with Php2EncryptOperate; the
                        // key comes from ChannelS.
                        event.setValue(Php2EncryptOperate.encryptStr(String.valueOf(curTime)));
                        event.setEventNet(Util.getNetwork(context));
                        list.add(event);
                    }
                }
				
				// An empty batch returns true, which resets the backoff.
				if (list.size() > 0) {
					LogUtil.v(TAG, "size:" + list.size());
					String data = getData(list);
					LogUtil.v(TAG, "data:" + data);
					String str = HttpSender.sendData(context, data);
					if (!TextUtils.isEmpty(str)) {
						try {
							JSONObject jObj = new JSONObject(str);
							long tDate = jObj.getLong("date");
							String content = jObj.getString("content");
							if ("ok".equals(content)) {
								// The checkin time is saved only when the server accepted the
								// batch that carried the checkin.
								if (sendCheckin) {
									ChannelSQL.setFileData(context, Constants.SQL_KEY_CHECKIN_TIME, String.valueOf(curTime));
								}
								// curTime is reset to the raw device clock so the stored offset is
								// server time minus device time. A server date of 1 000 500
								// against a device time of 1 000 000 stores 500, which is added on
								// the next run.
								curTime = System.currentTimeMillis();
								ChannelSQL.deleteSend(context);
								result = true;
							} else {
								result = false;
								curTime = System.currentTimeMillis();
								ChannelSQL.updateSendFail(context);
							}
							ChannelSQL.setFileData(context, Constants.SQL_KEY_OFFSET_TIME, String.valueOf(tDate - curTime));
						} catch (Exception e) {
							e.printStackTrace();
							ChannelSQL.updateSendFail(context);
						}
					} else {
						result = false;
						ChannelSQL.updateSendFail(context);
					}
				} else {
					result = true;
				}
			} else {
				result = false;
			}
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private boolean getKeyConfig(Context context, String config) {
		LogUtil.d(TAG, "config:" + config);
		// Empty bodies and the literal "null" are ignored and return false.
		if (!TextUtils.isEmpty(config) && !"null".equals(config)) {
			try {
			    // The request time is stored before parsing, so even a malformed body counts as a
			    // fetch for the connectivity check.
			    ChannelSQL.setFileData(context, Constants.SQL_KEY_CONFIG_REQUEST_TIME, String.valueOf(System.currentTimeMillis()));
				JSONObject json = new JSONObject(config);
				String ver = json.optString(Constants.JSON_KEY_CONFIG_VERSION);
				ChannelSQL.setFileData(context, Constants.SQL_KEY_CONFIG_VERSION, ver);
				LogUtil.d(TAG, "ver:" + ver);
				String keys = json.optString(Constants.JSON_KEY_CONFIG_KEY);
				LogUtil.d(TAG, "keys:" + keys);
				ChannelSQL.setFileData(context, Constants.SQL_KEY_CONFIG_KEY, keys);

				// Queued events are deleted for every key whose config value Util.getOpen reports
				// as closed.
				HashMap<String, String> map = Util.parserToHashMap(keys);
				for (Map.Entry<String, String> entry : map.entrySet()) {
					boolean open = Util.getOpen(entry.getValue());
					if (!open) {
						String key = entry.getKey();
						ChannelSQL.deleteByKey(context, key);
					}
				}
				return true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return false;
	}
	
	/**
	 * Concatenates the formatted events with nothing between them, applying the same stored ext
	 * value to every event.
	 */
	private String getData(List<Event> list) {
		StringBuilder result = new StringBuilder();
		String ext = ChannelSQL.getFileData(getContext(), Constants.SQL_KEY_EXT);
		for (Event event : list) {
			String data = Util.getDataFormat(event.getEventNet(), event.getType(), event.getDate(), event.getKey(), event.getValue(), ext);
			result.append(data);
		}
		return result.toString();
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int type = validateUri(uri);
		
		Cursor c = null;
		// validateUri returns -1 for unmatched URIs, which this range check rejects.
		if (type >= 0 && type <= TABLE_NAMES.length) {
			SQLiteDatabase db = mHelper.getReadableDatabase();
			if (db != null) {
				try {
					// Any database error yields a null cursor.
					c = db.query(TABLE_NAMES[type], projection, selection, selectionArgs, null, null, sortOrder);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return c;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		Uri result = null;
		
		int type = validateUri(uri);
		if (type >= 0 && type <= TABLE_NAMES.length) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			if (db != null) {
				try {
					long id = db.insert(TABLE_NAMES[type], "_id", values);
					// SQLite returns -1 on failure, so only a positive row id produces a result
					// URI of the form uri/id.
					if (id > 0) {
						result = uri.buildUpon().appendPath(String.valueOf(id)).build();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		return result;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int result = 0;
		
		int type = validateUri(uri);
		if (type >= 0 && type <= TABLE_NAMES.length) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			if (db != null) {
				try {
					// Returns rows deleted, or 0 on a rejected URI or an error.
					result = db.delete(TABLE_NAMES[type], selection, selectionArgs);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
		
		return result;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int result = 0;
		
		int type = validateUri(uri);
		if (type >= 0 && type <= TABLE_NAMES.length) {
			SQLiteDatabase db = mHelper.getWritableDatabase();
			if (db != null) {
				try {
					// Returns rows updated, or 0 on a rejected URI or an error.
					result = db.update(TABLE_NAMES[type], values, selection, selectionArgs);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
		}
		
		return result;
	}

	private int validateUri(Uri uri) {
		try {
			int type = URI_MATCHER.match(uri);
			// Maps UriMatcher.NO_MATCH and out-of-range codes to -1.
			if (type < 0 || type >= TABLE_NAMES.length * 2) {
				type = -1;
			}
			return type;
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return -1;
	}

	private class DBHelper extends SQLiteOpenHelper {

		private static final String DATABASE_NAME = "channelTable.db";
		/**
		 * Raising this version needs a matching branch in onUpgrade and the same change in the
		 * create SQL.
		 */
		private static final int DATABASE_VERSION = 2;

		public DBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			LogUtil.d(TAG, "DBHelper new......");
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			LogUtil.d(TAG, "DBHelper onCreate......");
			createTables(db);
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			LogUtil.d(TAG, "DBHelper onUpgrade......");
			// Databases created at version 1 lack eventNet, so it is added with a default of 0;
			// fresh databases get it from creatEventTabel.
			if (oldVersion < 2) {
			    db.execSQL("ALTER TABLE EventTable ADD COLUMN eventNet INT DEFAULT(0) ");
			}
		}

		private void createTables(SQLiteDatabase db) {
			creatEventTabel(db);
			createFileDataTabel(db);
		}

		private void creatEventTabel(SQLiteDatabase db) {
			// The net column defaults to 9 and sendState to 0.
			db.execSQL("CREATE TABLE if NOT EXISTS EventTable " 
					+ "(ID INTEGER PRIMARY KEY, "
					+ "eventNet INTEGER DEFAULT 0, "
					+ "eventType INTEGER DEFAULT 0, "
					+ "date INTEGER DEFAULT 0, "
					+ "key TEXT, "
					+ "value TEXT, "
					+ "time INTEGER DEFAULT 0, "
					+ "net INTEGER DEFAULT 9, "
					+ "sendState INTEGER DEFAULT 0 "
					+ ")");
		}

		private void createFileDataTabel(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE if NOT EXISTS FileDataTable " 
					+ "(_id INTEGER PRIMARY KEY, "
					+ "key TEXT, "
					+ "value TEXT "
					+ ")");
		}
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		// Each method only posts a message, so the caller never waits for network work. The
		// framework's default call() returns null, which is what callers receive.
		if (Constants.CALL_GET_KEY_CONFIG.equals(method)) {
			//获取接口发送配置
		    sendEmptyMessageDelayedP(Constants.HANDLER_GET_CONFIG, 100);
		} else if (Constants.CALL_USER_ID.equals(method)) {
		    sendEmptyMessageDelayedP(Constants.HANDLER_GET_USER_ID, 100);
            // appsflyer install
		} else if (Constants.CALL_APPSFLYER.equals(method)) {
            sendInstall();
        } else if (Constants.CALL_ACCOUNT_LOGIN.equals(method)) {
            // Clears pending login and bind so a new login restarts the chain from the login step.
            mHandler.removeMessages(Constants.HANDLER_ACCOUNT_LOGIN);
            mHandler.removeMessages(Constants.HANDLER_ACCOUNT_BIND);
            sendEmptyMessageDelayedP(Constants.HANDLER_ACCOUNT_LOGIN, 100);
        }
		return super.call(method, arg, extras);
	}
	
	private String sendAccountLogin(Context context, String type, String account, String mobile, String openId, String openToken, String playerId) {
		return HttpSender.sendAccountLogin(context, type, account, mobile, openId, openToken, playerId);
	}
	
	private String sendAccountBind(String type, String gameKey, String playerId, String gamePlayerId, String openId, String openToken) {
		return HttpSender.sendAccountBind(type, gameKey, playerId, gamePlayerId, openId, openToken);
	}
	
	/**
	 * The fields are written whatever the "success" value is. playerId comes from the nested user
	 * object when present, otherwise from the top level, and is also set as extra PI. A non-JSON
	 * body returns false.
	 */
	private boolean saveAccountLogin(Context context, String result) {
		boolean success = false;
		try {
			JSONObject json;
			if (!TextUtils.isEmpty(result)) {
				// the response carries the session token, so its body is not logged
				LogUtil.d(TAG, "read result");
				json = new JSONObject(result);
				success  = json.optBoolean("success");
				ChannelSQL.setFileData(context, Constants.SQL_KEY_ACCOUNT_TOKEN, json.optString("token"));
				
				JSONObject user = json.optJSONObject("user");
				String playerId;
				if (user != null) {
					playerId = user.optString("playerId");
					ChannelSQL.setFileData(context, Constants.SQL_KEY_ACCOUNT_ACCOUNT, user.optString("account"));
					ChannelSQL.setFileData(context, Constants.SQL_KEY_ACCOUNT_MOBILE, user.optString("mobile"));
					ChannelSQL.setFileData(context, Constants.SQL_KEY_ACCOUNT_NICK_NAME, user.optString("nickName"));
					ChannelSQL.setFileData(context, Constants.SQL_KEY_ACCOUNT_AVATAR, user.optString("avatar"));
					ChannelSQL.setFileData(context, Constants.SQL_KEY_ACCOUNT_OPEN_ID, user.optString("openId"));
				} else {
					playerId = json.optString("playerId");
				}
				ChannelSQL.setFileData(context, Constants.SQL_KEY_ACCOUNT_PLAYER_ID, playerId);
				Map<String, String> map = new HashMap<String, String>(1);
				map.put("PI", playerId);
				ChannelS.getInstance().setExtra(context, map);
				
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return success;
	}
	
	private boolean saveAccountBind(Context context, String result) {
		boolean success = false;
		try {
			JSONObject json;
			if (!TextUtils.isEmpty(result)) {
				// the response carries the game token, so its body is not logged
				LogUtil.d(TAG, "read result");
				json = new JSONObject(result);
				success  = json.optBoolean("success");
				String gpid = json.optString("gamePlayerId");
				ChannelSQL.setFileData(context, Constants.SQL_KEY_ACCOUNT_GAME_PLAYER_ID, gpid);
				// noticeStatus is stored as "true" or "false"; a missing loginTime is stored as
				// "0".
				ChannelSQL.setFileData(context, Constants.SQL_KEY_ACCOUNT_NOTICE_STATUS, String.valueOf(json.optBoolean("noticeStatus")));
				ChannelSQL.setFileData(context, Constants.SQL_KEY_ACCOUNT_GAME_TOKEN, json.optString("token"));
				ChannelSQL.setFileData(context, Constants.SQL_KEY_ACCOUNT_LOGIN_TIME, String.valueOf(json.optLong("loginTime")));
				Map<String, String> map = new HashMap<String, String>(2);
				map.put("GPI", gpid);
				map.put("PI", json.optString("playerId"));
				ChannelS.getInstance().setExtra(context, map);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return success;
	}
	
	/**
	 * A persisted value of 1 means the report already succeeded. Otherwise the first call per
	 * process schedules it 10 s later, and later calls do nothing even after the retries run out.
	 */
	void sendInstall() {
		int type = Util.parseInt(ChannelSQL.getFileData(getContext(), Constants.SQL_IS_SEND_INSTALL));
		boolean result = type == 1;
		if (!mIsSendInstall && !result) {
			LogUtil.v(TAG, "sendInstall.........");
			mIsSendInstall = true;
			sendEmptyMessageDelayedP(Constants.HANDLER_CODE_APPSFLYERS, 10 * 1000);
		}
	}
	
	public void getAdInfo(final Context context) {
		new AsyncTask<Object, Void, Object>() {
			// Runs on an AsyncTask worker, not the handler thread. A failed lookup stores -1 as
			// the opt-out value instead of 0 or 1.
			protected Object doInBackground(Object... args) {
				try {
					AdvertisingIdClient.AdInfo adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
					String advertisingId = adInfo.getId();
					int optOutEnabled = adInfo.isLimitAdTrackingEnabled() ? 1 : 0;
					LogUtil.v(TAG, "getAdInfo advertisingId:" + advertisingId);
					LogUtil.v(TAG, "getAdInfo optOutEnabled:" + optOutEnabled);
					
					ChannelS.getInstance().setAdvertisingId(context, advertisingId);
					ChannelS.getInstance().setOptOutEnabled(context, optOutEnabled);
				} catch (Exception e) {
					LogUtil.w(TAG, "getAdInfo err:" + e);
					ChannelS.getInstance().setOptOutEnabled(context, -1);
				}
				return null;
			}
		}.execute ();
	}

    /**
     * Pending messages are removed before the handler is nulled, so later posts through
     * sendEmptyMessageDelayedP are dropped. The database helper is then closed.
     */
    public void onDestroy() {
        getContext().unregisterReceiver(mReceiver);
        mReceiver = null;
        mHandler.removeMessages(Constants.HANDLER_GET_CONFIG);
        mHandler.removeMessages(Constants.HANDLER_CODE_APPSFLYERS);
        mHandler.removeMessages(Constants.HANDLER_TIME);
        mHandler.removeMessages(Constants.HANDLER_CODE_ADINFO);
        mHandler.removeMessages(Constants.HANDLER_GET_USER_ID);
        mHandler.removeMessages(Constants.HANDLER_INIT);
        mHandler = null;
        mHelper.close();
        mHelper = null;
    }
}
