/*
 * Runs the starter against a Pulsar broker, chosen by server type 2 in Spring properties and "4"
 * when a producer is built directly, with token, tenant and namespace passed as extra settings. It
 * checks delivery to a configured processor and thread shutdown on close. It checks that a failed
 * send of an oversized message is reported through both the callback and the log. It also checks
 * that a missing token blocks both startup and the factory.
 */
package com.belvodor;

import com.belvodor.TestApp.ProcessorConfig;
import com.belvodor.factory.KtMessageFactory;
import com.belvodor.service.KtProducer;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.springframework.boot.test.system.CapturedOutput;
import org.springframework.boot.test.system.OutputCaptureExtension;
import org.springframework.context.ConfigurableApplicationContext;

import static com.belvodor.TestApp.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class PulsarTest {

    /**
     * The same three values reach the context test through kafka-config.extra-cfg properties.
     */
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
    @ExtendWith(OutputCaptureExtension.class)
    void reportsAFailedSend(CapturedOutput output) throws Exception {
        String topic = fresh("pulsar");
        // 6 << 20 is 6,291,456 characters, larger than the message size the broker accepts by
        // default, so the send fails.
        String tooLarge = "x".repeat(6 << 20);
        KtProducer producer = KtMessageFactory.getKtProducer(properties("4", PULSAR, EXTRA_CFG, null));
        CompletableFuture<Boolean> callback = new CompletableFuture<>();
        producer.sendMessage(topic, "1", tooLarge, (id, sent) -> callback.complete(sent));
        assertThat(callback.get(30, SECONDS)).isFalse();
        // Without a callback the failure only shows in the log, so the loop polls captured output
        // for up to 100 × 100 ms until the line for key 2 appears.
        producer.sendMessage(topic, "2", tooLarge);
        for (int i = 0; i < 100 && !output.getOut().contains(topic + " with key: 2"); i++) {
            Thread.sleep(100);
        }
        assertThat(output.getOut()).contains("Error when sending message to topic " + topic + " with key: 2");
    }

    @Test
    void requiresAToken() {
        assertThatThrownBy(() -> run(new String[]{"topic=" + fresh("pulsar"), "kafka-config.server-type=2",
                "kafka-config.brokers=" + PULSAR}, ProcessorConfig.class).close())
                .hasStackTraceContaining("token required");
        // With no token in the extra settings the factory returns null instead of a producer.
        assertThat(KtMessageFactory.getKtProducer(properties("4", PULSAR, Map.of("tenant", "public"), null))).isNull();
    }
}
