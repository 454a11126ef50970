package com.belvodor.service.pulsar;

import com.belvodor.config.ConsumerConfig;
import com.belvodor.config.KtKafkaProperties;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.pulsar.client.api.Message;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.RegexSubscriptionMode;
import org.apache.pulsar.client.api.SubscriptionInitialPosition;
import org.apache.pulsar.client.api.SubscriptionType;
import org.apache.pulsar.common.naming.TopicName;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Adapts Pulsar messages into Kafka ConsumerRecords so the same handler serves both brokers.
 */
public class PulsarConsumerServiceImpl implements Runnable {
    private final static Logger log = LoggerFactory.getLogger(PulsarConsumerServiceImpl.class);

    private final KtKafkaProperties properties;
    private final ConsumerConfig.ConsumerProperty config;
    private final PulsarClient pulsarClient;
    private final Consumer<ConsumerRecord<String, String>> consumer;

    public PulsarConsumerServiceImpl(ConsumerConfig.ConsumerProperty config, KtKafkaProperties properties,
                                     Consumer<ConsumerRecord<String, String>> consumer) {
        this.config = config;
        this.properties = properties;
        // Each instance creates its own client, closed when run() ends. Construction fails when no
        // token is configured.
        this.pulsarClient = PulsarClientFactory.getPulsarClient(properties);
        this.consumer = consumer;
        log.info("{} 消费者初始化成功", config.getConsumerTopics());
    }

    @Override
    public void run() {
        // Checked outside the try below, so a missing tenant or namespace ends the thread with
        // IllegalArgumentException.
        Assert.notNull(properties.getExtraCfg().get("tenant"), "tenant required");
        Assert.notNull(properties.getExtraCfg().get("namespace"), "namespace required");
        String tenant = properties.getExtraCfg().get("tenant").toString();
        String namespace = properties.getExtraCfg().get("namespace").toString();
        List<String> topicList = config.getConsumerTopics().stream()
                .map(topic -> String.format("persistent://%s/%s/%s", tenant, namespace, topic))
                .collect(Collectors.toList());
        // Bare names joined, e.g. "a,b", for the logs.
        String topics = String.join(",", config.getConsumerTopics());
        // The subscription, then the client, are closed by try-with-resources when the loop ends or
        // subscribe fails. A message left unacked for 12 hours is redelivered. Prefetch is capped
        // at 10 messages across partitions. Only "earliest", in any case, starts from the beginning.
        try (pulsarClient; org.apache.pulsar.client.api.Consumer<byte[]> pulsarConsumer = pulsarClient.newConsumer()
                .topics(topicList)
                .subscriptionName(config.getGroupId())
                .subscriptionType(SubscriptionType.Shared)
                .subscriptionTopicsMode(RegexSubscriptionMode.AllTopics)
                .ackTimeout(12, TimeUnit.HOURS)
                .maxTotalReceiverQueueSizeAcrossPartitions(10)
                .subscriptionInitialPosition(
                        "earliest".equalsIgnoreCase(config.getOffsetReset()) ? SubscriptionInitialPosition.Earliest : SubscriptionInitialPosition.Latest)
                .subscribe()) {
            while (true) {
                try {
                    // Waits up to 5 s and returns null on timeout.
                    Message<byte[]> received = pulsarConsumer.receive(5, TimeUnit.SECONDS);
                    if (received == null || null == received.getData()) {
                        continue;
                    }
                    // Without an index on the message, the offset is reported as 0.
                    long offset = received.getIndex().orElse(0L);
                    String key = received.getKey();
                    // Decoded as UTF-8, the charset the producer's Schema.STRING writes.
                    String message = new String(received.getData(), StandardCharsets.UTF_8);
                    log.info("kafka消费value ---> topic[{}],offset[{}],key[{}],value[{}]", topics, offset, key, message);
                    // The record topic is the bare name of the message's own topic. The partition is
                    // always 0.
                    consumer.accept(new ConsumerRecord<>(TopicName.get(received.getTopicName()).getLocalName(), 0, offset, key, message));
                    // Acked only after the handler returns. A throwing handler leaves the message
                    // for redelivery after the ack timeout.
                    pulsarConsumer.acknowledge(received.getMessageId());
                } catch (Exception e) {
                    // An interrupted receive throws PulsarClientException and leaves the interrupt
                    // flag set: clearing it ends the loop. Other exceptions are logged and
                    // receiving continues.
                    if (Thread.interrupted()) {
                        log.info("消费者停止: topics:{}.", topics);
                        break;
                    }
                    log.error("{} 线程消费者消费数据异常!", topics, e);
                }
            }
        } catch (Exception e) {
            // A subscribe failure ends the thread after this log.
            log.error("{} 消费者初始化异常", config.getConsumerTopics(), e);
        }
    }
}
