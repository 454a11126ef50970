/*
 * Publishes String messages to Pulsar topics named tenant/namespace/topic, with tenant and
 * namespace taken from extraCfg, through one cached producer per topic. getTopicProducer creates a
 * producer the first time a topic is used, and every send method goes through it, so the map, the
 * client and the tenant settings are state shared by all of them. The asynchronous overloads
 * report through CompletableFuture stages, the partition overload ignores its partition, and the
 * synchronous one blocks in send(). destroy() ends the client behind every producer it made.
 */
package com.belvodor.service.pulsar;

import com.belvodor.config.KtKafkaProperties;
import com.belvodor.service.KtProducer;

import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;

import javax.annotation.PreDestroy;

import org.apache.pulsar.client.api.MessageRoutingMode;
import org.apache.pulsar.client.api.Producer;
import org.apache.pulsar.client.api.ProducerAccessMode;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.PulsarClientException;
import org.apache.pulsar.client.api.Schema;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class PulsarProduceServiceImpl implements KtProducer {
    private final static Logger log = LoggerFactory.getLogger(PulsarProduceServiceImpl.class);

    /**
     * Static and keyed by bare topic name only. Cleared when an instance is destroyed.
     */
    private static final ConcurrentHashMap<String, Producer<String>> TOPIC_PRODUCER_MAP = new ConcurrentHashMap<>();

    private final PulsarClient pulsarClient;

    private final KtKafkaProperties properties;

    public PulsarProduceServiceImpl(PulsarClient pulsarClient, KtKafkaProperties properties) {
        this.pulsarClient = pulsarClient;
        this.properties = properties;
    }

    /**
     * Checks the map without locking first, then again inside the lock, so concurrent first sends
     * to one topic create a single producer.
     */
    public Producer<String> getTopicProducer(String topicName) {
        if (TOPIC_PRODUCER_MAP.containsKey(topicName)) {
            return TOPIC_PRODUCER_MAP.get(topicName);
        }
        Assert.notNull(pulsarClient, "PulsarProducer初始化异常!");
        // These checks run only on a cache miss, so a topic already cached keeps working even if
        // extraCfg changes.
        Assert.notNull(properties.getExtraCfg().get("tenant"), "tenant required");
        Assert.notNull(properties.getExtraCfg().get("namespace"), "namespace required");
        String tenant = properties.getExtraCfg().get("tenant").toString();
        String namespace = properties.getExtraCfg().get("namespace").toString();
        synchronized (TOPIC_PRODUCER_MAP) {
            if (TOPIC_PRODUCER_MAP.containsKey(topicName)) {
                return TOPIC_PRODUCER_MAP.get(topicName);
            }
            Producer<String> producer;
            try {
                producer = pulsarClient.newProducer(Schema.STRING)
                        .topic(String.format("persistent://%s/%s/%s", tenant, namespace, topicName))
                        .messageRoutingMode(MessageRoutingMode.RoundRobinPartition)
                        .accessMode(ProducerAccessMode.Shared)
                        .create();
            } catch (PulsarClientException e) {
                // Nothing is cached on failure, so the next call for this topic tries again.
                log.error("初始化topicProducer异常：{}", e.getMessage(), e);
                throw new RuntimeException(e);
            }
            TOPIC_PRODUCER_MAP.put(topicName, producer);
            return producer;
        }
    }

    @Override
    public void sendMessage(String topicName, String id, String message) {
        // Success and failure are only logged.
        getTopicProducer(topicName).newMessage().key(id).value(message).sendAsync()
                .thenAccept(messageId -> log.info("kafka sent message to topic[{}] key[{}]", topicName, messageId))
                .exceptionally(e -> {
                    log.error("Error when sending message to topic {} with key: {}, with error:", topicName, id, e);
                    return null;
                });
    }

    @Override
    public void sendMessage(String topicName, String id, String message, BiConsumer<String, Boolean> callBack) {
        // The stage completes on a Pulsar client thread, where the log and callBack run; e is
        // non-null exactly when the send failed.
        getTopicProducer(topicName).newMessage().key(id).value(message).sendAsync()
                .whenComplete((messageId, e) -> {
                    if (null != e) {
                        log.error("Error when sending message to topic {} with key: {}, with error:", topicName, id, e);
                        if (null != callBack) {
                            callBack.accept(id, false);
                        }
                        return;
                    }
                    log.info("kafka sent message to topic[{}] key[{}]", topicName, messageId);
                    if (null != callBack) {
                        callBack.accept(id, true);
                    }
                });
    }

    @Override
    public void sendMessage(String topicName, Integer partition, String id, String message,
                            BiConsumer<String, Boolean> callBack) {
        // Routing is left to the producer, so partition is ignored and this behaves as the keyed
        // overload.
        sendMessage(topicName, id, message, callBack);
    }

    @Override
    public boolean sendMessageSync(String topicName, String id, String message) throws Exception {
        // send() blocks until the broker acknowledges, and a failure is thrown as
        // PulsarClientException, so false is never returned.
        getTopicProducer(topicName).newMessage().key(id).value(message).send();
        return true;
    }

    @PreDestroy
    public void destroy() {
        try {
            // Shuts down the client. Its producers are dropped from the static map, so later
            // instances create their own.
            pulsarClient.shutdown();
            // Runs only if shutdown succeeded; a failed shutdown leaves the map intact and is
            // rethrown unchecked.
            TOPIC_PRODUCER_MAP.clear();
        } catch (PulsarClientException e) {
            throw new RuntimeException(e);
        }
        log.info("PulsarProducer 停止!");
    }
}
