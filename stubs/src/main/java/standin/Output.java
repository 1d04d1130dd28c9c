/* Stand-in server for Paper (no registry serves it here); not the real Paper. */
package standin;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

/** Every line that a player, the console or the world gets; kept for tests and printed when a stream is given. */
public final class Output {
    /** The first words that say what a line is; only these are carried on to each later line of a message. */
    private static final Set<String> KINDS = Set.of("chat", "actionbar", "SEVERE", "WARNING", "INFO", "CONFIG", "FINE", "FINER", "FINEST");
    private final PrintStream stream;
    private final List<String> lines = new ArrayList<>();
    public Output(PrintStream stream) { this.stream = stream; }

    public synchronized void line(String who, String text) {
        String[] parts = text.split("\n", -1);
        String first = text.indexOf(' ') > 0 ? text.substring(0, text.indexOf(' ')) : "";
        String kind = KINDS.contains(first) ? first + " " : "";
        for (int index = 0; index < parts.length; index++) {
            String line = "[" + who + "] " + (index == 0 ? "" : kind) + parts[index];
            lines.add(line);
            if (stream != null) stream.println(line);
        }
    }
    public static String plain(Component component) { return component == null ? "" : PlainTextComponentSerializer.plainText().serialize(component); }
    public synchronized List<String> lines() { return new ArrayList<>(lines); }
    public synchronized void clear() { lines.clear(); }

    /** A logger that writes "[NAME] LEVEL message" lines here. */
    public Logger logger(String name) {
        Logger logger = Logger.getLogger("standin." + name + "." + System.identityHashCode(this));
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override public void publish(LogRecord record) {
                Throwable thrown = record.getThrown();
                line(name, record.getLevel() + " " + record.getMessage() + (thrown == null ? "" : " (" + thrown + (thrown.getCause() == null ? "" : ", caused by " + thrown.getCause()) + ")"));
            }
            @Override public void flush() {}
            @Override public void close() {}
        });
        return logger;
    }
}
