/*
 * Stand-in for the host query engine's API, which is not rebuilt here: messages by id. No text is known for any id, so a
 * message shows its id, then its arguments.
 */
package de.jalbemex.util.log;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

public final class Messages {

    private Messages() {
    }

    public static String msgId(String id) {
        return id;
    }

    public static LocalizableMessage newMessage(String id, Object... args) {
        return new Message(id, Arrays.asList(args));
    }

    /** A message that is not localized: it shows the given text. */
    public static LocalizableMessage noI18N(String text) {
        return new Message(text, List.of());
    }

    private record Message(String id, List<Object> args) implements LocalizableMessage {

        @Override
        public String getMessage() {
            return args.isEmpty() ? id : id + ": " + args.stream()
                    .map(a -> a instanceof Object[] ? Arrays.deepToString((Object[]) a) : String.valueOf(a))
                    .collect(Collectors.joining(", "));
        }

        @Override
        public String toString() {
            return getMessage();
        }
    }
}
