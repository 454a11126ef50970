package com.belvodor;

import com.belvodor.TestApp.ProcessorConfig;
import com.belvodor.factory.KtMessageFactory;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.context.ConfigurableApplicationContext;

import static com.belvodor.TestApp.*;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class PulsarTest {

    private static final Map<String, Object> EXTRA_CFG = Map.of("token", "any", "tenant", "public", "namespace", "default");

    @Test
    void aConsumerReceivesWhatAProducerSendsAndStopsOnClose() throws Exception {
        String topic = fresh("pulsar");
        try (ConfigurableApplicationContext context = run(new String[]{"topic=" + topic,
                "kafka-config.server-type=2", "kafka-config.brokers=" + PULSAR, "kafka-config.extra-cfg.token=any",
                "kafka-config.extra-cfg.tenant=public", "kafka-config.extra-cfg.namespace=default"}, ProcessorConfig.class)) {
            assertThat(KtMessageFactory.getKtProducer(properties("4", PULSAR, EXTRA_CFG, null))
                    .sendMessageSync(topic, "1", "hello")).isTrue();
            assertReceived("processor hello");
        }
        assertConsumerThreads(0);
    }

    @Test
    void requiresAToken() {
        assertThatThrownBy(() -> run(new String[]{"topic=" + fresh("pulsar"), "kafka-config.server-type=2",
                "kafka-config.brokers=" + PULSAR}, ProcessorConfig.class).close())
                .hasStackTraceContaining("token required");
        assertThat(KtMessageFactory.getKtProducer(properties("4", PULSAR, Map.of("tenant", "public"), null))).isNull();
    }
}
