package com.caldara.terminal.io;

import java.io.BufferedReader;
import java.io.FileReader;

/**
 * 设备Linux端的一行摘要：内核版本、CPU、内存
 */
public class zDeviceInfoLinux {
	private final String mInfo;

	public zDeviceInfoLinux() {
		StringBuilder sb = new StringBuilder();
		sb.append("KERNEL: ").append(System.getProperty("os.version"));
		zAppend(sb, "/proc/cpuinfo", "CPU: ", new String[] { "Hardware", "model name", "Processor" });
		zAppend(sb, "/proc/meminfo", "MEM: ", new String[] { "MemTotal" });
		mInfo = sb.toString();
	}

	/**
	 * Adds the value of the first line of the file that starts with one of the keys.
	 */
	private static void zAppend(StringBuilder sb, String path, String label, String[] keys) {
		try {
			BufferedReader reader = new BufferedReader(new FileReader(path));
			try {
				for (String line = reader.readLine(); line != null; line = reader.readLine()) {
					for (String key : keys) {
						int i = line.indexOf(':');
						if (line.startsWith(key) && i > 0) {
							sb.append(", ").append(label).append(line.substring(i + 1).trim());
							return;
						}
					}
				}
			} finally {
				reader.close();
			}
		} catch (Exception e) {
			// no such file on this device
		}
	}

	@Override
	public String toString() {
		return mInfo;
	}
}
