/*
 * Stores small values and cached data for the app. Strings and longs go to a private
 * SharedPreferences store named "bfd". A JSONArray goes to an app-private file named from a caller
 * prefix plus the package name, and a gid string goes to a path under external storage. Writers
 * pass their payload through EncUtils with the static deskey, then Base64 without line wrapping;
 * readers Base64-decode, then call EncUtils.desDecCrypto with the same field. Read methods turn
 * failures into null or an empty array rather than throwing.
 */
package com.brarizo.mobile.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Base64;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.json.JSONArray;

@SuppressLint("NewApi") 
public class SaveUtils {
	/**
	 * Public mutable key given to every EncUtils call here; it has to hold the same value when
	 * data is saved and when it is loaded, since each call reads it afresh.
	 */
	public static String deskey="";

	//获取SP中存储的String数据
	public static String getSPString(Context context, String key)
	{
		SharedPreferences savedSession = context.getSharedPreferences(
				"bfd", Context.MODE_PRIVATE);
		// Gives null when the key has never been stored.
		return savedSession.getString(key, null);
	}

	//保存String类型的数据到SP 
	public static boolean saveString2Sp(Context context,String key,String value)
	{
		// A null value writes nothing and returns false, so an existing entry under key is left as
		// it was; this method cannot clear a key.
		if (value != null) {
			SharedPreferences.Editor editor = context.getSharedPreferences(
					"bfd", Context.MODE_PRIVATE).edit();
			editor.putString(key, value);
			// commit writes synchronously and reports whether the write succeeded.
			return editor.commit();
		}
		return false;
	}


	//获取SP中存储的long类型数据
	public static long getSPLong(Context context, String key)
	{
		SharedPreferences savedSession = context.getSharedPreferences(
				"bfd", Context.MODE_PRIVATE);
		// A missing key reads as 0, which looks the same as a stored 0.
		return savedSession.getLong(key, 0l);
	}

