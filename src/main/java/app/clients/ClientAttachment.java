/*
 * Adds an account id to the shared attachment fields and resolves it to a Client through the
 * database facade on demand.
 */
package app.clients;

import app.database.DatabaseFacade;
import app.document.model.AttachmentBase;

public class ClientAttachment extends AttachmentBase {

    private final int accountId;

    public ClientAttachment(int id, String name, String type, String category, String status, String fileName, String key, String url, int flags, long createdAt, int position, int accountId, long updatedAt, String notes) {
        super(id, name, type, category, status, fileName, key, url, flags, createdAt, position, updatedAt, notes);
        this.accountId = accountId;
    }

    public int getAccountId() {
        return this.accountId;
    }

    /**
     * Nothing is cached, so each call queries the facade again with the stored id.
     */
    public Client getAccount(DatabaseFacade database) {
        return database.findAccount(this.accountId);
    }

    /**
     * This shorter form takes createdAt before flags, the reverse of the other constructor, and
     * passes neither position nor notes, matching the parent's matching overload.
     */
    public ClientAttachment(int id, String name, String type, String category, String status, String fileName, String key, String url, long createdAt, int flags, int accountId, long updatedAt) {
        super(id, name, type, category, status, fileName, key, url, createdAt, flags, updatedAt);
        this.accountId = accountId;
    }
}
