package records;

import data.ExtraBase;

/**
 * Stored article: what the Article model holds, plus the push message id and the read flag.
 */
public class ArticleRecord extends ExtraBase {
    public Integer id;
    public String messageId;
    public String title;
    public String text;
    public String date;
    public int priority;
    public boolean read;

    @Override
    public Integer getId() {
        return id;
    }
}
