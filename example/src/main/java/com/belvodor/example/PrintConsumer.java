/*
 * Logs at info level each message the starter hands to this component, which is picked up as a
 * consumer bean.
 */
package com.belvodor.example;

import com.belvodor.service.KtConsumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Component
public class PrintConsumer implements KtConsumer {

    private static final Logger log = LoggerFactory.getLogger(PrintConsumer.class);

    @Override
    public void onMessage(String message) {
        log.info("收到消息: {}", message);
    }
}
