/*
 * Mutable bean for one Google Drive file's metadata. DriveRepository.listFiles fills only id, name
 * and, when Drive reports one, size, so the other fields stay null for listed files unless a
 * caller sets them. Identity rests on id alone.
 */
package app.drive;

import com.google.api.client.util.DateTime;

import java.util.Objects;

public class DriveFile {
    private String id;
    private String name;
    private String description;
    private String mimeType;
    private String iconLink;
    private String thumbnailLink;
    private String webViewLink;
    /**
     * Primitive, so a file with no reported size reads 0, the same as an empty file.
     */
    private long size;
    /** Set by the upload worker: the local file's content URI, its Drive folder and its download link. */
    private String uri;
    private String parentId;
    private String webContentLink;



    private DateTime owner;



    public DateTime getOwner() {
        return owner;
    }


    public String getWebViewLink() {
        return webViewLink;
    }

    public String getId() {
        return id;
    }

    public String getThumbnailLink() {
        return thumbnailLink;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Compares only id: the same id with different names or sizes counts as equal, and two files
     * with null ids are equal too.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof DriveFile)) return false;
        DriveFile driveFile = (DriveFile) o;
        return Objects.equals(id, driveFile.id);
    }

    public String getName() {
        return name;
    }

    public long getSize() {
        return size;
    }

    /**
     * Hashes the same single field as equals; the two must change together or hash-based
     * collections stop finding matches.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    public String getIconLink() {
        return iconLink;
    }

    public String getMimeType() {
        return mimeType;
    }




    public void setWebViewLink(String webViewLink) {
        this.webViewLink = webViewLink;
    }

    /**
     * Changing the id of a file already stored in a HashSet, or used as a HashMap key, leaves it
     * under its old hash, where lookups miss it.
     */
    public void setId(String id) {
        this.id = id;
    }

    public void setThumbnailLink(String thumbnailLink) {
        this.thumbnailLink = thumbnailLink;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setIconLink(String iconLink) {
        this.iconLink = iconLink;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }



    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getWebContentLink() {
        return webContentLink;
    }

    public void setWebContentLink(String webContentLink) {
        this.webContentLink = webContentLink;
    }
}