	//保存Long类型的数据到SP 
	public static boolean saveLong2Sp(Context context,String key,long value)
	{
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"bfd", Context.MODE_PRIVATE).edit();
		editor.putLong(key, value);
		return editor.commit();
	}



	// 将缓存数据存储到缓存文件中
	public static boolean saveMessages(Context context,
			 JSONArray requests,String file_Start)
	{
		FileOutputStream fos = null;
		try {
			if (context == null) {
				return false;
			}
			// Opening in MODE_PRIVATE truncates the file, so a null or empty requests array leaves
			// an empty file and still returns true; loadMessages reads that back as an empty
			// array.
			fos =  context.openFileOutput(file_Start + context.getPackageName(),
					Context.MODE_PRIVATE);
			if (requests != null && requests.length() > 0) {
				// getBytes here uses the platform default charset.
				byte[] data = EncUtils.desEncCrypto(requests.toString().getBytes(),deskey);
				String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
				fos.write(base64.getBytes("UTF-8"));
			}
			fos.close();
		} catch (FileNotFoundException fe) {
			return false;
		} catch (Exception e) {
			return false;
		} finally{
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
	}

	
	@SuppressLint("InlinedApi") 
	public static JSONArray loadMessages(Context context,String file_Start)
	{
		FileInputStream fi = null;
		JSONArray requests = null;
		try {
			if (context == null) {
				return new JSONArray();
			}
			// Same name scheme as saveMessages: prefix followed by package name.
			fi =   context.openFileInput(file_Start + context.getPackageName());
			// 读取转成json格式
			BufferedReader bw = new BufferedReader(new InputStreamReader(fi));
			StringBuilder contents =new StringBuilder();
			String currentline;
			// readLine drops line endings; the Base64 text was written with NO_WRAP, so it is one
			// line.
			while ((currentline = bw.readLine())!=null) {
				contents.append(currentline);
			}
			fi.close();
				try {
					
					if (contents != null && contents.length() > 0) {
						byte[] descontent = Base64.decode(contents.toString(), Base64.NO_WRAP);
						byte[] data = EncUtils.desDecCrypto(descontent,deskey);
						String jsonstr =  new String(data);
						requests = new JSONArray(jsonstr);
					}
				} catch (Exception e) {
					// Bad Base64, a decryption error or invalid JSON all give an empty array
					// instead of an exception.
					requests = new JSONArray();
				}
		} catch (FileNotFoundException fe) {
		} catch (Exception e) {
           e.printStackTrace();
		} finally{
			if (fi != null) {
				try {
					fi.close();
				} catch (IOException e) {
				}
			}
		}
		// Reached after a missing file, whose FileNotFoundException is swallowed silently, or an
		// empty file; callers always get a non-null array.
		if (requests == null) {
			requests = new JSONArray();
		}
		return requests;
	}
	
	/**
	 * 删除本地缓存文件
	 */
	public static boolean deleteCacheFile(Context context,String file_Start){
		if (context == null) {
			return false;
		}
		try {
			// The boolean from deleteFile is ignored, so true comes back even when no file
			// existed.
			context.deleteFile(file_Start + context.getPackageName());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return true;
	}
	
	
	
	
	public static boolean saveGidToSD(Context context,String gid, String storePath)
	{
		if (context == null || BFDUtils.isEmpty(gid) || BFDUtils.isEmpty(storePath)) {
			return false;
		}
		FileOutputStream outputStream = null;
		try {
			PackageManager pm = context.getPackageManager();
			// Nothing is written unless this package holds WRITE_EXTERNAL_STORAGE.
			boolean permission = (PackageManager.PERMISSION_GRANTED
					== pm.checkPermission("android.permission.WRITE_EXTERNAL_STORAGE",
					context.getPackageName()));
			if (!permission) {
				return false;
			}
			String sdCardExist = Environment.getExternalStorageState();
			if (sdCardExist.equals(android.os.Environment.MEDIA_MOUNTED)){
				// storePath is appended straight to the storage root, so it needs its own leading
				// separator, e.g. "/x/gid" gives root + "/x/gid".
				File sdFile = new File(Environment.getExternalStorageDirectory().toString()+storePath);
				outputStream = new FileOutputStream(sdFile);
				// Encodes gid with the default charset, while readSDFile decodes the result as
				// UTF-8.
				byte[] data = EncUtils.desEncCrypto(gid.getBytes(),deskey);
				String base64 = Base64.encodeToString(data, Base64.NO_WRAP);
				if (base64 != null) {
					outputStream.write(base64.getBytes());
				}
			} else {
				return false;
			}
		} catch (Exception e) {
			return false;
		}finally{
			if (outputStream != null) {
				try {
					outputStream.close();
				} catch (IOException e) {
				}
			}
		}
		return true;
	}
	
	public static String readSDFile(Context context,String storePath)
	{
		if (context == null || BFDUtils.isEmpty(storePath)) {
			return null;
		}
		String gid = null;
		FileInputStream fi = null;
		try {
			PackageManager pm = context.getPackageManager();
			boolean permission = (PackageManager.PERMISSION_GRANTED
					 == pm.checkPermission("android.permission.READ_EXTERNAL_STORAGE",
					context.getPackageName()));
			if (!permission) {
				return null;
			}
			String sdCardExist = Environment.getExternalStorageState();
			if (sdCardExist.equals(android.os.Environment.MEDIA_MOUNTED)){
				File sdFile = new File(Environment.getExternalStorageDirectory().toString()+storePath);
				if (sdFile != null && sdFile.exists()) {
					fi = new FileInputStream(sdFile);
					// The buffer is sized from available() and filled with a single read call.
					byte[] b = new byte[fi.available()];
					fi.read(b);
					gid = new String(b, "UTF-8");
					if (gid != null) {
						byte[] descontent = Base64.decode(gid.toString(), Base64.NO_WRAP);
						byte[] data = EncUtils.desDecCrypto(descontent,deskey);
						gid = new String(data,"UTF-8");
					}else{
						return null;
					}
				}else {
					return null;
				}
			}else{
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, including bad Base64 or a decryption error, returns null.
			return null;
		}finally{
			if (fi != null) {
				try {
					fi.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return gid;
	}
}
