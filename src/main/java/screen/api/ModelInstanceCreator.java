/*
 * Creates a Gson model through its no-argument constructor. A type that is not a plain Class, or
 * that has no such constructor or whose constructor throws, aborts the parse with
 * JsonParseException.
 */
package screen.api;

import com.google.gson.InstanceCreator;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

/**
 * Builds each model through its no-argument constructor, so the field defaults hold for keys the
 * reply leaves out.
 */
public class ModelInstanceCreator<T> implements InstanceCreator<T> {

  @SuppressWarnings("unchecked")
  @Override
  public T createInstance(Type type) {
    try {
      return (T) ((Class<?>) type).getDeclaredConstructor().newInstance();
    } catch (Exception ex) {
      throw new JsonParseException("Unable to create " + type, ex);
    }
  }
}
