/*
 * Holds one mutable, parcelable line record whose fields are reached through several accessor
 * names, some fields having two or three getters or setters. The load methods use the record's own
 * keys, mainly parentId, section, name, periodCode and reviewer, to fetch related objects from
 * DatabaseFacade, and most of them return null without a query when their key is null or zero.
 * writeToParcel and readParcel must stay in step field by field. setModality rewrites the level
 * held in rate, so the order of setter calls can change what is stored.
 */
package app.document.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Calendar;
import java.util.List;

import app.database.DatabaseFacade;

public class ArticleLine implements Parcelable {

    /**
     * Android rebuilds instances from a Parcel through this static field; createFromParcel hands
     * the parcel to the protected constructor, which reads the fields in the order writeToParcel
     * wrote them.
     */
    public static final Creator<ArticleLine> CREATOR = new Creator<ArticleLine>() {
        @Override
        public ArticleLine createFromParcel(Parcel in) {
            return new ArticleLine(in);
        }

        @Override
        public ArticleLine[] newArray(int size) {
            return new ArticleLine[size];
        }
    };
    /**
     * parentId is the key passed by loadType, loadArticle, loadItems, loadLot, loadDetail and
     * loadArticleColor, and it is exposed as getSubjectId and getSubjectKey; loadItems treats 0 as
     * no key and skips its query.
     */
    private int parentId;
    private char status;
    private String text;
    /**
     * name is exposed both as getCourseName and getTitle, and loadLot passes it to findProduct as
     * the lot code.
     */
    private String name;
    private long timestamp;
    private String section;
    private String periodCode;
    private int line;
    private float followUp;
    private float refreshment;
    private float establishment;
    private float average;
    private char modality;
    private float retest;
    private float retry;
    private double kind;
    private String description;
    private boolean disabled;
    private char state;
    private String reviewer;
    private boolean approved;
    /**
     * rate is written by setLevel and setLevelCode and read by getLevel, getCategoryLetter and
     * getBaseCategoryLetter; setModality can overwrite it with '*'.
     */
    private char rate;
    private String picture;
    private int repetitions;
    private String program;
    private float discount;
    private float signature;
    private String caption;
    private int classification;
    private String debit;

    /**
     * The four char fields start as '*', the same value setModality writes into rate. picture and
     * approved are not assigned, so they keep the Java defaults null and false.
     */
    public ArticleLine() {
        this.debit = null;
        this.parentId = 0;
        this.status = '*';
        this.text = null;
        this.name = null;
        this.timestamp = 0;
        this.section = null;
        this.periodCode = null;
        this.line = 0;
        this.followUp = 0;
        this.refreshment = 0;
        this.establishment = 0;
        this.average = 0;
        this.modality = '*';
        this.retest = 0;
        this.retry = 0;
        this.kind = 0;
        this.description = null;
        this.state = '*';
        this.rate = '*';
        this.reviewer = null;
        this.disabled = false;
        this.repetitions = 0;
        this.program = null;
        this.discount = 0;
        this.signature = 0;
        this.caption = null;
        this.classification = 0;
    }

    /**
     * Takes the first 22 fields in the same order writeToParcel writes them. repetitions, program,
     * discount, signature, caption and classification are set to 0 or null.
     */
    public ArticleLine(String debit, int parentId, char status, String text, String name, long timestamp, String section, String periodCode, int line, float followUp, float refreshment, float establishment, float average, char modality, float retest, float retry, double kind, String description, char state, char rate, String reviewer, boolean disabled) {
        this.debit = debit;
        this.parentId = parentId;
        this.status = status;
        this.text = text;
        this.name = name;
        this.timestamp = timestamp;
        this.section = section;
        this.periodCode = periodCode;
        this.line = line;
        this.followUp = followUp;
        this.refreshment = refreshment;
        this.establishment = establishment;
        this.average = average;
        this.modality = modality;
        this.retest = retest;
        this.retry = retry;
        this.kind = kind;
        this.description = description;
        this.state = state;
        this.rate = rate;
        this.reviewer = reviewer;
        this.disabled = disabled;
        this.repetitions = 0;
        this.program = null;
        this.discount = 0;
        this.signature = 0;
        this.caption = null;
        this.classification = 0;
    }

