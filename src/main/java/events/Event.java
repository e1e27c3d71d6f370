package events;

/**
 * Base of the events that eventbus.EventBus delivers; its runtime class is the lookup key.
 */
public abstract class Event {
}
