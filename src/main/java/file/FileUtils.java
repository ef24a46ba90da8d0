package file;

import android.util.Log;

import app.camera.util.AppUtil;
import app.config.RuntimeConfig;

import com.lornevan.totalcontrol.root.MaApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.comm.MobileServerConnection;
import app.model.Packet;

import text.PathBuilder;

/**
 * Int results use these codes: 0 success, 1 failure, 3 queued as a shell command. A result of 3
 * means the outcome is unknown on return.
 */
public abstract class FileUtils {
	
	/** The PC's file-manager commands (JSON {"path", "dest", "type"}); each is answered with its own code. */
	public static final int CMD_LIST = 1011;
	public static final int CMD_SEARCH = 1012;
	public static final int CMD_CREATE = 1013;
	public static final int CMD_COPY = 1014;
	public static final int CMD_CUT = 1015;
	public static final int CMD_MOVE = 1016;
	public static final int CMD_RENAME = 1017;
	public static final int CMD_DELETE = 1018;
	public static final int CMD_MD5 = 1019;

	/**
	 * Runs one file-manager command from the PC. List and search answer with the JSON array
	 * (null when the folder is missing), MD5 with {"md5"}, the others with {"result"} in the codes
	 * above (booleans as 0 ok / 1 failed). Private paths go to the shell (result 3).
	 */
	public static void handleCommand(Packet packet) {
		JSONObject request = MobileServerConnection.parseJson(packet);
		Object reply;
		try {
			String path = request.getString("path");
			String dest = request.optString("dest");
			switch (packet.command) {
				case CMD_LIST:
					reply = listDirJson(path, false, request.optBoolean("size"));
					break;
				case CMD_SEARCH:
					reply = searchFilesJson(path, request.optString("key"));
					break;
				case CMD_MD5:
					reply = new JSONObject().put("md5", getFileMd5(new File(path)));
					break;
				default:
					int result;
					if (packet.command == CMD_CREATE) {
						result = createFileOrDir(request.optInt("type"), path, true);
					} else if (packet.command == CMD_COPY) {
						result = copyFile(path, dest, true, true, 60 * 1000);
					} else if (packet.command == CMD_CUT) {
						result = cutFile(path, dest) ? 0 : 1;
					} else if (packet.command == CMD_MOVE) {
						result = moveFile(path, dest, request.optBoolean("replace"));
					} else if (packet.command == CMD_RENAME) {
						result = renameFile(path, dest, true);
					} else {
						result = deleteFile(path) ? 0 : 1;
					}
					reply = new JSONObject().put("result", result);
			}
		} catch (Exception e) {
			Log.e("FileManage", "command " + packet.command, e);
			reply = "{\"result\":1}";
		}
		MaApplication.sendMessage(packet.command, String.valueOf(reply));
	}

	public static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();
	public static MessageDigest md5Digest = null;
	
	static {
		try {
			md5Digest = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			Log.e("FileManage", "MessageDigest can't support MD5", e);
		}
	}
	
	public static String bytesToHex(byte[] bytes) {
	    int len = bytes.length;
	    // 只用2倍的长度来放
	    StringBuffer sb = new StringBuffer(len * 2);
	    for (int i = 0; i < len; ++i) {
	        byte b = bytes[i];
	        // Masking before the shift stops negative bytes from sign-extending. Each byte becomes
	        // two lowercase digits, for example 0x3A gives "3a".
	        int high = (b & 0xf0) >> 4;
	        int low = (b & 0x0f);
	        // 将0到15的数用字符来表示
	        sb.append(HEX_DIGITS[high]);
	        sb.append(HEX_DIGITS[low]);
	    }
	    return sb.toString();
	}

	/**
	 * 用单引号包住路径，使shell不展开其中的内容
	 * */
	private static String shellQuote(String path) {
		// Each embedded quote closes the quoting, adds an escaped quote, then reopens it. For
		// example a'b becomes 'a'\''b'.
		return "'" + path.replace("'", "'\\''") + "'";
	}

	/**
	 * 去掉路径外层的双引号后再用单引号包住
	 * */
	private static String shellArg(String path) {
		// The length check keeps a lone " from reaching substring(1, 0), which would throw. "/x y"
		// with its double quotes becomes '/x y'.
		if (path.length() >= 2 && path.startsWith("\"") && path.endsWith("\"")) {
			path = path.substring(1, path.length() - 1);
		}
		return shellQuote(path);
	}

