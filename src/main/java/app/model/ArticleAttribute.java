/*
 * Immutable holder for one article attribute's name, link and description; the constructor takes
 * index, name, link, description, so link comes before description.
 */
package app.model;

public class ArticleAttribute {
    private final String name;
    private final String description;
    private final String link;

    private final int index;


    public ArticleAttribute(int index,String name, String link, String description) {
        this.index = index;

        this.name = name;
        this.link = link;
        this.description = description;
    }


    public String getName(){
        return name;
    }
    public String getDescription(){
        return description;
    }
    public String getLink(){
        return link;
    }

}
