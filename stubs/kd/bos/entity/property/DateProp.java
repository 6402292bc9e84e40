// Stand-in for the host platform: a date field property. Written from this project's calls.
package kd.bos.entity.property;

public class DateProp extends DateTimeProp {
    public DateProp(String name) { super(name); }
}
