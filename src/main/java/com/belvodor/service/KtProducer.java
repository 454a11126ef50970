package com.belvodor.service;

import java.util.function.BiConsumer;

/**
 * Implemented for both Kafka and Pulsar. In both, the id becomes the message key, and callbacks
 * receive that id plus a success flag. The Pulsar implementation ignores the partition argument.
 */
public interface KtProducer {

    /**
     * 发送kafka消息
     *
     * @param topicName topic
     * @param id        消息ID
     * @param message   消息
     */
    void sendMessage(String topicName, String id, String message);

    /**
     * 发送kafka消息
     *
     * @param topicName topic
     * @param id        消息ID
     * @param message   消息
     * @param callBack  回调
     */
    void sendMessage(String topicName, String id, String message, BiConsumer<String, Boolean> callBack);

    /**
     * 发送kafka消息
     *
     * @param topicName  topic
     * @param id         消息ID
     * @param message    消息
     * @param partition  指定分区
     * @param callBack   回调
     */
    void sendMessage(String topicName, Integer partition, String id, String message, BiConsumer<String, Boolean> callBack);

    /**
     * 发送kafka消息, 同步
     *
     * @param topicName topic
     * @param id        消息ID
     * @param message   消息
     */
    boolean sendMessageSync(String topicName, String id, String message) throws Exception;

}
