/*
 * Buffers incoming items and returns them as a batch when a strategy calls for a flush. Strategies
 * are asked in list order; the first verdict other than SILENCE decides, and SILENCE defers to the
 * next one. clean drains whatever remains at the end.
 */
package com.calnelor.utils.polymerizer;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.function.Consumer;

public class Polymerizer<T> {

    private List<T> dataPool;
    private List<PolymerizerStrategy> strategies;

    public Polymerizer(List<PolymerizerStrategy> strategies) {
        this.strategies = strategies;
        dataPool = new LinkedList<>();
    }

    public int size(){
        return dataPool.size();
    }

    public boolean isEmpty() {
        return dataPool.isEmpty();
    }

    /**
     * The first item into an empty pool is stored without asking any strategy, so returned batches
     * are never empty.
     */
    public Collection<T> polymerize(T newData){
        /*
            存在一个策略(PolymerizerStrategy)
         */
        if(dataPool.isEmpty()){
            //pool is empty
           dataPool.add(newData);
           return Collections.emptyList();
        }
        //iterator strategy
        for(final PolymerizerStrategy strategy : strategies){
            // Example with threshold 3: pool [a,b,c] plus d gives BEFORE_ADD, returning [a,b,c]
            // while d starts the next pool.
            final PolymerizerBehavior behavior = strategy.check(dataPool,newData);
            switch (behavior){
                case BEFORE_ADD :{
                    //clone dataPool
                    final List<T> resultList = new ArrayList<>(dataPool);
                    dataPool.clear();
                    //add new data.
                    dataPool.add(newData);
                    return resultList;
                }
                // The new item closes the batch it is returned with, leaving the pool empty.
                case AFTER_ADD:{
                    //first add data.
                    dataPool.add(newData);
                    //clone dataPool
                    final List<T> resultList = new ArrayList<>(dataPool);
                    dataPool.clear();
                    return resultList;
                }
                case SILENCE: continue;
                // UNKNOWN ends up here, throwing before the pool is touched.
                default:{
                    throw new IllegalStateException("Unknown behavior.");
                }
            }
        }
        dataPool.add(newData);
        return Collections.emptyList();
    }

    public void polymerize(T newData, Consumer<Collection<T>> consumer){
        final Collection<T> result = polymerize(newData);
        if(!result.isEmpty()){
            consumer.accept(result);
        }
    }

    public Collection<T> clean() {
        if(dataPool.isEmpty()){
            return Collections.emptyList();
        }
        // The copy is built before finally empties the pool.
        try{
          return new ArrayList<>(dataPool);
        } finally {
            dataPool.clear();
        }
    }

    public void clean(Consumer<Collection<T>> consumer) {
        // The pool is cleared even if the consumer throws.
        try{
            if(!dataPool.isEmpty()){
                consumer.accept(new ArrayList<>(dataPool));
            }
        }finally {
            dataPool.clear();
        }
    }
}
