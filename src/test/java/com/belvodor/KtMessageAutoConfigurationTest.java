package com.belvodor;

import com.belvodor.config.KtKafkaProperties;
import com.belvodor.config.KtMessageAutoConfiguration;
import com.belvodor.register.KafkaConsumerContext;
import com.belvodor.service.KtProducer;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.context.runner.ApplicationContextRunner;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Primary;

import static com.belvodor.TestApp.KAFKA;
import static com.belvodor.TestApp.run;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class KtMessageAutoConfigurationTest {

    private final ApplicationContextRunner runner = new ApplicationContextRunner()
            .withConfiguration(AutoConfigurations.of(KtMessageAutoConfiguration.class));

    @Test
    void makesTheBeansFromTheBrokersPropertyOrTheApplicationsProperties() {
        runner.withPropertyValues("kafka-config.brokers=" + KAFKA).run(context -> assertThat(context)
                .hasSingleBean(KtProducer.class).hasSingleBean(KafkaConsumerContext.class));
        runner.run(context -> assertThat(context)
                .doesNotHaveBean(KtProducer.class).doesNotHaveBean(KafkaConsumerContext.class));
        runner.withUserConfiguration(ApplicationProperties.class).run(context -> assertThat(context)
                .hasBean("beanProducer").hasBean("beanConsumer"));
    }

    @ParameterizedTest
    @CsvSource({"group-id,'',groupId 不能为空", "consumer-topics,,topic 不能为空",
            "consumer-count,9,消费者数量最多16个", "consumer-count,0,消费者数据最少为1"})
    void rejectsAnInvalidConsumer(String key, String value, String message) {
        Map<String, String> properties = new LinkedHashMap<>(Map.of("group-id", "group", "consumer-topics", "topic",
                "consumer-count", "1"));
        properties.remove(key);
        if (value != null) {
            properties.put(key, value);
        }
        String[] values = properties.entrySet().stream()
                .map(entry -> "consumer-config.consumers[0]." + entry.getKey() + "=" + entry.getValue())
                .toArray(String[]::new);
        assertThatThrownBy(() -> run(values).close()).hasStackTraceContaining(message);
    }

    static class ApplicationProperties {
        @Primary
        @Bean
        KtKafkaProperties applicationKafkaProperties() {
            return TestApp.properties("0", KAFKA, null, null);
        }
    }
}
