/*
 * Tracks a fixed set of keys, each starting incomplete and set complete by completed; keys not
 * given at construction are ignored. copy builds a separate map, so the two objects change
 * independently.
 */
package com.calnelor.utils.lock.utils;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * @描述:状态键(全非)
 */
public class StateKeys implements Serializable {

    private final Map<String,Boolean> keyStatus;

    /**
     * Duplicate keys merge into one entry, so size counts distinct keys.
     */
    public StateKeys(String... keys) {
        keyStatus = new HashMap<>(calculateInitSize(keys.length));
        for (final String key : keys) {
            keyStatus.put(key,false);
        }
    }

    private StateKeys(Map<String,Boolean> sourceKeyStatus){
        keyStatus = new HashMap<>(calculateInitSize(sourceKeyStatus.size()));
        keyStatus.putAll(sourceKeyStatus);
    }

    public void completed(String key){
        if(keyStatus.containsKey(key)){
            keyStatus.put(key,true);
        }
    }

    public String[] getNoCompleteKeys() {
        return getKeys(false);
    }

    public String[] getCompleteKeys() {
        return getKeys(true);
    }

    public int size() {
        return keyStatus.size();
    }

    /**
     * An empty set counts as complete, since zero complete keys equals a size of zero.
     */
    public boolean isCompleteness(){
        return getCompleteKeys().length == keyStatus.size();
    }

    public StateKeys copy(){
        return new StateKeys(keyStatus);
    }

    private String[] getKeys(boolean completeness) {
        return keyStatus.entrySet().stream()
                .filter(e -> e.getValue() == completeness)
                .map(Map.Entry::getKey)
                .toArray(String[]::new);
    }

    /**
     * Sizes the map at 1.25 times the key count, truncated to int: 8 keys give 10.
     */
    private static int calculateInitSize(final int size) {
        //calc expansion
        return (int) (size + size * 0.25f);
    }
}
