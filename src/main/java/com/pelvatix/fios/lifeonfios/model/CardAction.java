/*
 * Stored action on a card, with a type, value, template id and its own list of content entries.
 * Like Card, it loads its children only when inflate is called.
 */
package com.pelvatix.fios.lifeonfios.model;

import com.pelvatix.activeandroid.Model;
import com.pelvatix.activeandroid.query.Select;

import java.util.List;

public class CardAction extends Model {
	public int actionId;
	public String actionType;
    
	public String actionValue;
    public static final String TEMPLATE_ID_STANDARD_ACTION = "StandardAction";
    public static final String TEMPLATE_ID_CHECKLIST_ACTION = "CheckListAction";

    public String actionTemplateId;
    public String clickStream;
    public List<ActionContent> actionContent;

    public void inflate() {

        // Loads the ActionContent rows whose _pid is this action's row id; getContent needs this
        // first.
        this.actionContent = new Select().from(ActionContent.class).where("_pid=?", this.getId()).execute();
    }

    public ActionContent getContent(String key) {
        // First entry with a matching key wins; null when none match.
        for (ActionContent content : this.actionContent) {
            if (key.equals(content.key)) {
                return content;
            }
        }
        return null;
    }
}
