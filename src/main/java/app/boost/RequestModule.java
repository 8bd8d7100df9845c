/*
 * One named section of a batched server request and its reply handler.
 */
package app.boost;

import org.json.JSONObject;

public interface RequestModule {

    String getModuleName();

    JSONObject getPostData();

    boolean onResult(boolean success, JSONObject resultObj);

}
