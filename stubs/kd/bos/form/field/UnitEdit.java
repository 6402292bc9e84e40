// Stand-in for the host platform: the control of a unit field (a basedata field). Written from this project's calls.
package kd.bos.form.field;

public class UnitEdit extends BasedataEdit {
}
