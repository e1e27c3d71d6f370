/*
 * Wraps an ArticleRecord and maps it to and from a flat JSON object whose "content" key carries
 * the record's text, so the record can be parceled through its JSON string. COMPARATOR sets the
 * display order. fromJson merges into the record, so a later object that carries only some keys,
 * such as the text, fills in an existing entry without wiping the rest.
 */
package su.zenlebex.client.model;

import android.os.Parcelable;

import app.support.ParcelableCreatorFactory;

import java.util.Comparator;

import org.json.JSONException;
import org.json.JSONObject;

import records.ArticleRecord;

/**
 * A news article from ADSLIST/ADSITEM. The date is in milliseconds as text; the text stays null
 * until the full article arrives. The values live in the stored record.
 */
public class Article extends ParcelableJsonObject {
    public static final Parcelable.Creator<Article> CREATOR = new ParcelableCreatorFactory().creatorFor(Article.class);

    /**
     * Higher priority first, then newer first.
     */
    public static final Comparator<Article> COMPARATOR = (a, b) -> {
        // With priorities 2 and 1, Integer.compare(1, 2) is negative, so the priority-2 article
        // comes first.
        if (a.record.priority != b.record.priority) {
            return Integer.compare(b.record.priority, a.record.priority);
        }
        // A date that fails to parse counts as 0, so among equal priorities it sorts after
        // articles with positive dates.
        return Long.compare(parseDate(b.record.date), parseDate(a.record.date));
    };

    public ArticleRecord record = new ArticleRecord();

    public Article() {
        record.id = 0;
    }

    public Article(ArticleRecord record) {
        this.record = record;
    }

    public Article(int id, String title, String date, int priority) {
        record.id = id;
        record.title = title;
        record.date = date;
        record.priority = priority;
    }

    /**
     * Long.parseLong throws NumberFormatException for null as well as for non-digit text, so both
     * give 0.
     */
    private static long parseDate(String date) {
        try {
            return Long.parseLong(date);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public Integer getId() {
        return record.id;
    }

    public String getTitle() {
        return record.title;
    }

    public String getText() {
        return record.text;
    }

    public void setContent(String content) {
        record.text = content;
    }

    public JSONObject getData() {
        return toJson();
    }

    public void setData(JSONObject data) {
        fromJson(data);
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // org.json drops a key put with a null value, so a null title, date or text is left
            // out rather than written as null.
            json.put("id", record.id);
            json.put("title", record.title);
            json.put("date", record.date);
            json.put("priority", record.priority);
            json.put("content", record.text);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Keys that are absent keep their values.
     */
    @Override
    public void fromJson(JSONObject json) {
        // optInt falls back to the current id when the key is absent or not a number. In the lines
        // below, isNull treats an absent key and JSON null alike, so neither one clears a field.
        record.id = json.optInt("id", record.id);
        record.title = json.isNull("title") ? record.title : json.optString("title");
        // optString turns a numeric date into its digits, which parseDate can then read.
        record.date = json.isNull("date") ? record.date : json.optString("date");
        record.priority = json.optInt("priority", record.priority);
        record.text = json.isNull("content") ? record.text : json.optString("content");
    }
}
