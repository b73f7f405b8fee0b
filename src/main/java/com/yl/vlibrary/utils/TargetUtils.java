/*
 * Tests whether an integer code is one of four fixed codes treated as custom targets.
 */
package com.yl.vlibrary.utils;

import java.util.Arrays;
import java.util.List;

public class TargetUtils {


	/**
	 * 判断是否为自定义目标
	 */
	public static boolean isCustomTarget(int code){
		//所有自定义配置的情况进行筛选
		List<Integer> customTargetList = Arrays.asList(39,30005,30007,30057);
		// Any code outside the four listed values returns false.
		if (customTargetList.contains(code)) {
			return true;
		}
		return false;
	}
}
