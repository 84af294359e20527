/*
 * Serializable settings for watching one message queue, identified by vhost and queue name. It
 * adds thresholds on top of WarningMessageBo: a backlog count limit, a fluctuation count, a
 * fluctuation rate, and a check interval. countNum and space default to 5, while monitorNum and
 * rate start as null until they are set.
 */
package com.calnelor.bean.config;

import com.calnelor.bean.message.WarningMessageBo;

import java.io.Serializable;

public class MQCheckConfigDO extends WarningMessageBo implements Serializable{
    /**
     * Fixed explicitly so that instances serialized earlier still deserialize after the class is
     * recompiled; changing it makes those forms incompatible.
     */
    private static final long serialVersionUID = 235439054943986346L;


    private String vhostName;

    private String queueName;

    /**
     *  队列积压个数上限  达到上限发送告警消息
     */
    private Integer monitorNum;

    /**
     * 波动次数  达到波动次数发送告警消息
     */
    private Integer countNum = 5;

    /**
     * 波动率  达到波动率发送告警消息
     */
    private Double rate;

    /**
     *  检查间隔，默认为5
     */
    private Integer space = 5;

    public String getVhostName() {
        return vhostName;
    }

    public void setVhostName(String vhostName) {
        this.vhostName = vhostName;
    }

    public String getQueueName() {
        return queueName;
    }

    public void setQueueName(String queueName) {
        this.queueName = queueName;
    }

    public Integer getMonitorNum() {
        return monitorNum;
    }

    public void setMonitorNum(Integer monitorNum) {
        this.monitorNum = monitorNum;
    }

    public Integer getCountNum() {
        return countNum;
    }

    public void setCountNum(Integer countNum) {
        this.countNum = countNum;
    }

    public Double getRate() {
        return rate;
    }

    public void setRate(Double rate) {
        this.rate = rate;
    }

    public Integer getSpace() {
        return space;
    }

    public void setSpace(Integer space) {
        this.space = space;
    }
}
