package mz.co.quankee.framework.common.domain.kafka.event;

import java.util.UUID;

/**
 * KafkaEvent holds a payload with the topic and audit data it is sent with
 *
 * @param <T> type of the payload
 */
public record KafkaEvent<T>(
    String topic, String eventName, String author, String module, UUID entityId, T payload) {}
