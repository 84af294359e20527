/*
 * Folds one participant into a LevelGraph. If the graph already holds an equal node, the pluggable
 * Merger combines the two. Otherwise the participant is attached under each parent the graph can
 * find, or under a fallback root when no parents are given. Each outcome is reported to one of
 * five Consumer callbacks, and every strategy comes from the builder, which substitutes the static
 * defaults for anything left unset. Validation is a separate step: merge never calls the
 * validator, so a caller is expected to call validate first and call invalid on rejection.
 */
package com.calnelor.utils.graph.level;

import com.calnelor.utils.graph.Participant;

import java.util.Collection;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 合并操作器
 *
 */
public class MergeOperator {
    /**
     * Used only by the default success and failure consumers below.
     */
    private static final Logger log = LoggerFactory.getLogger(MergeOperator.class);

    /**
     * Package-private, so the builder is the normal entry point; no null substitution happens
     * here, so that work is done in build().
     */
    MergeOperator(Merger merger, Validator validator, Consumer<Participant> invalidConsumer, Consumer<Participant> addSuccessConsumer, Consumer<Participant> addFailureConsumer, Consumer<Participant> mergeSuccessConsumer, Consumer<Participant> mergeFailureConsumer) {
        this.merger = merger;
        this.validator = validator;
        this.invalidConsumer = invalidConsumer;
        this.addSuccessConsumer = addSuccessConsumer;
        this.addFailureConsumer = addFailureConsumer;
        this.mergeSuccessConsumer = mergeSuccessConsumer;
        this.mergeFailureConsumer = mergeFailureConsumer;
    }
    /**
     * 默认合并逻辑
     */
    public static final Merger DEFAULT_MERGER = (parent, participant, graph) -> graph.add(parent, participant);
    /**
     * 默认校验,只校验是否非空
     */
    public static final Validator DEFAULT_VALIDATOR = Objects::nonNull;
    /**
     * 默认的不合法消息处理器(啥也没干)
     */
    public static final Consumer<Participant> DEFAULT_INVALID_CONSUMER = participant -> {
    };
    /**
     * 默认添加成功消息处理器(日志)
     */
    public static final Consumer<Participant> DEFAULT_ADD_SUCCESS_CONSUMER = participant -> log.debug("添加成功:{}", participant);
    /**
     * 默认添加失败消息处理器(日志)
     */
    public static final Consumer<Participant> DEFAULT_ADD_FAILURE_CONSUMER = participant -> log.info("添加失败:{}", participant);
    /**
     * 默认合并成功消息处理器(日志)
     */
    public static final Consumer<Participant> DEFAULT_MERGE_SUCCESS_CONSUMER = participant -> log.debug("合并成功:{}", participant);
    /**
     * 默认合并失败消息处理器(日志)
     */
    public static final Consumer<Participant> DEFAULT_MERGE_FAILURE_CONSUMER = participant -> log.info("合并失败:{}", participant);
    /**
     * 合并逻辑
     */
    private final Merger merger;
    /**
     * 校验逻辑
     */
    private final Validator validator;
    /**
     * 不合法消息处理器
     */
    private final Consumer<Participant> invalidConsumer;
    /**
     * 添加成功消息处理器
     */
    private final Consumer<Participant> addSuccessConsumer;
    /**
     * 添加失败消息处理器
     */
    private final Consumer<Participant> addFailureConsumer;
    /**
     * 合并成功消息处理器
     */
    private final Consumer<Participant> mergeSuccessConsumer;
    /**
     * 合并失败消息处理器
     */
    private final Consumer<Participant> mergeFailureConsumer;

    /**
     * 校验
     *
     * @param participant 节点
     * @return 校验结果
     */
    public boolean validate(Participant participant) {
        // Delegates to the configured Validator; with DEFAULT_VALIDATOR a null participant yields
        // false and any non-null one yields true.
        return validator.valid(participant);
    }

    /**
     * 不合法消息处理
     *
     * @param participant 节点
     */
    public void invalid(Participant participant) {
        // Only reports the rejection; it does not touch any graph, and the default consumer does
        // nothing at all.
        this.invalidConsumer.accept(participant);
    }

