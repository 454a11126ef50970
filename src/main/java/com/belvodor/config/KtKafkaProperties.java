/*
 * Holds the "kafka-config" settings: broker list, server type (default "0"), an extra config map
 * and producer config JSON.
 */
package com.belvodor.config;

import java.util.Map;

import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.boot.context.properties.ConfigurationProperties;

@NoArgsConstructor
@Data
@ConfigurationProperties(prefix = KtKafkaProperties.KAFKA_CONFIG_PREFIX)
public class KtKafkaProperties {

    public static final String KAFKA_CONFIG_PREFIX = "kafka-config";

    /**
     * Property name under the prefix whose presence switches on the config-driven beans.
     */
    public static final String KAFKA_CONFIG = "brokers";

    private String serverType = "0";

    private String brokers;

    private Map<String, Object> extraCfg;

    private String producerCfgJson;
}
