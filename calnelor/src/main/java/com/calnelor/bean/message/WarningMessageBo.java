/*
 * Carries a warning message's attributes as a serializable bean. Most descriptors are held as
 * Integer codes, while the IP, text, creation time and custom recipient are Strings. It holds no
 * logic beyond getters and setters, so each field returns exactly what was last set, or null if
 * never set.
 */
package com.calnelor.bean.message;

import java.io.Serializable;

public class WarningMessageBo implements Serializable {
    /**
     * Fixed version id for Java serialization; changing it makes instances serialized earlier fail
     * to deserialize.
     */
    private static final long serialVersionUID = 123123L;
    //开发ID
    private Integer developer;
    //平台
    private Integer platform;
    //IP
    private String ip;
    //提供商
    private Integer supplier;
    //服务名
    private Integer service;
    //模块
    private Integer modules;
    //菜单按钮
    private Integer menuOrButton;
    //预警类型
    private Integer warnType;
    //发送渠道
    private Integer sendChannel;
    //消息接收人
    private Integer messageAccepter;
    //消息正文
    private String msgText;
    //消息创建时间
    private String msgCreateTime;
    //自定义接收人
    private String customAccepter;

    /**
     * A free String kept apart from the Integer messageAccepter; setting one leaves the other
     * untouched.
     */
    public String getCustomAccepter() {
        return customAccepter;
    }
    public void setCustomAccepter(String customAccepter) {
        this.customAccepter = customAccepter;
    }

    /**
     * Integer getters return null for unset fields, so unboxing one into an int throws
     * NullPointerException.
     */
    public Integer getDeveloper() {
        return developer;
    }

    public void setDeveloper(Integer developer) {
        this.developer = developer;
    }

    public Integer getPlatform() {
        return platform;
    }

    public void setPlatform(Integer platform) {
        this.platform = platform;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Integer getSupplier() {
        return supplier;
    }

    public void setSupplier(Integer supplier) {
        this.supplier = supplier;
    }
    public Integer getService() {
        return service;
    }

    public void setService(Integer service) {
        this.service = service;
    }
    public Integer getModules() {
        return modules;
    }

    public void setModules(Integer modules) {
        this.modules = modules;
    }

    public Integer getMenuOrButton() {
        return menuOrButton;
    }

    public void setMenuOrButton(Integer menuOrButton) {
        this.menuOrButton = menuOrButton;
    }

    public Integer getWarnType() {
        return warnType;
    }

    public void setWarnType(Integer warnType) {
        this.warnType = warnType;
    }

    public Integer getSendChannel() {
        return sendChannel;
    }

    public void setSendChannel(Integer sendChannel) {
        this.sendChannel = sendChannel;
    }

    public Integer getMessageAccepter() {
        return messageAccepter;
    }

    public void setMessageAccepter(Integer messageAccepter) {
        this.messageAccepter = messageAccepter;
    }

    public String getMsgText() {
        return msgText;
    }

    public void setMsgText(String msgText) {
        this.msgText = msgText;
    }

    /**
     * Returns null when never set; unlike WarningMessageVo, no current time is filled in.
     */
    public String getMsgCreateTime() {
        return msgCreateTime;
    }

    public void setMsgCreateTime(String msgCreateTime) {
        this.msgCreateTime = msgCreateTime;
    }

}