    /**
     * Extends the 22-argument form with the six trailing fields; picture and approved are still
     * left at null and false.
     */
    public ArticleLine(String debit, int parentId, char status, String text, String name, long timestamp, String section, String periodCode, int line, float followUp, float refreshment, float establishment, float average, char modality, float retest, float retry, double kind, String description, char state, char rate, String reviewer, boolean disabled, int repetitions, String program, float discount, float signature, String caption, int classification) {
        this.debit = debit;
        this.parentId = parentId;
        this.status = status;
        this.text = text;
        this.name = name;
        this.timestamp = timestamp;
        this.section = section;
        this.periodCode = periodCode;
        this.line = line;
        this.followUp = followUp;
        this.refreshment = refreshment;
        this.establishment = establishment;
        this.average = average;
        this.modality = modality;
        this.retest = retest;
        this.retry = retry;
        this.kind = kind;
        this.description = description;
        this.state = state;
        this.rate = rate;
        this.reviewer = reviewer;
        this.disabled = disabled;
        this.repetitions = repetitions;
        this.program = program;
        this.discount = discount;
        this.signature = signature;
        this.caption = caption;
        this.classification = classification;
    }

    protected ArticleLine(Parcel in) {
        readParcel(in);
    }

    /**
     * Returns true as soon as one entry has a score above 0 and stops looking. For example, scores
     * 0, 0, 3 give true on the third entry. An empty list gives false, and a null list throws
     * NullPointerException at size().
     */
    public static boolean hasPositiveScore(List<SizeVariant> scores) {
        boolean result = false;
        for (int i = 0; i < scores.size(); i++) {
            SizeVariant score = scores.get(i);
            if (score.getScore() > 0) {
                result = true;
                break;
            }
        }
        return result;
    }

    /**
     * A Parcel carries no field names, so every read here must match writeToParcel's sequence and
     * types exactly; inserting or moving one field shifts every value after it. Each char is
     * rebuilt as charAt(0) of the one-character string writeToParcel stored. disabled is true only
     * when the stored int is 1.
     */
    private void readParcel(Parcel in) {
        debit = in.readString();
        parentId = in.readInt();
        status = in.readString().charAt(0);
        text = in.readString();
        name = in.readString();
        timestamp = in.readLong();
        section = in.readString();
        periodCode = in.readString();
        line = in.readInt();
        followUp = in.readFloat();
        refreshment = in.readFloat();
        establishment = in.readFloat();
        average = in.readFloat();
        modality = in.readString().charAt(0);
        retest = in.readFloat();
        retry = in.readFloat();
        kind = in.readDouble();
        description = in.readString();
        state = in.readString().charAt(0);
        rate = in.readString().charAt(0);
        reviewer = in.readString();
        disabled = in.readInt() == 1;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(debit);
        dest.writeInt(parentId);
        // Chars are written as one-character strings through "" + c, so readParcel's charAt(0)
        // always finds a character.
        dest.writeString("" + status);
        dest.writeString(text);
        dest.writeString(name);
        dest.writeLong(timestamp);
        dest.writeString(section);
        dest.writeString(periodCode);
        dest.writeInt(line);
        dest.writeFloat(followUp);
        dest.writeFloat(refreshment);
        dest.writeFloat(establishment);
        dest.writeFloat(average);
        dest.writeString("" + modality);
        dest.writeFloat(retest);
        dest.writeFloat(retry);
        dest.writeDouble(kind);
        dest.writeString(description);
        dest.writeString("" + state);
        dest.writeString("" + rate);
        dest.writeString(reviewer);
        // disabled travels as an int, 1 for true and 0 for false, and readParcel maps it back the
        // same way.
        dest.writeInt(disabled ? 1 : 0);
    }

    /**
     * setSubjectName, setCourseName, getCourseName and getTitle all use the same name field.
     */
    public void setSubjectName(String value) {
        setCourseName(value);
    }

    public String getFooter() {
        return this.caption;
    }

    public void setTypeKey(String value) {
        this.periodCode = value;
    }

    public void setArchived(boolean value) {
        this.disabled = value;
    }

    public void setGradeCode(String value) {
        this.debit = value;
    }