    /**
     * 将节点合并或添加到图中
     *
     * @param parents              父节点
     * @param otherRootParticipant 无父节点时使用的根节点
     * @param participant          节点
     * @param graph                图
     * @return 继续扫描
     */
    public LevelGraphScanConsumer.Action merge(Collection<Participant> parents, Participant otherRootParticipant, Participant participant, LevelGraph graph) {
        //1. 如果participant已经在graph中，则尝试合并
        Optional<Participant> thisParticipantOptional = graph.find(participant);
        // The found node is the graph's own instance, which can be a different object from the
        // argument. The merger gets that existing node first and the incoming one second. The
        // merge consumers are then handed the existing node, not the incoming participant.
        if (thisParticipantOptional.isPresent()) {
            Participant thisParticipant = thisParticipantOptional.get();
            //合并节点
            if (merger.doMerge(thisParticipant, participant, graph)) {
                //合并成功
                mergeSuccessConsumer.accept(thisParticipant);
            } else {
                //合并失败
                mergeFailureConsumer.accept(thisParticipant);
            }
        } else {
            // A null parent collection and an empty one are handled the same way: both fall back
            // to otherRootParticipant.
            if (null != parents && !parents.isEmpty()) {
                // One participant can be attached under several parents, and a consumer fires once
                // per parent. For example, with three parents where two are found and accepted by
                // graph.add and one is absent, addSuccessConsumer runs twice and
                // addFailureConsumer once.
                parents.forEach(parent -> {
                    // The parent is resolved through the graph so that the edge hangs from the
                    // graph's stored instance rather than from the caller's copy.
                    Optional<Participant> thisParentOptional = graph.find(parent);
                    if (thisParentOptional.isPresent()) {
                        // A false return from graph.add counts as a failed add, just like a parent
                        // missing from the graph.
                        if (graph.add(thisParentOptional.get(), participant)) {
                            addSuccessConsumer.accept(participant);
                        } else {
                            addFailureConsumer.accept(participant);
                        }
                    } else {
                        //添加失败
                        addFailureConsumer.accept(participant);
                    }
                });
            } else {
                // The fallback root must already be in the graph; if it is not, the participant is
                // not added anywhere and only addFailureConsumer is notified.
                Optional<Participant> thisParentOptional = graph.find(otherRootParticipant);
                if (thisParentOptional.isPresent()) {
                    if (graph.add(thisParentOptional.get(), participant)) {
                        addSuccessConsumer.accept(participant);
                    } else {
                        addFailureConsumer.accept(participant);
                    }
                } else {
                    //添加失败
                    addFailureConsumer.accept(participant);
                }
            }
        }
        // The result is CONTINUE on every path, including failed merges and adds, so this method
        // never stops a scan by itself.
        return LevelGraphScanConsumer.Action.CONTINUE;
    }

    /**
     * 构造器方法
     *
     * @return the merge operator builder
     */
    public static MergeOperatorBuilder builder() {
        // Each call returns a fresh builder with every field unset.
        return new MergeOperatorBuilder();
    }

    /**
     * 定义了合并逻辑
     */
    @FunctionalInterface
    public interface Merger {
        /**
         * 合并节点
         *
         * @param other       图中已有节点
         * @param participant 待合并节点
         * @param graph       图
         * @return the boolean
         */
        boolean doMerge(Participant other, Participant participant, LevelGraph graph);
    }

    /**
     * 定义了合法校验逻辑
     */
    @FunctionalInterface
    public interface Validator {
        /**
         * 合法校验
         *
         * @param participant 待合并节点
         * @return 合法校验结果 boolean
         */
        boolean valid(Participant participant);
    }

    /**
     * 合并操作器构建器
     */
    public static class MergeOperatorBuilder {
        /**
         * These fields stay null until a setter is called, and null means the matching DEFAULT_
         * constant will be used at build time.
         */
        private Merger merger;
        private Validator validator;
        private Consumer<Participant> invalidConsumer;
        private Consumer<Participant> addSuccessConsumer;
        private Consumer<Participant> addFailureConsumer;
        private Consumer<Participant> mergeSuccessConsumer;
        private Consumer<Participant> mergeFailureConsumer;

        /**
         * Merger 定义
         *
         * @param merger merger
         * @return this
         */
        public MergeOperatorBuilder merger(Merger merger) {
            // Passing null here restores the default merger, because build() treats null as unset.
            this.merger = merger;
            return this;
        }

        /**
         * Validator 定义
         *
         * @param validator validator
         * @return this
         */
        public MergeOperatorBuilder validator(Validator validator) {
            this.validator = validator;
            return this;
        }

        /**
         * 不合法数据处理逻辑
         *
         * @param invalidConsumer 消费者
         * @return the merge operator builder
         */
        public MergeOperatorBuilder invalidConsumer(Consumer<Participant> invalidConsumer) {
            this.invalidConsumer = invalidConsumer;
            return this;
        }

