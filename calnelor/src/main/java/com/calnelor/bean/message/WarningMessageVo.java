/*
 * Holds a warning message as Strings plus an int id and an int send status. Instances come only
 * through the nested Builder, because the constructor is private. The Builder gathers values
 * through chained setters, and create() copies them into a new instance, which is then changed
 * through its own setters. Two getters fill missing values on first read: getIp stores the IP
 * addresses as JSON and getMsgCreateTime stores the current time, so those fields take whatever
 * value holds when they are first read.
 */
package com.calnelor.bean.message;

import com.alibaba.fastjson2.JSON;
import com.calnelor.bean.message.constant.ToolsKit;

import java.io.Serializable;
import java.util.Date;

public class WarningMessageVo implements Serializable {
    /**
     * Serialization version id; changing it makes instances serialized earlier fail to
     * deserialize.
     */
    private static final long serialVersionUID = 1L;
    private int id;
    //消息发送时间
    private String createTime;
    //开发ID
    private String developer;
    //平台
    private String platform;
    //IP
    private String ip;
    //供应商
    private String supplier;
    //服务名
    private String service;
    //功能菜单
    private String function;
    //菜单按钮
    private String menuOrButton;
    //预警类型
    private String warnType;
    //发送渠道
    private String sendChannel;
    //webhook
    private String webhook;
    //加签
    private String secret;
    //消息正文
    private String msgText;
    //消息创建时间
    private String msgCreateTime;
    //消费时间
    private String consumptionTime;
    //发送状态
    private int sendStatus;
    //更新人
    private String updater;

    /**
     * Copies each Builder field once, so later changes to the Builder do not reach this instance.
     * The Builder has no consumptionTime setter, so that field stays null until setConsumptionTime
     * is called on the built object.
     */
    private WarningMessageVo(Builder builder){
        this.id=builder.id;
        this.createTime=builder.createTime;
        this.developer=builder.developer;
        this.platform=builder.platform;
        this.ip=builder.IP;
        this.supplier=builder.supplier;
        this.service=builder.service;
        this.function=builder.function;
        this.menuOrButton=builder.menuOrButton;
        this.warnType=builder.warnType;
        this.sendChannel=builder.sendChannel;
        this.webhook=builder.webhook;
        this.secret=builder.secret;
        this.msgText=builder.msgText;
        this.msgCreateTime=builder.msgCreateTime;
        this.consumptionTime=builder.consumptionTime;
        this.sendStatus=builder.sendStatus;
        this.updater=builder.updater;

    }
    /**
     * Each setter returns this for chaining, and create() may be called repeatedly; each call
     * yields a separate instance holding the Builder's values at that moment.
     */
    public static class Builder {
        private int id;
        private String createTime;
        private String developer;
        private String platform;
        /**
         * Named IP here but copied into the ip field by the constructor.
         */
        private String IP;
        private String supplier;
        private String service;
        private String function;
        private String menuOrButton;
        private String warnType;
        private String sendChannel;
        private String webhook;
        private String secret;
        private String msgText;
        private String msgCreateTime;
        private String consumptionTime;
        private int sendStatus;
        private String updater;

