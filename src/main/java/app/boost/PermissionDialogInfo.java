/*
 * Text fields for a permission result dialog's title, message and buttons.
 */
package app.boost;

public class PermissionDialogInfo {
    public String title;
    public String message;
    public String cancelText;
    public String okText;
}
