package su.zenlebex.client.model;

import android.os.Parcelable;

import app.support.ParcelableCreatorFactory;

import java.util.Comparator;

import records.ArticleRecord;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A news article from ADSLIST/ADSITEM. The date is in milliseconds as text; the text stays null
 * until the full article arrives.
 */
public class Article extends ParcelableJsonObject {
    public static final Parcelable.Creator<Article> CREATOR = new ParcelableCreatorFactory().creatorFor(Article.class);

    /**
     * Higher priority first, then newer first.
     */
    public static final Comparator<Article> COMPARATOR = (a, b) -> {
        if (a.priority != b.priority) {
            return Integer.compare(b.priority, a.priority);
        }
        return Long.compare(parseDate(b.date), parseDate(a.date));
    };

    private int id;
    private String title;
    private String date;
    private int priority;
    private String text;

    /** The stored form: its read flag and message id are kept, the rest follows this article. */
    public ArticleRecord record = new ArticleRecord();

    public Article() {
    }

    public Article(ArticleRecord record) {
        this.record = record;
        id = record.id;
        title = record.title;
        date = record.date;
        priority = record.priority;
        text = record.text;
    }

    public Article(int id, String title, String date, int priority) {
        this.id = id;
        this.title = title;
        this.date = date;
        this.priority = priority;
        sync();
    }

    private void sync() {
        record.id = id;
        record.title = title;
        record.date = date;
        record.priority = priority;
        record.text = text;
    }

    private static long parseDate(String date) {
        try {
            return Long.parseLong(date);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public int getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public void setContent(String content) {
        this.text = content;
        sync();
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
            json.put("id", id);
            json.put("title", title);
            json.put("date", date);
            json.put("priority", priority);
            json.put("content", text);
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
        id = json.optInt("id", id);
        title = json.isNull("title") ? title : json.optString("title");
        date = json.isNull("date") ? date : json.optString("date");
        priority = json.optInt("priority", priority);
        text = json.isNull("content") ? text : json.optString("content");
        sync();
    }
}
