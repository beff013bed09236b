// Small replacement of the ActionCable client library (com.hosopy.actioncable), written for this
// project.
package com.hosopy.actioncable;

public class Subscriptions {

    private final Consumer consumer;

    Subscriptions(Consumer consumer) {
        this.consumer = consumer;
    }

    /**
     * Makes a subscription of the given class, through its (Consumer, Channel) constructor, and
     * subscribes it once the connection is ready.
     */
    public <T extends Subscription> T create(Channel channel, Class<T> subscriptionClass) {
        try {
            java.lang.reflect.Constructor<T> constructor = subscriptionClass.getDeclaredConstructor(Consumer.class, Channel.class);
            constructor.setAccessible(true);
            T subscription = constructor.newInstance(consumer, channel);
            consumer.add(subscription);
            return subscription;
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException(subscriptionClass + " needs a (Consumer, Channel) constructor", e);
        }
    }
}
