package com.calnelor.utils.graph.level;

/**
 * 层级图扫描消费者
 */
public interface LevelGraphScanConsumer {

    /**
     * 扫描动作
     */
    enum Action {
        /**
         * 继续扫描
         */
        CONTINUE
    }
}
