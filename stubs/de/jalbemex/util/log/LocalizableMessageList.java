/*
 * Stand-in for the host query engine's API, which is not rebuilt here: several messages shown as one, joined by "; ".
 */
package de.jalbemex.util.log;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class LocalizableMessageList implements LocalizableMessage {

    private final List<LocalizableMessage> messages = new ArrayList<>();

    public LocalizableMessageList(Iterable<LocalizableMessage> messages) {
        messages.forEach(this.messages::add);
    }

    @Override
    public String getMessage() {
        return messages.stream().map(LocalizableMessage::getMessage).collect(Collectors.joining("; "));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof LocalizableMessageList && messages.equals(((LocalizableMessageList) o).messages);
    }

    @Override
    public int hashCode() {
        return messages.hashCode();
    }

    @Override
    public String toString() {
        return getMessage();
    }
}
