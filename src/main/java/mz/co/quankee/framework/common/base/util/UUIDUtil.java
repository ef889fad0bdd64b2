package mz.co.quankee.framework.common.base.util;

import java.lang.reflect.Field;
import java.util.UUID;

import org.springframework.util.ReflectionUtils;

/**
 * UUIDUtil reads the UUID that identifies an object
 */
public final class UUIDUtil {

  private UUIDUtil() {}

  /**
   * Gets the UUID held in the object's {@code id} field, declared on its class or a superclass
   *
   * @param object an entity, record or DTO
   * @return the id, or null when the object has no UUID {@code id} field
   */
  public static UUID getId(Object object) {
    Field field = ReflectionUtils.findField(object.getClass(), "id", UUID.class);
    if (field == null) {
      return null;
    }
    ReflectionUtils.makeAccessible(field);
    return (UUID) ReflectionUtils.getField(field, object);
  }
}
