/*
 * Describes one offer and reaches its gift and article rows through DatabaseFacade. Both loaders
 * pass kind, code, periodId and termId unchanged and return whatever list the facade builds, so
 * each call queries again. The remaining fields are only read back through getters, several of
 * which return the same field under a second name.
 */
package app.document.model;

import java.util.List;

import app.database.DatabaseFacade;

/**
 * Immutable. Kind, code, periodId and termId together form the key that both loaders pass to the
 * database.
 */
public class Offer {

    private final char kind;
    private final String code;
    private final int periodId;
    private final int termId;
    private final String title;
    private final long startMillis;
    private final long endMillis;
    private final boolean active;

    private final float minScore;
    private final float maxScore;
    private final float weight;
    private final char level;

    /**
     * position and factor come last in the constructor. position is read by getPosition and
     * getGiftArticleId, and factor by getFactor and getGiftQuantity.
     */
    private final int position;
    private final float factor;

    /**
     * Score bounds come as minScore then maxScore. Nothing here checks that the minimum does not
     * exceed the maximum.
     */
    public Offer(char kind, String code, int periodId, int termId, String title, long startMillis, long endMillis, boolean active, float minScore, float maxScore, float weight, char level, int position, float factor) {
        this.kind = kind;
        this.code = code;
        this.periodId = periodId;
        this.termId = termId;
        this.title = title;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.active = active;
        this.minScore = minScore;
        this.maxScore = maxScore;
        this.weight = weight;
        this.level = level;
        this.position = position;
        this.factor = factor;
    }

    public int getTermId() {
        return termId;
    }

    public float getFactor() {
        return factor;
    }

    public float getWeight() {
        return weight;
    }

    public int getPosition() {
        return position;
    }

    public String getCode() {
        return code;
    }

    public float getMaxScore() {
        return maxScore;
    }

    public long getEndMillis() {
        return endMillis;
    }

    public long getStartMillis() {
        return startMillis;
    }

    public String getTitle() {
        return title;
    }

    /**
     * Queries on every call with the same key as loadResults; nothing is cached.
     */
    public List<GiftArticleOffer> loadGroups(DatabaseFacade database) {
        return database.listGiftArticleOffers(kind, code, periodId, termId);
    }

    /**
     * Uses the same four-part key as loadGroups but returns article rows rather than gift rows.
     */
    public List<ArticleOffer> loadResults(DatabaseFacade database) {
        return database.listArticleOffers(kind, code, periodId, termId);
    }

    public float getMinScore() {
        return minScore;
    }

    public int getPeriodId() {
        return periodId;
    }

    public char getKind() {
        return kind;
    }

    public char getLevel() {
        return level;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Aliases of the score and weight fields: getPrice returns minScore, getDiscount returns
     * maxScore and getMinimumAmount returns weight.
     */
    public float getPrice() {
        return minScore;
    }

    public float getDiscount() {
        return maxScore;
    }

    public float getMinimumAmount() {
        return weight;
    }

    public int getGiftArticleId() {
        return position;
    }

    public float getGiftQuantity() {
        return factor;
    }

    /**
     * getApplyType returns level. getFiscalYear and getType both return kind, so those two always
     * agree.
     */
    public char getApplyType() {
        return level;
    }

    public char getFiscalYear() {
        return kind;
    }

    /**
     * getSeries and getNumber return periodId and termId, the numeric parts of the loader key.
     */
    public int getSeries() {
        return periodId;
    }

    public int getNumber() {
        return termId;
    }

    public char getType() {
        return kind;
    }
}
