/*
 * Turns a KafkaEvent into a Spring message and sends it through KafkaTemplate. The payload becomes
 * the record value, and the KafkaHeaders.TOPIC header picks the destination topic. The remaining
 * event fields, plus a send-time timestamp, travel as string audit-* headers, and the send outcome
 * is only logged.
 */
package mz.co.quankee.framework.common.kafka.impl;

import java.time.LocalDateTime;
import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import mz.co.quankee.framework.common.domain.kafka.event.KafkaEvent;
import mz.co.quankee.framework.common.kafka.KafkaEventProducer;

import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.kafka.support.KafkaHeaders;
import org.springframework.messaging.support.MessageBuilder;
import org.springframework.stereotype.Component;

/**
 * An implementation of the {@link KafkaEventProducer} interface
 */
@Component
@Slf4j
public class KafkaEventProducerImpl implements KafkaEventProducer {

  private final KafkaTemplate<String, Object> kafkaTemplate;

  public KafkaEventProducerImpl(KafkaTemplate<String, Object> kafkaTemplate) {
    this.kafkaTemplate = kafkaTemplate;
  }

  @Override
  public CompletableFuture<?> sendMessage(KafkaEvent<?> event) {
    log.info("Event Payload {}", event.payload());

    var message =
        MessageBuilder.withPayload(event.payload())
                .setHeader(KafkaHeaders.TOPIC,event.topic())
            .setHeader("audit-event",event.eventName())
            .setHeader("audit-author",event.author())
            .setHeader("audit-module",event.module())
            .setHeader("audit-entity-id",String.valueOf(event.entityId()))
            .setHeader("audit-timestamp",String.valueOf(LocalDateTime.now()))
            .build();
    // whenComplete returns a future that completes with the same result or exception, so callers
    // still see send failures; the callback only logs them.
    return kafkaTemplate.send(message)
            .whenComplete((result,ex) -> {
              if(ex == null) {
                log.info(
                        "Sent message=[{}] with offset=[{}]",
                        event.payload(),
                        result.getRecordMetadata().offset());
              }else {
                log.error(
                        "Unable to send message=[{}] due to : {}",
                        event.payload(),
                        ex.getMessage());
              }

            });
  }
}
