/*
 * Runs the audit trail producer end to end. It starts a one-partition in-process Kafka broker,
 * boots the Spring context against it, and sends one audit trail per customer name. For each
 * record it prints the topic, the audit headers, the payload and the offset. The context closes
 * through try-with-resources before the broker is destroyed in finally.
 */
package mz.co.quankee.framework.common.example;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.UUID;

import mz.co.quankee.framework.common.kafka.AuditTrailProducer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.kafka.support.SendResult;
import org.springframework.kafka.test.EmbeddedKafkaKraftBroker;

/**
 * A host application: starts an in-process Kafka broker and sends an audit trail for each name
 * given after the event name, e.g. {@code CUSTOMER_CREATED Ana Rui}
 */
@SpringBootApplication(scanBasePackages = "mz.co.quankee.framework.common")
public class AuditTrailExample {

  record Customer(UUID id, String name) {}

  public static void main(String[] args) throws Exception {
    var broker = new EmbeddedKafkaKraftBroker(1, 1, "audit-trail");
    // The broker is not Spring-managed, so it is started by hand here; getBrokersAsString below
    // needs it running.
    broker.afterPropertiesSet();
    try (var context = SpringApplication.run(AuditTrailExample.class,
        "--spring.main.web-application-type=none",
        "--spring.kafka.bootstrap-servers=" + broker.getBrokersAsString(),
        "--spring.application.name=customer-service",
        "--quankee.kafka.topic.audit.trail.receive=audit-trail")) {
      var producer = context.getBean(AuditTrailProducer.class);
      // args[0] is the event name and the rest are names. With one argument the loop does nothing;
      // with none, copyOfRange throws IllegalArgumentException because 1 > 0.
      for (String name : Arrays.copyOfRange(args, 1, args.length)) {
        // get blocks until the broker acknowledges, so the record metadata and offset are known.
        var result = (SendResult<?, ?>)
            producer.produceAuditTrail(args[0], new Customer(UUID.randomUUID(), name)).get();
        var record = result.getProducerRecord();
        System.out.println("topic: " + record.topic());
        for (var header : record.headers()) {
          if (header.key().startsWith("audit-")) {
            System.out.println(
                "  " + header.key() + ": " + new String(header.value(), StandardCharsets.UTF_8));
          }
        }
        System.out.println("  payload: " + record.value());
        System.out.println("  offset: " + result.getRecordMetadata().offset());
      }
    } finally {
      broker.destroy();
    }
  }
}
