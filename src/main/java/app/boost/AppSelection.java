/*
 * Extends an app entry with list-selection data: a row type (single or multi), a secondary label,
 * a display index and a sort priority. Rows are built either from raw values or by copying an
 * existing AppInfo.
 */
package app.boost;

import android.support.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AppSelection extends AppInfo {
    
    /**
     * Restricts annotated ints to TYPE_SINGLE or TYPE_MULTI for lint checks only; SOURCE retention
     * leaves nothing at runtime.
     */
    @IntDef({TYPE_SINGLE, TYPE_MULTI})
    @Retention(RetentionPolicy.SOURCE)
    public @interface AppFlag {
    
    }
    
    public static final int TYPE_SINGLE = 1;
    public static final int TYPE_MULTI = 2;
    public static final int PRIORITY_RECOMMEND = 1;
    public static final int PRIORITY_NORMAL = 2;
    public int state;
    public String label2;
    public int index;
    public int priority;
    public boolean selected;
    
    public AppSelection() {
        
    }
    
    /**
     * The text goes into label2; the inherited label stays null.
     */
    public AppSelection(int state, String label, int priority) {
        super();
        this.state = state;
        this.label2 = label;
        this.priority = priority;
    }
    
    /**
     * Copies the source's fields but takes userId from VirtualUserHelper by package name rather
     * than from appInfo, and leaves title unset. Recommended apps get priority 1, others 2, and
     * index is the one-based user id. A null appInfo yields an empty entry with state 0.
     */
    public AppSelection(AppInfo appInfo) {
        super();
        if (appInfo != null) {
            this.state = TYPE_MULTI;
            packageName = appInfo.packageName;
            label = appInfo.label;
            installed = appInfo.installed;
            hidden = appInfo.hidden;
            locked = appInfo.locked;
            isRecommend = appInfo.isRecommend;
            isSelected = appInfo.isSelected;
            icon = appInfo.icon;
            userId = VirtualUserHelper.getUserId(packageName);
            priority = appInfo.isRecommend ? PRIORITY_RECOMMEND : PRIORITY_NORMAL;
            index = userId + 1;
        }
    }
    
}
