/*
 * Base shared by CompletedCollection and PendingCollection, which pass these six fields up through
 * super; resolveProfile turns the type field into an account through the database.
 */
package app.printer2;

import app.clients.Client;
import app.database.DatabaseFacade;

/**
 * The key of one collection, fixed at construction; only status (the AUTONUM) can change afterwards.
 */
public class CollectionRecord
{
    private final int type;
    private int status;
    private final int width;
    private final int height;
    private final char encoding;
    private final int speed;


    /**
     * No value is checked; each is stored exactly as given.
     */
    public CollectionRecord(int type, int status, int width, int height, char encoding, int speed) {
        this.type = type;
        this.status = status;
        this.width = width;
        this.height = height;
        this.encoding = encoding;
        this.speed = speed;
    }


    public int getStatus() {
        return status;
    }

    public int getType() {
        return type;
    }

    public int getHeight() {
        return height;
    }


    /**
     * Returns null without touching the database when type is 0; any other value is passed to
     * findAccount as the account id, so type 7 yields findAccount(7).
     */
    public Client resolveProfile(DatabaseFacade database) {
        int type = this.type;

        if (type != 0) {
            return database.findAccount(type);
        }

        return null;
    }


    public int getWidth() {
        return width;
    }

    public int getSpeed() {
        return speed;
    }

    public char getEncoding() {
        return encoding;
    }



    public void setStatus(int status) {
        this.status = status;
    }
}
