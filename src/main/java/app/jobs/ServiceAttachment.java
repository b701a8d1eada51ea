/*
 * Attachment record tied to a service. It passes the common attachment data to AttachmentBase,
 * keeps the service id and a second attachment id in fields of its own, and sets its section to
 * SERVICIOS when it is created.
 */
package app.jobs;

import app.document.model.AttachmentBase;

public class ServiceAttachment extends AttachmentBase {
    /**
     * ordinal holds the servicioId argument and count holds the attachmentId argument. getBaseId
     * instead returns the superclass attachment id.
     */
    int ordinal;
    int count;

    public ServiceAttachment(int serviceattachmentId, int servicioId, int attachmentId, String title, String filename, String previewFilename, String url, String thumbnailUrl, String eTag, String contentType, int size, long createTime, int state, long updateTime, String remoteRevision) {
        super(serviceattachmentId, title, filename, previewFilename, url, thumbnailUrl, eTag, contentType, size, createTime, state, updateTime, remoteRevision);
        ordinal = servicioId;
        count = attachmentId;
        setSection("SERVICIOS");
    }

    public ServiceAttachment(int serviceattachmentId, int servicioId, int attachmentId, String title, String filename, String previewFilename) {
        // Short form: URLs, eTag, content type and revision are null, and size, times and state
        // are 0.
        this(serviceattachmentId, servicioId, attachmentId, title, filename, previewFilename, null, null, null, null, 0, 0, 0, 0, null);
    }

    public int getOrdinal() {
        return ordinal;
    }

    public int getBaseId() {
        return super.getAttachmentId();
    }

    public int getCount() {
        return count;
    }

}
