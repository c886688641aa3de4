/*
 * Carries an integer code, text, a tag and an optional payload as a single event. Posting and
 * subscriber registration go through the default EventBus instance.
 */
package app.core;

import org.greenrobot.eventbus.EventBus;

public class EventMessage {
  public int code;
  public String tag;
  public String message;
  public Object payload;

  public EventMessage(int code) {
    this.code = code;
    this.message = "";
    this.tag = "";
    this.payload = null;
  }

  public EventMessage(int code, String message, String tag) {
    this.code = code;
    this.message = message;
    this.tag = tag;
    this.payload = null;
  }

  public EventMessage(int code, String message, String tag, Object payload) {
    this.code = code;
    this.message = message;
    this.tag = tag;
    this.payload = payload;
  }

  /**
   * Unlike the other constructors, this one leaves tag null, so receivers that read tag must allow
   * null here.
   */
  public EventMessage(int code, String message, Object payload) {
    this.code = code;
    this.message = message;
    this.payload = payload;
  }

  public static void post(EventMessage msg) {
    EventBus.getDefault().post(msg);
  }

  /**
   * Checking isRegistered first makes repeated register or unregister calls harmless, where
   * EventBus itself would reject a second registration.
   */
  public static void register(Object classCallback) {
    if (!EventBus.getDefault().isRegistered(classCallback)) {
      EventBus.getDefault().register(classCallback);
    }
  }

  public static void unregister(Object classCallback) {
    if(EventBus.getDefault().isRegistered(classCallback)) {
      EventBus.getDefault().unregister(classCallback);
    }
  }
}