        public WarningMessageVo create(){
            return new WarningMessageVo(this);
        }
        /**
         * Left unset, id stays 0 because it is a primitive int.
         */
        public Builder setId(int id) {
            this.id = id;
            return this;
        }
        public Builder setCreateTime(String createTime) {
            this.createTime = createTime;
            return this;
        }
        public Builder setWebhook(String webhook) {
            this.webhook = webhook;
            return this;
        }
        public Builder setSecret(String secret) {
            this.secret = secret;
            return this;
        }
        public Builder setDeveloper(String developer) {
            this.developer = developer;
            return this;
        }
        public Builder setPlatform(String platform) {
            this.platform = platform;
            return this;
        }
        public Builder setIP(String IP) {
            this.IP = IP;
            return this;
        }
        public Builder setSupplier(String supplier) {
            this.supplier = supplier;
            return this;
        }
        public Builder setService(String service) {
            this.service = service;
            return this;
        }
        public Builder setFunction(String function){
            this.function=function;
            return this;
        }
        public Builder setMenuOrButton(String menuOrButton) {
            this.menuOrButton = menuOrButton;
            return this;
        }
        public Builder setWarnType(String warnType) {
            this.warnType = warnType;
            return this;
        }
        public Builder setSendChannel(String sendChannel) {
            this.sendChannel = sendChannel;
            return this;
        }
        public Builder setMsgText(String msgText) {
            this.msgText = msgText;
            return this;
        }
        public Builder setMsgCreateTime(String msgCreateTime) {
            this.msgCreateTime = msgCreateTime;
            return this;
        }

        /**
         * A primitive int, so a message built without this call carries send status 0.
         */
        public Builder setSendStatus(int sendStatus) {
            this.sendStatus = sendStatus;
            return this;
        }

        public Builder setUpdater(String updater) {
            this.updater = updater;
            return this;
        }
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getCreateTime() {
        return createTime;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getWebhook() {
        return webhook;
    }

    public void setWebhook(String webhook) {
        this.webhook = webhook;
    }

    public String getSecret() {
        return secret;
    }

    public void setSecret(String secret) {
        this.secret = secret;
    }

    public String getDeveloper() {
        return developer;
    }

    public void setDeveloper(String developer) {
        this.developer = developer;
    }

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getIp() {
        // Lazily fills ip with the result of ToolsKit.getIPAddresses, serialized to JSON text by
        // fastjson2, and caches it in the field, so later calls return the same text without
        // another lookup.
        if(null==ip){
            ip= JSON.toJSONString(ToolsKit.getIPAddresses());
        }

        return ip;
    }

    /**
     * Passing null makes the next getIp call look the addresses up again.
     */
    public void setIp(String ip) {
        this.ip = ip;
    }

    public String getSupplier() {
        return supplier;
    }

    public void setSupplier(String supplier) {
        this.supplier = supplier;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public String getFunction() {
        return function;
    }

    public void setFunction(String function) {
        this.function = function;
    }

    public String getMenuOrButton() {
        return menuOrButton;
    }

    public void setMenuOrButton(String menuOrButton) {
        this.menuOrButton = menuOrButton;
    }

    public String getWarnType() {
        return warnType;
    }

    public void setWarnType(String warnType) {
        this.warnType = warnType;
    }

    public String getSendChannel() {
        return sendChannel;
    }

    public void setSendChannel(String sendChannel) {
        this.sendChannel = sendChannel;
    }

    public String getMsgText() {
        return msgText;
    }

    public void setMsgText(String msgText) {
        this.msgText = msgText;
    }

    public String getMsgCreateTime() {
        // The time is taken at the first read, not at construction, so an object read long after
        // it was built records the read time, formatted with the pattern yyyy-MM-dd HH:mm:ss.
        if(msgCreateTime==null){
            msgCreateTime=ToolsKit.dateToString(new Date(),"yyyy-MM-dd HH:mm:ss");
        }

        return msgCreateTime;
    }

    /**
     * Stored as given, with no format check; passing null makes the next read take a fresh current
     * time.
     */
    public void setMsgCreateTime(String msgCreateTime) {
        this.msgCreateTime = msgCreateTime;
    }

    public String getConsumptionTime() {
        return consumptionTime;
    }

    public void setConsumptionTime(String consumptionTime) {
        this.consumptionTime = consumptionTime;
    }

    public int getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(int sendStatus) {
        this.sendStatus = sendStatus;
    }

    public String getUpdater() {
        return updater;
    }

    public void setUpdater(String updater) {
        this.updater = updater;
    }

    /**
     * Static accessor for the serialization version id, which is 1.
     */
    public static long getSerialVersionUID() {
        return serialVersionUID;
    }
}
