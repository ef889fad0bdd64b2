package mz.co.quankee.framework.common.kafka;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.util.concurrent.CompletableFuture;

/**
 * AuditTrailProducer interface defines the contract to send Kafka message
 */
public interface AuditTrailProducer {
  /**
   * Sends a message to a Kafka topic
   *
   * @param eventName name of the audited event
   * @param object the changed object, serialized as the payload
   * @return the result of the completed send operation
   * @throws JsonProcessingException if conversion while serializing fails
   */
  CompletableFuture<?> produceAuditTrail(String eventName, Object object)
      throws JsonProcessingException;
}
