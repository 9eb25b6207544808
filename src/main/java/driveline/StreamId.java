package driveline;

import java.util.HashMap;
import java.util.Map;

/**
 * Names a stream on the wire, either by its name or by an integer alias that a define command
 * bound to the name.
 */
public final class StreamId {

    /**
     * The stream name, or null for an alias.
     */
    public final String name;
    public final int alias;

    private StreamId(String name, int alias) {
        this.name = name;
        this.alias = alias;
    }

    static StreamId of(String name) {
        return new StreamId(name, -1);
    }

    static StreamId of(int alias) {
        return new StreamId(null, alias);
    }

    /**
     * Returns true if the id is an alias rather than a name.
     */
    public boolean isAlias() {
        return name == null;
    }

    /**
     * Hands out the lowest free alias while fewer than maxAliases are in use, and plain names after
     * that.
     */
    static final class Factory {

        private final int maxAliases;
        private final Map<Integer, String> aliases = new HashMap<>();

        Factory(int maxAliases) {
            this.maxAliases = maxAliases;
        }

        synchronized StreamId get(String name) {
            for (int alias = 0; alias < maxAliases; alias++) {
                if (!aliases.containsKey(alias)) {
                    aliases.put(alias, name);
                    return of(alias);
                }
            }
            return of(name);
        }

        synchronized void release(StreamId id) {
            if (id.isAlias()) {
                aliases.remove(id.alias);
            }
        }

        synchronized Map<Integer, String> getAliases() {
            return new HashMap<>(aliases);
        }
    }
}
