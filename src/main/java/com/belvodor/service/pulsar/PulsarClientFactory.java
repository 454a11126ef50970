package com.belvodor.service.pulsar;

import com.belvodor.config.KtKafkaProperties;

import java.util.Map;

import org.apache.pulsar.client.api.AuthenticationFactory;
import org.apache.pulsar.client.api.PulsarClient;
import org.apache.pulsar.client.api.PulsarClientException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PulsarClientFactory {
    private final static Logger log = LoggerFactory.getLogger(PulsarClientFactory.class);

    public static PulsarClient getPulsarClient(KtKafkaProperties properties) {
        Map<String, Object> extraCfg = properties.getExtraCfg();
        // A missing extraCfg or token entry fails fast, before any connection work.
        if (null == extraCfg || null == extraCfg.get("token")) {
            throw new RuntimeException("token required");
        }
        String token = String.valueOf(extraCfg.get("token"));
        try {
            return PulsarClient.builder()
                    .serviceUrl("pulsar://" + properties.getBrokers())
                    .authentication(AuthenticationFactory.token(token))
                    .build();
        } catch (PulsarClientException e) {
            // The checked build failure is rethrown unchecked, so callers need no throws clause.
            throw new RuntimeException(e);
        }
    }
}
