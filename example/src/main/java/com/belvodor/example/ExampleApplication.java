/*
 * Starts a Spring Boot application that, once the context is up, publishes every non-option
 * command-line argument through the starter's producer to the first topic of the first configured
 * consumer, so the example's own consumer gets them back.
 */
package com.belvodor.example;

import com.belvodor.service.KtProducer;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.ApplicationRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    /**
     * Sends each command-line word to the consumer's topic.
     */
    @Bean
    public ApplicationRunner sender(KtProducer producer,
                                    @Value("${consumer-config.consumers[0].consumer-topics[0]}") String topic) {
        return args -> {
            for (String word : args.getNonOptionArgs()) {
                // Each word is sent as both key and value.
                producer.sendMessageSync(topic, word, word);
            }
        };
    }
}
