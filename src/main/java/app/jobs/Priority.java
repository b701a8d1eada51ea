package app.jobs;

/**
 * Immutable id and name pair returned by Order.getPriority.
 */
public class Priority {
    private final int id;
    private final String name;

    public Priority(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

}
