/*
 * Registers a KtProducer and a KafkaConsumerContext, each built from KtKafkaProperties. There are
 * two ways to build each one. When kafka-config.brokers is set, the config-driven methods take the
 * properties bound by @EnableConfigurationProperties. Otherwise the bean-driven methods apply, and
 * only if a KtKafkaProperties bean exists and no bean of the method's return type is registered.
 */
package com.belvodor.config;

import com.belvodor.factory.KtMessageFactory;
import com.belvodor.register.KafkaConsumerContext;
import com.belvodor.service.KtProducer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
@EnableConfigurationProperties({KtKafkaProperties.class, ConsumerConfig.class})
public class KtMessageAutoConfiguration {

    private static final Logger log = LoggerFactory.getLogger(KtMessageAutoConfiguration.class);

    @Primary
    @Bean
    @ConditionalOnProperty(prefix = KtKafkaProperties.KAFKA_CONFIG_PREFIX, name = KtKafkaProperties.KAFKA_CONFIG)
    public KtProducer configProducer(@Qualifier(value = KtKafkaProperties.KAFKA_CONFIG_PREFIX + "-" +
            "com.belvodor.config.KtKafkaProperties") KtKafkaProperties properties){
        log.info("实例化configProducer[{}]", properties);
        return KtMessageFactory.getKtProducer(properties);
    }

    // Both producer methods are @Primary, so whichever one registers wins injection by type over
    // any other KtProducer.
    @Primary
    @Bean
    @ConditionalOnBean(KtKafkaProperties.class)
    @ConditionalOnMissingBean
    public KtProducer beanProducer(KtKafkaProperties properties){
        log.info("实例化beanProducer[{}]", properties);
        return KtMessageFactory.getKtProducer(properties);
    }

    @Bean
    @ConditionalOnProperty(prefix = KtKafkaProperties.KAFKA_CONFIG_PREFIX, name = KtKafkaProperties.KAFKA_CONFIG)
    public KafkaConsumerContext configConsumer(ApplicationContext applicationContext,
                                                               @Qualifier(value = KtKafkaProperties.KAFKA_CONFIG_PREFIX + "-" +
            "com.belvodor.config.KtKafkaProperties") KtKafkaProperties properties){
        log.info("实例化configConsumer[{}]", properties);
        // The consumer context receives the whole application context along with the properties.
        return new KafkaConsumerContext(applicationContext, properties);
    }

    @Bean
    @ConditionalOnBean(KtKafkaProperties.class)
    @ConditionalOnMissingBean
    public KafkaConsumerContext beanConsumer(ApplicationContext applicationContext, KtKafkaProperties properties){
        log.info("实例化beanConsumer[{}]", properties);
        return new KafkaConsumerContext(applicationContext, properties);
    }
}
