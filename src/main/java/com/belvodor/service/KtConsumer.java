/*
 * Contract for a string message handler, with optional consumer properties that default to null.
 */
package com.belvodor.service;

import com.belvodor.config.ConsumerConfig;

import java.util.List;

public interface KtConsumer {

    default List<? extends ConsumerConfig.ConsumerProperty> subscrible() {
        return null;
    }

    void onMessage(String message);

}
