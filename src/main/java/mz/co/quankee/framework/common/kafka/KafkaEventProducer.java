package mz.co.quankee.framework.common.kafka;

import java.util.concurrent.CompletableFuture;

import mz.co.quankee.framework.common.domain.kafka.event.KafkaEvent;

/**
 * KafkaEventProducer interface defines the contract to send Kafka message
 */
public interface KafkaEventProducer {

  /**
   * Sends a message to a Kafka topic
   *
   * @param kafkaEvent of generic type containing payload and headers
   */
  CompletableFuture<?> sendMessage(KafkaEvent<?> kafkaEvent);
}
