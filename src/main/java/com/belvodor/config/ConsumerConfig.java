/*
 * Binds the "consumer-config" properties into a list of consumer entries and checks them with Bean
 * Validation when bound. Each entry gives a group id, topics, an offset reset policy, a consumer
 * count, and either a handler class or a processor instance.
 */
package com.belvodor.config;

import com.belvodor.service.KtConsumer;

import java.util.List;

import javax.validation.Valid;
import javax.validation.constraints.Max;
import javax.validation.constraints.Min;
import javax.validation.constraints.NotEmpty;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.NestedConfigurationProperty;
import org.springframework.validation.annotation.Validated;

@Data
@Validated
@ConfigurationProperties(prefix = ConsumerConfig.CONSUMER_CONFIG)
public class ConsumerConfig {

    public static final String CONSUMER_CONFIG = "consumer-config";

    @NestedConfigurationProperty
    public List<? extends ConsumerProperty> consumers;

    @Data
    @Valid
    public static class ConsumerProperty {

        /**
         * Defaults to true, so an entry that omits this flag is enabled.
         */
        private Boolean enable = true;

        @NotEmpty(message = "groupId 不能为空")
        private String groupId;

        private String offsetReset = "latest";

        @NotEmpty(message = "topic 不能为空")
        private List<String> consumerTopics;

        @Max(value = 8, message = "消费者数量最多16个")
        @Min(value = 1, message = "消费者数据最少为1")
        private Integer consumerCount;

        private Class<? extends KtConsumer> handler;

        private KtConsumer processor;

    }
}