    public void setPractical(float value) {
        this.retry = value;
    }

    public void setWritten(float value) {
        this.retest = value;
    }

    public String getRemarks() {
        return this.description;
    }

    /**
     * Same as setTimestamp: the Calendar is stored as epoch milliseconds, and null is stored as 0.
     */
    public void setDate(Calendar date) {
        setTimestamp(date);
    }

    public void setBonus(float value) {
        this.signature = value;
    }

    public void setCourseName(String value) {
        this.name = value;
    }

    /**
     * getDate maps 0 back to null, so a null date round-trips. A Calendar set exactly at epoch 0
     * is also stored as 0, and getDate then returns null for it.
     */
    public void setTimestamp(Calendar date) {
        if (date != null) {
            timestamp = date.getTimeInMillis();
        } else {
            timestamp = 0;
        }
    }

    /**
     * Queries only when getSummary (the reviewer field) is non-null, passing the level, that
     * summary, the rank and the caller's format to getOffer; otherwise it returns null without
     * touching the database.
     */
    public Offer loadRecord(DatabaseFacade database, int format) {
        Offer result = null;
        if (getSummary() != null) {
            result = database.getOffer(getLevel(), getSummary(), getRank(), format);
        }
        return result;
    }

    public void setFirstTerm(float value) {
        this.followUp = value;
    }

    public void setFooter(String value) {
        this.caption = value;
    }

    public String getSummary() {
        return this.reviewer;
    }

    public void setRemarks(String value) {
        this.description = value;
    }

    /**
     * setLevel and setLevelCode both write the same rate field.
     */
    public void setLevel(char value) {
        this.rate = value;
    }

    public void setSummary(String value) {
        this.reviewer = value;
    }

    public void setStatus(char value) {
        this.state = value;
    }

    public char getStatus() {
        return this.state;
    }

    public void setPassed(boolean value) {
        this.approved = value;
    }

    public void setLevelCode(char value) {
        this.rate = value;
    }

    public float getBonus() {
        return this.signature;
    }

    public void setAverage(float value) {
        this.average = value;
    }

    public char getLevel() {
        return this.rate;
    }

    /**
     * The order of calls matters. setLevel('B') followed by setModality('X') leaves '*', while
     * setModality('X') followed by setLevel('B') keeps 'B'.
     */
    public void setModality(char value) {
        this.modality = value;
        // Only modality 'O' keeps its level
        if (value != 'O') {
            setLevel('*');
        }
    }

    public float getAverage() {
        return this.average;
    }

    public void setPenalty(float value) {
        this.discount = value;
    }

    public void setRank(int value) {
        this.classification = value;
    }

    public char getModality() {
        return this.modality;
    }

    public void setAlias(String value) {
        this.picture = value;
    }

    public void setWeight(double value) {
        this.kind = value;
    }

    public void setSecondTerm(float value) {
        this.refreshment = value;
    }

    public float getPenalty() {
        return this.discount;
    }

    public int getAttempts() {
        return this.repetitions;
    }

    /**
     * loadType and loadArticle both key on parentId but call different facade methods:
     * findCategory here and getArticle in loadArticle.
     */
    public Article loadType(DatabaseFacade database) {
        return database.findCategory(this.parentId);
    }

    /**
     * periodCode is the key set by setTypeKey. A null key returns null without a query.
     */
    public Assortment loadTypeInfo(DatabaseFacade database) {
        Assortment result = null;
        if (periodCode != null) {
            result = database.findAssortment(periodCode);
        }
        return result;
    }

    public int getSubjectId() {
        return this.parentId;
    }

    public String getNotes() {
        return this.program;
    }

    public String getComment() {
        return this.text;
    }

    /**
     * For example, parentId 12 with a null section queries (12, "   "). A parentId of 0 returns
     * null without a query, whatever the section.
     */
    public List<SizeVariant> loadItems(DatabaseFacade database) {
        List<SizeVariant> result = null;
        if (this.parentId != 0) {
            // A missing section is looked up as three blanks
            result = database.listByKeyAndName(this.parentId, (section == null ? "   " : section));
        }
        return result;
    }

    public char getGradeLetter() {
        return this.status;
    }

