/*
 * Checks when the auto-configuration creates the producer and consumer-context beans, and that
 * invalid consumer settings stop startup with a message. A context runner applies only the
 * auto-configuration, while the parameterized cases start a full TestApp context.
 */
package com.belvodor;

import com.belvodor.config.KtKafkaProperties;
import com.belvodor.config.KtMessageAutoConfiguration;
import com.belvodor.register.KafkaConsumerContext;
import com.belvodor.service.KtProducer;

import java.util.Arrays;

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
        // Without a brokers property and without a properties bean of the application's own,
        // neither bean is made.
        runner.run(context -> assertThat(context)
                .doesNotHaveBean(KtProducer.class).doesNotHaveBean(KafkaConsumerContext.class));
        // A KtKafkaProperties bean supplied by the application is enough, and the beans then go by
        // the names beanProducer and beanConsumer.
        runner.withUserConfiguration(ApplicationProperties.class).run(context -> assertThat(context)
                .hasBean("beanProducer").hasBean("beanConsumer"));
    }

    @ParameterizedTest
    @CsvSource(delimiter = '|', value = {
            "group-id=,consumer-topics=topic,consumer-count=1|groupId 不能为空",
            "group-id=group,consumer-count=1|topic 不能为空",
            "group-id=group,consumer-topics=topic,consumer-count=9|消费者数量最多16个",
            "group-id=group,consumer-topics=topic,consumer-count=0|消费者数据最少为1"})
    void rejectsAnInvalidConsumer(String consumer, String message) {
        // Each comma-separated entry becomes a property of the first consumer: group-id=group
        // becomes consumer-config.consumers[0].group-id=group, and "group-id=" gives an empty
        // value.
        String[] properties = Arrays.stream(consumer.split(","))
                .map(property -> "consumer-config.consumers[0]." + property).toArray(String[]::new);
        // close() runs only if startup succeeds; the stack trace is searched because the
        // validation message may be wrapped in a startup exception.
        assertThatThrownBy(() -> run(properties).close()).hasStackTraceContaining(message);
    }

    static class ApplicationProperties {
        @Primary
        @Bean
        KtKafkaProperties applicationKafkaProperties() {
            return TestApp.properties("0", KAFKA, null, null);
        }
    }
}
