package com.torvarel.zalmeto.tool;

import cli.liwen.myandroidRemark.MainActivity;

/**
 * @描述: 字符串工具
 */
public class StringManager {

	/**
	 * 统计字符串中的汉字个数
	 */
	public int chineseNum(String str) {
		int num = 0;
		for (char c : str.toCharArray()) {
			if (c >= '\u4e00' && c <= '\u9fa5') {
				num++;
			}
		}
		return num;
	}

	/**
	 * 将yyyy-MM-dd HH:mm:ss格式的时间转换为秒级时间戳
	 */
	public long strtimeToLong(String user_time) {
		return MainActivity.strtimeToLong(user_time);
	}
}