    public int getSubjectKey() {
        return getSubjectId();
    }

    public int getRank() {
        return this.classification;
    }

    public int getGroupIndex() {
        return this.line;
    }

    public float getThirdTerm() {
        return this.establishment;
    }

    public String getNote() {
        return getComment();
    }

    public char getLetter() {
        return getGradeLetter();
    }

    public String getSectionCode() {
        return this.section;
    }

    public double getWeight() {
        return this.kind;
    }

    public String getTitle() {
        return getCourseName();
    }

    public float getSecondTerm() {
        return this.refreshment;
    }

    public String getTypeKey() {
        return periodCode;
    }

    public boolean isArchived() {
        return this.disabled;
    }

    /**
     * Skips the query when section is null; otherwise it asks getMatch with parentId and section.
     */
    public ArticleColor loadDetail(DatabaseFacade database) {
        ArticleColor result = null;
        if (section != null) {
            result = database.getMatch(this.parentId, this.section);
        }
        return result;
    }

    public boolean isPassed() {
        return this.approved;
    }

    public String getGradeCode() {
        return debit;
    }

    public float getPractical() {
        return this.retry;
    }

    public float getWritten() {
        return this.retest;
    }

    public void setAttempts(int value) {
        this.repetitions = value;
    }

    /**
     * Returns null without a query when the lot code (getCourseName) is null.
     */
    public Lot loadLot(DatabaseFacade database) {
        Lot result = null;
        if (name != null) {
            result = database.findProduct(name, parentId);
        }
        return result;
    }

    public void setSubjectId(int value) {
        this.parentId = value;
    }

    public String getCourseName() {
        return this.name;
    }

    public void setNotes(String value) {
        this.program = value;
    }

    /**
     * setComment, getComment and getNote all use the text field.
     */
    public void setComment(String value) {
        this.text = value;
    }

    /**
     * Builds a new Calendar in the default time zone on each call, so callers may change the
     * result without affecting this record. A timestamp of 0 gives null.
     */
    public Calendar getDate() {
        Calendar result = null;
        if (timestamp != 0) {
            result = Calendar.getInstance();
            result.setTimeInMillis(timestamp);
        }
        return result;
    }

    public void setGradeLetter(char value) {
        this.status = value;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setGroupIndex(int value) {
        this.line = value;
    }

    public void setThirdTerm(float value) {
        this.establishment = value;
    }

    public float getFirstTerm() {
        return this.followUp;
    }

    public void setSectionCode(String value) {
        this.section = value;
    }

    /**
     * From here on the methods are second names for fields that already have accessors. getIvaRate
     * and setIvaRate use discount (as getPenalty does), and getReRate and setReRate use signature
     * (getBonus). getAmount and setAmount use establishment (getThirdTerm), and getPercentage and
     * setPercentage use retest (getWritten). getUnitPrice, setUnitPrice and getPrice use average,
     * and setTaxGroupId uses classification (getRank).
     */
    public float getIvaRate() {
        return getPenalty();
    }

    public float getReRate() {
        return getBonus();
    }

    public float getAmount() {
        return getThirdTerm();
    }

    public float getPercentage() {
        return getWritten();
    }

    public void setPercentage(float value) {
        setWritten(value);
    }

    public void setAmount(float value) {
        setThirdTerm(value);
    }

    public char getCategoryLetter() {
        return getLevel();
    }

    public char getBaseCategoryLetter() {
        return getLevel();
    }

    public void setUnitPrice(float value) {
        setAverage(value);
    }

    public float getUnitPrice() {
        return getAverage();
    }

    public void setTaxGroupId(int value) {
        setRank(value);
    }

    public void setIvaRate(float value) {
        setPenalty(value);
    }

    public void setReRate(float value) {
        setBonus(value);
    }

    public float getPrice() {
        return getAverage();
    }

    public Article loadArticle(DatabaseFacade db) {
        return db.getArticle(getSubjectId());
    }

    /**
     * Unlike loadDetail, this queries even when section is null and passes that null on to
     * getMatch.
     */
    public ArticleColor loadArticleColor(DatabaseFacade db) {
        return db.getMatch(getSubjectId(), getSectionCode());
    }
}
