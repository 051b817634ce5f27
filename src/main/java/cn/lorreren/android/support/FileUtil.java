/*
 * Static helpers that read device facts from files and processes: key/value lookups in text files,
 * root detection from su binaries, shell command output, and flags for emulator marker files.
 * Failures are caught, logged and turned into empty, false or "null" results instead of being
 * thrown. hasRoot calls isSuExecutable only for su paths that exist, and both process-running
 * methods wait for the child process and destroy it before they return.
 */
package cn.lorreren.android.support;

import cn.lorreren.android.useragent.DeviceUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 用于Root权限检测, linux信息获取等信息采集
 * 
 */
public final class FileUtil {
	/**
	 * qemu信息
	 */
	private static final String[] qemuFileList = new String[] {
			"/system/lib/libc_malloc_debug_qemu.so", "/sys/qemu_trace",
			"/system/bin/qemu-props", "/dev/socket/qemud", "/dev/qemu_pipe",
			"/dev/socket/genyd", "/dev/socket/baseband_genyd",
			"/sys/devices/system/cpu/cpu0/cpufreq/scaling_cur_freq" };

	/**
	 * Returns an empty map for a null path, null keys or a missing file. When a later line matches
	 * the same key, it overwrites the earlier value.
	 */
	public static Map readKeyValues(String filePath, List keys,
			String separator) {
		Map map = new HashMap();

		if (filePath == null) {
			return map;
		}
		if (keys == null) {
			return map;
		}
		File file = new File(filePath);
		if (file.exists() == false) {
			return map;
		}
		BufferedReader in = null;
		try {
			in = new BufferedReader(new FileReader(new File(filePath)));
			String line;
			while ((line = in.readLine()) != null) {
				// With a separator, the first piece from DeviceUtil.split, trimmed, is the key and
				// the trimmed second piece is the value; a line whose key is not listed or that
				// has no second piece is skipped.
				if (!DeviceUtil.isEmpty(separator)) {
					List valueList = DeviceUtil.split(line, separator);

					if (!valueList.isEmpty()) {
						String key = ((String) valueList.get(0)).trim();

						if ((key.length() != 0) && (keys.contains(key))) {
							if (valueList.size() > 1) {
								String value = ((String) valueList.get(1))
										.trim();

								map.put(key, value);
							}
						}
					}
				} else {
					// without a separator, a line is stored under every key it contains
					for (String key : (List<String>) keys) {
						if (line.contains(key))
							map.put(key, line);
					}
				}
			}
		} catch (Exception e) {
			Logger.d("FileUtil", "读取文件中参数异常！");
			if (Logger.debug) {
				e.printStackTrace();
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					Logger.d("FileUtil", "BufferedReader关闭异常！");
					if (Logger.debug) {
						e.printStackTrace();
					}
				}
			}
		}
		return map;
	}

	// true when the owner permission column of "ls -l" shows 's' or 'x'
	private static boolean isSuExecutable(String path) {

		boolean result = false;

		Process process = null;

		try {
			// Only the first line of the ls output is read.
			process = Runtime.getRuntime().exec("ls -l " + path);

			BufferedReader lsReader = null;
			lsReader = new BufferedReader(new InputStreamReader(
					process.getInputStream()));

			String line = lsReader.readLine();
			if ((line != null) && (line.length() >= 4)) {
				// In "-rwsr-xr-x" index 3 is 's'; a line shorter than four characters gives false.
				char suChar = line.charAt(3);
				if ((suChar == 's') || (suChar == 'x')) {
					result = true;
				}
			}
		} catch (IOException e) {
			Logger.d("FileUtil", "判断root文件权限异常！");
			if (Logger.debug) {
				e.printStackTrace();
			}
		} finally {
			// Waits for the child to exit before destroying it; if the wait is interrupted, the
			// child is destroyed anyway.
			if (process != null) {
				try {
					process.waitFor();
					process.destroy(); // closes the process's streams
				} catch (InterruptedException e) {
					process.destroy();
					Logger.d("FileUtil", "关闭process异常");
					if (Logger.debug) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}

	/**
	 * An su binary counts only if it exists and ls shows it as executable for its owner; the &&
	 * skips running ls on missing paths, and either location is enough.
	 */
	public static boolean hasRoot() {
		boolean binSuExists = new File("/system/bin/su").exists();
		boolean binSuUsable = (binSuExists) && (isSuExecutable("/system/bin/su"));

		boolean xbinSuExists = new File("/system/xbin/su").exists();
		boolean xbinSuUsable = (xbinSuExists) && (isSuExecutable("/system/xbin/su"));
		return (xbinSuUsable) || (binSuUsable);
	}

	/**
	 * Runtime.exec splits the command on whitespace without a shell. All non-empty output lines
	 * are joined with no separator, so "a", "", "b" gives "ab"; standard error is not read, and an
	 * empty command returns "".
	 */
	public static String execShell(String command) {
		StringBuilder result = new StringBuilder();

		if (!(DeviceUtil.isEmpty(command))) {

			InputStream shellStream = null;
			InputStreamReader shellReader = null;
			Process process = null;
			try {
				process = Runtime.getRuntime().exec(command);
				shellStream = process.getInputStream();
				shellReader = new InputStreamReader(shellStream);
				BufferedReader bufReader = new BufferedReader(shellReader);

				String line = null;

				while ((line = bufReader.readLine()) != null) {
					if (!(DeviceUtil.isEmpty(line))) {
						result.append(line);
					}
				}
			} catch (IOException e) {
				Logger.d("FileUtil", "执行shell命令异常！");
				if (Logger.debug) {
					e.printStackTrace();
				}
			} finally {
				if (process != null) {
					try {
						process.waitFor();
						process.destroy(); // closes the process's streams
					} catch (InterruptedException e) {
						process.destroy();
						Logger.d("FileUtil", "关闭process异常");
						if (Logger.debug) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		return result.toString();
	}

	// Lists the indexes of present files; the last entry (index 7) counts when it is missing
	public static String getQemuFlags() {
		// If files 1 and 4 exist and file 7 also exists, the result is "1,4"; if only file 7 is
		// missing, it is "7"; if no index qualifies, it is "null".
		String qemuFlag = "";
		try {
			for (int i = 0; i < qemuFileList.length; ++i) {
				File tempFile = new File(qemuFileList[i]);
				if (tempFile.exists()) {
					if (i != 7) {
						// The first index is added without a leading comma and later ones with
						// one.
						qemuFlag += (qemuFlag.length() > 0) ? ("," + i) : i;
					}
				} else if (i == 7) {
					qemuFlag += (qemuFlag.length() > 0) ? ("," + i) : i;
				}
			}
			if (DeviceUtil.isEmpty(qemuFlag)) {
				qemuFlag = "null";
			}
		} catch (Exception e) {
			Logger.d("FileUtil", "查询Linux文件异常");
			if (Logger.debug) {
				e.printStackTrace();
			}
			qemuFlag = "null";
		}
		return qemuFlag;
	}
}
