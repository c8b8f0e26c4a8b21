package com.torvarel.zalmeto.tool;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * @描述: 通过su执行root命令
 */
public class RootCmd {

	/**
	 * su能否执行命令
	 */
	public static boolean haveRoot() {
		return execRootCmdSilent("echo test") == 0;
	}

	/**
	 * 以root身份执行命令, 不关心输出
	 * @return su的退出码, su无法执行时为-1
	 */
	public static int execRootCmdSilent(String cmd) {
		try {
			Process process = new ProcessBuilder("su").redirectErrorStream(true).start();
			OutputStream os = process.getOutputStream();
			os.write((cmd + "\nexit\n").getBytes("UTF-8"));
			os.close();
			InputStream is = process.getInputStream();
			while (is.read() != -1) {
			}
			return process.waitFor();
		} catch (Exception e) {
			return -1;
		}
	}
}
