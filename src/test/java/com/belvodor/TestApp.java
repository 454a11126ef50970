/*
 * Shared helpers for the integration tests. They start a non-web Spring Boot context with
 * auto-configuration plus named sources, build property objects and consumer entries, and wait on
 * results. Handlers record what they get in the static RECEIVED queue, which assertReceived
 * drains. Consumer threads are counted by their consumer-pool- name prefix.
 */
package com.belvodor;

import com.belvodor.config.ConsumerConfig;
import com.belvodor.config.ConsumerConfig.ConsumerProperty;
import com.belvodor.config.KtKafkaProperties;
import com.belvodor.service.KtConsumer;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringBootConfiguration;
import org.springframework.boot.WebApplicationType;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;

import static org.assertj.core.api.Assertions.assertThat;

/**
 * Starts the starter in an application as its host does, with the handlers the tests name.
 */
public class TestApp {

    /**
     * Fixed local addresses; a Kafka broker and a Pulsar broker must be listening there.
     */
    public static final String KAFKA = "127.0.0.1:9092";
    public static final String PULSAR = "127.0.0.1:6650";

    static final BlockingQueue<String> RECEIVED = new LinkedBlockingQueue<>();

    @SpringBootConfiguration
    @EnableAutoConfiguration
    static class Application {
    }

    public static ConfigurableApplicationContext run(String[] properties, Class<?>... beans) {
        return new SpringApplicationBuilder(Application.class).sources(beans)
                .web(WebApplicationType.NONE).properties(properties).run();
    }

    public static String fresh(String name) {
        // The random suffix keeps topic and group names from clashing between runs.
        return name + "-" + UUID.randomUUID();
    }

    public static KtKafkaProperties properties(String serverType, String brokers, Map<String, Object> extraCfg,
                                               String producerCfgJson) {
        KtKafkaProperties properties = new KtKafkaProperties();
        properties.setServerType(serverType);
        properties.setBrokers(brokers);
        properties.setExtraCfg(extraCfg);
        properties.setProducerCfgJson(producerCfgJson);
        return properties;
    }

    public static ConsumerProperty consumer(String topic, Integer count) {
        ConsumerProperty property = new ConsumerProperty();
        // A fresh group id each time, together with earliest reset, makes each consumer read the
        // topic from its start.
        property.setGroupId(fresh(topic));
        property.setOffsetReset("earliest");
        property.setConsumerTopics(List.of(topic));
        property.setConsumerCount(count);
        return property;
    }

    public static void assertReceived(String... expected) throws InterruptedException {
        Set<String> missing = new HashSet<>(List.of(expected));
        // Polls one second at a time until every expected string is seen or 30 s pass; removing a
        // null from a timed-out poll, or an unexpected string, changes nothing.
        long end = System.currentTimeMillis() + 30000;
        while (!missing.isEmpty() && System.currentTimeMillis() < end) {
            missing.remove(RECEIVED.poll(1, TimeUnit.SECONDS));
        }
        assertThat(missing).isEmpty();
    }

    public static void assertConsumerThreads(long count) throws InterruptedException {
        // Waits up to 100 × 100 ms for the count to settle, since consumer threads start and stop
        // asynchronously.
        for (int i = 0; i < 100 && consumerThreads() != count; i++) {
            Thread.sleep(100);
        }
        assertThat(consumerThreads()).isEqualTo(count);
    }

    private static long consumerThreads() {
        return Thread.getAllStackTraces().keySet().stream()
                .filter(thread -> thread.getName().startsWith("consumer-pool-")).count();
    }

    public static class BeanHandler implements KtConsumer {
        @Override
        public void onMessage(String message) {
            if (message.equals("fail")) {
                // Throwing lets tests see how the consumer carries on after a handler fails.
                throw new IllegalStateException(message);
            }
            RECEIVED.add("bean " + message);
        }
    }

    public static class PlainHandler implements KtConsumer {
        private final BeanHandler sink;

        /**
         * Not a bean itself, so its BeanHandler argument must be supplied when it is built; its
         * output goes through that handler with a "plain" prefix.
         */
        public PlainHandler(BeanHandler sink) {
            this.sink = sink;
        }

        @Override
        public void onMessage(String message) {
            sink.onMessage("plain " + message);
        }
    }

    public static class SubscribingHandler implements KtConsumer {
        private final String topic;

        public SubscribingHandler(@Value("${topic}") String topic) {
            this.topic = topic;
        }

        @Override
        public List<ConsumerProperty> subscrible() {
            // Subscribes three entries with counts 1, 0 and null; only the first is expected to
            // start a consumer.
            return Stream.of(1, 0, null).map(count -> consumer(topic, count)).toList();
        }

        @Override
        public void onMessage(String message) {
            RECEIVED.add("subscribed " + message);
        }
    }

    public static class ProcessorConfig {
        @Bean
        public ConsumerConfig processorConfig(@Value("${topic}") String topic) {
            ConsumerProperty property = consumer(topic, 1);
            // The processor lambda takes the messages, so no KtConsumer bean is needed for this
            // consumer.
            property.setProcessor(message -> RECEIVED.add("processor " + message));
            ConsumerConfig config = new ConsumerConfig();
            config.setConsumers(List.of(property));
            return config;
        }
    }
}
