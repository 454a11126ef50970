/*
 * Exercises the Kafka side of the starter against the broker at the TestApp address. It covers
 * synchronous and asynchronous sends reaching a configured processor and a send to a chosen
 * partition read back by a raw consumer runnable. It also checks producers built from JSON
 * settings or defaults, and cached, and consumer threads that start per handler and stop when the
 * context closes. Each test uses a fresh topic name so that runs don't see each other's records.
 */
package com.belvodor;

import com.belvodor.TestApp.BeanHandler;
import com.belvodor.TestApp.ProcessorConfig;
import com.belvodor.TestApp.SubscribingHandler;
import com.belvodor.factory.KtMessageFactory;
import com.belvodor.service.KtProducer;
import com.belvodor.service.kafka.KafkaConsumerServiceImpl;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import static com.belvodor.TestApp.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;

class KafkaTest {

    /**
     * Passed as a property argument to TestApp.run, so the auto-configuration gets its broker
     * list.
     */
    private static final String BROKERS = "kafka-config.brokers=" + KAFKA;

    @Test
    void sendsToAProcessorAndCallsBack() throws Exception {
        String topic = fresh("send");
        try (ConfigurableApplicationContext context = run(new String[]{BROKERS, "topic=" + topic}, ProcessorConfig.class)) {
            KtProducer producer = context.getBean(KtProducer.class);
            assertThat(producer.sendMessageSync(topic, "1", "sync")).isTrue();
            CompletableFuture<String> callback = new CompletableFuture<>();
            // The callback receives the message key and the send result, so key 2 sent
            // successfully gives "2 true".
            producer.sendMessage(topic, "2", "async", (id, sent) -> callback.complete(id + " " + sent));
            assertThat(callback.get(30, SECONDS)).isEqualTo("2 true");
            assertReceived("processor sync", "processor async");
        }
    }

    @Test
    void sendsToTheGivenPartition() throws Exception {
        String topic = fresh("partition");
        CompletableFuture<Boolean> callback = new CompletableFuture<>();
        // In this overload the int before the key is the partition, which the record read back
        // must carry.
        KtMessageFactory.getKtProducer(properties("0", KAFKA, null, null))
                .sendMessage(topic, 1, "key", "value", (id, sent) -> callback.complete(sent));
        assertThat(callback.get(30, SECONDS)).isTrue();

        Properties properties = new Properties();
        properties.put("bootstrap.servers", KAFKA);
        // A random group with earliest reset reads the topic from its start, so the record already
        // sent is seen.
        properties.put("group.id", fresh(topic));
        properties.put("auto.offset.reset", "earliest");
        properties.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        properties.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        BlockingQueue<ConsumerRecord<String, String>> records = new LinkedBlockingQueue<>();
        // The consumer service runs as a Runnable and hands each record to the given sink;
        // records::add queues it for the poll below.
        Thread thread = new Thread(new KafkaConsumerServiceImpl(properties, List.of(topic), records::add));
        thread.start();
        try {
            ConsumerRecord<String, String> record = records.poll(30, SECONDS);
            assertThat(record).isNotNull();
            assertThat(record.partition()).isEqualTo(1);
            assertThat(record.value()).isEqualTo("value");
        } finally {
            // Interrupts the consumer thread once the checks are done, whether they passed or not.
            thread.interrupt();
        }
    }

    @Test
    void buildsProducersFromTheirSettings() throws Exception {
        String topic = fresh("settings");
        String json = "{\"bootstrap.servers\":\"localhost:1\",\"max.block.ms\":10000,"
                + "\"key.serializer\":\"org.apache.kafka.common.serialization.StringSerializer\","
                + "\"value.serializer\":\"org.apache.kafka.common.serialization.StringSerializer\"}";
        KtProducer fromJson = KtMessageFactory.getKtProducer(properties("0", KAFKA, null, json));
        assertThat(fromJson.sendMessageSync(topic, "1", "json")).isTrue();

        // Unparseable JSON still yields a working producer. Asking again with the same settings
        // returns the same instance, which differs from the one built from valid JSON.
        KtProducer fallback = KtMessageFactory.getKtProducer(properties("0", KAFKA, null, "{not json"));
        assertThat(fallback.sendMessageSync(topic, "2", "defaults")).isTrue();
        assertThat(KtMessageFactory.getKtProducer(properties("0", KAFKA, null, "{not json"))).isSameAs(fallback);
        assertThat(fallback).isNotSameAs(fromJson);
    }

    @Test
    void startsAConsumerForEachWayItsHandlerIsFoundAndStopsThemOnClose() throws Exception {
        String topic = fresh("consume");
        // one batch, in which the bean handler throws on the first record
        KtProducer producer = KtMessageFactory.getKtProducer(properties("0", KAFKA, null, null));
        // Both records share key 1, so they go to one partition in order and the handler sees
        // "fail" before "hello".
        assertThat(producer.sendMessageSync(topic, "1", "fail") && producer.sendMessageSync(topic, "1", "hello")).isTrue();
        try (ConfigurableApplicationContext context = run(new String[]{BROKERS, "topic=" + topic,
                "spring.profiles.active=consume"}, BeanHandler.class, SubscribingHandler.class)) {
            // bean and reflectively built handlers from consumer-config, one from subscrible(); the
            // disabled one and those with a count of 0 or null start nothing
            assertConsumerThreads(3);
            // "bean hello" arriving shows that the exception on "fail" did not stop the rest of
            // the batch; nothing is expected for "fail" itself.
            assertReceived("bean hello", "bean plain hello", "subscribed hello");
        }
        // Closing the context must stop every consumer-pool thread.
        assertConsumerThreads(0);
        try (Admin admin = Admin.create(Map.<String, Object>of("bootstrap.servers", KAFKA))) {
            String group = topic + "-bean";
            // An empty member list for the bean handler's group shows that its consumer left the
            // group when the context closed.
            assertThat(admin.describeConsumerGroups(List.of(group)).all().get().get(group).members()).isEmpty();
        }
    }
}
