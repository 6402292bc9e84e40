// Stand-in for the host platform: the control of a text field (keeps its click listeners). Written from this project's calls.
package kd.bos.form.field;

public class TextEdit extends FieldEdit {
}
