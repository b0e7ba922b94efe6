/*
 * Gathers device, network, location and installed-software details for an Android app through
 * static helpers. Some methods return their value directly, while getDeviceInfo, getLocation,
 * getWifiInfo and getResolution write into the public static fields, which act as one process-wide
 * store that other classes read. getSIMInfo reads mcc and mnc from that store on some paths, so
 * getDeviceInfo has to run before it for those keys to be filled. Most methods catch exceptions,
 * log many of them through BFDLog and fall back to null, false, an empty JSONArray or a partly
 * filled result.
 */
package com.brarizo.mobile.utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.CellInfo;
import android.telephony.CellInfoCdma;
import android.telephony.CellInfoGsm;
import android.telephony.CellInfoLte;
import android.telephony.CellInfoWcdma;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class DeviceUtils {

	/**
	 * model, brand and osversion come from Build in getDeviceInfo, and resolution is set as a side
	 * effect of getResolution; until those run they stay null.
	 */
	public static String model = null;
	public static String brand = null;
	public static String osversion = null;
	public static String resolution = null;
	public static String phoneType = null;

	/**
	 * Set from this app's own PackageInfo by getDeviceInfo; both stay null if that lookup fails.
	 */
	public static String appVersion = null;
	public static String packageName = null;

	/**
	 * Carrier fields filled by getDeviceInfo only when READ_PHONE_STATE is granted; mcc and mnc
	 * are split out of operator, and smnc holds the SIM country ISO code.
	 */
	public static String operator = null;
	public static String mcc = null;
	public static String mnc = null;
	public static String smnc = null;
	/**
	 * Coordinates stay 0 until getLocation finds a last-known location, so a value of 0 cannot be
	 * told apart from having no fix.
	 */
	public static double gpsLng = 0d;
	public static double gpsLat = 0d;
	/**
	 * Set by getWifiInfo; ssid has its surrounding double quotes removed.
	 */
	public static String ssid = null;
	public static String bssid = null;
	/**
	 * Set by getDeviceInfo under the same READ_PHONE_STATE check as the carrier fields.
	 */
	public static String imei = null;
	public static String imsi = null;
	public static String phoneNumber = null;
	
	/**
	 * Returns the Settings.Secure ANDROID_ID string, or null for a null context or when the lookup
	 * throws.
	 */
	public static String getAndroidID(Context context) {
		try {
			if (context == null) {
				return null;
			}
			return Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		} catch (Exception e) {
			if (null != e) {
				BFDLog.developLog(e, "%s catch error", e.toString());
			}
			return null;
		}
	}

	/**
	 * Returns the Wi-Fi MAC as hex without separators, only if DataVerification.isEffective
	 * accepts it, otherwise null. Below API 23 it asks WifiManager; from 23 on it reads the wlan0
	 * interface's hardware address, and a missing interface throws into the catch and yields null.
	 */
	public static String getMac(Context context) {
		try {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
				WifiManager wifi = (WifiManager) context
						.getSystemService(Context.WIFI_SERVICE);
				if (wifi == null || wifi.getConnectionInfo() == null) {
					return null;
				}
				WifiInfo info = wifi.getConnectionInfo();
				String macAddress = info.getMacAddress();
				if (macAddress != null) {
					macAddress = macAddress.replace(":", "");
					if (DataVerification.isEffective(macAddress)) {
						return macAddress;
					}
				}
				return null;
			} else {
				NetworkInterface iface = NetworkInterface.getByName("wlan0");
				byte[] bytes = iface.getHardwareAddress();
				if (bytes != null) {
					StringBuffer buf = new StringBuffer();
					String str_item = null;
					for (int i = 0; i < bytes.length; i++) {
						str_item = Integer.toHexString(bytes[i] & 0xFF);
						// 0 + str_item is string concatenation that pads single digits: byte 0x0A
						// gives "a", emitted as "0a", so six bytes give twelve lowercase
						// characters.
						buf.append(str_item.length() == 1 ? 0 + str_item
								: str_item);
					}
					String macAddress = buf.toString();
					if (macAddress != null) {
						macAddress = macAddress.replace(":", "");
						if (DataVerification.isEffective(macAddress)) {
							return macAddress;
						}
					}
				}
				return null;
			}
		} catch (Exception e) {
			if (null != e) {
				BFDLog.developLog(e, "%s catch error", e.toString());
			}
			return null;
		}
	}


	/**
	 * Stores the last known position into gpsLat and gpsLng, trying GPS first and the network
	 * provider only when GPS gave nothing; without either location permission the fields are left
	 * unchanged.
	 */
	public static void getLocation(Context context) {
		try {
			PackageManager pm = context.getPackageManager();
			if (pm.checkPermission("android.permission.ACCESS_FINE_LOCATION",
					context.getPackageName()) == PackageManager.PERMISSION_GRANTED
					|| pm.checkPermission(
							"android.permission.ACCESS_COARSE_LOCATION",
							context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {

				LocationManager locationManager = (LocationManager) context
						.getSystemService(Context.LOCATION_SERVICE);
				Location location = null;
				// The listener ignores every callback; requestLocationUpdates needs one, while the
				// value actually used comes from getLastKnownLocation.
				LocationListener locationListener = new LocationListener() {

					public void onStatusChanged(String provider, int status,
							Bundle extras) {
					}

					public void onProviderEnabled(String provider) {
					}

					public void onProviderDisabled(String provider) {
					}

					public void onLocationChanged(Location location) {
					}
				};

				// 无GPS、只有粗略定位权限时GPS请求会抛出异常，此时仍改用网络定位
				try {
					// Passing the main Looper lets this run from a thread without its own Looper;
					// the update request is removed again at the end of the method.
					locationManager.requestLocationUpdates(
							android.location.LocationManager.GPS_PROVIDER, 1000,
							0, locationListener, Looper.getMainLooper());
					if (locationManager
							.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
						location = locationManager
								.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
					}
				} catch (Exception e) {
					BFDLog.developLog(e, "%s catch error", e.toString());
				}

				if (location == null
						&& locationManager
								.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
					locationManager
							.requestLocationUpdates(
									android.location.LocationManager.NETWORK_PROVIDER,
									1000, 0, locationListener, Looper.getMainLooper());
					location = locationManager
							.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
				}
				if (null != location) {
					gpsLat = location.getLatitude();
					gpsLng = location.getLongitude();
				}
				locationManager.removeUpdates(locationListener);
			}
		} catch (Exception e) {
			if (null != e) {
				BFDLog.developLog(e, "%s catch error", e.toString());
			}
		}
	}

	/**
	 * Reads a string value from this app's manifest meta-data for key; returns null when there is
	 * no meta-data, the key is absent or the lookup throws.
	 */
	public static String getMetaData(Context context, String key) {
		PackageManager packageManager = context.getPackageManager();
		if (packageManager != null) {
			try {
				ApplicationInfo appinfo = packageManager.getApplicationInfo(
						context.getPackageName(),
						PackageManager.GET_META_DATA);
				if (appinfo != null && appinfo.metaData != null) {
					return appinfo.metaData.getString(key);
				}
			} catch (Exception e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * Fills the static app, build and carrier fields. The three try blocks are independent, so a
	 * failure reading package info does not stop Build or telephony values from being read.
	 */
	public static void getDeviceInfo(Context context) {

		PackageManager pm = context.getPackageManager();
		try {
			PackageInfo pInfo = pm.getPackageInfo(context.getPackageName(), 0);
			if (pInfo != null) {
				appVersion = pInfo.versionName;
				packageName = pInfo.packageName;
			}
		} catch (Exception e) {
		}

		try {
			model = Build.MODEL;
			osversion = android.os.Build.VERSION.RELEASE;
			brand = Build.BRAND;
		} catch (Exception e) {
		}

		try {
			// Telephony identifiers are read only with READ_PHONE_STATE granted; without it imei,
			// imsi, operator and the related fields keep their earlier values.
			if (pm != null
					&& pm.checkPermission(Manifest.permission.READ_PHONE_STATE,
							context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
				imei = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getDeviceId();
				imsi = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getSubscriberId();
				operator = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getNetworkOperator();
				// A null or "00000" network operator is treated as unknown, and the SIM operator
				// replaces it only when the SIM state is READY.
				if (null == operator || "00000".equals(operator)) {
					if (TelephonyManager.SIM_STATE_READY == (((TelephonyManager) context
							.getSystemService(Context.TELEPHONY_SERVICE))
							.getSimState())) {
						operator = ((TelephonyManager) context
								.getSystemService(Context.TELEPHONY_SERVICE))
								.getSimOperator();
					}
				}
				smnc = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getSimCountryIso();
				phoneNumber = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getLine1Number();

				// operator is MCC followed by MNC: "46001" gives mcc "460" and mnc "01", and
				// "310410" gives mcc "310" and mnc "410"; any other length leaves mcc and mnc as
				// they were.
				if (null != operator) {
					if (operator.length() == 5) {
						mcc = operator.substring(0, 3);
						mnc = operator.substring(3, 5);
					} else if (operator.length() == 6) {
						mcc = operator.substring(0, 3);
						mnc = operator.substring(3, 6);
					}
				}
			}
		} catch (Exception e) {
			if (null != e) {
				BFDLog.developLog(e, "%s catch error", e.toString());
			}
		}
	}

	/**
	 * @Description: 获取本机IP
	 **/
	public static String getNetIp(Context context) {
		// On Wi-Fi the IPv4 address comes from WifiInfo; on any other active network all
		// interfaces are scanned. With no active network, or on any exception, it returns null.
		try {
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connMgr.getActiveNetworkInfo();
			if (info != null) {
				if (info.getType() == ConnectivityManager.TYPE_WIFI) {
					try {
						WifiManager wifiManager = (WifiManager) context
								.getSystemService(Context.WIFI_SERVICE);
						WifiInfo wifiInfo = wifiManager.getConnectionInfo();
						return intToIp(wifiInfo.getIpAddress());// 得到IPV4地址
					} catch (Exception ex) {
						return null;
					}
				} else {
					// 取最后一个非回环地址
					try {
						String net_ip = null;
						for (Enumeration<NetworkInterface> en = NetworkInterface
								.getNetworkInterfaces(); en.hasMoreElements();) {
							NetworkInterface intf = en.nextElement();
							for (Enumeration<InetAddress> enumIpAddr = intf
									.getInetAddresses(); enumIpAddr
									.hasMoreElements();) {
								InetAddress inetAddress = enumIpAddr
										.nextElement();
								// Each non-loopback address overwrites net_ip, so the result
								// depends on interface order and may be an IPv6 literal; with no
								// such address it stays null.
								if (!inetAddress.isLoopbackAddress()) {
									net_ip = inetAddress.getHostAddress()
											.toString();
								}
							}
						}
						return net_ip;
					} catch (Exception ex) {
						return null;
					}
				}
			}
			return null;
		} catch (Exception e) {
			return null;
		}
	}

	/*
	 * 获取网络类型
	 */

	private static String getNetworkClass(int networkType) {
		// Maps a mobile subtype to a generation label: NETWORK_TYPE_UMTS gives "3G",
		// NETWORK_TYPE_LTE gives "4G", and any subtype not listed gives "unknown".
		switch (networkType) {
		case TelephonyManager.NETWORK_TYPE_EDGE:
		case TelephonyManager.NETWORK_TYPE_GPRS:
		case TelephonyManager.NETWORK_TYPE_CDMA:
		case TelephonyManager.NETWORK_TYPE_1xRTT:
		case TelephonyManager.NETWORK_TYPE_IDEN:
			return "2G";
		case TelephonyManager.NETWORK_TYPE_EVDO_A:
		case TelephonyManager.NETWORK_TYPE_HSDPA:
		case TelephonyManager.NETWORK_TYPE_HSPA:
		case TelephonyManager.NETWORK_TYPE_HSUPA:
		case TelephonyManager.NETWORK_TYPE_EHRPD:
		case TelephonyManager.NETWORK_TYPE_EVDO_0:
		case TelephonyManager.NETWORK_TYPE_EVDO_B:
		case TelephonyManager.NETWORK_TYPE_HSPAP:
		case TelephonyManager.NETWORK_TYPE_UMTS:
			return "3G";
		case TelephonyManager.NETWORK_TYPE_LTE:
			return "4G";
		default:
			return "unknown";
		}
	}

	// 将得到的int类型的IP转换为String类型
	private static String intToIp(int i) {
		// The int holds the address with the first octet in the lowest byte: 0x0100A8C0 gives
		// 192.168.0.1. The & 0xFF after each shift drops sign-extended bits when the int is
		// negative.
		return (i & 0xFF) + "." + ((i >> 8) & 0xFF) + "." + ((i >> 16) & 0xFF)
				+ "." + (i >> 24 & 0xFF);
	}

	/**
	 * Returns "wifi" for an active Wi-Fi network, a generation label from getNetworkClass for
	 * other types, and null when nothing is active or an exception occurs.
	 */
	public static String getNetType(Context context) {
		try {
			ConnectivityManager connMgr = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo info = connMgr.getActiveNetworkInfo();
			if (info == null)
				return null;
			if (info.getType() == ConnectivityManager.TYPE_WIFI) {
				return "wifi";
			} else {

				return getNetworkClass(info.getSubtype());
			}
		} catch (Exception e) {
			if (null != e) {
				BFDLog.developLog(e, "%s catch error", e.toString());
			}
			return null;
		}
	}

	/**
	 * True as soon as any network reported by getAllNetworkInfo is CONNECTED; false for no
	 * networks, no ConnectivityManager, or an exception.
	 */
	public static boolean isNetworkAvailable(Context context) {
		try {
			ConnectivityManager connect = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (connect != null) {
				NetworkInfo[] info = connect.getAllNetworkInfo();
				if (info != null) {
					for (int i = 0; i < info.length; i++) {
						if (info[i].getState() == NetworkInfo.State.CONNECTED) {
							return true;
						}
					}
				} else {
					return false;
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			if (null != e) {
				BFDLog.developLog(e, "%s catch error", e.toString());
			}
			return false;
		}
		return false;
	}

	/**
	 * 获取已安装的用户app列表
	 * @param context 上下文对象
	 * @param app_max app数量
	 */
	public static JSONArray getInstalledAPPs(Context context, int app_max) {
		// Returns at most app_max package/name entries for packages without the system flag; a
		// null context or app_max of 0 or less gives an empty array.
		if (context != null && app_max > 0) {
			JSONArray ja = new JSONArray();
			try {
				PackageManager pm = context.getPackageManager();
				List<PackageInfo> packages = pm.getInstalledPackages(0);
				for (PackageInfo pi : packages) {
					String packageName = pi.packageName;
					String name = pi.applicationInfo.loadLabel(pm).toString();
					// FLAG_SYSTEM is bit 0, so the masked value is 0 or 1 and the != 1 test is
					// true exactly for packages without that flag.
					boolean isUserApp = ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 1);
					try {
						// The limit is checked before each package, so the loop stops at the first
						// package seen after app_max entries were added. An error while adding one
						// entry skips only that entry, while a failure in loadLabel ends the scan
						// and returns what was collected.
						if (ja.length() < app_max) {
							if (isUserApp) {
								JSONObject jo = new JSONObject();
								jo.put("package", packageName);
								jo.put("name", name);
								ja.put(jo);
							}
						} else {
							break;
						}
					} catch (Exception ex) {
						continue;
					}
				}
				return ja;
			} catch (Exception e) {
				if (null != e) {
					BFDLog.developLog(e, "%s catch error", e.toString());
				}
				return ja;
			}
		} else {
			return new JSONArray();
		}
	}

	/**
	 * Reads the kernel ARP table at /proc/net/arp and returns up to arp_max ip/mac pairs; on a
	 * read error the entries gathered so far are returned, and the reader is closed in finally.
	 */
	public static JSONArray getArp(Context context, int arp_max) {
		if (context != null && arp_max > 0) {
			JSONArray ja = new JSONArray();
			BufferedReader bReader = null;
			try {
				bReader = new BufferedReader(new FileReader(new File(
						"/proc/net/arp")));
				String line = "";
				while ((line = bReader.readLine()) != null) {
					// Columns are split on runs of spaces; the header row's first token is "IP"
					// and is skipped, and column 3 is the hardware address.
					String[] buf = line.split("[ ]+");
					if (buf[0].matches("IP")) {
						continue;
					}
					String ip = buf[0];
					String mac = buf[3];
					if (ja.length() < arp_max) {
						// Rows whose MAC column is all zeros are left out and do not count toward
						// arp_max.
						if (!"00:00:00:00:00:00".equals(mac) && mac != null) {
							JSONObject jo = new JSONObject();
							jo.put("ip", ip);
							jo.put("mac", mac);
							ja.put(jo);
						}
					} else {
						break;
					}
				}
			} catch (Exception e) {
				if (null != e) {
					BFDLog.developLog(e, "%s catch error", e.toString());
				}
			} finally {
				if (bReader != null) {
					try {
						bReader.close();
					} catch (Exception ex) {
					}
				}
			}
			return ja;
		} else {
			return new JSONArray();
		}
	}

	/**
	 * Returns width*height in pixels, for example "1080*1920", and also stores it in the static
	 * resolution field. Width always comes from DisplayMetrics; height is replaced by a
	 * full-display value fetched by reflection for the running API level, and stays at
	 * heightPixels if that call fails.
	 */
	public static String getResolution(Context context) {
		// 获取分辨率高度宽度
		try {
			int ver = Build.VERSION.SDK_INT;
			DisplayMetrics dm = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) context
					.getSystemService(Context.WINDOW_SERVICE);
			Display display = windowManager.getDefaultDisplay();
			display.getMetrics(dm);
			int screen_w = dm.widthPixels;
			int screen_h = dm.heightPixels;
			if (ver < Build.VERSION_CODES.HONEYCOMB_MR2) {
				screen_h = dm.heightPixels;
			} else if (ver == Build.VERSION_CODES.HONEYCOMB_MR2) // 3.2
			{
				try {
					Method mt = display.getClass().getMethod("getRealHeight");
					screen_h = (Integer) mt.invoke(display);
				} catch (Exception e) {
				}
			} else if (ver > Build.VERSION_CODES.HONEYCOMB_MR2 && ver < Build.VERSION_CODES.JELLY_BEAN_MR1) // 4.0, 4.1
			{
				try {
					Method mt = display.getClass().getMethod("getRawHeight");
					screen_h = (Integer) mt.invoke(display);
				} catch (Exception e) {
				}
			} else // ver >= 17
			{
				try {
					Point realSize = new Point();
					Display.class.getMethod("getRealSize", Point.class)
							.invoke(display, realSize);
					screen_h = realSize.y;
				} catch (Exception e) {
				}
			}
			// Locale.US keeps the digits ASCII regardless of the device locale.
			return resolution = String.format(Locale.US, "%d*%d", screen_w,
					screen_h);
		} catch (Exception e) {
			if (null != e) {
				BFDLog.developLog(e, "%s catch error", e.toString());
			}
			return null;
		}
	}

	/*
	 * 返回手机制式（cdma or gsm or sip）
	 */

	private static String getPhoneTypeStr(Context context) {
		// Returns "CDMA", "GSM" or "SIP" from TelephonyManager, and "unknown" without
		// READ_PHONE_STATE, for other phone types or on error; getSIMInfo uses it on its
		// pre-API-17 branch.
		try {
			if (!BFDUtils.checkPermission(context,
					Manifest.permission.READ_PHONE_STATE)) {
				return "unknown";
			} else {
				int pt = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getPhoneType();
				switch (pt) {
				case TelephonyManager.PHONE_TYPE_CDMA:
					return "CDMA";
				case TelephonyManager.PHONE_TYPE_GSM:
					return "GSM";
				case TelephonyManager.PHONE_TYPE_SIP:
					return "SIP";
				default:
					return "unknown";
				}
			}
		} catch (Exception e) {
			if (null != e) {
				BFDLog.developLog(e, "%s catch error", e.toString());
			}
			return "unknown";
		}
	}

	/**
	 * Describes the serving cell as JSON. It needs a coarse or fine location permission and
	 * returns an empty object otherwise, or for a null context.
	 */
	public static JSONObject getSIMInfo(Context context) {
		JSONObject j = new JSONObject();
		if (context == null)
			return j;
		try {
			if (!BFDUtils.checkPermission(context,
					Manifest.permission.ACCESS_COARSE_LOCATION)
					&& !BFDUtils.checkPermission(context,
							Manifest.permission.ACCESS_FINE_LOCATION)) {
				return j;
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) { // API level 17
				List<CellInfo> list = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getAllCellInfo();
				if (null != list) {
					// Every registered cell writes into the same object, so with several
					// registered cells the keys from later cells overwrite those from earlier
					// ones.
					for (CellInfo cell : list) {
						// 只取已注册的服务小区，跳过邻区
						if (!cell.isRegistered()) {
							continue;
						}
						j.put("time", cell.getTimeStamp());

						if (cell instanceof CellInfoGsm) {
							j.put("phoneType", "GSM");
							j.put("mcc",
									((CellInfoGsm) cell).getCellIdentity()
											.getMcc());
							j.put("mnc",
									((CellInfoGsm) cell).getCellIdentity()
											.getMnc());
							j.put("lac",
									((CellInfoGsm) cell).getCellIdentity()
											.getLac());
							j.put("cell_id",
									((CellInfoGsm) cell).getCellIdentity()
											.getCid());
							j.put("signalstrength",
									((CellInfoGsm) cell).getCellSignalStrength());
						} else if (cell instanceof CellInfoCdma) {
							j.put("phoneType", "CDMA");
							// CDMA cell identities give no mcc or mnc here, so the static values
							// from getDeviceInfo are used; if it has not run they are null, and
							// org.json's put drops a key whose value is null.
							j.put("mcc", mcc);
							j.put("mnc", mnc);
							j.put("bid",
									((CellInfoCdma) cell).getCellIdentity()
											.getBasestationId());
							j.put("nid",
									((CellInfoCdma) cell).getCellIdentity()
											.getNetworkId());
							j.put("signalstrength",
									((CellInfoCdma) cell)
											.getCellSignalStrength());
						} else if (cell instanceof CellInfoWcdma) {
							j.put("phoneType", "WCDMA");
							j.put("mcc",
									((CellInfoWcdma) cell).getCellIdentity()
											.getMcc());
							j.put("mnc",
									((CellInfoWcdma) cell).getCellIdentity()
											.getMnc());
							j.put("lac",
									((CellInfoWcdma) cell).getCellIdentity()
											.getLac());
							j.put("cell_id",
									((CellInfoWcdma) cell).getCellIdentity()
											.getCid());
							j.put("signalstrength",
									((CellInfoWcdma) cell)
											.getCellSignalStrength());
						} else if (cell instanceof CellInfoLte) {
							j.put("phoneType", "LTE");
							j.put("mcc",
									((CellInfoLte) cell).getCellIdentity()
											.getMcc());
							j.put("mnc",
									((CellInfoLte) cell).getCellIdentity()
											.getMnc());
							j.put("cell_id",
									((CellInfoLte) cell).getCellIdentity()
											.getCi());
							j.put("signalstrength",
									((CellInfoLte) cell)
											.getCellSignalStrength());
						}
					}
					return j;
				} else {
					return j;
				}
			} else { // API LEVEL < 17
				// Below API 17 only the legacy CellLocation is read, giving lac and cell_id for
				// GSM or nid and bid for CDMA, with phone type, mcc and mnc taken from
				// getPhoneTypeStr and the static fields.
				CellLocation cl = ((TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE))
						.getCellLocation();
				if (cl instanceof GsmCellLocation) {
					j.put("lac", ((GsmCellLocation) cl).getLac());
					j.put("cell_id", ((GsmCellLocation) cl).getCid());
				} else if (cl instanceof CdmaCellLocation) {
					j.put("nid", ((CdmaCellLocation) cl).getNetworkId());
					j.put("bid", ((CdmaCellLocation) cl).getBaseStationId());
				}
				j.put("phoneType", getPhoneTypeStr(context));
				j.put("mcc", mcc);
				j.put("mnc", mnc);
				return j;
			}
		} catch (Exception e) {
			if (null != e) {
				BFDLog.developLog(e, "%s catch error", e.toString());
			}
			return j;
		}
	}

	/**
	 * Stores the connected network's SSID and BSSID in the static fields; with no WifiManager or
	 * connection info they keep their old values.
	 */
	public static void getWifiInfo(Context context) {
		try {
			WifiManager wifi = (WifiManager) context
					.getSystemService(Context.WIFI_SERVICE);
			if (wifi == null || wifi.getConnectionInfo() == null) {
				return;
			}
			WifiInfo info = wifi.getConnectionInfo();
			if (info == null) {
				return;
			}
			ssid = info.getSSID();
			if (ssid != null) {
				// The SSID can be reported wrapped in double quotes, so "\"Office\"" becomes
				// "Office".
				ssid = ssid.replace("\"", "");
			}
			bssid = info.getBSSID();
		} catch (Exception e) {
			if (null != e) {
				BFDLog.developLog(e, "%s catch error", e.toString());
			}
		}
	}
}
