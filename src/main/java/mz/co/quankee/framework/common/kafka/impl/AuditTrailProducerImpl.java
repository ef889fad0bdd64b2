/*
 * Publishes an audit record for a changed object to the configured audit topic. produceAuditTrail
 * resolves the author from the current request's JWT and serializes the object to JSON with the
 * injected ObjectMapper. It wraps both, together with the topic, event name, application name and
 * entity id, in a KafkaEvent. It then hands that event to KafkaEventProducer and returns that
 * producer's future unchanged.
 */
package mz.co.quankee.framework.common.kafka.impl;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import jakarta.servlet.http.HttpServletRequest;

import java.util.concurrent.CompletableFuture;

import lombok.extern.slf4j.Slf4j;

import mz.co.quankee.framework.common.base.util.UUIDUtil;
import mz.co.quankee.framework.common.domain.kafka.event.KafkaEvent;
import mz.co.quankee.framework.common.kafka.AuditTrailProducer;
import mz.co.quankee.framework.common.kafka.KafkaEventProducer;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.stereotype.Component;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * An implementation of the {@link AuditTrailProducer} interface
 */
@Component
@Slf4j
public class AuditTrailProducerImpl implements AuditTrailProducer {

  /**
   * Sent as the module of every audit event built here.
   */
  @Value("${spring.application.name}")
  private String applicationName;

  /**
   * Every audit event from this class is addressed to this topic.
   */
  @Value("${quankee.kafka.topic.audit.trail.receive}")
  private String auditTrailTopic;

  private final ObjectMapper mapper;
  private final KafkaEventProducer kafkaEventProducer;

  public AuditTrailProducerImpl(ObjectMapper mapper, KafkaEventProducer kafkaEventProducer) {
    this.mapper = mapper;
    this.kafkaEventProducer = kafkaEventProducer;
  }

  @Override
  public CompletableFuture<?> produceAuditTrail(String event, Object changedObject)
      throws JsonProcessingException {
    var author = getUsername();
    // Serialization can throw JsonProcessingException, which reaches the caller before anything is
    // sent; the author lookup above never throws.
    var kafkaEvent =
        new KafkaEvent<>(auditTrailTopic, event, author, applicationName, UUIDUtil.getId(changedObject), mapper.writeValueAsString(changedObject));
    log.info("Sending audit trail {} ", kafkaEvent);
    return kafkaEventProducer.sendMessage(kafkaEvent);
  }

  private String getUsername() {

    // audit-author: falls back to "anonymous" when there is no web request or no JWT,
    // so that auditing never aborts the audited operation.
    try {
      // A principal that is not a JwtAuthenticationToken makes the cast fail with
      // ClassCastException, which the catch below also turns into the anonymous fallback.
      JwtAuthenticationToken token = getAccessTokenJwt();
      if (token != null && token.getPrincipal() != null) {
        // Jwt.getClaim returns null when the claim is absent, so the author can be null even with
        // a valid token.
        return ((Jwt) token.getPrincipal()).getClaim("preferred_username");
      }
    } catch (Exception e) { // NOSONAR - RequestContextHolder.currentRequestAttributes() throws
      // IllegalStateException outside a servlet request
      log.warn("No web request / JWT available for audit trail: {}", e.getMessage());
    }
    return "anonymous";
  }

  /**
   * Needs a request bound to the current thread; otherwise currentRequestAttributes throws
   * IllegalStateException, which getUsername handles.
   */
  private JwtAuthenticationToken getAccessTokenJwt() {
    ServletRequestAttributes servletRequestAttributes =
        (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
    HttpServletRequest request = servletRequestAttributes.getRequest();
    return (JwtAuthenticationToken) request.getUserPrincipal();
  }
}
