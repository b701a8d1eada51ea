/*
 * Holds one colour row of an article as plain values fixed by the constructor. Several getters
 * return the same field: the article number, the colour code and the picture URL each have more
 * than one name. A caller can therefore use getAutonum or getCodigo here as it would on Article,
 * and receive the article id and the colour code.
 */
package app.document.model;

/**
 * A colour of an article (COLORESART row), as ColorArticleDao reads it.
 */
public class ArticleColor {

    private int articleCode;
    private String color;
    private String description;
    private boolean outdated;
    private long modified;
    private String url;

    public ArticleColor(int articleCode, String color, String description, boolean outdated, long modified, String url) {
        this.articleCode = articleCode;
        this.color = color;
        this.description = description;
        this.outdated = outdated;
        this.modified = modified;
        this.url = url;
    }

    public int getArticleCode() {
        return articleCode;
    }

    public String getColor() {
        return color;
    }

    public String getDescription() {
        return description;
    }

    public boolean isOutdated() {
        return outdated;
    }

    public long getModified() {
        return modified;
    }

    public String getUrl() {
        return url;
    }

    /**
     * getArticleId and getAutonum both return articleCode, the owning article's id.
     */
    public int getArticleId() {
        return articleCode;
    }

    public int getAutonum() {
        return articleCode;
    }

    /**
     * getCode, getCodigo and getColorCode all return the colour code, not the description.
     */
    public String getCode() {
        return color;
    }

    public String getCodigo() {
        return color;
    }

    public String getColorCode() {
        return color;
    }

    public String getName() {
        return description;
    }

    /**
     * getImagePath, getImagen, getPhotoPath and getPicturePath all return url unchanged, including
     * null.
     */
    public String getImagePath() {
        return url;
    }

    public String getImagen() {
        return url;
    }

    public String getPhotoPath() {
        return url;
    }

    public String getPicturePath() {
        return url;
    }
}
