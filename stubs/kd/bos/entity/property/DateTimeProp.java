// Stand-in for the host platform: a date-time field property. Written from this project's calls.
package kd.bos.entity.property;

public class DateTimeProp extends FieldProp {
    public DateTimeProp(String name) { super(name); }
}