	/**
	 * 创建文件/文件夹
	 * 
	 * @param type
	 *            文件/文件夹：0/1
	 * @param path
	 *            目标文件/文件夹的路径（绝对路径）
	 * @return 0成功，1失败，3使用shell执行，4已经存在
	 * */
	public static int createFileOrDir(int type, String path, boolean isDefault) {
		File file = new File(path);
		int result = 4;
		// java.io is used unless isDefault is set and the path names neither sdcard nor storage.
		// An existing target is left alone and gives 4.
		if(!isDefault || path.contains("sdcard") || path.contains("storage")){
			if (type == 0) {
				if (!file.exists()) {
					try {
						if (file.createNewFile()) {
							result = 0;
						} else {
							result = 1;
						}
					} catch (IOException e) {
						Log.e("FileManage","", e);
						result = 1;
					}
				}
			} else {
				if (!file.exists()) {
					// mkdirs also creates missing parents, but the shell mkdir does not.
					if(file.mkdirs()){
						result = 0;
					}else{
						result = 1;
					}
					
				}
			}
		}else{
			String cmd = new StringBuilder("touch ")
			.append(shellQuote(path)).toString();
			if (type != 0) {
				cmd = new StringBuilder("mkdir ")
				.append(shellQuote(path)).toString();
			}
			MaApplication.postCommand(18, 10 * 1000,cmd, false);
			result = 3;
		}

		return result;

	}

	public static boolean deleteFile(String fileName) {
		try {
			File file = new File(fileName);
			// A path that does not exist counts as deleted.
			if (file.exists()) {
				if (file.isFile()) {
					if (!file.delete()) {
						Log.e("FileManage", "delete file faild:" + fileName);
						return false;
					}
				} else {
					if (!deleteRecursive(fileName)) {
						Log.e("FileManage", "delete directory faild:" + fileName);
						return false;
					}
				}
			}
			return true;
		} catch (Throwable e) {
			Log.e("FileManage", "deleteFolder:", e);
			return false;
		}
	}

