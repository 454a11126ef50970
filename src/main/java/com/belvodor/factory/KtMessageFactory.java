/*
 * Builds and caches message producers, keyed by a SHA-256 hex digest of the properties' string
 * form, so repeated calls with equal-looking settings reuse one producer. getKtProducer hashes the
 * properties and checks the shared static map. On a miss it locks that map and builds either a
 * Pulsar-backed producer (server type "4") or a Kafka-backed one, then stores it. The Kafka
 * builder prefers a JSON producer config and falls back to fixed defaults when the JSON is blank
 * or fails to parse.
 */
package com.belvodor.factory;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.belvodor.config.ConsumerConfig;
import com.belvodor.config.KtKafkaProperties;
import com.belvodor.service.KtProducer;
import com.belvodor.service.kafka.KafkaProduceServiceImpl;
import com.belvodor.service.pulsar.PulsarClientFactory;
import com.belvodor.service.pulsar.PulsarProduceServiceImpl;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.pulsar.client.api.PulsarClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.StringUtils;

/**
 * 获取kafka生产者
 **/
public class KtMessageFactory {

    private final static Logger log = LoggerFactory.getLogger(KtMessageFactory.class);

    // 保存kafka生产者
    private final static Map<String, KtProducer> PRODUCER_MAP = new HashMap<>();

    public static KtProducer getKtProducer(KtKafkaProperties properties) {
        String clientId = sha256(properties.toString());
        // Lock-free fast path; the check is repeated inside the synchronized block so two threads
        // that both miss here still build only one producer per key.
        if (PRODUCER_MAP.containsKey(clientId)) {
            return PRODUCER_MAP.get(clientId);
        }
        synchronized (PRODUCER_MAP) {
            if (PRODUCER_MAP.containsKey(clientId)) {
                return PRODUCER_MAP.get(clientId);
            }
            KtProducer producer;
            // Only the exact string "4" selects Pulsar; null or any other value falls through to
            // Kafka.
            if ("4".equals(properties.getServerType())) {
                // 创建pulsar生产者
                producer = buildPulsarProducer(properties);
            } else {
                // 创建kafka生产者
                producer = buildKafkaProducer(properties);
            }
            PRODUCER_MAP.put(clientId, producer);
            return producer;
        }
    }

    /**
     * 已废弃，不执行任何操作
     */
    @Deprecated
    public static void addMessageListener(KtKafkaProperties properties, ConsumerConfig consumerConfig) {
    }

    private static KtProducer buildKafkaProducer(KtKafkaProperties properties) {
        // 尝试从json配置获取生产者配置
        String producerConfig = properties.getProducerCfgJson();
        if (StringUtils.hasText(producerConfig)) {
            ObjectMapper objectMapper = new ObjectMapper();
            try {
                // The parsed map goes to the Kafka producer as it is, so it must carry the
                // serializers itself; the defaults further down are not merged into it.
                Map<String, Object> kafkaConfig = objectMapper.readValue(producerConfig, new TypeReference<Map<String, Object>>(){});
                // Set after parsing so the configured brokers always replace any bootstrap.servers
                // given in the JSON.
                kafkaConfig.put("bootstrap.servers", properties.getBrokers());
                return new KafkaProduceServiceImpl(new KafkaProducer<>(kafkaConfig));
            } catch (JsonProcessingException e) {
                // A parse failure is only printed; control then falls through to the default
                // settings below.
                e.printStackTrace();
            }
        }
        Properties pro = new Properties();
        // 回到kafka集群的模式，0代表不会有回应。1代表kafka集群的leader会写入信息到内存即给出回应，但并不是写入磁盘中，如果leader一下子出现故障，生产者会丢失信息。-1代表带有至少有一个备份的分区的leader会给出回应
        pro.put("bootstrap.servers", properties.getBrokers());
        pro.put("acks", "1");
        // 失败时重试次数
        pro.put("retries", 3);
        // 重试之间的时间间隔 默认即为 100
        pro.put("retry.backoff.ms", 100);
        // 元数据更新周期
        pro.put("metadata.max.age.ms", 180000);
        // 空闲主题元数据的保留时间
        pro.put("metadata.max.idle.ms", 120000);
        // 一条消息从 send() 到 callback() 的总时长上限
        pro.put("delivery.timeout.ms", 90000);
        // 用于控制 send()、partitionFor()、close()、transactional send() 以及 transactional 方法的阻塞时间上限
        pro.put("max.block.ms", 120000);
        // 消息在缓冲区的等候时间
        pro.put("linger.ms", 50);

        pro.put("key.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        pro.put("value.serializer", "org.apache.kafka.common.serialization.StringSerializer");
        return new KafkaProduceServiceImpl(new KafkaProducer<>(pro));
    }

    private static KtProducer buildPulsarProducer(KtKafkaProperties properties) {
        try {
            // Any failure while getting the client or building the producer is logged and yields
            // null instead of an exception.
            PulsarClient pulsarClient = PulsarClientFactory.getPulsarClient(properties);
            return new PulsarProduceServiceImpl(pulsarClient, properties);
        } catch (Exception e) {
            log.error("buildPulsarProducer 异常", e);
            return null;
        }
    }

    /**
     * Turns the input into 64 lowercase hex characters, two per digest byte; for example a byte of
     * -1 becomes 255 after the mask and is written as "ff". If SHA-256 is unavailable, the raw
     * input string itself becomes the map key.
     */
    private static String sha256(String input) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(input.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            String signature = sb.toString();
            log.debug("获取Kafka客户端：SHA-256 Signature:[{}], properties:[{}]", signature, input);
            return signature;
        } catch (NoSuchAlgorithmException e) {
            log.info("获取Kafka客户端签名异常：{}", input);
            e.printStackTrace();
            return input;
        }
    }
}
