/*
 * Produces a device identifier and keeps it in one file under the app's save path so it lasts
 * between runs. Callers read it with getUuid, make one with creatUuid when that returns null, and
 * store it with setUuid. Reads and writes lock the shared instance.
 */
package pritero.co.im.manage;

import android.os.Build;
import android.provider.Settings;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.UUID;

import pritero.co.base.base.MyApplication;
import pritero.co.base.base.Tool;

public class UUIDManage {
	private final String TAG = this.getClass().getSimpleName();
	private final String fileName ="UUID.bat";
	private String filePath;
	private static UUIDManage INSTANCE;
	public static UUIDManage getInstance(){
		if (INSTANCE == null){
			INSTANCE = new UUIDManage();
		}
		return INSTANCE;
	}

	public UUIDManage() {
		filePath = Tool.getSavePath("cotv/uuid") + fileName;
	}

	public String creatUuid(){
		String android_id = Settings.Secure.getString(MyApplication.getAppContext().getContentResolver(),Settings.Secure.ANDROID_ID);
		String s = android_id + Build.SERIAL;

		// The same ANDROID_ID and serial always hash to the same name-based UUID; only when both
		// count as default is the result random.
		if (Tool.isDefaule(android_id) && Tool.isDefaule(Build.SERIAL))
			return UUID.randomUUID().toString();
		else
			return UUID.nameUUIDFromBytes(s.getBytes()).toString();
	}

		 public void setUuid(String uuid){
				 synchronized (this) {
					 try {
						 File f = new File(filePath);
						 // 判断文件夹是否存在
						 if (!f.getParentFile().exists()) {
							 f.getParentFile().mkdirs();// 创建文件夹
						 }
						 if (!f.exists()) {
							 f.createNewFile();// 不存在则创建
						 }
						 RandomAccessFile raf = new RandomAccessFile(f, "rw");
						 // writeUTF puts a two-byte length and then the text at offset 0, so
						 // readUTF stops at that length and any longer old bytes are ignored.
						 raf.writeUTF(uuid);
						 raf.close();
					 } catch (Exception e) {
						 e.printStackTrace();
					 }
				 }
		 }
	
		public String getUuid(){
				 synchronized (this) {
					 try {
						 File f = new File(filePath);
						 // 判断文件夹是否存在
						 if (!f.getParentFile().exists()) {
							 f.getParentFile().mkdirs();// 创建文件夹
						 }
						 if (f.exists()) {
							 RandomAccessFile raf = new RandomAccessFile(f, "rw");
							 String ret = raf.readUTF();
							 raf.close();
							 return ret;
						 } else {
							 // An empty file is created here; a later read of it throws, and the
							 // catch turns that into null as well.
							 f.createNewFile();
							 return null;
						 }
					 } catch (Exception e) {
						 e.printStackTrace();
						 return null;
					 }
				 }
		 }

}