	/**
	 * 递归删除目录及其下面所有文件
	 * 
	 * @param targetDir
	 *            目标目录
	 * @return 删除成功与否
	 */
	public static boolean deleteRecursive(String targetDir) {
		try {
			// Any path containing baseDir is reported deleted without being touched.
			if(targetDir.contains(RuntimeConfig.baseDir)){
				return true;
			}
			
			// 确保path是以分隔符结尾的
			if (!targetDir.endsWith(File.separator)) {
				targetDir += File.separator;
			}
			File dir = new File(targetDir);

			// 把当前目录下的文件都删除
			File[] files = dir.listFiles();
			if (files != null) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isFile()) {
						Log.i("FileManage", "delete file name:" + files[i].getName());
						files[i].delete();
					} else {
						// 递归删除子目录
						if (!deleteRecursive(files[i].getAbsolutePath())) {
							// Stops at the first subdirectory that fails. The final dir.delete
							// then returns false if entries remain.
							break;
						}
					}
				}
			}
			// 最后删除这个目录
			return dir.delete() ? true : false;
		} catch (Exception e) {
			Log.e("FileManage", "",  e);
			return false;
		}
	}

	public static int copyFile(String srcFile, String destFile, boolean overrite,boolean defaultStore,int timeOut) {
		Log.i("FileManage", "copy file  " + srcFile + " to " + destFile);
		// The shell is used when defaultStore is set and either path lacks sdcard and storage.
		// Results are 3 for shell, 0 for copied, 6 for a failed copy and 5 for a missing source.
		if(defaultStore &&( !(srcFile.contains("sdcard") || srcFile.contains("storage")) || !(destFile.contains("sdcard") || destFile.contains("storage") ))){
			srcFile = shellArg(srcFile);
			destFile = shellArg(destFile);
			// -f always overwrites, so overrite only matters for single files copied through
			// java.io.
			String cmd = new StringBuilder("cp -r -f ").append(srcFile).append(" ").append(destFile).toString();

			Log.i("FileManage", cmd);
			MaApplication.postCommand(14, timeOut,cmd, false);
			return 3;
		}else{
			File f1 = new File(srcFile);
			if (f1.exists()) {
				boolean success;
				if (f1.isFile()) {
					success = AppUtil.copyFile(srcFile, destFile, overrite);
				} else {
					success = AppUtil.copyDirectory(srcFile, destFile);
				}
				if (success) {
					return 0;
				} else {
					return 6;
				}
			} else {
				return 5;
			}
		}
		
	}

	
	
	/**
	 * 
	 * @return:  true    整个文件被删除
	 * 	        false   未删除
	 * */
	public static boolean cutFile(String oldFileName,String dirToPath){
		File file = new File(oldFileName);

		boolean retturnVlaue = false;
		if (file.exists()) {
			if(file.isFile()){
				String destFile = oldFileName;
				String[] temp = destFile.split("/");

				dirToPath = PathBuilder.of(dirToPath,"/").append(temp[temp.length-1]).toString();
				retturnVlaue = AppUtil.copyFile(oldFileName,dirToPath , true);
			}else{
				dirToPath = (dirToPath.endsWith(File.separator) ? PathBuilder.of(dirToPath)
						: PathBuilder.of(dirToPath,File.separator)).append(file.getName()).toString();

				retturnVlaue = AppUtil.copyDirectory(oldFileName,dirToPath);
			}
		} else {
			Log.e("FileManage", "query file list error:path [" + oldFileName + "] not exist");
		}
		// The source is removed only after a successful copy, and the result then reflects that
		// delete.
		if(retturnVlaue ){
			//复制成功
			return deleteFile(oldFileName);
		}
		
		return retturnVlaue;
	}
	
	/**
	 * 移动文件
	 * 
	 * @param oldFileName
	 *            原始文件名
	 * @param newFileName
	 *            新文件名
	 * @return 0成功，1失败，2名字和原文件相同，3使用shell执行 ，4无法删除已存在的目标文件,5原文件不存在,7目标文件已经存在
	 * */
	public static int moveFile(String oldFileName, String newFileName, boolean isReplace) {
		Log.i("FileManage", "oldFileName:" + oldFileName + "  newFileName:" + newFileName);
		
		File file = new File(oldFileName);
		File dirFile = new File(newFileName);

		// Checked before choosing a path, so 7 can be returned even where the shell would have
		// been used.
		if (!isReplace && dirFile.exists()) {
			return 7;
		}
		
		if((oldFileName.contains("sdcard") || oldFileName.contains("storage")) && (newFileName.contains("sdcard") || newFileName.contains("storage")) ){
			File oldFile = new File(oldFileName);
			File newFile = new File(newFileName);
			
			if(isReplace && newFile.exists()){
				// File.delete refuses a non-empty directory, which gives 4.
				if (!newFile.delete()) {
					return 4;
				}	
			}
			if (!oldFile.exists()) {
				return 5;
			}
			if (!oldFile.renameTo(newFile)) {
				Log.e("FileManage", "move file name:" + oldFileName + " to " + newFileName + " faild !");
				// 2 separates a failed rename onto the same name from other failures.
				if (oldFileName.equals(newFileName)) {
					return 2;
				} else {
					return 1;
				}
			
			}else{
				return 0;
			}
		}
		else{
			oldFileName = shellArg(oldFileName);
			newFileName = shellArg(newFileName);
			String cmd = "mv " + oldFileName + " " + newFileName;
			Log.i("FileManage", cmd);
			MaApplication.postCommand(15, 10 * 1000,cmd, false);
			return 3;
		}
	}

	public static  int renameFile(String oldFileName, String newFileName,boolean isDefault) {
		Log.i("FileManage", "rename " + oldFileName + " to " + newFileName );
		// Unlike moveFile, this never checks whether the target exists.
		if(!isDefault || ((oldFileName.contains("sdcard") || oldFileName.contains("storage")) && (newFileName.contains("sdcard") || newFileName.contains("storage")))){
			File oldFile = new File(oldFileName);
			File newFile = new File(newFileName);
			
			if (!oldFile.exists()) {
				return 5;
			}
			if (!oldFile.renameTo(newFile)) {
				if (oldFileName.equals(newFileName)) {
					return 2;
				} else {
					return 1;
				}
			}else{
			
				return 0;
			}
		}
		else{
			oldFileName = shellArg(oldFileName);
			newFileName = shellArg(newFileName);
			String cmd = "mv " + oldFileName + " " + newFileName;
			Log.i("FileManage", cmd);
			MaApplication.postCommand(16, 10 * 1000,cmd, false);
			return 3;
		}
	}

	/**
	 * 获取指定文件大小
	 */
	public static long getFileSize(String path) {
		File file = new File(path);
		if (file.exists()) {
			return file.length();
		}

		// -1 marks a missing path. A directory returns File.length, not the total of its contents.
		return -1;
	}

	/**
	 * 获取指定文件夹大小
	 */
	public static long getDirectorySize(File f) {
		long size = 0;
		File flist[] = f.listFiles();
		// A path that is unlistable or is not a directory adds 0.
		if (flist == null) {
			return size;
		}
		for (int i = 0; i < flist.length; i++) {
			if (flist[i].isDirectory()) {
				size = size + getDirectorySize(flist[i]);
			} else {
				size = size + flist[i].length();
			}
		}
		return size;
	}

	public static String getFileMd5(File f) throws FileNotFoundException {
		FileInputStream in = new FileInputStream(f);
		byte[] buffer = new byte[1024];
		int len;
		try {
			while ((len = in.read(buffer)) > 0) {

				md5Digest.update(buffer, 0, len);
			}
			// digest() also resets the shared digest for the next call.
			buffer = md5Digest.digest();
			return bytesToHex(buffer);
		} catch (IOException e) {
			Log.e("FileManage", "get MD5 string fail.", e);
			return "";
		} finally {
			try {
				in.close();
			} catch (IOException e) {
			}
		}
	}

	public static JSONArray listDirJson(final String dirName, boolean isNameAbs,
			boolean isSize) {

		File dirFile = new File(dirName);
		JSONObject object = null;
		JSONArray jsonArray = null;
		 long directorySize = 0;
		if (isSize){
			 // Computed once for dirName and copied into every entry.
			 directorySize = getDirectorySize(dirFile);
		}
		
		if (dirFile.exists()) {
			jsonArray = new JSONArray();
			if (dirFile.canRead()) {
				File[] files = dirFile.listFiles();
				// A failed listing gives null and an unreadable directory gives an empty array. A
				// missing directory gives a single placeholder entry with isExist false and type
				// 0.
				if (files == null) {
					return null;
				} else {
					for (int i = 0; i < files.length; ++i) {
						object = new JSONObject();
						File childFile = files[i];
						try {
							// Holds the parent directory, not the child. URLEncoder turns spaces
							// into "+".
							object.put("absolutePath",
									URLEncoder.encode(dirName, "utf-8"));
							object.put("isExist", true);
							String name = childFile.getName();
						
							if (childFile.isFile()) {
								// Type 1 is a file and type 2 is anything else, reported with size
								// 0.
								object.put("type", 1);
								object.put("size", (childFile.length()));
							} else {
								object.put("type", 2);
								object.put("size", 0);
							}

							if (isNameAbs) {
								object.put("name",
										URLEncoder.encode(
												childFile.getAbsolutePath(),
												"utf-8"));
							} else {
								object.put("name",
										URLEncoder.encode(name, "utf-8"));
							}
							long date = childFile.lastModified();
							// Times are formatted in the device's default time zone.
							SimpleDateFormat format = new SimpleDateFormat(
									"yyyy-MM-dd HH:mm");
							object.put("date", format.format(new Date(date)));
							object.put("directorySize",(directorySize));
						} catch (Exception e) {
							// A failing put still appends the partly filled object.
							Log.e("FileManage", "", e);
						}

						jsonArray.put(object);
					}
				}
			} else {
				Log.i("FileManage", "path:" + dirName + " can not be read,so use shell cmd");
				String state = MaApplication.imeComponent;
			}
		} else {
			Log.e("FileManage", "dirFile:[" + dirFile + "] is not exist!");
			jsonArray = new JSONArray();
			object = new JSONObject();
			try {
				object.put("absolutePath", "");
				object.put("isExist", false);
				object.put("type", 0);
				object.put("size", 0);
				object.put("name", "");
				object.put("date", "");
				object.put("directorySize", directorySize);
				jsonArray.put(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			Log.e("FileManage", "query file list error:path [" + dirName + "] not exist");
		}

		return jsonArray;
	}

	/**
	 * Case-sensitive substring match on the names of direct children only. An empty k matches
	 * every child, and a missing directory gives null.
	 */
	public static JSONArray searchFilesJson(String dir, String k) {
		File dirFile = new File(dir);
		JSONObject object = null;
		JSONArray jsonArray = null;
		if (dirFile.exists()) {
			jsonArray = new JSONArray();
			if (dirFile.canRead()) {
				File[] files = dirFile.listFiles();
				if (files == null) {
					return null;
				} else {
					for (int i = 0; i < files.length; ++i) {
						File file = files[i];
						object = new JSONObject();
						String name = file.getName();
						if (name.contains(k)) {
							try {
								if (file.isFile()) {
									object.put("type", 1);
									object.put("size", file.length());
								} else {
									object.put("type", 2);
									object.put("size", 0);
								}
								object.put("name",
										URLEncoder.encode(name, "utf-8"));
								long date = file.lastModified();
								SimpleDateFormat format = new SimpleDateFormat(
										"yyyy-MM-dd HH:mm");
								object.put("date", format.format(new Date(date)));
							} catch (Exception e) {
								Log.e("FileManage", "",  e);
							}
							jsonArray.put(object);
						}
					}
				}
			} else {
				Log.i("FileManage", "path:" + dir + " can not be read,so use shell cmd");
				String state = MaApplication.imeComponent;
			}
		} else {
			Log.e("FileManage", "query file list error:path [" + dir + "] not exist");
			return null;
		}
		return jsonArray;
	}
}
