/*
 * Defines the warning codes used for alerts. Each constant carries a numeric index, a key and a
 * Chinese label, with indexes grouped by hundreds: 102xx network faults, 103xx target-system and
 * login results, 104xx data problems, 105xx invoicing and 10600 other. A static index-to-label map
 * is built once when the class loads and backs the static lookups, so a caller holding only a
 * stored code can check that code and get its text.
 */
package com.calnelor.bean.message.constant;

import com.calnelor.bean.enums.ValuedEnum;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 告警枚举类型
 */
public enum WarnType implements ValuedEnum<Integer> {
	/**
	 * 网络波动
	 */
	TIMEOUT(10200, "", "请求超时"), 
	NET_BLOCKED(10201, "", "网络不通"), 
	NET_REFUSE(10202, "", "请求拒绝"),
	EQUIPMENT_FAILURE(10203, "", "宕机"), 
	
	THRESHOLD_CAUTION(10204, "", "超出阈值"),
	OUT_MEMORY(10205, "", "内存溢出"),
	SYS_PEND(10206, "", "系统维护中"),
	SYS_CHANGED(10207, "", "系统变更"),
	/**
	 * 目标系统无响应
	 */
	TARGET_UNRESPOND(10300, "", "目标系统无响应"), 
	REYLOGIN(10301, "", "连续登录错误"), 
	CHECK_CODE(10302, "", "验证码连续错误"), 
	USERERROR(10303, "", "密码错误"),
	RESPONSE_NULL(10304, "", "无数据"),
	UNEQUAL(10305, "", "与目标不符"),
	DATA_ERROR(10306, "", "返回异常数据"),
	INTERRUPT(10307, "", "执行中断"),
	/**RPA自定义**/
	NAMEERROR(10308,"","用户名错误"),
	SUPPLEERROR(10309,"","企业账号错误"),
	NAMEPASSWORDERROR(10310,"","用户名或密码错误"),
	NAMENOTEXISTERROR(10311,"","用户名不存在"),
	PASSWORDLENGTHERROR(10312,"","密码长度不正确"),
	PHONENOERROR(10313,"","手机号码格式不合法"),
	PASSWORDNOTNULLERROR(10314,"","密码不能为空"),
	PARAMERROR(10315,"","参数错误"),
	USERLOCKERROR(10316,"","账号被锁定"),
	ACCOUNTOK(10317,"","账号正常"),
	LOGINSUCCESS(10318,"","登录成功"),
	CHECKCODEERROR(10319,"","验证码错误"),
	/**
	 * 数据相关异常
	 */
	HANDLE_EXCEPTION(10400, "", "数据处理异常"),
	DATA_DUPLICATE(10401, "", "重复数据"),
	PUSH_FIAL(10402, "", "推送失败"),
	DATA_NULL(10403, "", "数据空值"),
	DATA_INVALID(10404, "", "无效数据"),
	DATA_HIATUS(10405, "", "数据缺失"), 
	DATA_TROPPO(10406, "", "数据过载"),
	
	/**
	 * 开票
	 */
	INVOICE_UPLOAD_ERROR(10501,"","发票回填失败"),
	CERTIFICATION_CODE(10502,"","发送验证码-直连开票"),
	NOT_RECEIVE_CODE(10503,"","未收到验证码"),
	OTHER_ERROR(10504,"","其它错误"),
	MOBILE_PHONE_CODE(10505,"","发送验证码"),
	
	/**
	 * 自定义
	 */
	OTHER(10600, "", "其它");
	private int index;
	private String key;
	private String label;

	/**
	 * Keeps declaration order. Every index in the list is distinct, so each constant gets its own
	 * entry.
	 */
	private static final Map<Integer, String> WARNTYPE_LABEL = new LinkedHashMap<Integer, String>();

	static {
		// Filled in a static block because enum constants are created before static initializers
		// run, so the constructor cannot reach this map.
		for (WarnType wt : WarnType.values())
			WARNTYPE_LABEL.put(wt.index, wt.label);
	}

	WarnType(int index, String key, String label) {
		this.index = index;
		this.key = key;
		this.label = label;
	}

	/**
	 * False for an index that no constant uses, such as 10208, because the lookup then yields
	 * null.
	 */
	public static boolean isExistLabel(int index) {
		String label = WARNTYPE_LABEL.get(index);
		return label != null && !label.isEmpty();
	}

	/**
	 * Returns null rather than throwing for an unknown index.
	 */
	public static String getLabelByIndex(int index) {
		return WARNTYPE_LABEL.get(index);
	}

	public String getKey() {
		return key;
	}

	public String getLabel() {
		return label;
	}

	public int getIndex() {
		return this.index;
	}

	/**
	 * Prints each constant as index:label followed by a comma, starting with 10200:请求超时,
	 */
	public static void main(String[] arg) {
		WarnType[] values = WarnType.values();
		for (WarnType enu : values) {
			System.out.print(String.valueOf(enu.getIndex()).concat(":").concat(enu.getLabel()).concat(","));
		}
	}
}
