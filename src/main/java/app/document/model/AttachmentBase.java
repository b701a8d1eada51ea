/*
 * Holds the metadata of one stored file: its name, type and size, local path, Drive ids and links,
 * server id, upload time, availability flag and owning table. Identity, name, type and size are
 * fixed at construction. Path, Drive fields, server id, upload date, availability, title and
 * section have setters and can change later. Many getters and setters are aliases that read or
 * write the same field under another name, so changing one field changes what every alias returns.
 */
package app.document.model;

/**
 * A file kept in ARCHIVOS_DRIVE: the local copy, its Drive ids and links, and the table whose row
 * it belongs to (REF_TABLE). Service, document and client attachments extend it.
 */
public abstract class AttachmentBase {

    private int id;
    private String fileName;
    private String fileMime;
    private String localPath;
    private String driveId;
    private String driveFolderId;
    private String driveWebLink;
    private String driveContentLink;
    private int serverId;
    private long uploadDate;
    /**
     * Starts at 1, so the eleven-argument constructor, which never sets it, leaves the file marked
     * available. The thirteen-argument constructor overwrites it.
     */
    private int fileAvailable = 1;
    private long fileSize;
    private String fileTitle;
    /**
     * Neither constructor sets the section, so it stays null until setSection or setOrigin is
     * called.
     */
    private String section;

    /**
     * Takes serverId before uploadDate, the reverse of the other constructor, and the delegation
     * swaps them back. Passing the long uploadDate where the int serverId is expected would not
     * compile.
     */
    protected AttachmentBase(int id, String fileName, String fileMime, String localPath, String driveId,
            String driveFolderId, String driveWebLink, String driveContentLink, int serverId, long uploadDate,
            int fileAvailable, long fileSize, String fileTitle) {
        this(id, fileName, fileMime, localPath, driveId, driveFolderId, driveWebLink, driveContentLink,
                uploadDate, serverId, fileSize);
        // These two are set after the delegated constructor returns, replacing the default
        // availability of 1. On the eleven-argument path fileTitle stays null.
        this.fileAvailable = fileAvailable;
        this.fileTitle = fileTitle;
    }

    protected AttachmentBase(int id, String fileName, String fileMime, String localPath, String driveId,
            String driveFolderId, String driveWebLink, String driveContentLink, long uploadDate, int serverId,
            long fileSize) {
        this.id = id;
        this.fileName = fileName;
        this.fileMime = fileMime;
        this.localPath = localPath;
        this.driveId = driveId;
        this.driveFolderId = driveFolderId;
        this.driveWebLink = driveWebLink;
        this.driveContentLink = driveContentLink;
        this.uploadDate = uploadDate;
        this.serverId = serverId;
        this.fileSize = fileSize;
    }

    public int getId() {
        return id;
    }

    public String getFileName() {
        return fileName;
    }

    public String getFileMime() {
        return fileMime;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String localPath) {
        this.localPath = localPath;
    }

    public String getDriveId() {
        return driveId;
    }

    public void setDriveId(String driveId) {
        this.driveId = driveId;
    }

    public String getDriveFolderId() {
        return driveFolderId;
    }

    public void setDriveFolderId(String driveFolderId) {
        this.driveFolderId = driveFolderId;
    }

    public String getDriveWebLink() {
        return driveWebLink;
    }

    public void setDriveWebLink(String driveWebLink) {
        this.driveWebLink = driveWebLink;
    }

    public String getDriveContentLink() {
        return driveContentLink;
    }

    public void setDriveContentLink(String driveContentLink) {
        this.driveContentLink = driveContentLink;
    }

    public int getServerId() {
        return serverId;
    }

    public void setServerId(int serverId) {
        this.serverId = serverId;
    }

    public long getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(long uploadDate) {
        this.uploadDate = uploadDate;
    }

    public int getFileAvailable() {
        return fileAvailable;
    }

    public void setFileAvailable(int fileAvailable) {
        this.fileAvailable = fileAvailable;
    }

    public long getFileSize() {
        return fileSize;
    }

    public String getFileTitle() {
        return fileTitle;
    }

    public void setFileTitle(String fileTitle) {
        this.fileTitle = fileTitle;
    }

    /** The table whose row owns the file (REF_TABLE). */
    public String getSection() {
        return section;
    }

    public void setSection(String section) {
        this.section = section;
    }

    /**
     * Writes the same section field as setSection, so whichever of the two runs last wins.
     */
    public void setOrigin(String origin) {
        this.section = origin;
    }

    /**
     * getAutonum, getRowId and getAttachmentId all return id.
     */
    public int getAutonum() {
        return id;
    }

    public int getRowId() {
        return id;
    }

    /**
     * getName and getNombre return fileName, getTitle returns fileTitle, getSize returns fileSize
     * and getUbicacion returns localPath.
     */
    public String getName() {
        return fileName;
    }

    public String getNombre() {
        return fileName;
    }

    public String getTitle() {
        return fileTitle;
    }

    public long getSize() {
        return fileSize;
    }

    public String getUbicacion() {
        return localPath;
    }

    /**
     * getState and getStatus return fileAvailable, the flag that setFileAvailable and
     * setDisponible both write.
     */
    public int getState() {
        return fileAvailable;
    }

    public int getStatus() {
        return fileAvailable;
    }

    /**
     * Returns the upload date, the same value as getUploadDate.
     */
    public long getTimestamp() {
        return uploadDate;
    }

    public void setDisponible(int fileAvailable) {
        this.fileAvailable = fileAvailable;
    }

    public void setUbicacion(String localPath) {
        this.localPath = localPath;
    }

    public int getAttachmentId() {
        return id;
    }
}
