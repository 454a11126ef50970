/*
 * Runs a blocking Kafka poll loop on whatever thread executes run(), handing each String record to
 * the supplied callback. The KafkaConsumer is built in the constructor, either from caller
 * properties or from a ConsumerProperty plus a broker list. Subscription happens only in run(), so
 * an instance stays idle until it is started. Offsets are auto-committed, so a record counts as
 * consumed whether or not the callback succeeded. Interrupt the running thread to stop it; that is
 * the only path that closes the consumer.
 */
package com.belvodor.service.kafka;

import com.belvodor.config.ConsumerConfig;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.InterruptException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaConsumerServiceImpl implements Runnable {
    private final static Logger log = LoggerFactory.getLogger(KafkaConsumerServiceImpl.class);

    private final List<String> topics;
    private final KafkaConsumer<String, String> kafkaConsumer;
    private final Consumer<ConsumerRecord<String, String>> consumer;

    /**
     * Caller-supplied properties must set String deserializers for key and value, or constructing
     * the KafkaConsumer fails.
     */
    public KafkaConsumerServiceImpl(Properties properties, List<String> topics, Consumer<ConsumerRecord<String, String>> consumer) {
        this.topics = topics;
        this.kafkaConsumer = new KafkaConsumer<>(properties);
        this.consumer = consumer;
        log.info("{} 消费者初始化成功", topics);
    }

    public KafkaConsumerServiceImpl(ConsumerConfig.ConsumerProperty config, String brokers, Consumer<ConsumerRecord<String, String>> consumer) {
        this.topics = config.getConsumerTopics();
        this.kafkaConsumer = new KafkaConsumer<>(this.consumerProperties(config, brokers));
        this.consumer = consumer;
        log.info("{} 消费者初始化成功", topics);
    }

    private Properties consumerProperties(ConsumerConfig.ConsumerProperty config, String brokers) {
        Properties pro = new Properties();
        // 连接集群的服务器地址
        pro.put("bootstrap.servers", brokers);
        // 消费者所属的组
        pro.put("group.id", config.getGroupId());
        // 是否自动确认 offset
        pro.put("enable.auto.commit", "true");
        // At most 10 records come back per poll, and up to 21600000 ms (6 hours) may pass between
        // polls before the group drops this consumer, so a batch of 10 handler calls may take up
        // to 6 hours in total.
        pro.put("max.poll.records", 10);
        pro.put("max.poll.interval.ms", 21600000);
        // 无已提交 offset 时的重置策略
        pro.put("auto.offset.reset", config.getOffsetReset());
        // 104857600 bytes is 100 MiB per fetch response.
        pro.put("fetch.max.bytes", 104857600);
        // 数据的反序列化器
        pro.put("key.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        pro.put("value.deserializer", "org.apache.kafka.common.serialization.StringDeserializer");
        return pro;
    }

    @Override
    public void run() {
        // Subscribing here rather than in the constructor keeps every consumer call on the running
        // thread, since a KafkaConsumer must not be shared across threads.
        this.kafkaConsumer.subscribe(this.topics);
        // 消息处理
        while (true) {
            try {
                // Waits at most 100 ms; an empty batch just loops again, and this call is where an
                // interrupt surfaces as InterruptException.
                ConsumerRecords<String, String> consumerRecords = this.kafkaConsumer.poll(100);
                // Records arrive grouped by partition, in offset order within each one.
                for (TopicPartition p : consumerRecords.partitions()) {
                    List<ConsumerRecord<String, String>> partitionRecord = consumerRecords.records(p);
                    // 按分区处理消息
                    for (ConsumerRecord<String, String> record : partitionRecord) {
                        // Taken before the info log, so the debug duration includes logging; whole
                        // seconds are truncated, so a quick record shows 0.
                        LocalDateTime now = LocalDateTime.now();
                        log.info("kafka消费value ---> topic[{}],partition[{}],offset[{}],key[{}],value[{}]"
                                , record.topic(), record.partition(), record.offset(), record.key(), record.value());

                        // A throwing handler is logged for its own record only, and the rest of
                        // this batch is still handled before auto-commit commits its offsets.
                        try {
                            consumer.accept(record);
                        } catch (Exception e) {
                            log.error("{} 线程消费者消费数据异常!", topics, e);
                            continue;
                        }
                        if (log.isDebugEnabled()) {
                            log.debug("处理消息完成 ---> topic[{}],partition[{}],offset[{}],key[{}],耗时[{}]s"
                                    , record.topic(), record.partition(), record.offset(), record.key(), now.until(LocalDateTime.now(), ChronoUnit.SECONDS));
                        }
                    }
                }
            } catch (InterruptException e) {
                // Kafka's InterruptException, which wraps thread interruption, is the only way out
                // of the loop. It sets the interrupt flag again: clearing it lets close() leave the
                // group and release the consumer's sockets.
                log.info("消费者停止: topics:{}.", topics);
                Thread.interrupted();
                this.kafkaConsumer.close();
                break;
            } catch (Exception e) {
                // Any other failure, such as a poll error, is logged and the loop polls again at
                // once.
                log.error("{} 线程消费者消费数据异常!", topics, e);
            }
        }
    }
}