        /**
         * 添加成功
         *
         * @param successConsumer 逻辑
         * @return the merge operator builder
         */
        public MergeOperatorBuilder addSuccessConsumer(Consumer<Participant> successConsumer) {
            this.addSuccessConsumer = successConsumer;
            return this;
        }

        /**
         * 添加失败
         *
         * @param failureConsumer 失败
         * @return the merge operator builder
         */
        public MergeOperatorBuilder addFailureConsumer(Consumer<Participant> failureConsumer) {
            this.addFailureConsumer = failureConsumer;
            return this;
        }

        /**
         * 合并成功
         *
         * @param successConsumer 成功
         * @return the merge operator builder
         */
        public MergeOperatorBuilder mergeSuccessConsumer(Consumer<Participant> successConsumer) {
            this.mergeSuccessConsumer = successConsumer;
            return this;
        }

        /**
         * 合并失败
         *
         * @param failureConsumer 失败
         * @return the merge operator builder
         */
        public MergeOperatorBuilder mergeFailureConsumer(Consumer<Participant> failureConsumer) {
            this.mergeFailureConsumer = failureConsumer;
            return this;
        }

        /**
         * 构建器
         *
         * @return 合并操作器
         */
        public MergeOperator build() {
            // Defaults are resolved into locals rather than written back into the builder fields.
            // As a result, build() can be called repeatedly, and a builder reused after build()
            // still treats untouched settings as defaults.
            Merger merger;
            Validator validator;
            Consumer<Participant> invalidConsumer;
            Consumer<Participant> addSuccessConsumer;
            Consumer<Participant> addFailureConsumer;
            Consumer<Participant> mergeSuccessConsumer;
            Consumer<Participant> mergeFailureConsumer;
            // Without an explicit merger, an existing node is handled by DEFAULT_MERGER, which
            // calls graph.add(existing, incoming) and returns whatever graph.add returns.
            if (null == this.merger) {
                merger = DEFAULT_MERGER;
            } else {
                merger = this.merger;
            }
            // Without an explicit validator, only non-null participants pass.
            if (null == this.validator) {
                validator = DEFAULT_VALIDATOR;
            } else {
                validator = this.validator;
            }
            // Without an explicit invalid handler, rejected participants are silently dropped.
            if (null == this.invalidConsumer) {
                invalidConsumer = DEFAULT_INVALID_CONSUMER;
            } else {
                invalidConsumer = this.invalidConsumer;
            }
            // Default success handlers log at debug level, while the default failure handlers log
            // at info level.
            if (null == this.addSuccessConsumer) {
                addSuccessConsumer = DEFAULT_ADD_SUCCESS_CONSUMER;
            } else {
                addSuccessConsumer = this.addSuccessConsumer;
            }
            if (this.addFailureConsumer == null) {
                addFailureConsumer = DEFAULT_ADD_FAILURE_CONSUMER;
            } else {
                addFailureConsumer = this.addFailureConsumer;
            }
            if (null == this.mergeSuccessConsumer) {
                mergeSuccessConsumer = DEFAULT_MERGE_SUCCESS_CONSUMER;
            } else {
                mergeSuccessConsumer = this.mergeSuccessConsumer;
            }
            if (this.mergeFailureConsumer == null) {
                mergeFailureConsumer = DEFAULT_MERGE_FAILURE_CONSUMER;
            } else {
                mergeFailureConsumer = this.mergeFailureConsumer;
            }
            // Argument order must match the constructor's parameter order exactly. All seven
            // parameters are Merger, Validator or Consumer<Participant>, and the five consumers
            // share one type, so swapping two of them would still compile.
            return new MergeOperator(
                    merger,
                    validator,
                    invalidConsumer,
                    addSuccessConsumer,
                    addFailureConsumer,
                    mergeSuccessConsumer,
                    mergeFailureConsumer);
        }

        @Override
        public String toString() {
            // Prints the raw builder fields, so any setting not yet supplied appears as null even
            // though build() would use a default for it.
            return "MergeOperator.MergeOperatorBuilder(" +
                    "merger=" + this.merger +
                    ", validator=" + this.validator +
                    ", addSuccessConsumer=" + this.addSuccessConsumer +
                    ", addFailureConsumer=" + this.addFailureConsumer +
                    ", mergeSuccessConsumer=" + this.mergeSuccessConsumer +
                    ", mergeFailureConsumer=" + this.mergeFailureConsumer +
                    ")";
        }
    }

}
