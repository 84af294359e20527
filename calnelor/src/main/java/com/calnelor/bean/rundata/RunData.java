package com.calnelor.bean.rundata;

/**
 * 爬取数据常用方法
 */
public abstract class RunData {
	/**
	 * 增加需要爬取的资源
	 */
	public abstract boolean addUrl(String urlPath);

	/**
	 * 得到爬取的资源
	 */
	public abstract String getUrl();

	/**
	 * 得到爬取资源个数
	 */
	public abstract int getUrlNum();

}
