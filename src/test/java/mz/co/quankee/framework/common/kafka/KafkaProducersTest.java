/*
 * Checks both producers end to end against an embedded broker. Each test sends a record, waits on
 * the returned future, then reads that exact record back with consume. It asserts the record's
 * value and its audit headers. The broker caps messages at 10000 bytes so that a refused send can
 * be provoked. The audit topic and module come from the context properties. The author comes from
 * a JWT bound to the current thread, or is anonymous when none is bound.
 */
package mz.co.quankee.framework.common.kafka;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;

import mz.co.quankee.framework.common.domain.kafka.event.KafkaEvent;
import mz.co.quankee.framework.common.example.AuditTrailExample;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.RecordTooLargeException;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.kafka.support.SendResult;
import org.springframework.kafka.test.EmbeddedKafkaBroker;
import org.springframework.kafka.test.context.EmbeddedKafka;
import org.springframework.kafka.test.utils.KafkaTestUtils;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.security.oauth2.jwt.Jwt;
import org.springframework.security.oauth2.server.resource.authentication.JwtAuthenticationToken;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

/**
 * Tests both jobs through a host's Spring context against an in-process Kafka broker
 */
@SpringBootTest(classes = AuditTrailExample.class, properties = {
    "spring.kafka.bootstrap-servers=${spring.embedded.kafka.brokers}",
    "spring.application.name=customer-service",
    "quankee.kafka.topic.audit.trail.receive=audit-trail"})
@EmbeddedKafka(partitions = 1, topics = {"events", "audit-trail"},
    brokerProperties = "message.max.bytes=10000")
class KafkaProducersTest {

  @Autowired private KafkaEventProducer kafkaEventProducer;
  @Autowired private AuditTrailProducer auditTrailProducer;
  @Autowired private ObjectMapper mapper;
  @Autowired private EmbeddedKafkaBroker broker;

  // The id sits on the superclass, so the expected audit-entity-id must be found through
  // inheritance; public fields let Jackson serialize both id and name.
  static class Entity {
    public UUID id = UUID.randomUUID();
  }

  static class Customer extends Entity {
    public String name = "Ana";
  }

  @Test
  void sendMessageDeliversPayloadWithAuditHeaders() throws Exception {
    var id = UUID.randomUUID();
    var record = consume(kafkaEventProducer.sendMessage(
        new KafkaEvent<>("events", "CUSTOMER_CREATED", "ana", "crm", id, "{\"name\":\"Ana\"}")));

    assertEquals("events", record.topic());
    assertEquals("{\"name\":\"Ana\"}", record.value());
    assertEquals("CUSTOMER_CREATED", header(record, "audit-event"));
    assertEquals("ana", header(record, "audit-author"));
    assertEquals("crm", header(record, "audit-module"));
    assertEquals(id.toString(), header(record, "audit-entity-id"));
    // Passes only if the timestamp header is an ISO local date-time; otherwise parse throws and
    // the test fails.
    LocalDateTime.parse(header(record, "audit-timestamp"));
  }

  @Test
  void sendMessageFailsTheFutureWhenTheBrokerRefuses() {
    // 20000 characters exceed the broker's 10000-byte limit, so the send is refused; entityId may
    // be null here.
    var tooLarge = new KafkaEvent<>("events", "E", "ana", "crm", null, "x".repeat(20_000));
    var error = assertThrows(ExecutionException.class,
        () -> kafkaEventProducer.sendMessage(tooLarge).get());
    // The broker's RecordTooLargeException is expected one level below the ExecutionException's
    // direct cause.
    assertInstanceOf(RecordTooLargeException.class, error.getCause().getCause());
  }

  @Test
  void produceAuditTrailTakesTheAuthorFromTheRequestJwt() throws Exception {
    // preferred_username is the claim the test expects to become audit-author.
    var jwt = Jwt.withTokenValue("token").header("alg", "none")
        .claim("preferred_username", "ana").build();
    var request = new MockHttpServletRequest();
    request.setUserPrincipal(new JwtAuthenticationToken(jwt));
    // Binds the request to the current thread only. The reset in finally keeps later tests outside
    // a request, which the anonymous test relies on.
    RequestContextHolder.setRequestAttributes(new ServletRequestAttributes(request));
    var customer = new Customer();
    try {
      var record = consume(auditTrailProducer.produceAuditTrail("CUSTOMER_CREATED", customer));

      assertEquals("audit-trail", record.topic());
      assertEquals("ana", header(record, "audit-author"));
      assertEquals("customer-service", header(record, "audit-module"));
      assertEquals(customer.id.toString(), header(record, "audit-entity-id"));
      // The payload is expected to equal the context's own ObjectMapper output for the same
      // object.
      assertEquals(mapper.writeValueAsString(customer), record.value());
    } finally {
      RequestContextHolder.resetRequestAttributes();
    }
  }

  @Test
  void produceAuditTrailOutsideARequestIsAnonymousAndSendsNothingUnserializable()
      throws Exception {
    var first = consume(auditTrailProducer.produceAuditTrail("CUSTOMER_CREATED", new Customer()));
    assertEquals("anonymous", header(first, "audit-author"));

    // An Object with no properties is expected to fail serialization, thrown directly rather than
    // through the future.
    assertThrows(JsonProcessingException.class,
        () -> auditTrailProducer.produceAuditTrail("CUSTOMER_CREATED", new Object()));
    var next = consume(auditTrailProducer.produceAuditTrail("CUSTOMER_CREATED", new Customer()));
    // The offsets are consecutive, e.g. 5 then 6, only if the failed call wrote nothing to the
    // audit topic.
    assertEquals(first.offset() + 1, next.offset());
  }

  // Reads back the sent record by seeking a fresh, unsubscribed consumer to the acknowledged
  // offset, so the first record polled is the one sent. If nothing arrives within 10 seconds,
  // get(0) throws.
  private ConsumerRecord<Integer, String> consume(CompletableFuture<?> sent) throws Exception {
    var metadata = ((SendResult<?, ?>) sent.get()).getRecordMetadata();
    var partition = new TopicPartition(metadata.topic(), metadata.partition());
    try (var consumer = new KafkaConsumer<Integer, String>(
        KafkaTestUtils.consumerProps("test", "false", broker))) {
      consumer.assign(List.of(partition));
      consumer.seek(partition, metadata.offset());
      return consumer.poll(Duration.ofSeconds(10)).records(partition).get(0);
    }
  }

  private static String header(ConsumerRecord<?, ?> record, String name) {
    // lastHeader returns null when the header is absent, which surfaces here as a
    // NullPointerException.
    return new String(record.headers().lastHeader(name).value(), StandardCharsets.UTF_8);
  }
}
