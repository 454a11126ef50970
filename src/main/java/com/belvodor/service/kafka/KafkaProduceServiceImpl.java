/*
 * Sends String records through a caller-supplied KafkaProducer, with the message id as the key.
 * The three asynchronous overloads return at once and report through the send callback, which logs
 * the outcome; two of them also pass the id and a success flag to the caller's BiConsumer.
 * sendMessageSync turns the same callback into a blocking call by waiting on a semaphore that the
 * callback releases. On container shutdown, destroy() flushes records still buffered.
 */
package com.belvodor.service.kafka;

import com.belvodor.service.KtProducer;

import java.util.Objects;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BiConsumer;

import javax.annotation.PreDestroy;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

public class KafkaProduceServiceImpl implements KtProducer {
    private final static Logger log = LoggerFactory.getLogger(KafkaProduceServiceImpl.class);

    private final KafkaProducer<String, String> kafkaProducer;

    public KafkaProduceServiceImpl(KafkaProducer<String, String> kafkaProducer) {
        this.kafkaProducer = kafkaProducer;
    }

    @Override
    public void sendMessage(String topicName, String id, String message) {
        // Unlike the other overloads, a null producer here is only logged and the message dropped,
        // instead of raising IllegalArgumentException.
        if (kafkaProducer == null) {
            log.info("KafkaProducer初始化异常!");
            return;
        }
        // No partition is given, so Kafka's partitioner picks one from the id key.
        ProducerRecord<String, String> record = new ProducerRecord<>(topicName, id, message);
        kafkaProducer.send(record, (metadata, exception) -> {
            // Metadata can be absent on failure, so the logged partition may be null.
            Integer partition = null == metadata ? null : metadata.partition();
            if (Objects.nonNull(exception)) {
                log.error("Error when sending message to topic {} partition {} with key: {}, with error:",
                        topicName, partition, id, exception);
            } else {
                log.info("kafka sent message to topic[{}]  partition[{}]  key[{}]", topicName, partition, id);
            }
        });
    }

    @Override
    public void sendMessage(String topicName, String id, String message, BiConsumer<String, Boolean> callBack) {
        Assert.notNull(kafkaProducer, "KafkaProducer初始化异常!");
        ProducerRecord<String, String> record = new ProducerRecord<>(topicName, id, message);
        kafkaProducer.send(record, (metadata, exception) -> {
            Integer partition = null == metadata ? null : metadata.partition();
            if (Objects.nonNull(exception)) {
                log.error("Error when sending message to topic {} partition {} with key: {}, with error:",
                        topicName, partition, id, exception);
                // The callback runs on the producer's I/O thread, so callBack should return
                // quickly; a null callBack is allowed.
                if (null != callBack) {
                    callBack.accept(id, false);
                }
            } else {
                log.info("kafka sent message to topic[{}]  partition[{}]  key[{}]", topicName, partition, id);
                if (null != callBack) {
                    callBack.accept(id, true);
                }
            }
        });
    }

    @Override
    public void sendMessage(String topicName, Integer partition, String id, String message, BiConsumer<String, Boolean> callBack) {
        Assert.notNull(kafkaProducer, "KafkaProducer初始化异常!");
        // A null partition lets the partitioner choose, as in the other overloads.
        ProducerRecord<String, String> record = new ProducerRecord<>(topicName, partition, id, message);
        kafkaProducer.send(record, (metadata, exception) -> {
            if (Objects.nonNull(exception)) {
                // Logs the requested partition, not the one reported in the metadata.
                log.error("Error when sending message to topic {} partition {} with key: {}, with error:",
                        topicName, partition, id, exception);
                if (null != callBack) {
                    callBack.accept(id, false);
                }
            } else {
                log.info("kafka sent message to topic[{}]  partition[{}]  key[{}]", topicName, partition, id);
                if (null != callBack) {
                    callBack.accept(id, true);
                }
            }
        });
    }

    @Override
    public boolean sendMessageSync(String topicName, String id, String message) throws Exception {
        Assert.notNull(kafkaProducer, "KafkaProducer初始化异常!");
        ProducerRecord<String, String> record = new ProducerRecord<>(topicName, id, message);
        // The semaphore starts with zero permits, so acquire() below blocks until the callback
        // releases one, whether the send succeeded or failed.
        Semaphore semaphore = new Semaphore(0);
        AtomicBoolean result = new AtomicBoolean(false);
        kafkaProducer.send(record, (metadata, exception) -> {
            // Success needs metadata carrying an offset and no exception; anything else leaves the
            // result false.
            if (null != metadata && metadata.hasOffset() && Objects.isNull(exception)) {
                result.set(true);
            }
            // 结果写入后再唤醒等待线程
            semaphore.release();
            Integer partition = null == metadata ? null : metadata.partition();
            if (Objects.nonNull(exception)) {
                log.error("Error when sending message to topic {} partition {} with key: {} with error:",
                        topicName, partition, id, exception);
            } else {
                log.info("kafka sent message to topic[{}]  partition[{}]  key[{}]", topicName, partition, id);
            }
        });
        // Blocks until every buffered record, including those from other callers of this producer,
        // is sent or fails, so the acquire below does not wait out the linger delay.
        kafkaProducer.flush();
        // There is no timeout; an InterruptedException here propagates and the send outcome goes
        // unobserved.
        semaphore.acquire();
        return result.get();
    }

    @PreDestroy
    public void destroy() {
        // Waits for buffered records to complete before shutdown proceeds.
        kafkaProducer.flush();
        log.info("KafkaProducer 停止!");
    }


}
