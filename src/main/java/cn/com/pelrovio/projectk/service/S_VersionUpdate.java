package cn.com.pelrovio.projectk.service;

/**
 * 新版安装包的下载状态。版本更新由系统浏览器下载（VersionCheack），这里没有下载在进行。
 */
public class S_VersionUpdate {
	/**
	 * 正在下载时为true
	 */
	public static boolean isDloading;
}
